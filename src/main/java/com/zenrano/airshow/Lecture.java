/*
 * Plays one of several configured radio streams through a MediaBrowserCompat connection to
 * MusicService, and shows the current track's title, artist and cover along with share, buy, vote
 * and contact controls. init() styles the screen from intent extras and AppConfig, connects the
 * browser and loads the catalog; when the catalog is ready, initMainRadio selects the main radio,
 * picks its stream quality and asks the track API for the current title. Track updates arrive both
 * from APIRKAsync and from the CURRENT_TRACK shared preferences, and both go through setTitrage,
 * which may start more API calls for a cover and a buy link. activeRadio carries the chosen stream
 * URL under "__SOURCE__", written by setQuality and sent with every play request through
 * chosenSource. A 30-second timer checks the stored reveil entries and starts playback at their
 * time, and onDestroy releases the timer, listeners and controller callback.
 */
package com.zenrano.airshow;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.zenrano.airshow.autov2.utils.LogHelper;
import com.zenrano.airshow.notifications.MyInstanceIDListenerService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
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
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lecture)
public class Lecture extends BaseActivity {

    private static final String TAG = LogHelper.makeLogTag(Lecture.class);

    protected int initialHDWidth;
    /**
     * Copied into the inherited currentItem at the start of init().
     */
    @Extra
    protected int idonglet;

    @ViewById
    protected ImageButton playButton;
    @ViewById
    protected ImageButton streamButton;
    @ViewById
    protected TextView nomflux;
    @ViewById
    protected TextView artiste;
    @ViewById
    protected TextView titre;
    @ViewById
    protected LinearLayout pochettecontainer;
    @ViewById
    protected FrameLayout logo_layout;
    @ViewById
    protected ImageButton btn_appeler_mini;
    @ViewById
    protected ImageButton btn_envoyer_sms_mini;
    @ViewById
    protected ImageButton btn_envoyer_email_mini;
    @ViewById
    protected ImageButton bouton_hd;
    @ViewById
    protected ImageButton btn_vide;
    @ViewById
    protected ProgressBar loader;
    @ViewById
    protected Button btn_partager;
    @ViewById
    protected ImageButton btn_zenrano_infos;
    @ViewById
    protected Button btn_achat;
    @ViewById
    protected ImageButton voteUp;
    @ViewById
    protected ImageButton voteDown;
    @ViewById
    protected ImageView pochetteview;
    @ViewById
    protected ImageView logo;
    /**
     * Its range is set in init() to the music stream's maximum volume, and its progress always
     * mirrors the system music volume.
     */
    @ViewById
    protected SeekBar volume;
    /**
     * init() calls equals on callOption, smsOption, emailOption, partage, achatOption, pochette
     * and fondTitrage, and getView, voteOption and autoPlay are compared the same way later, so
     * the launching intent must supply every one of these values.
     */
    @Extra
    protected String phoneNumber;
    @Extra
    protected String smsNumber;
    @Extra
    protected String emailAddress;
    @Extra
    protected String partage;
    @Extra
    protected String achatOption;
    @Extra
    protected String itunesId;
    @Extra
    protected String callOption;
    @Extra
    protected String smsOption;
    @Extra
    protected String emailOption;
    /**
     * The colour extras go through Color.parseColor, so each must be a string that parseColor
     * accepts, such as "#RRGGBB".
     */
    @Extra
    protected String nomColor;
    @Extra
    protected String backgroundColor;
    @Extra
    protected String bottomColor;
    @ViewById
    protected LinearLayout background_color;
    @ViewById
    protected LinearLayout background_image;
    @ViewById
    protected FrameLayout bottom_color;
    @Extra
    protected String artistLabelColor;
    @Extra
    protected String titleLabelColor;
    @Extra
    protected String sliderColor;
    /**
     * Suffix added to the "play", "stop" and "vide" keys when the button drawables are looked up
     * in AppConfig images.
     */
    @Extra
    protected String boutonPlay;
    @Extra
    protected String fondTitrage;
    @Extra
    protected String pochette;
    @Extra
    protected String marqueBlancheOption;
    @Extra
    protected String voteOption;
    @Extra
    protected String autoPlay;
    protected AudioManager audioManager;
    /**
     * Set only by mMediaControllerCallback: true on PLAYING, false on PAUSED or STOPPED, and left
     * unchanged while buffering. The volume keys, the reveil timer, auto play, the flux_info
     * listener and changeQualityManual all read it.
     */
    protected boolean isPlaying = false;
    @ViewById
    protected RelativeLayout layout_titrage;
    @ViewById
    protected ConstraintLayout layout_contact_flux;
    /**
     * The drawable that changePochetteCourante puts into pochetteview; covers loaded by Ion go
     * straight into the view and do not change this field.
     */
    private Drawable pochetteCourante;
    @Extra
    protected String pochettedefaut;
    @Extra
    protected String logoappfield;
    @Extra
    protected String backgroundappfield;
    @Extra
    protected String backgroundiphone5appfield;
    @Extra
    protected String backgroundiphoneXappfield;
    @Extra
    protected String theme;

