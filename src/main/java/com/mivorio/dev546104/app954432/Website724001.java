/*
 * Hosts one WebView inside the app's toolbar activity, configures it in onCreate and picks the
 * first page from an intent extra, the saved state or a string resource. PageViewClient decides
 * for each navigation whether the WebView loads it or an external app gets an intent, and records
 * the target in lastUrl. ChromeViewClient answers storage-quota and geolocation prompts. A
 * geolocation prompt that needs runtime permission is parked in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it for request code 1. A failed main
 * page is swapped for about:blank with a retry dialog, and onKeyDown skips those placeholders when
 * going back.
 */
package com.mivorio.dev546104.app954432;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website724001 extends MivorioActivity {
	/**
	 * Set in onCreate and nulled by onRenderProcessGone, so later uses check it for null.
	 */
	WebView webView;
	MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it once from AdConfig.
     */
    int adConfigIndex = -1;
	/**
	 * True between onResume and onPause; the offline dialog is shown only while it is true.
	 */
	private boolean resumed;
	/**
	 * Last non-placeholder URL whose load started. Retry and refresh reload it, and
	 * showOfflineDialog compares errors against it.
	 */
	private String currentUrl;
	private int lastIndex = -1;
	/**
	 * While false, handleUrl skips its generic intent branch and sends sms/smsto through
	 * openExternalUri.
	 */
	private boolean useCustomIntents = false;
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt is denied and setGeolocationEnabled is never called.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held from the permission request until onRequestPermissionsResult invokes it and clears both
	 * pending fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    /**
     * Always requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
    };

	final class ChromeViewClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimate whatever currentQuota or totalUsedQuota are. For example,
			// an estimated 5 MB gives a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is enabled, the fine and coarse permissions are checked. If either
			// is missing, both are requested.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website724001.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(Website724001.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// We don't have the necessary permissions.  Request them.

					pendingGeoCallback = callback;
					// Stored so the dialog listeners and onRequestPermissionsResult can answer
					// this same prompt later.
					pendingGeoOrigin = origin;

					// The explanation dialog appears only when the system asks for a rationale.
					// Otherwise the system request goes out directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website724001.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website724001.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// OK moves on to the system dialog, whose answer arrives
										// in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Website724001.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel denies the prompt without asking the system, and
										// false for retain means the origin is asked again next
										// time.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with Back or by tapping outside it counts
								// as Cancel.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Website724001.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else {
						// No rationale is needed, so the system dialog is shown at once.
						ActivityCompat.requestPermissions(Website724001.this, locationPermissions, 1);
					}
				}
				else {
					// We already have the necessary permissions.  Invoke the callback.
					callback.invoke(origin, true, false);
				}
			}
			else {
				// Geolocation is disabled.
				callback.invoke(origin, false, false);
			}
		}
	};

	final class PageViewClient extends WebViewClient {
		/**
		 * Last target handed to the WebView or to an external app. handleUrl replays it when
		 * about:blank is requested.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing loading stops onCreateOptionsMenu from showing the indicator again, and
			// collapsing the action view ends the one showRefreshing started.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();

			// about:blank is only the placeholder loaded after a failed page. onKeyDown skips it
			// so Back never returns to it.
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The placeholder is not recorded, so currentUrl keeps naming the failed page for
			// Retry and refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older callback. The failing URL is compared with currentUrl in showOfflineDialog.
			String key = failingUrl;
			showOfflineDialog(view, key);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// The API 24 variant also reports subresources. Their URLs rarely equal currentUrl, so
			// they seldom raise the dialog.
			String key = request.getUrl().toString();
			showOfflineDialog(view, key);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash was handled here. callWebViewMethod,
			// onKeyDown, onOptionsItemSelected and onSaveInstanceState check webView for null
			// after this.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Falls back to the default, so no request is intercepted.
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads share handleUrl, so routing is the same on every API level.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed (true), so the WebView loads nothing.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		private void showOfflineDialog(final WebView view, String failingUrl) {

			// Acts only when the error is for the page itself. A failed image on that page has its
			// own URL, so it is ignored.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {

				// The blank placeholder replaces the WebView's error page, and onPageStarted does
				// not record it as currentUrl.
				view.loadUrl("about:blank");
				// No dialog is shown when the activity is not in front or is finishing, so no
				// window is opened for a closing activity.
				if (resumed && (!isFinishing())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website724001.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// currentUrl still names the failed page, so Retry loads it again.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Returns false to let the WebView load the URI, or true when it is consumed by an
		 * external app, a toast or a replay. The checks run in order: app links, tel, sms/smsto,
		 * mailto, geo, market, vnd.youtube, the generic intent branch, the asset root,
		 * about:blank, and last a plain web load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// If LinkOpener cannot open an app link, a toast is shown and the navigation is still
			// consumed.
			if (UriInspector.isAppLink(uri)) {
				if (!LinkOpener.openUri(Website724001.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.displayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				Uri builtUri = IntentBuilder.prepare(UriInspector.dialUri(uri), 5432);

				// Each external branch returns true even when no app handled the URI, so the
				// WebView never tries to load the scheme itself.
				if (startIntentActivity(Intent.ACTION_DIAL, builtUri, R.string.dialer_not_available)) {
					lastUrl = builtUri.toString();
				}
				return true;
			}

			// Runs only while useCustomIntents is false; otherwise sms links reach the generic
			// intent branch.
			if ((!useCustomIntents) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri builtUri = IntentBuilder.prepare(uri, 5432);

				if (openExternalUri(builtUri, scheme)) {
					lastUrl = builtUri.toString();
				}
				return true;
			}

			if ("mailto".equals(scheme)) {
				Uri builtUri = IntentBuilder.prepare(uri, 5418);
				if (startIntentActivity(Intent.ACTION_VIEW, builtUri, R.string.no_email_clients_configured)) {
					lastUrl = builtUri.toString();
				}
				return true;
			}

			if ("geo".equals(scheme)) {
				Uri builtUri = IntentBuilder.prepare(uri, 5418);
				if (startIntentActivity(Intent.ACTION_VIEW, builtUri, R.string.no_app_found_to_open_map_location)) {
					lastUrl = builtUri.toString();
				}
				return true;
			}

			if ("market".equals(scheme)) {
				Uri builtUri = IntentBuilder.prepare(uri, 5432);
				if (startIntentActivity(Intent.ACTION_VIEW, builtUri, R.string.no_app_found_to_open_market_link)) {
					lastUrl = builtUri.toString();
				}
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				Uri builtUri = IntentBuilder.prepare(uri, 5383);
				if (startIntentActivity(Intent.ACTION_VIEW, builtUri, R.string.no_app_found_to_open_url)) {
					lastUrl = builtUri.toString();
				}
				return true;
			}

			// In the generic branch, web links go to the WebView (false). Anything else becomes an
			// intent URI and is opened outside the app.
			if (useCustomIntents) {
				String resultUrl = null;
				Uri intentUri = null;

				try {

					if (UriInspector.isWebLink(uri)) {
						lastUrl = url;
						return false;
					}

					// Try and build an Android intent from the URL
					intentUri = IntentBuilder.toIntentUri(uri);
					resultUrl = intentUri.toString();

					try {
						LinkOpener.openUrl(view.getContext(), resultUrl);
					}
					catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = resultUrl;
					return true;
				}
				catch (Exception e) {
					// The toast depends on how far the work got: a web link, a built intent URI or
					// only the raw URI.
					if (UriInspector.isWebLink(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.shortenForDisplay(UriInspector.displayText(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.displayText(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = resultUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.displayText(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				// A web link that threw, or a URI that never became an intent, is still consumed,
				// not loaded.
				lastUrl = url;
				return true;
			}

			// The asset root is left to the WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A navigation to about:blank replays lastUrl. For example, after a tel link lastUrl
			// holds the dial URI, so this opens the dialer again instead of loading a blank page.
			if ("about:blank".equalsIgnoreCase(url)) {

				Uri lastUri = Uri.parse(lastUrl);
				boolean isCustomUri = false;
				// Uri.parse result is null-checked before its scheme is read.
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isCustomUri = ("mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme));
				}
				// Custom schemes go back through handleUrl, because the WebView cannot load them.
				// Other URLs are loaded directly.
				if (isCustomUri) {
					handleUrl(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// A plain web URL is remembered and loaded by the WebView.
			lastUrl = url;
			return false;
		}

		/**
		 * Records uri in lastUrl before trying, so even a failed launch is what about:blank
		 * replays. Returns true only if startActivity did not throw, and an errorStringCode of 0
		 * shows no toast.
		 */
		private boolean startIntentActivity(String action, Uri uri, int errorStringCode) {
			boolean handled = false;
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
                startActivity(i);
                handled = true;
            }
            catch (Exception e) {
                if (errorStringCode != 0) {
                    Toast.makeText(getApplicationContext(), errorStringCode, Toast.LENGTH_SHORT).show();
				}
			}
			return handled;
		}

		/**
		 * Same pattern as startIntentActivity, but the intent comes from LinkOpener.buildIntent
		 * and the failure toast is fixed.
		 */
		private boolean openExternalUri(Uri uri, final String scheme) {
			boolean handled = false;
			lastUrl = uri.toString();
			try {
				Intent i = LinkOpener.buildIntent(uri, scheme);
				startActivity(i);
				handled = true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}
	};

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failed call is ignored, so it does nothing then. onPause and onResume use it.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException ignored) {
			}
			catch (IllegalAccessException ignored) {
			}
			catch (InvocationTargetException ignored) {
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the one static checker with the key "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	static private ParentReachabilityChecker reachabilityChecker = new ParentReachabilityChecker();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website724001_activity_title);
    }

	@Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// After the base class's delayed load, the content ad is requested into the layout again.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The -1 sentinel keeps a value that was already set from being looked up again.
		if (adConfigIndex == -1) {
			adConfigIndex = AdConfig.getIndex(this);
		}

		setToolbarTitle(R.string.Website724001_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		// Both clients are set before the first loadUrl, so the first page's callbacks reach them.
		webView.setWebChromeClient(new ChromeViewClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory for its package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, mixed content uses compatibility mode and this view accepts
			// third-party cookies.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to an app that can view its URL and MIME type. If none exists,
		// LinkOpener.openUrl is the fallback.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					LinkOpener.openUrl(webView.getContext(), url);
				}

			}
		});

		Intent intent = getIntent();
		String navigation = "";
		if (intent != null) {
			// The extra names a page under the app's assets.
			navigation = intent.getStringExtra("com.mivorio.dev546104.app954432.NAVIGATION_PAGE");
		}

		if ((navigation != null) && (!navigation.equals(""))) {
			StringBuilder sb = new StringBuilder(50);
			sb.append("file:///android_asset/");
			sb.append("Website724001");
			sb.append(navigation);
			String url = sb.toString();
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Website724001_webview_content));
		}

		// The content ad is requested once the first page has been chosen.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// refreshItem is kept so the page callbacks can expand or collapse it. If a load started
		// before the menu existed, the indicator is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first, skipping the about:blank placeholder, and leaves
		// the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			// Walks back past placeholders. For history [A, about:blank, B] at index 2, index 1 is
			// blank, so the walk reaches 0 and goBackOrForward(-2) lands on A.
			WebBackForwardList history = webView.copyBackForwardList();
			int index = history.getCurrentIndex() - 1;
			while ((index > 0) && "about:blank".equals(history.getItemAtIndex(index).getUrl())) {
				index--;
			}
			// The loop stops at 0 without testing it. If entry 0 is also blank, the key falls
			// through to the activity's default Back.
			if (!"about:blank".equals(history.getItemAtIndex(index).getUrl())) {
				webView.goBackOrForward(index - history.getCurrentIndex());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		if (webView != null) {
			// Refresh loads currentUrl instead of calling reload(), so after an error it returns
			// to the failed page and not to about:blank. reload() is used only when nothing was
			// recorded.
			if (currentUrl != null) {
				webView.loadUrl(currentUrl);
			}
			else {
				webView.reload();
			}
		}

		return true;
	}

	protected final void showRefreshing() {
		if (refreshItem != null) {
			// Expanding the refresh action view is the loading indicator that onPageFinished
			// collapses.
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView and stops cookie syncing. Setting resumed to false blocks offline
		// dialogs while the activity is in the background.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; everything else goes to the
		// base class.
		if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Every result must be granted. An empty array, as when the request is interrupted, counts
		// as denied.
		boolean result = true;
		if (grantResults.length > 0) {
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					result = false;
					break;
				}
			}
		}
		else {
			result = false;
		}
		// The prompt is answered once without retaining the choice, then both pending fields are
		// cleared.
		pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resumes the WebView, restarts cookie syncing and lets offline dialogs show again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved history is restored in onCreate, but only when no navigation extra is
			// present.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
