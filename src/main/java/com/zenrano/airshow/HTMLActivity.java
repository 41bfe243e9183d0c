package com.zenrano.airshow;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Tab of type "html": shows the tab's HTML (configuration key "html") in a WebView, under the
 * tab's coloured header.
 */
@EActivity(R.layout.activity_html)
public class HTMLActivity extends BaseOtherActivity {

	@Extra
	protected int idonglet;
	@Extra
	protected String headerColor, headerTextColor, titre;
	@Extra
	protected String html;

	@ViewById
	protected WebView webview;

	@Override
	protected void init() {
		super.initHeader(headerColor, headerTextColor, titre, false);
		// Records which tab this screen belongs to, from the idonglet extra.
		currentItem = idonglet;

		// JavaScript is enabled so scripts in the tab's HTML run.
		webview.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, a tapped link would be handed to a browser app.
		webview.setWebViewClient(new WebViewClient());
		// No base URL: relative links in the HTML do not resolve, absolute ones do.
		webview.loadDataWithBaseURL(null, html != null ? html : "", "text/html", "UTF-8", null);
	}
}
