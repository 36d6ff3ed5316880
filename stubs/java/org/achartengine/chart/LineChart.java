// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws each series of the dataset as a line, over a grid at the x and y label positions, with
 * optional labels and axes. Subclasses can extend drawXLabels and drawYLabels (for example to draw
 * their own grid with mGridPaint).
 */
public class LineChart {
    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    protected Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** Draws the chart into the rectangle x, y, width, height of the canvas, less the margins. */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] margins = mRenderer.getMargins();
        int left = x + margins[1];
        int top = y + margins[0];
        int right = x + width - margins[3];
        int bottom = y + height - margins[2];
        double minX = mRenderer.getXAxisMin();
        double maxX = mRenderer.getXAxisMax();
        double minY = mRenderer.getYAxisMin();
        double maxY = mRenderer.getYAxisMax();
        if (right <= left || bottom <= top || maxX <= minX || maxY <= minY) {
            return;
        }
        double xPixelsPerUnit = (right - left) / (maxX - minX);
        double[] yPixelsPerUnit = {(bottom - top) / (maxY - minY)};

        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(mRenderer.getGridColor(0));
        mGridPaint.setStrokeWidth(mRenderer.getGridLineWidth());
        drawXLabels(getLabels(minX, maxX, mRenderer.getXLabels()), new Double[0], canvas, paint, left, top, bottom, xPixelsPerUnit, minX, maxX);
        Map<Integer, List<Double>> yLabels = new HashMap<>();
        yLabels.put(0, getLabels(minY, maxY, mRenderer.getYLabels()));
        drawYLabels(yLabels, canvas, paint, 1, left, right, bottom, yPixelsPerUnit, new double[]{minY});

        if (mRenderer.isShowAxes()) {
            paint.setColor(mRenderer.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            drawSeries(canvas, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i), left, bottom, xPixelsPerUnit, yPixelsPerUnit[0], minX, minY);
        }
        canvas.restore();
    }

    private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer renderer, int left, int bottom, double xPixelsPerUnit, double yPixelsPerUnit, double minX, double minY) {
        Map<Double, Double> points = series.getXYMap();
        Path path = new Path();
        // Writers may add points from another thread; the map is locked only while it is read.
        synchronized (points) {
            boolean first = true;
            for (Map.Entry<Double, Double> point : points.entrySet()) {
                float px = (float) (left + xPixelsPerUnit * (point.getKey() - minX));
                float py = (float) (bottom - yPixelsPerUnit * (point.getValue() - minY));
                if (first) {
                    path.moveTo(px, py);
                    first = false;
                } else {
                    path.lineTo(px, py);
                }
            }
        }
        linePaint.setColor(renderer.getColor());
        linePaint.setStrokeWidth(renderer.getLineWidth());
        canvas.drawPath(path, linePaint);
    }

    /**
     * Labels at a round step (1, 2 or 5 times a power of ten) close to (max - min) / count, from
     * the first multiple of the step at or above min up to max. For example 12.5 to 25 with 63
     * labels gives 12.6, 12.8, ... 25.0.
     */
    private static List<Double> getLabels(double min, double max, int count) {
        List<Double> labels = new ArrayList<>();
        if (count <= 0) {
            return labels;
        }
        double rawStep = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double step = 10 * magnitude;
        for (double factor : new double[]{1, 2, 5}) {
            if (factor * magnitude >= rawStep * (1 - 1e-9)) {
                step = factor * magnitude;
                break;
            }
        }
        for (long k = (long) Math.ceil(min / step - 1e-9); k * step <= max + 1e-9; k++) {
            labels.add(Math.round(k * step * 1e9) / 1e9);
        }
        return labels;
    }

    private static String formatLabel(double label) {
        return label == Math.rint(label) ? String.valueOf((long) label) : String.valueOf(label);
    }

    /**
     * Draws a vertical grid line and, if labels are shown, the label text at each x label. Custom
     * text labels (xTextLabels) are not supported by this stand-in.
     */
    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels, Canvas canvas, Paint paint, int left, int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
        paint.setColor(mRenderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (double label : xLabels) {
            float xPos = (float) (left + xPixelsPerUnit * (label - minX));
            if (mRenderer.isShowGridY()) {
                canvas.drawLine(xPos, bottom, xPos, top, mGridPaint);
            }
            if (mRenderer.isShowLabels()) {
                canvas.drawText(formatLabel(label), xPos, bottom - 2, paint);
            }
        }
    }

    /**
     * Draws a horizontal grid line and, if labels are shown, the label text at each y label of
     * every scale below maxScaleNumber.
     */
    protected void drawYLabels(Map<Integer, List<Double>> yLabels, Canvas canvas, Paint paint, int maxScaleNumber, int left, int right, int bottom, double[] yPixelsPerUnit, double[] minY) {
        paint.setColor(mRenderer.getLabelsColor());
        for (int i = 0; i < maxScaleNumber; i++) {
            paint.setTextAlign(mRenderer.getYLabelsAlign(i));
            for (double label : yLabels.get(i)) {
                float yPos = (float) (bottom - yPixelsPerUnit[i] * (label - minY[i]));
                if (mRenderer.isShowGridX()) {
                    canvas.drawLine(left, yPos, right, yPos, mGridPaint);
                }
                if (mRenderer.isShowLabels()) {
                    canvas.drawText(formatLabel(label), left + 2, yPos - 2, paint);
                }
            }
        }
    }
}
