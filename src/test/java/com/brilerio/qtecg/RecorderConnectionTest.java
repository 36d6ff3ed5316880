package com.brilerio.qtecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import app.melody.bluetooth.BluetoothService;
import app.melody.bluetooth.MelodyService;

import com.brilerio.qtecg.bluetooth.BluetoothLeService;
import com.brilerio.qtecg.delegate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.recorder.Recorder;

/** The recording screen finds, connects and watches the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Recorder.Link.class)
public class RecorderConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Recorder> recorders = new ArrayList<>();

    @Before
    public void phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Recorder.bluetoothOn();
        // what Android does on bindService: the app's GATT service
        BluetoothLeService gatt = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                gatt.onBind(null));
    }

    @After
    public void off() {
        recorders.forEach(Recorder::stop);
        MelodyService.getInstance().stop2();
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

    @Test
    public void scanFindsTheRecorderAndConnectsGattThenSerial() throws Exception {
        recorder("QT12001");
        SummaryActivity screen = Robolectric.buildActivity(SummaryActivity.class).setup().get();

        waitFor(() -> MelodyService.getInstance().getState() == BluetoothService.State.STATE_CONNECTED);
        assertEquals("QT12001", text(screen, R.id.tv_recorder_sn));
        waitFor(() -> text(screen, R.id.tv_battery_value).equals("80%"));
        System.out.println("STATUS " + text(screen, R.id.tv_status));
        waitFor(() -> !text(screen, R.id.tv_status).equals(app.getString(R.string.status_connected)));
        System.out.println("STATUS " + text(screen, R.id.tv_status));
    }
}
