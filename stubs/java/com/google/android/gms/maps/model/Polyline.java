// Stand-in for the maps library's Polyline: a line on the map, keeping its points and look. remove() takes it
// off its map's line list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<Polyline> map;
    private List<LatLng> points;
    private boolean visible = true;
    private final float width, zIndex;
    private final int color;

    /** Made by the map's addPolyline, which passes its own line list. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
        width = options.width;
        zIndex = options.zIndex;
        color = options.color;
    }

    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public void remove() { map.remove(this); }

    public float getWidth() { return width; }
    public float getZIndex() { return zIndex; }
    public int getColor() { return color; }
}
