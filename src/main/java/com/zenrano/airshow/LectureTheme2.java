/*
 * Runs the main player screen for one theme. It builds the UI from intent extras and the AppConfig
 * properties and images, loads the stream catalogue through MusicProvider, and reaches
 * MusicService through a MediaBrowserCompat and the media controller made from its session token.
 * Playback state returns through mMediaControllerCallback, which sets isPlaying and swaps the
 * play/stop image and the loader. Track changes arrive as JSON in the CURRENT_TRACK preferences or
 * from the getcurrenttitle API reply, and both go through setTitrage, which updates the text and
 * fetches the cover for makeBlurredBG and setCover, falling back to setPochetteDefaut. activeRadio
 * and streamDetailsForHD hold the selected stream and change together; the "__SOURCE__" that
 * setQuality writes into activeRadio is sent with every play request.
 */
package com.zenrano.airshow;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.flurry.android.FlurryAgent;
import com.zenrano.airshow.autov2.MusicService;
import com.zenrano.airshow.autov2.model.MusicProvider;
import com.zenrano.airshow.autov2.ui.MediaBrowserProvider;
import com.zenrano.airshow.autov2.utils.LogHelper;
import com.zenrano.airshow.notifications.MyInstanceIDListenerService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lecture_theme2)
public class LectureTheme2 extends BaseActivity implements MediaBrowserProvider {
    private static final String TAG = LogHelper.makeLogTag(LectureTheme2.class);
    /**
     * Passed as inSampleSize in setBGDefault, so the background copy of the default cover is
     * decoded at half width and half height; for example, 800x800 becomes 400x400.
     */
    protected int sampleSize = 2;
    protected AudioManager audioManager;
    @ViewById
    protected SeekBar volume;
    @ViewById
    protected ConstraintLayout layout_titre_en_cours;
    @ViewById
    protected TextView titre;
    @ViewById
    protected TextView artiste;
    @ViewById
    protected RelativeLayout background_image;
    @ViewById
    protected LinearLayout background_color;
    @ViewById
    protected ImageButton voteDown, voteUp;
    @ViewById
    protected ConstraintLayout layout_titrage;
    @ViewById
    protected ImageButton playButton;
    @ViewById
    protected LinearLayout flux_t2_nologo;
    @ViewById
    protected LinearLayout flux_t2_logo;
    @ViewById
    protected View separator1;
    @ViewById
    protected LinearLayout btn_actions;
    @ViewById
    protected ImageButton btn_zenrano_infos;
    @ViewById
    protected ImageButton bouton_hd;


    @Extra
    protected String theme;
    /**
     * Application properties read in init. The code calls equals or toString on the values for
     * statsOption, marqueBlancheOption and urlGooglePlay, so those keys must be present.
     */
    private Map<String, Object> configGenerale;
    @Extra
    protected String nomRadio, showBlurredCover;
    /**
     * Only mMediaControllerCallback sets this, from the reported state. The RSS listener, the
     * timer task, autoplay, onKeyUp and changeQualityManual read it to decide whether to act.
     */
    protected boolean isPlaying = false;
    /**
     * The colour extras read in init go through Color.parseColor and must be "#RRGGBB" or
     * "#AARRGGBB" text. The background and cover extras are keys into the AppConfig images map.
     */
    @Extra
    protected String backgroundColor, bottomColor, nomColor, fondTitrage, backgroundappfield, backgroundiphoneXappfield, artistLabelColor, titleLabelColor, sliderColor, pochette, pochettedefaut, boutonPlay, boutonPlayTheme2;

    @ViewById
    protected View chargement_cover;
    @ViewById
    protected ProgressBar loader;
    @ViewById
    static ImageView logo;
    @ViewById
    protected static TextView nomflux;
    /**
     * Each of these is created in init only when its option is on, so it can stay null. The enable
     * and disable helpers check for that before touching it.
     */
    protected ImageButton btn_achat, btn_partager, btn_contact;
    @ViewById
    protected RoundedImageView pochetteview;
    @ViewById
    protected ConstraintLayout pochette_layout;
    /**
     * These option extras are compared with "YES" or "NO" text through equals, so each one that
     * init reads must be present in the intent.
     */
    @Extra
    protected String smsNumber, emailAddress, phoneNumber, callOption, smsOption, emailOption, partage, achatOption, marqueBlancheOption, voteOption, autoPlay, itunesId;
    @SystemService
    protected TelephonyManager telephonyManager;
    @Extra
    protected int idonglet;
    @ViewById
    protected ImageView streamButton;
    /**
     * These are the layout params of the HD button. setFluxQuality shrinks the width to 0 when a
     * stream has no HD URL, and restores initialHDWidth when it has one.
     */
    private ViewGroup.LayoutParams params;
    protected int initialHDWidth;

    /**
     * These fields are kept so onDestroy can unregister both listeners. SharedPreferences holds
     * its listeners weakly, so these fields also keep the listeners alive.
     */
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedListener;
    private SharedPreferences prefCurrentTrack;
    SharedPreferences.OnSharedPreferenceChangeListener currentTrackListener;
    /**
     * Holds the selected stream's metadata from MusicProvider plus a "__SOURCE__" string written
     * by setQuality. Its media id and that source are what each play request sends to the service.
     */
    private MediaMetadataCompat activeRadio;
    /**
     * Holds the selected stream's config map, read for urlFlux, urlFluxHD, id and logoappfield.
     * Its index in listStreamsDetails must match activeRadio's index in the provider's list,
     * because the drawer click sets both from one position.
     */
    private Map<String, Object> streamDetailsForHD;
    /**
     * Stays true until the user taps the HD button. While true, setFluxQuality picks HD on Wi-Fi
     * and normal quality otherwise. After the tap it follows isHD.
     */
    private boolean modeAuto;
    private boolean isHD;
    private boolean pauseInCall;

    /**
     * The catalogue behind activeRadio and the drawer list. It is only usable after its
     * retrieveMediaAsync callback has run.
     */
    private MusicProvider mMusicProvider;
    private MediaBrowserCompat mMediaBrowser;

    /**
     * A daemon Timer that runs timerTaskReveil. It is cancelled in onDestroy and purged in
     * quitter.
     */
    private Timer timer_reveil;

    /**
     * The track shown on screen. It is never null after init, because setTitrage replaces it with
     * an empty Song rather than null, and the purchase and share click handlers rely on that.
     */
    private Song currentTrack;
    private Uri currentCover;
    /**
     * The current sharp cover. makeCover and setBGDefault cast it to BitmapDrawable, so the image
     * stored under pochettedefaut must be bitmap-backed.
     */
    private Drawable pochetteCourante;
    /**
     * Holds the down-sampled copy of the default cover made by setBGDefault. makeCover blurs this
     * copy rather than the full-size cover.
     */
    private Drawable bgCourant;

