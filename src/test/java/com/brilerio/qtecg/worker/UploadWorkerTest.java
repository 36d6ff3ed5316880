/*
 * Setup starts a BackendStandIn on a temporary directory that the tests also inspect, points the
 * app at it, and signs in to get a Bearer token. run() builds WorkerParameters holding the token
 * and one file-name key, calls UploadWorker.startWork, and pumps the main looper until the future
 * completes. The key picks the worker's path: KEY_FILE, KEY_FILE_LTR, KEY_FILE_NOTES or
 * KEY_FILE_SELECTION. Assertions look at the Result type, its output data, where the file ends up,
 * and the .json files the server stored.
 */
package com.brilerio.qtecg.worker;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;

import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.file.LocalTime;
import com.brilerio.qtecg.server.ServerApi;
import com.brilerio.qtecg.server.ServerEnvironment;
import com.brilerio.qtecg.server.Token;
import com.google.common.util.concurrent.ListenableFuture;
import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.files.FileUtils;
import app.storage.FileCacheManager;
import stubs.server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UploadWorker's paths (analysis, long-term, notes, selection) against the backend stand-in, with
 * WorkerParameters built by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {
    private Application app;
    private BackendStandIn backend;
    private File store;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // store is kept so tests can count the .json files the server has saved.
        store = Files.createTempDirectory("backend").toFile();
        backend = new BackendStandIn(0, store);
        AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort(), ServerEnvironment.LOCAL_DEV);
        // The token keeps its "Bearer " prefix: run() passes it under KEY_TOKEN, and results()
        // sends it as the Authorization header.
        token = "Bearer " + signIn(app).getAccess_token();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the main looper until done holds (60 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Does not assert when the 60 s run out; it just returns and leaves the check to the
        // caller, such as run()'s future.get with its 1 s limit.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Signs in as the stand-in's doctor through ServerApi. */
    public static Token signIn(Application app) throws InterruptedException {
        Token[] token = new Token[1];
        // The receiver is registered before authenticateLogin runs, so the completion broadcast
        // cannot be missed. It stores the token of each broadcast it receives.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                token[0] = (Token) intent.getSerializableExtra("authToken");
            }
        }, new IntentFilter("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
        RequestParams params = new RequestParams();
        params.put("username", "doctor@example.com");
        params.put("password", "doctor123");
        new ServerApi(app).authenticateLogin(null, params);
        // If no token arrives within 60 s, null is returned.
        idleUntil(() -> token[0] != null);
        return token[0];
    }

    /** A recording saved in dir as the app saves it, long-term when index is 0 or more. */
    public static File saveRecording(Application app, File dir, int index) {
        // Fills the fields the worker sends: MRN, name, patient id p7 (checked later in the
        // server's results), local time and recording group. saveJsonToDir chooses the file name
        // and returns the saved file.
        JsonFileData data = new JsonFileData();
        data.setMRN("1234");
        data.setName("Ann Lee");
        data.setPatientId("p7");
        data.setLocalTime(LocalTime.getInstance());
        data.setRecording_group("group-1");
        // Tests pass 0 for a long-term recording and -1 for an ordinary one.
        data.setLongTermRecordingIndex(index);
        return new FileCacheManager(app).saveJsonToDir(dir, data);
    }

    private Result run(String key, String fileName) throws Exception {
        // The input data carries the Bearer token under KEY_TOKEN and the file name under the key
        // that selects the worker's path.
        Data input = new Data.Builder().putString("KEY_TOKEN", token).putString(key, fileName).build();
        // WorkerParameters is built directly with a random id, an empty tag list, a run attempt
        // count of 1 and null for the remaining arguments.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, null, null, null, null, null);
        ListenableFuture<Result> future = new UploadWorker(app, params).startWork();
        // Pumps the looper until the future is done. If the 60 s wait ran out first, get with its
        // 1 s limit throws a TimeoutException.
        idleUntil(future::isDone);
        return future.get(1, TimeUnit.SECONDS);
    }

    /** The stand-in's results of sid, once its report is made; null before. */
    private String results(String sid) {
        try {
            // Asks the server directly for /api/reports/<sid>/results with the same token. Any
            // status other than 200 gives null. An IOException is rethrown unchecked so the method
            // can be called inside a BooleanSupplier.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.getPort() + "/api/reports/" + sid + "/results").openConnection();
            connection.setRequestProperty("Authorization", token);
            return connection.getResponseCode() == 200 ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void longTermRecordingIsSentOnceAsDatapackWithItsPatient() throws Exception {
        // A long-term recording (index 0) in the backup directory; its bytes are kept so it can be
        // queued again later.
        File file = saveRecording(app, FileUtils.getBackupDir(app), 0);
        byte[] recording = Files.readAllBytes(file.toPath());
        Result sent = run("KEY_FILE_LTR", file.getName());
        // A successful send returns the upload SID in OUTPUT_UPLOAD_SID and deletes the local
        // file.
        String sid = sent.getOutputData().getString("OUTPUT_UPLOAD_SID");
        assertTrue(sent instanceof Result.Success);
        assertFalse(file.exists());
        String[] report = new String[1];
        // Polls until results() returns a body for that SID, then checks that it names patient p7.
        idleUntil(() -> (report[0] = results(sid)) != null);
        assertTrue(report[0], report[0].contains("\"patient_ie_id\":\"p7\""));

        // the same recording queued again: the stand-in already has it, so nothing more is sent
        Files.write(file.toPath(), recording);
        // On the second run the result is still Success, but the output has no SID and the server
        // still holds one .json, so the duplicate was recognised and not sent again.
        Result again = run("KEY_FILE_LTR", file.getName());
        assertTrue(again instanceof Result.Success);
        assertNull(again.getOutputData().getString("OUTPUT_UPLOAD_SID"));
        assertFalse(file.exists());
        assertEquals(1, store.list((dir, name) -> name.endsWith(".json")).length);
    }

    @Test
    public void recordingTheWorkerGaveUpOnIsUploadedForAnalysis() throws Exception {
        // An ordinary recording (index -1) placed in the failed directory, where the worker leaves
        // files whose upload failed, as the next test shows.
        File file = saveRecording(app, FileUtils.getFailedDir(app), -1);
        byte[] recording = Files.readAllBytes(file.toPath());
        Result sent = run("KEY_FILE", file.getName());
        assertTrue(sent instanceof Result.Success);
        // The server stores the upload as <sid>.json in store, and afterwards no cached items
        // remain.
        assertTrue(new File(store, sent.getOutputData().getString("OUTPUT_UPLOAD_SID") + ".json").exists());
        assertFalse(file.exists());
        assertEquals(0, FileUtils.getCachedItemCount(app));

        // the same recording queued again: the stand-in already has it
        Files.write(file.toPath(), recording);
        Result again = run("KEY_FILE", file.getName());
        assertTrue(again instanceof Result.Success);
        assertFalse(file.exists());
        assertEquals(1, store.list((dir, name) -> name.endsWith(".json")).length);
    }

    @Test
    public void recordingThatCannotBeCheckedFailsWithItsFileName() throws Exception {
        // An empty recording fails, with its own name in FAILED_FILENAME.
        Files.write(new File(FileUtils.getFailedDir(app), "empty.json").toPath(), new byte[0]);
        assertEquals("empty.json", run("KEY_FILE", "empty.json").getOutputData().getString("FAILED_FILENAME"));

        File file = saveRecording(app, FileUtils.getBackupDir(app), 0);
        // With an invalid token the long-term run fails first and leaves the file in the failed
        // directory, where the KEY_FILE run then fails the same way. Both report the file name.
        token = "Bearer expired";
        assertEquals(file.getName(), run("KEY_FILE_LTR", file.getName()).getOutputData().getString("FAILED_FILENAME"));
        assertEquals(file.getName(), run("KEY_FILE", file.getName()).getOutputData().getString("FAILED_FILENAME"));
        assertTrue(new File(FileUtils.getFailedDir(app), file.getName()).exists());
    }

    @Test
    public void answersThatDoNotParseFailTheWorkAndKeepTheFiles() throws Exception {
        // One file per path: a note and a selection in the upload directory, plus an ordinary
        // recording renamed to recording.json and a long-term one, both in the backup directory.
        File note = FileCacheManager.saveNote(FileUtils.getUploadDir(app), "sid-1", "Chest pain");
        File selection = FileCacheManager.saveSelection(FileUtils.getUploadDir(app), "sid-1", "group-1");
        File recording = new File(FileUtils.getBackupDir(app), "recording.json");
        saveRecording(app, FileUtils.getBackupDir(app), -1).renameTo(recording);
        File longTerm = saveRecording(app, FileUtils.getBackupDir(app), 0);

        // emptyAnswers is set to a pattern for POST requests, whose answers then come back empty,
        // and each of the four paths fails.
        backend.emptyAnswers = "POST .*";
        assertTrue(run("KEY_FILE_NOTES", note.getName()) instanceof Result.Failure);
        assertTrue(run("KEY_FILE_SELECTION", selection.getName()) instanceof Result.Failure);
        assertTrue(run("KEY_FILE", recording.getName()) instanceof Result.Failure);
        assertTrue(run("KEY_FILE_LTR", longTerm.getName()) instanceof Result.Failure);
        // Then GET answers are emptied instead. The two recording paths depend on them too and
        // fail again.
        backend.emptyAnswers = "GET .*";
        assertTrue(run("KEY_FILE", recording.getName()) instanceof Result.Failure);
        assertTrue(run("KEY_FILE_LTR", longTerm.getName()) instanceof Result.Failure);
        // Both recordings still count as cached, and the note was moved to the failed directory,
        // so no file was lost.
        assertEquals(2, FileUtils.getCachedItemCount(app));
        assertTrue(new File(FileUtils.getFailedDir(app), note.getName()).exists());
    }

    @Test
    public void refusedNoteFailsWithItsFileName() throws Exception {
        File note = FileCacheManager.saveNote(FileUtils.getUploadDir(app), "unknown-sid", "Chest pain");
        // A note for an unknown SID is refused. The output names it unknown-sid_note, and the file
        // is moved to the failed directory under that name.
        Result failed = run("KEY_FILE_NOTES", note.getName());
        assertTrue(failed instanceof Result.Failure);
        assertEquals("unknown-sid_note", failed.getOutputData().getString("FAILED_FILENAME"));
        assertTrue(new File(FileUtils.getFailedDir(app), "unknown-sid_note").exists());
    }
}
