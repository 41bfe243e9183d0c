/*
 * Robolectric tests for dedications and recorded voice shoutouts. Each test stores the
 * configuration and opens grid entry 4 (text dedication) or 5 (shoutout) from the menu. It then
 * drives the screen and checks the custom toast's text and what the server recorded under key
 * 1234. A null list there means no request reached the server.
 */
package com.zenrano.airshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Dedications (type dedicaces) and voice shoutouts (type dedicacesaudio) sent to the radio site. */
@RunWith(RobolectricTestRunner.class)
public class DedicacesTest extends AppTestBase {

    /** The tab's screen, opened from the theme 1 grid as a listener opens it. */
    private Activity tab(int index) throws Exception {
        storeConfiguration();
        MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
        menu.findViewById(index).performClick();
        // Device.next returns the activity that the grid click started.
        return Device.next(menu);
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // The app's toasts use a custom view, so its titreToast text is compared; the result is
        // null when no toast has been shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.titreToast)).getText().toString();
    }

    /** Opens the form from the header's envelope, writes the dedication and taps send. */
    private static Dialog send(Activity screen, String nom, String message) {
        screen.findViewById(R.id.btn_compose).performClick();
        // The form is the latest dialog shown after the tap on the envelope.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.nomDedi)).setText(nom);
        ((EditText) form.findViewById(R.id.messageDedi)).setText(message);
        form.findViewById(R.id.envoyerDedi).performClick();
        return form;
    }

    private List<Map<String, String>> received() {
        // Null until a request reaches that key, which is how the tests check that nothing was
        // sent.
        return server.received.get("1234");
    }

    @Test
    public void dedicationReachesTheRadio() throws Exception {
        Activity screen = tab(4);
        assertEquals("Dedications", ((TextView) screen.findViewById(R.id.titre_header)).getText().toString());
        Dialog form = send(screen, "Alice", "Happy birthday Bob!");
        // Sending runs in the background, so the success toast is polled for up to 5 s.
        assertTrue(Device.waitFor(() -> "Dedication sent".equals(toast()), 5000));
        assertEquals("Alice", received().get(0).get("nom"));
        assertEquals("Happy birthday Bob!", received().get(0).get("message"));
        // A sent dedication closes the form.
        assertFalse(form.isShowing());
    }

    @Test
    public void emptyDedicationIsRefusedAndTheSitesRefusalTold() throws Exception {
        Activity screen = tab(4);
        Dialog form = send(screen, "Alice", "   ");
        // A message of only spaces is refused at once with a toast, before any request.
        assertEquals("Empty message", toast());
        // The short pause lets any request that did go out arrive before the test asserts that
        // none did.
        Thread.sleep(300);
        assertNull(received());
        assertTrue(form.isShowing());

        // A key the site no longer knows: the site answers 403 and the listener is told it failed.
        File data = Files.createTempDirectory("data").toFile();
        new File(data, "site").mkdir();
        // With server.data pointing to this directory, the server reads this empty key list
        // instead of the sample data.
        Files.write(new File(data, "site/apikeys.json").toPath(), "{}".getBytes());
        server.data = data;
        try {
            form.findViewById(R.id.cancelDedi).performClick();
            assertFalse(form.isShowing());
            form = send(screen, "Alice", "Hello");
            assertTrue(Device.waitFor(() -> "Sending failed".equals(toast()), 5000));
            // On failure the form stays open with send enabled again, so the listener can retry.
            assertTrue(form.isShowing());
            assertTrue(form.findViewById(R.id.envoyerDedi).isEnabled());
            assertNull(received());
        } finally {
            // Put back even when an assertion above fails.
            server.data = new File("stubs/data");
        }
    }

    @Test
    public void recordedShoutoutIsUploaded() throws Exception {
        Activity screen = tab(5);
        screen.findViewById(R.id.btn_record).performClick();
        assertEquals(app.getString(R.string.shoutout_recording), ((TextView) screen.findViewById(R.id.statut)).getText().toString());
        // The device's part: the microphone's sound, written by the recorder to the file the screen gave it.
        byte[] sound = new byte[4096];
        // Seeded random bytes give a fixed payload to compare after the upload.
        new java.util.Random(7).nextBytes(sound);
        // The file is written between the two taps, where the recorder would write it; its name
        // must match the file the screen uploads.
        Files.write(new File(screen.getCacheDir(), "shoutout.m4a").toPath(), sound);
        screen.findViewById(R.id.btn_record).performClick();
        // The second tap stops the recording, and the status switches to recorded.
        assertEquals(app.getString(R.string.shoutout_recorded), ((TextView) screen.findViewById(R.id.statut)).getText().toString());

        screen.findViewById(R.id.btn_send).performClick();
        assertTrue(Device.waitFor(() -> "Message sent".equals(toast()), 5000));
        Map<String, String> got = received().get(0);
        // The server records the uploaded file's name and the path where it saved the bytes, which
        // must equal the bytes written above.
        assertEquals("shoutout.m4a", got.get("fichier"));
        assertArrayEquals(sound, Files.readAllBytes(new File(got.get("chemin")).toPath()));
    }

    @Test
    public void shoutoutNeedsARecordingAndTheMicrophone() throws Exception {
        Activity screen = tab(5);
        // Without a recording, send is refused with a toast and no request.
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("No recording", toast());
        Thread.sleep(300);
        assertNull(received());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.btn_record).performClick();
        // With the permission denied, the record tap asks for RECORD_AUDIO instead of recording.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 2; the screen then shows an error
        // toast and keeps the button on its record label.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Error", toast());
        assertEquals(app.getString(R.string.shoutout_record), ((TextView) screen.findViewById(R.id.btn_record)).getText().toString());
    }
}
