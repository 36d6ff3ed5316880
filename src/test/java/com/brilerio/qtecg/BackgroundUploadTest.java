package com.brilerio.qtecg;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.file.LocalTime;
import com.brilerio.qtecg.server.ServerEnvironment;
import com.brilerio.qtecg.worker.UploadWorkerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.files.FileUtils;
import app.storage.FileCacheManager;
import stubs.server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background upload through WorkManager, as the app starts it. WorkManager keeps its instance,
 * its process check and its network tracker in static fields, so the build runs this class in a
 * JVM of its own (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @After
    public void stopServer() {
        backend.stop();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        UploadWorkerTest.idleUntil(condition);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A recording whose upload found the server down is kept, and the worker that the home screen
     * starts gives up on it while the server is down; the profile dialog counts it. Once the server
     * is back, returning to the home screen has the worker send it.
     */
    @Test
    public void recordingKeptWhileTheServerIsDownIsSentByTheWorkerOnceItIsBack() throws Exception {
        // as Android starts the app: its own process (WorkManager runs work only there), on a network
        // that Android validated, and the manifest's startup provider initializes WorkManager
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.brilerio.qtecg.delegate.androidx-startup");
        File store = Files.createTempDirectory("backend").toFile();
        backend = new BackendStandIn(0, store);
        AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort() + "/", ServerEnvironment.LOCAL_DEV);
        // signed in on the login screen, which keeps the account's token for the worker
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.signIn(login, "doctor@example.com", "doctor123");
        until(() -> shadowOf(login).peekNextStartedActivity() != null);

        backend.stop();
        JsonFileData recording = new JsonFileData();
        recording.setMRN("111");
        recording.setLocalTime(LocalTime.getInstance());
        new FileCacheManager(app).prepareAndSend(recording, "p1", false, false);
        until(() -> FileUtils.getCachedItemCount(app) == 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        until(() -> FileUtils.getFailedDir(app).list().length == 1);
        home.findViewById(R.id.user).performClick();
        AlertDialog profile = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1 recording waiting for upload", ((TextView) profile.findViewById(R.id.tv_cached_items)).getText().toString());
        profile.dismiss();

        backend.restart(backend.getPort());
        controller.pause().resume();
        until(() -> FileUtils.getCachedItemCount(app) == 0);
        assertEquals(1, store.list((dir, name) -> name.endsWith(".json")).length);
    }
}
