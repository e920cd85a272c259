/*
 * Fills the Realm database with two recorded flights of transmitter 7 before each test, then opens
 * the Recorded screen and drives its list, charts, score dialog, simulation, export and database
 * menu actions. OLD is a 3-second flight and NEW an 11-minute one stored an hour later, so the
 * list shows NEW first and the two flights fall on either side of the score's duration rules. Most
 * helpers poll through waitFor, which keeps calling a lambda for up to 20 seconds until it returns
 * something other than null, because loading, charts and playback finish on their own time. Some
 * tests add flights of several transmitters through recordBirds to check how the simulation draws
 * them.
 */
package com.galsavel.myflight.Views.Recorded;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.AppHarness;
import com.galsavel.myflight.Components.Adapters.Models.SessionItem;
import com.galsavel.myflight.Components.MeasureView;
import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Models.SimulationPosition;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.SimulationRepository;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.Utils;
import com.galsavel.myflight.Views.MainActivity;
import com.galsavel.myflight.Views.Recorded.Charts.ChartsFragment;
import com.galsavel.myflight.Views.Recorded.List.ListFragment;
import com.galsavel.myflight.Views.WebviewActivity;
import com.galsavel.myflight.Views.Recorded.Simulation.SimulationFragment;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import io.realm.Realm;
import io.realm.RealmList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.w3c.dom.Document;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Scanner;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordedTest {

    @After
    public void leaveApp() {
        // Stops the app after each test, so the next @Before starts a fresh one.
        AppHarness.stop();
    }

    /**
     * Both ids are start times in milliseconds; NEW is 3,600,000 ms, one hour, after OLD.
     */
    static final String OLD = "1600000000000", NEW = "1600003600000";
    MainActivity main;
    RecordedFragment recorded;

    /** Stores a flight of transmitter 7 as the recorder does (a Session by id, one Position a second). */
    static void record(String id, int seconds) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Session session = r.createObject(Session.class, id);
            // The duration is kept as minutes and seconds: 660 seconds gives 11:00 and 3 seconds
            // gives 00:03.
            session.setSavedData("flight " + id, String.format("%02d:%02d", seconds / 60, seconds % 60)); // as the chronometer shows it
            session.setPositions(new RealmList<>());
            for (int i = 0; i < seconds; i++) {
                Position p = r.createObject(Position.class);
                p.setTxId(7);
                // Each position is one second after the last, counted from the session id as a
                // start time.
                p.setMoment(new Date(Long.parseLong(id) + i * 1000L));
                // Latitude rises by 1e-5 per second, so the track moves north as the flight goes
                // on.
                p.setTx_latitude(41.3 + i / 1e5);
                p.setTx_longitude(2.1);
                // Altitude climbs 1 m a second from 100 to 500 at i = 400, then falls again, down
                // to 241 at i = 659 for a 660-second flight.
                p.setBarAltitude(100 + (i < 400 ? i : 800 - i));
                p.setBarAltitudeMax(100 + Math.min(i, 400));
                p.setDistance(i);
                // A stoop of 40 is recorded only after the peak at 400 seconds.
                p.setMaxStoop(i > 400 ? 40 : 0);
                p.setRx_latitude(41.3);
                p.setRx_longitude(2.1);
                session.getPositions().add(p);
            }
        });
        realm.close();
    }

    @Before
    public void open() throws Exception {
        // Both flights are stored before the app starts, so the list loads two rows.
        record(OLD, 3);
        record(NEW, 660);
        main = AppHarness.start();
        // Selects the Recorded drawer item directly and waits for the fragment change before
        // keeping the fragment.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_recorded));
        AppHarness.run(600);
        recorded = (RecordedFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    RecyclerView list(int rows) throws Exception {
        return waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.rv_session);
            // Measuring and laying out by hand makes the RecyclerView create its child rows under
            // Robolectric, so getChildAt works; the 2000-pixel height leaves room for every row.
            rv.measure(0, 0);
            rv.layout(0, 0, 480, 2000);
            // Returns null until the adapter holds exactly the expected count, so waitFor keeps
            // polling through loads and deletions.
            return rv.getAdapter().getItemCount() == rows ? rv : null;
        });
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    ChartsFragment charts() throws Exception {
        return charts(0);
    }

    /**
     * Taps a list row and waits until the child container holds a ChartsFragment whose top chart
     * has data, since the charts fill in after the fragment appears.
     */
    ChartsFragment charts(int row) throws Exception {
        list(2).getChildAt(row).performClick();
        return waitFor(() -> {
            Fragment f = recorded.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container);
            return f instanceof ChartsFragment && ((LineChart) f.getView().findViewById(R.id.lc_top_chart)).getData() != null ? (ChartsFragment) f : null;
        });
    }

    <T> T waitFor(Callable<T> c) throws Exception {
        // Every wait in this class allows 20 seconds.
        return AppHarness.waitFor(c, 20000);
    }

    static long sessions() {
        // Opens its own Realm instance and closes it, so the count reflects committed data rather
        // than the UI.
        Realm realm = Realm.getDefaultInstance();
        long n = realm.where(Session.class).count();
        realm.close();
        return n;
    }

    @Test
    public void listShowsFlightsNewestFirstAndSwipeAsksToDeleteOrUndo() throws Exception {
        RecyclerView rv = list(2);
        // Newest first: NEW is at row 0, with its 660 seconds shown as 11:00.
        assertEquals("flight " + NEW, text(rv.getChildAt(0), R.id.tv_session_name));
        assertEquals("11:00", text(rv.getChildAt(0), R.id.tv_session_duration));
        // what the ItemTouchHelper calls once a row is swiped aside
        Field swipe = ListFragment.class.getDeclaredField("swipeCallback");
        swipe.setAccessible(true);
        // The swipe callback is taken from ListFragment by reflection so onSwiped can be called
        // without a real gesture.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) swipe.get(recorded.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container));
        // Swiping row 1, the older flight, opens a bottom sheet asking to delete.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_cancel).performClick();
        AppHarness.run(500);
        list(2);
        // Cancelling leaves both sessions in the database and both rows in the list.
        assertEquals(2, sessions());

        callback.onSwiped(list(2).findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_delete).performClick();
        // After delete the row leaves the list at once, while the database count only reaches one
        // later, hence the wait after.
        assertEquals("flight " + NEW, text(list(1).getChildAt(0), R.id.tv_session_name));
        waitFor(() -> sessions() == 1);
    }

    @Test
    public void tappingAFlightShowsItsChartsAndReadoutsSwitchTheTopChart() throws Exception {
        View view = charts().getView();
        RecyclerView ids = view.findViewById(R.id.rv_session_ids);
        // Only transmitter 7 flew, so the id list has a single entry.
        assertEquals(1, ids.getAdapter().getItemCount());
        LineChart top = view.findViewById(R.id.lc_top_chart);
        // The top chart has one entry per recorded second: 660.
        assertEquals(660, top.getData().getDataSets().get(0).getEntries().size());
        assertEquals(3, ((LineChart) view.findViewById(R.id.lc_bottom_chart)).getData().getDataSets().size());
        // peaks: pitch above the start and above sea, speed, stoop (40 m/s in km/h), best climb over a minute
        int[] peaks = {R.id.mv_charts_maxpitch_ground, R.id.mv_charts_maxpitch_sea, R.id.mv_charts_maxspeed, R.id.mv_charts_maxstoop, R.id.mv_charts_maxclimb};
        // The first two peaks follow from the altitude curve: 500 above sea, 400 above the start
        // of 100. Speed stays 0 because no speed was stored, and a stoop of 40 m/s shows as 144
        // km/h.
        int[] shown = {400, 500, 0, 144, 59};
        for (int i = 0; i < peaks.length; i++)
            assertEquals(shown[i], ((MeasureView) view.findViewById(peaks[i])).getValue());
        Object before = top.getData();
        view.findViewById(R.id.mv_charts_maxspeed).performClick();
        AppHarness.run(200);
        // Clicking the speed readout replaces the top chart's data with the horizontal speed
        // series.
        assertNotEquals(before, top.getData());
        assertEquals(main.getString(R.string.chart_label_h_speed), top.getData().getDataSets().get(0).getLabel());
        view.findViewById(R.id.mv_charts_maxstoop).performLongClick();
        AppHarness.run(200);
        // A long click on the stoop readout loads a five-series top chart.
        assertEquals(5, top.getData().getDataSets().size());
    }

    /**
     * Opens the charts of the given row, presses calculate, and waits until the score dialog's
     * view shows a non-empty total.
     */
    View score(int row) throws Exception {
        charts(row).getView().findViewById(R.id.btn_calculate_score).performClick();
        return waitFor(() -> {
            Fragment d = recorded.getChildFragmentManager().findFragmentByTag("score");
            return d != null && d.getView() != null && !text(d.getView(), R.id.tv_total_score).isEmpty() ? d.getView() : null;
        });
    }

    @Test
    public void scoreShowsEachMeasureAndTheTotalFollowsCapturaAndRecuperacion() throws Exception {
        View score = score(0);
        // Row 0 is the 11-minute flight; its ceiling shows 400 m, the peak of 500 less the start
        // of 100.
        assertEquals("400 m", text(score, R.id.tv_techo_value));
        // This flight is disqualified and gets no cup.
        assertEquals(View.VISIBLE, score.findViewById(R.id.tv_descalificacion).getVisibility());
        assertEquals(View.GONE, score.findViewById(R.id.img_cup).getVisibility());
        String total = text(score, R.id.tv_total_score);
        ((Switch) score.findViewById(R.id.sw_recuperacion)).setChecked(true);
        // Turning recuperacion on changes the total, and so does choosing another captura entry
        // below.
        assertNotEquals(total, text(score, R.id.tv_total_score));
        total = text(score, R.id.tv_total_score);
        ((Spinner) score.findViewById(R.id.spn_captura)).setSelection(1);
        AppHarness.run(100);
        assertNotEquals(total, text(score, R.id.tv_total_score));
    }

    @Test
    public void simulationReplaysTheFlightOnTheMapAndAsksToRecordTheScreen() throws Exception {
        // A flight must be chosen through its charts before the simulation tab has anything to
        // play.
        charts();
        ((BottomNavigationView) recorded.getView().findViewById(R.id.recorded_bottom_navigation)).setSelectedItemId(R.id.nav_simulation);
        Fragment sim = waitFor(() -> recorded.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container) instanceof SimulationFragment
                ? recorded.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container) : null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) sim.getChildFragmentManager().findFragmentById(R.id.simulation_map_fragment)).getMapAsync(m -> map[0] = m);
        View v = sim.getView();
        for (int i = 0; i < 3; i++) v.findViewById(R.id.img_speaker).performClick(); // beeps and speech
        v.findViewById(R.id.img_start).performClick();
        // Playback starts once the map shows two markers: the transmitter and the person.
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);
        // Three presses of the speed button set the replay to 10x.
        for (int i = 0; i < 3; i++) v.findViewById(R.id.img_increase_speed).performClick();
        AppHarness.run(1500);
        assertEquals("10x", text(v, R.id.tv_timer_speed));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
        assertEquals(2, map[0].getMarkers().size());
        // The track is drawn as many short polylines, so more than five appear within 1.5 seconds
        // at 10x.
        assertTrue(map[0].getPolylines().size() > 5);
        assertEquals(View.VISIBLE, v.findViewById(R.id.img_stop).getVisibility());
        assertNotEquals("00:00", text(v, R.id.chrono));
        // The speaker clicks earlier switched on beeps and speech, so tones and spoken text both
        // appear during playback.
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > 5);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size() > 0);
        assertTrue(map[0].getCameraPosition().target.latitude > 41.3);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_simulation_camera));
        // The camera item moves the map back to latitude 41.3, away from the point playback had
        // reached.
        assertEquals(41.3, map[0].getCameraPosition().target.latitude, 1e-9);
        // The tile item switches the map type from satellite to hybrid.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_simulation_tile));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map[0].getMapType());
        // Robolectric has no MediaProjection service: the capture permission is asked, the answer gives no projection
        v.findViewById(R.id.btn_rec).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // Answering the permission with RESULT_OK gives no projection here, so the app shows an
        // error dialog instead of recording.
        shadowOf(main).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(capture.getComponent().getClassName().endsWith("MediaProjectionPermissionActivity"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("mMediaProjection"));
    }

    @Test
    public void playbackOfFewerPositionsThanAlreadyPlayedEndsAtItsLast() throws Exception {
        // The repository is used alone, without any screen; setting positions starts playback.
        SimulationRepository playback = new SimulationRepository();
        playback.setPositions(positions(6));
        // Waits until playback has run to three seconds into six positions.
        waitFor(() -> "00:03".equals(playback.getChronoTime().getValue()));
        playback.stop();
        // The positions filtered down to the first two.
        playback.setPositions(positions(2));
        waitFor(() -> Integer.valueOf(2).equals(playback.getSimulatorStatus().getValue()));
        // Playback ends on the last position of the shorter list, one second in, instead of the
        // earlier three seconds.
        assertEquals("00:01", playback.getChronoTime().getValue());
    }

    static ArrayList<SimulationPosition> positions(int seconds) {
        // Builds plain Position objects outside Realm, one per second from time zero, each wrapped
        // for the simulator.
        ArrayList<SimulationPosition> positions = new ArrayList<>();
        for (int i = 0; i < seconds; i++) {
            Position p = new Position();
            p.setTxId(7);
            p.setMoment(new Date(i * 1000L));
            positions.add(new SimulationPosition(p));
        }
        return positions;
    }

    @Test
    public void aFlightUnderTenMinutesGetsTheCup() throws Exception {
        // Row 1 is the 3-second flight, which gets the cup and no disqualification.
        View score = score(1);
        assertEquals(View.VISIBLE, score.findViewById(R.id.img_cup).getVisibility());
        assertEquals(View.GONE, score.findViewById(R.id.tv_descalificacion).getVisibility());
    }

    @Test
    public void exportAndGoogleEarthNeedASelectedFlight() throws Exception {
        // The list is shown but no flight is chosen.
        list(2);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_recorded_export));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_recorded_googleearth));
        AppHarness.run(1000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("export"));
        // With no selected flight neither action opens a sheet or starts an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    Intent started() throws Exception {
        // Polls until the activity records a started intent, then takes it.
        return waitFor(() -> shadowOf(main).getNextStartedActivity());
    }

    static Document kml(File file) throws Exception {
        // Parses a file into a DOM so XPath and tag lookups can check the KML.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    @Test
    public void exportWritesAValidKmlAndCsvZipAndOffersToShareIt() throws Exception {
        charts();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_recorded_export));
        View sheet = waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("export");
            return f == null ? null : f.getView();
        });
        // Both KML and text output are chosen before exporting.
        sheet.findViewById(R.id.ly_kml).performClick();
        sheet.findViewById(R.id.ly_txt).performClick();
        sheet.findViewById(R.id.btn_export_flight).performClick();
        // The status reaching tv_export_flight_3 marks the files as written.
        waitFor(() -> text(sheet, R.id.tv_export_flight_status).equals(main.getString(R.string.tv_export_flight_3)));
        List<String> csv = Files.readAllLines(new File(MyFlight.appFilesDir, "temp.csv").toPath()); // to the last position
        // The CSV holds one header line plus one line for each of the 660 positions.
        assertEquals(1 + 660, csv.size());
        // The last line starts with 659 and transmitter 7, showing the export reaches the final
        // position.
        assertTrue(csv.get(660), csv.get(660).startsWith("659;7;"));
        String track = XPathFactory.newInstance().newXPath().evaluate("//Placemark[@id='my_flight']//coordinates", kml(new File(MyFlight.appFilesDir, "temp.kml")));
        // The flight's placemark has one space-separated coordinate for each position.
        assertEquals(660, track.trim().split(" ").length);
        // A second press of the same button, once the files exist, shares the result.
        sheet.findViewById(R.id.btn_export_flight).performClick();
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("temp.zip"));
        // The shared zip holds two entries, the KML and the CSV.
        assertEquals(2, new ZipFile(new File(MyFlight.appFilesDir, "temp.zip")).size());
        Document doc = kml(new File(MyFlight.appFilesDir, "temp.kml"));
        // The KML snippet carries the flight's start date, formatted with Utils.getStringDate from
        // NEW.
        assertEquals(Utils.getStringDate(new Date(Long.parseLong(NEW))), doc.getElementsByTagName("Snippet").item(0).getTextContent());
    }

    @Test
    public void googleEarthOpensTheFlightsKmlWithItsDate() throws Exception {
        charts();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_recorded_googleearth));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent names the my_flight placemark as the tour to play.
        assertEquals("my_flight", view.getStringExtra("com.google.earth.EXTRA.tour_feature_id"));
        Document doc = kml(new File(MyFlight.appFilesDir, "temp.kml"));
        assertEquals(Utils.getStringDate(new Date(Long.parseLong(NEW))), doc.getElementsByTagName("Snippet").item(0).getTextContent());
    }

    @Test
    public void simulator3DPostsTheTrackAndOpensTheAnswerInTheWebView() throws Exception {
        charts();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_recorded_flightsimulator));
        Intent web = started();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("selected_url");
        // The page address comes from the server given in the myflight.server system property,
        // under tracks/.
        assertTrue(url, url.startsWith(System.getProperty("myflight.server") + "tracks/"));
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wv_browser)).getLastLoadedUrl());
        String html = new Scanner(new URL(url).openStream()).useDelimiter("\\A").next();
        // The posted track contains the first position's longitude, latitude and altitude as one
        // table row.
        assertTrue(html, html.contains("<td>2.1</td><td>41.3</td><td>100</td>"));
    }

    @Test
    public void shareBackupCopiesTheDatabaseAndOffersToShareIt() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_backup_share));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        String stream = send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        // The shared stream is a copy of the database whose file name starts with MyFlight- and
        // ends in .realm.
        assertTrue(stream, stream.matches(".*/MyFlight-.*\\.realm"));
    }

    @Test
    public void clearDatabaseAfterConfirmEmptiesTheList() throws Exception {
        list(2);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_clear_database));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After confirming, the list drops to zero rows and the database holds no sessions.
        list(0);
        assertEquals(0, sessions());
        // The toast reports compaction and the size before and after.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("\\[ COMPACTED : true \\] \\[ \\d+ > \\d+ \\]"));
    }

    @Test
    public void theRecordedScreenComesBackWhenTheActivityIsRecreated() throws Exception {
        list(2);
        main = AppHarness.recreate(); // the list is shown
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container) instanceof ListFragment);
        AppHarness.run(600);
        // The fragment is looked up again, since recreation replaced the old one.
        recorded = (RecordedFragment) main.getSupportFragmentManager().findFragmentById(R.id.container); // still Recorded; a flight's charts
        charts();
        main = AppHarness.recreate(); // the charts are shown
        screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Even with charts open, recreation brings back the list.
        assertTrue(screen.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container) instanceof ListFragment);
    }

    @Test
    public void aFlightOfOverAnHourIsDisqualifiedWhateverItsMinutes() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // The duration gets an hours part; its minutes alone would look short.
        realm.executeTransaction(r -> r.where(Session.class).equalTo("id", OLD).findFirst().setSavedData("flight " + OLD, "1:05:00")); // the chronometer past an hour
        realm.close();
        View score = score(1);
        // A duration over an hour leads to disqualification and no cup.
        assertEquals(View.VISIBLE, score.findViewById(R.id.tv_descalificacion).getVisibility());
        assertEquals(View.GONE, score.findViewById(R.id.img_cup).getVisibility());
    }

    /** Sum of the listeners registered on the app-wide preferences. */
    static int preferenceListeners() throws Exception {
        int n = 0;
        // Counts every list field whose name ends in OnChangedListener, so listeners of any
        // preference are included.
        for (Field f : Preference_MyFlight.class.getDeclaredFields())
            if (f.getName().endsWith("OnChangedListener") && List.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                n += ((List<?>) f.get(MyFlight.preferences)).size();
            }
        return n;
    }

    Fragment simulation() throws Exception {
        ((BottomNavigationView) recorded.getView().findViewById(R.id.recorded_bottom_navigation)).setSelectedItemId(R.id.nav_simulation);
        return waitFor(() -> recorded.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container) instanceof SimulationFragment
                ? recorded.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container) : null);
    }

    @Test
    public void leavingTheChartsAndTheSimulationLeavesNoPreferenceListenerBehind() throws Exception {
        list(2);
        // The listener count is taken with only the list showing.
        int before = preferenceListeners();
        charts();
        simulation();
        ((BottomNavigationView) recorded.getView().findViewById(R.id.recorded_bottom_navigation)).setSelectedItemId(R.id.nav_list);
        list(2);
        // Back on the list, the count matches, so charts and simulation removed the listeners they
        // added.
        assertEquals(before, preferenceListeners());
    }

    /** Stores a flight of the given birds (transmitters 1, 2, ...), one position each a second, all climbing at 10 m/s. */
    static void recordBirds(String id, int birds, int seconds) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Session session = r.createObject(Session.class, id);
            // Duration holds only minutes and seconds: 10 seconds gives 00:10.
            session.setSavedData("flight " + id, "00:" + String.format("%02d", seconds));
            session.setPositions(new RealmList<>());
            for (int i = 0; i < seconds; i++)
                for (int b = 1; b <= birds; b++) {
                    Position p = r.createObject(Position.class);
                    p.setTxId(b);
                    p.setMoment(new Date(Long.parseLong(id) + i * 1000L));
                    p.setTx_latitude(41.3 + i / 1e4);
                    p.setTx_longitude(2.1 + b / 1e3);
                    // Altitude starts at 100 times the transmitter number and rises 10 m each
                    // second, with vSpeed set to match.
                    p.setBarAltitude(100 * b + 10 * i);
                    p.setvSpeed(10);
                    p.setRx_latitude(41.3);
                    p.setRx_longitude(2.1);
                    session.getPositions().add(p);
                }
        });
        realm.close();
    }

    GoogleMap playSimulation(String id, int speedSteps) throws Exception {
        list(2);
        // Picks the flight through the fragment's own callback instead of a list tap, since the
        // list shows only two rows.
        recorded.onSelectedFlight(new SessionItem(id, "flight " + id, "00:10", 10, null));
        waitFor(() -> recorded.getChildFragmentManager().findFragmentById(R.id.recorded_fragment_container) instanceof ChartsFragment);
        Fragment sim = simulation();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) sim.getChildFragmentManager().findFragmentById(R.id.simulation_map_fragment)).getMapAsync(m -> map[0] = m);
        // Waits until the map callback has run.
        waitFor(() -> map[0]);
        sim.getView().findViewById(R.id.img_start).performClick();
        for (int i = 0; i < speedSteps; i++) sim.getView().findViewById(R.id.img_increase_speed).performClick();
        return map[0];
    }

    @Test
    public void aClimbingFlightIsDrawnGreenInTheSimulation() throws Exception {
        recordBirds("1600010000000", 1, 10);
        GoogleMap map = playSimulation("1600010000000", 2);
        // Waits until at least five track segments are drawn.
        waitFor(() -> map.getPolylines().size() >= 5);
        for (Polyline line : map.getPolylines())
            assertEquals(android.graphics.Color.parseColor("green"), line.getColor());
    }

    @Test
    public void aSimulationOfSevenBirdsShowsThemAll() throws Exception {
        recordBirds("1600020000000", 7, 5);
        GoogleMap map = playSimulation("1600020000000", 2);
        // Seven transmitters give seven markers plus one more.
        waitFor(() -> map.getMarkers().size() == 7 + 1); // and the person
    }
}
