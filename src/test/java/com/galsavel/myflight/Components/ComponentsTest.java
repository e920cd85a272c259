/*
 * Robolectric unit tests that build single views and adapters straight from the application
 * context, without starting the app. The compass gets fixed GPS positions and sensor events sent
 * through the shadow sensor manager. The climb views get set readings, and their text or arrow
 * drawable is read back. The two session adapters get lists whose diffs finish on a background
 * thread. The list and settle helpers give each adapter a laid-out RecyclerView and drive the main
 * looper until a diff is delivered.
 */
package com.galsavel.myflight.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.Components.Adapters.Models.SessionItem;
import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;
import com.galsavel.myflight.Components.Adapters.RealmSessionsAdapter;
import com.galsavel.myflight.Components.Adapters.SessionAdapter;
import com.galsavel.myflight.R;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    @Test
    public void compassPointsFromThePhoneToTheBirdRelativeToTheHeading() {
        Context context = RuntimeEnvironment.getApplication();
        // Both sensors are registered with the shadow manager before the view is built, so the
        // view has them to offer when it is created; the events sent later reach only listeners
        // registered for these sensors.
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
        // Worked bearing: 0.01 degrees of latitude is about 1.11 km north, and 0.013 degrees of
        // longitude at latitude 40 is about 0.013 × 111.3 × cos 40 ≈ 1.11 km east. Equal legs give
        // 45 degrees, checked within 1.
        assertEquals(45f, arrow.getRotation(), 1f);

        // Phone lying flat with its top to the east: north is on its left.
        compass.start();
        // Gravity on z alone means the phone lies face up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        // The magnetic x of -20 puts magnetic north on the phone's left, so the heading is 90
        // degrees (east). The arrow then shows the bearing minus the heading: 45 − 90 = −45.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-20f, 0f, -40f}).build());
        assertEquals(-45f, arrow.getRotation(), 1f);

        compass.stop();
        // stop must unregister the compass itself from the sensor manager, or it would keep
        // receiving events.
        assertFalse(sensors.hasListener(compass));
    }

    @Test
    public void chartClimbIsShownInMetersPerMinuteAsMeasured() {
        ChartMeasureView climb = new ChartMeasureView(RuntimeEnvironment.getApplication(), null);
        // The value is already in metres per minute and is shown unchanged with the m/m suffix.
        climb.setMetersPerMinuteValue(90);
        assertEquals("90 m/m", climb.getReadeable());
    }

    @Test
    public void climbPerMinuteArrowComparesReadingsInTheSameUnit() {
        MeasureView climb = new MeasureView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.inputUnits, "4").build());
        ImageView arrow = climb.findViewById(R.id.img_action);
        // Per the inline comments, each input is multiplied by 60 before comparison: 2 gives 120
        // and 3 gives 180.
        climb.setValue(2); // 120 m/min
        climb.setValue(3); // 180 m/min
        // 180 after 120 is a rise, so the arrow is the up drawable.
        assertEquals(R.drawable.ic_arrowup, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        climb.setValue(3);
        // The same reading twice gives the equal drawable, not the earlier up arrow.
        assertEquals(R.drawable.ic_arrowequal, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sessionRowsFollowTheirNewDataAndIgnoreTapsOnRemovedRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionAdapter flights = new SessionAdapter();
        RecyclerView list = list(context, flights);
        // The replacement list below keeps the same first argument, so the test checks that the
        // row shown takes on the new name and duration.
        flights.submitList(Collections.singletonList(new SessionItem("1600000000000", "temp", "00:00", 0, null)));
        settle(list, () -> flights.getItemCount() == 1);
        // The same flight, saved under its name and duration.
        flights.submitList(Collections.singletonList(new SessionItem("1600000000000", "Evening", "00:12", 3, null)));
        settle(list, () -> "Evening".equals(flights.getCurrentList().get(0).name));
        assertEquals("Evening", ((TextView) list.getChildAt(0).findViewById(R.id.tv_session_name)).getText().toString());
        assertEquals("00:12", ((TextView) list.getChildAt(0).findViewById(R.id.tv_session_duration)).getText().toString());

        RealmSessionsAdapter imported = new RealmSessionsAdapter();
        RecyclerView sessions = list(context, imported);
        bdSessionItem first = new bdSessionItem(1, "01/09/2019", "00:10", "Morning", 10, 0, 0);
        bdSessionItem second = new bdSessionItem(2, "02/09/2019", "00:20", "Evening", 20, 0, 0);
        imported.submitList(Arrays.asList(first, second));
        settle(sessions, () -> imported.getItemCount() == 2);
        List<bdSessionItem> tapped = new ArrayList<>();
        imported.setOnItemClickListener(tapped::add);
        // The first row's view is kept before its item is removed, so that a click on the now
        // stale view can be tried.
        View removed = sessions.getChildAt(0);
        imported.submitList(Collections.singletonList(second));
        // The wait covers only the diff, without the layout that settle adds, so the removed view
        // is still a child of the list when it is clicked.
        for (int i = 0; i < 200 && imported.getItemCount() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        removed.performClick(); // before the list is laid out again
        assertEquals(0, tapped.size());
        // An always-true condition makes settle only idle the looper and lay the list out again.
        settle(sessions, () -> true);
        sessions.getChildAt(0).performClick();
        // After the new layout, the single row is bound to second, and its click delivers exactly
        // that item.
        assertEquals(Collections.singletonList(second), tapped);
    }

    private static RecyclerView list(Context context, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        return list;
    }

    /** Lets the list's diff finish on its background thread, delivers it and lays the rows out. */
    private static void settle(RecyclerView list, Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 10 ms, about 2 s in all. The sleep gives the diff thread time, and
        // idle runs the result it posted to the main looper. The loop does not fail on timeout, so
        // the asserts that follow report it.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Unspecified measure specs, then a 480 by 800 layout, give the rows room so getChildAt
        // finds bound views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }
}
