/*
 * Shows a percentage reading as a progress bar with its rounded text, and builds a formatted info
 * string from the text shown. restart returns both to the empty state.
 */
package com.galsavel.myflight.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.galsavel.myflight.R;

/**
 * Transmitter battery as a percentage bar plus its text.
 */
public class BatteryView extends LinearLayoutCompat {
    private ProgressBar prg_battery;
    private TextView tv_battery;

    public BatteryView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.battery_view_layout, this);
        prg_battery = findViewById(R.id.prg_battery);
        tv_battery = findViewById(R.id.tv_battery);
        // Empty until a reading arrives.
        restart();
    }

    public void setValue(float percentage){
        // Text and bar are rounded alike, so 87.5 shows "88%" and progress 88.
        tv_battery.setText(Math.round(percentage) + "%");
        prg_battery.setProgress(Math.round(percentage));
    }

    public void restart(){
        tv_battery.setText("- - -");
        prg_battery.setProgress(0);
    }

    /**
     * Text for a toast, e.g. "TX battery: 87%".
     */
    public String getBatteryInfo(){
        // Reads back the text view, so after restart the string carries "- - -" in place of a
        // number.
        return String.format(getContext().getString(R.string.battery_view_info), tv_battery.getText());
    }
}
