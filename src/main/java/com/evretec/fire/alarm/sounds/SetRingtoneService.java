/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * the asset folder and a RingtoneManager type from the extras, and maps the type to a public
 * directory. store then copies the sound and registers it, using copy, deleteRows and insert, and
 * setActualDefaultRingtoneUri applies the uri it returns. Every IOException or RuntimeException on
 * the way is turned into one ERROR broadcast through sendError, and success into one RINGTONE_SET
 * broadcast.
 */
package com.evretec.fire.alarm.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a sound the default ringtone, notification sound or alarm sound. The sound (an asset
 * under the playlist's folder, or a local file) is copied to the public folder for that type,
 * registered in the MediaStore, and set as the default through RingtoneManager. RINGTONE_SET is
 * broadcast when it is done, ERROR with a message when it is not.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.evretec.fire.alarm.sounds.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.evretec.fire.alarm.sounds.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.evretec.fire.alarm.sounds.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.evretec.fire.alarm.sounds.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.evretec.fire.alarm.sounds.SetRingtoneService.ERROR";
    /**
     * This key uses a different prefix from the other extras, so receivers must read the message
     * through this constant rather than build the name.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.evretec.fire.alarm.sounds.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches no RingtoneManager type, so a missing extra falls to the default case and is
        // reported as invalid parameters.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = null;
                break;
        }
        // Checked before any file or MediaStore work, so a bad request leaves no copy and no row
        // behind.
        if (audioItem == null || directory == null) {
            sendError(getString(R.string.error_invalid_parameters));
            return;
        }

        try {
            Uri soundUri = store(audioItem, folder, directory, type);
            // Writing the default sound changes system settings, so a refusal here arrives as a
            // RuntimeException and is reported like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        catch (IOException | RuntimeException exception) {
            exception.printStackTrace();
            // Some exceptions carry no message, so toString, which names the exception class, is
            // sent instead of null.
            sendError(exception.getMessage() != null ? exception.getMessage() : exception.toString());
            return;
        }

        // Only reached when both store and the change of default sound succeeded.
        Intent broadcast = new Intent(ACTION_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the sound into the public directory, under the last segment of its uri, registers it
     * as a sound of the given type in place of any earlier row for that file, and returns its
     * content uri. From Android 10 on the MediaStore places the file (RELATIVE_PATH) and the copy
     * is written through the row's uri; before that the app writes the file and registers its
     * path (DATA).
     */
    private Uri store(AudioItem audioItem, String folder, String directory, int type) throws IOException {
        // The last path segment names the public copy, so two items whose uris end in the same
        // file name replace each other's file and MediaStore row.
        String name = Uri.parse(audioItem.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        // Exactly one of the three flags is true, the one for the type the directory was chosen
        // for.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        InputStream in;
        // The input is opened before the try, so a missing asset or file throws before anything is
        // written or registered.
        if (audioItem.isAsset()) {
            // Asset paths are relative to the playlist folder; no folder means the assets root.
            in = getAssets().open(folder == null || folder.isEmpty() ? audioItem.uri : folder + "/" + audioItem.uri);
        } else {
            in = new FileInputStream(Uri.parse(audioItem.uri).getPath());
        }
        // The finally closes the input on every path; the output is closed inside copy.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The same string, e.g. "Ringtones/", both places the new file and selects the
                // earlier rows, so the two must stay identical.
                String relativePath = directory + "/";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // Earlier rows for this folder and name are removed before the insert, so repeated
                // requests replace the entry rather than add another one.
                deleteRows(resolver, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
                soundUri = insert(resolver, values);
                // The bytes are written only after the row exists, because on this path the row's
                // uri is the only way to reach the file.
                copy(in, resolver.openOutputStream(soundUri));
            } else {
                File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs is only tried when the directory is missing, and a failure aborts before
                // any copy is made.
                if (!publicDirectory.isDirectory() && !publicDirectory.mkdirs()) {
                    throw new IOException("Unable to create " + publicDirectory);
                }
                File soundFile = new File(publicDirectory, name);
                // FileOutputStream overwrites an existing file of the same name.
                copy(in, new FileOutputStream(soundFile));
                // The absolute path is both the DATA value and the selection for old rows, so the
                // two always match.
                values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
                deleteRows(resolver, MediaStore.MediaColumns.DATA + "=?", soundFile.getAbsolutePath());
                soundUri = insert(resolver, values);
            }
        }
        finally {
            in.close();
        }
        return soundUri;
    }

    /** Deletes the audio rows the selection finds, one by one through their own uri. */
    private static void deleteRows(ContentResolver resolver, String selection, String... selectionArgs) {
        // The external audio collection is the same one insert writes to, so earlier copies made
        // by this service are found here.
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Only _ID is fetched; each id is appended to the collection uri so that every delete
        // addresses a single row.
        Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
        // query may return null, in which case nothing is deleted and the insert still goes ahead.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                }
            }
            finally {
                cursor.close();
            }
        }
    }

    private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException {
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means the provider refused the row; as an IOException it reaches the ERROR
        // broadcast with the title in the message.
        if (soundUri == null) {
            throw new IOException("The media store did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return soundUri;
    }

    /** Copies everything from in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Each write uses count, because the final chunk is usually shorter than the buffer,
            // e.g. 20000 bytes arrive as 8192, 8192 and 3616.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // out is closed even when a read or write fails; in stays open for the caller, which
            // closes it in its own finally.
            out.close();
        }
    }

    /**
     * The message goes out as a local broadcast, so only receivers registered inside this app see
     * it.
     */
    private void sendError(String message) {
        Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
