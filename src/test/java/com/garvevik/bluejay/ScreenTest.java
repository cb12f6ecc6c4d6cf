/*
 * Robolectric tests for the shared screen behaviour of Audio75009 and its AndromoActivity base:
 * the action bar title and missing up arrow, the ad slot staying empty, share texts, and the
 * parent check that decides whether up navigation has somewhere to go. Shares are read back from
 * the activity the screen starts, so each test asserts the exact text built for a given track or
 * row.
 */
package com.garvevik.bluejay;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base screen, its action bar, the ad slot and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private ActivityController<Audio75009> controller;
    private Audio75009 screen;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        controller = Robolectric.buildActivity(Audio75009.class).setup();
        // One screen is built per test and host.run() lets its startup work finish before any test
        // step.
        screen = controller.get();
        host.run();
    }

    private String shared() {
        // Each call consumes the next started activity, so two shares in one test need two calls.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensTitledWithoutUpAndWithAnEmptyAdSlot() {
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("Soundboard", actionBar.getTitle());
        // Masking with DISPLAY_HOME_AS_UP gives 0 when the up arrow is off.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        LinearLayout adSlot = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        // The delayed ad load and a full stop-to-resume cycle are both run so that neither can add
        // a view to the slot.
        screen.onDelayedAdLoad();
        controller.stop().restart().start().resume();
        host.run();
        assertEquals(0, adSlot.getChildCount());
    }

    @Test
    public void sharesTheScreenTitleWithNoTrack() {
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        assertEquals("Listening to Soundboard", shared());
    }

    @Test
    public void sharesTheSelectedTrack() {
        // Row 1 of the shipped list is Chime, so the share uses that track's title rather than the
        // screen title.
        screen.onTrackSelected(1);
        host.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Chime", shared());
    }

    /**
     * The context menu's share, with the menu entry turned on, builds the text as
     * buildListeningText documents it.
     */
    @Test
    public void sharesARowWithItsYearArtistAndAlbum() {
        AudioItem full = new AudioItem("Song", "song.wav", "", AudioItem.Type.ASSET);
        full.year = "1999";
        full.artist = "A";
        full.album = "B";
        AudioItem albumOnly = new AudioItem("Song", "song.wav", "", AudioItem.Type.ASSET);
        albumOnly.album = "B";
        AudioItem web = new AudioItem("Song", "http://127.0.0.1/song.mp3", "", AudioItem.Type.URL);
        AudioItem untitled = new AudioItem("", "http://127.0.0.1/x.mp3", "", AudioItem.Type.URL);
        Playlist playlist = new Playlist.Builder(screen).build();
        playlist.id = "Audio75009/playlist_0";
        playlist.items.add(full);
        playlist.items.add(albumOnly);
        playlist.items.add(web);
        playlist.items.add(untitled);
        Audio75009_PlaylistManager.setCurrentPlaylist(playlist);
        // The LOADED broadcast carries the DEFAULT category the screen's receiver expects and
        // makes the screen show the four items just set.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(Audio75009_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        // The share entry of the context menu runs only with this field on, so it is switched on
        // directly.
        ReflectionHelpers.setField(screen, "shareMenuEnabled", true);

        // Year, artist and album are joined by ", " in parentheses, and missing parts are left
        // out. A URL item adds its URL after the title, and an untitled one shares only the URL.
        String[] expected = {"Listening to Song (1999, A, B)", "Listening to Song (B)",
                "Listening to Song http://127.0.0.1/song.mp3", "Listening to http://127.0.0.1/x.mp3"};
        for (int row = 0; row < expected.length; row++) {
            // Group 4 is the share entry; the item id is the row number.
            RoboMenuItem item = new RoboMenuItem(row);
            item.setGroupId(4);
            assertTrue(screen.onContextItemSelected(item));
            assertEquals(expected[row], shared());
        }
    }

    /**
     * A screen listed among its own parents has no parent to go up to; another listed screen of
     * this package is one, an unknown name is not.
     */
    @Test
    public void parentIsReachableOnlyThroughAnotherActivityOfThisPackage() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // The screen's own class name is its only parent, so there is nowhere to go.
        assertFalse(checker.isReachable(screen, "material"));
        ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
        child.parents = new String[]{"Missing"};
        assertFalse(checker.isReachable(child, "material"));
        // Any listed name that is a known activity of this package is enough, even after an
        // unknown one.
        child.parents = new String[]{"Missing", "Audio75009"};
        assertTrue(checker.isReachable(child, "material"));
    }

    /**
     * A minimal AndromoActivity whose parent list each test sets. It has no layout, analytics text
     * or toolbar, so only the parent check is exercised.
     */
    public static class ChildScreen extends AndromoActivity {
        String[] parents = {};

        @Override
        protected void setContentView() {
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return false;
        }
    }
}
