package one.aidesk.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The list of hosts the user has used before, persisted on the device. */
final class Store {
    /**
     * Upper bound on stored entries; touch and applySync drop the entries at the tail of the list
     * beyond it.
     */
    private static final int MAX = 30;
    static final int DEFAULT_PORT = 3389;
    /**
     * Returned by direct instead of a URL when the inline port and the port field disagree, so
     * callers must check for it before treating the result as a URL.
     */
    static final String CONFLICT = "conflict";
    /** A hostname made of dot-separated DNS labels. */
    private static final Pattern HOSTNAME = Pattern.compile(
            "^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$");

    /**
     * One stored target; url is its identity and never changes, while the other fields are
     * metadata that sync merges.
     */
    static final class Entry {
        final String url;
        String name;
        /** True when the user gave the name, false while it merely mirrors the host. */
        boolean noted;
        /** Hue in degrees; -1 until picked, in which case the hue follows the url. */
        int hue = -1;
        /** Last time this entry was used, for most-recent ordering. */
        long used;
        /** Time of the last metadata change, compared during sync. */
        long changed;

        Entry(String url, String name) {
            this.url = url;
            this.name = name;
        }

        /** The direct address, or the URL's host; "" when the URL has none. */
        String host() {
            if (Store.isDirect(url)) return Store.directAddress(url);
            String h = Uri.parse(url).getHost();
            return h == null ? "" : h;
        }

        String title() {
            return name == null || name.isEmpty() ? host() : name;
        }
    }

    /** Validates a user-entered computer and returns its unique URL identity. */
    static String direct(String input) {
        return direct(input, "");
    }

    /** Validates host plus either inline ":port" or a separate port field. */
    static String direct(String input, String portInput) {
        // A null result means the input was rejected.
        if (input == null) return null;
        String value = input.trim();
        String separate = portInput == null ? "" : portInput.trim();
        int port = DEFAULT_PORT;
        boolean inlinePort = false;
        // Splits at the last colon, so "PC.lan:3390" gives port 3390 and host "PC.lan"; a trailing
        // "pc:" leaves empty port text and is rejected below.
        int colon = value.lastIndexOf(':');
        if (colon >= 0) {
            String portText = value.substring(colon + 1);
            // The 1-5 digit check keeps parseInt inside int range; "99999" passes it but fails the
            // range check.
            if (!portText.matches("\\d{1,5}")) return null;
            port = Integer.parseInt(portText);
            if (port < 1 || port > 65535) return null;
            value = value.substring(0, colon);
            inlinePort = true;
        }
        if (!separate.isEmpty()) {
            if (!separate.matches("\\d{1,5}")) return null;
            int fieldPort = Integer.parseInt(separate);
            if (fieldPort < 1 || fieldPort > 65535) return null;
            // "pc:3390" with field "3391" yields CONFLICT, and with field "3390" it is accepted;
            // this check runs before the host is validated.
            if (inlinePort && fieldPort != port) return CONFLICT;
            port = fieldPort;
        }
        // 253 characters is the overall limit; HOSTNAME allows 1-63 character labels that start
        // and end with a letter or digit and contain no colon.
        if (value.isEmpty() || value.length() > 253 ||
                !HOSTNAME.matcher(value).matches()) return null;
        return "rdp://" + value.toLowerCase(Locale.ROOT) + ":" + port;
    }

    static boolean isDirect(String url) {
        return url != null && url.startsWith("rdp://");
    }

    static String directHost(String url) {
        return Uri.parse(url).getHost();
    }

    static int directPort(String url) {
        int port = Uri.parse(url).getPort();
        // getPort gives -1 when the URL has no port, so the default is used instead.
        return port > 0 ? port : DEFAULT_PORT;
    }

    /** Omits port 3389 from user-visible host text, otherwise shows host:port. */
    static String directAddress(String url) {
        // This address, lowercased, is the key for sync data and tombstones; direct() parses it
        // back to the same URL.
        int port = directPort(url);
        if (port == DEFAULT_PORT) return directHost(url);
        return directHost(url) + ":" + port;
    }

