/*
 * Lists the alarms kept in the private "reveils" preferences and lets the user add, edit, switch
 * on or off and delete them through a dialog. Each alarm is a JSON object stored under "reveil0"
 * up to "reveil{count-1}", and "count" holds how many there are. loadListeReveils reads every slot
 * in order into a fresh ItemAdapter, so a row's position equals its slot number. The add and edit
 * dialogs both call initDialog, which binds the dialog's views into activity fields that the save
 * listeners read when clicked. Both dialogs save through addReveil, which writes the slot and
 * reloads the list, while deleting shifts each following slot down by one.
 */
package com.zenrano.airshow;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AndroidAnnotations generates a subclass of this activity that fills the annotated fields from
 * the intent extras, the layout and system services.
 */
@EActivity(R.layout.activity_liste_reveils)
public class ListeReveilsActivity extends BaseOtherActivity {

    /**
     * Day toggles of the dialog most recently passed to initDialog. A tag of 1 means the day is
     * selected, and the save handlers turn every tag into a string for storage.
     */
    private Button btn_lundi;
    private Button btn_mardi;
    private Button btn_mercredi;
    private Button btn_jeudi;
    private Button btn_vendredi;
    private Button btn_samedi;
    private Button btn_dimanche;
    private Button saveReveil;
    private Button deleteReveil;
    private Button cancelReveil;

    /**
     * initDialog puts this picker in 24-hour mode, so getCurrentHour runs from 0 to 23.
     */
    private TimePicker heure_reveil;
    private EditText nomAlarme;

    private SharedPreferences prefs;
    /**
     * loadListeReveils replaces this with a new adapter on every reload.
     */
    private ItemAdapter itemsAdapter;

    @Extra
    protected int idonglet;
    @ViewById
    protected TextView txtNoReveil;
    @SystemService
    protected LayoutInflater layoutInflaterService;
    @ViewById
    protected ListView liste;
    @Extra
    protected String headerColor;
    @Extra
    protected String headerTextColor;
    @Extra
    protected String titre;

    /**
     * Returns to the alarm screen and finishes this one, so going back does not leave this list on
     * the stack.
     */
    @Override
    protected void btn_retour() {
        Intent intent = new Intent(this, RadioReveilActivity_.class);
        // The alarm screen needs its whole tab configuration (background, colours) back.
        intent.putExtras(getIntent());
        intent.putExtra("headerColor", headerColor);
        intent.putExtra("headerTextColor", headerTextColor);
        intent.putExtra("titre", titre);
        startActivity(intent);
        finish();
    }