    /**
     * Sets up the whole screen in one pass. It starts the catalogue load and the browser
     * connection, then styles the views from the extras, adds the optional action buttons, and
     * sets up the volume bar, the stream logo or name, the 30-second timer and both preference
     * listeners. activeRadio is still null during this method; it is set only once the catalogue
     * callback has run initMainRadio.
     */
    @Override
    protected void init() {
        // Register FireBase token
        new MyInstanceIDListenerService().sendFirebaseTokenWhenReady(this);

        currentItem = idonglet;
        mMusicProvider = new MusicProvider(this);
        // The three calls below need the catalogue and activeRadio, so they wait for
        // MusicProvider. They run whether success is true or false.
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                initMainRadio();
                initRightPanel();
                initVoteButton();
            }
        });
        // The browser binds to MusicService. mConnectionCallback then creates or reuses the media
        // controller and registers mMediaControllerCallback, and that is how play state reaches
        // this screen.
        mMediaBrowser = new MediaBrowserCompat(
                this, new ComponentName(this, MusicService.class),
                mConnectionCallback, null);
        mMediaBrowser.connect();

       this.pauseInCall = false;
        pochetteCourante = null;
        bgCourant = null;

        currentTrack = new Song();

        // The width is captured before anything changes it, so setFluxQuality can restore the
        // original width after collapsing the button.
        params = bouton_hd.getLayoutParams();
        initialHDWidth = params.width;

        configGenerale = AppConfig.getInstance(this).properties;

        // Analytics starts only when statsOption is "YES" and statsProvider is "flurry", using the
        // API key from the same properties.
        if (configGenerale.get("statsOption").equals("YES")) {
            if (configGenerale.get("statsProvider").equals("flurry")) {
                new FlurryAgent.Builder().withLogEnabled(false).build(this, (String)this.configGenerale.get("flurryApiKey"));
            }
        }

        artiste.setTextColor(Color.parseColor(artistLabelColor));
        titre.setTextColor(Color.parseColor(titleLabelColor));
        Typeface font = Typeface.createFromAsset(getAssets(), "Lato-Lig.ttf");
        titre.setTypeface(font);

        // The image key is built from the extra; for example, boutonPlayTheme2 "3" gives
        // "play3_theme2". The controller callback later switches between this key and the matching
        // "stop" key.
        playButton.setBackground(AppConfig.getInstance(this).images.get("play" + boutonPlayTheme2 + "_theme2"));

        // "NO" removes the title area's background. The separate "on" check further down decides
        // the colour of layout_titre_en_cours.
        if (fondTitrage.equals("NO")) {
            layout_titrage.setBackground(null);
        }

        // Falls back to the bundled default_cover when no default cover name was passed.
        this.pochetteCourante = (this.pochettedefaut != null) ? AppConfig.getInstance(this).images.get(this.pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);

        // This bitmap is shown as the small cover, and in the blurred branch it is also the source
        // of the background.
        Bitmap TopBG = ((BitmapDrawable)pochetteCourante).getBitmap();

        // With "NO", the background is a plain colour plus an image from the config. Otherwise the
        // default cover, scaled and cropped, becomes the background.
        if (showBlurredCover.equals("NO")) {
            background_color.setBackgroundColor(Color.parseColor(backgroundColor));
            if (backgroundappfield != null && backgroundappfield.length() > 0) {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Point size = new Point();
                wm.getDefaultDisplay().getRealSize(size);
                int height = size.y;
                int width = size.x;
                // getRealSize includes the system bars. A 1080x2340 screen gives 2.17, which
                // selects the tall-screen image when one is set, while 1080x1920 gives 1.78 and
                // uses the normal image.
                float aspectRatio = (float) height / (float) width;

                if (aspectRatio >= 2.00) {
                    /*Add support for iPhoneX*/
                    if(backgroundiphoneXappfield != null && backgroundiphoneXappfield.length() > 0){
                        background_image.setBackground(AppConfig.getInstance(this).images.get(backgroundiphoneXappfield));
                    } else {
                        background_image.setBackground(AppConfig.getInstance(this).images.get(backgroundappfield));
                    }
                } else {
                    background_image.setBackground(AppConfig.getInstance(this).images.get(backgroundappfield));
                }
            } else {
                // When no background image is configured, the image stored under the theme extra's
                // name is used.
                background_image.setBackground(AppConfig.getInstance(this).images.get(this.theme));
            }
            // setCover changes the background only when showBlurredCover is "YES", so passing null
            // here keeps the image chosen above.
            setCover(TopBG, null);
        } else {
            // The cover is scaled to a square with sides equal to the screen height, then a
            // screen-sized slice starting at x is taken. For 1080x2340, x is 1170 - 540 = 630.
            Map<String, Integer> params = Utils.getScreenSize(this);
            int screenWidth = params.get("width");
            int screenHeight = params.get("height");

            try {
                Bitmap bitmapTemp = Bitmap.createScaledBitmap(TopBG, screenHeight, screenHeight, false);

                int x = (screenHeight / 2) - (screenWidth / 2);
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmapTemp, x, 0, screenWidth, screenHeight);
                // Recycling the scaled square releases its pixels once the crop exists.
                bitmapTemp.recycle();

                BitmapDrawable bluredCover = new BitmapDrawable(croppedBitmap);

                // Any failure while scaling or cropping skips setCover here. setPochetteDefaut
                // below redraws the cover either way.
                setCover(TopBG, bluredCover);
            } catch (Exception e) {

            }

            // With false, makeCover runs only its two base blur passes. It rebuilds the cover and
            // background from the down-sampled copy, replacing what was set just above.
            this.setPochetteDefaut(false);
        }

        // INVISIBLE hides the info button but keeps its space in the layout.
        if (configGenerale.get("marqueBlancheOption").equals("YES")) {
            btn_zenrano_infos.setVisibility(View.INVISIBLE);
        }

        // The contact button appears when any of the three contact options is "YES". Its dialog
        // lists only the enabled options, in the order phone, SMS, Email.
        if (callOption.equals("YES") || smsOption.equals("YES") || emailOption.equals("YES")) {
            btn_contact = (ImageButton) LayoutInflater.from(this).inflate(R.layout.bouton_theme2, btn_actions, false);
            btn_contact.setImageResource(R.drawable.btn_envelope);
            btn_contact.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    List contactOptionsListeTemp = 	new ArrayList();

                    if (callOption.equals("YES")) {
                        contactOptionsListeTemp.add(getString(R.string.phone));
                    }
                    if (smsOption.equals("YES")) {
                        contactOptionsListeTemp.add("SMS");
                    }
                    if (emailOption.equals("YES")) {
                        contactOptionsListeTemp.add("Email");
                    }

                    // Dialog items are matched back by their text, so the phone entry is compared
                    // with the same localised string that was added.
                    final CharSequence[] contactOptionsListe = (CharSequence[]) contactOptionsListeTemp.toArray(new String[contactOptionsListeTemp.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(LectureTheme2.this);
                    builder.setTitle(getString(R.string.contact_by));
                    builder.setItems(contactOptionsListe, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            CharSequence selectedItem = contactOptionsListe[item];

                            if (selectedItem.equals(getString(R.string.phone))) {
                                appeler();
                            } else if (selectedItem.equals("SMS")) {
                                envoyer_sms();
                            } else if (selectedItem.equals("Email")) {
                                envoyer_email();
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            btn_actions.addView(btn_contact);
        }

        // The button starts disabled and dimmed to alpha 120. It is enabled by setTitrage or by
        // the getbuylinkitunes reply once currentTrack has a purchase link.
        if (achatOption.equals("YES")) {
            btn_achat = (ImageButton) LayoutInflater.from(this).inflate(R.layout.bouton_theme2, btn_actions, false);
            btn_achat.setImageResource(R.drawable.btn_shopping_cart);
            btn_achat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentTrack.lien_achat !=  null) {
                        // The itunesId extra is added as the "at" parameter after the track's
                        // purchase link.
                        Uri itunes = Uri.parse(currentTrack.lien_achat + "&app=itunes&at=" + itunesId);
                        Intent intentiTunes = new Intent(Intent.ACTION_VIEW, itunes);
                        startActivity(intentiTunes);
                    }
                }
            });
            btn_achat.setEnabled(false);
            btn_achat.getDrawable().setAlpha(120);
            btn_achat.refreshDrawableState();
            btn_actions.addView(btn_achat);
        }

        if (partage.equals("YES")) {
            btn_partager = (ImageButton) LayoutInflater.from(this).inflate(R.layout.bouton_theme2, btn_actions, false);
            btn_partager.setImageResource(R.drawable.btn_share);
            btn_partager.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The listening string plus the store URL is used as the format, and the track
                    // text and the radio name fill whatever placeholders that string contains.
                    String radioName = (String) configGenerale.get("nomRadio");

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(
                            Intent.EXTRA_TEXT, String.format(
                                    getString(R.string.listening) + " " +  configGenerale.get("urlGooglePlay").toString(),
                                    currentTrack.toString(),
                                    radioName
                            )
                    );
                    sharingIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
                }
            });
            btn_actions.addView(btn_partager);
        }

        //masquer la barre de boutons si elle est vide
        if (partage.equals("NO") && achatOption.equals("NO") && callOption.equals("NO") && smsOption.equals("NO") && emailOption.equals("NO")) {
            // INVISIBLE rather than GONE, so the separator keeps its space in the layout.
            separator1.setVisibility(View.INVISIBLE);
        }

        // The bottom colour is shown at half its alpha. For "#FF202020", alpha 255 becomes
        // round(127.5), which is 128.
        if (fondTitrage.equals("on")) {
            int bottomAlphaColor = Color.parseColor(bottomColor);

            bottomAlphaColor = Color.argb(
                    Math.round(Color.alpha(bottomAlphaColor) * 0.5f),
                    Color.red(bottomAlphaColor),
                    Color.green(bottomAlphaColor),
                    Color.blue(bottomAlphaColor)
            );

            layout_titre_en_cours.setBackgroundColor(bottomAlphaColor);
        } else {
            layout_titre_en_cours.setBackgroundColor(Color.TRANSPARENT);
        }

        // The casts expect the volume bar's progress drawable to be a LayerDrawable with a
        // ClipDrawable under R.id.progress. That clip is tinted with sliderColor using LIGHTEN.
        LayerDrawable layerDrawable = (LayerDrawable) volume.getProgressDrawable();
        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.progress);
        clipDrawable.setColorFilter(Color.parseColor(sliderColor), PorterDuff.Mode.LIGHTEN);

        // The bar uses the music stream's own range, so each progress step is one volume step; for
        // example, a maximum of 15 gives 16 positions from 0 to 15.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(currentVolume);

        // Until the catalogue arrives, the first configured stream counts as selected and quality
        // starts in automatic mode.
        this.streamDetailsForHD = listStreamsDetails.get(0);
        this.modeAuto = true;

        if (logoappfield != null) {
            this.logo.setImageDrawable(AppConfig.getInstance(this).images.get(logoappfield));
            this.logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // A stream without logoappfield shows its nomFlux text and sets fluxlogo to false. That
        // also makes the drawer rows show titles instead of logos.
        if (this.streamDetailsForHD.get("logoappfield") == null) {
            this.fluxlogo = false;
            this.nomflux.setVisibility(View.VISIBLE);
            this.nomflux.setText(listStreamsDetails.get(0).get("nomFlux").toString());
        }else{
            this.logo.setImageDrawable(AppConfig.getInstance(this).images.get(listStreamsDetails.get(0).get("logoappfield")));
            this.logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // Shows the text container in place of the logo container when no logo is used.
        if(!this.fluxlogo){
            flux_t2_nologo.setVisibility(View.VISIBLE);
            flux_t2_logo.setVisibility(View.GONE);
        }



        // A daemon timer whose first run is immediate and then every 30000 ms. Because the task's
        // ±15 s window spans 31 whole seconds, at least one on-time run falls inside it.
        this.timer_reveil = new Timer(true);
        this.timer_reveil.scheduleAtFixedRate(timerTaskReveil, 0, 30000);


        // RSS Play
        sharedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // Any change in the flux_info preferences calls this. When RSSPlay is 1 while the
                // radio plays, playButton pauses it, because playButton pauses whenever the
                // controller reports playing or buffering.
                if (sharedPreferences.getInt("RSSPlay", 0 ) == 1 && isPlaying == true) {
                    playButton();
                }
            }
        };
        // The RSS listener watches the flux_info preferences, which this screen only reads.
        preferences = getSharedPreferences("flux_info", MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(sharedListener);


        // Rebuilds the track from the JSON in CURRENT_METADATA whenever a CURRENT_TRACK key
        // changes. A missing title or artist becomes empty text and a missing cover becomes null.
        this.currentTrackListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                try {

                    // An empty or malformed value throws JSONException, and the catch resets to
                    // the default cover through setTitrage(null).
                    JSONObject jsonMetadata = new JSONObject(sharedPreferences.getString("CURRENT_METADATA", ""));

                    Song newTrack = new Song(

                            jsonMetadata.has("CURRENT_TITLE") ? jsonMetadata.getString("CURRENT_TITLE") : "",
                            jsonMetadata.has("CURRENT_ARTIST") ? jsonMetadata.getString("CURRENT_ARTIST") : "",
                            jsonMetadata.has("CURRENT_COVER") ? jsonMetadata.getString("CURRENT_COVER") : null
                    );

                    setTitrage(newTrack);

                } catch (JSONException e) {

                    e.printStackTrace();

                    setTitrage(null);

                }
            }
        };

        prefCurrentTrack = this.getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE);
        // Clearing the file before registering removes metadata left by an earlier session.
        prefCurrentTrack.edit().clear().apply();
        prefCurrentTrack.registerOnSharedPreferenceChangeListener(currentTrackListener);
    }

    /**
     * Runs from the catalogue callback. It selects the first stream, asks the API for the current
     * title, shows the stream's logo or name, picks the source quality and, with autoPlay "YES",
     * starts playback after one second.
     */
    private void initMainRadio () {
        this.streamDetailsForHD = listStreamsDetails.get(0);
        this.activeRadio = mMusicProvider.getMainRadio();

        // With no song, the request carries only flux_id. onPostExecute passes the reply to
        // setTitrage.
        APIRKAsync task = new APIRKAsync(null, String.valueOf(this.streamDetailsForHD.get("id")));

        ArrayList<String> paramsAPI = new ArrayList<String>();
        paramsAPI.add("getcurrenttitle");

        task.execute(paramsAPI.toArray(new String[paramsAPI.size()]));

        // An empty art URI means the stream has no logo image, so its title is shown as text.
        // Otherwise the logo is looked up by the file name in the URI.
        if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).equals("")) {
            this.fluxlogo = false;
            this.nomflux.setVisibility(View.VISIBLE);
            this.nomflux.setText(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        } else {
            this.logo.setImageDrawable(getDrawableFromMetadata(activeRadio));
        }

        // This must come after activeRadio is set, because setQuality copies activeRadio to add
        // "__SOURCE__".
        this.setFluxQuality();

        if (autoPlay.equals("YES")) {
            if (isPlaying == false) {
                // playButton does nothing while no controller is attached, so autoplay only works
                // if the browser has connected within this second.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        playButton();
                    }
                }, 1000);
            }
        }
    }

    /**
     * With fewer than two streams, the drawer panel is removed and its button hidden. Otherwise
     * the list gets an adapter over all the radios in the catalogue.
     */
    private void initRightPanel() {
        if(this.listStreamsDetails.size() < 2) {
            this.drawer_layout.removeView(this.right_view);
            this.streamButton.setVisibility(View.INVISIBLE);
        } else {
            this.flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item));
        }
    }

    /**
     * The vote arrows show only when voteOption is "YES" and the normal stream URL contains the
     * host string checked here; they are then tinted with the title colour and enabled. setTitrage
     * calls this on each new track, which clears the greyed, disabled state left by
     * displayVoteResult.
     */
    private void initVoteButton() {
        if(this.voteOption.equals("YES") && ((String)this.streamDetailsForHD.get("urlFlux")).contains("radioking.com")){
            this.voteDown.setVisibility(View.VISIBLE);
            this.voteUp.setVisibility(View.VISIBLE);

            this.voteUp.setColorFilter(Color.parseColor(this.titleLabelColor));
            this.voteDown.setColorFilter(Color.parseColor(this.titleLabelColor));
            this.voteUp.setEnabled(true);
            this.voteDown.setEnabled(true);
        } else {
            this.voteDown.setVisibility(View.GONE);
            this.voteUp.setVisibility(View.GONE);
        }
    }

    /**
     * The button follows the service. The play image is set first, then PLAYING swaps in the stop
     * image, BUFFERING hides the button behind the loader, and ERROR shows the message in a toast.
     * ERROR leaves isPlaying and the loader as they were.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {

            playButton.setVisibility(View.VISIBLE);
            playButton.setBackground(AppConfig.getInstance(LectureTheme2.this).images.get("play" + boutonPlayTheme2 + "_theme2"));

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    isPlaying = true;
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackground(AppConfig.getInstance(LectureTheme2.this).images.get("stop" + boutonPlayTheme2 + "_theme2"));

                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_STOPPED:
                    isPlaying = false;
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackground(AppConfig.getInstance(LectureTheme2.this).images.get("play" + boutonPlayTheme2 + "_theme2"));
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                    loader.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    LogHelper.e(TAG, "error playbackstate: ", state.getErrorMessage());
                    Toast.makeText(LectureTheme2.this, state.getErrorMessage(),
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * On connection, the session token from MusicService produces the controller. A
     * RemoteException is only logged, and the screen then has no controller, so playButton does
     * nothing.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    LogHelper.d(TAG, "onConnected");
                    try {
                        connectToSession(mMediaBrowser.getSessionToken());
                    } catch (RemoteException e) {
                        LogHelper.e(TAG, e, "could not connect media controller");
                    }
                }
            };

    /**
     * Runs on the timer thread every 30 s, but only when "count" in the reveils preferences is
     * above zero. It walks the entries reveil0, reveil1 and so on, and starts playback for any
     * entry that is on for today and due within ±15 s.
     */
    private final TimerTask timerTaskReveil = new TimerTask() {
        @Override
        public void run() {
            SharedPreferences pref = LectureTheme2.this.getSharedPreferences("reveils", MODE_PRIVATE);
            if(pref.getInt("count", 0) > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date reveil, now;

                String json = "";

                // Entries are stored as JSON under consecutive keys. The loop stops at the first
                // missing key, so a gap in the numbering ends the scan.
                json = pref.getString("reveil0", "");

                Calendar calendar = Calendar.getInstance();
                int seconds = calendar.get(Calendar.SECOND);
                int minutes = calendar.get(Calendar.MINUTE);
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int day = calendar.get(Calendar.DAY_OF_WEEK);

                // The time string has no zero padding; for example, 7:05:03 becomes "7:5:3". The
                // HH:mm:ss pattern still parses it, and both times fall on the same base date, so
                // their difference is a number of seconds within the day.
                String time = String.valueOf(hours) + ":" + String.valueOf(minutes) + ":" + String.valueOf(seconds);
                int c = 1;
                while (json != "") {
                    String heureReveil = "";
                    String joursReveil = "";
                    String stateReveil = "";

                    JSONObject jsonObject = null;
                    try {

                        jsonObject = new JSONObject(json);
                        // Key "9" holds the hour and minute and gets ":00" appended, and key "0"
                        // is the on flag. The day key is the Calendar.DAY_OF_WEEK number, from 1
                        // for Sunday to 7 for Saturday. A JSONException leaves these fields empty,
                        // so the entry is skipped.
                        heureReveil = jsonObject.getString("9") + ":00";
                        stateReveil = jsonObject.getString("0");
                        joursReveil = jsonObject.getString(String.valueOf(day));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The entry counts only when both its on flag and today's day flag are "1".
                    if (stateReveil.equals("1") && joursReveil.equals("1")) {
                        try {
                            now = sdf.parse(time);
                            reveil = sdf.parse(heureReveil);
                            // The difference is in seconds. An entry at 07:30:00 checked at
                            // 07:30:10 gives 10, which is inside ±15, so playback starts if it is
                            // not already playing.
                            long periodeHeure = (now.getTime() - reveil.getTime()) / 1000;
                            if (periodeHeure <= 15 && periodeHeure >= -15) {
                                if (isPlaying == false) {
                                    playButton();
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    json = pref.getString("reveil" + String.valueOf(c), "");
                    c++;
                }
            }
        }
    };

    /**
     * The stream volume is written only when it differs from the bar. When onKeyUp moves the bar
     * to the current level, nothing is written back.
     */
    @SeekBarProgressChange(R.id.volume)
    protected void onProgressChangeOnSeekBar(SeekBar seekBar, int progress, boolean fromUser) {
        int streamvolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (progress != streamvolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    /**
     * Hardware volume keys change the stream directly; while playing, this moves the bar to the
     * new level. Other keys, and any key while not playing, go straight to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (isPlaying) {
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volume.setProgress(streamVolume);
                default:
                    break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Alpha 120 out of 255 dims the button and 255 restores it. The null check covers the case
     * where the purchase option was off and the button was never created.
     */
    protected void disableBtnAchat() {
        if (btn_achat != null) {
            btn_achat.setEnabled(false);
            btn_achat.getDrawable().setAlpha(120);
        }
    }

    protected void enableBtnAchat() {
        if (btn_achat != null) {
            btn_achat.setEnabled(true);
            btn_achat.getDrawable().setAlpha(255);
        }
    }

    protected void disableBtnPartage() {
        if (btn_partager != null) {
            btn_partager.setEnabled(false);
            btn_partager.getDrawable().setAlpha(120);
        }
    }

    protected void enableBtnPartage() {
        if (btn_partager != null) {
            btn_partager.setEnabled(true);
            btn_partager.getDrawable().setAlpha(255);
        }
    }

    /**
     * Builds the screen background from a downloaded cover. It scales the cover to a square with
     * sides equal to the longer screen side, crops the centre to screen size, blurs it with as
     * many radius-25 passes as memory allows, then shows the sharp cover and the blurred copy
     * together.
     */
    protected void makeBlurredBG(Bitmap cover){
        Map<String, Integer> params = Utils.getScreenSize(this);
        int screenWidth = params.get("width");
        int screenHeight = params.get("height");

        // A square as large as the screen's longer side, cropped to the screen around its centre,
        // so a landscape screen gets a background too.
        int side = Math.max(screenWidth, screenHeight);
        Bitmap bitmapTemp = Bitmap.createScaledBitmap(cover, side, side, false);

        // For a 1080x2340 portrait screen, side is 2340, x = 1170 - 540 = 630 and y = 0. For
        // 2340x1080 landscape, x = 0 and y = 630.
        int x = (side / 2) - (screenWidth / 2);
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmapTemp, x, (side / 2) - (screenHeight / 2), screenWidth, screenHeight);
        bitmapTemp.recycle();

        Bitmap blurCover = null;


        /** PATCH OOM **/

        final Double totalMemoryMb = new Double(Runtime.getRuntime().totalMemory()/(1024*1024));
        final Double maxMemoryMb = new Double(Runtime.getRuntime().maxMemory()/(1024*1024));
        // Heap use as a percentage of the maximum heap. For example, 192 MB of 256 MB gives 75.0,
        // which allows the two base passes plus the third and fourth at density 3 or below, but
        // not the fifth, which needs less than 75.
        final Double percentFull = totalMemoryMb/maxMemoryMb * 100.0;

        float density = getResources().getDisplayMetrics().density;

        // At 90 % or more no pass runs and blurCover stays null, so the background becomes a
        // BitmapDrawable without a bitmap.
        if(percentFull < 90.0) {
            blurCover = Blur.fastblur(this, croppedBitmap, 25);
            blurCover = Blur.fastblur(this, blurCover, 25);

            // Each further pass needs lower usage: under 85, 80, 75 and 70 %, for up to six passes
            // in all. Screens with a density above 3 stop after the two base passes.
            if(density <= 3.0 && percentFull < 85.0) {
                blurCover = Blur.fastblur(this, blurCover, 25);

                if(percentFull < 80.0) {
                    blurCover = Blur.fastblur(this, blurCover, 25);

                    if(percentFull < 75.0) {
                        blurCover = Blur.fastblur(this, blurCover, 25);

                        if(percentFull < 70.0) {
                            blurCover = Blur.fastblur(this, blurCover, 25);
                        }
                    }
                }
            }
        }

        /** END PATCH OOM **/

        BitmapDrawable bluredCover = new BitmapDrawable(blurCover);

        setCover(cover, bluredCover);
    }

    /**
     * Redraws the default cover. The sharp image is pochetteCourante, and the background is
     * bgCourant scaled, cropped and blurred the same way as in makeBlurredBG. With moreBlured
     * false, only the two base passes run. It returns at once when there is no cover.
     */
    protected void makeCover (boolean moreBlured) {
        if (pochetteCourante == null) {
            return;
        }

        Bitmap TopBG = ((BitmapDrawable)pochetteCourante).getBitmap();
        // bgCourant must already hold setBGDefault's copy, which is why setPochetteDefaut calls
        // setBGDefault before this method.
        Bitmap blurBG = ((BitmapDrawable)bgCourant).getBitmap();

        // Without the blurred theme only the small cover changes; setCover leaves the background
        // alone.
        if (showBlurredCover.equals("YES")) {
            Map<String, Integer> params = Utils.getScreenSize(this);
            int screenWidth = params.get("width");
            int screenHeight = params.get("height");

            try {
                int side = Math.max(screenWidth, screenHeight);
                Bitmap bitmapTemp = Bitmap.createScaledBitmap(blurBG, side, side, false);
                int x = (side / 2) - (screenWidth / 2);
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmapTemp, x, (side / 2) - (screenHeight / 2), screenWidth, screenHeight);
                bitmapTemp.recycle();
                Bitmap blurCover = null;

                /** PATCH OOM **/

                final Double totalMemoryMb = new Double(Runtime.getRuntime().totalMemory()/(1024*1024));
                final Double maxMemoryMb = new Double(Runtime.getRuntime().maxMemory()/(1024*1024));
                final Double percentFull = totalMemoryMb/maxMemoryMb * 100.0;

                float density = getResources().getDisplayMetrics().density;

                if(percentFull < 90.0) {
                    blurCover = Blur.fastblur(this, croppedBitmap, 25);
                    blurCover = Blur.fastblur(this, blurCover, 25);

                    if(moreBlured && density <= 3.0 && percentFull < 85.0) {
                        blurCover = Blur.fastblur(this, blurCover, 25);


                        if(percentFull < 80.0) {
                            blurCover = Blur.fastblur(this, blurCover, 25);

                            if(percentFull < 75.0) {
                                blurCover = Blur.fastblur(this, blurCover, 25);

                                if(percentFull < 70.0) {
                                    blurCover = Blur.fastblur(this, blurCover, 25);
                                }
                            }
                        }
                    }
                }

                BitmapDrawable bluredCover = new BitmapDrawable(blurCover);
                setCover(TopBG, bluredCover);
            } catch (Exception e){
                // pochetteCourante is already the default cover here (setPochetteDefaut is the only
                // caller), so it is shown without the blurred background.
                setCover(TopBG, null);
            }
        } else {
            setCover(TopBG, null);
        }
    }

    /**
     * Toggles playback. It pauses when the controller reports playing or buffering, and otherwise
     * plays the selected stream with its chosen source. The timer task, the RSS listener and
     * autoplay also call it.
     */
    @Click
    protected void playButton () {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            if (
                    controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING ||
                    controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING
            ) {
                controller.getTransportControls().pause();
            }
            else {
                // seekTo(Integer.MAX_VALUE) is sent right before play; the chosen "__SOURCE__"
                // goes with the media id.
                controller.getTransportControls().seekTo(Integer.MAX_VALUE);
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
            }
        }
    }

    /**
     * Switches to manual mode and flips the quality. isHD becomes true when the current source is
     * not the HD URL; for example, a source equal to urlFlux gives true, so changeQualityManual
     * switches to urlFluxHD.
     */
    @Click
    protected void bouton_hd() {
        this.modeAuto = false;
        this.isHD = !activeRadio.getString("__SOURCE__").equals(this.streamDetailsForHD.get("urlFluxHD"));

        changeQualityManual();
    }

    /**
     * Applies the choice made in bouton_hd: it writes the matching URL into activeRadio and shows
     * the HD-on or HD-off image.
     */
    protected void changeQualityManual() {
        if(this.isHD == false) {
            setQuality("urlFlux");
            bouton_hd.setImageResource(R.drawable.hd_off);
        } else {
            setQuality("urlFluxHD");
            bouton_hd.setImageResource(R.drawable.hd_on);
        }

        // While playing, the stream is reopened in the new quality.
        if (isPlaying) {
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
        }
    }

    /**
     * Called at start and on each stream change. Without an HD URL, the button collapses to width
     * 0 and normal quality is used. With one, automatic mode uses HD only on Wi-Fi and manual mode
     * keeps the user's choice.
     */
    protected void setFluxQuality() {

        // In the no-HD case setQuality("urlFlux") still runs, so "__SOURCE__" always matches the
        // newly selected stream.
        if(this.streamDetailsForHD.get("urlFluxHD") == null) {
            setQuality("urlFlux");
            params.width = 0;
        } else {
            params.width = initialHDWidth;

            if(this.modeAuto) {
                if (isOnWifiNetwork()) {
                    setQuality("urlFluxHD"); // Qualité haute
                } else {
                    setQuality("urlFlux"); // Qualité normale
                }
            } else {
                setQuality(this.isHD ? "urlFluxHD" : "urlFlux");
            }
        }

        bouton_hd.setLayoutParams(params);

        // The image reflects the source actually chosen, not the mode, so the tall layout and the
        // button agree after a stream change.
        if(activeRadio.getString("__SOURCE__").equals(this.streamDetailsForHD.get("urlFluxHD"))) {
            bouton_hd.setImageResource(R.drawable.hd_on);
        } else {
            bouton_hd.setImageResource(R.drawable.hd_off);
        }
    }

    /**
     * Only the two URL keys are accepted, and any other key leaves activeRadio unchanged. The
     * metadata is rebuilt because MediaMetadataCompat is immutable, and the stream map must hold a
     * non-null value for the key.
     */
    public void setQuality(String quality) {
        if(quality.equals("urlFluxHD") || quality.equals("urlFlux")){
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(activeRadio);
            builder.putString("__SOURCE__", this.streamDetailsForHD.get(quality).toString());
            activeRadio = builder.build();
        }
    }

    /** The stream setQuality chose, handed to MusicService with the media id. */
    private Bundle chosenSource() {
        Bundle extras = new Bundle();
        extras.putString("__SOURCE__", activeRadio.getString("__SOURCE__"));
        return extras;
    }

    /**
     * The same button opens and closes the stream list drawer.
     */
    @Click
    protected void streamButton() {
        if (drawer_layout.isDrawerOpen(right_view)) {
            drawer_layout.closeDrawer(right_view);
        } else {
            drawer_layout.openDrawer(right_view);
        }
    }

    @Click
    protected void btn_zenrano_infos() {
        Intent intentInfos = new Intent(LectureTheme2.this, ZenranoInformationsActivity_.class);
        startActivity(intentInfos);
    }

    /**
     * The small cover is always updated. The background changes only in the blurred-cover theme,
     * so otherwise the colour or image set in init stays.
     */
    protected void setCover(Bitmap mainCover, BitmapDrawable bluredCover) {
        pochetteview.setImageBitmap(mainCover);

        if (showBlurredCover.equals("YES")) {
            background_image.setBackground(bluredCover);
        }
    }

    /**
     * Returns to the default cover and clears currentCover. setBGDefault must run before
     * makeCover, because makeCover reads bgCourant.
     */
    protected void setPochetteDefaut (boolean moreBlured) {
        this.pochetteCourante = (this.pochettedefaut != null) ? AppConfig.getInstance(this).images.get(this.pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);
        this.currentCover = null;

        setBGDefault();
        makeCover(moreBlured);
    }

    /**
     * Makes a reduced copy of the current cover by JPEG-encoding it at quality 100 and decoding it
     * again with inSampleSize set to sampleSize. The first, bounds-only decode fills only the
     * options' size fields. JPEG drops any transparency.
     */
    protected void setBGDefault () {
        Bitmap myBitmap = ((BitmapDrawable)pochetteCourante).getBitmap();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);
        byte[] bitmapdata = blob.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = this.sampleSize;
        Bitmap bluredBg = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length, options);

        Resources res = getResources();
        this.bgCourant = new BitmapDrawable(res, bluredBg);
    }

    /**
     * The artist is skipped when it is null or the text "null", and the title when it is null, so
     * the previous text stays in those cases. An empty Song writes empty text and clears both.
     */
    protected void changeTitreCourant() {
        if (currentTrack != null) {
            enableBtnPartage();

            if (currentTrack.artiste !=  null && !currentTrack.artiste.equals("null")) {
                artiste.setText(currentTrack.artiste);
            }

            if (currentTrack.titre != null) {
                titre.setText(currentTrack.titre);
            }
        } else {
            disableBtnPartage();
        }
    }

    /**
     * Central track update. Null resets to an empty song with the default cover and disables
     * sharing and purchase. A track that equals the shown one is ignored, so repeated metadata
     * does not fetch again. A new track updates the text, then gets its cover and purchase link.
     */
    private void setTitrage(final Song new_titrage) {
        if (new_titrage == null) {
            initVoteButton();
            this.currentTrack = new Song("", "", "");
            changeTitreCourant();
            setPochetteDefaut(true);
            disableBtnPartage();
            disableBtnAchat();
            return;
        }

        // Whether anything changes depends on Song.equals, and on equality nothing below runs,
        // including initVoteButton.
        if (currentTrack.equals(new_titrage) == false) {
            initVoteButton();
            this.currentTrack = new_titrage;


            changeTitreCourant();

            if (currentTrack != null) {
                APIRKAsync task = new APIRKAsync(currentTrack, String.valueOf(this.streamDetailsForHD.get("id")));

                ArrayList<String> paramsAPI = new ArrayList<String>();
                // When the track has its own cover URL and covers are enabled, Ion downloads the
                // URL straight away. Without a URL, the API is asked for getcover. With covers
                // disabled, the default cover is shown.
                if (currentTrack.pochette != null && getResources().getBoolean(R.bool.display_covers)) {
                    String imageUrl = currentTrack.pochette;
                    Ion.with(this)
                            .load(imageUrl)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e == null) {
                                        makeBlurredBG(result);
                                    } else {
                                        setPochetteDefaut(true);
                                    }
                                }
                            });
                }
                else {
                    if (getResources().getBoolean(R.bool.display_covers)) {
                        paramsAPI.add("getcover");
                    } else {
                        setPochetteDefaut(true);
                    }
                }

                // A known link enables the button at once. Otherwise getbuylinkitunes is added to
                // the request and its reply enables the button.
                if(achatOption.equals("YES")) {
                    if (currentTrack != null) {
                        if (currentTrack.lien_achat  != null) {
                            enableBtnAchat();
                        } else {
                            paramsAPI.add("getbuylinkitunes");
                        }
                    } else {
                        disableBtnAchat();
                    }
                } else {
                    disableBtnAchat();
                }

                // The task runs only when there is something to ask, and it sends both requests in
                // one background pass.
                if(paramsAPI.size() > 0) {
                    task.execute(paramsAPI.toArray(new String[paramsAPI.size()]));
                }
            }
        }
    }

    /**
     * The smsto: URI opens a messaging app addressed to smsNumber.
     */
    protected void envoyer_sms() {
        Uri uri = Uri.parse("smsto:" + smsNumber);
        Intent intentSMS = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(intentSMS);
    }

    /**
     * emailAddress goes in as a one-element recipient array, with an empty subject, and the user
     * picks the mail app from a chooser.
     */
    protected void envoyer_email() {
        Intent intentMail = new Intent(android.content.Intent.ACTION_SEND);
        intentMail.setType("plain/text");
        intentMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intentMail.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        startActivity(Intent.createChooser(intentMail, getString(R.string.send_mail)));
    }

    /**
     * ACTION_DIAL fills in the dialer without placing the call, so no call permission is involved.
     */
    protected void appeler() {
        Uri number = Uri.parse("tel:" + phoneNumber);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        startActivity(callIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Back asks for confirmation instead of closing the screen. Only the positive button ends the
     * app, through quitter.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.leave_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.leave), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        quitter();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    // Méthode pour quitter l'application lorsqu'on appuie sur le bouton "retour"
    private void quitter() {
        // Purges the timer and disconnects the browser, then finishes and exits the process. If
        // either cleanup step throws, the process exits straight away.
        try {
            if (this.timer_reveil != null) {
                this.timer_reveil.purge();
            }
            mMediaBrowser.disconnect();
        }
        catch(Exception e) {
            System.exit(0);
        }
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Checks only the Wi-Fi connection, so a device on mobile data gets false and, in automatic
     * mode, normal quality.
     */
    private boolean isOnWifiNetwork() {
        NetworkInfo mWifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }

    /**
     * Redraws the drawer rows so the highlighted row matches activeRadio after returning to the
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        flux_liste.invalidateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaBrowser.disconnect();
        // The alarm timer, the preference listeners and the controller callback hold this screen
        // and could still start playback; a new screen sets up its own in init().
        this.timer_reveil.cancel();
        preferences.unregisterOnSharedPreferenceChangeListener(sharedListener);
        prefCurrentTrack.unregisterOnSharedPreferenceChangeListener(currentTrackListener);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }

    /**
     * Returns true only when a controller exists with both metadata and a playback state, and that
     * state is not error, none or stopped. Paused or buffering, for example, gives true.
     */
    protected boolean shouldShowControls() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null ||
                mediaController.getMetadata() == null ||
                mediaController.getPlaybackState() == null) {
            return false;
        }
        switch (mediaController.getPlaybackState().getState()) {
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Reuses a controller already attached to the activity, or creates one from the token and
     * attaches it. playButton and the other callers find it through
     * MediaControllerCompat.getMediaController. The callback is registered on each connection.
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null) {
            mediaController = new MediaControllerCompat(this, token);
            MediaControllerCompat.setMediaController(this, mediaController);
        }
        mediaController.registerCallback(mMediaControllerCallback);
        onMediaControllerConnected();
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return mMediaBrowser;
    }

    /**
     * Called after the controller is attached, and empty in this class.
     */
    protected void onMediaControllerConnected() {
    }

    /**
     * Turns the art URI into an image key by taking the text between the last slash and the last
     * ".png"; ".../img/logo_a.png" gives "logo_a". A URI without ".png" makes substring throw.
     */
    private Drawable getDrawableFromMetadata (MediaMetadataCompat metadata) {
        String logoUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        logoUrl = logoUrl.substring(logoUrl.lastIndexOf('/') + 1, logoUrl.lastIndexOf(".png"));

        return AppConfig.getInstance(this).images.get(logoUrl);
    }

    /**
     * Drawer adapter over all the radios from MusicProvider. getCount and getItem use that list,
     * not ArrayAdapter's own storage. Row i must match entry i of listStreamsDetails, because
     * onClick uses one position for both.
     */
    private class FluxItemAdapter extends ArrayAdapter<MediaMetadataCompat> implements View.OnClickListener {
        private final List<MediaMetadataCompat> streamList;
        private final int textViewLayoutId;

        private FluxItemAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.textViewLayoutId = textViewResourceId;
            this.streamList = mMusicProvider.getAllRadios();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderFlux viewHolder;

            // A new row is inflated and its child views are found once and stored as the tag. A
            // recycled row reuses its holder.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(textViewLayoutId, null);

                viewHolder = new ViewHolderFlux();
                viewHolder.titreflux = (TextView) convertView.findViewById(R.id.titreflux);
                viewHolder.logoflux = (ImageView) convertView.findViewById(R.id.logoflux);
                viewHolder.flux_separator = convertView.findViewById(R.id.flux_separator);
                viewHolder.content_flux_cell = (LinearLayout) convertView.findViewById(R.id.content_flux_cell);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderFlux) convertView.getTag();
            }

            // The listener is set on every bind, and the holder in the tag carries the position
            // onClick needs.
            convertView.setOnClickListener(this);

            MediaMetadataCompat metadata = streamList.get(position);
            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            viewHolder.idFlux = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

            // The separator uses the menu colour at 30 % of its alpha; for "#FFFFFFFF", alpha 255
            // becomes round(76.5), which is 77.
            viewHolder.titreflux.setTextColor(Color.parseColor(menuColor));

            int separatorColor = Color.parseColor(menuColor);

            separatorColor = Color.argb(
                    Math.round(Color.alpha(separatorColor) * 0.3f),
                    Color.red(separatorColor),
                    Color.green(separatorColor),
                    Color.blue(separatorColor)
            );



            viewHolder.flux_separator.setBackgroundColor(separatorColor);

            viewHolder.position = position;

            // With logos, the row shows the stream's image found by getDrawableFromMetadata;
            // otherwise it shows the title text.
            if (fluxlogo == true) {
                viewHolder.logoflux.setImageDrawable(getDrawableFromMetadata(metadata));
            } else {
                viewHolder.titreflux.setText(title);
            }

            // The selected stream's row gets a dark tint of alpha 0x1E, which is 30 out of 255.
            // Every other row is set transparent, so recycled rows lose an old highlight.
            if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                viewHolder.content_flux_cell.setBackgroundColor(Color.argb(0x1E, 0x00, 0x00, 0x00));
            } else {
                viewHolder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        /**
         * Selecting a stream closes the drawer, moves both selection fields to the row's position,
         * redraws the list for the highlight, recomputes the quality and plays the stream.
         * setFluxQuality must run before the play request so chosenSource sends the new stream's
         * URL.
         */
        @Override
        public void onClick(View view) {
            drawer_layout.closeDrawer(right_view);

            ViewHolderFlux viewHolder = (ViewHolderFlux) view.getTag();
            int position = viewHolder.position;

            // streamDetailsForHD and activeRadio are set from the same position, which keeps the
            // config map and the metadata of the selected stream in step.
            streamDetailsForHD = listStreamsDetails.get(position);

            activeRadio = streamList.get(position);

            notifyDataSetChanged();

            setFluxQuality();

            MediaControllerCompat controller = MediaControllerCompat.getMediaController(LectureTheme2.this);
            if (controller != null) {
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
            }

            // The header logo comes from the config entry at this position; without logos, the
            // header copies the row's title text.
            if(fluxlogo) {
                logo.setImageDrawable(AppConfig.getInstance(LectureTheme2.this).images.get(listStreamsDetails.get(position).get("logoappfield").toString()));
            } else {
                nomflux.setText(viewHolder.titreflux.getText());
            }
        }

        /**
         * The count comes from the provider's list, which was captured when the adapter was built.
         */
        @Override
        public int getCount() {
            return streamList.size();
        }

        @Override
        public MediaMetadataCompat getItem(int position) {
            return streamList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Click
    protected void voteUp() {
        this.voteHasBeenSent(1);
    }

    @Click
    protected void voteDown() {
        this.voteHasBeenSent(-1);
    }

    private void voteHasBeenSent(int value) {
        String radioSlug = ((String)this.streamDetailsForHD.get("urlFlux")).split("/")[4];
        PlatformAPIAsync task = new PlatformAPIAsync(radioSlug, value);
        task.execute();
    }

    /**
     * Shows the result in a custom toast at the bottom of the screen. On success, including the
     * duplicate-vote reply, both arrows are disabled and the arrow not chosen is greyed. On error
     * the arrows stay usable.
     */
    public void displayVoteResult(String message, boolean isVoteUp, boolean isError) {
        Context context = getApplicationContext();

        LayoutInflater layoutInflater
                = getLayoutInflater();

        View layout = null;

        if(isError) {
            layout = layoutInflater.inflate(R.layout.custom_toast_error, (ViewGroup)findViewById(R.id.toast_layout_root));
        } else {
            layout = layoutInflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.toast_layout_root));

            // Disabling both arrows stops a second vote on the same track until setTitrage calls
            // initVoteButton for the next track.
            this.voteUp.setEnabled(false);
            this.voteDown.setEnabled(false);

            if(isVoteUp) {
                this.voteDown.setColorFilter(getResources().getColor(R.color.light_gray));
            } else {
                this.voteUp.setColorFilter(getResources().getColor(R.color.light_gray));
            }
        }

        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);

        toast.setDuration(Toast.LENGTH_LONG);

        toast.setView(layout);

        TextView text = (TextView) layout.findViewById(R.id.titreToast);

        TextView subTitle = (TextView) layout.findViewById(R.id.contenuToast);

        subTitle.setVisibility(View.GONE);

        text.setText(message);
        toast.show();
    }

    /**
     * First step of a vote. It fetches the radio record for the slug from the platform API and
     * keeps its radio_id. onPostExecute starts SendVoteAsync only when the id was found, so a
     * network or JSON failure ends the vote with no message.
     */
    private class PlatformAPIAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {
        private final String radio_slug;
        private final int vote;

        private PlatformAPIAsync(String radio_slug, int vote) {
            this.radio_slug  = radio_slug;
            this.vote = vote;
        }

        @Override
        protected Map doInBackground(String... datas) {
            Map result;
            result = new HashMap<>();
            try {
                String urlAPI = getString(R.string.PLATFORM_API_URL) + "/" + radio_slug;

                URL url = new URL(urlAPI);

                // Lecture de la réponse
                InputStream is;
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                is = urlConnection.getInputStream();

                // The lines are joined without separators, which the JSON parser does not need.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String s = "", rdContent = "", content = "";
                try {
                    while ((s = rd.readLine()) != null) {
                        rdContent += s;
                    }
                    content = rdContent;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                is.close();

                // A reply without radio_id throws JSONException, the catch only prints it, and the
                // result map stays empty.
                JSONObject jsonObj = new JSONObject(content);

                result.put("radio_id", jsonObj.getString("radio_id"));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> result) {
            super.onPostExecute(result);

            // With no radio_id, the vote stops here and the user sees nothing.
            if(result.containsKey("radio_id")) {
                SendVoteAsync task = new SendVoteAsync(String.valueOf(result.get("radio_id")), vote);

                task.execute();
            }
        }
    }

    /**
     * Second step of a vote. It POSTs {"vote": 1} or {"vote": -1} as UTF-8 JSON to the track vote
     * endpoint and keeps only the HTTP status as text. Any exception is recorded as "500", which
     * onPostExecute shows as an error.
     */
    private class SendVoteAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {
        private final String id_radio;
        private final int vote;

        private SendVoteAsync(String id_radio, int vote) {
            this.id_radio  = id_radio;
            this.vote = vote;
        }

        @Override
        protected Map doInBackground(String... datas) {
            Map result;
            result = new HashMap<>();
            try {
                String urlAPI = getString(R.string.MANAGER_API_URL) + "/radio/" + id_radio + "/track/vote";

                URL url = new URL(urlAPI);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // The body holds only the vote value; the radio id goes in the URL path.
                JSONObject jsonParam = new JSONObject();

                jsonParam.put("vote", vote);

                OutputStream os = conn.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.close();

                // getResponseCode finishes the request and reads the status code; the response
                // body is not read.
                result.put("status", conn.getResponseCode() + "");
            } catch (Exception e) {
                result.put("status", 500 + "");
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> result) {
            super.onPostExecute(result);

            // 200 counts as accepted. 429 also counts as accepted but shows the duplicate message.
            // Anything else is shown as an error.
            if (result.containsKey("status")) {
                if (String.valueOf(result.get("status")).equals("200")) {
                    displayVoteResult(getResources().getString(R.string.radio_vote_success), vote == 1, false);
                }
                else if (String.valueOf(result.get("status")).equals("429")) {
                    displayVoteResult(getResources().getString(R.string.radio_vote_duplicate), vote == 1, false);
                }
                else {
                    displayVoteResult(getResources().getString(R.string.radio_vote_error), vote == 1, true);
                }
            }
        }
    }


    /**
     * Runs one GET for each action name it is given, among getcurrenttitle, getcover and
     * getbuylinkitunes. It sends the app id, the platform name, the key and the stored parameters,
     * and returns each parsed reply under its action name. A failed action is simply absent from
     * the map, so onPostExecute skips it.
     */
    private class APIRKAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {
        /**
         * With a null song, only flux_id is stored, which is the case for the getcurrenttitle
         * request from initMainRadio.
         */
        private Map<String, String> params = new HashMap<>();

        private APIRKAsync(Song song, String fluxID) {
            if(song != null) {
                params.put("artist", song.artiste);
                params.put("title", song.titre);
            }
            params.put("flux_id", fluxID);
        }

        @Override
        protected Map<String, JSONObject> doInBackground(String... datas) {
            Map<String, JSONObject> result;

            result = new HashMap<>();

            for(String data: datas) {
                try {
                    // For "getcover", the URL is the base string, then
                    // "getcover?appid=...&app=android&apikey=...", then
                    // "&artist=...&title=...&flux_id=..." in HashMap order, with each value
                    // URL-encoded.
                    String urlAPI = getString(R.string.API_RK_ACCOUNTS_URL) + data + "?appid=" + configGenerale.get("idapplications") + "&app=android&apikey=" + getString(R.string.API_RK_ACCOUNTS_KEY);

                    if (params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            urlAPI = urlAPI + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue());
                        }
                    }

                    URL url = new URL(urlAPI);

                    // Lecture de la réponse
                    InputStream is;

                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                    is = urlConnection.getInputStream();

                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String s = "", rdContent = "", content = "";
                    try {
                        while ((s = rd.readLine()) != null) {
                            rdContent += s;
                        }
                        content = rdContent;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    is.close();

                    JSONObject jsonObj = new JSONObject(content);

                    result.put(data, jsonObj);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> result) {
            super.onPostExecute(result);



            // The reply's "results" must hold title, artist and image, and may hold url. Any
            // missing field or parse error resets the track through setTitrage(null).
            if(result.containsKey("getcurrenttitle")) {
                try {
                    JSONObject currentTitle = result.get("getcurrenttitle").getJSONObject("results");

                    String currentTitleCover = currentTitle.getString("image");

                    // The text "null" (a JSON null) means no cover.
                    if(currentTitleCover.equals("null")) {
                        currentTitleCover = null;
                    }

                    // The purchase link is kept only when url is present and is neither "null" nor
                    // empty, so the purchase button gets a usable link or none.
                    Song currentTitle_song = new Song(
                            currentTitle.getString("title"),
                            currentTitle.getString("artist"),
                            currentTitleCover,
                            (currentTitle.has("url") && !currentTitle.getString("url").equals("null") && !currentTitle.getString("url").equals("") ? currentTitle.getString("url") : null));
                    setTitrage(currentTitle_song);
                } catch(Exception e) {
                    setTitrage(null);
                }
            }

            // When the reply is not "success", imageUrl stays empty but is still passed to Ion.
            // Its callback shows the default cover on any error.
            if(result.containsKey("getcover")) {
                try {
                    JSONObject cover = result.get("getcover");
                    String imageUrl = "";
                    if (cover != null && cover.getString("code").equals("success")) {
                        imageUrl = cover.getString("results");
                    }

                    Ion.with(LectureTheme2.this)
                            .load(imageUrl)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if(e == null) {
                                        makeBlurredBG(result);
                                    } else {
                                        setPochetteDefaut(true);
                                    }
                                }
                            });
                } catch (Exception e) {
                    setPochetteDefaut(true);
                }
            }

            // Only a "success" reply changes the button. It stores the link on currentTrack, where
            // the purchase button reads it; other codes leave the button as it was.
            if(result.containsKey("getbuylinkitunes")){
                try{
                    JSONObject lien_itunes = result.get("getbuylinkitunes");
                    if(lien_itunes != null && lien_itunes.getString("code").equals("success")) {
                        String currentBuyLink = lien_itunes.getString("results");

                        if(currentBuyLink != null) {
                            currentTrack.lien_achat = currentBuyLink;
                            enableBtnAchat();
                        } else {
                            disableBtnAchat();
                        }
                    }
                } catch (Exception e) {
                    disableBtnAchat();
                }
            }
        }
    }

    // Delegates to the platform's default hostname check
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Holds a row's views, found once per inflated row and kept as its tag. position is rewritten
     * on each bind, so a click on a recycled row selects the right stream.
     */
    static class ViewHolderFlux {
        TextView titreflux;
        ImageView logoflux;
        int position;
        String idFlux;
        View flux_separator;
        LinearLayout content_flux_cell;
    }
}
