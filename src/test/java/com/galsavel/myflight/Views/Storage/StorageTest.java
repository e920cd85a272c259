package com.galsavel.myflight.Views.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsavel.myflight.AppHarness;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaMigration;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdSession;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Schemas.VersionOneSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Views.MainActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The Storage screen (files in Download, their sessions, import, backup, compact) and the restore at start. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @After
    public void leaveApp() {
        AppHarness.stop();
    }

    /**
     * Every file these tests write or expect is placed in the public Download folder.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private MainActivity main;

    /** A realm file made by the Realm stand-in under the given configuration, copied to Download. */
    private void write(RealmConfiguration config, String name, Realm.Transaction content) {
        // Creates a missing subfolder such as "old" before the copy is written into it.
        new File(downloads, name).getParentFile().mkdirs();
        Realm realm = Realm.getInstance(config);
        realm.executeTransaction(content);
        // The copy in Download is what the screen finds. The instance is closed only after the
        // copy has been written.
        realm.writeCopyTo(new File(downloads, name));
        realm.close();
    }

    /** Download/old/flights.realm in the old scheme: one session of transmitter 1234, with a frame of another one in it. */
    private void oldFile() {
        // The old scheme needs its own module and migration to open.
        write(new RealmConfiguration.Builder().name("old.realm").modules(new VersionOldSchemaModule())
                .migration(new VersionOldSchemaMigration()).build(), "old/flights.realm", r -> {
            bdSession session = new bdSession();
            session.setId(1500000000000L);
            session.setIdRTS(1234);
            session.setNombre("Old flight");
            session.setDuration("00:00:04");
            ArrayList<String> frames = new ArrayList<>();
            ArrayList<LatLng> gps = new ArrayList<>();
            // Four frames are written, and the one at index 2 belongs to transmitter 77. Only
            // frames 0, 1 and 3 belong to 1234.
            for (int i = 0; i < 4; i++) {
                frames.add(String.format(Locale.US, "%d,%d,%d,010620,12000%d,4136.0000,N,00151.0000,E,10.0,90.0,%d,87.5,92.0,-70,1000,1,215,%d,0,0,256",
                        i == 2 ? 77 : 1234, i, i, i, 300 + i, 302 + i));
                // Each GPS point is paired with the frame of the same index. Frame 3 gets 41.5 +
                // 3/1000 = 41.503.
                gps.add(new LatLng(41.5 + i / 1000.0, 1.8));
            }
            session.setTramasBL(frames);
            session.setUserGPS(gps);
            r.copyToRealm(session);
        });
    }

    /** Opens Storage and waits for the search of Download to end. */
    private void open() throws Exception {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_storage));
        AppHarness.run(600);
        // The search of Download is over once its progress bar is GONE.
        AppHarness.waitFor(() -> main.findViewById(R.id.prg_find_realms).getVisibility() == View.GONE, 5000);
    }

    /** Rows of the file list by file name. */
    private Map<String, View> files() {
        ListView list = main.findViewById(R.id.lv_realms);
        Map<String, View> rows = new HashMap<>();
        // Rows are keyed by title, so two files with the same name would collapse into one entry.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(text(row, R.id.tv_realm_title), row);
        }
        return rows;
    }

    private View firstSession() throws Exception {
        final ListView list = main.findViewById(R.id.lv_realm_sessions);
        // Sessions load after the tap, so the list may be empty until they arrive.
        AppHarness.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
        return list.getAdapter().getView(0, null, list);
    }

    private void waitForSheet(final String tag, final int id, final int message) throws Exception {
        AppHarness.waitFor(() -> {
            DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
            // The sheet's view is null until it is created, so the message is read only after
            // that.
            return sheet != null && sheet.getView() != null && text(sheet.getView(), id).equals(main.getString(message));
        }, 5000);
    }

    /** Compacts from the menu and gives the toast. */
    private String compact() throws Exception {
        shadowOf(main).clickMenuItem(R.id.item_compact_database);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(100);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void storageListsEveryRealmFileWithItsSchemeAndATapShowsItsSessions() throws Exception {
        oldFile();
        // This file is built with the version-one module but without schemaVersion(1), and it is
        // listed as "Scheme: -1".
        write(new RealmConfiguration.Builder().name("odd.realm").modules(new VersionOneSchemaModule()).build(), "odd.realm", r -> { });
        // A file with the realm extension that is not a database is still listed, with scheme -1.
        Files.write(new File(downloads, "broken.realm").toPath(), "not a database".getBytes());
        write(new RealmConfiguration.Builder().name("one.realm").schemaVersion(1).modules(new VersionOneSchemaModule()).build(), "one.realm", r -> {
            Session session = r.createObject(Session.class, "1600000000000");
            session.setPositions(new RealmList<>());
            session.getPositions().add(r.createObject(Position.class));
        });
        main = AppHarness.start();
        open();
        Map<String, View> files = files();
        // Four files are listed: the old one in its subfolder, the odd one, the broken one and
        // one.realm.
        assertEquals(4, files.size());
        assertEquals("Scheme: -1", text(files.get("broken.realm"), R.id.tv_realm_schema));
        assertEquals("Scheme: 0", text(files.get("flights.realm"), R.id.tv_realm_schema));
        assertEquals("Scheme: -1", text(files.get("odd.realm"), R.id.tv_realm_schema));
        assertEquals("Scheme: 1", text(files.get("one.realm"), R.id.tv_realm_schema));

        // a second file tapped before the first one's sessions came
        files.get("one.realm").performClick();
        // The list must show the sessions of flights.realm, the file tapped last, and not those of
        // one.realm.
        files.get("flights.realm").performClick();
        View session = firstSession();
        assertEquals("Old flight", text(session, R.id.tv_realm_session_name));
        assertEquals("00:00:04", text(session, R.id.tv_realm_session_duration));
        // The size uses integer division, so it is whole KB rounded down.
        assertEquals(new File(downloads, "old/flights.realm").length() / 1024 + " KB", ((TextView) main.findViewById(R.id.tv_realm_size)).getText().toString());

        files.get("odd.realm").performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_unsupported_realm).getVisibility());
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_realm_sessions)).getAdapter().getCount());
    }

    @Test
    public void aTappedOldSessionIsRebuiltFromItsFramesAndATapAgainIsRefused() throws Exception {
        oldFile();
        main = AppHarness.start();
        open();
        files().get("flights.realm").performClick();
        firstSession().performClick();
        Session imported = AppHarness.waitFor(() -> {
            Realm realm = Realm.getDefaultInstance();
            Session session = realm.where(Session.class).equalTo("id", "1500000000000").findFirst();
            realm.close();
            return session;
        }, 5000);
        RealmList<Position> positions = imported.getPositions();
        // Three positions remain because the frame of transmitter 77 is dropped. The third one
        // comes from frame 3.
        assertEquals(3, positions.size());
        assertEquals(1234, positions.get(2).getTxId());
        assertEquals(41.503, positions.get(2).getRx_latitude(), 1e-9);
        // Waits for the first import's sheet to close before tapping again.
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("import") == null, 5000);

        firstSession().performClick();
        // The second import of the same id is refused.
        waitForSheet("import", R.id.tv_import_message, R.string.import_session_error);
        // the refused import left no instance open, so the database compacts
        assertTrue(compact().startsWith("[ COMPACTED : true ]"));
    }

    @Test
    public void aBackupThenShowsInTheListAndCompactingToastsTheSizes() throws Exception {
        main = AppHarness.start();
        // At start there is no backup in Download, so the load error is toasted.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.load_backup_error)));
        open();
        shadowOf(main).clickMenuItem(R.id.item_backup_database);
        waitForSheet("backup", R.id.tv_backup_message, R.string.storage_backup_success);
        // Opened again so the new backup is picked up by a fresh search.
        open();
        // The backup is the only file in Download.
        String name = files().keySet().iterator().next();
        assertTrue(name, name.startsWith("MyFlight-") && name.endsWith(".realm"));
        assertEquals("Scheme: 1", text(files().get(name), R.id.tv_realm_schema));

        assertTrue(compact().matches("\\[ COMPACTED : (true|false) \\] \\[ \\d+ > \\d+ \\]"));
    }

    @Test
    public void aBackupLeftInDownloadIsMergedAtStartIntoTheFlightsKept() throws Exception {
        // The local database already holds ids 1300000000000 and 1400000000000 before the app
        // starts.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.createObject(Session.class, "1300000000000").setSavedData("local flight", "00:05:00");
            r.createObject(Session.class, "1400000000000").setSavedData("old name", "00:12:00");
        });
        write(new RealmConfiguration.Builder().name("update.realm").schemaVersion(1).modules(new VersionOneSchemaModule()).build(),
                "myflight_backup.realm", r -> r.createObject(Session.class, "1400000000000").setSavedData("kept flight", "00:12:00"));
        main = AppHarness.start();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.load_backup_success)));
        assertEquals("kept flight", realm.where(Session.class).equalTo("id", "1400000000000").findFirst().getName());
        assertEquals("local flight", realm.where(Session.class).equalTo("id", "1300000000000").findFirst().getName());
        // Closed before compacting, since an open instance would stop compaction.
        realm.close();

        // the restore left no instance open, so the database compacts
        open();
        assertTrue(compact().startsWith("[ COMPACTED : true ]"));
    }
}
