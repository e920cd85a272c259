/*
 * Deletes the update APK and the file named myflight_backup.realm from the public Downloads
 * directory on a background thread. It then calls its listener on the main thread, whatever the
 * result.
 */
package com.galsavel.myflight.Views.Info.AppUpdateDialog;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public class CancelAppUpdate extends AsyncTask<Void,Void,Boolean> {
    private CancelAppUpdateEvents events;

    public interface CancelAppUpdateEvents{
        void onPostExecuteCancelAppUpdate();
    }

    public CancelAppUpdate(CancelAppUpdateEvents events){
        this.events = events;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try{
            File home_backup_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myflight_backup.realm");
            if (home_backup_file.exists()) home_backup_file.delete();
            File update_app_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myflight_update.apk");
            if (update_app_file.exists()) update_app_file.delete();
            // Returns true even when delete fails; only an exception gives false.
            return true;
        }catch (Exception e){
            return false;
        }
    }


    @Override
    protected void onPostExecute(Boolean deleted) {
        // The deleted flag is ignored, so the listener fires on both outcomes.
        events.onPostExecuteCancelAppUpdate();
    }
}
