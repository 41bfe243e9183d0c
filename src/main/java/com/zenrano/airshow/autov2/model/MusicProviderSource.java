package com.zenrano.airshow.autov2.model;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

/**
 * Interface for a source of music. A source knows how to convert some external music catalog into
 * our internal representation, {@link MediaMetadataCompat}.
 */
public interface MusicProviderSource {


    /**
     * Metadata key that holds each track's stream URL, kept apart from the standard
     * MediaMetadataCompat keys.
     */
    String CUSTOM_METADATA_TRACK_SOURCE = "__SOURCE__";

    /**
     * An iterator over the list of items returned by this MusicProviderSource.
     *
     * @return an iterator over the list of items.
     */
    Iterator<MediaMetadataCompat> iterator();
}
