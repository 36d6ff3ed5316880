package app.repository;

import android.content.Context;
import android.text.TextUtils;

import com.brilerio.qtecg.profile.HistoryObject;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.profile.Patients;
import com.brilerio.qtecg.server.ServerApi;

import app.json.JsonParser;
import app.storage.FileCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the patients in the list file the server's patient list is written to (cachePatient adds
 * or replaces a saved patient there) and the history, newest entry first, in a file beside it.
 */
public class LocalPatientRepository implements PatientRepository {

    private static final String PATIENTS_FILE = "patients/all_patients.json";
    private static final String HISTORY_FILE = "patients/history.json";

    private final Context context;
    private List<Patient> patients;
    private List<HistoryObject> history;

    public LocalPatientRepository(Context context) {
        this.context = context;
    }

    @Override
    public void reload() {
        Patients stored = FileCacheManager.parseJsonFile(new File(context.getFilesDir(), PATIENTS_FILE), Patients.class);
        patients = new ArrayList<>();
        if (stored != null && stored.getPatientList() != null) {
            patients.addAll(stored.getPatientList());
        }
        HistoryObject[] entries = FileCacheManager.parseJsonFile(new File(context.getFilesDir(), HISTORY_FILE), HistoryObject[].class);
        history = entries == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(entries));
    }

    private List<Patient> patients() {
        if (patients == null) reload();
        return patients;
    }

    private List<HistoryObject> history() {
        if (history == null) reload();
        return history;
    }

    /**
     * The patients of the history, oldest first, so the newest is the last row.
     */
    @Override
    public List<Patient> getRecentPatients() {
        List<Patient> recent = new ArrayList<>();
        for (HistoryObject entry : history()) {
            Patient patient = entry.getType() == HistoryObject.TYPE_HISTORY_PATIENT ? findPatient(entry.getSearchKey()) : null;
            if (patient != null) recent.add(patient);
        }
        Collections.reverse(recent);
        return recent;
    }

    /**
     * Returns the stored list and asks the server for a fresh one, which arrives as
     * ACTION_PATIENTS_RETRIEVAL.
     */
    @Override
    public List<Patient> getPatients() {
        reload();
        new ServerApi(context).getPatients();
        return patients;
    }

    @Override
    public void saveHistory(int type, String displayKey, String searchKey) {
        List<HistoryObject> entries = history();
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).getType() == type && TextUtils.equals(entries.get(i).getSearchKey(), searchKey)) {
                entries.remove(i);
            }
        }
        entries.add(0, new HistoryObject(type, displayKey, searchKey));
        FileCacheManager.saveFileToFilesDir(context, new JsonParser().toJson(entries), HISTORY_FILE);
    }

    @Override
    public List<HistoryObject> getHistory() {
        return new ArrayList<>(history());
    }

    @Override
    public void clearHistory() {
        history().clear();
        FileCacheManager.saveFileToFilesDir(context, new JsonParser().toJson(history), HISTORY_FILE);
    }

    /**
     * Patients whose MRN or name holds the query, ignoring case.
     */
    @Override
    public List<Patient> searchPatients(String query) {
        List<Patient> found = new ArrayList<>();
        if (TextUtils.isEmpty(query)) return found;
        String q = query.toLowerCase();
        for (Patient patient : patients()) {
            if (patient.getDisplayKey().toLowerCase().contains(q) || patient.getRecentPatientName().toLowerCase().contains(q)) {
                found.add(patient);
            }
        }
        return found;
    }

    @Override
    public Patient findPatient(String searchKey) {
        for (Patient patient : patients()) {
            if (patient.getSearchKey().equals(searchKey)) return patient;
        }
        return null;
    }

    /**
     * Creates a patient without id on the server, else updates it; the result is broadcast as
     * ACTION_PATIENT_CREATED or ACTION_PATIENT_UPDATED.
     */
    @Override
    public void savePatient(Patient patient) {
        if (TextUtils.isEmpty(patient.getId())) {
            new ServerApi(context).refreshAndCreatePatient(patient);
        } else {
            new ServerApi(context).refreshAndUpdatePatient(patient);
        }
    }

    @Override
    public void cachePatient(Patient patient) {
        Patient stored = new Patient();
        stored.copy(patient);
        List<Patient> list = patients();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getSearchKey().equals(stored.getSearchKey())) list.remove(i);
        }
        list.add(0, stored);
        Patients file = new Patients();
        file.setPatientList(list);
        FileCacheManager.saveFileToFilesDir(context, new JsonParser().toJson(file), PATIENTS_FILE);
    }

    /**
     * Drops the loaded lists; a later call reads the files again.
     */
    @Override
    public void release() {
        patients = null;
        history = null;
    }
}
