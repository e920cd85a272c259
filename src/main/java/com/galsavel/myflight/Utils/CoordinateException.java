/*
 * Checked exception for a coordinate that is not valid, with a fixed message.
 */
package com.galsavel.myflight.Utils;

public class CoordinateException extends Exception {

    public CoordinateException() {
        super("Not valid coordinate.");
    }
}
