/*
 * Shows locally stored patients for a search field, alongside a saved history of earlier
 * selections and queries. onCreate loads the configuration, creates the LocalPatientRepository and
 * the list adapter, then handles any ACTION_SEARCH intent. onCreateOptionsMenu wires the
 * SearchView: typing shows matching patients, or the history when the field is empty, and
 * submitting records the query and selects the first match. Picking a patient goes through
 * handleSelection, which sets the shared static Patient.sCurrentPatient and opens
 * NewPatientFragment with the configuration. The configuration is kept across recreation through
 * the instance-state bundle.
 */
package com.brilerio.qtecg;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.repository.LocalPatientRepository;
import app.repository.PatientRepository;

import app.dialog.NewPatientFragment;
import app.dialog.SearchPatientAdapter;
import app.util.AppUtils;
import app.util.Log2;

import base.BaseActivity;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.HistoryObject;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.server.ConfigurationObject;
import com.brilerio.qtecg.server.ProgressListener;
import com.brilerio.qtecg.server.RefreshListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * As a RefreshListener it sends the user back to LoginActivity; as a ProgressListener it only
 * logs.
 */
public class SearchableActivity extends BaseActivity implements ProgressListener, RefreshListener {
    private static final String TAG = "SearchableActivity";

    protected RecyclerView recyclerView;

    protected SearchPatientAdapter adapter;

    /**
     * The empty list handed to the adapter in onCreate; showSearchSuggestions builds its own local
     * list of the same name instead of filling this one.
     */
    protected List<HistoryObject> historyList;

    /**
     * Read from saved state or the launching intent under "configuration.result", passed on to
     * NewPatientFragment and written back in onSaveInstanceState; stays null if neither source
     * supplies it.
     */
    private ConfigurationObject configuration;
    private SearchView searchView;
    private SearchView.SearchAutoComplete searchEdit;
    private TextView clearButton;
    private MenuItem searchMenuItem;
    private View emptyView;

    private PatientRepository repository;

    /**
     * Saved state is checked first, so a recreated activity keeps the value it saved rather than
     * the launching intent's extra; with no bundle and no intent the field is left unchanged.
     */
    private void loadConfiguration(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Serializable result;
        if (savedInstanceState != null) {
            result = savedInstanceState.getSerializable("configuration.result");
        } else if (intent != null) {
            result = intent.getSerializableExtra("configuration.result");
        } else {
            return;
        }

        configuration = (ConfigurationObject) result;
    }

