/*
 * Holds the latest flight status received as a FlightInfoPayload. That status is the active
 * command plus the first entry of the payload's positions list, which supplies the date,
 * coordinates, speed, altitudes, battery, mode and wake time. update overwrites these values from
 * a newer payload but keeps the id. updateGps measures the distance from the stored position to a
 * given location. A payload with no positions changes only the command, leaving earlier or default
 * values in place.
 */
package com.galsavel.myflight.Models;

import android.location.Location;

import com.galsavel.myflight.Repository.Networking.Payloads.FlightInfoPayload;
import com.galsavel.myflight.Utils.Utils;

public class GsmFlightInfo {

    private final int id;
    private String active_command;
    private String date;

    private int barometric_altitude;
    private int gps_altitude;
    private int speed;
    private float tx_battery;

    /**
     * These defaults remain if the first payload has no positions.
     */
    private Integer mode = 0;
    private Long waketime = 0L;

    /**
     * Starts at latitude and longitude 0 and is changed in place by later payloads, never
     * replaced.
     */
    private Location location = new Location("");
    private float distance = 0;

    public GsmFlightInfo(FlightInfoPayload fi){
        id = fi.getId();
        active_command = fi.getCmd();
        if(!fi.getPositions().isEmpty()) {
            try{
                // If the conversion throws any exception, the raw date string from the payload is
                // stored instead.
                date = Utils.getTimeUnitFromGsmDate(fi.getPositions().get(0).getDate());
            }catch (Exception ex){
                date = fi.getPositions().get(0).getDate();
            }

            // Only the first position in the list is read; any later entries are ignored.
            location.setLatitude(fi.getPositions().get(0).getLatitude());
            location.setLongitude(fi.getPositions().get(0).getLongitude());
            speed = fi.getPositions().get(0).getSpeed();
            gps_altitude = fi.getPositions().get(0).getAltitudeGps();
            tx_battery = fi.getPositions().get(0).getBattery();
            barometric_altitude = fi.getPositions().get(0).getAltitudeBar();
            mode = fi.getPositions().get(0).getMode();
            waketime = fi.getPositions().get(0).getWaketime();
        }
    }


    /**
     * The id is fixed at construction, and a payload's id is not compared before its values are
     * applied.
     */
    public void update(FlightInfoPayload fi){

        active_command = fi.getCmd();
        if(!fi.getPositions().isEmpty() ) {

            try{
                date = Utils.getTimeUnitFromGsmDate(fi.getPositions().get(0).getDate());
            }catch (Exception ex){
                date = fi.getPositions().get(0).getDate();
            }

            location.setLatitude(fi.getPositions().get(0).getLatitude());
            location.setLongitude(fi.getPositions().get(0).getLongitude());
            speed = fi.getPositions().get(0).getSpeed();
            gps_altitude = fi.getPositions().get(0).getAltitudeGps();
            tx_battery = fi.getPositions().get(0).getBattery();
            barometric_altitude = fi.getPositions().get(0).getAltitudeBar();
            mode = fi.getPositions().get(0).getMode();
            waketime = fi.getPositions().get(0).getWaketime();
        }
    }


    public void updateGps(Location gps_location){
        // Distance is 0 while the stored location is not valid; otherwise it is the metres from
        // the stored location to the given one.
        distance = Utils.isValid(this.location) ? this.location.distanceTo(gps_location) : 0;

    }

    public int getId() { return id; }
    public String getActiveCommand(){ return active_command; }
    public String getDate() { return date; }
    public int getGPSAltitude(){ return gps_altitude; }
    public int getBarometricAltitude(){ return barometric_altitude; }
    public int getHorizontalSpeed() { return speed; }
    public float getTXtBattery() { return tx_battery; }
    public int getDistanceToGPS() { return (int)distance; }
    public Integer getMode(){ return mode; }
    public Long getWaketime(){ return waketime; }

}
