package com.galsavel.myflight.Models;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Map marker for one transmitter during playback. Every track segment drawn for it is kept, so
 * the whole track can be removed when the simulation is reloaded.
 */
public class SimulationMarker {
    private final int id;
    private LatLng position;
    private float rotation;
    /**
     * This grows with each drawn segment, and nothing in this class removes entries.
     */
    private List<Polyline> polylines = new ArrayList<>();
    public Marker marker = null;
    public Date updateTime;
    public int iconResource;

    public SimulationMarker(SimMarker simMarker) {
        this.id = simMarker.id;
        this.position = simMarker.coordinate;
        this.rotation = simMarker.rotation;
        // updateTime is wall-clock time of the last update, not the position's moment.
        this.updateTime = new Date();
    }

    /**
     * Until a marker is attached only position, rotation and time are kept.
     */
    public void update(SimMarker simMarker) {
        this.position = simMarker.coordinate;
        this.rotation = simMarker.rotation;
        if (marker != null) {
            marker.setPosition(position);
            marker.setRotation(rotation);
        }
        this.updateTime = new Date();
    }

    public void addLine(Polyline polyline) {
        polylines.add(polyline);
    }

    /**
     * This returns the live list, so callers see and change the same one.
     */
    public List<Polyline> getPolylines() { return polylines; }
    public int getId() { return id; }
    public Date getUpdateTime() { return updateTime; }
    public void setIcon(int resource) {
        this.iconResource = resource;
        // Needs marker to be set first, or this throws.
        this.marker.setIcon(BitmapDescriptorFactory.fromResource(iconResource));
    }
}
