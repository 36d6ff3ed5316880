/*
 * Keeps the battery and serial-number views of an activity matched to the values passed in from
 * outside. setBatteryLevel sorts the level into a bucket and derives a
 * ConnectionStatusView.BatteryState from it. It then posts the text, color and icon changes to the
 * UI thread. reset puts both the cached level and the views back to their defaults. The cached
 * level and state are written on the calling thread, and the view changes run through
 * runOnUiThread.
 */
package app.util;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.ConnectionStatusView;

import com.brilerio.qtecg.delegate.R;

public class BatteryView {
    private TextView batteryText, serialText;
    private ImageView batteryIcon;
    private Activity activity;
    /**
     * -1 means no reading yet, so any first level other than -1 gets past the equality check in
     * setBatteryLevel.
     */
    private int batteryLevel = -1;
    private ConnectionStatusView.BatteryState batteryState = ConnectionStatusView.BatteryState.NONE;

    public BatteryView(Activity activity) {
        this.activity = activity;

        this.batteryText = activity.findViewById(R.id.tv_battery_value);
        this.batteryIcon = activity.findViewById(R.id.icon_battery);
        this.serialText = activity.findViewById(R.id.tv_recorder_sn);
    }

    // 1: 0-19%, 2: 20-49%, 3: 50-74%, 4: 75-100%, -1: out of range
    private int levelBucket(int level) {
        int bucket;

        if (level < 20 && level >= 0) {
            bucket = 1;
        } else if (level < 50 && level >= 20) {
            bucket = 2;
        } else if (level < 75 && level >= 50) {
            bucket = 3;
        } else if (level >= 75 && level <= 100) {
            // Levels below 0 or above 100 fall through to -1, and iconForLevel maps -1 to the
            // unknown icon.
            bucket = 4;
        } else {
            bucket = -1;
        }

        return bucket;
    }

    private int iconForLevel(int bucket) {
        int icon;
        switch (bucket) {
            case 1:
                icon = R.mipmap.ic_battery_low;
                break;
            // Buckets 2 and 3 share the mid icon, so 20% and 74% show the same image.
            case 2:
            case 3:
                icon = R.mipmap.ic_battery_mid;
                break;
            case 4:
                icon = R.mipmap.ic_battery_high;
                break;
            default:
                icon = R.mipmap.ic_battery_unknown;
        }

        return icon;
    }

    private String formatPercent(int level) {
        return level + "%";
    }

    public ConnectionStatusView.BatteryState getBatteryState() {
        return batteryState;
    }

    /**
     * The critical band 0-5 lies inside bucket 1. For example, 5 is critical, 6 is low, and -1 (no
     * reading) is neither.
     */
    public boolean isCritical() {
        return this.batteryLevel <= 5 && this.batteryLevel >= 0;
    }

    public boolean isLow() {
        return this.batteryLevel < 20 && this.batteryLevel > 5;
    }

    public void reset() {
        // The color is read on the calling thread and captured by the runnable. Resetting the
        // cached level to -1 means the next real level is not skipped as a repeat.
        int unknownColor = activity.getResources().getColor(R.color.battery_unknown);
        this.batteryLevel = -1;
        this.batteryState = ConnectionStatusView.BatteryState.NONE;

        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                batteryText.setText(R.string.default_battery_value);
                batteryIcon.setImageResource(iconForLevel(-1));
                batteryText.setTextColor(unknownColor);
                serialText.setTextColor(unknownColor);
                serialText.setText(R.string.default_sn_value);
            }
        });
    }

    public void setBatteryLevel(final int level) {
        // A repeated level skips both the state update and the UI post, so identical readings
        // never cause a redraw.
        if (this.batteryLevel == level) {
            return;
        }

        this.batteryLevel = level;

        final int bucket = levelBucket(level);

        // isCritical reads the field set just above, so this order matters. For example, 3 gives
        // bucket 1 and then END, 12 stays LOW, and 60 becomes NORMAL.
        if (bucket == 1) {
            this.batteryState = ConnectionStatusView.BatteryState.LOW;

            if (isCritical()) {
                this.batteryState = ConnectionStatusView.BatteryState.END;
            }
        } else {
            this.batteryState = ConnectionStatusView.BatteryState.NORMAL;
        }

        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // An out-of-range level shows the default text but leaves the text colors as they
                // were.
                if (bucket == -1) {
                    batteryText.setText(R.string.default_battery_value);
                }  else {
                    batteryText.setText(formatPercent(level));
                    batteryText.setTextColor(activity.getResources().getColor(android.R.color.black));
                    serialText.setTextColor(activity.getResources().getColor(android.R.color.black));
                }

                batteryIcon.setImageResource(iconForLevel(bucket));
            }
        });
    }

    /**
     * Only the text changes here; the color comes from reset or setBatteryLevel.
     */
    public void setSerialNumber(final String serialNumber) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                serialText.setText(serialNumber);
            }
        });
    }
}
