/*
 * A started and bound Service. onStartCommand maps each action to play, pause, stop or a move
 * through the playlist. play builds a fresh MediaPlayer for each track, takes the data from the
 * assets, the audio cache or the web, and prepares it asynchronously; the player's callbacks then
 * advance, stop or report errors. Every state change goes out as STATE_CHANGED plus
 * POSITION_CHANGED through LocalBroadcastManager. A PLAY for a playlist the service lacks waits in
 * the pending fields and the static waitingService until the playlist manager calls back.
 */
package com.garvevik.bluejay;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients send PLAY, PAUSE, STOP, REWIND and
 * SKIP with startService and hear back through local broadcasts.
 */
public class AudioService extends Service {

    /**
     * STOPPED always goes with no player, because releasePlayer sets it. PREPARING lasts from
     * prepareAsync until onPrepared.
     */
    private enum PlayerState {STOPPED, PREPARING, PLAYING, PAUSED}

    /**
     * Set to 1 by a client each time it hands over its playlist or takes control; 0 until then.
     */
    public int state;
    private Playlist playlist;
    /**
     * getRepeatMode reports this only while there is no playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.STOPPED;
    // The track given to the player last. It stays after a stop, so a share still names it.
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Taken from the last PLAY that carried it, and sent in every state broadcast. A PLAY without
     * the extra keeps the previous value.
     */
    private int playerType;

    // A PLAY for a playlist this service does not hold waits here until onPlaylistLoaded (or
    // onPlaylistExpanded) hands that playlist over. A client taking control (setAutoStart(false))
    // drops the wait.
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;
    /**
     * volatile because the main thread writes it and the playlist manager's worker thread reads
     * it.
     */
    private static volatile AudioService waitingService;

    /**
     * Every action name is built on this prefix, so overriding it renames all five.
     */
    protected String getActionPrefix() {
        return "com.garvevik.bluejay.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getRewindAction() {
        return getActionPrefix() + "REWIND";
    }

