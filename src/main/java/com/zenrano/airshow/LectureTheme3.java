/*
 * Runs a themed radio player screen. init() styles the views from theme intent extras, then loads
 * the stream catalog asynchronously. Once the catalog is ready, it selects the main stream, builds
 * the stream picker and sets up the vote buttons. Playback goes through a MediaBrowserCompat
 * connection: the attached MediaControllerCompat receives play and pause requests together with
 * the chosen source URL, and its callback mirrors playback state into the active play button and
 * loader. Track titles arrive as JSON in the "CURRENT_TRACK" preferences or from the
 * getcurrenttitle lookup, and both feed setTitrage, which updates the text and fetches the cover
 * and buy link over HTTPS. activeRadio and streamDetailsForHD always describe the same stream and
 * are reassigned together. A 30-second timer starts playback when a stored alarm matches the
 * current day and time.
 */
package com.zenrano.airshow;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.mikhaellopez.circularimageview.CircularImageView;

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
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lecture_theme3)
public class LectureTheme3 extends BaseActivity implements MediaBrowserProvider {

    private static final String TAG = LogHelper.makeLogTag(LectureTheme3.class);
    @ViewById
    protected ImageView streamLogo;
    @ViewById
    protected TextView streamName;
    /**
     * Written only by the controller callback: false on STOPPED or PAUSED, true on PLAYING.
     * Buffering and error leave it unchanged, so the alarm, preference and quality code see the
     * last settled state.
     */
    protected boolean isPlaying = false;
    @Extra
    protected int idonglet;
    protected AudioManager audioManager;
    @ViewById
    protected CircularImageView roundCover;
    @ViewById
    protected ImageView cover, imgVolumeMin;
    @ViewById
    protected Button HDButton, zenraNoInfos, playButtonTop, playButtonBottom;
    @ViewById
    protected ImageButton buyButton, shareButton, contactButton, streamButton, voteUp, voteDown;
    @ViewById(R.id.btn_menu)
    protected ImageButton menuButton;
    /**
     * init() and the click handlers compare several of these with equals("YES"), so autoPlay,
     * voteOption, callOption, smsOption, emailOption, achatOption and partage must all be present,
     * or the call throws NullPointerException.
     */
    @Extra
    protected String pochette,
            pochettedefaut,
            autoPlay,
            voteOption,
            smsOption,
            smsNumber,
            emailOption,
            emailAddress,
            callOption,
            phoneNumber,
            achatOption,
            partage,
            itunesId,
            marqueBlancheOption;
    /**
     * Each colour goes through Color.parseColor, which throws IllegalArgumentException on a string
     * it cannot parse. A theme3_coverType of "square" selects the square cover and the bottom
     * controls; any other value selects the round cover and the top controls.
     */
    @Extra
    protected String theme3_artistLabelColor,
            theme3_backgroundColorBottom,
            theme3_backgroundColorTop,
            theme3_backgroundType,
            theme3_bottomIconColor,
            theme3_coverType,
            theme3_header,
            theme3_headerBackgroundColor,
            theme3_headerForegroundColor,
            theme3_playerButtonColor,
            theme3_sliderColor,
            theme3_titleLabelColor;
    @ViewById
    protected TextView currentTitle,
            currentArtist;
    /**
     * Aliases for either the top or the bottom button and spinner pair, chosen in init(). The
     * controller callback and the handlers only touch these aliases, never the pairs directly.
     */
    protected Button playButton;
    protected ProgressBar loader;
    @ViewById
    protected ProgressBar loaderTop, loaderBottom;
    @ViewById
    protected ConstraintLayout background, headerLayout, coverLayout, trackLayout;
    @ViewById
    protected SeekBar volumeBar;
    /**
     * Starts as an empty Song in init() and is replaced by setTitrage only when an incoming track
     * is not equal to it. The buy link lookup later writes lien_achat into whichever Song is
     * current at that moment.
     */
    private Song currentTrack;
    private Drawable currentCover;
    private Uri currentCoverURL;
    private Map<String, Object> configGenerale;
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Metadata of the stream being played, and null until the catalog callback runs initMainRadio.
     * Its "__SOURCE__" entry holds the URL picked by setQuality, and that URL is sent with every
     * play request.
     */
    private MediaMetadataCompat activeRadio;
    /**
     * The listStreamsDetails entry at the same position as activeRadio, read for "id", "urlFlux"
     * and the optional "urlFluxHD".
     */
    private Map<String, Object> streamDetailsForHD;
    private MusicProvider mMusicProvider;
    private SharedPreferences preferences;
    private SharedPreferences prefCurrentTrack;
    /**
     * BUFFERING swaps the button for the spinner without touching isPlaying. ERROR only logs and
     * shows the message as a toast, leaving the button and spinner as they were.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                    isPlaying = false;
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setAlpha(1f);
                    playButton.setText(getString(R.string.fa_play));
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    isPlaying = true;
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setAlpha(1f);
                    playButton.setText(getString(R.string.fa_pause));
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                    loader.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    LogHelper.e(TAG, "error playbackstate: ", state.getErrorMessage());
                    Toast.makeText(LectureTheme3.this, state.getErrorMessage(), Toast.LENGTH_LONG).show();
                    break;
            }

        }
    };
    /**
     * Kept in a field so onDestroy can unregister the same instance that init() registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener sharedListener;
    @SystemService
    protected NotificationManager notificationManager;
    /**
     * While true, setFluxQuality picks HD on wifi and SD otherwise. The first HDButton tap sets it
     * false for the rest of this screen's life, after which isHD decides.
     */
    private boolean modeAuto;
    private boolean isHD;
    /**
     * Created and scheduled in init(). onDestroy cancels it, so it is assumed non-null there.
     */
    private Timer timer_reveil;
    SharedPreferences.OnSharedPreferenceChangeListener currentTrackListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    @Override
    public void onBackPressed() {

        // setCancelable(false) means only the two buttons close the dialog. Cancel has a null
        // listener, so it just dismisses the dialog.
        new AlertDialog.Builder(this).setMessage(getString(R.string.leave_app)).setCancelable(false).setPositiveButton(getString(R.string.leave), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                quitter();
            }
        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void quitter() {


        // If any cleanup step throws, the process exits immediately. Otherwise the screen finishes
        // and then the process exits anyway.
        try {

            if (timer_reveil != null) {
                timer_reveil.purge();
            }
            mMediaBrowser.disconnect();

        } catch (Exception e) {

            System.exit(0);
        }

        this.finish();
        System.exit(0);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        mMediaBrowser.disconnect();
        // The alarm timer, the preference listeners and the controller callback hold this screen
        // and could still start playback; a new screen sets up its own in init().
        timer_reveil.cancel();
        preferences.unregisterOnSharedPreferenceChangeListener(sharedListener);
        prefCurrentTrack.unregisterOnSharedPreferenceChangeListener(currentTrackListener);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }

    @Override
    protected void init() {

        // Runs before anything else in init(), independent of the catalog and the media
        // connection.
        new MyInstanceIDListenerService().sendFirebaseTokenWhenReady(this);

        currentItem = idonglet;

        // The callback runs whatever the success flag says. initMainRadio must come first, because
        // it assigns streamDetailsForHD and activeRadio, which initVoteButton, the stream adapter
        // and setFluxQuality all read.
        mMusicProvider = new MusicProvider(this);
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                initMainRadio();
                initRightPanel();
                initVoteButton();
            }
        });

        // connexion au MusicService
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), mConnectionCallback, null);
        // The connection finishes later in mConnectionCallback, which attaches the controller.
        // Until then playButton finds no controller and does nothing.
        mMediaBrowser.connect();

        currentCover = null;
        currentTrack = new Song();

        configGenerale = AppConfig.getInstance(this).properties;

        // Both "statsOption" and "statsProvider" must exist in the properties, since equals is
        // called on what get returns.
        if (configGenerale.get("statsOption").equals("YES") && configGenerale.get("statsProvider").equals("flurry")) {
            new FlurryAgent.Builder().withLogEnabled(false).build(this, (String) configGenerale.get("flurryApiKey"));
        }

        Theme3Configurator configurator = new Theme3Configurator(this);

        configurator.configureBackground(background,
                Color.parseColor(theme3_backgroundColorTop),
                Color.parseColor(theme3_backgroundColorBottom),
                theme3_backgroundType);
        // The header background is drawn only when theme3_header is "YES"; any other value leaves
        // it transparent.
        configurator.configureHeader(headerLayout, menuButton, streamButton, streamName,
                Color.parseColor(theme3_headerForegroundColor),
                theme3_header.equals("YES") ? Color.parseColor(theme3_headerBackgroundColor) : Color.TRANSPARENT);

        configurator.configureBottom(contactButton, shareButton, buyButton, imgVolumeMin, volumeBar,
                Color.parseColor(theme3_bottomIconColor),
                Color.parseColor(theme3_sliderColor),
                HDButton, zenraNoInfos);

        // The top pair is the default. The square cover type switches to the bottom pair because
        // that layout hides the top area under the square image.
        playButton = playButtonTop;
        loader = loaderTop;

        if(theme3_coverType.equals("square")) {
            playButton = playButtonBottom;
            loader = loaderBottom;

            roundCover.setVisibility(View.GONE);
        } else {
            // For the round cover, the square image and the cover background are removed. The
            // track block is pushed down by the integer resource topCoverT3, and the cover width
            // is set to 0.82 of its constraint width.
            cover.setVisibility(View.GONE);
            coverLayout.setBackground(null);

            ConstraintLayout.MarginLayoutParams trackLayout_layoutParam = (ConstraintLayout.MarginLayoutParams) trackLayout.getLayoutParams();
            trackLayout_layoutParam.topMargin = getResources().getInteger(R.integer.topCoverT3);

            ConstraintLayout.LayoutParams coverLayout_layoutParam = (ConstraintLayout.LayoutParams) coverLayout.getLayoutParams();
            coverLayout_layoutParam.matchConstraintPercentWidth = 0.82f;
        }

        configurator.configurePlayer(playButton, theme3_coverType, Color.parseColor(theme3_playerButtonColor), currentTitle, currentArtist,
                Color.parseColor(theme3_titleLabelColor),
                Color.parseColor(theme3_artistLabelColor));

        // configuration de la pochette
        currentCover = (pochettedefaut != null) ? AppConfig.getInstance(this).images.get(pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);

        if(theme3_coverType.equals("square")) {
            cover.setImageDrawable(currentCover);
        } else {
            roundCover.setImageDrawable(currentCover);
        }


        // désactivation du bouton d'informations si marque blanche
        if (configGenerale.get("marqueBlancheOption").equals("YES")) {
            zenraNoInfos.setVisibility(View.INVISIBLE);
        }

        // configuration du bouton qui affiche le menu contact
        if (callOption.equals("YES") || smsOption.equals("YES") || emailOption.equals("YES")) {
            contactButton.setVisibility(View.VISIBLE);
        }

        // achat iTunes
        if (achatOption.equals("YES")) {
            buyButton.setVisibility(View.VISIBLE);
            // The buy button is shown but greyed out and disabled until setTitrage or the lookup
            // finds a link.
            disableBtnAchat();
        }

        // bouton partage
        if (partage.equals("YES")) {
            shareButton.setVisibility(View.VISIBLE);
        }

        /* Récupération du volume initial */
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int volumeInitial = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The bar ranges from 0 to the device's maximum music volume index, so a progress value is
        // exactly a volume index. For example, with a maximum of 15, progress 7 means volume 7.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(volumeInitial);

        // Quality starts in automatic mode; setFluxQuality reads this flag when the catalog is
        // ready.
        modeAuto = true;

        /* On défini le Timer pour la vérification des réveils, toutes les 30 sec  */
        timer_reveil = new Timer(true);
        // The period is 60 * 1000 / 2 = 30000 ms, and the first check runs at once. The true flag
        // makes the timer thread a daemon.
        timer_reveil.scheduleAtFixedRate(timerTaskReveil, 0, 60 * 1000 / 2);

        sharedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                // This fires on any change to the "flux_info" preferences. If "RSSPlay" is 1 while
                // playing, playButton() pauses, because it pauses whenever the state is playing or
                // buffering.
                if (prefs.getInt("RSSPlay", 0) == 1) {

                    if (isPlaying)
                        playButton();
                }
            }
        };

        preferences = getSharedPreferences("flux_info", MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(sharedListener);

        /* On écoute les changements faits sur le titrage */
        currentTrackListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                try {
                    // An absent entry yields the default "", which fails to parse, so
                    // setTitrage(null) resets the title and cover. A missing field inside valid
                    // JSON becomes "" for text or null for the cover.
                    JSONObject track = new JSONObject(prefs.getString("CURRENT_METADATA", ""));

                    /* On créé un nouvel objet Song avec les éléments reçus */
                    Song newTrack = new Song(
                            track.has("CURRENT_TITLE") ? track.getString("CURRENT_TITLE") : "",
                            track.has("CURRENT_ARTIST") ? track.getString("CURRENT_ARTIST") : "",
                            track.has("CURRENT_COVER") ? track.getString("CURRENT_COVER") : null
                    );

                    setTitrage(newTrack);
                } catch (JSONException ignored) {
                    setTitrage(null);
                }
            }
        };

        prefCurrentTrack = getSharedPreferences("CURRENT_TRACK",MODE_PRIVATE);
        // Clearing before registering drops metadata left from an earlier run, so only entries
        // written from now on reach currentTrackListener.
        prefCurrentTrack.edit().clear().apply();
        prefCurrentTrack.registerOnSharedPreferenceChangeListener(currentTrackListener);
    }
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            LogHelper.d(TAG, "onConnected");
            try {
                // The session token is only available once the browser has connected, which is why
                // the controller is built here and not in init().
                connectToSession(mMediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                LogHelper.e(TAG, e, "could not connect media controller");

            }
        }
    };

    private void initMainRadio() {
        // Entry 0 is paired with getMainRadio(), which relies on the details list and the provider
        // listing the main stream first.
        streamDetailsForHD = listStreamsDetails.get(0);
        activeRadio = mMusicProvider.getMainRadio();

        // With no Song, the request carries only flux_id. Its getcurrenttitle answer comes back
        // through onPostExecute into setTitrage.
        APIRKAsync radiokingRequestAsync = new APIRKAsync(null, String.valueOf(streamDetailsForHD.get("id")));
        List<String> params = new ArrayList<>();
        params.add("getcurrenttitle");

        radiokingRequestAsync.execute(params.toArray(new String[params.size()]));

        // An empty album art URI, or one containing "null." such as a path ending in "null.png",
        // means there is no logo. fluxlogo is then cleared and the stream title is shown as text,
        // both here and in the picker rows.
        if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).equals("") || activeRadio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).contains("null.")) {
            fluxlogo = false;
            streamName.setVisibility(View.VISIBLE);
            streamName.setText(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        } else {
            streamLogo.setImageDrawable(getDrawableFromMetadata(activeRadio));
        }


        // "__SOURCE__" gets its SD or HD URL here, before any play request can be sent.
        setFluxQuality();

        if (autoPlay.equals("YES") && !isPlaying) {

            // The one-second delay leaves time for the controller to attach. If it still has not,
            // playButton returns without playing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playButton();
                }
            }, 1000);
        }
    }

    private void initRightPanel() {
        // With fewer than two streams there is nothing to pick, so the side panel is taken out of
        // the drawer and its toggle button is hidden.
        if (listStreamsDetails.size() < 2) {
            drawer_layout.removeView(right_view);
            streamButton.setVisibility(View.INVISIBLE);
        } else {
            flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item));
        }
    }

    private void initVoteButton() {
        // Votes are offered only when the SD stream URL contains "radioking.com"; the cast assumes
        // "urlFlux" holds a String.
        if (voteOption.equals("YES") && ((String) streamDetailsForHD.get("urlFlux")).contains("radioking.com")) {
            voteDown.setVisibility(View.VISIBLE);
            voteUp.setVisibility(View.VISIBLE);
            voteUp.setColorFilter(Color.parseColor(theme3_bottomIconColor));
            voteDown.setColorFilter(Color.parseColor(theme3_bottomIconColor));
            // The buttons are re-enabled and recoloured on every call. Because setTitrage calls
            // this whenever the track changes, a vote locked by displayVoteResult unlocks for the
            // next track.
            voteUp.setEnabled(true);
            voteDown.setEnabled(true);
        } else {
            voteDown.setVisibility(View.GONE);
            voteUp.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the picker rows so the highlighted one follows activeRadio after returning to
        // the screen.
        flux_liste.invalidateViews();
    }

    /**
     * On écoute les changements d'état sur le curseur de volume
     */
    @SeekBarProgressChange(R.id.volumeBar)
    protected void onProgressChangeOnSeekBar(SeekBar volumeSeekBar, int progresValue, boolean fromUser) {

        // The check avoids a redundant write. onKeyUp sets the bar to the volume the system
        // already applied, so the resulting progress event finds them equal and skips
        // setStreamVolume.
        if (progresValue != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progresValue, 0);
        }
    }

    /**
     * On écoute les changements d'état sur les touches vol +/- de l'appareil
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The bar follows the hardware keys only while playing. Otherwise it keeps its last value
        // until the next key press during playback.
        if (isPlaying) {
            int v = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    volumeBar.setProgress(v);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volumeBar.setProgress(v);
                    break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * On affiche le lien d'achat en fonction du morceau dans le navigateur web du device
     */
    @Click
    protected void buyButton() {

        if (currentTrack.lien_achat != null) {

            // The affiliate part is appended with "&", so the stored link must already carry a
            // query string.
            Uri uri = Uri.parse(currentTrack.lien_achat + "&app=itunes&at=" + itunesId);
            Intent browser = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browser);
        } // Else est géré dans l'asynctask
    }

    /**
     * On propose à l'utilisateur de contacter le diffuseur
     */
    @Click
    protected void contactButton() {

        // The isShown check keeps a click on a hidden button from opening the dialog.
        if (contactButton.isShown()) {
            List<String> contactOptions = new ArrayList<>();

            if (callOption.equals("YES")) {
                contactOptions.add(getString(R.string.phone));
            }

            if (smsOption.equals("YES")) {
                contactOptions.add("SMS");
            }

            if (emailOption.equals("YES")) {
                contactOptions.add("Email");
            }

            // Options are listed in the order phone, SMS, Email, skipping disabled ones. The
            // tapped label is then matched back to its action by text.
            final CharSequence[] options = contactOptions.toArray(new String[contactOptions.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.contact_by));
            builder.setItems(options, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {

                    CharSequence action = options[item];

                    if (action.equals(getString(R.string.phone))) {
                        sendCall();
                    } else if (action.equals("SMS")) {
                        sendSMS();
                    } else if (action.equals("Email")) {
                        sendEmail();
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * On partage le morceau en cours avec nos amis !
     */
    @Click
    protected void shareButton() {

        if (shareButton.isShown()) {
            String nomRadio = (String) configGenerale.get("nomRadio");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The two arguments, the track's toString and the radio name, fill the format
            // specifiers in R.string.listening with the store URL appended after a space.
            intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.listening)+" " + configGenerale.get("urlGooglePlay").toString(), currentTrack.toString(), nomRadio));
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
        }
    }

    /**
     * Le bouton d'informations
     */
    @Click
    protected void zenraNoInfos() {

        Intent infos = new Intent(this, ZenranoInformationsActivity_.class);
        startActivity(infos);
    }

    @Click
    protected void HDButton() {
        // Leaving automatic mode is permanent for this screen. The toggle looks at the URL
        // currently in use: if it equals urlFluxHD, it switches to SD; otherwise it switches to
        // HD.
        modeAuto = false;

        if(activeRadio.getString("__SOURCE__").equals(streamDetailsForHD.get("urlFluxHD"))) {
            isHD = false;
            changeQualityManual();
        } else {
            isHD = true;
            changeQualityManual();
        }
    }

    /**
     * On applique au flux actif la qualité choisie manuellement
     */
    protected void changeQualityManual() {

        // The button alpha is 0.7 for SD and 1 for HD, matching the rule setFluxQuality uses.
        if(!isHD) {
            setQuality("urlFlux");
            HDButton.setAlpha(0.7f);
        } else {
            setQuality("urlFluxHD");
            HDButton.setAlpha(1f);
        }

        // While playing, the stream is reopened in the newly set quality, at the live edge.
        if (isPlaying) {
            // isPlaying is only true after the controller callback ran, so a controller exists on
            // this path.
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
        }
    }

    /**
     * On défini le flux %activeFlux% en mode HD, en fonction de la présence de l'url HD dans le JSON
     */
    protected void setFluxQuality() {
        // On active ou non le button de changement de qualité

        if (streamDetailsForHD.get("urlFluxHD") == null) {
            setQuality("urlFlux");
            HDButton.setVisibility(View.GONE);
        } else {
            HDButton.setVisibility(View.VISIBLE);

            if(modeAuto) {
                if(isOnWifiNetwork()) {
                    setQuality("urlFluxHD");
                } else {
                    setQuality("urlFlux");
                }
            } else {
                String qualite;
                if(isHD) {
                    qualite = "urlFluxHD";
                } else {
                    qualite = "urlFlux";
                }

                setQuality(qualite);
            }
        }

        // The alpha reflects the URL actually chosen above, so in automatic mode on wifi the
        // button shows full opacity even though the user never tapped it.
        if (activeRadio.getString("__SOURCE__").equals(streamDetailsForHD.get("urlFluxHD"))) {
            HDButton.setAlpha(1f);
        } else {
            HDButton.setAlpha(0.7f);
        }

    }

    /**
     * On applique au flux actif la qualité demandée (SD ou HD)
     */
    public void setQuality(String quality) {


        // Any other key is ignored. The metadata object is immutable, so a copy with every field
        // kept and "__SOURCE__" replaced takes its place.
        if (quality.equals("urlFluxHD") || quality.equals("urlFlux")) {
            MediaMetadataCompat.Builder bldr = new MediaMetadataCompat.Builder(activeRadio);
            // The chosen key must have a value in streamDetailsForHD, or toString throws. Callers
            // only ask for "urlFluxHD" when it is present or when the toggle is visible.
            bldr.putString("__SOURCE__", streamDetailsForHD.get(quality).toString());

            activeRadio = bldr.build();
        }
    }

    /**
     * Le flux choisi par setQuality, transmis à MusicService avec l'id du média
     */
    private Bundle chosenSource() {
        Bundle extras = new Bundle();
        extras.putString("__SOURCE__", activeRadio.getString("__SOURCE__"));
        return extras;
    }

    protected void changeTitreCourant() {

        // The literal artist text "null" is not shown. A null field leaves the previous text on
        // screen rather than clearing it.
        if (currentTrack != null) {

            enableBtnPartage();

            if (currentTrack.artiste != null && !currentTrack.artiste.equals("null")) {

                currentArtist.setText(currentTrack.artiste);
            }

            if (currentTrack.titre != null) {

                currentTitle.setText(currentTrack.titre);
            }


        } else {

            disableBtnPartage();
        }
    }

    /**
     * Récupération du logo du flux sélectionné
     *
     * @param mediaMetadataCompat les métadonnées de la radio actuelle
     * @return drawable
     */
    private Drawable getDrawableFromMetadata(MediaMetadataCompat mediaMetadataCompat) {

        String logoUrl = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        // Takes the text between the last "/" and the last ".png". For example, "logos/radio1.png"
        // gives "radio1", which is then looked up in AppConfig images. A URL without ".png" makes
        // substring throw.
        String logoName = logoUrl.substring(logoUrl.lastIndexOf('/') + 1, logoUrl.lastIndexOf(".png"));

        return AppConfig.getInstance(this).images.get(logoName);
    }


    /**
     * Titre les morcaux en fonction des données lues (ou non) dans le flux, lance l'appel API RK si pas de pochette
     */
    private void setTitrage(Song newTrack) {

        // Si aucun titrage n'a été trouvé
        if (newTrack == null) {

            // On annule le morceau courant
            initVoteButton();
            // The title is reset to empty strings, so the next real track always differs from it
            // and passes the equality check in setTitrage.
            currentTrack = new Song("", "", "");


            changeTitreCourant();
            setDefaultCover();
            disableBtnPartage();
            disableBtnAchat();

            return;
        }

        // On ne met à jour le titrage que si le morceau courant est différent
        if (!currentTrack.equals(newTrack)) {

            // Equality uses Song.equals, so a repeated notification for the same track does not
            // refetch the cover or the buy link.
            initVoteButton();
            currentTrack = newTrack;
            changeTitreCourant();

            // On appelle RadioKing
            if (currentTrack != null) {
                APIRKAsync radiokingRequestAsync = new APIRKAsync(currentTrack, String.valueOf(streamDetailsForHD.get("id")));
                List<String> params = new ArrayList<>();

                // Si la pochette est récupérable directement depuis l'api
                if (currentTrack.pochette != null && getResources().getBoolean(R.bool.display_covers)) {

                    String pochetteUrl = currentTrack.pochette;
                    // Ion loads the bitmap off the UI thread. Its callback draws into whichever
                    // cover view the theme uses, or falls back to the default cover on any error.
                    Ion.with(this)
                            .load(pochetteUrl)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e == null) {
                                        if(theme3_coverType.equals("square")) {
                                            cover.setImageBitmap(result);
                                        } else {
                                            roundCover.setImageBitmap(result);
                                        }
                                    } else {
                                        setDefaultCover();
                                    }
                                }
                            });

                } else if (getResources().getBoolean(R.bool.display_covers)) {
                    // With covers enabled but no cover URL in the metadata, the cover is requested
                    // from the API through the getcover endpoint.
                    params.add("getcover");
                } else {
                    setDefaultCover();
                }

                if (achatOption.equals("YES")) {
                    if (currentTrack != null) {

                        if (currentTrack.lien_achat != null) {
                            enableBtnAchat();
                        } else {
                            // A link already present in the Song enables the button immediately;
                            // only a missing one triggers the getbuylinkitunes request.
                            params.add("getbuylinkitunes");
                        }

                    } else {
                        disableBtnAchat();
                    }
                } else {
                    disableBtnAchat();
                }

                // The task starts only if at least one endpoint was queued. For example, a track
                // without a cover or link, with covers and purchase enabled, sends both "getcover"
                // and "getbuylinkitunes" in one task.
                if (params.toArray(new String[params.size()]).length > 0) {
                    radiokingRequestAsync.execute(params.toArray(new String[params.size()]));
                }
            }
        }
    }

    /**
     * Trace le logo lorsque de sa réception
     */
    protected void makeCover() {

        // The stored drawable must be a BitmapDrawable, since the cast below throws for any other
        // drawable type.
        if (currentCover == null) {
            return;
        }
        Bitmap fullBitmap = ((BitmapDrawable) currentCover).getBitmap();

        if(theme3_coverType.equals("square")) {
            cover.setImageBitmap(fullBitmap);
        } else {
            roundCover.setImageBitmap(fullBitmap);
        }
    }


    /**
     * Lecture ou pause du flux actif
     */
    @Click({R.id.playButtonTop, R.id.playButtonBottom})
    protected void playButton() {

        // The controller is null until mConnectionCallback has attached it, and then a tap does
        // nothing.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);

        if (controller != null) {

            // Buffering counts as active, so a tap while the stream is still loading pauses it
            // instead of sending a second play request.
            if (controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                    || controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING) {
                controller.getTransportControls().pause();
            } else {
                controller.getTransportControls().seekTo(Integer.MAX_VALUE); // On force le player à repartir au direct
                // The extras carry the SD or HD URL selected by setQuality along with the media
                // id.
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
            }
        }
    }



    /**
     * Ouvre ou ferme le panneau de sélection des flux
     */
    @Click
    protected void streamButton() {

        if (drawer_layout.isDrawerOpen(right_view)) {

            drawer_layout.closeDrawer(right_view);
        } else {

            drawer_layout.openDrawer(right_view);
        }
    }

    /**
     * Désactive le bouton d'achat lorsqu'il n'y a pas de titre courant
     */
    protected void disableBtnAchat() {

        if (buyButton != null) {
            buyButton.setEnabled(false);
            // An alpha of 120 out of 255 draws the icon at roughly 47% opacity as the disabled
            // look; enableBtnAchat restores 255.
            buyButton.getDrawable().setAlpha(120);
        }
    }

    protected void enableBtnAchat() {

        if (buyButton != null) {
            buyButton.setEnabled(true);
            buyButton.getDrawable().setAlpha(255);
        }
    }

    protected void disableBtnPartage() {

        if (shareButton != null) {
            shareButton.setEnabled(false);
            shareButton.getDrawable().setAlpha(120);
        }
    }

    protected void enableBtnPartage() {

        if (shareButton != null) {
            shareButton.setEnabled(true);
            shareButton.getDrawable().setAlpha(255);
        }
    }

    /**
     * Remplace le logo par le logo par défaut - Si jamais le logo est absent du RSS ou ne se charge pas
     */
    protected void setDefaultCover() {
        // Stores the drawable, clears the URL and shows it.
        currentCover = (pochettedefaut != null) ? AppConfig.getInstance(this).images.get(pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);
        // Clearing the URL records that no remote cover is displayed; the stored drawable is then
        // drawn by makeCover.
        currentCoverURL = null;
        makeCover();
    }

    /**
     * Gestion du formulaire de contact
     */
    protected void sendSMS() {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsNumber)));
    }

    protected void sendEmail() {

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        i.putExtra(Intent.EXTRA_SUBJECT, "");
        startActivity(Intent.createChooser(i, getString(R.string.send_mail)));
    }

    protected void sendCall() {

        Uri vers = Uri.parse("tel:" + phoneNumber);
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        startActivity(new Intent(Intent.ACTION_DIAL, vers));
    }

    private boolean isOnWifiNetwork() {

        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Checks only the wifi network entry. Any other connection counts as "not wifi", so
        // setFluxQuality picks SD.
        return wifiInfo.isConnected();
    }

    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {

        // An already attached controller is reused, and the callback is registered on it either
        // way, so each connection adds one registration.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null) {
            mediaController = new MediaControllerCompat(this, token);

            MediaControllerCompat.setMediaController(this, mediaController);
        }

        mediaController.registerCallback(mMediaControllerCallback);
    }

    @Click
    protected void voteUp() {
        voteHasBeenSent(1);
    }

    @Click
    protected void voteDown() {
        voteHasBeenSent(-1);
    }

    private void voteHasBeenSent(int mode) {

        String radioSlug = ((String) streamDetailsForHD.get("urlFlux")).split("/")[4];
        new PlatformAPIAsync(radioSlug, mode).execute();
    }

    public void displayVoteResult(String message, boolean isVoteUp, boolean isError) {
        Context context = getApplicationContext();
        // Inflater pour le layout du toast
        LayoutInflater inflater = getLayoutInflater();

        View layout;

        // The error toast leaves both buttons enabled, so the user can vote again.
        if (isError) {
            // Layout du toast d'erreur
            layout = inflater.inflate(R.layout.custom_toast_error, (ViewGroup) findViewById(R.id.toast_layout_root));

        } else {
            // Layout du toast de confirmation
            layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

            // Both 200 and 429 land here, so a duplicate vote also locks the buttons until
            // initVoteButton runs for the next track.
            voteUp.setEnabled(false);
            voteDown.setEnabled(false);

            // isVoteUp is true for an up vote. After a vote is accepted, both buttons are
            // disabled and the opposite one is greyed.
            if(isVoteUp) {
                voteDown.setColorFilter(getResources().getColor(R.color.light_gray));
            } else {
                voteUp.setColorFilter(getResources().getColor(R.color.light_gray));
            }

        }

        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);


        TextView titreToast = (TextView) layout.findViewById(R.id.titreToast);
        TextView contenuToast = (TextView) layout.findViewById(R.id.contenuToast);
        // Only the title line of the custom layout is used; the content line is hidden.
        contenuToast.setVisibility(View.GONE);

        titreToast.setText(message);
        toast.show();
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return mMediaBrowser;
    }

    /**
     * Runs on the Timer's background thread, not the UI thread, every 30 seconds. It reads the
     * "reveils" preferences afresh on each run, so edits made elsewhere take effect on the next
     * tick.
     */
    private final TimerTask timerTaskReveil = new TimerTask() {
        @Override
        public void run() {

            int count;
            SharedPreferences pref = getSharedPreferences("reveils", MODE_PRIVATE);
            count = pref.getInt("count", 0);

            // "count" only gates the scan; the loop below stops at the first missing "reveilN" key
            // rather than after count entries.
            if (count > 0) {
                String reveil = pref.getString("reveil0", "");

                /** On récupère l'instant présent */
                Calendar now = Calendar.getInstance();
                int seconds = now.get(Calendar.SECOND);
                int minutes = now.get(Calendar.MINUTE);
                int hours = now.get(Calendar.HOUR_OF_DAY);
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and that number
                // is used as the day key in each alarm's JSON.
                int day = now.get(Calendar.DAY_OF_WEEK); //Récup du jour
                // The parts are not zero-padded. For example, 7:05:03 becomes "7:5:3", which
                // SimpleDateFormat with "HH:mm:ss" parses to the same time as "07:05:03".
                String instantPresent = String.valueOf(hours) + ":" + String.valueOf(minutes) + ":" + String.valueOf(seconds);

                int i = 1;
                // Alarms are stored as "reveil0", "reveil1", and so on; the loop reads the next
                // key at its end and stops when getString returns its "" default.
                while (reveil != "") {
                    //les variables dont on aura besoin
                    String timereveil = "";
                    String stateReveil = "";
                    String jourPlanifie = "";
                    try {
                        JSONObject json = new JSONObject(reveil);
                        // Key "9" holds the start time as hours and minutes, key "0" the on/off
                        // flag, and keys "1" to "7" a per-day flag. A parse failure leaves the
                        // fields empty, so that alarm is skipped.
                        timereveil = json.getString("9");
                        timereveil += ":00";
                        stateReveil = json.getString("0"); //on récupère l'état d'activation du réveil

                        jourPlanifie = json.getString(String.valueOf(day));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Si le réveil est actif et que c'est le jour J pour lancer le direct
                    if (stateReveil.equals("1") && jourPlanifie.equals("1")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        Date instantPresentDate;
                        Date timereveilDate;
                        try {
                            /** On compare l'instant présent avec l'heure de départ du réveil,
                             *  si l'écart entre les deux est d'au plus 15s, on autorise le réveil */
                            instantPresentDate = sdf.parse(instantPresent);
                            timereveilDate = sdf.parse(timereveil);
                            // Both times are parsed onto the same base date, so the difference is
                            // the gap between clock times. For example, an alarm at "07:30"
                            // checked at 7:30:12 gives 12 s, which starts playback. The inclusive
                            // 31-second window is wider than the 30-second period, so a tick lands
                            // in it, and a second tick in the window sees isPlaying and does
                            // nothing.
                            long diff = instantPresentDate.getTime() - timereveilDate.getTime();
                            long seconde = diff / 1000;
                            if (seconde <= 15 && seconde >= -15) {

                                if (!isPlaying)
                                    playButton();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                    reveil = pref.getString("reveil" + String.valueOf(i), "");
                    i++;
                }
            }
        }
    };

    /**
     * Delegates every check to the platform's default HttpsURLConnection verifier.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {

        public boolean verify(String hostname, SSLSession session) {

            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    };
    /**
     * Looks up the radio's numeric id by slug with a GET request, then chains SendVoteAsync with
     * that id. Any network or JSON failure leaves the map empty, so no vote is sent and no toast
     * appears.
     */
    private class PlatformAPIAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {

        private final String radio_slug;
        private final int vote;

        private PlatformAPIAsync(String radioSlug, int vote) {
            this.radio_slug = radioSlug;
            this.vote = vote;
        }

        @Override
        protected Map doInBackground(String... params) {

            Map<String, Object> radio_id = new HashMap<>();


            try {

                String platformAPI_url = getString(R.string.PLATFORM_API_URL) +"/"+ radio_slug;
                URL urlToRequest = new URL(platformAPI_url);
                HttpsURLConnection conn = (HttpsURLConnection) urlToRequest.openConnection();

                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                String content = "";
                String radio_object = "";
                try {
                    while ((line = reader.readLine()) != null) {
                        content += line;
                    }
                    radio_object = content;
                } catch (Exception e) {

                    e.printStackTrace();
                }

                in.close();
                // An empty body from a failed read makes this parse throw, which the outer catch
                // turns into an empty result.
                JSONObject json = new JSONObject(radio_object);
                String ID = json.getString("radio_id");
                radio_id.put("radio_id", ID);

            } catch (JSONException| IOException e) {
                e.printStackTrace();
            }

            return radio_id;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> result) {
            super.onPostExecute(result);

            if (result.containsKey("radio_id")) {

                // Si si les paramètres sont bons et que l'appel a pu aboutir
               new SendVoteAsync(String.valueOf(result.get("radio_id")), vote)
                        .execute();
            }

        }
    }
    /**
     * Tache asynchone pour envoyer le vote du user à l'API RadioKing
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

            Map<String, Object> response = new HashMap<>();

            try {
                // The POST body is {"vote":1} for up and {"vote":-1} for down, built from the mode
                // that voteHasBeenSent received.
                String RK_API_url = getString(R.string.MANAGER_API_URL) + "/radio/" + id_radio + "/track/vote";
                URL urlToRequest = new URL(RK_API_url);

                HttpsURLConnection conn = (HttpsURLConnection) urlToRequest.openConnection();
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("vote", vote);

                OutputStream os = conn.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();

                // The status code is stored as text. Any exception, including a connection
                // failure, stores "500", which onPostExecute reports as an error.
                int status = conn.getResponseCode();

                response.put("status", status+"");

            } catch (Exception e) {
                response.put("status", 500+"");
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> result) {
            super.onPostExecute(result);


            if (result.containsKey("status")) {

                // 200 shows success, 429 shows the duplicate message in the confirmation style,
                // and any other code shows the error toast.
                if(String.valueOf(result.get("status")).equals("200")) {
                    displayVoteResult(getResources().getString(R.string.radio_vote_success), vote == 1, false);
                } else if(String.valueOf(result.get("status")).equals("429")) {
                    displayVoteResult(getResources().getString(R.string.radio_vote_duplicate), vote == 1, false);
                } else {
                    displayVoteResult(getResources().getString(R.string.radio_vote_error), vote == 1, true);
                }
            }
        }
    }

    /**
     * Classe qui permet la gestion des items dans la liste contextuelle des flux audios
     */
    private class FluxItemAdapter extends ArrayAdapter<MediaMetadataCompat> implements View.OnClickListener {

        /**
         * Row positions in this list must line up with listStreamsDetails, because onClick uses
         * the same index in both.
         */
        private final List<MediaMetadataCompat> streamList;

        /**
         * Id du layout des items
         */
        private final int textViewLayoutId;

        /**
         * Constructeur par défaut
         *
         * @param context            le contexte
         * @param textViewResourceId le layout des items
         */
        private FluxItemAdapter(Context context, int textViewResourceId) {

            super(context, textViewResourceId);
            textViewLayoutId = textViewResourceId;

            streamList = mMusicProvider.getAllRadios();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolderFlux viewHolderFlux;

            if (convertView == null) {
                convertView = layoutInflater.inflate(textViewLayoutId, null);
                viewHolderFlux = new ViewHolderFlux();
                viewHolderFlux.titreflux = (TextView) convertView.findViewById(R.id.titreflux);
                viewHolderFlux.logoflux = (ImageView) convertView.findViewById(R.id.logoflux);
                viewHolderFlux.flux_separator = convertView.findViewById(R.id.flux_separator);
                viewHolderFlux.content_flux_cell = (LinearLayout) convertView.findViewById(R.id.content_flux_cell);
                convertView.setTag(viewHolderFlux);
            } else {
                viewHolderFlux = (ViewHolderFlux) convertView.getTag();

            }
            // The same adapter instance handles clicks for every row and finds the row through the
            // holder stored in the view tag.
            convertView.setOnClickListener(this);

            MediaMetadataCompat currentMediaMetadataCompat = streamList.get(position);

            String name = currentMediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

            viewHolderFlux.idFlux = currentMediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            viewHolderFlux.titreflux.setTextColor(Color.parseColor(menuColor));

            int separatorColor = Color.parseColor(menuColor);
            // The separator uses the menu colour at 30% of its alpha. For example, an opaque
            // colour with alpha 255 gets round(76.5) = 77.
            viewHolderFlux.flux_separator.setBackgroundColor(Color.argb(Math.round(Color.alpha(separatorColor) * 0.3f), Color.red(separatorColor), Color.green(separatorColor), Color.blue(separatorColor)));

            viewHolderFlux.position = position;

            if (fluxlogo) {
                viewHolderFlux.logoflux.setImageDrawable(getDrawableFromMetadata(currentMediaMetadataCompat));
            } else {
                viewHolderFlux.titreflux.setText(name);
            }

            // The row whose media id matches activeRadio gets a 30/255 black tint; every other row
            // is reset to transparent, since recycled views keep their old background.
            if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(currentMediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                viewHolderFlux.content_flux_cell.setBackgroundColor(Color.argb(30, 0, 0, 0)); // Gris foncé
            } else {
                viewHolderFlux.content_flux_cell.setBackgroundColor(Color.TRANSPARENT); // gris transparent
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {

            // On ferme le panneau contextuel
            drawer_layout.closeDrawer(right_view);

            ViewHolderFlux viewHolder = (ViewHolderFlux) v.getTag();

            int selectedPosition = viewHolder.position;
            // Both stream fields are switched before setFluxQuality, which reads the new details
            // to choose the URL.
            streamDetailsForHD = listStreamsDetails.get(selectedPosition);
            activeRadio = streamList.get(selectedPosition);

            // Redraws the rows so the highlight moves to the new stream.
            notifyDataSetChanged();

            setFluxQuality();

            MediaControllerCompat controller = MediaControllerCompat.getMediaController(LectureTheme3.this);
            if (controller != null) {

                // Switching streams always starts playback, even if the player was paused before.
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), chosenSource());
            }

            // Update du logo du stream dans le header
            if (fluxlogo) {
                streamLogo.setImageDrawable(getDrawableFromMetadata(activeRadio));
            } else {
                streamName.setText(viewHolder.titreflux.getText());

            }
        }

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

    static class ViewHolderFlux {

        int position;
        LinearLayout content_flux_cell;
        TextView titreflux;
        ImageView logoflux;
        String idFlux;
        View flux_separator;
    }
    /**
     * Tache asychone de récupération des informations du flux
     * - Titrage textuel (si poschette non trouvée dans le flux)
     * - Pochetter du morceau en cours
     * - Lien d'achat iTunes
     */
    private class APIRKAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {

        /**
         * Holds artist and title, when a Song was given, plus flux_id. Every requested endpoint
         * gets all of them as query parameters.
         */
        private Map<String, String> params = new HashMap<>();

        private APIRKAsync(Song song, String streamId) {
            if (song != null) {
                params.put("artist", song.artiste);
                params.put("title", song.titre);
            }

            params.put("flux_id", streamId);
        }

        @Override
        protected Map<String, JSONObject> doInBackground(String... params) {

            Map<String, JSONObject> response = new HashMap<>();
            InputStream in = null;
            BufferedReader reader;

            // Each endpoint named in the varargs is fetched in turn and stored under its own name.
            // A failing endpoint is skipped, so onPostExecute never sees its key.
            for (String url_param : params) {

                try {
                    String RK_API_url = getString(R.string.API_RK_ACCOUNTS_URL) + url_param + "?appid=" + configGenerale.get("idapplications") + "&app=android&apikey=" + getString(R.string.API_RK_ACCOUNTS_KEY);


                    // On ajoute les paramètres à l'URL
                    if (this.params != null) {
                        for (Map.Entry<String, String> param : this.params.entrySet()) {
                            // The one-argument URLEncoder.encode uses the platform default
                            // encoding. A null value throws inside this try, so that whole
                            // endpoint is dropped.
                            RK_API_url += "&" + param.getKey() + "=" + URLEncoder.encode(param.getValue());
                        }
                    }

                    URL urlToRequest = new URL(RK_API_url);
                    HttpsURLConnection conn = (HttpsURLConnection) urlToRequest.openConnection();
                    in = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    String content = "";
                    String responseText = "";
                    try {
                        while ((line = reader.readLine()) != null) {

                            content += line;
                        }
                        responseText = content;
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    in.close();
                    JSONObject json = new JSONObject(responseText);
                    response.put(url_param, json);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> result) {
            super.onPostExecute(result);

            // Si on a récupéré le titrage
            if (result.containsKey("getcurrenttitle")) {

                try {
                    JSONObject results = result.get("getcurrenttitle").getJSONObject("results");

                    // The API's literal text "null" for the image becomes a real null, so
                    // setTitrage falls back to the getcover lookup or the default cover.
                    String image = !results.getString("image").equals("null") ? results.getString("image") : null;
                    String buyLink = null;
                    if (results.has("url") && !results.getString("url").equals("null") && !results.getString("url").equals("")){
                        buyLink = results.getString("url");
                    }
                    //finalement on enregistrera tout l'objet Song.
                    setTitrage(new Song(results.getString("title"), results.getString("artist"), image, buyLink));
                } catch (Exception e) {
                    setTitrage(null);
                }
            }

            // Si on a récupéré la pochette du morceaux, on la trace
            if (result.containsKey("getcover")) {

                try {
                    JSONObject cover_response = result.get("getcover");
                    String coverURL = "";

                    // A response whose code is not "success" leaves the URL empty. Ion then
                    // reports an error for the load, and the callback applies the default cover.
                    if (cover_response != null && cover_response.getString("code").equals("success")) {
                        coverURL = cover_response.getString("results");
                    }

                    Ion.with(LectureTheme3.this)
                            .load(coverURL)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e == null) {
                                        if (theme3_coverType.equals("square")){
                                            cover.setImageBitmap(result);
                                        } else {
                                            roundCover.setImageBitmap(result);
                                        }
                                    } else {
                                        setDefaultCover();
                                    }
                                }
                            });
                } catch (Exception e) {
                    setDefaultCover(); // Applique la pochette par défaut
                }
            }

            // Récupération du lien iTunes d'achat du morceau

            if (result.containsKey("getbuylinkitunes")) {

                try {
                    JSONObject buy_link_response = result.get("getbuylinkitunes");

                    // A response whose code is not "success" changes nothing, so the button keeps
                    // the disabled state set earlier.
                    if (buy_link_response != null && buy_link_response.getString("code").equals("success")) {
                        String buyLink = buy_link_response.getString("results");

                        if (buyLink != null) {
                            currentTrack.lien_achat = buyLink;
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
}
