/*
 * Builds the playable stream list as MediaMetadataCompat entries, one per element of the "flux"
 * array in the first tab ("onglets") of the app's configuration. The list comes from AppConfig's
 * already-loaded properties when they exist; otherwise the configuration JSON is downloaded from
 * the app's API address. Each entry's stream path is made absolute against the API base path, and
 * its logo name becomes a PNG address under the upload folder.
 */
package com.zenrano.airshow.autov2.model;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import com.zenrano.airshow.AppConfig;
import com.zenrano.airshow.R;
import com.zenrano.airshow.autov2.utils.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteJSONSource implements MusicProviderSource {

    private static final String TAG = LogHelper.makeLogTag(RemoteJSONSource.class);
    /**
     * Keys read from each element of the tab's flux array.
     */
    private static final String JSON_SOURCE = "urlFlux";
    private static final String JSON_IMAGE = "logoappfield";
    private static final String JSON_TITLE = "nomFlux";
    private static final String JSON_MUSIC = "flux";
    private static final String JSON_FLUX_ID = "id";

    /**
     * Logo names are joined onto this folder with ".png" appended.
     */
    private static final String BASE_UPLOAD_FOLDER = "https://www.radioking.com/upload/applications/";

    private Context ctx;
    
    public RemoteJSONSource(Context c) { ctx = c; }

    /**
     * Builds a new list on every call, so each call without loaded config hits the network again.
     */
    @Override
    public Iterator<MediaMetadataCompat> iterator() {
    	
    	AppConfig appConfig=AppConfig.getInstance(ctx);
    	
    	String feedUrl=ctx.getString(R.string.API_URL)+"/app/"+ctx.getString(R.string.APP_ID)+"/android?key="+ctx.getString(R.string.APIKEY_MOBILE); 
        try {
            String urlS = feedUrl.substring(0, feedUrl.lastIndexOf('/') + 1);
            JSONObject jsonObj = null;
            JSONArray fluxL = null;
 
            // Loaded config takes priority, so the network fetch only happens when AppConfig has
            // no properties.
            if (appConfig!=null && appConfig.properties!=null)
            {
            	// Only the first tab is used; an empty "onglets" list makes get(0) throw.
            	List<Map<String,Object>> ongl = (List<Map<String,Object>>) appConfig.properties.get("onglets");
            	JSONObject firstOnglet = new JSONObject(ongl.get(0));
                fluxL = firstOnglet.getJSONArray(JSON_MUSIC);
            }
            else
            {
	            jsonObj = fetchJSONFromUrl(feedUrl);
	            fluxL = ((JSONObject) jsonObj.getJSONArray("onglets").get(0))
	                    .getJSONArray(JSON_MUSIC);
            }
            ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
            if (fluxL != null) {
                for (int j = 0; j < fluxL.length(); j++) {
                    tracks.add(buildFromJSON(fluxL.getJSONObject(j), urlS));
                }
            }
            return tracks.iterator();
        } catch (JSONException e) {
            LogHelper.e(TAG, e, "Could not retrieve music list");
            throw new RuntimeException("Could not retrieve music list", e);
        }
    }

    /**
     * Title, stream URL and id are required and throw JSONException when absent; the logo is
     * optional and optString yields "" for it.
     */
    private MediaMetadataCompat buildFromJSON(JSONObject json, String basePath) throws JSONException {
        String title = json.getString(JSON_TITLE);
        String source = json.getString(JSON_SOURCE);
        String iconUrl = json.optString(JSON_IMAGE);
        String idFlux = json.getString(JSON_FLUX_ID);
        // A logo value "abc" becomes BASE_UPLOAD_FOLDER + "abc.png"; a radio without a logo keeps
        // an empty URI, which the players show as the stream's name.
        if (!iconUrl.isEmpty()) {
            iconUrl = BASE_UPLOAD_FOLDER+iconUrl+".png";
        }
        // Any value starting with "http" (including https) is kept; a relative one such as
        // "live.mp3" becomes basePath + "live.mp3".
        if (!source.startsWith("http")) {
            source = basePath + source;
        }
        
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, idFlux)
                .putString(CUSTOM_METADATA_TRACK_SOURCE, source)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .build();
        
        return metadata;
    }

    /**
     * Reads the whole response as UTF-8 and parses it; JSONException propagates, while network or
     * I/O failures are logged and return null.
     */
    private JSONObject fetchJSONFromUrl(String urlString) throws JSONException {
        BufferedReader reader = null;
        try {
            URLConnection urlConnection = new URL(urlString).openConnection();
            reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            LogHelper.e(TAG, "Failed to parse the json for media list", e);
            return null;
        } finally {
            if (reader != null) {
                // A failure while closing is ignored so it cannot replace the result or the
                // exception already in flight.
                try {
                    reader.close();
                } catch (IOException e) { 
                }
            }

        }
    }
	
}
