/*
 * Drives the download cache end to end. A Host runs the services, a local WebServer answers
 * downloads, and the screen's context menu triggers actions. Every broadcast on the cache,
 * downloader and loader actions is recorded in heard for assertions. Lower-level tests build
 * FileDownloader, AudioCacheSaver and AudioCacheLoader directly and exercise AudioCacheMap without
 * the screen. setUp clears the in-memory caches and the current playlist, and tearDown destroys
 * the screen and the service, because both outlive a single test in the JVM.
 */
package com.garvevik.bluejay;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 20000 bytes, all 7. The cancel test sends them as two halves of 10000.
     */
    private static final byte[] SONG = new byte[20000];
    static {
        Arrays.fill(SONG, (byte) 7);
    }
    private static final String CACHE = "com.garvevik.bluejay.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.garvevik.bluejay.FileDownloader.broadcast.";
    private static final String X = "com.garvevik.bluejay.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Updated on every PROGRESS broadcast, so after a download it holds the notification as it was
     * at the last progress report.
     */
    private Notification shown;
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
            // The service heard it first: its progress notification is up.
            if (intent.getAction().equals(DOWNLOADER + "PROGRESS")) {
                shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };
    private WebServer server;
    private Host host;
    private ActivityController<Audio75009> controller;
    private Audio75009 screen;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Set for every test and reset to null in tearDown. The refusal test sets it to false to
        // simulate going offline.
        ConnectivityChecker.connected = true;
        for (String name : new String[]{"audio_cache.dat", "Audio75009_cache.dat", "other.dat"}) {
            // Clears the in-memory maps for every cache file a test uses, so no entries leak from
            // an earlier test.
            AudioCacheService.putCache(name, null);
        }
        Audio75009_PlaylistManager.setCurrentPlaylist(null);
        // Made before the receiver registers, because Host's constructor resets the broadcast
        // manager and would otherwise drop the listener.
        host = new Host(app);
        service = host.service(AudioCacheService.class);
        server = new WebServer().serve("/song.mp3", "audio/mpeg", SONG)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DELETED", "ALREADY_IN_CACHE", "DOWNLOADED"}) {
            filter.addAction(CACHE + action);
        }
        for (String action : new String[]{"ERROR", "CANCELLED", "DOWNLOADED", "PROGRESS"}) {
            filter.addAction(DOWNLOADER + action);
        }
        filter.addAction("com.garvevik.bluejay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // The broadcasts carry CATEGORY_DEFAULT and only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: receivers are let go here.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Host created this service with create() only and never destroys it, so the test ends its
        // lifecycle here.
        service.onDestroy();
        ConnectivityChecker.connected = null;
        server.close();
    }

    /**
     * Opens the screen on url rows (paths on the web server), as a loaded playlist reaches it.
     */
    private void open(String... paths) {
        // The first run() delivers the binds and starts that setup queued, before the playlist
        // exists.
        controller = Robolectric.buildActivity(Audio75009.class).setup();
        screen = controller.get();
        host.run();
        String[] urls = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = server.url(paths[i]);
            types[i] = "url";
        }
        // Each path doubles as the row's title. For example, open("/song.mp3") gives one url row
        // titled "/song.mp3" that points at the server.
        Playlist.Builder builder = new Playlist.Builder(app).setTracks(urls, paths, null, types);
        builder.id = "Audio75009/playlist_0";
        Audio75009_PlaylistManager.setCurrentPlaylist(builder.build());
        // Sends the broadcast the playlist manager would send after a load, so the screen picks up
        // the playlist set just above.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio75009_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    private void menu(int group, int row) {
        // The row index serves as the item id. The group id selects which context action the
        // screen performs.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Returns the first recorded broadcast with this action, or null when none arrived.
     */
    private Intent heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    private static void idle() {
        // Delivers main-looper messages but leaves queued startService intents in place, so a test
        // can inspect or deliver them itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadOnlyPinsTheFileAndSavesTheCache() throws Exception {
        open("/song.mp3");
        String url = server.url("/song.mp3");
        menu(0x0c, 0);
        // The entry is QUEUED as soon as the menu is selected, before any downloader runs.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        host.run();

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached(url));
        // A final progress value equal to its maximum, 20000, shows that the last report came
        // after the whole file arrived.
        assertEquals(SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void downloadThenPlayPlaysTheDownloadedFile() {
        open("/song.mp3");
        String url = server.url("/song.mp3");
        menu(0x0b, 0);
        host.run();
        // The finished download's PendingIntent started AudioService, which had the saved list
        // loaded and plays the track from the cache, not from the web.
        AudioService audioService = host.service(AudioService.class);
        assertTrue(audioService.isPlaying());
        assertEquals(url, audioService.getCurrentItem().uri);
        // false means the track came from the cached file rather than the web.
        assertFalse(audioService.isStreaming());
        assertTrue(new File(service.getItemPath(url)).exists());
    }

    /**
     * With no saved playlist the load finds nothing, the screen has the track arrays (here an
     * asset row and this url row) expanded, and the waiting PLAY is served from that list.
     */
    @Test
    public void downloadThenPlayWithNoSavedPlaylistPlaysOnceExpanded() {
        open("/page.mp3", "/song.mp3");
        // Removes any saved playlist, so the PLAY that waits for the download finds no list and
        // has the screen expand one.
        app.deleteFile("Audio75009_playlist.json");
        String url = server.url("/song.mp3");
        Context base = app.getBaseContext();
        Resources shipped = base.getResources();
        // Replaces the base context's resources so that only the track files and types arrays
        // change. Every other array, including titles and descriptions, still comes from the
        // shipped resources at the same index.
        ReflectionHelpers.setField(base, "mResources", new Resources(shipped.getAssets(),
                shipped.getDisplayMetrics(), shipped.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio75009_track_files) {
                    return new String[]{"bell.wav", url};
                }
                return id == R.array.Audio75009_track_types ? new String[]{"asset", "url"} : super.getStringArray(id);
            }
        });
        // Row 1 is the url row. Its download is what the play request waits for.
        menu(0x0b, 1);
        host.run();
        AudioService audioService = host.service(AudioService.class);
        assertTrue(audioService.isPlaying());
        // The title and description come from the shipped arrays at index 1, while the uri is this
        // test's server address.
        assertEquals(new AudioItem("Chime", url, "A short middle tone.", AudioItem.Type.URL),
                audioService.getCurrentItem());
        assertFalse(audioService.isStreaming());
        // Expanding for the play also saved the resulting playlist.
        assertEquals(PlaylistStatus.SAVED, Audio75009_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelEndsARunningDownloadAndRemovesItsFile() throws Exception {
        open("/slow.mp3");
        String url = server.url("/slow.mp3");
        menu(0x0c, 0);
        menu(0x0d, 0);
        // Both startService intents are taken off the queue by hand, in order, so Host never runs
        // them and the test controls when the download runs.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // Half the file is sent, then the cancel arrives as Android delivers it: to
        // onStartCommand, while the download runs.
        server.server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 20000 bytes, so the downloader keeps waiting for the rest after
            // the first half.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            out.write(SONG, 0, 10000);
            // The flush lets the downloader receive the first half before the cancel is delivered.
            out.flush();
            // Runs on the HTTP server's thread, while handleIntent below is still reading on the
            // test thread.
            downloader.get().onStartCommand(cancel, 0, 2);
            out.write(SONG, 10000, 10000);
            out.close();
        });
        downloader.handleIntent();
        // Delivers the broadcasts the downloader posted, so the CANCELLED assertion can see them.
        idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertNotNull(heard(DOWNLOADER + "CANCELLED"));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        open("/song.mp3");
        String url = server.url("/song.mp3");
        menu(0x0c, 0);
        host.run();
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        menu(0x13, 0);
        host.run();
        assertFalse(file.exists());
        // The DELETED broadcast names the deleted url in its FROM_URI extra.
        assertEquals(url, heard(CACHE + "DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(service.isCached(url));
    }

    @Test
    public void refusalsStartNoDownload() {
        open("/page.mp3", "/song.mp3");
        String page = server.url("/page.mp3");
        menu(0x0c, 0);
        host.run();
        // The page is served as text/html, so the download fails with that type in its message and
        // leaves no file under the item's name.
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(heard(DOWNLOADER + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getCacheDirectory(), service.getItemFileName(page)).exists());

        menu(0x0c, 1);
        host.run();
        // The second selection for the already downloaded row is followed by idle() only, so any
        // service it started would still be in the queue.
        menu(0x0c, 1);
        idle();
        assertNotNull(heard(CACHE + "ALREADY_IN_CACHE"));
        // getAllStartedServices lists only intents not yet taken from the queue, so an empty list
        // shows that no download was started.
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

        ConnectivityChecker.connected = false;
        // Offline, the entry fails at once, with no service started and no run() needed.
        menu(0x0c, 0);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        // a refusal leaves no download notification up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void bindingMergesTheScreensOwnCacheFile() throws Exception {
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setItemPinned("http://host/own.mp3", true);
        // Saves a cache file under the screen's own name. Binding should merge its entries into
        // the service's current map and then delete the file.
        AudioCacheSaver.save(app, "Audio75009_cache.dat", own);
        open("/song.mp3");
        assertTrue(service.isCached("http://host/own.mp3"));
        assertFalse(app.getFileStreamPath("Audio75009_cache.dat").exists());

        Intent save = new Intent("com.garvevik.bluejay.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true);
        app.startService(save);
        host.run();
        File saved = app.getFileStreamPath("audio_cache.dat");
        assertTrue(AudioCacheLoader.load(app, saved.getName()).isCached("http://host/own.mp3"));
        // nothing changed since: nothing is written
        saved.delete();
        app.startService(save);
        host.run();
        assertFalse(saved.exists());
    }

    @Test
    public void loadDownloadAndDeleteIntents() throws Exception {
        open("/song.mp3");
        String url = server.url("/song.mp3");
        AudioCacheMap onFile = new AudioCacheMap(10, null);
        onFile.setItemPinned("http://host/kept.mp3", true);
        AudioCacheSaver.save(app, "audio_cache.dat", onFile);
        // LOAD_CACHE reads the audio_cache.dat written just above into the service's map.
        app.startService(new Intent("com.garvevik.bluejay.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class));
        host.run();
        assertTrue(service.isCached("http://host/kept.mp3"));

        app.startService(new Intent("com.garvevik.bluejay.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(X + "FROM_URI", url));
        host.run();
        File file = new File(service.getItemPath(url));
        assertTrue(service.isCached(url) && file.exists());

        app.startService(new Intent("com.garvevik.bluejay.AudioCache.action.DELETE", null, app,
                AudioCacheService.class).putExtra(X + "FROM_URI", url));
        host.run();
        assertFalse(service.isCached(url) || file.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = server.url("/song.mp3");
        // Current file is other.dat when the download is requested.
        service.switchToFile("other.dat", false);
        service.downloadDefault(url);
        // another file becomes current before the download ends, as when the screen binds
        service.switchToFile("audio_cache.dat", false);
        host.run();

        // The finished download is recorded in the cache file that was current when it was
        // requested, not the one current when it ended.
        assertTrue(AudioCacheLoader.load(app, "other.dat").isCached(url));
        assertEquals(url, heard(CACHE + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The current map, audio_cache.dat, gets no entry for the url.
        assertFalse(service.hasItem(url));
    }

    @Test
    public void syncTaskMatchesTheCacheToStorageAndThePlayer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("/lost.mp3", "/kept.mp3", "/paused.mp3");
        String lost = server.url("/lost.mp3");
        String kept = server.url("/kept.mp3");
        AudioCacheMap cache = service.cache;
        // lost has a path but no file on disk and is pinned. kept has a file written and the
        // DOWNLOADED status.
        cache.setItemPath(lost, cache.getTempPath(lost));
        cache.setItemPinned(lost, true);
        cache.setItemPath(kept, cache.getTempPath(kept));
        cache.setItemStatus(kept, CacheItem.Status.DOWNLOADED);
        new File(cache.getDirectory()).mkdirs();
        Files.write(new File(cache.getItemPath(kept)).toPath(), SONG);
        // Row 2 is played and then paused, so the player holds it in a paused state when the sync
        // runs.
        screen.onTrackSelected(2);
        host.run();
        screen.onClick(screen.findViewById(R.id.pause));
        host.run();

        // binding again runs the sync task
        controller.stop().start();
        host.run();
        // The sync drops the entry whose file is missing, keeps the one whose file exists, and
        // marks the paused track PAUSED.
        assertFalse(service.isCached(lost));
        assertTrue(service.isCached(kept));
        assertEquals(CacheItem.Status.PAUSED, service.getItem(server.url("/paused.mp3")).status);
    }

    @Test
    public void pastItsCapacityTheMapDropsItsOldestUnpinnedEntry() throws Exception {
        List<String> reported = new ArrayList<>();
        // Capacity 2. The listener records each removal's url and its third argument.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, ok) -> reported.add(url + " " + ok));
        map.setItemPinned("http://host/pinned.mp3", true);
        map.setItemPath("http://host/old.mp3", map.getTempPath("http://host/old.mp3"));
        File old = new File(map.getItemPath("http://host/old.mp3"));
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), SONG);

        // Adding a third entry goes past capacity. The pinned entry stays, and old, the oldest
        // unpinned one, is removed along with its file.
        map.setItemStatus("http://host/new.mp3", CacheItem.Status.QUEUED);
        assertFalse(map.hasItem("http://host/old.mp3"));
        assertTrue(map.hasItem("http://host/pinned.mp3") && map.hasItem("http://host/new.mp3"));
        assertFalse(old.exists());
        // Exactly one removal was reported, for old, with its third argument true.
        assertEquals(Arrays.asList("http://host/old.mp3 true"), reported);
    }

    @Test
    public void aCacheFileReadsBackAsSaved() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemSizeAndStatus("http://host/b.mp3", 3, CacheItem.Status.DOWNLOADED);
        map.setItemPath("http://host/b.mp3", "/any/folder/b.mp3");
        map.setItemPinned("http://host/b.mp3", true);
        map.setItemStatus("http://host/a.mp3", CacheItem.Status.ERROR);
        AudioCacheService.putCache("other.dat", map);
        Intent intent = new Intent().putExtra(X + "FILENAME", "other.dat");
        // Saves the map through the real saver, clears it from memory, then loads it back, so the
        // assertions only pass if the file holds the data.
        Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().handleIntent();
        AudioCacheService.putCache("other.dat", null);
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();

        AudioCacheMap loaded = AudioCacheService.getCache("other.dat");
        // The keys are compared as lists, so the order of entries must also survive the round
        // trip.
        assertEquals(new ArrayList<>(map.items.keySet()), new ArrayList<>(loaded.items.keySet()));
        CacheItem b = loaded.getItem("http://host/b.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, b.status);
        assertTrue(b.pinned);
        // Only the file name is kept from the path "/any/folder/b.mp3".
        assertEquals("b.mp3", b.localFile);
        assertEquals(3, b.sizeInMegabytes);
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus("http://host/a.mp3"));

        // a missing file is told apart, the merge flag handed back
        intent.putExtra(X + "FILENAME", "none.dat").putExtra(X + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
        idle();
        Intent notFound = heard("com.garvevik.bluejay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertEquals("none.dat", notFound.getStringExtra(X + "FILENAME"));
        assertTrue(notFound.getBooleanExtra(X + "MERGE_AND_DELETE", false));
    }

    @Test
    public void mergeFromCopiesTheOtherMapsEntriesWhereTheyDiffer() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        mine.setItemPinned("http://host/mine.mp3", true);
        mine.setItemStatus("http://host/both.mp3", CacheItem.Status.ERROR);
        theirs.setItemStatus("http://host/both.mp3", CacheItem.Status.QUEUED);
        theirs.setItemStatus("http://host/theirs.mp3", CacheItem.Status.READY);
        mine.mergeFrom(theirs);

        assertTrue(mine.isCached("http://host/mine.mp3"));
        assertEquals(CacheItem.Status.QUEUED, mine.getStatus("http://host/both.mp3"));
        assertEquals(CacheItem.Status.READY, mine.getStatus("http://host/theirs.mp3"));
        // copied, not shared
        theirs.setItemStatus("http://host/theirs.mp3", CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.READY, mine.getStatus("http://host/theirs.mp3"));
    }

    @Test
    public void deletingAnEntryWhoseFileIsGoneUncachesIt() {
        String url = "http://host/gone.mp3";
        service.cache.setItemPath(url, service.cache.getTempPath(url));
        service.cache.setItemPinned(url, true);
        assertTrue(service.isCached(url));
        // A pinned entry counts as cached even though its file does not exist. The first delete
        // returns true and uncaches it, and the second returns false.
        assertTrue(service.delete(url));
        assertFalse(service.isCached(url));
        // no longer cached: nothing to delete
        assertFalse(service.delete(url));
    }

    @Test
    public void aCancelDropsOnlyRequestsMadeUpToItsTime() throws Exception {
        String url = server.url("/song.mp3");
        File file = new File(app.getFilesDir(), "song.mp3");
        Intent request = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url)
                .putExtra(X + "TO_PATH", file.getPath()).putExtra(X + "TIMESTAMP", 1000L);
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        // The cancel carries the same url and timestamp 1000 as the request and is delivered
        // before handleIntent, so the request is dropped without downloading.
        downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", 1000L), 0, 1);
        downloader.handleIntent();
        idle();
        assertNotNull(heard(DOWNLOADER + "CANCELLED"));
        assertFalse(file.exists());

        // putExtra changes the request in place. With timestamp 1001, which is later than the
        // cancel, the same request downloads normally.
        downloader.get().onHandleIntent(request.putExtra(X + "TIMESTAMP", 1001L));
        idle();
        assertNotNull(heard(DOWNLOADER + "DOWNLOADED"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void onlyAnAcceptableAnswerIsKept() throws Exception {
        List<String> accepted = new ArrayList<>();
        server.server.createContext("/other.mp3", exchange -> {
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            // The type is upper case, and the refusal list holds "text/html" in lower case. The
            // ERROR result shows that the type comparison ignores case.
            exchange.getResponseHeaders().set("Content-Type", "TEXT/HTML");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        File file = new File(app.getFilesDir(), "song.mp3");
        ArrayList<String> refused = new ArrayList<>(Arrays.asList("text/html"));
        // /missing.mp3 has no registered context, so the server answers 404 and that request also
        // ends in ERROR.
        for (String path : new String[]{"/other.mp3", "/missing.mp3"}) {
            Intent request = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", server.url(path))
                    .putExtra(X + "TO_PATH", file.getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*")
                    .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", refused);
            Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
            assertFalse(file.exists());
        }
        idle();
        // Only /other.mp3 reached the handler, and it received the requested Accept header.
        assertEquals(Arrays.asList("audio/*"), accepted);
        // Exactly two broadcasts, both ERROR, show that neither refused answer sent a PROGRESS
        // broadcast.
        assertEquals(2, heard.size());
        assertTrue(heard.get(0).getAction().endsWith("ERROR") && heard.get(1).getAction().endsWith("ERROR"));
    }
}
