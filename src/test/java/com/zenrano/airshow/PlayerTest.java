/*
 * Tests playback through the player screens of themes 1 to 3 and the service behind them, which
 * the tests reach as Device.service. open waits until the activity has a MediaControllerCompat and
 * the stream list has an adapter, because play buttons and drawer rows need both. playing checks
 * the controller state, and by reflection the service's MediaPlayer data source and its metadata
 * media id, so a test knows which stream is really playing. Tests that need their own playlist
 * point server.data at a temp directory and restore stubs/data in finally. The tests cover playing
 * and errors, stream and HD switching, covers, the landscape blur, cleanup after destroy, and the
 * theme 3 background order.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.zenrano.airshow.autov2.utils.ApiHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {
    /**
     * The first radio's stream, media id "101". DEMO_HD is the same URL with ?hd=1, and NIGHT is
     * the second radio, "102".
     */
    private static final String DEMO = "http://localhost:18080/radioking.com/demo-fm";
    private static final String DEMO_HD = DEMO + "?hd=1";
    private static final String NIGHT = "http://localhost:18080/radioking.com/demo-night";

    /** The player opened as SplashScreenActivity.launchActivity opens it: the first tab's keys as String extras. */
    private <T extends Activity> T open(Class<T> player) throws Exception {
        T activity = Robolectric.buildActivity(player, playerIntent(player)).setup().get();
        assertTrue(Device.waitFor(() -> MediaControllerCompat.getMediaController(activity) != null
                && ((ListView) activity.findViewById(R.id.flux_liste)).getAdapter() != null, 5000));
        return activity;
    }

    private static int state(Activity player) {
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(player).getPlaybackState();
        // -1 stands for no state yet, so waitFor keeps polling and does not hit a
        // NullPointerException.
        return state == null ? -1 : state.getState();
    }

    private static boolean playing(Activity player, String mediaId, String source) {
        MediaPlayer mp = ReflectionHelpers.getField(Device.service, "mMediaPlayer");
        MediaMetadataCompat metadata = ReflectionHelpers.getField(Device.service, "mMetadata");
        // All of these must agree. The state, the MediaPlayer's data source and the metadata's
        // media id are checked together, so a switch is only seen once the new stream has really
        // started.
        return state(player) == PlaybackStateCompat.STATE_PLAYING && mp != null
                && shadowOf(mp).getDataSource().equals(DataSource.toDataSource(source))
                && mediaId.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
    }

    /** The drawer's row for this position, tapped as a user would after opening the drawer. */
    private static View row(Activity player, int position) {
        ListView list = player.findViewById(R.id.flux_liste);
        // A new row is built on each call, so its background shows the selection as it is now, not
        // as it was when an earlier row was built.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playPlaysTheFirstRadioAndShowsTheTitleOnAir() throws Exception {
        Lecture_ player = open(Lecture_.class);
        player.findViewById(R.id.playButton).performClick();
        assertTrue(Device.waitFor(() -> state(player) == PlaybackStateCompat.STATE_PLAYING, 5000));
        // The title expected is the one the server reports on air for radio "101" at this moment.
        String onAir = server.onAir("101").getString("title");
        assertTrue(Device.waitFor(() -> onAir.equals(text(player, R.id.titre)), 10000));
        // The media notification shows it too.
        assertTrue(Device.waitFor(() -> shadowOf(Device.service).getLastForegroundNotification() != null && onAir.equals(String.valueOf(
                shadowOf(Device.service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE))), 10000));
    }

    @Test
    public void streamThatFailsEndsInErrorAndTheToast() throws Exception {
        // ShadowMediaPlayer throws this IOException when DEMO is set as a data source. The service
        // then reports STATE_ERROR and shows the message as a toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(DEMO), new IOException("stream unreachable"));
        Lecture_ player = open(Lecture_.class);
        player.findViewById(R.id.playButton).performClick();
        assertTrue(Device.waitFor(() -> state(player) == PlaybackStateCompat.STATE_ERROR, 5000));
        assertEquals("stream unreachable", ShadowToast.getTextOfLatestToast());
        // After the error, the play button is visible again.
        assertEquals(View.VISIBLE, player.findViewById(R.id.playButton).getVisibility());
    }

    @Test
    public void drawerRowPlaysThatRadioAndMarksIt() throws Exception {
        LectureTheme2_ player = open(LectureTheme2_.class);
        player.findViewById(R.id.playButton).performClick();
        assertTrue(Device.waitFor(() -> playing(player, "101", DEMO), 5000));
        // The stream button opens the drawer, and row 1 is radio "102".
        player.findViewById(R.id.streamButton).performClick();
        row(player, 1).performClick();
        assertTrue(Device.waitFor(() -> playing(player, "102", NIGHT), 5000));
        // The playing row is marked black at alpha 0x1E (30). The other rows get colour 0, which
        // is fully transparent.
        assertEquals(Color.argb(0x1E, 0, 0, 0), ((ColorDrawable) row(player, 1).findViewById(R.id.content_flux_cell).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(player, 0).findViewById(R.id.content_flux_cell).getBackground()).getColor());
    }

    @Test
    public void hdButtonSwitchesThePlayingStreamAndHidesWithoutHd() throws Exception {
        LectureTheme3_ player = open(LectureTheme3_.class);
        View hd = player.findViewById(R.id.HDButton);
        assertEquals(View.VISIBLE, hd.getVisibility());
        // Theme 3 starts playback from playButtonTop.
        player.findViewById(R.id.playButtonTop).performClick();
        assertTrue(Device.waitFor(() -> playing(player, "101", DEMO), 5000));
        hd.performClick();
        // Each tap switches to the other URL: DEMO, then DEMO_HD, then DEMO again, with the media
        // id staying "101".
        assertTrue(Device.waitFor(() -> playing(player, "101", DEMO_HD), 5000));
        hd.performClick();
        assertTrue(Device.waitFor(() -> playing(player, "101", DEMO), 5000));

        // "102" has no urlFluxHD: the button goes and its normal stream plays.
        player.findViewById(R.id.streamButton).performClick();
        row(player, 1).performClick();
        assertTrue(Device.waitFor(() -> playing(player, "102", NIGHT), 5000));
        // Once "102" plays, the HD button is GONE.
        assertEquals(View.GONE, hd.getVisibility());
    }

    @Test
    public void wrongHashIsRefusedAndACoverlessTrackShowsTheDefaultCover() throws Exception {
        String accounts = app.getString(R.string.API_RK_ACCOUNTS_URL);
        Map<String, String> flux = new HashMap<>();
        flux.put("flux_id", "101");
        // An ApiHelper built with the app's own package name and "1234" gets the title that radio
        // "101" has on air.
        assertEquals(server.onAir("101").getString("title"), new ApiHelper("com.zenrano.airshow", "1234", accounts).getTitrage(flux).titre);
        // With another package name, getTitrage returns null.
        assertNull(new ApiHelper("com.zenrano.other", "1234", accounts).getTitrage(flux));

        // A playlist where radio 101's track has a cover and 102's has none the accounts API knows.
        File data = Files.createTempDirectory("data").toFile();
        // The temp directory holds only apps.json and this playlist.
        Files.copy(new File("stubs/data/apps.json").toPath(), new File(data, "apps.json").toPath());
        Files.write(new File(data, "playlist.json").toPath(), ("{\"101\": [{\"title\": \"Lit\", \"artist\": \"A\", \"duration\": 3600,"
                + " \"image\": \"http://localhost:18080/images/cover_a.png\"}], \"102\": [{\"title\": \"Bare\", \"artist\": \"B\", \"duration\": 3600}]}").getBytes());
        server.data = data;
        try {
            Lecture_ player = open(Lecture_.class);
            ImageView cover = player.findViewById(R.id.pochetteview);
            Object defaultCover = AppConfig.getInstance(app).images.get("pochette");
            // Before playback, the cover shows the default image, the same Drawable object held in
            // AppConfig's image map.
            assertSame(defaultCover, cover.getDrawable());
            player.findViewById(R.id.playButton).performClick();
            // After playback starts, the title and the cover both change. The cover image is
            // fetched from the track's "image" URL.
            assertTrue(Device.waitFor(() -> "Lit".equals(text(player, R.id.titre)) && cover.getDrawable() != defaultCover, 10000));

            player.findViewById(R.id.streamButton).performClick();
            row(player, 1).performClick();
            assertTrue(Device.waitFor(() -> "Bare".equals(text(player, R.id.titre)), 10000));
            // Track "Bare" has no image, so the cover goes back to that same default Drawable
            // object.
            assertTrue(Device.waitFor(() -> cover.getDrawable() == defaultCover, 5000));
        } finally {
            server.data = new File("stubs/data");
        }
    }

    @Test
    public void hdButtonOfTheme1SwitchesThePlayingStream() throws Exception {
        Lecture_ player = open(Lecture_.class);
        player.findViewById(R.id.playButton).performClick();
        assertTrue(Device.waitFor(() -> playing(player, "101", DEMO), 5000));
        player.findViewById(R.id.bouton_hd).performClick();
        assertTrue(Device.waitFor(() -> playing(player, "101", DEMO_HD), 5000));
    }

    @Test
    public void destroyedPlayersStopTheirAlarmTimerAndFollowNoTrackOrState() throws Exception {
        // The same checks run for each of the three player classes.
        for (Class<? extends Activity> cls : java.util.Arrays.asList(Lecture_.class, LectureTheme2_.class, LectureTheme3_.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, playerIntent(cls)).setup();
            Activity player = screen.get();
            assertTrue(Device.waitFor(() -> MediaControllerCompat.getMediaController(player) != null, 5000));
            screen.destroy();
            Timer timer = ReflectionHelpers.getField(player, "timer_reveil");
            // A cancelled Timer throws IllegalStateException when asked to schedule, so this
            // proves onDestroy cancelled timer_reveil.
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0));
            // A title written to the track preferences after destroy. commit() writes it before
            // returning.
            app.getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE).edit().putString("CURRENT_METADATA", "{\"CURRENT_TITLE\": \"Gone\"}").commit();
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(player);
            controller.getTransportControls().playFromMediaId("101", null);
            assertTrue(Device.waitFor(() -> state(player) == PlaybackStateCompat.STATE_PLAYING, 5000));
            // The destroyed screen's title view never takes the title "Gone", even while the
            // service is playing.
            assertNotEquals("Gone", text(player, cls == LectureTheme3_.class ? R.id.currentTitle : R.id.titre));
            // The destroyed screen's isPlaying field stays false while the service plays.
            assertFalse(ReflectionHelpers.<Boolean>getField(player, "isPlaying"));
            // The service is paused before the next class is opened, so each pass starts from the
            // same state.
            controller.getTransportControls().pause();
            assertTrue(Device.waitFor(() -> state(player) == PlaybackStateCompat.STATE_PAUSED, 5000));
        }
    }

    @Test
    public void theme2InLandscapeShowsTheDefaultCoverThenTheTrackCoverBlurredAndReleasesTheBlur() throws Exception {
        // Radio 101 plays one track with a cover.
        File data = Files.createTempDirectory("data").toFile();
        Files.copy(new File("stubs/data/apps.json").toPath(), new File(data, "apps.json").toPath());
        Files.write(new File(data, "playlist.json").toPath(), ("{\"101\": [{\"title\": \"Lit\", \"artist\": \"A\", \"duration\": 3600,"
                + " \"image\": \"http://localhost:18080/images/cover_a.png\"}]}").getBytes());
        server.data = data;
        try {
            // Theme 2 is tested in a landscape configuration.
            RuntimeEnvironment.setQualifiers("+land");
            // Errors left over from earlier tests are cleared, so only objects left open by this
            // test are counted.
            ShadowCloseGuard.reset();
            LectureTheme2_ player = open(LectureTheme2_.class);
            ImageView cover = player.findViewById(R.id.pochetteview);
            View background = player.findViewById(R.id.background_image);
            Bitmap defaultCover = ((BitmapDrawable) AppConfig.getInstance(app).images.get("pochette")).getBitmap();
            // The background is set before the track's cover arrives, and it is still set after
            // the cover changes.
            assertNotNull(background.getBackground());
            // The RoundedDrawable's source bitmap changes from the default cover to the track's
            // cover.
            assertTrue(Device.waitFor(() -> ((RoundedDrawable) cover.getDrawable()).getSourceBitmap() != defaultCover, 10000));
            assertNotNull(background.getBackground());
            for (Throwable unreleased : ShadowCloseGuard.getErrors()) {
                // No object that was left open may have been created in a stack that includes
                // Blur.fastblur.
                assertFalse(java.util.Arrays.toString(unreleased.getStackTrace()).contains("Blur.fastblur"));
            }
        } finally {
            server.data = new File("stubs/data");
        }
    }

    @Test
    public void bicolorBackgroundStaysBehindTheLayoutsControls() {
        ConstraintLayout layout = new ConstraintLayout(app);
        Button control = new Button(app);
        // The control is added before the background is set up.
        layout.addView(control);
        new Theme3Configurator(app).configureBackground(layout, Color.RED, Color.BLUE, "bicolor");
        // The control is still the last child, so anything configureBackground adds sits at a
        // lower index and is drawn beneath it.
        assertSame(control, layout.getChildAt(layout.getChildCount() - 1));
    }
}