    public String getSkipAction() {
        return getActionPrefix() + "SKIP";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The player keeps its track: a client hands over a reloaded copy of the same list while it
     * plays.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The playlist's own mode is what next() follows when a track ends, so it is set there too.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once there is a playlist, its own mode is what counts.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The position in the current track in ms; -1 with no player, 0 while it is still preparing.
     */
    public int getPosition() {
        if (player == null) {
            return -1;
        }
        // The MediaPlayer does not accept getCurrentPosition while it is preparing.
        return playerState == PlayerState.PREPARING ? 0 : player.getCurrentPosition();
    }

    /**
     * Where the track under way (playing or paused) has got to, so a replaced playlist can resume
     * it; 0 when none is under way.
     */
    public int getResumePosition() {
        return isPlaying() || isPaused() ? getPosition() : 0;
    }

    /**
     * True from the moment a track is asked for, while it is still preparing too.
     */
    public boolean isPlaying() {
        return playerState == PlayerState.PLAYING || playerState == PlayerState.PREPARING;
    }

    public boolean isPaused() {
        return playerState == PlayerState.PAUSED;
    }

    public boolean isStopped() {
        return playerState == PlayerState.STOPPED;
    }

    /**
     * True while the current track comes from the web rather than the assets or the audio cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title. While a PLAY waits for its playlist, the title it came with.
     */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // Shown only while autoStart is set. Once a client takes control with setAutoStart(false),
        // the title stays stored but is no longer shown.
        if (autoStart && pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    /**
     * Lets the player go without telling anyone; stop() is the same with a STATE_CHANGED.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem is not cleared here, so the last track is still named after a stop.
        playerState = PlayerState.STOPPED;
        streaming = false;
    }

    /**
     * Called by the playlist manager, on its worker thread, once it has loaded a playlist. A PLAY
     * waiting for that list is played on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, because another thread may clear the field before the posted
        // runnable runs.
        final AudioService service = waitingService;
        if (service == null || playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, where onStartCommand also changes the pending
                // fields. A newer PLAY that replaced the wait wins, and a load for an older id is
                // ignored.
                if (service.autoStart && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    waitingService = null;
                    service.autoStart = false;
                    service.pendingPlaylistId = null;
                    service.pendingTitle = null;
                    // Set before play, so play reads the loaded list.
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist manager, on its worker thread, with the list it has just expanded
     * and before it publishes the expanded copy (getCurrentPlaylist). A PLAY waiting for that
     * list is played from the expanded copy on the main thread, once it is published.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        if (waitingService == null || playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Playlist expanded = Audio75009_PlaylistManager.getCurrentPlaylist();
                // The loop ends only when getCurrentPlaylist returns a different object. That
                // object goes to onPlaylistLoaded, which still checks its id.
                if (expanded == playlist) {
                    // Not published yet: asked again after what the main thread has queued.
                    new Handler(Looper.getMainLooper()).post(this);
                } else {
                    onPlaylistLoaded(expanded);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored. START_NOT_STICKY is returned everywhere, so the
        // system does not restart the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (action.equals(getPlayAction())) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra("com.garvevik.bluejay.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.garvevik.bluejay.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.garvevik.bluejay.extra.PLAYLIST_ID");
            // A PLAY with no playlist id, or with the id of the list already held, plays at once
            // from the current list. An index of -1 means no track index was given.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Download-then-play: the list has to be loaded first. The load intent makes the
                // manager load it, and onPlaylistLoaded brings it back here.
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra("com.garvevik.bluejay.extra.TITLE");
                // A second PLAY that must also wait overwrites the first's pending fields, so only
                // the latest request is played.
                waitingService = this;
                PendingIntent loadIntent = intent.getParcelableExtra(
                        "com.garvevik.bluejay.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The error is reported, but the wait stays in place.
                        broadcastError(e.toString());
                    }
                }
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getRewindAction())) {
            if (playlist != null) {
                move(playlist.previous());
            }
        } else if (action.equals(getSkipAction())) {
            if (playlist != null) {
                // A skip passes MANUAL, where a track's end passes AUTOMATIC.
                move(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // Anything else, such as the soundboard's START, only starts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared so a late onPlaylistLoaded does not drive a destroyed service.
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    /**
     * Plays track index of the playlist, or resumes it when it is the paused track. An asset is
     * opened from the assets (under the playlist folder when one is set, e.g. "sounds/bell.wav"),
     * a url item from its file in the audio cache when it is there, anything else from the web.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The current index is set even when the call only resumes.
        playlist.setCurrentIndex(index);
        // Resumes only when the same track, by uri and type, is paused with a live player. A
        // stopped track starts again from a new player.
        if (player != null && isPaused() && AudioItem.areSame(item, currentItem)) {
            player.start();
            setPlayerState(PlayerState.PLAYING);
            return;
        }
        // Keeps one MediaPlayer at a time. It also resets streaming, which is set again below for
        // a web source.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setPlayerState(PlayerState.PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // ONE_TRACK gives the same index again, ALL_TRACKS wraps, OFF ends with -1.
                int next = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
                if (next != -1) {
                    play(next);
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Example: "Bell: MediaPlayer error 1, -1004" (MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO).
                releasePlayer();
                // currentItem is the item this player was made for, because a new play releases
                // the old player first.
                broadcastError(currentItem.title + ": MediaPlayer error " + what + ", " + extra);
                setPlayerState(PlayerState.STOPPED);
                // true tells the MediaPlayer the error was handled, so it does not also call
                // onCompletion.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String fileUri = item.uri;
                // A null or empty folder means the root of the assets.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    fileUri = playlist.folder + "/" + fileUri;
                }
                AssetFileDescriptor fd = getAssets().openFd(fileUri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                fd.close();
            } else {
                String path = getCachedPath(item.uri);
                if (path != null) {
                    // A cached file is local, so streaming stays false.
                    player.setDataSource(path);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Returns at once. Playback starts later in onPrepared, which is why the state below
            // is PREPARING.
            player.prepareAsync();
        } catch (IOException e) {
            releasePlayer();
            broadcastError(item.title + ": " + e.getMessage());
            setPlayerState(PlayerState.STOPPED);
            return;
        }
        // Reached only when setup succeeded. A failure above returned with only ERROR,
        // STATE_CHANGED and POSITION_CHANGED.
        broadcast("com.garvevik.bluejay.broadcast.TRACK_CHANGED");
        broadcast("com.garvevik.bluejay.broadcast.NOW_PLAYING_TEXT_CHANGED");
        // onPrepared arrives through the looper of the thread that created the player, after this
        // method returns, so PREPARING is announced before PLAYING.
        setPlayerState(PlayerState.PREPARING);
    }

    /**
     * The cached file of a url, or null when the audio cache does not hold it.
     */
    private String getCachedPath(String uri) {
        // Only the map under this file name is checked. A url counts only when its entry is pinned
        // and its file still exists; a file deleted outside the map makes the track stream from
        // the web.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getItemPath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // A PAUSE while preparing is ignored, and the track starts once it is prepared.
        if (playerState == PlayerState.PLAYING) {
            player.pause();
            setPlayerState(PlayerState.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        // The broadcasts go out even when the service was already stopped.
        setPlayerState(PlayerState.STOPPED);
    }

    /**
     * After prev or next: a stopped service only shows the new current row, otherwise the track
     * is played. index is -1 when the list did not move.
     */
    private void move(int index) {
        if (index == -1) {
            return;
        }
        // The playlist has already moved. STATE_CHANGED lets the lists redraw their current row
        // without starting playback.
        if (isStopped()) {
            broadcast("com.garvevik.bluejay.broadcast.STATE_CHANGED");
        } else {
            play(index);
        }
    }

    /**
     * STATE_CHANGED carries the state's name, e.g. "PLAYING"; POSITION_CHANGED goes with it,
     * since the position jumps when a track starts, stops or resumes.
     */
    private void setPlayerState(PlayerState newState) {
        playerState = newState;
        broadcast("com.garvevik.bluejay.broadcast.STATE_CHANGED");
        Intent intent = new Intent("com.garvevik.bluejay.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The -1 that getPosition gives with no player is sent as 0, so after a stop the position
        // is 0.
        intent.putExtra("com.garvevik.bluejay.extra.SEEK_POSITION", Math.max(getPosition(), 0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bluejay.extra.STATE", playerState.name());
        intent.putExtra("com.garvevik.bluejay.extra.PLAYER_TYPE", playerType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.garvevik.bluejay.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bluejay.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
