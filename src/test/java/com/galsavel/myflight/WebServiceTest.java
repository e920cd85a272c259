/*
 * Runs the app's network code against a local WebServer started once for the whole class. It
 * covers sign-in through LoginService, news through HomeViewModel, update data through
 * InfoViewModel, GSM positions through FlightGSMRepository and tracker commands through EulocApi.
 * Answers come back as LiveData values, so each test first attaches a recorder with record, then
 * triggers the call and takes values with next, which idles the main looper until one arrives.
 * Tests that need the authorised API first sign in with an account the server grants and keep its
 * token in MyFlight.preferences.
 */
package com.galsavel.myflight;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.LiveData;

import com.galsavel.myflight.Components.Adapters.Models.RTSVersionItem;
import com.galsavel.myflight.Models.GsmFlightMarker;
import com.galsavel.myflight.Repository.FlightGSMRepository;
import com.galsavel.myflight.Repository.Networking.EulocApi;
import com.galsavel.myflight.Repository.Networking.LoginService;
import com.galsavel.myflight.Repository.Networking.Payloads.LoginPayload;
import com.galsavel.myflight.Repository.Networking.Payloads.NewsPayload;
import com.galsavel.myflight.Repository.Networking.Payloads.UpdatesPayload;
import com.galsavel.myflight.Repository.Networking.RetrofitService;
import com.galsavel.myflight.Views.Home.HomeViewModel;
import com.galsavel.myflight.Views.Info.InfoViewModel;
import com.galsavel.myflight.host.WebServer;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The app's web calls against the web-service stand-in (stubs/host WebServer, data in stubs/data). */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = WebServer.startForApp(); // before RetrofitService loads: it reads myflight.server once
    }

    /** Collects the values the LiveData gets from now on (a value it already holds is dropped). */
    private static <T> List<T> record(LiveData<T> data) {
        List<T> seen = new ArrayList<>();
        data.observeForever(seen::add);
        // observeForever hands over a value it already holds during the call itself, so clearing
        // here is what drops it; the observer stays attached for the rest of the test.
        seen.clear();
        return seen;
    }

    private static <T> T next(List<T> seen) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // queued answers get delivered.
        for (int i = 0; i < 500 && seen.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle(); // Retrofit answers on the main looper
        }
        assertFalse("no answer", seen.isEmpty());
        return seen.remove(0);
    }

    private static LoginPayload login(String login) throws InterruptedException {
        // LoginService.login is given only the application, so the account to sign in with is set
        // in preferences first.
        MyFlight.preferences.putLogin(login);
        return next(record(LoginService.getInstance().login(RuntimeEnvironment.getApplication())));
    }

    private static String grantedToken() throws InterruptedException {
        String token = login("demo.flight24").getToken();
        MyFlight.preferences.putApitoken(token);
        return token;
    }

    @Test
    public void loginGrantsDeniesOrDoesNotKnowTheAccount() throws Exception {
        LoginPayload granted = login("demo.flight24");
        assertTrue(granted.getGranted());
        assertFalse(granted.getToken().isEmpty());

        // A denied account still gets a non-empty token, plus a URL to a page that answers 200.
        LoginPayload denied = login("club.wings7");
        assertFalse(denied.getGranted());
        assertFalse(denied.getToken().isEmpty());
        assertEquals(200, ((HttpURLConnection) new URL(denied.getUrl()).openConnection()).getResponseCode());

        // An account the server does not know gets an empty token.
        assertTrue(login("demo.wrong").getToken().isEmpty());
    }

    @Test
    public void newsListComesFromTheServer() throws Exception {
        HomeViewModel home = new HomeViewModel(RuntimeEnvironment.getApplication());
        List<ArrayList<NewsPayload>> seen = record(home.getFoundNews());
        home.findNews();
        ArrayList<NewsPayload> news = next(seen);
        assertEquals(2, news.size());
        assertEquals("New receiver firmware", news.get(0).getNombre());
        assertEquals(base + "files/news1.png", news.get(0).getUrlimagen());
    }

    @Test
    public void updatesReachInfoOnlyWithTheToken() throws Exception {
        InfoViewModel info = new InfoViewModel(RuntimeEnvironment.getApplication());
        List<UpdatesPayload> updates = record(info.getUpdates());
        // With an empty API token, the updates LiveData receives null instead of a payload.
        MyFlight.preferences.putApitoken("");
        info.findUpdatesInfo();
        assertNull(next(updates));

        // Recorded only now, so nothing the token-less call may have put there is seen below.
        List<ArrayList<RTSVersionItem>> transmitters = record(info.getTransmitters());
        grantedToken();
        info.findUpdatesInfo();
        UpdatesPayload payload = next(updates);
        assertTrue(payload.getApp_version() > MyFlight.version);
        assertEquals(base + "files/transmitter.hex", payload.getRts_firmware_url());
        assertEquals("v1.2", next(transmitters).get(0).version);
    }

    @Test
    public void gsmPositionsReachTheMarkersNewestFirstWithinTheDays() throws Exception {
        grantedToken();
        MyFlight.preferences.putRestdays(1);
        MyFlight.preferences.putRestpositions(5);
        FlightGSMRepository gsm = new FlightGSMRepository(RuntimeEnvironment.getApplication());
        List<List<GsmFlightMarker>> seen = record(gsm.getGsmFlightMarkers());
        gsm.findFlighsInfo();
        List<GsmFlightMarker> markers = next(seen);
        assertEquals(2, markers.size()); // the trackers of the signed-in organisation only
        // The order of the trackers is not asserted, so tracker 2001 is picked by its id.
        GsmFlightMarker marker = markers.get(0).getId() == 2001 ? markers.get(0) : markers.get(1);
        assertEquals(new LatLng(41.6185, 0.6205), marker.getPosition());
        assertEquals(3, marker.getRoute().size()); // the fix of two days ago is left out
    }

    @Test
    public void commandIsAcceptedForATrackerOfTheAccount() throws Exception {
        String bearer = "Bearer " + grantedToken();
        EulocApi api = RetrofitService.createService(EulocApi.class);
        // execute runs the call on this thread, so no looper idling is needed; the last two
        // arguments, 1 and 5, come back from the server as the recorded command and timeout.
        assertTrue(api.setCommand(bearer, 2001, 1, 5).execute().body());
        assertArrayEquals(new Integer[]{1, 5}, WebServer.lastCommand(2001));
        // Tracker 3001 is not the signed-in account's, so the command is refused; a bearer with no
        // token gets 401.
        assertFalse(api.setCommand(bearer, 3001, 1, 5).execute().body());
        assertEquals(401, api.setCommand("Bearer ", 2001, 1, 5).execute().code());
    }
}
