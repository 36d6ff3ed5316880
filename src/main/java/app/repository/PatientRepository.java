package app.repository;

import com.brilerio.qtecg.profile.HistoryObject;
import com.brilerio.qtecg.profile.Patient;

import java.util.List;

/**
 * The patients the app knows and the search history: what the home screen, the search screen and
 * the patient dialog read and write.
 */
public interface PatientRepository {

    void reload();

    List<Patient> getRecentPatients();

    List<Patient> getPatients();

    /**
     * Adds a history entry: type 1 (HistoryObject.TYPE_HISTORY_WORDS) for a typed query, type 2
     * (HistoryObject.TYPE_HISTORY_PATIENT) for a patient.
     */
    void saveHistory(int type, String displayKey, String searchKey);

    List<HistoryObject> getHistory();

    void clearHistory();

    List<Patient> searchPatients(String query);

    Patient findPatient(String searchKey);

    void savePatient(Patient patient);

    void cachePatient(Patient patient);

    void release();
}
