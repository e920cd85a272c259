/*
 * Static speed conversions that return a display string with a unit label, plus numeric helpers;
 * the int cast truncates every fractional result toward zero.
 */
package com.galsavel.myflight.Utils;

public class Speed {

    public static String[] MetersSecondtoDecimalUnits(int metersSecond) {
        // 3.6 km/h per m/s: 10 m/s gives 36, and 3 m/s gives 10.8, shown as "10".
        return new String[]{String.valueOf((int) (3.6 * metersSecond)), "km/h"};
    }

    public static String[] MetersSecondtoImperialUnits(int metersSecond) {
        // 2.237 mi/h per m/s: 10 m/s gives 22.37, shown as "22".
        return new String[]{String.valueOf((int) (2.237 * metersSecond)), "mi/h"};
    }

    public static String[] KilometersHourtoDecimalUnits(int kilometesHour) {
        return new String[]{String.valueOf(kilometesHour), "km/h"};
    }

    public static String[] KilometersHourtoImperialUnits(int kilometesHour) {
        // 0.621 mi per km: 100 km/h gives 62.1, shown as "62".
        return new String[]{String.valueOf((int) (0.621 * kilometesHour)), "mi/h"};
    }

    public static float MetersSecondtoKilometersHour(int metersSecond) {
        return (float) (3.6 * metersSecond);
    }

    public static String[] MetersMinutetoDecimalUnits(int metersMinute) {
        return new String[]{String.valueOf(metersMinute), "m/m"};
    }

    public static String[] MetersMinutetoImperialUnits(int metersMinute) {
        // 3.28 ft per meter: 10 m/min gives 32.8, shown as "32".
        return new String[]{String.valueOf((int) (3.28 * metersMinute)), "ft/m"};
    }

    public static float MetersSecondtoMetersMinute(float metersSecond) {
        return metersSecond * 60;
    }

    public static int MetersSecondtoMetersMinute(int metersSecond) {
        return metersSecond * 60;
    }

}