    /** Accepts only https URLs with a host and no user info. */
    static String normalize(String input) {
        if (input == null) return null;
        Uri uri = Uri.parse(input.trim());
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty() ||
                uri.getUserInfo() != null) return null;
        return uri.toString();
    }

    /** True when both URLs share scheme, host and port. */
    static boolean sameOrigin(String source, String target) {
        // Ports are compared as parsed, so an explicit ":443" and an omitted port (-1) count as
        // different origins.
        Uri s = Uri.parse(source); Uri t = Uri.parse(target);
        return s.getScheme() != null && s.getScheme().equalsIgnoreCase(t.getScheme()) &&
                s.getHost() != null && s.getHost().equalsIgnoreCase(t.getHost()) &&
                s.getPort() == t.getPort();
    }

    private final SharedPreferences prefs;

    Store(Context context) {
        prefs = context.getSharedPreferences("connections", Context.MODE_PRIVATE);
    }

    List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        try {
            // A parse error stops reading and keeps the entries read so far; rows that are neither
            // valid https nor rdp URLs with a host are skipped.
            JSONArray array = new JSONArray(prefs.getString("list", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                if (normalize(o.optString("url")) == null &&
                        !(isDirect(o.optString("url")) && directHost(o.optString("url")) != null)) continue;
                Entry e = new Entry(o.getString("url"), o.optString("name"));
                e.noted = o.optBoolean("noted");
                e.hue = o.optInt("hue", -1);
                e.used = o.optLong("used");
                e.changed = o.optLong("changed");
                out.add(e);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * If building the JSON throws, nothing is written and the stored list stays as it was.
     */
    private void save(List<Entry> list) {
        JSONArray array = new JSONArray();
        try {
            for (Entry e : list)
                array.put(new JSONObject().put("url", e.url).put("name", e.name == null ? "" : e.name)
                        .put("noted", e.noted).put("hue", e.hue).put("used", e.used)
                        .put("changed", e.changed));
        } catch (Exception ignored) { return; }
        prefs.edit().putString("list", array.toString()).apply();
    }

    /** Records a URL as used now, moving it to the front of the list. */
    void touch(String url) {
        List<Entry> list = list();
        Entry match = null;
        // Scans the whole list and keeps the last equal URL.
        for (Entry e : list) if (e.url.equals(url)) match = e;
        if (match != null) list.remove(match);
        else {
            match = new Entry(url, "");
            // A new entry gets a change time, so sync exports a nonzero "at" for it.
            match.changed = System.currentTimeMillis();
        }
        match.used = System.currentTimeMillis();
        // Inserting at index 0 keeps the most recent entry first, so the trim below drops the
        // least recently used.
        list.add(0, match);
        while (list.size() > MAX) list.remove(list.size() - 1);
        save(list);
    }

    /** Keeps a host name fresh, but never overrides a name the user gave. */
    void rename(String url, String name) {
        List<Entry> list = list();
        // Noted entries are left alone, and no write happens when the name is unchanged; changed
        // is not bumped, so sync does not see this as a newer edit.
        for (Entry e : list) if (e.url.equals(url) && !e.noted && !name.equals(e.name)) {
            e.name = name;
            save(list);
            return;
        }
    }

    /** Explicit user edit: an empty name clears the user-given name. */
    void setName(String url, String name) {
        List<Entry> list = list();
        for (Entry e : list) {
            if (!e.url.equals(url)) continue;
            e.name = name;
            // An empty name clears noted, so rename may mirror the host name again.
            e.noted = !name.isEmpty();
            e.changed = System.currentTimeMillis();
            save(list);
            return;
        }
    }

    /** The stored name for a URL, or null when it has none. */
    String nameOf(String url) {
        for (Entry e : list()) if (e.url.equals(url))
            return e.name == null || e.name.isEmpty() ? null : e.name;
        return null;
    }

    void remove(String url) {
        List<Entry> list = list();
        long seen = 0;
        // The tombstone must beat the entry's own timestamps even if the clock is behind: with
        // changed 5000, used 7000 and now 6000 it becomes 7001, and applySync removes only when
        // the tombstone is newer than both.
        for (Entry e : list) if (e.url.equals(url)) seen = Math.max(e.changed, e.used) + 1;
        list.removeIf(e -> e.url.equals(url));
        save(list);
        // Only direct hosts get tombstones; https entries are removed locally only.
        if (isDirect(url)) {
            try {
                JSONObject removed = removed();
                removed.put(directAddress(url).toLowerCase(Locale.ROOT),
                        Math.max(System.currentTimeMillis(), seen));
                prefs.edit().putString("removed", removed.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    /**
     * The hue to colour a host with. Without a picked hue the result is
     * derived stably from the url.
     */
    int hueOf(Entry e) {
        // A picked hue in 0..359 wins. Otherwise a rolling hash by code point is taken modulo 360
        // at each step, so it stays in range: for url "ab", 7 gives (7*31+97)%360 = 314, then
        // (314*31+98)%360 = 112.
        if (e.hue >= 0 && e.hue < 360) return e.hue;
        int h = 7;
        for (int i = 0; i < e.url.length(); ) {
            int cp = e.url.codePointAt(i);
            h = (h * 31 + cp) % 360;
            i += Character.charCount(cp);
        }
        return h;
    }

    /** Direct-host deletion tombstones keyed by address, in epoch milliseconds. */
    JSONObject removed() {
        // Missing or malformed stored JSON yields an empty object.
        try { return new JSONObject(prefs.getString("removed", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /** Direct RDP entries, removals and schedules for sync. */
    JSONObject syncData() {
        JSONObject conns = new JSONObject(), out = new JSONObject();
        try {
            for (Entry e : list()) {
                if (!isDirect(e.url)) continue;
                // Names are exported only when the user gave them, and hueOf exports a derived hue
                // too. "at" falls back to used when the entry has no change time.
                conns.put(directAddress(e.url).toLowerCase(Locale.ROOT),
                        new JSONObject().put("name", e.noted ? e.name : "")
                                .put("noted", e.noted).put("hue", hueOf(e))
                                .put("used", e.used).put("at",
                                        e.changed > 0 ? e.changed : e.used));
            }
            // If anything throws, the partially filled object is still returned.
            out.put("v", 1).put("conns", conns).put("removed", removed())
                    .put("scheds", scheds());
        } catch (Exception ignored) {}
        return out;
    }

    /** Merges newer remote metadata, tombstones and schedules; returns whether anything changed. */
    boolean applySync(JSONObject remote) {
        boolean changed = false;
        List<Entry> list = list();
        JSONObject conns = remote.optJSONObject("conns");
        JSONObject removed = remote.optJSONObject("removed");
        if (conns != null) for (Iterator<String> it = conns.keys(); it.hasNext(); ) {
            String address = it.next(), url = direct(address);
            JSONObject meta = conns.optJSONObject(address);
            if (meta == null || url == null || CONFLICT.equals(url)) continue;
            Entry match = null;
            for (Entry e : list) if (e.url.equals(url)) match = e;
            // An un-noted remote name arrives as empty, so a mirrored host name never overrides
            // anything.
            String name = meta.optBoolean("noted") ? meta.optString("name") : "";
            if (match == null) {
                Entry e = new Entry(url, name);
                e.noted = !name.isEmpty();
                e.hue = meta.optInt("hue", -1);
                e.used = meta.optLong("used");
                e.changed = meta.optLong("at");
                list.add(e);
                changed = true;
            } else {
                // Only a strictly newer remote "at" replaces the name and noted flag; equal times
                // keep the local values, and a negative or missing hue leaves the local hue.
                if (meta.optLong("at") > match.changed) {
                    match.name = name; match.noted = !name.isEmpty();
                    if (meta.has("hue") && meta.optInt("hue", -1) >= 0)
                        match.hue = meta.optInt("hue");
                    match.changed = meta.optLong("at");
                    changed = true;
                }
                // Use time is merged on its own by taking the later value.
                if (meta.optLong("used") > match.used) {
                    match.used = meta.optLong("used"); changed = true;
                }
            }
        }
        if (removed != null) {
            for (Iterator<String> it = removed.keys(); it.hasNext(); ) {
                String address = it.next(), url = direct(address);
                long at = removed.optLong(address);
                if (url == null) continue;
                // Iterates over a copy so entries can be removed during the scan; a host used or
                // edited after the deletion time survives.
                for (Entry e : new ArrayList<>(list)) {
                    if (e.url.equals(url) && at > Math.max(e.changed, e.used)) {
                        list.remove(e); changed = true;
                    }
                }
            }
            // The stored tombstones are replaced by the remote object as a whole, not merged with
            // the local one.
            prefs.edit().putString("removed", removed.toString()).apply();
        }
        JSONObject scheds = remote.optJSONObject("scheds");
        // Schedules are replaced wholesale whenever their JSON text differs from the stored text.
        if (scheds != null && !scheds.toString().equals(scheds().toString())) {
            prefs.edit().putString("scheds", scheds.toString()).apply();
            changed = true;
        }
        // Newest-used first, then trimmed to MAX, matching the order touch keeps.
        list.sort((left, right) -> Long.compare(right.used, left.used));
        while (list.size() > MAX) list.remove(list.size() - 1);
        save(list);
        return changed;
    }

    /** Direct-host schedules keyed by id, with update times and tombstones. */
    JSONObject scheds() {
        try { return new JSONObject(prefs.getString("scheds", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /** Returns live schedules for one host. */
    JSONArray schedsOf(String address) {
        // A null address becomes "", which matches no schedule written by setScheds.
        String key = address == null ? "" : address.toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray(); JSONObject all = scheds();
        try { for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String id = it.next(); JSONObject s = all.optJSONObject(id);
            // Gone markers and other hosts' schedules are skipped.
            if (s == null || s.optBoolean("gone") || !key.equals(s.optString("addr"))) continue;
            out.put(new JSONObject().put("id", id).put("text", s.optString("text"))
                    .put("repeat", s.optString("repeat")).put("at", s.optString("at"))
                    .put("minutes", s.optInt("minutes")).put("u", s.optLong("u")));
        } } catch (Exception ignored) {}
        return out;
    }

    /** Replaces one host's schedules, marking dropped ones as gone. */
    boolean setScheds(String address, JSONArray updates) {
        String key = address == null ? "" : address.toLowerCase(Locale.ROOT);
        // A null or empty address or a null array changes nothing and returns false.
        if (key.isEmpty() || updates == null) return false;
        JSONObject all = scheds(); boolean changed = false; Set<String> live = new HashSet<>();
        long now = System.currentTimeMillis();
        try {
            // Only the first 10 updates are considered.
            for (int i = 0; i < Math.min(10, updates.length()); i++) {
                JSONObject u = updates.optJSONObject(i); if (u == null) continue;
                String id = u.optString("id"), repeat = u.optString("repeat");
                String text = u.optString("text").trim(); String at = u.optString("at");
                if (text.length() > 1000) text = text.substring(0, 1000);
                // Minutes are clamped to 5..1440, so a missing value (0) becomes 5 and 2000
                // becomes 1440.
                int minutes = Math.max(5, Math.min(1440, u.optInt("minutes")));
                // Invalid items are skipped without being marked live, so an existing schedule
                // with that id on this host is marked gone below.
                if (!id.matches("[A-Za-z0-9-]{8,64}") ||
                        !(repeat.equals("once") || repeat.equals("daily") || repeat.equals("every")) ||
                        text.isEmpty() || (!repeat.equals("every") && !at.matches("\\d\\d:\\d\\d"))) continue;
                live.add(id); JSONObject old = all.optJSONObject(id);
                // "every" schedules keep no time of day and the others keep no interval, so the
                // equality check below compares normalized values.
                if (repeat.equals("every")) at = ""; if (!repeat.equals("every")) minutes = 0;
                // An identical live schedule keeps its old "u", so no change is reported.
                if (old != null && !old.optBoolean("gone") && key.equals(old.optString("addr")) &&
                        text.equals(old.optString("text")) && repeat.equals(old.optString("repeat")) &&
                        at.equals(old.optString("at")) && minutes == old.optInt("minutes")) continue;
                all.put(id, new JSONObject().put("addr", key).put("text", text).put("repeat", repeat)
                        .put("at", at).put("minutes", minutes)
                        .put("u", Math.max(now, (old == null ? 0 : old.optLong("u")) + 1)));
                changed = true;
            }
            // This host's live schedules that were not in the update become gone markers with a
            // newer "u", so sync can spread the deletion.
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String id = it.next(); JSONObject s = all.optJSONObject(id);
                if (s == null || s.optBoolean("gone") || !key.equals(s.optString("addr")) ||
                        live.contains(id)) continue;
                all.put(id, new JSONObject().put("addr", key).put("gone", true)
                        .put("u", Math.max(now, s.optLong("u") + 1))); changed = true;
            }
        } catch (Exception ignored) { return false; }
        // The schedules are written only when something changed.
        if (changed) prefs.edit().putString("scheds", all.toString()).apply();
        return changed;
    }
}
