/*
 * Shows radio signal strength as the raw dBm number plus a progress bar stepped into levels, or a
 * message when there is no signal or no GPS fix. The fixing flag records whether a message is
 * showing. The first setValue after either message switches back to the number and bar. The view
 * starts in the no-signal state.
 */
package com.galsavel.myflight.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.galsavel.myflight.R;

public class SignalView extends LinearLayoutCompat {
    private ProgressBar prg_rssi;
    private LinearLayout ly_rssi_text;
    private TextView tv_value, tv_no_fix_signal;

    /**
     * Progress level from 0 to 99 derived from the last dBm reading, not the dBm value itself.
     */
    private int value = 0;
    /**
     * True while a no-signal or no-fix message replaces the number and bar.
     */
    private boolean fixing = true;

    public SignalView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.signal_view_layout, this);
        initComponents();
        enableNoSignal();
    }

    private void initComponents(){
        prg_rssi = findViewById(R.id.prg_rssi);
        ly_rssi_text = findViewById(R.id.ly_rssi_text);
        tv_value = findViewById(R.id.tv_value);
        tv_no_fix_signal = findViewById(R.id.tv_no_fix_signal);
    }

    public int getValue(){
        return this.value;
    }

    public boolean isFixingGps(){
        return this.fixing;
    }

    public void setValue(int value){
        if(fixing){
            // Any reading ends the message state, so no separate call is needed to show the bar.
            disableNoSignalOrFixGPS();
        }

        // Zero-padded to width three including the sign, e.g. -5 shows as "-05" and -75 as "-75".
        tv_value.setText(String.format("%03d", value));

        // Map RSSI (dBm) to a progress level
        if( value >= -60 )
            this.value = 99;
        else if( value < -60 && value >= -70)
            this.value = 80;
        else if( value < -70 && value >= -80)
            this.value = 60;
        else if( value < -80 && value >= -90)
            this.value = 40;
        else if (value < -90 && value >= -100)
            this.value = 20;
        else
            this.value = 0;

        // E.g. -75 falls in the -80 to -70 step and gives 60, -55 gives 99, and anything below
        // -100 gives 0.
        prg_rssi.setProgress(this.value);
    }

    /**
     * Same as enableNoSignal except for the message text; both clear the number and bar first.
     */
    public void enableNoFixGPS(){
        fixing = true;
        restart();
        ly_rssi_text.setVisibility(View.GONE);
        prg_rssi.setVisibility(View.GONE);
        tv_no_fix_signal.setText(R.string.tv_no_fix_gps);
        tv_no_fix_signal.setVisibility(View.VISIBLE);
    }

    public void enableNoSignal(){
        fixing = true;
        restart();
        ly_rssi_text.setVisibility(View.GONE);
        prg_rssi.setVisibility(View.GONE);
        tv_no_fix_signal.setText(R.string.tv_no_signal);
        tv_no_fix_signal.setVisibility(View.VISIBLE);
    }

    public void disableNoSignalOrFixGPS(){
        ly_rssi_text.setVisibility(View.VISIBLE);
        prg_rssi.setVisibility(View.VISIBLE);
        tv_no_fix_signal.setVisibility(View.GONE);
        fixing = false;
    }

    /**
     * Resets only the number and bar, leaving fixing and visibility unchanged.
     */
    public void restart() {
        tv_value.setText("- - -");
        prg_rssi.setProgress(0);
    }
}
