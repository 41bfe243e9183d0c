package com.zenrano.airshow.autov2.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.media.MediaMetadataCompat;

import com.zenrano.airshow.autov2.utils.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The radios of the app (the first tab's "flux" list), read from a {@link MusicProviderSource}.
 */
public class MusicProvider {

    /**
     * Log.isLoggable rejects tags longer than 23 characters on older Android releases, so the tag
     * is cut to fit.
     */
    private static final String TAG = LogHelper.makeLogTag(MusicProvider.class);

    private final MusicProviderSource mSource;
    // null until the catalogue has been read once.
    private volatile List<MediaMetadataCompat> mRadios;

    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }

    public MusicProvider(Context context) {
        mSource = new RemoteJSONSource(context.getApplicationContext());
    }

    /**
     * Reads the catalogue off the main thread (once), then calls back on the main thread.
     */
    public void retrieveMediaAsync(final Callback callback) {
        // Once read, the catalogue is kept and never read again; the callback then runs at once,
        // on the caller's thread.
        if (mRadios != null) {
            callback.onMusicCatalogReady(true);
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Radios are gathered into a local list and published only after the whole
                    // source has been read, so a failure midway leaves mRadios null and a later
                    // call reads again.
                    List<MediaMetadataCompat> radios = new ArrayList<>();
                    for (Iterator<MediaMetadataCompat> it = mSource.iterator(); it.hasNext(); ) {
                        radios.add(it.next());
                    }
                    mRadios = radios;
                    return true;
                } catch (RuntimeException e) {
                    LogHelper.e(TAG, e, "Could not read the radios");
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                callback.onMusicCatalogReady(success);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The radios in catalogue order; empty until the catalogue is read.
     */
    public List<MediaMetadataCompat> getAllRadios() {
        // A new empty list on every call until the catalogue is read.
        return mRadios != null ? mRadios : new ArrayList<MediaMetadataCompat>();
    }

    /**
     * The first radio, or null when there is none.
     */
    public MediaMetadataCompat getMainRadio() {
        List<MediaMetadataCompat> radios = getAllRadios();
        return radios.isEmpty() ? null : radios.get(0);
    }

    /**
     * The radio with this media id, or null.
     */
    public MediaMetadataCompat getMusic(String mediaId) {
        for (MediaMetadataCompat radio : getAllRadios()) {
            // Exact, case-sensitive match; the first radio in catalogue order wins.
            if (radio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaId)) {
                return radio;
            }
        }
        return null;
    }
}
