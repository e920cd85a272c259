/*
 * Callback for reporting which transmitter id the user selected.
 */
package com.galsavel.myflight.Views.Recorded.Charts;

public interface SelectedTransmitterEvent {

    void onSelectedTransmitter(Integer txId);
}
