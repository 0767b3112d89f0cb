/*
 * Drives MainActivity's form and saved list through Robolectric. connect fills the link and port
 * fields, clicks connect and returns the next started intent. error reads the error view only
 * while it is visible, and saved lists the Store's URLs in order. The tests check how addresses
 * become DirectActivity or DesktopActivity intents and which inputs are refused with which
 * message. They also check how saved entries are shown, opened, renamed and removed along with
 * their Vault credentials.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home: connect to a computer, open a web desktop, saved links. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity home;

    @Before public void start() {
        Ui.keystore();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent connect(String link, String port) {
        ((EditText) home.findViewById(R.id.link)).setText(link);
        ((EditText) home.findViewById(R.id.port)).setText(port);
        home.findViewById(R.id.connect).performClick();
        return Ui.next(home);
    }

    private String error() {
        TextView e = home.findViewById(R.id.error);
        // An error view that is not visible counts as no error (null), whatever text it still
        // holds.
        return e.getVisibility() == View.VISIBLE ? e.getText().toString() : null;
    }

    private List<String> saved() {
        List<String> out = new ArrayList<>();
        for (Store.Entry e : new Store(home).list()) out.add(e.url);
        return out;
    }

    @Test public void connectsToAComputerAndRecordsTheLink() {
        // A bare host is lowercased and given port 3389, and the same text becomes the address.
        Intent i = connect("Desk.Example", "");
        assertEquals(DirectActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("desk.example", i.getStringExtra("host"));
        assertEquals(3389, i.getIntExtra("port", 0));
        assertEquals("desk.example", i.getStringExtra("address"));
        // A port written in the link stays in the address.
        i = connect("pc.lan:3390", "");
        assertEquals("pc.lan:3390", i.getStringExtra("address"));
        i = connect("pc.lan", "5000");
        assertEquals(5000, i.getIntExtra("port", 0));
        assertNull(error());
        assertEquals(List.of("rdp://pc.lan:5000", "rdp://pc.lan:3390", "rdp://desk.example:3389"), saved());
        assertEquals("", ((EditText) home.findViewById(R.id.link)).getText().toString());
    }

    @Test public void namesWhatIsWrongWithAnAddress() {
        // Each case is the link, the port field and the expected message: empty input, a link port
        // that differs from the port field, a port above 65535, a host with a space and "!", an
        // http URL, and an https URL with user info.
        String[][] cases = {
            {"", "", home.getString(R.string.err_empty)},
            {"pc.lan:3390", "3391", home.getString(R.string.err_port_conflict)},
            {"pc.lan", "70000", home.getString(R.string.err_port)},
            {"bad host!", "", home.getString(R.string.err_url)},
            {"http://desk.example.com", "", home.getString(R.string.err_url)},
            {"https://user@desk.example.com", "", home.getString(R.string.err_url)},
        };
        for (String[] c : cases) {
            // A refused input starts no activity, shows its message and keeps the typed link.
            assertNull(c[0], connect(c[0], c[1]));
            assertEquals(c[0], c[2], error());
            assertEquals(c[0], ((EditText) home.findViewById(R.id.link)).getText().toString());
        }
        // Nothing that was refused is saved.
        assertTrue(saved().isEmpty());
    }

    @Test public void opensAWebDesktop() {
        ((EditText) home.findViewById(R.id.link)).setText("https://desk.example.com/app");
        // An https link disables the port field even before connect is clicked.
        assertTrue(!home.findViewById(R.id.port).isEnabled());
        home.findViewById(R.id.connect).performClick();
        Intent i = Ui.next(home);
        assertEquals(DesktopActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://desk.example.com/app", i.getStringExtra("url"));
    }

    @Test public void savedLinksAreListedRenamedAndRemoved() throws Exception {
        Store store = new Store(home);
        store.touch("rdp://a.example:3389");
        store.touch("rdp://b.example:3390");
        // b's credentials are stored so that its removal can be checked against the Vault.
        new Vault(home).put("b.example:3390", "ann", "secret");
        // The activity is rebuilt so its list reads the entries saved above.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // b, saved last, is row 0 and is named by its host and port.
        assertEquals("b.example:3390", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(home.getString(R.string.kind_direct, "b.example:3390"),
            ((TextView) row.findViewById(R.id.host)).getText().toString());
        assertEquals("B", ((TextView) row.findViewById(R.id.badge)).getText().toString());

        // Clicking position 1 opens a.
        list.performItemClick(row, 1, 1);
        assertEquals("a.example", Ui.next(home).getStringExtra("host"));

        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        // The name is trimmed on save: "  Work PC " becomes "Work PC".
        Ui.find(Ui.sheet(), EditText.class).setText("  Work PC ");
        Ui.tap(Ui.sheet(), home.getString(R.string.save));
        assertEquals("Work PC", store.nameOf("rdp://a.example:3389"));

        row = list.getAdapter().getView(1, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        Ui.tap(Ui.sheet(), home.getString(R.string.remove));
        // The first Remove asks for confirmation naming b, so after the rename b sits at position
        // 1; the second tap confirms.
        assertNotNull(Ui.text(Ui.sheet(), home.getString(R.string.remove_msg, "b.example:3390")));
        Ui.tap(Ui.sheet(), home.getString(R.string.remove));
        assertEquals(List.of("rdp://a.example:3389"), saved());
        // Removing b also deletes its Vault credentials and records it in store.removed(), leaving
        // one row.
        assertNull(new Vault(home).get("b.example:3390"));
        assertTrue(store.removed().has("b.example:3390"));
        assertEquals(1, list.getAdapter().getCount());
    }
}
