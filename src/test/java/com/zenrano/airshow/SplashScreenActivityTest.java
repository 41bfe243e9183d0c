package com.zenrano.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends AppTestBase {

    private SplashScreenActivity start() throws Exception {
        // Device.idle after setup lets the splash's queued work, downloads and dialogs, finish
        // before anything is asserted.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Device.idle();
        return splash;
    }

    private static String message(AlertDialog dialog) {
        // Throws NullPointerException when no dialog was shown, which makes the test fail.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void downloadsTheConfigurationAndOpensTheThemesPlayer() throws Exception {
        // Theme "2" in the served configuration should make the splash open LectureTheme2_ instead
        // of Lecture_.
        configuration("themeGeneral", "2");
        SplashScreenActivity splash = start();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LectureTheme2_.class.getName(), next.getComponent().getClassName());
        assertEquals("Radio", next.getStringExtra("titre"));
        // The downloaded configuration and its images must be loaded into AppConfig before the
        // player starts.
        AppConfig config = AppConfig.getInstance(app);
        assertEquals("1234", config.properties.get("idapplications"));
        assertNotNull(config.images.get("play1"));
        assertNotNull(config.images.get("radio_on"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disabledApplicationShowsTheDisabledDialog() throws Exception {
        File data = Files.createTempDirectory("data").toFile();
        // The application's entry has status "desactivee", which should stop start-up with the
        // disabled dialog.
        Files.write(new File(data, "apps.json").toPath(), "{\"1234\": {\"key\": \"mobilekey\", \"status\": \"desactivee\"}}".getBytes());
        server.data = data;
        try {
            SplashScreenActivity splash = start();
            assertEquals(app.getString(R.string.str_app_disabled), message(ShadowAlertDialog.getLatestAlertDialog()));
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            server.data = new File("stubs/data");
        }
    }

    @Test
    public void firstLaunchOfflineAsksForTheNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network and no saved configuration: a first launch cannot go on and asks for a
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = start();
        assertEquals(app.getString(R.string.need_connected), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void configurationWithoutTabsEndsInTheErrorDialog() throws Exception {
        // An empty "onglets" value leaves no tabs to open, so the missing-configuration dialog is
        // expected.
        configuration("onglets", "");
        SplashScreenActivity splash = start();
        assertEquals(app.getString(R.string.missing_config), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void savedConfigurationNotOlderThanTheServersIsUsedWithoutDownload() throws Exception {
        storeConfiguration();
        // Marks the app as already run once, so the saved configuration is used.
        app.getSharedPreferences("com.zenrano.airshowappv5", Context.MODE_PRIVATE).edit().putBoolean("firstrunv5", false).commit();
        // A saved update date far ahead makes the saved configuration count as no older than the
        // server's.
        app.getSharedPreferences("radiokingpreferences", Context.MODE_PRIVATE).edit()
                .putString("date_derniere_maj_phone", "2100-01-01T00:00:00+00:00").commit();
        configuration("themeGeneral", "3");

        SplashScreenActivity splash = start();
        assertEquals(Lecture_.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The server serves theme "3", but the saved value remains, which shows nothing was
        // downloaded.
        assertEquals("1", AppConfig.getInstance(app).properties.get("themeGeneral"));
    }

    @Test
    public void downloadThatStoresButLeavesTheConfigurationIncompleteEndsInTheErrorDialog() throws Exception {
        File f = configuration();
        String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // idapplications becomes JSON null, so the download succeeds and is stored but lacks a
        // required value.
        Files.write(f.toPath(), new JSONObject(json).put("idapplications", JSONObject.NULL).toString().getBytes(StandardCharsets.UTF_8));
        SplashScreenActivity splash = start();
        assertEquals(app.getString(R.string.missing_config), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void failedStatusCallStillDownloadsAndOpensThePlayer() throws Exception {
        File data = Files.createTempDirectory("data").toFile();
        // The entry has a key but no status; the test expects start-up to go on and download
        // anyway.
        Files.write(new File(data, "apps.json").toPath(), "{\"1234\": {\"key\": \"mobilekey\"}}".getBytes());
        server.data = data;
        try {
            SplashScreenActivity splash = start();
            assertEquals(Lecture_.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.data = new File("stubs/data");
        }
    }

    @Test
    public void newerConfigurationWithoutTabsKeepsTheSavedOneForTheNextLaunch() throws Exception {
        storeConfiguration();
        app.getSharedPreferences("com.zenrano.airshowappv5", Context.MODE_PRIVATE).edit().putBoolean("firstrunv5", false).commit();
        // The server's configuration has no tabs, yet the first launch still opens the player
        // using the saved one.
        configuration("onglets", "");
        assertEquals(Lecture_.class.getName(), shadowOf(start()).getNextStartedActivity().getComponent().getClassName());

        // The next launch reads the configuration saved on disk.
        ReflectionHelpers.setStaticField(AppConfig.class, "config", null);
        assertEquals(Lecture_.class.getName(), shadowOf(start()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialWithoutAdStillOpensTheFirstScreen() throws Exception {
        configuration("pubOption", "YES", "pubProvider", "admob");
        SplashScreenActivity splash = start();
        assertEquals(Lecture_.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
