package com.brilerio.qtecg;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.Patient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.dialog.ConnectionStatusView;
import app.ecg.EcgChartView;
import app.ecg.EcgSignalPathTest;
import app.ecg.LeadType;
import app.melody.bluetooth.BluetoothService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SummaryActivityChartTest {

    private static int points(SummaryActivity screen, LeadType lead) {
        EcgChartView panel = screen.findViewById(R.id.chart).findViewById(lead.getViewId()); // rl_image holds a copy with the same ids
        return panel.getDataset().getSeriesAt(0).getXYMap().size();
    }

    @Test
    public void liveChartShowsTheRecorderSignalOnEveryLeadWithItsHeartRate() throws Exception {
        Patient ann = new Patient();
        ann.id = "p1";
        ann.mrn = "111";
        ann.first_name = "Ann";
        ann.last_name = "Lee";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("current_patient_info", ann);
        ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class, intent).setup();
        SummaryActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // the SPP link is up: the chart task starts, then 8 s of 72 bpm frames arrive
        screen.recordState.updateConnectionState(ConnectionStatusView.ConnectionState.CONNECTED);
        screen.sppListener.onStateChanged(BluetoothService.State.STATE_CONNECTED);
        byte[] bytes = EcgSignalPathTest.frames(72, 8, 5000);
        for (int pos = 0; pos < bytes.length; pos += 990) {
            byte[] read = new byte[990];
            int len = Math.min(990, bytes.length - pos);
            System.arraycopy(bytes, pos, read, 0, len);
            screen.sppListener.onDataRead(read, len);
        }
        for (int i = 0; i < 100 && points(screen, LeadType.V6) == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        for (LeadType lead : LeadType.values()) {
            if (lead.isStandard()) {
                assertFalse(lead.name(), points(screen, lead) == 0);
            }
        }
        assertEquals(72, Integer.parseInt(((TextView) screen.findViewById(R.id.tv_bpm)).getText().toString()), 2);
        controller.pause().stop().destroy();
    }
}
