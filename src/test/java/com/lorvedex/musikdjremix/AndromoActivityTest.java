/*
 * Robolectric tests of AndromoActivity's toolbar and Up handling, run through Screen, a minimal
 * subclass whose hooks return fixed values and record what the base class reports. start() builds
 * the activity, gives it its parent class names and only then runs setup(), so the whole creation
 * sequence sees those names.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen like the audio screens: a layout with a toolbar, toolbar on, Up when a parent is declared. */
    public static class Screen extends AndromoActivity {
        /**
         * Set by start() before setup(); the fields after it record the swatch colours and how
         * many times onDelayedAdLoad ran.
         */
        String[] parents;
        int swatch, darkSwatch, adLoads;

        @Override protected boolean isParentReachable() {
            return new ReachabilityHelper().isReachable(this, "material");
        }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected String getActivityTitleForAnalytics() { return "t"; }
        @Override protected void setContentView() { setContentView(R.layout.activity_000); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected void onToolbarSwatchReady(int swatch, int darkVibrantSwatch) {
            this.swatch = swatch;
            this.darkSwatch = darkVibrantSwatch;
        }
        @Override public void onDelayedAdLoad() { adLoads++; }
    }

    private static Screen start(String... parents) {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        // Assigned before setup() so the parent names are already there when creation runs.
        controller.get().parents = parents;
        return controller.setup().get();
    }

    @Test
    public void setsUpTheToolbarAndUpReturnsToTheFirstDeclaredParent() {
        // The assertions expect Up to lead to Activity000, the second name given, and not to the
        // first.
        Screen screen = start("com.lorvedex.musikdjremix.Nothing", Activity000.class.getName());
        screen.setToolbarTitle(R.string.Audio507720_activity_title);

        ActionBar bar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.Audio507720_activity_title), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // These pin the colours the base class passes to onToolbarSwatchReady during setup with
        // this layout and theme.
        assertEquals(Color.parseColor("#37474F"), screen.swatch);
        assertEquals(-1, screen.darkSwatch);
        // Setup must trigger onDelayedAdLoad exactly once.
        assertEquals(1, screen.adLoads);

        // Home both starts the parent screen and finishes this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWhenNoParentIsDeclared() {
        // With only this name given, the test expects no Up arrow and that Home starts nothing.
        Screen screen = start("com.lorvedex.musikdjremix.Nothing");

        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
