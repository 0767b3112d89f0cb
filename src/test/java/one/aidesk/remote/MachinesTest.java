/*
 * Tests the home screen's machine list and relay sessions against a StandIn started with a
 * temporary machines file and an RdpHost. start writes the file, starts the StandIn with it and
 * registers an account there; stop closes both and deletes the file. call invokes a page bridge
 * method by reflection, as Chromium's /call handler does, and bridge fetches a session's
 * AndroidDirect object. connect takes a ticket and opens a Page on its proxy port, telling whether
 * the connection came up.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My machines on home, opened through the platform's relay to an RDP host; the relay's refusals. */
@RunWith(RobolectricTestRunner.class)
public class MachinesTest {
    private RdpHost rdp;
    private StandIn server;
    private Path machines;

    @Before public void start() throws Exception {
        Ui.keystore();
        rdp = new RdpHost();
        machines = Files.createTempFile("machines", ".json");
        // Every entry has account "*". The own installed one points at the RdpHost; the not-own
        // installed one and the own uninstalled one get ports from StandIn.freePort.
        Files.writeString(machines, "["
            + "{\"account\":\"*\",\"id\":\"office-pc\",\"name\":\"Office PC\",\"own\":true,\"installed\":true,"
            + "\"address\":\"127.0.0.1:" + rdp.port() + "\"},"
            + "{\"account\":\"*\",\"id\":\"lab\",\"name\":\"Lab\",\"own\":false,\"installed\":true,"
            + "\"address\":\"127.0.0.1:" + StandIn.freePort() + "\"},"
            + "{\"account\":\"*\",\"id\":\"new-laptop\",\"name\":\"New laptop\",\"own\":true,\"installed\":false,"
            + "\"address\":\"127.0.0.1:" + StandIn.freePort() + "\"}]");
        server = StandIn.custom("--machines=" + machines);
        AccountTest.register(new Sync(RuntimeEnvironment.getApplication()), server, "ann@example.com");
    }

    @After public void stop() throws Exception {
        server.close();
        rdp.close();
        Files.delete(machines);
    }

    /** Calls a method of the page bridge as the page would. */
    static String call(Object bridge, String name, Object... args) throws Exception {
        // Takes the first public method with that name and argument count in getMethods order,
        // which is unspecified; String.valueOf turns a null return into "null".
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return String.valueOf(m.invoke(bridge, args));
            }
        // With no matching method it throws instead of returning a value.
        throw new NoSuchMethodException(name);
    }

    static Object bridge(DirectActivity a) {
        // The bridge is the JavaScript interface registered on the session's WebView as
        // AndroidDirect.
        return shadowOf(DesktopTest.webView(a.getWindow().getDecorView())).getJavascriptInterface("AndroidDirect");
    }

    /** A ticket taken and used by the page; true when the proxy reports a connection. */
    static boolean connect(Object bridge, Page[] page) throws Exception {
        JSONObject ticket = new JSONObject(call(bridge, "ticket"));
        // Only the port of the ticket's proxy URL is used; the host is always loopback.
        page[0] = new Page("http://127.0.0.1:" + java.net.URI.create(ticket.getString("proxy")).getPort(), ticket);
        return page[0].connected();
    }

    private static Intent machine(String id) {
        // A relay session: host "relay", address "relay:" plus the id, with the id as both name
        // and machine.
        return new Intent().putExtra("host", "relay").putExtra("port", 3389).putExtra("address", "relay:" + id)
            .putExtra("name", id).putExtra("machine", id);
    }

    @Test public void myMachinesOpenThroughTheRelay() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup box = home.findViewById(R.id.mine_list);
        Ui.until(() -> box.getVisibility() == View.VISIBLE, 10_000);
        // One row per machine in file order, showing online, offline and pending in turn.
        assertEquals(3, box.getChildCount());
        String[] states = {home.getString(R.string.mine_online), home.getString(R.string.mine_offline),
            home.getString(R.string.mine_pending)};
        for (int i = 0; i < 3; i++)
            assertEquals(states[i], ((TextView) box.getChildAt(i).findViewById(R.id.host)).getText().toString());
        assertTrue(server.await("install report: (.*)").contains("\"install_id\""));

        box.getChildAt(0).performClick();
        Intent open = Ui.next(home);
        assertEquals("office-pc", open.getStringExtra("machine"));
        ActivityController<DirectActivity> c = Robolectric.buildActivity(DirectActivity.class, open).setup();
        Object bridge = bridge(c.get());
        Page[] page = {null};
        assertTrue(connect(bridge, page));
        // The five bytes sent come back unchanged, and stats then counts at least five bytes each
        // way.
        page[0].send("hello".getBytes());
        assertEquals("hello", new String(page[0].receive()));
        page[0].close();
        JSONObject stats = new JSONObject(call(bridge, "stats"));
        assertTrue(stats.getLong("down") >= 5 && stats.getLong("up") >= 5);
        // netReport answers "sent", and the report reaches the platform with its rtt intact.
        assertEquals("sent", call(bridge, "netReport", "[{\"rtt\":12}]"));
        assertTrue(server.await("net report of ann@example.com: (.*)").contains("\"rtt\":12"));
        c.destroy();
    }

    @Test public void relayRefusalsShowTheirReason() throws Exception {
        // An id missing from the file gives relayMachine; lab gives relayOffline.
        String[][] cases = {{"nobodys-pc", "relayMachine"}, {"lab", "relayOffline"}};
        for (String[] k : cases) {
            ActivityController<DirectActivity> c = Robolectric.buildActivity(DirectActivity.class, machine(k[0])).setup();
            Page[] page = {null};
            assertFalse(connect(bridge(c.get()), page));
            assertEquals(k[1], call(bridge(c.get()), "reason"));
            c.destroy();
        }
        int port = server.port;
        // With the StandIn closed, reason starts with relayNet followed by the exception's class
        // name.
        server.close();
        ActivityController<DirectActivity> c = Robolectric.buildActivity(DirectActivity.class, machine("office-pc")).setup();
        Page[] page = {null};
        assertFalse(connect(bridge(c.get()), page));
        assertTrue(call(bridge(c.get()), "reason").startsWith("relayNet|ConnectException"));
        server = new StandIn(port, "--machines=" + machines);   // a new platform: the token is unknown
        // The same session retries against the new StandIn on the same port.
        assertFalse(connect(bridge(c.get()), page));
        assertEquals("relayAuth", call(bridge(c.get()), "reason"));
        c.destroy();
    }
}
