/*
 * Holds one flight's map state built from a network payload: its id, the date, position and
 * heading of the payload's first position, and a route of every position in payload order. The
 * constructor fills these once, and update refreshes them from each later payload. The map layer
 * attaches the public marker and polyline and then calls setIcon. Getters hand out the stored
 * objects, so a route list a caller holds is the same one that update later clears and refills.
 */
package com.galsavel.myflight.Models;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.galsavel.myflight.Repository.Networking.Payloads.FlightInfoPayload;
import com.galsavel.myflight.Repository.Networking.Payloads.Position;
import com.galsavel.myflight.Utils.Utils;

import java.util.ArrayList;

public class GsmFlightMarker {

    private final int id;
    private String date = "";
    private LatLng position = null;
    private float direction = 0;
    private ArrayList<LatLng> route = new ArrayList<>();
    public Marker marker = null;
    public Polyline polyline = null;
    public int iconResource;

    /**
     * With an empty position list the fields keep their defaults: an empty date, a null position,
     * heading 0 and an empty route.
     */
    public GsmFlightMarker(FlightInfoPayload flightInfoPayload) {
        this.id = flightInfoPayload.getId();
        if (!flightInfoPayload.getPositions().isEmpty()) {
            this.date = flightInfoPayload.getPositions().get(0).getDate();
            this.position = new LatLng(flightInfoPayload.getPositions().get(0).getLatitude(), flightInfoPayload.getPositions().get(0).getLongitude());
            this.direction = flightInfoPayload.getPositions().get(0).getDirection();
            for (Position pos : flightInfoPayload.getPositions()) {
                this.route.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
            }
            // Si lo hemos instanciado a tiempo y podremos actualizar el marker con la última posición conocida
            if (this.marker != null && Utils.isValid(position)) {
                this.marker.setPosition(position);
                this.marker.setRotation(direction);
            }
        }
    }

    /**
     * Same as the constructor: each payload holds the whole track asked for, so it replaces the
     * route.
     */
    public void update(FlightInfoPayload flightInfoPayload) {

        // An empty payload changes nothing, so the marker keeps its last known place rather than
        // being cleared.
        if (!flightInfoPayload.getPositions().isEmpty()) {
            this.date = flightInfoPayload.getPositions().get(0).getDate();
            this.position = new LatLng(flightInfoPayload.getPositions().get(0).getLatitude(), flightInfoPayload.getPositions().get(0).getLongitude());
            this.direction = flightInfoPayload.getPositions().get(0).getDirection();
            // Cleared before refilling so the route mirrors only this payload; a payload of 3
            // positions leaves exactly 3 points.
            this.route.clear();
            for (Position pos : flightInfoPayload.getPositions()) {
                this.route.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
            }
            // Si lo hemos instanciado a tiempo y podremos actualizar el marker con la última posición conocida
            if (this.marker != null && Utils.isValid(position)) {
                this.marker.setPosition(position);
                this.marker.setRotation(direction);
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<LatLng> getRoute() {
        return route;
    }

    public LatLng getPosition() {
        return position;
    }

    public Float getDirection() {
        return direction;
    }


    /**
     * The marker must be attached first, since the icon is applied to it at once; the resource id
     * is also kept in iconResource.
     */
    public void setIcon(int iconResource){
        this.iconResource = iconResource;
        this.marker.setIcon(BitmapDescriptorFactory.fromResource(this.iconResource));
    }

}