    /**
     * Requested quality, read by setFluxQuality only once modeAuto is false.
     */
    private boolean isHD;
    private Flux flux_courant;
    /**
     * True from init() until the HD button is first pressed; while true, setFluxQuality picks HD
     * on Wi-Fi and the normal URL otherwise.
     */
    private boolean modeAuto;
    /**
     * The track on display. setTitrage compares new tracks against it with equals to skip repeats,
     * so it must never be null; setTitrage(null) replaces it with an empty Song.
     */
    private Song titre_courant;
    private Uri currentCover;
    private Timer timer_reveil;
    /**
     * AppConfig properties; this class reads statsOption, statsProvider, flurryApiKey,
     * marqueBlancheOption, nomRadio, urlGooglePlay and idapplications from it.
     */
    private Map<String, Object> configGenerale;
    /**
     * Config map of the selected stream (id, urlFlux, urlFluxHD, nomFlux, logoappfield). It is
     * replaced by initMainRadio and by taps in the stream list, and read for quality, the track
     * API id and the vote slug.
     */
    private Map<String, Object> streamDetailsForHD;
    private SharedPreferences prefCurrentTrack;
    SharedPreferences.OnSharedPreferenceChangeListener currentTrackListener;
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedListener;
    /**
     * Metadata of the selected stream. MediaMetadataCompat cannot be changed in place, so
     * setQuality rebuilds it to change "__SOURCE__".
     */
    private MediaMetadataCompat activeRadio;
    private MusicProvider mMusicProvider;

    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Keeps the play button, loader, btn_vide and isPlaying in step with the session's playback
     * state; any state not listed below is ignored.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_STOPPED:
                    // Paused and stopped share one look: the play drawable is shown and the loader
                    // is hidden.
                    isPlaying = false;
                    loader.setVisibility(View.INVISIBLE);
                    btn_vide.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    Drawable played_drawable = AppConfig.getInstance(Lecture.this).images.get("play" + boutonPlay);
                    playButton.setBackground(played_drawable);
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    isPlaying = true;
                    loader.setVisibility(View.INVISIBLE);
                    btn_vide.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    Drawable stop_drawable = AppConfig.getInstance(Lecture.this).images.get("stop" + boutonPlay);
                    playButton.setBackground(stop_drawable);
                    break;
                // While buffering, btn_vide and the loader take the play button's place, so a tap
                // pauses through btn_vide(); isPlaying keeps its earlier value.
                case PlaybackStateCompat.STATE_BUFFERING:
                    loader.setVisibility(View.VISIBLE);
                    btn_vide.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;
                // The views and isPlaying are left as they were; only a log entry and a long toast
                // report the error.
                case PlaybackStateCompat.STATE_ERROR:
                    LogHelper.e(TAG, "error playbackstate: ", state.getErrorMessage());
                    Toast.makeText(Lecture.this, state.getErrorMessage(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Connection runs asynchronously after connect() in init(). Until onConnected has set a
     * controller, playButton and btn_vide find none and do nothing.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            LogHelper.d(TAG, "onConnected");
            try {
                // If this throws, the failure is only logged and the activity stays without a
                // controller.
                connectToSession(mMediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                LogHelper.e(TAG, e, "could not connect media controller");
            }
        }
    };

    private MediaBrowserCompat mMediaBrowser;

    /**
     * Runs for user drags and for programmatic setProgress calls. The comparison skips
     * setStreamVolume when onKeyUp has just copied the system value into the slider, and flag 0
     * shows no system volume panel.
     */
    @SeekBarProgressChange(R.id.volume)
    protected void onProgressChangeOnSeekBar(SeekBar seekBar, int progress) {

        if (progress != this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    /**
     * By the time a volume key is released the system has already changed the music volume, so the
     * slider is re-read from AudioManager. This happens only while playing; other keys just go to
     * super.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (isPlaying) {
            int streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    this.volume.setProgress(streamVolume);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    this.volume.setProgress(streamVolume);
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Half alpha plus disabled marks the buy button as unavailable; enableBtnAchat restores full
     * alpha. setTitrage and the buy-link API result switch between the two.
     */
    protected void disableBtnAchat() {

        this.btn_achat.setEnabled(false);
        this.btn_achat.setAlpha((float) 0.5);
    }

    protected void enableBtnAchat() {

        this.btn_achat.setEnabled(true);
        this.btn_achat.setAlpha((float) 1.0);
    }

    /**
     * Used when no track is known: changeTitreCourant with a null track and setTitrage(null).
     */
    protected void disableBtnPartage() {

        this.btn_partager.setEnabled(false);
        this.btn_partager.setAlpha((float) 0.5);
    }

    protected void enableBtnPartage() {

        this.btn_partager.setEnabled(true);
        this.btn_partager.setAlpha((float) 1.0);
    }

    /**
     * Setup runs in a fixed order: first the catalog load and the browser connection are started,
     * then colours, images, option toggles and the volume slider are applied, and last the reveil
     * timer and the two preference listeners are registered.
     */
    @Override
    protected void init() {

        new MyInstanceIDListenerService().sendFirebaseTokenWhenReady(this);
        this.currentItem = this.idonglet;
        // The HD button's width from the layout, which setFluxQuality gives back to streams that
        // have an HD URL after hiding it with a zero width.
        this.initialHDWidth = this.bouton_hd.getLayoutParams().width;

        mMusicProvider = new MusicProvider(Lecture.this);
        // The catalog loads asynchronously. initMainRadio must run first, because it sets
        // activeRadio, which the adapter built in initRightPanel reads when drawing rows.
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {

            @Override
            public void onMusicCatalogReady(boolean success) {

                initMainRadio();
                initRightPanel();
                initVoteButton();
            }
        });

        // MusicService is reached only through this browser; its onConnected callback creates the
        // MediaControllerCompat that the playback methods use.
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), mConnectionCallback, null);
        mMediaBrowser.connect();

        this.pochetteCourante = null;
        // An empty Song rather than null, so the equals call in setTitrage has a receiver.
        this.titre_courant = new Song();

        this.configGenerale = AppConfig.getInstance(this).properties;

        // Analytics start only when statsOption is "YES" and statsProvider is "flurry".
        if (this.configGenerale.get("statsOption").equals("YES")) {
            if (configGenerale.get("statsProvider").equals("flurry")) {
                new FlurryAgent.Builder().withLogEnabled(false).build(this, (String) this.configGenerale.get("flurryApiKey"));
            }
        }

        this.background_color.setBackgroundColor(Color.parseColor(this.backgroundColor));
        this.bottom_color.setBackgroundColor(Color.parseColor(this.bottomColor));
        this.artiste.setTextColor(Color.parseColor(this.artistLabelColor));
        this.titre.setTextColor(Color.parseColor(this.titleLabelColor));

        Drawable play = AppConfig.getInstance(this).images.get("play" + this.boutonPlay);
        this.playButton.setBackground(play);

        Drawable vide = AppConfig.getInstance(this).images.get("vide" + this.boutonPlay);
        this.btn_vide.setBackground(vide);
        // "NO" removes the background behind the title block.
        if (this.fondTitrage.equals("NO")) {
            this.layout_titrage.setBackground(null);
        }

        // INVISIBLE rather than GONE keeps the cover's space in the layout. Otherwise the default
        // cover is shown: pochettedefaut from AppConfig when given, else the bundled
        // default_cover.
        if (this.pochette.equals("NO")) {
            this.pochettecontainer.setVisibility(View.INVISIBLE);
        } else {
            if (this.pochettedefaut != null) {
                this.pochetteCourante = AppConfig.getInstance(this).images.get(this.pochettedefaut);
            } else {
                this.pochetteCourante = this.getResources().getDrawable(R.drawable.default_cover);
            }
            changePochetteCourante();
        }

        if (this.backgroundappfield != null && this.backgroundappfield.length() > 0) {

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getRealSize(size);
            // getRealSize includes the system bars. A 1080×2340 screen gives 2.17, which uses
            // backgroundiphoneXappfield when set; a 1080×1920 screen gives 1.78, which uses
            // backgroundappfield.
            float screenRatio = (float) size.y / (float) size.x;

            // Tall screens use the dedicated background when one is configured
            if (screenRatio >= 2) {
                if (this.backgroundiphoneXappfield != null && this.backgroundiphoneXappfield.length() > 0) {
                    this.background_image.setBackground(AppConfig.getInstance(this).images.get(this.backgroundiphoneXappfield));
                } else {
                    this.background_image.setBackground(AppConfig.getInstance(this).images.get(this.backgroundappfield));
                }
            } else {
                this.background_image.setBackground(AppConfig.getInstance(this).images.get(this.backgroundappfield));
            }
        } else {
            // Without backgroundappfield, the image stored under the theme key is used.
            this.background_image.setBackground(AppConfig.getInstance(this).images.get(this.theme));
        }

        // The contact buttons use GONE and collapse, while the share and buy buttons use INVISIBLE
        // and keep their slots.
        if (this.callOption.equals("NO")) {
            this.btn_appeler_mini.setVisibility(View.GONE);
        }

        if (this.smsOption.equals("NO")) {
            this.btn_envoyer_sms_mini.setVisibility(View.GONE);
        }

        if (this.emailOption.equals("NO")) {
            this.btn_envoyer_email_mini.setVisibility(View.GONE);
        }

        if (this.partage.equals("NO")) {
            this.btn_partager.setVisibility(View.INVISIBLE);
        }

        // Read from the general config map, not from the marqueBlancheOption extra.
        if (this.configGenerale.get("marqueBlancheOption").equals("YES")) {
            this.btn_zenrano_infos.setVisibility(View.INVISIBLE);
        }

        // The buy button starts dimmed and disabled until a buy link is known for the current
        // track.
        if (this.achatOption.equals("NO")) {
            this.btn_achat.setVisibility(View.INVISIBLE);
        } else {
            this.btn_achat.setEnabled(false);
            this.btn_achat.setAlpha((float) 0.5);
            this.btn_achat.refreshDrawableState();
        }

        // The casts require the slider's progress drawable to be a layer list whose R.id.progress
        // layer is a ClipDrawable; only that layer is tinted, with sliderColor.
        LayerDrawable progressDrawable = (LayerDrawable) this.volume.getProgressDrawable();
        ClipDrawable volumeProgessDrawable = (ClipDrawable) progressDrawable.findDrawableByLayerId(R.id.progress);
        volumeProgessDrawable.setColorFilter(Color.parseColor(this.sliderColor), PorterDuff.Mode.LIGHTEN);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The slider covers the whole music stream range; with a maximum of 15, a system volume of
        // 7 places the thumb at 7/15.
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(streamVolume);

        this.pochetteview.setBackgroundColor(this.getResources().getColor(R.color.noir));

        // Preselects the first stream before the catalog is ready; initMainRadio assigns the same
        // entry again.
        this.streamDetailsForHD = this.listStreamsDetails.get(0);
        this.modeAuto = true;
        if (this.logoappfield != null) {
            this.logo.setImageDrawable(AppConfig.getInstance(this).images.get(this.logoappfield));
            this.logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // With one stream the button stays hidden, and initRightPanel also sets it GONE when there
        // are fewer than two streams.
        if (this.listStreamsDetails.size() > 1) {
            this.streamButton.setVisibility(View.VISIBLE);
        }
        // A stream without its own logo shows its nomFlux text and sets the inherited fluxlogo to
        // false, which makes the stream list show names instead of logos. If the app logo is
        // missing too, the logo areas are removed and the name gets padding.
        final Object imageAppFilename = this.listStreamsDetails.get(0).get("logoappfield");
        Drawable logoRecadrage;
        if (imageAppFilename == null) {
            this.fluxlogo = false;
            this.nomflux.setVisibility(View.VISIBLE);
            this.nomflux.setText(this.listStreamsDetails.get(0).get("nomFlux").toString());
            this.nomflux.setTextColor(Color.parseColor(nomColor));
            if (this.logoappfield == null) {
                this.logo.setVisibility(View.GONE);
                this.logo_layout.setVisibility(View.GONE);
                this.nomflux.setPadding(15, 15, 15, 15);
            }
        } else {
            logoRecadrage = AppConfig.getInstance(this).images.get(imageAppFilename);
            this.logo.setImageDrawable(logoRecadrage);
            this.logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.logo.setPadding(0, 10, 0, 0);
        }
        // A daemon timer, so it does not keep the process alive; the reveil task runs immediately
        // and then every 30000 ms.
        this.timer_reveil = new Timer(true);
        this.timer_reveil.scheduleAtFixedRate(this.timerTaskReveil, 0, 30000);

        // Any change in flux_info is checked, whatever its key. When RSSPlay is 1 while playing,
        // playButton is called, which pauses because the state is playing.
        this.sharedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                if (prefs.getInt("RSSPlay", 0) == 1 && Lecture.this.isPlaying) {
                    Lecture.this.playButton();
                }
            }
        };
        this.preferences = getSharedPreferences("flux_info", MODE_PRIVATE);
        this.preferences.registerOnSharedPreferenceChangeListener(this.sharedListener);

