package app.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.EcgPacketParser;
import app.signal.HeartRateCalc;

import com.brilerio.qtecg.file.ECGData;
import com.brilerio.qtecg.file.JsonFileData;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Serial frames of a synthetic ECG through the parser, the buffer and the chart data. */
public class EcgSignalPathTest {

    /** Lead II in µV at time ms of a heart beating at bpm: P, Q, R, S and T waves. */
    static double ecg(double bpm, int ms) {
        double t = ms % (60000.0 / bpm);
        return wave(t, 100, 20, 100) + wave(t, 190, 5, -100) + wave(t, 200, 8, 1000)
                + wave(t, 212, 6, -250) + wave(t, 400, 40, 250);
    }

    private static double wave(double t, double centre, double width, double amplitude) {
        return amplitude * Math.exp(-Math.pow((t - centre) / width, 2) / 2);
    }

    /**
     * 26-byte frames at 1000/s: 7B 44, then 8 channels (V6, I, II, V2, V3, V4, V5, V1) of signed
     * 24-bit big-endian counts (8388607 counts = 400000 µV). Lead I is half of lead II.
     */
    public static byte[] frames(double bpm, int seconds, double offsetMicrovolts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int ms = 0; ms < seconds * 1000; ms++) {
            double lead2 = (bpm > 0 ? ecg(bpm, ms) : 0) + offsetMicrovolts;
            double[] channels = {lead2, lead2 / 2, lead2, lead2, lead2, lead2, lead2, lead2};
            out.write(0x7B);
            out.write(0x44);
            for (double uv : channels) {
                int count = (int) Math.round(uv * 8388607 / 400000);
                out.write(count >> 16);
                out.write(count >> 8);
                out.write(count);
            }
        }
        return out.toByteArray();
    }

    /** Feeds the bytes in reads of 1000 (frames split across reads) as SummaryActivity.onData does. */
    static void feed(byte[] bytes, EcgBuffer buffer, ChartDataManager chart) {
        for (int pos = 0; pos < bytes.length; pos += 1000) {
            byte[] read = new byte[1000];
            int len = Math.min(1000, bytes.length - pos);
            System.arraycopy(bytes, pos, read, 0, len);
            for (ECGData sample : EcgPacketParser.decodeStream(read, len)) {
                buffer.addSample(JsonFileData.transform(sample));
            }
            while (chart != null && buffer.hasChunk()) {
                chart.appendChunk(buffer.getChunk());
            }
        }
    }

    @Before
    public void resetParser() {
        EcgPacketParser.pendingBytes = null;
    }

    /** Reads shorter than a frame, such as 20-byte notifications, are joined into whole frames. */
    @Test
    public void readsShorterThanAFrameAreJoined() {
        byte[] bytes = frames(60, 1, 0);
        int decoded = 0;
        for (int pos = 0; pos < bytes.length; pos += 20) {
            List<ECGData> samples = EcgPacketParser.decodeStream(Arrays.copyOfRange(bytes, pos, pos + 20), 20);
            decoded += samples == null ? 0 : samples.size();
        }
        assertEquals(1000, decoded);
    }

    @Test
    public void flatOrTooSlowSignalGivesNoHeartRate() {
        FilteredEcgBuffer flat = new FilteredEcgBuffer();
        feed(frames(0, 8, 5000), flat, null);
        assertFalse(HeartRateCalc.isValidBpm(flat.getHeartRate()));

        EcgPacketParser.pendingBytes = null;
        FilteredEcgBuffer slow = new FilteredEcgBuffer();
        feed(frames(20, 8, 5000), slow, null);
        assertFalse(HeartRateCalc.isValidBpm(slow.getHeartRate()));
    }

    @Test
    public void chartDataFillsLeadColumnsOfTheSweep() {
        ChartDataManager chart = new ChartDataManager(true, false);
        feed(frames(60, 3, 0), new RawEcgBuffer(), chart);
        assertEquals(3000, chart.getActiveItem());

        // Column 1 (I, II, III) covers samples 0-2499 at x 0-12.5; column 2 has the last 500.
        chart.loadSeries(LeadType.II, false);
        Map<Double, Double> lead2 = chart.getSeries();
        assertEquals(2500, lead2.size());
        double max = lead2.values().stream().mapToDouble(Double::doubleValue).max().getAsDouble();
        double baseline = lead2.get(600 * EcgConstants.X_STEP);
        // 1 mV R wave = 10 small boxes (y units) above the baseline.
        assertEquals(10, max - baseline, 1);

        chart.loadSeries(LeadType.aVR, false);
        assertEquals(500, chart.getSeries().size());
        assertTrue(chart.getSeries().containsKey(2500 * EcgConstants.X_STEP));
        chart.loadSeries(LeadType.V1, false);
        assertTrue(chart.getSeries().isEmpty());
    }
}
