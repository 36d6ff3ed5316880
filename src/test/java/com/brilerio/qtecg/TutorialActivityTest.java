/*
 * Checks the three-page tutorial. The pager and its tab indicator must both report three pages,
 * and a page steps through its captions as main-looper time advances. Turning to another page
 * starts that page's captions, and the get-started button finishes the activity.
 */
package com.brilerio.qtecg;

import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilerio.qtecg.delegate.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Finds a page by its title text rather than by position, because the pager's children are
     * only the pages it has created, in no guaranteed index order. Returns null if no created page
     * has that title.
     */
    private static String caption(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((TextView) pager.getChildAt(i).findViewById(R.id.tutorial_title)).getText().toString().equals(title)) {
                return ((TextView) pager.getChildAt(i).findViewById(R.id.tutorial_caption)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void theThreePagesPlayTheirCaptionsInTurn() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) tutorial.findViewById(R.id.indicator)).getTabCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clean the skin where the electrodes go.", caption(pager, "Place the electrodes"));
        // Two seconds of looper time move the first page on to its next caption.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Place the right arm electrode.", caption(pager, "Place the electrodes"));

        // the second page starts its own captions; the first page's stop
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Switch the recorder on.", caption(pager, "Connect the recorder"));
        // After 20 s the second page's captions have run out and its caption text is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("", caption(pager, "Connect the recorder"));

        tutorial.findViewById(R.id.btn_get_started).performClick();
        assertTrue(tutorial.isFinishing());
    }
}
