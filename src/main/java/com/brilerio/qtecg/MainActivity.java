/*
 * Home screen whose layout and card actions depend on the session mode from SessionManager:
 * patient mode, guest mode, or neither. The configuration comes from the launching intent or from
 * saved state, and is passed on to the summary, search and new-patient screens. A non-exported
 * broadcast receiver reloads the patient repository when patient data has been retrieved. onResume
 * also refreshes the current patient and the recent list. WorkManager upload state, observed
 * through PatientViewModel, drives the cached-items status in the profile dialog, which also
 * offers logout back to LoginActivity.
 */
package com.brilerio.qtecg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import app.dialog.NewPatientFragment;
import app.dialog.RecentPatientsAdapter;
import app.storage.FileCacheManager;
import app.util.AppUtils;
import app.util.Log2;

import base.BaseActivity;

import app.repository.LocalPatientRepository;
import app.repository.PatientRepository;

import com.google.android.material.navigation.NavigationView;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.HistoryObject;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.profile.Patients;
import com.brilerio.qtecg.server.ConfigurationObject;
import com.brilerio.qtecg.server.ProgressListener;
import com.brilerio.qtecg.server.RefreshListener;

import app.files.FileUtils;
import upload.PatientViewModel;

import app.session.SessionManager;

import java.io.Serializable;
import java.util.List;

