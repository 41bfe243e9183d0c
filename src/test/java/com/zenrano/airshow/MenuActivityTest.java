/*
 * Checks the menu grid built from the stored configuration. The container holds three children.
 * The button whose id is tab position 1, the RSS tab, has a background and opens the news list
 * with that tab's feed URL.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest extends AppTestBase {

    @Test
    public void gridHasOneButtonPerTabAndOpensTheTab() throws Exception {
        storeConfiguration();
        MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
        LinearLayout container = menu.findViewById(R.id.menu_container);
        assertEquals(3, container.getChildCount());

        // Grid buttons carry their tab's position as id.
        Button rss = menu.findViewById(1);
        assertNotNull(rss.getBackground());
        rss.performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActusActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("http://localhost:18080/feeds/news.xml", next.getStringExtra("urlFlux"));
    }
}
