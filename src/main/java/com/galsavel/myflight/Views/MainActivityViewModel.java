/*
 * Holds the index of the selected main screen as LiveData. selectScreen posts the value, so it can
 * be called from any thread; observers get it later on the main thread, and of several quick posts
 * only the last is kept.
 */
package com.galsavel.myflight.Views;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class MainActivityViewModel extends AndroidViewModel {

    private final String TAG = "MainActivityViewModel";
    private MutableLiveData<Integer> selected_screen = new MutableLiveData<>();

    public MainActivityViewModel(Application context) {
        super(context);
    }

    public LiveData<Integer> getSelectedScreen() { return selected_screen; }
    public void selectScreen(int selected_screen_index) { selected_screen.postValue(selected_screen_index); }


}
