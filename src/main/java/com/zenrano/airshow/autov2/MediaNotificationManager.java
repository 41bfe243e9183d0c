/*
 * Builds the media notification from the service's last metadata and playback state, and decides
 * whether the service runs in the foreground. MusicService calls startNotification when the state
 * becomes playing, buffering or paused, and stopNotification otherwise. startNotification reads
 * mMetadata and mPlaybackState straight from the service, so these must be set before it is
 * called. Playing or buffering keeps the service in the foreground with the notification; paused
 * leaves the foreground but keeps the notification, with a play action.
 */
package com.zenrano.airshow.autov2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.zenrano.airshow.R;
import com.zenrano.airshow.autov2.utils.ResourceHelper;

/**
 * The media notification of {@link MusicService}: the session's metadata, and play or pause.
 * The service is in the foreground while the notification shows it playing.
 */
public class MediaNotificationManager {

    private static final String CHANNEL_ID = "com.zenrano.airshow.MUSIC_CHANNEL";
    /**
     * One fixed id, so each call replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 412;

    private final MusicService mService;
    private final NotificationManager mNotificationManager;

    public MediaNotificationManager(MusicService service) {
        mService = service;
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0; before that, the channel id given to the builder is
        // ignored. Low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows (or updates) the notification, unless nothing is playing, buffering or paused.
     */
    public void startNotification() {
        MediaMetadataCompat metadata = mService.mMetadata;
        PlaybackStateCompat state = mService.mPlaybackState;
        // Nothing is shown without metadata or for any other state; stopNotification handles
        // those.
        if (metadata == null || state == null || (state.getState() != PlaybackStateCompat.STATE_PLAYING
                && state.getState() != PlaybackStateCompat.STATE_BUFFERING && state.getState() != PlaybackStateCompat.STATE_PAUSED)) {
            return;
        }
        // Buffering counts as playing, so it gets the pause action and keeps the service in the
        // foreground.
        boolean playing = state.getState() != PlaybackStateCompat.STATE_PAUSED;
        // The action restarts the service with ACTION_PAUSE or ACTION_PLAY, which onStartCommand
        // turns into the session's pause or play callback.
        Intent action = new Intent(mService, MusicService.class).setAction(playing ? MusicService.ACTION_PAUSE : MusicService.ACTION_PLAY);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // action at each update; FLAG_IMMUTABLE is required for pending intents from Android 12.
        PendingIntent pendingAction = PendingIntent.getService(mService, 0, action,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(mService, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .setLargeIcon(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
                .setColor(ResourceHelper.getThemeColor(mService, android.R.attr.colorPrimary, Color.DKGRAY))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        mService.getString(playing ? R.string.media_pause : R.string.media_play), pendingAction)
                .setStyle(new MediaStyle().setMediaSession(mService.getSessionToken()).setShowActionsInCompactView(0))
                .build();

        if (playing) {
            // startForeground also posts the notification under this id.
            mService.startForeground(NOTIFICATION_ID, notification);
        } else {
            // false leaves the foreground but keeps the notification, which notify then updates to
            // its paused form.
            mService.stopForeground(false);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void stopNotification() {
        // true removes the foreground notification, and cancel also clears one posted by notify
        // while paused.
        mService.stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
