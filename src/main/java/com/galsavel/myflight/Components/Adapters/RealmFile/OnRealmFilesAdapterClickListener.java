/*
 * Callback through which a realm file list reports the clicked item.
 */
package com.galsavel.myflight.Components.Adapters.RealmFile;

import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;

public interface OnRealmFilesAdapterClickListener {

    void OnRealmFilesAdapterClick(realmFileItem item);

}
