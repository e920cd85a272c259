/*
 * Deletes every object from the default Realm in one transaction on a background thread, then
 * compacts the file for the app's current configuration. The success flag goes back to the
 * ClearDatabaseEvents listener on the main thread.
 */
package com.galsavel.myflight.Views.Storage;

import android.os.AsyncTask;

import com.galsavel.myflight.MyFlight;

import io.realm.Realm;

public class ClearDatabase extends AsyncTask<Void, Void, Boolean> {

    private final String TAG = "ClearDatabase";
    private ClearDatabaseEvents events;

    public ClearDatabase(ClearDatabaseEvents pEvents) {
        events = pEvents;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // A one-element array, because the anonymous transaction can only write to effectively
        // final locals; it stays false unless the transaction body runs to its end.
        final Boolean[] success = {false};
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.deleteAll();
                    Realm.compactRealm(MyFlight.current_realm_config);

                    success[0] = true;
                }
            });

        } catch (Exception e) {
            success[0] = false;

        } finally {

            if (realm != null)
                realm.close();

            return success[0];
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        events.onPostExecuteClearDatabase(result);
    }

    public interface ClearDatabaseEvents {
        void onPostExecuteClearDatabase(boolean pResult);
    }
}
