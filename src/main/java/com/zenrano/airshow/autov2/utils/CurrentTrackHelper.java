/*
 * Fetches the current title of one radio stream through ApiHelper, publishes it as metadata on a
 * media session, then starts the playback notification. getCurrentTrack does the network lookup,
 * caches the song as JSON in private preferences and hands it to updateMetadatas. updateMetadatas
 * takes its cover from the reply, from a second cover lookup, or from a bundled default image.
 * Metadata is set only once a cover is settled, either in a fetch callback or on the main thread.
 */
package com.zenrano.airshow.autov2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.zenrano.airshow.AppConfig;
import com.zenrano.airshow.R;
import com.zenrano.airshow.Song;
import com.zenrano.airshow.autov2.AlbumArtCache;
import com.zenrano.airshow.autov2.MediaNotificationManager;
import com.zenrano.airshow.autov2.MusicService;

import java.util.HashMap;
import java.util.Map;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_GENRE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;

public class CurrentTrackHelper  {

    private static final String TAG = LogHelper.makeLogTag(CurrentTrackHelper.class);

    /**
     * SharedPreferences Key pour la récupération des données du morceau
     */
    public final static String PREFS_CURRENT_TRACK = "CURRENT_TRACK";
    public final static String PREFS_CURRENT_TRACK_METADATA = "CURRENT_METADATA";
    public final static String PREFS_CURRENT_TRACK_TITLE = "CURRENT_TITLE";
    public final static String PREFS_CURRENT_TRACK_ARTIST = "CURRENT_ARTIST";
    public final static String PREFS_CURRENT_TRACK_COVER = "CURRENT_COVER";

    /**
     * The stream id, sent as flux_id on every lookup and written as the metadata media id; it
     * stays fixed for the helper's lifetime.
     */
    String mediaId;
    MediaSessionCompat mSession;
    ApiHelper apiRK;
    SharedPreferences preferences;
    MediaBrowserServiceCompat mMusicService;


    private Bitmap defaultCover;
    private MediaNotificationManager mMediaNotificationManager;

    /**
     * musicService must be a MusicService, because getCurrentTrack casts it; the API root URL and
     * the app id come from its string resources.
     */
    public CurrentTrackHelper(String mediaId, MediaSessionCompat session, MediaBrowserServiceCompat musicService, MediaNotificationManager mMediaNotificationManager){
        this.mediaId = mediaId;
        this.mSession = session;
        mMusicService = musicService;
        this.mMediaNotificationManager = mMediaNotificationManager;
        apiRK = new ApiHelper("com.zenrano.airshow", mMusicService.getString(R.string.APP_ID), mMusicService.getString(R.string.API_RK_ACCOUNTS_URL));
        preferences = mMusicService.getSharedPreferences(PREFS_CURRENT_TRACK, Context.MODE_PRIVATE);

    }

    /**
     * Blocks on network I/O, and does so twice when the reply has no image. It must therefore run
     * off the main thread, since Android forbids network access there.
     */
    public void getCurrentTrack(){

        Map<String, String> map = new HashMap<String, String>();
        map.put("flux_id", mediaId);

        Song s = apiRK.getTitrage(map);
        // The answer for a radio the service no longer plays is dropped.
        if (!((MusicService) mMusicService).isCurrent(mediaId)) {
            return;
        }
        // A failed lookup clears the cached JSON, but updateMetadatas then returns early, so the
        // session keeps showing the previous track.
        if(s == null){
            preferences.edit().putString(PREFS_CURRENT_TRACK_METADATA, null).apply();
            updateMetadatas(s);
        }
        else {
            preferences.edit().putString(PREFS_CURRENT_TRACK_METADATA, s.SongToJsonString()).apply();
            updateMetadatas(s);
        }

    }

    private void updateMetadatas(final Song s){

        // The session is activated even when s is null, so a failed first lookup still leaves an
        // active session with no metadata.
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }

        final MediaMetadataCompat.Builder track = new MediaMetadataCompat.Builder();
        if(s == null) return;

        // A missing artist becomes an empty string and a missing title becomes the placeholder
        // "PAS DE TITRE"; the genre is always "Radio".
        track.putString(METADATA_KEY_MEDIA_ID, mediaId)
                .putString(METADATA_KEY_ARTIST, s.artiste != null ? s.artiste : "")
                .putString(METADATA_KEY_TITLE, s.titre != null ? s.titre : "PAS DE TITRE")
                .putString(METADATA_KEY_GENRE, "Radio");


        if(s.pochette != null){
            // The bitmaps and the icon URI are added inside the callback, so the session gets this
            // track's metadata only when the cover fetch reports back.
            AlbumArtCache.getInstance().fetch(s.pochette, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    track.putBitmap(METADATA_KEY_ALBUM_ART, bitmap)
                            .putBitmap(METADATA_KEY_DISPLAY_ICON, icon)
                            .putString(METADATA_KEY_DISPLAY_ICON_URI, s.pochette);
                    mSession.setMetadata(track.build());
                    mMediaNotificationManager.startNotification();
                }
            });
        }
        else {
            // When the reply has no image, a second request looks up a cover by artist and title;
            // this call also blocks on the network.
            final String image = apiRK.getPochette(s, mediaId);
            if(image != null){
                AlbumArtCache.getInstance().fetch(image, new AlbumArtCache.FetchListener() {
                    @Override
                    public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                        track.putBitmap(METADATA_KEY_ALBUM_ART, bitmap)
                                .putBitmap(METADATA_KEY_DISPLAY_ICON, icon)
                                .putString(METADATA_KEY_DISPLAY_ICON_URI, image);
                        mSession.setMetadata(track.build());
                        mMediaNotificationManager.startNotification();
                    }
                });
            }
            else {
                // Pochette par défaut, appliquée sur le thread principal
                Runnable r = new Runnable() {
                    public void run() {
                        setDefaultCover(track);
                    }
                };

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(r);
            }
        }
    }

    /**
     * Uses the last key in the app config's image map that contains "pochette_", in the order the
     * key set yields them, and casts its drawable to BitmapDrawable. If there is no config, no
     * image map or no matching key, the metadata is still published, just without art.
     */
    protected void setDefaultCover(MediaMetadataCompat.Builder track){
        if(AppConfig.getInstance(mMusicService) != null && AppConfig.getInstance(mMusicService).images != null ){
            String imgName = null;
            for(String key : AppConfig.getInstance(mMusicService).images.keySet()){
                if(key.contains("pochette_")){
                    imgName = key;
                }
            }
            Bitmap defaultCover = null;
            if(imgName != null)
                defaultCover = ((BitmapDrawable) AppConfig.getInstance(mMusicService).images.get(imgName)).getBitmap();

            if(defaultCover != null)
                track.putBitmap(METADATA_KEY_ALBUM_ART, defaultCover)
                        .putBitmap(METADATA_KEY_DISPLAY_ICON, defaultCover);
        }

        mSession.setMetadata(track.build());
        mMediaNotificationManager.startNotification();
    }

}
