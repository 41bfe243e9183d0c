/*
 * Tests the alarm-clock tab and the players' alarm timer under Robolectric. The first two tests
 * save alarms with store, then open the tab either from the menu or through clock, which builds
 * the same extras the drawer sends. They check the header, background, bell, ticking seconds,
 * highlighted weekday and the alarm list. The other tests build a Lecture_ with player and use
 * dueTick to pick a coming timer tick near a whole minute. They save alarms for that minute with
 * hhmm and day, then watch the service's media session through playing. The alarms must be saved
 * before the chosen tick runs.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioReveilTest extends AppTestBase {
    /**
     * Position of the alarm tab in the configuration's "onglets" list; the first test also uses it
     * as the id of the menu entry it clicks.
     */
    static final int REVEIL_TAB = 7;
    /**
     * Ordered Sunday to Saturday, so Calendar.DAY_OF_WEEK minus one indexes it: Sunday (1) gives
     * 0, Saturday (7) gives 6.
     */
    static final int[] DAY_VIEWS = {R.id.j_dim, R.id.j_lun, R.id.j_mar, R.id.j_mer, R.id.j_jeu, R.id.j_ven, R.id.j_sam};

    /** An alarm as ListeReveilsActivity stores it: "0" on, "1".."7" days from Sunday, "8" name, "9" HH:mm. */
    static JSONObject alarm(boolean on, String time, String name, int... days) throws Exception {
        JSONObject o = new JSONObject().put("0", on ? "1" : "0").put("8", name).put("9", time);
        // Every day is first written as "0" so that days not passed stay off; the loop below then
        // switches on the given ones, and a repeated day just writes "1" again.
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            o.put(String.valueOf(d), "0");
        }
        for (int d : days) {
            o.put(String.valueOf(d), "1");
        }
        return o;
    }

    static void store(Context context, JSONObject... alarms) {
        // clear() drops alarms from an earlier store, so afterwards exactly the given array is
        // saved as "reveil0".."reveilN-1" with "count" N; commit writes synchronously so the
        // activity reads it at once.
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("reveils", Context.MODE_PRIVATE).edit().clear();
        for (int i = 0; i < alarms.length; i++) {
            editor.putString("reveil" + i, alarms[i].toString());
        }
        editor.putInt("count", alarms.length).commit();
    }

    static int today() {
        // Ranges from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /** The reveil tab opened as the left drawer opens it: the tab's keys as String extras, its index as "idonglet". */
    static RadioReveilActivity_ clock(Context context, String... overrides) {
        // The unchecked casts need "onglets" to be a list of maps with more than REVEIL_TAB
        // entries, or the cast or get throws.
        Map<String, Object> tab = ((List<Map<String, Object>>) AppConfig.getInstance(context).properties.get("onglets")).get(REVEIL_TAB);
        Intent i = new Intent(context, RadioReveilActivity_.class);
        for (Map.Entry<String, Object> e : tab.entrySet()) {
            i.putExtra(e.getKey(), String.valueOf(e.getValue()));
        }
        // Overrides are key/value pairs written after the tab's own keys, so they replace extras
        // of the same name; an odd count throws ArrayIndexOutOfBoundsException.
        for (int k = 0; k < overrides.length; k += 2) {
            i.putExtra(overrides[k], overrides[k + 1]);
        }
        i.putExtra("idonglet", REVEIL_TAB);
        // setup() takes the activity through create, start and resume; Device.idle then runs
        // queued work before the activity is handed back.
        RadioReveilActivity_ clock = Robolectric.buildActivity(RadioReveilActivity_.class, i).setup().get();
        Device.idle();
        return clock;
    }

    @Test
    public void clockFromTheMenuTicksShowsTodayTheBellAndOpensTheList() throws Exception {
        storeConfiguration();
        // One disabled and one enabled alarm: the enabled one should show the bell, and the list
        // should count both.
        store(app, alarm(false, "06:00", "Off"), alarm(true, "07:30", "Work", Calendar.MONDAY));
        MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
        menu.findViewById(REVEIL_TAB).performClick();
        RadioReveilActivity_ clock = (RadioReveilActivity_) Device.next(menu);

        assertEquals("Alarm", ((TextView) clock.findViewById(R.id.titre_header)).getText().toString());
        // assertSame checks identity: the background must be the very drawable cached under
        // "fond_reveil".
        assertSame(AppConfig.getInstance(app).images.get("fond_reveil"), clock.findViewById(R.id.horaire1).getBackground());
        assertEquals(R.drawable.ios7_bell, shadowOf(((ImageView) clock.findViewById(R.id.alarme_actif)).getDrawable()).getCreatedFromResId());
        // The hour is compared with two digits, e.g. "07"; this read happens after rendering, so
        // it fails if the hour turns in between.
        assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), ((TextView) clock.findViewById(R.id.heure1)).getText().toString());
        TextView todayView = clock.findViewById(DAY_VIEWS[today() - 1]);
        // today() % 7 is the next day's index: Saturday (7) gives 0, Sunday, and Monday (2) gives
        // 2, Tuesday; it never equals today() - 1.
        TextView otherDay = clock.findViewById(DAY_VIEWS[today() % 7]);
        assertTrue(todayView.getTextSize() > otherDay.getTextSize());
        TextView seconds = clock.findViewById(R.id.sec1);
        String shown = seconds.getText().toString();
        // The seconds text must change within 3000 ms, so at least one tick has to land in that
        // time.
        assertTrue("the clock ticks", Device.waitFor(() -> !seconds.getText().toString().equals(shown), 3000));

        clock.findViewById(R.id.btn_liste).performClick();
        ListeReveilsActivity_ list = (ListeReveilsActivity_) Device.next(clock);
        assertEquals(2, list.liste.getAdapter().getCount());
        assertEquals("Alarm", ((TextView) list.findViewById(R.id.titre_header)).getText().toString());
        clock.finish();
    }

    @Test
    public void clockWithoutAnEnabledAlarmOrABackgroundImage() throws Exception {
        storeConfiguration();
        store(app, alarm(false, "06:00", "Off", Calendar.MONDAY));
        // An empty background extra replaces the tab's value, and the test expects a plain colour
        // instead of an image.
        RadioReveilActivity_ clock = clock(app, "backgroundreveilappfield", "");
        // Only a disabled alarm is saved, so no bell drawable is expected.
        assertNull(((ImageView) clock.findViewById(R.id.alarme_actif)).getDrawable());
        LinearLayout background = clock.findViewById(R.id.horaire1);
        assertEquals(Color.parseColor("#263238"), ((ColorDrawable) background.getBackground()).getColor());
        clock.finish();
    }

    // The players' alarm timer (Lecture: every 30 s, an enabled alarm for today within 15 s of now starts playback).

    /** Lecture_ with the first tab's extras, as SplashScreenActivity opens it, once its media controller and radio are ready. */
    private Lecture_ player() throws Exception {
        Intent intent = playerIntent(Lecture_.class);
        // Taking start before the build lets the wait below require a run of the alarm task from
        // this player, so its next ticks can be predicted.
        long start = System.currentTimeMillis();
        Lecture_ player = Robolectric.buildActivity(Lecture_.class, intent).setup().get();
        TimerTask task = ReflectionHelpers.getField(player, "timerTaskReveil");
        assertTrue("player ready", Device.waitFor(() -> task.scheduledExecutionTime() >= start
                && MediaControllerCompat.getMediaController(player) != null
                && ReflectionHelpers.getField(player, "activeRadio") != null, 15000));
        return player;
    }

    /**
     * A coming tick of the player's alarm timer that falls well inside the window of a whole minute:
     * {tick, minute} in ms. A timer whose ticks both sit near the window's edges is replaced by a new player.
     */
    private long[] dueTick(Lecture_[] player) throws Exception {
        while (true) {
            TimerTask task = ReflectionHelpers.getField(player[0], "timerTaskReveil");
            for (int k = 1; k <= 3; k++) {
                // With ticks 30 s apart, k = 1..3 gives the next three. For example, a last run at
                // 10:00:12 gives 10:00:42, 18 s from 10:01:00 and rejected, then 10:01:12, 12 s
                // from 10:01:00 and accepted.
                long tick = task.scheduledExecutionTime() + 30000L * k;
                long minute = Math.round(tick / 60000.0) * 60000;
                // The tick must be over 2 s away, to leave time to save alarms, and within 13.5 s
                // of the rounded minute, inside the 15 s window with some margin.
                if (tick > System.currentTimeMillis() + 2000 && Math.abs(tick - minute) <= 13500) {
                    return new long[] {tick, minute};
                }
            }
            // When none of the three ticks fits, this timer is cancelled so it cannot fire. The 4
            // s pause starts the new player's timer at another phase, and the caller sees the new
            // player through the shared array slot.
            ReflectionHelpers.<Timer>getField(player[0], "timer_reveil").cancel();
            Thread.sleep(4000);
            player[0] = player();
        }
    }

    private static String hhmm(long millis) {
        // Uses the default time zone, like day, so the saved HH:mm and weekday describe the same
        // local moment.
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    private static int day(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    private static boolean playing() {
        MediaSessionCompat session = ReflectionHelpers.getField(Device.service, "mSession");
        PlaybackStateCompat state = session.getController().getPlaybackState();
        // Buffering counts as well, so a start that is still loading passes.
        return state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
    }

    @Test
    public void playerStartsPlayingAtAnAlarmDueNow() throws Exception {
        Lecture_[] player = {player()};
        long[] due = dueTick(player);
        // day(due[1]) rather than today() keeps the weekday right when the rounded minute crosses
        // midnight.
        store(app, alarm(true, hhmm(due[1]), "Wake", day(due[1])));
        assertFalse(playing());
        // Waits until 5 s past the chosen tick.
        assertTrue(Device.waitFor(RadioReveilTest::playing, due[0] - System.currentTimeMillis() + 5000));
    }

    @Test
    public void alarmOffForAnotherDayOrOutsideTheWindowDoesNotPlay() throws Exception {
        Lecture_[] player = {player()};
        long[] due = dueTick(player);
        int today = day(due[1]);
        int[] otherDays = new int[6];
        // Fills otherDays with the six weekdays other than the tick's.
        for (int d = 1, n = 0; d <= 7; d++) {
            if (d != today) {
                otherDays[n++] = d;
            }
        }
        // Each alarm breaks one rule: disabled, wrong days, or 60 s after or before the minute,
        // beyond the 15 s window.
        store(app, alarm(false, hhmm(due[1]), "Off", today), alarm(true, hhmm(due[1]), "Other days", otherDays),
                alarm(true, hhmm(due[1] + 60000), "Next minute", today), alarm(true, hhmm(due[1] - 60000), "Last minute", today));
        TimerTask task = ReflectionHelpers.getField(player[0], "timerTaskReveil");
        // First waits for the task to run at or after the chosen tick, then allows 2 s for
        // playback that must not start.
        assertTrue(Device.waitFor(() -> task.scheduledExecutionTime() >= due[0], due[0] - System.currentTimeMillis() + 5000));
        assertFalse(Device.waitFor(RadioReveilTest::playing, 2000));
    }
}
