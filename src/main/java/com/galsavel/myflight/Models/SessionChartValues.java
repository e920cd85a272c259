/*
 * Plain holder for six integer session maxima. The constructor fills them in its parameter order,
 * and they stay public so callers can change them.
 */
package com.galsavel.myflight.Models;

public class SessionChartValues {

    public int max_altitude_ground;
    public int max_altitude_sea;
    public int max_h_speed;
    public int max_climb;
    public int max_stoop;
    public int max_climb_new;

    public SessionChartValues(int max_altitude_ground, int max_altitude_sea, int max_h_speed, int max_climb, int max_stoop, int max_climb_new) {
        this.max_altitude_ground = max_altitude_ground;
        this.max_altitude_sea = max_altitude_sea;
        this.max_h_speed = max_h_speed;
        this.max_climb = max_climb;
        this.max_stoop = max_stoop;
        this.max_climb_new = max_climb_new;
    }

    @Override
    public String toString() {
        // Prints a JSON-like block with unquoted keys, one field per line, with max_climb_new
        // placed before max_stoop.
        return "{\n" +
                " max_altitude_ground: " + max_altitude_ground + ",\n" +
                " max_altitude_sea: " + max_altitude_sea + ",\n" +
                " max_h_speed: " + max_h_speed + ",\n" +
                " max_climb: " + max_climb + ",\n" +
                " max_climb_new: " + max_climb_new + ",\n" +
                " max_stoop: " + max_stoop + " \n" +
                '}';
    }
}
