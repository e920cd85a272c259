// Stand-in for the chart library's XAxis (MPAndroidChart 2.0 API): keeps the settings a LineChart is given.
package com.github.mikephil.charting.components;

public class XAxis {
    /**
     * The library offers more positions than this one.
     */
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position;
    private boolean drawGridLines = true;

    public void setPosition(XAxisPosition position) { this.position = position; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }

    public XAxisPosition getPosition() { return position; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
}
