/*
 * Runs a MediaPlayer for the radio streams of MusicProvider behind a MediaSessionCompat, answers
 * browse requests with one flat list of playable radios, and keeps the playback state, metadata
 * and notification in step. Session callbacks, notification actions arriving through
 * onStartCommand, and browse requests all wait for the provider's catalogue before acting. play
 * releases any earlier player, records mCurrentRadio, publishes its metadata, starts the service
 * and prepares the stream asynchronously; once the stream is prepared it reports playing and
 * starts a timer that refreshes the current track. Each state change goes through setState, which
 * also shows or removes the notification, and metadata for a radio that is no longer current is
 * dropped.
 */
package com.zenrano.airshow.autov2;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.zenrano.airshow.R;
import com.zenrano.airshow.autov2.model.MusicProvider;
import com.zenrano.airshow.autov2.model.MusicProviderSource;
import com.zenrano.airshow.autov2.utils.CurrentTrackHelper;
import com.zenrano.airshow.autov2.utils.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the radios (MediaPlayer) behind a media session, lets clients browse them, and keeps the
 * now-playing metadata and the notification up to date while playing.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = LogHelper.makeLogTag(MusicService.class);

    public static final String ACTION_PLAY = "com.zenrano.airshow.autov2.PLAY";
    public static final String ACTION_PAUSE = "com.zenrano.airshow.autov2.PAUSE";

    private static final String MEDIA_ID_ROOT = "__ROOT__";
    /**
     * 20 s between current-track lookups; the first lookup runs as soon as playback starts.
     */
    private static final long CURRENT_TRACK_INTERVAL = 20000; // ms

    private MusicProvider mMusicProvider;
    private MediaSessionCompat mSession;
    private MediaNotificationManager mMediaNotificationManager;
    private MediaPlayer mMediaPlayer;
    private Timer mCurrentTrackTimer;
    /**
     * Written by play and read by isCurrent without a lock, hence volatile.
     */
    private volatile MediaMetadataCompat mCurrentRadio;

    // Last metadata and state given to the session, read by the notification.
    volatile MediaMetadataCompat mMetadata;
    /**
     * Written in setState and in the session's setMetadata, and read by MediaNotificationManager.
     */
    volatile PlaybackStateCompat mPlaybackState;

    private final MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(final String mediaId, final Bundle extras) {
            mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
                @Override
                public void onMusicCatalogReady(boolean success) {
                    // The player may hand the stream it chose (HD or normal) in the extras.
                    MediaMetadataCompat radio = mMusicProvider.getMusic(mediaId);
                    // Without a source in the extras, the radio's own CUSTOM_METADATA_TRACK_SOURCE
                    // from the catalogue is played.
                    String source = extras != null ? extras.getString(MusicProviderSource.CUSTOM_METADATA_TRACK_SOURCE) : null;
                    if (radio != null && source != null) {
                        // A copy is built, so the catalogue entry keeps its default source.
                        radio = new MediaMetadataCompat.Builder(radio).putString(MusicProviderSource.CUSTOM_METADATA_TRACK_SOURCE, source).build();
                    }
                    // play turns a null radio, such as one for an unknown media id, into an error
                    // state.
                    play(radio);
                }
            });
        }

        @Override
        public void onPlay() {
            mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
                @Override
                public void onMusicCatalogReady(boolean success) {
                    // Reopens the last radio played, including after a pause, or the provider's
                    // main radio when nothing has played yet in this service instance.
                    play(mCurrentRadio != null ? mCurrentRadio : mMusicProvider.getMainRadio());
                }
            });
        }

        @Override
        public void onPause() {
            // A live stream is not kept paused: playing again reopens it at its newest position.
            releasePlayer();
            // mCurrentRadio is kept so that onPlay reopens the same radio, and the paused
            // notification stays up.
            setState(PlaybackStateCompat.STATE_PAUSED, null);
        }

        @Override
        public void onStop() {
            releasePlayer();
            setState(PlaybackStateCompat.STATE_STOPPED, null);
            // Ends the started state; the service is destroyed once no client is bound either.
            stopSelf();
        }

        @Override
        public void onSeekTo(long pos) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // Seeks only while the player is playing, so a request during preparation or after
                // a release is ignored; the long position is capped to the int range that seekTo
                // takes.
                mMediaPlayer.seekTo((int) Math.min(pos, Integer.MAX_VALUE));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mMusicProvider = new MusicProvider(this);
        mSession = new MediaSessionCompat(this, TAG) {
            @Override
            public void setMetadata(MediaMetadataCompat metadata) {
                // A track lookup that ends after a switch belongs to the previous radio.
                if (!isCurrent(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                    return;
                }
                mMetadata = metadata;
                super.setMetadata(metadata);
            }
        };
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(mCallback);
        // Browsing clients connect to this session through the token.
        setSessionToken(mSession.getSessionToken());
        mMediaNotificationManager = new MediaNotificationManager(this);
        // Gives clients an initial state with its actions before anything plays; STATE_NONE also
        // removes any notification.
        setState(PlaybackStateCompat.STATE_NONE, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Notification actions go through the same callbacks as session controls.
            mCallback.onPlay();
        } else if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            mCallback.onPause();
        }
        // The service is not recreated after being killed; playback restarts only on a new
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Player and timer are released first, then the notification, then the session.
        releasePlayer();
        mMediaNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package.
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaItem>> result) {
        // detach lets the result be sent later from the provider callback; sending after return
        // without it throws.
        result.detach();
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                List<MediaItem> items = new ArrayList<>();
                // Only the root has children; any other parent id gets an empty list.
                if (MEDIA_ID_ROOT.equals(parentId)) {
                    for (MediaMetadataCompat radio : mMusicProvider.getAllRadios()) {
                        items.add(new MediaItem(radio.getDescription(), MediaItem.FLAG_PLAYABLE));
                    }
                }
                result.sendResult(items);
            }
        });
    }

    /**
     * Whether the radio with this media id is the one the service plays now.
     */
    public boolean isCurrent(String mediaId) {
        MediaMetadataCompat radio = mCurrentRadio;
        // The volatile field is read once into a local, so the null check and the comparison see
        // the same radio.
        return radio != null && radio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaId);
    }

    private void play(MediaMetadataCompat radio) {
        // Any earlier stream and its track timer end first, so one player and one timer exist at a
        // time.
        releasePlayer();
        if (radio == null) {
            // mCurrentRadio is left unchanged here, and the error state removes the notification.
            setState(PlaybackStateCompat.STATE_ERROR, getString(R.string.media_unknown_radio));
            return;
        }
        // Set before setMetadata, whose override accepts only the current radio's metadata.
        mCurrentRadio = radio;
        mSession.setMetadata(radio);
        mSession.setActive(true);
        // Started (not only bound) so that playback goes on when the screens unbind.
        startService(new Intent(this, MusicService.class));

        final String mediaId = radio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackStateCompat.STATE_PLAYING, null);
                // Track lookups start only once the stream plays, and they stop in releasePlayer.
                startCurrentTrackUpdates(mediaId);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call an
                // OnCompletionListener.
                releasePlayer();
                setState(PlaybackStateCompat.STATE_ERROR, "MediaPlayer error " + what + " (" + extra + ")");
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(radio.getString(MusicProviderSource.CUSTOM_METADATA_TRACK_SOURCE));
            // prepareAsync returns at once, and onPrepared or onError follows.
            mMediaPlayer.prepareAsync();
            // BUFFERING shows the notification and puts the service in the foreground while the
            // stream opens.
            setState(PlaybackStateCompat.STATE_BUFFERING, null);
        } catch (IOException | RuntimeException e) {
            LogHelper.e(TAG, e, "Could not play ", mediaId);
            releasePlayer();
            setState(PlaybackStateCompat.STATE_ERROR, e.getMessage());
        }
    }

    private void releasePlayer() {
        if (mCurrentTrackTimer != null) {
            // cancel stops future runs; a lookup that is already running finishes.
            mCurrentTrackTimer.cancel();
            mCurrentTrackTimer = null;
        }
        if (mMediaPlayer != null) {
            // Each part is set to null after release, so a second call does nothing.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Asks for the radio's current track now and every CURRENT_TRACK_INTERVAL, off the main thread.
     */
    private void startCurrentTrackUpdates(final String mediaId) {
        mCurrentTrackTimer = new Timer();
        mCurrentTrackTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Built with the media id captured at start; metadata it sets for that id
                    // after a switch is dropped by the session's setMetadata override.
                    new CurrentTrackHelper(mediaId, mSession, MusicService.this, mMediaNotificationManager).getCurrentTrack();
                } catch (RuntimeException e) {
                    LogHelper.e(TAG, e, "Could not get the current track");
                }
            }
        }, 0, CURRENT_TRACK_INTERVAL);
    }

    private void setState(int state, String error) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        if (error != null) {
            // Only error states carry a message, for example "MediaPlayer error 1 (-1004)" built
            // from what = 1 and extra = -1004.
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
        }
        // Stored before the notification update, which reads mPlaybackState.
        mPlaybackState = builder.build();
        mSession.setPlaybackState(mPlaybackState);
        // Playing, buffering and paused keep the notification; none, stopped and error remove it
        // and leave the foreground.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING
                || state == PlaybackStateCompat.STATE_PAUSED) {
            mMediaNotificationManager.startNotification();
        } else {
            mMediaNotificationManager.stopNotification();
        }
    }
}
