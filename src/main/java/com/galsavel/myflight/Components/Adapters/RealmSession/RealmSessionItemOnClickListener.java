/*
 * Turns a view click into a call on the session callback, passing the session item captured when
 * the listener was built.
 */
package com.galsavel.myflight.Components.Adapters.RealmSession;

import android.view.View;

import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;

public class RealmSessionItemOnClickListener implements View.OnClickListener {

    private OnRealmSessionsAdapterClickListener callback;
    private bdSessionItem item;

    public RealmSessionItemOnClickListener(OnRealmSessionsAdapterClickListener callback, bdSessionItem item){
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Sends the stored item, whatever view was clicked.
        callback.OnRealmSessionsAdapterClick(this.item);
    }
}
