package one.aidesk.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sync connections with the operator's platform.
 *
 * Sign in against the official endpoint or a custom endpoint, then exchange the
 * connections snapshot and report network events and installs.
 *
 * Persisted login lives in the 'account' preferences:
 *   url      — endpoint base
 *   token    — sealed (Vault) bearer, or absent when signed out
 *   email    — account label shown in settings
 *   version  — last-synced config version (the optimistic-concurrency base)
 *   synced   — when the last sync succeeded (ms since epoch)
 *   error    — code of the last sync failure, or empty
 *   server   — "official" or "custom"
 *   custom   — the saved custom endpoint
 *
 * Every call runs off the main thread; callbacks are posted back to it.
 */
final class Sync {

  /**
   * When this is empty, server() always answers "custom" and useServer never picks the official
   * endpoint.
   */
  static final String OFFICIAL = "https://sync.example";

  private final Context ctx;
  private final SharedPreferences prefs;
  private final Store store;

  Sync(Context ctx) {
    this.ctx = ctx.getApplicationContext();
    this.prefs = ctx.getSharedPreferences("account", Context.MODE_PRIVATE);
    this.store = new Store(ctx);
  }

  // ---- persisted account state -------------------------------------------

  boolean signedIn() { return token() != null && !url().isEmpty(); }

  String email() { return prefs.getString("email", ""); }

  /** "official" or "custom" — which endpoint this build may use. */
  String server() {
    // With no official endpoint, the stored choice is ignored.
    if (OFFICIAL.isEmpty()) return "custom";
    return prefs.getString("server", "official");
  }

  /** The saved custom endpoint. */
  String customUrl() { return prefs.getString("custom", ""); }
  long synced() { return prefs.getLong("synced", 0L); }
  String lastError() { return prefs.getString("error", ""); }

  private String url() { return prefs.getString("url", ""); }
  /**
   * Null when no token is stored or Vault cannot open it.
   */
  private String token() { return Vault.openText(prefs.getString("token", null)); }

  private String base() {
    return clean("custom".equals(server()) ? customUrl() : OFFICIAL);
  }

  private static String device() {
    return (Build.MANUFACTURER + " " + Build.MODEL + " · Android").trim();
  }

  // ---- operator endpoint + sign-in ---------------------------------------

  /** Clean an endpoint to its origin. https only, or nothing. */
  static String clean(String raw) {
    try {
      String v = raw == null ? "" : raw.trim();
      if (!v.matches("(?i)^https?://.*")) v = "https://" + v;
      URL u = new URL(v);
      if ("https".equals(u.getProtocol()) && !u.getHost().isEmpty()) {
        // getPort() is -1 when no port was written, so the default port is left off.
        return "https://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
      }
    } catch (Exception ignored) {}
    return "";
  }

  /** Post a network event for the signed-in account, best effort; false when signed out. */
  boolean reportNet(JSONObject event) {
    // Token and endpoint are read on the caller's thread, so a logout queued later cannot change
    // this request.
    String t = token();
    String b = url();
    if (t == null || b.isEmpty()) return false;
    POOL.execute(() -> {
      try {
        call(b, "POST", "/net", event, t);
      } catch (Exception ignored) {}
    });
    return true;
  }

