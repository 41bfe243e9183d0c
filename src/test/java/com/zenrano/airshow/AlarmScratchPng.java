package com.zenrano.airshow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmScratchPng extends AppTestBase {
    static void png(android.app.Activity a, String f) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void draw() throws Exception {
        storeConfiguration();
        RadioReveilTest.store(app, RadioReveilTest.alarm(true, "07:30", "Work", 2, 3, 4), RadioReveilTest.alarm(false, "09:00", "Weekend", 1, 7));
        RadioReveilActivity_ clock = RadioReveilTest.clock(app);
        png(clock, "/tmp/alarm-clock.png");
        clock.findViewById(R.id.btn_liste).performClick();
        ListeReveilsActivity_ list = (ListeReveilsActivity_) Device.next(clock);
        png(list, "/tmp/alarm-list.png");
        list.findViewById(R.id.btn_ajoutreveil).performClick();
        Device.idle();
        View d = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        d.layout(0, 0, 720, d.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(720, Math.max(1, d.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/alarm-dialog.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
