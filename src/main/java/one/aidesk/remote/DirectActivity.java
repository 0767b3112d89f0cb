/*
 * Runs a remote desktop session by serving the viewer's bundled web assets through a local RDP
 * proxy into a WebView and wiring that page to native services. onCreate reads the connection
 * extras and starts the proxy with two callbacks: trust() for server fingerprints and page() for
 * asset bytes. It then builds the layout, locks the WebView to the proxy's origin and loads
 * direct.html. The page drives the rest through the Bridge: strings, tickets, stats polling, saved
 * logins, plans, schedules, AI calls and dictation. Late results such as transcripts, AI replies
 * and file picks return through onActivityResult or worker threads and are pushed into the page
 * with evaluateJavascript.
 */
package one.aidesk.remote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// The direct-connect session: the viewer's static bundle in an Android
// WebView. Network access is confined to the local RDP proxy via a strict
// WebViewClient (anything else is blocked); the page calls the Bridge; the
// view is a keyboard-affinity WebView.
public class DirectActivity extends Activity {

    /**
     * Intent extra keys. host and address are required; port falls back to Store.DEFAULT_PORT;
     * name and machine are optional. They are package-private, so launching code in this package
     * can use the same keys.
     */
    static final String HOST = "host", PORT = "port", ADDRESS = "address",
            NAME = "name", MACHINE = "machine";
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the file picker
     * (PICK) from the speech recognizer (VOICE).
     */
    private static final int PICK = 1, VOICE = 2;
    /**
     * Placeholder the page writes into AI header values; aiFetch substitutes the unsealed key
     * natively, so this class never hands the key to the page.
     */
    private static final String KEY_MARK = "@@AIDESK_KEY@@";
    /**
     * Upper bound on the character length of a plan list; aiTasksSave refuses longer strings
     * rather than truncating them.
     */
    private static final int TASKS_MAX = 400_000;
    /**
     * Static, so the kept-in-background toast shows once per process rather than once per
     * activity.
     */
    private static boolean told;

    /**
     * Whitelist of servable asset paths mapped to MIME types; page() returns null for any path not
     * listed here.
     */
    private static final Map<String, String> FILES = new HashMap<>();
    static {
        FILES.put("/direct.html", "text/html");
        FILES.put("/direct.css", "text/css");
        FILES.put("/direct.js", "text/javascript");
        FILES.put("/android-shim.js", "text/javascript");
        FILES.put("/ai.js", "text/javascript");
        FILES.put("/logo.svg", "image/svg+xml");
        FILES.put("/vendor/iron-remote-desktop.js", "text/javascript");
        FILES.put("/vendor/iron-remote-desktop-rdp.js", "text/javascript");
    }

    private WebView web;
    private RdpProxy proxy;
    private Vault vault;
    private String host, address, name, machine;
    private int port;
    /**
     * Starts at creation time, so the first RTT probe waits a full 10 s throttle window; a stats()
     * poll 4 s after start gives 4000 ≤ 10000 and does not probe.
     */
    private volatile long probed = System.currentTimeMillis();
    /**
     * Time of the page's last stats() poll that had a meter. It stays 0 until then, so
     * onBackPressed treats a session that never polled as not live.
     */
    private volatile long polled;
    /**
     * Keeps at most one probe thread running; set on the Bridge thread and cleared by the probe
     * thread, hence volatile.
     */
    private volatile boolean probing;
    /**
     * Byte counters and RTT for the current ticket, installed by ticket(). While it is null,
     * stats() returns "null" and does not update polled.
     */
    private volatile RdpProxy.Meter meter;
    /**
     * The WebView's pending file-chooser callback. Each one is answered once: with the picked
     * URIs, or null for none.
     */
    private ValueCallback<Uri[]> picking;
    /**
     * A 4 MiB cap on an AI reply body, enforced by readLimited; a larger reply throws, and aiFetch
     * reports that as a failure.
     */
    private static final int AI_MAX_REPLY = 4 * 1024 * 1024;
    /**
     * In-flight AI calls by id, so aborting stays per-call. These maps are touched from the
     * Bridge's binder thread, the fetch threads and the UI thread.
     */
    private final Map<String, HttpURLConnection> asking = new ConcurrentHashMap<>();
    /**
     * Ids whose abort was requested. aiFetch's catch checks this set to report -2 instead of -1.
     */
    private final Set<String> stopped = ConcurrentHashMap.newKeySet();

