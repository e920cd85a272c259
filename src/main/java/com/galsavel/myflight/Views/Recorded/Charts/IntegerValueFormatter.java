/*
 * Shows chart values as integers by truncating toward zero, so 2.9 shows as 2.
 */
package com.galsavel.myflight.Views.Recorded.Charts;

import com.github.mikephil.charting.utils.ValueFormatter;

public class IntegerValueFormatter implements ValueFormatter {
    @Override
    public String getFormattedValue(float value){
        return ""+(int)value;
    }
}
