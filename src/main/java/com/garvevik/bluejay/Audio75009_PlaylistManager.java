package com.garvevik.bluejay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio75009_PlaylistManager extends IntentService {

    /**
     * Status is kept in shared preferences under this file name so readStatus() can report it
     * without a reference to the running service.
     */
    private static final String PREFS =         "com.garvevik.bluejay.Audio75009.PlaylistManager";
    private static final String PREFS_STATUS =  "STATUS";    // value: enum PlaylistStatus

    // Requests to manager
    public static final String ACTION_LOAD = "com.garvevik.bluejay.Audio75009.PlaylistManager.action.LOAD";
    /**
     * Every action, broadcast and extra name is prefixed with the package path so it cannot clash
     * with other apps' strings.
     */
    public static final String ACTION_EXPAND = "com.garvevik.bluejay.Audio75009." +
            "PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.garvevik.bluejay.Audio75009." +
            "PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.garvevik.bluejay.Audio75009." +
            "PlaylistManager.action.CANCEL";

    // Responses from manager
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garvevik.bluejay." +
            "Audio75009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvevik.bluejay." +
            "Audio75009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvevik.bluejay." +
            "Audio75009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garvevik.bluejay." +
            "Audio75009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.garvevik.bluejay." +
            "Audio75009.PlaylistManager.broadcast.ERROR";

    // Requests to manager
    public static final String EXTRA_FILENAME = "com.garvevik.bluejay." +
            "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.garvevik.bluejay." +
            "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvevik.bluejay." +
            "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvevik.bluejay." +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvevik.bluejay." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvevik.bluejay." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvevik.bluejay." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Responses from manager
    public static final String EXTRA_STATUS = "com.garvevik.bluejay." +
            "PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.garvevik.bluejay." +
            "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These fields are written on the worker thread and read on the main thread by
     * onStartCommand() and onDestroy(), hence volatile.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // The static function readStatus(ContextWrapper) reads the persisted copy of this status from
    // shared preferences instead of reading this variable.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service, which is destroyed whenever its queue empties;
     * later EXPAND and SAVE requests work on it.
     */
    private static Playlist currentPlaylist;

    public Audio75009_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio75009_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio75009_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so a playlist loaded through this intent is
        // never reported as STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // Load a playlist if
    // - the persisted playlist exists
    // - it is not "too old"

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // The time is taken before loading so that the time spent reading the file is not
                // counted toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled store returns null and leaves the status unchanged; a FAILED one
                // returns null with ERROR_LOADING.
                if (!playlistStore.isCancelled() &&
                        (playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED)
                        ) {

                    // Has this playlist expired?
                    long playlistAgeMillis = nowMillisecs - playlistStore.timestampMillis;
                    // A negative age means the stored timestamp is later than the clock, so it is
                    // treated as stale too. For example, with a max age of 86,400,000 (one day),
                    // an age of 90,000,000 is STALE and an age of -5 is STALE.
                    if (maxAgeMillisecs > 0 &&
                            (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This must stay ahead of the IOException catch because FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    // If known statuses is not set in shared preferences, return UNKNOWN.
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // Only names written by storeStatus() are expected here; valueOf() throws
            // IllegalArgumentException for any string that is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // For example, this returns "com.garvevik.bluejay.Audio75009.PlaylistManager." with the
        // trailing dot.
        return PREFS + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio75009_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && ! "".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                // Have the playlist store write itself to the file.
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An IOException during the write also ends here, after the stack trace is printed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return Audio75009_PlaylistManager.currentPlaylist;
    }

    // Updates the status and persists it to shared preferences.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus() call made right after
                // setStatus() returns sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcast error, along with the current status.
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the current status, so callers must call setStatus() before calling this
        // method.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper cw) {
        // EXPANDING counts as both loading and saving below, because an expansion replaces the
        // current playlist and may be followed by a save.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is under way, whose LOADED or EXPANDED broadcast will
     * hand its playlist over.
     */
    static boolean hasPlaylist(ContextWrapper cw) {
        return isLoading(cw);
    }

    // Loading, expanding or saving.
    static boolean isBusy(ContextWrapper cw) {
        return isLoading(cw) || isSaving(cw);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to reach its end.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistStore != null &&
                (this.playlistStore.state == Playlist.PlaylistStore.StoreState.NEW ||
                        this.playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            // Only a store that is still NEW or RUNNING is marked; finished or failed stores are
            // left as they are.
            this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.playlistExpander != null &&
                (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.NEW ||
                        this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is absent, the default max age is 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, which is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000L * 60 * 60 * 24);  // milliseconds * seconds/minute * minutes/hour * hours/day
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the playlist was cancelled, ignore whatever response we received.
                    if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {

                        // Set status *before* broadcasting error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so that receivers
                            // calling getCurrentPlaylist() get this one.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once so that a concurrent setCurrentPlaylist() cannot
                // change the source partway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;

                // All four resource IDs must be supplied; 0 is never a valid resource ID, and
                // getStringArray() throws for it.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, in which case savePlaylist() reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If the playlist was cancelled, ignore whatever response we received.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.name);
                        if (this.playlistExpander != null) {

                            // Get a collection of resource integers (resource identifiers) that resolve
                            // into a collection of strings (otherwise known as...an array).
                            final String[] fileArray =
                                    resources.getStringArray(filesResId);
                            final String[] titleArray =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptionArray =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypeArray =
                                    resources.getStringArray(trackTypesResId);

                            // The expander copies the source's metadata so the expanded playlist
                            // keeps its title, description, author and artwork.
                            playlistExpander.title = sourcePlaylist.title;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.artwork = sourcePlaylist.artwork;

                            expandedPlaylist = playlistExpander
                                    .expand(fileArray, titleArray, descriptionArray, trackTypeArray)
                                    .build();
                        }
                    }
                }

                // If the playlist was cancelled, ignore whatever response we received.
                if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {

                    // Set status *before* broadcasting error.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {    // Expansion complete.

                    // Set status *before* broadcasting playlist expanded.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast goes
                        // out.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Expanding done, now see if we have to do something with the expanded playlist.
                    if (saveAfterExpanding) {
                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {    // Playlist expansion failed.

                    // Set status *before* broadcasting playlist not expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // No current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

            } else if (ACTION_SAVE.equals(action)) {

                // The status is set here so that readers see SAVING even if savePlaylist() then
                // rejects its arguments.
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist is current when this request reaches the queue, not the
                // one current when the request was sent.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If this is a request from a client to cancel the current task...
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Flip the flag to tell the worker thread to stop.
            this.cancelled = true;

            // Tell the running tasks to halt on their own, so they might shut themselves down gracefully.
            if (this.playlistStore != null)
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();

            // Stop the service.
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