    /**
     * Handle the search intent
     */
    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        // Other actions, such as a plain launch, leave the list as onCreate built it.
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            showSearchSuggestions(query);
        }
    }

    private void onClearClicked(View v) {
        // The history is cleared first so the reload below sees an empty history and hides the
        // clear button.
        repository.clearHistory();
        refreshHistory();
    }

    private void selectPatient(String patientCode) {
        if (TextUtils.isEmpty(patientCode)) return;
        // Lowercased before lookup, matching the submit path, which also lowercases; for example
        // "AB12" is looked up as "ab12". An empty code returns early and leaves the previous
        // current patient unchanged.
        final String id = patientCode.toLowerCase();
        // The result goes into a static field shared with the rest of the app; handleSelection
        // falls back to the default patient when it is null.
        Patient.sCurrentPatient = repository.findPatient(id);
    }

    /**
     * The adapter always gets the full history, and the clear button is shown only when that
     * history has at least one entry; INVISIBLE keeps the button's layout space.
     */
    private void refreshHistory() {
        adapter.setItems(repository.getHistory());
        if (repository.getHistory() != null && repository.getHistory().size() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Shows the locally stored patients matching the given code
     */
    private void showSearchSuggestions(String patientCode) {
        Log2.verbose(TAG, "showSearchSuggestion:" + patientCode);

        // Each match becomes a patient-type HistoryObject so the adapter can show matches and
        // history rows the same way. The clear button is hidden in both branches because the list
        // no longer shows history. The empty view appears only when the result is null or has no
        // entries.
        List<Patient> patients = repository.searchPatients(patientCode);
        if (patients != null && patients.size() > 0) {
            List<HistoryObject> historyList = new ArrayList<>();
            for (Patient patient : patients) {
                HistoryObject history = new HistoryObject();
                history.setType(HistoryObject.TYPE_HISTORY_PATIENT);
                history.setDisplayKey(patient.getDisplayKey());
                history.setSearchKey(patient.getSearchKey());
                historyList.add(history);
            }
            adapter.setItems(historyList);
            clearButton.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            adapter.setItems(new ArrayList<>());
            clearButton.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void handleSelection(int type, String displayKey, String searchKey) {
        // Every selection is recorded first, so re-selecting an entry also passes through
        // saveHistory.
        repository.saveHistory(type, displayKey, searchKey);
        // type 2 is a stored patient entry, type 1 a submitted search query
        if (type == HistoryObject.TYPE_HISTORY_PATIENT) {
            selectPatient(searchKey);
            // The dialog receives a new Patient filled through copy rather than the shared
            // sCurrentPatient object itself.
            Patient patientData = new Patient();
            Patient patient = Patient.sCurrentPatient;
            if (patient == null) patient = Patient.getDefaultPatient();
            patientData.copy(patient);
            NewPatientFragment.newInstanceWithPatient(getSupportFragmentManager(), configuration, patientData, false);
        } else if (type == HistoryObject.TYPE_HISTORY_WORDS) {
            // searchEdit is assigned in onCreateOptionsMenu, so this branch needs the options menu
            // to have been created.
            searchEdit.setText(displayKey);
            showSearchSuggestions(displayKey);
        }
    }

    @Override
    public void onRefresh() {
        // authType 2 is passed to LoginActivity. CLEAR_TOP removes any activities above an
        // existing LoginActivity in the task, and finish closes this screen.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("authType", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Hides the search icon again and the soft keyboard before the activity closes.
        searchView.findViewById(R.id.search_mag_icon).setVisibility(View.GONE);
        AppUtils.hideKeyboard(this);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);

        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_searchable);
        loadConfiguration(savedInstanceState);
        // The repository must exist before handleIntent, because showSearchSuggestions queries it.
        this.repository = new LocalPatientRepository(this);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        clearButton = findViewById(R.id.tv_clear);
        clearButton.setOnClickListener(this::onClearClicked);

        historyList = new ArrayList<>();
        // The adapter receives this activity and the large_layout resource flag. History is not
        // loaded here; refreshHistory runs at the end of onCreateOptionsMenu.
        adapter = new SearchPatientAdapter(historyList, this, getResources().getBoolean(R.bool.large_layout));
        recyclerView.setAdapter(adapter);

        // emptyView has to be found before handleIntent, since showSearchSuggestions toggles it.
        emptyView = findViewById(R.id.empty_file);

        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.patient_profile, menu);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        searchMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Keeps the search field expanded instead of collapsed to an icon. The max width of
        // Integer.MAX_VALUE lets it fill the toolbar.
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();
        searchView.findViewById(R.id.search_mag_icon).setVisibility(View.GONE);
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                Log2.verbose(TAG, "onQueryTextChange:" + query);
                // Clearing the text goes back to the history view with the empty view hidden.
                if (TextUtils.isEmpty(query)) {
                    emptyView.setVisibility(View.INVISIBLE);
                    refreshHistory();
                } else {
                    showSearchSuggestions(query);
                }
                // Returning false lets SearchView carry out its default handling.
                return false;

            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Save all searchable strings entered
                repository.saveHistory(HistoryObject.TYPE_HISTORY_WORDS, query, query);
                // With several matches only the first is used; for matches [P1, P2], P1's
                // lowercased search key becomes the current patient.
                List<Patient> patients = repository.searchPatients(query);
                if (patients == null || patients.size() < 1) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                    final String searchKey = patients.get(0).getSearchKey().toLowerCase();
                    selectPatient(searchKey);
                    return false;
                }
                return false;
            }
        });

        // The inner text field of the appcompat SearchView, cached so handleSelection can put a
        // history query back into it.
        searchEdit = searchView.findViewById(R.id.search_src_text);
        searchEdit.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        searchEdit.setHint(R.string.search_patient);

        View searchPlate = searchView.findViewById(R.id.search_plate);
        // Clears the plate's default background behind the text field.
        searchPlate.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        // The initial history is shown here, once the adapter and clear button both exist.
        refreshHistory();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the new one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The bundle is non-null here, so the saved configuration takes precedence over the intent
        // extra.
        loadConfiguration(savedInstanceState);
        Log2.verbose(TAG, "onRestoreInstanceState:");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the same key loadConfiguration reads back.
        savedInstanceState.putSerializable("configuration.result", configuration);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onProgress(int status) {
        Log2.verbose(TAG, "onError");
    }
}
