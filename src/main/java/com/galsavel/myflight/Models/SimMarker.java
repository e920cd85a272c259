package com.galsavel.myflight.Models;

import com.google.android.gms.maps.model.LatLng;

/**
 * Marker update for one playback tick: where the transmitter is, where it heads, and the track
 * segment (with its colour) that leads there.
 */
public class SimMarker {
    public int id;
    public LatLng coordinate;
    public float rotation;
    public LatLng[] line;
    public String color;

    public SimMarker(SimulationPosition position) {
        this.id = position.txId;
        // Only the transmitter end is used; the rx coordinates are not carried over.
        this.coordinate = new LatLng(position.tx_latitude, position.tx_longitude);
        this.rotation = position.tx_rotation;
        // This is the same array as the position's, not a copy. It is null for a first position.
        this.line = position.line;
        this.color = position.color;
    }
}
