package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The direct session's viewer page in Chromium with the session's real Bridge and RdpProxy. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Before public void keystore() { Ui.keystore(); }

    static ActivityController<DirectActivity> session(String host, int port) {
        return Robolectric.buildActivity(DirectActivity.class, new Intent().putExtra("host", host)
            .putExtra("port", port).putExtra("address", host + ":" + port).putExtra("name", "Desk")).setup();
    }

    /** Connect on the page; the message the page then shows. */
    private static String attempt(Chromium page) throws Exception {
        page.eval("document.getElementById('connect').click()");
        page.until("document.getElementById('error').textContent !== ''", 30_000);
        return (String) page.eval("document.getElementById('error').textContent");
    }

    @Test public void signsInThroughTheProxyAndNamesEachFailure() throws Exception {
        try (RdpHost rdp = new RdpHost(); Chromium page = new Chromium()) {
            ActivityController<DirectActivity> s = session("127.0.0.1", rdp.port());
            Object bridge = MachinesTest.bridge(s.get());
            MachinesTest.call(bridge, "remember", "{\"user\":\"ann\",\"password\":\"pw\"}");
            page.open(s.get());
            assertEquals("ann", page.eval("document.getElementById('user').value"));
            assertEquals(true, page.eval("document.getElementById('remember').checked"));

            // The small host speaks TLS, then only echoes: the client gets through and then fails.
            String error = attempt(page);
            assertTrue(error, error.startsWith("The connection failed."));
            JSONObject stats = new JSONObject(MachinesTest.call(bridge, "stats"));
            assertTrue(stats.getLong("down") > 0 && stats.getLong("up") > 0);
            SharedPreferences known = s.get().getSharedPreferences("known_servers", 0);
            String address = "127.0.0.1:" + rdp.port(), seen = known.getString(address, null);
            assertNotNull(seen);

            known.edit().putString(address, "0".repeat(64)).commit();
            page.eval("document.getElementById('connect').click()");
            Ui.until(() -> Ui.sheet() != null, 30_000);
            Ui.tap(Ui.sheet(), s.get().getString(R.string.cancel));
            page.until("document.getElementById('error').textContent !== ''", 30_000);
            assertEquals("The computer's certificate was not trusted.", page.eval("document.getElementById('error').textContent"));
            page.eval("document.getElementById('connect').click()");
            Ui.until(() -> Ui.sheet() != null, 30_000);
            Ui.tap(Ui.sheet(), s.get().getString(R.string.cert_trust));
            page.until("document.getElementById('error').textContent !== ''", 30_000);
            assertNotEquals("The computer's certificate was not trusted.", page.eval("document.getElementById('error').textContent"));
            assertEquals(seen, known.getString(address, null));
            s.destroy();

            s = session("127.0.0.1", StandIn.freePort());
            page.open(s.get());
            assertEquals("The computer could not be reached.\nConnectException: Connection refused", attempt(page));
            s.destroy();
            s = session("nohost.invalid", 3389);
            page.open(s.get());
            assertTrue(attempt(page).startsWith("The computer's name could not be found."));
            s.destroy();
        }
    }
}
