/*
 * Runs the ECG recording screen. It scans for a recorder over BLE, opens the BLE control link and
 * then the serial (SPP) data stream, draws the live leads, takes a timed capture, and passes that
 * capture on to upload, analysis and PDF reporting. Connection, lead and record state are kept in
 * recordState. Bluetooth broadcasts and the SPP listener move that state forward, while chartGate
 * pauses and resumes a background ChartTask that turns ecgBuffer chunks into chart series. A
 * finished capture goes from chartSignalMonitor, through the countdown timer, into currentData;
 * ShowDataTask then redraws it and RecordTask sends it. The analysis, bond, adapter and auth
 * receivers live from onCreate to onDestroy, and the GATT receiver from onResume to onPause.
 */
package com.brilerio.qtecg;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.signal.HeartRateCalc;

import base.BaseActivity;

import app.ble.BleScanner;
import app.ble.BleScannerBase;
import app.ble.EcgPacketParser;

import com.loopj.android.http.RequestParams;
import com.brilerio.qtecg.bluetooth.BluetoothConnector;
import com.brilerio.qtecg.bluetooth.BluetoothLeConnector;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.file.ECGData;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.file.LocalTime;
import com.brilerio.qtecg.file.RecorderInfo;
import com.brilerio.qtecg.file.RecordingInfo;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.server.ConfigurationObject;
import com.brilerio.qtecg.server.LoginObject;
import com.brilerio.qtecg.server.Notes;
import com.brilerio.qtecg.server.ProgressListener;
import com.brilerio.qtecg.server.RefreshListener;
import com.brilerio.qtecg.server.Selection;
import com.brilerio.qtecg.server.ServerApi;
import com.brilerio.qtecg.server.Token;
import com.brilerio.qtecg.server.User;

import app.ecg.ChartDataManager;
import app.ecg.ChartPanelBuilder;
import app.ecg.EcgBuffer;
import app.ecg.EcgChartView;
import app.ecg.FilteredEcgBuffer;
import app.ecg.RawEcgBuffer;

import pdf.PdfReportListener;
import pdf.PdfReportManager;

import periodic.PeriodicRecorder;
import periodic.PeriodicStatusView;
import periodic.PeriodicTypes;

import scan.ScanResultListener;

import app.session.SessionManager;

import app.melody.bluetooth.BluetoothService;
import app.melody.bluetooth.MelodyService;

import app.storage.FileCacheManager;
import app.storage.RecorderInfoRepository;

import app.files.FileUtils;
import upload.PatientViewModel;

import ui.ConnectionActionController;
import app.dialog.ConnectionStatusView;
import app.dialog.DialogUtils;

import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BatteryView;
import app.util.ChartGate;
import app.util.DeviceInfo;
import app.util.EcgSampleBuffer;
import app.util.LeadoffDialog;
import app.util.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also receives scan results from the BLE scanner (onScanResults) and server progress and error
 * codes (onProgress). onRefresh does nothing.
 */
public class SummaryActivity extends BaseActivity implements ProgressListener, RefreshListener, ScanResultListener {
    private static final String TAG = "SummaryActivity";

    private ProgressBar circularProgressBar;
    private TextView firstNameText;
    private TextView lastNameText;
    private TextView mrnText;
    /**
     * Null until the first layout pass that reports a nonzero unit height builds the lead panels.
     * clearCharts checks for null; most other loops over this list expect it to be filled.
     */
    private List<EcgChartView> chartItems;
    private TextView procedureTimeText;
    private TextView bpmText;

    private LeadoffDialog leadOffMonitor;
    private RecordingInfo recordingInfo;

    /**
     * Collects decoded packets only while recordState is recording. At the end of the countdown
     * its samples become the data list of the saved recording, and its weak-signal checks decide
     * whether the capture is rejected.
     */
    private EcgSampleBuffer chartSignalMonitor = new EcgSampleBuffer();

    private BatteryView batteryMonitor;
    private DeviceInfo deviceInfo;
    private CountDownTimer countDownTimer;
    /**
     * Holds the connection, lead, record and battery states that almost every method here reads
     * before acting. Most flows change it through updateStates, where a null argument leaves that
     * part unchanged.
     */
    ConnectionStatusView recordState;

    private RelativeLayout chartLayout;
    private RelativeLayout imageLayout;
    /**
     * Second set of lead panels inside imageLayout, built with the large layout. It is only
     * repainted in report mode, where it is captured to a PNG.
     */
    private List<EcgChartView> chartItemsBottom;

    private CardView connectionActionButton;
    private TextView statusTitleText;
    private TextView statusDetailText;
    private View leadOffCard;

    private ConnectionActionController uiController;

    private PdfReportManager pdfReportManager;
    private ObjectAnimator progressUpAnimator;
    private ObjectAnimator progressDownAnimator;
    private ProgressBar loadingProgressBar;
    private FileCacheManager reportManager;
    /**
     * Created on the first connection event (SPP connected or GATT connected) and kept until
     * onDestroy. Later connections reopen chartGate instead of starting a second task.
     */
    private ChartTask chartTask;
    /**
     * Live display buffer fed by onDataRead. onCreate replaces this initial raw buffer with a
     * filtered one for large layouts. ChartTask drains it in chunks, and the state code asks it
     * whether enough data has arrived.
     */
    EcgBuffer ecgBuffer = new RawEcgBuffer();
    /**
     * Pauses and resumes ChartTask's loop: open lets chunks be drawn, close holds them back, and
     * stop ends the loop for good in onDestroy.
     */
    ChartGate chartGate = new ChartGate();
    private ChartDataManager chartDataManager;
    /**
     * Samples shown by the chart data manager for a saved or finished recording. It is replaced
     * only when currentData is present, so the last list stays when there is none.
     */
    private List<ECGData> ecgDataList = new ArrayList<>();
    private PatientViewModel viewModel;
    /**
     * Set when the user aborts, so that a disconnect caused by the abort does not also pop up a
     * connection error. startScan clears it again.
     */
    private boolean isAborting = false;
    /**
     * Index of the recording picked in the cache list. It stays at -1 until first chosen, and it
     * survives between dialogs, so the list reopens on the last pick.
     */
    private int selectedIndex = -1;
    private BleScannerBase scanner;
    private BluetoothConnector bluetoothConnector;
    private AlertDialog dialog;
    private Patient currentPatient = null;
    private SessionManager loginSession;
    private Activity activity;
    /**
     * Comes from a resource flag. It picks the filtered buffer, the panel layout and the lead-off
     * dialog style.
     */
    private boolean largeLayout;
    private TextView statusText;
    private ChartPanelBuilder chartBuilder;
    private TextView fullTimerStatusText;
    private ProgressBar fullTimerProgressBar;
    private PeriodicStatusView periodicStatusView;
    /**
     * Recording being shown or sent. It is built fresh by the countdown's onFinish, or loaded from
     * a cached file in onRecordingSelected.
     */
    private JsonFileData currentData;
    private PeriodicRecorder periodicRecorder;
    /**
     * Remote device chosen in connectSpp. bondStateReceiver ignores bond events for any other
     * address, and closeSpp clears it.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Start time of the current capture, set when the recording UI starts. resetBpmDisplay clears
     * it.
     */
    private LocalTime procedureTime;
    /**
     * Recorder stored from an earlier connection. When it holds a Bluetooth MAC, the GATT connect
     * step can open SPP at once instead of waiting for the recorder to report its MAC.
     */
    private RecorderInfo recorderInfo;
    private RecorderInfoRepository recorderDeviceManager;
    private ConfigurationObject configuration;
    /**
     * Runs ChartTask, RecordTask and most ShowDataTask instances. A cached pool lets the endless
     * chart loop run beside the shorter tasks.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    private BluetoothService sppService = null;

    /**
     * Gets the shared SPP service, attaches this activity's listener once, and starts the service
     * only while it is in STATE_NONE. If start throws, the method runs again a second later, so the
     * start is retried for as long as the state stays STATE_NONE and the screen is not finishing.
     */
    private void startSppService() {
        if (this.sppService == null) {
            this.sppService = MelodyService.getInstance();
            this.sppService.addListener(this.sppListener);
        }
        // Checked again after the fetch, then the service is started only when it reports
        // STATE_NONE, so calling this while it is connecting or connected does nothing.
        if (this.sppService != null && this.sppService.getState() == BluetoothService.State.STATE_NONE) {
            try {
                this.sppService.start();
            } catch (Exception e) {
                Log2.debug(TAG, "spp service start failed:" + e.getMessage());
                // The retry goes through a Handler created on the calling thread, so it needs a
                // thread with a Looper; startScan calls this from UI paths.
                new Handler().postDelayed(() -> {
                    if (!isFinishing()) startSppService();
                }, 1000);
            }
        }
    }

