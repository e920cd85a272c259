/*
 * Loads recorded sessions from the default Realm database in asynchronous transactions and turns
 * them into `SessionItem` rows. The rows are published through a LiveData that the list screen
 * observes. Loading also deletes sessions that have fewer than two positions. Removing a session
 * deletes it in a separate transaction and then starts a reload, so observers receive the updated
 * list.
 */
package com.galsavel.myflight.Views.Recorded.List;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Components.Adapters.Models.SessionItem;
import com.galsavel.myflight.Repository.Database.Entities.Session;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class ListViewModel extends AndroidViewModel {

    // CONST
    private final String TAG = "ListViewModel";
    /**
     * Holds the latest row list. It is written with `postValue` because the writes come from
     * Realm's background transaction thread.
     */
    private MutableLiveData<ArrayList<SessionItem>> recordedSessions;

    public ListViewModel(@NonNull Application application) {
        super(application);
        this.recordedSessions = new MutableLiveData<>();
    }

    public LiveData<ArrayList<SessionItem>> getRecordedSessions() {
        return this.recordedSessions;
    }

    /**
     * Sessions are sorted by id in descending order. Example: three sessions with 5, 1 and 2
     * positions yield two rows, and the one with a single position is removed from the database.
     */
    public void findRecordedFlights() {
        try {
            Realm defaultRealm = Realm.getDefaultInstance();
            defaultRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<Session> databaseSessions = realm.where(Session.class).sort("id",Sort.DESCENDING).findAll();
                    ArrayList<SessionItem> list_session = new ArrayList<>();
                    for (Session session: databaseSessions) {
                        // sessions with fewer than two positions are discarded
                        if (session.getPositions().size() < 2) {
                            // The deletion happens inside the write transaction, so it is
                            // committed together with the rest of this load.
                            session.deleteFromRealm();
                            continue;
                        }
                        list_session.add(new SessionItem(
                                session.getId(),
                                session.getName(),
                                session.getDuration(),
                                session.getPositions().size(),
                                null
                        ));
                    }
                    // `execute` of an async transaction runs off the main thread, so only
                    // `postValue` can publish from here.
                    recordedSessions.postValue(list_session);
                }
            });
            // The default instance is closed right after scheduling; the transaction works on the
            // `realm` instance passed to it.
            defaultRealm.close();
        } catch (Exception e) {
            // Failures are only logged, and the LiveData keeps its previous list.
            Log.v(TAG, e.getLocalizedMessage());
        }
    }

    public void removeRecordedSession(final String session_id) {
        try {
            Realm defaultRealm = Realm.getDefaultInstance();
            defaultRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    try {
                        // If no session has this id, `findFirst` returns null; the resulting
                        // exception is caught and logged.
                        realm.where(Session.class).equalTo("id", session_id).findFirst().deleteFromRealm();
                    } catch (Exception e) {
                        Log.v(TAG, e.getLocalizedMessage());
                    } finally {
                        // A reload is requested whether or not the delete succeeded, so the list
                        // reflects what is actually stored.
                        findRecordedFlights();
                    }
                }
            });
            defaultRealm.close();
        } catch (Exception e) {
            Log.v(TAG, e.getLocalizedMessage());
        }
    }

}
