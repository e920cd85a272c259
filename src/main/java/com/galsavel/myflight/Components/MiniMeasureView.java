/*
 * A compact measurement widget with only value and unit text, driven by the same attributes as
 * MeasureView but with no label, trend arrow or offset indicator. setValue stores the raw reading,
 * converting it when the input unit is 4, and updateData formats value minus offset through the
 * Longitude or Speed helpers into the two text views. Offset and unit system changes only alter
 * fields and show up at the next setValue. Fixed mode drops input and turns the text red, and
 * restart clears the reading.
 */
package com.galsavel.myflight.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galsavel.myflight.R;
import com.galsavel.myflight.Utils.Longitude;
import com.galsavel.myflight.Utils.Speed;

public class MiniMeasureView extends ConstraintLayout {
    TextView tv_value, tv_unit;

    /**
     * Raw reading in the stored unit; the display and getValue subtract offset from it.
     */
    private int value = 0;
    private int offset = 0;
    /**
     * Number and unit from the last updateData; both are null before the first reading and after
     * restart, which isReadeable checks.
     */
    private String[] data = new String[2];
    private boolean fixedValue = false;

    // 0: meters, 1: m/s, 2: km/h, 3: degrees, 4: meters per minute
    private int inputUnit;
    // 0: metric, otherwise imperial
    private int metricSystem;
    /**
     * Kept only for getMeasure, since this layout has no label view.
     */
    private String measure;

    public MiniMeasureView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Reuses MeasureView's styleable, so both widgets take the same XML attributes.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MeasureView, 0, 0);
        try{
            metricSystem = attributes.getInteger(R.styleable.MeasureView_metricSystem, 0);
            inputUnit = attributes.getInteger(R.styleable.MeasureView_inputUnits, 0);
            measure = attributes.getString(R.styleable.MeasureView_measure);
        }finally{
            attributes.recycle();
        }
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.mini_measure_view_layout, this);
        initComponents();
    }

    private void initComponents(){
        tv_value = findViewById(R.id.tv_value);
        tv_unit = findViewById(R.id.tv_unit);
    }

    public int getValue() {
        return this.value - this.offset;
    }

    public String getStringValue(){
        return this.data[0];
    }

    public String getStringUnit(){
        return this.data[1];
    }

    public boolean isReadeable(){
        return this.data[0] != null;
    }

    public String getReadeable(){
        return isReadeable() ? this.data[0] + " " + this.data[1] : " ";
    }

    public String getMeasure(){
        return this.measure;
    }

    public void setMetricSystem(int metricSystem){
        // Does not redraw; the new system applies from the next setValue.
        this.metricSystem = metricSystem;
    }

    public void setValue(int value){
        if( fixedValue )
            return;

        // Unit 4 stores meters per minute, so incoming m/s is converted before being stored and
        // formatted.
        this.value = inputUnit == 4 ? Speed.MetersSecondtoMetersMinute(value) : value;
        updateData();
    }

    public int getOffset(){
        return offset;
    }

    public void applyOffset(int offsetMeasurement){
        // Sets the reference without redrawing; the next setValue shows value minus this amount.
        this.offset = offsetMeasurement;
    }

    public void setOffset(boolean offset){
        // Turning the offset on takes the current raw value as zero, so an unchanged next reading
        // displays 0.
        if(offset)
            this.offset = this.value;
        else
            this.offset = 0;
    }

    /**
     * Red marks a frozen reading that setValue will not change, and white marks a live one.
     */
    public void setValueFixed(boolean fixed){
        this.fixedValue = fixed;
        if(this.fixedValue) {
            tv_value.setTextColor(Color.parseColor("#F1463C"));
            tv_unit.setTextColor(Color.parseColor("#F1463C"));
        }else{
            tv_value.setTextColor(Color.parseColor("#FFFFFF"));
            tv_unit.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    public void switchFixedValue(){
        setValueFixed(!this.fixedValue);
    }

    public boolean isValueFixed(){
        return this.fixedValue;
    }

    /**
     * Keeps metricSystem, inputUnit and measure, and colours are reset only if the view was
     * frozen.
     */
    public void restart(){
        value = 0;
        offset = 0;
        data = new String[2];
        tv_value.setText(" ");
        tv_unit.setText(" ");

        if(fixedValue){
            tv_value.setTextColor(Color.parseColor("#FFFFFF"));
            tv_unit.setTextColor(Color.parseColor("#FFFFFF"));
            fixedValue = false;
        }

    }

    public void setColor( int color ){
        tv_value.setTextColor(color);
        tv_unit.setTextColor(color);
    }

    /**
     * Picks the formatter by system and input unit, e.g. imperial, inputUnit 2, value 90, offset 0
     * passes 90 to Speed.KilometersHourtoImperialUnits.
     */
    private void updateData(){
        if(metricSystem == 0) {
            if (inputUnit == 0) {
                data = Longitude.MeterstoDecimalUnits(this.value - this.offset);
            }
            if (inputUnit == 1) {
                data = Speed.MetersSecondtoDecimalUnits(this.value - this.offset);
            }
            if (inputUnit == 2) {
                data = Speed.KilometersHourtoDecimalUnits(this.value - this.offset);
            }
            if (inputUnit == 4) {
                data = Speed.MetersMinutetoDecimalUnits(this.value - this.offset);
            }
        }else{
            if(inputUnit == 0) {
                data = Longitude.MeterstoImperialUnits(this.value - this.offset);
            }
            if(inputUnit == 1) {
                data = Speed.MetersSecondtoImperialUnits(this.value - this.offset);
            }
            if(inputUnit == 2) {
                data = Speed.KilometersHourtoImperialUnits(this.value - this.offset);
            }
            if(inputUnit == 4) {
                data = Speed.MetersMinutetoImperialUnits(this.value - this.offset);
            }
        }
        // Applied after both system branches, so degrees are shown raw whatever the system, e.g.
        // 45 with offset 0 gives "45" and "deg".
        if(inputUnit == 3)
            data = new String[]{String.valueOf(this.value - this.offset), "deg"};

        // When inputUnit is outside 0 to 4, data is left unchanged and the earlier text is shown
        // again.
        tv_value.setText(this.data[0]);
        tv_unit.setText(this.data[1]);
    }

    public void setMetersPerMinuteValue(int metersPerMinute) {
        if( fixedValue )
            return;

        updateData();
    }

}
