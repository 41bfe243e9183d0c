/*
 * Shows a live news feed as a list, reloads it on a timer and on swipe, and lets the user open
 * media, share posts and vote in polls. init starts a 20-second Timer and a swipe listener, and
 * both call refreshLiveFeed, which runs a LoadFeedFromInternetTask. That task downloads JSON in
 * the background and prepends the new items to ItemAdapter on the UI thread. It also stores the
 * newest id in lastId, so each later request asks only for items after it. ItemAdapter builds one
 * of five row layouts per item and wires clicks to openPhoto, openVideo, openContenu, the share
 * chooser and showSondageForm, which sends a vote through postVote.
 */
package com.zenrano.airshow;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AndroidAnnotations generates a subclass named with a trailing underscore that injects the
 * annotated views, extras and services and hides the status bar; the other screens are started
 * through their generated classes in the same way, as openPhoto shows.
 */
@Fullscreen
@EActivity(R.layout.layout_liste_blog_couleur)
public class LivefeedActivity extends BaseOtherActivity {

    /**
     * Injected from the layout by id "liste" before init runs; it shows the rows built by
     * itemsAdapter.
     */
    @ViewById
    protected ListView liste;

    /**
     * Created once in init and kept for the activity's life; each refresh adds to this same
     * adapter rather than replacing it.
     */
    private ItemAdapter itemsAdapter;

    /**
     * Used to inflate the poll and link sub-views that getView attaches to a row's "elements"
     * container.
     */
    @SystemService
    protected LayoutInflater layoutInflaterService;

    /**
     * Tab id from the starting Intent; init copies it into the inherited currentItem.
     */
    @Extra
    protected int idonglet;
    /**
     * Header colours and title come from the Intent and are passed on again by openContenu, so the
     * content screen keeps the same header.
     */
    @Extra
    protected String headerColor;
    @Extra
    protected String headerTextColor;
    @Extra
    protected String titre;
    /**
     * Id of the first item in the last non-empty batch, or null before any items arrive; when set,
     * it is appended to the request as "/idstart/<id>".
     */
    private String lastId;

    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeContainer;

    /**
     * Set by a row's share button just before getShareText reads it, so getShareText must only run
     * after that assignment.
     */
    private LivefeedItem itemToShare;
    private Timer timer;

