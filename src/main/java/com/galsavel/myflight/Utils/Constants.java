/*
 * Shared settings: a server base URL, which the myflight.server system property can override, and
 * a float version number.
 */
package com.galsavel.myflight.Utils;

public class Constants {

    public static final String GALSAVEL_FLIGHTS_SIMULATOR_BASE_URL = System.getProperty("myflight.server", "http://203.0.113.10:3000/");

    public static final Float RECEIVER_BOOTLOADER_NOT_SUPPORTED_VERSION = 24f;

}
