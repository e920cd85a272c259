/*
 * Turns a view click into a call on the realm-file callback, passing the item captured when the
 * listener was built.
 */
package com.galsavel.myflight.Components.Adapters.RealmFile;

import android.view.View;

import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;

public class RealmFileItemOnClickListener implements View.OnClickListener {

    private OnRealmFilesAdapterClickListener callback;
    private realmFileItem item;

    public RealmFileItemOnClickListener(OnRealmFilesAdapterClickListener callback, realmFileItem item){
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Forwards the captured item, not anything read from the clicked view.
        callback.OnRealmFilesAdapterClick(this.item);
    }
}
