/*
 * Builds per-transmitter chart data for one recorded session on a background thread and hands the
 * result to a listener. doInBackground loads the session from Realm and feeds each stored position
 * into a SessionDataSet keyed by that position's transmitter id. onPostExecute then passes the map
 * to the GenerateSessionDatasetEvents callback on the UI thread.
 */
package com.galsavel.myflight.Views.Recorded.Charts;

import android.os.AsyncTask;

import com.galsavel.myflight.Models.SessionDataSet;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;

import io.realm.Realm;

import java.util.HashMap;

public class GenerateSessionDataset extends AsyncTask<String, Integer, HashMap<Integer,SessionDataSet>> {

    private final String TAG = "GenerateSessionDataset";
    private GenerateSessionDatasetEvents events;

    public GenerateSessionDataset(GenerateSessionDatasetEvents events){
        this.events = events;
    }


    @Override
    protected HashMap<Integer, SessionDataSet> doInBackground(String... session_id) {
        // Opened on the worker thread and closed in finally, so the instance is released on the
        // early null returns too.
        Realm realm = null;
        HashMap<Integer, SessionDataSet> sessionDataSets = new HashMap<>();
        try {
            realm = Realm.getDefaultInstance();
            // Only the first vararg is used, matched against the "id" field.
            Session session = realm.where(Session.class).equalTo("id", session_id[0]).findFirst();
            if(session!=null) {
                for (Position position : session.getPositions()) {
                    // A dataset is created the first time a transmitter id appears; positions with
                    // ids 3, 5, 3 give two entries, and the one for 3 is updated twice.
                    if(!sessionDataSets.containsKey(position.getTxId())) {
                        sessionDataSets.put(position.getTxId(), new SessionDataSet());
                    }
                    sessionDataSets.get(position.getTxId()).update(position);
                }
            }

            else
                return null;
        }catch (Exception ex){
            // Any failure is reported the same way as a missing session: a null map.
            return null;
        }finally {
            if(realm!=null)
                realm.close();
        }

        // An empty map means the session exists but has no positions.
        return sessionDataSets;
    }

    @Override
    protected void onProgressUpdate(Integer... integers) {
        super.onProgressUpdate(integers);
        this.events.onProgressUpdateGenerateSessionDataset(integers[0]);
    }

    @Override
    protected void onPostExecute(HashMap<Integer, SessionDataSet> hashMap) {
        // The map is null when the session was not found or loading failed.
        this.events.onPostExecuteGenerateSessionDataset(hashMap);
    }


    public interface GenerateSessionDatasetEvents{
        public void onProgressUpdateGenerateSessionDataset(Integer progress);
        public void onPostExecuteGenerateSessionDataset(HashMap<Integer, SessionDataSet> sessionDataSets);
    }

}
