/*
 * Shows one web page in a themed WebView screen, set up entirely from the launching intent. The
 * data URI is the page, and the extras keyed by the constants below give the title, analytics
 * screen name, deep-link source, colours and font name. onCreate themes the status bar, toolbar
 * and background first and returns early when there is no URI. Otherwise it configures the WebView
 * and routes link taps through the shared helper client. onResume reports the screen to analytics,
 * and onDestroy detaches and destroys the WebView.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityWebContentBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.ThemeUtils;

public class WebContentActivity extends BaseActivity {
	/**
	 * Intent extra keys, each read once in onCreate; the THEME_ colour extras are colour ints and
	 * the font extra is a font name looked up in the app theme.
	 */
	public static final String TITLE = "TITLE";
	public static final String SCREENNAME = "SCREENNAME";
	public static final String SOURCE = "SOURCE";
	public static final String THEME_TOOLBARTINT = "THEME_TOOLBARTINT";
	public static final String THEME_TOOLBARBACKGROUND = "THEME_TOOLBARBACKGROUND";
	public static final String THEME_BACKGROUND = "THEME_BACKGROUND";
	public static final String THEME_TOOLBARFONT = "THEME_TOOLBARFONT";

	private ActivityWebContentBinding binding = null;

	private String analyticsScreenName;
	private String source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		binding = DataBindingUtil.setContentView(this, R.layout.activity_web_content);

		setSupportActionBar(binding.toolbar);

		Uri url = getIntent().getData();
		String title = getIntent().getStringExtra(TITLE);
		analyticsScreenName = getIntent().getStringExtra(SCREENNAME);
		source = getIntent().getStringExtra(SOURCE);

		// Each colour falls back to the same default when its extra is absent; the toolbar colour
		// also drives the status bar below.
		int titleColour = getIntent().getIntExtra(THEME_TOOLBARTINT, 0x010101);
		int toolbarColour = getIntent().getIntExtra(THEME_TOOLBARBACKGROUND, 0x010101);
		int backgroundColour = getIntent().getIntExtra(THEME_BACKGROUND, 0x010101);
		Typeface font = App.getTheme().fontByName(getIntent().getStringExtra(THEME_TOOLBARFONT));

		ThemeUtils.themeStatusBar(getWindow(), toolbarColour);
		binding.webviewParent.setBackgroundColor(backgroundColour);

		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			// An empty or missing title leaves the bar blank instead of styling an empty string,
			// so the looked-up font is used only when a title exists.
			actionBar.setTitle(TextUtils.isEmpty(title) ? "" : BoltTheme.styledStringWithFont(title, font));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		binding.toolbar.setBackgroundColor(toolbarColour);
		binding.toolbar.setTitleTextColor(titleColour);
		// The up arrow is tinted with the title colour so that the arrow and the title text match.
		binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), titleColour));

		// With no URI the screen stays as a themed empty page and the WebView is never configured
		// or loaded, though onDestroy still destroys it.
		if (null == url) {
			return;
		}

		String stringUrl = url.toString();

		// The bridge is added only when WebViewHelper.isBridgeSafeUrl accepts the initial URL;
		// later navigations are not checked again here.
		boolean addBridge = WebViewHelper.isBridgeSafeUrl(stringUrl);
		WebViewHelper.configureWebView(this, binding.webview, analyticsScreenName, addBridge);

		binding.webview.setWebViewClient(new WebViewHelperClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Each link tap goes through the shared override logic with a new DeepLinkSource
				// carrying the source extra read in onCreate.
				return standardShouldOverrideUrlLoading(WebContentActivity.this, view, request, new App.DeepLinkSource(source));
			}

		});

		// Config query parameters are added to the URL before it is loaded.
		binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(stringUrl));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The WebView is taken out of the view hierarchy before destroy, as WebView.destroy
		// expects a detached view.
		ViewParent parent = binding.webview.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(binding.webview);
		}

		binding.webview.destroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including returns from other screens, and is skipped when no
		// screen name was passed.
		if (!TextUtils.isEmpty(analyticsScreenName)) {
			App.getAnalytics().setScreen(this, analyticsScreenName, null, null);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar up arrow acts like the back button instead of navigating to a parent
		// activity.
		onBackPressed();
		return true;
	}

}
