/*
 * Callbacks through which the session list reports a tapped session and removed session ids.
 */
package com.galsavel.myflight.Views.Recorded.List;

import com.galsavel.myflight.Components.Adapters.Models.SessionItem;

public interface SelectedFlightEvent {
    void onSelectedFlight(SessionItem session);
    void onRemovedFlight(String session_id);
}
