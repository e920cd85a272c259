/*
 * Realm entity holding one recorded point, with latitude, longitude, an integer altitude and three
 * string fields, each read and written through a plain getter and setter.
 */
package com.galsavel.myflight.Repository.Database.Entities.Migration;

import io.realm.RealmObject;

public class bdPunto extends RealmObject {
    private int altura;
    private double lat;
    private double lon;
    private String mAlturas;
    private String mSensores;
    private String tiempo;

    /**
     * Numbers start at zero and strings at an empty string rather than null, so a new point
     * already fills tiempo, mAlturas and mSensores, the three fields VersionOldSchemaMigration
     * marks as required.
     */
    public bdPunto() {
        setLat(0);
        setLon(0);
        setAltura(0);
        setTiempo("");
        setmAlturas("");
        setmSensores("");
    }

    public int getAltura() {
        return altura;
    }

    public void setAltura(int altura) {
        this.altura = altura;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getmAlturas() {
        return mAlturas;
    }

    public void setmAlturas(String mAlturas) {
        this.mAlturas = mAlturas;
    }

    public String getmSensores() {
        return mSensores;
    }

    public void setmSensores(String mSensores) {
        this.mSensores = mSensores;
    }

    public String getTiempo() {
        return tiempo;
    }

    public void setTiempo(String tiempo) {
        this.tiempo = tiempo;
    }
}