public class MainActivity extends BaseActivity implements ProgressListener, RefreshListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";

    private ImageView userImage;
    private ImageView navImage;
    private CardView newPatientCard;
    private CardView startCard;

    private AlertDialog profileDialog;
    private DrawerLayout drawerLayout;

    private ViewGroup networkStatusLayout;
    private TextView networkStatusText;
    private TextView cachedItemsText;
    private ImageView networkStatusIcon;
    private ProgressBar loadingProgressBar;
    private CardView recentContainerCard;
    protected RecyclerView recyclerView;

    protected RecentPatientsAdapter patientAdapter;

    private TextView recentTitle;
    private TextView emptyRecentText;
    protected List<Patient> patients;

    private PatientRepository patientRepository;

    /**
     * These three values are filled in during onCreate and formatted into the support email body;
     * appVersion stays empty if the package lookup fails.
     */
    private String deviceModel = "";
    private String osRelease = "";
    private String appVersion = "";

    private Activity thisActivity;
    private FileCacheManager fileStore;
    private ConfigurationObject configuration;
    /**
     * Overwritten with a fresh cached-item count on each dialog status refresh, so it never
     * carries a running total.
     */
    private int uploadingCount = 0;

    /**
     * Shared by the start, new-patient, select and summary paths, which copy patient data into
     * this one instance rather than replacing it.
     */
    private Patient currentPatient;
    private PatientViewModel viewModel;
    private MenuItem versionMenuItem;

    private SessionManager session;


    /**
     * Registered in onCreate after fileStore and patientRepository exist, because onReceive relies
     * on both.
     */
    private final BroadcastReceiver patientsReceiver = new BroadcastReceiver() {

        /*

         This is called on the main thread
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.brilerio.qtecg.file.ACTION_PATIENTS_RETRIEVAL".equals(intent.getAction())) {
                Patients patients = fileStore.parseFilesDirJson("patients/all_patients.json", Patients.class);
                Log2.verbose(TAG, "size:" + (patients == null ? 0 : patients.getSize()));
                // A missing or unparsable file yields null, and the repository and the list are
                // then left untouched.
                if (patients == null)
                    return;
                patientRepository.reload();

                updateRecentList();
                // In patient mode the first retrieved patient becomes the current one, so Start
                // uses the freshly retrieved data.
                if (isPatientMode()) {
                    if (patients.getSize() >= 1) {
                        currentPatient.copy(patients.getPatientList().get(0));
                    }
                }
            }
        }
    };

    /**
     * Saved state takes precedence over the launching intent, so the configuration survives
     * process recreation. With no saved state and no intent, the existing configuration is left as
     * it is.
     */
    private void loadConfiguration(Bundle savedInstanceState) {


        Intent intent = getIntent();
        Serializable sc = null;
        if (null != savedInstanceState) {
            sc = savedInstanceState.getSerializable("configuration.result");
        } else {
            if (null == intent) {
                return;
            }
            sc = intent.getSerializableExtra("configuration.result");
        }


        this.configuration = (ConfigurationObject) sc;

    }

    private boolean isGuestMode() {
        return session.isGuestMode();
    }

    private boolean isPatientMode() {
        return session.isPatientMode();
    }

    private void showUploading() {

        updateUploadingLayout(true);

    }

    /**
     * Any change in the observed work list first switches the dialog to its uploading look. Only
     * the first WorkInfo in the list is inspected.
     */
    private void onUploadWorkChanged(List<WorkInfo> workList) {

        if (workList == null || workList.isEmpty()) {
            return;
        }

        updateUploadingLayout(true);

        WorkInfo workInfo = workList.get(0);

        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
            String uploadSid = workInfo.getOutputData().getString("OUTPUT_UPLOAD_SID");
            Log2.verbose(TAG, "Upload SUCCEEDED WorkInfo.State:" + uploadSid);
        } else if (workInfo.getState() == WorkInfo.State.FAILED) {
            String failedFilename = workInfo.getOutputData().getString("FAILED_FILENAME");
            Log2.verbose(TAG, "Upload Failed WorkInfo.State:" + failedFilename);
        } else {
            Log2.verbose(TAG, "Upload WorkInfo.State:" + workInfo.getState());
        }


        // The refresh to the idle state is posted to the main looper, because the dialog views may
        // only be touched on the main thread.
        if (workInfo.getState().isFinished()) {
            // A SUCCEEDED, FAILED or CANCELLED state counts as finished; the dialog then returns
            // to the idle "waiting for connection" look.
            new Handler(Looper.getMainLooper()).post(() -> updateUploadingLayout(false));

        }
    }

    private void onUserImageClick(View v) {
        showProfileDialog();
    }

    private void onNewPatientClick(View v) {
        startNewPatient();
    }

    /**
     * A patient-mode patient with data is sent as is; in every other case the current patient is
     * overwritten with the default patient before the summary opens.
     */
    private void onStartClick(View v) {
        if (currentPatient == null) {
            currentPatient = new Patient();
        }

        if (isPatientMode() && !currentPatient.isThisPatientEmpty()) {

        } else {
            currentPatient.copy(Patient.getDefaultPatient());
        }

        Intent intent = new Intent(getApplicationContext(), SummaryActivity.class);
        intent.putExtra("configuration.result", configuration);
        intent.putExtra("current_patient_info", currentPatient);

        startActivity(intent);
    }

    private void onNavClick(View v) {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void onRecentClick(View v) {
        Intent intent = new Intent(getApplicationContext(), SearchableActivity.class);
        intent.putExtra("configuration.result", configuration);
        startActivity(intent);
    }

    private void dismissProfileDialog(View v) {
        profileDialog.dismiss();
    }

    /**
     * Logout reuses onRefresh, which returns to LoginActivity and finishes this activity.
     */
    private void onLogoutClick(View v) {
        onRefresh();
    }


    /**
     * Observes upload status changes from WorkManager
     */
    private void observeUploads() {
        viewModel.getUploadWorkInfo().observe(this, this::onUploadWorkChanged);
    }


    /**
     * Patient mode edits the current patient, and falls back to the default patient when it is
     * empty. Guest mode prefills a throwaway patient. Any other mode opens an empty form.
     */
    private void startNewPatient() {
        if (isPatientMode()) {

            if (currentPatient == null) {
                currentPatient = new Patient();
            }

            if (currentPatient.isThisPatientEmpty()) {
                currentPatient.copy(Patient.getDefaultPatient());
            }

            NewPatientFragment.newInstanceWithPatient(getSupportFragmentManager(), configuration, currentPatient, isPatientMode());
        } else if (isGuestMode()) {
            String name = session.getAccountName();
            String guestDefaultName;
            // Worked example: an account name of "abcdef" gives "abcd". A name of "abcd" has
            // length 4, so it gets "QTM", as does an empty name.
            if (TextUtils.isEmpty(name) || name.length() <= 4)
                guestDefaultName = "QTM";
            else
                guestDefaultName = name.substring(0, 4);
            Patient patient = new Patient();
            // The current time in milliseconds serves as the record number, so two guest patients
            // created in different milliseconds get distinct numbers.
            patient.setMrn(String.valueOf(System.currentTimeMillis()));
            patient.setFirst_name(guestDefaultName);
            patient.setLast_name(guestDefaultName);
            patient.setGender(Patient.Gender.Male.name());
            patient.setSize(Patient.Size.S.name());

            NewPatientFragment.newInstanceWithPatient(getSupportFragmentManager(), configuration, patient, false);
        } else {
            NewPatientFragment.newInstance(getSupportFragmentManager(), configuration);
        }
    }

    private void showProfileDialog() {

        // Nothing is shown once the activity is finishing, and a second tap while the dialog is
        // open is ignored.
        if (!thisActivity.isFinishing()) {

            // Check if dialog is already showing
            if (profileDialog != null && profileDialog.isShowing()) {
                return;
            }

            // Inflate your layout
            View dialogView = LayoutInflater.from(thisActivity).inflate(R.layout.dialog_user_profile, null);

            // Build dialog with rounded corners
            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.RoundedCornersDialog);
            builder.setView(dialogView);

            // Create dialog instance
            profileDialog = builder.create();  // Store reference

            // Set click listeners
            dialogView.findViewById(R.id.btn_close).setOnClickListener(this::dismissProfileDialog);
            dialogView.findViewById(R.id.btn_logout).setOnClickListener(this::onLogoutClick);

            // Set user details
            TextView userName = dialogView.findViewById(R.id.user_name);
            userName.setText(session.getUserName());

            // Get references to views we need to update
            networkStatusLayout = dialogView.findViewById(R.id.layout_network_status);
            networkStatusText = dialogView.findViewById(R.id.tv_network_status);
            cachedItemsText = dialogView.findViewById(R.id.tv_cached_items);
            networkStatusIcon = dialogView.findViewById(R.id.ic_network_status);
            loadingProgressBar = dialogView.findViewById(R.id.loading_progress_bar);

            if (isPatientMode()) {
                ImageView userImage = dialogView.findViewById(R.id.user);
                Drawable backgroundImage = getResources().getDrawable(R.mipmap.ic_dummy_patient);
                userImage.setImageDrawable(backgroundImage);

            }

            // Show dialog
            profileDialog.show();

            // Called after show() because updateUploadingLayout does nothing unless the dialog is
            // already showing.
            updateUploadingLayout(false);
        }


    }

    /**
     * Skipped in patient mode, where onCreate never sets up the recycler view, adapter and title
     * views this method uses.
     */
    private void updateRecentList() {
        if (isPatientMode())
            return;
        List<Patient> patients = patientRepository.getRecentPatients();

        patientAdapter.setPatients(patients);

        int size = patients == null ? 0 : patients.size();
        if (size > 0) {
            recentTitle.setVisibility(View.VISIBLE);
            emptyRecentText.setVisibility(View.INVISIBLE);
            // The horizontal layout manager is reversed, so scrolling to the last index brings the
            // start of the list into view.
            recyclerView.getLayoutManager().scrollToPosition(size - 1);
        } else {
            recentTitle.setVisibility(View.INVISIBLE);
            emptyRecentText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Has no effect unless the profile dialog is open and its views are bound. The uploading flag
     * only decides which indicator is shown.
     */
    private void updateUploadingLayout(boolean uploading) {
        // Check if dialog is showing and UI components are assigned
        if (profileDialog != null && profileDialog.isShowing() && networkStatusLayout != null) {
            // Always refresh the current cached items count when updating the UI
            uploadingCount = FileUtils.getCachedItemCount(this);
            Log2.verbose(TAG, "updateUploadingLayout:" + uploadingCount);

            // Example: with 3 cached items and uploading false, the layout shows the 3-item plural
            // text, the static icon and "waiting for connection". With 0 cached items the whole
            // section is hidden whatever the flag.
            if (uploadingCount > 0) {
                // Show the network status layout
                networkStatusLayout.setVisibility(View.VISIBLE);

                // Update the cached items text - explicitly set the text with the current count
                cachedItemsText.setText(getResources().getQuantityString(R.plurals.cached_item_number,
                        uploadingCount, uploadingCount));
                cachedItemsText.setVisibility(View.VISIBLE);

                // Update status text and progress indicators
                if (uploading) {
                    // Show loading indicator, hide static icon
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    networkStatusIcon.setVisibility(View.INVISIBLE);
                    networkStatusText.setText(R.string.uploading);
                } else {
                    // Hide loading indicator, show static icon
                    loadingProgressBar.setVisibility(View.INVISIBLE);
                    networkStatusIcon.setVisibility(View.VISIBLE);
                    networkStatusText.setText(R.string.waiting_for_connection);
                }

                // Force UI to redraw
                networkStatusText.invalidate();
                networkStatusLayout.invalidate();
            } else {
                // Hide the whole network status layout when no items are cached
                networkStatusLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the new-patient dialog on a copy of the chosen patient and always passes false for the
     * patient-mode flag.
     */
    public void selectPatient(Patient patient) {
        if (currentPatient == null) {
            currentPatient = new Patient();
        }

        currentPatient.copy(patient);
        NewPatientFragment.newInstanceWithPatient(getSupportFragmentManager(), configuration, currentPatient, false);
    }

    /**
     * Every selection, including an unknown id, closes the drawer. Returning false keeps
     * NavigationView from marking the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.nav_settings:
                intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_support:
                sendSupportEmail();
                break;
            case R.id.nav_tutorial:
                intent = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_usersmanual:
                openUserManual();
                break;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        return false;
    }

    /**
     * Records a patient history entry under the patient's display and search keys before opening
     * the summary screen.
     */
    public void openPatientSummary(Patient patient) {

        if (currentPatient == null) {
            currentPatient = new Patient();
        }

        currentPatient.copy(patient);

        patientRepository.saveHistory(HistoryObject.TYPE_HISTORY_PATIENT, currentPatient.getDisplayKey(), currentPatient.getSearchKey());

        Intent intent = new Intent(getApplicationContext(), SummaryActivity.class);
        intent.putExtra("configuration.result", configuration);
        intent.putExtra("current_patient_info", currentPatient);

        startActivity(intent);

    }

    /**
     * Passes authType 2 to LoginActivity. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an
     * existing LoginActivity, and finish() takes this screen off the back stack.
     */
    @Override
    public void onRefresh() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("authType", 2);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {


        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.setupActivity(this);
        thisActivity = this;

        // The session must exist before isPatientMode is called, because the layout choice below
        // depends on it.
        session = new SessionManager(this);

        setContentView(isPatientMode() ? R.layout.activity_main_patient : R.layout.activity_main);

        loadConfiguration(savedInstanceState);
        fileStore = new FileCacheManager(this);



        userImage = findViewById(R.id.user);
        userImage.setOnClickListener(this::onUserImageClick);

        newPatientCard = findViewById(R.id.card_new);
        newPatientCard.setOnClickListener(this::onNewPatientClick);

        // Set here so that no click handler or callback finds it null.
        currentPatient = new Patient();

        startCard = findViewById(R.id.card_start);
        startCard.setOnClickListener(this::onStartClick);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navImage = findViewById(R.id.nav);
        navImage.setOnClickListener(this::onNavClick);

        recentContainerCard = findViewById(R.id.mt_container);

        // Only the non-patient layout has the recent-patients list, so these views stay null in
        // patient mode.
        if (!isPatientMode()) {

            recentContainerCard.setOnClickListener(this::onRecentClick);

            recyclerView = findViewById(R.id.recyclerView);

            patientAdapter = new RecentPatientsAdapter(patients, this);
            recyclerView.setAdapter(patientAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));

            recentTitle = findViewById(R.id.recent_title);
            emptyRecentText = findViewById(R.id.empty_recent_text);
        }

        // Fetch the package information
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName; // Gets the version name from the manifest
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Find the specific menu item by its ID and update its text
        versionMenuItem = navigationView.getMenu().findItem(R.id.nav_version);
        // If the package lookup failed, the version title is formatted with an empty string.
        versionMenuItem.setTitle(getString(R.string.version_no, appVersion));

        // Get device information
        deviceModel = Build.MODEL; // e.g., "Pixel 4a"
        osRelease = Build.VERSION.RELEASE; // e.g., "16"

        viewModel = new ViewModelProvider(this).get(PatientViewModel.class);
        observeUploads();

        // Created before the receiver is registered, and before onResume runs, since both read
        // from it.
        patientRepository = new LocalPatientRepository(this);

        // Hide the settings option
        navigationView.getMenu().findItem(R.id.nav_settings).setVisible(false);

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, patientsReceiver, AppUtils.createPatientRetrievalFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log2.verbose(TAG, "onDestroy");

        // Dismissing here keeps the dialog window from outliving the activity.
        if (profileDialog != null)
            profileDialog.dismiss();

        // This pairs with the registerReceiver in onCreate.
        unregisterReceiver(patientsReceiver);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this only with a non-null bundle, so the configuration always comes from
        // saved state on this path.
        loadConfiguration(savedInstanceState);

        Log2.verbose(TAG, "onRestoreInstanceState:");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log2.verbose(TAG, "onResume");

        FileUtils.clearOldState(this);

        viewModel.checkPendingUploads();

        // In patient mode, go to the last / default patient
        List<Patient> patients = patientRepository.getPatients();
        // On each return to the screen in patient mode, the first stored patient replaces the
        // current one.
        if (isPatientMode() && patients != null && patients.size() >= 1) {

            if (currentPatient == null) {
                currentPatient = new Patient();
            }

            currentPatient.copy(patients.get(0));

        }

        updateRecentList();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Stored under the same key that loadConfiguration reads back.
        savedInstanceState.putSerializable("configuration.result", configuration);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        // The flag travels to the search activity as app data. Returning true marks the search
        // request as handled.
        appData.putBoolean("SearchableActivity.JARGON", true);
        startSearch(null, false, appData, false);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reapplied on every start, so settings changed in another screen take effect when the
        // user comes back.
        session.applySettings(session.getSettings());
    }

    @Override
    public void onProgress(int progress) {
        Log2.verbose(TAG, "onError");
    }

    public void openUserManual() {
        openUrl(getString(R.string.user_manual_link));
    }

    /**
     * Opens the given URL in a matching app
     */
    public void openUrl(String url) {
        // Before API 30 the view intent is only started when some activity resolves it, and
        // otherwise nothing happens.
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.R) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }

            return;
        }


        // Android 11 (API 30) or later
        PackageManager pm = getPackageManager();

        try {
            // Create intent to view URL
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task.
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // The URL is a web page, so a browser is allowed to handle it.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Query all packages that can handle this intent
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    browserIntent,
                    PackageManager.MATCH_ALL
            );

            // With several handlers, sorting by display name and taking the first one picks the
            // handler without showing a chooser. With no handler, nothing is started.
            if (activities != null && activities.size() > 0) {
                // Sort by name to ensure consistent ordering
                activities.sort(new ResolveInfo.DisplayNameComparator(pm));

                // Use the first match
                ResolveInfo resolveInfo = activities.get(0);

                // Create explicit intent with the chosen app
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName component = new ComponentName(
                        activityInfo.applicationInfo.packageName,
                        activityInfo.name
                );

                browserIntent.setComponent(component);
                startActivity(browserIntent);
            }

        } catch (ActivityNotFoundException e) {
            // If the chosen component cannot be started, the failure is only logged.
            Log2.debug(TAG, "ActivityNotFoundException:" + e.getMessage());
        }
    }

    // Sends a support email
    public void sendSupportEmail() {
        String recipient = getString(R.string.support_email);
        String subject = getString(R.string.support_subject);
        // The body is formatted with the app version, device model and OS release captured in
        // onCreate.
        String body = getString(R.string.support_body, appVersion, deviceModel, osRelease);
        String title = getString(R.string.support_title);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // Only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // Display a chooser dialog
        startActivity(Intent.createChooser(intent, title));
    }

}
