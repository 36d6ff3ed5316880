/*
 * Drives the summary screen's ECG chart in a large landscape configuration. Recorder bytes are fed
 * straight into the activity's SPP listener, and the points held by each lead's EcgChartView are
 * read back. connectAndStream marks the link connected, streams synthetic frames in 990-byte
 * reads, and waits for the chart task, which runs off the main thread, to fill lead V6. One test
 * checks every standard lead and the heart rate. The other picks a cached flat recording from the
 * select dialog while streaming goes on, and checks that it stays drawn.
 */
package com.brilerio.qtecg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.file.ECGData;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.profile.Patient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import app.dialog.ConnectionStatusView;
import app.ecg.EcgChartView;
import app.ecg.EcgSignalPathTest;
import app.ecg.LeadType;
import app.melody.bluetooth.BluetoothService;
import app.storage.FileCacheManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SummaryActivityChartTest {

    /**
     * Counts the XY points in the first series of the lead's chart; zero means nothing has been
     * drawn for that lead yet.
     */
    private static int points(SummaryActivity screen, LeadType lead) {
        EcgChartView panel = screen.findViewById(R.id.chart).findViewById(lead.getViewId()); // rl_image holds a copy with the same ids
        return panel.getDataset().getSeriesAt(0).getXYMap().size();
    }

    /** Runs the main looper for a frame (a paused Choreographer draws only as its clock moves). */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The SPP link is up: the chart task starts, then 8 s of 72 bpm frames arrive and are drawn. */
    private static void connectAndStream(SummaryActivity screen) throws InterruptedException {
        // The status view is set to connected before the listener hears STATE_CONNECTED. frame()
        // then runs whatever the listener posted, before any data is streamed.
        screen.recordState.updateConnectionState(ConnectionStatusView.ConnectionState.CONNECTED);
        screen.sppListener.onStateChanged(BluetoothService.State.STATE_CONNECTED);
        frame();
        stream(screen, 8);
        // Waits up to 100 x 50 ms = 5 s for the off-thread chart to put points on V6. It then
        // allows 200 ms more and one frame so the drawing reaches the views.
        for (int i = 0; i < 100 && points(screen, LeadType.V6) == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        frame();
    }

    private static void stream(SummaryActivity screen, int seconds) {
        // EcgSignalPathTest.frames builds the byte stream at 72 bpm for the given number of
        // seconds.
        byte[] bytes = EcgSignalPathTest.frames(72, seconds, 5000);
        // Each read gets a fresh 990-byte buffer, and len tells the listener how many bytes are
        // valid, so the last, shorter chunk is zero-padded past len. For example, 2500 bytes give
        // reads of 990, 990 and 520.
        for (int pos = 0; pos < bytes.length; pos += 990) {
            byte[] read = new byte[990];
            int len = Math.min(990, bytes.length - pos);
            System.arraycopy(bytes, pos, read, 0, len);
            screen.sppListener.onDataRead(read, len);
        }
    }

    @Test
    public void liveChartShowsTheRecorderSignalOnEveryLeadWithItsHeartRate() throws Exception {
        // The patient is passed to the activity in the launch Intent under "current_patient_info".
        Patient ann = new Patient();
        ann.id = "p1";
        ann.mrn = "111";
        ann.first_name = "Ann";
        ann.last_name = "Lee";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("current_patient_info", ann);
        ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class, intent).setup();
        SummaryActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        connectAndStream(screen);

        // Only standard leads must have points. An empty lead fails with its enum name as the
        // message.
        for (LeadType lead : LeadType.values()) {
            if (lead.isStandard()) {
                assertFalse(lead.name(), points(screen, lead) == 0);
            }
        }
        // The delta of 2 accepts a displayed rate from 70 to 74 for the 72 bpm stream.
        assertEquals(72, Integer.parseInt(((TextView) screen.findViewById(R.id.tv_bpm)).getText().toString()), 2);
        // The controller takes the activity through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy();
    }

    /** A cached recording (a flat line) picked while a recording's live chart runs stays drawn as more frames arrive. */
    @Test
    public void aCachedRecordingPickedDuringTheLiveChartStaysShown() throws Exception {
        // 10000 copies of one default ECGData form a flat line whose chart values are all equal,
        // which the final single-value check relies on.
        JsonFileData flat = new JsonFileData();
        flat.setMRN("111");
        flat.setName("Ann Lee");
        flat.setRecorded_at("20200101");
        flat.setDataList(Collections.nCopies(10000, new ECGData()));
        new FileCacheManager(RuntimeEnvironment.getApplication()).saveJsonToCache(flat);
        ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class).setup();
        SummaryActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // the recording's countdown stays near its start, so the live chart keeps running
        ShadowChoreographer.setPaused(true);
        connectAndStream(screen);

        // button_select opens the list of cached recordings. Item 0 is the one saved above, and
        // the positive button loads it.
        screen.findViewById(R.id.button_select).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        list.getListView().performItemClick(null, 0, 0);
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The frames and sleeps around 2 s of fresh stream give the chart task time to redraw, so
        // live data overwriting the loaded recording would show up by now.
        frame();
        Thread.sleep(500);
        frame();
        stream(screen, 2);
        Thread.sleep(500);
        frame();

        EcgChartView lead = screen.findViewById(R.id.chart).findViewById(LeadType.II.getViewId());
        // Collects lead II's values into a set. One distinct value means the flat recording is
        // still drawn and no live samples got in.
        assertEquals(1, new HashSet<>(lead.getDataset().getSeriesAt(0).getXYMap().values()).size());
        controller.pause().stop().destroy();
    }
}
