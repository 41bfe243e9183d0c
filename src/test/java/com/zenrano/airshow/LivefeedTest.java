/*
 * Opens the live tab as a user would, from the menu grid, and checks it against the local server's
 * livefeed data. It covers which rows appear, what the vote dialog and share button send and show,
 * where photo, video and content rows lead, and how later polls ask only for newer items. Tests
 * that need other data call data() before open(), so the server serves a temporary copy that
 * change() edits between polls. The server records each request under "livefeed" with its call
 * parameter, and calls() reads those records back in arrival order. The after method restores the
 * served directory and cancels the screen's refresh task.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LivefeedTest extends AppTestBase {
    /**
     * Kept so a test can drive the screen through its later lifecycle stages, as
     * leavingTheScreenStopsItsPolling does.
     */
    private ActivityController<LivefeedActivity_> controller;
    private LivefeedActivity_ feed;

    @After
    public void stopPolling() {
        // Undoes data(), so the next test reads the stock files again.
        server.data = new File("stubs/data");
        // Null when a test never reached open().
        if (feed != null) {
            // The screen's 20 s timer outlives the test; its task stops here.
            ((TimerTask) ReflectionHelpers.getField(feed, "refreshLivefeedTask")).cancel();
        }
    }

    /** The live tab opened from the menu grid, as a user does, once its first poll has arrived. */
    private void open() throws Exception {
        storeConfiguration();
        MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
        // The tab order in the stored configuration gives the grid's button ids: a tab's button
        // has its position as id.
        List<Map<String, Object>> tabs = (List<Map<String, Object>>) AppConfig.getInstance(app).properties.get("onglets");
        int live = 0;
        // Stops at the first livefeed tab; a configuration without one ends in
        // IndexOutOfBoundsException.
        while (!"livefeed".equals(tabs.get(live).get("type"))) {
            live++;
        }
        menu.findViewById(live).performClick();
        // Built from the intent the grid click started, so the screen gets the same extras a real
        // launch would.
        controller = Robolectric.buildActivity(LivefeedActivity_.class, shadowOf(menu).getNextStartedActivity()).setup();
        feed = controller.get();
        // The first poll runs on a background thread; waitFor keeps running the main looper so its
        // result reaches the adapter, for up to 10 s.
        assertTrue(Device.waitFor(() -> feed.liste.getAdapter().getCount() > 0, 10000));
    }

    private View row(String id) {
        ListAdapter adapter = feed.liste.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((LivefeedItem) adapter.getItem(i)).getIdlivefeeds().equals(id)) {
                // Rows are found by item id, not by position, because a later poll puts newer
                // items on top.
                return adapter.getView(i, null, feed.liste);
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<Map<String, String>> calls(String call) {
        List<Map<String, String>> found = new ArrayList<>();
        // Reads a copy of the recorded list, in arrival order; before any livefeed request there
        // is no list, and the result is empty.
        for (Map<String, String> m : new ArrayList<>(server.received.getOrDefault("livefeed", new ArrayList<>()))) {
            if (call.equals(m.get("call"))) {
                found.add(m);
            }
        }
        return found;
    }

    /** Serves a copy of the data, changed by the test while the app runs. */
    private File data() throws Exception {
        // Only the top-level files of stubs/data are copied, so changes never touch the stock
        // files.
        File dir = Files.createTempDirectory("livedata").toFile();
        for (File f : new File("stubs/data").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        server.data = dir;
        return dir;
    }

    interface Change {
        /**
         * Lets each edit be a lambda that throws JSON's checked exceptions.
         */
        void apply(JSONArray items) throws Exception;
    }

    private static void change(File dir, Change change) throws Exception {
        File f = new File(dir, "livefeed.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // Edits the "results" array in place, then writes the whole document back, so the app's
        // next request sees the change.
        change.apply(data.getJSONArray("results"));
        Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int indexOf(JSONArray items, String id) {
        // No bound: an absent id runs past the end, where optJSONObject gives null and the call on
        // it throws NullPointerException.
        for (int i = 0; ; i++) {
            if (items.optJSONObject(i).optString("idlivefeeds").equals(id)) {
                return i;
            }
        }
    }

    /** Opens the poll's dialog and sends the given answer (1-based). */
    private Dialog vote(Dialog dialog, int answer) {
        // With no dialog given, one is opened from poll 111; a later vote can pass the dialog
        // still showing to answer again.
        if (dialog == null) {
            row("111").findViewById(R.id.bouton_participer_sondage).performClick();
            dialog = ShadowDialog.getLatestDialog();
        }
        ((RadioGroup) dialog.findViewById(R.id.listReponses)).getChildAt(answer - 1).performClick();
        dialog.findViewById(R.id.envoyerVote).performClick();
        return dialog;
    }

    private String toast(int id) {
        // Toasts here use a custom view; the id picks its title or its content text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheStandInsItemsOfEachKind() throws Exception {
        open();
        assertEquals("Live", feed.titre_header.getText().toString());
        // All eleven served items appear, newest first: 111 heads the list, and the first list
        // call carries no idstart.
        assertEquals(11, feed.liste.getAdapter().getCount());
        assertEquals("111", ((LivefeedItem) feed.liste.getAdapter().getItem(0)).getIdlivefeeds());
        assertNull(calls("list").get(0).get("idstart"));

        View tweet = row("101");
        assertEquals("@demofm", text(tweet, R.id.auteur));
        assertEquals(app.getString(R.string.more_infos), text(tweet, R.id.lien));
        assertEquals(View.VISIBLE, row("102").findViewById(R.id.photo).getVisibility());
        View news = row("103");
        assertEquals("Newsroom", text(news, R.id.auteur));
        assertEquals("The old bridge reopens", text(news, R.id.titre_contenu));
        assertEquals("After two years of works, the old bridge reopens to traffic on Monday.", text(news, R.id.description_contenu).trim());
        int[] labels = {R.string.read_news, R.string.listen_podcast, R.string.see_pictures, R.string.watch_video, R.string.more_infos};
        for (int i = 0; i < labels.length; i++) {
            // Rows 103 to 107 each show one label: i 0 checks 103 for read_news, and i 4 checks
            // 107 for more_infos.
            assertEquals(app.getString(labels[i]), text(row(String.valueOf(103 + i)), R.id.bouton_contenu));
        }
        assertEquals("Demo FM", text(row("104"), R.id.auteur));
        assertEquals(View.VISIBLE, row("108").findViewById(R.id.photo).getVisibility());
        assertEquals(View.VISIBLE, row("109").findViewById(R.id.photo).getVisibility());
        // A results row shows one line per answer.
        assertEquals("Sunny days : 62% (62 votes)\nBeach road : 25% (25 votes)\nLate July : 13% (13 votes)", text(row("110"), R.id.resultats));
        View poll = row("111");
        assertEquals("What should we play next?", text(poll, R.id.question));
        assertTrue(poll.findViewById(R.id.bouton_participer_sondage).isEnabled());
    }

    @Test
    public void voteReachesTheStandInAndShowsTheSavedToast() throws Exception {
        open();
        Dialog dialog = vote(null, 2);
        // The vote's reply arrives off the main thread, so waiting on the toast count covers both
        // the request and its handling.
        assertTrue(Device.waitFor(() -> ShadowToast.shownToastCount() == 1, 5000));
        assertEquals(app.getString(R.string.vote_added), toast(R.id.titreToast));
        assertEquals(app.getString(R.string.vote_saved), toast(R.id.contenuToast));
        assertFalse(dialog.isShowing());
        Map<String, String> sent = calls("vote").get(0);
        assertEquals("111", sent.get("idlivefeeds"));
        // The answer travels 1-based, as it was given.
        assertEquals("2", sent.get("reponse"));
    }

    @Test
    public void photoVideoAndContentRowsOpenTheirScreens() throws Exception {
        open();
        row("108").findViewById(R.id.photo).performClick();
        // Each click starts one screen, and Device.next builds it, so each row's screen is taken
        // from feed again.
        Activity photo = Device.next(feed);
        assertEquals("http://localhost:18080/images/studio_guest.png", photo.getIntent().getStringExtra("imagelink"));
        photo.findViewById(R.id.bouton_close).performClick();
        assertTrue(photo.isFinishing());

        row("109").findViewById(R.id.photo).performClick();
        VideoActivity_ video = (VideoActivity_) Device.next(feed);
        assertEquals("https://www.youtube.com/embed/aqz-KE-bpKQ", shadowOf(video.mWebView).getLastLoadedUrl());

        row("103").findViewById(R.id.bouton_contenu).performClick();
        ContenuActivity_ page = (ContenuActivity_) Device.next(feed);
        assertEquals("http://localhost:18080/site/news/old-bridge-reopens", shadowOf(page.contenu).getLastLoadedUrl());
        assertEquals("Live", page.titre_header.getText().toString());
    }

    @Test
    public void nextPollAsksFromTheNewestIdAndAddsOnlyTheNewerItem() throws Exception {
        File dir = data();
        open();
        change(dir, items -> items.put(new JSONObject(Map.of("idlivefeeds", "112", "date_publication", "2025-06-02 10:00:00",
                "type", "perso", "type_perso", "texte", "message", "Traffic news: the ring road is clear", "auteur_nom", "Julie"))));
        // The poll is called directly instead of waiting on the screen's timer.
        feed.refreshLiveFeed();
        assertTrue(Device.waitFor(() -> feed.liste.getAdapter().getCount() == 12, 5000));
        // The second list request asks from 111, the newest id held, and only 112 is added, at the
        // top.
        assertEquals("111", calls("list").get(1).get("idstart"));
        assertEquals("Traffic news: the ring road is clear", text(row("112"), R.id.message));
        assertEquals("112", ((LivefeedItem) feed.liste.getAdapter().getItem(0)).getIdlivefeeds());
        assertEquals("111", ((LivefeedItem) feed.liste.getAdapter().getItem(1)).getIdlivefeeds());
    }

    @Test
    public void failedVoteKeepsTheDialogAndAClosedPollGivesTheSurveyOverToast() throws Exception {
        File dir = data();
        open();
        // The poll is gone from the site: the request fails, no toast, the dialog stays.
        JSONObject[] poll = new JSONObject[1];
        // The removed poll is kept so it can be put back later.
        change(dir, items -> poll[0] = (JSONObject) items.remove(indexOf(items, "111")));
        Dialog dialog = vote(null, 1);
        assertTrue(Device.waitFor(() -> calls("vote").size() == 1, 5000));
        // Once the server has recorded the vote, a short pause and an idle let the app handle the
        // failed reply before the test checks that nothing showed.
        Thread.sleep(300);
        Device.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(dialog.isShowing());

        // The poll is back, closed: the survey-over toast.
        change(dir, items -> items.put(poll[0].put("sondageactif", "0")));
        // The same dialog, still open, is reused; the served poll now has sondageactif set to 0.
        vote(dialog, 1);
        // The count is 1 because the failed attempt showed no toast.
        assertTrue(Device.waitFor(() -> ShadowToast.shownToastCount() == 1, 5000));
        assertEquals(app.getString(R.string.survey_complete), toast(R.id.titreToast));
        assertEquals(app.getString(R.string.survey_over_no_vote), toast(R.id.contenuToast));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareTextOfAResultatItemHoldsTheQuestionAndResults() throws Exception {
        open();
        row("110").findViewById(R.id.btn_share).performClick();
        // The share click starts a wrapping intent, and its EXTRA_INTENT carries the send intent
        // that holds the text.
        Intent send = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins a lead-in, the question and the answers with " - " and ", ", where
        // the row itself uses line breaks.
        assertEquals("The results of last week's survey - Which song opens the summer? - Sunny days : 62% (62 votes), "
                + "Beach road : 25% (25 votes), Late July : 13% (13 votes)", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingTheScreenStopsItsPolling() throws Exception {
        // Threads alive before open are left out, so only the screen's new java.util.Timer threads
        // are watched; those are named Timer-N by default.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        open();
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        assertFalse(timers.isEmpty());
        controller.pause().stop().destroy();
        // All of them ending shows that each timer was cancelled when the screen went away.
        assertTrue(Device.waitFor(() -> timers.stream().noneMatch(Thread::isAlive), 5000));
    }

    @Test
    public void photoRowsWithMissingOrZeroSizesStillShow() throws Exception {
        File dir = data();
        // Edited before open, so the first poll already carries the changes: 108 loses its height,
        // 101 gets a photo, and 110 gets a photo with both sizes 0.
        change(dir, items -> {
            items.getJSONObject(indexOf(items, "108")).remove("photo_height");
            items.getJSONObject(indexOf(items, "101")).put("photo", "http://localhost:18080/images/fair_stand.png");
            items.getJSONObject(indexOf(items, "110")).put("photo", "http://localhost:18080/images/fair_stand.png")
                    .put("photo_width", "0").put("photo_height", "0");
        });
        open();
        // A photo without a height is hidden, while 101 and 110 still show theirs at height 0.
        assertEquals(View.GONE, row("108").findViewById(R.id.photo).getVisibility());
        for (String id : new String[] {"101", "110"}) {
            View photo = row(id).findViewById(R.id.photo);
            assertEquals(View.VISIBLE, photo.getVisibility());
            assertEquals(0, photo.getLayoutParams().height);
        }
    }

    @Test
    public void videoGoesFullscreenAtOnceAndComesBackAfterAStop() throws Exception {
        ActivityController<VideoActivity_> c = Robolectric.buildActivity(VideoActivity_.class,
                new Intent(app, VideoActivity_.class).putExtra("idyoutube", "https://www.youtube.com/embed/aqz-KE-bpKQ")).setup();
        VideoActivity_ video = c.get();
        // Acts as the web page going fullscreen; the no-op callback is what the page would get to
        // leave fullscreen.
        shadowOf(video.mWebView).getWebChromeClient().onShowCustomView(new View(video), () -> { });
        assertEquals(View.GONE, video.mContentView.getVisibility());
        // After a stop and a return, the normal content shows again and the fullscreen container
        // is empty.
        c.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, video.mContentView.getVisibility());
        assertEquals(0, video.mCustomViewContainer.getChildCount());
    }
}
