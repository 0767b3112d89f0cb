/*
 * Tracks every open session Activity with its display name and keeps tab strips in step with that
 * list. A session opened through document gets its own task, keyed by a data URI, so the same
 * target reuses its task. add and remove change the live map and redraw every strip still on
 * screen. strip builds a scrolling row and registers it, and draw rebuilds its contents from the
 * live map in opening order. A close button asks through a Sheet before leave finishes the session
 * and drops it from the list and from recents.
 */
package one.aidesk.remote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The open sessions, each in a task of its own (a document), and the tab strip that lists them on
 * home and in every session.
 */
final class Sessions {

    /** Live sessions in opening order, with the name each one gave. */
    private static final Map<Activity, String> live = new LinkedHashMap<>();
    /** Every strip handed out, redrawn when the list changes; gone ones drop out. */
    private static final List<Strip> strips = new ArrayList<>();

    /**
     * row is weak so a strip whose view is gone can be dropped; current is the session the strip
     * sits in, or null on home.
     */
    private static final class Strip {
        final WeakReference<LinearLayout> row;
        final Activity current;
        final int minimum;

        Strip(LinearLayout row, Activity current, int minimum) {
            this.row = new WeakReference<>(row);
            this.current = current;
            this.minimum = minimum;
        }
    }

    /**
     * The same intent as a session document: opening the same kind and key again brings its
     * running task forward instead of starting a second copy.
     */
    static Intent document(Intent intent, String kind, String key) {
        return intent.setData(Uri.parse("aidesk-session://" + kind + "/" + Uri.encode(key)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }

    static void add(Activity session, String name) {
        // Putting a session already in the map renames it and keeps its place in the order.
        live.put(session, name);
        redraw();
    }

    static void remove(Activity session) {
        // Its own strip goes with it, so the list holds no ended session.
        strips.removeIf(s -> s.current == session);
        if (live.remove(session) != null) redraw();
    }

    /** Ends the session for good: it finishes and its task leaves recents. */
    static void leave(Activity session) {
        // Finishing comes first; remove then updates the list and strips at once instead of
        // waiting for the activity's own teardown.
        session.finishAndRemoveTask();
        remove(session);
    }

    /** Brings home forward; the session keeps running in its own task. */
    static void home(Activity session) {
        // FLAG_ACTIVITY_NEW_TASK is needed because home lives in a different task from the
        // document.
        session.startActivity(Intent.makeMainActivity(new ComponentName(session, MainActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The tab strip; hidden while fewer than minimum sessions are open. */
    static View strip(Context context, Activity current, int minimum) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // At a density of 2.0, dp(8) gives 16 pixels of side padding and 8 pixels above and below.
        int pad = dp(context, 8);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        scroll.addView(row);
        Strip strip = new Strip(row, current, minimum);
        // Registered before the first draw so that later add and remove calls redraw it.
        strips.add(strip);
        draw(strip);
        return scroll;
    }

    private static void redraw() {
        // Strips whose row view has been collected are pruned before drawing.
        strips.removeIf(s -> s.row.get() == null);
        for (Strip s : new ArrayList<>(strips)) draw(s);
    }

    private static void draw(Strip s) {
        LinearLayout row = s.row.get();
        if (row == null) return;
        Context context = row.getContext();
        row.removeAllViews();
        ((View) row.getParent()).setVisibility(live.size() >= s.minimum ? View.VISIBLE : View.GONE);

        // A session's strip starts with the way home.
        TextView home = new TextView(context);
        home.setText(context.getString(R.string.app_short) + " " + context.getString(R.string.chevron));
        home.setTextColor(context.getColor(R.color.ink2));
        home.setTypeface(Typeface.DEFAULT_BOLD);
        home.setPadding(dp(context, 4), 0, dp(context, 8), 0);
        // The home label is clickable only inside a session; on home it is plain text.
        if (s.current != null) home.setOnClickListener(v -> home(s.current));
        row.addView(home);

        // Tabs follow the map's opening order, and the tab for this strip's own session is marked
        // selected.
        for (Map.Entry<Activity, String> e : new ArrayList<>(live.entrySet())) {
            Activity session = e.getKey();
            boolean on = session == s.current;
            LinearLayout tab = new LinearLayout(context);
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tab.setBackgroundResource(on ? R.drawable.pill : R.drawable.tag);
            tab.setPadding(dp(context, 12), dp(context, 6), dp(context, 6), dp(context, 6));
            tab.setSelected(on);
            TextView name = new TextView(context);
            name.setText(e.getValue());
            name.setMaxWidth(dp(context, 160));
            name.setSingleLine(true);
            name.setTextColor(context.getColor(on ? R.color.accent : R.color.ink));
            name.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tab.addView(name);
            TextView close = new TextView(context);
            close.setText(R.string.close);
            close.setTextColor(context.getColor(R.color.ink3));
            close.setContentDescription(context.getString(on ? R.string.leave : R.string.tab_close));
            close.setPadding(dp(context, 8), 0, dp(context, 4), 0);
            tab.addView(close);
            // Tapping another tab restarts that session's document intent, which brings its
            // existing task forward; the current tab has no tap action.
            if (!on) tab.setOnClickListener(v -> context.startActivity(new Intent(session.getIntent())));
            // Closing asks first; confirming either choice ends that session with leave, whether
            // it is this one or another.
            close.setOnClickListener(v -> askClose((Activity) context, session, on, e.getValue()));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginStart(dp(context, 6));
            row.addView(tab, lp);
        }
    }

    /** Closing the current session asks to leave it; closing another asks to close that tab. */
    private static void askClose(Activity host, Activity session, boolean current, String name) {
        // Only the text differs between the two cases: leave wording for the current session, and
        // the tab's name as the message for another.
        new Sheet(host, Sheet.WARN).icon(R.drawable.ic_exit)
                .title(host.getString(current ? R.string.leave_title : R.string.tab_close_title))
                .message(current ? host.getString(R.string.leave_msg) : name)
                .secondary(host.getString(current ? R.string.stay : R.string.cancel), null)
                .primary(host.getString(current ? R.string.leave : R.string.tab_close), () -> leave(session))
                .show();
    }

    private static int dp(Context context, int value) {
        // Rounds density-scaled pixels, so dp(6) at a density of 2.625 gives 16.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
