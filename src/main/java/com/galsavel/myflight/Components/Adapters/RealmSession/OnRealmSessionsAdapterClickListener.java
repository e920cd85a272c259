/*
 * Callback through which a session list reports the clicked session item.
 */
package com.galsavel.myflight.Components.Adapters.RealmSession;

import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;

public interface OnRealmSessionsAdapterClickListener {

    void OnRealmSessionsAdapterClick(bdSessionItem item);

}
