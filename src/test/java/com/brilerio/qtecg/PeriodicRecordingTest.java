/*
 * Drives the recording screen in Robolectric against a simulated recorder and a local backend
 * whose files land in a temporary directory. Set-up points the app at that backend, signs in,
 * turns periodic recording on, grants the Bluetooth permissions and binds the GATT service. It
 * then starts the recorder, opens the screen and waits for the recording the screen makes by
 * itself. Each test picks the 1-minute period and advances the main looper's clock a minute
 * between rounds. It checks the screen's succeeded/failed counter and how many .json files the
 * backend stored.
 */
package com.brilerio.qtecg;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.brilerio.qtecg.bluetooth.BluetoothLeService;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.server.ServerEnvironment;
import com.brilerio.qtecg.worker.UploadWorkerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.melody.bluetooth.MelodyService;
import stubs.recorder.Recorder;
import stubs.server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Periodic recording on the recording screen, with the recorder and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = Recorder.Link.class)
public class PeriodicRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private File store;
    private Recorder recorder;
    private ActivityController<SummaryActivity> controller;
    private SummaryActivity screen;

    @Before
    public void setUp() throws Exception {
        // The backend keeps uploads here, and the tests count its .json files to see how many
        // recordings arrived.
        store = Files.createTempDirectory("backend").toFile();
        backend = new BackendStandIn(0, store);
        // The domain uses the port read back from the backend, so the app's requests reach this
        // test's server.
        AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort() + "/", ServerEnvironment.LOCAL_DEV);
        UploadWorkerTest.signIn(app);
        // commit() writes synchronously, so the flag is stored before the screen reads its
        // preferences during setup().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_periodic_enabled), true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Recorder.bluetoothOn();
        BluetoothLeService gatt = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), gatt.onBind(null));
        // animations follow the main looper's clock, which follows real time (the recorder's rate)
        ShadowChoreographer.setPaused(true);
        recorder = new Recorder("QT12001", 72).start();
        // the screen connects and records once by itself
        controller = Robolectric.buildActivity(SummaryActivity.class).setup();
        screen = controller.get();
        // This first recording is already uploaded before any test runs, so each expected file
        // count includes one extra.
        runUntil(() -> screen.recordState.isRecordDone());
    }

    @After
    public void tearDown() {
        // the shared serial service keeps its listeners: this screen leaves it
        controller.pause().stop().destroy();
        recorder.stop();
        MelodyService.getInstance().stop();
        backend.stop();
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 180000 ms (3 minutes) of real time, and the loop ends as soon as done
        // holds.
        for (long end = System.currentTimeMillis() + 180000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Each pass advances the main looper's clock 20 ms and then sleeps 20 ms. The
            // Bluetooth threads get real time to work, and the two clocks stay close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // On timeout this fails the test instead of letting it go on with a false condition.
        assertTrue(done.getAsBoolean());
    }

    private String counts() {
        return ((TextView) screen.findViewById(R.id.tv_periodic_counts)).getText().toString();
    }

    /** The user picks the first period offered, 1 minute. */
    private void startPeriodic() {
        screen.findViewById(R.id.button_periodic).performClick();
        // Item 0 is the first period in the dialog's list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    @Test
    public void eachRoundRecordsUploadsAndCountsThenCountsDown() throws Exception {
        startPeriodic();
        // The first round completes without advancing the clock a minute, so it runs as soon as
        // the period is picked.
        runUntil(() -> counts().equals("Succeeded: 1 Failed: 0"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_full_timer_status).getVisibility());
        assertEquals("Every 1 min", ((TextView) screen.findViewById(R.id.tv_periodic_period)).getText().toString());

        // A full period on the looper's clock makes the next round due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        runUntil(() -> counts().equals("Succeeded: 2 Failed: 0"));
        // the screen's own recording and the two rounds reached the server
        assertEquals(3, store.list((dir, name) -> name.endsWith(".json")).length);
    }

    @Test
    public void aRoundWithoutTheRecordersStreamCountsAsFailed() throws Exception {
        startPeriodic();
        runUntil(() -> counts().equals("Succeeded: 1 Failed: 0"));

        // With the stream off, the round gets no samples and uploads nothing, so the file count
        // stays at 2.
        recorder.setStreaming(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        runUntil(() -> counts().equals("Succeeded: 1 Failed: 1"));
        // the failed round sent nothing: the screen's own recording and the first round
        assertEquals(2, store.list((dir, name) -> name.endsWith(".json")).length);
    }
}
