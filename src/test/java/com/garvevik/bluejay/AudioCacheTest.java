package com.garvevik.bluejay;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.fakes.RoboMenuItem;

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
    private static final byte[] SONG = new byte[20000];
    private static final String CACHE = "com.garvevik.bluejay.AudioCache.broadcast.";
    private static final String X = "com.garvevik.bluejay.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private WebServer server;
    private Host host;
    private ActivityController<Audio75009> controller;
    private Audio75009 screen;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ConnectivityChecker.connected = true;
        for (String name : new String[]{"audio_cache.dat", "Audio75009_cache.dat", "other.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        Audio75009_PlaylistManager.setCurrentPlaylist(null);
        Arrays.fill(SONG, (byte) 7);
        server = new WebServer().serve("/song.mp3", "audio/mpeg", SONG)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DELETED", "ALREADY_IN_CACHE", "DOWNLOADED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction("com.garvevik.bluejay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.garvevik.bluejay.FileDownloader.broadcast.ERROR");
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
        if (host != null) {
            host.service(AudioCacheService.class).onDestroy();
        }
        ConnectivityChecker.connected = null;
        server.close();
    }

    /**
     * Opens the screen on url rows (paths on the web server), as a loaded playlist reaches it.
     */
    private void open(String... paths) {
        host = new Host(app);
        controller = Robolectric.buildActivity(Audio75009.class).setup();
        screen = controller.get();
        host.run();
        String[] urls = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = server.url(paths[i]);
            types[i] = "url";
        }
        Playlist.Builder builder = new Playlist.Builder(app).setTracks(urls, paths, null, types);
        builder.id = "Audio75009/playlist_0";
        Audio75009_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio75009_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        service = host.service(AudioCacheService.class);
    }

    private void menu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private Intent heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadOnlyPinsTheFileAndSavesTheCache() throws Exception {
        System.out.println("EXT " + Environment.getExternalStorageDirectory());
        open("/song.mp3");
        String url = server.url("/song.mp3");
        menu(0x0c, 0);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        host.run();

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached(url));
    }
}
