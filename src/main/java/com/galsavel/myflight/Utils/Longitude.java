/*
 * Turns a distance in meters into a display value and a unit label, moving to km or mi once past
 * one of them.
 */
package com.galsavel.myflight.Utils;

public class Longitude {

    public static String[] MeterstoDecimalUnits(int meters) {

        if (meters < 1000) {
            return new String[]{String.valueOf(meters), "m"};
        } else {
            return new String[]{Utils.ONEDECIMAL.format(meters / 1000f), "km"};
        }

    }

    public static String[] MeterstoImperialUnits(int meters) {

        // Truncates to whole feet: 2000 m gives 6562 ft, which is at least 5280, so it shows as
        // "1.2" mi.
        int feets = (int) (3.281 * meters);

        if (feets < 5280) {
            return new String[]{String.valueOf(feets), "ft"};
        } else {
            return new String[]{Utils.ONEDECIMAL.format(feets / 5280f), "mi"};
        }

    }
}
