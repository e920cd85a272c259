/*
 * Integer constants naming four camera modes, numbered 0 through 3.
 */
package com.galsavel.myflight.Models;

public class CameraMode {

    public static final int FREE = 0;
    public static final int ON_BIRD = 1;
    public static final int ON_PERSON = 2;
    public static final int ON_BOTH = 3;





    public CameraMode() {
    }
}
