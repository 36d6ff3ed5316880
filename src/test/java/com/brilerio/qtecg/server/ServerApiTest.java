/*
 * Each test starts a BackendStandIn in a fresh temporary directory, points the app's domain at its
 * port and makes a new ServerApi; most tests sign in first through login(). ServerApi reports its
 * results as broadcasts. So await registers a receiver for one action, runs the call, and pumps
 * the main looper until the first matching Intent arrives. The assertions then read that Intent's
 * extras and the files the app wrote.
 */
package com.brilerio.qtecg.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.profile.Patient;
import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.files.FileUtils;
import stubs.server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server jobs through ServerApi against the backend stand-in, started in-process and reached
 * through the app's endpoint setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private Application app;
    private BackendStandIn backend;
    private ServerApi api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendStandIn(0, Files.createTempDirectory("backend").toFile());
        // The domain is set before any request is made, so every ServerApi call in these tests
        // reaches this server.
        AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort(), ServerEnvironment.LOCAL_DEV);
        api = new ServerApi(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Registers for action, runs call, and runs the main looper until the broadcast comes. */
    private Intent await(String action, Runnable call) throws InterruptedException {
        // got is a one-element array so the anonymous receiver can write into it. Only the first
        // broadcast is kept; later ones are ignored.
        Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (got[0] == null) got[0] = intent;
            }
        };
        // The receiver is registered before call runs, so a broadcast sent immediately is not
        // missed.
        app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        call.run();
        // Waits at most 20 s, sleeping 10 ms between idles. If nothing came, the assert fails with
        // the action as its message.
        for (long end = System.currentTimeMillis() + 20000; got[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        app.unregisterReceiver(receiver);
        assertNotNull(action, got[0]);
        return got[0];
    }

    /**
     * Signs in with the demo credentials and expects authType 1 and the user name "Demo Doctor".
     * It returns the token from the broadcast for tests that need its refresh token.
     */
    private Token login() throws InterruptedException {
        RequestParams params = new RequestParams();
        params.put("username", "doctor@example.com");
        params.put("password", "doctor123");
        Intent done = await("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED", () -> api.authenticateLogin(null, params));
        assertEquals(1, done.getIntExtra("authType", 0));
        assertEquals("Demo Doctor", ((User) done.getSerializableExtra("authUser")).getName());
        return (Token) done.getSerializableExtra("authToken");
    }

    @Test
    public void duplicateMrnReportsTheExistingPatient() throws Exception {
        login();
        Patient patient = new Patient();
        patient.mrn = "1234";
        patient.first_name = "Ann";
        patient.last_name = "Lee";
        // The first create succeeds, and its PATIENT_KEY is kept for comparison.
        Intent created = await("com.brilerio.qtecg.file.ACTION_PATIENT_CREATED", () -> api.createPatient(patient));
        assertTrue(created.getBooleanExtra("PATIENT_CREATION_STATUS", false));

        // Same MRN with another first name: creation fails, DUPLICATE_PATIENT_KEY is set, and the
        // key reported is the first patient's, so the match is made on MRN.
        patient.first_name = "Bo";
        Intent duplicate = await("com.brilerio.qtecg.file.ACTION_PATIENT_CREATED", () -> api.createPatient(patient));
        assertFalse(duplicate.getBooleanExtra("PATIENT_CREATION_STATUS", true));
        assertTrue(duplicate.getBooleanExtra("DUPLICATE_PATIENT_KEY", false));
        assertEquals(created.getStringExtra("PATIENT_KEY"), duplicate.getStringExtra("PATIENT_KEY"));
    }

    @Test
    public void refreshThenPatientListIsSaved() throws Exception {
        Token token = login();
        // Builds the account the refresh reads. An auth expiry of 0 makes the access token already
        // expired, while a refresh expiry of Long.MAX_VALUE keeps the refresh token usable, so
        // refreshAndGetPatients has to refresh first.
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("doctor@example.com", "com.brilerio.qtecg.account");
        accounts.addAccountExplicitly(account, "doctor123", null);
        accounts.setUserData(account, "refreshToken", token.getRefresh_token());
        accounts.setUserData(account, "authTokenExpirationDate", "0");
        accounts.setUserData(account, "refreshTokenExpirationDate", String.valueOf(Long.MAX_VALUE));

        Intent refreshed = await("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED", () -> api.refreshAndGetPatients());
        // The refresh is reported through the same auth action, with authType 4 and a new access
        // token.
        assertEquals(4, refreshed.getIntExtra("authType", 0));
        assertNotNull(((Token) refreshed.getSerializableExtra("authToken")).getAccess_token());
        // An empty call just waits for the patient-list broadcast that follows the refresh, after
        // which patients/all_patients.json must be non-empty.
        await("com.brilerio.qtecg.file.ACTION_PATIENTS_RETRIEVAL", () -> { });
        assertTrue(new File(app.getFilesDir(), "patients/all_patients.json").length() > 0);
    }

    @Test
    public void uploadGivesASidAndItsReport() throws Exception {
        login();
        // Builds 3000 samples of lead L2. Each is 0 except 1500 where i % 750 == 100, that is at
        // 100, 850, 1600 and 2350: four spikes 750 samples apart.
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            samples.append(i == 0 ? "" : ",").append("{\"L2\":").append(i % 750 == 100 ? 1500 : 0).append('}');
        }
        File recording = new File(app.getCacheDir(), "1234_Ann_now.json");
        // The recording is written as JSON with MRN, recorded_at_timestamp and the ECGData array.
        Files.write(recording.toPath(), ("{\"MRN\":\"1234\",\"recorded_at_timestamp\":5,\"ECGData\":[" + samples + "]}").getBytes());

        // After the upload the SID arrives by broadcast, and the app also writes that SID into the
        // recording file itself.
        Intent analysed = await("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_SID_AVAILABLE", () -> api.uploadMeasurementFile(recording, null));
        String sid = analysed.getStringExtra("analysis.sid");
        assertTrue(new String(Files.readAllBytes(recording.toPath())).contains(sid));

        // getReport with both flags false delivers a Uri ending in report.pdf. The PDF and
        // report-result.json are stored in the files directory, and the results must contain
        // heart_rate 80.
        Intent report = await("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_REPORT_AVAILABLE", () -> api.getReport(sid, false, false));
        assertEquals("report.pdf", ((Uri) report.getParcelableExtra("analysis.pdf")).getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "report.pdf").toPath())).startsWith("%PDF"));
        String result = new String(Files.readAllBytes(new File(app.getFilesDir(), "report-result.json").toPath()));
        assertTrue(result.contains("\"heart_rate\":80"));
    }

    @Test
    public void noteThatFailsWaitsInTheWorkersFolder() throws Exception {
        login();
        // A note for an unknown SID is answered with ACTION_RESOURCE_NOT_EXISTS, and the note
        // stays as a file in the upload directory, named by Notes.getFileName for that SID.
        await("com.brilerio.qtecg.ACTION_RESOURCE_NOT_EXISTS", () -> api.postNote("unknown-sid", "a note"));
        File pending = new File(FileUtils.getUploadDir(app), Notes.getFileName("unknown-sid"));
        assertTrue(new String(Files.readAllBytes(pending.toPath())).contains("a note"));
    }
}
