/*
 * Robolectric tests for making a track the phone's ringtone, notification or alarm sound from the
 * screen's context menu. Menu groups 1 to 3 choose the sound type, and the tests check the same
 * numbers as the storage permission request code. A choice can pass through a write-settings
 * dialog and the system settings screen, then a rationale dialog or the storage prompt. It ends
 * either in a MediaStore entry and a new default sound with a BROADCAST_RINGTONE_SET, or in a
 * toast. results collects SetRingtoneService's broadcasts so success and silence can both be
 * asserted.
 */
package com.garvevik.bluejay;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private Host host;
    private Audio75009 screen;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted for every test, so only the test that removes it sees the
        // no-storage path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host(app);
        screen = Robolectric.buildActivity(Audio75009.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setCanWrite(boolean canWrite) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings grant is the WRITE_SETTINGS app-op for this app. MODE_ERRORED makes
        // the screen ask to open the system settings first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void choose(int group, int index) {
        // group picks the sound type (1 ringtone, 2 notification, 3 alarm) and index the track
        // row; host.run() follows so any work the choice starts finishes before checks.
        screen.onContextItemSelected(TrackInfoTest.menuItem(group, index));
        host.run();
    }

    /** Clicks a button of the dialog on top, or with 0 cancels it. */
    private void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        host.run();
    }

    /** Android answers the screen's storage permission prompt. */
    private void answer(int grant) {
        // The result intent carries the names and grant codes under the extras the platform's
        // permission request returns. The screen therefore gets them as its permission result for
        // the request it started.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
        host.run();
    }

    private boolean nothingAdded() {
        // An empty list of insert statements means no MediaStore row was added.
        return shadowOf(app.getContentResolver()).getInsertStatements().isEmpty();
    }

    /** The default sound of the type is this asset, copied to the folder, with the flag set. */
    private void assertSet(int type, String folder, String flag, String asset) throws Exception {
        // The new default for the type must point at a row whose DATA column is the copied file.
        // The copy's folder name, its byte length against the asset, and the type flag of 1 are
        // all checked, and the last broadcast must be a success.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor entry = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File copy = new File(entry.getString(0));
            assertEquals(folder, copy.getParentFile().getName());
            try (AssetFileDescriptor sound = app.getAssets().openFd(asset)) {
                assertEquals(sound.getLength(), copy.length());
            }
            assertEquals(1, entry.getInt(1));
        }
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(results.size() - 1));
    }

    @Test
    public void settingsScreenThenStorageRationaleThenSetsNotificationSound() throws Exception {
        setCanWrite(false);
        // Group 2 row 1 is a notification request for the second track, chime.wav.
        choose(2, 1);
        // Confirming the write-settings dialog opens the system screen for that setting, expected
        // as the next activity started for a result.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity shadow = shadowOf(screen);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWrite(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Returning from settings with writing allowed and a rationale due shows the rationale
        // dialog, whose positive button asks for storage with request code 2.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        // The grant is also recorded on the app, so a later self-check of the permission passes as
        // well as the prompt's answer.
        shadowOf(app).grantPermissions(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "chime.wav");
    }

    @Test
    public void bothGrantedSetsAWebSoundAtOnce() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // choose runs inside the try so the local server still answers while the sound is
        // downloaded and copied.
        try (WebServer web = new WebServer().serve("/buzz.wav", "audio/x-wav",
                app.getAssets().open("buzz.wav").readAllBytes())) {
            // The row is replaced by a URL track pointing at the served copy of buzz.wav, which
            // the assertion then compares by length.
            TrackInfoTest.showPlaylist(host, "url", web.url("/buzz.wav"), "Buzz", "");
            choose(3, 0);
        }
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "buzz.wav");
    }

    @Test
    public void refusalsShowTheirToastAndSetNothing() {
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the ringtone request stops at a toast before any permission step.
        choose(1, 0);
        assertEquals("No external storage: unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, 0);
        // With no phone service the ringtone entry is left out. Two entries remain, the first
        // being the notification group 2.
        assertEquals(2, menu.size());
        assertEquals(2, menu.getItem(0).getGroupId());
        choose(1, 0);
        assertEquals("This device has no phone service, so it has no ringtone to set.",
                ShadowToast.getTextOfLatestToast());
        // A live stream row: the alarm request is refused by type.
        TrackInfoTest.showPlaylist(host, "stream", "live", "Radio", "");
        choose(3, 0);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(nothingAdded());
        assertTrue(results.isEmpty());
    }

    @Test
    public void requestCodesGiveTheirSoundType() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        // Storage is not granted on the app here, so each choice prompts with a request code equal
        // to its group, and the granted answer sets the matching type for bell.wav.
        for (int code = 1; code <= 3; code++) {
            choose(code, 0);
            assertEquals(code, shadowOf(screen).getLastRequestedPermission().requestCode);
            answer(PackageManager.PERMISSION_GRANTED);
            assertSet(types[code - 1], folders[code - 1], flags[code - 1], "bell.wav");
        }
    }

    @Test
    public void everyRefusalOrCancelClearsThePendingRequest() {
        setCanWrite(false);
        // Each refusal path in turn: negative on the write-settings dialog, cancelling it, and
        // returning from settings with RESULT_CANCELED. Then, once writing is allowed, negative or
        // cancel on the rationale, and finally a denied prompt.
        choose(1, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        strayGrant();
        choose(1, 0);
        click(0);
        strayGrant();
        choose(1, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        strayGrant();
        setCanWrite(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        strayGrant();
        choose(1, 0);
        click(0);
        strayGrant();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(1, 0);
        answer(PackageManager.PERMISSION_DENIED);
        strayGrant();
        assertTrue(nothingAdded());
        assertTrue(results.isEmpty());
    }

    /** A grant arriving with no request pending finds no track to set. */
    private void strayGrant() {
        // Request code 1 with a grant is sent straight to the handler; the expected toast shows no
        // track was still pending.
        screen.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }
}
