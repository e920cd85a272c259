/*
 * Writes a copy of the default Realm into the public Downloads folder on a background thread and
 * reports whether the copy succeeded to a CreateDatabaseBackupEvents listener.
 */
package com.galsavel.myflight.Views.Storage;

import android.os.AsyncTask;
import android.os.Environment;

import io.realm.Realm;

import java.io.File;

public class CreateDatabaseBackup extends AsyncTask<String, Void, Boolean> {

    private final String TAG = "CreateDatabaseBackup";
    private CreateDatabaseBackupEvents events;

    public interface CreateDatabaseBackupEvents {
        void onPostExecuteCreateDatabaseBackup(boolean pResult);
    }

    public CreateDatabaseBackup(CreateDatabaseBackupEvents pEvents) {
        events = pEvents;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        Boolean result = false;
        Realm realm = null;

        try {
            Thread.sleep(1000);

            realm = Realm.getDefaultInstance();

            // The optional first argument names the backup without its extension; with no argument
            // the file is myflight_backup.realm.
            String backupFilename = "myflight_backup";
            if (params.length > 0) {
                backupFilename = params[0];
            }

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), backupFilename + ".realm");

            // Any earlier file of the same name is removed first so the new copy takes its place.
            if (file.exists()) {
                file.delete();
            }

            realm.writeCopyTo(file);

            result = true;

        } catch (Exception e) {
            result = false;

        } finally {

            if (realm != null)
                realm.close();

            return result;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result is reported as a failure.
        events.onPostExecuteCreateDatabaseBackup(result != null ? result : false);
    }
}
