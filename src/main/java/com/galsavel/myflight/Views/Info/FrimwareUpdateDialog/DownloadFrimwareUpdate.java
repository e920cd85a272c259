/*
 * Reads a downloaded HTTP response body line by line on a background thread and hands the list of
 * lines to the listener on the main thread. The body is closed whether or not reading succeeds,
 * and a read failure yields an empty list rather than partial content.
 */
package com.galsavel.myflight.Views.Info.FrimwareUpdateDialog;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import okhttp3.ResponseBody;

public class DownloadFrimwareUpdate extends AsyncTask<ResponseBody, Pair<Integer, Long>, ArrayList<String>> {
    private DownloadFrimwareUpdateEvents events;

    public DownloadFrimwareUpdate(DownloadFrimwareUpdateEvents events) {
        this.events = events;
    }

    @Override
    protected ArrayList<String> doInBackground(ResponseBody... response) {
        // Only the first body passed to execute is read; any further arguments are ignored.
        return getLines(response[0]);
    }

    @Override
    protected void onPostExecute(ArrayList<String> lines) {
        events.onPostExecuteDownloadFrimwareUpdate(lines);
    }

    private ArrayList<String> getLines(ResponseBody response) {
        BufferedReader reader = null;
        ArrayList<String> lines = new ArrayList<>();

        try {
            InputStream inputStream = response.byteStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            lines.clear();
        } finally {
            response.close();
        }
        return lines;
    }

    public interface DownloadFrimwareUpdateEvents {
        void onPostExecuteDownloadFrimwareUpdate(ArrayList<String> lines);
    }
}
