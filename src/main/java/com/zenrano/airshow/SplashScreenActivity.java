/*
 * Gates app start-up. On Android M and later it first asks for coarse location. On a first run it
 * wipes stored files and preferences. It then reads the application id from the bundled
 * application.plist and asks the status service whether the app is disabled and when its
 * configuration last changed. Control runs startApp, then checkStatus, then either
 * telechargerApplication to fetch and store a newer configuration or launchApplication straight
 * away, and finally launchActivity, which opens the player screen for the first tab. The status
 * map kept in infos lets a successful download save the server's date under
 * date_derniere_maj_phone, and that saved date decides whether the next start downloads again.
 */
package com.zenrano.airshow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import xmlwise.Plist;

public class SplashScreenActivity extends Activity {
    /**
     * Preferences file holding the saved configuration date; it is cleared on the first run, so
     * that run compares the server date against the built-in default.
     */
    private final static String PREFS_NAME = "radiokingpreferences";
    private final static int STOPSPLASH = 0;
    private final static String TAG = "SPLASHSCREEN";
    /**
     * Set once an interstitial has loaded or failed to load, so the second pass through
     * launchApplication after the ad goes straight to launchActivity instead of loading another
     * ad.
     */
    private boolean alreadyLoad;
    private InterstitialAd interstitial;
    /**
     * Last answer from the status service, or null when that call failed; telechargerApplication
     * reads its dateDerniereMaj after a successful store.
     */
    private Map<String, String> infos;
    /**
     * Counts re-downloads started by launchApplication when the stored configuration lacks
     * required keys; once it passes 2 the error dialog is shown instead, so at most three
     * re-downloads happen.
     */
    private int test_telechargerApplication = 0;
    /**
     * Application id read from the bundled plist and sent with both the status request and the
     * configuration request.
     */
    protected String idapplications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init();
    }

    /**
     * Resets the ad and status state, so a retry from the first-launch dialog starts clean. On
     * Android M and later it returns without starting when the permission is missing; startApp
     * then runs from onRequestPermissionsResult instead.
     */
    protected void init() {
        infos = null;
        alreadyLoad = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                   // Request code 1 is the one onRequestPermissionsResult checks for.
                   ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                   return;
               } else {
                   startApp();
               }
        } else {
            startApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The app starts whether the permission was granted or denied, as long as the result array
        // is non-empty; a cancelled request leaves the splash screen waiting.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0) {
                startApp();
            }
            return;
        }
    }

    private void startApp() {
        // The first-run flag lives in its own preferences file, separate from PREFS_NAME, so
        // clearing PREFS_NAME below does not reset it.
        SharedPreferences appPreferences = getSharedPreferences("com.zenrano.airshowappv5", Context.MODE_PRIVATE);
        boolean isFirstRun = appPreferences.getBoolean("firstrunv5", true);

        if (isFirstRun) {
            // The flag is written before the clean-up, so the wipe happens only once even if the
            // following steps fail.
            appPreferences.edit().putBoolean("firstrunv5", false).apply();
            //delete stored files and clear preferences on first run
            File dir = getFilesDir();

            // Each entry of the internal files directory is deleted with File.delete, which leaves
            // any non-empty subdirectory in place.
            for (File file : dir.listFiles()) {
                file.delete();
            }
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
        }


        AssetManager am = getAssets();

        // Everything from reading the asset through checkStatus and the calls it makes runs inside
        // this try, so any exception there, such as a missing asset or an unparseable plist, ends
        // in errorDownload.
        try {
            InputStream is = am.open("application.plist");
            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            StringBuilder total = new StringBuilder();
            String line;
            // Lines are joined without their line breaks before the plist XML is parsed.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            is.close();

            Map<String, Object> myplist = Plist.fromXml(total.toString());
            idapplications = (String) myplist.get("idapplications");

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // A missing saved date means no configuration download has been recorded; an offline
            // start then stops at the first-launch dialog, whose Retry runs init again. With a
            // saved date the status check runs even when offline.
            if (prefs.getString("date_derniere_maj_phone", null) == null) {
                if (!isNetworkOnline()) {
                    alertePremierLancement();
                    return;
                }
            }

            checkStatus();

        } catch (Exception x) {
            x.printStackTrace();
            errorDownload();
        }
    }

    /**
     * The configuration counts as usable only when properties holds both idapplications and
     * onglets. Otherwise the saved date is removed and the configuration fetched again with first
     * set to true, so a failed store there ends in errorDownload. Example: with the counter at 0,
     * 1 and 2 each pass downloads again; at 3 the check 3 > 2 shows the error dialog.
     */
    protected void launchApplication() {
        AppConfig appConfig = AppConfig.getInstance(SplashScreenActivity.this);

        if (appConfig.properties == null || appConfig.properties.get("idapplications") == null || appConfig.properties.get("onglets") == null) {
            if (test_telechargerApplication > 2) {
                errorDownload();
            } else {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("date_derniere_maj_phone");
                editor.apply();

                test_telechargerApplication++;
                telechargerApplication(true);
            }
        } else {
            final boolean showAds = appConfig.properties.get("pubOption").equals("YES");
            final boolean admobAd = showAds && appConfig.properties.get("pubProvider").equals("admob");

            // Ads are shown only when pubOption is YES and pubProvider is admob; any other
            // combination opens the player directly.
            if (showAds && admobAd) {
                if (!alreadyLoad) {
                    //Check if Admob is active
                    if (appConfig.properties.get("admobId") != null) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        InterstitialAd.load(this, (String) appConfig.properties.get("admobId"), adRequest, new
                                InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(InterstitialAd interstitialAd) {
                                        // The alreadyLoad check lets only the first load result
                                        // act, so the ad is shown once.
                                        if (!alreadyLoad) {
                                            alreadyLoad = true;
                                            interstitial = interstitialAd;
                                            interstitial.setFullScreenContentCallback(new
                                                 FullScreenContentCallback(){
                                                     // Both dismissing the ad and failing to show it call
                                                     // launchApplication again; alreadyLoad is true by
                                                     // then, so that call reaches launchActivity.
                                                     @Override
                                                     public void onAdDismissedFullScreenContent() {
                                                        // call next activity
                                                        launchApplication();
                                                     }


                                                     @Override
                                                     public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                         // call next activity
                                                         launchApplication();
                                                     }


                                                     @Override
                                                     public void onAdShowedFullScreenContent() {
                                                        // The reference is dropped once the ad is on screen;
                                                        // the dismiss callback does not use it.
                                                        interstitial = null;
                                                     }
                                                 });
                                            interstitial.show(SplashScreenActivity.this);
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        // A failed load also sets alreadyLoad before re-entering
                                        // launchApplication, so the player opens without a second
                                        // load attempt.
                                        if (!alreadyLoad) {
                                            alreadyLoad = true;
                                            interstitial = null;
                                            launchApplication();
                                        }
                                    }
                                });
                    } else {
                        // With ads switched on but no admobId configured, the player opens without
                        // an ad.
                        launchActivity();
                    }
                } else {
                    launchActivity();
                }
            } else {
                launchActivity();
            }
        }
    }

    /**
     * Shown when the configuration cannot be read or stored; its only button ends the whole
     * process with System.exit, so there is no retry from here.
     */
    protected void errorDownload() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.missing_config))
                .setTitle(getString(R.string.error));

        dialog.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        final AlertDialog dialogShow = dialog.create();

        // Focus moves to the Close button once the dialog is shown, so key navigation starts on
        // it.
        dialogShow.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btn = dialogShow.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setFocusable(true);
                btn.requestFocus();
            }
        });
        dialogShow.show();
    }

    protected void launchActivity() {
        AppConfig appConfig = AppConfig.getInstance(SplashScreenActivity.this);
        MenuItem item = appConfig.getFirstOnglet();

        String theme = appConfig.properties.get("themeGeneral").toString();

        String lang = appConfig.properties.get("lang").toString();
        // The lang value becomes the locale of the base context's resources and the JVM default,
        // so the next activity's strings come from that language.
        Locale locale = new Locale(lang);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        Locale.setDefault(locale);

        // Lecture_ is the default target. Only radio tabs switch, to LectureTheme2_ when
        // themeGeneral is 2 or LectureTheme3_ when it is 3; every other theme value keeps
        // Lecture_.
        Intent myIntent = new Intent(SplashScreenActivity.this, Lecture_.class);

        if (item.getType().equals("radio")) {
            if (theme.equals("2")) {
                myIntent = new Intent(SplashScreenActivity.this, LectureTheme2_.class);
            } else if (theme.equals("3")) {
                myIntent = new Intent(SplashScreenActivity.this, LectureTheme3_.class);
            }
        }

        /* On lui donne les arguments */
        for (Map.Entry<String, String> m : item.getConfig().entrySet()) {
            String key = m.getKey();
            String val = m.getValue();
            // A value holding the text null is passed on as a real null extra.
            if (m.equals(null) || "null".equals(m.getValue())) {
                val = null;
            }
            myIntent.putExtra(key, val);
        }

        /* On lance */
        startActivity(myIntent);

        // The splash is finished, so Back from the player does not return to it.
        finish();
    }

    /**
     * Fetches the configuration plist for idapplications and hands it to AppConfig.storePlist.
     * When first is true, a failed store shows errorDownload. When first is false, a failed store
     * falls through to launchApplication, which uses whatever AppConfig holds or retries. The
     * server date is saved only after a successful store, so a failed update is tried again on the
     * next start.
     */
    protected void telechargerApplication(boolean first) {
        String data = Webservices.getPlist(idapplications, getApplicationContext());
        AppConfig appConfig = AppConfig.getInstance(SplashScreenActivity.this);
        boolean result = appConfig.storePlist(data);

        if (!result && first) {
            errorDownload();
        } else {
            // infos is null when the status call failed; the date is then left unsaved.
            if (result && infos != null) {
                String dateDerniereMaj = infos.get("dateDerniereMaj");
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("date_derniere_maj_phone", dateDerniereMaj);
                editor.apply();
            }
            launchApplication();
        }
    }

    /**
     * Shown when the status service reports desactivee; Retry calls checkStatus again, and the
     * dialog offers no other way forward.
     */
    protected void alerteAppDesactivee() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.str_app_disabled))
                .setTitle(getString(R.string.app_disabled));

        dialog.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Relancer le check
                checkStatus();
            }
        });
        dialog.show();
    }

    /**
     * Retry reruns init from the start, including the permission check.
     */
    protected void alertePremierLancement() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.need_connected))
                .setTitle(getString(R.string.first_launch));

        dialog.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Relancer le check
                init();
            }
        });
        dialog.show();
    }

    /**
     * Loads the status into infos and decides whether a download is needed. A null status launches
     * the existing configuration unchanged. Otherwise the server date and the saved date are
     * parsed with one pattern, and a download happens only when the server date is strictly later.
     * Because the saved date has a default, it is null only when the stored text fails to parse;
     * that case downloads with first set to true, while a normal newer date uses false. An
     * unparsable server date launches without downloading.
     */
    protected void checkStatus() {
        infos = Webservices.getStatus(idapplications, getApplicationContext());
        if (infos != null) {
            //On récupère le status
            String status = infos.get("status");
            //Si désactivée
            if (status.equals("desactivee")) {
                alerteAppDesactivee();
            } else {
                if (infos != null) {
                    String newDateDerniereMaj = infos.get("dateDerniereMaj");
                    // The pattern requires the text to end with +00:00 exactly; a date with any
                    // other offset fails to parse.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00");

                    Date dateMax = null;
                    try {
                        dateMax = s.parse(newDateDerniereMaj);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    // When nothing has been saved, a fixed early default stands in, so a server
                    // date after it triggers a download.
                    String maxDateSaved = prefs.getString("date_derniere_maj_phone", "2001-01-01T15:45:29+00:00");

                    Date dateMaxSaved = null;
                    try {
                        dateMaxSaved = s.parse(maxDateSaved);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (dateMax != null) {
                        //Si aucune date sauvegardée ou une date plus récente, on télécharge
                        if (dateMaxSaved == null || dateMax.after(dateMaxSaved)) {
                            if (dateMaxSaved == null) {
                                telechargerApplication(true);
                            } else {
                                telechargerApplication(false);
                            }
                        } else {
                            //Si la date disponible est <= à celle sauvegardée
                            launchApplication();
                        }
                    } else {
                        //Si pas de date max (au pire jamais changé), on lance l'application
                        launchApplication();
                    }
                } else {
                    launchApplication();
                }
            }
        } else {
            launchApplication();
        }
    }

    /**
     * Returns true only when there is an active network whose state is CONNECTED; any exception
     * counts as offline.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return status;
    }

}
