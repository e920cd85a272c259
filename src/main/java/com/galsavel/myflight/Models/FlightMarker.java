/*
 * Tracks one flight's map marker: its latest position, its heading and a trail of up to 900 recent
 * valid positions. Each update moves and rotates the attached marker, appends the position to the
 * trail and redraws the polyline from that trail. When no marker is attached, only the position
 * and heading are stored. The marker and polyline fields are public and never assigned here, so
 * they must be set from outside before any drawing happens.
 */
package com.galsavel.myflight.Models;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.common.collect.EvictingQueue;
import com.galsavel.myflight.Utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class FlightMarker {
    private final int id;
    private LatLng position = null;
    private float rotation = 0;
    /**
     * Once 900 points are held, the evicting queue drops the oldest point on each add, so the
     * trail length stays bounded.
     */
    private EvictingQueue<LatLng> route = EvictingQueue.create(900);
    public Marker marker = null;
    public Polyline polyline = null;
    public Date updateTime = null;
    public int iconResource;


    public FlightMarker(Trama trama) {
        this.id = trama.id;
        this.position = trama.coordinate;
        if (marker != null) {
            marker.setPosition(position);
            marker.setRotation(trama.direction);
            if (Utils.isValid(position)){
                route.add(position);
            }
            if (polyline != null) {
                polyline.setPoints(new ArrayList<>(route));
            }
            this.updateTime =  new Date();
        }else{
            this.rotation = trama.direction;
            this.updateTime =  new Date();
        }
    }

    public void update(Trama trama){
        this.position = trama.coordinate;
        if (marker != null) {
            marker.setPosition(position);
            marker.setRotation(trama.direction);
            if (Utils.isValid(position)){
                route.add(position);
            }
            if (polyline != null) {
                // The polyline gets a fresh list copied from the trail on every update.
                polyline.setPoints(new ArrayList<>(route));
            }
            this.updateTime =  new Date();
        }else{
            // The rotation field changes only in this branch; with a marker attached, the heading
            // goes straight to the marker.
            this.rotation = trama.direction;
            this.updateTime =  new Date();
        }
    }

    public int getId() { return id; }
    public EvictingQueue<LatLng> getRoute() { return route; }
    public LatLng getPosition() { return position; }
    public float getRotation() { return rotation; }
    public Date getUpdateTime(){ return updateTime; }
    /**
     * Dereferences marker, so a marker must be attached before this is called.
     */
    public void setIcon(int resource){
        this.iconResource = resource;
        this.marker.setIcon(BitmapDescriptorFactory.fromResource(iconResource));

    }
}
