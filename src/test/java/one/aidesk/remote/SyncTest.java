/*
 * Checks the app's sync against a StandIn server, with a second device played by call(), which
 * speaks JSON over HTTP to the same client API. twoDevicesMerge registers the app's account, lets
 * the other device edit the shared config with newer timestamps, syncs from the settings screen
 * and asserts that the local Store took the rename, removal, new link and schedule while the
 * server kept the other device's link. aStaleBaseMergesAgainAfterAConflict routes the app through
 * a relay that lets the other device write between the app's read and write, so the app's first
 * write carries an outdated base version and must be merged and sent again.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync now: this device's and another device's links, renames, removals and schedules merge. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Before public void keystore() { Ui.keystore(); }

    /** The other device: the same account, speaking to the platform directly. */
    static JSONObject call(String method, String url, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // A token, when given, is sent as a bearer credential; login passes none.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // Error statuses still yield a parsed body because the error stream is read instead; a
        // body that is not JSON throws.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void twoDevicesMerge() throws Exception {
        try (StandIn server = StandIn.custom()) {
            Store store = new Store(RuntimeEnvironment.getApplication());
            // Two links exist locally before the account is registered, so the first sync has them
            // to upload.
            store.touch("rdp://a.example:3389");
            store.touch("rdp://b.example:3389");
            AccountTest.register(new Sync(RuntimeEnvironment.getApplication()), server, "ann@example.com");
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Opening settings starts a sync; the test waits until its syncing label disappears.
            Ui.until(() -> Ui.text(s.getWindow().getDecorView(), s.getString(R.string.acct_syncing)) == null, 10_000);

            String api = server.url() + "/api/client";
            String token = call("POST", api + "/login", null,
                new JSONObject().put("email", "ann@example.com").put("password", "long-password")).getString("token");
            JSONObject config = call("GET", api + "/config", token, null);
            JSONObject data = config.getJSONObject("data");
            assertTrue(data.getJSONObject("conns").has("b.example"));
            // Every edit is stamped a minute ahead so the other device's changes are newer than
            // anything the app wrote.
            long later = System.currentTimeMillis() + 60_000;
            data.getJSONObject("conns").put("c.example:3390",
                new JSONObject().put("name", "").put("noted", false).put("hue", 10).put("used", later).put("at", later));
            // Config keys are the links without scheme and default port, while a non-default port
            // stays in the key, as the c.example:3390 entry shows.
            data.getJSONObject("conns").getJSONObject("a.example").put("name", "Lab").put("noted", true).put("at", later);
            data.getJSONObject("removed").put("b.example", later);
            data.getJSONObject("scheds").put("sched-0001", new JSONObject().put("addr", "a.example")
                .put("text", "check the disk").put("repeat", "daily").put("at", "09:00").put("minutes", 0).put("u", later));
            // The write passes the version just read as base_version.
            call("PUT", api + "/config", token, new JSONObject().put("data", data).put("base_version", config.getInt("version")));

            Ui.tap(s.getWindow().getDecorView(), s.getString(R.string.acct_now));
            Ui.until(() -> Ui.text(s.getWindow().getDecorView(), s.getString(R.string.acct_syncing)) == null, 10_000);
            assertEquals("Lab", store.nameOf("rdp://a.example:3389"));
            // The removal, newer than the local touch, wins: the link has no name and is gone from
            // the list.
            assertEquals(null, store.nameOf("rdp://b.example:3389"));
            assertFalse(store.list().stream().anyMatch(e -> e.url.equals("rdp://b.example:3389")));
            // The added link, used a minute in the future, is expected first in the list.
            assertEquals("rdp://c.example:3390", store.list().get(0).url);
            JSONArray scheds = store.schedsOf("a.example");
            assertEquals("check the disk", scheds.getJSONObject(0).getString("text"));
            assertEquals("", new Sync(s).lastError());
            // The server still holds the other device's link after the app's sync, so the app's
            // write merged rather than replaced it.
            assertTrue(call("GET", api + "/config", token, null).getJSONObject("data").getJSONObject("conns").has("c.example:3390"));
        }
    }

    @Test public void aStaleBaseMergesAgainAfterAConflict() throws Exception {
        try (StandIn server = StandIn.custom(); ServerSocket relay = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))) {
            String api = server.url() + "/api/client";
            // One-element arrays let the relay thread and the test share counters through the
            // lambda; -1 means no injected write yet.
            int[] seen = {0}, writeBefore = {-1};
            // Passes the app's connections on to the stand-in; the other device writes just before
            // the connection numbered writeBefore, between this device's read and its write.
            Thread pass = new Thread(() -> {
                while (true) try {
                    Socket in = relay.accept();
                    // When this connection's number matches, the other device logs in, reads and
                    // writes a named link before the connection is forwarded.
                    if (++seen[0] == writeBefore[0]) {
                        String token = call("POST", api + "/login", null, new JSONObject()
                            .put("email", "ann@example.com").put("password", "long-password")).getString("token");
                        JSONObject data = call("GET", api + "/config", token, null).getJSONObject("data");
                        data.getJSONObject("conns").put("b.example", new JSONObject().put("name", "Other")
                            .put("noted", true).put("used", 5).put("at", 5));
                        call("PUT", api + "/config", token, new JSONObject().put("data", data).put("base_version",
                            call("GET", api + "/config", token, null).getInt("version")));
                    }
                    Socket out = new Socket("127.0.0.1", server.port);
                    // Pipes bytes both ways on two threads; each direction closes its destination
                    // when its source ends.
                    for (Socket[] p : new Socket[][] {{in, out}, {out, in}})
                        new Thread(() -> {
                            // Any failure while accepting, including once relay is closed, ends
                            // the relay thread.
                            try { p[0].getInputStream().transferTo(p[1].getOutputStream()); p[1].close(); } catch (Exception e) { }
                        }).start();
                } catch (Exception e) { return; }
            });
            pass.setDaemon(true);
            pass.start();
            Sync sync = new Sync(RuntimeEnvironment.getApplication());
            // The app's server address points at the relay, while the other device talks to the
            // server directly.
            AccountTest.register(sync, server, "https://localhost:" + relay.getLocalPort(), "ann@example.com");
            new Store(RuntimeEnvironment.getApplication()).touch("rdp://a.example:3389");
            // Counting from here, the sync's first connection is its read and the second its
            // write, so the other device writes just before that write.
            writeBefore[0] = seen[0] + 2;   // the sync's read, then its write
            JSONObject[] done = {null};
            sync.syncNow((e, r) -> done[0] = r);
            Ui.until(() -> done[0] != null, 10_000);
            // A connection after the write's means the refused write was sent again.
            assertTrue(seen[0] >= writeBefore[0] + 1);   // the write was refused once and sent again
            // The retry merged the other device's link into the local store instead of overwriting
            // it.
            assertEquals("Other", new Store(RuntimeEnvironment.getApplication()).nameOf("rdp://b.example:3389"));
            assertEquals("", sync.lastError());
            JSONObject conns = call("GET", api + "/config", call("POST", api + "/login", null, new JSONObject()
                .put("email", "ann@example.com").put("password", "long-password")).getString("token"), null)
                .getJSONObject("data").getJSONObject("conns");
            assertTrue(conns.has("a.example") && conns.has("b.example"));
        }
    }
}
