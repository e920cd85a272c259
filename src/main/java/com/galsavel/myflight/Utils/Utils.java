/*
 * Static helpers that format and parse dates and stopwatch strings, turn raw received text fields
 * (coordinates, knots, barometric altitude, axis readings) into numbers, and build map bounds. The
 * date formatters are shared static objects, and getTimeUnitFromGsmDate sets two of them to UTC,
 * which they keep afterwards. Most parse helpers return null or 0 on bad input; getDate,
 * getTimeUnitFromGsmDate, getBarometricAltitude and getAxisValue throw instead.
 */
package com.galsavel.myflight.Utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galsavel.myflight.MyFlight;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    private static final DateFormat DFSECS = new SimpleDateFormat("ddMMyyHHmmss");
    private static final DateFormat DFMIL = new SimpleDateFormat("ddMMyyHHmmss.SSS");
    private static final DateFormat DFMILPUNT = new SimpleDateFormat("ddMMyyHHmmssSS");
    public static final DateFormat DFHMS = new SimpleDateFormat("HH:mm:ss");
    /**
     * Same pattern as DFHMS, but getTimeUnitFromGsmDate puts it in UTC, so an elapsed time formats
     * with no zone offset added.
     */
    public static final DateFormat DFHMSGMT = new SimpleDateFormat("HH:mm:ss");
    private static final DateFormat DFDT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat DFDTSHORT = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat GMTSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat CHRONODF = new SimpleDateFormat("mm:ss.SSS");
    private static final SimpleDateFormat CHRONOSIMDF = new SimpleDateFormat("mm:ss");

    public static final DecimalFormat ONEDECIMAL = new DecimalFormat("#.#");
    public static final DecimalFormat TWODECIMALS = new DecimalFormat("#.##");
    public static final DecimalFormat FIVEDECIMALS = new DecimalFormat("#.#####");


    /**
     * Formats with one decimal in the default locale, then swaps a decimal comma for a point:
     * 3.14159 gives "3.1" even in comma locales.
     */
    public static String getPointFloat(float number) {
        return String.format("%.1f", number).replace(',', '.');
    }

    public static String getFormattedMoment(Date date) {
        return DFHMS.format(date);
    }

    public static String getFormattedDate(Date date) {
        return DFDT.format(date);
    }

    public static String getFormattedShortDate(Date date) {
        return DFDTSHORT.format(date);
    }

    public static Date getDate(String ddMMyy, String HHmmss) throws Exception {
        // Six digits give whole seconds. Eight digits are HHmmss plus hundredths, and the "0"
        // added makes them milliseconds, so "12345678" is 12:34:56.780. A leading "25"
        // hour is mapped to "00".
        if (HHmmss.length() == 6) {
            return DFSECS.parse(ddMMyy + HHmmss);
        } else if (HHmmss.length() == 8) {
            if (HHmmss.startsWith("25")) {
                HHmmss = "00" + HHmmss.substring(2);
                return DFMILPUNT.parse(ddMMyy + HHmmss + "0");
            } else {
                return DFMILPUNT.parse(ddMMyy + HHmmss + "0");
            }
        } else {
            // Any other length throws a plain Exception with no message.
            throw new Exception();
        }

    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss in the default time zone, not UTC, and gives null if parsing
     * fails.
     */
    public static Date getGsmDate(String date) {
        try {
            return DFDT.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the text as UTC and returns the time elapsed since then: under a day as HH:mm:ss
     * (3725 s gives "01:02:05"), otherwise whole days.
     */
    public static String getTimeUnitFromGsmDate(String date) throws Exception {
        GMTSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        DFHMSGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date gsmDate = GMTSDF.parse(date);
        long difSeconds = (System.currentTimeMillis() - gsmDate.getTime()) / 1000;
        if (difSeconds < 86400)
            return DFHMSGMT.format(new Date(difSeconds * 1000));
        else {
            // Truncates to whole days: 200000 s gives "2 d".
            long difDays = difSeconds / 60 / 60 / 24;
            return String.valueOf(difDays) + " d";
        }

    }

    public static String getStringDate(Date date) {
        try {
            return DFDT.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Positive when second is later: two dates 1500 ms apart give 1.5.
     */
    public static Float secondsBetween(Date first, Date second) {
        return Float.valueOf(second.getTime() - first.getTime()) / 1000.0f;
    }

    /**
     * Minutes wrap at 60, so 61500 ms gives "01:01.500" and any hours are dropped.
     */
    public static String getChrono(long ms) {
        return CHRONODF.format(ms);
    }

    public static Date getDateFromChrono(String chrono) {
        try {
            return CHRONODF.parse(chrono);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getChronoSim(long ms) {
        return CHRONOSIMDF.format(ms);
    }

    public static Date getDateFromChronoSim(String chrono) {
        try {
            return CHRONOSIMDF.parse(chrono);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes a 9-character latitude as two degree digits followed by decimal minutes: "4023.5000"
     * with "N" gives 40 + 23.5/60 = 40.391667, and "S" negates it. Any other length, or a parse
     * failure, gives 0.
     */
    private static double getLat(String format, String siUnit) {
        try {
            double lat = 0;
            Double min = 0.0d;
            Double deg = 0.0d;
            if (format.length() == 9) {
                min = Double.parseDouble(format.substring(2, format.length())) / 60.0d;
                deg = Double.parseDouble(format.substring(0, 2)) + min;

                if (siUnit.contentEquals("S")) {
                    deg = deg * -1;
                }

                lat = deg;

            }
            return lat;
        } catch (Exception e) {
            return 0d;

        }

    }

    /**
     * The same for a 10-character longitude with three degree digits: "00330.0000" with "W" gives
     * -(3 + 30/60) = -3.5.
     */
    private static double getLon(String format, String weUnit) {
        try {
            double lon = 0;
            Double min = 0.0d;
            Double deg = 0.0d;
            if (format.length() == 10) {
                min = Double.parseDouble(format.substring(3, format.length())) / 60.0d;
                deg = Double.parseDouble(format.substring(0, 3)) + min;

                if (weUnit.contentEquals("W")) {
                    deg = deg * -1;
                }

                lon = deg;

            }
            return lon;
        } catch (Exception e) {
            return 0d;
        }
    }

    /**
     * Both helpers fall back to 0, so a bad field shows as 0 on that axis, and both bad give (0,
     * 0), which isValid rejects.
     */
    public static LatLng getCoordinate(String latFormat, String siUnit, String lonFormat, String weUnit) {
        try {
            return new LatLng(getLat(latFormat, siUnit), getLon(lonFormat, weUnit));
        } catch (Exception e) {
            return new LatLng(0, 0);
        }

    }

    /**
     * Reads the text as knots and multiplies by 1.852 km per knot, rounding down: "10" gives 18;
     * text that can't be parsed gives 0.
     */
    public static int getSpeedInKilometersHour(String speedNotFormated) {

        try {
            double speed = Float.valueOf(speedNotFormated) * 1.852;
            try {
                return (int) Math.floor(speed);
            } catch (Exception e) {
                return 0;
            }
        } catch (Exception e1) {
            return 0;
        }

    }

    /**
     * Reads an unsigned 16-bit value as two's complement: above 32767 it turns negative, so 65535
     * gives -1 and 65436 gives -100; non-numeric text throws.
     */
    public static int getBarometricAltitude(String baroAltitudeNotFormated) throws Exception {

        if (Integer.parseInt(baroAltitudeNotFormated) > 32767) {
            return (65536 - Integer.parseInt(baroAltitudeNotFormated)) * -1;
        } else {
            return Integer.parseInt(baroAltitudeNotFormated);
        }


    }

    /**
     * Readings above 512 are shifted down by 1024 (1000 becomes -24), then scaled by 0.0039, so
     * -24 gives -0.0936.
     */
    public static float getAxisValue(String axisValue) throws Exception {
        double val = 0;
        val = Double.parseDouble(axisValue);
        if (val > 512) {
            val = Double.parseDouble(axisValue) - 1024;
        }
        val *= 0.0039d;
        // Formatting and parsing back rounds to four places; replacing the comma keeps the parse
        // working in locales that print a decimal comma.
        return Float.parseFloat(String.format("%.4f", val).replaceAll(",", "."));
    }

    /**
     * Only (0, 0) exactly, the value the coordinate parsers fall back to, counts as invalid; a
     * point with just one zero axis is valid.
     */
    public static boolean isValid(LatLng loc) {
        return loc.latitude != 0 || loc.longitude != 0;
    }

    public static boolean isValid(Location loc) {
        return loc.getLatitude() != 0 || loc.getLongitude() != 0;
    }

    public static String getInfo(Context context) {
        String locale = null;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            locale = context.getResources().getConfiguration().locale.getLanguage();
        }

        return locale + "@AND" + Utils.getPointFloat(MyFlight.version);
    }

    /**
     * Return LSB and MSB bytes of the given number.
     * <p/>
     * Values of 65535 and over will return 255 (0xFF), 255 (0xFF)
     *
     * @param nb number to split
     * @return byte array
     */
    public static byte[] lsbmsb(int nb) {

        byte[] lsbmsb = new byte[2];

        // Negative values fall through to the last branch, and only their low byte is kept.
        if (nb >= 65535) {
            lsbmsb[0] = (byte) 255;
            lsbmsb[1] = (byte) 255;
        } else if (nb > 255) {
            // nb - (nb / 256) * 256 is nb mod 256: 300 gives LSB 44 and MSB 1.
            lsbmsb[0] = (byte) (nb - (nb / 256) * 256);
            lsbmsb[1] = (byte) (nb / 256);
        } else {
            lsbmsb[0] = (byte) nb;
            lsbmsb[1] = (byte) 0;
        }

        return lsbmsb;

    }

    /**
     * Elevation angle in degrees for a height seen at a horizontal distance: height 100 at
     * distance 100 gives 45.
     */
    public static float getServiceAngle(float distance, int height) {
        double angle = 0;
        try {
            // Float division never throws: distance 0 gives ±90 degrees (NaN if height is also 0),
            // so the catch is not reached.
            angle = Math.atan(height / distance);
            return (float) Math.toDegrees(angle);
        } catch (Exception e) {
            return 0f;
        }

    }

    /**
     * LatLngBounds takes the southwest corner and then the northeast one, so each case builds them
     * from the two points: me (10, 20) and other (5, 30) hit the third case, giving (5, 20) and
     * (10, 30).
     */
    public static LatLngBounds getBounds(LatLng myPosition, LatLng otherPosition) {
        if (myPosition.longitude > otherPosition.longitude && myPosition.latitude > otherPosition.latitude)
            return new LatLngBounds(otherPosition, myPosition);

        if (myPosition.longitude > otherPosition.longitude && myPosition.latitude < otherPosition.latitude)
            return new LatLngBounds(new LatLng(myPosition.latitude, otherPosition.longitude),
                    new LatLng(otherPosition.latitude, myPosition.longitude));

        if (myPosition.longitude < otherPosition.longitude && myPosition.latitude > otherPosition.latitude)
            return new LatLngBounds(new LatLng(otherPosition.latitude, myPosition.longitude),
                    new LatLng(myPosition.latitude, otherPosition.longitude));

        // Used when no earlier case matched, such as when my position lies southwest of the other.
        return new LatLngBounds(myPosition, otherPosition);
    }

}
