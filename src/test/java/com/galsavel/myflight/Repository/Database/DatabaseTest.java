/*
 * Exercises the Realm storage layer under Robolectric. Flights are written straight into a Realm
 * the way the recorder writes them. The storage AsyncTasks (backup, restore, listing, import,
 * clear) and the recorded-list view model then read them back. The run helper blocks on each task,
 * then drains the main looper so the callbacks also run. Tests that write into Downloads depend on
 * setUp creating that directory first.
 */
package com.galsavel.myflight.Repository.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.galsavel.myflight.Components.Adapters.Models.SessionItem;
import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;
import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaMigration;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdSession;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Schemas.VersionOneSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Views.Recorded.List.ListViewModel;
import com.galsavel.myflight.Views.Storage.ClearDatabase;
import com.galsavel.myflight.Views.Storage.CreateDatabaseBackup;
import com.galsavel.myflight.Views.Storage.GetRealmSessions;
import com.galsavel.myflight.Views.Storage.GetRealms;
import com.galsavel.myflight.Views.Storage.ImportSelectedSession;
import com.galsavel.myflight.Views.Storage.LoadDatabaseBackup;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Public Downloads folder, where backups and external .realm files are written and looked for.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Before
    public void setUp() {
        // The directory may not exist in a fresh Robolectric environment, and files written here
        // would fail without it.
        downloads.mkdirs();
    }

    /** Stores a flight as the recorder does: a Session by id, then one Position per frame added to it. */
    private static void record(Realm realm, String id, int points) {
        // Everything is written in one transaction, so a reader never sees a Session without its
        // positions.
        realm.executeTransaction(r -> {
            Session session = r.createObject(Session.class, id);
            session.setSavedData("flight " + id, "00:10:00");
            session.setPositions(new RealmList<>());
            for (int i = 0; i < points; i++) {
                Position position = r.createObject(Position.class);
                // The id must be a numeric string: it is parsed as epoch milliseconds, and each
                // later point is one second on, so point 2 of id 1600000000000 is at
                // 1600000002000.
                position.setMoment(new Date(Long.parseLong(id) + i * 1000L));
                // Altitudes run 100, 101, 102, … so the last of three points reads 102.
                position.setBarAltitude(100 + i);
                session.getPositions().add(position);
            }
        });
    }

    /** Runs a task on the AsyncTask pool and delivers its onPostExecute. */
    @SafeVarargs
    private static <P, R> R run(AsyncTask<P, ?, R> task, P... params) throws Exception {
        // Blocks for at most 10 s; a slower task fails the test with a TimeoutException.
        R result = task.execute(params).get(10, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, which Robolectric does not run until it is
        // idled, so without this the task's callback would never fire.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void recordedSessionIsReadBackAfterTheRealmIsReopened() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        record(realm, "1600000000000", 3);
        realm.close();

        // The view model loads on a background thread and publishes through LiveData.
        ListViewModel model = new ListViewModel(RuntimeEnvironment.getApplication());
        model.findRecordedFlights();
        // Polls for at most 200 × 10 ms = 2 s, idling the main looper each time so that a posted
        // value is delivered.
        for (int i = 0; i < 200 && model.getRecordedSessions().getValue() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SessionItem item = model.getRecordedSessions().getValue().get(0);
        assertEquals("flight 1600000000000", item.name);
        assertEquals(3, item.positions);
        // Opens a fresh default instance to read what was actually committed to the file.
        Position last = Realm.getDefaultInstance().where(Session.class).findFirst().getPositions().get(2);
        assertEquals(102, last.getBarAltitude());
        assertEquals(1600000002000L, last.getMoment().getTime());
    }

    @Test
    public void backupInDownloadsIsMergedAtStart() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        record(realm, "1600000000000", 2);
        // The backup is written as myflight_backup.realm in Downloads, which the next line checks.
        assertTrue(run(new CreateDatabaseBackup(done -> { })));
        assertTrue(new File(downloads, "myflight_backup.realm").exists());
        // Emptying the live Realm means the sessions found afterwards can only have come from the
        // backup.
        realm.executeTransaction(r -> r.deleteAll());

        assertTrue(run(new LoadDatabaseBackup(done -> { })));
        // Both recorded positions come back with the restored session.
        assertEquals(2, realm.where(Session.class).equalTo("id", "1600000000000").findFirst().getPositions().size());
        realm.close();
    }

    @Test
    public void importCopiesOneSessionFromAnotherFileAndRefusesADuplicate() throws Exception {
        // A second file with schema version 1 stands in for another app database to import from.
        Realm other = Realm.getInstance(new RealmConfiguration.Builder().name("other.realm")
                .schemaVersion(1).modules(new VersionOneSchemaModule()).build());
        record(other, "1500000000000", 2);
        record(other, "1500000000001", 4);
        other.close();
        // Listing the file's sessions copies it to temp.realm, which the import reads.
        ArrayList<bdSessionItem> listed = run(new GetRealmSessions(sessions -> { }),
                new realmFileItem(new File(MyFlight.appFilesDir, "other.realm"), 1));
        assertEquals(2, listed.size());

        // The key is the listed item's index and the value is the session id to import; the result
        // maps each id to whether it was imported.
        Map<Integer, Long> selected = Collections.singletonMap(1, 1500000000001L);
        assertTrue(run(new ImportSelectedSession(result -> { }), selected).get(1500000000001L));
        // Importing the same id again yields false, and the count below stays at one.
        assertEquals(false, run(new ImportSelectedSession(result -> { }), selected).get(1500000000001L));
        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(Session.class).count());
        // The session with four points is the one copied, not the one with two.
        assertEquals(4, realm.where(Session.class).findFirst().getPositions().size());
        realm.close();
    }

    @Test
    public void realmFilesInDownloadsAreTaggedWithTheirScheme() throws Exception {
        Realm current = Realm.getDefaultInstance();
        record(current, "1600000000000", 2);
        // A copy of the current-schema database under a name other than the backup's.
        current.writeCopyTo(new File(downloads, "MyFlight-copy.realm"));
        current.close();
        Realm old = Realm.getInstance(new RealmConfiguration.Builder().name("old.realm")
                .modules(new VersionOldSchemaModule()).migration(new VersionOldSchemaMigration()).build());
        // One empty object, so the file holds data of the old schema.
        old.executeTransaction(r -> r.copyToRealm(new bdSession()));
        old.writeCopyTo(new File(downloads, "old.realm"));
        old.close();

        Map<String, Integer> schemes = new HashMap<>();
        for (realmFileItem item : run(new GetRealms(items -> { })))
            schemes.put(item.file.getName(), item.schema);
        assertEquals(Integer.valueOf(1), schemes.get("MyFlight-copy.realm"));
        assertEquals(Integer.valueOf(0), schemes.get("old.realm"));
    }

    @Test
    public void oldSchemaFileIsMigratedAndItsFlightRead() throws Exception {
        RealmConfiguration.Builder old = new RealmConfiguration.Builder().name("old.realm")
                .modules(new VersionOldSchemaModule()).migration(new VersionOldSchemaMigration());
        Realm written = Realm.getInstance(old.build());
        bdSession flight = new bdSession();
        flight.setId(1500000000000L);
        written.executeTransaction(r -> r.copyToRealm(flight));
        written.close();

        // Reopening at version 1 runs VersionOldSchemaMigration over the version-0 file.
        Realm migrated = Realm.getInstance(old.schemaVersion(1).build());
        // The flight written before the migration is still found by its id.
        assertEquals(1, migrated.where(bdSession.class).equalTo("id", 1500000000000L).count());
        migrated.close();
    }

    @Test
    public void clearDatabaseEmptiesTheDefaultRealm() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        record(realm, "1600000000000", 2);
        realm.close();

        assertTrue(run(new ClearDatabase(done -> { })));
        realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(Session.class).count());
        // Positions are removed too, not only the sessions that held them.
        assertEquals(0, realm.where(Position.class).count());
        realm.close();
    }
}
