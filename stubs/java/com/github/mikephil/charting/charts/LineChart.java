// Stand-in for the chart library's LineChart (MPAndroidChart 2.0 API). A plain View: it keeps the data and
// settings it is given and draws each data set as a plain line against the left axis range, nothing more.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "";
    private boolean pinchZoom, dragEnabled = true, scaleEnabled = true, drawGridBackground = true, highlightPerDrag = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    public void setData(LineData data) { this.data = data; }
    public LineData getData() { return data; }
    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }
    /**
     * These switches are only stored and have no effect here, because this view handles no touches
     * and draws no grid background; in MPAndroidChart they turn on pinch zoom, dragging, scaling,
     * highlighting while dragging and the grid background.
     */
    public void setPinchZoom(boolean enabled) { this.pinchZoom = enabled; }
    public boolean isPinchZoomEnabled() { return pinchZoom; }
    public void setDragEnabled(boolean enabled) { this.dragEnabled = enabled; }
    public boolean isDragEnabled() { return dragEnabled; }
    public void setScaleEnabled(boolean enabled) { this.scaleEnabled = enabled; }
    public boolean isScaleEnabled() { return scaleEnabled; }
    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }
    public boolean isDrawGridBackgroundEnabled() { return drawGridBackground; }
    public void setHighlightPerDragEnabled(boolean enabled) { this.highlightPerDrag = enabled; }
    public boolean isHighlightPerDragEnabled() { return highlightPerDrag; }

    /** No animation here: the final chart is drawn at once. */
    public void animateX(int durationMillis) { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        int count = data.getXVals() == null ? 0 : data.getXVals().size();
        for (LineDataSet set : data.getDataSets()) {
            if (set == null || set.getEntries() == null) continue;
            for (Entry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        if (min > max) return;
        if (axisLeft.isStartAtZeroEnabled()) { min = Math.min(min, 0); max = Math.max(max, 0); }
        max += (max - min) * axisLeft.getSpaceTop() / 100f;
        float range = max > min ? max - min : 1, w = getWidth(), h = getHeight();
        // Points span the whole width and height of the view with no room for axis labels, unlike
        // the library, which draws inside content offsets.
        float step = count > 1 ? w / (count - 1) : 0;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        for (LineDataSet set : data.getDataSets()) {
            if (set == null || set.getEntries() == null || set.getEntries().isEmpty()) continue;
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float x = e.getXIndex() * step, y = h - (e.getVal() - min) / range * h;
                if (first) path.moveTo(x, y); else path.lineTo(x, y);
                first = false;
            }
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
        }
    }
}
