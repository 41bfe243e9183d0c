package com.zenrano.airshow;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the page of a live feed item (extra "link") in a WebView, under the tab's coloured header.
 */
@EActivity(R.layout.activity_contenu)
public class ContenuActivity extends BaseOtherActivity {

	@Extra
	protected String link;
	@Extra
	protected String headerColor, headerTextColor, titre;

	@ViewById
	protected WebView contenu;

	@Override
	protected void init() {
		// Unlike the tab screens, this one passes true as the last header argument and sets no
		// currentItem, since it is opened from a feed item, not from a tab.
		super.initHeader(headerColor, headerTextColor, titre, true);

		// Links and redirects stay inside the WebView.
		contenu.getSettings().setJavaScriptEnabled(true);
		contenu.setWebViewClient(new WebViewClient());
		contenu.loadUrl(link);
	}
}
