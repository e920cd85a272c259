package com.galsavel.myflight.Components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Utils.Utils;

/**
 * Arrow that points from the phone to the selected bird, relative to where the phone is heading.
 * The heading comes from the accelerometer and the magnetic field sensor between start and stop.
 */
public class CompassView extends ConstraintLayout implements SensorEventListener {
    private ImageView img_compass_arrow;
    private SensorManager sensorManager;

    /**
     * Each stays null until its sensor's first event, and no heading is computed before both have
     * arrived.
     */
    private float[] gravity = null;
    private float[] geomagnetic = null;
    // Degrees clockwise from north that the top of the phone points to.
    private float heading = 0;

    private Location gps = null;
    private Location trama = null;

    public CompassView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.compass_view_layout, this);
        img_compass_arrow = findViewById(R.id.img_compass_arrow);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(){
        // Must be paired with stop(), or the sensors stay registered to this view.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    public void stop(){
        sensorManager.unregisterListener(this);
    }

    public void setTramaCoordinate(LatLng coordinate){
        trama = new Location("");
        trama.setLatitude(coordinate.latitude);
        trama.setLongitude(coordinate.longitude);
        // The arrow updates whenever either end moves, not only on sensor events.
        updateArrow();
    }

    public void setGpsCoordinate(Location location){
        gps = location;
        updateArrow();
    }

    @Override
    public void onSensorChanged(SensorEvent event){
        // The values are cloned because the sensor framework reuses the event's array.
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            gravity = event.values.clone();
        else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            geomagnetic = event.values.clone();

        float[] rotation = new float[9];
        // getRotationMatrix returns false, e.g. in free fall. The previous heading is then kept.
        if(gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)){
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // The azimuth comes in radians from -pi to pi, so heading runs from -180 to 180, e.g.
            // facing west gives -90.
            heading = (float) Math.toDegrees(orientation[0]);
            updateArrow();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){ }

    private void updateArrow(){
        // Needs both ends, and a bird without a fix has nowhere to point to.
        if(gps == null || trama == null || !Utils.isValid(trama))
            return;
        // E.g. a bird due east (bearing 90) with the phone heading east shows the arrow straight up.
        img_compass_arrow.setRotation(gps.bearingTo(trama) - heading);
    }
}