        // CURRENT_METADATA is read as JSON. A missing title or artist becomes "", a missing cover
        // becomes null, and text that does not parse as a JSON object leads to setTitrage(null).
        this.currentTrackListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                try {
                    JSONObject obj = new JSONObject(prefs.getString("CURRENT_METADATA", ""));
                    Song nouveauTitre = new Song(obj.has("CURRENT_TITLE") ? obj.getString("CURRENT_TITLE") : "",
                            obj.has("CURRENT_ARTIST") ? obj.getString("CURRENT_ARTIST") : "",
                            obj.has("CURRENT_COVER") ? obj.getString("CURRENT_COVER") : null);
                    Lecture.this.setTitrage(nouveauTitre);
                } catch (JSONException ex) {
                    Lecture.this.setTitrage(null);
                }
            }
        };
        this.prefCurrentTrack = getSharedPreferences("CURRENT_TRACK", MODE_PRIVATE);
        // The store is cleared before the listener is registered, so track data left from an
        // earlier run is discarded rather than displayed.
        this.prefCurrentTrack.edit().clear().apply();
        this.prefCurrentTrack.registerOnSharedPreferenceChangeListener(this.currentTrackListener);
    }

    /**
     * Called once the catalog is ready. It selects the provider's main radio, asks the track API
     * for the current title, sets the header logo or name, and chooses the stream quality.
     */
    private void initMainRadio() {
        this.streamDetailsForHD = this.listStreamsDetails.get(0);
        activeRadio = mMusicProvider.getMainRadio();

        //execute apirk
        APIRKAsync apiRK = new APIRKAsync(null, String.valueOf(this.streamDetailsForHD.get("id")));
        // With a null Song, the task sends only flux_id; the getcurrenttitle result reaches
        // setTitrage in onPostExecute.
        List<String> methods = new ArrayList<>();
        methods.add("getcurrenttitle");
        apiRK.execute(methods.toArray(new String[methods.size()]));

        // An empty art URI shows the radio title as text; otherwise the header logo is looked up
        // from the URI's file name, and left unchanged if no image matches.
        if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).equals("")) {
            this.fluxlogo = false;
            this.nomflux.setVisibility(View.VISIBLE);
            this.nomflux.setText(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        } else {
            if (getDrawableFromMetadata(activeRadio) != null) {
                this.logo.setImageDrawable(getDrawableFromMetadata(activeRadio));
            }
        }

        // Must run after activeRadio is assigned, because setQuality copies that metadata to add
        // "__SOURCE__".
        setFluxQuality();

        //Auto play
        if (this.autoPlay.equals("YES") && !this.isPlaying) {
            // Waits one second, then goes through playButton, which does nothing if the controller
            // is not connected yet.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    Lecture.this.playButton();
                }
            }, 1000);
        }
    }

    /**
     * With fewer than two streams the drawer panel is removed from the layout entirely; otherwise
     * the list is filled from the catalog.
     */
    private void initRightPanel() {

        if (this.listStreamsDetails.size() < 2) {
            this.drawer_layout.removeView(this.right_view);
            this.streamButton.setVisibility(View.GONE);
        } else {
            this.flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item));
        }
    }

    /**
     * Voting is offered only when voteOption is "YES" and the stream URL contains the platform
     * host. setTitrage calls this on every track change, which re-enables both buttons and resets
     * the grey tint that displayVoteResult applied after a vote.
     */
    private void initVoteButton() {

        if (this.voteOption.equals("YES") && ((String) this.streamDetailsForHD.get("urlFlux")).contains("radioking.com")) {
            this.voteDown.setVisibility(View.VISIBLE);
            this.voteUp.setVisibility(View.VISIBLE);

            this.voteUp.setColorFilter(Color.parseColor(titleLabelColor));
            this.voteDown.setColorFilter(Color.parseColor(titleLabelColor));

            this.voteUp.setEnabled(true);
            this.voteDown.setEnabled(true);
        } else {
            this.voteDown.setVisibility(View.GONE);
            this.voteUp.setVisibility(View.GONE);
        }
    }

    /**
     * A null drawable leaves whatever image is already displayed.
     */
    protected void changePochetteCourante() {

        if (this.pochetteCourante != null) {
            this.pochetteview.setImageDrawable(this.pochetteCourante);
        }
    }

    protected void setPochetteDefaut() {
        this.currentCover = null;
        if (this.pochettedefaut != null) {
            this.pochetteCourante = AppConfig.getInstance(this).images.get(this.pochettedefaut);
        } else {
            this.pochetteCourante = this.getResources().getDrawable(R.drawable.default_cover);
        }
        changePochetteCourante();
    }

    /**
     * Null fields leave the previous text in place, and an artist equal to the literal text "null"
     * is not shown. The share button follows whether a track exists.
     */
    protected void changeTitreCourant() {

        if (this.titre_courant != null) {

            enableBtnPartage();
            if ((this.titre_courant.artiste != null) && !this.titre_courant.artiste.equals("null")) {
                this.artiste.setText(this.titre_courant.artiste);
            }
            if (this.titre_courant.titre != null) {
                this.titre.setText(this.titre_courant.titre);
            }
        } else {
            disableBtnPartage();
        }
    }

    /**
     * The text between the last '/' and the last ".png" is used as the AppConfig image key:
     * "a/b/main_logo.png" gives "main_logo". The URI must contain ".png" after its last '/', or
     * substring throws.
     */
    private Drawable getDrawableFromMetadata(MediaMetadataCompat metas) {
        String logoUrl = metas.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        String delimiter = ".png";
        String logoFileName = logoUrl.substring(logoUrl.lastIndexOf('/') + 1, logoUrl.lastIndexOf(delimiter));
        return AppConfig.getInstance(this).images.get(logoFileName);
    }

    /**
     * Toggles playback. Buffering counts as playing, so a tap while loading pauses. Otherwise
     * seekTo and then playFromMediaId are sent with activeRadio's media id and the source chosen
     * by setQuality; with no controller the tap is ignored.
     */
    @Click
    protected void playButton() {

        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);

        if (controllerCompat != null) {
            if (controllerCompat.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                    || controllerCompat.getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING) {
                controllerCompat.getTransportControls().pause();
            } else {
                controllerCompat.getTransportControls().seekTo(Integer.MAX_VALUE);
                controllerCompat.getTransportControls()
                        .playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
            }
        }
    }

    /**
     * Shown in place of the play button while buffering, so tapping it stops the pending load.
     */
    @Click
    protected void btn_vide() {
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
        if (controllerCompat != null) {
            controllerCompat.getTransportControls().pause();
        }
    }

    /**
     * After this, modeAuto stays false for the life of the screen, so later stream changes keep
     * the chosen quality. Example: if the source equals urlFluxHD, isHD becomes false and the
     * normal URL is chosen.
     */
    @Click
    protected void bouton_hd() {
        this.modeAuto = false;
        // Flips the quality relative to the source activeRadio holds now: HD unless it is already
        // the HD URL.
        this.isHD = !this.activeRadio.getString("__SOURCE__").equals(this.streamDetailsForHD.get("urlFluxHD"));
        changeQualityManual();
    }

    /**
     * When playback is paused, the new source only waits in activeRadio until the next playButton
     * tap.
     */
    protected void changeQualityManual() {

        if (!this.isHD) {
            this.setQuality("urlFlux");
            this.bouton_hd.setImageResource(R.drawable.hd_off);
        } else {
            this.setQuality("urlFluxHD");
            this.bouton_hd.setImageResource(R.drawable.hd_on);
        }

        // While playing, the stream is reopened in the new quality.
        if (this.isPlaying) {
            // No null check is needed here, because isPlaying can only be true after the
            // controller callback has been registered on a controller.
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
        }
    }

    /**
     * A stream without urlFluxHD gets the normal URL and a zero-width HD button. Otherwise the
     * button's width is restored and the quality comes from Wi-Fi state in auto mode or from isHD
     * in manual mode. The icon then reflects the source actually stored, so HD on Wi-Fi shows
     * hd_on.
     */
    protected void setFluxQuality() {
        ViewGroup.LayoutParams bouton_hd_params = bouton_hd.getLayoutParams();

        if (this.streamDetailsForHD.get("urlFluxHD") == null) {
            this.setQuality("urlFlux");
            bouton_hd_params.width = 0;
        } else {
            bouton_hd_params.width = this.initialHDWidth;
            if (this.modeAuto) {
                if (isOnWifiNetwork()) {
                    this.setQuality("urlFluxHD");
                } else {
                    this.setQuality("urlFlux");
                }
            } else {
                this.setQuality(this.isHD ? "urlFluxHD" : "urlFlux");
            }
        }
        this.bouton_hd.setLayoutParams(bouton_hd_params);
        if (this.activeRadio.getString("__SOURCE__").equals(this.streamDetailsForHD.get("urlFluxHD"))) {
            this.bouton_hd.setImageResource(R.drawable.hd_on);
        } else {
            this.bouton_hd.setImageResource(R.drawable.hd_off);
        }
        this.bouton_hd.setLayoutParams(bouton_hd_params);
    }

    /**
     * Any key other than the two URL keys is ignored. The Builder copies every existing metadata
     * entry and replaces only "__SOURCE__". The key must be present in streamDetailsForHD, which
     * setFluxQuality checks before asking for urlFluxHD.
     */
    public void setQuality(String quality) {
        if (quality.equals("urlFluxHD") || quality.equals("urlFlux")) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(activeRadio);
            builder.putString("__SOURCE__",streamDetailsForHD.get(quality).toString());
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
     * Controls count as visible only with a controller, its metadata and a playback state, and in
     * none of the error, none or stopped states; paused, buffering and playing all return true.
     */
    protected boolean shouldShowControls() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null
                || mediaController.getMetadata() == null
                || mediaController.getPlaybackState() == null) {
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
     * An existing controller is reused so that only one is attached to the activity; the callback
     * is registered on it each time a connection is made.
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null) {
            mediaController = new MediaControllerCompat(this, token);
            MediaControllerCompat.setMediaController(this, mediaController);
        }

        mediaController.registerCallback(mMediaControllerCallback);
    }

    /**
     * Opens or closes the stream list panel, depending on its current state.
     */
    @Click
    protected void streamButton() {
        if (this.drawer_layout.isDrawerOpen(this.right_view)) {
            this.drawer_layout.closeDrawer(this.right_view);
        } else {
            this.drawer_layout.openDrawer(this.right_view);
        }
    }

    @Click
    protected void btn_zenrano_infos() {
        Intent i = new Intent(Lecture.this, ZenranoInformationsActivity_.class);
        startActivity(i);
    }

    /**
     * A null track resets everything: empty titles, default cover, and disabled share and buy
     * buttons. A track equal to the current one is ignored, so repeated updates cause no new
     * requests. A new track refreshes the texts and vote buttons, then gathers API methods for the
     * missing cover and buy link.
     */
    private void setTitrage(Song new_titrage) {

        if (new_titrage == null) {
            initVoteButton();
            this.titre_courant = new Song("", "", "");
            changeTitreCourant();
            setPochetteDefaut();
            disableBtnPartage();
            disableBtnAchat();
        } else {
            if (!this.titre_courant.equals(new_titrage)) {
                initVoteButton();
                this.titre_courant = new_titrage;
                changeTitreCourant();

                // A fresh task for each change, since an AsyncTask runs only once; it is executed
                // only if a method was added below.
                APIRKAsync task = new APIRKAsync(this.titre_courant, String.valueOf(this.streamDetailsForHD.get("id")));
                List<String> methods = new ArrayList<>();
                if (this.pochette.equals("YES") && this.titre_courant != null) {
                    // A cover URL already on the track is loaded directly with Ion. Without one,
                    // the API is asked for a cover, but only when display_covers is on; otherwise
                    // the default cover is shown.
                    if ((this.titre_courant.pochette != null) && this.getResources().getBoolean(R.bool.display_covers)) {
                        String coverUrl = this.titre_courant.pochette;
                        Ion.with(this)
                                .load(coverUrl)
                                .asBitmap()
                                .setCallback(new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception ex, Bitmap result) {

                                        // On a failed download, the default cover is shown
                                        // instead.
                                        if (ex == null) {
                                            pochetteview.setImageBitmap(result);
                                        } else {
                                            setPochetteDefaut();
                                        }
                                    }
                                });
                    } else {
                        if (this.getResources().getBoolean(R.bool.display_covers)) {
                            methods.add("getcover");
                        } else {
                            setPochetteDefaut();
                        }
                    }
                }

                if (this.achatOption.equals("YES") && this.titre_courant != null) {
                    // A known link enables the button at once; otherwise the API is asked for the
                    // buy link.
                    if (this.titre_courant.lien_achat != null) {
                        enableBtnAchat();
                    } else {
                        methods.add("getbuylinkitunes");
                    }
                }

                if (methods.size() > 0) {
                    task.execute(methods.toArray(new String[methods.size()]));
                }
            }
        }
    }

    @Click
    protected void btn_partager() {

        // isShown is false when partage hid the button or a parent is hidden, so the tap is
        // ignored.
        if (this.btn_partager.isShown()) {
            String nomRadio;
            nomRadio = (String) this.configGenerale.get("nomRadio");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            // The listening string followed by urlGooglePlay is the format pattern; its
            // placeholders receive the track's toString() and then nomRadio.
            i.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.listening) + " " + this.configGenerale.get("urlGooglePlay").toString(), this.titre_courant.toString(), nomRadio));
            i.setType("text/plain");
            Intent shareIntent = Intent.createChooser(i, getString(R.string.share_with));
            startActivity(shareIntent);
        }
    }

    @Click(R.id.btn_envoyer_sms_mini)
    protected void sendSMS() {

        // An smsto: URI with ACTION_SENDTO opens a messaging app with the recipient filled in.
        Uri smsUri = Uri.parse("smsto:" + this.smsNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        startActivity(intent);
    }

    @Click(R.id.btn_envoyer_email_mini)
    protected void sendMail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // A chooser is always shown, with only the recipient set and an empty subject.
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{this.emailAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");

        this.startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
    }

    @Click(R.id.btn_appeler_mini)
    protected void sendCall() {
        // ACTION_DIAL only opens the dialer with the number typed in; no call is placed.
        Uri callUri = Uri.parse("tel:" + this.phoneNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
        startActivity(intent);
    }

    @Click
    protected void btn_achat() {

        // The extra parameters are joined with '&', so lien_achat is expected to carry a query
        // string already.
        if (this.titre_courant.lien_achat != null) {
            Uri uri = Uri.parse(this.titre_courant.lien_achat + "&app=itunes&at=" + this.itunesId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    // Starts playback when an enabled alarm for today matches the current time
    private final TimerTask timerTaskReveil = new TimerTask() {

        // Runs on the Timer's own thread every 30 seconds, not on the main thread.
        @Override
        public void run() {

            // A count above zero enables the scan. Entries are read as reveil0, reveil1, … until a
            // key is missing. Each is JSON where "0" is the on flag, "9" the time as HH:mm, and
            // "1" to "7" the days, matching Calendar.DAY_OF_WEEK (1 is Sunday).
            SharedPreferences preferences = Lecture.this.getSharedPreferences("reveils", MODE_PRIVATE);
            if (preferences.getInt("count", 0) > 0) {
                String reveil = preferences.getString("reveil0", "");
                Calendar c = Calendar.getInstance();
                int seconds = c.get(Calendar.SECOND);
                int minutes = c.get(Calendar.MINUTE);
                int heure = c.get(Calendar.HOUR_OF_DAY);
                int jour = c.get(Calendar.DAY_OF_WEEK);
                // Fields are not zero-padded, for example "7:5:9"; SimpleDateFormat parsing still
                // accepts them. Both times are parsed against the same base day, so delta is a
                // plain difference in seconds: 7:05:09 against "07:05" gives 9, inside the window.
                String heureState = String.valueOf(heure) + ":" + String.valueOf(minutes) + ":" + String.valueOf(seconds);
                int i = 1;
                while (reveil != "") {
                    String keyHeure;
                    String stateReveil = "";
                    String leJour;
                    try {
                        JSONObject json = new JSONObject(reveil);
                        keyHeure = json.getString("9");
                        keyHeure = keyHeure + ":00";
                        stateReveil = json.getString("0");
                        leJour = json.getString(String.valueOf(jour));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        keyHeure = "";
                        leJour = "";
                    }
                    if (stateReveil.equals("1") && leJour.equals("1")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        try {
                            Date date1 = sdf.parse(heureState);
                            Date date2 = sdf.parse(keyHeure);
                            long delta = (date1.getTime() - date2.getTime()) / 1000;
                            // The window is 31 seconds wide (-15 to +15) and the timer fires every
                            // 30 seconds, so a matching alarm starts playback on one tick; the
                            // isPlaying check stops a second tick from toggling it off again.
                            if ((delta <= 15) && (delta >= -15) && !Lecture.this.isPlaying) {
                                Lecture.this.playButton();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The next entry is fetched before the loop condition is tested again.
                    reveil = preferences.getString("reveil" + String.valueOf(i), "");
                    i++;
                }
            }
        }
    };

    public void onStart() {

        super.onStart();
    }

    public void onPause() {

        super.onPause();
    }

    public void onStop() {

        super.onStop();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. "Leave" ends the app through quitter,
     * and "Cancel" just closes the dialog.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(Lecture.this);
        dialog.setMessage(getString(R.string.leave_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.leave), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        Lecture.this.quitter();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Disconnects from the service, purges the timer, finishes the activity and ends the process
     * with System.exit. If the cleanup throws, System.exit(0) is called at once.
     */
    private void quitter() {

        this.mMediaBrowser.disconnect();
        try {
            if (this.timer_reveil != null) {
                this.timer_reveil.purge();
            }
            this.mMediaBrowser.disconnect();
        } catch (Exception e) {
            System.exit(0);
        }
        finish();
        System.exit(0);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Disconnecting drops this screen's binding to MusicService.
        mMediaBrowser.disconnect();
        // The alarm timer, the preference listeners and the controller callback hold this screen
        // and could still start playback; a new screen sets up its own in init().
        this.timer_reveil.cancel();
        this.preferences.unregisterOnSharedPreferenceChangeListener(this.sharedListener);
        this.prefCurrentTrack.unregisterOnSharedPreferenceChangeListener(this.currentTrackListener);
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
        // The callback was registered only if onConnected created a controller, so nothing is
        // unregistered otherwise.
        if (controllerCompat != null) {
            controllerCompat.unregisterCallback(mMediaControllerCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are redrawn so that the highlight follows activeRadio after a return to this
        // screen.
        this.flux_liste.invalidateViews();
    }

    /**
     * Called only from setFluxQuality in auto mode.
     */
    private boolean isOnWifiNetwork() {
        // True only when the Wi-Fi network reported by ConnectivityManager is connected.
        if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return true;
        }
        return false;
    }

    @Click
    protected void voteUp() {
        // +1 and -1 are sent as the vote value; displayVoteResult uses vote == 1 to decide which
        // button to grey.
        voteHasBeenSent(1);
    }

    @Click
    protected void voteDown() {
        voteHasBeenSent(-1);
    }

    private void voteHasBeenSent(int vote) {
        String[] chunks = ((String) this.streamDetailsForHD.get("urlFlux")).split("/");
        String radio_slug = chunks[4];
        new PlatformAPIAsync(radio_slug, vote).execute();
    }

    /**
     * Holds a row's views and its list position; onClick reads the position back through the row's
     * tag.
     */
    static class ViewHolderFlux {
        int position;
        String idFlux;
        TextView titreflux;
        ImageView logoflux;
        View flux_separator;
        LinearLayout content_flux_cell;
    }

    /**
     * Backed by the provider's radio list rather than ArrayAdapter's own storage, which is why
     * count, item and id are overridden. Position i is assumed to match listStreamsDetails entry
     * i, since both onClick and the logo lookup use the same index.
     */
    private class FluxItemAdapter extends ArrayAdapter<MediaMetadataCompat> implements View.OnClickListener {
        private final int textViewLayoutId;
        private final List<MediaMetadataCompat> streamList;

        public int getCount() {
            return this.streamList.size();
        }

        public MediaMetadataCompat getItem(int index) {
            return this.streamList.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public FluxItemAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.textViewLayoutId = textViewResourceId;
            this.streamList = mMusicProvider.getAllRadios();
        }

        public View getView(int index, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolderFlux viewHolder;
            // Recycled rows reuse the holder stored in their tag; new rows are inflated and
            // tagged.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) Lecture.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(this.textViewLayoutId, null);
                viewHolder = new ViewHolderFlux();
                viewHolder.titreflux = (TextView) v.findViewById(R.id.titreflux);
                viewHolder.logoflux = (ImageView) v.findViewById(R.id.logoflux);
                viewHolder.flux_separator = v.findViewById(R.id.flux_separator);
                viewHolder.content_flux_cell = (LinearLayout) v.findViewById(R.id.content_flux_cell);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderFlux) v.getTag();
            }
            v.setOnClickListener(this);
            MediaMetadataCompat stream = this.streamList.get(index);

            String fLib = stream.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            viewHolder.idFlux = stream.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

            viewHolder.titreflux.setTextColor(Color.parseColor(Lecture.this.menuColor));
            int c = Color.parseColor(Lecture.this.menuColor);
            // The separator uses menuColor at 30% of its alpha: an opaque colour (255) gives
            // round(76.5) = 77.
            viewHolder.flux_separator.setBackgroundColor(Color.argb(Math.round(Color.alpha(c) * 0.3f), Color.red(c), Color.green(c), Color.blue(c)));

            viewHolder.position = index;
            // Logo mode shows each stream's logoappfield image; otherwise the row shows the stream
            // title.
            if (Lecture.this.fluxlogo) {
                Drawable logoRecadrage = AppConfig.getInstance(Lecture.this).images.get(Lecture.this.listStreamsDetails.get(index).get("logoappfield").toString());
                viewHolder.logoflux.setImageDrawable(logoRecadrage);
            } else {
                viewHolder.titreflux.setText(fLib);
            }
            // Both branches set a background, because a recycled row may still carry the highlight
            // from another position.
            if (Lecture.this.activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    .equals(stream.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                viewHolder.content_flux_cell.setBackgroundColor(Color.argb(30,0,0,0));
            } else {
                viewHolder.content_flux_cell.setBackgroundColor(Color.argb(0,0,0,0));
            }
            return v;
        }

        /**
         * The selection is applied first, so streamDetailsForHD and activeRadio point to the
         * tapped stream. The list is then redrawn to move the highlight, btn_vide is shown as a
         * loading placeholder, and setFluxQuality picks the source before play is requested.
         * Finally the header shows the new logo, or copies the row's name.
         */
        public void onClick(View v) {

            Lecture.this.drawer_layout.closeDrawer(Lecture.this.right_view);
            ViewHolderFlux viewHolder = (ViewHolderFlux) v.getTag();
            int index = viewHolder.position;
            Lecture.this.streamDetailsForHD = Lecture.this.listStreamsDetails.get(index);
            Lecture.this.activeRadio = this.streamList.get(index);
            notifyDataSetChanged();
            Lecture.this.btn_vide.setVisibility(View.VISIBLE);
            Lecture.this.setFluxQuality();
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(Lecture.this);
            if (controller != null) {
                controller.getTransportControls()
                        .playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
            }
            if (Lecture.this.fluxlogo) {
                Lecture.this.logo.setImageDrawable(getDrawableFromMetadata(Lecture.this.activeRadio));
            } else {
                Lecture.this.nomflux.setText(viewHolder.titreflux.getText());
            }
        }
    }

    /**
     * An error uses the error toast layout and leaves both vote buttons usable. Success or a
     * duplicate disables both and greys the opposite button; for an up vote, voteDown turns light
     * grey. Only the title line of the toast is shown.
     */
    public void displayVoteResult(String message, boolean vote_is_up, boolean error) {

        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View layoutToDisplay;

        if (error) {
            layoutToDisplay = inflater.inflate(R.layout.custom_toast_error, (ViewGroup) findViewById(R.id.toast_layout_root));
        } else {
            layoutToDisplay = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
            voteUp.setEnabled(false);
            voteDown.setEnabled(false);
            if (vote_is_up) {
                voteDown.setColorFilter(getResources().getColor(R.color.light_gray));
            } else {
                voteUp.setColorFilter(getResources().getColor(R.color.light_gray));
            }
        }
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layoutToDisplay);

        TextView titreToast = (TextView) layoutToDisplay.findViewById(R.id.titreToast);
        TextView contenuToast = (TextView) layoutToDisplay.findViewById(R.id.contenuToast);

        contenuToast.setVisibility(View.GONE);
        titreToast.setText(message);

        toast.show();
    }

    /**
     * Posts the JSON body {"vote": 1 or -1} to MANAGER_API_URL/radio/<id>/track/vote and keeps
     * only the HTTP status, as text. Any exception is recorded as "500".
     */
    private class SendVoteAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {

        private final String id_radio;
        private final int vote;

        private SendVoteAsync(String id_radio, int vote) {
            this.id_radio = id_radio;
            this.vote = vote;
        }

        @Override
        protected Map doInBackground(String... params) {
            Map map = new HashMap<>();
            try {
                URL url = new URL(getString(R.string.MANAGER_API_URL) + "/radio/" + this.id_radio + "/track/vote");

                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("vote", this.vote);

                OutputStream os = con.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();

                map.put("status", con.getResponseCode() + "");

            } catch (Exception ex) {
                map.put("status", 500 + "");
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> response) {
            super.onPostExecute(response);
            if (response.containsKey("status")) {
                // 200 and 429 both count as non-errors, so the buttons are locked; 429 shows the
                // duplicate-vote message, and every other status shows the error message.
                if (String.valueOf(response.get("status")).equals("200")) {
                    displayVoteResult(Lecture.this.getResources().getString(R.string.radio_vote_success),
                            (this.vote == 1), false);
                } else if (String.valueOf(response.get("status")).equals("429")) {
                    displayVoteResult(Lecture.this.getResources().getString(R.string.radio_vote_duplicate),
                            (this.vote == 1), false);
                } else {
                    displayVoteResult(Lecture.this.getResources().getString(R.string.radio_vote_error),
                            (this.vote == 1), true);
                }
            }
        }
    }

    /**
     * Fetches PLATFORM_API_URL/<slug> and keeps its radio_id. On any read or JSON failure the map
     * stays empty, onPostExecute sends no vote and no message is shown.
     */
    private class PlatformAPIAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {

        private final String radio_slug;
        private final int vote;

        private PlatformAPIAsync(String radio_slug, int vote) {
            this.radio_slug = radio_slug;
            this.vote = vote;
        }

        @Override
        protected Map doInBackground(String... params) {
            Map map = new HashMap<>();

            try {
                final String GET_URL = getString(R.string.PLATFORM_API_URL) + "/" + this.radio_slug;

                URL url = new URL(GET_URL);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                InputStream is = con.getInputStream();

                // create a bufferedReader
                BufferedReader buffer = new BufferedReader(new InputStreamReader(is));

                // Next step is convert response into a string object
                StringBuilder s = new StringBuilder();
                String line;
                String in = "";
                try {
                    while ((line = buffer.readLine()) != null) {
                        s.append(line);
                    }

                    in = s.toString();

                } catch (Exception e) {

                    e.printStackTrace();
                } finally {
                    is.close();
                }
                JSONObject json = new JSONObject(in);

                map.put("radio_id", json.getString("radio_id"));

            } catch (IOException | JSONException e) {

                e.printStackTrace();
            }

            return map;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> response) {
            super.onPostExecute(response);
            if (response.containsKey("radio_id")) {
                new SendVoteAsync(String.valueOf(response.get("radio_id")), this.vote).execute();
            }
        }
    }

    /**
     * Makes one GET per method name, each built as API_RK_ACCOUNTS_URL + method +
     * "?appid=…&app=android&apikey=…" plus the encoded parameters, and stores each parsed reply
     * under its method name. A failed request leaves that method out of the map; for example,
     * getcover and the buy-link method produce two requests and up to two entries.
     */
    private class APIRKAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {

        /**
         * Holds artist and title only when a Song was given; flux_id is always present.
         */
        private Map<String, String> params = new HashMap<>();

        protected APIRKAsync(Song titre, String streamId) {
            if (titre != null) {
                this.params.put("artist", titre.artiste);
                this.params.put("title", titre.titre);
            }

            this.params.put("flux_id", streamId);
        }

        @Override
        protected Map<String, JSONObject> doInBackground(String... params) {
            Map<String, JSONObject> map = new HashMap<>();

            for (String param : params) {
                try {
                    String url = getString(R.string.API_RK_ACCOUNTS_URL) + param + "?appid=" + configGenerale.get("idapplications") + "&app=android&apikey=" + getString(R.string.API_RK_ACCOUNTS_KEY);
                    if (this.params != null) {
                        for (Map.Entry<String, String> entry : this.params.entrySet()) {
                            // Values are form-encoded, so "A B" is sent as "A+B".
                            url += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue());
                        }
                    }

                    URL urlObj = new URL(url);
                    HttpsURLConnection con = (HttpsURLConnection) urlObj.openConnection();
                    InputStream is = con.getInputStream();

                    // create a bufferedReader
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(is));

                    // Next step is convert response into a string object
                    StringBuilder s = new StringBuilder();
                    String line;
                    String in = "";
                    try {
                        while ((line = buffer.readLine()) != null) {
                            s.append(line);
                        }

                        in = s.toString();

                    } catch (Exception e) {

                        e.printStackTrace();
                    } finally {
                        is.close();
                    }
                    JSONObject json = new JSONObject(in);

                    map.put(param, json);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return map;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> response) {
            super.onPostExecute(response);

            // The literal text "null" in image or url becomes a real null, and url may be absent.
            // Any parsing failure clears the display through setTitrage(null).
            if (response.containsKey("getcurrenttitle")) {
                try {
                    JSONObject obj = response.get("getcurrenttitle").getJSONObject("results");
                    String cover = obj.getString("image");
                    if (cover.equals("null")) {
                        cover = null;
                    }
                    String streamInfoUrl = null;
                    if (obj.has("url")) {
                        streamInfoUrl = obj.getString("url");
                        if (streamInfoUrl.equals("null") || streamInfoUrl.equals("")) {
                            streamInfoUrl = null;
                        }
                    }
                    Song nouveauTitre = new Song(obj.getString("title"), obj.getString("artist"), cover, streamInfoUrl);
                    Lecture.this.setTitrage(nouveauTitre);

                } catch (Exception ex) {
                    Lecture.this.setTitrage(null);
                }
            }

            if (response.containsKey("getcover")) {
                try {
                    JSONObject getCoverJson = response.get("getcover");
                    String coverUrl = "";
                    // Only a reply with code "success" supplies a cover URL; any other reply or an
                    // exception shows the default cover.
                    if (getCoverJson != null && getCoverJson.getString("code").equals("success")) {
                        coverUrl = getCoverJson.getString("results");
                    }

                    if (coverUrl != "") {
                        Ion.with(Lecture.this)
                                .load(coverUrl)
                                .asBitmap()
                                .setCallback(new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception ex, Bitmap result) {

                                        if (ex == null) {
                                            pochetteview.setImageBitmap(result);
                                        } else {
                                            setPochetteDefaut();
                                        }
                                    }
                                });

                    } else {
                        Lecture.this.setPochetteDefaut();
                    }
                } catch (Exception ex) {
                    Lecture.this.setPochetteDefaut();
                }
            }

            if (response.containsKey("getbuylinkitunes")) {
                try {
                    JSONObject getBuyLinkJson = response.get("getbuylinkitunes");
                    // On success the link is stored on the current track, so btn_achat can open
                    // it. A reply with a non-success code leaves the button as it was, and an
                    // exception disables it.
                    if (getBuyLinkJson != null && getBuyLinkJson.getString("code").equals("success")) {

                        String buyLinkUrl = getBuyLinkJson.getString("results");
                        if (buyLinkUrl != null) {
                            Lecture.this.titre_courant.lien_achat = buyLinkUrl;
                            Lecture.this.enableBtnAchat();
                        } else {
                            Lecture.this.disableBtnAchat();
                        }
                    }
                } catch (Exception ex) {
                    Lecture.this.disableBtnAchat();
                }
            }
        }
    }
}
