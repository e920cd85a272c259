package com.galsavel.myflight.Components;

import android.content.Context;
import android.util.AttributeSet;

import com.galsavel.myflight.R;

/**
 * Big-font MeasureView for the collapsed Live panel: the same readings, units, offset and freeze,
 * drawn with a larger layout.
 */
public class MaxiMeasureView extends MeasureView {

    public MaxiMeasureView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected int getLayoutId(){
        // Only the layout differs from MeasureView.
        return R.layout.maxi_measure_view_layout;
    }
}
