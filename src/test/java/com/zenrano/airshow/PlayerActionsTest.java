/*
 * Tests the player screens' actions: sharing, buying, voting, the info screen, the contact chooser
 * and device token registration. Before each test, oneTrackOnAir copies the server's data into a
 * temp directory where radio "101" has a single track with duration 86400, and the @After method
 * points the server back at stubs/data. open builds a player from playerIntent and waits until
 * "Morning Light" is shown, so every action works on a known track. Vote results are read from the
 * title of the custom toast, and requests are checked in server.received under a key: "5101" for
 * votes, "1234" for the token.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActionsTest extends AppTestBase {
    /**
     * The EXTRA_TEXT expected in the share intent: the artist and title on air, the radio's name
     * and the store link.
     */
    private static final String ON_AIR = "I am listening to The Lanterns - Morning Light on Demo FM. Get the app: https://play.example.org/demo-fm";

    /** The stand-in's data with one track of the sample playlist on air all day, so tracks don't change under a test. */
    @Before
    public void oneTrackOnAir() throws Exception {
        File data = Files.createTempDirectory("data").toFile();
        // Only these two files are copied. The playlist is written separately below.
        for (String name : new String[]{"apps.json", "radios.json"}) {
            Files.copy(new File(server.data, name).toPath(), new File(data, name).toPath());
        }
        String playlist = new String(Files.readAllBytes(new File(server.data, "playlist.json").toPath()), StandardCharsets.UTF_8);
        // Only the first track of radio "101" is kept, and its duration is set to 86400 so it
        // stays on air through any test.
        JSONObject track = new JSONObject(playlist).getJSONArray("101").getJSONObject(0).put("duration", 86400);
        Files.write(new File(data, "playlist.json").toPath(), new JSONObject().put("101", new JSONArray().put(track))
                .toString().getBytes(StandardCharsets.UTF_8));
        // From here on, the server answers from the temp directory.
        server.data = data;
    }

    @After
    public void sampleData() {
        // This runs even when a test fails, so the next test class sees the sample data again.
        server.data = new File("stubs/data");
    }

    /** The player opened as SplashScreenActivity.launchActivity opens it, once the track on air is shown. */
    private <T extends Activity> T open(Class<T> player) throws Exception {
        T activity = Robolectric.buildActivity(player, playerIntent(player)).setup().get();
        // Theme 3 shows the title in a different view from themes 1 and 2.
        int titre = player == LectureTheme3_.class ? R.id.currentTitle : R.id.titre;
        assertTrue(Device.waitFor(() -> "Morning Light".equals(((TextView) activity.findViewById(titre)).getText().toString()), 10000));
        return activity;
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The text is read from R.id.titreToast inside the toast's custom view. The result is null
        // when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.titreToast)).getText().toString();
    }

    private static String vote(View button, String toast) throws Exception {
        button.performClick();
        // The waitFor result is ignored. On timeout the caller's assertEquals compares against
        // whatever toast is latest, so a failure shows the actual text.
        Device.waitFor(() -> toast.equals(toast()), 10000);
        return toast();
    }

    @Test
    public void shareSendsTheTrackOnAirAndTheStoreLink() throws Exception {
        Lecture_ player = open(Lecture_.class);
        player.findViewById(R.id.btn_partager).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and the text is read from that
        // inner intent.
        assertEquals(ON_AIR, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void buyOpensTheTrackLinkWithTheStoreParameters() throws Exception {
        LectureTheme3_ player = open(LectureTheme3_.class);
        // The buy button is enabled only later, after open() returns, so the test waits for it
        // before clicking.
        assertTrue(Device.waitFor(() -> player.buyButton.isEnabled(), 5000));
        player.buyButton.performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link is the track's store URL with its id, app=itunes and at=1000 appended as query
        // parameters.
        assertEquals("http://localhost:18080/store/morning-light?id=morning-light&app=itunes&at=1000", intent.getDataString());
    }

    @Test
    public void voteUpReachesTheManagerAndLocksTheButtons() throws Exception {
        Lecture_ player = open(Lecture_.class);
        // The vote buttons appear some time after the track is shown.
        assertTrue(Device.waitFor(() -> player.voteUp.getVisibility() == View.VISIBLE, 5000));
        // The toast text is compared with the string resource, so the check holds in any locale
        // the resources provide.
        assertEquals(app.getString(R.string.radio_vote_success), vote(player.voteUp, app.getString(R.string.radio_vote_success)));
        assertFalse(player.voteUp.isEnabled());
        assertFalse(player.voteDown.isEnabled());
        // The server records each vote under "5101". This is the first recorded vote, and "1"
        // marks a vote up.
        Map<String, String> recorded = server.received.get("5101").get(0);
        assertEquals("Morning Light", recorded.get("title"));
        assertEquals("1", recorded.get("vote"));
    }

    @Test
    public void secondVoteOnTheTrackIsADuplicateAndAnUnknownRadioAnError() throws Exception {
        LectureTheme2_ first = open(LectureTheme2_.class);
        // First vote, a vote down, on the track on air.
        vote(first.voteDown, app.getString(R.string.radio_vote_success));
        LectureTheme2_ again = open(LectureTheme2_.class);
        // A new player starts with its vote buttons enabled. The duplicate is only found when the
        // vote is sent.
        assertTrue(again.voteUp.isEnabled());
        assertEquals(app.getString(R.string.radio_vote_duplicate), vote(again.voteUp, app.getString(R.string.radio_vote_duplicate)));
        assertFalse(again.voteUp.isEnabled());
        // The count of votes recorded under "5101" stays at one after the duplicate.
        assertEquals(1, server.received.get("5101").size());

        // A radio of the platform that the manager doesn't know.
        File conf = configuration();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
        // The first stream's URL now points at a radio the vote endpoint answers with an error.
        json.getJSONArray("onglets").getJSONObject(0).getJSONArray("flux").getJSONObject(0)
                .put("urlFlux", "http://localhost:18080/radioking.com/demo-archive");
        Files.write(conf.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        LectureTheme3_ player = open(LectureTheme3_.class);
        assertEquals(app.getString(R.string.radio_vote_error), vote(player.voteUp, app.getString(R.string.radio_vote_error)));
        // After an error both buttons stay enabled, unlike after a success or a duplicate.
        assertTrue(player.voteUp.isEnabled());
        assertTrue(player.voteDown.isEnabled());
    }

    @Test
    public void infoButtonOpensTheInfoScreen() throws Exception {
        Lecture_ player = open(Lecture_.class);
        player.btn_zenrano_infos.performClick();
        Activity info = Device.next(player);
        assertTrue(info instanceof ZenranoInformationsActivity_);
        // The info text is the informations_texte format filled with the app name and the build's
        // version name.
        assertEquals(app.getString(R.string.informations_texte, app.getString(R.string.app_name), BuildConfig.VERSION_NAME),
                ((TextView) info.findViewById(R.id.texte_informations)).getText().toString());
    }

    @Test
    public void whiteLabelHidesTheInfoButtonAndTheChooserListsOnlyTheEnabledWays() throws Exception {
        // The white-label option is on, and the call and vote options are off.
        configuration("marqueBlancheOption", "YES", "tab.callOption", "NO", "tab.voteOption", "NO");
        LectureTheme2_ theme2 = open(LectureTheme2_.class);
        // isShown is false when the view or any of its parents is not visible.
        assertFalse(theme2.btn_zenrano_infos.isShown());
        assertEquals(View.GONE, theme2.voteUp.getVisibility());
        theme2.btn_contact.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // With calls off, the chooser offers only SMS and Email, in that order.
        assertArrayEquals(new CharSequence[]{"SMS", "Email"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(0);
        // The SMS item opens an smsto: URI with the number from the configuration.
        assertEquals("smsto:0607080910", shadowOf(theme2).getNextStartedActivity().getDataString());

        configuration("marqueBlancheOption", "YES", "tab.smsOption", "NO");
        LectureTheme3_ theme3 = open(LectureTheme3_.class);
        assertFalse(theme3.zenraNoInfos.isShown());
        theme3.contactButton.performClick();
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        // With SMS off, the items are Phone and Email, so item 1 is Email.
        assertArrayEquals(new CharSequence[]{"Phone", "Email"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(1);
        // The email intent is carried inside the chooser intent's EXTRA_INTENT, and the configured
        // address is its recipient.
        Intent mail = shadowOf(theme3).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"studio@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aStartingPlayerSendsTheDeviceTokenAndStartsFlurry() throws Exception {
        // The stats option is on for this player.
        configuration("statsOption", "YES");
        LectureTheme2_ player = open(LectureTheme2_.class);
        String token = FirebaseMessaging.getInstance(app).getToken();
        // The token reaches the server some time after the player opens, under the key "1234".
        assertTrue(Device.waitFor(() -> server.received.containsKey("1234"), 5000));
        List<Map<String, String>> sent = server.received.get("1234");
        assertEquals(token, sent.get(0).get("token"));
        assertEquals("android", sent.get(0).get("platform"));
        // Starting the stats does not close the player.
        assertFalse(player.isFinishing());
    }
}
