// Stand-in for the chart library's LineDataSet (MPAndroidChart 2.0 API): one series of entries with its label and colour.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private String label;
    /**
     * Starts grey in this stub, while the library's data sets start with a single light blue
     * colour.
     */
    private int color = Color.GRAY;
    private boolean drawCircles = true;
    private boolean drawValues = true;

    public LineDataSet(List<Entry> yVals, String label) {
        this.entries = yVals;
        this.label = label;
    }

    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }
    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }
    public void setColor(int color) { this.color = color; }
    public void setLabel(String label) { this.label = label; }

    public List<Entry> getEntries() { return entries; }
    public String getLabel() { return label; }
    public int getColor() { return color; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public boolean isDrawValuesEnabled() { return drawValues; }
}
