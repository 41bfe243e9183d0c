/*
 * Shows a digital clock screen with the current time, today's weekday label enlarged, and a bell
 * icon if any saved alarm entry is enabled. Its background image, or a plain color, is chosen from
 * intent extras and the screen's aspect ratio. init sets everything up and then starts a thread
 * that refreshes the time and blinks the separator every second; onDestroy interrupts that thread.
 * A list button opens ListeReveilsActivity_ and passes on this screen's extras.
 */
package com.zenrano.airshow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.airshow.autov2.utils.LogHelper;

import java.util.Calendar;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@EActivity(R.layout.activity_reveil)
public class RadioReveilActivity extends BaseOtherActivity
{
    @SuppressWarnings("unused")
	private static final String TAG = LogHelper.makeLogTag(RadioReveilActivity.class);

    protected
    @Extra
    String titre;
    protected
    @Extra
    String backgroundColor;
    protected
    @Extra
    String backgroundreveilappfield;
    protected
    @Extra
    String backgroundreveiliphoneXappfield;
       
    protected
    @Extra
    String headerColor;    
    protected
    @Extra
    int idonglet;
    protected
    @Extra
    String headerTextColor;
    @ViewById(R.id.horaire1)
    LinearLayout bgreveil;

    @ViewById(R.id.heure1)
    TextView heure1;
    @ViewById(R.id.heure2)
    TextView heure2;
    @ViewById(R.id.min1)
    TextView min1;
    @ViewById(R.id.min2)
    TextView min2;
    @ViewById(R.id.sec1)
    TextView sec1;
    @ViewById(R.id.sec2)
    TextView sec2;
    @ViewById(R.id.point1)
    TextView point1;
    @ViewById(R.id.point11)
    TextView point11;
    @ViewById(R.id.point2)
    TextView point2;
    @ViewById(R.id.point22)
    TextView point22;

    @ViewById(R.id.j_lun)
    TextView j_lun;
    @ViewById(R.id.j_mar)
    TextView j_mar;
    @ViewById(R.id.j_mer)
    TextView j_mer;
    @ViewById(R.id.j_jeu)
    TextView j_jeu;
    @ViewById(R.id.j_ven)
    TextView j_ven;
    @ViewById(R.id.j_sam)
    TextView j_sam;
    @ViewById(R.id.j_dim)
    TextView j_dim;
    
    protected LayoutInflater layoutInflaterService;

