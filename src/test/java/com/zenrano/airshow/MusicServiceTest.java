/*
 * Checks that MusicService's media browser root lists each stream of the first tab as a playable
 * item. The test rewrites a copy of the sample configuration with three streams, points
 * server.configuration at that temp file and stores it. It then connects a MediaBrowserCompat,
 * subscribes to the root once connected, and collects the children the subscription delivers.
 * After waiting up to 5 s for a non-empty list, it checks the item count, the ids and titles in
 * configuration order, and that each item is playable.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;

import com.zenrano.airshow.autov2.MusicService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest extends AppTestBase {

    @Test
    public void browsingListsEveryRadioOfTheConfigurationAsPlayable() throws Exception {
        // Three radios, one without a logo.
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/configuration.json").toPath()), StandardCharsets.UTF_8));
        // The first tab's "flux" array is replaced. Stream "8" has no "logoappfield", so it checks
        // that an item is still listed without a logo.
        conf.getJSONArray("onglets").getJSONObject(0).put("flux", new JSONArray("[{\"id\": \"7\", \"nomFlux\": \"Seven\", \"urlFlux\": \"http://localhost:18080/radioking.com/seven\", \"logoappfield\": \"logo_radio\"},"
                + " {\"id\": \"8\", \"nomFlux\": \"Eight\", \"urlFlux\": \"http://localhost:18080/radioking.com/eight\"},"
                + " {\"id\": \"9\", \"nomFlux\": \"Nine\", \"urlFlux\": \"http://localhost:18080/radioking.com/nine\", \"logoappfield\": \"logo_night\"}]"));
        // The changed JSON goes to a temp file, and the server is pointed at it, so
        // stubs/data/configuration.json stays untouched.
        server.configuration = File.createTempFile("configuration", ".json");
        Files.write(server.configuration.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        storeConfiguration();
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // A one-element array lets the anonymous callback reach the browser. A local variable it
        // captures must be effectively final, and the browser is only assigned after the callback
        // is built.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                // getRoot is only valid once connected, so subscribing happens inside onConnected
                // and not right after connect().
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                        items.addAll(children);
                    }
                });
            }
        }, null);
        browser[0].connect();
        // waitFor returns false when 5000 ms pass without a delivery, so the assertion fails and
        // the test does not hang.
        assertTrue(Device.waitFor(() -> !items.isEmpty(), 5000));
        // Only the first delivery is expected to carry all three radios, in the order of the
        // configuration array.
        assertEquals(3, items.size());
        String[] ids = {"7", "8", "9"}, titles = {"Seven", "Eight", "Nine"};
        for (int i = 0; i < 3; i++) {
            assertTrue(items.get(i).isPlayable());
            assertEquals(ids[i], items.get(i).getMediaId());
            assertEquals(titles[i], items.get(i).getDescription().getTitle().toString());
        }
    }
}
