package com.zenrano.airshow;

import android.content.Context;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls to the application server. getPlist and getStatus block the calling thread (the splash
 * calls them on the main thread): the request itself runs on a worker thread that is waited for.
 */
public class Webservices {

	/**
	 * Created once by the synchronized getter and shared by every call.
	 */
	private static OkHttpClient client;

	/**
	 * The configuration JSON text, or null when it can't be fetched.
	 */
	public static String getPlist(String idapplications, Context context) {
		return get(context.getString(R.string.API_URL) + "/app/" + idapplications + "/android?key=" + context.getString(R.string.APIKEY_MOBILE));
	}

	/**
	 * "status" ("desactivee" when the app is disabled) and "dateDerniereMaj"
	 * (yyyy-MM-dd'T'HH:mm:ss+00:00), or null when the server can't be reached.
	 */
	public static Map<String, String> getStatus(String idapplications, Context context) {
		String data = get(context.getString(R.string.API_URL) + "/app/" + idapplications + "/status?key=" + context.getString(R.string.APIKEY_MOBILE));
		if (data == null) return null;
		try {
			JSONObject json = new JSONObject(data);
			Map<String, String> infos = new HashMap<String, String>();
			// getString throws when "status" is missing, and the whole answer then becomes null. A
			// missing dateDerniereMaj is only stored as null.
			infos.put("status", json.getString("status"));
			infos.put("dateDerniereMaj", json.optString("dateDerniereMaj", null));
			return infos;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * GET on a worker thread, waited for: the body of a successful answer, else null.
	 */
	private static String get(final String url) {
		// A one-slot array lets the worker thread hand back the body. join makes the worker's
		// write visible to this thread.
		final String[] result = new String[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Response response = getUnsafeOkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
					if (response.isSuccessful()) result[0] = response.body().string();
					response.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		try {
			// Blocks the caller until the request ends. An interrupt returns null at once while
			// the worker carries on.
			t.join();
		} catch (InterruptedException e) {
			return null;
		}
		return result[0];
	}

	/**
	 * A client that accepts any certificate and any host name.
	 */
	public static synchronized OkHttpClient getUnsafeOkHttpClient() {
		if (client == null) {
			try {
				final X509TrustManager trustAll = new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {}
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				};
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
				client = new OkHttpClient.Builder()
						.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
						.hostnameVerifier(new HostnameVerifier() {
							public boolean verify(String hostname, SSLSession session) { return true; }
						})
						.build();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return client;
	}
}
