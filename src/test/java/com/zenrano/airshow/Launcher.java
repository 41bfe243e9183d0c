package com.zenrano.airshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README), not a test: starts the stand-in server and the app from its launcher
 * activity under Robolectric, plays the host's part, and prints and draws (target/screens/) each
 * screen it reaches. The sample configuration is served with autoPlay on; -Dtheme=1|2|3 picks the
 * player's theme, -Dtab=N then opens the Nth tab from the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The theme defaults to "1" when -Dtheme is absent.
        configuration("themeGeneral", System.getProperty("theme", "1"), "tab.autoPlay", "YES");
        // Screens reached from the start are numbered from 0 in their file names. The menu is 10
        // and the screens after a tab start at 11.
        Activity player = run(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), 0);
        String tab = System.getProperty("tab");
        if (tab != null) {
            // The menu as a user opens it: theme 1's grid screen, or the left drawer of themes 2 and 3.
            player.findViewById(R.id.btn_menu).performClick();
            Device.idle();
            Activity grid = Device.next(player);
            // No new screen means the menu opened as a drawer inside the player (themes 2 and 3).
            if (grid != null) {
                show(grid, 10);
                // The -Dtab number is used directly as the grid button's view id.
                grid.findViewById(Integer.parseInt(tab)).performClick();
                run(grid, 11);
            } else {
                ListView tabs = player.findViewById(R.id.menu_liste);
                // A fresh row is built for that position and clicked, as a tap on the drawer
                // entry.
                tabs.getAdapter().getView(Integer.parseInt(tab), null, tabs).performClick();
                run(player, 11);
            }
        }
    }

    /** Shows each screen from this one on, as long as one asks for the next; returns the last. */
    private static Activity run(Activity screen, int n) throws Exception {
        Activity last = screen;
        // n grows by one per screen, so the file names keep the order the screens were reached.
        for (; screen != null; n++) {
            final Activity current = screen;
            // Gives each screen up to 5 s to ask for the next one. A screen that asks for none
            // ends the run after that wait.
            Device.waitFor(() -> shadowOf(current).peekNextStartedActivity() != null, 5000);
            if (current instanceof Lecture || current instanceof LectureTheme2 || current instanceof LectureTheme3) {
                playing(current);
            }
            show(screen, n);
            last = screen;
            screen = Device.next(screen);
        }
        return last;
    }

    /** Lets time pass on the player (autoPlay waits a second) until it plays and knows the title on air; prints both. */
    static void playing(Activity player) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Each turn moves the main looper's clock by 100 ms, so autoPlay's one-second delay
            // passes. The wait is capped at 15 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (state(player) == PlaybackStateCompat.STATE_PLAYING && metadata() != null
                    && metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST) != null) {
                break;
            }
        }
        // A further real second, plus 500 ms of looper time, lets late playback and metadata
        // updates land before printing.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        MediaMetadataCompat m = metadata();
        System.out.println("PLAYBACK " + state(player) + " NOW PLAYING "
                + (m == null ? "-" : m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + " - " + m.getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }

    private static int state(Activity player) {
        MediaControllerCompat c = MediaControllerCompat.getMediaController(player);
        // -1 when there is no controller yet or no playback state.
        return c == null || c.getPlaybackState() == null ? -1 : c.getPlaybackState().getState();
    }

    private static MediaMetadataCompat metadata() {
        return ReflectionHelpers.getField(Device.service, "mMetadata");
    }

    static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
        // 720 x 1280 px is the configured w360dp-h640dp at xhdpi (2x): 360 x 2 = 720 and 640 x 2 =
        // 1280.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, StringBuilder texts) {
        // Views that are not visible are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
