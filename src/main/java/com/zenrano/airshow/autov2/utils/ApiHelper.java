/*
 * Queries a remote HTTPS JSON API for a stream's current track, a cover image URL and a store
 * link. Each public method passes a command name and a parameter map to sendRequest, then reads
 * the reply's "code" and "results" fields. Failures at any stage come back as null, never as
 * exceptions. Every request also carries the app id, the platform, the key and an MD5 hash that
 * changes each hour.
 */
package com.zenrano.airshow.autov2.utils;

import com.zenrano.airshow.Song;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {

    private static final String TAG = LogHelper.makeLogTag(ApiHelper.class);

    /**
     * Command names are appended to this directly, so it must already end with whatever separator
     * the server expects.
     */
    private final String ROOT_URL;
    private final String API_KEY = "YOUR_API_KEY";
    private final String APP = "android";
    private String bundleId;
    private String idapplication;
    private static final String PREFS_NAME = "radiokingpreferences";

    /*
     * Défini un hostnameVerifier pour ignorer le problème du host dans le certificat SSL
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    public ApiHelper(String bundleId, String id, String rootUrl) {
        ROOT_URL = rootUrl;
        this.bundleId = bundleId;
        idapplication = id;
    }

    /**
     * Returns null when the request fails, when the code is not "success", or when image, title or
     * artist is missing, because the swallowed JSONException is thrown before song is set. A
     * literal "null" image, or a "null" or empty url, becomes a real null.
     */
    public Song getTitrage(Map<String, String> config){
        Song song = null;
        JSONObject jsonObject = this.sendRequest("getcurrenttitle", config);
        if(jsonObject != null){
            try {
                String code = jsonObject.getString("code");

                if(code.equals("success")){
                    JSONObject res = jsonObject.getJSONObject("results");

                    String pochette = res.getString("image");
                    if ("null".equals(pochette)) pochette = null;

                    String urlItunes = null;
                    if(res.has("url")) {
                        urlItunes = res.getString("url");
                        if(urlItunes.equals("null") || urlItunes.equals("")) urlItunes = null;

                    }
                    song = new Song(res.getString("title"),res.getString("artist"),pochette, urlItunes);
                }
                else song = null;
            } catch (JSONException e){
            }

        }
        return song;
    }

    /**
     * Asks the server for a cover URL matching the artist and title on the given stream, and
     * returns null on any failure. song must be non-null, because its fields are read before the
     * request.
     */
    public String getPochette(Song song, String flux_id){

        Map<String, String> map = new HashMap<String, String>();
        map.put("artist", song.artiste);
        map.put("title", song.titre);
        map.put("flux_id", flux_id);

        JSONObject jsonObject = this.sendRequest("getcover", map);
        String retour = null;
        if(jsonObject != null){
            try {
                String code = jsonObject.getString("code");

                if(code.equals("success")) retour = jsonObject.getString("results");

            } catch (JSONException e){
            }

        }
        return retour;
    }

    public String getItunesLink(Song song, String flux_id){
        Map<String, String> map = new HashMap<String, String>();
        map.put("artist", song.artiste);
        map.put("title", song.titre);
        map.put("flux_id", flux_id);

        String retour = null;
        JSONObject jsonObject = this.sendRequest("getbuylinkitunes", map);
        if(jsonObject != null){
            try {
                String code = jsonObject.getString("code");

                if(code.equals("success")) retour = jsonObject.getString("results");

            } catch (JSONException e){
            }

        }
        return retour;
    }

    private JSONObject sendRequest(String cmd, Map<String , String> parameters){
        InputStream in;
        BufferedReader rd;
        String str = "";
        String page;
        String tmp;

        try {
            URL url;
            tmp = ROOT_URL+cmd+"?"+"appid="+idapplication+"&app="+APP+"&apikey="+API_KEY + "&hash=" + getHashKey();
            if(parameters != null){
                // Only the values are URL-encoded, using the platform default charset; the keys go
                // into the URL verbatim.
                for(Map.Entry p : parameters.entrySet()){
                    tmp += "&"+p.getKey()+"="+ URLEncoder.encode((String)p.getValue());
                }
            }
            url = new URL(tmp);

            // An http root URL makes this cast throw. That exception lands in the outer catch, as
            // do the HTTP error statuses that getInputStream throws for, so the result is null.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            in = con.getInputStream();
            rd = new BufferedReader(new InputStreamReader(in));
            page = "";

            try {
                while((tmp = rd.readLine()) != null){
                    page += tmp;
                }
                str = page;
            } catch (Exception e){}
            in.close();


        } catch (Exception e) {
            return null;
        }
        try{
            // An empty or malformed body makes the constructor throw, so callers see null. This
            // includes the empty str left behind when reading fails.
            return new JSONObject(str);
        } catch (Exception e){ return null; }



    }

    private String getHashKey(){

        // On crée un hash (MD5) pour s'authentifier auprès de l'API
        // On change la valeur toutes les heures
        Date now = new Date();
        // The pattern gives year-month-day-hour, with an unpadded day and k as the 1–24 hour in
        // the device's default time zone. The hash therefore changes once an hour, and the server
        // must compute it the same way.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d-k");
        String strDate = sdf.format(now);
        return md5(bundleId + strDate);
    }

    private String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking maps the signed byte into 0–255, so byte -1 becomes 255 and gives "ff".
                // Byte 10 gives "a", which the loop below pads to "0a", so every byte adds exactly
                // two hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
