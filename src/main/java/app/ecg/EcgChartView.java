/*
 * Wraps an EcgLineChart in an Android view. The dataset and renderer are read through the chart,
 * so the view holds no data of its own. Callers can merge points into the chart's first series or
 * empty every series. To zoom, a base size is recorded first; setZoomSize then scales that size,
 * sets the chart's line step to the same factor and repaints.
 */
package app.ecg;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.util.Log2;

import java.util.HashMap;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class EcgChartView extends GraphicalView {
    private static final String TAG = EcgChartView.class.getSimpleName();

    private LeadType chartItem;
    private EcgLineChart gridLineChart;

    private int width;
    private int height;

    private Map positionSizeMap = new HashMap<>();

    public EcgChartView(Context context, EcgLineChart mChart) {
        super(context, mChart);
        this.gridLineChart = mChart;
    }

    public EcgChartView(Context context, EcgLineChart mChart, LeadType chartItem) {
        super(context, mChart);
        this.gridLineChart = mChart;
        this.chartItem = chartItem;
    }

    /**
     * Only series 0 receives the points; keys already present are replaced, as with any Map
     * putAll.
     */
    public void addSeries(Map points) {
        getDataset().getSeriesAt(0).getXYMap().putAll(points);
    }

    /**
     * An exception while clearing is logged and swallowed, so series after the failing one stay
     * filled.
     */
    public void clearSeries() {
        int count = getDataset().getSeriesCount();
        if (count <= 0)
            return;

        try {
            for (int i = 0; i < count; i++) {
                getDataset().getSeriesAt(i).clear();
            }
        } catch (Exception e) {
            Log2.debug(TAG, "Exception occurs:" + e.getMessage());
        }
    }

    public LeadType getChartItem() {
        return chartItem;
    }

    public synchronized XYMultipleSeriesDataset getDataset() {
        return getGridLineChart().getDataset();
    }

    public EcgLineChart getGridLineChart() {
        return gridLineChart;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return getGridLineChart().getRenderer();
    }

    /**
     * Must run before setZoomSize, which multiplies these stored values; without it both stay 0
     * and any zoom sets a size of 0.
     */
    public void setDefaultWidthHeight(ViewGroup.LayoutParams lp) {
        this.width = lp.width;
        this.height = lp.height;
    }

    public void setZoomSize(int size) {
        this.gridLineChart.setLineStep(size);

        // The view's layout params must be RelativeLayout ones, or this cast throws. Example: a
        // base of 300 by 200 at size 2 gives 600 by 400.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.width = this.width*size;
        lp.height = this.height*size;
        setLayoutParams(lp);

        repaint();
    }
}
