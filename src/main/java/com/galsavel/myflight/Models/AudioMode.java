/*
 * Integer constants naming four audio modes, numbered 0 through 3.
 */
package com.galsavel.myflight.Models;

public class AudioMode {

    public static final int SILENCE = 0;
    public static final int WHISTLE = 1;
    public static final int SPEECH = 2;
    public static final int BOTH = 3;





    public AudioMode() {
    }
}
