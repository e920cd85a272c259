/*
 * Turns one already-split frame into a typed record. The constructor reads seventeen fixed
 * positions, then sizes five parallel per-sensor arrays from the count at position 16 and fills
 * them in order. Date, coordinate, speed, barometric altitude and axis values are converted
 * through Utils, and the rest are parsed directly. A malformed number or too few segments makes
 * the constructor throw, so no partly filled object is returned. toString writes every field in a
 * brace-delimited text form.
 */
package com.galsavel.myflight.Models;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight.Utils.Utils;

import java.util.Arrays;
import java.util.Date;

/**
 * Parsed form of one frame split at its commas: seventeen fixed fields followed by five fields per
 * sensor.
 */
public class Trama {
    public int id;
    public int puntero;
    public int muestra;
    public Date moment;
    public LatLng coordinate;
    public int speed;
    public float direction;
    public int altitude;
    public float tx_battery;
    public float rx_battery;
    public int rdsi;
    public int time_between_sensors;
    public int number_of_sensors;
    public float[] temperatures;
    public int[] altitudes;
    public float[] x_axis;
    public float[] y_axis;
    public float[] z_axis;

    /**
     * Expects at least 17 + 5 × number_of_sensors segments: with 2 sensors that is 27, and a
     * shorter array throws ArrayIndexOutOfBoundsException. A negative sensor count fails when the
     * arrays are allocated.
     */
    public Trama(String[] segments) throws Exception {
        this.id = Integer.parseInt(segments[0]);
        this.puntero = Integer.parseInt(segments[1]);
        this.muestra = Integer.parseInt(segments[2]);
        // Date and time arrive as two separate segments and are combined into one Date.
        this.moment = Utils.getDate(segments[3], segments[4]);
        // Four segments, positions 5 to 8, yield a single LatLng.
        this.coordinate = Utils.getCoordinate(segments[5], segments[6], segments[7], segments[8]);
        this.speed = Utils.getSpeedInKilometersHour(segments[9]);
        this.direction = Float.parseFloat(segments[10]);
        this.altitude = Integer.parseInt(segments[11]);
        this.tx_battery = Float.parseFloat(segments[12]);
        this.rx_battery = Float.parseFloat(segments[13]);
        this.rdsi = Integer.parseInt(segments[14]);
        this.time_between_sensors = Integer.parseInt(segments[15]);
        this.number_of_sensors = Integer.parseInt(segments[16]);

        // All five arrays have the same length, so index i in each one refers to the same sensor;
        // a count of zero leaves them empty and the loop below does nothing.
        this.temperatures = new float[this.number_of_sensors];
        this.altitudes = new int[this.number_of_sensors];
        this.x_axis = new float[this.number_of_sensors];
        this.y_axis = new float[this.number_of_sensors];
        this.z_axis = new float[this.number_of_sensors];

        // Each sensor occupies five consecutive segments starting at index 17
        for (int sensorIndex = 0; sensorIndex < this.number_of_sensors; sensorIndex++) {
            // For sensor 1, startIdx is 5, so its fields sit at segments 22 to 26.
            int startIdx = sensorIndex * 5;
            // The raw value is divided by ten, so "253" becomes 25.3.
            this.temperatures[sensorIndex] = Float.parseFloat(segments[startIdx + 17]) / 10;
            this.altitudes[sensorIndex] = Utils.getBarometricAltitude(segments[startIdx + 18]);
            this.x_axis[sensorIndex] = Utils.getAxisValue(segments[startIdx + 19]);
            this.y_axis[sensorIndex] = Utils.getAxisValue(segments[startIdx + 20]);
            this.z_axis[sensorIndex] = Utils.getAxisValue(segments[startIdx + 21]);
        }
    }

    @Override
    public String toString() {
        return "{ " +
                "id: " + id + ", " +
                "puntero: " + puntero + ", " +
                "muestra: " + muestra + ", " +
                "moment: " + moment + ", " +
                "coordinate: [" + coordinate.latitude + ", " + coordinate.longitude + "], " +
                "speed: " + speed + ", " +
                "direction: " + direction + ", " +
                "altitude: " + altitude + ", " +
                "tx_battery: " + tx_battery + ", " +
                "rx_battery: " + rx_battery + ", " +
                "rdsi: " + rdsi + ", " +
                "time_between_sensors: " + time_between_sensors + ", " +
                "number_of_sensors: " + number_of_sensors + ", " +
                "temperatures: " + Arrays.toString(temperatures) + ", " +
                "altitudes: " + Arrays.toString(altitudes) + ", " +
                "x_axis: " + Arrays.toString(x_axis) + ", " +
                "y_axis: " + Arrays.toString(y_axis) + ", " +
                "z_axis: " + Arrays.toString(z_axis) +
                "}";
    }
}