    private Drawable dr_bgreveil;
    /**
     * Created and started at the end of init and interrupted in onDestroy, so onDestroy depends on
     * init having run first.
     */
    private Thread timer;
    @Override
    protected void init()
    {
        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;
        this.addListeReveilButton();
        
        ImageButton liste = (ImageButton) findViewById(R.id.btn_liste);
        liste.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(RadioReveilActivity.this, ListeReveilsActivity_.class);
				// The whole tab configuration goes along, so the list's back button can reopen this screen.
				i.putExtras(getIntent());
				i.putExtra("headerColor", headerColor);
				i.putExtra("headerTextColor", headerTextColor);
				i.putExtra("titre", titre);
				startActivity(i);
			}
		});
        
        // The image background applies only when the field is non-null and at least one character
        // long; otherwise backgroundColor must be a valid color string, or parseColor throws.
        if(backgroundreveilappfield != null && backgroundreveilappfield.length() >= 1)
		 {
			WindowManager mWindowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			// getRealSize reports the full display size. For example, 1080x2160 gives a ratio of
			// 2.0 and takes the tall branch, while 1080x1920 gives about 1.78 and does not. In
			// landscape the ratio is below 1, so the tall image is never chosen.
			mWindowManager.getDefaultDisplay().getRealSize(size);
			// Tall screens (2:1 or more) use the alternate background when one is set
			if((float)size.y / (float)size.x >= 2)
			{
				// The literal text "null" counts as unset, because config values reach this screen
				// through String.valueOf, which turns null into "null".
				if(backgroundreveiliphoneXappfield != null && !backgroundreveiliphoneXappfield.equals("null") && backgroundreveiliphoneXappfield.length() > 0)
				{
					bgreveil.setBackground(AppConfig.getInstance(this).images.get(backgroundreveiliphoneXappfield));
				}
				else
				{
					bgreveil.setBackground(AppConfig.getInstance(this).images.get(backgroundreveilappfield));
				}
			}
			else
			{
				bgreveil.setBackground(AppConfig.getInstance(this).images.get(backgroundreveilappfield));
			}
		 }
		 else
		 {
			 bgreveil.setBackgroundColor(Color.parseColor(backgroundColor));
		 }

        // createFromAsset throws if either font file is absent from the assets, which stops init.
        Typeface Led = Typeface.createFromAsset(getAssets(), "fonts/Segment7Standard.otf");
        Typeface Led2 = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGII.TTF");

        ImageView alarmeActif = (ImageView) findViewById(R.id.alarme_actif);

        j_lun.setTypeface(Led2);
        j_mar.setTypeface(Led2);
        j_mer.setTypeface(Led2);
        j_jeu.setTypeface(Led2);
        j_ven.setTypeface(Led2);
        j_sam.setTypeface(Led2);
        j_dim.setTypeface(Led2);

        // Time digits use the first font, while the separators and weekday labels use the second.
        heure1.setTypeface(Led);
        heure2.setTypeface(Led);
        min1.setTypeface(Led);
        min2.setTypeface(Led);
        sec1.setTypeface(Led);
        sec2.setTypeface(Led);

        point1.setTypeface(Led2);
        point11.setTypeface(Led2);
        point2.setTypeface(Led2);
        point22.setTypeface(Led2);

        // The loop reads reveil0, reveil1 and so on until an entry is missing (the "" default
        // comes back) or an enabled one is found; count only decides whether to scan at all. For
        // example, if reveil0 is {"0":0} and reveil1 is {"0":1}, the bell appears on the second
        // pass.
        SharedPreferences settings = getSharedPreferences("reveils", Context.MODE_PRIVATE);
        int nombre_reveils = settings.getInt("count",0);
        boolean alarm = false;
        if(nombre_reveils > 0)
        {
            String reveils = settings.getString("reveil0", "");
            int i=1;
            while(reveils != "" && !alarm)
            {
                try {
                    JSONObject object=new JSONObject(reveils);
                    if(object.getInt("0") == 1)
                    {
                        alarmeActif.setImageResource(R.drawable.ios7_bell);
                        alarm = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                reveils = settings.getString("reveil" + String.valueOf(i), "");
                i++;
            }
        }

        final Calendar c = Calendar.getInstance();
        int seconde = c.get(Calendar.SECOND);
        int minute = c.get(Calendar.MINUTE);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // Values below 10 are zero-padded, so 7 seconds shows as "07"; the same is done for
        // minutes and hours.
        sec1.setText(String.valueOf(seconde));
        if (seconde < 10) sec1.setText("0" + String.valueOf(seconde));
        min1.setText(String.valueOf(minute));
        if (minute < 10) min1.setText("0" + String.valueOf(minute));
        heure1.setText(String.valueOf(hour));
        if (hour < 10) heure1.setText("0" + String.valueOf(hour));

        // Only today's label is enlarged to 25 scaled pixels; the other labels keep their layout
        // size.
        int jour = c.get(Calendar.DAY_OF_WEEK);
        switch (jour)
        {
            case Calendar.MONDAY:
                j_lun.setTextSize(25);
                break;
            case Calendar.TUESDAY:
                j_mar.setTextSize(25);
                break;
            case Calendar.WEDNESDAY:
                j_mer.setTextSize(25);
                break;
            case Calendar.THURSDAY:
                j_jeu.setTextSize(25);
                break;
            case Calendar.FRIDAY:
                j_ven.setTextSize(25);
                break;
            case Calendar.SATURDAY:
                j_sam.setTextSize(25);
                break;
            case Calendar.SUNDAY:
                j_dim.setTextSize(25);
                break;
        }

        // The first refresh comes one second after start, which is why the time was filled in just
        // above.
        timer = new Thread()
        {
            public void run ()
            {
                try {
                    // onDestroy interrupts this thread, so it stops posting updates once the screen
                    // closes.
                    while(!isInterrupted())
                    {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {

                                final Calendar c = Calendar.getInstance();
                                int seconde = c.get(Calendar.SECOND);
                                int minute = c.get(Calendar.MINUTE);
                                int hour = c.get(Calendar.HOUR_OF_DAY);

                                sec1.setText(String.valueOf(seconde));
                                if (seconde < 10) sec1.setText("0" + String.valueOf(seconde));
                                min1.setText(String.valueOf(minute));
                                if (minute < 10) min1.setText("0" + String.valueOf(minute));
                                heure1.setText(String.valueOf(hour));
                                if (hour < 10) heure1.setText("0" + String.valueOf(hour));

                                // isShown serves as the current state, so the separator pair
                                // alternates between visible and invisible on each tick.
                                if (point1.isShown())
                                {
                                    point1.setVisibility(View.INVISIBLE);
                                    point11.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    point1.setVisibility(View.VISIBLE);
                                    point11.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } catch (InterruptedException e){}
            }
        };
        timer.start();
    }

    @Override
    protected void onDestroy()
    {
        // An update already posted to the UI thread may still run once after this.
        timer.interrupt();
        super.onDestroy();
    }
}
