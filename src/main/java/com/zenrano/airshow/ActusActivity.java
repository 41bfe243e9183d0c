/*
 * Shows a paged news feed that the app's API returns as JSON. init builds the adapter and starts
 * the first load; swipe-to-refresh reloads page one, and scrolling to the bottom asks for the next
 * page. Each LoadFeedFromInternetTask reads the response off the UI thread. Back on the UI thread
 * it parses the JSON, replaces or extends the shared articles list, updates currentPage and
 * totalItems, and refreshes the adapter. The swipe spinner serves both as the loading indicator
 * and as the guard against overlapping page loads.
 */
package com.zenrano.airshow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Unchecked warnings are suppressed for the cast of the parsed "data" value to a list of maps in
 * onPostExecute.
 */
@SuppressWarnings("unchecked")
@EActivity(R.layout.activity_actus)
public class ActusActivity extends BaseOtherActivity {

    /**
     * Tab index from the launching intent; init copies it into currentItem.
     */
    @Extra
    protected int idonglet;
    /**
     * Intent extras: urlFlux is Base64-encoded into every request path, and the header values,
     * partage and rssContenu are forwarded to the detail screen on click.
     */
    @Extra
    protected String urlFlux, headerColor, headerTextColor, titre, partage, rssContenu;
    @ViewById
    ListView liste;

    /**
     * The same instance is handed to articlesAdapter, so edits made here appear once
     * notifyDataSetChanged is called.
     */
    private ArrayList< Map<String, Object> > articles;
    private ItemAdapter articlesAdapter;
    /**
     * currentPage is the next page number to request, and totalItems is the total reported by the
     * server; infinite scroll stops once the list holds at least that many.
     */
    private int currentPage, totalItems;

    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeContainer;

