/*
 * Realm entity holding one latitude and longitude pair; the no-argument constructor leaves both at
 * 0.0, while the two-argument one, used by bdSession, sets them.
 */
package com.galsavel.myflight.Repository.Database.Entities.Migration;

import io.realm.RealmObject;

public class bdUserGPS extends RealmObject {
    private double lat;
    private double lng;

    public bdUserGPS() {}

    public bdUserGPS(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