    @Override
    protected void init() {

        // Applies the Intent's colours and title to the header before the list is filled.
        super.initHeader(headerColor, headerTextColor, titre, false);

        currentItem = idonglet;
        // Clearing lastId makes the first request fetch the whole feed rather than only items
        // after some id.
        lastId = null;
        itemToShare = null;

        // A pull-down gesture starts an extra fetch at once, outside the 20-second schedule.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLiveFeed();
            }
        });

        // The swipe spinner stays visible until the first fetch's onPostExecute calls hideDialog.
        showDialog();

        itemsAdapter = new ItemAdapter();
        // The adapter must be attached before the timer fires, because onPostExecute adds items to
        // itemsAdapter and notifies it.
        liste.setAdapter(itemsAdapter);

        // The timer is kept in a field so that onDestroy cancels it.
        timer = new Timer(true);
        // A delay of 0 fetches at once, then every 20000 ms (20 s). The constructor argument true
        // makes the Timer thread a daemon thread.
        timer.scheduleAtFixedRate(refreshLivefeedTask, 0, 20000);
    }

    @Override
    protected void onDestroy() {
        // Stops further fetches once the screen is gone. This relies on init having created timer.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * The SwipeRefreshLayout spinner doubles as the loading indicator; showDialog and hideDialog
     * only toggle it.
     */
    protected void showDialog() {
        swipeContainer.setRefreshing(true);
    }

    protected void hideDialog() {
        swipeContainer.setRefreshing(false);
    }

    /**
     * Opens the full-screen photo viewer with the image URL under the extra key "imagelink".
     */
    private void openPhoto(String imagelink) {
        Intent i = new Intent(getBaseContext(), PhotoActivity_.class);
        i.putExtra("imagelink", imagelink);
        startActivity(i);
    }

    /**
     * Opens a link in the content screen and forwards the header colours and title along with the
     * link.
     */
    private void openContenu(String link) {
        Intent i = new Intent(getBaseContext(), ContenuActivity_.class);
        i.putExtra("link", link);
        i.putExtra("headerColor", headerColor);
        i.putExtra("headerTextColor", headerTextColor);
        i.putExtra("titre", titre);
        startActivity(i);
    }

    /**
     * Starts the video screen with the value under the "idyoutube" key; the row click passes the
     * item's urlyoutube field here.
     */
    private void openVideo(String idyoutube) {
        Intent i = new Intent(getBaseContext(), VideoActivity_.class);
        i.putExtra("idyoutube", idyoutube);
        startActivity(i);
    }

    /**
     * Runs on the Timer's background thread every 20 s, not on the UI thread.
     */
    private final TimerTask refreshLivefeedTask = new TimerTask() {
        @Override
        public void run() {
            refreshLiveFeed();
        }
    };

    protected void refreshLiveFeed() {
        // A new task is created on each call, because an AsyncTask instance can be executed only
        // once.
        new LoadFeedFromInternetTask().execute();
    }

    /**
     * Downloads one batch of feed items. doInBackground fills itemslocal off the UI thread, and
     * onPostExecute hands that list to the adapter on the UI thread.
     */
    private class LoadFeedFromInternetTask extends AsyncTask<Void, Void, Void> {
        private List<LivefeedItem> itemslocal = new ArrayList<LivefeedItem>();

        @Override
        protected Void doInBackground(Void... voids) {

            // The site base URL comes from the app configuration key "urlSiteRadio"; every request
            // path is appended to it.
            final String urlSite = (String) AppConfig.getInstance(LivefeedActivity.this).properties.get("urlSiteRadio");

            try {
                // The request is the base URL plus "/api/livefeed/list" and the API key. For
                // example, with lastId "57" the path ends in "/idstart/57".
                String contentURL = urlSite + "/api/livefeed/list" + "/apikey/YOUR_API_KEY";

                // only fetch items newer than the last one received
                if (lastId != null) {
                    contentURL += "/idstart/" + lastId;
                }

                URL url = new URL(contentURL);

                // Any network, HTTP or parse failure lands in the empty catch below. itemslocal
                // then keeps whatever was added before the failure, which may be nothing.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                String wsdata = "";
                // Lines are joined without separators; the JSON parser does not need the newlines.
                while ((line = reader.readLine()) != null) {
                    wsdata = wsdata + line;
                }

                in.close();

                JSONObject object = new JSONObject(wsdata);
                // Items are read only when the top-level "code" is "success". Any other code
                // yields an empty batch, so the list stays as it was.
                if (object.getString("code").equals("success")) {
                    JSONArray results = object.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject json = (JSONObject) results.get(i);
                        if (json != null) {
                            // Absent keys become Java null. A key holding JSON null comes back
                            // from getString as the text "null", so later code tests for that
                            // string as well as for null.
                            itemslocal.add(new LivefeedItem(
                                    json.has("idlivefeeds") ? json.getString("idlivefeeds") : null,
                                    json.has("date_publication") ? json.getString("date_publication") : null,
                                    json.has("message") ? json.getString("message") : null,
                                    json.has("auteur") ? json.getString("auteur") : null,
                                    json.has("urlyoutube") ? json.getString("urlyoutube") : null,
                                    json.has("idyoutube") ? json.getString("idyoutube") : null,
                                    json.has("type") ? json.getString("type") : null,
                                    json.has("auteur_nom") ? json.getString("auteur_nom") : null,
                                    json.has("auteur_photo") ? json.getString("auteur_photo") : null,
                                    json.has("photo") ? json.getString("photo") : null,
                                    json.has("photo_width") ? json.getString("photo_width") : null,
                                    json.has("photo_height") ? json.getString("photo_height") : null,
                                    json.has("type_perso") ? json.getString("type_perso") : null,
                                    json.has("question") ? json.getString("question") : null,
                                    json.has("sondageactif") ? json.getString("sondageactif") : null,
                                    json.has("reponse1") ? json.getString("reponse1") : null,
                                    json.has("reponse2") ? json.getString("reponse2") : null,
                                    json.has("reponse3") ? json.getString("reponse3") : null,
                                    json.has("reponse4") ? json.getString("reponse4") : null,
                                    json.has("reponse5") ? json.getString("reponse5") : null,
                                    json.has("resultat1") ? json.getString("resultat1") : null,
                                    json.has("resultat2") ? json.getString("resultat2") : null,
                                    json.has("resultat3") ? json.getString("resultat3") : null,
                                    json.has("resultat4") ? json.getString("resultat4") : null,
                                    json.has("resultat5") ? json.getString("resultat5") : null,
                                    json.has("titre") ? json.getString("titre") : null,
                                    json.has("description") ? json.getString("description") : null,
                                    json.has("lien") ? json.getString("lien") : null));
                        }
                    }
                }
            } catch (Exception e) {
            }

            // The task produces no value; its result travels through the itemslocal field.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so every run starts from an empty
            // batch.
            itemslocal.clear();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a non-empty batch changes the adapter and lastId; an empty or failed fetch
            // leaves both alone.
            if (itemslocal.size() > 0) {
                itemsAdapter.addItems(itemslocal);
                // The first element of the batch becomes the next idstart. Because addItems puts
                // the batch at the top, this is also the item shown first.
                lastId = itemslocal.get(0).getIdlivefeeds();
                itemsAdapter.notifyDataSetChanged();
            }
            // Runs whether or not items arrived, so the spinner from showDialog or a swipe always
            // stops.
            hideDialog();
        }
    }

    /**
     * Holds the views of one row. Each row type fills only the fields its layout has, and the rest
     * stay null.
     */
    static class ViewHolder {
        TextView message;
        TextView auteur;
        TextView date;
        ImageView photo;
        RoundedImageView photo_auteur;
        LinearLayout sondage;
        TextView question;
        Button bouton_participer_sondage;
        Button lien;
        TextView resultats;
        ImageView photo_contenu;
        TextView titre_contenu;
        TextView description_contenu;
        Button bouton_contenu;
        ImageButton btn_share;
        int position;
    }


    /**
     * Keeps the feed in memory, newest batch first, and builds a row whose layout depends on the
     * item's type string.
     */
    private class ItemAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * View type codes must run from 0 to getViewTypeCount() - 1, because ListView uses them as
         * indexes into its recycle bins.
         */
        private static final int TYPE_PERSO = 0;
        private static final int TYPE_CONTENU = 1;
        private static final int TYPE_FACEBOOK = 2;
        private static final int TYPE_TWITTER = 3;
        private static final int TYPE_RESULTAT = 4;


        private LayoutInflater layoutInflater;

        private String nomRadio;

        /**
         * Only grows: addItems prepends and nothing removes, so positions shift down by the batch
         * size after each refresh.
         */
        private List<LivefeedItem> articles = new ArrayList<LivefeedItem>();

        public ItemAdapter() {
            layoutInflater = (LayoutInflater) LivefeedActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Station name from configuration; it is the last fallback for a row's author text.
            nomRadio = (String) AppConfig.getInstance(LivefeedActivity.this).properties.get("nomRadio");
        }

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            int position = holder.position;
        }

        @Override
        public int getItemViewType(int position) {
            LivefeedItem item = getItem(position);
            switch (item.getType()) {
                case "perso":
                    return TYPE_PERSO;
                case "resultat":
                    return TYPE_RESULTAT;
                case "tweet":
                    return TYPE_TWITTER;
                case "facebook":
                    return TYPE_FACEBOOK;
                default:
                    return TYPE_CONTENU;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a layout for the row type, fills the parts specific to that type, and then
         * fills the fields every layout shares: message, author, date, author photo and share
         * button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = new ViewHolder();

            final int rowType = getItemViewType(position);
            final LivefeedItem item = articles.get(position);

            // Converts dp to pixels: for example, 10 dp is 10 * scale pixels, or 20 px at a
            // density of 2.
            final float scale = getResources().getDisplayMetrics().density;

            // The display width in pixels is the basis for scaling photos to the row width.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            switch (rowType) {
                case TYPE_PERSO: {
                    // Personal posts can carry a photo or video thumbnail and an optional poll,
                    // both placed inside the "elements" container.
                    v = layoutInflater.inflate(R.layout.livefeed_item_perso, null);

                    final RelativeLayout elements = (RelativeLayout) v.findViewById(R.id.elements);

                    RelativeLayout.LayoutParams lp = null;

                    holder.photo = (ImageView) v.findViewById(R.id.photo);
                    boolean hasPhoto = false;

                    // A photo is shown only when both size strings are present and are neither
                    // "null" nor empty. Any other non-numeric size text would make the parseInt
                    // calls below throw.
                    if (item.getPhoto() != null && item.getPhoto_width() != null && !item.getPhoto_width().equals("null") && !item.getPhoto_width().equals("")
                            && item.getPhoto_height() != null && !item.getPhoto_height().equals("null") && !item.getPhoto_height().equals("")) {
                        hasPhoto = true;

                        lp = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();
                        lp.setMargins(0, (int) (10 * scale), 0, 0);

                        // Server sizes are treated as dp and converted to pixels before the aspect
                        // ratio is applied.
                        final int photoWidth = (int) (Integer.parseInt(item.getPhoto_width()) * scale);
                        final int photoHeight = (int) (Integer.parseInt(item.getPhoto_height()) * scale);

                        // The photo spans the screen width minus 93 dp. For example, a 1080 px
                        // screen at scale 2 with a 400x300 photo gives photoWidth 800, photoHeight
                        // 600, realWidth 894 and realHeight 600*894/800 = 670.
                        final int realWidth = width - (int) (93 * scale);
                        // A width of 0 leaves the height at 0 instead of dividing by it.
                        final int realHeight = photoWidth > 0 ? photoHeight * realWidth / photoWidth : 0;

                        // Only the height is set here; the width comes from the layout, so the
                        // reserved height keeps the aspect ratio before the image loads.
                        lp.height = realHeight;

                        holder.photo.setVisibility(View.VISIBLE);
                        final String urlPhoto = item.getPhoto();
                        final String typePerso = item.getType_perso();
                        final String idyoutube = item.getUrlyoutube();

                        // Starts loading the image from its URL and shows a 1x1 light-grey
                        // placeholder until it arrives.
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        // For "video" posts, the play button is drawn over the photo's current
                        // bitmap, and the ImageView gets a new bitmap with the overlay.
                        if (typePerso.equals("video")) {
                            BitmapDrawable bmpDrawable = (BitmapDrawable) holder.photo.getDrawable();

                            Bitmap bmp1 = bmpDrawable.getBitmap();
                            Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.btn_play_video);

                            Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
                            Canvas canvas = new Canvas(bmOverlay);
                            Matrix matrix = new Matrix();

                            canvas.drawBitmap(bmp1, matrix, null);
                            // Centres the play icon: on an 800x600 image with a 100x100 icon, it
                            // is drawn at (350, 250).
                            canvas.drawBitmap(bmp2, (bmp1.getWidth() - bmp2.getWidth()) / 2, (bmp1.getHeight() - bmp2.getHeight()) / 2, new Paint());

                            holder.photo.setImageBitmap(bmOverlay);
                        }

                        // "photo" posts open the photo viewer; any other personal type opens the
                        // video screen with the item's urlyoutube value.
                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (typePerso.equals("photo")) {
                                    openPhoto(urlPhoto);
                                } else {
                                    openVideo(idyoutube);
                                }
                            }
                        });
                    }

                    // The poll view goes under the photo if one was shown, otherwise under the
                    // message, with 10 dp above it.
                    if (item.getQuestion() != null) {
                        final View sondage = layoutInflaterService.inflate(R.layout.livefeed_sondage, elements, false);

                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        if (hasPhoto) {
                            lp2.addRule(RelativeLayout.BELOW, R.id.photo);
                        } else {
                            lp2.addRule(RelativeLayout.BELOW, R.id.message);
                        }
                        lp2.setMargins(0, (int) (10 * scale), 0, 0);

                        elements.addView(sondage, lp2);

                        holder.sondage = (LinearLayout) sondage;
                        holder.question = (TextView) sondage.findViewById(R.id.question);
                        holder.bouton_participer_sondage = (Button) sondage.findViewById(R.id.bouton_participer_sondage);

                        holder.question.setText(item.getQuestion());

                        // The poll is open only when sondageactif is exactly "1". Otherwise the
                        // button shows the "survey complete" text, turns the inactive colour and
                        // is disabled. This check needs sondageactif to be non-null whenever a
                        // question exists.
                        if (!item.getSondageactif().equals("1")) {
                            holder.bouton_participer_sondage.setText(getString(R.string.survey_complete));
                            holder.bouton_participer_sondage.setBackgroundColor(getResources().getColor(R.color.btn_sondage_inactif));
                            holder.bouton_participer_sondage.setEnabled(false);
                        } else {
                            final String idsondage = item.getIdlivefeeds();

                            final ArrayList<String> listReponses = new ArrayList<String>();
                            final String qst = item.getQuestion();

                            // reponse1 is always added. Answers 2 to 5 are added only when
                            // non-null, so the list's index order matches the server's answer
                            // numbers as long as none is skipped.
                            listReponses.add(item.getReponse1());
                            if (item.getReponse2() != null) {
                                listReponses.add(item.getReponse2());
                            }
                            if (item.getReponse3() != null) {
                                listReponses.add(item.getReponse3());
                            }
                            if (item.getReponse4() != null) {
                                listReponses.add(item.getReponse4());
                            }
                            if (item.getReponse5() != null) {
                                listReponses.add(item.getReponse5());
                            }

                            // Opens the vote dialog with this item's id, question and answer list,
                            // all captured when the row was built.
                            holder.bouton_participer_sondage.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    showSondageForm(idsondage, qst, listReponses);
                                }
                            });
                        }
                    }
                }
                break;
                case TYPE_CONTENU: {
                    // Content rows (news, podcasts, galleries, videos, agenda and any unknown
                    // type) show a picture, title, plain-text description and one action button.
                    v = layoutInflater.inflate(R.layout.livefeed_item_contenu, null);

                    holder.photo_contenu = (ImageView) v.findViewById(R.id.photo_contenu);
                    holder.titre_contenu = (TextView) v.findViewById(R.id.titre_contenu);
                    holder.description_contenu = (TextView) v.findViewById(R.id.description_contenu);
                    holder.bouton_contenu = (Button) v.findViewById(R.id.bouton_contenu);


                    if (item.getPhoto() != null) {
                        UrlImageViewHelper.setUrlDrawable(holder.photo_contenu, item.getPhoto(), getPlaceHolder());
                    }

                    holder.titre_contenu.setText(item.getTitre());

                    // Html.fromHtml parses the description's markup and toString keeps only its
                    // text, so tags are not shown.
                    holder.description_contenu.setText(Html.fromHtml(item.getDescription()).toString());

                    // "Read news" is the default label; the checks below replace it for the four
                    // known content types.
                    holder.bouton_contenu.setText(getString(R.string.read_news));

                    if (item.getType().equals("podcasts")) {
                        holder.bouton_contenu.setText(getString(R.string.listen_podcast));
                    } else if (item.getType().equals("galeries")) {
                        holder.bouton_contenu.setText(getString(R.string.see_pictures));
                    } else if (item.getType().equals("videos")) {
                        holder.bouton_contenu.setText(getString(R.string.watch_video));
                    } else if (item.getType().equals("agenda")) {
                        holder.bouton_contenu.setText(getString(R.string.more_infos));
                    }

                    // The button opens the item's lien in the content screen, with the header
                    // colours passed along.
                    final String lienContenu = item.getLien();
                    holder.bouton_contenu.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            openContenu(lienContenu);
                        }
                    });
                }
                break;
                case TYPE_FACEBOOK: {
                    // Facebook rows show an optional photo and, when lien is a valid URL, a "more
                    // info" link button.
                    v = layoutInflater.inflate(R.layout.livefeed_item_facebook, null);

                    final RelativeLayout elements = (RelativeLayout) v.findViewById(R.id.elements);

                    RelativeLayout.LayoutParams lp = null;
                    holder.photo = (ImageView) v.findViewById(R.id.photo);
                    boolean hasPhoto = false;

                    // Unlike personal posts, any non-null photo URL is shown here, and missing
                    // sizes are filled in first.
                    if (item.getPhoto() != null) {
                        hasPhoto = true;

                        // A missing or "null" size becomes "0", which parseInt accepts. This
                        // writes back into the stored item, so later rebinds of the row see "0".
                        if (item.getPhoto_height() == null || item.getPhoto_height().equals("null")) {
                            item.setPhoto_height("0");
                        }

                        if (item.getPhoto_width() == null || item.getPhoto_width().equals("null")) {
                            item.setPhoto_width("0");
                        }

                        lp = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();
                        lp.setMargins(0, (int) (10 * scale), 0, 0);

                        final int photoWidth = (int) (Integer.parseInt(item.getPhoto_width()) * scale);
                        final int photoHeight = (int) (Integer.parseInt(item.getPhoto_height()) * scale);

                        final int realWidth = width - (int) (93 * scale);
                        int realHeight = 0;
                        // With either size at 0 the photo gets a height of 0. Otherwise it is
                        // scaled to the row width as in the personal case.
                        if (photoWidth > 0 && photoHeight > 0) {
                            realHeight = photoHeight * realWidth / photoWidth;
                        }
                        lp.height = realHeight;
                        holder.photo.setVisibility(View.VISIBLE);
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());
                        final String urlPhoto = item.getPhoto();
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openPhoto(urlPhoto);
                            }
                        });
                    }

                    // URLUtil.isValidUrl checks the form of the URL only, so a badly formed link
                    // adds no button.
                    if (item.getLien() != null && URLUtil.isValidUrl(item.getLien())) {
                        final View lien = layoutInflaterService.inflate(R.layout.livefeed_lien, elements, false);

                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // The link button is 190x30 dp; these values replace the MATCH_PARENT and
                        // WRAP_CONTENT passed to the constructor.
                        lp2.width = (int) (190 * scale);
                        lp2.height = (int) (30 * scale);
                        if (hasPhoto) {
                            lp2.addRule(RelativeLayout.BELOW, R.id.photo);
                        } else {
                            lp2.addRule(RelativeLayout.BELOW, R.id.message);
                        }
                        // Centres the link button in its parent.
                        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        lp2.setMargins(0, (int) (10 * scale), 0, 0);

                        elements.addView(lien, lp2);

                        holder.lien = (Button) lien.findViewById(R.id.lien);

                        holder.lien.setText(R.string.more_infos);

                        final String lienFacebook = item.getLien();
                        holder.lien.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openContenu(lienFacebook);
                            }
                        });

                    }
                }
                break;
                case TYPE_TWITTER: {
                    // Twitter rows use the same photo and link logic as Facebook rows, with the
                    // twitter layout.
                    v = layoutInflater.inflate(R.layout.livefeed_item_twitter, null);

                    final RelativeLayout elements = (RelativeLayout) v.findViewById(R.id.elements);

                    RelativeLayout.LayoutParams lp = null;
                    holder.photo = (ImageView) v.findViewById(R.id.photo);
                    boolean hasPhoto = false;

                    if (item.getPhoto() != null) {
                        hasPhoto = true;

                        // Missing sizes become "0", as for Facebook items.
                        if (item.getPhoto_height() == null || item.getPhoto_height().equals("null")) {
                            item.setPhoto_height("0");
                        }

                        if (item.getPhoto_width() == null || item.getPhoto_width().equals("null")) {
                            item.setPhoto_width("0");
                        }

                        lp = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();

                        lp.setMargins(0, (int) (10 * scale), 0, 0);

                        final int photoWidth = (int) (Integer.parseInt(item.getPhoto_width()) * scale);
                        final int photoHeight = (int) (Integer.parseInt(item.getPhoto_height()) * scale);

                        final int realWidth = width - (int) (93 * scale);
                        // With a width of 0 the height stays 0 instead of dividing by the width.
                        final int realHeight = photoWidth > 0 ? photoHeight * realWidth / photoWidth : 0;

                        lp.height = realHeight;

                        holder.photo.setVisibility(View.VISIBLE);
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());
                        final String urlPhoto = item.getPhoto();
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openPhoto(urlPhoto);
                            }
                        });
                    }

                    if (item.getLien() != null && URLUtil.isValidUrl(item.getLien())) {
                        final View lien = layoutInflaterService.inflate(R.layout.livefeed_lien, elements, false);

                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp2.width = (int) (190 * scale);
                        lp2.height = (int) (30 * scale);
                        if (hasPhoto) {
                            lp2.addRule(RelativeLayout.BELOW, R.id.photo);
                        } else {
                            lp2.addRule(RelativeLayout.BELOW, R.id.message);
                        }
                        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        lp2.setMargins(0, (int) (10 * scale), 0, 0);

                        elements.addView(lien, lp2);

                        holder.lien = (Button) lien.findViewById(R.id.lien);

                        holder.lien.setText(R.string.more_infos);

                        final String lienTwitter = item.getLien();
                        holder.lien.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openContenu(lienTwitter);
                            }
                        });
                    }
                }
                break;
                case TYPE_RESULTAT: {
                    // Poll-result rows show an optional photo and, when a question exists, the
                    // question with its results as text.
                    v = layoutInflater.inflate(R.layout.livefeed_item_resultats, null);

                    final RelativeLayout elements = (RelativeLayout) v.findViewById(R.id.elements);

                    RelativeLayout.LayoutParams lp = null;
                    holder.photo = (ImageView) v.findViewById(R.id.photo);
                    boolean hasPhoto = false;

                    if (item.getPhoto() != null) {
                        hasPhoto = true;

                        // Missing sizes become "0", as for Facebook items.
                        if (item.getPhoto_height() == null || item.getPhoto_height().equals("null")) {
                            item.setPhoto_height("0");
                        }

                        if (item.getPhoto_width() == null || item.getPhoto_width().equals("null")) {
                            item.setPhoto_width("0");
                        }

                        lp = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();
                        lp.setMargins(0, (int) (10 * scale), 0, 0);

                        final int photoWidth = (int) (Integer.parseInt(item.getPhoto_width()) * scale);
                        final int photoHeight = (int) (Integer.parseInt(item.getPhoto_height()) * scale);

                        final int realWidth = width - (int) (93 * scale);
                        // With a width of 0 the height stays 0 instead of dividing by the width.
                        final int realHeight = photoWidth > 0 ? photoHeight * realWidth / photoWidth : 0;

                        lp.height = realHeight;

                        holder.photo.setVisibility(View.VISIBLE);
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());
                        final String urlPhoto = item.getPhoto();
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openPhoto(urlPhoto);
                            }
                        });
                    }


                    if (item.getQuestion() != null) {
                        // This uses the results sub-layout rather than the voting one, and has no
                        // vote button.
                        final View sondage = layoutInflaterService.inflate(R.layout.livefeed_resultats_sondage, elements, false);

                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        if (hasPhoto) {
                            lp2.addRule(RelativeLayout.BELOW, R.id.photo);
                        } else {
                            lp2.addRule(RelativeLayout.BELOW, R.id.message);
                        }
                        lp2.setMargins(0, (int) (10 * scale), 0, 0);

                        elements.addView(sondage, lp2);

                        holder.sondage = (LinearLayout) sondage;
                        holder.question = (TextView) sondage.findViewById(R.id.question);
                        holder.resultats = (TextView) sondage.findViewById(R.id.resultats);

                        holder.question.setText(item.getQuestion());

                        // Results are joined with newlines and stop at the first null. For
                        // example, resultat1 "Yes 60%", resultat2 "No 40%" and resultat3 null show
                        // two lines, and a later resultat4 is ignored.
                        if (item.getResultat1() != null) {
                            String resultats = item.getResultat1();
                            if (item.getResultat2() != null) {
                                resultats = resultats + "\n" + item.getResultat2();
                                if (item.getResultat3() != null) {
                                    resultats = resultats + "\n" + item.getResultat3();
                                    if (item.getResultat4() != null) {
                                        resultats = resultats + "\n" + item.getResultat4();
                                        if (item.getResultat5() != null) {
                                            resultats = resultats + "\n" + item.getResultat5();
                                        }
                                    }
                                }
                            }

                            holder.resultats.setText(resultats);
                        }
                    }
                }
                break;
                default: {
                }
                break;
            }

            // These ids must exist in all five row layouts, because they are looked up no matter
            // which type was inflated.
            holder.message = (TextView) v.findViewById(R.id.message);
            holder.auteur = (TextView) v.findViewById(R.id.auteur);
            holder.date = (TextView) v.findViewById(R.id.date);
            holder.photo_auteur = (RoundedImageView) v.findViewById(R.id.photo_auteur);
            holder.btn_share = (ImageButton) v.findViewById(R.id.btn_share);

            // Builds plain text from getShareText plus one link and opens the system chooser to
            // pick an app.
            holder.btn_share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Storing the item first is required, because getShareText reads itemToShare
                    // rather than taking a parameter.
                    itemToShare = item;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);

                    String content = getShareText();
                    // At most one link is added, in order of preference: a valid urlyoutube, then
                    // a valid lien, then the photo URL with no validity check.
                    if (item.getUrlyoutube() != null && URLUtil.isValidUrl(item.getUrlyoutube())) {
                        content = content + " " + item.getUrlyoutube();
                    } else if (item.getLien() != null && URLUtil.isValidUrl(item.getLien())) {
                        content = content + " " + item.getLien();
                    } else if (item.getPhoto() != null) {
                        content = content + " " + item.getPhoto();
                    }

                    sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
                }
            });

            // Shows the publication time relative to now, such as "5 min. ago"; an unparsable date
            // gives null.
            CharSequence time = getRelativeTimeDisplayString(item.getDate_publication());
            holder.date.setText(time);

            holder.message.setText(item.getMessage());
            // Only the literal text "null" triggers the fallback, from auteur to auteur_nom to the
            // station name. A Java null auteur is passed to setText as is.
            holder.auteur.setText(!"null".equals(item.getAuteur()) ? item.getAuteur() : !"null".equals(item.getAuteur_nom()) ? item.getAuteur_nom() : nomRadio);

            UrlImageViewHelper.setUrlDrawable(holder.photo_auteur, item.getAuteur_photo(), getPlaceHolder());

            // Records the row's current position in the holder; positions change after each
            // prepend.
            holder.position = position;

            return v;
        }

        @Override
        public int getCount() {
            // The count covers every item received since the screen opened, because nothing is
            // removed.
            return articles.size();
        }

        @Override
        public LivefeedItem getItem(int i) {
            return articles.get(i);
        }

        public void addItems(List<LivefeedItem> items) {
            // Inserts the whole batch at the top and keeps its order: [C, D] plus batch [A, B]
            // gives [A, B, C, D]. The caller must call notifyDataSetChanged afterwards.
            articles.addAll(0, items);
        }
    }

    /**
     * Parses a server timestamp as UTC and formats it relative to the current time, in whole
     * minutes or larger.
     */
    private CharSequence getRelativeTimeDisplayString(String s) {
        try {
            // The pattern "kk" reads hours 1 to 24, so "2024-01-01 24:00:00" parses to midnight at
            // the end of that day. A new formatter is built on each call.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = df.parse(s);

            long now = System.currentTimeMillis();
            // MINUTE_IN_MILLIS is the smallest unit, so anything under a minute old shows as "0
            // minutes ago" rather than in seconds, abbreviated by FORMAT_ABBREV_RELATIVE.
            return DateUtils.getRelativeTimeSpanString(d.getTime(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        } catch (Exception e) {
        }
        // Reached on null input or on a parse failure; the date TextView then gets a null value.
        return null;
    }

    /**
     * Builds and shows the vote dialog: one radio button per answer, in list order, so a button's
     * child index matches the answer's index in reponses.
     */
    private void showSondageForm(final String id, String question, final ArrayList<String> reponses) {

        final View dialogsondage = layoutInflaterService.inflate(R.layout.dialog_sondage, null);

        final float scale = getResources().getDisplayMetrics().density;

        Button buttonEnvoyerVote = (Button) dialogsondage.findViewById(R.id.envoyerVote);
        Button buttonCancelDedi = (Button) dialogsondage.findViewById(R.id.cancelDedi);

        TextView qst = (TextView) dialogsondage.findViewById(R.id.questionSondage);

        final RadioGroup listReponses = (RadioGroup) dialogsondage.findViewById(R.id.listReponses);
        // Buttons are added in the same order as reponses, which postVote relies on when it turns
        // a child index back into an answer number.
        for (int i = 0; i < reponses.size(); i++) {
            RadioButton radioButton = new RadioButton(this);

            // Answer labels are cut to 30 characters: a 45-character answer shows its first 30.
            int lengt = Math.min(30, reponses.get(i).length());
            radioButton.setText(reponses.get(i).substring(0, lengt));
            radioButton.setTextColor(Color.BLACK);

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            // A bottom margin of -6 dp pulls the radio buttons closer together.
            params.setMargins(0, 0, 0, (int) (-6 * scale));

            listReponses.addView(radioButton, params);
            radioButton.setPadding((int) (8 * scale), 0, 0, 0);
        }

        qst.setText(question);

        // The dialog is created in the activity context and shows the inflated poll layout.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogsondage);

        buttonEnvoyerVote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // getCheckedRadioButtonId returns -1 when nothing is selected, so the test below
                // sends no vote until an answer is picked.
                int selectedid = listReponses.getCheckedRadioButtonId();

                if (selectedid > 0) {

                    View vv = listReponses.findViewById(selectedid);

                    // The zero-based child index is passed on, and postVote adds 1 to form the
                    // server's answer number.
                    new postVote(id, listReponses.indexOfChild(vv), getApplicationContext(), dialog).execute();
                }
            }
        });

        buttonCancelDedi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window dialogwindow = dialog.getWindow();
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        dialogwindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams wlp = dialogwindow.getAttributes();
        // The dialog is anchored to the top of the screen rather than centred.
        wlp.gravity = Gravity.TOP;
        dialogwindow.setAttributes(wlp);

        dialog.show();
    }

    /**
     * Sends one vote to the server and, when the server's answer is understood, shows a custom
     * toast. It also dismisses the poll dialog once a response has been parsed.
     */
    public class postVote extends AsyncTask<Void, Void, Void> {
        private String idsondage;
        private String idreponse;
        private Context context;
        private Dialog dialogsondage;
        private String title_toast;
        private String message_toast;
        private boolean valid_vote = false;

        public postVote(String idlivefeeds, int reponse, Context ctxt, Dialog dsondage) {
            idsondage = idlivefeeds;
            // Converts the zero-based choice to the server's one-based number: the first radio
            // button sends "1".
            idreponse = String.valueOf(reponse + 1);

            context = ctxt;
            dialogsondage = dsondage;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                final String urlSite = (String) AppConfig.getInstance(LivefeedActivity.this).properties.get("urlSiteRadio");

                // The vote is sent as a GET whose path carries the item id, the answer number and
                // the API key.
                URL url = new URL(urlSite + "/api/livefeed/vote" + "/idlivefeeds/" + idsondage + "/reponse/" + idreponse + "/apikey/YOUR_API_KEY");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();


                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                String wsdata = "";
                while ((line = reader.readLine()) != null) {
                    wsdata = wsdata + line;
                }
                in.close();


                JSONObject object = new JSONObject(wsdata);

                // There are three outcomes. "success" gives a vote-added toast. A failure whose
                // message contains "Err" sets only a "try later" message and leaves valid_vote
                // false, so no toast is shown. Any other failure counts as a closed poll and shows
                // the survey-over toast.
                if (object.getString("code").equals("success")) {

                    valid_vote = true;

                    title_toast = getString(R.string.vote_added);
                    message_toast = getString(R.string.vote_saved);

                } else {

                    if (object.getString("message").contains("Err")) {

                        message_toast = getString(R.string.try_later);

                    } else {
                        valid_vote = true;

                        title_toast = getString(R.string.survey_complete);
                        message_toast = getString(R.string.survey_over_no_vote);

                    }
                }

                // This is reached only after a response has been parsed. A network or JSON error
                // skips it, and the dialog stays open.
                dialogsondage.dismiss();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A toast is shown only for a success or a closed poll. Errors and failed requests
            // give no visible feedback here.
            if (valid_vote) {
                LayoutInflater inflater = getLayoutInflater();
                // Inflates the custom toast layout and fills its title and text from the strings
                // chosen in doInBackground.
                View layoutToast = inflater.inflate(R.layout.custom_toast,
                        (ViewGroup) findViewById(R.id.toast_layout_root));

                Toast toast = new Toast(context.getApplicationContext());

                // The toast spans the screen width at the bottom.
                toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layoutToast);

                TextView titre = (TextView) layoutToast.findViewById(R.id.titreToast);
                titre.setText(title_toast);

                TextView msg = (TextView) layoutToast.findViewById(R.id.contenuToast);
                msg.setText(message_toast);

                toast.show();
            }
        }
    }


    /**
     * Builds a 1x1 ARGB bitmap filled with light grey. It is a new drawable on each call and is
     * used as the placeholder while remote images load.
     */
    private BitmapDrawable getPlaceHolder() {
        Rect realBounds = new Rect(0, 0, 1, 1);

        Bitmap bmp = Bitmap.createBitmap(realBounds.width(), realBounds.height(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmp);

        final int color = Color.parseColor("#f7f7f7");

        Paint paint = new Paint();
        paint.setColor(color);

        c.drawRect(realBounds, paint);

        return new BitmapDrawable(getResources(), bmp);
    }

    private String getShareText() {
        // Starts from the message of the item the share button last stored.
        String content = itemToShare.getMessage();

        // Adds the question after " - " when it is present and non-empty.
        if (itemToShare.getQuestion() != null && itemToShare.getQuestion().length() > 0) {
            content = content + " - " + itemToShare.getQuestion();
        }

        // Only result posts add their results. These are joined with ", " after " - " and stop at
        // the first missing or empty one. For example, message "M", question "Q" and results "A
        // 60%" and "B 40%" give "M - Q - A 60%, B 40%".
        if (itemToShare.getType().equals("resultat")) {
            if (itemToShare.getResultat1() != null && itemToShare.getResultat1().length() > 0) {
                content = content + " - " + itemToShare.getResultat1();

                if (itemToShare.getResultat2() != null && itemToShare.getResultat2().length() > 0) {
                    content = content + ", " + itemToShare.getResultat2();

                    if (itemToShare.getResultat3() != null && itemToShare.getResultat3().length() > 0) {
                        content = content + ", " + itemToShare.getResultat3();

                        if (itemToShare.getResultat4() != null && itemToShare.getResultat4().length() > 0) {
                            content = content + ", " + itemToShare.getResultat4();

                            if (itemToShare.getResultat5() != null && itemToShare.getResultat5().length() > 0) {
                                content = content + ", " + itemToShare.getResultat5();
                            }
                        }
                    }
                }
            }
        }

        // The share handler appends at most one link to this text before putting it in the Intent.
        return content;
    }
}
