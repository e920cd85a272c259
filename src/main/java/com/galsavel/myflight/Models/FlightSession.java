/*
 * Turns a stream of Trama records into a flight's live and peak statistics. The constructor seeds
 * every value from the first record. Each later update works out barometric and GPS vertical speed
 * from the change since the previous record divided by the elapsed seconds, raises the running
 * maxima, adds to the flight length between valid coordinates and refreshes the distance to a
 * reference location. That reference is the phone's GPS fix when withgps is true, and otherwise
 * the first valid record coordinate; updateGps replaces it. Records must carry distinct moments,
 * and a window of per-second samples feeds a one-minute average climb.
 */
package com.galsavel.myflight.Models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.EvictingQueue;
import com.galsavel.myflight.Utils.TramaIntervalException;
import com.galsavel.myflight.Utils.Utils;

import java.util.Arrays;
import java.util.Date;

public class FlightSession {

    private final int id;
    private Trama trama;
    /**
     * Moment of the last accepted record; update rejects a record whose moment equals it.
     */
    private Date moment;

    private int rdsi;
    private int gps_altitude = 0;
    private int max_gps_altitude = 0;
    private int barometric_altitude = 0;
    private int max_barometric_altitude = 0;
    private int speed = 0;
    private int max_speed;
    private int vertical_speed = 0;
    private int vertical_speed_gps = 0;
    private int max_climb = 0;
    private int max_stoop = 0;
    private int flight_length = 0;
    private float distance = 0;
    private float tx_battery;
    private float rx_battery;

    private Location gps_location;
    private Location trama_location;
    private boolean fixing = true;

    /**
     * Scratch values reused by update; interval and stoop are also read by setupClimbPerMinute and
     * by getInterval after update returns.
     */
    int bar_alt = 0;
    int gps_alt = 0;
    float interval = 0;
    boolean stoop = false;
    /**
     * Reused holder for the newest record coordinate, measured against trama_location to extend
     * the flight length.
     */
    Location loc = new Location("");
    /**
     * When false, no phone GPS fix is used, and the first valid record coordinate becomes the
     * distance reference.
     */
    boolean withgps = true;

    // Per-second vertical speed samples of the last minute.
    private EvictingQueue<Integer> max_climb_minute_bar_pitch = EvictingQueue.create(60);
    /**
     * Highest one-minute average climb seen so far; it is reset to 0 while the sample window is
     * not yet full.
     */
    private Integer max_climb_minute = 0;


    public FlightSession(Trama t, Location gps_location, boolean withgps) {
        this.withgps = withgps;
        this.trama = t;
        this.id = this.trama.id;
        this.moment = this.trama.moment;

        // Last Gps Altitude.
        this.gps_altitude = this.trama.altitude;
        // Max Gps Altitude.
        this.max_gps_altitude = this.gps_altitude;

        // Median of the barometric sensor altitudes.
        Arrays.sort(this.trama.altitudes);
        // The sort above reorders the record's own altitudes array. Parity comes from
        // number_of_sensors while the indices use altitudes.length, so the two are expected to
        // match. Example: sorted {10, 12, 15, 20} gives (15 + 12) / 2 = 13.5, rounded to 14;
        // sorted {10, 12, 15} gives 12.
        if (this.trama.number_of_sensors % 2 == 0) {
            //par
            barometric_altitude = Math.round((this.trama.altitudes[this.trama.altitudes.length / 2] + this.trama.altitudes[(this.trama.altitudes.length / 2) - 1]) / 2f);
        } else {
            //impar
            barometric_altitude = Math.round(this.trama.altitudes[this.trama.altitudes.length / 2]);
        }
        this.max_barometric_altitude = barometric_altitude;

        // Gps Speed.
        this.speed = this.trama.speed;
        // Max Gps Speed.
        this.max_speed = this.speed;

        // Barometric Vertical Velocity.
        this.vertical_speed = 0;
        // Gps Vertical Velocity.
        this.vertical_speed_gps = 0;
        // Max Barometric Vertical Velocity (Max Climb)
        this.max_climb = 0;
        // Max Barometric Vertical Velocity (Max Stoop)
        this.max_stoop = 0;
        // Flight Length.
        this.flight_length = 0;
        //  Last RDSI.
        this.rdsi = this.trama.rdsi;
        // Last TX battery Percentage.
        this.tx_battery = this.trama.tx_battery;
        // Last RX battery Percentage.
        this.rx_battery = this.trama.rx_battery;
        // Trama Location.
        this.trama_location = new Location("");
        // Coordinates are copied even when they are not valid, so trama_location is always set
        // after construction.
        this.trama_location.setLatitude(this.trama.coordinate.latitude);
        this.trama_location.setLongitude(this.trama.coordinate.longitude);
        // Gps Location.
        if(this.withgps){ this.gps_location = gps_location; }
        // Distance to Gps.
        if (Utils.isValid(this.trama.coordinate)) {
            fixing = false;
            // Without phone GPS the reference point is this same coordinate, so the initial
            // distance is 0.
            if(!this.withgps){ this.gps_location = new Location(this.trama_location); }
            this.distance = this.trama_location.distanceTo(this.gps_location);
        } else {
            this.fixing = true;
        }


    }

