/*
 * Realm entity for one recorded session, keyed by a long id, that stores its date, duration and
 * name, its peak altitude, speed, stoop speed and climbing rate with a latitude and longitude for
 * each of those four peaks, two offsets, and three lists of bdPunto, bdString and bdUserGPS
 * objects. Plain getters and setters read and write each field. The constructor fills in defaults
 * and creates the three lists, which the ArrayList overloads of setTramasBL and setUserGPS depend
 * on, since they add to whatever list is already set instead of assigning a new one.
 */
package com.galsavel.myflight.Repository.Database.Entities.Migration;

import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;

public class bdSession extends RealmObject {
    /**
     * Realm refuses to store two objects with the same primary key, so callers must give each
     * session a distinct id before saving; the constructor leaves it at 0.
     */
    @PrimaryKey             private long id;
    /**
     * Set by the constructor to the moment the object is created.
     */
    private Date fecha;
    private RealmList<bdPunto> puntos;
    private String duration;
    private String nombre;
    private int formato;
    private int idRTS;
    private int maxAltura;
    private int maxSpeed;
    private int maxStoopSpeed;
    private int maxClimbingRate;
    private RealmList<bdString> tramasBL;
    private RealmList<bdUserGPS> userGPS;
    private int offsetAltura;
    /**
     * These eight coordinate fields, like idRTS, are not set by the constructor and so start at
     * 0.0 until assigned.
     */
    private double latMaxAltura;
    private double lonMaxAltura;
    private double latMaxClimb;
    private double lonMaxClimb;
    private double latMaxSpeed;
    private double lonMaxSpeed;
    private double latMaxStoop;
    private double lonMaxStoop;
    private int alturaMaxStoop;
    private int offsetGPS;

    /**
     * Every list gets an empty RealmList here so the ArrayList overloads can add to it straight
     * away; formato starts at 1, nombre at Flight Name, duration at an empty string and the other
     * counters at zero.
     */
    public bdSession() {
        setId(0);
        setFecha(new Date());
        setPuntos(new RealmList<bdPunto>());
        setTramasBL(new RealmList<bdString>());
        setUserGPS(new RealmList<bdUserGPS>());
        setDuration("");
        setFormato(1);
        setMaxAltura(0);
        setMaxSpeed(0);
        setMaxStoopSpeed(0);
        setMaxClimbingRate(0);
        setNombre("Flight Name");
        setOffsetAltura(0);
        setAlturaMaxStoop(0);
        setOffsetGPS(0);
    }

    public int getOffsetGPS() {
        return offsetGPS;
    }

    public void setOffsetGPS(int offsetGPS) {
        this.offsetGPS = offsetGPS;
    }

    public int getAlturaMaxStoop() {
        return alturaMaxStoop;
    }

    public void setAlturaMaxStoop(int alturaMaxStoop) {
        this.alturaMaxStoop = alturaMaxStoop;
    }

    public double getLatMaxAltura() {
        return latMaxAltura;
    }

    public void setLatMaxAltura(double latMaxAltura) {
        this.latMaxAltura = latMaxAltura;
    }

    public double getLatMaxClimb() {
        return latMaxClimb;
    }

    public void setLatMaxClimb(double latMaxClimb) {
        this.latMaxClimb = latMaxClimb;
    }

    public double getLatMaxSpeed() {
        return latMaxSpeed;
    }

    public void setLatMaxSpeed(double latMaxSpeed) {
        this.latMaxSpeed = latMaxSpeed;
    }

    public double getLatMaxStoop() {
        return latMaxStoop;
    }

    public void setLatMaxStoop(double latMaxStoop) {
        this.latMaxStoop = latMaxStoop;
    }

    public double getLonMaxAltura() {
        return lonMaxAltura;
    }

    public void setLonMaxAltura(double lonMaxAltura) {
        this.lonMaxAltura = lonMaxAltura;
    }

    public double getLonMaxClimb() {
        return lonMaxClimb;
    }

    public void setLonMaxClimb(double lonMaxClimb) {
        this.lonMaxClimb = lonMaxClimb;
    }

    public double getLonMaxSpeed() {
        return lonMaxSpeed;
    }

    public void setLonMaxSpeed(double lonMaxSpeed) {
        this.lonMaxSpeed = lonMaxSpeed;
    }

    public double getLonMaxStoop() {
        return lonMaxStoop;
    }

    public void setLonMaxStoop(double lonMaxStoop) {
        this.lonMaxStoop = lonMaxStoop;
    }

    public int getOffsetAltura() {
        return offsetAltura;
    }

    public void setOffsetAltura(int offsetAltura) {
        this.offsetAltura = offsetAltura;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public int getFormato() {
        return formato;
    }

    public void setFormato(int formato) {
        this.formato = formato;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIdRTS() {
        return idRTS;
    }

    public void setIdRTS(int idRTS) {
        this.idRTS = idRTS;
    }

    public int getMaxAltura() {
        return maxAltura;
    }

    public void setMaxAltura(int maxAltura) {
        this.maxAltura = maxAltura;
    }

    public int getMaxClimbingRate() {
        return maxClimbingRate;
    }

    public void setMaxClimbingRate(int maxClimbingRate) {
        this.maxClimbingRate = maxClimbingRate;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getMaxStoopSpeed() {
        return maxStoopSpeed;
    }

    public void setMaxStoopSpeed(int maxStoopSpeed) {
        this.maxStoopSpeed = maxStoopSpeed;
    }

    /**
     * Returns the list held in the field, not a copy, so adding to it changes this session's
     * points.
     */
    public RealmList<bdPunto> getPuntos() {
        return puntos;
    }

    public void setPuntos(RealmList<bdPunto> puntos) {
        this.puntos = puntos;
    }

    public RealmList<bdString> getTramasBL() {
        return tramasBL;
    }

    public void setTramasBL(RealmList<bdString> tramasBL) {
        this.tramasBL = tramasBL;
    }

    // Appends each string to the existing list instead of replacing it
    public void setTramasBL(ArrayList<String> tramasBL) {
        // Wraps each string in a new bdString: passing ["a", "b"] to a session that already has
        // one entry leaves three, and a second call with the same list adds both again. An empty
        // list changes nothing.
        for (int i = 0; i < tramasBL.size(); i++)
            getTramasBL().add(new bdString(tramasBL.get(i)));
    }

    public RealmList<bdUserGPS> getUserGPS() {
        return userGPS;
    }

    public void setUserGPS(RealmList<bdUserGPS> userGPS) {
        this.userGPS = userGPS;
    }

    // Appends each position to the existing list instead of replacing it
    public void setUserGPS(ArrayList<LatLng> userGPS) {
        // Keeps only the latitude and longitude of each LatLng, so LatLng(40.1, -3.2) becomes a
        // bdUserGPS with lat 40.1 and lng -3.2.
        for (int i = 0; i < userGPS.size(); i++)
            getUserGPS().add(new bdUserGPS(userGPS.get(i).latitude, userGPS.get(i).longitude));
    }
}
