/*
 * Robolectric tests for the app's tab menus: the grid menu that grid() builds after storing the
 * configuration, and the left drawer list that themes 2 and 3 show on tab screens. Each test
 * clicks a grid button (its view id is the tab index) or a drawer row, then checks the class and
 * extras of the activity started next. htmlTab is the shared way into a drawer: it sets the theme,
 * opens the grid, clicks tab 3 and builds the HTML screen from that intent. After a drawer is
 * toggled, frames must run before its state is checked, and fromDrawer returns the screen that a
 * row click started.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Menus (theme 1 grid, themes 2/3 drawer) and the web page and HTML tabs. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest extends AppTestBase {

    /** The screen of each sample tab: radio (a type no menu names: the theme's player), rss, site, html, dedicaces, dedicacesaudio, livefeed, reveil. */
    private static Class<?>[] screens(Class<?> player) {
        // Index i in this array is tab i, and both menus address tabs this way: the grid by view
        // id, the drawer by row position. Slot 0 takes the caller's player class because that
        // class depends on the theme.
        return new Class<?>[]{player, ActusActivity_.class, SiteWebActivity_.class, HTMLActivity_.class,
                DedicacesActivity_.class, ShoutoutActivity_.class, LivefeedActivity_.class, RadioReveilActivity_.class};
    }

    private MenuActivity_ grid() throws Exception {
        // The configuration is stored before the activity is built, so any key set through
        // configuration(...) before grid() is in place when the menu is set up.
        storeConfiguration();
        // setup() runs create, start and resume, so the grid's buttons exist once this returns.
        return Robolectric.buildActivity(MenuActivity_.class).setup().get();
    }

    /** A tab screen opened from the theme's drawer, as the left menu's row for that tab opens it. */
    private Activity fromDrawer(BaseActivity host, int tab) {
        ListView liste = host.findViewById(R.id.menu_liste);
        // A null convertView makes the adapter build a new row, so its click handler is the one a
        // freshly shown row would have.
        liste.getAdapter().getView(tab, null, liste).performClick();
        // Device.next returns the activity that host started through this click.
        return Device.next(host);
    }

    /** The device's part: a second of frames drawn, which is what moves a sliding drawer. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is as large as the decor view, so the window must already be laid out with a
        // nonzero size; Bitmap.createBitmap throws on a width or height of 0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 passes of 16 ms is 960 ms, about one second at 60 frames per second.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing calls computeScroll, which is where DrawerLayout moves a settling drawer one
            // step; without the draw, idle time alone leaves the drawer where it was.
            decor.draw(canvas);
        }
    }

    /** The HTML tab with the extras a menu hands on (the grid's tab keys, the drawer's "idonglet"). */
    private HTMLActivity_ htmlTab(String theme) throws Exception {
        // The theme is set before grid(), which stores the configuration, so the grid and the HTML
        // screen both use it.
        configuration("themeGeneral", theme);
        MenuActivity_ menu = grid();
        // View id 3 is the HTML tab, as in screens().
        menu.findViewById(3).performClick();
        // getNextStartedActivity removes the grid's intent from the queue; the index 3 is then
        // added so the screen matches one opened from a drawer row.
        Intent i = shadowOf(menu).getNextStartedActivity().putExtra("idonglet", 3);
        return Robolectric.buildActivity(HTMLActivity_.class, i).setup().get();
    }

    @Test
    public void siteTabLoadsItsPageUnderTheTabHeader() throws Exception {
        MenuActivity_ menu = grid();
        menu.findViewById(2).performClick();
        SiteWebActivity_ site = (SiteWebActivity_) Device.next(menu);
        // The site tab loads its page URL into the WebView and does not use loadData.
        assertEquals("http://localhost:18080/site/index.html", shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Website", ((TextView) site.findViewById(R.id.titre_header)).getText().toString());
        // The header takes the colour set in the configuration as its background.
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) site.findViewById(R.id.header_bg).getBackground()).getColor());
        assertEquals(View.VISIBLE, site.findViewById(R.id.btn_retour).getVisibility());
        // Clicking the back button finishes the screen; isFinishing is true at once, with no wait
        // on the looper.
        site.findViewById(R.id.btn_retour).performClick();
        assertTrue(site.isFinishing());
    }

    @Test
    public void htmlTabShowsItsHtml() throws Exception {
        HTMLActivity_ html = htmlTab("1");
        // Tab 3's HTML is passed through loadDataWithBaseURL, and its data is exactly the string
        // from the sample configuration.
        assertEquals("<h1>Demo FM</h1><p>The radio of the demo town.</p>",
                shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void gridOpensEachTypesScreenAndTheThemesPlayerForOthers() throws Exception {
        MenuActivity_ menu = grid();
        // A button shows its "_on" image while pressed, its own again when released, and opens its tab.
        View news = menu.findViewById(1);
        // The touch comes down at (5, 5) at time 0 and goes up at the same point at time 10, so it
        // counts as a tap inside the view.
        news.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // assertSame checks for the same Drawable object held in AppConfig's image map, not for an
        // equal image.
        assertSame(AppConfig.getInstance(app).images.get("news_on"), news.getBackground());
        news.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // View posts its click after ACTION_UP, so the looper must run before the tab's activity
        // is started.
        Device.idle();
        assertSame(AppConfig.getInstance(app).images.get("news"), news.getBackground());
        assertEquals(ActusActivity_.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        Class<?>[] screens = screens(Lecture_.class);
        for (int i = 0; i < screens.length; i++) {
            // Each click queues one intent, and getNextStartedActivity removes it, so each pass of
            // the loop reads only its own tab's intent.
            menu.findViewById(i).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals("tab " + i, screens[i].getName(), next.getComponent().getClassName());
            assertNotNull(next.getStringExtra("titre"));
            // The grid passes a title but never a "flux" extra, for the player tab as for every
            // other tab.
            assertFalse(next.hasExtra("flux"));
        }
    }

    @Test
    public void drawerListsEveryTabAndOpensItWithItsIndex() throws Exception {
        // Theme 2 gives the HTML screen the left drawer that holds the tab list.
        HTMLActivity_ html = htmlTab("2");
        ListAdapter rows = ((ListView) html.findViewById(R.id.menu_liste)).getAdapter();
        // The drawer has one row for each of the 8 sample tabs.
        assertEquals(8, rows.getCount());
        // Row 3 is the tab that is open, because htmlTab passes index 3. Its cell is marked with a
        // black background at alpha 30 of 255.
        View current = rows.getView(3, null, null);
        assertEquals("About", ((TextView) current.findViewById(R.id.titre)).getText().toString());
        assertEquals(Color.argb(30, 0, 0, 0), ((ColorDrawable) current.findViewById(R.id.content_menu_cell).getBackground()).getColor());
        assertNotNull(((android.widget.ImageView) current.findViewById(R.id.photo)).getDrawable());

        // The header's menu button toggles the drawer; a row opens its tab and closes it.
        DrawerLayout drawer = html.findViewById(R.id.drawer_layout);
        View left = html.findViewById(R.id.left_view);
        // Under the drawer themes the back button is hidden, and the menu button takes its place.
        assertEquals(View.INVISIBLE, html.findViewById(R.id.btn_retour).getVisibility());
        html.findViewById(R.id.btn_slidingmenu).performClick();
        frames(html);
        assertTrue(drawer.isDrawerOpen(left));
        // Row 6 is the live feed tab.
        Activity live = fromDrawer(html, 6);
        frames(html);
        // isDrawerVisible is false only when no part of the drawer is on screen, so this check is
        // stricter than !isDrawerOpen.
        assertFalse(drawer.isDrawerVisible(left));
        assertEquals(LivefeedActivity_.class, live.getClass());
        // The drawer passes the row position as "idonglet", together with the tab's title.
        assertEquals(6, live.getIntent().getIntExtra("idonglet", -1));
        assertEquals("Live", live.getIntent().getStringExtra("titre"));
        // The live feed's 20 s polling would outlive the test and reach the next tests' server log.
        ((TimerTask) ReflectionHelpers.getField(live, "refreshLivefeedTask")).cancel();
    }

    @Test
    public void drawerOpensEachTypesScreenAndTheThemesPlayerForOthers() throws Exception {
        // Both drawer themes are checked, and only the player class differs between them.
        for (String theme : new String[]{"2", "3"}) {
            HTMLActivity_ html = htmlTab(theme);
            ListView liste = html.findViewById(R.id.menu_liste);
            Class<?>[] screens = screens(theme.equals("2") ? LectureTheme2_.class : LectureTheme3_.class);
            for (int i = 0; i < screens.length; i++) {
                liste.getAdapter().getView(i, null, liste).performClick();
                Intent next = shadowOf(html).getNextStartedActivity();
                assertEquals("theme " + theme + " tab " + i, screens[i].getName(), next.getComponent().getClassName());
                // Each row passes its own position as "idonglet", so tab 0 passes 0.
                assertEquals(i, next.getIntExtra("idonglet", -1));
            }
        }
    }

    @Test
    public void rightStreamDrawerOnlyWithTwoStreamsOrMore() throws Exception {
        // Row 0 opens the theme 2 player, and with the sample's streams that player has a
        // right-hand stream drawer.
        Activity player = fromDrawer(htmlTab("2"), 0);
        assertNotNull(player.findViewById(R.id.right_view));

        JSONObject conf = new JSONObject(new String(Files.readAllBytes(server.configuration.toPath()), StandardCharsets.UTF_8));
        // This removes the second stream of the first tab. The rest of the configuration is
        // unchanged, and the result is written back to the file the server sends.
        conf.getJSONArray("onglets").getJSONObject(0).getJSONArray("flux").remove(1);
        Files.write(server.configuration.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        // The configuration is stored again, so the next screen is built from the shortened stream
        // list.
        storeConfiguration();
        // The player is opened again from the player's own left drawer. The cast is needed because
        // fromDrawer takes a BaseActivity.
        player = fromDrawer((BaseActivity) player, 0);
        assertNull(player.findViewById(R.id.right_view));
        // Only the right drawer goes away; the tab menu on the left is still there.
        assertNotNull(player.findViewById(R.id.left_view));
    }
}
