/*
 * Carries one decoded position report, mapping snake_case JSON keys such as altitude_gps and
 * altitude_bar to camelCase fields. Every field is a boxed type, so any key missing from the JSON
 * leaves its field null. The class only stores and returns values, and toString renders all of
 * them.
 */
package com.galsavel.myflight.Repository.Networking.Payloads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Position {


    /**
     * The date stays as the raw string from the JSON; nothing here parses it.
     */
    @SerializedName("date")
    @Expose
    private String date;
    /**
     * Latitude and longitude are Double, while direction and battery are Float.
     */
    @SerializedName("latitude")
    @Expose
    private Double latitude;
    @SerializedName("longitude")
    @Expose
    private Double longitude;
    @SerializedName("speed")
    @Expose
    private Integer speed;
    @SerializedName("altitude_gps")
    @Expose
    private Integer altitudeGps;
    @SerializedName("direction")
    @Expose
    private Float direction;
    @SerializedName("battery")
    @Expose
    private Float battery;
    /**
     * The two altitudes come from separate keys, altitude_gps and altitude_bar, and are kept
     * apart.
     */
    @SerializedName("altitude_bar")
    @Expose
    private Integer altitudeBar;
    @SerializedName("mode")
    @Expose
    private Integer mode;
    /**
     * A Long holds values beyond the int range without overflow.
     */
    @SerializedName("waketime")
    @Expose
    private Long waketime;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getSpeed() {
        return speed;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public Integer getAltitudeGps() {
        return altitudeGps;
    }

    public void setAltitudeGps(Integer altitudeGps) {
        this.altitudeGps = altitudeGps;
    }

    public Float getDirection() {
        return direction;
    }

    public void setDirection(Float direction) {
        this.direction = direction;
    }

    public Float getBattery() {
        return battery;
    }

    public void setBattery(Float battery) {
        this.battery = battery;
    }

    public Integer getAltitudeBar() {
        return altitudeBar;
    }

    public void setAltitudeBar(Integer altitudeBar) {
        this.altitudeBar = altitudeBar;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public Long getWaketime() {
        return waketime;
    }

    /**
     * The setter takes a primitive long, so null cannot be set through it even though the getter
     * can return null; the argument is autoboxed into the field.
     */
    public void setWaketime(long waketime) {
        this.waketime = waketime;
    }

    /**
     * Fields are concatenated directly, so a null prints as the word null; only the date is
     * wrapped in quotes.
     */
    @Override
    public String toString() {
        return "{ date: '" + this.date + "', latitude: " + this.latitude + ", longitude: " + this.longitude + ", speed: " + this.speed + ", altitudeGps: " + this.altitudeGps + ", direction: " + this.direction + ", battery: " + this.battery + ", altitudeBar: " + this.altitudeBar + ", mode: " + this.mode + ", waketime: " + this.waketime + " }";
    }

}
