/*
 * Restores flight sessions from a backup realm file in the public Downloads folder into the
 * default realm on a background thread, then hands a success flag to the listener on the main
 * thread. doInBackground copies the backup byte for byte into a scratch file and opens it as a
 * realm named temp.realm with schema version one. Inside a transaction on that realm it passes
 * every Session to addSessions, which writes them into the default realm in one transaction of its
 * own. The listener gets true only when the backup existed and both the copy and the import
 * finished.
 */
package com.galsavel.myflight.Views.Storage;

import android.os.AsyncTask;
import android.os.Environment;

import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Schemas.VersionOneSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Session;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LoadDatabaseBackup extends AsyncTask<Void, Void, Boolean> {
    private final String TAG = "LoadDatabaseBackup";

    private LoadDatabaseBackupEvents events;

    public interface LoadDatabaseBackupEvents {
        void onPostExecuteLoadDatabaseBackup(boolean backup_loaded);
    }

    public LoadDatabaseBackup(LoadDatabaseBackupEvents events) {
        this.events = events;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Set to true only after the import completes, so a missing backup or any failure along
        // the way returns false.
        Boolean result = false;
        Realm temp_realm = null;

        try {
            Thread.sleep(1000);
            temp_realm = Realm.getDefaultInstance();

            File backup_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myflight_backup.realm");

            if(backup_file.exists()) {
                File temp_realm_file = new File(MyFlight.appFilesDir + "/temp.realm");
                if(temp_realm_file.exists())
                    temp_realm_file.delete();
                temp_realm_file.createNewFile();

                //COPY SELECTED BACKUP REALM AS TEMP REALM
                try (InputStream is = new FileInputStream(backup_file);
                     FileOutputStream os = new FileOutputStream(temp_realm_file)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in chunks of up to 1024 bytes and writes only the count actually
                    // read; a 2500-byte backup goes across as 1024, 1024 and 452 bytes, then read
                    // returns -1 and ends the loop.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                }

                // The default instance opened above is closed before temp_realm is reassigned to
                // the scratch realm, which the cleanup below closes.
                temp_realm.close();
                // The backup is read through VersionOneSchemaModule at schema version 1, so it has
                // to fit that schema; if opening throws, the catch below handles it and the result
                // stays false.
                temp_realm = Realm.getInstance(new RealmConfiguration.Builder()
                        .name("temp.realm").
                        schemaVersion(1).
                        modules(new VersionOneSchemaModule()).
                        build());

                temp_realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Sessions are read inside a transaction on the scratch realm and written
                        // by addSessions into the default realm, which opens its own transaction;
                        // a failed write there rolls both back and the result stays false.
                        RealmResults<Session> sessions = realm.where(Session.class).findAll();
                        addSessions(sessions);
                    }
                });

                //DELETE TEMP REALM
                if(temp_realm_file.exists())
                    temp_realm_file.delete();

                result = true;
            }
        }

        catch (Exception ex)
        {
            // Errors caught by the Throwable branch below are handled the same way: whatever realm
            // temp_realm holds is closed and false is returned.
            if(temp_realm != null)
                temp_realm.close();
            return result;
        }

        catch (Throwable th)
        {
            if(temp_realm != null)
                temp_realm.close();
            return result;
        }

        if(temp_realm != null)
            temp_realm.close();

        return result;
    }

    /**
     * Writes all sessions in a single transaction on its own default instance, so the import lands
     * completely or not at all.
     */
    private void addSessions(RealmResults<Session> sessions) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            for (Session session : sessions)
                realm.insertOrUpdate(session);
            realm.commitTransaction();
        }
        catch (Exception ex) {
            // The failed write is rolled back and the exception rethrown, so it also aborts the
            // outer transaction and reaches doInBackground's catch.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw ex;
        }
        finally {
            realm.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result counts as a failure.
        events.onPostExecuteLoadDatabaseBackup(result != null ? result : false);
    }
}
