/*
 * Launch screen that decides how to reach login. onCreate creates DeviceInfo and checks
 * connectivity. When offline, an existing account goes straight to login without a configuration;
 * otherwise a retry/exit dialog is shown. When online, with configuration allowed and pending, the
 * device info is sent and the screen waits for a broadcast, else it opens login directly.
 * configReceiver, registered in onResume while configuration is pending, turns the result
 * broadcast into login or an error, unsupported-device or update dialog. The configPending flag
 * links checkConnectivity, onResume and onDestroy.
 */
package com.brilerio.qtecg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.dialog.DialogUtils;
import app.storage.FileCacheManager;
import app.util.AppUtils;
import app.util.DeviceInfo;
import app.util.Log2;
import app.util.NetworkUtils;

import base.BaseActivity;

import com.brilerio.qtecg.accounts.GenericAccountService;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.server.ConfigurationObject;
import com.brilerio.qtecg.server.ProgressListener;

public class SplashActivity extends BaseActivity implements ProgressListener {
    private static final String TAG = "SplashActivity";
    /**
     * Starts as AppUtils.isAllowed(). It is cleared only on the offline-with-account path, which
     * runs from onCreate before onResume, so the receiver is then never registered.
     */
    private boolean configPending = AppUtils.isAllowed();
    private DeviceInfo deviceInfo;

    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brilerio.qtecg.ACTION_CONFIGURATION_RESULT_AVAILABLE".equals(action)) {
                Log2.verbose(TAG, "ACTION_CONFIGURATION_RESULT_AVAILABLE");
                // A null result gives the server error dialog; a result without error opens login
                // with that configuration; error codes pick a dialog below.
                ConfigurationObject result = (ConfigurationObject) intent.getSerializableExtra("configuration.result");
                if (result == null) {
                    showServerError();
                } else if (!result.isError()) {
                    openLogin(result);
                } else {
                    // 1001: model not supported, 1002: OS not supported, 1003: app update required
                    switch (result.getError().getCode()) {
                        case 1001:
                            showUnsupportedDialog(R.string.conf_message_model);
                            break;
                        case 1002:
                            showUnsupportedDialog(R.string.conf_message_os);
                            break;
                        case 1003:
                            showUpdateRequired();
                            break;
                        default:
                            showServerError();
                            break;
                    }
                }
            } else if ("com.brilerio.qtecg.ACTION_UNPROCESSABLE_ENTITY".equals(action)
                    || "com.brilerio.qtecg.ACTION_CONFIGURATION_CANCEL".equals(action)) {
                Log2.verbose(TAG, "ACTION_CONFIGURATION_CANCEL");
                showServerError();
            }
        }
    };

    private void showServerError() {
        // Retry re-sends the device info so a new result broadcast can arrive; the negative button
        // closes the screen.
        DialogUtils.createAlertDialogRes(this, this::retryConfiguration, R.string.server_error,
                -1, R.string.retry, this::exitOnCancel, R.string.no);
    }

    private void openLogin(ConfigurationObject result) {
        Intent intent = new Intent(this, LoginActivity.class);
        // The configuration is null on the offline and not-allowed paths; the key is the same one
        // SearchableActivity reads.
        intent.putExtra("configuration.result", result);
        startActivity(intent);
        finish();
    }

    private void checkConnectivity() {
        if (!NetworkUtils.isOnline(this)) {
            if (hasAccount()) {
                // Clearing the flag here keeps onResume from registering the receiver and
                // onDestroy from unregistering it.
                configPending = false;
                FileCacheManager.clearCache(this);
                openLogin(null);
            } else {
                // Retry re-runs the whole check, so each tap shows the dialog again until the
                // device is online or an account exists.
                DialogUtils.createAlertDialogRes(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkConnectivity();
                    }
                }, R.string.no_internet_connection_title, -1, R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, R.string.exit);
            }
        } else {
            // When online the cache is cleared in both branches.
            FileCacheManager.clearCache(this);
            if (AppUtils.isAllowed() && configPending) {
                if (deviceInfo != null) {
                    // The outcome arrives as a broadcast to configReceiver, not as a return value.
                    deviceInfo.sendDeviceInfo();
                }
            } else {
                openLogin(null);
            }
        }
    }

    private boolean hasAccount() {
        return GenericAccountService.getAccount(this) != null;
    }

    private void retryConfiguration(DialogInterface dialog, int which) {
        if (deviceInfo != null) {
            deviceInfo.sendDeviceInfo();
        }
    }

    private void exitOnCancel(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Used for the OK button of the unsupported-device dialog, which only closes it.
     */
    private static void doNothing(DialogInterface dialog, int which) {

    }

    private void openStore(DialogInterface dialog, int which) {
        // Opens the app's store listing through the market scheme, then dismisses the dialog.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brilerio.qtecg.delegate")));
        dialog.dismiss();
    }

    private void showUnsupportedDialog(int messageId) {
        // Appends model and OS version to the message; relies on deviceInfo having been set in
        // onCreate.
        String deviceDetails = "\n\nModel name: " + deviceInfo.getModelShort() + "\nAndroid version: " + deviceInfo.getOsVersionShort();
        DialogUtils.createTitledDialog(this,
                getString(messageId) + deviceDetails,
                getString(R.string.not_supported),
                SplashActivity::doNothing, getString(R.string.ok));
    }

    private void showUpdateRequired() {
        DialogUtils.createMessageDialogRes(this, this::openStore, R.string.conf_message_app,
                R.string.update_required, R.string.update);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_launch);
        deviceInfo = new DeviceInfo(this);
        checkConnectivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same condition as onResume, so unregistering follows the same rule as
        // registering.
        if (AppUtils.isAllowed() && configPending) {
            unregisterReceiver(configReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.isAllowed() && configPending) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the app.
            ContextCompat.registerReceiver(this, configReceiver, DeviceInfo.configurationFilter(),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onProgress(int status) {
        // Any progress callback shows the server error dialog, whatever the status.
        showServerError();
    }

}
