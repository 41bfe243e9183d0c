/*
 * Registers the device for push messages with the radio's server. It reads the current push token
 * from Firebase messaging and, when there is one, posts it as a form with token and
 * platform=android to the app's token endpoint on a new thread. That thread logs the HTTP status,
 * or any exception.
 */
package com.zenrano.airshow.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrano.airshow.R;
import com.zenrano.airshow.Webservices;
import com.zenrano.airshow.autov2.utils.LogHelper;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registers the device's push token with the radio's server.
 */
public class MyInstanceIDListenerService {

    private static final String TAG = LogHelper.makeLogTag(MyInstanceIDListenerService.class);

    /**
     * Once the push client has a token, posts it (with platform=android) off the main thread.
     */
    public void sendFirebaseTokenWhenReady(Context context) {
        final String token = FirebaseMessaging.getInstance(context).getToken();
        // Without a token nothing is sent and no thread is started.
        if (token == null) return;
        // The URL is built from string resources: the API base, /app/ with the app id, /token, and
        // the mobile API key as the key query parameter.
        final String url = context.getString(R.string.API_URL) + "/app/" + context.getString(R.string.APP_ID)
                + "/token?key=" + context.getString(R.string.APIKEY_MOBILE);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Request request = new Request.Builder().url(url)
                            .post(new FormBody.Builder().add("token", token).add("platform", "android").build())
                            .build();
                    Response response = Webservices.getUnsafeOkHttpClient().newCall(request).execute();
                    LogHelper.d(TAG, "token sent: ", response.code());
                    // Closing the response releases its body and connection.
                    response.close();
                } catch (Exception e) {
                    LogHelper.e(TAG, e, "could not send the token");
                }
            }
        }).start();
    }
}
