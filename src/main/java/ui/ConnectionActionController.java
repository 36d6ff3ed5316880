package ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brilerio.qtecg.delegate.R;

/**
 * The connect button of the recording screen, the periodic button beside it and the status
 * message line under them. The connect button reads Connect while no recorder is connected and
 * Disconnect from the moment a connection is asked for, since a second click then ends it. The
 * status message shows, for example, the analysis id of the last recording.
 */
public class ConnectionActionController {
    private final TextView connectButton;
    private final View periodicButton;
    private final TextView statusMessage;

    public ConnectionActionController(Activity activity, boolean tablet) {
        this.connectButton = activity.findViewById(R.id.button_connect);
        this.periodicButton = activity.findViewById(R.id.button_periodic);
        this.statusMessage = activity.findViewById(R.id.tv_status_message);
    }

    public void showConnecting() {
        connectButton.setText(R.string.disconnect);
    }

    public void showDisconnected() {
        connectButton.setText(R.string.connect);
    }

    public void clearStatus() {
        statusMessage.setText("");
        statusMessage.setVisibility(View.INVISIBLE);
    }

    public void setStatusMessage(String message) {
        statusMessage.setText(message);
        statusMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the periodic button while a periodic schedule is chosen.
     */
    public void setEnabledState(boolean enabled) {
        periodicButton.setActivated(enabled);
    }

    /**
     * The periodic button is offered only when periodic recording is switched on in the settings.
     */
    public void setInitialState(Activity activity, boolean periodicEnabled) {
        periodicButton.setVisibility(periodicEnabled ? View.VISIBLE : View.GONE);
        showDisconnected();
        clearStatus();
    }
}
