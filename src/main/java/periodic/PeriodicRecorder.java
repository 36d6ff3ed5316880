package periodic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.Patient;

import app.dialog.DialogUtils;
import app.util.AppUtils;
import app.util.Log2;

import java.util.ArrayList;

/**
 * Periodic recording on the recording screen. Once the user picks a period, every finished round
 * (an uploaded recording, a failed upload or a weak signal) is counted, and while the session is
 * active the period is counted down before the screen records again. Periodic recording is
 * switched on in the periodic recording settings (pr_preferences).
 */
public class PeriodicRecorder {
    private static final String TAG = "PeriodicRecorder";
    /** The periods offered by selectPeriodic, in minutes. */
    private static final long[] PERIOD_MINUTES = {1, 5, 10, 30, 60};

    public interface Callback {
        void onStopRequested(String errorMessage);

        void onCountdownFinished(boolean didFinish, String errorMessage);

        void onCountdownStart(boolean isActive);

        void onPeriodicStateUpdate(ArrayList<PeriodicTypes.Result> jobResults);

        void onCountdownTick(long millisUntilFinished);
    }

    public interface PeriodListener {
        void onPeriodSelected(long period);
    }

    private final Activity activity;
    private final Callback callback;
    private final ArrayList<PeriodicTypes.Result> results = new ArrayList<>();
    private PeriodicTypes.Mode mode = PeriodicTypes.Mode.STANDER;
    private PeriodicTypes.Status status;
    private String statusMessage;
    private boolean autoStart;
    private long period;
    private CountDownTimer timer;

    public PeriodicRecorder(Activity activity, Patient patient, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** For users with the periodic recording permission who switched it on in its settings. */
    public boolean isPeriodicEnabled() {
        return AppUtils.hasPeriodicRecordingPermission(activity) && PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.key_periodic_enabled), false);
    }

    public boolean isActive() {
        return autoStart && period > 0;
    }

    /** Starting a new session clears the rounds of the previous one. */
    public void setAutoStart(Boolean autoStart) {
        if (autoStart && !this.autoStart) {
            results.clear();
        }
        this.autoStart = autoStart;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getPeriodValue() {
        return period;
    }

    public void setMode(PeriodicTypes.Mode mode) {
        this.mode = mode;
    }

    public void setStatus(PeriodicTypes.Status status, String message) {
        this.status = status;
        this.statusMessage = message;
    }

    /**
     * Ends the current round: a weak signal or a failed upload counts as a failure, anything else
     * as a success. Then the next round is counted down. Does nothing unless a session is active.
     */
    public void startPeriodic(Activity activity, boolean isActive) {
        if (!isActive()) {
            return;
        }
        String error = status != null ? (TextUtils.isEmpty(statusMessage) ? status.name() : statusMessage)
                : mode == PeriodicTypes.Mode.NETWORK_ERROR ? mode.name() : null;
        results.add(new PeriodicTypes.Result(error == null, error));
        status = null;
        mode = PeriodicTypes.Mode.STANDER;
        Log2.verbose(TAG, "round " + results.size() + ": " + (error == null ? "ok" : error));
        activity.runOnUiThread(() -> startCountdown(isActive));
    }

    private void startCountdown(boolean isActive) {
        callback.onPeriodicStateUpdate(new ArrayList<>(results));
        cancelTimer();
        callback.onCountdownStart(isActive);
        timer = new CountDownTimer(period, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                callback.onCountdownTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                timer = null;
                callback.onCountdownFinished(true, null);
            }
        };
        timer.start();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Ends the session: the countdown stops and the recorder is asked to stop. */
    public void stopPeriodic() {
        cancelTimer();
        if (isActive()) {
            autoStart = false;
            callback.onCountdownFinished(false, null);
            callback.onStopRequested(null);
        }
    }

    public void selectPeriodic(Activity activity, boolean largeLayout, PeriodListener listener) {
        String[] labels = new String[PERIOD_MINUTES.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = activity.getString(R.string.periodic_period, PERIOD_MINUTES[i]);
        }
        new AlertDialog.Builder(activity, R.style.RoundedCornersDialog)
                .setTitle(R.string.periodic_recording)
                .setItems(labels, (dialog, which) -> listener.onPeriodSelected(PERIOD_MINUTES[which] * 60000L))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /** Asks before leaving a running session; OK stops it and then runs the listener. */
    public void confirmPeriodicExit(Activity activity, DialogInterface.OnClickListener listener) {
        DialogUtils.createAlertDialogRes(activity, (dialog, which) -> {
            stopPeriodic();
            listener.onClick(dialog, which);
        }, R.string.periodic_exit_message, R.string.periodic_recording, R.string.ok, null, R.string.no);
    }
}
