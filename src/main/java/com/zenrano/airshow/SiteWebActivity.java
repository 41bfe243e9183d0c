package com.zenrano.airshow;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Tab of type "site": shows the tab's web page (configuration key "url") in a WebView, under the
 * tab's coloured header.
 */
@EActivity(R.layout.activity_site_web)
public class SiteWebActivity extends BaseOtherActivity {

	@Extra
	protected int idonglet;
	@Extra
	protected String headerColor, headerTextColor, titre;
	@Extra
	protected String url;

	@ViewById
	protected WebView webview;

	@Override
	protected void init() {
		super.initHeader(headerColor, headerTextColor, titre, false);
		// Records which tab this screen belongs to, from the idonglet extra.
		currentItem = idonglet;

		// Links and redirects stay inside the WebView.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		// A null or empty url loads nothing, and the WebView stays blank.
		if (url != null && url.length() > 0) {
			// An address typed without its scheme ("www.radio.fr") is opened over http.
			webview.loadUrl(url.contains("://") ? url : "http://" + url);
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first, then leaves the screen.
		if (webview != null && webview.canGoBack()) {
			// Goes back one page inside this WebView; the activity stays open.
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
