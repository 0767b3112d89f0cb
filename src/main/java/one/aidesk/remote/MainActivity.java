package one.aidesk.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Home. One field takes a direct address or a web URL. Below it stand the machines this account
 *  owns, then the saved links. */
public class MainActivity extends Activity {
    private final List<Store.Entry> entries = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int i) { return entries.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View convert, ViewGroup parent) {
            // Rows are recycled, so every field below must be set on each call, or a reused row
            // keeps the previous link's text and colours.
            View row = convert != null ? convert
                : getLayoutInflater().inflate(R.layout.row, parent, false);
            Store.Entry e = entries.get(i);
            boolean direct = Store.isDirect(e.url);
            String title = e.title();
            ((TextView) row.findViewById(R.id.badge)).setText(title.isEmpty() ? "?"
                : title.substring(0, Character.charCount(title.codePointAt(0))).toUpperCase(Locale.ROOT));
            ((TextView) row.findViewById(R.id.name)).setText(title);
            ((TextView) row.findViewById(R.id.host)).setText(
                direct ? getString(R.string.kind_direct, e.host()) : e.host());

            // The badge is tinted with the link's own hue: a soft fill, a matching rim and text.
            int hue = store.hueOf(e);
            boolean dark = Theme.dark(MainActivity.this);
            TextView badge = (TextView) row.findViewById(R.id.badge);
            android.graphics.drawable.GradientDrawable rim = new android.graphics.drawable.GradientDrawable();
            rim.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            // The fill alpha is out of 255, so dark mode paints about 25% (64) and light about 16%
            // (42). The higher dark value keeps the fill visible on a dark background.
            rim.setColor(Color.HSVToColor(dark ? 64 : 42, new float[] { hue, 0.55f, dark ? 0.75f : 0.85f }));
            // A one-dp rim rounded to whole pixels, e.g. density 2.625 gives a 3 px stroke.
            rim.setStroke(Math.round(getResources().getDisplayMetrics().density),
                Color.HSVToColor(dark ? 102 : 85, new float[] { hue, 0.5f, dark ? 0.9f : 0.75f }));
            badge.setBackground(rim);
            badge.setTextColor(Color.HSVToColor(new float[] { hue, dark ? 0.35f : 0.75f, dark ? 1f : 0.55f }));

            // A direct link shows where its host stands; an unknown host is looked up and the list
            // redrawn once the answer is in.
            TextView where = (TextView) row.findViewById(R.id.geo);
            // Web links never show a region; an empty region hides the label.
            String region = direct ? geo.code(Store.directHost(e.url)) : "";
            where.setText(Geo.label(region, getString(R.string.geo_lan)));
            where.setVisibility(region.isEmpty() ? View.GONE : View.VISIBLE);
            // a LAN host shows in the ok colour
            where.setTextColor(getColor(region.equals("LAN") ? R.color.ok : R.color.ink2));
            // Only a direct link with no known region asks. The callback redraws the whole list,
            // and getView then reads the region again.
            if (region.isEmpty() && direct)
                geo.ask(Store.directHost(e.url), () -> adapter.notifyDataSetChanged());
            return row;
        }
    };
    private Store store; private Sync sync; private EditText link, port; private TextView error; private Geo geo;
    /**
     * Compared with the current mode on each resume.
     */
    private String theme; // the mode applied at start -- a change from the settings page recreates onto it

    /** Home honours the user's theme rule. */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Theme.wrap(base)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.main);
        store = new Store(this);
        geo = new Geo(this);

        link = (EditText) findViewById(R.id.link);
        port = (EditText) findViewById(R.id.port);
        // A URL carries its own port, so the port field steps back while one is typed.
        link.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int n) {}
            public void onTextChanged(CharSequence s, int a, int c, int n) {}
            public void afterTextChanged(Editable s) { portState(); }
        });
        port.setOnEditorActionListener((v, id, e) -> { if (id == EditorInfo.IME_ACTION_GO) { connect(); return true; } return false; });
        // Applied once up front so the port field matches the link field before any typing.
        portState();
        error = (TextView) findViewById(R.id.error);

        // The version line reads the installed build; tapping it opens the settings page.
        TextView version = (TextView) findViewById(R.id.version);
        version.setText(BuildConfigLite.version(this));
        version.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        sync = new Sync(this);
        sync.reportInstall();
        theme = Theme.mode(this);
        // The version line turns into an update pill when a newer build exists.
        Updates.check(this, (info, failed) -> {
            // Only a known newer build changes the line. A result arriving after the page is gone
            // is dropped.
            if (info == null || isDestroyed()) return;
            version.setText(getString(R.string.update_pill, info.version));
            version.setTextColor(getColor(R.color.accent));
        });
        findViewById(R.id.connect).setOnClickListener(v -> connect());
        link.setOnEditorActionListener((v, id, e) -> { if (id == EditorInfo.IME_ACTION_GO) { connect(); return true; } return false; });

        ((ViewGroup) findViewById(R.id.tabs))
            .addView(Sessions.strip(this, null, 1));

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.empty));
        // List positions match entries indexes because the list has no header rows.
        list.setOnItemClickListener((p, v, i, id) -> open(entries.get(i).url));
        list.setOnItemLongClickListener((p, v, i, id) -> { askEdit(entries.get(i)); return true; });
    }

    @Override protected void onResume() {
        super.onResume();
        // Return at once after recreate, so the refresh and sync below run on the new instance,
        // not this one.
        if (!theme.equals(Theme.mode(this))) { recreate(); return; } // the theme changed in settings
        refresh();
        refreshMine();
        // The list is reloaded only when the sync reports a change.
        if (sync.signedIn()) sync.syncNow((err, r) -> { if (r != null && r.optBoolean("changed")) refresh(); });
    }

    /** While nobody is signed in, the sync line invites to sign in and opens the settings page. Once
     *  someone is, the same line names the account. */
    private void refresh() {
        TextView line = (TextView) findViewById(R.id.guide_sync);
        if (sync.signedIn()) {
            line.setText(getString(R.string.guide_sync_in, sync.email()));
            line.setOnClickListener(null);
        } else {
            android.text.SpannableString s = new android.text.SpannableString(
                getString(R.string.guide_sync_q) + " " + getString(R.string.guide_sync_go));
            // The accent covers only the trailing action text. E.g. "Sync?" + " " + "Sign in" (13
            // chars) colours 6 to 13.
            s.setSpan(new ForegroundColorSpan(getColor(R.color.accent)),
                s.length() - getString(R.string.guide_sync_go).length(), s.length(), 0);
            line.setText(s);
            line.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        }
        entries.clear();
        entries.addAll(store.list());
        adapter.notifyDataSetChanged();
        // the saved-links heading stands only while there is a list beneath it
        findViewById(R.id.saved_title).setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The machines this account knows, online or not. Offline machines and own machines without the
     *  app installed show dimmed; a tap opens a machine through the relay. */
    private void refreshMine() {
        sync.machines((err, r) -> {
            // The reply can come after the page is gone; touching views then would fail.
            if (isDestroyed()) return;
            // A failed fetch returns before removeAllViews, so the earlier rows stay on screen.
            if (err != null) return;
            org.json.JSONArray machines = r == null ? null : r.optJSONArray("machines");
            ViewGroup box = (ViewGroup) findViewById(R.id.mine_list);
            box.removeAllViews();
            // At most 50 machines are shown, however many the reply lists.
            int n = machines == null ? 0 : Math.min(machines.length(), 50);
            for (int i = 0; i < n; i++) {
                org.json.JSONObject m = machines.optJSONObject(i);
                if (m == null) continue;
                // The id becomes part of the relay address, so only plain ids are accepted.
                String id = m.optString("id");
                // Only lowercase letters, digits and hyphens, 1 to 64 of them, pass. Any other id
                // is skipped and its row never appears.
                if (!id.matches("[0-9a-z-]{1,64}")) continue;
                String name = m.optString("name", id);
                boolean online = m.optBoolean("online");
                // One of our own machines without the app installed shows as pending and is not tappable.
                boolean noApp = m.optBoolean("own") && !m.optBoolean("installed", true);
                View row = getLayoutInflater().inflate(R.layout.row, box, false);
                String badge = name.isEmpty() ? "?" : name.substring(0, Character.charCount(name.codePointAt(0))).toUpperCase(Locale.ROOT);
                ((TextView) row.findViewById(R.id.badge)).setText(badge);
                ((TextView) row.findViewById(R.id.name)).setText(name);
                TextView host = (TextView) row.findViewById(R.id.host);
                host.setText(noApp ? R.string.mine_pending : online ? R.string.mine_online : R.string.mine_offline);
                host.setTextColor(getColor(online && !noApp ? R.color.ok : R.color.ink3));
                row.setAlpha(online && !noApp ? 1f : 0.6f);
                if (!noApp) row.setOnClickListener(v -> openMachine(id, name));
                ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top gap: 10 dp, e.g. 28 px at density 2.75.
                if (box.getChildCount() > 0)
                    mlp.topMargin = Math.round(10 * getResources().getDisplayMetrics().density);
                box.addView(row, mlp);
            }
            box.setVisibility(box.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            findViewById(R.id.mine_title).setVisibility(box.getVisibility());
        });
    }

    /** Opens a machine of this account through the relay, as a direct session. */
    private void openMachine(String id, String name) {
        String address = "relay:" + id;
        startActivity(Sessions.document(new Intent(this, DirectActivity.class), "relay", id)
            .putExtra("host", "relay")
            .putExtra("port", Store.DEFAULT_PORT)
            .putExtra("address", address)
            .putExtra("name", name)
            .putExtra("machine", id));
    }

    /**
     * Any "://" anywhere in the field counts as a web URL, for the port field and for connect.
     */
    private boolean isWeb() { return link.getText().toString().contains("://"); }

    /** A URL carries its own port: the port field is disabled, dimmed and cleared while one is typed. */
    private void portState() {
        boolean web = isWeb();
        port.setEnabled(!web);
        port.setAlpha(web ? 0.45f : 1f);
        // Clearing the port stops a stale port from being combined with a URL.
        if (web) port.setText("");
    }

    private void connect() {
        String v = link.getText().toString().trim();
        String portv = port.getText().toString().trim();
        // typed: a web URL opens the desktop, a direct line connects on the port beside it
        String key = v.contains("://") ? Store.normalize(v) : Store.direct(v, portv);
        // Checks run in this order: empty, port conflict, port error, URL error. A port error is
        // named only when the address parses alone but not with the port beside it. 0 means no
        // error.
        int err = v.isEmpty() ? R.string.err_empty
            : "conflict".equals(key) ? R.string.err_port_conflict
            : key == null && !v.contains("://") && !portv.isEmpty() && Store.direct(v) != null ? R.string.err_port
            : key == null ? R.string.err_url : 0;
        if (err != 0) {
            error.setText(err);
            error.setVisibility(View.VISIBLE);
            return;
        }
        error.setVisibility(View.GONE);
        // The fields are cleared only after a successful parse, so a rejected entry stays for
        // correction.
        link.setText("");
        port.setText("");
        open(key);
    }

    /** Records the use of a link and opens it: a direct address as a direct session, anything else
     *  as a web desktop. */
    private void open(String url) {
        // Use is recorded before the session starts, whichever kind it is.
        store.touch(url);
        if (Store.isDirect(url))
            startActivity(Sessions.document(new Intent(this, DirectActivity.class), "direct",
                    Store.directAddress(url))
                .putExtra("host", Store.directHost(url))
                .putExtra("port", Store.directPort(url))
                .putExtra("address", Store.directAddress(url))
                .putExtra("name", store.nameOf(url)));
        else
            startActivity(Sessions.document(new Intent(this, DesktopActivity.class), "web", url)
                .putExtra("url", url));
    }

    /** Syncs a change right away while someone is signed in. */
    private void syncSoon() {
        if (sync.signedIn()) sync.syncNow((err, r) -> { if (r != null && r.optBoolean("changed")) refresh(); });
    }

    /** Rename a saved link, or remove it. Opens even with no name. */
    private void askEdit(Store.Entry e) {
        Sheet s = new Sheet(this, Sheet.INFO).icon(R.drawable.ic_edit)
            .title(getString(R.string.edit_title)).message(e.host());
        EditText name = s.input(e.name == null ? "" : e.name,
            getString(R.string.edit_hint), 80);
        s.secondary(getString(R.string.remove), () -> askRemove(e))
         .primary(getString(R.string.save), () -> {
            // The name is trimmed before saving.
            store.setName(e.url, name.getText().toString().trim());
            refresh();
            syncSoon();
         });
        s.show();
    }

    private void askRemove(Store.Entry e) {
        new Sheet(this, Sheet.DANGER).icon(R.drawable.ic_trash)
            .title(getString(R.string.remove_title))
            .message(getString(R.string.remove_msg, e.title()))
            .secondary(getString(R.string.cancel), null)
            .primary(getString(R.string.remove), () -> {
                // A direct link also drops what the Vault holds for its address, before the link
                // itself goes.
                if (Store.isDirect(e.url)) new Vault(this).forget(Store.directAddress(e.url));
                store.remove(e.url);
                refresh();
                syncSoon();
            }).show();
    }
}
