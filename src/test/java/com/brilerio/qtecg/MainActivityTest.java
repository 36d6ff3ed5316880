/*
 * Drives MainActivity through Robolectric. Each test starts with WorkManager initialized as at app
 * start, a signed-in name, two cached patients of which only Ann is in the history, and an
 * endpoint on a closed port. Tests that need a server call signedInOnTheServer, which starts a
 * BackendStandIn and logs in through ServerApi. They then wait for the app's broadcasts with await
 * and poll the main looper with until. The patient form is a NewPatientFragment dialog, found by
 * its tag after idling. Results are read from started intents, dialogs, the local repository and
 * the server's patient list.
 */
package com.brilerio.qtecg;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.HistoryObject;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.server.ServerApi;
import com.brilerio.qtecg.server.ServerEnvironment;
import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.dialog.NewPatientFragment;
import app.files.FileUtils;
import app.repository.LocalPatientRepository;
import app.repository.PatientRepository;
import app.session.SessionManager;
import stubs.server.BackendStandIn;

import static app.repository.LocalPatientRepositoryTest.patient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Patients are cached and read back through the local repository, the same store the home
     * screen's list reads.
     */
    private final PatientRepository repository = new LocalPatientRepository(app);
    private final Patient ann = patient("p1", "111", "Ann", "Lee");

    @Before
    public void signedIn() {
        // what Android does at the app's start: the manifest's startup provider initializes WorkManager
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.brilerio.qtecg.delegate.androidx-startup");
        // no server here: a closed local port
        AppApplication.instance.setAppDomain("http://127.0.0.1:1/", ServerEnvironment.LOCAL_DEV);
        // The profile dialog test expects this name.
        new SessionManager(app).setName("Dr Who");
        repository.cachePatient(ann);
        repository.cachePatient(patient("p2", "222", "Bob", "Roy"));
        // Only Ann goes into the history, so the home screen lists exactly one recent patient even
        // though two are cached.
        repository.saveHistory(HistoryObject.TYPE_HISTORY_PATIENT, ann.getDisplayKey(), ann.getSearchKey());
    }

    /**
     * It is only set by signedInOnTheServer, which is why stopServer checks it for null.
     */
    private BackendStandIn backend;

    @After
    public void stopServer() {
        if (backend != null) backend.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 s, running the main looper's posted work every 10 ms, and fails if
        // the condition is still false.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs call and the main looper until the app broadcasts action. */
    private Intent await(String action, Runnable call) throws InterruptedException {
        Intent[] got = new Intent[1];
        // The receiver is registered before call runs, so a broadcast sent during the call cannot
        // be missed, and only the first matching intent is kept.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (got[0] == null) got[0] = intent;
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        call.run();
        until(() -> got[0] != null);
        return got[0];
    }

    /** Starts the server stand-in and signs in to it as LoginActivity does. */
    private void signedInOnTheServer() throws Exception {
        backend = new BackendStandIn(0, Files.createTempDirectory("backend").toFile());
        AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort() + "/", ServerEnvironment.LOCAL_DEV);
        RequestParams params = new RequestParams();
        params.put("username", "doctor@example.com");
        params.put("password", "doctor123");
        await("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED", () -> new ServerApi(app).authenticateLogin(null, params));
    }

    /** The patient as the server lists it now. */
    private Patient onTheServer(String id) throws InterruptedException {
        await("com.brilerio.qtecg.file.ACTION_PATIENTS_RETRIEVAL", () -> new ServerApi(app).getPatients());
        // findPatient reads what the retrieval left in the local repository, so the answer
        // reflects the server's current list.
        return new LocalPatientRepository(app).findPatient(id);
    }

    private static Dialog form(MainActivity home) {
        // The fragment is shown through a fragment transaction, which only commits once the main
        // looper runs, hence the idle before the lookup.
        idle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewPatientFragment.TAG)).getDialog();
    }

    private static void fill(Dialog form, String mrn, String first) {
        ((EditText) form.findViewById(R.id.mrn_value)).setText(mrn);
        ((EditText) form.findViewById(R.id.first_name_value)).setText(first);
        ((EditText) form.findViewById(R.id.last_name_value)).setText("Lee");
        ((EditText) form.findViewById(R.id.dob_day)).setText("7");
        ((EditText) form.findViewById(R.id.dob_year)).setText("1980");
        // Only the day and year of the birth date are typed; pressing record submits the form with
        // what it holds.
        form.findViewById(R.id.btn_record).performClick();
    }

    @Test
    public void homeScreenListsTheRecentPatients() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        RecyclerView list = home.findViewById(R.id.recyclerView);
        // Two patients are cached but only Ann is in the history, so the list has one row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ann Lee", ((TextView) list.getChildAt(0).findViewById(R.id.patient_name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.recent_title).getVisibility());

        // the record button of a row logs the patient and opens the recording screen with it
        list.getChildAt(0).findViewById(R.id.record_action_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
        // The patient travels to the recording screen as a Serializable extra under
        // "current_patient_info".
        assertEquals("111", ((Patient) next.getSerializableExtra("current_patient_info")).getMrn());
    }

    @Test
    public void profileDialogShowsTheWaitingUploadsAndLogoutReturnsToLogin() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // after the start's pending-upload check: a recording whose upload failed, and one the worker gave up on
        new File(FileUtils.getBackupDir(app), "a.json").createNewFile();
        new File(FileUtils.getFailedDir(app), "b.json").createNewFile();

        home.findViewById(R.id.user).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dr Who", ((TextView) dialog.findViewById(R.id.user_name)).getText().toString());
        // A file in the backup folder and one in the failed folder count together: 1 + 1 gives "2
        // recordings".
        assertEquals("2 recordings waiting for upload", ((TextView) dialog.findViewById(R.id.tv_cached_items)).getText().toString());

        dialog.findViewById(R.id.btn_logout).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout sends authType 2, the value LoginActivity treats as a logout, and it finishes the
        // home screen.
        assertEquals(2, next.getIntExtra("authType", 0));
        assertTrue(home.isFinishing());
    }

    @Test
    public void aFailedUpdateOfARecentPatientKeepsTheDialogAndShowsTheDuplicate() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.selectPatient(ann);
        idle();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewPatientFragment.TAG);

        // This broadcast is a failed update with a duplicate key, as the server would report it
        // for a clashing MRN.
        app.sendBroadcast(new Intent("com.brilerio.qtecg.file.ACTION_PATIENT_UPDATED")
                .putExtra("PATIENT_UPDATE_STATUS", false).putExtra("DUPLICATE_PATIENT_KEY", true));
        idle();

        assertNull(shadowOf(home).getNextStartedActivity());
        // The form stays added and the latest dialog, the duplicate message, is showing; nothing
        // is started.
        assertTrue(dialog.isAdded());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewPatientIsSavedOnTheServerAndRecordedAndTheSameMrnShowsTheDuplicate() throws Exception {
        signedInOnTheServer();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.card_new).performClick();
        fill(form(home), "555", "Cy");
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
        Patient recorded = (Patient) next.getSerializableExtra("current_patient_info");
        // The id the recording screen received is the one the server now lists with the entered
        // first name.
        assertEquals("Cy", onTheServer(recorded.getId()).getFirst_name());
        // The new patient becomes the first history entry.
        assertEquals(recorded.getSearchKey(), new LocalPatientRepository(app).getHistory().get(0).getSearchKey());

        home.findViewById(R.id.card_new).performClick();
        // The same MRN 555 a second time has to be refused with the duplicate-key message, and no
        // screen opens.
        fill(form(home), "555", "Di");
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.getString(R.string.error_duplicate_key), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void anEditOfARecentPatientIsSavedOnTheServer() throws Exception {
        signedInOnTheServer();
        Patient cy = patient(null, "555", "Cy", "Lee");
        // The patient is created through the repository, and its server key arrives as
        // "PATIENT_KEY" in the creation broadcast.
        cy.setId(await("com.brilerio.qtecg.file.ACTION_PATIENT_CREATED", () -> repository.savePatient(cy)).getStringExtra("PATIENT_KEY"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // selectPatient opens the form filled with this patient, and saving from it is an edit
        // rather than a new record.
        home.selectPatient(cy);
        fill(form(home), "555", "Cyd");
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("Cyd", ((Patient) shadowOf(home).getNextStartedActivity().getSerializableExtra("current_patient_info")).getFirst_name());
        assertEquals("Cyd", onTheServer(cy.getId()).getFirst_name());
    }

    @Test
    public void aPatientFormClosedWithBackStaysClosed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.card_new).performClick();
        // cancel stands for the back key closing the dialog.
        form(controller.get()).cancel();
        idle();

        // back from another screen
        controller.pause().stop().restart().start().resume();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(NewPatientFragment.TAG));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDateOfBirthPickedIsTheOneSaved() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.card_new).performClick();
        Dialog form = form(home);
        ((EditText) form.findViewById(R.id.dob_day)).setText("7");
        ((EditText) form.findViewById(R.id.dob_year)).setText("1980");
        // The picker's choice replaces the typed day and year.
        form.findViewById(R.id.dob_value).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so (1975, 2, 4) is 4 March 1975, saved as
        // "03/04/1975".
        picker.updateDate(1975, 2, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ((EditText) form.findViewById(R.id.mrn_value)).setText("555");
        ((EditText) form.findViewById(R.id.first_name_value)).setText("Cy");
        ((EditText) form.findViewById(R.id.last_name_value)).setText("Lee");
        form.findViewById(R.id.btn_record).performClick();
        // The test has no server, so it reads the date from Patient.sCurrentPatient, which the
        // record button sets.
        assertEquals("03/04/1975", Patient.sCurrentPatient.getDob());
    }

    /** The form comes back when the screen is built again (rotation), and a save after a pause opens the recording once. */
    @Test
    public void theFormOutlivesARotationAndAPauseAndItsSaveOpensTheRecordingOnce() throws Exception {
        signedInOnTheServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().selectPatient(ann);
        idle();
        // recreate destroys and rebuilds the activity as a rotation does, and the restored form
        // still holds Ann's MRN 111.
        controller.recreate();
        assertEquals("111", ((EditText) form(controller.get()).findViewById(R.id.mrn_value)).getText().toString());
        form(controller.get()).cancel();

        controller.get().findViewById(R.id.card_new).performClick();
        Dialog form = form(controller.get());
        // The pause and resume happen while the form is open, before the save.
        controller.pause().resume();
        fill(form, "556", "Cy");
        until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        shadowOf(controller.get()).getNextStartedActivity();
        idle();
        // After the one start is taken and posted work has run, no second start may be queued.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
