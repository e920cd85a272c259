package com.galsavel.myflight.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;

import com.galsavel.myflight.R;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    @Test
    public void compassPointsFromThePhoneToTheBirdRelativeToTheHeading() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);

        CompassView compass = new CompassView(context, null);
        View arrow = compass.findViewById(R.id.img_compass_arrow);
        Location phone = new Location("");
        phone.setLatitude(40.0);
        phone.setLongitude(-3.0);
        compass.setGpsCoordinate(phone);
        // A bird without a fix is not pointed at.
        compass.setTramaCoordinate(new LatLng(0, 0));
        assertEquals(0f, arrow.getRotation(), 0f);
        // Bird due north-east of the phone, phone heading north.
        compass.setTramaCoordinate(new LatLng(40.01, -2.987));
        assertEquals(45f, arrow.getRotation(), 1f);

        // Phone lying flat with its top to the east: north is on its left.
        compass.start();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-20f, 0f, -40f}).build());
        assertEquals(-45f, arrow.getRotation(), 1f);

        compass.stop();
        assertFalse(sensors.hasListener(compass));
    }

    @Test
    public void chartClimbIsShownInMetersPerMinuteAsMeasured() {
        ChartMeasureView climb = new ChartMeasureView(RuntimeEnvironment.getApplication(), null);
        climb.setMetersSecondValue(90);
        assertEquals("90 m/m", climb.getReadeable());
    }
}
