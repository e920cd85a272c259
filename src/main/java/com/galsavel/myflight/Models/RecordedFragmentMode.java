/*
 * Integer codes selecting list, charts or simulation mode, numbered from 0.
 */
package com.galsavel.myflight.Models;

public class RecordedFragmentMode {

    public static final int LIST = 0;
    public static final int CHARTS = 1;
    public static final int SIMULATION = 2;

}
