/*
 * A labelled measurement widget: it reads the unit system, input unit and label from XML
 * attributes, inflates its layout and caches the child views. Each accepted setValue compares the
 * new raw reading with the stored one to pick a trend arrow. It then stores the reading and has
 * updateData turn value minus offset into a number and unit pair, which the Longitude or Speed
 * helpers format and the two text views show. The offset methods pick a zero reference without
 * redrawing. Fixed mode makes setValue and setMetersPerMinuteValue ignore input and turns the text
 * red, and restart clears everything back to an empty reading.
 */
package com.galsavel.myflight.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galsavel.myflight.R;
import com.galsavel.myflight.Utils.Longitude;
import com.galsavel.myflight.Utils.Speed;

public class MeasureView extends ConstraintLayout {
    TextView tv_measure, tv_value, tv_unit, tv_offset;

    /**
     * Last accepted raw reading in the stored unit, which is meters per minute when inputUnit is
     * 4; the display and getValue subtract offset from it.
     */
    private int value = 0;
    /**
     * Zero reference subtracted before display; 0 means no reference and goes with a hidden
     * tv_offset.
     */
    private int offset = 0;
    /**
     * Formatted number at index 0 and unit label at index 1 from the last updateData; both are
     * null until the first update and again after restart, which isReadeable relies on.
     */
    private String[] data = new String[2];

    /**
     * While true, incoming readings are dropped, so the shown value and arrow stay frozen.
     */
    private boolean fixedValue = false;
    // 0: meters, 1: m/s, 2: km/h, 3: degrees, 4: meters per minute
    private int inputUnit;
    // 0: metric, otherwise imperial
    private int metricSystem;

    private String measure;

    private ImageView img_action;

