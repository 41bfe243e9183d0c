/*
 * Builds the menu screen from the app configuration's "onglets" list, turning each entry into an
 * icon button with a caption, laid out three per row. Each entry's settings go into a MenuItem
 * stored in a SparseArray under the entry's list index, and that index is also set as the button's
 * view id. The touch and click listeners use that id to find the item again. A click picks the
 * target activity from the entry's type and passes every setting except "flux" to it as a string
 * extra.
 */
package com.zenrano.airshow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_menu)
public class MenuActivity extends Activity
{
	protected
    @ViewById(R.id.menu_container)
    LinearLayout menu_container;
    
	
	/**
	 * Keys run from 0 to the number of entries minus 1, matching the button ids. The listeners
	 * depend on this mapping to find their item from v.getId().
	 */
	private SparseArray<MenuItem> onglets;
	
	@AfterViews
	protected void init()
    {
		final AppConfig config = AppConfig.getInstance(this);
        
        TextView titre = (TextView)findViewById(R.id.titre_header);
        titre.setText("Menu");
        // Color.parseColor throws if the key is missing or its value is not a color string, so
        // init fails before any button is built.
        titre.setTextColor(Color.parseColor((String) config.properties.get("headerTextColorOngletAutre")));
        
        onglets = new SparseArray<MenuItem>();
        
        String couleurBandeau = (String) config.properties.get("headerColorOngletAutre");
        LinearLayout bandeau = (LinearLayout) findViewById(R.id.header_bg);
        bandeau.setBackgroundColor(Color.parseColor(couleurBandeau));
        
        // This is an unchecked cast: each element must be a map whose "titre", "icon" and "type"
        // values are Strings, or the casts below throw ClassCastException.
        List<Map<String, Object>> ongletLayout = (List<Map<String, Object>>) config.properties.get("onglets");
        LinearLayout lay = null;
        
        for (int i = 0; i < ongletLayout.size(); i++)
        {
        	Map<String, Object> groupedOnglet = ongletLayout.get(i);
        	Map<String, String> ong = new HashMap<String, String>();
        	
        	String titre1 = (String) groupedOnglet.get("titre");
			String icon = (String) groupedOnglet.get("icon");
			String type = (String) groupedOnglet.get("type");
        	
        	// Every tab setting except the feed list is passed on as an extra
        	Iterator<Map.Entry<String, Object>> it2 = groupedOnglet.entrySet().iterator();
        	while (it2.hasNext())
        	{
        		Map.Entry<String, Object> pairs = it2.next();
				String key = pairs.getKey();
				// String.valueOf turns a null value into the text "null" and numbers into decimal
				// text, so target activities always receive Strings.
				if(!key.equals("flux"))
					ong.put(key, String.valueOf(pairs.getValue()));
        	}
        	
        	MenuItem menuItem = new MenuItem(i,
					 titre1,
					 icon,
					 type,
					 ong);
				onglets.put(i, menuItem);
			
			// A new row starts at every index divisible by 3. For example, 7 entries give rows
			// starting at 0, 3 and 6, holding 3, 3 and 1 buttons.
			if(i%3==0 || lay==null)
			{
				lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_menu, menu_container, false);
				menu_container.addView(lay);
			}
			
			LinearLayout groupe = new LinearLayout(this);
			groupe.setOrientation(LinearLayout.VERTICAL);
			// Weight 1.0 on every group splits a row's width equally among the groups it holds.
			groupe.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			
			Button button = (Button) LayoutInflater.from(this).inflate(R.layout.button_menu, groupe, false);
			button.setBackgroundDrawable(AppConfig.getInstance(this).images.get(icon));
			// The id is the list index, which is the key the listeners use to look up onglets.
			button.setId(i);
			button.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					AppConfig config = AppConfig.getInstance(MenuActivity.this);
					MenuItem item = onglets.get(v.getId());
					
					// Any event other than ACTION_UP or ACTION_CANCEL shows the "_on" pressed image.
					if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						v.setBackgroundDrawable(config.images.get(item.getIcon()));
					}
					else
					{
						v.setBackgroundDrawable(config.images.get(item.getIcon()+"_on"));
					}
					
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires after the pressed image is shown.
					return false;
				}
			});
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MenuItem item = onglets.get(v.getId());	
					Intent i = null;
					Map<String, String> config = item.getConfig();
					// The first three types are read from the MenuItem, and the rest from the
					// copied "type" setting, which holds the same text. For example, "livefeed"
					// opens LivefeedActivity_, and any unmatched type falls through to Lecture_.
					if(item.getType().equals("rss"))
					{
						i = new Intent(MenuActivity.this, ActusActivity_.class);
					}
					else if(item.getType().equals("site"))
					{
						i = new Intent(MenuActivity.this, SiteWebActivity_.class);
					}
					else if(item.getType().equals("html"))
					{
						i = new Intent(MenuActivity.this, HTMLActivity_.class);
					}
					else if(config.get("type").equals("dedicaces"))
					{
						i = new Intent(MenuActivity.this, DedicacesActivity_.class);
					}
					else if(config.get("type").equals("dedicacesaudio"))
					{
						i = new Intent(MenuActivity.this, ShoutoutActivity_.class);
					}
					else if(config.get("type").equals("livefeed"))
					{
						i = new Intent(MenuActivity.this, LivefeedActivity_.class);
					}
					else if(config.get("type").equals("reveil"))
					{
						i = new Intent(MenuActivity.this, RadioReveilActivity_.class);
					}
					else
					{
						i = new Intent(MenuActivity.this, Lecture_.class);
					}
						
					
					// Every copied setting becomes a String extra under its own key, which is how
					// activities with @Extra fields, such as the titre and header colors, receive
					// their values.
					Iterator<Map.Entry<String, String>> it2 = config.entrySet().iterator();
					while (it2.hasNext())
					{
						Map.Entry<String, String> pairs = it2.next();
						i.putExtra(pairs.getKey(), pairs.getValue());
					}
					
					startActivity(i);
				}
			});
			
			TextView titre2 = (TextView) LayoutInflater.from(this).inflate(R.layout.textview_menu, groupe, false);
			titre2.setText((String) groupedOnglet.get("titre"));
			
			groupe.addView(button);
			groupe.addView(titre2);
			
			lay.addView(groupe);
        }
    }
    
	@Click(R.id.btn_retour)
	protected void btn_retour()
	{
		// Closing the menu returns to whichever screen started it.
		finish();
	}
}
