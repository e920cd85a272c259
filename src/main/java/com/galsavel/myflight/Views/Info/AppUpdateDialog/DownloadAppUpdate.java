/*
 * Writes a downloaded response body to myflight_update.apk in the public Downloads directory in
 * the background and returns its absolute path, or null on error. While it writes, it publishes
 * (bytes so far, total size) pairs, which the main thread turns into a percentage for the
 * listener.
 */
package com.galsavel.myflight.Views.Info.AppUpdateDialog;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class DownloadAppUpdate extends AsyncTask<ResponseBody,Pair<Integer,Long>,String> {
    public interface DownloadAppUpdateEvents {
        void onProgressUpdateDownloadAppUpdate(int progress);
        void onPostExecuteDownloadAppUpdate(String file_path);
    }

    private DownloadAppUpdateEvents events;

    public DownloadAppUpdate(DownloadAppUpdateEvents events) {
        this.events = events;
    }

    @Override
    protected String doInBackground(ResponseBody... responseBodies) {
        return saveToDisk(responseBodies[0], "myflight_update.apk");
    }

    /**
     * Turns a pair into a percentage, so 2048 of 8192 bytes gives 25. The final (100, 100) pair
     * reports 100 twice, and the (-1, -1) error pair skips the division and resets the bar to 0.
     */
    @Override
    protected void onProgressUpdate(Pair<Integer, Long>... pairs) {
        if (pairs[0].first == 100)
            events.onProgressUpdateDownloadAppUpdate(100);
        if (pairs[0].second > 0) {
            double currentProgress = ((double) pairs[0].first / (double) pairs[0].second) * 100;
            events.onProgressUpdateDownloadAppUpdate((int) currentProgress);
        }
        if (pairs[0].first == -1) {//force stop and reset on errors
            events.onProgressUpdateDownloadAppUpdate(0);
        }
    }

    @Override
    protected void onPostExecute(String file_path) {
        events.onPostExecuteDownloadAppUpdate(file_path);
    }

    private String saveToDisk(ResponseBody body, String filename) {
        try {
            File destinationFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),filename);
            // Removes any copy left by an earlier attempt before writing the new file.
            if (destinationFile.exists())destinationFile.delete();

            InputStream is = null;
            OutputStream os = null;

            try {
                is = body.byteStream();
                os = new FileOutputStream(destinationFile);

                byte data[] = new byte[4096];
                int count;
                int progress = 0;
                // OkHttp reports -1 when the length is unknown. In that case only the final 100
                // update moves the bar.
                long fileSize = body.contentLength();
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                    progress += count;
                    publishProgress(new Pair<>(progress, fileSize));
                }
                os.flush();
                // Sends a fixed pair that onProgressUpdate always reads as 100%, whatever the real
                // size was.
                publishProgress(new Pair<>(100, (long)100));//this is to ensure it reaches the 100% through displaying 100

                return destinationFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                publishProgress(new Pair<>(-1, (long)-1));//force stop and reset
                return null;
            } finally {
                // An IOException from closing a stream reaches the outer catch, which also returns
                // null.
                if (is != null) is.close();
                if (os != null) os.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
