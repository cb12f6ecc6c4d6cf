package com.garvevik.bluejay;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as the screen joins it: SoundboardService bound in onStart, the list, the buttons, the
 * repeat mode and the menus. Robolectric's MediaPlayer decodes nothing: every track lasts 1000 ms
 * and a track ends when the main looper's clock passes that.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Application app;
    private Host host;
    private ActivityController<Audio75009> controller;
    private Audio75009 activity;
    private SoundboardService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        service = host.service(SoundboardService.class);
        controller = Robolectric.buildActivity(Audio75009.class).setup();
        activity = controller.get();
        host.run();
    }

    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private void tapRow(int position) {
        list().getChildAt(position).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private boolean rowIsCurrent(int position) {
        return list().getChildAt(position).isActivated();
    }

    /** Lets the current track play on for ms. */
    private static void playFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tappingARowPlaysItsAssetAndMarksTheRow() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertTrue(rowIsCurrent(1));
        assertFalse(rowIsCurrent(0));
    }
}
