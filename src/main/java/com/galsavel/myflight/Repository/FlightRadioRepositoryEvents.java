/*
 * Callback receiving the selected flight's altitude and distance on each refresh.
 */
package com.galsavel.myflight.Repository;

public interface FlightRadioRepositoryEvents {
    public void onAudible(int altitude, int distance);
}
