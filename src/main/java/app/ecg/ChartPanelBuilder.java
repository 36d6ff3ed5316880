/*
 * Builds ECG chart panels and adds them to a caller's RelativeLayout: each panel pairs an
 * AChartEngine dataset and renderer of equal series count inside EcgLineChart and EcgChartView,
 * with a view id and RelativeLayout rules anchored on other panels' ids. addLeadPanels places a
 * twelve-lead grid over a long strip, or a single lead between edge panels. addFullLeadPanels
 * places twelve full leads in two columns, an optional square-wave panel, a six-series panel and a
 * bottom strip. One x unit is a tenth of a unit height and 50 y units span one unit height.
 * fullLayout and layoutWidth carry state between the build steps.
 */
package app.ecg;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.RelativeLayout;

import com.brilerio.qtecg.delegate.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartPanelBuilder {

    /**
     * Source of resources and of the AppUtils unit heights and display density that every panel is
     * sized from.
     */
    private Context context;
    /**
     * Lead of the long strip or single row; other views anchor to its view id, e.g. III, aVF, V3
     * and V6 sit ABOVE it and the bottom edge panel sits BELOW it.
     */
    private LeadType leadMode = LeadType.FULL_II;// 主导
    /**
     * Set from showFullLayout at the start of addLeadPanels; createSingleRowPanels and the default
     * branches of both params builders read it, so it must be set before they run.
     */
    private boolean fullLayout = false;
    // 布局中剩余的可用宽度
    int layoutWidth = 0;

    /**
     * Only keeps the context; nothing is built until addLeadPanels or addFullLeadPanels is called.
     */
    public ChartPanelBuilder(Context context) {
        this.context = context;
        context.getResources().getBoolean(R.bool.large_layout);
    }


    /**
     * Throws IllegalArgumentException if either argument is null or the dataset's series count
     * differs from the renderer's series-renderer count; callers pass the same count to
     * createDataset and createRenderer, so a mismatch means those two numbers diverged.
     */
    private static void checkSeriesMatch(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
    }

    /**
     * x runs xMin..xMax with xLabel divisions and y runs yMin..yMax with yLabel divisions; labels,
     * axes and legend are hidden, leaving only the grid, and zoom, pan and margins are off so the
     * chart keeps a fixed scale filling the view.
     */
    private XYMultipleSeriesRenderer createRenderer(double xMax, double xMin, int xLabel, double yMax, double yMin, int yLabel, int seriesCount) {

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setShowAxes(false);
        renderer.setShowLabels(false);
        renderer.setShowGrid(true);
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);

        renderer.setXAxisMax(xMax);
        renderer.setXAxisMin(xMin);
        renderer.setXLabels(xLabel);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setYLabels(yLabel);

        renderer.setShowLegend(false);

        // API 29 exactly, API 30 and up, and older versions each take a different grid colour
        // resource.
        if (Build.VERSION.SDK_INT==29) {
            renderer.setGridColor(context.getResources().getColor(R.color.softPinkQ));//背景网格颜色
        } else if (Build.VERSION.SDK_INT>29) {
            renderer.setGridColor(context.getResources().getColor(R.color.softPink11));//android11背景网格颜色
        } else {
            renderer.setGridColor(context.getResources().getColor(R.color.softPink));//背景网格颜色
        }

        renderer.setGridLineWidth(.2f);
        renderer.setScale(.1f);
        renderer.setShowCustomTextGrid(true);

        renderer.setMargins(new int[]{0, 0, 0, 0});

        // Adds one line renderer per series so the count matches createDataset(seriesCount) and
        // checkSeriesMatch passes.
        for (int i = 0; i < seriesCount; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(context.getResources().getColor(R.color.greyishBrown));
            r.setFillPoints(true);
            r.setLineWidth(2f);
            renderer.addSeriesRenderer(r);
        }
        renderer.setAxesColor(context.getResources().getColor(R.color.darkSoftPink));//坐标轴颜色    X轴的虚线颜色
        renderer.setLabelsColor(Color.LTGRAY);

        return renderer;
    }

    /**
     * Rounds a pixel width up to whole grid cells, a cell being height / 10 px; height must be
     * positive. Example: width 356 and height 130 give cell 13, 356 / 13 = 27.38, ceil 28 units,
     * so the result holds 28, 28, 140 and a width of 28 × 13 = 364 px.
     */
    private ChartLayoutSize computeLayoutSize(int width, int height) {
        Float number = width * 1.0f;
        Float oneUnitWidth = height * 1.0f / 10;

        Float divide = number / oneUnitWidth;
        int unitCount = (int) Math.ceil(divide.floatValue());

        Float floatSize = unitCount * oneUnitWidth;

        // Five grid divisions per unit, the same ratio toXLabels uses.
        int oneSecondUnitCount = 5;

        return new ChartLayoutSize(unitCount, unitCount, oneSecondUnitCount * unitCount, floatSize.intValue());
    }

    /**
     * 创建含指定数量空序列的数据集
     */
    private XYMultipleSeriesDataset createDataset(int seriesCount) {
        // Each series starts empty with a blank title; only the square-wave builders add points
        // here, the other panels return with empty series.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        for (int i = 0; i < seriesCount; i++) {
            XYSeries series = new XYSeries("");
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * Five x grid divisions per x unit, e.g. 8 units give 40.
     */
    private int toXLabels(int cnt) {
        return cnt * 5;
    }

    /**
     * Single-series panel with the fixed 0..50 y range of createStaticRenderer; the lead decides
     * its view id, createFullLeadParams its size and anchors, and showBackgroud only matters in
     * that method's default branch.
     */
    private EcgChartView createFullLeadPanel(double xMax, double xMin, int xLabel, LeadType leadType, boolean showBackgroud) {

        XYMultipleSeriesDataset dataset = createDataset(1);
        XYMultipleSeriesRenderer renderer = createStaticRenderer(xMax, xMin, xLabel);

        checkSeriesMatch(dataset, renderer);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, leadType, AppUtils.getDisplayDensity(context));
        lineChart.setLineHeight(AppUtils.getOneUnitHeight(context));

        EcgChartView chartView = new EcgChartView(context, lineChart, leadType);

        chartView.setId(leadType.getViewId());
        chartView.setLayoutParams(createFullLeadParams(leadType, showBackgroud));

        return chartView;
    }

    /**
     * Full-lead cells use 65 percent of the unit height: unit 200 px gives height 130 and width 8
     * × 130 / 2 = 520, which is the 40 x units createFullLeadPanels gives them at 13 px each.
     */
    private RelativeLayout.LayoutParams createFullLeadParams(LeadType leadType, boolean showBackgroud) {

        int oneUnitHeight = AppUtils.getOneUnitHeight(context) * 65 / 100;

        int width = 8 * oneUnitHeight / 2;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, oneUnitHeight);

        leadMode.getViewId();
        switch (leadType) {
            // FULL_I tops the first column right of the square-wave panel and subtracts its width
            // from layoutWidth; FULL_II to FULL_aVF each chain BELOW the previous one.
            case FULL_I:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);
                layoutWidth -= width;
                break;
            case FULL_II:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_I_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);
                break;
            case FULL_III:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_II_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);
                break;
            case FULL_aVR:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_III_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);
                break;
            case FULL_aVL:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_aVR_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);
                break;
            case FULL_aVF:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_aVL_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);
                break;
            // FULL_V1 tops the second column right of FULL_I and subtracts a second column width;
            // FULL_V2 to FULL_V6 chain below it. Only these two cases touch layoutWidth, once per
            // column.
            case FULL_V1:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_I_full);
                layoutWidth -= width;
                break;
            case FULL_V2:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_V1_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_I_full);
                break;
            case FULL_V3:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_V2_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_I_full);
                break;
            case FULL_V4:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_V3_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_I_full);
                break;
            case FULL_V5:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_V4_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_I_full);
                break;
            case FULL_V6:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_V5_full);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_I_full);
                break;
            // Non-full leads: with showBackgroud a 5 × 1 unit strip at the bottom right of the
            // square-wave panel, otherwise below the top edge panel, or in full layout a 9.5 × 4
            // unit block at the top start corner; units here are the 65 percent ones.
            default:
                if (showBackgroud) {
                    params.width = 5 * oneUnitHeight;
                    params.height = 1 * oneUnitHeight;
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                } else if (!fullLayout) {
                    params.width = 5 * oneUnitHeight;
                    params.height = 1 * oneUnitHeight;
                    params.addRule(RelativeLayout.BELOW, R.id.empty_panel_top);
                    return params;
                } else {
                    params.width = 19 * oneUnitHeight / 2;
                    params.height = 4 * oneUnitHeight;
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    return params;
                }
                break;
        }
        return params;
    }

    /**
     * One series with 50 y units over a one-unit-high view, the same 50-per-unit scale the other
     * panels use.
     */
    private XYMultipleSeriesRenderer createStaticRenderer(double xMax, double xMin, int xLabel) {

        XYMultipleSeriesRenderer renderer = createRenderer(xMax, xMin, xLabel, 50, 0, 50, 1);

        renderer.setZoomEnabled(false,false);//zoom
        renderer.setPanEnabled(false,false);//pan
        return renderer;
    }

    /**
     * Used only for the single-row full layout: x is widened by 0.5 on each side with five more
     * divisions, and y runs -20..70 with 100 divisions. From createSingleRowPanels (50, 0, 250) it
     * becomes -0.5..50.5 with 255 divisions; with leadMode at FULL_II, createLeadParams takes its
     * default branch, and since fullLayout is true there the view is 9.5 × 4 units at the top
     * start.
     */
    private EcgChartView createFullLeadPanel(double xMax, double xMin, int xLabel, LeadType leadType) {
        XYMultipleSeriesDataset dataset = createDataset(1);
        XYMultipleSeriesRenderer renderer = createRenderer(xMax + 0.5, xMin - 0.5, xLabel + 5, 70, -20, 100, 1);

        renderer.setZoomEnabled(false,false);//zoom
        renderer.setPanEnabled(false,false);//pan

        checkSeriesMatch(dataset, renderer);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, leadType, AppUtils.getDisplayDensity(context));

        lineChart.setLineHeight(AppUtils.getOneUnitHeight(context));

        EcgChartView chartView = new EcgChartView(context, lineChart, leadType);

        chartView.setId(leadType.getViewId());//控件id
        chartView.setLayoutParams(createLeadParams(leadType, false));

        return chartView;
    }

    /**
     * Four-row strip beside V4: 8 x units wide, or 15 when hasSquareLayout is set on a tall
     * screen, with y 0..200 so each row gets 50. Width is unit × curW / 10, e.g. unit 200 and curW
     * 8 give 160 × 800 px.
     */
    private EcgChartView createLeadStrip(int oneUnitHeight, boolean hasSquareLayout) {
        int curW = 8;
        if (hasSquareLayout && AppUtils.isTallScreen(context)) {
            curW = 15;
        }
        XYMultipleSeriesDataset dataset = createDataset(4);
        XYMultipleSeriesRenderer renderer = createRenderer(curW, 0, toXLabels(curW), 50.0 * 4, 0.0, 200, 4);

        checkSeriesMatch(dataset, renderer);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, AppUtils.getDisplayDensity(context));
        lineChart.setLineHeight(oneUnitHeight);

        EcgChartView chartView = new EcgChartView(context, lineChart);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(oneUnitHeight * curW / 10, oneUnitHeight * 4);

        chartView.setId(R.id.empty_panel);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_V4);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);//顶部

        chartView.setLayoutParams(params);

        chartView.setDefaultWidthHeight(params);

        return chartView;
    }

    /**
     * Short edge panel: yMax scales 50 by the ratio of the given height to the full unit height
     * and is floored to a multiple of 5, e.g. 70 / 200 × 50 = 17.5, cast to 17, trimmed to 15. Its
     * width is one full unit height, i.e. 10 x units.
     */
    private EcgChartView createEdgePanel(int oneUnitHeight, int emptyPanel) {

        int yMax = (int) ((double) oneUnitHeight / AppUtils.getOneUnitHeight(context) * 50.0);
        if (yMax % 5 != 0) {
            yMax = yMax - yMax % 5;
        }

        XYMultipleSeriesDataset dataset = createDataset(1);
        XYMultipleSeriesRenderer renderer = createRenderer(10.0, 0, toXLabels(10), 0 + yMax, 0.0, yMax, 1);

        checkSeriesMatch(dataset, renderer);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, AppUtils.getDisplayDensity(context));
        lineChart.setLineHeight(oneUnitHeight);

        EcgChartView chartView = new EcgChartView(context, lineChart);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.getOneUnitHeight(context) * 10 / 10, oneUnitHeight);

        chartView.setId(emptyPanel);

        // empty_panel_top goes to the parent's top and empty_panel_bottom below the leadMode view;
        // any other id gets no vertical rule.
        if (emptyPanel == R.id.empty_panel_top) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        } else if (emptyPanel == R.id.empty_panel_bottom) {
            params.addRule(RelativeLayout.BELOW, leadMode.getViewId());
        }

        chartView.setLayoutParams(params);

        chartView.setDefaultWidthHeight(params);

        return chartView;
    }

    /**
     * Bottom strip under FULL_aVF from the parent's start: 80 x units, or 88 with the square-wave
     * panel, and height a tenth of the 65 percent unit, which with y 0..5 keeps 50 y units per
     * unit. Example: unit 200 gives 130, so 80 units make 1040 × 13 px. oneUnitHeight only sets
     * the line height.
     */
    private EcgChartView createBottomPanel(int oneUnitHeight, boolean hasSquareLayout) {

        int scaledUnitHeight = AppUtils.getOneUnitHeight(context) * 65 / 100;

        XYMultipleSeriesDataset dataset = createDataset(1);

        int curW = 40;
        if (hasSquareLayout) {
            curW = 8 + 40;
        }

        curW = curW + 40;

        XYMultipleSeriesRenderer renderer = createRenderer(curW, 0, toXLabels(curW), 5.0 * 1, 0.0, 5, 1);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, AppUtils.getDisplayDensity(context));
        lineChart.setLineHeight(oneUnitHeight);

        EcgChartView chartView = new EcgChartView(context, lineChart);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledUnitHeight * curW / 10, scaledUnitHeight / 10);

        chartView.setId(R.id.empty_panel_bottom);

        params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.BELOW, LeadType.FULL_aVF.getViewId());

        chartView.setLayoutParams(params);

        return chartView;
    }

    /**
     * Six-row panel right of FULL_V1 sized from whatever layoutWidth is left, so it must run after
     * createSquareWavePanel and createFullLeadPanels have subtracted their widths. Its height of
     * 6.1 scaled units matches y 0..305, six rows of 50 plus 5.
     */
    private EcgChartView createV1V6Panel(int oneUnitHeight) {
        int scaledUnitHeight = AppUtils.getOneUnitHeight(context) * 65 / 100;

        ChartLayoutSize layoutSize = computeLayoutSize(layoutWidth, scaledUnitHeight);

        XYMultipleSeriesDataset dataset = createDataset(6);
        XYMultipleSeriesRenderer renderer = createRenderer(layoutSize.getXMax(), 0, layoutSize.getXLabels(), 5.0 + 50.0 * 6, 0.0, 305, 6);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, AppUtils.getDisplayDensity(context));
        lineChart.setLineHeight(oneUnitHeight);

        EcgChartView chartView = new EcgChartView(context, lineChart);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutSize.getWidth(), scaledUnitHeight * 6 + scaledUnitHeight / 10);

        chartView.setId(R.id.empty_panel);

        params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_V1_full);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        chartView.setLayoutParams(params);

        chartView.setDefaultWidthHeight(params);

        return chartView;
    }

    /**
     * Four-row calibration panel, 7 x units and so 0.7 unit wide, with no placement rules, so
     * RelativeLayout puts it at the top left.
     */
    private EcgChartView createSquareWaveSmallPanel(int oneUnitHeight) {
        XYMultipleSeriesDataset dataset = createDataset(4);
        XYMultipleSeriesRenderer renderer = createRenderer(7.0, 0, toXLabels(7), 50.0 * 4, 0.0, 200, 4);

        checkSeriesMatch(dataset, renderer);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, AppUtils.getDisplayDensity(context));
        lineChart.setLineHeight(oneUnitHeight);

        EcgChartView chartView = new EcgChartView(context, lineChart);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (oneUnitHeight * 0.7), oneUnitHeight * 4);

        chartView.setId(R.id.square_wave_panel);

        chartView.setLayoutParams(params);
        chartView.setDefaultWidthHeight(params);

        // Each row i draws one pulse on baseline 15 + 50i: flat from x 3.5, up 10 y units (a fifth
        // of a unit) at x 4, down at x 5, flat to 6.5. Row 0 runs at y 15 and 25, row 3 at 165 and
        // 175.
        for (int i = 0; i < 4; i++) {
            XYSeries series = dataset.getSeriesAt(i);

            series.clear();
            series.add(0.0 + 3.5, 15.0 + 50.0 * i);
            series.add(0.0 + 4, 15.0 + 50.0 * i);
            series.add(0.0 + 4, 25.0 + 50.0 * i);
            series.add(0.0 + 5, 25.0 + 50.0 * i);
            series.add(0.0 + 5, 15.0 + 50.0 * i);
            series.add(0.0 + 6.5, 15.0 + 50.0 * i);
        }

        return chartView;
    }

    /**
     * Six-row square-wave panel for the full-lead layout, 8 x units wide: width 4 × scaled / 5,
     * e.g. scaled 130 gives 104 px, and a height of six scaled units to match y 0..300.
     */
    private EcgChartView createSquareWavePanel(int oneUnitHeight) {

        XYMultipleSeriesDataset dataset = createDataset(6);
        XYMultipleSeriesRenderer renderer = createRenderer(8.0, 0, 8 * 5, 50.0 * 6, 0.0, 300, 6);

        checkSeriesMatch(dataset, renderer);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, AppUtils.getDisplayDensity(context));
        lineChart.setLineHeight(oneUnitHeight);

        EcgChartView chartView = new EcgChartView(context, lineChart);

        int scaledUnitHeight = AppUtils.getOneUnitHeight(context) * 65 / 100;

        int width = 4 * scaledUnitHeight / 5;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, scaledUnitHeight * 6);

        chartView.setId(R.id.square_wave_panel);

        chartView.setLayoutParams(params);
        chartView.setDefaultWidthHeight(params);

        // Same pulse per row as the small panel but shifted left: baseline from x 2, step up at
        // 2.5, down at 3.5, flat to 5.
        for (int i = 0; i < 6; i++) {
            XYSeries series = dataset.getSeriesAt(i);

            series.clear();
            series.add(0.0 + 2, 15.0 + 50.0 * i);
            series.add(0.0 + 2.5, 15.0 + 50.0 * i);
            series.add(0.0 + 2.5, 25.0 + 50.0 * i);
            series.add(0.0 + 3.5, 25.0 + 50.0 * i);
            series.add(0.0 + 3.5, 15.0 + 50.0 * i);
            series.add(0.0 + 5, 15.0 + 50.0 * i);
        }

        // Subtracts this panel's width so the six-row panel built later fills only what is left.
        layoutWidth -= width;

        return chartView;
    }

    /**
     * True when the width left after two full-lead columns, 8 scaled units, still reaches one full
     * unit height plus AppUtils.multiply(110, density). Example: layoutWidth 1500 and unit 200
     * give scaled 130, columns 1040 and remain 460, compared against 200 plus that product.
     * layoutWidth must already be set.
     */
    private boolean hasSpaceForSquareWave() {
        int oneUnitHeight = AppUtils.getOneUnitHeight(context) * 65 / 100;
        int width = oneUnitHeight * 8 / 2 * 2;
        int remain = layoutWidth - width;
        int threshold = AppUtils.getOneUnitHeight(context) + (int) AppUtils.multiply(110F, AppUtils.getDisplayDensity(context));
        return (remain >= threshold);
    }

    /**
     * Standard-lead cells are 1.25 × 1 unit, so four columns span the 5 units of the leadMode
     * strip placed in the default branch. Limb, augmented and chest leads form columns: the first
     * of each sits at the top, the second below it, and III, aVF, V3 and V6 sit ABOVE the leadMode
     * view, giving three rows over the strip.
     */
    private RelativeLayout.LayoutParams createLeadParams(LeadType leadType, boolean hasSquare) {

        int oneUnitHeight = AppUtils.getOneUnitHeight(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(5 * oneUnitHeight / 4, oneUnitHeight * 1);

        int viewId = leadMode.getViewId();
        switch (leadType) {
            // I, II and III break out of the switch to get RIGHT_OF square_wave_panel at the end;
            // every other case returns early.
            case I:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
            case II:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_I);
                break;
            case III:
                params.addRule(RelativeLayout.ABOVE, viewId);
                break;
            case aVR:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_I);
                return params;
            case aVL:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_aVR);
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.chart_lead_aVR);
                return params;
            case aVF:
                params.addRule(RelativeLayout.ABOVE, viewId);
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.chart_lead_aVR);
                return params;
            case V1:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_aVR);
                return params;
            case V2:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_V1);
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.chart_lead_V1);
                return params;
            case V3:
                params.addRule(RelativeLayout.ABOVE, viewId);
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.chart_lead_V1);
                return params;
            case V4:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.chart_lead_V1);
                return params;
            case V5:
                params.addRule(RelativeLayout.BELOW, R.id.chart_lead_V4);
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.chart_lead_V4);
                return params;
            // V6 has no left anchor; aligning its right edge with the 5-unit strip puts it in the
            // fourth 1.25-unit column.
            case V6:
                params.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
                params.addRule(RelativeLayout.ABOVE, viewId);
                return params;
            // The leadMode strip itself: 5 × 1 units at the bottom right of the square-wave panel,
            // below the top edge panel without one, or 9.5 × 4 units at the top start in full
            // layout.
            default:
                if (hasSquare) {
                    params.width = 5 * oneUnitHeight;
                    params.height = 1 * oneUnitHeight;
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    return params;
                } else if (!fullLayout) {
                    params.width = 5 * oneUnitHeight;
                    params.height = 1 * oneUnitHeight;
                    params.addRule(RelativeLayout.BELOW, R.id.empty_panel_top);
                    return params;
                } else {
                    params.width = 19 * oneUnitHeight / 2;
                    params.height = 4 * oneUnitHeight;
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    return params;
                }
        }
        params.addRule(RelativeLayout.RIGHT_OF, R.id.square_wave_panel);

        return params;
    }

    /**
     * Same build as createFullLeadPanel, but positioned by createLeadParams in full, unscaled
     * units.
     */
    private EcgChartView createLeadPanel(double xMax, double xMin, int xLabel, LeadType leadType, boolean hasSquare) {

        XYMultipleSeriesDataset dataset = createDataset(1);
        XYMultipleSeriesRenderer renderer = createStaticRenderer(xMax, xMin, xLabel);

        checkSeriesMatch(dataset, renderer);

        EcgLineChart lineChart = new EcgLineChart(dataset, renderer, leadType, AppUtils.getDisplayDensity(context));

        lineChart.setLineHeight(AppUtils.getOneUnitHeight(context));

        EcgChartView chartView = new EcgChartView(context, lineChart, leadType);

        chartView.setId(leadType.getViewId());
        chartView.setLayoutParams(createLeadParams(leadType, hasSquare));

        return chartView;
    }

    /**
     * One panel for leadMode: the padded full panel over 50 x units in full layout, otherwise a
     * plain panel over 10 x units.
     */
    private List<EcgChartView> createSingleRowPanels() {

        List<EcgChartView> result = new ArrayList<>();
        EcgChartView chartView;
        if (fullLayout) {
            chartView = createFullLeadPanel(50.0, 0.0, 250, leadMode);
        } else {
            chartView = createLeadPanel(10.0, 0.0, 50, leadMode, false);
        }
        result.add(chartView);
        return result;
    }

    /**
     * The leadMode strip over x 0..50, then three leads per 12.5-unit window: I–III 0–12.5,
     * aVR–aVF 12.5–25, V1–V3 25–37.5 and V4–V6 37.5–50, the same starts LeadType stores as angle.
     * 63 divisions is 12.5 × 5 rounded up.
     */
    private List<EcgChartView> createStandardLeadPanels(boolean hasSquarePanel) {
        List<EcgChartView> result = new ArrayList<>();

        result.add(createLeadPanel(50.0, 0.0, 250, leadMode, hasSquarePanel));
        result.add(createLeadPanel(12.5, 0.0, 63, LeadType.I, hasSquarePanel));
        result.add(createLeadPanel(12.5, 0.0, 63, LeadType.II, hasSquarePanel));
        result.add(createLeadPanel(12.5, 0.0, 63, LeadType.III, hasSquarePanel));
        result.add(createLeadPanel(25.0, 12.5, 63, LeadType.aVR, hasSquarePanel));
        result.add(createLeadPanel(25.0, 12.5, 63, LeadType.aVL, hasSquarePanel));
        result.add(createLeadPanel(25.0, 12.5, 63, LeadType.aVF, hasSquarePanel));
        result.add(createLeadPanel(37.5, 25.0, 63, LeadType.V1, hasSquarePanel));
        result.add(createLeadPanel(37.5, 25.0, 63, LeadType.V2, hasSquarePanel));
        result.add(createLeadPanel(37.5, 25.0, 63, LeadType.V3, hasSquarePanel));
        result.add(createLeadPanel(50.0, 37.5, 63, LeadType.V4, hasSquarePanel));
        result.add(createLeadPanel(50.0, 37.5, 63, LeadType.V5, hasSquarePanel));
        result.add(createLeadPanel(50.0, 37.5, 63, LeadType.V6, hasSquarePanel));

        return result;
    }

    /**
     * Twelve 40-unit panels with 200 divisions (40 × 5); FULL_I and FULL_V1 each subtract a column
     * width from layoutWidth as their params are built.
     */
    private List<EcgChartView> createFullLeadPanels() {
        List<EcgChartView> result = new ArrayList<>();

        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_I, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_II, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_III, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_aVR, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_aVL, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_aVF, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_V1, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_V2, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_V3, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_V4, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_V5, true));
        result.add(createFullLeadPanel(40.0, 0.0, 200, LeadType.FULL_V6, true));

        return result;
    }

    private List<EcgChartView> createPanelsForLayout(boolean hasSquarePanel) {
        if (hasSquarePanel) {
            return createStandardLeadPanels(true);
        } else {
            // 没有添加辅助面板
            return createSingleRowPanels();
        }
    }

    /**
     * Order matters because layoutWidth is shared: it starts at the panel's width, which getWidth
     * reports as 0 before layout, loses the square-wave width if that panel fits, then two column
     * widths, and the rest goes to the six-row panel. Example: 1500 − 104 − 520 − 520 = 356,
     * rounded up to 364 px. Only the twelve lead panels are returned.
     */
    public List<EcgChartView> addFullLeadPanels(RelativeLayout graphicalPanel) {

        layoutWidth = graphicalPanel.getWidth();
        boolean hasSquarePanel = hasSpaceForSquareWave();
        if (hasSquarePanel) {
            int oneUnitHeight = AppUtils.getOneUnitHeight(context);
            EcgChartView squareView = createSquareWavePanel(oneUnitHeight);
            graphicalPanel.addView(squareView);
        }

        List<EcgChartView> panels = createFullLeadPanels();
        for (EcgChartView chartView : panels) {
            graphicalPanel.addView(chartView);
        }

        EcgChartView v1v6Panel = createV1V6Panel(AppUtils.getOneUnitHeight(context));
        graphicalPanel.addView(v1v6Panel);

        EcgChartView bottomPanel = createBottomPanel(AppUtils.getOneUnitHeight(context), hasSquarePanel);
        graphicalPanel.addView(bottomPanel);

        return panels;
    }

    /**
     * fullLayout is set first because createSingleRowPanels and createLeadParams read it. Top: a
     * small square-wave panel when hasSquarePanel is set on a tall screen, nothing on other
     * screens, or a top edge panel without the flag. Bottom: the lead strip with the flag, or a
     * bottom edge panel when neither the flag nor full layout is set. Returns only the lead
     * panels.
     */
    public List<EcgChartView> addLeadPanels(RelativeLayout graphicalPanel, boolean hasSquarePanel, boolean showFullLayout) {

        this.fullLayout = showFullLayout;

        EcgChartView squarePanelTop = null;
        if (hasSquarePanel && AppUtils.isTallScreen(context)) {
            squarePanelTop = createSquareWaveSmallPanel(AppUtils.getOneUnitHeight(context));
            graphicalPanel.addView(squarePanelTop);
        } else if (!hasSquarePanel) {
            EcgChartView emptyPanelTop = createEdgePanel(AppUtils.getMiniEmptyPanelOneUnitHeight(context), R.id.empty_panel_top);
            graphicalPanel.addView(emptyPanelTop);
        }

        List<EcgChartView> leadPanels = createPanelsForLayout(hasSquarePanel);
        for (EcgChartView chartView : leadPanels) {
            graphicalPanel.addView(chartView);
        }

        EcgChartView chartView;
        if (hasSquarePanel) {
            chartView = createLeadStrip(AppUtils.getOneUnitHeight(context), true);
            graphicalPanel.addView(chartView);
        } else if (!showFullLayout) {
            chartView = createEdgePanel(AppUtils.getMiniEmptyPanelOneUnitHeight(context), R.id.empty_panel_bottom);
            graphicalPanel.addView(chartView);
        }

        return leadPanels;
    }
}