    public MeasureView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Both integer attributes default to 0, meaning metric and meters; measure is null when
        // the attribute is absent. Recycling in finally returns the TypedArray even if a read
        // throws.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MeasureView, 0, 0);
        try{
            metricSystem = attributes.getInteger(R.styleable.MeasureView_metricSystem, 0);
            inputUnit = attributes.getInteger(R.styleable.MeasureView_inputUnits, 0);
            measure = attributes.getString(R.styleable.MeasureView_measure);
        }finally{
            attributes.recycle();
        }
        // Runs after the attributes are read because initComponents puts measure into the label.
        init(context);
    }

    private void init(Context context){
        // getLayoutId is called while the superclass constructor is still running, so an override
        // must not depend on subclass fields, which are not yet initialised.
        inflate(context, getLayoutId(), this);
        initComponents();
    }

    /**
     * Layout inflated by the constructor; subclasses return their own look with the same ids.
     */
    protected int getLayoutId(){
        return R.layout.measure_view_layout;
    }

    private void initComponents(){
        tv_measure = findViewById(R.id.tv_measure);
        tv_measure.setText(measure);
        tv_value = findViewById(R.id.tv_value);
        tv_unit = findViewById(R.id.tv_unit);
        tv_offset = findViewById(R.id.tv_offset);
        img_action = findViewById(R.id.img_action);
    }

    /**
     * Relative reading, e.g. value 350 with offset 100 gives 250.
     */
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
        // Joins number and unit with a space, or gives a single space before any reading.
        return isReadeable() ? this.data[0] + " " + this.data[1] : " ";
    }

    public String getMeasure(){
        return this.measure;
    }

    public void setMetricSystem(int metricSystem){
        this.metricSystem = metricSystem;
        // Reformats the current reading straight away in the new system.
        updateData();
    }

    public void setMeasure(String measure){
        this.tv_measure.setText(measure);
    }

    public void setValue(int value){
        if( fixedValue )
            return;

        // Unit 4 stores meters per minute, so incoming m/s is converted first, and the trend arrow
        // compares it against the previous stored value in the same unit before it is replaced.
        value = inputUnit == 4 ? Speed.MetersSecondtoMetersMinute(value) : value;
        // The arrow compares raw stored values, not offset-adjusted ones, e.g. 5 then 8 shows the
        // up arrow and 8 then 8 shows the equal arrow.
        if(this.value < value){
            img_action.setImageResource(R.drawable.ic_arrowup);
        } else if(this.value > value){
            img_action.setImageResource(R.drawable.ic_arrowdown);
        }else{
            img_action.setImageResource(R.drawable.ic_arrowequal);
        }
        this.value = value;
        updateData();
    }

    public int getOffset(){
        return offset;
    }

    /**
     * Sets the reference directly; the text keeps its old figure until the next setValue or
     * setMetricSystem.
     */
    public void applyOffset(int offsetMeasurement){
        this.offset = offsetMeasurement;
        if(this.offset == 0)
            tv_offset.setVisibility(View.INVISIBLE);
        else
            tv_offset.setVisibility(View.VISIBLE);
    }

    /**
     * Taking the current raw value as zero makes the next display read 0 if the reading has not
     * changed.
     */
    public void setOffset(boolean offset){
        if(offset){
            this.offset = this.value;
            tv_offset.setVisibility(View.VISIBLE);
        }else{
            this.offset = 0;
            tv_offset.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Because 0 means no offset, turning this on while value is 0 leaves offset at 0 with the
     * indicator visible, and the next call captures again instead of clearing.
     */
    public void switchOffsetMode(){
        if( this.offset == 0 ){
            this.offset = value;
            tv_offset.setVisibility(View.VISIBLE);
        }else {
            this.offset = 0;
            tv_offset.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Freezing paints the three texts red and resets the arrow to equal; unfreezing restores white
     * but leaves the arrow until the next reading.
     */
    public void setValueFixed(boolean fixed){
        this.fixedValue = fixed;
        if(this.fixedValue) {
            tv_measure.setTextColor(Color.parseColor("#F1463C"));
            tv_value.setTextColor(Color.parseColor("#F1463C"));
            tv_unit.setTextColor(Color.parseColor("#F1463C"));
            img_action.setImageResource(R.drawable.ic_arrowequal);
        }else{
            tv_measure.setTextColor(Color.parseColor("#FFFFFF"));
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
     * Returns to the freshly built state except for metricSystem, inputUnit and the label, which
     * are kept.
     */
    public void restart(){
        value = 0;
        offset = 0;
        tv_offset.setVisibility(View.INVISIBLE);
        data = new String[2];
        img_action.setImageResource(R.drawable.ic_arrowequal);
        tv_value.setText(" ");
        tv_unit.setText(" ");

        // Colours are reset only when frozen, so a colour set through setColor survives a restart
        // of an unfrozen view.
        if(fixedValue){
            tv_measure.setTextColor(Color.parseColor("#FFFFFF"));
            tv_value.setTextColor(Color.parseColor("#FFFFFF"));
            tv_unit.setTextColor(Color.parseColor("#FFFFFF"));
            fixedValue = false;
        }

    }

    public void setColor( int color ){
        tv_measure.setTextColor(color);
        tv_value.setTextColor(color);
        tv_unit.setTextColor(color);
    }

    /**
     * Picks the helper by system and input unit, e.g. metric, inputUnit 0, value 1200, offset 200
     * passes 1000 to Longitude.MeterstoDecimalUnits.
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
        // Checked after both system branches so degrees ignore the unit system, e.g. value 270 and
        // offset 90 give "180" and "deg".
        if(inputUnit == 3)
            data = new String[]{String.valueOf(this.value - this.offset), "deg"};

        // For an inputUnit outside 0 to 4 no branch runs and the previous data is shown again.
        tv_value.setText(this.data[0]);
        tv_unit.setText(this.data[1]);
    }

    /**
     * Takes meters per minute directly, skipping the m/s conversion and the inputUnit dispatch, so
     * it always formats as meters per minute.
     */
    public void setMetersPerMinuteValue(int metersPerMinute) {
        if( fixedValue )
            return;

        if(this.value < metersPerMinute){
            img_action.setImageResource(R.drawable.ic_arrowup);
        } else if(this.value > metersPerMinute ){
            img_action.setImageResource(R.drawable.ic_arrowdown);
        }else{
            img_action.setImageResource(R.drawable.ic_arrowequal);
        }
        this.value = metersPerMinute;
        data = metricSystem == 0 ?
                Speed.MetersMinutetoDecimalUnits(this.value - this.offset) :
                Speed.MetersMinutetoImperialUnits(this.value - this.offset);

        tv_value.setText(this.data[0]);
        tv_unit.setText(this.data[1]);
    }

}
