/*
 * Robolectric test of the start screen. It builds Activity000, checks that its list holds exactly
 * the four audio screen titles in order, then taps one to check which screen is started.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsTheAudioScreensAndOpensTheOneTapped() {
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.screen_list);

        String[] expected = {
                activity.getString(R.string.Audio507720_activity_title),
                activity.getString(R.string.Audio507736_activity_title),
                activity.getString(R.string.Audio507740_activity_title),
                activity.getString(R.string.Audio507744_activity_title)};
        // The count is checked first so the loop cannot pass with extra rows left unchecked.
        assertEquals(expected.length, list.getAdapter().getCount());
        // Printed so that the README's start command shows what the start screen displays.
        System.out.println("Start screen: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getAdapter().getItem(i));
            System.out.println("  [" + i + "] " + list.getAdapter().getItem(i));
        }

        // Position 2 is the third title, Audio507740's, so that class must be the next activity
        // started.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lorvedex.musikdjremix.Audio507740", started.getComponent().getClassName());
    }
}
