/*
 * Opens the website screen from launcher row 13 before each test. Each test drives its WebView
 * through Robolectric's WebView shadow. The WebViewClient and WebChromeClient the activity
 * installed are taken from the shadow and called directly with page events, links, downloads and a
 * geolocation prompt. Assertions read the last loaded URL, the reload and go-back counts, the
 * started intents, toasts and dialogs.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Asset page the screen loads on start; tests pass it as the current page when they feed page
     * events.
     */
    private static final String PAGE = "file:///android_asset/Website724001/index.html";

    private ActivityController<Website724001> controller;
    private Website724001 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openFromTheLauncher() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        launcher.getListView().performItemClick(null, 13, 13);
        controller = Robolectric.buildActivity(Website724001.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // The client the activity set on its WebView, so direct calls exercise the activity's own
        // handling.
        client = shadowOf(webView).getWebViewClient();
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void thePageLoads() {
        assertEquals(PAGE, lastLoaded());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        // With no page started yet, refresh calls reload once.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // After onPageStarted records PAGE, the WebView is moved to about:blank; refresh must load
        // PAGE again, the last started page, not what is now shown.
        client.onPageStarted(webView, PAGE, null);
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, lastLoaded());
    }

    @Test
    public void aFailedPageShowsTheOfflineDialogWhoseRetryReloadsIt() {
        client.onPageStarted(webView, PAGE, null);
        // An error for a sub-resource, not the started page, leaves the page loaded and shows no
        // dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost/style.css");
        assertEquals(PAGE, lastLoaded());
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the started page swaps in about:blank and shows the offline AlertDialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", lastLoaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is retry; once the looper runs the click, PAGE loads again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, lastLoaded());

        // reset clears the earlier dialog, so a null below means that after pause the error still
        // blanks the page but opens no dialog.
        ShadowDialog.reset();
        controller.pause();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", lastLoaded());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void linksStartTheMatchingIntent() {
        // Each row is link, expected action, expected data: tel gives DIAL with the dashes
        // dropped, e.g. "tel:+1-555-0100" becomes "tel:+15550100"; smsto gives SENDTO; the rest
        // give VIEW with the link unchanged.
        String[][] links = {
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com"},
                {"geo:0,0?q=Mivorio", Intent.ACTION_VIEW, "geo:0,0?q=Mivorio"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"sms:5550100", Intent.ACTION_VIEW, "sms:5550100"},
                {"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100"},
                {"mivorio://screen", Intent.ACTION_VIEW, "mivorio://screen"},
        };
        for (String[] link : links) {
            // true means the activity took the link itself; the plain http link at the end gives
            // false, so the WebView loads it.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/page.html"));
    }

    @Test
    public void aToastTellsWhenNoAppTakesALink() {
        // With activity checking on and no apps installed, every link's intent fails to resolve,
        // which is what brings up each toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Each link with the toast it must show; a scheme with no message of its own gets "Failed
        // to open" plus the link.
        String[][] links = {
                {"tel:5550100", "No dialer is available."},
                {"mailto:hello@example.com", "No e-mail app is set up."},
                {"geo:0,0", "No app found to open the map location."},
                {"market://details?id=x", "No app found to open the store link."},
                {"sms:5550100", "No app found to open the link."},
                {"mivorio://screen", "Failed to open mivorio://screen"},
        };
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aDownloadOpensTheAppForItsTypeOrElseTheUrl() {
        String url = "http://localhost/track.mp3";
        // With nothing checked, a download starts a view intent carrying both the URL and the mime
        // type.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/mpeg", started.getType());
        assertEquals(url, started.getDataString());

        // With checking on and only a browser registered for http views, no app takes
        // audio/x-unknown, so the intent that starts has the URL and no type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, webLinks);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/x-unknown", 10);
        started = shadowOf(activity).getNextStartedActivity();
        assertNull(started.getType());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        // With two history entries, the first back press goes back once and leaves the activity
        // running.
        shadowOf(webView).pushEntryToHistory("http://localhost/first");
        shadowOf(webView).pushEntryToHistory("http://localhost/next");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once there is no history left, a full back press, down then up, finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLocationPromptIsAnsweredFromThePermissionResult() throws Exception {
        final List<Boolean> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // With the activity as it starts, the prompt is refused at once.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> answers.add(allow));
        assertEquals(Boolean.FALSE, answers.get(0));

        // geolocationEnabled is private, so it is set by reflection; with it true, the prompt
        // waits unanswered, as the size of 1 shows.
        Field enabled = Website724001.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(activity, true);
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> answers.add(allow));
        assertEquals(1, answers.size());
        // Request code 1 with both location permissions granted answers the waiting prompt with
        // true.
        activity.onRequestPermissionsResult(1,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, answers.get(1));
    }
}
