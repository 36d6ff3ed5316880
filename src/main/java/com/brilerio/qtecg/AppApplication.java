package com.brilerio.qtecg;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.brilerio.qtecg.server.ProgressListener;
import com.brilerio.qtecg.server.RefreshListener;
import com.brilerio.qtecg.server.ServerClient;
import com.brilerio.qtecg.server.ServerEnvironment;

import app.util.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import settings.Prefs;

/**
 * Holds the server client on the endpoint the user chose last, and the executor of background
 * tasks. Server calls made on the application context report their errors here.
 */
public class AppApplication extends Application implements ProgressListener, RefreshListener {
    public static final String KEY_ENDPOINT = "KEY_ENDPOINT";
    public static final String KEY_SERVER_ENVIRONMENT = "KEY_SERVER_ENVIRONMENT";

    public static AppApplication instance;
    public static ServerClient serverClient;

    public final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String domain = Prefs.getString(this, KEY_ENDPOINT);
        serverClient = new ServerClient(TextUtils.isEmpty(domain) ? AppUtils.getApiBaseUrl() : domain);
    }

    /**
     * Points every later request at url and keeps it for the next start.
     */
    public void setAppDomain(String url, ServerEnvironment env) {
        Prefs.putString(this, KEY_ENDPOINT, url);
        Prefs.putString(this, KEY_SERVER_ENVIRONMENT, env.label);
        serverClient.setDomain(url);
    }

    /**
     * Shows the message whose string id ServerApi passes.
     */
    @Override
    public void onProgress(int progress) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, progress, Toast.LENGTH_LONG).show());
    }

    /**
     * The application holds no data to reload; the expired session is broadcast by ServerApi.
     */
    @Override
    public void onRefresh() {
    }
}
