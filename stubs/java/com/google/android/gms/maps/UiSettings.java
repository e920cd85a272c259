// Stand-in for the maps library's UiSettings: which built-in map controls are shown.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * The flags only change what the getters return, as no controls are drawn; the library shows
     * or hides the controls.
     */
    private boolean zoomControls, myLocationButton = true, compass = true, mapToolbar = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }
}
