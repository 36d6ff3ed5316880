/*
 * Exercises the patient search screen. Two patients are cached through LocalPatientRepository, the
 * activity is started and idled, and the SearchView's query is driven directly. The checks cover
 * the filtered RecyclerView rows, the patient chosen on submit, and what the list shows once the
 * query is cleared.
 */
package com.brilerio.qtecg;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.Patient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.repository.LocalPatientRepository;

import static app.repository.LocalPatientRepositoryTest.patient;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchableActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Measures and lays out the list first so it has child views to read before getChildAt is
     * called; the 1000x1000 bounds give the rows room. i is a child position in the laid-out list.
     */
    private static String row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return ((TextView) list.getChildAt(i).findViewById(R.id.patient_name)).getText().toString();
    }

    @Test
    public void searchFindsByPartOfTheNameAndByMrnAndKeepsTheQuery() {
        LocalPatientRepository repository = new LocalPatientRepository(app);
        repository.cachePatient(patient("p1", "111", "Ann", "Lee"));
        repository.cachePatient(patient("p2", "222", "Bob", "Roy"));
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // search_src_text is the text field inside the SearchView, so the loop walks up its
        // parents until it reaches the SearchView itself.
        View field = search.findViewById(R.id.search_src_text);
        while (!(field instanceof SearchView)) field = (View) field.getParent();
        SearchView searchView = (SearchView) field;
        RecyclerView list = search.findViewById(R.id.recyclerView);

        // "nn" occurs only inside "Ann", so exactly one row is expected. Its text is the MRN, an
        // underscore, then first and last name joined.
        searchView.setQuery("nn", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("111_AnnLee", row(list, 0));

        // Submitting (true) matches by MRN and also makes that patient the current one, read back
        // from the static Patient.sCurrentPatient.
        searchView.setQuery("222", true);
        assertEquals("222_BobRoy", row(list, 0));
        assertEquals("Bob", Patient.sCurrentPatient.getFirst_name());

        // After clearing, the list holds a single row reading "222", the last submitted query, and
        // tv_clear is visible.
        searchView.setQuery("", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("222", row(list, 0));
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_clear).getVisibility());
    }
}
