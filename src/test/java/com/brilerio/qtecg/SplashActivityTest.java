/*
 * Each test starts a BackendStandIn on a fresh temporary directory and points the app's domain at
 * it before SplashActivity is built; the server is stopped after the test. The network answer
 * comes back on another thread, so runUntil pumps the main looper while waiting for the activity
 * to finish or for a dialog to appear. The offline test needs no waiting and presses the dialog
 * buttons directly.
 */
package com.brilerio.qtecg;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.brilerio.qtecg.server.ServerEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the configuration request decides whether sign-in opens. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the actual port is read back with getPort() to build the domain
        // URL. setAppDomain runs before any test builds its activity, so the configuration request
        // goes to this server.
        backend = new BackendStandIn(0, Files.createTempDirectory("backend").toFile());
        AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort(), ServerEnvironment.LOCAL_DEV);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Polls for up to 20 s, idling the main looper every 10 ms so callbacks posted from the
     * response thread can run. The final assert fails the test if done never became true.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startWithTheServersConfigurationOpensSignIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The splash finishes after starting LoginActivity, and the configuration result travels
        // with it as the serializable extra "configuration.result".
        runUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getSerializableExtra("configuration.result"));
    }

    @Test
    public void aModelTheServerRejectsIsToldWhyAndStays() throws Exception {
        // ShadowBuild.setModel changes the reported device model. The server's refusal message
        // must quote that model, and no activity may be started.
        ShadowBuild.setModel("unsupported-model");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Model name: unsupported-model"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void offlineWithoutAccountOffersRetryAndExit() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the retry/exit dialog is already
        // showing when setup returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the retry. After idling, a different dialog instance must be
        // showing, not the old one shown again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // still offline: the check runs again and asks again
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button exits: the activity finishes without starting anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