    public void update(Trama t) throws TramaIntervalException {
        // Equal moments would make the interval zero, and the speed formulas divide by it. The
        // throw also leaves the method before setupClimbPerMinute runs.
        if (this.moment.equals(t.moment)) {
            throw new TramaIntervalException();
        } else {


            this.trama = t;

            // Median of the barometric sensor altitudes.
            Arrays.sort(this.trama.altitudes);
            if (this.trama.number_of_sensors % 2 == 0) {
                //par
                bar_alt = Math.round((this.trama.altitudes[this.trama.altitudes.length / 2] + this.trama.altitudes[(this.trama.altitudes.length / 2) - 1]) / 2f);
            } else {
                //impar
                bar_alt = Math.round(this.trama.altitudes[this.trama.altitudes.length / 2]);
            }


            // Time interval in SECONDS
            interval = Utils.secondsBetween(this.moment,this.trama.moment);
            // The interval was measured from the old moment just above, so moment may only advance
            // after that. Example: previous barometric altitude 100 m, new median 130 m and an
            // interval of 10 s give vertical_speed round(30 × 0.1) = 3.
            this.moment = this.trama.moment;

            // Vertical Speed
            this.vertical_speed = Math.round((bar_alt - this.barometric_altitude) * (1 / interval));
            // Barometric Altitude.
            this.barometric_altitude = bar_alt;
            // Stoop or Climb which?.
            stoop = (this.vertical_speed < 0) ? true : false;
            // Max Stoop or Max Climb
            if (stoop) {
                // Vertical Speed
                this.vertical_speed = this.vertical_speed * -1;
                // A descent is stored as a positive magnitude, so vertical_speed is never negative
                // after this block. For example, a drop from 130 to 100 m over 10 s gives −3,
                // which is flipped to 3, and max_stoop keeps the larger of 3 and its old value.
                this.max_stoop = (this.vertical_speed > this.max_stoop) ? this.vertical_speed : this.max_stoop;
            } else {
                // Level flight, with a speed of 0, is treated as a climb here, so it can leave
                // max_climb unchanged but never lowers it.
                this.max_climb = (this.vertical_speed > this.max_climb) ? this.vertical_speed : this.max_climb;
            }
            // Max Altitude Barometric.
            this.max_barometric_altitude = (this.barometric_altitude > this.max_barometric_altitude) ? this.barometric_altitude : this.max_barometric_altitude;



            // Gps Altitude.
            gps_alt = (int) t.altitude;
            // Gps vertical velocity
            this.vertical_speed_gps = Math.round((gps_alt - this.gps_altitude) * (1 / interval));
            // Fix to avoid negative speed on free fall.
            this.vertical_speed_gps = (this.vertical_speed_gps < 0) ? this.vertical_speed_gps * -1 : this.vertical_speed_gps;
            // Update Last GPS Altitude.
            this.gps_altitude = gps_alt;
            // Define Max Gps Altitude.
            this.max_gps_altitude = (this.gps_altitude > this.max_gps_altitude) ? this.gps_altitude : this.max_gps_altitude;
            // Last Gps Speed.
            this.speed = this.trama.speed;
            // Define Max Gps Speed.
            this.max_speed = (this.speed > this.max_speed) ? this.speed : this.max_speed;

            // Last Rdsi.
            this.rdsi = this.trama.rdsi;
            // Last TX battery Percentage.
            this.tx_battery = this.trama.tx_battery;
            // Last RX battery Percentage.
            this.rx_battery = this.trama.rx_battery;

            // Distance
            fixing = Utils.isValid(this.trama.coordinate)? false:true;
            // A record without a valid coordinate leaves trama_location, flight length and
            // distance unchanged.
            if (!fixing) {
                this.loc.setLatitude(this.trama.coordinate.latitude);
                this.loc.setLongitude(this.trama.coordinate.longitude);
                /*  Update Flight Length  */
                if (this.trama_location != null && Utils.isValid(this.trama_location)) {
                    // Compound assignment onto an int drops the fraction at each step; for
                    // example, 100 + 12.7 m stores 112.
                    this.flight_length += this.trama_location.distanceTo(loc);
                } else {
                    // A missing or invalid previous location adds nothing; the new coordinate
                    // becomes the start of the next segment.
                    this.trama_location = new Location("");
                }
                this.trama_location.setLatitude(this.trama.coordinate.latitude);
                this.trama_location.setLongitude(this.trama.coordinate.longitude);
                // Without phone GPS, the first valid coordinate becomes the fixed reference, and
                // later distances are measured from it.
                if(!withgps && this.gps_location == null){ this.gps_location = new Location(this.trama_location); }
                if (this.gps_location != null) {
                    /*  Update Distance  */
                    this.distance = this.trama_location.distanceTo(this.gps_location);
                }
            } else {
                this.fixing = true;
            }
        }
        // Runs only after a successful update, with the interval cut to whole seconds.
        setupClimbPerMinute(stoop, (int)interval);
    }