    @Override protected void attachBaseContext(android.content.Context base) {
        // attachBaseContext runs before onCreate, so every resource and theme lookup in this
        // activity goes through the wrapped context.
        super.attachBaseContext(Theme.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        host = intent.getStringExtra(HOST);
        port = intent.getIntExtra(PORT, Store.DEFAULT_PORT);
        address = intent.getStringExtra(ADDRESS);
        name = intent.getStringExtra(NAME);
        machine = intent.getStringExtra(MACHINE);
        // With no host or address there is nothing to connect to, so the activity closes before
        // registering a session or opening a proxy.
        if (host == null || address == null) { finish(); return; }
        vault = new Vault(this);
        // The session label falls back to the address when the name is missing or empty, the same
        // rule init() uses.
        Sessions.add(this, name != null && !name.isEmpty() ? name : address);
        try {
            // If the proxy cannot be created, the session entry is dropped and no view is built,
            // since every later step needs proxy.origin().
            proxy = new RdpProxy(this::trust, this::page);
        } catch (IOException e) {
            Sessions.leave(this);
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Immersive.apply(this);
        web = new KeyboardWebView(this);
        web.setBackgroundColor(getColor(R.color.bg));
        // The session strip sits on top; the remote desktop fills the rest.
        LinearLayout fill = new LinearLayout(this);
        fill.setOrientation(LinearLayout.VERTICAL);
        fill.setBackgroundColor(getColor(R.color.bg));
        fill.addView(Sessions.strip(this, this, 2));
        // A height of 0 with weight 1 gives the WebView all the vertical space left below the
        // strip.
        fill.addView(web, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Keep content out from under the status/nav bars and the keyboard, so the
        // remote desktop is never cut off at its top or bottom.
        fill.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            android.graphics.Insets ime = insets.getInsets(WindowInsets.Type.ime());
            // The bottom padding takes the larger of the nav bar and the keyboard. A 48 px bar
            // with an 800 px keyboard pads 800, so the desktop shrinks above the keyboard.
            // Returning CONSUMED stops child views from applying the same insets again.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsets.CONSUMED;
        });
        setContentView(fill, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage serve the viewer bundle. File access, content access and
        // extra windows are switched off, so the page reaches only what the proxy serves.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        // Session sounds play without a gesture of their own (keystrokes come
        // through the native IME), so autoplay must not require one.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Exposes Bridge's @JavascriptInterface methods to the page as window.AndroidDirect.
        web.addJavascriptInterface(new Bridge(), "AndroidDirect");

        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (proxy.origin().equals(uri.getScheme() + "://" + uri.getAuthority()))
                    return null;
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                        new HashMap<>(), new ByteArrayInputStream(new byte[0]));
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so links and redirects never take the
                // WebView away from direct.html.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A newer chooser request replaces an unanswered one; the old callback gets null
                // first so it is not left waiting.
                if (picking != null) picking.onReceiveValue(null);
                picking = callback;
                // Multiple selection follows the page's input mode; any MIME type is offered.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                                params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(intent, PICK);
                } catch (ActivityNotFoundException e) {
                    // Without a picker app the callback is answered null at once, so the page's
                    // file input does not stay pending.
                    picking = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(DirectActivity.this, R.string.no_picker,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Every web permission request from the page, such as camera or microphone, is
                // refused.
                request.deny();
            }
        });

