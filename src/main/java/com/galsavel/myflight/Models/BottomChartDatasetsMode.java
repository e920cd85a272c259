/*
 * Holds a single integer constant naming a bottom chart dataset mode.
 */
package com.galsavel.myflight.Models;

public class BottomChartDatasetsMode {

    public static final int XA_YA_ZA = 0;



    public BottomChartDatasetsMode() {
    }
}
