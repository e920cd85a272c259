package com.galsavel.myflight.Utils;

/**
 * Checked exception with a fixed message for a rejected trama interval.
 */
public class TramaIntervalException extends Exception {

    public TramaIntervalException() {
        super("Invalid trama interval.");
    }
}