    /**
     * A stored count above zero loads the list; otherwise the empty-list text is shown. A
     * JSONException from a bad slot is printed and leaves the list without rows, because items are
     * only added after every slot has parsed.
     */
    @Override
    protected void init() {
        initHeader(headerColor, headerTextColor, titre, false);
        addAjoutReveilButton();

        final ImageButton btnAjoutReveil = (ImageButton) findViewById(R.id.btn_ajoutreveil);
        // prefs must be assigned before the load below and before any dialog or row listener reads
        // it.
        prefs = getSharedPreferences("reveils", Context.MODE_PRIVATE);

        itemsAdapter = new ItemAdapter();
        liste.setAdapter(itemsAdapter);

        btnAjoutReveil.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showAjoutReveil();
            }
        });

        try {
            if(prefs.getInt("count", 0) > 0) {
                loadListeReveils();
            } else {
                txtNoReveil.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the add dialog with today's day preselected. Saving appends a new slot.
     */
    private void showAjoutReveil() {
        View c = layoutInflaterService.inflate(R.layout.dialog_reveil, null);
        initDialog(c);

        saveReveil.setText(getString(R.string.add));

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so exactly one button gets tag 1
        // and the selected grey.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        switch(day) {
            case Calendar.SUNDAY:
                btn_dimanche.setTag(1);
                btn_dimanche.setBackgroundColor(Color.parseColor("#cccccc"));
                break;
            case Calendar.MONDAY:
                btn_lundi.setTag(1);
                btn_lundi.setBackgroundColor(Color.parseColor("#cccccc"));
                break;
            case Calendar.TUESDAY:
                btn_mardi.setTag(1);
                btn_mardi.setBackgroundColor(Color.parseColor("#cccccc"));
                break;
            case Calendar.WEDNESDAY:
                btn_mercredi.setTag(1);
                btn_mercredi.setBackgroundColor(Color.parseColor("#cccccc"));
                break;
            case Calendar.THURSDAY:
                btn_jeudi.setTag(1);
                btn_jeudi.setBackgroundColor(Color.parseColor("#cccccc"));
                break;
            case Calendar.FRIDAY:
                btn_vendredi.setTag(1);
                btn_vendredi.setBackgroundColor(Color.parseColor("#cccccc"));
                break;
            case Calendar.SATURDAY:
                btn_samedi.setTag(1);
                btn_samedi.setBackgroundColor(Color.parseColor("#cccccc"));
                break;
            default:
                break;
        }

        final Dialog dialogReveil = new Dialog(this);
        dialogReveil.setContentView(c);

        saveReveil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Builds "HH:MM" with zero padding. For example, 7 h 5 min gives "7" and then
                // "07", then "5" becomes "05", so the result is "07:05". The variable min holds
                // the hour text first.
                String min = heure_reveil.getCurrentHour().toString();
                String heure = (heure_reveil.getCurrentHour() < 10) ? "0" + min : min;
                min = heure_reveil.getCurrentMinute().toString();
                heure = heure + ':' + ((heure_reveil.getCurrentMinute() < 10) ? "0" + min : min);

                // The array is Sunday-first, which matches keys "1" to "7" in addReveil and the
                // button order in showModifReveil.
                String[] cron = new String[]{btn_dimanche.getTag().toString(), btn_lundi.getTag().toString(), btn_mardi.getTag().toString(),
                        btn_mercredi.getTag().toString(), btn_jeudi.getTag().toString(), btn_vendredi.getTag().toString(),
                        btn_samedi.getTag().toString()};

                // An empty name falls back to the R.string.alarm text.
                String nom = getString(R.string.alarm);
                if(nomAlarme.getText().length() > 0) {
                    nom = nomAlarme.getText().toString();
                }
                // If the write fails, the error is only printed. The dialog still closes and the
                // "add" toast still shows.
                try {
                    addReveil(nom, heure, cron, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialogReveil.dismiss();
                showToast("add");
                // At least one alarm now exists, so the empty-list text is hidden.
                txtNoReveil.setVisibility(View.GONE);
            }
        });

        cancelReveil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogReveil.dismiss();
            }
        });

        // The transparent window background leaves only the layout's own drawing visible, and TOP
        // gravity places the dialog at the top of the screen.
        Window window = dialogReveil.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP;
        window.setAttributes(wlp);

        dialogReveil.show();
    }

    /**
     * Stores one alarm, always marked active. An empty idReveil appends at slot count and raises
     * count; with count 2, for example, it writes "reveil2" and sets count to 3. Any other id
     * overwrites that key and keeps its slot. commit writes synchronously, so the reload that
     * follows sees the new values.
     */
    private void addReveil(String nom, String heure, String[] cron, String idReveil) throws JSONException {
        // keys: "0" = active, "1".."7" = days from Sunday, "8" = name, "9" = time
        String[] reveils = new String[] {"1", cron[0], cron[1], cron[2], cron[3], cron[4], cron[5], cron[6], nom, heure};
        JSONObject listeReveils = new JSONObject();

        // The array index becomes the key, so entries go to "0" through "9".
        int i = 0;
        for(String reveil : reveils) {
            listeReveils.put(String.valueOf(i), reveil);
            i++;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if(idReveil == "") {
            int countReveil = prefs.getInt("count", 0);
            editor.putString("reveil"+String.valueOf(countReveil), listeReveils.toString());
            editor.putInt("count", countReveil+1);
        } else {
            editor.remove(idReveil);
            editor.putString(idReveil, listeReveils.toString());
        }
        editor.commit();

        try {
            loadListeReveils();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reveil0 = prefs.getString("reveil0", "");
        int j = 1;
        while(!reveil0.equals("")) {
            reveil0 = prefs.getString("reveil"+String.valueOf(j), "");
            j++;
        }
    }

    /**
     * Rebuilds the whole list from storage, reading slots 0 to count-1 in order.
     */
    public void loadListeReveils() throws JSONException {
        List<ReveilItem> items = new ArrayList<ReveilItem>();
        itemsAdapter = new ItemAdapter();
        liste.setAdapter(itemsAdapter);
        int countReveil = prefs.getInt("count", 0);
        for(int i = 0; i < countReveil; i++) {
            String idReveil = "reveil"+String.valueOf(i);
            // A missing slot returns "", which JSONObject rejects with a JSONException. That ends
            // the load before any row is added.
            String json_reveil = prefs.getString(idReveil, "");
            JSONObject root = new JSONObject(json_reveil);

            int[] cron = new int[]{root.getInt("1"), root.getInt("2"), root.getInt("3"), root.getInt("4"), root.getInt("5"), root.getInt("6"), root.getInt("7")};
            // The slot index is passed along with the time ("9"), name ("8"), active flag ("0")
            // and the Sunday-first day flags.
            items.add(new ReveilItem(i, root.getString("9"), root.getString("8"), root.getInt("0"), cron));
        }
        if(items.size() > 0) {
            itemsAdapter.addItems(items);
            itemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the rows for one load. Each row's listeners use the row position as the slot number.
     */
    private class ItemAdapter extends BaseAdapter implements View.OnClickListener {
        private final List<ReveilItem> reveils;
        private LayoutInflater layoutInflater;

        public ItemAdapter() {
            reveils = new ArrayList<ReveilItem>();
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return reveils.size();
        }

        @Override
        public ReveilItem getItem(int position) {
            return reveils.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which is also the slot index.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ReveilItem item = getItem(position);

            final ViewHolder holder = new ViewHolder();
            // A new row is inflated on every call, ignoring convertView. Day labels that are only
            // ever turned blue therefore never carry a colour left over from another row.
            convertView = layoutInflater.inflate(R.layout.reveil_item, null);
            holder.heure = (TextView) convertView.findViewById(R.id.heure);
            holder.nom = (TextView) convertView.findViewById(R.id.nom);
            holder.lundi = (TextView) convertView.findViewById(R.id.lun_actif);
            holder.mardi = (TextView) convertView.findViewById(R.id.mar_actif);
            holder.mercredi = (TextView) convertView.findViewById(R.id.mer_actif);
            holder.jeudi = (TextView) convertView.findViewById(R.id.jeu_actif);
            holder.vendredi = (TextView) convertView.findViewById(R.id.ven_actif);
            holder.samedi = (TextView) convertView.findViewById(R.id.sam_actif);
            holder.dimanche = (TextView) convertView.findViewById(R.id.dim_actif);

            holder.img_alarme = (ImageView) convertView.findViewById(R.id.img_alarme);

            convertView.setTag(holder);

            holder.heure.setText(item.getHeure_reveil());
            holder.nom.setText(item.getNom_reveil());
            if(item.getLundi() == 1) holder.lundi.setTextColor(Color.BLUE);
            if(item.getMardi() == 1) holder.mardi.setTextColor(Color.BLUE);
            if(item.getMercredi() == 1) holder.mercredi.setTextColor(Color.BLUE);
            if(item.getJeudi() == 1) holder.jeudi.setTextColor(Color.BLUE);
            if(item.getVendredi() == 1) holder.vendredi.setTextColor(Color.BLUE);
            if(item.getSamedi() == 1) holder.samedi.setTextColor(Color.BLUE);
            if(item.getDimanche() == 1) holder.dimanche.setTextColor(Color.BLUE);
            // The listeners read this at click time to build the "reveil"+position key.
            holder.position = position;

            // The icon starts unchecked and becomes checked only when the stored flag is 1.
            holder.img_alarme.setImageResource(R.drawable.alarm_nocheck);
            if(item.getActif() == 1) holder.img_alarme.setImageResource(R.drawable.alarm_check);
            holder.img_alarme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling the icon flips "0" between 1 and 0 in storage and in the row's item.
                    // The list is not reloaded; only this row's icon changes.
                    String idReveil = "reveil"+String.valueOf(holder.position);
                    String json_reveil = prefs.getString(idReveil, "");

                    if(json_reveil != "") {
                        JSONObject root = new JSONObject();
                        try {
                            root = new JSONObject(json_reveil);

                            // For example, a stored 1 switches the icon to unchecked and stores 0.
                            if(root.getInt("0") == 1) {
                                holder.img_alarme.setImageResource(R.drawable.alarm_nocheck);
                                root.remove("0");
                                root.put("0", 0);
                            } else {
                                holder.img_alarme.setImageResource(R.drawable.alarm_check);
                                root.remove("0");
                                root.put("0", 1);
                            }
                            item.setActif(root.getInt("0"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The whole object is written back under the same key, so the alarm's
                        // other fields are kept.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(idReveil);
                        editor.putString(idReveil, root.toString());
                        editor.commit();
                    }
                }
            });

            // Tapping anywhere on the row opens the edit dialog for that slot.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String idReveil = "reveil"+String.valueOf(holder.position);
                    try {
                        showModifReveil(idReveil);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }

        @Override
        public void onClick(View v) {
            Integer position = ((ViewHolder) v.getTag()).position;
        }

        /**
         * Rows are inserted at the front. loadListeReveils calls this only on a newly built
         * adapter, so rows stay in slot order.
         */
        public void addItems(List<ReveilItem> items) {
            reveils.addAll(0, items);
        }
    }

    /**
     * Keeps one row's views together with its slot position, which the row's click listeners
     * capture.
     */
    static class ViewHolder {
        TextView nom;
        TextView heure;
        TextView lundi;
        TextView mardi;
        TextView mercredi;
        TextView jeudi;
        TextView vendredi;
        TextView samedi;
        TextView dimanche;
        ImageView img_alarme;
        int position;
    }

    /**
     * Binds the dialog's views into the activity fields and wires the day toggles. It must run
     * before any of those fields are used for a newly inflated dialog.
     */
    public void initDialog(View c) {
        saveReveil = (Button) c.findViewById(R.id.btn_enregistrereveil);
        deleteReveil = (Button) c.findViewById(R.id.btn_deletereveil);
        cancelReveil = (Button) c.findViewById(R.id.btn_annuler);

        nomAlarme = (EditText) c.findViewById(R.id.nomAlarme);
        btn_lundi = (Button) c.findViewById(R.id.setlundi);
        btn_mardi = (Button) c.findViewById(R.id.setmardi);
        btn_mercredi = (Button) c.findViewById(R.id.setmercredi);
        btn_jeudi = (Button) c.findViewById(R.id.setjeudi);
        btn_vendredi = (Button) c.findViewById(R.id.setvendredi);
        btn_samedi = (Button) c.findViewById(R.id.setsamedi);
        btn_dimanche = (Button) c.findViewById(R.id.setdimanche);

        heure_reveil = (TimePicker) c.findViewById(R.id.heure_reveil);
        heure_reveil.setIs24HourView(true);

        // Shared by the seven day buttons. equals(1) compares against Integer 1, so any other tag
        // counts as unselected and becomes 1; a selected day goes back to 0 and its default
        // background.
        View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View view) {
                if(view.getTag().equals(1)) {
                    view.setTag(0);
                    view.setBackgroundResource(R.drawable.btn_jours);
                } else {
                    view.setTag(1);
                    view.setBackgroundColor(Color.parseColor("#cccccc"));
                }
            }
        };

        // Enter hides the keyboard. Returning true consumes the key, so the field never receives
        // it.
        nomAlarme.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomAlarme.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        btn_lundi.setOnClickListener(ocl);
        btn_mardi.setOnClickListener(ocl);
        btn_mercredi.setOnClickListener(ocl);
        btn_jeudi.setOnClickListener(ocl);
        btn_vendredi.setOnClickListener(ocl);
        btn_samedi.setOnClickListener(ocl);
        btn_dimanche.setOnClickListener(ocl);
    }

    /**
     * Opens the dialog filled from the slot's stored JSON, adding update and delete actions. A
     * missing or invalid slot throws before the dialog is built.
     */
    protected void showModifReveil(final String idReveil) throws JSONException {
        View c = layoutInflaterService.inflate(R.layout.dialog_reveil, null);
        initDialog(c);

        // The delete button is shown only in edit mode.
        deleteReveil.setVisibility(View.VISIBLE);
        deleteReveil.setPadding(10, 30, 10, 10);

        saveReveil.setText(getString(R.string.update));
        String json_reveil = prefs.getString(idReveil, "");

        JSONObject root = new JSONObject(json_reveil);

        // i starts at 1 because day keys run from "1" (Sunday) to "7" (Saturday), in the same
        // order as the buttons.
        int i = 1;
        for(Button button : new Button[]{btn_dimanche, btn_lundi, btn_mardi, btn_mercredi, btn_jeudi, btn_vendredi, btn_samedi}) {
            if(root.getInt(String.valueOf(i)) == 1) {
                button.setTag(1);
                button.setBackgroundColor(Color.parseColor("#cccccc"));
            } else {
                // An unselected day only gets the default background; its tag is left unchanged.
                button.setBackgroundResource(R.drawable.btn_jours);
            }
            i++;
        }

        // The stored time is "HH:MM", so "07:05", for example, sets the hour to 7 and the minute
        // to 5.
        String[] heureReveil = root.getString("9").split(":");
        heure_reveil.setCurrentHour(Integer.parseInt(heureReveil[0]));
        heure_reveil.setCurrentMinute(Integer.parseInt(heureReveil[1]));
        nomAlarme.setText(root.getString("8"));

        // Replaces the identical Enter listener that initDialog set.
        nomAlarme.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomAlarme.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        final Dialog dialogReveil = new Dialog(ListeReveilsActivity.this);
        dialogReveil.setContentView(c);

        saveReveil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String min = heure_reveil.getCurrentHour().toString();
                String heure = (heure_reveil.getCurrentHour() < 10) ? "0" + min : min;
                min = heure_reveil.getCurrentMinute().toString();
                heure = heure + ':' + ((heure_reveil.getCurrentMinute() < 10) ? "0" + min : min);

                String[] cron = new String[]{btn_dimanche.getTag().toString(), btn_lundi.getTag().toString(), btn_mardi.getTag().toString(),
                        btn_mercredi.getTag().toString(), btn_jeudi.getTag().toString(), btn_vendredi.getTag().toString(),
                        btn_samedi.getTag().toString()};

                String nom = getString(R.string.alarm);
                if(nomAlarme.getText().length() > 0) {
                    nom = nomAlarme.getText().toString();
                }
                try {
                    // Passing the key makes addReveil overwrite the slot in place, so the row
                    // keeps its position.
                    addReveil(nom, heure, cron, idReveil);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialogReveil.dismiss();
                showToast("modif");
            }
        });

        cancelReveil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogReveil.dismiss();
            }
        });

        deleteReveil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // "reveil" is six characters long, so substring(6) gives the slot number, e.g.
                // "reveil3" gives 3.
                int countRemove = Integer.parseInt(idReveil.substring(6));
                String countPref = idReveil;

                editor.remove(countPref);

                // shift the following alarms down by one slot
                String reveil = "reveil"+String.valueOf(countRemove+1);
                String value = prefs.getString(reveil, "");
                // Reads go through prefs, which only reflects committed data, so the loop sees the
                // original values while the editor collects changes; for a key changed twice, the
                // later call wins. For example, with count 3, deleting reveil0 moves reveil1 to
                // reveil0 and reveil2 to reveil1, then removes reveil2.
                while(value != "") {
                    editor.putString(countPref, value);
                    editor.remove(reveil);
                    countRemove++;
                    countPref = "reveil"+String.valueOf(countRemove);
                    reveil = "reveil"+String.valueOf(countRemove+1);
                    value = prefs.getString(reveil, "");
                }

                // count drops by exactly one and is committed together with the shifted slots.
                int countReveil = prefs.getInt("count", 0) - 1;
                editor.putInt("count", countReveil);
                editor.commit();

                // The last alarm is gone, so the empty-list text is shown again.
                if(countReveil == 0) {
                    txtNoReveil.setVisibility(View.VISIBLE);
                }

                try {
                    loadListeReveils();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialogReveil.dismiss();

                showToast("delete");
            }
        });

        Window window = dialogReveil.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP;
        window.setAttributes(wlp);

        dialogReveil.show();
    }

    /**
     * Shows a long, full-width toast at the bottom. "add" and "modif" select their texts, and any
     * other value, such as "delete", shows the deletion texts.
     */
    public void showToast(String etat) {
        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        TextView titreTxt = (TextView) layout.findViewById(R.id.titreToast);
        TextView contenuTxt = (TextView) layout.findViewById(R.id.contenuToast);

        if(etat.equals("add")) {
            titreTxt.setText(getString(R.string.new_alarm));
            contenuTxt.setText(getString(R.string.confirm_new_alarm));
        } else if(etat.equals("modif")) {
            titreTxt.setText(getString(R.string.update_alarm));
            contenuTxt.setText(getString(R.string.confirm_update_alarm));
        } else {
            titreTxt.setText(getString(R.string.delete_alarm));
            contenuTxt.setText(getString(R.string.confirm_delete_alarm));
        }

        toast.show();
    }
}
