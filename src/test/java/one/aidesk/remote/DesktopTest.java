/*
 * Exercises DesktopActivity through Robolectric shadows of its WebView. Before each test a home
 * URL is saved, the activity is opened on it and its WebView is found. The test then calls the
 * WebViewClient, WebChromeClient, JavaScript interface and download listener by hand. It checks
 * that navigation stays on the home origin unless a gesture sends it out, that the title renames
 * the saved entry, that other origins' downloads are dropped and that a load error swaps in a
 * blank page with a retry sheet.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web desktop session: locked to its origin, renamed by its title, downloads, load errors. */
@RunWith(RobolectricTestRunner.class)
public class DesktopTest {
    private static final String HOME = "https://desk.example.com/app";
    private ActivityController<DesktopActivity> c;
    private WebView web;

    @Before public void open() {
        Ui.keystore();
        // The entry is saved before the activity starts, so the title later renames an existing
        // entry.
        new Store(org.robolectric.RuntimeEnvironment.getApplication()).touch(HOME);
        c = Robolectric.buildActivity(DesktopActivity.class, new Intent().putExtra("url", HOME)).setup();
        web = webView(c.get().getWindow().getDecorView());
    }

    @After public void close() { c.destroy(); }

    /**
     * Finds the WebView in a view tree; the other tests of this package reach every activity's
     * WebView through it.
     */
    static WebView webView(View v) { return Ui.find(v, WebView.class); }

    /**
     * A GET request with no headers and no redirect; only the URL, main-frame flag and gesture
     * vary, as the checks below need.
     */
    static WebResourceRequest request(String url, boolean main, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void webDesktopSession() throws Exception {
        ShadowWebView shadow = shadowOf(web);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        // A same-origin page stays in the WebView (false); another origin is overridden, and only
        // with a gesture does an ACTION_VIEW intent go out.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://desk.example.com/other", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true, false)));
        assertNull(Ui.next(c.get()));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true, true)));
        assertEquals(Intent.ACTION_VIEW, Ui.next(c.get()).getAction());

        // The part of the title before the middle dot becomes the saved name: "Session 1 · Work"
        // gives "Session 1".
        shadow.getWebChromeClient().onReceivedTitle(web, "Session 1 \u00b7 Work");
        assertEquals("Session 1", new Store(c.get()).nameOf(HOME));

        // The page bridge is registered as aideskClient and reports a mobile client.
        Object bridge = shadow.getJavascriptInterface("aideskClient");
        assertEquals(true, bridge.getClass().getMethod("isMobile").invoke(bridge));

        DownloadManager dm = (DownloadManager) c.get().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Only the home origin's download reaches the DownloadManager: the request count goes from
        // 0 to 1.
        shadow.getDownloadListener().onDownloadStart("https://elsewhere.example/f.zip", "ua", "", "application/zip", 3);
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadow.getDownloadListener().onDownloadStart("https://desk.example.com/f.zip", "ua", "", "application/zip", 3);
        assertEquals(1, shadowOf(dm).getRequestCount());

        // A main-frame error on the home page loads about:blank and puts its description on a
        // sheet; while the blank page starts there is no bridge.
        client.onReceivedError(web, request(HOME, true, false), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        client.onPageStarted(web, "about:blank", null);
        assertNull(shadow.getJavascriptInterface("aideskClient"));
        assertNotNull(Ui.text(Ui.sheet(), "net::ERR_NAME_NOT_RESOLVED"));
        // Retry loads HOME again.
        Ui.tap(Ui.sheet(), c.get().getString(R.string.retry));
        assertEquals(HOME, shadow.getLastLoadedUrl());
        // The reloaded home page has its bridge again.
        client.onPageStarted(web, HOME, null);
        assertNotNull(shadow.getJavascriptInterface("aideskClient"));

        // back finishes the activity once Ui.idle has run the work it posted.
        bridge.getClass().getMethod("back").invoke(bridge);
        Ui.idle();
        assertTrue(c.get().isFinishing());
    }
}
