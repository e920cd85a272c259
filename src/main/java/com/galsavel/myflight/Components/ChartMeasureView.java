package com.galsavel.myflight.Components;

import android.content.Context;
import android.util.AttributeSet;

import com.galsavel.myflight.R;

/**
 * MeasureView for the peak values under the charts. Its layout hides the trend arrow and the
 * offset mark, which mean nothing for a finished session.
 */
public class ChartMeasureView extends MeasureView {

    public ChartMeasureView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected int getLayoutId(){
        // Only the layout differs from MeasureView.
        return R.layout.chart_measure_view_layout;
    }
}
