/*
 * Tests the track info dialog of the Audio75009 screen under Robolectric, feeding it playlists,
 * file metadata and local web servers instead of real media. A context menu choice in group 6
 * starts a background load behind a progress dialog, and its result is then shown in a dialog of
 * title, stream status and description. Every step that may queue work is followed by host.run()
 * before anything is read. ManagedDialogs sends showDialog and removeDialog to Android's own
 * Activity code, so the restart tests see dialogs prepared and restored as on a device.
 */
package com.garvevik.bluejay;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The instrumentedPackages entry gives these tests a sandbox of their own: Robolectric keeps the
 * shadow it first made for a screen class for the whole run, so ManagedDialogs must not share one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.garvevik.bluejay.TrackInfoTest")
public class TrackInfoTest {

    /**
     * Android's own managed dialogs: Robolectric's stand-in prepares a dialog only when it is made
     * and keeps it out of the saved state, where Android prepares it at every showDialog and brings
     * it back after a restart.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity this shadow belongs to, which the reflector needs in order to call that
         * Activity's own methods.
         */
        @RealObject
        private Activity activity;

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Going through Activity's own showDialog records the dialog among the managed dialogs
            // that Android saves with the screen's state.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Removal also goes through Android's code, so a removed dialog leaves the managed set
            // and is not brought back after a restart.
            reflector(Real.class, activity).removeDialog(id);
        }
    }

    private Host host;
    private ActivityController<Audio75009> controller;

    @Before
    public void setUp() {
        host = new Host(RuntimeEnvironment.getApplication());
        // setup() takes the screen through create, start and resume, and host.run() then handles
        // the work queued at startup.
        controller = Robolectric.buildActivity(Audio75009.class).setup();
        host.run();
    }

    /**
     * Hands the screen a playlist as the manager does after a load; each row is type, uri, title,
     * description.
     */
    static void showPlaylist(Host host, String... rows) {
        Application app = RuntimeEnvironment.getApplication();
        // rows.length must be a multiple of four: with five strings count is 1, and i = 4 would
        // write columns[0][1] and throw.
        int count = rows.length / 4;
        String[][] columns = new String[4][count];
        for (int i = 0; i < rows.length; i++) {
            // i % 4 picks the field and i / 4 the track, so in the stream test rows[6], "Quiet",
            // lands in columns[2][1].
            columns[i % 4][i / 4] = rows[i];
        }
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio75009/playlist_0";
        // setTracks takes uri, title, description, type, which is not the row order, hence the
        // shuffled column indexes.
        builder.setTracks(columns[1], columns[2], columns[3], columns[0]);
        Audio75009_PlaylistManager.setCurrentPlaylist(builder.build());
        // The broadcast is what tells the screen a playlist was loaded; host.run() then lets it
        // handle the message.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                Audio75009_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    /** A context menu choice: the group is the action, the item id the row. */
    static RoboMenuItem menuItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private Dialog open(int index) {
        // Group 6 is the choice these tests use to open track info for the row given by index.
        controller.get().onContextItemSelected(menuItem(6, index));
        host.run();
        // This is the info dialog once the load has reported, or still the progress dialog if it
        // never did.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views give null, so assertNull checks that a field was hidden, not that it was
        // empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetRowShowsItsOwnMetadata() {
        // Whatever asset file the screen opens maps to the key "asset", so the metadata below is
        // found for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime take 2");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411000");
        // No playlist is handed over, so row 1 is from the playlist the screen has after setup,
        // titled Chime.
        controller.get().onContextItemSelected(menuItem(6, 1));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Before host.run() only the progress dialog is up, because the load has not reported yet.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Playlist title, a blank line, then the title read from the file.
        assertEquals("Chime\n\nChime take 2", text(dialog, R.id.title_text));
        // 1411000 bit/s from the metadata is shown divided by 1000, as 1411 kbit/s.
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 1411 kbit/s"));
        assertEquals("A short middle tone.", text(dialog, R.id.description_text));
        // Fields the file has no metadata for are hidden, both heading and text.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void streamRowShowsStatusLineAndRemembersAStreamWithout() throws Exception {
        try (WebServer radio = new WebServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
             WebServer silent = new WebServer().serve("/7.html", "text/html", "<html><body>offline</body></html>")) {
            // Neither server serves /live; only /7.html on the same host answers, and that page is
            // what fills the status.
            showPlaylist(host, "stream", radio.url("/live"), "Radio", "",
                    "stream", silent.url("/live"), "Quiet", "");
            Dialog dialog = open(0);
            assertEquals("Radio\n\nArtist - Song", text(dialog, R.id.title_text));
            // The fields map as 12 current, status 1 online, peak 40, max 100, 9 unique, 128
            // kbit/s, and the rest becomes the stream title.
            assertEquals("Stream is online\nListeners: 12 current, 9 unique\nPeak listeners: 40\n"
                    + "Max listeners: 100\nBitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
            // The silent page has no status line, so the status view is hidden.
            assertNull(text(open(1), R.id.shoutcast_text));
            // Were it fetched again, this line would show.
            silent.server.removeContext("/7.html");
            silent.serve("/7.html", "text/html", "3,1,3,3,3,64,Now");
            // The title stays "Quiet" with no "Now", so the second open used the remembered
            // result.
            assertEquals("Quiet", text(open(1), R.id.title_text));
        }
    }

    @Test
    public void urlRowShowsItsMetadata() throws Exception {
        // Metadata is registered under the uri string, so the sixteen zero bytes are never parsed.
        try (WebServer web = new WebServer().serve("/song.mp3", "audio/mpeg", new byte[16])) {
            String uri = web.url("/song.mp3");
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
            showPlaylist(host, "url", uri, "Web song", "From the web");
            Dialog dialog = open(0);
            assertEquals("Web song\n\nSong", text(dialog, R.id.title_text));
            assertEquals("From the web", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void cancelledLoadGoneTrackAndMissingAsset() {
        // Cancelling the progress dialog before the task has run: it never reports.
        List<Runnable> waiting = new ArrayList<>();
        // Tasks are collected instead of run, so the load runs only when waiting.get(0).run() is
        // called, after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        Dialog progress = open(0);
        progress.cancel();
        host.run();
        waiting.get(0).run();
        host.run();
        // No dialog was shown after the late run, and the screen had dropped its task.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(controller.get().trackInfoTask);

        // The screen restarts just as the load ends: the restored progress dialog has no track.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.get().onContextItemSelected(menuItem(6, 0));
        // Runs the main looper one task at a time and stops right when the pending item is
        // cleared, before later tasks show the result.
        while (controller.get().pendingTrackItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.recreate();
        host.run();
        assertEquals("That track is no longer available.", ShadowToast.getTextOfLatestToast());

        // No asset named missing.wav exists, so the load fails and a toast names the track title.
        showPlaylist(host, "asset", "missing.wav", "Missing", "");
        open(0);
        assertEquals("Unable to get track info for Missing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartBringsTheDialogBackAsItWas() {
        StringBuilder description = new StringBuilder();
        // A hundred lines make the text taller than the scroll view, so a scroll to 120 is
        // possible.
        for (int i = 0; i < 100; i++) {
            description.append("Line ").append(i).append('\n');
        }
        showPlaylist(host, "asset", "bell.wav", "Bell", description.toString());
        Dialog dialog = open(0);
        ScrollView scroll = dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());
        controller.recreate();
        host.run();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restart builds a new dialog object that has to show the same content.
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            assertEquals(text(dialog, id), text(restored, id));
        }
        assertEquals(120, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusLineRules() throws Exception {
        // Only the first six fields are numbers; the rest, commas and all, is the stream title.
        ShoutcastInfo info = ShoutcastInfoTask.parse("<html><body>12,1,40,100,9,128,A, B, C</body></html>");
        assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128}, new int[]{info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("A, B, C", info.getStreamTitle());
        // A line with only six fields gives the shared empty result, which assertSame can compare.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfoTask.parse("<html><body>12,1,40,100,9,128</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfoTask.parse("12,1,many,100,9,128,Song"));
        try (WebServer none = new WebServer()) {
            // A server with no paths answers nothing useful, and the task, run on the test thread,
            // gives the empty result.
            assertSame(ShoutcastInfo.empty(), new ShoutcastInfoTask(null).doInBackground(none.url("/live")));
        }
    }
}
