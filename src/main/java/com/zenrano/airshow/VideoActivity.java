/*
 * Shows a web page, normally a video, whose address arrives as the idyoutube extra, in a WebView
 * with JavaScript and DOM storage turned on. AndroidAnnotations generates the subclass that binds
 * the views and the extra and then calls init. init opens a cancelable loading dialog, which
 * HelloWebViewClient closes when the page finishes or fails. Fullscreen video works by moving the
 * view handed to the chrome client into mCustomViewContainer while mContentView is hidden, and
 * back again. Back and the close button both finish the screen.
 */
package com.zenrano.airshow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_video)
public class VideoActivity extends Activity{
    protected ProgressDialog dialog;
    @ViewById
    protected WebView mWebView;
    @Extra
    protected String idyoutube;
    @ViewById
    protected LinearLayout mContentView;
    @ViewById
    protected FrameLayout mCustomViewContainer;
    private WebChromeClient mWebChromeClient;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;

    /**
     * Layout for the fullscreen view: wrapped to its content and centred in the container.
     */
    FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    @AfterViews
    protected void init(){
        // The dialog stays up until the page finishes loading, reports an error, or the user
        // cancels it.
        dialog = ProgressDialog.show(this, "", "Chargement de la vid\u00e9o...", true);
        dialog.setCancelable(true);
        dialog.show();

        // Add webchrome client for Fullscreen
        mWebChromeClient = new WebChromeClient(){
            /**
             * The following two methods handle launching and killing fullscreen
             **/
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view at a time: a second request is refused at once by
                // reporting it hidden to its own callback.
                if ( mCustomView != null )
                {
                    callback.onCustomViewHidden();
                    return;
                }

                mCustomViewContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER);

                mCustomView = view;
                mCustomViewCallback = callback;
                // The page is hidden and the container brought to the front so the video covers
                // the screen.
                mContentView.setVisibility(View.GONE);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                mCustomViewContainer.bringToFront();
            }

            @Override
            public void onHideCustomView() {
                if ( mCustomView == null ) return;
                // Pause the WebView.
                try
                {
                    // The WebView is paused through reflection before leaving fullscreen; any
                    // failure is ignored.
                    Class.forName("android.webkit.WebView")
                            .getMethod("onPause", (Class[]) null)
                            .invoke(mWebView, (Object[]) null);

                }
                catch( Exception e )
                {
                    // NOOP
                }

                // Hide the custom view.
                try
                {
                    mCustomView.setVisibility(View.GONE);
                    // Remove the custom view from its container.
                    mCustomViewContainer.removeView(mCustomView);
                    mCustomView = null;
                    mCustomViewContainer.setVisibility(View.GONE);
                    // Reporting the view hidden lets the WebView leave its fullscreen state; the
                    // catch below swallows any error during the swap back.
                    mCustomViewCallback.onCustomViewHidden();

                    // Show the content view.
                    mContentView.setVisibility(View.VISIBLE);
                }
                catch( Exception e )
                {
                    // NOOP
                }
            }
        };

        // Activation des plugins et du javaScript dans le WebView
        WebSettings settings= mWebView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        // A wide viewport with overview mode makes the page start fitted to the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //Enable zoom controls
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new HelloWebViewClient());
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.loadUrl(idyoutube);
    }

    /**
     * Pauses the WebView whenever the screen stops, again through reflection with failures
     * ignored.
     */
    protected void onStop() {
        super.onStop();
        try
        {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);

        }
        catch( Exception e )
        {
            // NOOP
        }

        // Leaving the screen in fullscreen releases the custom view so the WebView does not keep
        // it, and shows the page again for the return.
        if ( mCustomView != null )
        {
            if ( mCustomViewCallback != null )
            {
                mCustomViewCallback.onCustomViewHidden();
            }

            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            // The chrome client is already attached by init; setting it again changes nothing.
            webview.setWebChromeClient(mWebChromeClient);
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView instead of handing it to another app.
            webview.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is cancelled on both success and error, so it goes away whichever way the
            // page ends.
            dialog.cancel();
        }

        @Override
        public void onReceivedError(WebView webView,
                                    int errorCode, String description, String failingUrl) {
            dialog.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once, even in fullscreen; onStop then releases any fullscreen
        // view.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The close button, bound by name, finishes the activity just as Back does.
     */
    @Click
    protected void bouton_close(){
        finish();
    }

}
