/*
 * Hosts one remote desktop session in a WebView that is tied to a single normalized origin, home.
 * Links, downloads, the JavaScript bridge and title-based renaming act only for URLs that
 * Store.sameOrigin matches to home. onCreate registers the session with Sessions, puts the session
 * strip above the WebView, configures the WebView, then restores saved state or loads home. A
 * main-frame load error calls fail, which blanks the page and shows a sheet whose retry reloads
 * home; while failed is set, back leaves the session. A file-chooser callback waits in picking
 * until onActivityResult, a newer chooser request or onDestroy completes it.
 */
package one.aidesk.remote;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows one remote desktop session in a WebView, locked to the origin it was opened with.
 */
public class DesktopActivity extends Activity {

    /**
     * Intent extra key for the session address; onCreate finishes at once when Store.normalize
     * yields null for it.
     */
    static final String URL = "url";
    /**
     * Request code for the file picker, matched in onActivityResult.
     */
    private static final int PICK = 1;

    // Warn only once per process.
    private static boolean told;

    private WebView web;
    /**
     * Set while a system picker is open for the page and cleared as soon as its value is
     * delivered.
     */
    private ValueCallback<Uri[]> picking;
    private Store store;
    private String home;
    /**
     * Set by fail while the error sheet is up, blocking repeat sheets and making back leave the
     * session; the retry action clears it.
     */
    private boolean failed;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Theme.wrap(base));
    }

    @Override
    @SuppressWarnings({"SetJavaScriptEnabled", "deprecation"})
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Only this origin is trusted.
        home = Store.normalize(getIntent().getStringExtra(URL));
        // Without a normalized origin there is nothing to show or to compare links against.
        if (home == null) { finish(); return; }
        store = new Store(this);
        String name = store.nameOf(home);
        if (name == null || name.isEmpty()) {
            name = Uri.parse(home).getHost() == null ? home : Uri.parse(home).getHost();
        }
        // Registers this activity under that name; onDestroy removes it again.
        Sessions.add(this, name);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Immersive.apply(this);
        web = new KeyboardWebView(this);
        // Match the app background until the page draws.
        web.setBackgroundColor(getColor(R.color.bg));
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setBackgroundColor(getColor(R.color.bg));
        layout.addView(Sessions.strip(this, this, 2));
        // Height 0 with weight 1 gives the WebView all the vertical space left after the strip.
        layout.addView(web, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets bars = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                            | android.view.WindowInsets.Type.displayCutout());
            android.graphics.Insets ime = insets.getInsets(
                    android.view.WindowInsets.Type.ime());
            // Bottom padding takes the larger of the bar and keyboard insets, so with bars.bottom
            // 48 and ime.bottom 900 it is 900 and the page shrinks above the keyboard; returning
            // CONSUMED keeps children from padding again.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return android.view.WindowInsets.CONSUMED;
        });
        setContentView(layout, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Never load plain http content into the page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // Tags the stock user agent with an app marker and the version string, with every "v"
        // removed from that string.
        settings.setUserAgentString(settings.getUserAgentString()
                + " AIDeskAndroid/" + BuildConfigLite.version(this).replace("v", ""));
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Exposed to page script as window.aideskClient; onPageStarted withdraws it whenever a
        // page off the home origin starts.
        web.addJavascriptInterface(new Bridge(), "aideskClient");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning false lets same-origin navigation load in place; anything else is
                // blocked, and only an https link the user tapped is passed to another app.
                if (Store.sameOrigin(req.getUrl().toString(), home)) return false;
                if (req.hasGesture() && "https".equalsIgnoreCase(req.getUrl().getScheme())) {
                    external(req.getUrl());
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                if (!Store.sameOrigin(url, home)) {
                    view.removeJavascriptInterface("aideskClient");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Subresource failures are ignored; only the main document failing shows the error
                // sheet.
                if (!req.isForMainFrame()) return;
                fail(String.valueOf(err.getDescription()));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // "Session 1 · Work" -> "Session 1" becomes the stored name.
                if (title == null || !title.contains(" \u00b7 ")) return;
                if (view.getUrl() == null || !Store.sameOrigin(view.getUrl(), home)) return;
                String label = title.split(" \u00b7 ")[0].trim();
                // A title without the separator, such as "Login", or one from another origin
                // leaves the stored name unchanged; the label must be 1 to 80 characters.
                if (!label.isEmpty() && label.length() <= 80) store.rename(home, label);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // An earlier chooser still waiting is answered with null before its callback is
                // replaced.
                if (picking != null) picking.onReceiveValue(null);
                picking = callback;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode()
                                == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(pick, PICK);
                } catch (ActivityNotFoundException absent) {
                    picking = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(DesktopActivity.this, R.string.no_picker, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Camera and microphone are never granted to the page.
                request.deny();
            }
        });

        web.setDownloadListener((u, agent, disposition, mime, length) ->
                download(u, agent, disposition, mime));

        // restoreState returns null when the bundle holds nothing usable, and home is then loaded
        // fresh.
        if (saved == null || web.restoreState(saved) == null) web.loadUrl(home);
    }

    private void external(Uri uri) {
        try {
            // The BROWSABLE category limits the target to activities that accept links opened from
            // a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignore) { /* nothing handles it; drop it */ }
    }

    @SuppressWarnings("deprecation")
    private void download(String u, String agent, String disposition, String mime) {
        // Only downloads from the session's own origin, saved to the public Downloads folder
        // with the session's cookies.
        if (!Store.sameOrigin(u, home)) return;
        // Any exception while building or enqueueing the request ends in the single failure toast.
        try {
            // Picks a file name from the Content-Disposition header, the URL and the MIME type.
            String name = URLUtil.guessFileName(u, disposition, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(u));
            String cookie = CookieManager.getInstance().getCookie(u);
            // The session's cookies are passed on so the download request is made as the same
            // logged-in session.
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.addRequestHeader("User-Agent", agent);
            req.setMimeType(mime);
            req.setTitle(name);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, getString(R.string.downloading, name), Toast.LENGTH_LONG).show();
        } catch (Exception ignore) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void fail(String detail) {
        // Only one sheet at a time, and none while the activity is finishing.
        if (failed || isFinishing()) return;
        failed = true;
        // Leaving the failed page also takes the bridge away through onPageStarted, which is why
        // retry adds it back.
        web.loadUrl("about:blank");
        // Not cancelable, so the user must pick back or retry before the failed flag changes.
        new Sheet(this, Sheet.DANGER)
                .title(getString(R.string.load_failed))
                .message(getString(R.string.load_failed_msg))
                .detail(detail)
                .cancelable(false)
                .secondary(getString(R.string.back), () -> Sessions.leave(this))
                .primary(getString(R.string.retry), () -> {
                    failed = false;
                    // The blank page removed the bridge; the home page gets it back.
                    web.addJavascriptInterface(new Bridge(), "aideskClient");
                    web.loadUrl(home);
                })
                .show();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Other request codes, or a result with no pending callback, are ignored.
        if (code != PICK || picking == null) return;
        Uri[] uris = null;
        if (result == RESULT_OK && data != null) {
            // A multiple selection arrives as ClipData and a single one as getData; a cancel or an
            // empty result delivers null, which the page reads as nothing chosen.
            android.content.ClipData clip = data.getClipData();
            if (clip != null) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        picking.onReceiveValue(uris);
        // Cleared after delivery so onDestroy or a later chooser does not answer the same callback
        // twice.
        picking = null;
    }

    @Override
    public void onBackPressed() {
        // A broken page has nothing to go "back" to; leave the session instead.
        if (failed) { Sessions.leave(this); return; }
        // Back sends the user to Sessions.home while this session keeps running; the static told
        // flag limits the toast to once per process.
        Sessions.home(this);
        if (!told) {
            told = true;
            Toast.makeText(this, R.string.kept_in_background, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the WebView's history into the bundle that onCreate passes to restoreState.
        if (web != null) web.saveState(out);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // The bars can reappear while focus is elsewhere, so the full-screen choice is applied
        // again whenever focus returns.
        if (focus) Immersive.apply(this);
    }

    @Override
    protected void onDestroy() {
        Sessions.remove(this);
        // A chooser still open is answered with null, and the WebView is detached from its parent
        // before it is destroyed.
        if (picking != null) { picking.onReceiveValue(null); picking = null; }
        if (web != null) {
            android.view.ViewGroup parent = (android.view.ViewGroup) web.getParent();
            parent.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    private final class Bridge {
        @JavascriptInterface
        public boolean isMobile() { return true; }

        @JavascriptInterface
        public void back() { runOnUiThread(() -> Sessions.leave(DesktopActivity.this)); }
    }
}
