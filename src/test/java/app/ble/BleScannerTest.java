/*
 * Drives BleScanner from a Robolectric host activity, advancing the main looper's clock by hand to
 * check the scan timer and the text of a result-list row.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scan.ScanResultListener;
import stubs.recorder.Recorder;

/** The three-second scan for recorders and the list of the recorders it found. */
@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    /**
     * Counts how many times the scanner reports a finished scan window; the results themselves are
     * ignored.
     */
    public static class Host extends Activity implements ScanResultListener {
        int reports;

        @Override
        public void onScanResults(List<ScanResult> results) {
            reports++;
        }
    }

    private Host host;
    private BleScanner scanner;

    @Before
    public void phone() {
        // Bluetooth is switched on through the stub before the host activity and the scanner are
        // created.
        Recorder.bluetoothOn();
        host = Robolectric.buildActivity(Host.class).setup().get();
        scanner = new BleScanner(host);
    }

    /**
     * Runs the main-looper tasks that fall due within the given time, so the scanner's delayed
     * stop fires at a known moment.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aScanStoppedAndStartedAgainRunsItsOwnThreeSeconds() {
        // The first scan is stopped 2000 ms in and started again. At 1500 ms after the restart,
        // 3500 ms after the first start, the scan is still running, so the old timer did not end
        // it. It ends 3000 ms after the restart, with exactly one report.
        scanner.startScan();
        idle(2000);
        scanner.stopScan();
        scanner.startScan();
        idle(1500);
        assertTrue(scanner.isScanning());
        assertEquals(0, host.reports);
        idle(1500);
        assertFalse(scanner.isScanning());
        assertEquals(1, host.reports);
    }

    @Test
    public void listRowShowsTheRecorderName() {
        BluetoothDevice device = Recorder.bluetoothOn().getRemoteDevice("C0:EC:00:00:00:01");
        shadowOf(device).setName("QTECG-QT12001");
        // The test expects the row to drop the name's part before the dash, so QTECG-QT12001 shows
        // as QT12001.
        scanner.adapter.addOrUpdateResult(new ScanResult(device, null, -50, 0));
        TextView row = (TextView) scanner.adapter.getView(0, null, new FrameLayout(host));
        assertEquals("QT12001", row.getText().toString());
    }
}
