// Stand-in for the chart library's YAxis (MPAndroidChart 2.0 API): keeps the settings a LineChart is given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis {
    private boolean enabled = true;
    private boolean startAtZero = true;
    /**
     * Starts at 0 here; the library leaves 10 percent by default.
     */
    private float spaceTop = 0;
    private boolean drawGridLines = true;
    private ValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setStartAtZero(boolean startAtZero) { this.startAtZero = startAtZero; }
    /** Room left above the highest value, in percent of the value range. */
    public void setSpaceTop(float percent) { this.spaceTop = percent; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }
    public void setValueFormatter(ValueFormatter formatter) { this.valueFormatter = formatter; }

    public boolean isEnabled() { return enabled; }
    public boolean isStartAtZeroEnabled() { return startAtZero; }
    public float getSpaceTop() { return spaceTop; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
}
