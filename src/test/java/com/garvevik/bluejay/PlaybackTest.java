/*
 * Drives the soundboard screen, SoundboardService and AudioService under Robolectric, and checks
 * the playback state after each user action or service command. setUp gets the service from Host,
 * then builds and sets up the Audio75009 activity; every helper that acts on the screen calls
 * host.run afterwards, so the asserts see what the action set in motion. Rows are read through a
 * RecyclerView that is laid out on each call, and playFor moves the main looper's clock so that
 * tracks reach their end. The AudioService tests skip the screen: they send intents straight to
 * onStartCommand through send and then idle the looper.
 */
package com.garvevik.bluejay;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Display;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as the screen joins it: SoundboardService bound in onStart, the list, the buttons, the
 * repeat mode and the menus. Robolectric's MediaPlayer decodes nothing: every track lasts 1000 ms
 * and a track ends when the main looper's clock passes that.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * setUp rebuilds all five before each test; aConfigurationChangeKeepsPlaying reassigns
     * activity after the controller recreates the screen.
     */
    private Application app;
    private Host host;
    private ActivityController<Audio75009> controller;
    private Audio75009 activity;
    private SoundboardService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        // The service comes from host before the activity exists, and the asserts read this same
        // instance after screen actions, so it must be the one the screen binds to.
        service = host.service(SoundboardService.class);
        // setup() takes the activity through create, start and resume, so it has already bound in
        // onStart before host.run.
        controller = Robolectric.buildActivity(Audio75009.class).setup();
        activity = controller.get();
        host.run();
    }

    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Robolectric lays nothing out by itself, and a RecyclerView makes its row views only in a
        // layout pass; without measure and layout, getChildAt would find no children.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private void tapRow(int position) {
        // getChildAt indexes the laid-out children, which equals the adapter position only while
        // the list is not scrolled.
        list().getChildAt(position).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private Display display() {
        return ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private boolean rowIsCurrent(int position) {
        // The screen marks the current row by setting it activated, so this reads the row state
        // and not the service.
        return list().getChildAt(position).isActivated();
    }

    /** Lets the current track play on for ms. */
    private static void playFor(long ms) {
        // idleFor advances the paused main looper's clock and runs every task due by then; with
        // 1000 ms tracks, playFor(1000) from a track's start carries it past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MenuItem menuItem(int group, int index) {
        // A throwaway PopupMenu supplies a real MenuItem whose group id is group and whose item id
        // is index (order 0, empty title), which is all onContextItemSelected is given.
        return new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu().add(group, index, 0, "");
    }

    private void contextItem(int group, int index) {
        activity.onContextItemSelected(menuItem(group, index));
        host.run();
    }

    private void optionsItem(int id) {
        // clickMenuItem selects the options item with this id as if the user picked it from the
        // menu.
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** The shipped tracks (bell, chime, buzz) as a playlist with this id. */
    private Playlist tracks(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The id is what the services compare when they decide whether they already hold a list;
        // the tests use it to tell one list from another.
        builder.id = id;
        // The four arrays are parallel, one entry per track, in the order bell, chime, buzz.
        builder.setTracks(app.getResources().getStringArray(R.array.Audio75009_track_files),
                app.getResources().getStringArray(R.array.Audio75009_track_titles),
                app.getResources().getStringArray(R.array.Audio75009_track_descriptions),
                app.getResources().getStringArray(R.array.Audio75009_track_types));
        return builder.build();
    }

    /** An action sent to the service as startService delivers it. */
    private static void send(AudioService audio, String action, int index) {
        // The component is set to the service's own class, as an explicit startService intent
        // would be.
        Intent intent = new Intent(action, null, audio, audio.getClass());
        intent.putExtra("com.garvevik.bluejay.extra.TRACK_INDEX", index);
        // flags 0 and startId 1 stand for a first, plain start; the idle afterwards runs whatever
        // the service posted to the main looper.
        audio.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AudioService holding the shipped tracks in this repeat mode, playing track index. */
    private AudioService playing(Playlist.RepeatMode mode, int index) {
        AudioService audio = host.service(AudioService.class);
        // Playlist and repeat mode are set before the play action, so the first track already
        // plays under that mode.
        audio.setPlaylist(tracks("test/list"));
        audio.setRepeatMode(mode);
        send(audio, audio.getPlayAction(), index);
        return audio;
    }

    @Test
    public void tappingARowPlaysItsAssetAndMarksTheRow() {
        // Row 1 is the second shipped track, chime.
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertTrue(rowIsCurrent(1));
        assertFalse(rowIsCurrent(0));
    }

    @Test
    public void buttonsPlayPauseStopAndMoveTheCurrentRow() {
        // Stopped, the service only moves the current row.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(rowIsCurrent(0));
        assertTrue(service.isStopped());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("bell.wav", service.getCurrentItem().uri);
        click(R.id.next);
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertTrue(rowIsCurrent(1));
        click(R.id.prev);
        assertEquals("bell.wav", service.getCurrentItem().uri);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the position to -1 as well as leaving the track.
        assertEquals(-1, service.getPosition());
        // While the service holds another list, prev and next only move the screen's row.
        Playlist other = tracks("other");
        service.setPlaylist(other);
        click(R.id.next);
        assertTrue(rowIsCurrent(1));
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void repeatButtonCyclesTheModeAndMenuSetsAndShowsIt() {
        SharedPreferences prefs = app.getSharedPreferences("com.garvevik.bluejay.SoundBoardActivity",
                Context.MODE_PRIVATE);
        // Each entry pairs the repeat mode's enum name with the toast shown on reaching it; the
        // loop checks after every click that the toast, the stored preference and the service
        // agree.
        String[][] cycle = {{"ONE_TRACK", "Repeating the current track"},
                {"ALL_TRACKS", "Repeating all tracks"}, {"OFF", "Repeat is off"}};
        for (String[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], prefs.getString("REPEAT_MODE", null));
            assertEquals(step[0], service.getRepeatMode().name());
        }
        optionsItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        // onCreateOptionsMenu fills the empty menu; onPrepareOptionsMenu can then set the checks
        // from the service's mode.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        // The service follows it: the track that ends plays again.
        tapRow(2);
        // Buzz lasts 1000 ms, so this reaches its end; under ONE_TRACK the same track starts again
        // instead of the service stopping.
        playFor(1000);
        assertTrue(service.isPlaying());
        assertEquals("buzz.wav", service.getCurrentItem().uri);
    }

    @Test
    public void optionsMenuStopStopsAndGotoCurrentTrackShowsItsToast() {
        tapRow(0);
        optionsItem(R.id.stop);
        assertTrue(service.isStopped());
        // The stop has left no current track, so going to it only shows the toast.
        optionsItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndResetsTheCurrentRow() {
        // Each call passes a group and the row as item id; the assert after each records what that
        // pair did to the service.
        contextItem(0x0e, 1);
        assertEquals("chime.wav", service.getCurrentItem().uri);
        contextItem(0x10, 0);   // not the current row: nothing
        assertTrue(service.isPlaying());
        contextItem(0x10, 1);
        assertTrue(service.isPaused());
        contextItem(0x11, 1);
        assertTrue(service.isStopped());
        contextItem(0x0f, 2);
        assertTrue(service.isPlaying());
        contextItem(0x12, 2);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        tapRow(0);
        // userLeaving and pause each stop playback by themselves; the row is tapped again between
        // them so the second check starts from playing.
        controller.userLeaving();
        host.run();
        assertTrue(service.isStopped());
        tapRow(0);
        controller.pause();
        host.run();
        assertTrue(service.isStopped());
        // At another rotation onPause lets it play; onDestroy stops it.
        controller.resume();
        tapRow(0);
        // The display is rotated before pause, so this onPause runs under a rotation other than
        // the one the screen started at.
        shadowOf(display()).setRotation(Surface.ROTATION_90);
        controller.pause();
        host.run();
        assertTrue(service.isPlaying());
        // stop and then destroy run in order, as the system would run them.
        controller.stop().destroy();
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void aConfigurationChangeKeepsPlaying() {
        tapRow(1);
        shadowOf(display()).setRotation(Surface.ROTATION_90);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        host.run();
        // configurationChange recreates the activity, so the new instance is fetched before list()
        // reads its rows.
        activity = controller.get();
        assertTrue(service.isPlaying());
        assertTrue(rowIsCurrent(1));
    }

    @Test
    public void playForAListNotHeldLoadsItAndPlaysOnceHandedOver() {
        AudioService audio = host.service(AudioService.class);
        // The PLAYLIST_LOAD_INTENT extra carries this load intent wrapped in a PendingIntent, so
        // the service can start the load itself.
        Intent load = Audio75009_PlaylistManager.createLoadIntent(app, "Audio75009_playlist.json");
        Intent play = new Intent(audio.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.garvevik.bluejay.extra.TRACK_INDEX", 2);
        play.putExtra("com.garvevik.bluejay.extra.PLAYLIST_ID", "Audio75009/playlist_0");
        play.putExtra("com.garvevik.bluejay.extra.TITLE", "Buzz");
        play.putExtra("com.garvevik.bluejay.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        audio.onStartCommand(play, 0, 1);
        // The service does not hold the list named in PLAYLIST_ID, so it starts the load service
        // and stays stopped, showing the title from the intent meanwhile.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(audio.isStopped());
        assertEquals("Buzz", audio.getNowPlayingText());
        // A loaded list whose id does not match is passed over; only the second call, with the
        // awaited id, is taken and starts track 2, buzz, once the looper runs.
        AudioService.onPlaylistLoaded(tracks("another"));
        AudioService.onPlaylistLoaded(tracks("Audio75009/playlist_0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isPlaying());
        assertEquals("buzz.wav", audio.getCurrentItem().uri);
        assertEquals("Audio75009/playlist_0", audio.getPlaylist().id);
    }

    @Test
    public void aUrlTrackNotCachedStreamsFromTheWebAndAFailureReachesTheScreen() throws IOException {
        try (WebServer web = new WebServer().serve("/a.mp3", "audio/mpeg", new byte[16])) {
            List<DataSource> sources = new ArrayList<>();
            // The provider records every data source handed to a MediaPlayer and gives each one
            // 1000 ms with no preparing delay, so the last entry shows what was actually opened.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                sources.add(source);
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            });
            // Opening /b.mp3 throws this IOException, so its message can be followed up to the
            // screen.
            ShadowMediaPlayer.addException(DataSource.toDataSource(web.url("/b.mp3")), new IOException("refused"));
            // The screen's list, as a reload that brought web tracks.
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.id = "Audio75009/playlist_0";
            builder.setTracks(new String[]{web.url("/a.mp3"), web.url("/b.mp3")}, new String[]{"A", "B"},
                    new String[]{"", ""}, new String[]{"url", "url"});
            service.setPlaylist(builder.build());
            send(service, service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            assertTrue(service.isStreaming());
            // The player was given the web URL itself, so the track streams and is not read from a
            // local copy.
            assertEquals(DataSource.toDataSource(web.url("/a.mp3")), sources.get(sources.size() - 1));
            send(service, service.getPlayAction(), 1);
            assertTrue(service.isStopped());
            // The screen shows the failing track's title and the exception message joined by a
            // colon and a space.
            assertEquals("B: refused", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        }
    }

    @Test
    public void pauseThenPlayResumesTheSameTrackWhereItWas() {
        AudioService audio = playing(Playlist.RepeatMode.OFF, 1);
        playFor(300);
        // The pause action ignores the index, so -1 is sent.
        send(audio, audio.getPauseAction(), -1);
        int position = audio.getPosition();
        playFor(500);
        // While paused, 500 ms more on the clock leaves the position where it was.
        assertEquals(position, audio.getPosition());
        send(audio, audio.getPlayAction(), 1);
        assertTrue(audio.isPlaying());
        assertEquals("chime.wav", audio.getCurrentItem().uri);
        // On from where it was paused (the looper's idle moves the clock a frame or two).
        assertTrue(audio.getPosition() >= position && audio.getPosition() < position + 100);
    }

    @Test
    public void aTrackThatEndsAdvancesByTheRepeatMode() {
        AudioService audio = playing(Playlist.RepeatMode.OFF, 1);
        playFor(1000);
        // Under OFF, the end of chime (index 1) moves on to buzz, the next index.
        assertEquals("buzz.wav", audio.getCurrentItem().uri);
        playFor(1000);
        // Buzz is the last track, so under OFF its end stops playback rather than wrapping.
        assertTrue(audio.isStopped());
        audio = playing(Playlist.RepeatMode.ONE_TRACK, 2);
        playFor(1000);
        assertTrue(audio.isPlaying());
        // ONE_TRACK keeps index 2 and plays it again.
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        audio = playing(Playlist.RepeatMode.ALL_TRACKS, 2);
        playFor(1000);
        assertTrue(audio.isPlaying());
        // ALL_TRACKS wraps from the last index, 2, back to index 0, bell.
        assertEquals("bell.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void eachServiceHasItsOwnActionNames() {
        AudioService audio = host.service(AudioService.class);
        // Action names carry the service's own prefix, so an intent meant for one service never
        // matches the other.
        assertEquals("com.garvevik.bluejay.audio.action.PLAY", audio.getPlayAction());
        assertEquals("com.garvevik.bluejay.audio.action.PAUSE", audio.getPauseAction());
        assertEquals("com.garvevik.bluejay.audio.action.STOP", audio.getStopAction());
        assertEquals("com.garvevik.bluejay.soundboard.action.PLAY", service.getPlayAction());
        assertEquals("com.garvevik.bluejay.soundboard.action.PAUSE", service.getPauseAction());
        assertEquals("com.garvevik.bluejay.soundboard.action.STOP", service.getStopAction());
    }

    @Test
    public void nowPlayingTextWithoutATrackSaysSo() {
        AudioService audio = host.service(AudioService.class);
        // An AudioService given no playlist has no current track, and its now-playing text falls
        // back to the fixed phrase.
        assertFalse(audio.hasCurrentTrack());
        assertEquals("No track", audio.getNowPlayingText());
    }
}
