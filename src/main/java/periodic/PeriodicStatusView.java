package periodic;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brilerio.qtecg.delegate.R;

/**
 * The periodic block of the recording screen: the chosen period, the success and failure counts
 * of the rounds so far, and the status of the last round.
 */
public class PeriodicStatusView {
    private final Activity activity;
    private final View layout;
    private final TextView statusText;
    private final TextView countsText;
    private final TextView periodText;

    public PeriodicStatusView(Activity activity) {
        this.activity = activity;
        this.layout = activity.findViewById(R.id.periodic_status_layout);
        this.statusText = activity.findViewById(R.id.tv_periodic_status);
        this.countsText = activity.findViewById(R.id.tv_periodic_counts);
        this.periodText = activity.findViewById(R.id.tv_periodic_period);
    }

    public void setStatusText(String status) {
        statusText.setText(status);
    }

    public void setVisible(boolean visible) {
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCounts(int succeeded, int failed) {
        countsText.setText(activity.getString(R.string.periodic_counts, succeeded, failed));
    }

    /** The period in milliseconds, shown in minutes; 0 clears it. */
    public void setPeriod(long period) {
        periodText.setText(period > 0 ? activity.getString(R.string.periodic_period, period / 60000L) : "");
    }
}
