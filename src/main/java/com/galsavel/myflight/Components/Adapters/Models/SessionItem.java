/*
 * Holds one session row for SessionAdapter: id, name, duration text, a positions count and an
 * optional thumbnail Uri.
 */
package com.galsavel.myflight.Components.Adapters.Models;

import android.net.Uri;

public class SessionItem {

    /**
     * SessionAdapter parses this with Long.parseLong as a millisecond timestamp for the date
     * label, so it must be numeric.
     */
    public String id;
    public String name;
    public String duration;
    public int positions;
    public Uri thumbnail;



    public SessionItem(String id, String name, String duration, int positions, Uri thumbnail) {
        this.id=id;
        this.name = name;
        this.duration = duration;
        this.positions = positions;
        this.thumbnail = thumbnail;
    }

}
