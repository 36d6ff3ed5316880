package com.brilerio.qtecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerio.qtecg.bluetooth.BluetoothLeService;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.Patient;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import app.dialog.ConnectionStatusView;
import app.dialog.DialogUtils;
import app.melody.bluetooth.BluetoothService;
import app.melody.bluetooth.MelodyService;
import pdf.PdfReportManager;
import stubs.recorder.Recorder;
import stubs.server.BackendStandIn;

/**
 * The 10-second recording of the recorder stand-in through the recording screen, its upload to the
 * backend stand-in, and its report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Recorder.Link.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private File store;
    private String token;
    private Recorder recorder;
    /** Bytes the serial link delivered to the screen: the main looper's clock follows them. */
    private final AtomicLong received = new AtomicLong();
    private long clocked;
    private final BluetoothService.ServiceListener counter = new BluetoothService.ServiceListener() {
        public void onDataRead(byte[] buffer, int bytes) {
            received.addAndGet(bytes);
        }

        public void onStateChanged(BluetoothService.State state) {
            clocked = received.get() / 26;
        }

        public void onConnectionFailed() {
        }

        public void onConnectionLost() {
        }

        public void onDeviceConnected(String name) {
        }
    };
    private ActivityController<? extends SummaryActivity> controller;

    @Before
    public void setUp() throws Exception {
        store = Files.createTempDirectory("backend").toFile();
        backend = new BackendStandIn(0, store);
        AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort(), ServerEnvironment.LOCAL_DEV);
        token = "Bearer " + UploadWorkerTest.signIn(app).getAccess_token();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Recorder.bluetoothOn();
        BluetoothLeService gatt = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                gatt.onBind(null));
        recorder = new Recorder("QT12001", 72).start();
        // frames (and the buffer animation) follow the main looper's clock instead of advancing it
        ShadowChoreographer.setPaused(true);
        // FileProvider keeps the roots it read, of the data directory of the first test that used it
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // the shared serial service keeps its listeners: this test's screen and counter leave it
        MelodyService.getInstance().removeListener(counter);
        controller.pause().stop().destroy();
        recorder.stop();
        MelodyService.getInstance().stop();
        backend.stop();
    }

    /**
     * Runs the main looper until done holds (3 minutes at most). Its clock follows real time until the
     * serial link is up, then the samples the screen received (1000 a second), so that the countdown
     * and its weak-signal checks see the recorder's rate however slow this machine is.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 180000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            long ms = 20;
            if (MelodyService.getInstance().getState() == BluetoothService.State.STATE_CONNECTED) {
                long frames = received.get() / 26;
                ms = frames - clocked;
                clocked = frames;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
        assertTrue(done.getAsBoolean());
    }

    private SummaryActivity open(Intent intent) {
        controller = Robolectric.buildActivity(SummaryActivity.class, intent).setup();
        MelodyService.getInstance().addListener(counter);
        return controller.get();
    }

    private static boolean state(SummaryActivity screen, ConnectionStatusView.RecordState state) {
        return screen.recordState.getRecordState() == state;
    }

    /** What the stand-in returns for sid's report: its results JSON or its PDF. */
    private String report(String sid, String kind) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.getPort()
                + "/api/reports/" + sid + "/" + kind).openConnection();
        connection.setRequestProperty("Authorization", token);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
    }

    /** Whether the stand-in's results of sid hold part (false while it can't answer). */
    private boolean resultsHold(String sid, String part) {
        try {
            return report(sid, "results").contains(part);
        } catch (Exception e) {
            return false;
        }
    }

    /** The file behind a content URI of the app's provider (files-path "files", cache-path "cache"). */
    private String read(Uri uri) throws Exception {
        File dir = uri.getPathSegments().get(0).equals("files") ? app.getFilesDir() : app.getCacheDir();
        return new String(Files.readAllBytes(new File(dir, uri.getLastPathSegment()).toPath()), StandardCharsets.US_ASCII);
    }

    /** The dialog on top, once it shows message (null: any). */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && (message == null
                || message.contentEquals(shadowOf(dialog).getMessage())) ? dialog : null;
    }

    /** The analysis id the completed recording's action button shows. */
    private static String sid(SummaryActivity screen) {
        screen.findViewById(R.id.connection_action_button).performClick();
        return ((TextView) screen.findViewById(R.id.tv_status_message)).getText().toString();
    }

    @Test
    public void recordingIsUploadedAndItsReportShown() throws Exception {
        SummaryActivity screen = open(new Intent(app, SummaryActivity.class));
        runUntil(() -> state(screen, ConnectionStatusView.RecordState.DONE_SUCCESS));

        // the action button of the completed recording shows the analysis id
        String sid = sid(screen);
        String kept = new String(Files.readAllBytes(new File(store, sid + ".json").toPath()), StandardCharsets.UTF_8);
        assertTrue(kept.contains("\"recorder_sn\":\"QT12001\""));

        screen.findViewById(R.id.button_report).performClick();
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        String pdf = read(viewer.getData());
        assertTrue(pdf, pdf.contains("sid " + sid) && pdf.contains("Heart rate: 72 bpm"));
    }

    @Test
    public void reportModeReturnsTheRecordingItsPdfAndTheSerial() throws Exception {
        Intent request = new Intent(PdfReportManager.ACTION_REQUEST_FILE).setClass(app, SummaryActivity.class)
                .putExtra("RETURN_PDF", true).putExtra("RETRY", true);
        SummaryActivity screen = open(request);
        String completed = app.getString(R.string.record_completed_message);
        runUntil(() -> dialog(completed) != null);
        // "Done", through the listener the button's message carries: performClick on this
        // dialog's button queued nothing under Robolectric (it does for the note dialog below)
        AlertDialog done = dialog(completed);
        Message message = ReflectionHelpers.getField(ReflectionHelpers.getField(done, "mAlert"), "mButtonPositiveMessage");
        ((DialogInterface.OnClickListener) message.obj).onClick(done, AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("QT12001", result.getStringExtra("recorderSN"));
        // the recording, its image, the PDF and the report's results
        ClipData clip = result.getClipData();
        assertEquals(4, clip.getItemCount());
        assertTrue(read(clip.getItemAt(0).getUri()).contains("\"recorder_sn\":\"QT12001\""));
        String pdf = read(clip.getItemAt(2).getUri());
        assertTrue(pdf, pdf.contains("Heart rate: 72 bpm"));
        String sid = pdf.substring(pdf.indexOf("sid ") + 4).split("[^0-9A-Za-z_-]")[0];
        assertTrue(read(clip.getItemAt(3).getUri()).contains("\"sid\":\"" + sid + "\""));
    }

    @Test
    public void noteOfTheRecordingReachesTheServer() throws Exception {
        SummaryActivity screen = open(new Intent(app, SummaryActivity.class));
        runUntil(() -> state(screen, ConnectionStatusView.RecordState.DONE_SUCCESS));
        String sid = sid(screen);

        screen.addNote(null);
        AlertDialog note = dialog(null);
        ((EditText) note.findViewById(R.id.tv_content_note)).setText("chest pain at rest");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> resultsHold(sid, "\"notes\":[\"chest pain at rest\"]"));
    }

    /** The stream stops after the countdown's last signal check, twice: the retry is judged weak on its own samples too. */
    @Test
    public void aRetryAfterAWeakSignalAtTheEndIsJudgedOnItsOwnSamples() throws Exception {
        SummaryActivity screen = open(new Intent(app, SummaryActivity.class));
        TextView countdown = screen.findViewById(R.id.tv_status);
        String weak = app.getString(R.string.connection_weak);
        for (int round = 0; round < 2; round++) {
            runUntil(() -> state(screen, ConnectionStatusView.RecordState.RECORDING) && "1".contentEquals(countdown.getText()));
            recorder.setStreaming(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue("round " + round, dialog(weak) != null);
            recorder.setStreaming(true);
            dialog(weak).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Before any recording: a note has no recording to go with, the long-term options with none
     * preselected give the default 10 s, and a reset after a storage-full failure leaves none.
     */
    @Test
    public void noteOptionsAndStatusBeforeAnyRecording() throws Exception {
        SummaryActivity screen = open(new Intent(app, SummaryActivity.class));
        screen.addNote(null);
        AlertDialog note = dialog(null);
        ((EditText) note.findViewById(R.id.tv_content_note)).setText("chest pain at rest");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> !note.isShowing());

        long[] picked = new long[1];
        DialogUtils.showLongTermRecordOptions(screen, 0, (id, duration) -> picked[0] = duration);
        runUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("LongTermRecordOptionDialogFragment") != null);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LongTermRecordOptionDialogFragment"))
                .getDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(10000L, picked[0]);

        ConnectionStatusView status = screen.recordState;
        status.updateConnectionState(ConnectionStatusView.ConnectionState.CONNECTED);
        status.updateStates(null, null, ConnectionStatusView.RecordState.DONE_ERROR, null);
        status.setRecordingErrorDetail(ConnectionStatusView.RecordState.ERROR_STORAGE_FULL);
        status.updateConnectionState(ConnectionStatusView.ConnectionState.NONE);
        status.reset();
        assertEquals(R.string.ok, ConnectionStatusView.RecordState.DONE_ERROR.getActionLabel());
    }

    /** After a second recording, picking the first in the list marks it as the selected one on the server. */
    @Test
    public void pickingTheFirstOfTwoRecordingsMarksItSelected() throws Exception {
        SummaryActivity screen = open(new Intent(app, SummaryActivity.class));
        runUntil(() -> state(screen, ConnectionStatusView.RecordState.DONE_SUCCESS));
        String first = sid(screen);
        // the user looks at the result for a moment: the screen drops the recorder's control link after a recording
        long later = System.currentTimeMillis() + 3000;
        runUntil(() -> System.currentTimeMillis() > later);
        screen.findViewById(R.id.button_record_again).performClick();
        runUntil(() -> state(screen, ConnectionStatusView.RecordState.RECORDING));
        runUntil(() -> state(screen, ConnectionStatusView.RecordState.DONE_SUCCESS));
        assertTrue(!first.equals(sid(screen)));

        screen.findViewById(R.id.button_select).performClick();
        AlertDialog list = dialog(null);
        assertEquals(2, list.getListView().getCount());
        list.getListView().performItemClick(null, 0, 0);
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> resultsHold(first, "\"selected\":true"));
    }

    /** The long-term screen, opened as the new-patient dialog opens it, sends its default 10 s as one datapack. */
    @Test
    public void longTermRecordingReachesTheServerAsDatapackOfItsPatient() throws Exception {
        Patient patient = Patient.getDefaultPatient();
        patient.id = "p7";
        controller = Robolectric.buildActivity(SummaryLongTermRecordActivity.class,
                new Intent(app, SummaryLongTermRecordActivity.class).putExtra("current_patient_info", patient)).setup();
        MelodyService.getInstance().addListener(counter);
        runUntil(() -> state(controller.get(), ConnectionStatusView.RecordState.DONE_SUCCESS));

        runUntil(() -> store.list((dir, name) -> name.endsWith(".json")).length == 1);
        String sid = store.list((dir, name) -> name.endsWith(".json"))[0].replace(".json", "");
        runUntil(() -> resultsHold(sid, "\"patient_ie_id\":\"p7\""));
        assertTrue(resultsHold(sid, "\"datapack\":true"));
    }
}
