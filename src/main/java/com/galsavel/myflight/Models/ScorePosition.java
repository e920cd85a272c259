/*
 * Plain holder pairing a distance, stoop and bar altitude with a moment.
 */
package com.galsavel.myflight.Models;

import java.util.Date;

public class ScorePosition {
    public float distance;
    public int max_stoop;
    public int bar_altitude;
    public Date moment;
}
