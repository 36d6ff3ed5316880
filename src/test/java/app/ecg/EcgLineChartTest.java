/*
 * Checks that EcgLineChart.draw returns normally when every read of a series' points throws
 * ConcurrentModificationException, and that it tries the read exactly twice.
 */
package app.ecg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcgLineChartTest {

    /** Samples keep arriving from the chart task while the panel draws: every read of the points fails. */
    @Test
    public void drawEndsWhileTheSeriesKeepsChanging() {
        // A one-element array lets the anonymous map count its entrySet calls.
        int[] reads = {0};
        Map<Double, Double> changing = new TreeMap<Double, Double>() {
            @Override
            public Set<Map.Entry<Double, Double>> entrySet() {
                reads[0]++;
                // The exception returns itself from fillInStackTrace, so each throw skips
                // capturing a stack trace.
                throw new ConcurrentModificationException() {
                    @Override
                    public synchronized Throwable fillInStackTrace() {
                        return this;
                    }
                };
            }
        };
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // The series is subclassed so that getXYMap hands the chart the map that always fails.
        dataset.addSeries(new XYSeries("II") {
            @Override
            public Map<Double, Double> getXYMap() {
                return changing;
            }
        });
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.addSeriesRenderer(new XYSeriesRenderer());
        EcgLineChart chart = new EcgLineChart(dataset, renderer, LeadType.II, 1f);

        chart.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)), 0, 0, 200, 100, new Paint());
        // Two reads are expected. A third read, or an exception escaping draw, fails the test.
        assertEquals(2, reads[0]);
    }
}
