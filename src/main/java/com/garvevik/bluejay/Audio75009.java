package com.garvevik.bluejay;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio75009 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean debugFlag = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while needRefreshAction keeps the refresh item in the options menu; while it is
     * null, showRefreshProgress records the request in progressVisible instead of expanding the
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and carried across recreation in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reported so; the playlist is then loaded from or expanded
     * into a JSON file, saved in onStop and reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Cached lookup of the track_title view used by setStatusText; playTrack and onStop reset it
     * to null so the next call finds the view again.
     */
    private TextView titleView;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync does not
     * outlive the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Vertical scroll offset of the track-info dialog's scroll view; saved in onSaveInstanceState
     * while the dialog shows and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; showTrackInfoDialog fills them, the instance state
     * bundle keeps them across recreation, and each empty one hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated track-info layout, set in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Uri of the last live stream whose info request returned null or the empty info; isNewBadHtml
     * compares against it so that stream is not queried again. It is written from the metadata
     * callback and saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfoDialog until the dialog's OK button or a cancel; onPrepareDialog
     * fills the dialog only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while the loading dialog shows; onPrepareDialog reads it
     * to start the fetch, and it is saved as a parcelable under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the loading dialog is cancelled or the activity is
     * destroyed, and cleared when the result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Local broadcast manager through which all three receivers are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only while registered, which lets onStart skip one already
     * registered and onStop unregister only what was registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBound is set by the connection callback; serviceStarted is set as soon as a bind is
     * requested, so a second onStart before the connection arrives does not bind again. onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. On a configuration
     * change the platform calls onPause, then the retain hook, then onDestroy, so onDestroy sees
     * true and leaves playback running; on a real exit it stays false and playback is stopped.
     */
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences in every onStart; it starts as STREAM.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a report of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Created on first use by setRepeatMode and then reused, so a quick series of repeat changes
     * updates one toast's text instead of making a new toast each time.
     */
    private Toast toast = null;

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist and the
     * "REPEAT_MODE" entry in the preferences file that readSavedRepeatMode reads. Because
     * getRepeatMode prefers the saved value, the stored name is what the menu and the repeat
     * button see next. A null or empty msg shows no toast, which is how the options menu path
     * stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // commit writes synchronously, so the new mode is stored before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.garvevik.bluejay.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }

    }

    /**
     * Builds and shows a two-button alert. Both buttons go to the same click listener, which tells
     * them apart by its which argument; the cancel listener covers a dismissal such as a back
     * press, where no button is clicked.
     */
    private void showPermissionDialog(
            String permMsg, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(permMsg).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. Example: with
     * lastBadHtml "s1", a uri "s1" gives false and the info dialog opens with empty stream info
     * without starting ShoutcastInfoTask, while "s2" gives true and a fetch starts.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Request code for the system write-settings screen; kept apart from the permission codes 1 to
     * 3 so onActivityResult can recognise it.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Sound action (one of the request codes 1 to 3) and track index waiting on a permission round
     * trip; -1 in both means nothing is pending. They are cleared on every outcome except a grant
     * that leads on to the next step.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Remembers the pending sound action, then asks the user to open the system write-settings
     * screen. Only the positive button keeps the pending values: it launches
     * ACTION_MANAGE_WRITE_SETTINGS for this package with startActivityForResult, and
     * onActivityResult picks the request up again. The negative button and a cancel both clear the
     * pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        String permMsg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean retval = false;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvevik.bluejay"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        retval = true;
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        break;
                    }
                }//switch
                if (retval == false) {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            }//onClick
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showPermissionDialog(permMsg, clickListener, cancelListener);

    }

    /**
     * Playlist shown in the list and handed to the audio service. It is replaced when the playlist
     * manager reports a load or an expansion and, on connection, by the service's own instance
     * when that instance matches.
     */
    private Playlist playlist;
    private int pendingFlags = -536870913;
    private int pendingRotationFlags = -536870913;
    /**
     * Obtained from the binder in onServiceConnected; it stays null until then and is set back to
     * null in onDestroy, so every user checks it first.
     */
    private AudioService audioService;
    /**
     * Connection to the audio service; the activity binds it in onStart, and in playTrack when not
     * yet bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the serviceRef held by the binder.
            ServiceBinder realBinder = (ServiceBinder) binder;
            audioService = (AudioService) realBinder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // a null or empty service playlist has not been set yet
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's object so both share one current index and the adapter redraws
                    // from it; a service holding a different non-empty list is left alone and
                    // keeps its own.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.state = 1;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list yet, so it receives this one, with autostart
                    // turned off.
                    audioService.setPlaylist(playlist);
                    audioService.state = 1;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the "AutoPlayTrack" intent extra wins over autoPlayFirst;
                // both are cleared after use so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }//onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheApi pendingInfoLoader;
    /**
     * Connection to the cache service, bound in onStart whenever cacheBound is false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder realBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) realBinder.serviceRef.get();
            cacheBound = true;
            // Makes "audio_cache.dat" the service's current file. If another named file is loaded,
            // its cache is stored through putCache and saved before switching; if a cache exists
            // under no name, the switch passes true; with no cache at all it passes false.
            AudioCacheService service = cacheService;
            String primary = "audio_cache.dat";
            if (primary.length() > 0) {
                if (service.cache != null) {
                    if (!primary.equals(service.currentFileName)) {
                        if (service.currentFileName != null && service.currentFileName.length() > 0) {
                            AudioCacheService.putCache(service.currentFileName, service.cache);
                            service.saveFile(service.currentFileName);
                            service.switchToFile(primary, false);
                        } else {
                            service.switchToFile(primary, true);
                        }
                    }
                } else {
                    service.switchToFile(primary, false);
                }
            }
            service = cacheService;
            String secondary = "Audio75009_cache.dat";

            // merge the activity's own cache file into the primary one, then delete it
            if (secondary.length() > 0
                    && !AudioCacheService.isMarkedNotFound(service, secondary)
                    && !secondary.equals(service.currentFileName)) {
                // The merge runs in AudioCacheLoader, started from the service's context, and is
                // skipped when the file was already marked not found or is itself the current
                // file.
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.bluejay.extra.FILENAME", secondary);
                intent.putExtra("com.garvevik.bluejay.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // activity is assigned before execute because doInBackground reads the playlist and
            // both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio75009.this;
            cacheSyncTask.execute();
        }//onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingInfoLoader = null;
        }
    };

    /**
     * Alternates the time label's visibility: each run applies the current blinkVisible value and
     * then flips it, so two runs give one visible and one invisible phase.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfoDialog and the
     * metadata error paths post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position into the seek bar and time label, reposting itself every 1000 ms
     * on the seek bar only while the service is playing, so the loop ends by itself once playback
     * stops. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio75009.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        TextView currentTimeView = Audio75009.this.currentTimeView;
                        // The time label is looked up on first use and cached in the field for
                        // later runs.
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                            Audio75009.this.currentTimeView = currentTimeView;
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        TextView currentTimeView = Audio75009.this.currentTimeView;
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                            Audio75009.this.currentTimeView = currentTimeView;
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Last status or error text; setStatusText shows it in the track_title view, and it is saved
     * and restored so the text survives recreation.
     */
    private String statusText;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 until then
     * or when absent. The share actions pass it to NavigationHelper.getActivityTitle for a
     * fallback text.
     */
    int activityIndex = -1;

    /**
     * Display rotation at creation; onPause compares it with the current rotation.
     */
    private int initialRotation = -1;

    /**
     * Runs a sound action once WRITE_EXTERNAL_STORAGE is granted. If it is missing, either a
     * rationale dialog comes first or the permission is requested at once; the request code is the
     * sound type (1, 2 or 3), so onRequestPermissionsResult can map the answer back to setAsSound
     * with pendingRequestIndex. Example: a ringtone request for track 4 stores type 1 and index 4,
     * requests with code 1, and a grant calls setAsSound(4, TYPE_RINGTONE). When already granted,
     * the action runs now and the pending values are cleared.
     */
    private void runWithStoragePermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String permMsg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The listener runs later, so it reads the request type from the
                                // field rather than from the method argument.
                                int requestCode = pendingRequestType;
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio75009.this, permissions, requestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        }//switch
                    }//onClick
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showPermissionDialog(permMsg, clickListener, cancelListener);
                // Returning here keeps the pending values for the dialog's positive button and for
                // onRequestPermissionsResult.
                return;
            } else {
                int requestCode = type;
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            }
        }//if
        // Permission already held: dispatch straight to setAsSound; a type outside 1 to 3 does
        // nothing.
        switch (type) {
            case REQUEST_RINGTONE_PERMISSION_REQUEST_CODE:
                setAsSound(index, TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_PERMISSION_REQUEST_CODE:
                setAsSound(index, TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_PERMISSION_REQUEST_CODE:
                setAsSound(index, TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;

    }//runWithStoragePermission(int type, int index)

    /**
     * Counts the device as phone-capable unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing manager also gives true. The result hides the ringtone menu entry and blocks setting
     * a ringtone on devices without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }//hasTelephony()

    /**
     * Only MEDIA_MOUNTED counts here, so read-only storage blocks setting a sound, while
     * CacheSyncTask also accepts MEDIA_MOUNTED_READ_ONLY.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }//isExternalStorageMounted()

    /**
     * These codes serve three roles: pendingRequestType values, requestPermissions request codes
     * and the cases onRequestPermissionsResult switches on.
     */
    private static final int REQUEST_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int REQUEST_ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Which context menu entries exist; onCreateTrackContextMenu adds only enabled ones and
     * onContextItemSelected checks the flag again before acting. Ringtone, notification and alarm
     * start enabled and share disabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Checks, in order, that storage is mounted, a playlist is present, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony; the first
     * failure shows a long toast and returns. Otherwise the item, the playlist folder and the type
     * go to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            String noneMounted = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, noneMounted, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String streamMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, streamMsg, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony()) {
            if (type == TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garvevik.bluejay.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.garvevik.bluejay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.garvevik.bluejay.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }//setAsSound()

    /**
     * The sound types are RingtoneManager's own constants, so they go to SetRingtoneService
     * unchanged and serve as the switch labels in getSoundTypeName.
     */
    private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Maps a sound type to its display name for error toasts; any value other than the three types
     * throws IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }//getSoundTypeName(int type)

    /**
     * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }//getEventName()

    /**
     * Title from the activity's string resource; onCreate sets the same resource as the toolbar
     * title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio75009_activity_title);
    }//getActivityTitleForAnalytics()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }//getActivityTypeForAnalytics()

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }//getHandleCustomWindowColor()

    /**
     * Reads the same class-name array that onCreate searches to compute activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }//getParentClassNamesArray()

    @Override
    protected boolean isDetailActivity() {
        return false;
    }//isDetailActivity()

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }//isParentReachable()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }//isToolbarEnabled()

    /**
     * Handles only the write-settings round trip. The grant is checked with canWriteSettings
     * rather than resultCode; a grant with a pending action continues into the storage permission
     * step, and anything else drops the pending values. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        runWithStoragePermission(pendingRequestType, pendingRequestIndex);
                        //NOTE: runWithStoragePermission() will set pending request type & index to -1
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }
        }//switch
        super.onActivityResult(requestCode, resultCode, intent);
    }//onActivityResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }//onBackPressed

    /**
     * A negative position, such as -1, is ignored; otherwise the track is played through
     * playTrack, which also hands the playlist to the service.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }//onTrackSelected()

    /**
     * Dispatches the player buttons by view id. Play, pause and stop go to the service as
     * startService intents carrying its own action strings; previous and next do the same only
     * when the service holds this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the playlist first and starts at its current index, or at 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.state = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.garvevik.bluejay.extra.TRACK_INDEX", index);
                intent.putExtra("com.garvevik.bluejay.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                //we use startService because the service must have the playlist in case the configuration changes
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                //we use start Service because the service must have the playlist in case the configuration changes
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Without the service holding this list, previous and next only move the local
            // selection and redraw the list; nothing plays.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode toggledMode = Playlist.ShuffleMode.SHUFFLE;
                int msgId = R.string.audio_shuffle_is_on;
                String stringValue = getString(msgId);
            } else {
                Playlist.ShuffleMode toggledMode = Playlist.ShuffleMode.SEQUENTIAL;
                int msgId = R.string.audio_shuffle_is_off;
                String stringValue = getString(msgId);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the
            // new mode's message as a toast. Example: with ONE_TRACK saved, a tap stores
            // ALL_TRACKS and shows the repeating_all_songs text.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF: {
                    Playlist.RepeatMode toggledMode = Playlist.RepeatMode.ONE_TRACK;
                    int msgId = R.string.repeating_current_song;
                    String stringValue = getString(msgId);
                    setRepeatMode(toggledMode, stringValue);
                    break;
                }
                case ONE_TRACK: {
                    Playlist.RepeatMode toggledMode = Playlist.RepeatMode.ALL_TRACKS;
                    int msgId = R.string.repeating_all_songs;
                    String stringValue = getString(msgId);
                    setRepeatMode(toggledMode, stringValue);
                    break;
                }
                case ALL_TRACKS: {
                    Playlist.RepeatMode toggledMode = Playlist.RepeatMode.OFF;
                    int msgId = R.string.repeat_is_off;
                    String stringValue = getString(msgId);
                    setRepeatMode(toggledMode, stringValue);
                    break;
                }
                default:
                    break;
            }
        }
    }//onClick()

    /**
     * Adds one entry per enabled action. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes. With no playlist or an invalid index nothing is added, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        // A slot with no item gets the generic context menu title as header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            int ringtoneGroup = 0x00000001;
            menu.add(ringtoneGroup, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            int notificationGroup = 0x00000002;
            menu.add(notificationGroup, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            int alarmGroup = 0x00000003;
            menu.add(alarmGroup, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            int shareGroup = 0x00000004;
            menu.add(shareGroup, index, Menu.NONE, R.string.audio_context_menu_share);
        }

    }//onCreateTrackContextMenu()

    /**
     * Reads the track index from the item id and the action from the group id. Every known group
     * returns true even when its guards stop it, so only unknown groups and an item id of -1 reach
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        boolean retval = false;
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 need write-settings access first: with it, the storage permission
                // step runs now; without it, the system settings screen is requested and
                // onActivityResult resumes the flow.
                case 0x00000001: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(REQUEST_RINGTONE_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    retval = true;
                    break;
                }

                case 0x00000002: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(REQUEST_NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    retval = true;
                    break;
                }

                case 0x00000003: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(REQUEST_ALARM_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    retval = true;
                    break;
                }

                // Share describes the item with buildListeningText and falls back to the activity
                // title when the text is empty; nothing is started when the playlist or the item
                // is missing.
                case 0x00000004: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String msg = buildListeningText(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            NavigationHelper.getActivityTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    retval = true;
                    break;
                }

                case 0x0000000b:
                {
                    // download, then play once the download has finished
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // RequestCodes.next. PendingIntent matching ignores extras, so
                                    // with a fixed code a later track's play intent would map to
                                    // the earlier PendingIntent and keep that track's index and
                                    // title.
                                    int requestCode = RequestCodes.next();
                                    Playlist activePlaylist = playlist;
                                    String trackTitle = item.title;
                                    // These extras travel with the PendingIntent that fires after
                                    // the download: track index, playlist id, the manager prefix,
                                    // an optional title and a PendingIntent that loads the
                                    // playlist JSON file.
                                    Intent playIntent = new Intent("com.garvevik.bluejay.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.garvevik.bluejay.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.garvevik.bluejay.extra.PLAYER_TYPE", 1);
                                    if (activePlaylist != null) {
                                        playIntent.putExtra("com.garvevik.bluejay.extra.PLAYLIST_ID",
                                                activePlaylist.id);
                                    }
                                    playIntent.putExtra("com.garvevik.bluejay.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio75009_PlaylistManager.getPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.garvevik.bluejay.extra.TITLE", trackTitle);
                                    }
                                    Intent loadIntent = Audio75009_PlaylistManager.createLoadIntent(this,
                                            "Audio75009_playlist.json");
                                    playIntent.putExtra("com.garvevik.bluejay.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent afterFinishIntent = PendingIntent.getService(this, requestCode,
                                            playIntent, 0);
                                    if (afterFinishIntent != null) {
                                        // With the cache service bound, the download is queued
                                        // directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                        // and the same PendingIntent starts AudioCacheService.
                                        if (cacheService != null) {
                                            cacheService.download(
                                                    item.uri, false, true, afterFinishIntent);
                                        } else {
                                            Intent intent = new Intent(
                                                            "com.garvevik.bluejay.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                            intent.putExtra("com.garvevik.bluejay.extra.FROM_URI", item.uri);
                                            intent.putExtra("com.garvevik.bluejay.extra.AUTOPLAY", true);
                                            intent.putExtra("com.garvevik.bluejay.extra.AUTOPLAY_INTENT",
                                                    afterFinishIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    retval = true;
                    break;
                }

                case 0x0000000c:
                {
                    // download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    // Same two routes as the download-and-play case, with AUTOPLAY
                                    // false and no PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.downloadDefault(item.uri);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.garvevik.bluejay.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.garvevik.bluejay.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.garvevik.bluejay.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    retval = true;
                    break;
                }

                case 0x0000000d:
                {
                    // cancel a queued or running download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            AudioCacheService service = cacheService;
                            String uri = item.uri;
                            // Only a QUEUED or DOWNLOADING entry is cancelled; the CANCEL intent
                            // goes to FileDownloader with the uri, the current time and the
                            // current cache file name.
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = service.cache.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.garvevik.bluejay.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.garvevik.bluejay.extra.FROM_URI", uri);
                                    intent.putExtra("com.garvevik.bluejay.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.garvevik.bluejay.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFileName);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    retval = true;
                    break;
                }

                case 0x0000000e:
                case 0x0000000f: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;
                }

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; for any other row the entry does nothing.
                case 0x00000010: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentList && playlist.isCurrentIndex(index)) {
                            audioService.state = 1;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    retval = true;
                    break;
                }

                case 0x00000011: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentList && playlist.isCurrentIndex(index)) {
                            audioService.state = 1;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    retval = true;
                    break;
                }

                // For the current track of the playing list, the player is released before the
                // cache entry's size is set to 0; for other rows only the size is set, and only
                // when the cache service is bound. The list is redrawn whenever something changed.
                case 0x00000012: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentList && playlist.isCurrentIndex(index)) {
                            audioService.state = 1;
                            audioService.setAutoStart(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemKey(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    retval = true;
                    break;
                }

                case 0x00000013: {
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts AudioCacheService with the item's uri.
                            if (cacheService != null) {
                                cacheService.delete(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.garvevik.bluejay.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garvevik.bluejay.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    retval = true;
                    break;
                }

                // Track info: the item is parked in pendingTrackItem and the loading dialog is
                // shown; onPrepareDialog then chooses and starts the metadata task.
                case 0x00000006: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                    retval = true;
                    break;
                }
            }//switch
        }
        if (!retval) {
            return super.onContextItemSelected(menuItem);
        } else {
            return true;
        }
    }//onContextItemSelected()

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_LOAD_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Builds the share text: the title followed by whichever of year, artist and album are
     * non-empty, comma separated in parentheses, plus the uri for url items; with no title, the
     * uri alone. Example: title "Song", year "1999", artist "Ann" and an empty album give "Song
     * (1999, Ann)". The result always goes through the listening_to format string, even when the
     * inner text stays empty.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasYear;
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                boolean hasArtist;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (hasYear || hasArtist || hasAlbum) {
                    title += " (";
                    if (hasYear) {
                        title += year;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                        } else if (hasAlbum) {
                            title += album;
                        }
                    }
                    title += ")";
                }
                text = title;
                // Url items also append their uri after a space.
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }//buildListeningText()

    /**
     * Asks the playlist manager to load the JSON file, passing maxAge through as the largest
     * accepted age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter starts expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.garvevik.bluejay.Audio75009.PlaylistManager.action.LOAD", null, this,
            Audio75009_PlaylistManager.class);
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.FILENAME", "Audio75009_playlist.json");
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }//loadPlaylistFromFile()

    /**
     * Rebuilds the playlist from the track resource arrays inside the playlist manager. A playlist
     * built without tracks, carrying the fixed id, kind, modes and class name, is set as the
     * manager's current playlist before the service starts; the array resource ids travel as
     * extras, and SAVE_AFTER_EXPANDING asks for the JSON file to be written afterwards. The
     * refresh progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.bluejay.Audio75009.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio75009_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio75009/playlist_0";
        builder.kind = Playlist.Kind.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio75009_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio75009_track_files);
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio75009_track_titles);
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio75009_track_descriptions);
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio75009_track_types);
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.FILENAME", "Audio75009_playlist.json");
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }//expandPlaylist()

    /**
     * Fills the track-info texts from the item and the optional stream info and opens the info
     * dialog. The finished request is cleared at once; the dialog work is posted to the
     * main-thread handler, so it runs there whichever thread delivers the callback.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed rather than dismissed, so onCreateDialog
                    // builds it afresh the next time it is shown.
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    {
                        // Stream details are used only for a non-null info that is not the very
                        // object returned by ShoutcastInfo.empty(); a non-empty stream title goes
                        // under the item title after two line separators.
                        if (info != null && info != ShoutcastInfo.empty()) {
                            String lineBreak = System.getProperty("line.separator");
                            if (info.getStreamTitle().length() > 0) {
                                trackInfoTitle = item.title + lineBreak + lineBreak + info.getStreamTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // A non-zero status selects the online text and zero the offline text;
                            // listener counts and bitrate follow on separate lines.
                            int stringId = info.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline;
                            trackInfoShoutcast = getString(stringId)
                                    + lineBreak
                                    + getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners)
                                    + lineBreak
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                    + lineBreak
                                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                                    + lineBreak
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are blanked so their sections stay hidden in
                        // onPrepareDialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                    isNewBadHtml(item.uri);
                }
            });
        }
    }//showTrackInfoDialog()

    /**
     * Creates each of the two managed dialogs once; onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                android.support.v7.app.AlertDialog dialog = builder.create();
                retval = dialog;
                break;
            }
            case DIALOG_LOAD_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                retval = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the running fetch and forgets the pending
                // item; with no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                retval = super.onCreateDialog(id);
            }
        }//switch
        return retval;
    }//onCreateDialog(int id)

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the stored texts
     * into the layout; for the loading dialog it starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View divider;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless showingTrackInfo is set.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String text;
                            // A missing or empty title shows the track_has_no_title text instead
                            // of hiding the section.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }
                        // Each optional section is a heading, a divider line and a text view; all
                        // three become VISIBLE when the text is non-empty and GONE otherwise.
                        View headingText = trackInfoView.findViewById(R.id.artist_heading);
                        divider = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        headingText = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        headingText = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        headingText = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable, after
                                // the description text has been laid out.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }//if
                }//if
                break;
            }

            case DIALOG_LOAD_TRACK_INFO: {
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams use ShoutcastInfoTask on the uri, unless the uri is the last
                    // one that gave no info; then the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoCallback streamCallback = new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(final ShoutcastInfo streamInfo) {
                                    // A null or empty result marks the uri so later requests skip
                                    // the fetch.
                                    if (streamInfo == null || streamInfo == ShoutcastInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfoDialog(item, streamInfo);
                                }
                            };
                            trackInfoTask = new ShoutcastInfoTask(streamCallback);
                            trackInfoTask.execute(item.uri);
                            break;
                        }
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                        break;

                    }
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final ShoutcastInfo info) {
                            showTrackInfoDialog(item, info);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor opened under the
                    // playlist folder; other items go to UriMetadataTask with their uri. Example:
                    // folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder
                    // uses the uri as is.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(callback);
                        AssetManager assetManager = getAssets();
                        try {
                            String fileUri = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }
                            AssetFileDescriptor fd = assetManager.openFd(fileUri);
                            trackInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOAD_TRACK_INFO);
                                        Toast.makeText(
                                                Audio75009.this,
                                                getString(
                                                        R.string.message_unable_to_get_metadata,
                                                        item.title),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new UriMetadataTask(callback);
                        trackInfoTask.execute(item.uri);
                    }
                } else {
                    // With no pending item to fetch, the loading dialog is closed with a
                    // message_track_gone toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOAD_TRACK_INFO);
                                Toast.makeText(
                                        Audio75009.this,
                                        R.string.message_track_gone,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            }

        }//switch

    }//onPrepareDialog(int id, Dialog dialog)

    /**
     * Reads "REPEAT_MODE" from the preferences file that setRepeatMode writes, defaulting to OFF's
     * name when absent; valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.garvevik.bluejay.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(value);
        }
        return retval;
    }//readSavedRepeatMode

    /**
     * The saved mode wins; the playlist's mode, then the service's, then OFF are used only when no
     * saved value could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = readSavedRepeatMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    retval = audioService.getRepeatMode();
                } else {
                    retval = Playlist.RepeatMode.OFF;
                }
            }
        }
        return retval;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = Playlist.ShuffleMode.SEQUENTIAL;
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    retval = audioService.getShuffleMode();
                } else {
                    retval = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return retval;
    }

    /**
     * Sets up the list, finds activityIndex, restores dialog and status state, then obtains a
     * playlist: through the manager's JSON file when expandable, directly from resource arrays
     * when not, or from the manager's existing playlist when it already has one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio75009_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // activityIndex is the first entry whose package-qualified name equals this class.
        // Example: an entry "Audio75009" matches the package name plus ".Audio75009"; no match
        // leaves -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress, which also counts as getting
            // track info for the load decision below.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown right away in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Without a manager playlist one is obtained now; when the manager already holds one, only
        // a fresh start recomputes the expandable flags, and progress shows while the manager is
        // busy.
        if (!Audio75009_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day (24 hours) old is accepted. While a track-info
                // dialog is being restored, 0 is passed instead.
                loadPlaylistFromFile(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no manager involved.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio75009/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio75009_track_files),
                        resources.getStringArray(R.array.Audio75009_track_titles),
                        resources.getStringArray(R.array.Audio75009_track_descriptions),
                        resources.getStringArray(R.array.Audio75009_track_types));
                builder.kind = Playlist.Kind.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio75009_PlaylistManager.isBusy(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
        // The starting rotation lets onPause tell a rotation from other pauses.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }//onCreate()

    /**
     * Inflates the options menu and trims it: the share item stays only when showShareAction is
     * set, pinned as an always-visible action, and the refresh item stays only when
     * needRefreshAction is set. A progress request made before the menu existed, recorded in
     * progressVisible, is replayed on the refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }//onCreateOptionsMenu()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, findViewById(R.id
                .contentAdLayout));
    }//onDelayedAdLoad()

    /**
     * Stops playback when the activity really ends; during a configuration change
     * retainingInstance is true and playback continues. Any metadata fetch is cancelled and the
     * service reference dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }//onDestroy()

    /**
     * True whenever the service's playlist isSameAs this activity's playlist, whether or not
     * anything is playing; previous, next and AudioServiceReceiver use it to decide whether
     * service commands and broadcasts apply.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean retval = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                retval = true;
            }
        }
        return retval;
    }//isPlayingCurrentPlaylist()

    /**
     * Track index from the "AutoPlayTrack" intent extra, consumed by onServiceConnected or
     * refreshPlaylistView; -1 when there is none.
     */
    private int autoPlayTrack = -1;

    /**
     * Stores the text for the instance state and shows it in the track_title view, looking the
     * view up once and caching it.
     */
    private void setStatusText(String text) {
        statusText = text;
        TextView titleView = this.titleView;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
            this.titleView = titleView;
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }//setStatusText()

    /**
     * Moves the playlist's current index and, when the adapter has an item at that position and
     * the service is known, hands the playlist to the service and starts its play action at that
     * index. The cached title view is dropped, and a bind is requested if none is active.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.state = 1;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garvevik.bluejay.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }//playTrack()

    /**
     * Re-attaches the service's playlist state to a newly loaded playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. The field-by-field test treats the
        // current playlist and the service's as the same when they are one object or agree on
        // kind, id, title, folder, modes, sort order, source, items and class name.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureDefaults();
                Playlist current = playlist;
                boolean same;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        same = ObjectUtils.equal(servicePlaylist.kind, current.kind)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.title, current.title)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.sortOrder, current.sortOrder)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.source, current.source)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.className, current.className);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }
                // When they differ, the new playlist must still be isSameAs the service's, or the
                // method returns without handing it over. The current index is then carried
                // across: the service's index is kept if its item is the service's current item;
                // otherwise the playing item is searched in the new list, first by equals and then
                // by uri ignoring case.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (playing.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // fall back to matching by uri
                                String uri = playing.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Example: the service plays "b.mp3" from index 4 of its old list; if the new
                    // list holds it at 2, index 2 becomes current. An index of -1 or one out of
                    // range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's resume position is copied to the new playlist.
                newPlaylist.resumePosition = audioService.getResumePosition();
            }
            // Also reached when the service has no playlist, in which case the new one is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.state = 1;
        }
    }//syncWithServicePlaylist()

    /**
     * Returns true when the cached file exists on storage.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Also false without a bound cache service or with a null or empty name; the path comes
        // from getItemPath. CacheSyncTask calls this from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }//isCachedFileAvailable()

    /**
     * The playlist is handed over through the manager's setCurrentPlaylist before the SAVE intent
     * starts, the same hand-off expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.bluejay.Audio75009.PlaylistManager.action.SAVE", null, this,
            Audio75009_PlaylistManager.class);
        intent.putExtra("com.garvevik.bluejay.PlaylistManager.extra.FILENAME", "Audio75009_playlist.json");
        Audio75009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }//savePlaylist()

    /**
     * Below API level M writing system settings needs no runtime grant, so the answer is true;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retval = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = android.provider.Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }//canWriteSettings()

    private boolean progressVisible;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressVisible for onCreateOptionsMenu to replay. progressVisible is also saved across
     * recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }//showRefreshProgress()

    /**
     * Collapses the action view when present and always clears a recorded request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }//hideRefreshProgress()

    private boolean showShareAction = false;

    /**
     * Handles the options menu; an item not handled leaves result false and goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int msgId = -1;
        boolean result = false;
        switch (id) {
            case R.id.share: {
                String msg = "";
                // Share text while the service has a current track: the now-playing text unless it
                // equals the no_track string, plus the uri for url items. Without one, the
                // playlist's current item is described; when all of this is empty, the activity
                // title is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                result = true;
                break;
            }//share

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            }

            // Repeat items take effect only with a playlist; without one, result stays false and
            // super gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item always reports that there is no current track.
                msgId = R.string.no_current_track;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        } else {
            return result;
        }
    }//onOptionsItemSelected()

    /**
     * Checks the repeat submenu entry that matches getRepeatMode before the menu shows; OFF and
     * any other value check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }//onPrepareOptionsMenu()

    /**
     * Only one permission is requested, so only the first grant result is read. A grant runs the
     * pending sound action for pendingRequestIndex; pending values are cleared for every request
     * code, including ones passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }//onRequestPermissionsResult()

    /**
     * For expandable playlists, the manager's saved status decides the refresh on return: EXPANDED
     * expands again, SAVED reloads the file with a one-day maximum age, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio75009_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }//onRestart()

    /**
     * Scrolls to the row index stored under "listIndex" in this activity's private preferences,
     * defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }//restoreListPosition

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible the layout manager returns -1, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }//if
        }//if
    }//saveListPosition()

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, or gives
     * the existing adapter the new playlist, then restores the scroll position. With a service, an
     * autoplay request plays only when the service is stopped or is paused on another list; &&
     * binds tighter than ||, so a service paused on this same list is left alone. autoPlayTrack is
     * consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // autoPlayFirst is honoured only when no explicit track was requested.
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }//refreshPlaylistView()

    /**
     * A playing service is stopped only when the rotation still equals initialRotation. The list
     * position is then saved and retainingInstance reset, which
     * onRetainCustomNonConfigurationInstance sets again before onDestroy during a configuration
     * change.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // stop unless the pause is caused by a rotation
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListPosition();
        retainingInstance = false;
    }//onPause()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }//onRestoreInstanceState()

    @Override
    public void onResume() {
        super.onResume();
    }//onResume()

    /**
     * Marks the activity as being kept across a configuration change before delegating; onDestroy
     * and onUserLeaveHint read the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }//onRetainCustomNonConfigurationInstance()

    /**
     * Writes every value onCreate restores, under the same keys. The info dialog's scroll offset
     * is read from its scroll view only while the dialog is showing; otherwise the key is left out
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }//onSaveInstanceState()

    /**
     * Binds the audio service through SoundboardService with its START action unless a bind is
     * active or already requested, binds the cache service unless bound, and registers each
     * receiver not yet registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.garvevik.bluejay.soundboard.action.START", null, this,
                        SoundboardService.class);
                intent.putExtra("com.garvevik.bluejay.extra.PLAYER_TYPE", 1);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        {
            if (audioServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.garvevik.bluejay.broadcast.STATE_CHANGED");
                filter.addAction("com.garvevik.bluejay.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.garvevik.bluejay.broadcast.POSITION_CHANGED");
                filter.addAction("com.garvevik.bluejay.broadcast.TRACK_CHANGED");
                filter.addAction("com.garvevik.bluejay.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    broadcastManager.registerReceiver(audioServiceReceiver, filter);
                }
            }//if
        }

        {
            if (ringtoneReceiver == null) {
                IntentFilter filter = new IntentFilter("com.garvevik.bluejay.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.garvevik.bluejay.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(ringtoneReceiver, filter);
                }
            }//if
        }

        {
            if (playlistReceiver == null) {
                IntentFilter filter = new IntentFilter(
                        "com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, filter);
                }
            }
        }

    }//onStart()

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views. serviceStarted is
     * reset together with serviceBound so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio75009_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }//onStop()

    @Override
    protected void onToolbarSwatchReady(int color, int lightTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }//onToolbarSwatchReady()

    /**
     * Called when the user leaves by choice, such as pressing Home; playback then stops unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }//onUserLeaveHint()

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }//setContentView()

    /**
     * Receives audio service broadcasts but ignores all of them unless the service holds this
     * activity's playlist. STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and
     * time label, and ERROR shows its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }//if
            if ("com.garvevik.bluejay.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.bluejay.extra.STATE");
                intent.getIntExtra("com.garvevik.bluejay.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }//if
            else if ("com.garvevik.bluejay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.garvevik.bluejay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    TextView currentTimeView = Audio75009.this.currentTimeView;
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                        Audio75009.this.currentTimeView = currentTimeView;
                    }
                    if (currentTimeView != null) {
                        String formattedTime = TimeFormatter.format(seekPosition);
                        currentTimeView.setText(formattedTime);
                    }
                }
            } else if ("com.garvevik.bluejay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.garvevik.bluejay.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.garvevik.bluejay.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.garvevik.bluejay.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }//onReceive()
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // results of setting a ringtone are currently not shown
            String action = intent.getAction();
            if (!"com.garvevik.bluejay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvevik.bluejay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both install the manager's current
     * playlist with the saved repeat and shuffle modes, sync it with the service and redraw the
     * list; only LOADED saves it again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should receive the new list is decided before playlist is
                // replaced, since isSameAs compares against the old list: the service gets it when
                // it has no playlist or holds the one being replaced.
                boolean updateService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio75009_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.state = 1;
                    }
                }
            }//if
            else if ("com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no file could be loaded, the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio75009_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.state = 1;
                    }
                }//if
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if (!"com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.bluejay.Audio75009.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws;
                // only ERROR_EXPANDING hides the progress.
                String text = intent.getStringExtra("com.garvevik.bluejay.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }//onReceive()
    }//PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cache changes are not reflected in the list yet
        }
    }

    /**
     * Background reconciliation of cache entries with files on storage and with what the player is
     * doing, started on each cache service connection. It returns whether any entry changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio75009 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean storageMounted;
                // Storage counts as readable when mounted, including read-only.
                if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageMounted = false;
                } else {
                    storageMounted = true;
                }
                boolean online = ConnectivityChecker.isConnected();

                // With a service the full pass runs; without one only the pin and DOWNLOADED
                // checks are made.
                if (activity.audioService != null) {
                    // playing means the service holds this playlist; only then is its current item
                    // compared against each row, by file name ignoring case.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (playing) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameUri = false;
                            if (current != null && item.uri != null && current.uri != null) {
                                sameUri = AudioItem.getFileName(item.uri)
                                        .equalsIgnoreCase(AudioItem.getFileName(current.uri));
                            }
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone is unpinned; a DOWNLOADED
                                // entry is pinned when its file exists and reset to NONE when not.
                                // Unreadable storage counts as a missing file.
                                if (cacheItem.pinned) {
                                    boolean fileFound = storageMounted && activity.isCachedFileAvailable(cacheItem.localFile);
                                    if (!fileFound) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileFound = storageMounted && activity.isCachedFileAvailable(cacheItem.localFile);
                                    if (fileFound) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // While online, QUEUED entries for downloadable non-live items are
                                // handed to downloadDefault; PLAYING or STREAMING entries are set
                                // to STOPPED unless they are this list's current track.
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadDefault(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!playing || !sameUri) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the entry is
                            // left as it is and the loop moves on.
                            if (playing) {
                                if (sameUri) {
                                    CacheItem.Status localStatus = null;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            localStatus = CacheItem.Status.STREAMING;
                                        } else {
                                            localStatus = CacheItem.Status.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        localStatus = CacheItem.Status.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, localStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // continue skips rows where nothing was altered, so changed becomes true only
                    // after an actual update.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.pinned) {
                                    boolean fileFound = storageMounted && activity.isCachedFileAvailable(info.localFile);
                                    if (!fileFound) {
                                        activity.cacheService.setItemPinned(uri, false);
                                    } else {
                                        continue;
                                    }

                                } else if (info.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileFound = storageMounted && activity.isCachedFileAvailable(info.localFile);
                                    if (fileFound) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                } else continue;
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed is autoboxed to a Boolean, which onPostExecute casts back and unboxes.
            return changed;
        }//doInBackground()

        @Override
        protected void onPostExecute(Object result) {
            Boolean value = (Boolean) result;
            if (!isCancelled()) {
                if (value) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }//onPostExecute

        @Override
        protected void onCancelled() {
        }
    }//CacheSyncTask
}
