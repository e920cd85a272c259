/*
 * Tracks a person's device location on a map and keeps a rolling trail of the last 20 points in a
 * Guava EvictingQueue, which drops the oldest point when full. The map layer assigns the public
 * marker and polyline. Once they are attached, update moves the marker, appends its position to
 * the trail and redraws the polyline from a copy of the trail. Until a marker is attached, updates
 * only store the position.
 */
package com.galsavel.myflight.Models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.common.collect.EvictingQueue;

import java.util.ArrayList;
import java.util.Date;

public class PersonMarker {

    public Location location = null;
    private LatLng position = null;
    private EvictingQueue<LatLng> route = EvictingQueue.create(20);
    public Marker marker = null;
    public Polyline polyline = null;
    public Date updateTime = null;

    public PersonMarker(Location location) {
        this.location = location;
        if (this.marker != null) {
            this.marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            route.add(marker.getPosition());
            if (polyline != null)
                polyline.setPoints(new ArrayList<>(route));
            updateTime = new Date();
        } else {
            position = new LatLng(location.getLatitude(), location.getLongitude());
            updateTime = new Date();
        }

    }

    /**
     * Stamps updateTime with the current clock on every call, on either branch; while a marker is
     * attached, position is not updated and keeps its earlier value.
     */
    public void update(Location location) {
        this.location = location;
        if (this.marker != null) { // TODO: Por cuestiones de inicialización podemos no encontrar la posición. Convertir Marker en global con getters y controlar valor
            this.marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            route.add(marker.getPosition());
            if (polyline != null)
                polyline.setPoints(new ArrayList<>(route));
            updateTime = new Date();
        } else {
            position = new LatLng(location.getLatitude(), location.getLongitude());
            updateTime = new Date();
        }
    }

    public EvictingQueue<LatLng> getRoute() {
        return route;
    }

    public LatLng getPosition() {
        return position;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

}
