/*
 * Keeps the recorded screen's state across fragment re-creation: the shown screen mode, the chosen
 * transmitter and the chosen session, each as LiveData. The fragment writes through the setters
 * and observes the getters, so its child screen and tab state follow these values.
 */
package com.galsavel.myflight.Views.Recorded;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Components.Adapters.Models.SessionItem;
import com.galsavel.myflight.Models.RecordedFragmentMode;

public class RecordedViewModel extends AndroidViewModel {
    private final String TAG = "RecordedViewModel";
    private MutableLiveData<Integer> selectedFragment;
    /**
     * Null until a transmitter is reported; export, KML and JSON actions check it first.
     */
    private MutableLiveData<Integer> selectedTransmitter;
    /**
     * Null means no session is chosen.
     */
    private MutableLiveData<SessionItem> selectedSession;
    public RecordedViewModel(@NonNull Application application) {
        super(application);
        selectedFragment = new MutableLiveData<>();
        // starts on the list screen
        selectedFragment.setValue(RecordedFragmentMode.LIST);
        selectedTransmitter = new MutableLiveData<>();
        selectedSession = new MutableLiveData<>();
    }

    public void selectFragment(Integer id){
        this.selectedFragment.setValue(id);
    }

    public void selectTransmitter(Integer id){
        this.selectedTransmitter.setValue(id);
    }

    /**
     * setValue must run on the main thread and notifies active observers at once.
     */
    public void setlectSession(SessionItem item){
        this.selectedSession.setValue(item);
    }

    /**
     * Handed out as read-only LiveData so only the setters here change the state.
     */
    public LiveData<Integer> getSelectedFragment(){
        return selectedFragment;
    }

    public LiveData<Integer> getSelectedTransmitter(){
        return selectedTransmitter;
    }

    public LiveData<SessionItem> getSelectedSession(){
        return selectedSession;
    }
}