    /**
     * Fills a 60-slot window with one sample per elapsed second, using vertical_speed for climbs
     * and 0 for descents. An interval of 3 s adds three equal samples, and an interval of 0 adds
     * none. Once the window is full, its mean is compared with the best minute so far; until then
     * the result is 0. Any exception is caught and ignored, which keeps the previous value.
     */
    private void setupClimbPerMinute(boolean stoop, int seconds) {

        try {
            for (int c = 0; c < seconds; c++)
            {
                max_climb_minute_bar_pitch.add(stoop ? 0 : vertical_speed);
            }
            // remainingCapacity reaches 0 once 60 samples have been added; from then on the
            // evicting queue keeps only the latest 60.
            if (max_climb_minute_bar_pitch.remainingCapacity() == 0)
            {
                int sum = 0;
                for(Integer i : max_climb_minute_bar_pitch) {
                    sum += i;
                }
                // Example: 60 samples summing to 180 give an average of 3.
                int average = Math.round( sum / max_climb_minute_bar_pitch.size());
                max_climb_minute = average > max_climb_minute ? average : max_climb_minute;
            }
            else
            {
                max_climb_minute = 0;
            }
        } catch (Exception ex) { }
    }

    public Integer getMaxClimbMinute(){ return max_climb_minute;}


    /**
     * Replaces the reference point, even when withgps is false, and recomputes the distance from
     * the last stored record coordinate.
     */
    public void updateGps(Location gps_location) {
        this.gps_location = gps_location;
        if (this.trama_location != null) {
            this.distance = this.trama_location.distanceTo(this.gps_location);
        }
    }



    public int getId() { return id; }
    public Trama getTrama() { return trama; }
    public Date getMoment() { return moment; }
    /**
     * The interval is cut to whole seconds, so 2.7 becomes "2 s".
     */
    public String getInterval(){ return (int)interval + " s"; }
    public String getTimeStamp() { return Utils.getFormattedMoment(moment); }
    public int getRDSI() { return rdsi; }
    public int getGPSAltitude() { return gps_altitude; }
    public int getMaxGPSAltitude() { return max_gps_altitude; }
    public int getBarometricAltitude() { return barometric_altitude; }
    public int getMaxBarometricAltitude() { return max_barometric_altitude; }
    public int getHorizontalSpeed() { return speed; }
    public int getMaxHorizontalSpeed() { return max_speed; }
    /**
     * Metres from Location.distanceTo, truncated to an int.
     */
    public int getDistanceToGPS() { return (int)distance; }
    public int getVerticalSpeed() { return vertical_speed; }
    public int getVerticalSpeedGps() { return vertical_speed_gps; }
    public int getMaxClimb() { return max_climb; }
    public int getMaxStoop() { return max_stoop; }
    public int getFlightLength() { return flight_length; }
    public float getTXtBattery() { return tx_battery; }
    public float getRxtBattery() { return rx_battery; }
    /**
     * Builds a new LatLng on each call from the last stored record coordinate.
     */
    public LatLng getTramaCoordinate() { return new LatLng( this.trama_location.getLatitude(), this.trama_location.getLongitude()); }
    public Location getGpsLocation() { return this.gps_location; }

    /**
     * True until a record carries a valid coordinate, and true again whenever the latest record's
     * coordinate is not valid.
     */
    public boolean isFixingGPS() { return this.fixing; }


    @Override
    public String toString() {

        return "{ [" + this.moment + " | " + this.interval + "s]  ::  [" + this.barometric_altitude + "m | " + this.gps_altitude + "m]  ::  [" + this.vertical_speed + "m/s | " + this.vertical_speed_gps + "m/s]  ::  [" + this.max_climb + "m/s]  ::  [" + this.max_stoop + "m/s] }";

    }




}
