// Stand-in for the maps library's LatLngBounds: a box from its southwest to its northeast corner. A southwest
// longitude east of the northeast one means the box crosses the 180th meridian.
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Unlike the library, this allows a southwest corner north of the northeast one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lng = (southwest.longitude + northeast.longitude) / 2;
        if (southwest.longitude > northeast.longitude) lng = lng > 0 ? lng - 180 : lng + 180;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, lng);
    }
}
