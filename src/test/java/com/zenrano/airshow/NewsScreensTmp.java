package com.zenrano.airshow;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsScreensTmp extends AppTestBase {
    @Test
    public void screens() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        storeConfiguration();
        MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
        menu.findViewById(1).performClick();
        ActusActivity_ news = (ActusActivity_) Device.next(menu);
        ListView l = news.findViewById(R.id.liste);
        Device.waitFor(() -> l.getCount() > 0, 10000);
        Device.waitFor(() -> false, 3000);
        android.widget.ImageView ph = l.getChildAt(0).findViewById(R.id.photo);
        System.out.println("INFO " + org.robolectric.util.ReflectionHelpers.getField(ph.getDrawable(), "info"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("DRAWABLE " + ph.getDrawable() + " " + shadowOf(ph.getDrawable()).getCreatedFromResId());
        Launcher.show(news, 100);
        for (int i = 0; i < 1; i++) {
            l.getAdapter().getView(i, null, l).performClick();
            android.app.Activity d = Device.next(news);
            Device.waitFor(() -> false, 2000);
            Launcher.show(d, 101 + i);
        }
    }
}
