/*
 * Robolectric tests for the playlist pipeline. They cover PlaylistExpander turning parallel track
 * arrays and M3U lists into items, PlaylistStore writing and reading the JSON file, and
 * Audio75009_PlaylistManager loading, expanding, saving and cancelling. They also cover Playlist's
 * next/previous and identity rules. Every broadcast the manager sends is captured into heard as a
 * short string, so a test can assert the exact order of what was reported. Service-driven tests
 * call app.startService and then host.run() before they check the screen, the file or heard.
 */
package com.garvevik.bluejay;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garvevik.bluejay.Audio75009_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist: built from the track arrays, expanded, saved, loaded, cancelled and moved through.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The one file name every save, load and delete in these tests uses, so a test that writes it
     * affects what the next load finds.
     */
    private static final String FILE = "Audio75009_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age screenLoad passes and the unit the age
     * cases are shifted by.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private Host host;
    /**
     * One entry per received broadcast, in arrival order; JUnit makes a new test instance per
     * test, so each test starts with it empty.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        // The current playlist is set through a static method, so it is cleared here to keep one
        // test's playlist from reaching the next.
        Audio75009_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        for (String action : new String[]{BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // A broadcast's categories must all appear in the filter, so adding DEFAULT lets
        // broadcasts sent with that category match as well as those sent with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // The greedy pattern drops everything up to the last dot. An action ending in
                // ".PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
                // NOT_FOUND", and one with no status keeps only its last segment.
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Reads the rows in adapter order, so equality with a loaded file's items checks both content
     * and order of what the screen shows.
     */
    private static List<AudioItem> shown(Audio75009 screen) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add((AudioItem) adapter.getItem(i));
        }
        return items;
    }

    private static List<String> titles(Audio75009 screen) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : shown(screen)) {
            titles.add(item.title);
        }
        return titles;
    }

    // The screen's own LOAD (loadPlaylistFromFile): a saved list up to a day old is taken.
    private Intent screenLoad() {
        return new Intent(ACTION_LOAD, null, app, Audio75009_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
    }

    /**
     * Goes straight to the file without the manager. PlaylistStore.load throws
     * FileNotFoundException when FILE is absent, and a Playlist is then built from the filled
     * store.
     */
    private Playlist loadFile() throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, FILE);
        return new Playlist(store, app);
    }

    /**
     * commit writes synchronously, so the status is in the preferences before the next line builds
     * the screen that reads it.
     */
    private void setManagerStatus(PlaylistStatus status) {
        app.getSharedPreferences("com.garvevik.bluejay.Audio75009.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    /**
     * Tracks are named T0, T1, … with loopback URLs of type URL; nothing is fetched from them in
     * these tests.
     */
    private static Playlist playlist(String id, int tracks) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        for (int i = 0; i < tracks; i++) {
            playlist.items.add(new AudioItem("T" + i, "http://127.0.0.1/" + i + ".mp3", "", AudioItem.Type.URL));
        }
        return playlist;
    }

    @Test
    public void shippedScreenListsTheResourceTracksAndSavesNothing() {
        // setup() runs the activity through create, start and resume.
        ActivityController<Audio75009> controller = Robolectric.buildActivity(Audio75009.class).setup();
        host.run();
        assertEquals(Arrays.asList("Bell", "Chime", "Buzz"), titles(controller.get()));
        // Stopping the shipped screen must not write FILE, and no manager broadcast is expected at
        // all.
        controller.pause().stop();
        host.run();
        assertFalse(app.getFileStreamPath(FILE).exists());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void expandingReplacesAPlaylistEntryByItsM3uTracks() throws Exception {
        try (WebServer web = new WebServer()) {
            // The list holds an EXTINF title for an absolute URL, then a blank line, then a
            // relative entry.
            web.serve("/shows/list.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Morning show\n" + web.url("/a.mp3") + "\n\nb.mp3\n");
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "name1");
            expander.title = "Shows";
            // The four arrays are parallel by index: path, title, description, type. The type
            // strings "asset", "playlist" and "stream" decide how each entry is treated.
            Playlist playlist = expander.expand(new String[]{"bell.wav", web.url("/shows/list.m3u"), "s"},
                    new String[]{"Bell", "List", "Radio"}, new String[]{"low", "", ""},
                    new String[]{"asset", "playlist", "stream"}).build();
            // The blank line gives no item. "b.mp3" is resolved against the list's folder to
            // /shows/b.mp3 with an empty title. The EXTINF text "Morning show" replaces the
            // entry's own title "List", and "low" passes through on the asset.
            assertEquals(Arrays.asList(new AudioItem("Bell", "bell.wav", "low", AudioItem.Type.ASSET),
                    new AudioItem("Morning show", web.url("/a.mp3"), "", AudioItem.Type.URL),
                    new AudioItem("", web.url("/shows/b.mp3"), "", AudioItem.Type.URL),
                    new AudioItem("Radio", "s", "", AudioItem.Type.STREAM)), playlist.items);
            assertEquals("id1 name1 Shows", playlist.id + " " + playlist.name + " " + playlist.title);
            assertEquals(Playlist.PlaylistExpander.ExpandState.DONE, expander.state);

            // A fetch that fails builds no playlist; the manager reports that as ERROR_EXPANDING.
            expander = new Playlist.PlaylistExpander("id1", "name1");
            // Null titles and descriptions are accepted. Unlike a cancel, a failed fetch makes
            // build() return null rather than an empty playlist.
            assertNull(expander.expand(new String[]{web.url("/missing.m3u")}, null, null,
                    new String[]{"playlist"}).build());
            assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, expander.state);
        }
    }

    /**
     * With no saved file, the screen has the list expanded, shows it and saves it; the next load
     * finds that file fresh and hands the same list over.
     */
    @Test
    public void missingFileIsExpandedShownSavedThenLoaded() throws Exception {
        Audio75009 screen = Robolectric.buildActivity(Audio75009.class).setup().get();
        host.run();
        // FILE does not exist yet, so this load has to fall back to expanding.
        app.startService(screenLoad());
        host.run();
        // Order matters: NOT_FOUND is reported first, then the expansion, then the save of its
        // result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Bell", "Chime", "Buzz"), titles(screen));
        // The screen's list and the file's list must be equal item by item.
        assertEquals(shown(screen), loadFile().items);

        // Kept so the second load can be shown to hand over new item objects rather than the ones
        // already on screen.
        AudioItem expanded = shown(screen).get(0);
        heard.clear();
        app.startService(screenLoad());
        host.run();
        // The file is now fresh under screenLoad's one-day limit, so no expansion happens, yet a
        // save still follows the load.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Bell", "Chime", "Buzz"), titles(screen));
        // The items are equal by content (same titles) but not the same instances.
        assertNotSame(expanded, shown(screen).get(0));
    }

    /**
     * A screen coming back while the manager loads keeps its expandable flags: the refresh item
     * spins until ERROR_EXPANDING or PLAYLIST_EXPANDED, and stopping saves unless a save runs.
     */
    @Test
    public void refreshSpinsUntilExpandedAndStopSaves() throws Exception {
        // With LOADING stored and both saved-state flags true, the restored screen starts with its
        // refresh spinner showing.
        setManagerStatus(PlaylistStatus.LOADING);
        Bundle state = new Bundle();
        state.putBoolean("NeedRefreshAction", true);
        state.putBoolean("PlaylistIsExpandable", true);
        ActivityController<Audio75009> controller = Robolectric.buildActivity(Audio75009.class).setup(state);
        Audio75009 screen = controller.get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The spinner is the refresh item's expanded action view.
        assertTrue(refresh.isActionViewExpanded());
        // An expansion with no playlist to expand fails.
        app.startService(new Intent(ACTION_EXPAND, null, app, Audio75009_PlaylistManager.class));
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
        assertFalse(refresh.isActionViewExpanded());

        // Selecting refresh is handled (true) and turns the spinner on at once. It goes off only
        // after host.run() lets the expansion finish.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Bell", "Chime", "Buzz"), titles(screen));
        // The refresh's expansion was also saved to FILE.
        assertEquals(shown(screen), loadFile().items);

        app.deleteFile(FILE);
        // With the file deleted and no save running, stopping writes it again from what the screen
        // shows.
        controller.pause().stop();
        host.run();
        assertEquals(shown(screen), loadFile().items);

        app.deleteFile(FILE);
        // SAVING is recorded as the manager's status, so this stop must not start a save; the file
        // therefore stays absent.
        setManagerStatus(PlaylistStatus.SAVING);
        controller.restart().start().resume().pause().stop();
        host.run();
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        new Playlist.PlaylistStore(playlist("p", 1)).save(app, FILE);
        // Only create() is run, and the handlers are then called directly, so each request runs to
        // completion on the test thread.
        Audio75009_PlaylistManager manager = Robolectric.buildIntentService(Audio75009_PlaylistManager.class).create().get();
        // The cancel is delivered through onStartCommand with start id 1. It then stops both the
        // load and the expansion handled after it.
        manager.onStartCommand(new Intent(ACTION_CANCEL, null, app, Audio75009_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(createLoadIntent(app, FILE));
        // A current playlist with no tracks gives ACTION_EXPAND something to work on, so the reply
        // is a cancel, not a missing-playlist error.
        Audio75009_PlaylistManager.setCurrentPlaylist(playlist("p", 0));
        manager.onHandleIntent(new Intent(ACTION_EXPAND));
        // Local broadcasts are delivered on the main looper, so it is idled before heard is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled expansion is reported, then, with nothing expanded, as ERROR_EXPANDING,
        // which is what hides the screen's refresh spinner.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING",
                "ERROR ERROR_EXPANDING"), heard);
        // The last error is also persisted as the manager's status and read back from preferences.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));

        // A cancel that comes while an M3U file is read stops the expansion there.
        try (WebServer web = new WebServer()) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", null);
            // The cancel arrives during the HTTP exchange, before the list's body is read.
            web.server.createContext("/list.m3u", exchange -> {
                expander.cancel();
                byte[] body = "a.mp3\nb.mp3\n".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // bell.wav comes after the list, so its absence from the result shows the expansion
            // stopped rather than skipped one entry.
            Playlist playlist = expander.expand(new String[]{web.url("/list.m3u"), "bell.wav"}, null, null,
                    new String[]{"playlist", "asset"}).build();
            assertTrue(expander.isCancelled());
            // A cancelled expansion still builds a playlist, just an empty one, unlike the null
            // from a failed fetch.
            assertEquals(0, playlist.size());
        }
    }

    /**
     * A file up to a day old is FRESH; older, or dated ahead of the clock, it is STALE, unless the
     * max age is 0 (createLoadIntent). Times are set a minute off each edge, around the save time.
     */
    @Test
    public void ageRuleAtItsEdges() throws Exception {
        Intent byDefault = new Intent(ACTION_LOAD, null, app, Audio75009_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE);
        // Offsets are added to the saved timestamp. Case 1: -86,400,000 + 60,000 leaves the file
        // 86,340,000 ms old, under a day, so FRESH. Case 2: a day plus 1 ms with no max-age extra
        // is STALE. Cases 3 and 4: a minute ahead of the clock is STALE for screenLoad but FRESH
        // for createLoadIntent.
        Object[][] cases = {{-DAY + 60000, screenLoad(), "FRESH"}, {-DAY - 1, byDefault, "STALE"},
                {60000L, screenLoad(), "STALE"}, {60000L, createLoadIntent(app, FILE), "FRESH"}};
        for (Object[] c : cases) {
            // Saving afresh each round restamps the file with the current time before the offset
            // is applied.
            new Playlist.PlaylistStore(playlist("p", 1)).save(app, FILE);
            JSONObject json = new JSONObject(new String(
                    java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", json.getLong("timestamp") + (Long) c[0]);
            // Mode 0 is MODE_PRIVATE, which replaces the file rather than appending.
            try (OutputStream out = app.openFileOutput(FILE, 0)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            app.startService((Intent) c[1]);
            host.run();
            // The verdict is read from the status the manager stores, not from a broadcast.
            assertEquals(c[2], Audio75009_PlaylistManager.readStatus(app).name());
        }
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        Playlist.AdvanceMode manual = Playlist.AdvanceMode.MANUAL, auto = Playlist.AdvanceMode.AUTOMATIC;
        // {mode, start index, next(MANUAL), next(AUTOMATIC) from the last track, previous() from the first}
        Object[][] cases = {{Playlist.RepeatMode.OFF, -1, 0, -1, -1},
                {Playlist.RepeatMode.ONE_TRACK, -1, 0, 2, -1},
                {Playlist.RepeatMode.ALL_TRACKS, -1, 0, 0, 2}};
        for (Object[] c : cases) {
            Playlist playlist = playlist("p", 3);
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            assertEquals(c[2], playlist.next(manual));
            playlist.setCurrentIndex(2);
            // ONE_TRACK under AUTOMATIC stays on 2, ALL_TRACKS wraps to 0, and OFF ends with -1.
            assertEquals(c[3], playlist.next(auto));
            playlist.setCurrentIndex(2);
            // MANUAL ignores ONE_TRACK: only ALL_TRACKS wraps from the last track to the first.
            assertEquals(c[0] == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1, playlist.next(manual));
            playlist.setCurrentIndex(0);
            assertEquals(c[4], playlist.previous());
            // A -1 from previous() leaves the current index at 0, while the ALL_TRACKS wrap moves
            // it to 2.
            assertEquals(c[4].equals(-1) ? 0 : 2, playlist.getCurrentIndex());
        }
        // On an empty list even ALL_TRACKS gives -1 both ways, and there is no current item.
        Playlist empty = playlist("p", 0);
        empty.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(-1, empty.next(manual));
        assertEquals(-1, empty.previous());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void sameListMeansTheSameId() {
        // Only the id decides: track counts differ here, and two null ids count as the same list.
        // A null id never matches a set one, and a null argument is never the same.
        assertTrue(playlist("a", 2).isSameAs(playlist("a", 0)));
        assertTrue(playlist(null, 1).isSameAs(playlist(null, 2)));
        assertFalse(playlist("a", 2).isSameAs(playlist("b", 2)));
        assertFalse(playlist("a", 2).isSameAs(playlist(null, 2)));
        assertFalse(playlist("a", 2).isSameAs(null));
    }

    @Test
    public void playlistCrossesABundleAnIntentAndTheFileUnchanged() throws Exception {
        Playlist playlist = playlist("Audio75009/playlist_0", 1);
        AudioItem full = new AudioItem("Song", "a/song.wav", "d", AudioItem.Type.ASSET);
        full.year = "1999";
        full.artist = "A";
        full.album = "B";
        playlist.items.add(full);
        // A PLAYLIST-type entry with a null description checks that null survives both the parcel
        // and the file.
        playlist.items.add(new AudioItem("M3U", "http://127.0.0.1/l.m3u", null, AudioItem.Type.PLAYLIST));
        playlist.name = "n";
        playlist.title = "t";
        playlist.description = "d";
        playlist.author = "au";
        playlist.artwork = "art.png";
        playlist.folder = "a";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.sortOrder = "s";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.source = Playlist.Builder.Source.RESOURCES;
        playlist.className = Audio75009.class.getName();
        playlist.resumePosition = 1234;
        // The current index and resumePosition are set so the file is shown to keep the playback
        // position too.
        playlist.setCurrentIndex(1);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("items", new ArrayList<>(playlist.items));
        Parcel parcel = Parcel.obtain();
        // The intent is written to a Parcel and rebuilt from position 0, so the items really go
        // through AudioItem's parcel code rather than being passed by reference.
        new Intent().putExtra("bundle", bundle).putExtra("item", full).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without AudioItem's class loader, the extras could not recreate the items.
        intent.setExtrasClassLoader(AudioItem.class.getClassLoader());
        assertEquals(full, intent.getParcelableExtra("item"));
        Bundle back = intent.getBundleExtra("bundle");
        back.setClassLoader(AudioItem.class.getClassLoader());
        assertEquals(playlist.items, back.getParcelableArrayList("items"));

        Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist);
        store.save(app, FILE);
        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        loader.load(app, FILE);
        // The loaded store keeps the timestamp the save wrote, which the age rule depends on.
        assertEquals(store.timestampMillis, loader.timestampMillis);
        Playlist loaded = new Playlist(loader, app);
        // Every declared field of Playlist, private ones included, must match after the file round
        // trip. A field added to Playlist but not stored makes this test fail.
        for (java.lang.reflect.Field field : Playlist.class.getDeclaredFields()) {
            field.setAccessible(true);
            assertEquals(field.getName(), field.get(playlist), field.get(loaded));
        }
    }

    @Test
    public void damagedOrMissingFileLoadsNothing() throws Exception {
        // Truncated JSON, an array instead of an object, and an object holding only an id all
        // leave the store FAILED without throwing.
        for (String text : new String[]{"{\"id\": ", "[]", "{\"id\":\"p\"}"}) {
            try (OutputStream out = app.openFileOutput(FILE, 0)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.load(app, FILE);
            assertEquals(text, Playlist.PlaylistStore.StoreState.FAILED, store.state);
        }
        // FILE still holds {"id":"p"} from the last round, so the manager's load fails on its
        // content.
        app.startService(screenLoad());
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
        // A failed load does not leave the manager reporting that it is loading.
        assertFalse(Audio75009_PlaylistManager.isLoading(app));
        app.deleteFile(FILE);
        try {
            // A missing file, unlike a damaged one, surfaces as FileNotFoundException from load.
            new Playlist.PlaylistStore().load(app, FILE);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
