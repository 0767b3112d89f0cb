package one.aidesk.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Country of an address, looked up online (ipwho.is) and cached.
 *
 * LAN addresses are never looked up.
 */
final class Geo {

    private static final String SERVICE = "https://ipwho.is/";

    /**
     * One thread, so lookups go out one at a time in the order they were asked.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    // Addresses with a lookup in flight, shared by every instance so each is asked once.
    private static final Set<String> asking = new HashSet<>();

    // Keyed by address and language, since country names are localized text.
    private static final java.util.Map<String, JSONObject> details =
            new java.util.concurrent.ConcurrentHashMap<>();

    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    Geo(Context context) {
        prefs = context.getSharedPreferences("geo", Context.MODE_PRIVATE);
    }

    /** Cached country code for an address, "LAN", or "" if not known yet. */
    String code(String ip) {
        // Keys are lower-cased, so "FE80::1" and "fe80::1" share one entry.
        return ip == null ? "" : prefs.getString(ip.toLowerCase(java.util.Locale.ROOT), "");
    }

    /** The label shown on screen for a cached code. */
    static String label(String code, String lanText) {
        if (code == null || code.isEmpty()) return "";
        return code.equals("LAN") ? lanText : code;
    }

    /**
     * Look an address up once and remember it. Calls back on the main thread only when
     * something is newly known, so a caller can redraw exactly what changed.
     */
    void ask(String ip, Runnable done) {
        if (ip == null || ip.isEmpty()) return;
        final String key = ip.toLowerCase(java.util.Locale.ROOT);
        // Nothing happens when a code is already cached or the same address is already in flight.
        if (!code(key).isEmpty() || !asking.add(key)) return;
        POOL.execute(() -> {
            String found = look(key);
            main.post(() -> {
                asking.remove(key);
                // A failed lookup is not stored, so a later ask tries again.
                if (found.isEmpty()) return;
                prefs.edit().putString(key, found).apply();
                done.run();
            });
        });
    }

    /**
     * City and country for a sheet about this address.
     *
     * A LAN address is answered locally, with no lookup at all. Everything else goes to
     * ipwho.is, in the language the sheet is shown in.
     *
     * Returns { country, city, code } for a public address, { kind:"private" } for LAN,
     * or null when there is no answer.
     */
    JSONObject detail(String ip, String lang) {
        try {
            // Strips IPv6 brackets ("[::1]" becomes "::1"). This method does network I/O and must
            // be called off the main thread.
            InetAddress a = InetAddress.getByName(ip.replaceAll("^\\[|\\]$", ""));
            if (isPrivate(a)) {
                // Also cached as "LAN", so code() answers without another check.
                prefs.edit().putString(ip.toLowerCase(java.util.Locale.ROOT), "LAN").apply();
                return new JSONObject().put("kind", "private");
            }
            String addr = a.getHostAddress();
            String key = addr + "|" + lang;
            JSONObject hit = details.get(key);
            if (hit != null) return hit;

            // "zh-TW" maps to "zh-CN", "ja" stays "ja", and any other language maps to "en".
            String want = lang.startsWith("zh") ? "zh-CN"
                    : lang.equals("ja") ? "ja" : "en";
            JSONObject r = fetch(SERVICE + addr + "?lang=" + want + "&fields=success,country,country_code,city");
            // A missing "success" counts as success; without a country name there is no answer,
            // and nothing is cached.
            if (r == null || !r.optBoolean("success", true) || r.optString("country").isEmpty()) return null;

            String code = r.optString("country_code");
            JSONObject out = new JSONObject()
                    .put("kind", "public")
                    .put("country", clip(r.optString("country")))
                    .put("city", clip(r.optString("city")))
                    .put("code", code.matches("[A-Za-z]{2}") ? code.toUpperCase(java.util.Locale.ROOT) : "");
            details.put(key, out);
            if (!out.optString("code").isEmpty()) {
                // Stored under the address as given, the same key that code() reads.
                prefs.edit().putString(ip.toLowerCase(java.util.Locale.ROOT), out.optString("code")).apply();
            }
            return out;
        } catch (Exception ignore) {
            return null;
        }
    }

    private static String clip(String s) {
        String t = s.trim();
        // Trimmed, then cut to 60 characters.
        return t.length() > 60 ? t.substring(0, 60) : t;
    }

    private static JSONObject fetch(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            if (c.getResponseCode() != 200) return null;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0 && out.size() < 4000) out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignore) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Private and reserved ranges are never sent anywhere.
     */
    private static boolean isPrivate(InetAddress a) {
        // Covers 127/8, ::1, 10/8, 172.16/12, 192.168/16, link-local and the wildcard address.
        if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()
                || a.isAnyLocalAddress()) return true;
        if (a instanceof java.net.Inet4Address) {
            byte[] b = a.getAddress();
            // 100.64.0.0/10 - carrier grade NAT.
            return (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 0x40;
        }
        byte[] b = a.getAddress();
        // True when the first byte is 0xfc or 0xfd.
        return (b[0] & 0xfe) == 0xfc; // fc00::/7
    }

    private static String look(String ip) {
        HttpURLConnection c = null;
        try {
            InetAddress a = InetAddress.getByName(ip);
            // LAN addresses are answered without any network request.
            if (isPrivate(a)) return "LAN";

            c = (HttpURLConnection) new URL(SERVICE + a.getHostAddress()
                    + "?fields=success,country_code").openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            if (c.getResponseCode() != 200) return "";
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0 && out.size() < 4000) out.write(buf, 0, n);
            }
            JSONObject r = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            String code = r.optString("country_code");
            return r.optBoolean("success", true) && code.matches("[A-Za-z]{2}")
                    ? code.toUpperCase(java.util.Locale.ROOT) : "";
        } catch (Exception ignore) {
            return "";
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
