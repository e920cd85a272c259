/*
 * Runs MainActivity and its neighbours under Robolectric through AppHarness and checks what a user
 * sees. The tests cover the splash hand-over and backup restore, Home's news list, each drawer
 * screen with its title, views and toolbar menu, Back and the exit dialog, rotation, the settings
 * overlay, and the intents built for sharing, viewing and installing files. Screens are opened by
 * calling onNavigationItemSelected directly and letting the app run before the container fragment
 * is read. Preferences live on the static MyFlight object and outlast each test's app, so they are
 * cleared after each test.
 */
package com.galsavel.myflight.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.AppHarness;
import com.galsavel.myflight.Components.Adapters.NewAdapter;
import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Repository.Networking.Payloads.NewsPayload;
import com.galsavel.myflight.Views.Diary.DiaryFragment;
import com.galsavel.myflight.Views.Dialogs.Settings.SettingsDialog;
import com.galsavel.myflight.Views.Home.HomeFragment;
import com.galsavel.myflight.Views.Info.InfoFragment;
import com.galsavel.myflight.Views.Live.LiveFragment;
import com.galsavel.myflight.Views.Recorded.RecordedFragment;
import com.galsavel.myflight.Views.Remote.RemoteFragment;
import com.galsavel.myflight.Views.Storage.StorageFragment;
import com.google.android.material.navigation.NavigationView;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Splash, Home's news, the drawer's screens, Back, the settings overlay and the files MainActivity hands on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by each test that starts the app; the open and toolbar helpers read it.
     */
    private MainActivity main;

    @After
    public void forgetSettings() {
        AppHarness.stop();
        MyFlight.preferences.clear(); // the preferences object outlives the test's app
    }

    /**
     * Selects a drawer item by passing its menu item straight to the activity, waits 600 ms for
     * the fragment change to settle, then returns whatever fragment now fills the container.
     */
    private Fragment open(int item) throws InterruptedException {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        AppHarness.run(600);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Toolbar toolbar() {
        return main.findViewById(R.id.toolbar);
    }

    @Test
    public void splashShowsTheVersionAndRestoresABackupBeforeMain() throws Exception {
        // Without storage access Splash hands over at once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen shows the app version from its own text view.
        assertEquals("5.5", ((TextView) splash.findViewById(R.id.tv_splash_app_version)).getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Realm realm = Realm.getDefaultInstance();
        // The Session's primary key is a start time in milliseconds, and setSavedData stores the
        // name flight with a ten-minute duration string.
        realm.executeTransaction(r -> r.createObject(Session.class, "1600000000000").setSavedData("flight", "00:10:00"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Writing the copy to Downloads under myflight_backup.realm puts it where MainActivity
        // looks for a backup when it starts.
        realm.writeCopyTo(new File(downloads, "myflight_backup.realm"));
        // Emptying the live database makes sure that the Session found afterwards can only have
        // come back from the backup file.
        realm.executeTransaction(r -> r.deleteAll());
        main = AppHarness.start();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.load_backup_success)));
        assertEquals("flight", realm.where(Session.class).findFirst().getName());
        realm.close();
    }

    @Test
    public void homeShowsTheNewsWithImagesFetchesThemAgainAndOpensATappedItem() throws Exception {
        main = AppHarness.start();
        // Polls for up to 10 seconds until the news list has more than one row, then hands the
        // list itself back so later steps can reuse it.
        final RecyclerView news = AppHarness.waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.rv_news);
            return list != null && list.getChildCount() > 1 ? list : null;
        }, 10000);
        // The first row's image counts as loaded once its drawable is a BitmapDrawable instead of
        // a placeholder.
        AppHarness.waitFor(() -> ((ImageView) news.getChildAt(0).findViewById(R.id.img_new)).getDrawable() instanceof BitmapDrawable, 5000);

        View fab = main.findViewById(R.id.fab_find_news);
        fab.performClick();
        // The fetch button disables itself while a new fetch runs and is enabled again when the
        // answer arrives, so waiting for isEnabled waits for the refetch.
        assertFalse(fab.isEnabled());
        AppHarness.waitFor(fab::isEnabled, 5000);
        assertEquals(2, news.getAdapter().getItemCount());

        // Lets the refreshed rows lay out before the second row is tapped.
        AppHarness.run(300);
        news.getChildAt(1).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Tapping a news row opens its link with ACTION_VIEW; the second item's address ends in
        // news/2.
        assertTrue(page.getDataString().endsWith("news/2"));

        // The auto-live icon on Home jumps straight to the Live screen.
        main.findViewById(R.id.iv_autolive).performClick();
        AppHarness.run(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LiveFragment);
    }

    @Test
    public void newsItemsWithTheSameLargeIdAreTheSameItem() throws Exception {
        final List<String> changes = new ArrayList<>();
        // Built outside any activity, so the observer sees only the adapter's own list diffing.
        NewAdapter adapter = new NewAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeChanged(int start, int count, Object payload) { changes.add("changed"); }
            @Override public void onItemRangeInserted(int start, int count) { changes.add("inserted"); }
        });
        for (String name : new String[]{"old", "new"}) {
            NewsPayload item = new NewsPayload();
            // new Integer gives each of the two items its own boxed object holding 1000, so the
            // adapter must compare ids by value to match them.
            item.setId(new Integer(1000));
            item.setNombre(name);
            item.setUrlimagen("");
            adapter.submitList(Collections.singletonList(item));
        }
        AppHarness.waitFor(() -> changes.size() > 1, 2000);
        // Inserted followed by changed shows the second list was taken as the same item with new
        // content; a mismatch would have produced a removal and a second insertion.
        assertEquals("[inserted, changed]", changes.toString());
    }

    @Test
    public void everyDrawerScreenOpensWithItsViewsAndBackGoesHomeThenAsksToExit() throws Exception {
        main = AppHarness.start();
        // The six arrays run in parallel, index by index: drawer item, expected fragment class,
        // toolbar title, a view that must be shown, and a toolbar menu item that must exist.
        int[] items = {R.id.nav_live, R.id.nav_recorded, R.id.nav_diary, R.id.nav_storage, R.id.nav_remote, R.id.nav_info};
        Class<?>[] screens = {LiveFragment.class, RecordedFragment.class, DiaryFragment.class, StorageFragment.class, RemoteFragment.class, InfoFragment.class};
        String[] titles = {"", main.getString(R.string.menu_recorded), main.getString(R.string.menu_diary),
                main.getString(R.string.menu_storage), main.getString(R.string.menu_remote), main.getString(R.string.menu_info)};
        // A zero view id means only that the fragment has a view; Diary has no single view
        // checked.
        int[] views = {R.id.sv_rssi, R.id.recorded_bottom_navigation, 0, R.id.lv_realms, R.id.img_menu, R.id.tv_myflight_version};
        // A zero here expects no menu item at all, since findItem(0) returns null when no item has
        // that id.
        int[] menuItems = {R.id.item_live_camera, R.id.item_clear_database, 0, R.id.item_compact_database, 0, 0};
        for (int i = 0; i < items.length; i++) {
            Fragment screen = open(items[i]);
            String name = screens[i].getSimpleName();
            assertTrue(name, screens[i].isInstance(screen));
            // Live's expected title is the empty string, unlike the other screens.
            assertEquals(name, titles[i], String.valueOf(toolbar().getTitle()));
            assertTrue(name, views[i] == 0 ? screen.getView() != null : screen.getView().findViewById(views[i]).isShown());
            assertEquals(name, menuItems[i] != 0, toolbar().getMenu().findItem(menuItems[i]) != null);
            // Back from any of these screens returns to Home and restores Home's title instead of
            // leaving the app.
            main.onBackPressed();
            AppHarness.run(100);
            assertTrue(name, main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
            assertEquals(main.getString(R.string.menu_home), String.valueOf(toolbar().getTitle()));
        }

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With no dialog after this press, Back was taken by the open drawer.
        main.onBackPressed(); // closes the drawer only (it slides shut as the screen draws)
        assertNull(ShadowDialog.getLatestDialog());
        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer shut and Home showing, Back asks for confirmation instead of finishing.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.run(100);
        // Confirming the exit dialog finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void rotationKeepsTheScreenAndOneLoginListener() throws Exception {
        main = AppHarness.start();
        open(R.id.nav_storage);
        // Reads the preferences' private login listener list by reflection; the same list object
        // is read again after recreation.
        List<?> login = ReflectionHelpers.getField(MyFlight.preferences, "LoginOnChangedListener");
        int listeners = login.size();
        // The activity is destroyed and built again, as on a rotation.
        main = AppHarness.recreate();
        AppHarness.run(600);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StorageFragment);
        assertEquals(main.getString(R.string.menu_storage), String.valueOf(toolbar().getTitle()));
        assertTrue(toolbar().getMenu().findItem(R.id.item_compact_database) != null);
        // An unchanged size means the old activity's login listener went away as the new one
        // registered its own, so listeners do not pile up across rotations.
        assertEquals(listeners, login.size());
    }

    @Test
    public void settingsOverlayCopiesEachChangeAndItsCloseItemHidesIt() throws Exception {
        main = AppHarness.start();
        // Settings opens as an overlay inside the activity, not as a drawer screen in the
        // container.
        open(R.id.nav_settings);
        Toolbar bar = main.findViewById(R.id.toolbar_modal);
        assertEquals(main.getString(R.string.menu_settings), String.valueOf(bar.getTitle()));
        assertTrue(main.findViewById(R.id.modal).isShown());

        SettingsDialog settings = (SettingsDialog) main.getSupportFragmentManager().findFragmentByTag("settings");
        // Keys and values run in parallel; each value is written through the preference widget, so
        // the dialog's change handling copies it into Preference_MyFlight.
        String[] keys = {"Login", "KmlOffset", "Receivername", "Transmitterid", "Transmitterchannel", "Speechinterval",
                "Speechaltitudelimmit", "Restdays", "Restpositions", "Unitssystem", "Audiomode", "Speechlanguage"};
        String[] values = {"ejemplo.x", "25", "RX9", "2001", "3", "7", "20", "2", "9", "1", "2", "Spanish"};
        for (int i = 0; i < keys.length; i++) {
            Preference preference = settings.findPreference(keys[i]);
            // List-backed settings take setValue and free-text ones take setText; any other
            // preference type would fail the cast.
            if (preference instanceof ListPreference) ((ListPreference) preference).setValue(values[i]);
            else ((EditTextPreference) preference).setText(values[i]);
        }
        ((TwoStatePreference) settings.findPreference("Autoinit")).setChecked(true);
        ((TwoStatePreference) settings.findPreference("Speakdistance")).setChecked(false);

        Preference_MyFlight p = MyFlight.preferences;
        // All fourteen settings, including both switches, are read back from the shared
        // preferences object in one string, so a single mismatch shows which field differs.
        assertEquals("ejemplo.x 25 RX9 2001 3 7 20 2 9 1 2 Spanish true false", p.getLogin() + " " + p.getKmloffset() + " "
                + p.getReceivername() + " " + p.getTransmitterid() + " " + p.getTransmitterchannel() + " " + p.getSpeechinterval() + " "
                + p.getSpeechaltitudelimmit() + " " + p.getRestdays() + " " + p.getRestpositions() + " " + p.getUnitssystem() + " "
                + p.getAudiomode() + " " + p.getSpeechlanguage() + " " + p.getAutoinit() + " " + p.getSpeakdistance());
        // The header follows the Login setting and logs in again.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header shows the login up to the dot, so ejemplo.x appears as ejemplo.
        assertEquals("ejemplo", ((TextView) header.findViewById(R.id.tv_login_value)).getText().toString());
        // The new login was tried at once, and the placeholder account ends in the error status.
        assertEquals(main.getString(R.string.access_error_text), ((TextView) header.findViewById(R.id.tv_login_status)).getText().toString());

        // The overlay's close item hides the modal layout outright, leaving it GONE rather than
        // just invisible.
        bar.getMenu().performIdentifierAction(R.id.item_settings_modal_close, 0);
        assertEquals(View.GONE, main.findViewById(R.id.ly_modal).getVisibility());
    }

    @Test
    public void filesGoToTheAppsThatOpenThem() throws Exception {
        main = AppHarness.start();
        // A small KML file in the app's files directory serves for both the share and the view
        // intents.
        File kml = new File(MyFlight.appFilesDir, "temp.kml");
        try (FileWriter out = new FileWriter(kml)) {
            out.write("<kml/>");
        }
        main.openFileShare(kml.getPath());
        // openFileShare starts a chooser, and the real send intent is carried inside it under
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI can be opened through the content resolver, and the file's content reads
        // back unchanged.
        assertEquals("<kml/>", new java.util.Scanner(main.getContentResolver().openInputStream(shared)).nextLine());

        main.openKMLOnGoogleEarth(kml);
        Intent earth = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.google-earth.kml+xml", earth.getType());
        // openKMLOnGoogleEarth uses the same content URI as the share, with the KML mime type set.
        assertEquals(shared, earth.getData());

        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myflight_update.apk");
        main.openAppInstaller(apk.getPath());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content URI from the app's downloads provider authority rather than
        // a file path.
        assertEquals("com.galsavel.myflight.downloads.provider", install.getData().getAuthority());

        // Screen recording: the toggle asks for the capture (stopping it lists the video in the media store,
        // which Robolectric's store refuses by its file path).
        main.loadRecorder();
        // loadRecorder comes first so the recorder exists when the toggle asks for screen capture.
        main.setupScreenRecording();
        // The capture request goes out for a result with request code 1234, and the recording flag
        // is set at once.
        assertEquals(1234, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertTrue(main.isRecording);

        // Without Google Earth a message says so.
        shadowOf(main.getApplication()).checkActivities(true);
        main.openKMLOnGoogleEarth(kml);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.noGoogleEarthApp)));
    }
}
