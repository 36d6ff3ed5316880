package app.ecg;

import com.brilerio.qtecg.file.ECGData;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the chart data: the live sweep, which chunks from the ECG buffer overwrite from left to
 * right and then wrap, and the full recording. loadSeries turns one lead of either into chart
 * points (x = sample index * X_STEP, y scaled by AppUtils.scaleSeries), which getSeries returns.
 */
public class ChartDataManager {
    private final ECGData[] sweep;
    private int activeItem = 0;
    private List<ECGData> data = new ArrayList<>();
    private final Map<Double, Double> series = new TreeMap<>();

    /**
     * @param longSweep true when the panels show a 50-unit (10 s) strip, false for a 10-unit (2 s)
     *                  strip; sets ScreenInfo.screenSize to the sweep length in samples
     * @param reserved  the only caller passes false; no behaviour depends on it
     */
    public ChartDataManager(boolean longSweep, boolean reserved) {
        ScreenInfo.screenSize = longSweep ? 10000 : 2000;
        sweep = new ECGData[ScreenInfo.screenSize];
    }

    /** Copies the samples into the sweep at the active position, wrapping at its end. */
    public synchronized void appendChunk(ECGData[] chunk) {
        for (ECGData sample : chunk) {
            if (sweep[activeItem] == null) {
                sweep[activeItem] = new ECGData();
            }
            sweep[activeItem].copyObject(sample);
            activeItem = (activeItem + 1) % sweep.length;
        }
    }

    /** The sweep position, in samples, that the next chunk is written to. */
    public synchronized int getActiveItem() {
        return activeItem;
    }

    public synchronized void setData(List<ECGData> data) {
        this.data = data;
    }

    /**
     * Fills the series with one lead, from the full recording or from the live sweep. A standard
     * lead covers its column (a quarter of the sweep from its offset), any other lead the whole
     * sweep. Points stop at the first sample not yet received.
     */
    public synchronized void loadSeries(LeadType item, boolean fullData) {
        series.clear();
        int length = fullData ? data.size() : sweep.length;
        int from = item.isStandard() ? item.getOffset() : 0;
        int to = item.isStandard() ? Math.min(length, from + sweep.length / 4) : length;
        List<Double> values = new ArrayList<>();
        for (int i = from; i < to; i++) {
            ECGData sample = fullData ? data.get(i) : sweep[i];
            if (sample == null) {
                break;
            }
            values.add(leadValue(sample, item));
        }
        if (values.isEmpty()) {
            return;
        }
        List<Double> scaled = AppUtils.scaleSeries(values, 1);
        for (int i = 0; i < scaled.size(); i++) {
            series.put((from + i) * EcgConstants.X_STEP, scaled.get(i));
        }
    }

    public synchronized Map<Double, Double> getSeries() {
        return series;
    }

    public synchronized void resetSeries() {
        series.clear();
    }

    /** Empties the live sweep and the series, and starts the sweep again from the left. */
    public synchronized void clearSeries() {
        Arrays.fill(sweep, null);
        activeItem = 0;
        series.clear();
    }

    private static double leadValue(ECGData sample, LeadType item) {
        switch (item.getLabel()) {
            case "I":
                return sample.getL1();
            case "II":
                return sample.getL2();
            case "III":
                return sample.getL3();
            case "aVR":
                return sample.getaVR();
            case "aVL":
                return sample.getaVL();
            case "aVF":
                return sample.getaVF();
            case "V1":
                return sample.getV1();
            case "V2":
                return sample.getV2();
            case "V3":
                return sample.getV3();
            case "V4":
                return sample.getV4();
            case "V5":
                return sample.getV5();
            default:
                return sample.getV6();
        }
    }
}
