/*
 * Android InputFilter that keeps an edit only when the text it would leave parses as an integer
 * inside the inclusive range of its two bounds. The bounds may be given in either order.
 */
package com.galsavel.myflight.Utils;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterNumericRange implements InputFilter {

    private int max;
    private int min;

    /**
     * The int constructor is package-private; the String one parses its bounds and throws
     * NumberFormatException on non-numeric text.
     */
    InputFilterNumericRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterNumericRange(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Tests the text the edit would leave: the new characters spliced in place of
                // dstart..dend of the old text.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            // An empty return replaces the new characters with nothing, so input that gives an
            // out-of-range or non-numeric value is dropped.
            return "";
        }

    private boolean isInRange(int a, int b, int c) {
        // Sorts the bounds first: isInRange(10, 1, 5) and isInRange(1, 10, 5) are both true, and
        // both ends are inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
