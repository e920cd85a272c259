/*
 * Integer codes for the recorder's stop, start and pause states, 0 to 2.
 */
package com.galsavel.myflight.Models;

public class RecorderMode {

    public static final int STOP = 0, START = 1, PAUSE = 2;

}
