package com.galsavel.myflight.Models;

import com.google.common.collect.EvictingQueue;
import com.galsavel.myflight.Utils.Utils;

import java.util.Date;

/**
 * Playback statistics for one transmitter. Like FlightSession it keeps one climb sample per elapsed
 * second (0 while descending) for the last minute, and like SessionDataSet it reads the climb from
 * the barometric altitude, so a full window adds up to the meters gained in that minute.
 */
public class SimulatorSession {

    // Meters climbed in each of the last 60 seconds.
    private EvictingQueue<Float> climb_per_second = EvictingQueue.create(60);
    private Date moment;
    private int barAltitude;
    private int max_climb_minute = 0;

    public SimulatorSession(SimulationPosition position) {
        this.moment = position.moment;
        this.barAltitude = position.barAltitude;
    }

    public void update(SimulationPosition position) {
        // The seconds are truncated, e.g. 2.7 s counts as 2 s, and the leftover 0.7 s is lost
        // because moment then jumps ahead.
        int seconds = (int) Utils.secondsBetween(moment, position.moment).floatValue();
        // Positions less than a second apart are measured against the same earlier one.
        if (seconds < 1) return;
        int diff = position.barAltitude - barAltitude;
        for (int i = 0; i < seconds; i++) {
            // The gain is spread evenly, e.g. 10 m over 5 s adds five samples of 2. A drop adds
            // zeros, and a gap over 60 s leaves only the last 60 samples.
            climb_per_second.add(diff > 0 ? (float) diff / seconds : 0f);
        }
        moment = position.moment;
        // Reference time and altitude advance only on accepted positions.
        barAltitude = position.barAltitude;
        // Only a full minute yields a climb; the best one is kept. E.g. 60 s at 2 m/s gives 120.
        if (climb_per_second.remainingCapacity() == 0) {
            float climb = 0;
            for (Float c : climb_per_second) climb += c;
            // The sum is rounded to whole meters.
            max_climb_minute = Math.max(max_climb_minute, Math.round(climb));
        }
    }

    /**
     * Best climb over one minute so far, in meters per minute; 0 until a minute has passed.
     */
    public int getMaxClimbMinute() { return max_climb_minute; }
}
