/*
 * Keeps the realm files found in Downloads, and the sessions of a selected file, as LiveData for
 * the storage screen. Each search runs as a background task that reports back through its
 * callback. A folder search starts only when none is running, while a session lookup replaces any
 * running one.
 */
package com.galsavel.myflight.Views.Storage;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;
import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;

import java.util.ArrayList;

public class StorageViewModel extends AndroidViewModel implements  GetRealms.GetRealmsEvents, GetRealmSessions.GetRealmSessionsEvents{
    private final String TAG = "StorageViewModel";

    private GetRealms getRealmsTask = null;
    private GetRealmSessions getRealmSessionsTask = null;

    private MutableLiveData<ArrayList<realmFileItem>> foundRealms;
    private MutableLiveData<ArrayList<bdSessionItem>> foundRealmSessions;





    /**
     * INIT VIEW MODEL
     */

    public StorageViewModel(@NonNull Application application) {
        super(application);
        foundRealms = new MutableLiveData<>();
        foundRealmSessions = new MutableLiveData<>();
    }

    public LiveData<ArrayList<realmFileItem>> getFoundRealms() {
        return foundRealms;
    }

    public LiveData<ArrayList<bdSessionItem>> getFoundRealmSessions() {
        return foundRealmSessions;
    }





    /**
     * LOAD AND FIND REALMS FILES AND SESSIONS
     */

    public void searchRealmsOnDownloadFolder() {
        // The callback resets getRealmsTask to null, so calls made during a search are ignored and
        // a later call can search again.
        if(getRealmsTask == null) {
            getRealmsTask = new GetRealms(this);
            getRealmsTask.execute();
        }
    }
    public void findRealmSessions(realmFileItem rfi) {
        // A request still running is cancelled, so only the last tapped file's sessions are shown.
        if(getRealmSessionsTask != null)
            getRealmSessionsTask.cancel(true);
        getRealmSessionsTask = new GetRealmSessions(this);
        getRealmSessionsTask.execute(rfi);
    }

    @Override
    public void onPostExecuteGetRealms(ArrayList<realmFileItem> results) {
        // setValue must be called on the main thread and delivers at once, while postValue below
        // can be called from any thread and delivers on a later main-thread pass.
        foundRealms.setValue(results);
        getRealmsTask = null;
    }

    @Override
    public void onPostExecuteGetRealmSessions(ArrayList<bdSessionItem> results) {
        foundRealmSessions.postValue(results);
        getRealmSessionsTask = null;
    }
}
