// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Axis ranges, label counts, grid, axes and margins of one chart, plus one renderer per series.
 * Zoom, pan, legend and custom text labels are not supported by this stand-in; the app turns them
 * all off.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private double xMin;
    private double xMax = 1;
    private double yMin;
    private double yMax = 1;
    private int xLabels = 5;
    private int yLabels = 5;
    private boolean showAxes = true;
    private boolean showLabels = true;
    private boolean showGrid;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private float gridLineWidth = 1f;
    /** top, left, bottom, right in pixels */
    private int[] margins = {20, 30, 10, 20};

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public double getXAxisMin() {
        return xMin;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public void setYAxisMin(double min) {
        yMin = min;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public double getYAxisMax() {
        return yMax;
    }

    /** Approximate number of x labels (and vertical grid lines). */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    /** Horizontal grid lines (parallel to the x axis). */
    public boolean isShowGridX() {
        return showGrid;
    }

    /** Vertical grid lines (parallel to the y axis). */
    public boolean isShowGridY() {
        return showGrid;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    /** One grid colour serves every scale. */
    public int getGridColor(int scale) {
        return gridColor;
    }

    public void setGridLineWidth(float width) {
        gridLineWidth = width;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    /** Y labels are drawn just inside the left edge. */
    public Paint.Align getYLabelsAlign(int scale) {
        return Paint.Align.LEFT;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    /** Zooming is not supported here. */
    public void setZoomEnabled(boolean x, boolean y) {
    }

    /** Panning is not supported here. */
    public void setPanEnabled(boolean x, boolean y) {
    }

    /** Legends are not drawn here. */
    public void setShowLegend(boolean show) {
    }

    /** Zoom scale; zooming is not supported here. */
    public void setScale(float scale) {
    }

    /** Custom text labels are not supported here, so they have no grid. */
    public void setShowCustomTextGrid(boolean show) {
    }
}
