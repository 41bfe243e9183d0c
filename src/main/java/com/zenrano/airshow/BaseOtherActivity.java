/*
 * Adds a header bar to the drawer-based screens of BaseActivity. initHeader colours and titles the
 * header and, for themes "2" and "3", replaces the back button with one that toggles the left
 * drawer. The add...Button methods each inflate one button layout into header_container, and every
 * call appends another copy. btn_retour closes the activity.
 */
package com.zenrano.airshow;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class BaseOtherActivity extends BaseActivity {

	@ViewById
	protected ImageButton btn_slidingmenu ;
	@ViewById
	protected ImageButton btn_retour;
	@ViewById
	protected TextView titre_header;
	@ViewById
	protected LinearLayout header_bg;
	@ViewById
	protected FrameLayout header_container;

	/**
	 * Colours go through Color.parseColor, so they must be strings it accepts, such as "#RRGGBB".
	 * The method reads themeGeneral, so it only works after initActivity has set it, e.g. from
	 * init. forceBackButton keeps the back button in every theme.
	 */
	protected void initHeader(String headerbgcolor, String headertxtcolor, String headertxt, boolean forceBackButton){
		header_bg.setBackgroundColor(Color.parseColor(headerbgcolor));
		titre_header.setTextColor(Color.parseColor(headertxtcolor));
		titre_header.setText(headertxt);
        if ((themeGeneral.equals("2") || themeGeneral.equals("3")) && !forceBackButton) {
        	addMenuButton();
		}
	}

	protected void addRefreshButton(){
		LayoutInflater inflaterRefresh = LayoutInflater.from(getBaseContext());
		// Passing the container as parent with attachToRoot false gives the button the container's
		// layout params; addView then attaches it.
		View btn = inflaterRefresh.inflate(R.layout.button_refresh, header_container, false);
		header_container.addView(btn);
	}
	
	protected void addMenuButton(){
		// INVISIBLE keeps the back button's space in the header, unlike GONE.
		btn_retour.setVisibility(View.INVISIBLE);
		btn_slidingmenu.setVisibility(View.VISIBLE);
		btn_slidingmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The super call reaches BaseActivity.showMenu directly, skipping any override of
				// showMenu in this class or subclasses.
				BaseOtherActivity.super.showMenu();
			}
		});
	}
	protected void addShareButton(){
		LayoutInflater inflaterPartage = LayoutInflater.from(getBaseContext());
		View btn = inflaterPartage.inflate(R.layout.button_share, header_container, false);
		header_container.addView(btn);
	}
	protected void addComposeButton(){
		LayoutInflater inflaterCompose = LayoutInflater.from(getBaseContext());
		View btn = inflaterCompose.inflate(R.layout.button_compose, header_container, false);
		header_container.addView(btn);
	}
	protected void addListeReveilButton(){
		LayoutInflater inflaterListe = LayoutInflater.from(getBaseContext());
		View btn = inflaterListe.inflate(R.layout.button_liste, header_container, false);
		header_container.addView(btn);
	}
	protected void addAjoutReveilButton(){
		LayoutInflater inflaterAjout = LayoutInflater.from(getBaseContext());
		View btn = inflaterAjout.inflate(R.layout.button_plus, header_container, false);
		header_container.addView(btn);
	}
	
	

	@Click
	protected void btn_retour() {
    	this.finish();
	}

		


}
