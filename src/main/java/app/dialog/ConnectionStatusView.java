/*
 * Holds the connection, lead, recording and battery state of a device session and redraws the
 * activity's status views from that state. Callers push state through updateStates,
 * updateConnectionState, setConnectingDetail and setRecordingErrorDetail. These store the new
 * values and then post updateConnectionUi or updateRecordingUi to the UI thread, unless the view
 * is suspended; recording redraws also require the INITIALIZED state. Text, action label, icon,
 * colour and progress visibility come from the nested enums, whose mutable detail values live on
 * the shared constants. The two low-battery dialogs are built lazily and reshown from a cache.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;

import app.util.Log2;
import com.brilerio.qtecg.delegate.R;

/**
 * Renders the current connection and recording state onto the status
 * indicator views of the hosting Activity: the status text/title/detail
 * TextViews, the action-button CardView and the progress bars. The state
 * enums (ConnectionState, RecordState, LeadState, BatteryState) drive which
 * combination of those views appears and their text/colour.
 */
public class ConnectionStatusView {
    private static final String TAG = "f0";
    private Activity activity;
    private TextView statusText;
    private TextView statusTitle;
    private TextView statusDetail;
    private CardView actionButton;
    private TextView actionButtonText;
    private ImageView actionButtonIcon;
    private ProgressBar loadingProgress;
    private ProgressBar circularProgress;
    /**
     * Cached dialogs, created on first request and reused afterwards; reset dismisses them if they
     * are showing.
     */
    private AlertDialog disconnectDialog;
    private AlertDialog lowBatteryDialog;
    /**
     * All four states start at NONE, and updateStates only ever assigns non-null values to them.
     */
    private ConnectionState connectionState = ConnectionState.NONE;
    private RecordState recordState = RecordState.NONE;
    private LeadState leadState = LeadState.NONE;
    private BatteryState batteryState = BatteryState.NONE;
    /**
     * While true, refreshUi and requestRecordingUi skip redrawing, but state changes are still
     * stored.
     */
    private boolean suspended = false;

    /**
     * The views are looked up once, so the activity's content view must already be set; otherwise
     * findViewById returns null and the later redraws fail.
     */
    public ConnectionStatusView(Activity activity) {
        this.activity = activity;
        statusText = activity.findViewById(R.id.tv_status);
        statusTitle = activity.findViewById(R.id.tv_status_title);
        statusDetail = activity.findViewById(R.id.tv_status_detail);
        actionButton = activity.findViewById(R.id.connection_action_button);
        actionButtonText = activity.findViewById(R.id.connection_action_button_text);
        actionButtonIcon = activity.findViewById(R.id.connection_action_button_icon);
        loadingProgress = activity.findViewById(R.id.loading_progress_bar);
        circularProgress = activity.findViewById(R.id.circular_progress_bar);
    }

