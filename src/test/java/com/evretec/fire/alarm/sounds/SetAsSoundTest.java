/*
 * Drives the soundboard row's context menu from the pick through to the result. setUp builds the
 * screen with storage mounted and write-storage granted, records every ringtone-set or error
 * broadcast, and clears the services started while the screen came up. pick opens the first row's
 * menu and selects an item. It then runs the service intent the screen started through
 * onHandleIntent on a Robolectric-built SetRingtoneService, and idles the main looper so the
 * broadcasts arrive. One test sets each of the three sound types and checks the MediaStore row and
 * file each one yields; the other walks the paths where the screen or the service refuses.
 */
package com.evretec.fire.alarm.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set a sound as ringtone, notification sound or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetAsSoundTest {
    private Audio432814 activity;
    /**
     * Actions of the received broadcasts, in arrival order; the tests read only the last entry.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Mounted is set before the activity is built; the refusals test later unmounts storage to
        // reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio432814.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // The filter's categories must include every category an intent carries, so adding
        // CATEGORY_DEFAULT lets through intents that carry it as well as intents with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Without this, getNextStartedService could return a service started at launch instead of
        // the one a menu pick started.
        shadowOf(activity.getApplication()).clearStartedServices();
    }

    /** The context menu a long press on the first row opens. */
    private Menu rowMenu() {
        // createContextMenu on the first row view fills the builder the way a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        return menu;
    }

    /**
     * Matches by title text against the string for titleId and returns null when no item matches;
     * the refusals test relies on that null to see that an item is absent.
     */
    private MenuItem item(Menu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package. MODE_ALLOWED lets picks
     * through, while MODE_ERRORED makes the screen show its permission request instead, as the
     * refusals test shows.
     */
    private void setWriteSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /** Picks the item and hands the intent the screen started to the real service, as Android would. */
    private void pick(int titleId) {
        // Calling onContextItemSelected directly means the menu never has to be shown.
        activity.onContextItemSelected(item(rowMenu(), titleId));
        // getNextStartedService hands out the oldest intent not yet taken; since setUp cleared the
        // earlier ones, this is the one the pick started.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the service is built with that
        // intent and created, and onHandleIntent runs on the test thread.
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        // Idling the main looper delivers the local broadcasts the service sent, so afterwards
        // broadcasts holds its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPickMakesTheSoundTheDefaultOfItsType() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        // The bytes of the first row's asset are read once and compared with each copy the service
        // makes.
        String asset = activity.getResources().getStringArray(R.array.Audio432814_track_files)[0];
        byte[] sound;
        try (InputStream in = activity.getAssets().open(asset)) {
            sound = in.readAllBytes();
        }

        // The five arrays run in parallel by index: 0 is ringtone, 1 is notification and 2 is
        // alarm.
        for (int i = 0; i < titles.length; i++) {
            pick(titles[i]);
            // The default of the type is a MediaStore sound of that type: the copy in its public folder.
            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            // Column 0 is the file path. Column 1 is the type flag, which must be 1 for the row to
            // count as that type.
            try (Cursor row = activity.getContentResolver().query(chosen,
                    new String[] {MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                // The copy lies directly under the standard folder for its type, for example
                // Alarms for TYPE_ALARM.
                assertEquals(directories[i], copy.getParentFile().getName());
                assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
                assertEquals(1, row.getInt(1));
            }
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1));
        }

        // Set again, the sound replaces its earlier row instead of adding one.
        pick(R.string.audio_context_menu_alarm_sound);
        // Rows are matched by display name equal to the asset name. There is one row per type, so
        // after three types and a repeated alarm pick the count is still 3, not 4.
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {asset}, null)) {
            assertEquals(3, rows.getCount());
        }
    }

    @Test
    public void refusals() {
        // Write-settings not granted: the screen asks first and starts nothing.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        // With the app-op errored, the screen shows a dialog whose message is the write-settings
        // request.
        activity.onContextItemSelected(item(rowMenu(), R.string.audio_context_menu_alarm_sound));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Null means the screen started no service.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        dialog.dismiss();

        // Storage not mounted: the screen's toast, nothing started.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Write-settings is allowed again, so only the storage state can fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(item(rowMenu(), R.string.audio_context_menu_notification_sound));
        // The toast is the format string filled in with the type's name, here the
        // notification-sound string.
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // No telephony: no ringtone item.
        assertNotNull(item(rowMenu(), R.string.audio_context_menu_ringtone));
        // The ringtone item was present a moment ago; setting PHONE_TYPE_NONE is the only change,
        // and it makes the menu leave the item out.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(rowMenu(), R.string.audio_context_menu_ringtone));

        // A sound the service cannot read: ERROR, and the default stays as it was.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The intent is built by hand, bypassing the screen, with an asset name the test expects
        // to be absent, so only the service's read can fail.
        Intent intent = new Intent(activity, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.mp3", "Missing", null, TrackType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(broadcasts.size() - 1));
        // No alarm default was set earlier in this test and the failed run set none, so it stays
        // null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
