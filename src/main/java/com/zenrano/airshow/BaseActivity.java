/*
 * Sets up the shared navigation for the app's activities from AppConfig properties, once the
 * annotated views are bound. initActivity configures the left menu drawer, which is kept only for
 * themeGeneral "2" or "3". It also configures the right drawer, which is kept only when the first
 * "radio" entry of "onglets" has two or more "flux" entries, and a listener that slides the
 * content as either drawer opens. It then sets the static flux_courant and finally calls the
 * subclass's init. MenuItemAdapter draws each "onglets" entry and, on click, starts the activity
 * matching the entry's "type". showMenu, reached from btn_menu and the menu key, toggles the left
 * drawer or opens MenuActivity_, depending on the theme.
 */
package com.zenrano.airshow;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class BaseActivity extends Activity {

	/**
	 * Menu position whose row MenuItemAdapter.getView shades with translucent black; this class
	 * never assigns it, so its default 0 shades the first row.
	 */
	protected int currentItem ;

	@ViewById
	protected DrawerLayout drawer_layout ;
	@ViewById
	protected FrameLayout left_view ;
    @ViewById
    protected FrameLayout right_view ;
    /**
     * The "flux" list of the first "onglets" entry of type "radio"; its first element supplies
     * flux_courant and decides fluxlogo.
     */
    protected List<Map<String, Object>> listStreamsDetails ;
    /**
     * Cleared in initActivity when the first stream entry has no "logoappfield" value.
     */
    protected boolean fluxlogo=true;
    protected String themeGeneral ;
    protected String menuColor ;

    @ViewById
    protected ListView menu_liste ;
    @ViewById
    protected ListView flux_liste;

    @ViewById
    protected FrameLayout content_frame ;
    @ViewById
    protected RelativeLayout background_image_menu ;
    @ViewById
    protected RelativeLayout background_image_flux ;
    @ViewById
    protected ImageView logo_menu ;

    @ViewById
    protected TextView nomflux ;
    @ViewById
    protected ImageView logo;
    protected String logoappfield;
    @ViewById
    protected ConstraintLayout mainLayout;
	
    @SystemService
    protected NotificationManager notificationManager;
    /**
     * Static, so one value is shared by every activity; each initActivity call replaces it.
     */
    protected static Flux flux_courant ;
    
    @AfterViews
    protected void initActivity(){
    	AppConfig config = AppConfig.getInstance(BaseActivity.this);
    	List<Map<String, Object>> onglets = (List<Map<String, Object>>)config.properties.get("onglets");
    	MenuItem onglet = config.getFirstOnglet();
    	themeGeneral = (String)config.properties.get("themeGeneral");
    	menuColor = (String)config.properties.get("menuColor");
    	String menubgcolor = (String)config.properties.get("menuBackgroundColor");
        // @ViewById leaves a field null when the layout lacks that id, so the drawer views are
        // checked before use.
        if(right_view != null){
            right_view.setBackgroundColor(Color.parseColor(menubgcolor));
        }
    	String backgroundMenu = (String) config.properties.get("backgroundmenuappfield");
    	String themeMenu = (String) config.properties.get("themeMenu");
    	// Themes "2" and "3" use the left drawer as the menu and disable window animations; any
    	// other theme removes the left drawer, and showMenu then opens MenuActivity_ instead.
    	if (themeGeneral.equals("2") || themeGeneral.equals("3")){
    		getWindow().setWindowAnimations(0);
    		logoappfield = (String) onglet.getConfig().get("logoappfield");
    		if(left_view != null) {
                left_view.setBackgroundColor(Color.parseColor(menubgcolor));
                // A non-empty "backgroundmenuappfield" image name wins over the "themeMenu" one;
                // both are looked up in AppConfig.images.
                if(backgroundMenu!=null && backgroundMenu.length()>0){
                    background_image_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(backgroundMenu));
                } else {
                    background_image_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(themeMenu));
                }
                // The literal string "null" counts as no logo; without a logo the view is shrunk
                // to 10 pixels high rather than removed.
                if(logoappfield!=null && !logoappfield.equals("null")){
                    logo_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(logoappfield));
                } else {
                    logo_menu.getLayoutParams().height = 10;
                    logo_menu.requestLayout();
                }

                menu_liste.setAdapter(new MenuItemAdapter(this, R.layout.menu_item, onglets));
            }
    	} else {
            if(left_view != null) {
                drawer_layout.removeView(left_view);
            }
    	}
    	
        // ActionBarDrawerToggle provides convenient helpers for tying together the
        // prescribed interactions between a top-level sliding drawer and the action bar.
    	ActionBarDrawerToggle drawer_layout_toggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawer_layout,         /* DrawerLayout object */
                R.drawable.btn_retour, /* nav drawer icon to replace 'Up' caret */
                R.string.menuopen,  /* "open drawer" description */
                R.string.menuclose  /* "close drawer" description */
        ){

            // Moves the content with the drawer by drawer width times slide offset: a 300 px right
            // drawer at offset 0.5 shifts it by -150 (left), and the left drawer shifts it right.
            // Theme "3" moves mainLayout when it exists; otherwise content_frame moves.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if(drawerView.getId() == R.id.right_view){
                    float moveFactor = (right_view.getWidth() * -slideOffset);
                    if (themeGeneral.equals("3") && mainLayout!=null) {
                        mainLayout.setTranslationX(moveFactor);
                    } else {
                        content_frame.setTranslationX(moveFactor);
                    }
                } else {
                    float moveFactor = (left_view.getWidth() * slideOffset);
                    if (themeGeneral.equals("3") && mainLayout!=null) {
                        mainLayout.setTranslationX(moveFactor);
                    } else {
                        content_frame.setTranslationX(moveFactor);
                    }
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        if(drawer_layout != null) {
            // A DrawerLayout holds one listener set this way, so this replaces any earlier one.
            drawer_layout.setDrawerListener(drawer_layout_toggle);
        }

        // Scans "onglets" in order and stops at the first entry whose "type" is "radio", taking
        // its "flux" value; later radio entries are ignored, and if that entry has no "flux" key
        // the list stays empty.
        listStreamsDetails = new ArrayList<>();
        boolean onglet_radio = false;
        int k=0;
        while (!onglet_radio) {
            Map<String, Object> infosonglets = onglets.get(k);
            if (infosonglets.get("type").equals("radio")) {
                for (Map.Entry<String,Object> infomenu : infosonglets.entrySet()) {
                    if (infomenu.getKey().equals("flux")) {
                        listStreamsDetails = (List<Map<String, Object>>) infomenu.getValue();
                    }
                }
                onglet_radio=true;
            }
            k++;
        }

        // The right drawer stays only for two or more streams; when kept, its background follows
        // the same image priority as the left menu.
        if (listStreamsDetails.size() < 2 && right_view != null){
            drawer_layout.removeView(right_view);
        } else {
            if (background_image_flux != null){
                if(backgroundMenu!=null && backgroundMenu.length()>0){
                    background_image_flux.setBackground(AppConfig.getInstance(this).images.get(backgroundMenu));
                } else {
                    background_image_flux.setBackground(AppConfig.getInstance(this).images.get(themeMenu));
                }
            }
        }
        if(listStreamsDetails.get(0).get("logoappfield") == null ){
            fluxlogo=false;
        }
        // Each activity start resets the shared flux_courant to a Flux built from the first
        // stream's "urlFlux".
        BaseActivity.flux_courant= new Flux(listStreamsDetails.get(0).get("urlFlux").toString());

        init();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Subclass hook, called once at the end of initActivity after the drawers and streams are
     * configured.
     */
    protected abstract void init();

     /* The click listner for ListView in the navigation drawer */
	private class MenuItemAdapter extends ArrayAdapter<Map<String, Object>> implements View.OnClickListener {

		private final List<Map<String,Object>> onglets;
		private final int textViewLayoutId;

		public MenuItemAdapter(Context context, int textViewResouceId, List<Map<String,Object>> objects) {
			super(context, textViewResouceId, objects);
			onglets = objects ;
			textViewLayoutId = textViewResouceId ;
		}
	    
		@Override
		 public View getView(int position, View convertView, ViewGroup viewGroup) {
	        
			// Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
			// only when convertView is null; otherwise the cached holder is reused and refilled.
			AppConfig config = AppConfig.getInstance(BaseActivity.this);
	        ViewHolder holder;
	        
	        if(convertView == null) {
	            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(textViewLayoutId, null);
	
	            holder = new ViewHolder();
	            holder.titre = (TextView)convertView.findViewById(R.id.titre);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.menu_separator = convertView.findViewById(R.id.menu_separator);
                holder.content_menu_cell = (LinearLayout) convertView.findViewById(R.id.content_menu_cell);
	            convertView.setTag(holder);
	        }
	        else {
	            holder = (ViewHolder)convertView.getTag();
	        }

            // Set on every call, recycled or not, so every row sends its clicks to onClick.
            convertView.setOnClickListener(this);

	        Map<String, Object> info = onglets.get(position);
	                
	        String titre = (String)info.get("titre");
            // The icon image name is the entry's "icon" value plus "_theme2", e.g. "home" gives
            // "home_theme2".
            String photo = (String)info.get("icon")+"_theme2";

            holder.titre.setTextColor(Color.parseColor(menuColor));
            int menucolor = Color.parseColor(menuColor);
            // The separator uses menuColor at 30% of its alpha; an opaque colour (alpha 255) gives
            // round(76.5) = 77.
            holder.menu_separator.setBackgroundColor(Color.argb(Math.round(Color.alpha(menucolor) * 0.3f), Color.red(menucolor), Color.green(menucolor), Color.blue(menucolor)));
            holder.titre.setText(titre);
	        
	           
            // Refreshed on every bind because a recycled row can show a different entry than
            // before.
            holder.position = position ;
            if (currentItem == position){
                holder.content_menu_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
            } else {
                holder.content_menu_cell.setBackgroundColor(Color.TRANSPARENT);
            }
	        
	        Drawable imagePhoto = config.images.get(photo);
            // SRC_IN paints menuColor wherever the icon is opaque, so the icon keeps its shape but
            // takes the menu colour.
            imagePhoto.setColorFilter( Color.parseColor(menuColor), PorterDuff.Mode.SRC_IN);
	        holder.photo.setImageDrawable(imagePhoto);
	           
	       return convertView;
	    }

		@Override
		public int getCount() {
			return onglets.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return onglets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}
		
	    @Override
	    public void onClick(View view) {
	        Integer position = ((ViewHolder)view.getTag()).position;
	        if (position != null) {
	        
	        	AppConfig config = AppConfig.getInstance(BaseActivity.this);
	            List<?> onglets = (List<?>)config.properties.get("onglets");
	        
	        	// The entry is read again from AppConfig under the same "onglets" key that
	        	// initActivity passed to this adapter.
	        	Map<String, Object> infosonglet = (Map<String, Object>) onglets.get(position);
	            Intent i ;
	            // The entry's "type" picks the target activity; any other type, "radio" included,
	            // opens Lecture_, LectureTheme2_ or LectureTheme3_ according to themeGeneral.
	            if (infosonglet.get("type").equals("rss")) {
	            	i = new Intent(BaseActivity.this, ActusActivity_.class);
	            } else if (infosonglet.get("type").equals("site")) {
	            	i = new Intent(BaseActivity.this, SiteWebActivity_.class);
				} else if (infosonglet.get("type").equals("html")) {
					i = new Intent(BaseActivity.this, HTMLActivity_.class);
	            } else if (infosonglet.get("type").equals("dedicaces")) {
	            	i = new Intent(BaseActivity.this, DedicacesActivity_.class);
                } else if (infosonglet.get("type").equals("dedicacesaudio")) {
                    i = new Intent(BaseActivity.this, ShoutoutActivity_.class);
	            } else if (infosonglet.get("type").equals("livefeed")) {
	            	i = new Intent(BaseActivity.this, LivefeedActivity_.class);
	            } else if (infosonglet.get("type").equals("reveil")) {
	            	i = new Intent(BaseActivity.this, RadioReveilActivity_.class);
	            } else {
					if (themeGeneral.equals("2")){
						i = new Intent(BaseActivity.this, LectureTheme2_.class);
					}
					else if (themeGeneral.equals("3")){
						i = new Intent(BaseActivity.this, LectureTheme3_.class);
					}
					else{
						i = new Intent(BaseActivity.this, Lecture_.class);
					}
	            }

	            // Every entry value except the "flux" list is sent as a String extra under its own
	            // key, converted with String.valueOf.
	            for (Map.Entry<String, Object> attr : infosonglet.entrySet()) {
	            	String key = attr.getKey();
	            	if (!key.equals("flux")) {
			            String data = String.valueOf(attr.getValue());
			            if (data == "null"){
			            data = null;
			            }                    
			            i.putExtra(key, data);
	            	}
	            }
	            // The entry's index is sent as the int extra "idonglet".
	            i.putExtra("idonglet", position);
	            startActivity(i);
	            
	            // The left drawer is closed after the new activity is started.
	            BaseActivity.this.drawer_layout.closeDrawer(BaseActivity.this.left_view);
	        }
	    }
	}

    /**
     * Themes "2" and "3" toggle the left drawer; other themes, whose left drawer initActivity
     * removed, open MenuActivity_ as a separate screen.
     */
    protected void showMenu(){
        if(themeGeneral.equals("2") || themeGeneral.equals("3")){
            if (drawer_layout.isDrawerOpen(left_view)) {
                drawer_layout.closeDrawer(left_view);
            } else {
                drawer_layout.openDrawer(left_view);
            }
        } else {
            Intent i = new Intent(BaseActivity.this, MenuActivity_.class);
            startActivity(i);
        }
    }

    @Click
    public void btn_menu(){
        showMenu();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            case KeyEvent.KEYCODE_MENU:
                showMenu();
                break;
        }

        return super.onKeyDown(keycode, e);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cached child views of one menu row, stored as that row's tag.
     */
    static class ViewHolder {
        TextView titre;
        ImageView photo;
        View menu_separator;
        LinearLayout content_menu_cell;
        int position;
    }

}
