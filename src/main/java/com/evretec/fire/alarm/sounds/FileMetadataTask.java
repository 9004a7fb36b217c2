/*
 * Reads the tags of the file named by the first execute argument, off the main thread, and returns
 * readTags' Bundle to MetadataTask's listener.
 */
package com.evretec.fire.alarm.sounds;

import android.media.MediaMetadataRetriever;

/**
 * Reads the title, album, artist and year of a sound file, given its path. The result is a Bundle
 * with the keys "title", "album", "artist" and "year" (a missing tag is null), or null when the
 * file cannot be read.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(AndromoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0]);
            return readTags(retriever);
        }
        catch (RuntimeException exception) {
            exception.printStackTrace();
            return null;
        }
        finally {
            release(retriever);
        }
    }
}
