package com.zenrano.airshow;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import standin.RadioServer;

/** Each test starts from a fresh install, with the stand-in server and the host's part ready. */
public abstract class AppTestBase {
    protected Application app;
    protected RadioServer server;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppConfig keeps its configuration in a static field; clearing it keeps one test's stored
        // configuration out of the next.
        ReflectionHelpers.setStaticField(AppConfig.class, "config", null);
        server = Device.server("configuration.json");
        Device.prepare(app);
    }

    @After
    public void releaseDevice() throws Exception {
        Device.release();
    }

    /** The sample configuration with some top-level or first-tab keys changed, served and stored. */
    protected File configuration(String... keyValues) throws Exception {
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/configuration.json").toPath()), StandardCharsets.UTF_8));
        // Keys and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = keyValues[i];
            if (key.startsWith("tab.")) {
                // "tab.urlFlux" sets "urlFlux" on the first entry of "onglets"; values are always
                // put as strings.
                conf.getJSONArray("onglets").getJSONObject(0).put(key.substring(4), keyValues[i + 1]);
            } else {
                conf.put(key, keyValues[i + 1]);
            }
        }
        // From here on the server serves this file.
        File f = File.createTempFile("configuration", ".json");
        Files.write(f.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        server.configuration = f;
        return f;
    }

    /** Stores the served configuration as SplashScreenActivity does after a download. */
    protected void storeConfiguration() throws Exception {
        String json = new String(Files.readAllBytes(server.configuration.toPath()), StandardCharsets.UTF_8);
        // storePlist returns false when the configuration is not stored; failing here makes that
        // the test's error rather than a later one.
        if (!AppConfig.getInstance(app).storePlist(json)) {
            throw new AssertionError("configuration not stored");
        }
    }

    /** The stored configuration's first tab opened as SplashScreenActivity.launchActivity opens it: its keys as String extras. */
    protected Intent playerIntent(Class<?> player) throws Exception {
        storeConfiguration();
        Intent intent = new Intent(app, player);
        for (Map.Entry<String, String> m : AppConfig.getInstance(app).getFirstOnglet().getConfig().entrySet()) {
            // The string "null" becomes a null extra.
            intent.putExtra(m.getKey(), "null".equals(m.getValue()) ? null : m.getValue());
        }
        return intent;
    }
}
