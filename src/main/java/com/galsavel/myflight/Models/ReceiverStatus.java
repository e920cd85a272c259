/*
 * Integer codes for receiver states; disconnected is -1, and the rest count up from 0.
 */
package com.galsavel.myflight.Models;

public class ReceiverStatus {

    public static final int DISCONNECTED = -1;
    public static final int NO_SIGNAL = 0;
    public static final int CONNECTED = 1;
    public static final int NO_FIX_GPS = 2;

}
