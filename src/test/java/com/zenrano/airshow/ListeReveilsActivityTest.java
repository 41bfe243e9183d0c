/*
 * Drives the alarm list screen the way a user reaches it, through the clock screen's list button,
 * and checks what it shows and what it writes to the "reveils" preferences. Alarms are kept there
 * as JSON strings under reveil0, reveil1 and so on, with a count key. In each alarm, as the
 * assertions read it, key "0" is the on flag, "1" to "7" are the Calendar days, "8" is the name
 * and "9" is the time. One test adds an alarm through the dialog. The other seeds three alarms
 * with RadioReveilTest.store, then switches, edits and deletes them and leaves by the back button.
 */
package com.zenrano.airshow;

import static com.zenrano.airshow.RadioReveilTest.alarm;
import static com.zenrano.airshow.RadioReveilTest.store;
import static com.zenrano.airshow.RadioReveilTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListeReveilsActivityTest extends AppTestBase {
    /**
     * Indexed by Calendar day minus one, Sunday first, so DAY_BUTTONS[Calendar.MONDAY - 1] is the
     * dialog's Monday button; ROW_DAYS maps the same way onto a row's day labels.
     */
    private static final int[] DAY_BUTTONS = {R.id.setdimanche, R.id.setlundi, R.id.setmardi, R.id.setmercredi, R.id.setjeudi, R.id.setvendredi, R.id.setsamedi};
    private static final int[] ROW_DAYS = {R.id.dim_actif, R.id.lun_actif, R.id.mar_actif, R.id.mer_actif, R.id.jeu_actif, R.id.ven_actif, R.id.sam_actif};

    /** The list opened from the clock screen's list button. */
    private ListeReveilsActivity_ list() throws Exception {
        storeConfiguration();
        RadioReveilActivity_ clock = RadioReveilTest.clock(app);
        clock.findViewById(R.id.btn_liste).performClick();
        // Device.next builds the screen the click started and runs the main looper; it returns
        // null if nothing was started, which would only surface later as a NullPointerException.
        return (ListeReveilsActivity_) Device.next(clock);
    }

    private static View row(ListeReveilsActivity_ list, int position) {
        // No recycled view is passed, so the adapter builds the row anew from its current data;
        // calling this again after a change shows what a scrolled-back row would show.
        return list.liste.getAdapter().getView(position, null, list.liste);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("reveils", Context.MODE_PRIVATE);
    }

    private JSONObject stored(int i) throws Exception {
        // A missing key yields "", and parsing "" throws JSONException, so asking for an index at
        // or past count fails the test instead of giving an empty alarm.
        return new JSONObject(prefs().getString("reveil" + i, ""));
    }

    private static void assertBlueDays(View row, int... days) {
        // For each Calendar day 1..7, a label must be blue exactly when that day is listed; with
        // SUNDAY and SATURDAY, only ROW_DAYS[0] and ROW_DAYS[6] may be blue.
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            boolean on = false;
            for (int day : days) {
                on |= day == d;
            }
            assertEquals("day " + d, on, ((TextView) row.findViewById(ROW_DAYS[d - 1])).getCurrentTextColor() == Color.BLUE);
        }
    }

    @Test
    public void addingAnAlarmFromTheDialogStoresAndListsIt() throws Exception {
        ListeReveilsActivity_ list = list();
        // With empty storage the no-alarm text shows before anything is added.
        assertEquals(View.VISIBLE, list.txtNoReveil.getVisibility());

        list.findViewById(R.id.btn_ajoutreveil).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker time = dialog.findViewById(R.id.heure_reveil);
        time.setHour(7);
        time.setMinute(5);
        ((EditText) dialog.findViewById(R.id.nomAlarme)).setText("Wake up");
        // Next weekday in Calendar's 1..7 numbering, the numbering alarm's other day arguments
        // use: today() 3 gives 4, and 7 (Saturday) wraps to 1 (Sunday).
        int tomorrow = today() % 7 + 1;
        dialog.findViewById(DAY_BUTTONS[tomorrow - 1]).performClick();
        dialog.findViewById(R.id.btn_enregistrereveil).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(1, prefs().getInt("count", 0));
        // Today's day is expected besides the clicked one, so the dialog must start with today
        // already selected.
        JSONObject expected = alarm(true, "07:05", "Wake up", today(), tomorrow);
        // Keys "0" to "9" are compared one by one as strings, which covers the on flag and each
        // day flag as well as name and time.
        for (int k = 0; k <= 9; k++) {
            assertEquals("key " + k, expected.getString(String.valueOf(k)), stored(0).getString(String.valueOf(k)));
        }
        assertEquals(View.GONE, list.txtNoReveil.getVisibility());
        View row = row(list, 0);
        assertEquals("07:05", ((TextView) row.findViewById(R.id.heure)).getText().toString());
        assertEquals("Wake up", ((TextView) row.findViewById(R.id.nom)).getText().toString());
        assertBlueDays(row, today(), tomorrow);
    }

    @Test
    public void switchEditDeleteKeepTheKeysContiguousAndBackReturnsToTheClock() throws Exception {
        // Alarm A spans both week ends, Sunday and Saturday, the first and last ROW_DAYS entries.
        store(app, alarm(true, "06:30", "A", Calendar.SUNDAY, Calendar.SATURDAY), alarm(true, "07:00", "B", Calendar.MONDAY),
                alarm(true, "08:00", "C", Calendar.FRIDAY));
        ListeReveilsActivity_ list = list();
        assertEquals(3, list.liste.getAdapter().getCount());
        assertBlueDays(row(list, 0), Calendar.SUNDAY, Calendar.SATURDAY);

        // the bell switches an alarm off in storage
        ImageView bell = row(list, 1).findViewById(R.id.img_alarme);
        bell.performClick();
        // Row 1 is alarm B; its on flag in storage drops to 0 at the click itself, with no save
        // step.
        assertEquals(0, stored(1).getInt("0"));
        assertEquals(R.drawable.alarm_nocheck, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // the row drawn again (scrolling) shows the stored state
        ImageView redrawn = row(list, 1).findViewById(R.id.img_alarme);
        assertEquals(R.drawable.alarm_nocheck, shadowOf(redrawn.getDrawable()).getCreatedFromResId());

        // edit: the dialog shows the alarm; an empty name gives the default name; count unchanged
        row(list, 0).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        TimePicker time = edit.findViewById(R.id.heure_reveil);
        EditText name = edit.findViewById(R.id.nomAlarme);
        assertEquals(app.getString(R.string.update), ((Button) edit.findViewById(R.id.btn_enregistrereveil)).getText().toString());
        assertEquals(6, time.getHour());
        assertEquals("A", name.getText().toString());
        name.setText("");
        time.setHour(9);
        time.setMinute(15);
        edit.findViewById(R.id.btn_enregistrereveil).performClick();
        // Editing replaces reveil0 in place: the count stays 3, and A's Saturday flag survives the
        // changed time and name.
        assertEquals(3, prefs().getInt("count", 0));
        assertEquals("09:15", stored(0).getString("9"));
        // The emptied name is stored as the app's default R.string.alarm text.
        assertEquals(app.getString(R.string.alarm), stored(0).getString("8"));
        assertEquals("1", stored(0).getString(String.valueOf(Calendar.SATURDAY)));

        // delete the middle one: the last moves down, no gap, count follows
        row(list, 1).performClick();
        // The delete button lives in the same dialog that the row click opens for editing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_deletereveil).performClick();
        assertEquals(2, prefs().getInt("count", 0));
        // C moved from reveil2 to reveil1 and reveil2 is gone, so the keys stay 0..count-1 with no
        // gap.
        assertEquals("C", stored(1).getString("8"));
        assertFalse(prefs().contains("reveil2"));
        assertEquals(2, list.liste.getAdapter().getCount());
        assertEquals("C", ((TextView) row(list, 1).findViewById(R.id.nom)).getText().toString());

        list.findViewById(R.id.btn_retour).performClick();
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(RadioReveilActivity_.class.getName(), back.getComponent().getClassName());
        // Back starts a new clock screen carrying its background name and also finishes the list.
        assertEquals("fond_reveil", back.getStringExtra("backgroundreveilappfield"));
        assertTrue(list.isFinishing());
    }
}
