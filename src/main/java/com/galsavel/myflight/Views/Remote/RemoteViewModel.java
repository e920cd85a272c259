/*
 * Empty view model: it only passes the application to its base class and holds no state.
 */
package com.galsavel.myflight.Views.Remote;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class RemoteViewModel extends AndroidViewModel {

    private final String TAG = "RemoteViewModel";

    public RemoteViewModel(Application application) {
        super(application);
    }
}
