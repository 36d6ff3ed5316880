/*
 * Draws an ECG trace with achartengine's LineChart, then adds a grid and text labels of its own.
 * In each grid pass the base class draws first, then one line is stroked per axis label: every
 * fifth in the axes color at width 1.5, the rest in grid color. After a frame draws without error,
 * draw paints the lead label and, for the lead types accepted by showsLeadLabel, a pair of marks
 * at the right edge. Line height and line step, set from outside, space the labels vertically.
 */
package app.ecg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.util.AppUtils;
import app.util.Log2;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class EcgLineChart extends LineChart {
    private static final String TAG = EcgLineChart.class.getSimpleName();

    private String label = "";
    private List<String> labels = new ArrayList<>();
    private int lineStep = 1;
    private int lineHeight = 0;
    private float labelY = 0f;
    private boolean redrawing;

    private LeadType leadType;

    private float density;

    /**
     * Scales a dp count by the density given to the constructor, through AppUtils.multiply.
     */
    private float scaleDp(int dp) {
        return AppUtils.multiply(dp, density);
    }

    /**
     * True only for the listed limb leads, V1 to V3 and the FULL_ limb leads; null or any other
     * LeadType gives false, which skips the marks in draw.
     */
    private boolean showsLeadLabel() {
        //@formatter:off
        if (leadType == null)
            return false;

        switch (leadType) {
            case I:
            case II:
            case III:
            case aVF:
            case aVL:
            case aVR:

            case V1:
            case V2:
            case V3:

            case FULL_I:
            case FULL_II:
            case FULL_III:
            case FULL_aVF:
            case FULL_aVL:
            case FULL_aVR:
                return true;
        }

        return false;
        //@formatter:on
    }

    /**
     * With no lead type the label list stays empty, so draw adds no text over the chart.
     */
    public EcgLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float density) {
        super(dataset, renderer);
        this.density = density;
    }

    /**
     * item must be non-null; a null label leaves the list empty, so at most one label is ever
     * drawn.
     */
    public EcgLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, LeadType item, float density) {
        super(dataset, renderer);

        label = item.getLabel();
        leadType = item;

        if (label != null && labels != null)
            labels.add(label);

        this.density = density;
    }

    /**
     * labelY is where the first mark goes in draw: one fifth of the height, so 100 px gives 20.
     */
    public void setLineHeight(int height) {
        lineHeight = height;
        labelY = height * 0.2f;
    }

    /**
     * Multiplies lineHeight when draw moves down between labels; EcgChartView.setZoomSize passes
     * its zoom factor here.
     */
    public void setLineStep(int step) {
        lineStep = step;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        // Labels are drawn only after the base chart has drawn without error; a successful retry
        // draws them from the nested call.
        try {
            super.draw(canvas, x, y, width, height, paint);
        } catch (ConcurrentModificationException e) {
            Log2.debug(TAG, "chart.draw concurrent exception:" + e.getMessage());
            e.printStackTrace();

            // Draws once more after a concurrent change to the data; a change during that retry
            // leaves this frame to the next repaint.
            if (!redrawing) {
                redrawing = true;
                draw(canvas, x, y, width, height, paint);
                redrawing = false;
            }

            return;
        } catch (Exception e) {
            Log2.debug(TAG, "chart.draw exception:" + e.getMessage());
            e.printStackTrace();
            return;
        }

        // The paint is shared with the base class, so its color and text size are saved here and
        // restored at the end; linear-text mode set below is not reset.
        int oldColor = paint.getColor();
        float oldTextSize = paint.getTextSize();

        // Labels start 17 dp from the left and 21 dp from the top, so their position follows
        // screen density.
        float startY = scaleDp(21);
        float startX = scaleDp(17);
        paint.setColor(Color.DKGRAY);

        paint.setTextSize(scaleDp(12));
        for (String label : labels) {
            // Integer division shifts longer labels right in steps of 15 unscaled pixels: a
            // 3-character label adds 0, one of 4 to 7 characters adds 15.
            canvas.drawText(label, startX + (label.length() / 4) * 15, startY, paint);

            // Each further label sits one line height times the zoom step lower; height 100 at
            // step 2 moves 200.
            startY += (lineHeight * lineStep);

            // The marks switch the paint to 20 dp linear text and are drawn once per label, which
            // with this list is at most once per frame.
            if (showsLeadLabel()) {
                paint.setTextSize(scaleDp(20));
                paint.setLinearText(true);

                // Both marks sit at x = width, 15 dp apart vertically, starting at labelY.
                canvas.drawText("I", width, labelY, paint);
                canvas.drawText("I", width, this.labelY + scaleDp(15), paint);
            }
        }

        paint.setColor(oldColor);
        paint.setTextSize(oldTextSize);
    }

    @Override
    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels, Canvas canvas, Paint paint, int left, int top, int bottom, double xPixelsPerUnit, double minX,
            double maxX) {
        // The base class draws first, so the label appended below only affects the grid lines
        // drawn here. xLabels must hold at least one value.
        super.drawXLabels(xLabels, xTextLabels, canvas, paint, left, top, bottom, xPixelsPerUnit, minX, maxX);

        // Appends one extra label 0.2 past the last so a grid line is drawn there too, as long as
        // it stays within maxX.
        final double gridXLabelInc = 0.2;
        final double nextLabelX = xLabels.get(xLabels.size() - 1) + gridXLabelInc;
        if (nextLabelX <= maxX)
            xLabels.add(nextLabelX);

        int length = xLabels.size();
        // Vertical lines are drawn only when the renderer shows the Y grid; positions are still
        // computed otherwise.
        boolean showLabels = mRenderer.isShowGridY();
        if (showLabels) {
            mGridPaint.setStyle(Paint.Style.STROKE);
            mGridPaint.setColor(mRenderer.getGridColor(0));
            mGridPaint.setStrokeWidth(mRenderer.getGridLineWidth());
        }
        final int gb = 5; // 大格是小格大学倍数
        double curLabel;
        int counter = 0;
        float curPos;
        for (int i = 0; i < length; i++) {
            curLabel = xLabels.get(i);
            // Maps the label value to pixels from the left edge: left 10, 100 px per unit, label
            // 0.4 and minX 0 give 50.
            float xLabel = (float) (left + xPixelsPerUnit * (curLabel - minX));

            if (showLabels) {
                mGridPaint.setColor(mRenderer.getGridColor(0));
                // When minX is a multiple of 5 the heavy lines fall on indices 0, 5, 10; otherwise
                // the index is offset by 3, so they fall on 2, 7, 12.
                counter = minX % 5.0 == 0.0 ? i : i + 3;

                if (counter % gb == 0) {
                    mGridPaint.setColor(mRenderer.getAxesColor());
                    mGridPaint.setStrokeWidth(1.5f);
                }

                curPos = xLabel;

                // 画垂直线
                canvas.drawLine(curPos, bottom, curPos, top, mGridPaint);

                // Color and width are reset after every line so a heavy line never carries over to
                // the next.
                mGridPaint.setColor(mRenderer.getGridColor(0));
                mGridPaint.setStrokeWidth(mRenderer.getGridLineWidth());
            }
        }
    }

    @Override
    protected void drawYLabels(Map<Integer, List<Double>> yLabels, Canvas canvas, Paint paint, int maxScaleNumber, int left, int right, int bottom, double[] yPixelsPerUnit, double[] minY) {
        // Base labels come first. Then each scale gets one horizontal grid line per y label, with
        // every fifth label (index 0, 5, 10) heavy. yLabels must hold an entry for every scale
        // below maxScaleNumber.
        super.drawYLabels(yLabels, canvas, paint, maxScaleNumber, left, right, bottom, yPixelsPerUnit, minY);

        int i = 0;
        boolean showLabels = mRenderer.isShowGridX();
        if (showLabels) {
            mGridPaint.setStyle(Paint.Style.STROKE);
            mGridPaint.setColor(mRenderer.getGridColor(0));
            mGridPaint.setStrokeWidth(mRenderer.getGridLineWidth());
        }

        float curPos;
        for (i = 0; i < maxScaleNumber; i++) {
            paint.setTextAlign(mRenderer.getYLabelsAlign(i));
            List<Double> yLabel = yLabels.get(i);
            int length = yLabel.size();
            int counter = 0;
            for (int j = 0; j < length; j++) {
                double label = yLabel.get(j);

                // Pixel y grows downwards, so higher values sit further above bottom.
                float cords = (float) (bottom - yPixelsPerUnit[i] * (label - minY[i]));
                if (showLabels) {
                    mGridPaint.setColor(mRenderer.getGridColor(i));

                    counter = j;
                    if (counter % 5 == 0) {
                        mGridPaint.setColor(mRenderer.getAxesColor());
                        mGridPaint.setStrokeWidth(1.5f);
                    }

                    curPos = cords;
                    // 画水平线
                    canvas.drawLine(left, curPos, right, curPos, mGridPaint);

                    mGridPaint.setColor(mRenderer.getGridColor(0));
                    mGridPaint.setStrokeWidth(mRenderer.getGridLineWidth());
                }
            }
        }
    }
}
