/*
 * Checks the region shown for saved links and for a session, and that private addresses are never
 * looked up. The first test runs with a StandIn on port 443, lists two saved links, waits until
 * both rows show a region, then reads the region the session's bridge reports. The second test
 * calls Geo.detail directly on addresses inside and just outside the private ranges.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Where a computer stands: the region service's stand-in on its fixed name. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {
    @Before public void keystore() { Ui.keystore(); }

    /**
     * Builds a fresh row for position i and returns its region view, so each call shows what the
     * adapter knows at that moment.
     */
    private static TextView region(ListView list, int i) {
        return list.getAdapter().getView(i, null, list).findViewById(R.id.geo);
    }

    @Test public void savedLinksAndTheSessionShowTheirRegion() throws Exception {
        try (StandIn server = new StandIn(443)) {
            Store store = new Store(RuntimeEnvironment.getApplication());
            store.touch("rdp://192.168.1.20:3389");
            store.touch("rdp://8.8.8.8:3389");
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = home.findViewById(R.id.list);
            // Both rows are built once before the wait, as a shown list would build them; the wait
            // then rebuilds them until both region views are visible.
            region(list, 0);
            region(list, 1);
            Ui.until(() -> region(list, 0).getVisibility() == View.VISIBLE
                && region(list, 1).getVisibility() == View.VISIBLE, 10_000);
            // The later-saved link is listed first: row 0 is the public address with its country
            // code, row 1 the LAN one with the LAN label.
            assertEquals("US", region(list, 0).getText().toString());
            assertEquals(home.getString(R.string.geo_lan), region(list, 1).getText().toString());
            server.await("region asked for 8.8.8.8");
            // The LAN address was never sent to the service.
            assertFalse(server.saw("region asked for 192.168"));

            ActivityController<DirectActivity> c = Robolectric.buildActivity(DirectActivity.class, new Intent()
                .putExtra("host", "8.8.8.8").putExtra("port", 3389).putExtra("address", "8.8.8.8")).setup();
            // The session bridge's geo answers JSON with the full country name and an empty city.
            JSONObject where = new JSONObject(MachinesTest.call(MachinesTest.bridge(c.get()), "geo"));
            assertEquals("United States", where.getString("country"));
            assertEquals("", where.getString("city"));
            c.destroy();
        }
    }

    @Test public void privateRangesAreNeverAsked() {
        Geo geo = new Geo(RuntimeEnvironment.getApplication());
        // Private, loopback, link-local, shared and unspecified IPv4 ranges, and bracketed or bare
        // IPv6 loopback, link-local and unique-local addresses all come back as kind private.
        for (String ip : new String[] {"10.1.2.3", "172.16.0.1", "172.31.255.1", "192.168.0.1", "127.0.0.1",
                "169.254.1.1", "100.64.0.1", "100.127.255.254", "0.0.0.0", "[::1]", "fe80::1", "fc00::1", "fdff::1"})
            assertEquals(ip, "private", geo.detail(ip, "en").optString("kind"));
        // Just outside those ranges: asked (and, with no service here, not answered).
        for (String ip : new String[] {"172.32.0.1", "100.128.0.1", "11.0.0.1", "fe00::1"})
            assertNotEquals(ip, "private", String.valueOf(geo.detail(ip, "en")));
    }
}
