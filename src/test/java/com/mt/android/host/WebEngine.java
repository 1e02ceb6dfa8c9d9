/*
 * Stand-in for the phone's web engine, which Robolectric's WebView leaves out (registered for all
 * tests in robolectric.properties). Not part of the app.
 */
package com.mt.android.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * A page the app loads goes into the WebView's history and its load is reported to the app's
 * clients (started, progress 100, finished) on the main thread, as the engine does once the page
 * came; back and forward load the page they move to. "javascript:" URLs run in the page: they
 * are no pages.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
	/**
	 * The real WebView, passed to the client callbacks as the view whose page loaded.
	 */
	@RealObject
	private WebView web;

	@Implementation
	protected void loadUrl(String url) {
		// The superclass records the URL first, so getUrl and the invocation counters still see
		// every call.
		super.loadUrl(url);
		if (!url.startsWith("javascript:")) {
			// Only real pages become history entries, so goBack and goForward have something to
			// move through.
			pushEntryToHistory(url);
			loaded(url);
		}
	}

	@Implementation
	protected void goBack() {
		super.goBack();
		// getUrl is read after the move, so it names the page moved to.
		loaded(getUrl());
	}

	@Implementation
	protected void goForward() {
		super.goForward();
		loaded(getUrl());
	}

	private void loaded(final String url) {
		// Posting to the main looper delays the callbacks until the test runs that looper, as
		// happens after a real load.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Each client is checked separately because an activity may set one without the
				// other.
				if (getWebViewClient() != null) {
					getWebViewClient().onPageStarted(web, url, null);
				}
				if (getWebChromeClient() != null) {
					getWebChromeClient().onProgressChanged(web, 100);
				}
				if (getWebViewClient() != null) {
					getWebViewClient().onPageFinished(web, url);
				}
			}
		});
	}
}
