package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio507720Test {
    private ScreenHarness h;
    private ActivityController<Audio507720> controller;
    private Audio507720 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        controller = h.open(Audio507720.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void showsThePlaylistBuiltFromResources() {
        PlaylistAdapter adapter = ScreenHarness.adapter(screen);
        assertEquals(3, adapter.getItemCount());
        TextView title = (TextView) ScreenHarness.row(screen, 1).itemView.findViewById(R.id.title);
        assertEquals("Sunrise", title.getText().toString());
        assertTrue(h.audio.getPlaylist() != null);
    }
}
