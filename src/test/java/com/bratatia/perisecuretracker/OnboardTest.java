/*
 * Walks the onboarding screen that Android opens at launch. It checks that each slide shows its
 * heading, that only the last slide shows finish, and that finish and skip both open
 * InitialActivity. A layout qualifier checks that headings still get a size.
 */
package com.bratatia.perisecuretracker;

import static com.bratatia.perisecuretracker.Host.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OnboardTest {
    /**
     * One heading per slide, in order; the array's length sets the slide count of 11.
     */
    private static final int[] HEADINGS = {R.string.splash, R.string.intro_text, R.string.signin, R.string.configure_1,
            R.string.configure_2, R.string.text1, R.string.text3, R.string.user_lost, R.string.panic_pressed,
            R.string.get_directions, R.string.text5};

    @Test
    public void nextWalksElevenSlidesAndTheLastShowsFinish() throws Exception {
        // launch resolves the launcher activity from the manifest, which must be OnboardActivity.
        Activity onboard = launch();
        assertTrue(onboard instanceof OnboardActivity);
        for (int slide = 0; slide < HEADINGS.length; slide++) {
            assertTrue(screen(onboard).contains(onboard.getString(HEADINGS[slide])));
            boolean last = slide == HEADINGS.length - 1;
            // Finish shows only on the last slide, and next only on the others.
            assertEquals(last, onboard.findViewById(R.id.finish_button).isShown());
            assertEquals(!last, onboard.findViewById(R.id.next_button).isShown());
            if (!last) {
                onboard.findViewById(R.id.next_button).performClick();
                idle();
                onboard.findViewById(R.id.slideViewPager).computeScroll(); // the frame that ends the slide's scroll
            }
        }
        onboard.findViewById(R.id.finish_button).performClick();
        assertEquals(InitialActivity.class.getName(), opened(onboard));
        assertTrue(onboard.isFinishing());
    }

    @Test
    @Config(qualifiers = "w412dp-h800dp")
    public void headingsShowOnAWidthWithNoSizeOfItsOwn() throws Exception {
        // textSize is static and outlives a test, so it is reset to 0 before launch. On this width
        // the heading must still get a positive size.
        OnboardActivity.textSize = 0;
        Activity onboard = launch();
        assertTrue(((TextView) onboard.findViewById(R.id.slide_heading)).getTextSize() > 0);
    }

    @Test
    public void skipOpensTheInitialScreen() throws Exception {
        // Skip is on screen from the first slide and opens InitialActivity at once.
        Activity onboard = launch();
        View skip = onboard.findViewById(R.id.skip_button);
        assertTrue(screen(onboard).contains(onboard.getString(R.string.skip)));
        skip.performClick();
        assertEquals(InitialActivity.class.getName(), opened(onboard));
        assertTrue(onboard.isFinishing());
    }
}
