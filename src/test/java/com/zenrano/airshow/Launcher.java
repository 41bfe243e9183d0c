package com.zenrano.airshow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: starts the stand-in server and the app from its launcher
 * activity under Robolectric, plays the host's part, and prints and draws (target/screens/) each
 * screen it reaches. -Dtheme=1|2|3 picks the player's theme of the sample configuration,
 * -Dstandin.config=FILE another configuration in stubs/data, -Dtab=N then opens the Nth tab from the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        server.configuration = new File("stubs/data", System.getProperty("standin.config", "configuration.json"));
        if (System.getProperty("theme") != null) {
            configuration("themeGeneral", System.getProperty("theme"));
        }
        Activity player = run(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), 0);
        String tab = System.getProperty("tab");
        if (tab != null) {
            // The menu as a user opens it: theme 1's grid screen, or the left drawer of themes 2 and 3.
            player.findViewById(R.id.btn_menu).performClick();
            Device.idle();
            Activity grid = Device.next(player);
            if (grid != null) {
                show(grid, 10);
                grid.findViewById(Integer.parseInt(tab)).performClick();
                run(grid, 11);
            } else {
                ListView tabs = player.findViewById(R.id.menu_liste);
                tabs.getAdapter().getView(Integer.parseInt(tab), null, tabs).performClick();
                run(player, 11);
            }
        }
    }

    /** Shows each screen from this one on, as long as one asks for the next; returns the last. */
    private static Activity run(Activity screen, int n) throws Exception {
        Activity last = screen;
        for (; screen != null; n++) {
            final Activity current = screen;
            Device.waitFor(() -> org.robolectric.Shadows.shadowOf(current).peekNextStartedActivity() != null, 5000);
            show(screen, n);
            last = screen;
            screen = Device.next(screen);
        }
        return last;
    }

    static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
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
