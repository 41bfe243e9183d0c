/*
 * Robolectric tests for the news tab, opened from grid entry 1 of the menu with the configuration
 * stored first. Each test waits for the swipe refresh spinner to stop before checking anything.
 * The tests cover the rows of the first page, paging on scroll, pull to refresh, an unreadable
 * feed, and article screens with video, podcast, a plain page and sharing. pagesAsked reads the
 * server's recorded requests to see which feed pages were fetched.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActusTest extends AppTestBase {

    /** The news tab opened from the menu grid (its keys as extras), another feed URL if given, once its first load is over. */
    private ActusActivity_ news(String urlFlux) throws Exception {
        // The configuration is stored before the menu activity is built, as after a download at
        // startup.
        storeConfiguration();
        MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
        // Under Robolectric the click only records the intent it starts; the test then builds the
        // news activity from that intent itself.
        menu.findViewById(1).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        if (urlFlux != null) {
            // The override is added to the menu's own intent, so the tab's other extras are kept.
            intent.putExtra("urlFlux", urlFlux);
        }
        ActusActivity_ news = Robolectric.buildActivity(ActusActivity_.class, intent).setup().get();
        // Waits up to 10 s for the spinner to stop and for the server to have seen a request, so a
        // load that has not yet begun is not taken as finished.
        assertTrue(Device.waitFor(() -> !loading(news) && !server.received.isEmpty(), 10000));
        return news;
    }

    private static boolean loading(ActusActivity news) {
        return ((SwipeRefreshLayout) news.findViewById(R.id.swipe_container)).isRefreshing();
    }

    private static ListView liste(ActusActivity news) {
        return news.findViewById(R.id.liste);
    }

    /** A tap on the row at that position, and the article screen it opens. */
    private static ActusDetailsActivity_ open(ActusActivity news, int position) {
        // getView builds a fresh row for that position and clicks it, so the row does not need to
        // be on screen; Device.next returns the activity the tap started.
        liste(news).getAdapter().getView(position, null, liste(news)).performClick();
        return (ActusDetailsActivity_) Device.next(news);
    }

    /** The user scrolls to the last row; returns once the load it starts, if any, is over. */
    private static void scrollToEnd(ActusActivity news) throws Exception {
        // Device.idle runs pending main-thread work, so any load started by reaching the last row
        // has begun before the wait on the spinner.
        liste(news).setSelection(liste(news).getCount() - 1);
        Device.idle();
        assertTrue(Device.waitFor(() -> !loading(news), 10000));
    }

    private List<String> pagesAsked() {
        List<String> pages = new ArrayList<>();
        // Only requests that carry a feed parameter count; their page values are returned in the
        // order the server recorded them.
        for (Map<String, String> r : server.received.get("1234")) {
            if (r.containsKey("feed")) {
                pages.add(r.get("page"));
            }
        }
        return pages;
    }

    @Test
    public void listShowsTheFirstPageAndATapOpensThatArticle() throws Exception {
        ActusActivity_ news = news(null);
        ListView liste = liste(news);
        // The first page holds 10 items.
        assertEquals(10, liste.getCount());
        View first = liste.getChildAt(0);
        assertEquals("Demo FM opens its new studio", ((TextView) first.findViewById(R.id.titre)).getText().toString());
        // The first row uses the large layout for an item with an image, which has no date view.
        assertNull("large first row (item with an image)", first.findViewById(R.id.date));
        View second = liste.getChildAt(1);
        String date = ((TextView) second.findViewById(R.id.date)).getText().toString();
        assertFalse(date.isEmpty());
        // A video item without its own image shows the default video drawable.
        assertEquals(R.drawable.rss_default_video, shadowOf(((ImageView) second.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());

        ActusDetailsActivity_ details = open(news, 1);
        assertEquals("Live session: The Lanterns", ((TextView) details.findViewById(R.id.titleArticle)).getText().toString());
        // The article's header joins the row's date and the author with " - ".
        assertEquals(date + " - Hugo Bernard", ((TextView) details.findViewById(R.id.date_auteur)).getText().toString());
        assertEquals("News", ((TextView) details.findViewById(R.id.titre_header)).getText().toString());
    }

    @Test
    public void htmlArticleLoadsItsContent() throws Exception {
        ActusDetailsActivity_ details = open(news(null), 3);
        WebView content = details.findViewById(R.id.content);
        // An HTML item's body is loaded into the WebView as data, not from a URL.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<h2>Ring road</h2><p>The ring road reopens tonight"));
    }

    @Test
    public void scrollAppendsRefreshReplacesAndTheEndOfTheFeedStopsLoading() throws Exception {
        ActusActivity_ news = news(null);
        scrollToEnd(news);
        // After one scroll, pages 1 and 2 are shown (20 rows), currentPage is 3, the next page to
        // fetch, and totalItems is 23 as read from the feed.
        assertEquals(20, liste(news).getCount());
        assertEquals(3, (int) ReflectionHelpers.getField(news, "currentPage"));
        assertEquals(23, (int) ReflectionHelpers.getField(news, "totalItems"));

        // Back at the top, the user pulls the list down.
        liste(news).setSelection(0);
        Device.idle();
        // The refresh listener is read from the SwipeRefreshLayout's private field and called
        // directly, in place of a pull gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(news.findViewById(R.id.swipe_container), "mListener");
        pull.onRefresh();
        // The wait is on three requests, page 1 asked again, so the refresh has really gone out
        // before the spinner is checked.
        assertTrue(Device.waitFor(() -> !loading(news) && pagesAsked().size() == 3, 10000));
        assertEquals(10, liste(news).getCount());
        // Refresh replaces the 20 rows with page 1's 10 rows and sets currentPage back to 2.
        assertEquals(2, (int) ReflectionHelpers.getField(news, "currentPage"));

        scrollToEnd(news);
        scrollToEnd(news);
        // Pages 2 and 3 add 10 and 3 rows, so 10 + 10 + 3 = 23 equals totalItems, and row 22 is
        // the feed's last item.
        assertEquals(23, liste(news).getCount());
        assertEquals("Thank you for twenty years of Demo FM", ((Map<?, ?>) liste(news).getItemAtPosition(22)).get("title"));
        scrollToEnd(news);
        // With all 23 items shown, a further scroll asks for nothing: the pages asked are 1 and 2,
        // then 1, 2 and 3 after the refresh.
        assertEquals(Arrays.asList("1", "2", "1", "2", "3"), pagesAsked());
        assertFalse(loading(news));
    }

    @Test
    public void unreadableFeedLeavesTheListEmptyAndStopsTheLoader() throws Exception {
        // A feed URL with no file behind it.
        ActusActivity_ news = news("http://localhost:18080/feeds/missing.xml");
        assertEquals(0, liste(news).getCount());
        // The failed load must still stop the spinner.
        assertFalse(loading(news));
    }

    @Test
    public void articleShowsItsVideoItsPodcastOrNoImageZoneAndSharesItsLink() throws Exception {
        ActusActivity_ news = news(null);

        ActusDetailsActivity_ video = open(news, 1);
        PlayerView player = video.findViewById(R.id.video);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The video item's media URL is handed to the ExoPlayer view.
        assertEquals("http://localhost:18080/feeds/media/lanterns-live.mp4", player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(View.GONE, video.findViewById(R.id.player_podcast).getVisibility());
        player.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play).performClick();
        // Pressing play starts loading the media, so the player reports buffering.
        assertEquals(Player.STATE_BUFFERING, player.getPlayer().getPlaybackState());
        video.findViewById(R.id.btn_retour).performClick();
        assertTrue(video.isFinishing());

        ActusDetailsActivity_ audio = open(news, 2);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.player_podcast).getVisibility());
        View play = audio.findViewById(R.id.play), pause = audio.findViewById(R.id.pause);
        TextView total = audio.findViewById(R.id.total_time);
        // The play button gets its listener only after the podcast is prepared; 3,600,000 ms is
        // shown as 60:00 in minutes and seconds.
        assertTrue(Device.waitFor(() -> play.hasOnClickListeners() && total.getText().toString().equals("60:00"), 10000));
        // The seek bar's maximum is the duration in milliseconds, 3,600,000 = 60 min.
        assertEquals(3_600_000, ((SeekBar) audio.findViewById(R.id.media_seekbar)).getMax());
        play.performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        // mp is the screen's private MediaPlayer, read by reflection.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(audio, "mp")).isPlaying());
        pause.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        audio.findViewById(R.id.btn_retour).performClick();
        assertTrue(audio.isFinishing());

        ActusDetailsActivity_ plain = open(news, 4);
        // An item with no image and no media collapses the image zone to height 0.
        assertEquals(0, plain.findViewById(R.id.image_layout).getLayoutParams().height);
        assertFalse("no author", ((TextView) plain.findViewById(R.id.date_auteur)).getText().toString().contains(" - "));
        // An item that is not HTML loads its article page URL, with a progress dialog shown while
        // it loads.
        assertEquals("http://localhost:18080/site/news/weather-weekend.html", shadowOf((WebView) plain.findViewById(R.id.content)).getLastLoadedUrl());
        assertNotNull(ShadowProgressDialog.getLatestDialog());
        plain.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(plain).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the title, the radio's name after "on", and the article link.
        assertEquals("Weather for the weekend, on Demo FM http://localhost:18080/site/news/weather-weekend.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void podcastPlayedToTheEndAndAgainLeavesNoProgressBehindOnBack() throws Exception {
        ActusDetailsActivity_ audio = open(news(null), 2);
        View play = audio.findViewById(R.id.play);
        assertTrue(Device.waitFor(play::hasOnClickListeners, 10000));
        MediaPlayer mp = ReflectionHelpers.getField(audio, "mp");
        // as on a device, a released player throws
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        play.performClick();
        // Seeks to 1 s before the 60-minute end; idling 2 s of main-looper time plays it to
        // completion, which brings the play button back.
        mp.seekTo(3_599_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, play.getVisibility());
        // Plays again after completion, then leaves the screen at once.
        play.performClick();
        audio.findViewById(R.id.btn_retour).performClick();
        // a progress thread still running would now update from the released player
        Thread.sleep(2500);
        // Runs any work posted in the meantime; an exception from the released player would fail
        // the test here.
        Device.idle();
        assertTrue(audio.isFinishing());
    }
}
