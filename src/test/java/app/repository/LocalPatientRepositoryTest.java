/*
 * Exercises LocalPatientRepository on the Robolectric application context. It covers search
 * history and recent patients persisted across instances, replacing a cached patient,
 * case-insensitive search, and Patient equality on blank objects.
 */
package app.repository;

import android.content.Context;

import com.brilerio.qtecg.profile.HistoryObject;
import com.brilerio.qtecg.profile.Patient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalPatientRepositoryTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a Patient with only the id, MRN and both names set.
     */
    public static Patient patient(String id, String mrn, String first, String last) {
        Patient p = new Patient();
        p.setId(id);
        p.setMrn(mrn);
        p.setFirst_name(first);
        p.setLast_name(last);
        return p;
    }

    @Test
    public void historyKeepsOneEntryPerKeyNewestFirstAndRecentListsOnlyPatientsOldestFirst() {
        PatientRepository repository = new LocalPatientRepository(app);
        Patient ann = patient("p1", "111", "Ann", "Lee");
        Patient bob = patient("p2", "222", "Bob", "Roy");
        repository.cachePatient(ann);
        repository.cachePatient(bob);
        // Ann is saved again after a word entry and Bob. The repeated key moves Ann to the front
        // instead of adding a duplicate, so the history reads p1, p2, lee, with three entries.
        repository.saveHistory(HistoryObject.TYPE_HISTORY_PATIENT, ann.getDisplayKey(), ann.getSearchKey());
        repository.saveHistory(HistoryObject.TYPE_HISTORY_WORDS, "lee", "lee");
        repository.saveHistory(HistoryObject.TYPE_HISTORY_PATIENT, bob.getDisplayKey(), bob.getSearchKey());
        repository.saveHistory(HistoryObject.TYPE_HISTORY_PATIENT, ann.getDisplayKey(), ann.getSearchKey());

        // a new instance reads what the first one wrote
        PatientRepository again = new LocalPatientRepository(app);
        List<HistoryObject> history = again.getHistory();
        assertEquals(3, history.size());
        assertEquals("p1", history.get(0).getSearchKey());
        assertEquals("p2", history.get(1).getSearchKey());
        assertEquals("lee", history.get(2).getSearchKey());
        // Only patient-type entries count, and they come oldest first, so Bob precedes Ann and the
        // word entry is left out.
        List<Patient> recent = again.getRecentPatients();
        assertEquals(2, recent.size());
        assertEquals("Bob", recent.get(0).getFirst_name());
        assertEquals("Ann", recent.get(1).getFirst_name());

        // Clearing is persisted: a third instance reads an empty history.
        again.clearHistory();
        assertTrue(new LocalPatientRepository(app).getHistory().isEmpty());
    }

    @Test
    public void cachingAnEditedPatientReplacesItAndSearchIgnoresCase() {
        PatientRepository repository = new LocalPatientRepository(app);
        repository.cachePatient(patient("p1", "111", "Ann", "Lee"));
        // Caching the same id p1 with a new first name replaces the earlier entry rather than
        // adding a second one.
        repository.cachePatient(patient("p1", "111", "Anna", "Lee"));
        // The searches below run after release and still find the cached patient.
        repository.release();

        // LEE matches Lee regardless of case, and 11 matches MRN 111 as a substring. An empty
        // query returns nothing rather than every patient.
        assertEquals(1, repository.searchPatients("LEE").size());
        assertEquals("Anna", repository.findPatient("p1").getFirst_name());
        assertEquals(1, repository.searchPatients("11").size());
        assertTrue(repository.searchPatients("zz").isEmpty());
        assertTrue(repository.searchPatients("").isEmpty());
        assertNull(repository.findPatient("p9"));
    }

    @Test
    public void blankPatientCanBeHashedAndCompared() {
        Patient ann = patient("p1", "111", "Ann", "Lee");
        // A default Patient, with null fields, can be hashed and compared without failing, and two
        // blank patients are equal.
        assertTrue(new HashSet<>(Arrays.asList(ann, new Patient())).contains(new Patient()));
        // A filled-in patient is not equal to a blank one.
        assertFalse(Arrays.asList(ann).contains(new Patient()));
    }
}
