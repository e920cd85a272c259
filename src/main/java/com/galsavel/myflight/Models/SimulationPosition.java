package com.galsavel.myflight.Models;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight.Repository.Database.Entities.Position;

import java.util.Date;

/**
 * Plain, unmanaged copy of a stored Position used for playback, so the simulation can rebase and
 * overwrite values without touching the database. line and color describe the track segment that
 * ends at this position.
 */
public class SimulationPosition {
    public int txId;
    public Date moment;
    public int rdsi;
    public int barAltitude;
    public int barAltitudeMax;
    public int hSpeed;
    public int hSpeedMax;
    public float distance;
    public int gpsAltitude;
    public int gpsAltitudeMax;
    public int vSpeed;
    public int maxClimb;
    public int maxStoop;
    public float txBattery;
    public int flightLength;
    public double tx_latitude;
    public double tx_longitude;
    public float tx_rotation;
    public double rx_latitude;
    public double rx_longitude;

    // Segment from the previous position of the same transmitter, null when there is none.
    public LatLng[] line = null;
    // "green" or "#RRGGBB", as read by Color.parseColor.
    public String color = null;

    /**
     * Fields are copied one by one, so a new field in Position must be added here too, or playback
     * will show the Java default for it.
     */
    public SimulationPosition(Position position) {
        this.txId = position.getTxId();
        // line and color are not taken from Position. They stay null until playback fills them.
        this.moment = position.getMoment();
        this.rdsi = position.getRdsi();
        this.barAltitude = position.getBarAltitude();
        this.barAltitudeMax = position.getBarAltitudeMax();
        this.hSpeed = position.gethSpeed();
        this.hSpeedMax = position.gethSpeedMax();
        this.distance = position.getDistance();
        this.gpsAltitude = position.getGpsAltitude();
        this.gpsAltitudeMax = position.getGpsAltitudeMax();
        this.vSpeed = position.getvSpeed();
        this.maxClimb = position.getMaxClimb();
        this.maxStoop = position.getMaxStoop();
        this.txBattery = position.getTxBattery();
        this.flightLength = position.getFlightLength();
        this.tx_latitude = position.getTx_latitude();
        this.tx_longitude = position.getTx_longitude();
        this.tx_rotation = position.getTx_rotation();
        this.rx_latitude = position.getRx_latitude();
        this.rx_longitude = position.getRx_longitude();
    }
}
