package com.galsavel.myflight.GPS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.lifecycle.LiveData;

/**
 * The phone's GPS fixes as LiveData. Updates are requested from the GPS provider only while
 * someone observes it, and arrive on the main thread. Callers must hold ACCESS_FINE_LOCATION.
 */
public class CurrentLocationListener extends LiveData<Location> implements LocationListener {

    /**
     * Lazy and unsynchronized, so getInstance is meant to be called from the main thread. The
     * context from the first call is the one kept.
     */
    private static CurrentLocationListener instance;
    private final LocationManager locationManager;

    public static CurrentLocationListener getInstance(Context appContext) {
        if (instance == null) {
            instance = new CurrentLocationListener(appContext);
        }
        return instance;
    }

    private CurrentLocationListener(Context appContext) {
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onActive() {
        // One fix per second at most, as the receiver sends its frames.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    protected void onInactive() {
        // Runs when the last observer leaves, which stops GPS. LiveData keeps the last fix for the
        // next observer.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // setValue needs the main thread. Updates arrive there because onActive runs on it.
        setValue(location);
    }

    // Required below API 29, where LocationListener has no default methods.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
