package com.brilerio.qtecg;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.HistoryObject;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.server.ServerEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.dialog.NewPatientFragment;
import app.files.FileUtils;
import app.repository.LocalPatientRepository;
import app.repository.PatientRepository;
import app.session.SessionManager;

import static app.repository.LocalPatientRepositoryTest.patient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PatientRepository repository = new LocalPatientRepository(app);
    private final Patient ann = patient("p1", "111", "Ann", "Lee");

    @Before
    public void signedIn() {
        // what Android does at the app's start: the manifest's startup provider initializes WorkManager
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.brilerio.qtecg.delegate.androidx-startup");
        // no server here: a closed local port
        AppApplication.instance.setAppDomain("http://127.0.0.1:1/", ServerEnvironment.LOCAL_DEV);
        new SessionManager(app).setName("Dr Who");
        repository.cachePatient(ann);
        repository.cachePatient(patient("p2", "222", "Bob", "Roy"));
        repository.saveHistory(HistoryObject.TYPE_HISTORY_PATIENT, ann.getDisplayKey(), ann.getSearchKey());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeScreenListsTheRecentPatients() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        RecyclerView list = home.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ann Lee", ((TextView) list.getChildAt(0).findViewById(R.id.patient_name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.recent_title).getVisibility());

        // the record button of a row logs the patient and opens the recording screen with it
        list.getChildAt(0).findViewById(R.id.record_action_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("111", ((Patient) next.getSerializableExtra("current_patient_info")).getMrn());
    }

    @Test
    public void profileDialogShowsTheWaitingUploadsAndLogoutReturnsToLogin() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a recording that failed after the start's pending-upload check
        new File(FileUtils.getListFile(app), "a.json").createNewFile();

        home.findViewById(R.id.user).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dr Who", ((TextView) dialog.findViewById(R.id.user_name)).getText().toString());
        assertEquals("1 recording waiting for upload", ((TextView) dialog.findViewById(R.id.tv_cached_items)).getText().toString());

        dialog.findViewById(R.id.btn_logout).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("authType", 0));
        assertTrue(home.isFinishing());
    }

    @Test
    public void aFailedUpdateOfARecentPatientKeepsTheDialogAndShowsTheDuplicate() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.selectPatient(ann);
        idle();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewPatientFragment.TAG);

        app.sendBroadcast(new Intent("com.brilerio.qtecg.file.ACTION_PATIENT_UPDATED")
                .putExtra("PATIENT_UPDATE_STATUS", false).putExtra("DUPLICATE_PATIENT_KEY", true));
        idle();

        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(dialog.isAdded());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
