package com.galsavel.myflight.Views.Live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.AppHarness;
import com.galsavel.myflight.Components.MeasureView;
import com.galsavel.myflight.GPS.CurrentLocationListener;
import com.galsavel.myflight.Models.FlightSession;
import com.galsavel.myflight.Models.Trama;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.FlightRadioRepository;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Views.MainActivity;
import com.galsavel.myflight.host.WebServer;
import com.galsavel.myflight.stubs.ReceiverStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import io.realm.Realm;

/** The Live screen as its user works it, with the receiver stand-in sending frames of transmitter 1234. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @After
    public void leaveApp() {
        // Stopping the app here keeps a receiver link or a timer from one test out of the next.
        AppHarness.stop();
    }

    private static final LatLng HOME = new LatLng(41.6, 1.85); // centre of the stand-in's circle, 333 m across
    /**
     * Set by open() or directly by a test before showLive().
     */
    private MainActivity main;
    private LiveFragment live;
    /**
     * Null until the map fragment's getMapAsync callback runs.
     */
    private GoogleMap map;

    @Before
    public void noListenerOfAnEarlierRun() {
        // The listener is kept in a static field named instance, and clearing it makes each test
        // build a fresh one; renaming the field breaks this line.
        ReflectionHelpers.setStaticField(CurrentLocationListener.class, "instance", null);
    }

    /** Leaving the screen ends its receiver link, which would otherwise go on into the next test. */
    private void open() throws Exception {
        main = AppHarness.start();
        showLive();
    }

    private void showLive() throws Exception {
        // Goes through the same handler the drawer uses rather than replacing the fragment
        // directly.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_live));
        // Waits up to 2000 ms for the container to hold a LiveFragment, since the fragment
        // transaction is not immediate.
        live = (LiveFragment) AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LiveFragment
                ? main.getSupportFragmentManager().findFragmentById(R.id.container) : null, 2000);
        ((SupportMapFragment) live.getChildFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(m -> map = m);
        // Gives the async map callback 50 ms to deliver the map before any test reads it.
        AppHarness.run(50);
    }

    private Marker firstFrame() throws Exception {
        // The first marker appears once the first frame has been handled; 5 s is the limit.
        return AppHarness.waitFor(() -> map.getMarkers().isEmpty() ? null : map.getMarkers().get(0), 5000);
    }

    private <T extends View> T view(int id) {
        return live.getView().findViewById(id);
    }

    private int value(int id) {
        // Only valid for ids of MeasureView panels; any other view throws ClassCastException.
        return ((MeasureView) view(id)).getValue();
    }

    private void item(int id) throws Exception {
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id));
        AppHarness.run(100);
    }

    private int bluetoothIcon() {
        // Item 2 of the toolbar menu is the Bluetooth item, and the resource id its icon was
        // created from tells which state is shown.
        return shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().getItem(2).getIcon()).getCreatedFromResId();
    }

    private AlertDialog dialog() {
        // Cast to AlertDialog, so it assumes the latest dialog shown is one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickRow(RecyclerView list, String id) {
        list.measure(0, 0);
        // Rows exist only after measure and layout; the 2000 × 300 box limits how many are laid
        // out. Every row whose id text matches is clicked.
        list.layout(0, 0, 2000, 300);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_marker_item_id)).getText().toString().equals(id))
                list.getChildAt(i).performClick();
    }

    @Test
    public void framesFromTheReceiverBecomeSessionsMarkersAndPanels() throws Exception {
        open();
        firstFrame();
        AppHarness.run(1200);
        // The icon shows the link as up once frames are flowing.
        assertEquals(R.drawable.bluetooth_on_icon, bluetoothIcon());
        assertEquals(1, map.getMarkers().size());
        List<LatLng> track = map.getPolylines().get(0).getPoints();
        // The track ends where the bird's marker is.
        assertEquals(map.getMarkers().get(0).getPosition(), track.get(track.size() - 1));
        clickRow(view(R.id.rv_flightmarkers), "1234"); // picked: the panels start again from its frames
        // Picking the row restarts the panels, so the current altitude starts at 0.
        assertEquals(0, value(R.id.mv_pitch));
        AppHarness.run(1100);
        assertTrue(value(R.id.mv_maxpitch) >= value(R.id.mv_pitch));
        assertTrue(value(R.id.mv_distance) > 0); // no phone fix: measured from where it was first heard
        int rssi = Integer.parseInt(((TextView) view(R.id.sv_rssi).findViewById(R.id.tv_value)).getText().toString());
        assertTrue(rssi <= -70 && rssi >= -89);
        assertEquals(value(R.id.mv_pitchgps) + 2, value(R.id.mv_pitch)); // the sensor reads 2 m above the GPS
        assertEquals(62, value(R.id.mv_speed)); // 33.6 knots
        // The time since the last frame stays under ten seconds while frames keep arriving.
        assertTrue(((TextView) view(R.id.tv_radio_interval)).getText().toString().matches("00:00:0\\d"));

        // The receiver goes silent: after 5 s the panel says so.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        TextView noSignal = live.getView().findViewById(R.id.sv_rssi).findViewById(R.id.tv_no_fix_signal);
        // Waits up to 8 s for the no-signal text, longer than the 5 s silence the screen allows.
        AppHarness.waitFor(() -> noSignal.getVisibility() == View.VISIBLE, 8000);
        assertEquals("No signal", noSignal.getText().toString());
    }

    @Test
    public void phoneFixPlacesThePersonAndMeasuresTheDistance() throws Exception {
        main = AppHarness.start();
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet()); // receiver off
        showLive();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HOME.latitude);
        here.setLongitude(HOME.longitude);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix exactly at HOME, with the receiver off, so the only marker is the person.
        shadowOf(gps).simulateLocation(here);
        AppHarness.waitFor(() -> map.getMarkers().size() == 1, 3000);
        assertEquals(HOME, map.getMarkers().get(0).getPosition());
        // The receiver is switched on and linked: its frames are measured from the phone at once.
        ReceiverStandIn.attach(RuntimeEnvironment.getApplication());
        item(R.id.item_live_bluetooth);
        AppHarness.waitFor(() -> value(R.id.mv_distance) > 0, 5000);
        assertTrue(value(R.id.mv_distance) > 300 && value(R.id.mv_distance) < 370);
    }

    @Test
    public void cameraMapTypeAndNavigatorItems() throws Exception {
        open();
        firstFrame();
        AppHarness.run(1100);
        Marker bird = map.getMarkers().get(0);
        assertEquals(bird.getPosition(), map.getCameraPosition().target); // follows the bird at first
        item(R.id.item_live_camera); // person (none yet), bounds, then free
        item(R.id.item_live_camera);
        item(R.id.item_live_camera);
        LatLng left = map.getCameraPosition().target;
        AppHarness.run(1100);
        // In free mode a second of new frames leaves the camera where it was.
        assertEquals(left, map.getCameraPosition().target);
        assertFalse(left.equals(bird.getPosition()));

        // The screen opens on satellite tiles, and the tile item changes them to hybrid.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        item(R.id.item_live_tile);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        LatLng at = bird.getPosition();
        item(R.id.item_live_navigator);
        Intent nav = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // The navigator item hands the bird's last position to Google Maps as a navigation intent.
        assertEquals("google.navigation:q=" + at.latitude + "," + at.longitude, nav.getDataString());
    }

    @Test
    public void recordingIsSavedWithItsPositionsOrCancelled() throws Exception {
        open();
        firstFrame();
        View record = view(R.id.img_record);
        Realm realm = Realm.getDefaultInstance();
        // The first click starts recording, which creates a Session at once.
        record.performClick();
        AppHarness.waitFor(() -> realm.where(Session.class).findAll().size() == 1, 3000);
        AppHarness.run(1100);
        record.performClick();
        // Answering no to the save dialog discards the recording, and its Session is deleted.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> realm.where(Session.class).findAll().isEmpty(), 3000);

        record.performClick();
        // The next recording is confirmed with a toast that names transmitter 1234.
        AppHarness.waitFor(() -> "Flight saved 1234".equals(ShadowToast.getTextOfLatestToast()), 3000);
        AppHarness.run(2100);
        record.performLongClick(); // pause
        record.performLongClick(); // resume
        AppHarness.run(1100);
        record.performClick();
        ((EditText) dialog().findViewById(R.id.et_flight_name)).setText("Evening");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session saved = AppHarness.waitFor(() -> realm.where(Session.class).equalTo("name", "Evening").findFirst(), 3000);
        // Positions from before and after the pause are both kept.
        assertTrue(saved.getPositions().size() >= 3);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_recorded));
        // The saved name must appear somewhere in the Recorded screen's view tree.
        AppHarness.waitFor(() -> shows(main.getWindow().getDecorView(), "Evening"), 3000);
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView whose text is exactly the given text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void audioBeepsAndSpeaksAltitudeAndDistance() throws Exception {
        main = AppHarness.start();
        MyFlight.preferences.putSpeechinterval(0); // every event
        MyFlight.preferences.putSpeechDistanceinterval(2); // distance every other time
        showLive();
        // Each click moves to the next audio mode, and three clicks from the default reach mode 3.
        for (int i = 0; i < 3; i++) view(R.id.img_speaker).performClick(); // beep and speech
        assertEquals(3, MyFlight.preferences.getAudiomode());
        // Cleared so that only tones played from now on are checked.
        ShadowToneGenerator.reset();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        AppHarness.run(3300);
        List<String> spoken = shadowOf(speech).getSpokenTextList();
        // Altitude is spoken as a bare number of metres, here in the 300s.
        assertTrue(spoken.toString(), spoken.stream().anyMatch(s -> s.matches("3\\d\\dm")));
        // Distance is spoken with a leading word, as often as the distance interval set above
        // allows.
        assertTrue(spoken.toString(), spoken.stream().anyMatch(s -> s.matches("distance \\d+m")));
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(50, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
    }

    @Test
    public void altitudeOffsetServiceAnglePitchAndInitMarker() throws Exception {
        open();
        firstFrame();
        AppHarness.run(1100);
        // A long click makes the current altitude the zero of the panel.
        view(R.id.mv_pitch).performLongClick();
        assertEquals(0, value(R.id.mv_pitch));
        AppHarness.run(1100);
        // With the offset in place, the next second's reading stays within 10 m of that zero.
        assertTrue(Math.abs(value(R.id.mv_pitch)) < 10);
        assertEquals(((MeasureView) view(R.id.mv_pitch)).getOffset(), ((MeasureView) view(R.id.mv_maxpitch)).getOffset()); // from the same ground
        view(R.id.mv_pitch).performLongClick();
        // A second long click returns the reading to above 240.
        assertTrue(value(R.id.mv_pitch) > 240);

        view(R.id.mv_servangle).performClick();
        AppHarness.run(200);
        assertEquals(View.VISIBLE, view(R.id.mv_servpitch).getVisibility());
        // A click on the service angle panel swaps it for the service pitch panel.
        assertEquals(View.GONE, view(R.id.mv_servangle).getVisibility());

        // A long press on the map drops the init marker at HOME; it becomes the second marker
        // after the bird.
        map.getOnMapLongClickListener().onMapLongClick(HOME);
        AppHarness.run(1100);
        Marker init = map.getMarkers().get(1);
        assertEquals(HOME, init.getPosition());
        int angle = value(R.id.mv_servangle); // atan(about 300 m up / 333 m away)
        assertTrue("" + angle, angle > 35 && angle < 50);
        view(R.id.mv_servangle).performLongClick(); // frozen
        AppHarness.run(1100);
        assertEquals(angle, value(R.id.mv_servangle));
        // Starting to drag the init marker removes it, leaving only the bird.
        map.getOnMarkerDragListener().onMarkerDragStart(init);
        AppHarness.run(100);
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void initMarkerBeforeAnyBirdLeavesTheServiceAngle() throws Exception {
        main = AppHarness.start();
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet()); // receiver off
        showLive();
        map.getOnMapLongClickListener().onMapLongClick(HOME);
        AppHarness.run(100);
        // With no bird yet, the long click must not give the service angle a value.
        view(R.id.mv_pitch).performLongClick();
        // The angle stays 0, as nothing has been heard to aim at.
        assertEquals(0, value(R.id.mv_servangle));
    }

    @Test
    public void reopeningTheScreenLeavesOneSettingListener() throws Exception {
        open();
        // The live list of listeners the preferences hold for the channel setting, read by
        // reflection.
        List<?> channel = ReflectionHelpers.getField(MyFlight.preferences, "TransmitterchannelOnChangedListener");
        int listeners = channel.size();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_home));
        AppHarness.run(600);
        showLive();
        // Leaving the screen and coming back must not add a listener each time.
        assertEquals(listeners, channel.size());
    }

    @Test
    public void gsmModeShowsTheTrackersOfTheServerAndGoesBackToRadio() throws Exception {
        open();
        Marker bird = firstFrame();
        view(R.id.btn_gsm).performClick();
        // Three markers: the bird and two trackers from the server.
        AppHarness.waitFor(() -> map.getMarkers().size() == 3, 5000);
        // The radio bird is hidden while the GSM trackers are shown.
        assertFalse(bird.isVisible());
        assertEquals(new LatLng(41.6185, 0.6205), map.getMarkers().get(1).getPosition());
        assertEquals(4, map.getPolylines().get(1).getPoints().size()); // positions of the last 7 days
        view(R.id.cv_compass).performClick(); // asks again: the same track, not a second copy of it
        AppHarness.waitFor(() -> view(R.id.cv_compass).getVisibility() == View.VISIBLE, 3000);
        assertEquals(4, map.getPolylines().get(1).getPoints().size());

        clickRow(view(R.id.rv_gsmflightmarkers), "2002");
        AppHarness.run(1100);
        assertEquals("Mode 2", ((TextView) view(R.id.tv_gsm_mode)).getText().toString());
        // Tracker 2002 is in mode 2, so a wake countdown is shown, under a minute into its fifth
        // minute.
        assertTrue(((TextView) view(R.id.tv_command)).getText().toString().startsWith("WAKE: 04:"));
        assertTrue(Integer.parseInt(((TextView) view(R.id.tv_gsmtimerseconds)).getText().toString()) < 60);
        clickRow(view(R.id.rv_gsmflightmarkers), "2001");
        AppHarness.run(100);
        assertEquals("Mode 1", ((TextView) view(R.id.tv_gsm_mode)).getText().toString());
        assertEquals("TRACK", ((TextView) view(R.id.tv_command)).getText().toString());
        // Tracker 2001 is in mode 1, tracking, and its panels show its own last fix.
        assertTrue(((TextView) view(R.id.tv_gsm_date)).getText().toString().startsWith("00:02:")); // its last fix
        assertEquals(902, value(R.id.mv_pitch));

        view(R.id.btn_radio).performClick();
        AppHarness.run(100);
        assertTrue(bird.isVisible());
        // Back in radio mode the bird is visible again and the trackers are hidden.
        assertFalse(map.getMarkers().get(1).isVisible());
    }

    @Test
    public void wakeCountdownEndsWhenGsmModeFollowsABirdWithoutTracker() throws Exception {
        open();
        firstFrame();
        view(R.id.btn_gsm).performClick();
        AppHarness.waitFor(() -> map.getMarkers().size() == 3, 5000);
        clickRow(view(R.id.rv_gsmflightmarkers), "2002");
        AppHarness.run(1100);
        // The same LiveViewModel the fragment uses, since it is scoped to that fragment.
        LiveViewModel model = ViewModelProviders.of(live).get(LiveViewModel.class);
        assertTrue(model.getWakeTimeout().getValue().startsWith("WAKE: 04:"));
        // Back to radio, the bird is picked, and GSM mode follows it: the server has no tracker 1234.
        view(R.id.btn_radio).performClick();
        AppHarness.run(100);
        clickRow(view(R.id.rv_flightmarkers), "1234");
        view(R.id.btn_gsm).performClick();
        AppHarness.run(1100);
        // Following a bird with no server tracker clears the countdown, and it is still cleared a
        // second later.
        assertEquals(null, model.getWakeTimeout().getValue());
        AppHarness.run(1100);
        assertEquals(null, model.getWakeTimeout().getValue());
    }

    @Test
    public void commandsDialogSendsSleepBatterySaveTrackAndClear() throws Exception {
        open();
        firstFrame();
        view(R.id.btn_gsm).performClick();
        AppHarness.waitFor(() -> map.getMarkers().size() == 3, 5000);
        clickRow(view(R.id.rv_gsmflightmarkers), "2001");
        item(R.id.item_live_commands);
        // The commands dialog is a DialogFragment found by its tag; its decor view holds all its
        // controls.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("commands dialog")).getDialog().getWindow().getDecorView();
        EditText value = dialog.findViewById(R.id.command_edtext_input);
        value.setText("5");
        value.setText("12"); // the whole text replaced
        assertEquals("12", value.getText().toString());
        value.setText("2");
        value.getText().insert(0, "1"); // 12
        assertEquals("12", value.getText().toString());
        value.getText().insert(1, "0"); // 102: over 12
        assertEquals("12", value.getText().toString());
        value.setText("5");
        // Clearing sends the pair 0, 1 to the server for tracker 2001.
        assertEquals("Command cleared", answer(dialog.findViewById(R.id.btn_clear_command)));
        assertArrayEquals(new Integer[]{0, 1}, WebServer.lastCommand(2001));
        // The pair sent by each icon in order; sleep carries the typed value 5, the others carry
        // 1.
        int[][] sent = {{1, 5}, {3, 1}, {4, 1}};
        int[] icons = {R.id.iv_command_sleep, R.id.iv_command_batterysave, R.id.iv_command_track};
        for (int i = 0; i < 3; i++) {
            dialog.findViewById(icons[i]).performClick();
            assertEquals("Command sent", answer(dialog.findViewById(R.id.btn_send_command)));
            assertArrayEquals(new Integer[]{sent[i][0], sent[i][1]}, WebServer.lastCommand(2001));
        }
    }

    @Test
    public void commandAnswerAfterTheDialogIsClosedIsStillShown() throws Exception {
        open();
        firstFrame();
        AppHarness.run(1100);
        item(R.id.item_live_commands);
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("commands dialog")).getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.iv_command_track).performClick();
        // The track command is sent and the dialog closed at once, before the server answers.
        dialog.findViewById(R.id.btn_send_command).performClick();
        dialog.findViewById(R.id.ibtn_dismiss).performClick(); // closed before the server answers
        main.getSupportFragmentManager().executePendingTransactions();
        // The failure answer is still shown as a toast after the dialog is gone.
        AppHarness.waitFor(() -> main.getString(R.string.command_send_failure).equals(ShadowToast.getTextOfLatestToast()), 3000);
    }

    private static String answer(View button) throws Exception {
        // Counting toasts first means a repeat of the same text is still seen as a new answer.
        int toasts = ShadowToast.shownToastCount();
        button.performClick();
        AppHarness.waitFor(() -> ShadowToast.shownToastCount() > toasts, 3000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void microTrainerTakesChannelDistanceModeAndMultiflight() throws Exception {
        main = AppHarness.start();
        Context app = RuntimeEnvironment.getApplication();
        MyFlight.preferences.putReceivername("MicroTrainer");
        MyFlight.preferences.putTransmitterid(1234);
        MyFlight.preferences.putTransmitterchannel(2);
        ReceiverStandIn receiver = ReceiverStandIn.attach(app);
        showLive();
        // Two settings messages are expected on the first link.
        AppHarness.waitFor(() -> receiver.getSettings().size() == 2, 6000); // on the first link
        // FW: transmitter 0x04D2, frequency 4505 + 2 * 204 = 0x1331, channel 2
        assertArrayEquals(new byte[]{0x46, 0x57, 0, 0x0C, -8, 0x14, 0x04, (byte) 0xD2, -8, 8, 0x13, 0x31, -8, 4, 0, 2, 0, 0, 0},
                receiver.getSettings().get(0));
        byte[] distance = receiver.getSettings().get(1);
        // Only the first 11 bytes are compared, as text.
        assertEquals("RW\0\7\0\0FsQ@@", new String(distance, 0, 11));

        item(R.id.item_live_disabledistancemode);
        item(R.id.item_live_multiflight);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        item(R.id.item_live_multiflight);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Disabling distance mode and the two multiflight answers add three messages, five in all.
        AppHarness.waitFor(() -> receiver.getSettings().size() == 5, 3000);
        assertEquals("RW\0\7\0\0Fsi@@", new String(receiver.getSettings().get(2), 0, 11));
        // The multiflight messages differ only in their third byte, following the yes and then the
        // no answer.
        assertEquals("CX\1", new String(receiver.getSettings().get(3), 0, 3));
        assertEquals("CX\0", new String(receiver.getSettings().get(4), 0, 3));
    }

    @Test
    public void bluetoothItemLinksTheReceiverAgain() throws Exception {
        open();
        firstFrame();
        // One link is made when the screen opens; the Bluetooth item makes a second.
        assertEquals(1, AppHarness.receiver.getLinks());
        item(R.id.item_live_bluetooth);
        AppHarness.waitFor(() -> AppHarness.receiver.getLinks() == 2, 5000);
        AppHarness.waitFor(() -> bluetoothIcon() == R.drawable.bluetooth_on_icon, 3000);
        int points = map.getPolylines().get(0).getPoints().size();
        AppHarness.run(2100);
        // After relinking, frames keep extending the track.
        assertTrue(map.getPolylines().get(0).getPoints().size() > points);
    }

    @Test
    public void selectedBirdIsShownReceivingAgainOnceItHasAFix() throws Exception {
        // The repository is built without the screen, with a callback that does nothing.
        FlightRadioRepository radio = new FlightRadioRepository(RuntimeEnvironment.getApplication(), (altitude, distance) -> { });
        // The session for 1234 is requested before any frame arrives.
        radio.getActiveSession(1234);
        String sensor = ",1000,1,253,12,10,1000,250";
        // A frame whose transmitter position is all zeros counts as having no fix, so the status
        // is 2.
        radio.onTramaReceived(new Trama(("1234,1,1,150324,123456,0000.0000,N,00000.0000,E,10.5,270.0,812,87.5,92.0,-75" + sensor).split(",")));
        AppHarness.run(100);
        assertEquals(Integer.valueOf(2), radio.getBluetoothStatus().getValue()); // no fix on the transmitter
        // The same transmitter with real coordinates is shown as receiving, status 1.
        radio.onTramaReceived(new Trama(("1234,1,1,150324,123457,4030.1234,N,00330.5678,W,10.5,270.0,812,87.5,92.0,-75" + sensor).split(",")));
        AppHarness.run(100);
        assertEquals(Integer.valueOf(1), radio.getBluetoothStatus().getValue());
    }

    @Test
    public void medianOfTwoSensorsIsRounded() throws Exception {
        String frame = "1234,1,1,150324,123456,4030.1234,N,00330.5678,W,10.5,270.0,812,87.5,92.0,-75,1000,2,"
                + "253,12,10,1000,250,253,15,10,1000,250";
        // With two sensors the median is the mean of their two readings, and the half is rounded
        // up.
        assertEquals(14, new FlightSession(new Trama(frame.split(",")), null, false).getBarometricAltitude()); // 13.5
    }
}
