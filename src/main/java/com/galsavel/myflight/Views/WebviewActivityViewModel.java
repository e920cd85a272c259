/*
 * Keeps the page URL and the restriction flag for WebviewActivity in a ViewModel, so they outlive
 * configuration changes; the flag can only be turned on, since no method sets it back to false.
 */
package com.galsavel.myflight.Views;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class WebviewActivityViewModel extends AndroidViewModel {


    private final String TAG = "WebviewActivityViewModel";
    private String selected_url = "";
    private boolean restriction = false;


    public WebviewActivityViewModel(Application context) {
        super(context);
    }

    public void setSelectedURL(String selected_url) {
        this.selected_url = selected_url;
    }

    public String getSelectedURL() { return selected_url; }

    public void setRestriction() { restriction = true; }
    public boolean isRestricted() { return restriction; }

}
