/*
 * Keeps the listener of a metadata AsyncTask and passes it, on the main thread, whatever
 * doInBackground returned. Subclasses such as FileMetadataTask supply doInBackground and share
 * readTags and release for their MediaMetadataRetriever work. The result type is Object, so a
 * subclass may return a Bundle or null.
 */
package com.evretec.fire.alarm.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;

/**
 * Base of the track-info tasks: the lookup runs in doInBackground and its result goes to the
 * listener on the main thread. A cancelled task does not call the listener.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {
    private final AndromoListener listener;

    protected MetadataTask(AndromoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The listener also gets null when a subclass's lookup failed, so it has to handle null.
        listener.onComplete(result);
    }

    /**
     * The tags the track-info dialog shows, from a retriever whose source is set: a Bundle with
     * "title", "album", "artist" and "year" (null where the sound has no such tag).
     */
    static Bundle readTags(MediaMetadataRetriever retriever) {
        // Each of the four keys is always put; extractMetadata gives null for an absent tag, and
        // putString stores that null.
        Bundle metadata = new Bundle();
        metadata.putString("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        metadata.putString("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        metadata.putString("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        metadata.putString("year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return metadata;
    }

    /** release() declares IOException from API 29 on; a failed release is only logged. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
