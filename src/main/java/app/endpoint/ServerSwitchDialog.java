/*
 * Shows the login screen's endpoint dialog, with the current endpoint in its title, and wires its
 * three buttons to repoint the app. Each button calls AppApplication.setAppDomain with its URL and
 * environment, then cancels the dialog. The on-prem and local-dev buttons both read the same text
 * field. Once shown, the dialog is sized from the activity's container view.
 */
package app.endpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.server.ServerEnvironment;

import app.session.SessionManager;
import app.util.AppUtils;

/**
 * The endpoint dialog of the login screen: shows the server in use and switches it to the
 * default, an on-prem or a local development server.
 */
public class ServerSwitchDialog {

    /**
     * The default button ignores the text field and uses the built-in API base URL.
     */
    private static void onDefaultEndpoint(AlertDialog dialog, View view) {
        String baseUrl = AppUtils.getApiBaseUrl();
        AppApplication.instance.setAppDomain(baseUrl, ServerEnvironment.DEFAULT);
        dialog.cancel();
    }

    private static void onLocalDevEndpoint(EditText input, AlertDialog dialog,
                                    View view) {
        String baseUrl = input.getText().toString();
        // With an empty field nothing is stored and the dialog stays open, so the user can type a
        // URL and press again.
        if(TextUtils.isEmpty(baseUrl)){
            return;
        }
        AppApplication.instance.setAppDomain(baseUrl, ServerEnvironment.LOCAL_DEV);
        dialog.cancel();
    }

    private static void onOnPremEndpoint(EditText input, AlertDialog dialog,
                                           View view) {
        String baseUrl = input.getText().toString();
        if(TextUtils.isEmpty(baseUrl)){
            return;
        }
        AppApplication.instance.setAppDomain(baseUrl, ServerEnvironment.ON_PREM);
        dialog.cancel();
    }

    public static AlertDialog show(Activity activity) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View endpointView = layoutInflater.inflate(R.layout.dialog_endpoint_settings, null);
        TextView titleTV = endpointView.findViewById(R.id.page_sub_title_tv);
        EditText endpointET = endpointView.findViewById(R.id.et_endpoint_input);
        Button defaultBtn = endpointView.findViewById(R.id.btn_default_endpoint);
        Button confirmBtn = endpointView.findViewById(R.id.btn_on_prem_setup);
        Button localDevBtn = endpointView.findViewById(R.id.btn_local_dev_setup);
        // SessionManager.getEndpoint falls back to the built-in base URL when no endpoint has been
        // stored yet.
        titleTV.setText("Endpoint:" + "\n" + new SessionManager(activity).getEndpoint());
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.RoundedCornersDialog)
                .create();
        dialog.setView(endpointView);
        dialog.show();

        {
            View view = activity.findViewById(R.id.container);
            // The size comes from the container's measured size: 95% of its width, and 80% of its
            // height on large layouts or 50% otherwise. A 1000x2000 container gives 950x1600 on
            // large layouts and 950x1000 on others.
            int dialogWidth = (int) (view.getMeasuredWidth() * 0.95);
            int dialogHeight = (int) (view.getMeasuredHeight() * 0.8);
            boolean isLargeScreen = activity.getResources().getBoolean(R.bool.large_layout);
            if (!isLargeScreen) {
                dialogHeight = (int) (view.getMeasuredHeight() * 0.5);
            }
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }
        // Copies the activity's system UI visibility flags to the dialog window.
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        // Lets the dialog window take input focus so the endpoint field can be edited.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        defaultBtn.setOnClickListener(v -> onDefaultEndpoint(dialog, v));
        localDevBtn.setOnClickListener(v ->  onLocalDevEndpoint(endpointET, dialog, v));
        // The confirm button sets up the on-prem endpoint.
        confirmBtn.setOnClickListener(v ->  onOnPremEndpoint(endpointET, dialog, v));
        return dialog;
    }
}
