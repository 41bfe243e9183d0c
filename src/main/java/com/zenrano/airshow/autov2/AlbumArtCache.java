/*
 * Loads album art from a URL on a thread pool, makes an icon of it no larger than 128 pixels on
 * its longer side, and keeps both bitmaps in one shared LRU cache keyed by URL. fetch checks the
 * cache first, downloads and decodes on a miss, and hands either the pair or the error to a
 * FetchListener on the main thread. There is a single instance, so every caller shares the same
 * cache.
 */
package com.zenrano.airshow.autov2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import com.zenrano.airshow.autov2.utils.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads album art and keeps it, with a small icon of it, in memory by URL.
 */
public final class AlbumArtCache {

    private static final String TAG = LogHelper.makeLogTag(AlbumArtCache.class);

    private static final int MAX_ICON_SIZE = 128; // px
    /**
     * Budget in bytes, since sizeOf counts each entry as the byte size of its two bitmaps; a
     * 1000x1000 image at 4 bytes per pixel plus its 128x128 icon takes 4,065,536 bytes, so three
     * such entries fit.
     */
    private static final int MAX_CACHE_SIZE = 12 * 1024 * 1024; // bytes

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    // [0] the image, [1] its icon
    private final LruCache<String, Bitmap[]> mCache = new LruCache<String, Bitmap[]>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap[] value) {
            // Both bitmaps count toward the budget, and LruCache evicts at once an entry bigger
            // than the whole budget.
            return value[0].getByteCount() + value[1].getByteCount();
        }
    };

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    private AlbumArtCache() {
    }

    /**
     * Loads the image off the main thread (or takes it from the cache) and calls the listener on
     * the main thread.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        new AsyncTask<Void, Void, Bitmap[]>() {
            private Exception error;

            @Override
            protected Bitmap[] doInBackground(Void... params) {
                // LruCache is synchronized, but two fetches of the same URL can both miss and both
                // download; the later put replaces the earlier one.
                Bitmap[] bitmaps = mCache.get(artUrl);
                if (bitmaps != null) {
                    return bitmaps;
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(artUrl).openConnection();
                    Bitmap bitmap;
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                    // decodeStream returns null for data that is not an image, and turning that
                    // into an IOException sends it to onError like a network failure.
                    if (bitmap == null) {
                        throw new IOException("Not an image: " + artUrl);
                    }
                    // Never enlarges; a 600x400 image gives min(1, 128/600) ≈ 0.213 and a 128x85
                    // icon, while a 100x50 image keeps scale 1.
                    float scale = Math.min(1f, (float) MAX_ICON_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                    // Math.max keeps each side at least one pixel; 1000x2 scales to 128x1 instead
                    // of 128x0.
                    Bitmap icon = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                    bitmaps = new Bitmap[]{bitmap, icon};
                    mCache.put(artUrl, bitmaps);
                    return bitmaps;
                } catch (IOException | RuntimeException e) {
                    LogHelper.e(TAG, e, "Could not fetch ", artUrl);
                    // Kept in a field for onPostExecute, which runs on the main thread after
                    // doInBackground returns.
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                if (bitmaps == null) {
                    // onError does nothing by default, so listeners that override only onFetched
                    // ignore failures.
                    listener.onError(artUrl, error);
                } else {
                    listener.onFetched(artUrl, bitmaps[0], bitmaps[1]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static abstract class FetchListener {
        public abstract void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);

        public void onError(String artUrl, Exception e) {
        }
    }
}
