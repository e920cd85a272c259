/*
 * Integer codes naming two live modes, radio and GSM, numbered from 0.
 */
package com.galsavel.myflight.Models;

public class LiveMode {

    public static final int RADIO = 0;
    public static final int GSM = 1;

}