    /**
     * Callbacks from the SPP link. onDataRead can run off the UI thread, which is why view work
     * inside it goes through runOnUiThread or through recordState and the helpers.
     */
    BluetoothService.ServiceListener sppListener = new BluetoothService.ServiceListener() {
        @Override
        public void onStateChanged(BluetoothService.State state) {
            // SPP connected: save the recorder, stamp its serial and firmware into recordingInfo
            // for later recordings, and make sure the chart loop is running.
            if ((state == BluetoothService.State.STATE_CONNECTED)) {
                recorderDeviceManager.save();
                recordingInfo.setRecorder_sn(recorderDeviceManager.getRecorderInfo().getSn());
                recordingInfo.setFw_version(recorderDeviceManager.getRecorderInfo().getFw_version());
                recordState.setConnectingDetail(6);
                if ((chartTask == null)) {
                    chartTask = new SummaryActivity.ChartTask();
                    chartTask.executeOn(executor);
                } else {
                    chartGate.open();
                }
            }
        }

        @Override
        public void onConnectionFailed() {
            // Closing the gate stops chart drawing while the failure dialog is shown. Reconnecting
            // reopens it through onStateChanged or the GATT connect path.
            if ((chartTask != null)) {
                chartGate.close();
            }
            handleBtConnectionFailed();
        }

        @Override
        public void onConnectionLost() {
            if ((chartTask != null)) {
                chartGate.close();
            }
            // The lost-link error builds dialogs and views, so it is posted to the UI thread from
            // this callback.
            runOnUiThread(() -> showConnectionError(R.string.bt_connection_lost));
        }

        @Override
        public void onDeviceConnected(String info) {
            recordState.setConnectingDetail(6);
            // Starts the 10-second initialization timeout that onDataRead checks.
            lastStateTime = System.currentTimeMillis();
        }

        @Override
        public void onDataRead(byte[] buffer, int len) {
            // Data is dropped while the status says recording could start, and dataType 2 battery
            // and lead-off broadcasts use the same check.
            if (recordState.canStartRecording()) return;

            // The first packets after connecting move the state to INITIALIZING and restart the
            // timeout clock.
            if (recordState.isConnected() && !recordState.isInoperable()) {
                recordState.updateConnectionState(ConnectionStatusView.ConnectionState.INITIALIZING);
                lastStateTime = System.currentTimeMillis();
            } else {
                // Timeout example: lastStateTime at 1000 ms and a packet at 11500 ms gives 10500,
                // which is at least 10000, so the connection is treated as failed. This does not
                // apply while leads are off or the recorder is inoperable, because waiting there
                // is expected.
                if (recordState.isInitializing() && !recordState.isLeadOff() && !recordState.isInoperable()
                        && System.currentTimeMillis() - lastStateTime >= (10 * 1000L)) {
                    Log2.verbose(TAG, "LongInitialization:" + (System.currentTimeMillis() - lastStateTime) + ", time:" + lastStateTime);
                    lastStateTime = System.currentTimeMillis();
                    handleBtConnectionFailed();
                    return;
                }
                // Once the display buffer says it is ready, the state becomes INITIALIZED. A
                // capture starts by itself, except in report mode when no retry is allowed; there
                // the status views are cleared instead.
                if (!recordState.isInitialized() && ecgBuffer.isReady()) {
                    recordState.updateConnectionState(ConnectionStatusView.ConnectionState.INITIALIZED);
                    if (pdfReportManager.isReportMode() && !pdfReportManager.isRetryAllowed()) {
                        runOnUiThread(() -> {
                            resetStatusViews();
                            uiController.setStatusMessage("");
                        });
                    } else {
                        clickRecord();
                    }
                }
            }

            // A null or empty decode result skips everything below, including the overflow check
            // and the counter.
            List<ECGData> packets = EcgPacketParser.decodeStream(buffer, len);
            if (packets != null && !packets.isEmpty()) {
                // Overflow is checked only on one non-empty batch in 151: the counter goes from
                // 150 to 151, passes the test, is reset to 0, and the last packet of that batch is
                // inspected.
                if (++dataCounter > 150) {
                    dataCounter = 0;
                    final ECGData lastPacket = packets.get(packets.size() - 1);
                    // An overflowing lead marks the recorder inoperable once, stops any capture
                    // and returns to INITIALIZING unless lead-off recording is allowed. This batch
                    // is then dropped, not charted.
                    if (AppUtils.hasLeadOverflow(lastPacket)) {
                        if (!recordState.isInoperable()) {
                            recordState.updateInoperable(true);
                            if (!leadOffMonitor.isAllowed()) {
                                stopAnalysis();
                                recordState.updateStates(ConnectionStatusView.ConnectionState.INITIALIZING, null, null, null);
                                lastStateTime = System.currentTimeMillis();
                                setRecordingState(false);
                                updateLeadOff(true);
                            }
                        }
                        return;
                    } else if (recordState.isInoperable()) {
                        recordState.updateInoperable(false);
                        if (!leadOffMonitor.isAllowed()) {
                            recordState.updateStates(ConnectionStatusView.ConnectionState.INITIALIZING, null, null, null);
                            lastStateTime = System.currentTimeMillis();
                            updateLeadOff(false);
                            setRecordingState(true);
                        }
                    }
                }
                // Samples go to the capture only while recording. The display buffer gets every
                // batch that reaches this point.
                if (recordState.isRecording()) {
                    chartSignalMonitor.addSamples(packets);
                }
                for (ECGData dataPoint : packets) {
                    ecgBuffer.addSample(JsonFileData.transform(dataPoint));
                }
            }
        }
    };
    /**
     * Time of the last connection-state change, in epoch milliseconds. Several flows here reset
     * it, and onDataRead compares against it for the initialization timeout.
     */
    long lastStateTime = 0L;
    /**
     * Packet-batch counter that spaces out the overflow check in onDataRead.
     */
    int dataCounter = 0;

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both turning off and off count as a lost link. showConnectionError's own guard keeps
            // the second of the two broadcasts from producing another dialog once the state shows
            // disconnecting.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    Log2.verbose(TAG, "bluetooth.STATE_OFF");
                    showConnectionError(R.string.bt_connection_lost);
                }
            }
        }
    };

    private void showConnectionError(int reasonResourceId) {
        // Skipped when already disconnecting or idle, or when the user is aborting, so one lost
        // link produces at most one dialog from these paths.
        if (this.recordState != null && this.recordState.isDisconnectingOrNone()) return;
        if (this.isAborting) return;

        clearCharts();
        this.recorderDeviceManager.clear();
        disconnectAll();
        // A lost link gets the lost title and a Reconnect button; any other reason, such as
        // bt_connection_fail, gets the failed title and Retry. Both buttons restart the scan.
        int messageId = reasonResourceId;
        int titleId = R.string.connection_lost_title;
        int buttonId = R.string.reconnect;
        if (messageId != R.string.bt_connection_lost) {
            titleId = R.string.connection_failed_title;
            buttonId = R.string.retry;
        }
        this.dialog = DialogUtils.createMessageDialogRes(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startScan();
            }
        }, messageId, titleId, buttonId);
    }

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond broadcasts are system-wide, so only events for the device chosen in connectSpp
            // are handled; events for any other device, or with no device chosen yet, are ignored.
            if (bluetoothDevice == null || device == null
                    || bluetoothDevice.getAddress() == null
                    || !bluetoothDevice.getAddress().equals(device.getAddress())) {
                return;
            }
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);

            // Bonding finished: set the same detail code that connectSpp uses for an already
            // bonded device, then refresh.
            if (bondState == BluetoothDevice.BOND_BONDED) {
                recordState.setConnectingDetail(5);
                recordState.refreshUi();
            } else if (previousState == BluetoothDevice.BOND_BONDING
                    && bondState == BluetoothDevice.BOND_NONE) {
                disconnectAll();
            }
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brilerio.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log2.warn(TAG, "gatt.ACTION_GATT_CONNECTED");
                recordState.setConnectingDetail(ConnectionStatusView.ConnectionState.STATUS_CONNECTING);
                // GATT connected: make sure the chart loop exists or resume it, then go on to SPP
                // at once if the recorder's Bluetooth MAC is already known. If it is not known,
                // SPP waits for the dataType 3 broadcast below.
                if ((chartTask == null)) {
                    Log2.warn(TAG, "connected. renew chart task");
                    chartTask = new SummaryActivity.ChartTask();
                    chartTask.executeOn(executor);
                } else {
                    chartGate.open();
                }
                clearCharts();
                batteryMonitor.setSerialNumber(recorderDeviceManager.getDeviceName());
                if (recorderInfo != null && recorderInfo.getBt_mac() != null) {
                    connectSpp(recorderInfo.getBt_mac());
                }
            } else if ("com.brilerio.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log2.warn(TAG, "gatt.ACTION_GATT_DISCONNECTED");
                // A finished recording drops the control link itself (setAnalysisResult, weak
                // signal); the serial stream stays for the next recording.
                if (!recordState.isRecordDone()) {
                    showConnectionError(R.string.bt_connection_lost);
                }
            } else if ("com.brilerio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log2.warn(TAG, "gatt services discovered.");
                // The sleep runs on the thread that delivers the broadcast and gives service
                // discovery a short head start before the connection is checked.
                bluetoothConnector.discoverServices();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The error shows only when there is no stored MAC to continue with and the
                // connector reports it is not connected.
                if (!(recorderInfo != null && recorderInfo.getBt_mac() != null)
                        && !bluetoothConnector.isConnected()) {
                    showConnectionError(R.string.bt_connection_lost);
                }
            } else if ("com.brilerio.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // type 2 carries battery and lead-off status, type 3 the recorder's mac address
                final int dataType = intent.getIntExtra("com.brilerio.bluetooth.le.EXTRA_DATA_TYPE", 0);
                if (dataType == 2) {
                    // Battery and lead-off updates are ignored in the same state that onDataRead
                    // ignores.
                    if (recordState.canStartRecording()) return;

                    // A missing battery extra arrives as -1 and is passed on to the battery view.
                    int batteryLevel = intent.getIntExtra("com.brilerio.bluetooth.le.EXTRA_DATA_BATTERY", -1);
                    batteryMonitor.setBatteryLevel(batteryLevel);
                    boolean isDisplayLeadOff = leadOffMonitor.updateLeadoffStatus(intent.getBooleanArrayExtra("com.brilerio.bluetooth.le.EXTRA_DATA"));
                    Log2.verbose(TAG, "mGattUpdateReceiver isDisplayLeadOff " + leadOffMonitor.isDisplayLeadOff() + recordState.isLeadOff() + isDisplayLeadOff);
                    // While the lead-off dialog is up, any capture is stopped and drawing paused.
                    // When leads come back on, the timeout clock restarts and drawing resumes
                    // unless lead-off recording was allowed.
                    if (leadOffMonitor.isDisplayLeadOff()) {
                        stopAnalysis();
                        setRecordingState(false);
                    }
                    if (recordState.isLeadOff() && !isDisplayLeadOff) {
                        lastStateTime = System.currentTimeMillis();
                        if (!leadOffMonitor.isAllowed()) {
                            setRecordingState(true);
                        }
                    }
                    // Pushes lead state and battery state, and resets the record state to NONE
                    // only while the lead-off dialog is shown; a null part leaves that state
                    // unchanged.
                    recordState.updateStates(null, isDisplayLeadOff ? ConnectionStatusView.LeadState.LEAD_OFF : ConnectionStatusView.LeadState.LEAD_ON, leadOffMonitor.isDisplayLeadOff() ? ConnectionStatusView.RecordState.NONE : null, batteryMonitor.getBatteryState());
                    updateLeadOff(false);
                } else if (dataType == 3) {
                    // The recorder reports its own serial-link MAC here. It is stored for the next
                    // connection and used at once to open SPP.
                    final String recorderMac = intent.getStringExtra("com.brilerio.bluetooth.le.EXTRA_DATA");
                    recorderDeviceManager.setBtMac(recorderMac);
                    connectSpp(recorderMac);
                }
            }
        }
    };

    /**
     * The order is target, then start, then status detail. setAddress must precede bindService
     * so the connector knows which address to use.
     */
    private void connectBle(String mac) {
        Log2.verbose(TAG, "connectBLE:" + mac);
        this.bluetoothConnector.setAddress(mac);
        this.bluetoothConnector.bindService();
        this.recordState.setConnectingDetail(1);
    }

    @SuppressLint("MissingPermission")
    private void connectSpp(String mac) {
        // Only continues while the status is in a connecting detail. This stops a late MAC
        // broadcast from opening SPP after a teardown.
        if (!this.recordState.isConnectingDetail()) return;

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A badly formed MAC fails before getRemoteDevice, which would otherwise throw on it.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            handleBtConnectionFailed();
            return;
        }
        BluetoothDevice device = btAdapter.getRemoteDevice(mac);
        if (device == null) {
            handleBtConnectionFailed();
            return;
        }
        bluetoothDevice = device;
        // A device that is already bonded skips the pairing detail. Otherwise the pairing detail
        // stays until bondStateReceiver reports bonded or refused.
        this.recordState.setConnectingDetail(device.getBondState() == BluetoothDevice.BOND_BONDED ? 5 : ConnectionStatusView.ConnectionState.STATUS_PAIRING);
        this.recordState.refreshUi();

        try {
            this.sppService.connect(device);
        } catch (Exception e) {
            Log2.debug(TAG, "spp service connect failed:" + e.getMessage());
            handleBtConnectionFailed();
        }
    }

    private void disconnectAll() {
        // Works at most once per connection: the first call moves the state to DISCONNECTING, so
        // nested calls from the error paths return here.
        if (this.recordState == null || this.recordState.isDisconnectingOrNone()) return;

        this.recordState.updateConnectionState(ConnectionStatusView.ConnectionState.DISCONNECTING);
        // Teardown order: stop the periodic job, reset the progress ring, end any capture, then
        // close BLE and SPP, pause charting and clear buffered data, and finally reset the
        // lead-off, battery and status models.
        this.periodicRecorder.stopPeriodic();
        cancelChartOnUi();
        stopAnalysis();
        closeBluetoothLe();
        closeSpp();

        if (chartTask != null) {
            chartGate.close();
        }
        if (this.ecgBuffer != null) {
            this.ecgBuffer.clear();
        }
        this.leadOffMonitor.closeDialog();
        this.batteryMonitor.reset();
        this.recordState.reset();
    }

    private void closeBluetoothLe() {
        if (bluetoothConnector != null) {
            // Disconnects, closes and unbinds, in that order, releasing the link before the
            // service binding.
            bluetoothConnector.disconnect();
            bluetoothConnector.close();
            bluetoothConnector.unbindService();
        }
    }

    /**
     * sppService is always nulled, even if close throws, so startSppService fetches and starts
     * the service again next time.
     */
    private void closeSpp() {
        bluetoothDevice = null;
        try {
            if (this.sppService != null) {
                this.sppService.removeListener(this.sppListener);
                this.sppService.stop();
                this.sppService = null;
            }
        } catch (Exception e) {
            Log2.debug(TAG, "spp service close exception.:" + e.getMessage());
            e.printStackTrace();
        } finally {
            sppService = null;
        }
    }

    private final BroadcastReceiver analysisReceiver = new BroadcastReceiver() {
        // Last SID received. It is kept across broadcasts but only read inside the SID branch.
        String analysisSid = "";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log2.verbose(TAG, "mAnalysisUpdateReceiver:" + action);
            if ("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_SID_AVAILABLE".equals(action)) {
                analysisSid = intent.getStringExtra("analysis.sid");
                // The SID goes onto the current recording, the analysis counts as successful
                // (which also drops the BLE link), and the periodic schedule restarts in normal
                // mode. Without a recording only the session is told.
                if (currentData != null) {
                    currentData.setSID(analysisSid);
                    periodicRecorder.setMode(PeriodicTypes.Mode.STANDER);
                    setAnalysisResult(true);
                    periodicRecorder.startPeriodic(SummaryActivity.this, false);
                }
                pdfReportManager.getSession().notifyAnalysisReady();
            } else if ("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_REPORT_AVAILABLE".equals(action)) {
                hideLoading();
                pdfReportManager.handleReportIntent(intent);
            }
        }
    };

    private void hideLoading() {
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    private void initParameters(Bundle savedInstance) {
        Intent intent = getIntent();
        // Saved state wins over the launch intent. When there is neither, the method returns
        // before the defaulting below and currentPatient is left unchanged.
        if (savedInstance != null) {
            this.configuration = (ConfigurationObject) savedInstance.getSerializable("configuration.result");
            this.currentPatient = (Patient) savedInstance.getSerializable(Patient.RESTORE_KEY);
        } else if (intent == null) {
            return;
        } else {
            this.configuration = (ConfigurationObject) intent.getSerializableExtra("configuration.result");
            this.currentPatient = (Patient) intent.getSerializableExtra("current_patient_info");
        }
        Log2.verbose(TAG, "getInitParameters:patientId:" + (this.currentPatient != null ? this.currentPatient.getId() : "null"));
        if (this.currentPatient == null) {
            this.currentPatient = new Patient();
        }
        // An empty patient is filled from the shared current patient, or from the default patient
        // when the shared one is empty.
        if (this.currentPatient.isThisPatientEmpty()) {
            this.currentPatient.copy(Patient.isEmpty() ? Patient.getDefaultPatient() : Patient.sCurrentPatient);
        }
    }

    private void handleBtConnectionFailed() {
        Log2.verbose(TAG, "handleBTConnectionFailed");
        // Posted to the UI thread because callers include the SPP listener and onDataRead.
        runOnUiThread(() -> showBtConnectionFail());
    }

    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED".equals(action)) {
                return;
            }
            // A missing type arrives as 0 and falls to the default branch in onAuthResult, which
            // logs out.
            int type = intent.getIntExtra("authType", 0);
            User loginUser = (User) intent.getSerializableExtra("authUser");
            Token loginToken = (Token) intent.getSerializableExtra("authToken");

            onAuthResult(type, loginUser, loginToken);
        }
    };

    private void onAuthResult(int type, User user, Token token) {
        // Type 1 resumes the report session's login, 2 and 3 show the offline dialog and log out,
        // 4 copies the session user into the LoginObject statics, and any other type logs out.
        switch (type) {
            case 1:
                pdfReportManager.getSession().resumeLogin();
                break;
            case 2:
            case 3:
                showNoInternetUi();
                logoutAndReset();
                break;
            case 4:
                LoginObject.sId = this.loginSession.getUserId();
                LoginObject.sName = this.loginSession.getUserName();
                LoginObject.sIsPatient = this.loginSession.isPatient();
                break;
            default:
                logoutAndReset();
                break;
        }
    }

    private void logoutAndReset() {
        AppUtils.clearLoginInfo();
        AppUtils.resetCurrentPatient();
    }

    private boolean isPatientLogin() {
        return this.loginSession.isPatient();
    }

    /**
     * Synchronized so that the timer tick and the final check do not overlap. The timer form uses
     * the recent-window test and stops the capture; the final form tests the whole capture and
     * discards its samples.
     */
    private synchronized boolean checkWeakSignal(boolean isTimer) {
        Log2.verbose(TAG, "isWeakSignal " + isTimer);
        boolean weakTriggered = false;
        if (isTimer && chartSignalMonitor.isWeakSignalRecent()) {
            stopAnalysis();
            weakTriggered = true;
        } else if (!isTimer && chartSignalMonitor.isWeakSignal()) {
            Log2.verbose(TAG, "isWeakSignal -2");
            chartSignalMonitor.clearSamples();
            weakTriggered = true;
        }
        // A weak signal ends the capture as an error and drops the BLE link. A running periodic
        // job records the failure and schedules its next run; otherwise the user chooses retry or
        // abort.
        if (weakTriggered) {
            recordState.updateStates(null, null, ConnectionStatusView.RecordState.DONE_ERROR, null);
            recordState.setRecordingErrorDetail(ConnectionStatusView.RecordState.ERROR_WEAK_SIGNAL);
            if (bluetoothConnector != null) {
                bluetoothConnector.disconnect();
                bluetoothConnector.resetConnection();
            }
            Log2.verbose(TAG, "isWeakSignal -3");
            if (this.periodicRecorder.isActive()) {
                Log2.verbose(TAG, "isWeakSignal -4");
                this.periodicRecorder.setStatus(PeriodicTypes.Status.WEAK_SIGNAL, "");
                this.periodicStatusView.setStatusText(getResources().getString(R.string.status_local_weak_signal));
                clearCharts();
                this.periodicRecorder.startPeriodic(SummaryActivity.this, true);
                Log2.verbose(TAG, "isWeakSignal -5");
            } else {
                DialogUtils.createAlertDialogRes(activity, (dialogInterface, i) -> onWeakSignalRetry(dialogInterface, i), R.string.connection_weak, -1, R.string.retry, (dialogInterface, i) -> onWeakSignalCancel(dialogInterface, i), R.string.no);
            }
        }
        return weakTriggered;
    }

    /**
     * Draws a whole recording into the lead panels and then, unless quiet, starts RecordTask to
     * send it. Quiet runs only redisplay a saved or loaded recording.
     */
    private class ShowDataTask extends BackgroundTask<Void, Void, Void> {
        private boolean isStarted = false;
        private boolean isQuiet = false;

        protected ShowDataTask(boolean isQuiet) {
            this.isStarted = true;
            this.isQuiet = isQuiet;
        }

        @Override
        protected Void doInBackground(Void item) {
            try {
                // Series are built off the UI thread. The views are repainted in onProgressUpdate,
                // which publishProgress below triggers.
                SummaryActivity.this.repaintCharts(true);
            } catch (Exception ex) {
                Log2.debug(TAG, "ShowDataTask error: " + ex.getMessage());
                ex.printStackTrace();
            }
            publishProgress(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log2.verbose(TAG, "ShowDataTask stop");
            // The displayed samples are saved before any upload starts, whether quiet or not.
            reportManager.saveDataPoints(ecgDataList);
            if (!this.isStarted) {
                return;
            }
            if (!isQuiet) {
                new RecordTask().executeOn(executor);
            }
        }

        @Override
        protected void onProgressUpdate(Void item) {
            for (EcgChartView chartView : SummaryActivity.this.chartItems) {
                chartView.repaint();
            }
            // In report mode a non-quiet run also redraws the hidden bottom panels and saves them
            // as a PNG for the report.
            if (SummaryActivity.this.pdfReportManager.isReportMode() && !isQuiet) {
                for (EcgChartView chartView : SummaryActivity.this.chartItemsBottom) {
                    chartView.repaint();
                }
                SummaryActivity.this.reportManager.captureViewToPng(SummaryActivity.this.imageLayout);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log2.verbose(TAG, "ShowDataTask.onPreExecute");
        }
    }

    public void onClickConnect(View v) {
        // Ignored while the progress ring is up or a capture is in any record state. When
        // initialized it works as disconnect; otherwise it starts a scan through the permission
        // check, unless initialization is already under way.
        if (this.circularProgressBar.getVisibility() != View.VISIBLE && recordState.getRecordState() == ConnectionStatusView.RecordState.NONE) {
            if (this.recordState.isInitialized()) {
                this.uiController.showDisconnected();
                disconnectAll();
                this.uiController.clearStatus();
                resetStatusViews();
            } else {
                if (!this.recordState.isInitializing()) {
                    checkPermissions(true);
                }
                this.uiController.showConnecting();
            }
        }
    }

    /**
     * Chosen after the critical-battery warning to keep recording. Lead-off or inoperable without
     * permission sends the flow back to INITIALIZING instead.
     */
    private void onRecordEndCancel(DialogInterface dialog, int which) {
        if (recordState.isInoperable() || recordState.isLeadOff()) {
            if (!leadOffMonitor.isAllowed()) {
                recordState.updateStates(ConnectionStatusView.ConnectionState.INITIALIZING, null, null, null);
                setRecordingState(false);
                return;
            }
        }
        setRecordingState(true);
        startRecording();
    }

    private void onRecordAbortConfirm(DialogInterface dialog, int which) {
        setRecordingState(false);
        abortConnection();
    }

    private void onRecordEndConfirm(DialogInterface dialog, int which) {
        setRecordingState(false);
        abortConnection();
    }

    private void abortConnection() {
        if (recordState == null) {
            return;
        }
        // isAborting is set before any teardown so that the resulting disconnect broadcasts do not
        // open error dialogs.
        clearCharts();
        isAborting = true;
        if (recordState.isConnecting()) {
            disconnectAll();
        } else {
            switch (recordState.getConnectionState()) {
                // While scanning, the scan is stopped and control falls through to SCANNED, which
                // resets the state to NONE. With no scanner nothing changes.
                case SCANNING:
                    if (scanner != null) {
                        scanner.stopScan();
                    } else {
                        return;
                    }
                case SCANNED:
                    recordState.updateConnectionState(ConnectionStatusView.ConnectionState.NONE);
                    return;
                default:
                    return;
            }
        }
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    private void showBtConnectionFail() {
        showConnectionError(R.string.bt_connection_fail);
    }

    private void onWeakSignalRetry(DialogInterface dialog, int which) {
        clearCharts();
        clickRecordAgain(null);
    }

    private void onWeakSignalCancel(DialogInterface dialog, int which) {
        abortConnection();
    }

    private void onDoneExit(DialogInterface dialog, int which) {
        // Clearing the group id before leaving keeps the next screen from reusing it.
        this.recordingUuid = null;
        onBackPressed();
    }

    private void onPeriodicSelected(long periodValue) {
        // Choosing a period turns on auto-start, permits recording with leads off, and starts a
        // capture right away when the state allows.
        this.periodicRecorder.setAutoStart(Boolean.TRUE);
        this.uiController.setEnabledState(true);
        this.periodicStatusView.setVisible(true);
        this.periodicRecorder.setPeriod(periodValue);
        this.leadOffMonitor.allowDisplay();
        this.leadOffMonitor.keepAllowedFlag();
        clickRecordAgain(null);
    }

    public void onClickPeriodic(View v) {
        this.periodicRecorder.selectPeriodic(this, largeLayout, (item) -> onPeriodicSelected(item));
    }

    private String recordingFileName;
    private String recordingUuid;

    public void clickRecordAgain(View view) {
        // Runs only when initialized and either the last capture has finished or, in report mode,
        // nothing is recorded yet. It resets lead-off and status views, reopens drawing and starts
        // a fresh capture.
        if (this.recordState.isInitialized() && (this.recordState.isRecordDone() || this.pdfReportManager.isReportMode() && this.recordState.getRecordState() == ConnectionStatusView.RecordState.NONE)) {
            leadOffMonitor.reset();
            this.circularProgressBar.setVisibility(View.VISIBLE);
            this.statusText.setVisibility(View.VISIBLE);
            this.statusTitleText.setVisibility(View.INVISIBLE);
            this.statusDetailText.setVisibility(View.INVISIBLE);
            this.connectionActionButton.setVisibility(View.VISIBLE);
            uiController.clearStatus();
            this.recordState.updateStates(ConnectionStatusView.ConnectionState.INITIALIZED, null, ConnectionStatusView.RecordState.NONE, null);
            this.recordingFileName = "";
            chartGate.open();
            clickRecord();
        }
    }

    private void showNoInternetUi() {
        runOnUiThread(() -> showNoInternet());
    }

    private void showNoInternet() {
        resetStatusViews();
        circularProgressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        // Besides the dialog, the record is marked successful and the BLE link is dropped; one
        // choice uploads again through onUploadConfirm, the other resets through onRetryUpload.
        DialogUtils.createAlertDialogRes(this, (dialogInterface, i) -> this.onUploadConfirm(dialogInterface, i), R.string.no_internet_connection, R.string.no_internet_connection_title, R.string.retry, (dialogInterface, i) -> this.onRetryUpload(dialogInterface, i), R.string.ok).show();
        recordState.updateStates(null, null, ConnectionStatusView.RecordState.DONE_SUCCESS, null);
        if (bluetoothConnector != null) {
            bluetoothConnector.disconnect();
            bluetoothConnector.resetConnection();
        }
    }

    private void startRecordingUi() {
        // The ring first runs down over 3 seconds; that animator's end starts the 0 to 50 run-up,
        // and the run-up's start starts the countdown, so the capture timer begins only after the
        // buffer phase.
        progressDownAnimator.start();
        procedureTime = LocalTime.getInstance();
        procedureTimeText.setText(procedureTime.getDisplayString());
    }

    private class RecordTask extends BackgroundTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log2.verbose(TAG, "RecordTask.onPreExecute");
            // The action button stays disabled until the down animator is cancelled or restarted.
            connectionActionButton.setClickable(false);
        }

        @Override
        protected Void doInBackground(Void item) {
            Log2.verbose(TAG, "RecordTask.doInBackground");
            currentData.setPatientId(currentPatient.getId());
            // Report mode uploads through the PDF session. Otherwise the recording is shared and
            // its file name kept, which onPostExecute checks.
            if (pdfReportManager.isReportMode()) {
                pdfReportManager.getSession().startUpload();
            } else {
                recordingFileName = sendRecording(currentData, currentPatient.getId());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log2.verbose(TAG, "RecordTask stopECG");
            // Report mode that does not return a PDF is finished at once; all other cases wait in
            // UPLOADING for analysis.
            if (pdfReportManager.isReportMode() && !pdfReportManager.isReturnPdf()) {
                recordState.updateStates(null, null, ConnectionStatusView.RecordState.DONE_SUCCESS, null);
            } else {
                recordState.updateStates(null, null, ConnectionStatusView.RecordState.UPLOADING, null);
            }
            chartSignalMonitor.clearSamples();
            ecgBuffer.clear();
            // With a file name the saved recording is redrawn quietly from currentData, and live
            // drawing stays paused. An empty name leaves the charts as they are.
            if (!TextUtils.isEmpty(recordingFileName)) {
                chartGate.close();
                updateReportData();
                chartDataManager.resetSeries();
                for (EcgChartView chartView : chartItems) {
                    chartView.repaint();
                }
                new ShowDataTask(true).execute();
            }
            onRecordingSent();
        }
    }

    /**
     * Hands a finished recording to the upload for analysis and returns its file name.
     */
    String sendRecording(JsonFileData data, String patientId) {
        // The false flag marks a normal share; the PDF login path calls prepareShare with true.
        return reportManager.prepareShare(data, patientId, false);
    }

    /**
     * Called once a finished recording has been handed to the upload.
     */
    void onRecordingSent() {
    }

    private void updateReportData() {
        if (currentData != null) {
            // The true argument asks for the transformed samples that the chart manager draws.
            ecgDataList = currentData.getTransformedDataList(true);
        }
        chartDataManager.setData(ecgDataList);
    }

    private void onLeaveConfirm(DialogInterface dialogInterface, int i) {
        onBackPressed();
    }

    private void resetStatusViews() {
        // Hides the ring, counter, action button and status texts, and puts back the default ring
        // drawables that the recording animators swap out.
        this.circularProgressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.circular_progressbar));
        this.circularProgressBar.setBackground(getResources().getDrawable(R.drawable.circular_background));
        this.circularProgressBar.setVisibility(View.INVISIBLE);
        this.statusText.setVisibility(View.INVISIBLE);
        this.connectionActionButton.setVisibility(View.INVISIBLE);
        this.statusTitleText.setVisibility(View.INVISIBLE);
        this.statusDetailText.setVisibility(View.INVISIBLE);
    }

    private void cancelChartOnUi() {
        // Called from background paths such as disconnectAll, so the animator and view reset is
        // posted to the UI thread.
        runOnUiThread(() -> resetChartViews());
    }

    private void resetRecord() {
        // Only used in report mode. Any other mode returns without touching state.
        if (!this.pdfReportManager.isReportMode()) return;
        if (this.recordState.isInitialized()) {
            uiController.setStatusMessage("");
        } else {
            uiController.clearStatus();
        }
        this.leadOffMonitor.reset();
        if (this.ecgBuffer != null) {
            this.ecgBuffer.clear();
        }
        this.chartSignalMonitor.clearSamples();
        // Goes back to an initialized, not-recording state with empty buffers and an empty file
        // name, and reopens drawing, ready for the next capture.
        this.recordState.updateStates(ConnectionStatusView.ConnectionState.INITIALIZED, null, ConnectionStatusView.RecordState.NONE, null);
        clearCharts();

        this.recordingFileName = "";
        chartGate.open();
    }

    private void onRetryUpload(DialogInterface dialog, int which) {
        resetRecord();
    }

    private void onUploadConfirm(DialogInterface dialog, int which) {
        // Report mode uploads through the session; otherwise the recording is shared again and its
        // file name replaced.
        this.recordState.updateStates(null, null, ConnectionStatusView.RecordState.UPLOADING, null);
        if (this.pdfReportManager.isReportMode()) {
            this.pdfReportManager.getSession().startUpload();
        } else {
            this.recordingFileName = this.reportManager.prepareShare(this.currentData, this.currentPatient.getId(), false);
        }
        this.circularProgressBar.setVisibility(View.VISIBLE);
        this.statusText.setVisibility(View.VISIBLE);
    }

    private void onDeviceCancel(DialogInterface dialog, int which) {
        abortConnection();
    }

    private void onDeviceChosen(List<ScanResult> results, DialogInterface dialog, int position) {
        ListView listView = ((AlertDialog) dialog).getListView();
        // The selected row comes from the list view's tag, not from position, and falls back to
        // row 0. An index past the end of the named results does nothing.
        int index = listView.getTag() != null ? (Integer) listView.getTag() : 0;
        if (results.size() > index) {
            onScanResultSelected(results.get(index));
        }
    }

    private void onRetryScan(DialogInterface dialog, int which) {
        startScan();
    }

    private void onRecordingSelected(String[] choices, DialogInterface dialog, int which) {
        ListView listView = ((AlertDialog) dialog).getListView();
        // The tag holds the row checked in the selection list. Without a tag the previous
        // selectedIndex is used.
        if (listView.getTag() != null) {
            this.selectedIndex = (Integer) listView.getTag();
        }
        // Rejects a negative index or one past the end, which covers the case of an empty cache
        // list where selectedIndex stays at -1.
        if (choices.length <= this.selectedIndex || this.selectedIndex < 0) {
            Log2.verbose(TAG, "select:" + this.selectedIndex);
            return;
        }
        String fileName = choices[this.selectedIndex];

        File selectedFile = this.reportManager.findCacheFile(fileName);
        this.procedureTimeText.setText(fileName);
        this.currentData = this.reportManager.readJsonData(selectedFile);
        this.recordingFileName = selectedFile.getName();
        // Live drawing is paused before the loaded recording replaces the chart data.
        chartGate.close();
        updateReportData();
        new ShowDataTask(true).executeOn(executor);
        int bpm = this.currentData.getBPM();
        // An invalid stored rate shows the default rate text instead of the number.
        if (HeartRateCalc.isValidBpm(bpm)) {
            this.bpmText.setText(String.valueOf(bpm));
        } else {
            this.bpmText.setText(R.string.default_vent_rate_value);
        }
        // A recording with no analysis SID only has its group selection updated; one with an SID
        // is synced as a group.
        if (TextUtils.isEmpty(this.currentData.getSID())) {
            this.reportManager.selectRecordingsInGroup(this.recordingFileName, this.recordingUuid);
        } else {
            this.reportManager.syncRecordingGroup(this.currentData);
        }
    }

    private void stopAnalysis() {
        // Samples are discarded and the ring and timer cancelled only while recording, so the
        // countdown's onFinish sees a non-recording state and saves nothing.
        if (this.recordState.isRecording()) {
            this.chartSignalMonitor.clearSamples();
            runOnUiThread(() -> cancelAnimations());
        }
        this.recordState.updateStates(null, null, ConnectionStatusView.RecordState.NONE, null);
        // The cancel broadcast is sent every time, even when nothing was recording.
        this.sendBroadcast(new Intent("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_RESULT_CANCEL"));
    }

    private class ChartTask extends BackgroundTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log2.verbose(TAG, "chart task onPreExecute");
        }

        @Override
        protected Void doInBackground(Void item) {
            Log2.verbose(TAG, "chart task doInBackground");
            // The loop exits only when the gate reports stopped, which onDestroy sets before
            // cancelling the task. Errors are logged and the loop goes on.
            while (true) {
                try {
                    chartGate.await();
                    if (chartGate.isStopped()) {
                        return null;
                    }
                    // Each ready chunk is appended and drawn off the UI thread; the heart rate
                    // then goes through publishProgress to the view update.
                    if (ecgBuffer.hasChunk()) {
                        chartDataManager.appendChunk(ecgBuffer.getChunk());
                        repaintCharts(false);
                        publishProgress(ecgBuffer.getHeartRate());
                    }
                } catch (Exception ex) {
                    Log2.debug(TAG, "chart task error: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        private void repaintChartViews() {
            Log2.verbose(TAG, "chart task repaintChartViews");
            for (EcgChartView chartView : chartItems) {
                // When the recorder is inoperable and no periodic job runs, every panel is cleared
                // and repainted blank. Otherwise only panels at the active visible position are
                // repainted.
                if (!recordState.isInoperable() || periodicRecorder.isActive()) {
                    if (AppUtils.isPositionVisible(chartDataManager.getActiveItem(), chartView.getChartItem())) {
                        chartView.repaint();
                        continue;
                    }
                    continue;
                }
                chartView.clearSeries();
                chartView.repaint();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            Log2.verbose(TAG, "chart task stop");
        }

        @Override
        protected void onProgressUpdate(Integer newHeartRate) {
            super.onProgressUpdate(newHeartRate);
            Log2.verbose(TAG, "chart task onProgressUpdate");
            this.repaintChartViews();
            // A null or out-of-range rate shows the default text. For example, a rate of 72 that
            // HeartRateCalc accepts is shown as "72".
            if (newHeartRate != null && HeartRateCalc.isValidBpm(newHeartRate)) {
                String ventrate = Integer.toString(newHeartRate);
                Log2.verbose(TAG, "mVentrateValue:" + ventrate);
                SummaryActivity.this.bpmText.setText(ventrate);
            } else {
                SummaryActivity.this.bpmText.setText(R.string.default_vent_rate_value);
            }
        }
    }

    public void fetchReportFromServer(View view) {
        // The loading bar is shown before the checks below, so it appears even when nothing is
        // fetched.
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        if (this.reportManager == null || this.currentData == null) {
            return;
        }
        // The second argument is true outside report mode, and the third follows whether the
        // patient is a guest.
        this.reportManager.syncRecording(currentData.getSID(), !pdfReportManager.isReportMode(), this.currentPatient.isGuest());
    }

    public void onClickSelected(View v) {
        String[] choices = this.reportManager.listCacheFileIds();
        // First opening preselects the last cached entry. With no entries, length minus one is -1,
        // so nothing is preselected.
        if (selectedIndex == -1) {
            selectedIndex = choices.length - 1;
        }
        DialogUtils.showSelectionList(this, choices, selectedIndex, (dialog, which) -> onRecordingSelected(choices, dialog, which));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        // Both calls run before any layout listener, so the unit height is measured again in the
        // listener below.
        AppUtils.removeOneUnitHeight(this);
        AppUtils.removeMiniEmptyPanelOneUnitHeight(this);
        Log2.verbose(TAG, "onCreate");
        this.activity = this;
        this.loginSession = new SessionManager(this);
        boolean tabletLayout = AppUtils.isTablet();
        this.chartLayout = findViewById(R.id.chart);
        this.imageLayout = findViewById(R.id.rl_image);
        this.recordState = new ConnectionStatusView(this);
        this.uiController = new ConnectionActionController(this, tabletLayout);
        this.viewModel = new ViewModelProvider(this).get(PatientViewModel.class);
        this.chartBuilder = new ChartPanelBuilder(this);
        this.largeLayout = this.getResources().getBoolean(R.bool.large_layout);

        /* add panels when view size is ready */
        boolean isSingleMode = tabletLayout && !this.largeLayout;
        chartLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AppUtils.saveLayoutMetrics(SummaryActivity.this.activity, SummaryActivity.this.chartLayout, tabletLayout ? true : SummaryActivity.this.largeLayout);
                // Layout passes can arrive before the unit height is known; panels are built on
                // the first pass that has it, and the listener then removes itself so they are
                // built only once.
                if (AppUtils.getOneUnitHeight(SummaryActivity.this.activity) != 0 && SummaryActivity.this.chartItems == null) {
                    SummaryActivity.this.chartItems = SummaryActivity.this.chartBuilder.addLeadPanels(SummaryActivity.this.chartLayout, SummaryActivity.this.largeLayout, isSingleMode);
                    SummaryActivity.this.chartLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        imageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The bottom panels are built on the first layout pass of the image area, always
                // in large layout and not single mode.
                SummaryActivity.this.chartItemsBottom = SummaryActivity.this.chartBuilder.addLeadPanels(SummaryActivity.this.imageLayout, true, false);
                imageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        this.firstNameText = this.findViewById(R.id.tv_first_name);
        this.lastNameText = this.findViewById(R.id.tv_last_name);
        this.mrnText = this.findViewById(R.id.tv_mrn);
        this.procedureTimeText = this.findViewById(R.id.procedure_time);

        this.bpmText = findViewById(R.id.tv_bpm);
        this.batteryMonitor = new BatteryView(activity);
        this.leadOffMonitor = new LeadoffDialog(activity, largeLayout);
        // Lifecycle order matters: the receivers, timers, managers and listeners created below are
        // used by receiver callbacks, so they must exist before the end of onCreate registers them.
        this.connectionActionButton = findViewById(R.id.connection_action_button);
        this.statusTitleText = findViewById(R.id.tv_status_title);
        this.statusDetailText = findViewById(R.id.tv_status_detail);
        this.leadOffCard = findViewById(R.id.lead_off_card);

        initParameters(savedInstanceState);
        initTimers();
        this.loadingProgressBar = findViewById(R.id.loading_progress_bar);

        this.scanner = new BleScanner(this);
        this.bluetoothConnector = new BluetoothLeConnector(this);
        this.reportManager = new FileCacheManager(this);
        this.recorderDeviceManager = new RecorderInfoRepository(this);
        // Replaces the field's initial raw buffer: large layouts draw filtered data.
        this.ecgBuffer = largeLayout ? new FilteredEcgBuffer() : new RawEcgBuffer();
        this.chartDataManager = new ChartDataManager(largeLayout || isSingleMode, false);

        this.deviceInfo = new DeviceInfo(this);
        this.recordingInfo = new RecordingInfo();
        recordingInfo.setApp_version(deviceInfo.getAppVersionShort());
        recordingInfo.setModel_name(deviceInfo.getModelShort());
        recordingInfo.setOs_version(deviceInfo.getOsVersionShort());
        // One group id per screen visit; every capture made here is stored under this group until
        // Done or onDestroy clears it.
        this.recordingUuid = UUID.randomUUID().toString();

        // Patient logins cannot open reports or choose cached recordings.
        if (isPatientLogin()) {
            findViewById(R.id.button_report).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_select).setVisibility(View.INVISIBLE);
        }

        this.pdfReportManager = new PdfReportManager(getIntent(), new PdfReportListener() {
            private void loginToServer(ServerApi loginServerApi, String email, RequestParams params) {
                loginServerApi.authenticateLocation("email=" + email, params);
            }

            private void showRetrieving() {
                loadingProgressBar.setVisibility(View.VISIBLE);
                statusText.setText(R.string.processing_retrieve_pdf);
                connectionActionButton.setVisibility(View.INVISIBLE);
            }

            // Returns the result to the caller with read and write grants: the recording's clip
            // data, plus the PDF and report URIs when a PDF is asked for. The share name is taken
            // from the PDF or from the recording file. The screen then finishes.
            private void shareResult(Uri pdfUri, Uri reportUri, DialogInterface dialog, int which) {
                Intent intent = new Intent("com.brilerio.qtecg.ACTION_RETURN_FILE");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra("patientID", pdfReportManager.getPatientId());
                intent.putExtra("RETURN_PDF", pdfReportManager.isReturnPdf());
                intent.putExtra("recorderSN", recordingInfo.getRecorder_sn());
                String shareFileName = pdfReportManager.isReturnPdf() ? reportManager.getBaseName(pdfUri.toString()) : reportManager.getBaseName(recordingFileName);
                intent.putExtra("shareFileName", shareFileName);
                ClipData clipData = reportManager.createClipData(recordingFileName);
                if (pdfReportManager.isReturnPdf()) {
                    clipData.addItem(new ClipData.Item(pdfUri));
                    clipData.addItem(new ClipData.Item(reportUri));
                }
                intent.setClipData(clipData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            private void retryOrRestart() {
                // Retry starts a new capture right away when allowed; otherwise the screen goes
                // back to a ready state without recording.
                if (pdfReportManager.isRetryAllowed()) {
                    clearCharts();
                    clickRecordAgain(null);
                } else {
                    resetRecord();
                }
            }

            private void onRetryClicked(DialogInterface dialog, int which) {
                Log2.verbose(TAG, "onPDFAvailable :retry");
                runOnUiThread(() -> retryOrRestart());
            }

            private void showCompletedDialog(Uri pdfUri, Uri reportUri) {
                resetStatusViews();
                DialogUtils.createAlertDialogRes(activity, (dialog, which) -> shareResult(pdfUri, reportUri, dialog, which), R.string.record_completed_message, -1, R.string.record_completed_done, (dialog, which) -> onRetryClicked(dialog, which), R.string.record_completed_retry);
            }

            @Override
            public void onPdfAvailable(Uri pdfUri, Uri reportUri) {
                Log2.verbose(TAG, "onPDFAvailable " + pdfUri + reportUri + "\n" + recordingFileName);
                runOnUiThread(() -> showCompletedDialog(pdfUri, reportUri));
            }

            @Override
            public void onRecordDataReady() {
                Log2.verbose(TAG, "onRecordDataReady " + pdfReportManager.isReturnPdf());
                // When no PDF is wanted, the recording file itself is saved and its name becomes
                // the shared file.
                if (!pdfReportManager.isReturnPdf()) {
                    File file = reportManager.saveRecordFile(currentData);
                    recordingFileName = file.getName();
                }
            }

            @Override
            public void onPdfRetrieving() {
                Log2.verbose(TAG, "onPDFRetrieving");
                runOnUiThread(() -> showRetrieving());
            }

            @Override
            public void onPdfIdle() {
            }

            @Override
            public void onPdfRetrieve() {
                Log2.verbose(TAG, "onPDFRetrieve");
                // The report is fetched two seconds later; the Handler is created on the thread
                // that delivers this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchReportFromServer(null);
                    }
                }, 2000);
            }

            @Override
            public void onGeneratorLoginSuccess() {
                Log2.verbose(TAG, "onPDFGeneratorLoginSuccess");
                recordingFileName = reportManager.prepareShare(currentData, currentPatient.getId(), true);
            }

            @Override
            public void onPdfNeedGenerate(String email, String password) {
                Log2.verbose(TAG, "onPDFNeedGenerate");
                // The credentials go only into the request parameters, and the login call is made
                // on the UI thread.
                RequestParams params = new RequestParams();

                params.put("username", email);
                params.put("password", password);
                ServerApi loginServerApi = new ServerApi(SummaryActivity.this);
                runOnUiThread(() -> loginToServer(loginServerApi, email, params));
            }
        });
        this.pdfReportManager.start(tabletLayout);
        if (this.pdfReportManager.isReportMode()) {
            this.resetStatusViews();
        }

        this.fullTimerProgressBar = findViewById(R.id.circular_progress_bar_full_timer);
        this.fullTimerStatusText = findViewById(R.id.tv_full_timer_status);
        this.periodicStatusView = new PeriodicStatusView(this);
        this.periodicRecorder = new PeriodicRecorder(this, currentPatient, new PeriodicRecorder.Callback() {

            SpannableStringBuilder countString;

            @Override
            public void onStopRequested(String errorMessage) {
                // A stop request from the periodic job drops and resets the BLE link. Any error
                // message is not used here.
                if (bluetoothConnector != null) {
                    bluetoothConnector.disconnect();
                    bluetoothConnector.resetConnection();
                }
            }

            @Override
            public void onCountdownFinished(boolean didFinish, String errorMessage) {
                Log2.verbose(TAG, "recordingCountdownFinished " + didFinish + errorMessage);
                fullTimerProgressBar.setVisibility(View.GONE);
                fullTimerStatusText.setVisibility(View.GONE);
                // Only a completed countdown starts the next periodic capture.
                if (didFinish) {
                    clearCharts();
                    clickRecordAgain(null);
                }
            }

            @Override
            public void onCountdownStart(boolean isActive) {
                Log2.verbose(TAG, "recordingCountdownStart ");
                resetStatusViews();
                recordState.hideStatusViewsOnUiThread();
                fullTimerProgressBar.setVisibility(View.VISIBLE);
                fullTimerStatusText.setVisibility(View.VISIBLE);
                // The period label is refreshed only when the job is not already active.
                if (!isActive) {
                    periodicStatusView.setPeriod(periodicRecorder.getPeriodValue());
                }
            }

            @Override
            public void onPeriodicStateUpdate(ArrayList<PeriodicTypes.Result> jobResults) {
                Log2.verbose(TAG, "periodicStateUpdate: result " + jobResults.size());
                ArrayList<PeriodicTypes.Result> doneList = new ArrayList<>();
                // Failed results are only logged. For example, 5 results with 3 successes set the
                // counts to 3 done and 2 failed.
                for (PeriodicTypes.Result result : jobResults) {
                    if (result.success) {
                        doneList.add(result);
                    } else {
                        Log2.verbose(TAG, "periodicStateUpdate: error list " + result.error);
                    }
                }
                periodicStatusView.setCounts(doneList.size(), jobResults.size() - doneList.size());
            }

            @Override
            public void onCountdownTick(long millisUntilFinished) {
                Log2.verbose(TAG, "recordingCountdownOnTick " + millisUntilFinished);
                // For example, 125000 ms gives 125 seconds, shown as "02:05", coloured and placed
                // under the title line.
                final int totalSeconds = (int) (millisUntilFinished / 1000);
                String countdownText = String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
                /* SpannableStringBuilder is mutable*/
                countString = new SpannableStringBuilder();
                countString.append(countdownText);
                countString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dodger_blue, getTheme())), 0, countdownText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                countString.insert(0, getResources().getText(R.string.periodic_countdown_title) + "\n");
                fullTimerStatusText.setText(countString);
            }
        });
        // Starts with zero counts and no period until a periodic job is chosen.
        this.periodicStatusView.setCounts(0, 0);
        this.periodicStatusView.setPeriod(0L);
        this.uiController.setInitialState(this, this.periodicRecorder.isPeriodicEnabled());
        // Registered once for the screen's life (unregistered in onDestroy), so that a resume
        // does not register them again and each broadcast is handled once.
        ContextCompat.registerReceiver(this, this.analysisReceiver, AppUtils.createAnalysisResultFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        this.registerReceiver(this.bondStateReceiver, AppUtils.createBondStateFilter());
        this.registerReceiver(this.bluetoothStateReceiver, AppUtils.createBluetoothStateFilter());
        ContextCompat.registerReceiver(this, this.authReceiver, AppUtils.createAuthCompletedFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initTimers() {
        this.statusText = findViewById(R.id.tv_status);
        // counts down the recording and checks the signal every second tick
        this.countDownTimer = new CountDownTimer(10999L, 1000L) {
            @Override
            public void onFinish() {
                // A capture stopped earlier (lead-off, abort, weak signal) leaves a non-recording
                // state, so a late finish does nothing.
                if (!recordState.isRecording()) {
                    return;
                }
                recordState.updateStates(null, null, ConnectionStatusView.RecordState.RECORDED, null);
                // The whole-capture weak test comes before the recording is built, so a weak
                // capture is never saved.
                if (checkWeakSignal(false)) {
                    return;
                }
                // Copies patient identity, start time, captured samples, device info, group id and
                // lead-off flags into a new recording. Drawing is then paused and ShowDataTask
                // shows it and sends it.
                currentData = new JsonFileData();
                currentData.setMRN(currentPatient.getMrn());
                currentData.setName(currentPatient.getName());
                currentData.setFirst_name(currentPatient.getFirst_name());
                currentData.setLast_name(currentPatient.getLast_name());
                currentData.setDOB(currentPatient.getDob());
                currentData.setGender(currentPatient.getGender());
                currentData.setSize(currentPatient.getSize());
                currentData.setLocalTime(procedureTime);
                currentData.setDataList(chartSignalMonitor.getSamples());
                currentData.setRecording_info(recordingInfo);
                currentData.setRecording_group(recordingUuid);
                currentData.setAllow_lead_off(leadOffMonitor.isAllowed());
                currentData.setLeadoff(leadOffMonitor.getLeadOff());
                chartGate.close();
                updateReportData();
                new ShowDataTask(false).executeOn(executor);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                int secondsLeft = (int) (millisUntilFinished / 1000L);
                // For example, 8999 ms left gives 8 seconds, which is even and positive, so the
                // recent signal is checked; a weak result cancels the timer before the counter
                // text changes.
                if (secondsLeft % 2 == 0 && secondsLeft > 0 && checkWeakSignal(true)) {
                    cancel();
                    return;
                }
                statusText.setText(String.valueOf(secondsLeft));
            }
        };
        this.circularProgressBar = findViewById(R.id.circular_progress_bar);
        // The run-up animator fills the ring to 50 over the same 10999 ms as the countdown, which
        // it starts, so ring and seconds move together.
        this.progressUpAnimator = ObjectAnimator.ofInt(this.circularProgressBar, "progress", 0, 50);
        this.progressUpAnimator.setDuration(10999L);
        this.progressUpAnimator.setInterpolator(new DecelerateInterpolator());
        this.progressUpAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                loadingProgressBar.setVisibility(View.INVISIBLE);
                // Cancelling the run-up also stops the countdown, so onFinish is not reached.
                countDownTimer.cancel();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                countDownTimer.start();
            }
        });
        this.progressDownAnimator = ObjectAnimator.ofInt(this.circularProgressBar, "progress", 50, 0);
        this.progressDownAnimator.setDuration(3000L);
        this.progressDownAnimator.setInterpolator(new DecelerateInterpolator());
        this.progressDownAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                loadingProgressBar.setVisibility(View.INVISIBLE);
                connectionActionButton.setClickable(true);
                // Cancelling the buffer phase also cancels the run-up and timer and re-enables the
                // button.
                progressUpAnimator.cancel();
                countDownTimer.cancel();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // At the end of the buffer phase the normal drawable comes back and the run-up
                // starts the timed capture.
                circularProgressBar.setProgressDrawable(SummaryActivity.this.getDrawable(R.drawable.circular_progressbar));
                progressUpAnimator.start();
                connectionActionButton.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // While buffering, the counter shows the configured recording length and the
                // button cannot be pressed.
                statusText.setText(String.valueOf(getResources().getInteger(R.integer.recording_secs)));
                circularProgressBar.setBackground(getResources().getDrawable(R.drawable.circular_progress_background));
                circularProgressBar.setProgressDrawable(SummaryActivity.this.getDrawable(R.drawable.buffer_circular_progressbar));
                connectionActionButton.setClickable(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log2.verbose(TAG, "onDestroy ");
        recordingUuid = null;
        FileCacheManager.clearCache(this);
        AppUtils.resetCurrentPatient();
        // The gate is stopped before the task is cancelled, so a loop blocked on the gate can exit
        // through its stopped check.
        if (chartTask != null && !chartTask.isFinished()) {
            chartGate.stop();
            chartTask.cancel(true);
            chartTask.release();
            Log2.verbose(TAG, "onDestroy-2 mChartTask " + chartTask.isFinished());
        }
        if (chartItems != null) {
            for (EcgChartView chartView : chartItems) {
                chartView.clearSeries();
            }
        }
        // gattReceiver is absent here because onPause has already unregistered it. These four are
        // paired with the registrations in onCreate.
        unregisterReceiver(analysisReceiver);
        unregisterReceiver(bondStateReceiver);
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(authReceiver);
        // Teardown runs after the receivers are gone, so broadcasts from the disconnect are not
        // handled by this screen.
        this.disconnectAll();
        // Report mode logs out when the screen closes.
        if (this.pdfReportManager.isReportMode()) {
            logoutAndReset();
        }
        Log2.verbose(TAG, "onDestroy-3 ");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // While connecting, leaving needs confirmation through a dialog; otherwise it goes
            // straight back.
            if (this.recordState.isConnecting()) {
                DialogUtils.createMessageDialogRes(this, (dialog, which) -> onLeaveConfirm(dialog, which), R.string.recorder_disconnected, R.string.leave_page, R.string.exit);
            } else {
                this.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log2.verbose(TAG, "onPause");
        // Pairs with the registration in onResume.
        unregisterReceiver(gattReceiver);
        // Drawing is paused only when the screen is not closing; onResume reopens it, and
        // onDestroy stops it when closing.
        if (this.chartTask != null && !this.chartTask.isFinished() && !isFinishing()) {
            chartGate.close();
        }
    }

    private void checkPermissions(boolean scanIfGranted) {
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasScanPermission = true;
        boolean hasConnectPermission = true;
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // From Android 12 on, scanning and connecting need their own runtime permissions besides
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasScanPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            hasConnectPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        if (!hasLocationPermission || !hasScanPermission || !hasConnectPermission) {
            // Request code 1 is the one onRequestPermissionsResult checks to start scanning.
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else if (scanIfGranted) {
            this.uiController.showConnecting();
            startScan();
        } else if (this.recordState.getConnectionState() == ConnectionStatusView.ConnectionState.NONE) {
            this.uiController.showDisconnected();
        }
    }

    private void startScan() {
        // Lead-off state is reset even when one of the checks below stops the scan.
        if (this.leadOffMonitor != null) {
            this.leadOffMonitor.reset();
        }
        // Scans only from a NONE state, with a scanner that is not already scanning and an enabled
        // adapter; any other case returns with nothing else changed.
        if (this.recordState.getConnectionState() != ConnectionStatusView.ConnectionState.NONE) {
            return;
        } else if (this.scanner == null) {
            return;
        } else if (this.scanner.isScanning()) {
            return;
        } else if (!this.scanner.isBluetoothEnabled()) {
            return;
        }
        // The SPP service is made ready before scanning so that it can accept the connect later in
        // the flow.
        startSppService();
        cancelChartOnUi();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        // A new scan re-enables error dialogs that an earlier abort held back.
        this.isAborting = false;
        this.recordState.updateConnectionState(ConnectionStatusView.ConnectionState.SCANNING);
        this.scanner.startScan();
        clearCharts();
    }

    private void cancelAnimations() {
        this.countDownTimer.cancel();
        this.progressDownAnimator.cancel();
        this.progressUpAnimator.cancel();
    }

    public void addNote(View v) {
        if (currentData != null) {
            Log2.verbose(TAG, "add note:" + currentData.getInitial_note());
        }
        // The dialog is shown even when there is no current recording.
        DialogUtils.showNoteDialog(activity, currentData, reportManager);
    }

    public void onClickDone(View v) {
        // An active periodic job asks for confirmation before leaving.
        if (this.periodicRecorder.isActive()) {
            this.periodicRecorder.confirmPeriodicExit(this, (dialog, which) -> onDoneExit(dialog, which));
        } else {
            this.recordingUuid = null;
            onBackPressed();
        }
    }

    public void onClickContinue(View v) {
        Log2.verbose(TAG, "onClickContinue");
        // Continue permits recording with leads off, closes the dialog, ends any capture and
        // resumes drawing.
        leadOffMonitor.allowDisplay();
        leadOffMonitor.closeDialog();
        stopAnalysis();
        setRecordingState(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with OK restarts the scan; anything else goes to the default handling.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startScan();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClickAbort(View v) {
        cancelChartOnUi();
        abortConnection();
    }

    public void onClickActionButton(View v) {
        // The button's tag holds the string resource of its current action; with no tag the value
        // is 0 and nothing happens.
        switch (v.getTag() != null ? ((Integer) v.getTag()) : 0) {
            case R.string.action_abort:
                abortConnection();
                break;
            case R.string.action_record:
                startScan();
                break;
            case R.string.action_restart:
                // Restart ends the current capture, clears the display and runs the same checks as
                // a new capture.
                stopAnalysis();
                clearCharts();
                clickRecord();
                break;
            case R.string.exit:
                onBackPressed();
                break;
            case R.string.ok:
                resetStatusViews();
                // Shows the analysis SID of the current recording as the status message.
                uiController.setStatusMessage(this.currentData.getSID());
                break;
            default:
        }
    }

    private void clickRecord() {
        Log2.verbose(TAG, "click record: " + this.recordState.getRecordState());
        // A capture already running is left as it is.
        if (this.recordState.isRecording()) return;
        // The low-battery check comes before the critical one, so a state matching both takes the
        // abort-only dialog. Critical battery offers end or continue.
        if (batteryMonitor.isLow()) {
            this.setRecordingState(false);
            this.recordState.updateStates(null, null, null, ConnectionStatusView.BatteryState.LOW);
            this.recordState.showLowBatteryDialogOnUiThread((dialog, which) -> onRecordAbortConfirm(dialog, which));
            return;
        } else if (batteryMonitor.isCritical()) {
            this.setRecordingState(false);
            this.recordState.updateStates(null, null, null, ConnectionStatusView.BatteryState.END);
            this.recordState.showLowBatteryContinueDialogOnUiThread((dialog, which) -> onRecordEndConfirm(dialog, which), (dialog, which) -> onRecordEndCancel(dialog, which));
            return;
        } else if (this.recordState.isInoperable() || this.recordState.isLeadOff()) {
            if (!leadOffMonitor.isAllowed()) {
                this.recordState.updateStates(ConnectionStatusView.ConnectionState.INITIALIZING, null, null, null);
                setRecordingState(false);
                return;
            }
        }

        startRecording();
    }

    private void setRecordingState(boolean isRecording) {
        // Both directions throw away buffered display data and clear the charts; only the gate
        // movement differs, and it needs an existing chart task.
        if (ecgBuffer != null) {
            ecgBuffer.clear();
        }
        clearCharts();
        if (isRecording) {
            if (chartTask != null) {
                chartGate.open();
            }
        } else {
            if (chartTask != null) {
                chartGate.close();
            }
            clearCharts();
        }
    }

    /**
     * Streaming is requested before the state becomes RECORDING, so samples arriving in onDataRead
     * are kept from the first packet.
     */
    private void startRecording() {
        Log2.verbose(TAG, "click record.startRecording: " + this.recordState.getRecordState());
        if (this.recordState.isRecording()) return;

        if (this.bluetoothConnector != null) {
            this.bluetoothConnector.startRecording();
        }
        this.recordState.updateStates(null, null, ConnectionStatusView.RecordState.RECORDING, null);
        // The empty name marks that no file has been written for this capture yet; RecordTask
        // tests it.
        recordingFileName = "";

        // Posted to the UI thread because onDataRead can call this through clickRecord.
        runOnUiThread(() -> startRecordingUi());
    }

    private void updateLeadOff(boolean inoperable) {
        // When lead-off checking is off, any open dialog is closed instead.
        if (this.recordState.isLeadOffCheckEnabled()) {
            this.leadOffMonitor.showLeadOffDialog(inoperable, isPatientLogin());
        } else {
            this.leadOffMonitor.closeDialog();
        }
    }

    private void repaintCharts(boolean fullData) {
        // Series are rebuilt per panel; a panel whose series comes back empty keeps what it
        // already shows.
        this.chartDataManager.resetSeries();
        for (EcgChartView chartView : this.chartItems) {
            this.chartDataManager.loadSeries(chartView.getChartItem(), fullData);
            if (this.chartDataManager.getSeries().isEmpty()) {
                continue;
            }
            chartView.clearSeries();
            chartView.addSeries(this.chartDataManager.getSeries());
        }
        // Only full-data redraws in report mode also fill the bottom panels used for the PNG.
        if (this.pdfReportManager.isReportMode() && fullData) {
            repaintBottomCharts();
        }
    }

    private void repaintBottomCharts() {
        this.chartDataManager.resetSeries();
        for (EcgChartView chartView : this.chartItemsBottom) {
            this.chartDataManager.loadSeries(chartView.getChartItem(), true);
            if (this.chartDataManager.getSeries().isEmpty()) {
                continue;
            }
            chartView.clearSeries();
            chartView.addSeries(this.chartDataManager.getSeries());
        }
    }

    @Override
    public void onScanResults(List<ScanResult> results) {
        Log2.verbose(TAG, "showDeviceList:" + results.size());
        if (this.isFinishing()) {
            return;
        }
        // The recorder stored from a previous session is read again for every result set.
        this.recordState.updateConnectionState(ConnectionStatusView.ConnectionState.SCANNED);
        this.recorderInfo = this.recorderDeviceManager.getRecorderInfo();
        // No devices: reset the status, offer a retry scan, and forget the stored recorder.
        if (results.isEmpty()) {
            this.recordState.reset();
            DialogUtils.createMessageDialogRes(activity, (dialog, which) -> onRetryScan(dialog, which), R.string.ble_no_devices_found, R.string.connection_failed_title, R.string.retry);
            this.recorderDeviceManager.clear();
            this.recorderInfo = null;
        } else if (results.size() == 1) {
            // A single device connects directly; a stored recorder with a different BLE MAC is
            // forgotten first.
            if (this.recorderInfo != null && this.recorderInfo.getBle_mac() != null && !this.recorderInfo.getBle_mac().equals(results.get(0).getDevice().getAddress())) {
                this.recorderDeviceManager.clear();
                this.recorderInfo = null;
            }
            this.onScanResultSelected(results.get(0));
        } else {
            // With several devices, the stored recorder is connected without asking when it is in
            // the list; otherwise it is forgotten and the user picks from the list.
            if (this.recorderInfo != null && this.recorderInfo.getBle_mac() != null) {
                for (ScanResult item : results) {
                    if (this.recorderInfo.getBle_mac().equals(item.getDevice().getAddress())) {
                        this.onScanResultSelected(item);
                        return;
                    }
                }
                this.recorderDeviceManager.clear();
                this.recorderInfo = null;
            }
            // The chooser lists only the recorders with a name, so a row is looked up in that list.
            List<ScanResult> named = new ArrayList<>();
            for (ScanResult item : results) {
                if (EcgPacketParser.getDeviceName(item.getDevice()) != null) {
                    named.add(item);
                }
            }
            DialogUtils.showDeviceList(activity, EcgPacketParser.getDeviceNames(named), (dialog, which) -> onDeviceChosen(named, dialog, which), (dialog, which) -> onDeviceCancel(dialog, which));
        }
    }

    private void onScanResultSelected(ScanResult scanResult) {
        if (scanResult == null || scanResult.getDevice() == null) return;

        // When AppUtils allows it, a recorder that does not match the configuration is refused
        // with an update-required message and the status is reset.
        if (AppUtils.isAllowed() && !DeviceInfo.matchesRecorder(scanResult, this.configuration)) {
            this.recordState.reset();
            DialogUtils.createTitledDialogRes(this, R.string.conf_message_recorder, R.string.update_required, (dialog, which) -> ignoreDialogClick(dialog, which), R.string.ok);
            return;
        }
        // The recorder's details are stored before BLE connects so that later steps can read its
        // name and MACs.
        this.recorderDeviceManager.updateFromScanResult(scanResult);
        connectBle(scanResult.getDevice().getAddress());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults != null && grantResults.length > 0) {
            // Only the first result is checked, which is location in both request lists; report
            // mode does not scan from here.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && !this.pdfReportManager.isReportMode()) {
                startScan();
            }
        }
    }

    /**
     * Restores the patient under the key written in onSaveInstanceState, as initParameters does.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the patient that initParameters set, using the key that onSaveInstanceState
        // writes.
        currentPatient = (Patient) savedInstanceState.getSerializable("patientInfo");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log2.verbose(TAG, "onResume");
        // Patient fields are shown again on every resume, so a restored or changed patient
        // appears.
        this.firstNameText.setText(currentPatient.first_name);
        this.lastNameText.setText(currentPatient.last_name);
        this.mrnText.setText(currentPatient.mrn);
        if (this.chartTask != null && !this.chartTask.isFinished()) {
            this.chartGate.open();
        }
        ContextCompat.registerReceiver(this, this.gattReceiver, BluetoothConnector.createGattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Outside report mode a resume scans when permissions allow; in report mode it scans only
        // when a retry is allowed.
        checkPermissions(this.pdfReportManager.isReportMode() ? this.pdfReportManager.isRetryAllowed() : true);
        Log2.verbose(TAG, "onResume.end");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The configuration is saved under the same key that initParameters reads from saved
        // state.
        savedInstanceState.putSerializable("patientInfo", currentPatient);
        savedInstanceState.putSerializable("configuration.result", configuration);
        super.onSaveInstanceState(savedInstanceState);
    }

    /** An expired session is also broadcast as authType 3, which authReceiver handles. */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onProgress(int errorStatusID) {
        switch (errorStatusID) {
            case R.string.get_report_error:
            case R.string.get_report_error_processing:
                // Report fetch errors offer retry or dismiss, and dismiss hides the loading bar.
                DialogUtils.createAlertDialogRes(activity, (dialog, which) -> onRetryFetchReport(dialog, which), errorStatusID, -1, R.string.retry, (dialog, which) -> onDismissError(dialog, which), R.string.no);
                break;
            case R.string.note_server_error:
                // retry sync note
                viewModel.retryNote(Notes.getFileName(currentData.getSID()));
                break;
            case R.string.selected_server_error:
                // retry sync selection
                viewModel.retrySelection(Selection.getFileName(currentData.getRecording_group()));
                break;
            case R.string.server_error:
                Log2.verbose(TAG, "internet_error:" + this.recordState.getRecordState());
                // Server errors are ignored while no capture is under way.
                if (this.recordState.isRecordIdle()) {
                    return;
                }
                // A server error cancels analysis, marks the capture as failed (dropping the BLE
                // link), and puts the periodic job into network-error mode before it restarts.
                this.sendBroadcast(new Intent("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_RESULT_CANCEL"));
                this.periodicRecorder.setMode(PeriodicTypes.Mode.NETWORK_ERROR);
                this.setAnalysisResult(false);
                // With a network present, the upload is retried only if the report is in the
                // cache. With no network it is retried every time.
                if (FileUtils.isNetworkAvailable(this)) {
                    this.recordState.setRecordingErrorDetail(ConnectionStatusView.RecordState.ERROR_STORAGE_FULL);
                    if (FileUtils.hasCachedReport(this, recordingFileName)) {
                        viewModel.retryReport(recordingFileName);
                    }
                } else {
                    this.recordState.setRecordingErrorDetail(ConnectionStatusView.RecordState.ERROR_NONE);
                    viewModel.retryReport(recordingFileName);
                }
                this.periodicRecorder.startPeriodic(this, false);
                break;
            default:
        }
    }

    private void onDismissError(DialogInterface dialog, int which) {
        hideLoading();
    }

    private void onRetryFetchReport(DialogInterface dialog, int which) {
        fetchReportFromServer(null);
    }

    private void setAnalysisResult(boolean isSuccessful) {
        // Both results drop the BLE link while the serial stream stays; the GATT receiver skips
        // the error dialog in this finished state.
        this.recordState.updateStates(null, null, isSuccessful ? ConnectionStatusView.RecordState.DONE_SUCCESS : ConnectionStatusView.RecordState.DONE_ERROR, null);
        if (this.bluetoothConnector != null) {
            this.bluetoothConnector.disconnect();
        }
    }

    private void resetChartViews() {
        // Stops the timer and both animators, puts back the default ring drawables, and hides the
        // lead-off card.
        this.countDownTimer.cancel();
        this.progressDownAnimator.cancel();
        this.progressUpAnimator.cancel();
        this.circularProgressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.circular_progressbar));
        this.circularProgressBar.setBackground(getResources().getDrawable(R.drawable.circular_background));
        this.leadOffCard.setVisibility(View.INVISIBLE);
    }

    private void clearCharts() {
        // The chart manager's series are cleared even when the panels are not built yet.
        this.chartDataManager.clearSeries();
        if (chartItems == null) {
            return;
        }
        for (EcgChartView chart : this.chartItems) {
            chart.clearSeries();
            chart.repaint();
        }
        // The rate and time texts are reset on the UI thread because callers include background
        // paths.
        runOnUiThread(() -> resetBpmDisplay());
    }

    private void resetBpmDisplay() {
        if (this.bpmText != null) {
            this.bpmText.setText(R.string.default_vent_rate_value);
        }
        // Clearing the start time here means a new capture sets it again in startRecordingUi.
        procedureTime = null;
        if (this.procedureTimeText != null) this.procedureTimeText.setText(null);
    }
}
