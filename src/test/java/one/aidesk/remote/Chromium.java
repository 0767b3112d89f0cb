/*
 * Drives a headless Chromium over the DevTools protocol so the viewer page runs in a real browser
 * engine while its window.AndroidDirect calls reach a Java bridge object in this JVM. The
 * constructor starts a local HTTP endpoint for those calls, launches the browser, waits for its
 * debugging port and opens a WebSocket to the page target. It then installs a script that turns
 * every AndroidDirect method into a synchronous POST to that endpoint. open picks the session's
 * bridge and WebView, then navigates. send pairs each request id with a future that the WebSocket
 * listener completes. until pumps the Robolectric main looper, relaying evaluated JavaScript and
 * file chooser events to the page.
 */
package one.aidesk.remote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebChromeClient;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * The viewer page in headless Chromium (Debian's), loaded from the session's RdpProxy origin, with
 * the session's real Bridge handed to it as window.AndroidDirect the way addJavascriptInterface
 * would: each call goes synchronously to the Bridge object in this JVM.
 */
final class Chromium implements AutoCloseable {
    private final Process browser;
    private final HttpServer calls;
    /**
     * The page target's DevTools socket; every request goes out through send on it, and its
     * listener completes the matching future.
     */
    private final WebSocket devtools;
    /**
     * Supplies DevTools message ids: each send takes the next one, so the first request gets 1.
     */
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Futures for requests still awaiting their reply, keyed by id; the listener removes and
     * completes an entry when a message with that id arrives, and a reply with no entry is
     * dropped.
     */
    private final Map<Integer, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();

    /**
     * The object the /call handler invokes. It is volatile because the handler runs on the
     * server's pool threads while open sets it on the test thread. Before open it is null, so a
     * call then fails inside the handler and is answered with an empty object.
     */
    private volatile Object bridge;
    /**
     * The session's WebView, read by until and choose; null until open runs, which keeps until
     * from forwarding scripts before then.
     */
    private android.webkit.WebView web;
    /**
     * The last script string forwarded to the page, compared by reference in until: the same
     * instance is not evaluated twice, while a new instance with equal text still is.
     */
    private String forwarded;
    /**
     * Params of the latest Page.fileChooserOpened event, set on the WebSocket listener thread and
     * taken, then cleared, by choose on the test thread.
     */
    private volatile JSONObject chooser;

    Chromium() throws Exception {
        calls = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is JSON with name and args. Every public bridge method with that name and
        // argument count is invoked, and the last match's result is kept. With no match the value
        // stays null and the page gets null.
        calls.createContext("/call", ex -> {
            String answer;
            try {
                JSONObject call = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray args = call.getJSONArray("args");
                Object value = null;
                for (Method m : bridge.getClass().getMethods())
                    if (m.getName().equals(call.getString("name")) && m.getParameterCount() == args.length()) {
                        Object[] in = new Object[args.length()];
                        // JSON nulls become Java null and other arguments keep their org.json
                        // types, so only methods whose parameter types accept those values
                        // succeed.
                        for (int i = 0; i < in.length; i++) in[i] = args.isNull(i) ? null : args.get(i);
                        m.setAccessible(true);
                        value = m.invoke(bridge, in);
                    }
                // A Java null becomes JSON null, so JSON.parse on the page finds the key with null
                // rather than missing it.
                answer = new JSONObject().put("value", value == null ? JSONObject.NULL : value).toString();
            } catch (Exception e) {
                // Any failure (bad JSON, a throwing method, no bridge yet) answers {}, so the
                // page's .value comes out undefined.
                answer = "{}";
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The page comes from another origin than this port, so the synchronous XMLHttpRequest
            // can read the reply only with this header.
            ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        // A cached pool gives each request its own thread, so a slow bridge method does not hold
        // back the next call.
        calls.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        calls.start();

        // A fresh profile directory per instance; the loop below reads the debugging port from its
        // DevToolsActivePort file.
        Path profile = Files.createTempDirectory("chromium");
        browser = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
            "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--remote-debugging-port=0", "--user-data-dir=" + profile, "about:blank")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Path port = profile.resolve("DevToolsActivePort");
        long end = System.currentTimeMillis() + 20_000;
        // Polls every 50 ms for up to 20 s until the file exists and has a line;
        // --remote-debugging-port=0 makes the browser choose the port and write it there.
        while (!Files.exists(port) || Files.readAllLines(port).isEmpty()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("chromium did not start");
            Thread.sleep(50);
        }
        HttpClient http = HttpClient.newHttpClient();
        // /json/list lists the open targets; the page opened for about:blank is the one to drive.
        JSONArray targets = new JSONArray(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
            + Files.readAllLines(port).get(0) + "/json/list")).build(), HttpResponse.BodyHandlers.ofString()).body());
        String target = null;
        // The last page-type target wins; with none, target stays null and URI.create throws.
        for (int i = 0; i < targets.length(); i++)
            if (targets.getJSONObject(i).getString("type").equals("page"))
                target = targets.getJSONObject(i).getString("webSocketDebuggerUrl");
        devtools = http.newWebSocketBuilder().buildAsync(URI.create(target), new WebSocket.Listener() {
            // Collects a message's text frames until the last one, because a DevTools message may
            // arrive split across several frames.
            private final StringBuilder text = new StringBuilder();
            @Override public CompletionStage<?> onText(WebSocket ws, CharSequence part, boolean last) {
                text.append(part);
                if (last) {
                    try {
                        JSONObject msg = new JSONObject(text.toString());
                        // Replies carry the id of their request; events have no id, and of them
                        // only the file chooser event is kept.
                        CompletableFuture<JSONObject> f = msg.has("id") ? waiting.remove(msg.getInt("id")) : null;
                        if (f != null) f.complete(msg);
                        if ("Page.fileChooserOpened".equals(msg.optString("method"))) chooser = msg.getJSONObject("params");
                        // With VIEWER_LOG set, events (not replies) are printed, cut to at most
                        // 4000 characters.
                        if (System.getenv("VIEWER_LOG") != null && !msg.has("id")) System.out.println("CDP " + msg.toString().substring(0, Math.min(4000, msg.toString().length())));
                    } catch (org.json.JSONException ignored) { }
                    // Cleared after every complete message, even one that failed to parse, so the
                    // next message starts empty.
                    text.setLength(0);
                }
                // Asks for one more message; the WebSocket delivers nothing further until this is
                // called.
                ws.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        // Runtime.enable makes the browser emit console and exception events, which are wanted
        // only when logging.
        if (System.getenv("VIEWER_LOG") != null) send("Runtime.enable", new JSONObject());
        send("Page.enable", new JSONObject());
        // With interception on, a file input opens no dialog and sends Page.fileChooserOpened
        // instead, which until hands to choose.
        send("Page.setInterceptFileChooserDialog", new JSONObject().put("enabled", true));
        // Runs before each document's own scripts. It installs a Proxy whose every property is a
        // function that posts {name, args} to /call with a synchronous XHR and returns the parsed
        // value, so page code gets its answer in place as from a Java interface.
        send("Page.addScriptToEvaluateOnNewDocument", new JSONObject().put("source",
            "window.AndroidDirect = new Proxy({}, { get: (_, name) => (...args) => {"
            + " const x = new XMLHttpRequest(); x.open('POST', 'http://127.0.0.1:" + calls.getAddress().getPort()
            + "/call', false); x.send(JSON.stringify({ name: name, args: args }));"
            + " return JSON.parse(x.responseText).value; } });"));
    }

    /** Loads a session's page from its proxy origin with its Bridge as window.AndroidDirect. */
    void open(DirectActivity session) throws Exception {
        // The bridge is set before navigating so the page's first AndroidDirect calls reach this
        // session.
        bridge = MachinesTest.bridge(session);
        web = DesktopTest.webView(session.getWindow().getDecorView());
        // The page loads from the URL the activity gave its WebView, so it has the same origin as
        // in the app.
        send("Page.navigate", new JSONObject().put("url", shadowOf(web).getLastLoadedUrl()));
        // Connect button text is the sign that the page's script has run; until pumps the looper
        // while waiting for it.
        until("!!document.getElementById('connect') && document.getElementById('connect').textContent !== ''", 30_000);
    }

    JSONObject send(String method, JSONObject params) throws Exception {
        int id = ids.incrementAndGet();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        // The future is registered before sending, so a fast reply always finds its waiter.
        waiting.put(id, answer);
        devtools.sendText(new JSONObject().put("id", id).put("method", method).put("params", params).toString(), true);
        // Waits up to 60 s; on a timeout the entry stays in waiting.
        return answer.get(60, TimeUnit.SECONDS);
    }

    /** The value of an expression in the page (awaited when it is a promise); null on an exception. */
    Object eval(String expression) throws Exception {
        // returnByValue brings objects back as JSON values; userGesture lets page code that needs
        // a user activation, such as clicks opening the file chooser, run.
        JSONObject r = send("Runtime.evaluate", new JSONObject().put("expression", expression)
            .put("returnByValue", true).put("awaitPromise", true).put("userGesture", true)).getJSONObject("result");
        // The outer result is the protocol reply's and the inner one the evaluated value's;
        // undefined has no value and so gives null, as a thrown exception does.
        return r.has("exceptionDetails") ? null : r.getJSONObject("result").opt("value");
    }

    /**
     * Runs the app's main looper until the expression is true in the page; what the activity
     * evaluates in its WebView on the way (replies, dictation) is evaluated in the page.
     */
    void until(String expression, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            // Each pass hands on a pending file chooser, runs one looper task and forwards a newly
            // evaluated script, repeating until the looper is idle; only then is the condition
            // checked.
            do {
                if (chooser != null) choose();
                if (!looper.isIdle()) looper.runOneTask();
                String js = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
                // forwarded is updated before eval, so the same script is not sent again while the
                // looper produces nothing new.
                if (js != null && js != forwarded) eval(forwarded = js);
            } while (!looper.isIdle());
            // Only a boolean true ends the wait; a truthy string or number does not.
            if (Boolean.TRUE.equals(eval(expression))) return;
            // The deadline is checked after the condition, so the expression always gets at least
            // one evaluation.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + expression);
            Thread.sleep(20);
        }
    }

    /** The page's file chooser goes to the activity's WebChromeClient, as a WebView hands it on. */
    private void choose() throws Exception {
        JSONObject opened = chooser;
        // Cleared before the callback runs, so the same event is not handled again on the next
        // pass.
        chooser = null;
        // The callback turns the chosen Uris into file paths and sets them on the input the event
        // named by backendNodeId; a null array, a cancel, sends an empty list.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {
            JSONArray paths = new JSONArray();
            for (int i = 0; uris != null && i < uris.length; i++) paths.put(uris[i].getPath());
            try {
                send("DOM.setFileInputFiles", new JSONObject().put("files", paths)
                    .put("backendNodeId", opened.getInt("backendNodeId")));
            } catch (Exception e) {
                // The callback cannot throw checked exceptions, so a failed send surfaces as an
                // AssertionError.
                throw new AssertionError(e);
            }
        }, params("selectMultiple".equals(opened.optString("mode"))
            ? WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE : WebChromeClient.FileChooserParams.MODE_OPEN));
    }

    /** What a WebView tells its WebChromeClient of the page's file input. */
    static WebChromeClient.FileChooserParams params(int mode) {
        // Accept types are empty and every other answer is null or false, so a client sees only
        // the mode.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public android.content.Intent createIntent() { return null; }
        };
    }

    @Override public void close() {
        // abort drops the socket without a close handshake; the browser and the call server then
        // stop, in the reverse of their start order.
        devtools.abort();
        browser.destroy();
        calls.stop(0);
    }
}