        // The entry page is fetched through the proxy, which obtains its bytes from page().
        web.loadUrl(proxy.origin() + "/direct.html");
    }

    /**
     * Resolves a request path to {MIME type, bytes} for the proxy. It returns null for a null or
     * unlisted path, or on a read error. Assets live under "direct", so "/direct.css" reads the
     * asset "direct/direct.css".
     */
    private Object[] page(String path) {
        String type = path == null ? null : FILES.get(path);
        if (type == null) return null;
        try {
            byte[] bytes = readAll(getAssets().open("direct" + path));
            // The module tag for direct.js is replaced by two classic scripts followed by the same
            // tag. Module scripts are deferred, so the shim and ai.js run before direct.js. If the
            // exact tag text is absent, replace leaves the page unchanged.
            if (path.equals("/direct.html"))
                bytes = new String(bytes, StandardCharsets.UTF_8)
                        .replace("<script type=\"module\" src=\"direct.js\"></script>",
                                "<script src=\"android-shim.js\"></script>\n"
                                        + "  <script src=\"ai.js\"></script>\n"
                                        + "  <script type=\"module\" src=\"direct.js\"></script>")
                        .getBytes(StandardCharsets.UTF_8);
            return new Object[] { type, bytes };
        } catch (IOException e) {
            return null;
        }
    }

    // Deliver the first transcript (null = cancelled / nothing heard) to the
    // panel; a JSON literal, so the text arrives as one inert string.
    private void voiceDone(String text) {
        // The transcript can arrive after teardown; it is dropped then. The && guard makes the
        // call a no-op if the page has not defined the hook.
        if (web == null || isDestroyed()) return;
        web.evaluateJavascript("window.__aideskVoice&&window.__aideskVoice("
                + (text == null ? "null" : JSONObject.quote(text)) + ")", null);
    }

    private SharedPreferences aiPrefs() {
        // Every AI setting (mode, format, baseUrl, model, allow and the sealed key) lives in this
        // private file, which aiConfig, aiSave and aiFetch share.
        return getSharedPreferences("ai", MODE_PRIVATE);
    }

    // Read a bounded reply (aborting the connection mid-read stops here too).
    private static String readLimited(InputStream in, int limit) throws IOException {
        // Bytes are decoded only after the whole body is read, so a multi-byte character split
        // across chunks stays intact.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
            // The check runs after each chunk, so with a 4 MiB limit at most 4 MiB + 16 KiB is
            // buffered before the throw. On a throw the stream is not closed here; aiFetch's
            // finally disconnects.
            if (out.size() > limit) throw new IOException("reply too large");
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads with no size limit; this class uses it for bundled assets only, in page() and
     * strings().
     */
    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int n;
        while ((n = in.read(chunk)) > 0) bytes.write(chunk, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    private String lang() {
        String tag = getResources().getConfiguration().getLocales().get(0)
                .toLanguageTag().toLowerCase(java.util.Locale.ROOT);
        // The tag is lowercased first, so "zh-Hant-TW" becomes "zh-hant-tw" and gets zh-TW, as do
        // zh-tw, zh-hk and zh-mo. "zh-cn" gets zh, and any other language, such as "ko", falls
        // back to en.
        if (tag.matches("^zh-(tw|hk|mo|hant).*")) return "zh-TW";
        if (tag.startsWith("zh")) return "zh";
        if (tag.startsWith("ja")) return "ja";
        return "en";
    }

    private String strings(String lang) throws IOException {
        // lang is always one of the four codes from lang(), so only four asset names can be
        // opened; a missing one throws to init(), which returns "{}".
        return new String(readAll(getAssets().open("direct/strings-" + lang + ".json")),
                StandardCharsets.UTF_8);
    }

    // Trust-on-first-use: remember the server's fingerprint; a later change is
    // escalated to the user.
    private boolean trust(String server, String fingerprint) {
        // Fingerprints are keyed by the server string the proxy passes. The first one seen for a
        // server is stored without asking.
        SharedPreferences known = getSharedPreferences("known_servers", MODE_PRIVATE);
        String saved = known.getString(server, null);
        if (saved == null) {
            known.edit().putString(server, fingerprint).apply();
            return true;
        }
        if (saved.equals(fingerprint)) return true;
        // The one-element array lets the button lambda set the answer, and the latch both wakes
        // the caller and publishes that write to it. The caller blocks for up to two minutes while
        // a main-thread sheet waits for a tap, so this method depends on being called off the main
        // thread.
        boolean[] accept = { false };
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // A changed fingerprint is asked with a sheet on the live activity; a
        // finishing or destroyed activity leaves it untrusted.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                latch.countDown();
                return;
            }
            new Sheet(this, Sheet.WARN).icon(R.drawable.ic_shield)
                    .title(getString(R.string.cert_changed_title))
                    .message(getString(R.string.cert_changed_msg, server))
                    .cancelable(false) // a stray tap must not decide
                    .secondary(getString(R.string.cert_trust), () -> {
                        accept[0] = true;
                        latch.countDown();
                    })
                    .primary(getString(R.string.cancel), latch::countDown).show();
        });
        try {
            // A timeout or an interrupt counts as a decline, and the stored fingerprint stays the
            // old one.
            if (!latch.await(2, java.util.concurrent.TimeUnit.MINUTES)) return false;
        } catch (InterruptedException e) {
            return false;
        }
        // Only an explicit Trust tap replaces the stored fingerprint with the new one.
        if (accept[0]) known.edit().putString(server, fingerprint).apply();
        return accept[0];
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == VOICE) {
            // Cancellation, missing data and an empty result list all become null; otherwise only
            // the first transcript is used.
            java.util.ArrayList<String> heard = result == RESULT_OK && data != null
                    ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            voiceDone(heard == null || heard.isEmpty() ? null : heard.get(0));
            return;
        }
        // A pick result with no waiting callback, for example one already answered in onDestroy,
        // is dropped.
        if (request != PICK || picking == null) return;
        Uri[] uris = null;
        if (result == RESULT_OK && data != null) {
            // ClipData (multi-select) takes precedence over getData (single pick). A cancelled or
            // empty result leaves uris null, which tells the WebView nothing was chosen.
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                uris = new Uri[count];
                for (int i = 0; i < count; i++)
                    uris[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[] { data.getData() };
            }
        }
        picking.onReceiveValue(uris);
        // Cleared so a later chooser never answers a spent callback.
        picking = null;
    }

    @Override
    public void onBackPressed() {
        // While the view is polling stats (the session is live), Back sends it to
        // the background; otherwise Back leaves.
        if (System.currentTimeMillis() - polled < 3000) {
            Sessions.home(this);
            if (!told) {
                told = true; Toast.makeText(this, R.string.kept_in_background,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Sessions.leave(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Immersive mode is reapplied whenever focus returns, for example after the picker, the
        // recognizer or a sheet closes.
        if (focused) Immersive.apply(this);
    }

    @Override
    protected void onDestroy() {
        Sessions.remove(this);
        // A pending chooser gets its single answer before the WebView is destroyed.
        if (picking != null) { picking.onReceiveValue(null); picking = null; }
        // Abort any in-flight AI call.
        for (String id : asking.keySet()) {
            // Each call is marked stopped before its disconnect, so the fetch thread reports -2.
            // The fetch thread's finally removes the entries, and its UI post is skipped once the
            // activity is destroyed. Disconnects run on their own threads, off the main thread.
            stopped.add(id);
            HttpURLConnection c = asking.get(id);
            if (c != null) new Thread(c::disconnect, "ai-abort").start();
        }
        // The WebView is detached from its parent before destroy() is called.
        if (web != null) { ((ViewGroup) web.getParent()).removeView(web); web.destroy(); }
        if (proxy != null) proxy.close();
        super.onDestroy();
    }

    // Bridge methods are called from the WebView's binder thread.
    private final class Bridge {
        @JavascriptInterface
        public String init() {
            try {
                String lang = lang();
                // "langs" holds one [code, code] pair for the current language. The about fields
                // are empty, and every "v" is stripped from the version string. Any failure yields
                // "{}".
                return new JSONObject()
                        .put("strings", new JSONObject(strings(lang)))
                        .put("name", name != null && !name.isEmpty() ? name : address)
                        .put("address", address)
                        .put("lang", lang)
                        .put("langs", new JSONArray().put(new JSONArray().put(lang).put(lang)))
                        .put("version", BuildConfigLite.version(DirectActivity.this)
                                .replace("v", ""))
                        .put("about", new JSONObject().put("supportEmail", "").put("homepage", ""))
                        .toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public String ticket() {
            try {
                // A fresh Meter is installed only after a ticket succeeds, so stats() keeps
                // reporting the previous meter until then. A relayed machine needs both a relay
                // URL and a token from Sync; if either is missing, "" is returned without asking
                // for a ticket.
                RdpProxy.Meter meter = new RdpProxy.Meter();
                RdpProxy.Ticket ticket;
                if (machine != null) {
                    Sync sync = new Sync(DirectActivity.this);
                    String control = sync.relayUrl(machine), ctoken = sync.relayToken();
                    if (control == null || ctoken == null) return "";
                    ticket = proxy.ticket(host, port, address, meter, control, ctoken);
                } else ticket = proxy.ticket(host, port, address, meter);
                DirectActivity.this.meter = meter;
                // Gives the page the proxy's loopback WebSocket URL, the ticket token and
                // host:port; any exception makes the result "".
                return new JSONObject()
                        .put("proxy", "ws://127.0.0.1:" + proxy.port() + "/")
                        .put("token", ticket.token)
                        .put("destination", host + ":" + port)
                        .toString();
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface public String geo() {
            // A relayed machine has no direct address to locate.
            if (machine != null) return "null";
            // The location lookup uses the host and "en"; a null detail becomes the JSON literal
            // "null".
            JSONObject g = new Geo(DirectActivity.this).detail(host, "en");
            return g != null ? g.toString() : "null";
        }

        // The proxy's last reason line for this address.
        @JavascriptInterface public String reason() {
            // Empty when there is no proxy.
            return proxy == null ? "" : proxy.reason(address);
        }

        @JavascriptInterface
        public String netReport(String raw) {
            try {
                JSONArray rows = new JSONArray(raw);
                // Only 1 to 1500 rows are sent. Empty, oversized or unparsable input returns "off"
                // without a request.
                if (rows.length() == 0 || rows.length() > 1500) return "off";
                // The server is cut to 255 characters and the name to 128, and a null name becomes
                // "". The result is "sent" only when Sync reports success.
                JSONObject payload = new JSONObject()
                        .put("source", "android")
                        .put("server", address.length() > 255 ? address.substring(0, 255) : address)
                        .put("name", name == null ? "" : name.length() > 128 ? name.substring(0, 128) : name)
                        .put("rows", rows);
                return new Sync(DirectActivity.this).reportNet(payload) ? "sent" : "off";
            } catch (Exception e) {
                return "off";
            }
        }

        @JavascriptInterface
        public String stats() {
            // Polled by the view. A direct host's RTT comes from a throttled probe
            // of its RDP port; a machine host keeps no RTT.
            RdpProxy.Meter meter = DirectActivity.this.meter;
            // Before a ticket, this early return also leaves polled unchanged, so Back still
            // leaves the session.
            if (meter == null) return "null";
            long now = System.currentTimeMillis();
            polled = now;
            // Suppose probed is 0 and a poll arrives at 12 s with no probe running: probed becomes
            // 12 s and a probe starts. Polls until 22 s then skip. Relayed machines are never
            // probed.
            if (machine == null && now - probed > 10000 && !probing) {
                probed = now;
                probing = true;
                new Thread(() -> {
                    long ms = RdpProxy.probe(host, port);
                    // The meter captured above is updated, so a probe finishing after a new ticket
                    // changes the old meter. A negative probe result keeps the previous RTT.
                    if (ms >= 0) meter.rtt = ms;
                    probing = false;
                }, "rdp-rtt").start();
            }
            // Hand-built JSON; rtt is null while the meter holds a negative value.
            return "{\"down\":" + meter.down.get() + ",\"up\":" + meter.up.get()
                    + ",\"rtt\":" + (meter.rtt >= 0 ? String.valueOf(meter.rtt) : "null") + "}";
        }

        @JavascriptInterface
        public void back() {
            // Posted to the main thread because leaving acts on the activity.
            runOnUiThread(() -> Sessions.leave(DirectActivity.this));
        }

        @JavascriptInterface
        public void home(boolean background) {
            runOnUiThread(() -> {
                // A request that arrives while the activity is finishing or destroyed is ignored.
                // true backgrounds the task; false leaves the session.
                if (isFinishing() || isDestroyed()) return;
                if (background) Sessions.home(DirectActivity.this);
                else Sessions.leave(DirectActivity.this);
            });
        }

        @JavascriptInterface
        public String saved() {
            try {
                // The login is looked up only when the vault is available. Any failure returns a
                // fixed answer with available false and no login.
                boolean on = vault.available();
                Object login = on ? vault.get(address) : null;
                return new JSONObject()
                        .put("available", on)
                        .put("login", login == null ? JSONObject.NULL : login)
                        .toString();
            } catch (Exception e) {
                return "{\"available\":false,\"login\":null}";
            }
        }

        // AI: the bundle asks through this Bridge, never a WebView network fetch.
        // A request goes only to the one endpoint approved.

        @JavascriptInterface
        public String aiConfig() {
            SharedPreferences p = aiPrefs();
            try {
                // Reports whether a key exists, never the key itself; the allow endpoint is not
                // returned either.
                return new JSONObject()
                        .put("mode", p.getString("mode", ""))
                        .put("format", p.getString("format", ""))
                        .put("baseUrl", p.getString("baseUrl", ""))
                        .put("model", p.getString("model", ""))
                        .put("hasKey", p.getString("key", null) != null)
                        .put("canKey", vault.available())
                        .toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public boolean aiSave(String raw) {
            try {
                JSONObject in = new JSONObject(raw);
                String mode = in.optString("mode", "");
                String allow = in.optString("allow", "");
                if (!mode.isEmpty() && !mode.equals("key")) return false;
                // Only an https endpoint can ever receive the key.
                if (mode.equals("key") && !allow.startsWith("https://")) return false;
                // All five fields are written on each save, and any that are absent become "".
                SharedPreferences.Editor e = aiPrefs().edit()
                        .putString("mode", mode)
                        .putString("format", in.optString("format", ""))
                        .putString("baseUrl", in.optString("baseUrl", ""))
                        .putString("model", in.optString("model", ""))
                        .putString("allow", allow);
                // Key contract: absent/null keeps the saved key; "" clears it;
                // anything else replaces it, sealed.
                if (in.has("key") && !in.isNull("key")) {
                    String k = in.getString("key");
                    if (k.isEmpty()) e.remove("key");
                    else {
                        String sealed = Vault.sealText(k);  // null on failure
                        // Returning before apply() also discards the other pending field changes,
                        // so a failed seal writes nothing.
                        if (sealed == null) return false;   // a key is never stored plain
                        e.putString("key", sealed);
                    }
                }
                e.apply();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void aiFetch(String id, String url, String headers, String body) {
            // Ids must be 1 to 64 letters, digits or hyphens. Any other id is ignored silently: no
            // thread starts and no completion is reported.
            if (id == null || !id.matches("[A-Za-z0-9-]{1,64}")) return;
            new Thread(() -> {
                int status = -1;
                String text = "";
                HttpURLConnection conn = null;
                try {
                    SharedPreferences p = aiPrefs();
                    String allow = p.getString("allow", "");
                    // null when the saved key can't be opened.
                    String key = Vault.openText(p.getString("key", null));
                    if (!"key".equals(p.getString("mode", "")) || key == null
                            || allow.isEmpty() || url == null
                            || (!url.equals(allow) && !url.startsWith(allow + "/")))
                        throw new IOException("not allowed");
                    URL u = new URL(url);
                    // The protocol is checked again on the parsed URL.
                    if (!"https".equals(u.getProtocol())) throw new IOException("not allowed");
                    conn = (HttpURLConnection) u.openConnection();
                    // Registered before any I/O, so an abort can cut either the connect or the
                    // read.
                    asking.put(id, conn); // abortable per call from here on
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(180000);
                    JSONObject hdrs = new JSONObject(headers == null ? "{}" : headers);
                    for (java.util.Iterator<String> it = hdrs.keys(); it.hasNext();) {
                        String k = it.next();
                        // Header names pass through as given; only values have the placeholder
                        // replaced with the key.
                        conn.setRequestProperty(k,
                                hdrs.getString(k).replace(KEY_MARK, key));
                    }
                    byte[] payload = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                    // Fixed-length mode sends a Content-Length header and streams the body without
                    // buffering it again.
                    conn.setFixedLengthStreamingMode(payload.length);
                    conn.getOutputStream().write(payload);
                    status = conn.getResponseCode();
                    // Error bodies are returned with their status so the page can show the
                    // server's message; a null error stream leaves text "".
                    InputStream in = status >= 400 ? conn.getErrorStream()
                            : conn.getInputStream();
                    if (in != null) text = readLimited(in, AI_MAX_REPLY);
                } catch (Exception e) {
                    // A user abort reports -2; any other failure reports -1 (or the
                    // connection's own non-positive code) with the message.
                    if (stopped.contains(id)) status = -2;
                    else if (status > 0) status = -1;
                    // A 200 reply over 4 MiB reports -1 with "reply too large". A message-less
                    // exception gives the text "null".
                    text = String.valueOf(e.getMessage());
                } finally {
                    // Both per-id entries are cleared, so onDestroy sees only live calls and a
                    // reused id starts fresh.
                    asking.remove(id);
                    stopped.remove(id);
                    if (conn != null) conn.disconnect();
                }
                // The id and text are JSON-quoted; the status is a plain number.
                String payload = "window.__aideskAiDone&&window.__aideskAiDone("
                        + JSONObject.quote(id) + "," + status + "," + JSONObject.quote(text) + ")";
                runOnUiThread(() -> {
                    // evaluateJavascript must run on the main thread; the callback is skipped once
                    // the view is gone.
                    if (web != null && !isDestroyed()) web.evaluateJavascript(payload, null);
                });
            }, "ai-fetch").start();
        }

        // Stop an in-flight call: mark it stopped and drop its connection.
        @JavascriptInterface
        public void aiAbort(String id) {
            // Nothing happens for an unknown or finished id, or for a call that has not yet
            // reached openConnection.
            HttpURLConnection c = id == null ? null : asking.get(id);
            if (c == null) return;
            stopped.add(id);
            // The disconnect runs on a new thread so this method returns at once. The fetch
            // thread's read then fails and reports -2.
            new Thread(c::disconnect, "ai-abort").start();
        }

        // AI schedules, one list per address; a change is synced when signed in.

        @JavascriptInterface
        public String aiScheds() {
            // Returns the Store's schedule list for this address as JSON text.
            return new Store(DirectActivity.this).schedsOf(address).toString();
        }

        @JavascriptInterface
        public boolean aiSchedsSave(String raw) {
            try {
                // A sync starts only when setScheds reports a change and the user is signed in;
                // its result is ignored. Only a parse or store exception returns false.
                if (new Store(DirectActivity.this).setScheds(address, new JSONArray(raw))) {
                    Sync sync = new Sync(DirectActivity.this);
                    if (sync.signedIn()) sync.syncNow((ok, msg) -> {});
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        // -- Agent plan storage -----------------------------------------------
        // Plans are device-local (no sync), one entry per address.

        @JavascriptInterface
        public String aiTasks() {
            // Returns "[]" when nothing is saved, the same text that aiTasksSave removes.
            return getSharedPreferences("ai_tasks", MODE_PRIVATE).getString(address, "[]");
        }

        @JavascriptInterface
        public boolean aiTasksSave(String raw) {
            // The content is not parsed; only null and over-length strings are refused. Saving
            // "[]" deletes the entry rather than storing it.
            if (raw == null || raw.length() > TASKS_MAX) return false;
            SharedPreferences.Editor e =
                    getSharedPreferences("ai_tasks", MODE_PRIVATE).edit();
            if (raw.equals("[]")) e.remove(address);
            else e.putString(address, raw);
            e.apply();
            return true;
        }

        // -- Voice dictation (the AI panel's mic) -----------------------------
        // The platform recognizer, started as a standard Activity.
        @JavascriptInterface
        public boolean voiceAvailable() {
            // True when at least one installed activity handles the recognize-speech intent.
            return !getPackageManager().queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
        }

        @JavascriptInterface
        public void voice(String tag) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                // "zh" maps to zh-CN, "zh-TW" to zh-TW, "ja" to ja-JP and "en" to en-US. Any other
                // tag leaves EXTRA_LANGUAGE unset, so the recognizer's default applies. The result
                // arrives in onActivityResult under VOICE.
                String speech = "zh".equals(tag) ? "zh-CN"
                        : "zh-TW".equals(tag) ? "zh-TW"
                        : "ja".equals(tag) ? "ja-JP" : "en".equals(tag) ? "en-US" : null;
                if (speech != null) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speech);
                try {
                    startActivityForResult(intent, VOICE);
                } catch (ActivityNotFoundException e) {
                    voiceDone(null); // settles the panel's mic back to idle
                }
            });
        }

        @JavascriptInterface
        public boolean remember(String login) {
            try {
                // Null, empty or the literal string "null" all forget the saved login for this
                // address.
                if (login == null || login.isEmpty() || login.equals("null")) {
                    vault.forget(address);
                    return true;
                }
                JSONObject in = new JSONObject(login);
                // Both "user" and "password" are required; a missing one throws and returns false.
                // Otherwise the vault's own result is returned.
                return vault.put(address, in.getString("user"), in.getString("password"));
            } catch (Exception e) {
                return false;
            }
        }
    }
}
