/*
 * Reads tags from a sound packed in the app's assets. It passes the descriptor's offset and length
 * so that only that asset's bytes are read. readTags and release come from MetadataTask.
 */
package com.evretec.fire.alarm.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of an asset sound. The result is a Bundle with the keys
 * "title", "album", "artist" and "year" (a missing tag is null), or null when the sound cannot be
 * read. The asset's descriptor is closed when the task is done with it.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(AndromoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; the task expects exactly one.
        AssetFileDescriptor assetFile = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(),
                    assetFile.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException exception) {
            exception.printStackTrace();
            return null;
        }
        finally {
            // Runs on every path, so the retriever and the descriptor are released whether or not
            // tags were read.
            release(retriever);
            try {
                assetFile.close();
            }
            catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }
}