  /** Report an install or upgrade once per app version; the token is sent only to the signed-in endpoint. */
  void reportInstall() {
    SharedPreferences install = ctx.getSharedPreferences("install", Context.MODE_PRIVATE);
    String version = BuildConfigLite.version(ctx).replaceFirst("^v", "");
    String previous = install.getString("version", "");
    String b = base();
    // Runs only once per app version. An empty version or no usable endpoint skips the report and
    // leaves nothing recorded.
    if (version.isEmpty() || version.equals(previous) || b.isEmpty()) return;
    String id = install.getString("id", "");
    if (id.isEmpty()) {
      id = UUID.randomUUID().toString();
      install.edit().putString("id", id).apply();
    }
    // a fresh install has no recorded version, no saved connections and no account
    boolean upgrade = !(previous.isEmpty()
        && ctx.getSharedPreferences("connections", Context.MODE_PRIVATE).getAll().isEmpty()
        && !prefs.contains("email"));
    JSONObject body = new JSONObject();
    try {
      body.put("product", "android")
          .put("event", upgrade ? "upgrade" : "install")
          .put("install_id", id)
          .put("version", version)
          .put("prev_version", previous)
          .put("os", "Android")
          .put("os_version", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
          .put("arch", Build.SUPPORTED_ABIS.length > 0 ? cut(Build.SUPPORTED_ABIS[0], 16) : "")
          .put("model", cut((Build.MANUFACTURER + " " + Build.MODEL).trim(), 96))
          .put("locale", cut(Locale.getDefault().toLanguageTag(), 16));
    } catch (Exception e) {
      return;
    }
    // The token goes only to the endpoint it was issued by, never to a newly chosen one.
    String t = signedIn() && b.equals(url()) ? token() : null;
    POOL.execute(() -> {
      try {
        call(b, "POST", "/install", body, t);
      } catch (Fail e) {
        // Any other failure leaves the version unrecorded, so the next call reports again. call()
        // throws nothing but Fail.
        if (e.status != 422) return;   // retried next time; 422 counts as recorded
      }
      install.edit().putString("version", version).apply();
    });
  }

  /**
   * Truncates by UTF-16 units. cut("arm64-v8a", 4) gives "arm6".
   */
  private static String cut(String s, int max) {
    if (s == null) return "";
    return s.length() > max ? s.substring(0, max) : s;
  }

  /** Choose and verify the endpoint; yields its register and captcha flags. */
  void useServer(String server, String custom, Done done) {
    bg(done, () -> {
      // An empty official endpoint forces "custom", whatever was asked for.
      String chosen = "custom".equals(server) || OFFICIAL.isEmpty() ? "custom" : "official";
      String b = "custom".equals(chosen) ? clean(custom) : clean(OFFICIAL);
      if (b.isEmpty()) throw new Fail("url", "", 0, null);
      JSONObject info = call(b, "GET", "/info", null, null);
      // The /info reply must name this service before the choice is saved; otherwise nothing is
      // persisted.
      if (!"aidesk-client-sync".equals(info.optString("service"))) throw new Fail("notplatform", "", 0, null);
      prefs.edit()
          .putString("server", chosen)
          .putString("custom", "custom".equals(chosen) ? b : customUrl())
          .apply();
      return new JSONObject().put("register", info.optBoolean("register")).put("captcha", info.optBoolean("captcha"));
    });
  }

  /** A fresh PNG challenge (base64 data URL) + its opaque id. */
  void captcha(Done done) {
    bg(done, () -> {
      String b = base();
      if (b.isEmpty()) throw new Fail("url", "", 0, null);
      JSONObject challenge = call(b, "POST", "/captcha", new JSONObject(), null);
      if (challenge.optString("id").isEmpty()
          || !challenge.optString("image").startsWith("data:image/png;base64,")) {
        throw new Fail("http", "", 0, null);
      }
      return challenge;
    });
  }

  /** Email an account verification code. */
  void sendCode(String email, String purpose, String captchaId, String captcha, Done done) {
    bg(done, () -> call(base(), "POST", "/code", new JSONObject()
        .put("email", email)
        .put("purpose", purpose)
        .put("captcha_id", captchaId == null ? "" : captchaId)
        .put("captcha", captcha == null ? "" : captcha.trim()), null));
  }

  /** Email + password sign-in, with an optional captcha. */
  void login(String email, String password, String captchaId, String captcha, Done done) {
    signIn("/login", email, null, password, captchaId, captcha, done);
  }

  /** Signup with an emailed code; no captcha. */
  void register(String email, String code, String password, Done done) {
    signIn("/register", email, code, password, null, null, done);
  }

  void reset(String email, String code, String password, Done done) {
    signIn("/password/reset", email, code, password, null, null, done);
  }

  private void signIn(String path, String email, String code, String password,
                      String captchaId, String captcha, Done done) {
    bg(done, () -> {
      String b = base();
      if (b.isEmpty()) throw new Fail("url", "", 0, null);
      // The code and captcha are added only when given. Login sends a captcha; register and reset
      // send a code.
      JSONObject body = new JSONObject().put("email", email).put("password", password).put("device", device());
      if (code != null) body.put("code", code);
      if (captchaId != null) body.put("captcha_id", captchaId).put("captcha", captcha == null ? "" : captcha.trim());
      JSONObject r = call(b, "POST", path, body, null);
      String sealedToken = Vault.sealText(r.optString("token"));
      // No unsealed token is ever written; a sealing failure aborts the sign-in before prefs
      // change.
      if (sealedToken == null) throw new Fail("encrypt", "", 0, null);
      prefs.edit()
          .putString("url", b)
          .putString("email", r.optString("email"))
          .putString("token", sealedToken)
          .putInt("version", 0)
          .putString("error", "")
          .apply();
      // This runs before the callback, so the caller sees the result only after the first sync
      // attempt.
      try { syncBlocking(); } catch (Exception ignored) {}   // first take; next sync retries any failure
      return r;
    });
  }

  /** Forget the account here, tell the server best-effort. Connections stay put. */
  void logout(Runnable done) {
    // These are read before the prefs are cleared; after the edit both would be gone.
    String b = url();
    String t = token();
    prefs.edit().remove("token").remove("url").remove("email").remove("version").remove("synced").remove("error").apply();
    POOL.execute(() -> {
      try {
        if (t != null && !b.isEmpty()) call(b, "POST", "/logout", new JSONObject(), t);
      } catch (Exception ignored) {}   // best effort — the local forget is what matters
    });
    // Posted at once. The callback does not wait for the server's logout.
    main.post(done);
  }

  /** The account's machines (GET /api/client/machines). */
  void machines(Done done) {
    // When signed out, both code and result are null.
    if (!signedIn()) { main.post(() -> done.done(null, null)); return; }
    String b = url();
    String t = token();
    bg(done, () -> call(b, "GET", "/machines", null, t));
  }

  /** 'wss://…/api/client/relay?machine=NODE' for a machine. Null when not signed in or the
   *  node id is not a valid segment. */
  String relayUrl(String node) {
    // The node pattern keeps the id safe to append to the query unencoded.
    if (!signedIn() || node == null || !node.matches("[0-9a-z-]{1,64}")) return null;
    return url().replaceFirst("^http", "ws") + "/api/client/relay?machine=" + node;
  }

  /** The bearer token for the relay handshake. */
  String relayToken() { return token(); }

  /** Synchronise now. '{changed:true}' when connections were added/updated/removed here. */
  void syncNow(Done done) {
    // When signed out, the result is an empty object with no 'changed' key.
    if (!signedIn()) { main.post(() -> done.done(null, new JSONObject())); return; }
    bg(done, () -> new JSONObject().put("changed", syncBlocking()));
  }

  /**
   * The merge cycle (blocking; run off-main). Returns true when connections
   * were added, updated or removed locally.
   *
   * A conflict (409) adopts the live config as the next base and merges again;
   * after 3 rounds the conflict is recorded as the last error.
   */
  private boolean syncBlocking() throws Exception {
    String b = url();
    String t = token();
    if (t == null || b.isEmpty()) return false;
    try {
      JSONObject config = call(b, "GET", "/config", null, t);
      boolean changed = false;
      // Each round merges local data with the latest known remote config, applies the merge
      // locally, then offers it with that config's version as the base.
      for (int round = 0; round < 3; round++) {
        JSONObject merged = merge(store.syncData(), config.optJSONObject("data"));
        changed |= store.applySync(merged);
        try {
          JSONObject put = call(b, "PUT", "/config", new JSONObject()
              .put("data", store.syncData())
              .put("base_version", config.optInt("version"))
              .put("device", device()), t);
          prefs.edit().putInt("version", put.optInt("version")).putLong("synced", System.currentTimeMillis()).putString("error", "").apply();
          return changed;
        } catch (Fail e) {
          // A 409 without a detail body cannot be re-merged, so it fails at once.
          if (!"conflict".equals(e.code) || e.detail == null) throw e;
          config = e.detail;   // merge again against the live config on the next round
        }
      }
      throw new Fail("conflict", "", 409, null);
    } catch (Fail e) {
      // This outer catch also sees Fails rethrown from the loop. Other exceptions are not recorded
      // as the last error.
      if ("auth".equals(e.code)) prefs.edit().remove("token").apply();   // signed out elsewhere: idle until sign-in
      prefs.edit().putString("error", e.code).apply();
      throw e;
    }
  }

  // ---- merge rules ---------------------------------------------------------

  private static final long KEEP_REMOVED = 180L * 24 * 60 * 60 * 1000;   // 180 days

  /**
   * Union of two sync payloads: <conns,removed,scheds> (either side may be null).
   * By-id connections keep the copy with the later 'at' and the max 'used'; a removal
   * record drops a connection whose 'at' and 'used' are both older than it; 'scheds'
   * ({id → {config,u,gone}}) merge last-update-wins, dropping tombstones past the window.
   */
  static JSONObject merge(JSONObject aObj, JSONObject bObj) {
    JSONObject byId = new JSONObject();
    JSONObject removed = new JSONObject();
    JSONObject out = new JSONObject();
    long now = System.currentTimeMillis();
    try {
      for (JSONObject side : new JSONObject[] { aObj, bObj }) {
        if (side == null) continue;
        // removed-id union: id → latest deletion time, kept while inside the window.
        JSONObject rem = side.optJSONObject("removed");
        if (rem != null) {
          for (Iterator<String> it = rem.keys(); it.hasNext();) {
            String id = it.next();
            long t = rem.optLong(id);
            // Removals at or before the window edge are forgotten; duplicates keep the later time.
            if (t > now - KEEP_REMOVED) removed.put(id, Math.max(removed.optLong(id), t));
          }
        }
        // per id, the copy with the later 'at' wins; 'used' takes the max of both.
        JSONObject conns = side.optJSONObject("conns");
        if (conns != null) {
          for (Iterator<String> it = conns.keys(); it.hasNext();) {
            String id = it.next();
            JSONObject c = conns.optJSONObject(id);
            if (c == null) continue;
            JSONObject cur = byId.optJSONObject(id);
            // On equal 'at', the copy seen first (aObj) wins. The copy made here keeps the inputs
            // unmodified.
            JSONObject keep = new JSONObject((cur == null || c.optLong("at") > cur.optLong("at")) ? c.toString() : cur.toString());
            keep.put("used", Math.max(cur == null ? 0 : cur.optLong("used"), c.optLong("used")));
            byId.put(id, keep);
          }
        }
      }
      // a connection is gone only when its deletion outranks its last visible change.
      for (Iterator<String> it = removed.keys(); it.hasNext();) {
        String id = it.next();
        JSONObject c = byId.optJSONObject(id);
        // Strictly newer only: a removal at the same time as an edit or use keeps the connection.
        if (c != null && removed.optLong(id) > Math.max(c.optLong("at"), c.optLong("used"))) byId.remove(id);
      }

      // 'scheds': union by id, last-update/tombstone wins, purge gone past the window.
      JSONObject scheds = new JSONObject();
      for (JSONObject side : new JSONObject[] { aObj, bObj }) {
        JSONObject ss = side == null ? null : side.optJSONObject("scheds");
        if (ss == null) continue;
        for (Iterator<String> it = ss.keys(); it.hasNext();) {
          String id = it.next();
          JSONObject s = ss.optJSONObject(id);
          // Ids outside 8–64 of [A-Za-z0-9-] are silently dropped.
          if (s == null || !id.matches("[A-Za-z0-9-]{8,64}")) continue;
          long u = s.optLong("u");
          if (s.optBoolean("gone") && u <= now - KEEP_REMOVED) continue;     // gone window closed
          JSONObject cur = scheds.optJSONObject(id);
          // Equal 'u' keeps the first side's entry.
          if (cur == null || u > cur.optLong("u")) scheds.put(id, new JSONObject(s.toString()));   // newer update/tombstone wins
        }
      }

      // Written only at the end, so any exception above yields an empty object.
      out.put("v", 1).put("conns", byId).put("removed", removed).put("scheds", scheds);
    } catch (Exception ignored) {}
    return out;
  }

  // ---- off-main plumbing --------------------------------------------------

  /** A failed call: a short code, the server's message, the HTTP status and the error detail. */
  private static final class Fail extends Exception {
    /**
     * The message holds the server's text, and bg prefers it over the code.
     */
    final String code;       // auth · conflict · http · net · url · notplatform · encrypt
    final int status;
    final JSONObject detail; // the error body's 'detail' object, or null
    Fail(String code, String message, int status, JSONObject detail) {
      super(message);
      this.code = code;
      this.status = status;
      this.detail = detail;
    }
  }

  private JSONObject call(String base, String method, String path, JSONObject body, String token) throws Fail {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(base + "/api/client" + path).openConnection();
      // 15 s each to connect and to read.
      c.setConnectTimeout(15000);
      c.setReadTimeout(15000);
      c.setRequestMethod(method);
      c.setRequestProperty("Accept", "application/json");
      if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
          os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = c.getResponseCode();
      StringBuilder text = new StringBuilder();
      // An error status has its body on the error stream. A 3xx is read from the input stream and
      // still fails below.
      try (InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream()) {
        if (is != null) {
          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          byte[] b = new byte[4096];
          int n;
          // the body is read up to about 600 kB
          while ((n = is.read(b)) > 0 && buf.size() < 600000) buf.write(b, 0, n);
          try { text = new StringBuilder(buf.toString("UTF-8")); } catch (Exception ignored) {}
        }
      }
      JSONObject doc = null;
      // A body that is not JSON is treated as empty: success gives {}, and an error gets no
      // message.
      try { doc = text.length() == 0 ? null : new JSONObject(text.toString()); } catch (Exception ignored) {}
      if (status >= 300) {
        Object detail = doc == null ? null : doc.opt("detail");
        String message = detail instanceof String ? (String) detail
            : detail instanceof JSONObject ? ((JSONObject) detail).optString("message") : "";
        // 401 maps to "auth" and 409 to "conflict"; every other status of 300 or more maps to
        // "http".
        throw new Fail(status == 401 ? "auth" : status == 409 ? "conflict" : "http", message, status,
            detail instanceof JSONObject ? (JSONObject) detail : null);
      }
      return doc == null ? new JSONObject() : doc;
    } catch (Fail e) {
      throw e;
    } catch (Exception e) {
      throw new Fail("net", "", 0, null);   // any transport failure is reported as 'net'
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private interface Work {
    JSONObject run() throws Exception;
  }

  interface Done {
    void done(String code, JSONObject result);
  }

  /**
   * One shared thread for all instances, so sign-in, sync, logout and reports run strictly in
   * submission order.
   */
  private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
  private static final Handler main = new Handler(Looper.getMainLooper());

  /** Run off-main, report back on main. code: null on success. */
  private void bg(Done done, Work work) {
    POOL.execute(() -> {
      String code = null;
      JSONObject result = null;
      try {
        result = work.run();
      } catch (Fail e) {
        // The callback gets the server's message when there is one, else the short code.
        code = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.code;
      } catch (Exception e) {
        // Non-Fail errors, such as JSON building, are reported as "general".
        code = "general";
      }
      String finalCode = code;
      JSONObject finalResult = result;
      main.post(() -> done.done(finalCode, finalResult));
    });
  }
}
