/*
 * Drives LoginActivity through Robolectric against a BackendStandIn that is started fresh for each
 * test on a temporary store and set as the app's endpoint. Helpers fill and submit the form and
 * poll the main looper until an asynchronous reply lands. Most tests then check the stored
 * account, the session and the next started activity. signIn is package-visible because the
 * background upload test signs in the same way.
 */
package com.brilerio.qtecg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.brilerio.qtecg.accounts.GenericAccountService;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.server.LoginObject;
import com.brilerio.qtecg.server.ServerApi;
import com.brilerio.qtecg.server.ServerClient;
import com.brilerio.qtecg.server.ServerEnvironment;
import com.brilerio.qtecg.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.session.SessionManager;
import app.util.AppUtils;
import stubs.server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in jobs through LoginActivity, against the backend stand-in reached through the
 * endpoint setting.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * AccountManager and SessionManager are read through the same application context the activity
     * uses, so the tests see what sign-in stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(app);
    private final SessionManager session = new SessionManager(app);
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(0, Files.createTempDirectory("backend").toFile());
        AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort(), ServerEnvironment.LOCAL_DEV);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Polls for up to 20 s, running the main looper's posted work every 10 ms so that callbacks
     * from the server reply can run; the final assert fails the test if time runs out first.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup carries the activity through create, start and resume, and the extra idle runs
     * whatever those steps posted before the test looks at the views.
     */
    private LoginActivity start(Intent intent) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void signIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    /**
     * peek waits without taking the intent; getNext then takes it, so a later check for "nothing
     * started" sees only later starts.
     */
    private static void assertOpensMain(LoginActivity activity) throws InterruptedException {
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithAnotherAccountStoresItsTokensAndType() throws Exception {
        // A remembered email and a stored display-type flag stand for an earlier user of the
        // device.
        session.setEmail("doctor@example.com");
        app.getSharedPreferences("LeadoffViewDisplayTypePrefsFile", 0).edit().putBoolean("IEC", true).commit();
        LoginActivity activity = start(null);
        assertEquals("doctor@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());

        signIn(activity, "patient@example.com", "wrong");
        // The sign-in with an address other than the remembered one raises an alert that has to be
        // accepted before the request goes out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> app.getString(R.string.login_failed_message).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(GenericAccountService.getAccount(app));
        // The display-type flag is gone after the account change even though the sign-in failed.
        assertFalse(app.getSharedPreferences("LeadoffViewDisplayTypePrefsFile", 0).contains("IEC"));

        signIn(activity, "patient@example.com", "patient123");
        assertOpensMain(activity);
        Account account = GenericAccountService.getAccount(app);
        assertEquals("patient@example.com", account.name);
        // Tokens are stored on the account under the "Bearer" token type and the "refreshToken"
        // user-data key, and the server's answer marks this user as a patient.
        assertNotNull(accounts.peekAuthToken(account, "Bearer"));
        assertNotNull(accounts.getUserData(account, "refreshToken"));
        assertTrue(LoginObject.sIsPatient);
        assertTrue(session.isPatientMode());
        assertEquals("Demo Patient", session.getUserName());
    }

    /** Back on the sign-in screen after leaving it: one sign-in opens the home screen once. */
    @Test
    public void signInAfterThePausedScreenResumesOpensTheHomeScreenOnce() throws Exception {
        // pause().resume() brings the screen back to the foreground before any sign-in.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().pause().resume().get();
        signIn(activity, "doctor@example.com", "doctor123");
        assertOpensMain(activity);
        // The idle gives a second start, if the reply posted one, the chance to run before the
        // check that none was queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The server was switched since the remembered account signed in: sign-in first asks for the server. */
    @Test
    public void signInAtAnotherServerFirstAsksForTheServerThenSignsInThere() throws Exception {
        session.setEmail("doctor@example.com");
        String url = "http://localhost:" + backend.getPort() + "/";
        AppApplication.instance.setAppDomain(url, ServerEnvironment.LOCAL_DEV);
        LoginActivity activity = start(null);

        signIn(activity, "doctor@example.com", "doctor123");
        // The button stays enabled because this sign-in opened the endpoint dialog instead of
        // sending a request.
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_endpoint_input)).setText(url);
        dialog.findViewById(R.id.btn_local_dev_setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The second press signs in at the endpoint just confirmed in the dialog.
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertOpensMain(activity);
    }

    @Test
    public void returningUserSignsInSilentlyAndAnExpiredTokenIsRefreshed() throws Exception {
        LoginActivity first = start(null);
        signIn(first, "doctor@example.com", "doctor123");
        assertOpensMain(first);
        Account account = GenericAccountService.getAccount(app);
        String token = accounts.peekAuthToken(account, "Bearer");

        // With the account stored, a new screen opens the home screen without any input, and the
        // account's name is set as the signed-in id.
        assertOpensMain(start(null));
        assertEquals("doctor@example.com", LoginObject.sId);

        // The expiry is kept as epoch milliseconds (see the thirty-day test), so "1" is long past
        // and the next start has to refresh the token.
        accounts.setUserData(account, "authTokenExpirationDate", "1");
        assertOpensMain(start(null));
        assertNotEquals(token, accounts.peekAuthToken(account, "Bearer"));
        assertFalse(AppUtils.isExpired(accounts.getUserData(account, "authTokenExpirationDate")));
    }

    /** A token lifetime of thirty days, in seconds as the server gives it, ends thirty days on. */
    @Test
    public void aThirtyDayTokenExpiresInThirtyDays() {
        long expiry = Long.parseLong(AppUtils.getFutureTimestamp("2592000"));
        // 2592000 s is 30 days and becomes 2592000000 ms after now; one minute of slack covers the
        // time between the call and the assert.
        assertEquals(System.currentTimeMillis() + 2592000000L, expiry, 60000);
    }

    @Test
    public void logoutRemovesTheAccountAndSessionButRemembersTheEmail() {
        // The account is added under the app's account type so that GenericAccountService finds it
        // before logout.
        accounts.addAccountExplicitly(new Account("ems@example.com", "com.brilerio.qtecg.account"), "ems123", null);
        session.setEmail("ems@example.com");
        session.setName("Demo EMS");
        session.setAccountType(User.ACCOUNT_TYPE_EMS);

        // authType 2 is the extra the profile dialog's logout sends (see MainActivityTest), and
        // starting the screen with it performs the logout.
        LoginActivity activity = start(new Intent(app, LoginActivity.class).putExtra("authType", 2));

        assertNull(GenericAccountService.getAccount(app));
        assertNull(session.getName());
        assertFalse(session.isGuestMode());
        assertEquals("ems@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        // After logout the screen waits for input and does not open the home screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hiddenEndpointDialogSwitchesTheServer() {
        LoginActivity activity = start(null);
        // Three pointers with ids 0 to 2 at the origin; only the count and the action matter to
        // the gesture.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        for (int release = 0; release < 2; release++) {
            // Two ACTION_POINTER_UP events of a three-pointer touch are what reveal the hidden
            // setting icon.
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 3, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        View setting = activity.findViewById(R.id.iv_setting);
        assertEquals(View.VISIBLE, setting.getVisibility());

        setting.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String url = "http://localhost:" + backend.getPort() + "/";
        ((EditText) dialog.findViewById(R.id.et_endpoint_input)).setText(url);
        // The on-prem button stores ON_PREM as the setting and points the shared client at the
        // entered URL, so its user URL is that URL followed by api/user.
        dialog.findViewById(R.id.btn_on_prem_setup).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(ServerEnvironment.ON_PREM, session.getSettings());
        assertEquals(url + "api/user", AppApplication.serverClient.getUserUrl());
    }

    /** The server answers 401 to a request the recording screen makes: the screen signs out, no ClassCastException. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void anExpiredSessionOnTheRecordingScreenSignsOut() throws Exception {
        ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class).setup();
        SummaryActivity screen = controller.get();
        LoginObject.sId = "doctor@example.com";
        ServerClient.setAuthorization("Bearer expired");

        new ServerApi(screen).postNote("s1", "note");

        // Signing out clears LoginObject.sId; the wait passes only if the 401 handler reaches that
        // point without throwing.
        runUntil(() -> LoginObject.sId == null);
        // The screen is torn down so that it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void forgotPasswordOpensItsLink() {
        // The intent is registered with the package manager so that the link's view intent
        // resolves to an activity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.forgot_password_link)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        LoginActivity activity = start(null);

        activity.findViewById(R.id.tv_forgot_password).performClick();

        // Only the URI is compared, since that is what identifies the opened link.
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