    @Override
    protected void init(){

        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;

        articles = new ArrayList<Map<String, Object>>();
        articlesAdapter = new ItemAdapter(this, R.layout.actus_item_image, articles);
        // This only affects ArrayAdapter's own add/remove methods; the task edits the list
        // directly, so it calls notifyDataSetChanged itself.
        articlesAdapter.setNotifyOnChange(true);
        liste.setAdapter(articlesAdapter);

        // Identifiant de l'application
        final String idapplications = getString(R.string.APP_ID);

        // On charge les premiers éléments
        currentPage = 1;
        // With totalItems at 0, onScroll returns at once (0 <= 0), so no page load starts before
        // the first response sets the real total.
        totalItems = 0;

        // This URL has no page parameter, so onPostExecute treats its response as a fresh first
        // page. NO_WRAP keeps the encoded feed URL on a single line.
        final String url = String.format("%s/app/%s/rss/%s?key=%s", getString(R.string.API_URL), idapplications, Base64.encodeToString(urlFlux.getBytes(), Base64.NO_WRAP).trim(), getString(R.string.APIKEY_MOBILE) );
        new LoadFeedFromInternetTask(url).execute();

        // On configure le refresh sur le swipe
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reuses the page-less URL, so the list is replaced rather than
                // extended.
                new LoadFeedFromInternetTask(url).execute();
            }
        });

        // Gestion du scroll infini
        liste.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // si tous les éléments sont déjà chargés, on ne fait rien
                if( totalItems <= articles.size() ){ return; }

                // vérifie si la dernière vue est visible on peut charger la suite du flux
                if( firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 ){

                    // Pas de rafraichissement si la liste est déjà en train de charger
                    String url = String.format("%s/app/%s/rss/%s?key=%s&page=%d", getString(R.string.API_URL), idapplications, Base64.encodeToString(urlFlux.getBytes(), Base64.NO_WRAP).trim(), getString(R.string.APIKEY_MOBILE), currentPage );
                    // The spinner state serves as the in-flight flag: onScroll fires again and
                    // again at the bottom, and without this check each callback would start
                    // another request for the same page.
                    if( swipeContainer.isRefreshing() == false ){
                        showDialog();
                        new LoadFeedFromInternetTask(url).execute();
                    }
                }
            }
        });
    }

    protected void showDialog(){
        // Indique le chargement
        swipeContainer.setRefreshing( true );
    }

    protected void hideDialog(){
        // Fin du chargement
        swipeContainer.setRefreshing(false) ;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Clearing the spinner on pause also lets scroll-triggered loads run again.
        this.hideDialog();
    }

    /**
     * Fetches one URL once; every refresh or page load creates a new instance, because an
     * AsyncTask can execute only once.
     */
    public class LoadFeedFromInternetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Raw response body. It stays null when the request fails, and onPostExecute then leaves
         * the list untouched.
         */
        private String contentRSS;
        private String url;

        public LoadFeedFromInternetTask(String url) {
            this.url = url;
            this.contentRSS = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(this.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream content = urlConnection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(content));
                String line;
                // Lines are joined without separators; JSON treats line breaks between tokens as
                // plain whitespace, so nothing is lost.
                String result = "";
                while ((line = in.readLine()) != null) {
                    result += line;
                }
                content.close();
                this.contentRSS = result;
            }
            catch(Exception ex){
                // Views can only be touched from the UI thread.
                runOnUiThread(new Runnable() { public void run() { hideDialog(); } });
            }
            return null;
        }
        protected void onPreExecute() {
            showDialog();
        }
        protected void onPostExecute(Void result) {
            if( this.contentRSS != null ){
                // Parsing into a generic map makes Gson return JSON arrays as lists and numbers as
                // Double, which is why total is parsed from its text.
                Type listType = new TypeToken<Map<String, Object>>() {}.getType();
                Gson gson = new Gson();

                // Récupère les données en JSON
                Map<String, Object> json = gson.fromJson( this.contentRSS, listType);

                // Remplit un tableau avec les données
                ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>)json.get("data");
                // For example, a total of 42 arrives as the Double 42.0; its text "42.0" parses to
                // 42.0f and rounds to 42.
                float total = Float.parseFloat(json.get("total").toString());
                totalItems = Math.round(total);

                // Sauvegarde les anciennes données et remplit les données
                ArrayList<Map<String, Object>> archiveArticles = new ArrayList<Map<String, Object>>( articles );
                articles.clear();
                if( url.contains("&page=") ){
                    articles.addAll( archiveArticles );
                } else {
                    // A first load or a refresh sets this to 1, and the increment below makes it
                    // 2, so the next scroll asks for page 2; each later page adds one.
                    currentPage = 1;
                }
                articles.addAll( data );

                currentPage++;
                articlesAdapter.notifyDataSetChanged();
                // This is reached only after a successful parse, which ends the loading state.
                hideDialog();
            }
        }
    }

    /**
     * Inflates a fresh row for every position without reusing convertView, and acts as the click
     * listener for every row.
     */
    private class ItemAdapter extends ArrayAdapter<Map<String, Object>>  implements View.OnClickListener {
        private final ArrayList<Map<String, Object>> articles;
        private final int textViewLayoutId;
        /**
         * The fonts are loaded once per adapter, so getView does not read the font assets again
         * for each row.
         */
        Typeface helveticaBold, helvetica;
        public ItemAdapter(Context context, int textViewResourceId, ArrayList<Map<String, Object>> objects) {
            super(context, textViewResourceId, objects);
            this.articles = objects;
            this.textViewLayoutId  = textViewResourceId;

            // Stock les polices d'écritures
            helveticaBold = Typeface.createFromAsset(ActusActivity.this.getAssets(), "fonts/helvetica-neue-bold.ttf");
            helvetica = Typeface.createFromAsset(ActusActivity.this.getAssets(), "fonts/helvetica-neue.otf");
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Map<String, Object> getItem(int index) {
            return articles.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows use the bold face unless the first-row layout below switches to the regular
            // one.
            Typeface font = helveticaBold;

            Map<String, Object> data = articles.get(position);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder = new ViewHolder();
            View vue = null;

            // Only position 0 gets the larger first-item layout, and only when it has an image,
            // video or audio entry. Its date goes to a TextView that is not in the layout, so the
            // formatted date is still worked out for the detail screen but not shown.
            if( position == 0 && (data.get("image") != null || data.get("video") != null || data.get("audio") != null ) ){
                vue = inflater.inflate(R.layout.actus_item_first, null);
                font = helvetica;
                holder.date = new TextView(ActusActivity.this);
            } else {
                vue = inflater.inflate(textViewLayoutId, null);

                // Charge les données date dans la vue
                holder.date = (TextView) vue.findViewById(R.id.date);
            }

            // On récupère les vues de l'élément
            holder.titre = (TextView)  vue.findViewById(R.id.titre);
            holder.photo = (ImageView) vue.findViewById(R.id.photo);

            vue.setTag(holder);
            vue.setOnClickListener(this);

            holder.titre.setText( data.get("title").toString() );
            holder.titre.setTypeface(font);

            // An image URL is loaded asynchronously by Ion with the default picture as
            // placeholder. With no image, the default picture is swapped for the video or audio
            // icon when those keys are present.
            if( data.get("image") != null ){
                String urlImage = data.get("image").toString();
                Ion.with(holder.photo).centerCrop().placeholder(getResources().getDrawable(R.drawable.rss_default)).load( urlImage );
            } else {
                holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.rss_default));
                if( data.get("video") != null ){
                    holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.rss_default_video));
                } else if( data.get("audio") != null ){
                    holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.rss_default_audio));
                }
            }

            if( data.get("date") != null ){
                String date = data.get("date").toString();
                // The pattern expects a numeric zone offset such as +0100; text that fails to
                // parse leaves the date view empty.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                try {
                    // The time is shown relative to now, rounded to whole minutes at the finest.
                    final CharSequence dateFormatted = DateUtils.getRelativeTimeSpanString(sdf.parse(date).getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                    holder.date.setText(dateFormatted);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // On charge la position dans le tag de l'item actuel
            holder.position = position;

            return vue;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onClick(View view) {

            // On récupère le tag avec la position définit plus haut
            Integer position = ((ViewHolder) view.getTag()).position;
            if( position != null ){

                // On récupère les données avec la position et on lance l'activité avec le contenu complet de l'item sélectionné
                Map<String, Object> data = articlesAdapter.getItem(position);

                // The copy into a HashMap gives putExtra a Serializable value, since the declared
                // Map type is not one.
                HashMap<String, Object> content = new HashMap<String, Object>(data);
                Intent intent = new Intent(getBaseContext(), ActusDetailsActivity_.class);

                intent.putExtra("item", content );
                // Passes the relative date already shown in the row; it is empty when the article
                // had no date or the date did not parse.
                intent.putExtra("dateFormatted", String.valueOf(((ViewHolder) view.getTag()).date.getText()) );
                intent.putExtra("partage", partage );
                intent.putExtra("rssContenu",rssContenu );
                intent.putExtra("headerColor", headerColor);
                intent.putExtra("headerTextColor", headerTextColor);
                intent.putExtra("headerText", titre);

                startActivity(intent);
            }
        }
    }

    /**
     * Holds the row's views and the index of its article, and is attached to the row as its tag.
     */
    static class ViewHolder {
        TextView date;
        TextView titre;
        ImageView photo;

        // On ajoute un tag avec la position de l'item
        int position;
    }

}
