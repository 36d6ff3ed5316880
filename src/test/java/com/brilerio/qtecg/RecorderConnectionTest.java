package com.brilerio.qtecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import app.melody.bluetooth.BluetoothService;
import app.melody.bluetooth.MelodyService;
import app.storage.RecorderInfoRepository;

import com.brilerio.qtecg.bluetooth.BluetoothLeService;
import com.brilerio.qtecg.delegate.R;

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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.recorder.Recorder;

/** The recording screen finds, connects and watches the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Recorder.Link.class)
public class RecorderConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Recorder> recorders = new ArrayList<>();
    private ActivityController<SummaryActivity> controller;

    @Before
    public void phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Recorder.bluetoothOn();
        // what Android does on bindService: the app's GATT service
        BluetoothLeService gatt = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                gatt.onBind(null));
        // the recording's animations follow the main looper's clock instead of ending at once
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void off() {
        // the screen lets go of the shared serial service, so the next test's screen is its only listener
        controller.pause().stop().destroy();
        recorders.forEach(Recorder::stop);
        MelodyService.getInstance().stop();
    }

    private SummaryActivity open() {
        controller = Robolectric.buildActivity(SummaryActivity.class).setup();
        return controller.get();
    }

    private Recorder recorder(String serial) {
        Recorder recorder = new Recorder(serial, 72).start();
        recorders.add(recorder);
        return recorder;
    }

    /** The main looper's clock follows real time while the Bluetooth threads work. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(SummaryActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The dialog on screen with this title, once it shows. */
    private static AlertDialog dialog(int title) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(title);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void scanFindsTheRecorderAndConnectsGattThenSerial() throws Exception {
        recorder("QT12001");
        SummaryActivity screen = open();

        waitFor(() -> MelodyService.getInstance().getState() == BluetoothService.State.STATE_CONNECTED);
        assertEquals("QT12001", text(screen, R.id.tv_recorder_sn));
        waitFor(() -> text(screen, R.id.tv_battery_value).equals("80%"));
        waitFor(() -> !text(screen, R.id.tv_status).equals(app.getString(R.string.status_connected)));
    }

    /** The picker lists the named recorders only, so a row must lead to its own recorder. */
    @Test
    public void severalRecordersOfferThePickerAndThePickedOneIsConnected() throws Exception {
        open();
        // heard by the running scan in this order: one whose name was not read, then two named ones
        Recorder unnamed = new Recorder("QT12000", 72);
        recorders.add(unnamed.start());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unnamed.bleAddress)).setName(null);
        recorder("QT12002");
        recorder("QT12003");

        AlertDialog picker = dialog(R.string.device_list_title);
        assertEquals(2, picker.getListView().getCount());
        assertEquals("QT12003", picker.getListView().getItemAtPosition(1));
        picker.getListView().performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> MelodyService.getInstance().getState() == BluetoothService.State.STATE_CONNECTED);
        assertEquals(recorders.get(2).classicAddress, new RecorderInfoRepository(app).getRecorderInfo().getBt_mac());
    }

    /** An electrode off holds the recording behind the lead-off pictures; back on, it goes on. */
    @Test
    public void electrodeOffShowsTheLeadOffDialogUntilItIsBackOn() throws Exception {
        Recorder recorder = recorder("QT12001");
        recorder.setElectrodeOff(9, true);
        SummaryActivity screen = open();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.leadoff_strip_view) != null);
        Dialog leadOff = ShadowDialog.getLatestDialog();
        assertEquals(R.mipmap.bg_strip_ra_1, shadowOf(leadOff.findViewById(R.id.bg_strip_ra).getBackground()).getCreatedFromResId());
        assertFalse(screen.recordState.isRecording());

        recorder.setElectrodeOff(9, false);
        waitFor(() -> !leadOff.isShowing());
        waitFor(() -> screen.recordState.isRecording());
    }

    @Test
    public void lowBatteryStopsTheRecordingWithItsDialog() throws Exception {
        recorder("QT12001").setBattery(10);
        SummaryActivity screen = open();

        dialog(R.string.low_battery_title);
        assertEquals("10%", text(screen, R.id.tv_battery_value));
        assertFalse(screen.recordState.isRecording());
    }

    /** Counts the data it is handed, and on the first read runs the given work. */
    private static class Reads implements BluetoothService.ServiceListener {
        final AtomicInteger count = new AtomicInteger();
        private final Runnable first;

        Reads(Runnable first) {
            this.first = first;
        }

        @Override
        public void onDataRead(byte[] buffer, int bytes) {
            if (count.getAndIncrement() == 0) {
                first.run();
            }
        }

        @Override
        public void onStateChanged(BluetoothService.State state) {
        }

        @Override
        public void onConnectionFailed() {
        }

        @Override
        public void onConnectionLost() {
        }

        @Override
        public void onDeviceConnected(String remoteDeviceName) {
        }
    }

    /** Another screen starts listening to the serial link while it hands over data: the link keeps reading. */
    @Test
    public void listenerAddedWhileDataArrivesKeepsTheLinkReading() throws Exception {
        recorder("QT12001");
        open();
        waitFor(() -> MelodyService.getInstance().getState() == BluetoothService.State.STATE_CONNECTED);
        Reads other = new Reads(() -> { });
        Reads reads = new Reads(() -> {
            Thread adding = new Thread(() -> MelodyService.getInstance().addListener(other));
            adding.start();
            try {
                adding.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        MelodyService.getInstance().addListener(reads);

        waitFor(() -> other.count.get() > 10);
        MelodyService.getInstance().removeListener(reads);
        MelodyService.getInstance().removeListener(other);
    }

    /** The serial link stopped on purpose is not reported lost to the screen. */
    @Test
    public void stoppedSerialLinkIsNotReportedLost() throws Exception {
        Recorder recorder = recorder("QT12001");
        open();
        waitFor(() -> MelodyService.getInstance().getState() == BluetoothService.State.STATE_CONNECTED);
        // with the stream quiet, the reader is blocked in its read when the stop closes the socket
        recorder.setStreaming(false);
        long quiet = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > quiet);

        MelodyService.getInstance().stop();
        long stopped = System.currentTimeMillis() + 4000;
        waitFor(() -> System.currentTimeMillis() > stopped);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** A lost link offers to reconnect; a scan that finds no recorder offers to retry. */
    @Test
    public void lostLinkOffersReconnectAndNoRecorderOffersRetry() throws Exception {
        Recorder recorder = recorder("QT12001");
        open();
        waitFor(() -> MelodyService.getInstance().getState() == BluetoothService.State.STATE_CONNECTED);

        recorder.stop();
        AlertDialog lost = dialog(R.string.connection_lost_title);
        assertEquals(app.getString(R.string.reconnect), lost.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog none = dialog(R.string.connection_failed_title);
        assertEquals(app.getString(R.string.ble_no_devices_found), shadowOf(none).getMessage().toString());
    }
}
