/*
 * Calls the direct session's page bridge by method name through MachinesTest.bridge and checks its
 * JSON and "true"/"false" answers. The tests cover three areas: a connection ticket is used once
 * and expires, saved logins have size limits and can be forgotten, and the AI key is kept sealed.
 * The AI fetch is also held to the allowed base, and the task list has a size cap. Each test
 * builds a session for a fixed host and port and destroys it at the end.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules of the direct session's page bridge that the viewer rests on. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Before public void keystore() { Ui.keystore(); }

    private static String call(Object bridge, String name, Object... args) throws Exception {
        return MachinesTest.call(bridge, name, args);
    }

    @Test public void aTicketServesOneConnectionWithinItsTime() throws Exception {
        try (RdpHost rdp = new RdpHost()) {
            ActivityController<DirectActivity> s = ViewerTest.session("127.0.0.1", rdp.port());
            Object bridge = MachinesTest.bridge(s.get());
            // stats is "null" before any connection has been made.
            assertEquals("null", call(bridge, "stats"));
            JSONObject ticket = new JSONObject(call(bridge, "ticket"));
            // The page's origin is built from the port of the ticket's proxy URL.
            String origin = "http://127.0.0.1:" + java.net.URI.create(ticket.getString("proxy")).getPort();
            try (Page first = new Page(origin, ticket)) { assertTrue(first.connected()); }
            // The same ticket is refused a second time, even after the first connection has
            // closed.
            try (Page again = new Page(origin, ticket)) { assertFalse(again.connected()); }
            // This ticket is taken before the wait, so it is unused but older than 30 seconds when
            // presented.
            JSONObject late = new JSONObject(call(bridge, "ticket"));
            Thread.sleep(30_500);   // a ticket lasts 30 seconds
            try (Page expired = new Page(origin, late)) { assertFalse(expired.connected()); }
            s.destroy();
        }
    }

    @Test public void savedLoginsHaveLimitsAndCanBeForgotten() throws Exception {
        ActivityController<DirectActivity> s = ViewerTest.session("desk.example", 3389);
        Object bridge = MachinesTest.bridge(s.get());
        // Refused: a 129-character user, an empty password, a 257-character password and a missing
        // password.
        String[] refused = {"{\"user\":\"" + "u".repeat(129) + "\",\"password\":\"pw\"}",
            "{\"user\":\"ann\",\"password\":\"\"}", "{\"user\":\"ann\",\"password\":\"" + "p".repeat(257) + "\"}",
            "{\"user\":\"ann\"}"};
        for (String login : refused) assertEquals(login, "false", call(bridge, "remember", login));
        // An empty user is allowed, and 256 characters is the longest password accepted.
        assertEquals("true", call(bridge, "remember", "{\"user\":\"\",\"password\":\"" + "p".repeat(256) + "\"}"));
        JSONObject saved = new JSONObject(call(bridge, "saved"));
        assertTrue(saved.getBoolean("available"));
        assertEquals("p".repeat(256), saved.getJSONObject("login").getString("password"));
        // The stored entry under host:port must not contain the password in plain form.
        assertFalse(s.get().getSharedPreferences("logins", 0).getString("desk.example:3389", "").contains("ppp"));
        // Remembering "null" forgets the login, and saved then reports it as null.
        assertEquals("true", call(bridge, "remember", "null"));
        assertTrue(new JSONObject(call(bridge, "saved")).isNull("login"));
        s.destroy();
    }

    @Test public void theAiKeyStaysSealedAndGoesOnlyWhereAllowed() throws Exception {
        ActivityController<DirectActivity> s = ViewerTest.session("desk.example", 3389);
        Object bridge = MachinesTest.bridge(s.get());
        // An http base is refused and only https is accepted.
        assertEquals("false", call(bridge, "aiSave", "{\"mode\":\"key\",\"allow\":\"http://ai.example/v1\",\"key\":\"k1\"}"));
        assertEquals("true", call(bridge, "aiSave", "{\"mode\":\"key\",\"allow\":\"https://ai.example/v1\",\"key\":\"k1\"}"));
        String stored = s.get().getSharedPreferences("ai", 0).getString("key", "");
        assertFalse(stored.contains("k1"));
        // The stored value is sealed; Vault.openText recovers the original key.
        assertEquals("k1", Vault.openText(stored));
        // A save without a key keeps the sealed key already stored.
        call(bridge, "aiSave", "{\"mode\":\"key\",\"allow\":\"https://ai.example/v1\"}");
        assertTrue(new JSONObject(call(bridge, "aiConfig")).getBoolean("hasKey"));

        call(bridge, "aiFetch", "ask-1", "https://ai.example/v1beta/chat/completions", "{}", "{}");
        android.webkit.WebView web = DesktopTest.webView(s.get().getWindow().getDecorView());
        Ui.until(() -> String.valueOf(org.robolectric.Shadows.shadowOf(web).getLastEvaluatedJavascript())
            .contains("(\"ask-1\",-1,\"not allowed\")"), 10_000);

        // A task list of 400,001 characters is refused.
        assertEquals("false", call(bridge, "aiTasksSave", "x".repeat(400_001)));
        assertEquals("true", call(bridge, "aiTasksSave", "[{\"ask\":\"a\"}]"));
        assertEquals("[{\"ask\":\"a\"}]", call(bridge, "aiTasks"));
        assertEquals("true", call(bridge, "aiTasksSave", "[]"));
        // Saving an empty list removes the host:port entry instead of storing "[]".
        assertFalse(s.get().getSharedPreferences("ai_tasks", 0).contains("desk.example:3389"));
        s.destroy();
    }
}