    private void showLowBatteryContinueDialog(DialogInterface.OnClickListener continueDisconnectionActionHandler, DialogInterface.OnClickListener stopAndGoDisconnectionActionHandler) {
        // The first call only builds the dialog through DialogUtils; the explicit show sequence
        // below runs on later calls, and only when the cached dialog is not already visible.
        if (lowBatteryDialog == null)
            lowBatteryDialog = DialogUtils.createAlertDialogRes(activity, continueDisconnectionActionHandler, R.string.low_battery_message, R.string.low_battery_title, R.string.disconnect, stopAndGoDisconnectionActionHandler, R.string.continue_option);
        else if (!lowBatteryDialog.isShowing()) {
            // The window is made non-focusable while it is shown and takes the activity's system
            // UI visibility flags, so showing it leaves the activity's system bar state as it was;
            // focus is then restored so the buttons can be used.
            lowBatteryDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            lowBatteryDialog.show();
            lowBatteryDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            lowBatteryDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void updateConnectionUi() {
        // getStatusText returns the pairing string only for CONNECTING with detail value 4. For
        // example, setConnectingDetail(4) selects the two-line title and detail layout, while
        // setConnectingDetail(3) shows the single connecting text.
        if (getConnectionState().getStatusText() == R.string.status_pairing) {
            statusText.setVisibility(View.INVISIBLE);
            statusTitle.setVisibility(View.VISIBLE);
            statusDetail.setVisibility(View.VISIBLE);
            statusTitle.setText(R.string.status_pairing);
            statusDetail.setText(R.string.status_pairing_detail);
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getConnectionState().getStatusText());
            statusTitle.setVisibility(View.INVISIBLE);
            statusDetail.setVisibility(View.INVISIBLE);
        }

        // The label, colour and icon come from the enum constructor: NONE gets the record action
        // and every other connection state gets abort.
        actionButtonText.setText(getConnectionState().getActionLabel());
        actionButtonText.setTextColor(activity.getResources().getColor(getConnectionState().getActionColor()));
        actionButtonIcon.setImageResource(getConnectionState().getActionIcon());
        loadingProgress.setVisibility(getConnectionState().getShowProgress());
        // The tag carries the action label's string resource id, so a click handler can tell which
        // action the button currently stands for.
        actionButton.setTag(getConnectionState().getActionLabel());
        // Other connection states do not touch these two views, so whatever visibility they had
        // before is kept.
        if (getConnectionState() == ConnectionState.NONE || getConnectionState() == ConnectionState.SCANNING) {
            // The initial and scanning states show the circular progress bar and the action button
            circularProgress.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run on the UI thread; requestRecordingUi posts it there. The switch reads the field
     * directly, while the getters return the same constant.
     */
    private void updateRecordingUi() {
        loadingProgress.setVisibility(getRecordState().getShowProgress());
        // NONE, RECORDING, DONE_SUCCESS and DONE_ERROR refresh the whole action button. RECORDED
        // and UPLOADING fall to the default branch and change only the status text, leaving the
        // button as the previous state drew it.
        switch (recordState) {
            case NONE:
            case RECORDING:
            case DONE_SUCCESS:
            case DONE_ERROR:
                statusText.setText(getRecordState().getStatusText());
                actionButtonText.setText(getRecordState().getActionLabel());
                actionButtonText.setTextColor(activity.getResources().getColor(getRecordState().getActionColor()));
                actionButtonIcon.setImageResource(getRecordState().getActionIcon());
                actionButton.setClickable(true);
                actionButton.invalidate();
                actionButton.setTag(getRecordState().getActionLabel());
                break;
            default:
                statusText.setText(getRecordState().getStatusText());
                break;
        }
        // The error branch overrides what the switch just set, based on the detail value stored on
        // the DONE_ERROR constant. A detail value outside 0, 1 and 2 leaves the switch's text and
        // button but still shows the circular progress bar.
        if (recordState == RecordState.DONE_ERROR) {
            circularProgress.getProgressDrawable().getBounds();
            Log2.verbose(TAG, "updateUIByRecordingState.DONE_ERROR:" + getRecordState().getDetailValue() + ",");
            circularProgress.setVisibility(View.VISIBLE);
            circularProgress.setBackground(activity.getResources().getDrawable(R.drawable.circular_progress_background));
            if (getRecordState().getDetailValue() == RecordState.ERROR_STORAGE_FULL) {
                statusText.setVisibility(View.INVISIBLE);
                statusTitle.setVisibility(View.VISIBLE);
                statusDetail.setVisibility(View.VISIBLE);
                statusTitle.setText(R.string.status_recording_failed);
                statusDetail.setText(R.string.status_local_storage_full);
                actionButtonIcon.setImageResource(R.mipmap.ic_abort);
                actionButtonText.setText(R.string.exit);
                actionButtonText.setTextColor(activity.getResources().getColor(R.color.text_color_hint));
                // SRC_ATOP tints the progress drawable's existing pixels with the given colour
                // without changing its shape.
                circularProgress.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.storage_full), PorterDuff.Mode.SRC_ATOP);
            } else if (getRecordState().getDetailValue() == RecordState.ERROR_NONE) {
                statusText.setVisibility(View.INVISIBLE);
                statusTitle.setVisibility(View.VISIBLE);
                statusDetail.setVisibility(View.VISIBLE);
                statusTitle.setText(R.string.status_locally_saved);
                statusDetail.setText(R.string.status_locally_saved_detail);
                circularProgress.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.locally_saved), PorterDuff.Mode.SRC_ATOP);
            } else if (getRecordState().getDetailValue() == RecordState.ERROR_WEAK_SIGNAL) {
                statusText.setVisibility(View.INVISIBLE);
                statusTitle.setVisibility(View.VISIBLE);
                statusDetail.setVisibility(View.VISIBLE);
                statusTitle.setText(R.string.status_recording_failed);
                statusDetail.setText(R.string.status_local_weak_signal);
                actionButtonIcon.setImageResource(R.mipmap.ic_abort);
                actionButtonText.setText(R.string.exit);
                actionButtonText.setTextColor(activity.getResources().getColor(R.color.text_color_hint));
                circularProgress.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.storage_full), PorterDuff.Mode.SRC_ATOP);
                // The weak-signal case also fills the circular bar, because 100 is the default
                // ProgressBar maximum.
                circularProgress.setProgress(100);
            }
            actionButton.setClickable(true);
            actionButton.invalidate();
            // getActionLabel returns exit when the detail value is 1, so in the storage-full case
            // the tag matches the exit text set above.
            actionButton.setTag(getRecordState().getActionLabel());
        }
    }

    private void requestRecordingUi() {
        // Recording redraws happen only once the connection is INITIALIZED. Changes made before
        // that are stored but not drawn until a later request.
        if (!isInitialized()) {
            return;
        }
        if (suspended) {
            return;
        }
        activity.runOnUiThread(this::updateRecordingUi);
    }

    /**
     * Must run on the UI thread; hideStatusViewsOnUiThread posts it. The action button and
     * progress bars are left as they are.
     */
    private void hideStatusViews() {
        Log2.verbose(TAG, "closeStateViewForce -1");
        statusText.setVisibility(View.INVISIBLE);
        statusTitle.setVisibility(View.INVISIBLE);
        statusDetail.setVisibility(View.INVISIBLE);
    }

    private void showLowBatteryDialog(DialogInterface.OnClickListener continueDisconnectionActionHandler) {
        // Uses the same lazy-create-then-reshow pattern as showLowBatteryContinueDialog, but
        // builds a titled dialog with only a disconnect button.
        if (disconnectDialog == null)
            disconnectDialog = DialogUtils.createTitledDialogRes(activity, R.string.low_battery_message, R.string.low_battery_title, continueDisconnectionActionHandler, R.string.disconnect);
        else if (!disconnectDialog.isShowing()) {
            disconnectDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            disconnectDialog.show();
            disconnectDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            disconnectDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Values 1 to 5 select CONNECTING and 6 selects CONNECTED, storing the value on that constant.
     * Any other value leaves the state unchanged but still triggers a redraw. For example, 2 makes
     * isConnectingDetail true.
     */
    public void setConnectingDetail(int value) {
        Log2.verbose(TAG, "setDetailConnectingState:" + value);
        switch (value) {
            case 6:
                connectionState = ConnectionState.CONNECTED;
                connectionState.setDetailValue(value);
                break;
            case 5:
            case 4:
            case 3:
            case 2:
            case 1:
                connectionState = ConnectionState.CONNECTING;
                connectionState.setDetailValue(value);
                break;
        }
        refreshUi();
    }

    /**
     * The value is stored on whichever RecordState constant is current. For updateRecordingUi's
     * error branch to see it, the state must already be DONE_ERROR when this is called.
     */
    public void setRecordingErrorDetail(int value) {
        Log2.verbose(TAG, "setDetailRecordingErrorState:" + value);
        recordState.setDetailValue(value);
        requestRecordingUi();
    }

    /**
     * Clearing the flag does not redraw anything by itself; the next refreshUi or state change
     * does.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Passes only the connection state, so lead, record and battery states are untouched unless
     * the new connection state resets them.
     */
    public void updateConnectionState(ConnectionState state) {
        updateStates(state, null, null, null);
        refreshUi();
    }

    /**
     * Sets the flag on the current LeadState constant, which isInoperable and
     * isLeadOffCheckEnabled then read.
     */
    public void updateInoperable(boolean inoperable) {
        Log2.verbose(TAG, "updateInoperable.current:" + isInoperable() + ", new:" + inoperable);
        if (leadState == null) {
            return;
        }
        leadState.setInoperable(inoperable);
    }

    /**
     * A null argument or an unchanged value leaves that part of the state alone. The connection
     * state is applied first because some transitions end the call early.
     */
    public void updateStates(ConnectionState connectionState, LeadState leadState, RecordState recordState, BatteryState batteryState) {
        Log2.verbose(TAG, "updateStates:" + connectionState + "," + leadState + "," + recordState + "," + batteryState);
        if (connectionState != null && this.connectionState != connectionState) {
            this.connectionState = connectionState;
            switch (connectionState) {
                case DISCONNECTING:
                case SCANNING:
                case SCANNED:
                // Entering any of these four states clears the other states and returns at once,
                // so any lead, record or battery arguments in the same call are ignored and no
                // recording redraw is requested. reset relies on this when the previous state was
                // not NONE.
                case NONE:
                    this.leadState = LeadState.NONE;
                    this.recordState = RecordState.NONE;
                    this.batteryState = BatteryState.NONE;
                    return;
            }
        }
        if (leadState != null && this.leadState != leadState) {
            this.leadState = leadState;
            // Entering LEAD_OFF marks that constant inoperable, and entering LEAD_ON or NONE
            // clears their flags. updateInoperable can override the flag later.
            leadState.setInoperable(leadState == LeadState.LEAD_OFF);

            // This test reads the recordState argument, not the field. For example,
            // updateStates(null, LEAD_ON, null, null) while CONNECTED stores LEAD_ON and then
            // moves the connection to INITIALIZING with a redraw. LEAD_OFF while INITIALIZED does
            // the same only when a record state is also passed.
            if ((this.leadState == LeadState.LEAD_OFF && isInitialized() && recordState != null) || (this.leadState == LeadState.LEAD_ON && isConnected())) {
                // Re-enters updateStates with only a connection state, so the lead and record
                // handling here does not run twice.
                updateConnectionState(ConnectionState.INITIALIZING);
            }
        }
        if (recordState != null && this.recordState != recordState) {
            this.recordState = recordState;
            // The redraw is posted only if the connection is INITIALIZED and the view is not
            // suspended.
            requestRecordingUi();
        }
        if (batteryState != null && this.batteryState != batteryState) {
            this.batteryState = batteryState;
        }
    }

    /**
     * Unlike requestRecordingUi, this does not require INITIALIZED; only the suspended flag blocks
     * it.
     */
    public void refreshUi() {
        if (suspended) {
            return;
        }
        activity.runOnUiThread(this::updateConnectionUi);
    }

    /**
     * The detail values and inoperable flag must be cleared first because they are held on the
     * enum constants, not only the current ones, and would otherwise survive into the next session.
     */
    public void reset() {
        for (ConnectionState state : ConnectionState.values()) state.reset();
        for (RecordState state : RecordState.values()) state.reset();
        for (LeadState state : LeadState.values()) state.reset();
        // Runs after the constants are cleared, so the reset states start with detail 0 and
        // inoperable false.
        updateStates(ConnectionState.NONE, LeadState.NONE, RecordState.NONE, BatteryState.NONE);
        refreshUi();

        // Dialogs are dismissed only when visible; cached instances are kept for reuse.
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
        if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
            lowBatteryDialog.dismiss();
        }
    }

    public void hideStatusViewsOnUiThread() {
        activity.runOnUiThread(this::hideStatusViews);
    }

    public void showLowBatteryDialogOnUiThread(DialogInterface.OnClickListener continueDisconnectionActionHandler) {
        activity.runOnUiThread(() -> {
            showLowBatteryDialog(continueDisconnectionActionHandler);
        });
    }

    public void showLowBatteryContinueDialogOnUiThread(DialogInterface.OnClickListener continueDisconnectionActionHandler, DialogInterface.OnClickListener stopAndGoDisconnectionActionHandler) {
        activity.runOnUiThread(() -> {
            showLowBatteryContinueDialog(continueDisconnectionActionHandler, stopAndGoDisconnectionActionHandler);
        });
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public RecordState getRecordState() {
        return recordState;
    }

    /**
     * Compares against detail value 2, which only setConnectingDetail stores on CONNECTING; any
     * other current constant usually carries 0 here.
     */
    public boolean isConnectingDetail() {
        return connectionState.getDetailValue() == ConnectionState.STATUS_CONNECTING;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public boolean isInitialized() {
        return getConnectionState() == ConnectionState.INITIALIZED;
    }

    public boolean isInitializing() {
        return getConnectionState() == ConnectionState.INITIALIZING;
    }

    public boolean isDisconnectingOrNone() {
        return connectionState == ConnectionState.DISCONNECTING || connectionState == ConnectionState.NONE;
    }

    /**
     * Disconnecting or NONE always allows a start. While suspended, only DONE_ERROR allows it.
     * Otherwise the recording must have finished, be processing, or be uploading.
     */
    public boolean canStartRecording() {
        if (connectionState == ConnectionState.DISCONNECTING || connectionState == ConnectionState.NONE) {
            return true;
        }
        if (suspended) {
            return recordState == RecordState.DONE_ERROR;
        }
        return recordState == RecordState.RECORDED ||
                recordState == RecordState.UPLOADING ||
                recordState == RecordState.DONE_ERROR ||
                recordState == RecordState.DONE_SUCCESS;
    }

    /**
     * @return whether the record state is DONE_ERROR, DONE_SUCCESS, NONE or RECORDING
     */
    public boolean isRecordIdle() {
        return recordState == RecordState.DONE_ERROR || recordState == RecordState.DONE_SUCCESS || recordState == RecordState.NONE || recordState == RecordState.RECORDING;
    }

    /**
     * Reads the flag on the current lead constant, which may have been set through updateStates or
     * updateInoperable.
     */
    public boolean isInoperable() {
        return leadState != null && leadState.isInoperable();
    }

    public boolean isLeadOff() {
        return leadState == LeadState.LEAD_OFF;
    }

    public boolean isLeadOffCheckEnabled() {
        Log2.verbose(TAG, "isNeedToDisplayLeadOffWarning:" + leadState + ". isInOperable:" + isInoperable() + ", connect:" + connectionState + ", record:" + recordState);
        // All three conditions must hold. For example, LEAD_OFF while INITIALIZED and RECORDING
        // gives true, but the same lead state while SCANNING gives false.
        return (leadState == LeadState.LEAD_OFF || isInoperable()) &&
                (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.INITIALIZING || connectionState == ConnectionState.INITIALIZED) &&
                (recordState == RecordState.RECORDING || recordState == RecordState.NONE);
    }

    public boolean isConnecting() {
        // Counts connected and initialized states too, so it is true for every state from
        // CONNECTING through INITIALIZED.
        return getConnectionState() == ConnectionState.CONNECTING ||
                getConnectionState() == ConnectionState.CONNECTED ||
                getConnectionState() == ConnectionState.INITIALIZING ||
                getConnectionState() == ConnectionState.INITIALIZED;
    }

    public boolean isRecording() {
        return recordState == RecordState.RECORDING;
    }

    public boolean isRecordDone() {
        return recordState == RecordState.DONE_ERROR || recordState == RecordState.DONE_SUCCESS;
    }

    /**
     * Each constant is a single shared instance, so detailValue set through one
     * ConnectionStatusView is seen by every other user of the enum.
     */
    public enum ConnectionState {
        NONE(R.string.status_start),
        SCANNING(R.string.status_scanning),
        SCANNED(R.string.status_connecting),
        CONNECTING(R.string.status_connecting),
        CONNECTED(R.string.status_connected),
        INITIALIZING(R.string.status_initializing),
        INITIALIZED(R.string.status_initialized),
        DISCONNECTING(R.string.status_disconnecting);

        /**
         * Detail values that setConnectingDetail stores; 4 switches the CONNECTING text to
         * pairing.
         */
        public static final int STATUS_PAIRING = 4;
        public static final int STATUS_CONNECTING = 2;
        private int detailValue = 0;
        private int statusText;
        private int actionLabel = R.string.action_abort;
        private int actionIcon = R.mipmap.ic_abort;
        private int actionColor = R.color.text_color_hint;
        private int showProgress = View.VISIBLE;

        ConnectionState(@StringRes int statusText) {
            this.statusText = statusText;
            // The start state is the only one whose action is record; all others keep the abort
            // label, icon and hint colour from the field defaults.
            if (statusText == R.string.status_start) {
                this.actionLabel = R.string.action_record;
                this.actionIcon = R.mipmap.ic_record;
                this.actionColor = R.color.colorPrimaryDark;
            }
            // The loading progress bar is hidden only in the initial and initialized states
            if (statusText == R.string.status_start || statusText == R.string.status_initialized) {
                this.showProgress = View.INVISIBLE;
            }
        }

        public void reset() {
            setDetailValue(0);
        }

        public int getActionIcon() {
            return actionIcon;
        }

        public int getActionLabel() {
            return actionLabel;
        }

        public int getActionColor() {
            return actionColor;
        }

        public int getDetailValue() {
            return detailValue;
        }

        public int getShowProgress() {
            return showProgress;
        }

        public int getStatusText() {
            // Only CONNECTING can show the pairing text; SCANNED shares the plain connecting
            // string regardless of its detail value.
            if (this == CONNECTING && getDetailValue() == STATUS_PAIRING) {
                return R.string.status_pairing;
            }
            return statusText;
        }

        public void setDetailValue(int value) {
            detailValue = value;
        }
    }

    /**
     * The detail values below are held on the constants like ConnectionState's, and 1 changes both
     * the status text and the action label.
     */
    public enum RecordState {
        NONE(R.string.dynamic_recording_message),
        RECORDING(R.string.dynamic_recording_message),
        RECORDED(R.string.processing),
        UPLOADING(R.string.processing),
        DONE_ERROR(R.string.status_locally_saved),
        DONE_SUCCESS(R.string.completed);
        public static final int ERROR_STORAGE_FULL = 1;
        public static final int ERROR_WEAK_SIGNAL = 2;
        public static final int ERROR_NONE = 0;

        private int detailValue = ERROR_NONE;
        /**
         * The constructor always overwrites this default with its argument.
         */
        private int statusText = R.string.dynamic_recording_message;
        private int actionLabel = R.string.action_restart;
        private int actionIcon = R.mipmap.ic_abort;
        private int actionColor = R.color.text_color_hint;
        private int showProgress = View.INVISIBLE;

        RecordState(@StringRes int statusText) {
            this.statusText = statusText;
            // DONE_SUCCESS and DONE_ERROR get the ok action; NONE, RECORDING, RECORDED and
            // UPLOADING keep restart.
            if (statusText == R.string.completed || statusText == R.string.status_locally_saved) {
                this.actionLabel = R.string.ok;
                this.actionIcon = R.mipmap.ic_ok;
                this.actionColor = R.color.colorPrimaryDark;
            }
            // Only RECORDED and UPLOADING show the loading progress bar.
            if (statusText == R.string.processing) {
                this.showProgress = View.VISIBLE;
            }
        }

        public void reset() {
            setDetailValue(ERROR_NONE);
        }

        public int getActionIcon() {
            return actionIcon;
        }

        public int getActionLabel() {
            // Storage-full overrides the label on any constant carrying detail 1, not only
            // DONE_ERROR.
            if (getDetailValue() == ERROR_STORAGE_FULL) {
                return R.string.exit;
            }
            return actionLabel;
        }

        public int getActionColor() {
            return actionColor;
        }

        public int getDetailValue() {
            return detailValue;
        }

        public int getShowProgress() {
            return showProgress;
        }

        public int getStatusText() {
            if (getDetailValue() == ERROR_STORAGE_FULL) {
                return R.string.status_recording_failed;
            }
            return statusText;
        }

        public void setDetailValue(int value) {
            detailValue = value;
        }
    }

    public enum LeadState {
        NONE,
        LEAD_ON,
        LEAD_OFF;

        /**
         * One flag per constant, shared process-wide; reset clears it on every constant.
         */
        private boolean inoperable = false;

        public void reset() {
            setInoperable(false);
        }

        public boolean isInoperable() {
            return inoperable;
        }

        public void setInoperable(boolean inoperable) {
            this.inoperable = inoperable;
        }
    }

    /**
     * Stored by updateStates and cleared to NONE on the disconnect-like transitions; nothing in
     * this class draws from it.
     */
    public enum BatteryState {
        NONE,
        NORMAL,
        LOW,
        END
    }
}
