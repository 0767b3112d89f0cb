/*
 * Builds the settings screen in code: a theme and fullscreen card, an about card that checks for
 * and installs app updates, and an account card for signing in, registering or resetting a
 * password against the official or a custom sync server. Update progress is kept in static fields
 * and reported to whichever instance is in shown, so a download started before recreate() keeps
 * updating the new screen. Account actions run in a fixed order: withServer first checks the
 * chosen server and learns whether it allows registration and wants a captcha, then the action
 * itself runs, guarded by the shared busy flag. The methods show, showServer and showMode redraw
 * visibility and labels from sync, server and mode.
 */
package one.aidesk.remote;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingsActivity extends Activity {
    private TextView srvOfficial;
    private TextView srvCustom, officialAt, send, forgot, modeLink;
    private LinearLayout signedInBox, signedOutBox;
    private TextView acctEmail, acctStatus, go, msg;
    private EditText url, email, code, pass, capIn;
    private ImageView capImg;
    private View urlRow, codeRow, capRow;
    private TextView updStatus, updGo;
    /**
     * The release being downloaded, non-null only while a download runs; static so it outlives a
     * recreated screen, and checkUpdate and upgrade both use it to refuse a second check or
     * download.
     */
    private static Updates.Info upgrading;
    /**
     * Last percent reported by the running download, read by showUpgrade when it redraws the
     * button label.
     */
    private static int upgradePercent;
    /** The screen now shown, which a running download reports to, recreated or not. */
    private static SettingsActivity shown;
    /**
     * Newest release found by the last check, or null when none was found or the check failed; it
     * decides whether a tap on updGo installs or checks again.
     */
    private Updates.Info latest;
    /**
     * Server id of the captcha now shown, or null when none is loaded; newCaptcha clears it before
     * fetching, so each captcha answer is sent at most once.
     */
    private String capId;
    /**
     * capOn mirrors the captcha flag from the last server metadata; busy is true while a sync, a
     * server check or an account call runs, and it also switches the status line to the syncing
     * text.
     */
    private boolean capOn, busy;
    private Sync sync;
    /**
     * One of "login", "register" or "reset"; showMode and submit branch on it.
     */
    private String mode = "login";
    /**
     * Either "official" or "custom", seeded from the saved choice and forced to "custom" by
     * showServer when no official server is set.
     */
    private String server = "official";

    @Override
    protected void attachBaseContext(Context base) {
        // Passes the base context through Theme.wrap before the activity uses it, so colors read
        // later in onCreate come from the wrapped context; a theme change therefore needs
        // recreate() to take effect.
        super.attachBaseContext(Theme.wrap(base));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Registers this instance as the one a running download reports to; onDestroy clears it
        // only if it still points here.
        shown = this;
        sync = new Sync(this);
        server = sync.server();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(18), dp(20), dp(24));

        TextView head = text(20, R.color.ink);
        head.setText(R.string.settings);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(head);

        box.addView(heading(R.string.set_theme));
        LinearLayout pick = card();
        LinearLayout seg = new LinearLayout(this);
        seg.setPadding(dp(4), dp(4), dp(4), dp(4));
        seg.setBackground(round(getColor(R.color.field), getColor(R.color.line), 12));
        String cur = Theme.mode(this);
        String[][] opts = {{"system", getString(R.string.theme_system)},
                {"dark", getString(R.string.theme_dark)}, {"light", getString(R.string.theme_light)}};
        for (String[] o : opts) {
            TextView t = segment(o[1], o[0].equals(cur));
            t.setOnClickListener(v -> {
                // Compares with the stored mode rather than the one read at build time, so tapping
                // the active option does nothing and only a real change stores it and rebuilds the
                // screen.
                if (!o[0].equals(Theme.mode(this))) {
                    Theme.set(this, o[0]);
                    recreate();
                }
            });
            seg.addView(t, new LinearLayout.LayoutParams(0, dp(40), 1));
        }
        pick.addView(seg);
        TextView tip = text(12.5f, R.color.ink3);
        tip.setText(R.string.theme_tip);
        pick.addView(tip, top(10));

        LinearLayout fs = new LinearLayout(this);
        fs.setGravity(Gravity.CENTER_VERTICAL);
        TextView fsLabel = text(15, R.color.ink);
        fsLabel.setText(R.string.set_fullscreen);
        fs.addView(fsLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch swFs = new Switch(this);
        swFs.setChecked(Immersive.on(this));
        swFs.setContentDescription(getString(R.string.set_fullscreen));
        // The switch only stores the choice; nothing else on this screen reacts to it.
        swFs.setOnCheckedChangeListener((b, on) -> Immersive.set(this, on));
        fs.addView(swFs);
        fs.setMinimumHeight(dp(48));
        pick.addView(fs, top(12));
        TextView fsTip = text(12.5f, R.color.ink3);
        fsTip.setText(R.string.set_fullscreen_tip);
        pick.addView(fsTip, top(2));
        box.addView(pick, top(8));

        // About → self-update
        box.addView(heading(R.string.set_about));
        LinearLayout about = card();
        TextView ver = text(16, R.color.ink);
        ver.setTypeface(Typeface.DEFAULT_BOLD);
        // Every "v" is stripped from the version string, so "v1.4.2" is shown as "1.4.2".
        ver.setText(getString(R.string.about_version, BuildConfigLite.version(this).replace("v", "")));
        about.addView(ver);
        updStatus = text(13, R.color.ink3);
        about.addView(updStatus, top(4));
        updGo = button(getString(R.string.update_check), true);
        // One button serves both jobs: with a found release it starts the install, otherwise it
        // runs a fresh check.
        updGo.setOnClickListener(v -> {
            if (latest != null) upgrade();
            else checkUpdate();
        });
        LinearLayout.LayoutParams ug = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        ug.topMargin = dp(12);
        about.addView(updGo, ug);
        TextView copy = text(12.5f, R.color.ink3);
        copy.setText(getString(R.string.about_support, getString(R.string.support_email))
                + "\n"
                + getString(R.string.about_copyright, Calendar.getInstance().get(Calendar.YEAR)));
        copy.setLineSpacing(0, 1.25f);
        about.addView(copy, top(12));
        box.addView(about, top(8));
        // Receive install outcomes while this screen is alive.
        InstallReceiver.listener = installListener;

        box.addView(heading(R.string.acct_title));
        LinearLayout acct = card();
        TextView tip2 = text(13, R.color.ink2);
        tip2.setText(R.string.acct_tip);
        tip2.setLineSpacing(0, 1.25f);
        acct.addView(tip2);

        signedInBox = new LinearLayout(this);
        signedInBox.setOrientation(LinearLayout.VERTICAL);
        acctEmail = text(16, R.color.ink);
        acctEmail.setTypeface(Typeface.DEFAULT_BOLD);
        acctStatus = text(13, R.color.ink3);
        signedInBox.addView(acctEmail, top(14));
        signedInBox.addView(acctStatus, top(4));
        LinearLayout acts = new LinearLayout(this);
        TextView now = button(getString(R.string.acct_now), false);
        TextView out = button(getString(R.string.acct_logout), false);
        now.setOnClickListener(v -> syncNow());
        // After logout finishes, show() flips the card back to the signed-out form.
        out.setOnClickListener(v -> sync.logout(() -> show()));
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(44), 1);
        half.setMarginEnd(dp(10));
        acts.addView(now, half);
        acts.addView(out, new LinearLayout.LayoutParams(0, dp(44), 1));
        signedInBox.addView(acts, top(14));
        acct.addView(signedInBox);

        signedOutBox = new LinearLayout(this);
        signedOutBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout segs = new LinearLayout(this);
        segs.setPadding(dp(4), dp(4), dp(4), dp(4));
        segs.setBackground(round(getColor(R.color.field), getColor(R.color.line), 12));
        srvOfficial = segment(getString(R.string.acct_official), false);
        srvCustom = segment(getString(R.string.acct_custom), false);
        srvOfficial.setOnClickListener(v -> {
            // With no official server set the segment is disabled by showServer, and this guard
            // also ignores any tap that still arrives.
            if (Sync.OFFICIAL.isEmpty()) return;
            server = "official";
            showServer();
        });
        srvCustom.setOnClickListener(v -> {
            server = "custom";
            showServer();
        });
        segs.addView(srvOfficial, new LinearLayout.LayoutParams(0, dp(40), 1));
        segs.addView(srvCustom, new LinearLayout.LayoutParams(0, dp(40), 1));
        signedOutBox.addView(label(R.string.acct_server), top(14));
        signedOutBox.addView(segs, top(6));
        officialAt = text(12.5f, R.color.ink3);
        officialAt.setText(getString(R.string.acct_official_at, Sync.OFFICIAL));
        signedOutBox.addView(officialAt, top(6));
        url = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                "https://desk.example.com");
        // Prefills the saved custom server address and e-mail so a returning user only types the
        // password.
        url.setText(sync.customUrl());
        urlRow = labelled(R.string.acct_url, url);
        signedOutBox.addView(urlRow, top(12));
        email = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
        email.setText(sync.email());
        signedOutBox.addView(labelled(R.string.acct_email, email), top(12));
        pass = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        signedOutBox.addView(labelled(R.string.acct_pass, pass), top(12));

        LinearLayout capLine = new LinearLayout(this);
        capLine.setGravity(Gravity.CENTER_VERTICAL);
        capIn = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "");
        capImg = new ImageView(this);
        capImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        capImg.setBackground(round(Color.WHITE, getColor(R.color.line), 10));
        capImg.setContentDescription(getString(R.string.acct_captcha_new));
        capImg.setOnClickListener(v -> newCaptcha());
        capLine.addView(capIn, new LinearLayout.LayoutParams(0, dp(50), 1));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(132), dp(50));
        ip.setMarginStart(dp(10));
        capLine.addView(capImg, ip);
        capRow = labelled(R.string.acct_captcha, capLine);
        // Hidden until withServer learns that the server wants a captcha and newCaptcha loads an
        // image.
        capRow.setVisibility(View.GONE);
        signedOutBox.addView(capRow, top(12));

        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        code = field(InputType.TYPE_CLASS_NUMBER, "");
        send = button(getString(R.string.acct_send), false);
        send.setOnClickListener(v -> sendCode());
        line.addView(code, new LinearLayout.LayoutParams(0, dp(50), 1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(50));
        sp.setMarginStart(dp(10));
        line.addView(send, sp);
        codeRow = labelled(R.string.acct_code, line);
        signedOutBox.addView(codeRow, top(12));

        msg = text(13, R.color.ink3);
        signedOutBox.addView(msg, top(10));
        go = button("", true);
        go.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        gp.topMargin = dp(12);
        signedOutBox.addView(go, gp);

        LinearLayout links = new LinearLayout(this);
        links.setGravity(Gravity.CENTER_HORIZONTAL);
        modeLink = text(14, R.color.accent);
        forgot = text(14, R.color.accent);
        modeLink.setPadding(dp(10), dp(10), dp(10), dp(10));
        forgot.setPadding(dp(10), dp(10), dp(10), dp(10));
        forgot.setText(R.string.acct_forgot);
        modeLink.setOnClickListener(v -> {
            // From login this goes to register; from register or reset it goes back to login.
            mode = "login".equals(mode) ? "register" : "login";
            showMode();
            say("", false);
        });
        forgot.setOnClickListener(v -> {
            mode = "reset";
            showMode();
            say(getString(R.string.acct_reset_tip), false);
        });
        links.addView(modeLink);
        links.addView(forgot);
        signedOutBox.addView(links, top(4));
        acct.addView(signedOutBox);
        box.addView(acct, top(8));

        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.addView(box);
        setContentView(scroll);
        // showMode must run before show so the button and link labels exist before the card is
        // made visible.
        showMode();
        show();
        // A signed-in user gets an immediate sync on opening the screen, and checkUpdate runs on
        // every creation, including after a theme change.
        if (sync.signedIn()) syncNow();
        checkUpdate();
    }

    // Checks for a newer release and shows the result on the about card.
    private void checkUpdate() {
        // While a download is in flight a new check would overwrite its progress, so the screen
        // just redraws the download state.
        if (upgrading != null) {
            showUpgrade();
            return;
        }
        updStatus.setText(R.string.update_checking);
        updGo.setEnabled(false);
        Updates.check(this, (info, failed) -> {
            // The check answers asynchronously and may return after the screen is gone; touching
            // destroyed views is skipped.
            if (isDestroyed()) return;
            latest = info;
            updGo.setEnabled(true);
            updStatus.setTextColor(getColor(info != null ? R.color.accent : R.color.ink3));
            // failed wins over info: a failed check shows the unknown text even though info is
            // null; otherwise a non-null info offers the version and a null one reports the app is
            // current.
            updStatus.setText(failed ? getString(R.string.update_unknown)
                    : info != null ? getString(R.string.update_available, info.version)
                    : getString(R.string.update_latest));
            updGo.setText(info != null ? R.string.update_now : R.string.update_check);
        });
    }

    private void upgrade() {
        Updates.Info info = latest;
        // Ignores a tap while another download runs, so only one install is in flight across all
        // screen instances.
        if (info == null || upgrading != null) return;
        upgrading = info;
        upgradePercent = 0;
        showUpgrade();
        // The callback reports through the static shown field, not through this, because the
        // screen that started the download may have been recreated or destroyed by the time
        // progress arrives.
        Updates.install(this, info, (percent, error) -> {
            // No error and a percent of zero or more is a progress tick; a negative percent or any
            // error marks the end of the download.
            if (error == null && percent >= 0) {
                upgradePercent = percent;
                if (shown != null) shown.showUpgrade();
                return;
            }
            // Download finished or failed: clear the in-flight mark.
            upgrading = null;
            SettingsActivity s = shown;
            if (s == null) return;
            // Restores the available-update state on the current screen so the user can retry the
            // install from the same button.
            s.latest = info;
            s.updGo.setEnabled(true);
            s.updGo.setText(R.string.update_now);
            s.updStatus.setText(s.getString(R.string.update_available, info.version));
            if (error != null) s.updateFailed(error);
        });
    }

    private void showUpgrade() {
        if (upgrading == null) return;
        updGo.setEnabled(false);
        // Shows the last stored percent, for example 40 gives the downloading text with 40 filled
        // in.
        updGo.setText(getString(R.string.update_downloading, upgradePercent));
        updStatus.setTextColor(getColor(R.color.ink3));
        updStatus.setText(getString(R.string.update_title, upgrading.version));
    }

    /** Shows install outcomes as failures, except success and an install the user aborted. */
    private final InstallReceiver.Listener installListener = (code, detail) -> {
        if (isDestroyed() || isFinishing()) return;
        if (code == PackageInstaller.STATUS_SUCCESS || code == PackageInstaller.STATUS_FAILURE_ABORTED) {
            return;
        }
        // Falls back to the numeric status code when the installer gives no detail text.
        updateFailed(detail == null ? String.valueOf(code) : detail);
    };

    private void updateFailed(String detail) {
        new Sheet(this, Sheet.DANGER)
                .title(getString(R.string.update_failed))
                .message(getString(R.string.update_failed_msg))
                .detail(detail)
                .primary(getString(R.string.close), null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Clears the listener only if it is still this screen's own, so a newer screen that
        // already registered its listener keeps receiving outcomes.
        if (InstallReceiver.listener == installListener) InstallReceiver.listener = null;
        if (shown == this) shown = null;
        super.onDestroy();
    }

    private void show() {
        // Exactly one of the two account boxes is visible, chosen from the stored sign-in state.
        boolean in = sync.signedIn();
        signedInBox.setVisibility(in ? View.VISIBLE : View.GONE);
        signedOutBox.setVisibility(in ? View.GONE : View.VISIBLE);
        if (in) {
            acctEmail.setText(sync.email());
            String last = sync.lastError();
            acctStatus.setTextColor(getColor(last.isEmpty() ? R.color.ink3 : R.color.err));
            // Status priority: busy shows syncing, then a stored error, then the last sync time
            // read as epoch milliseconds when greater than zero, otherwise an empty line.
            acctStatus.setText(busy ? getString(R.string.acct_syncing)
                    : !last.isEmpty() ? getString(R.string.acct_failed, errText(last))
                    : sync.synced() > 0
                    ? getString(R.string.acct_synced,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            .format(new Date(sync.synced()))) : "");
        } else {
            // An "auth" error left behind after sign-out means the session expired, so the form
            // opens with that message in red.
            if ("auth".equals(sync.lastError()))
                say(getString(R.string.acct_expired), true);
            showServer();
        }
    }

    private void showServer() {
        // Without an official address the custom server is the only choice, so the official
        // segment is dimmed to 45 percent and disabled.
        if (Sync.OFFICIAL.isEmpty()) server = "custom";
        srvOfficial.setEnabled(!Sync.OFFICIAL.isEmpty());
        srvOfficial.setAlpha(Sync.OFFICIAL.isEmpty() ? 0.45f : 1f);
        pick(srvOfficial, "official".equals(server));
        pick(srvCustom, "custom".equals(server));
        // The URL field is needed only for a custom server; the official address line shows only
        // for the official one.
        urlRow.setVisibility("custom".equals(server) ? View.VISIBLE : View.GONE);
        officialAt.setVisibility("official".equals(server)
                && !Sync.OFFICIAL.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void newCaptcha() {
        // Clearing the id and answer first means a failed or pending fetch never leaves an old
        // captcha to be submitted.
        capId = null;
        capIn.setText("");
        if (!capOn) {
            capRow.setVisibility(View.GONE);
            return;
        }
        sync.captcha((err, task) -> {
            if (err != null || task == null) {
                capRow.setVisibility(View.GONE);
                return;
            }
            try {
                // The image is expected as a PNG data URL; the fixed prefix length is cut off
                // without checking it, and any failure while slicing or decoding falls to the
                // catch and hides the row.
                String data = task.optString("image")
                        .substring("data:image/png;base64,".length());
                byte[] png = Base64.decode(data, Base64.DEFAULT);
                capImg.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                capId = task.optString("id");
                capRow.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                capRow.setVisibility(View.GONE);
            }
        });
    }

    private void showMode() {
        // Login needs no emailed code; register and reset both need the code row.
        codeRow.setVisibility("login".equals(mode) ? View.GONE : View.VISIBLE);
        go.setText("login".equals(mode) ? R.string.acct_login
                : "register".equals(mode) ? R.string.acct_register : R.string.acct_reset_go);
        modeLink.setText("login".equals(mode) ? R.string.acct_to_register : R.string.acct_to_login);
        forgot.setVisibility("login".equals(mode) ? View.VISIBLE : View.GONE);
        // The password rule hint appears only when a new password is being chosen, in register and
        // reset.
        pass.setHint("login".equals(mode) ? "" : getString(R.string.acct_pass_rule));
    }

    private String errText(String code) {
        // Maps sync error codes to messages; "conflict", "http" and "general" share one message,
        // and an unknown code is shown as it came, for example "timeout" prints as "timeout".
        switch (code) {
            case "auth": return getString(R.string.acct_expired);
            case "url": return getString(R.string.acct_err_url);
            case "notplatform": return getString(R.string.acct_err_notplatform);
            case "encrypt": return getString(R.string.acct_err_encrypt);
            case "net": return getString(R.string.acct_err_net);
            case "conflict":
            case "http":
            case "general": return getString(R.string.acct_err_general);
            default: return code;
        }
    }

    private void say(String text, boolean error) {
        msg.setText(text);
        // Red for errors, muted for an empty message, accent for a plain notice.
        msg.setTextColor(getColor(error ? R.color.err
                : text.isEmpty() ? R.color.ink3 : R.color.accent));
    }

    private void withServer(Runnable next) {
        busy = true;
        go.setEnabled(false);
        // Sends the chosen server and the typed URL; the callback gets an error code or the
        // server's metadata.
        sync.useServer(server, url.getText().toString(), (err, meta) -> {
            busy = false;
            go.setEnabled(true);
            if (err != null) {
                say(errText(err), true);
                return;
            }
            // A server whose metadata says register is false refuses sign-ups before any code or
            // form is sent; missing metadata lets the action go on.
            if ("register".equals(mode) && meta != null && !meta.optBoolean("register")) {
                say(getString(R.string.acct_no_register), true);
                return;
            }
            boolean want = meta != null && meta.optBoolean("captcha");
            // A new captcha is fetched only when the flag changes; when it turns off, newCaptcha
            // hides the row instead.
            if (want != capOn) {
                capOn = want;
                newCaptcha();
            }
            next.run();
        });
    }

    /**
     * Returns true when the caller must stop: with no captcha loaded it fetches one and asks
     * again, and with a blank answer it asks and focuses the field.
     */
    private boolean needCaptcha() {
        if (!capOn) return false;
        if (capId == null) {
            newCaptcha();
            say(getString(R.string.acct_captcha_first), true);
            return true;
        }
        if (capIn.getText().toString().trim().isEmpty()) {
            say(getString(R.string.acct_captcha_first), true);
            capIn.requestFocus();
            return true;
        }
        return false;
    }

    private void sendCode() {
        // Like submit(), ignores taps while a server check or an account call is running.
        if (busy) return;
        say("", false);
        withServer(() -> {
            if (needCaptcha()) return;
            send.setEnabled(false);
            // The id and answer are read before newCaptcha clears them, and the fresh captcha is
            // ready for the next request whatever this one returns.
            String id = capId;
            String answer = capIn.getText().toString();
            newCaptcha();
            sync.sendCode(email.getText().toString(),
                    "reset".equals(mode) ? "reset" : "register", id, answer, (err, body) -> {
                if (err != null) {
                    say(errText(err), true);
                    send.setEnabled(true);
                    return;
                }
                say(getString(R.string.acct_code_sent, body == null ? "" : body.optString("to")),
                        false);
                // After a sent code the button stays disabled for 30 seconds before another send
                // is allowed.
                send.postDelayed(() -> send.setEnabled(true), 30_000);
            });
        });
    }

    private void submit() {
        if (busy) return;
        say(getString(R.string.acct_working), false);
        withServer(() -> {
            // withServer cleared busy in its callback, so the flag and button lock are set again
            // for the account call itself.
            busy = true;
            go.setEnabled(false);
            Sync.Done done = (err, info) -> {
                busy = false;
                go.setEnabled(true);
                if (err != null) {
                    say(errText(err), true);
                    return;
                }
                // On success the secrets are cleared and the form returns to login mode; show()
                // then moves to the signed-in box if the call signed the user in.
                pass.setText("");
                code.setText("");
                say("", false);
                mode = "login";
                showMode();
                show();
            };
            String addr = email.getText().toString();
            String secret = pass.getText().toString();
            String conf = code.getText().toString();
            // Only login checks the captcha; register and reset rely on the emailed code instead.
            if ("login".equals(mode)) {
                if (needCaptcha()) {
                    // Stopping for a captcha must undo the busy lock here, because done will never
                    // run to release it.
                    busy = false;
                    go.setEnabled(true);
                    return;
                }
                String id = capId;
                String answer = capIn.getText().toString();
                newCaptcha();
                sync.login(addr, secret, id, answer, done);
            } else if ("register".equals(mode)) {
                sync.register(addr, conf, secret, done);
            } else {
                sync.reset(addr, conf, secret, done);
            }
        });
    }

    private void syncNow() {
        // busy is set before show() so the status line reads syncing while the call runs, and the
        // callback redraws with the result whether it failed or not.
        busy = true;
        show();
        sync.syncNow((err, info) -> {
            busy = false;
            show();
        });
    }

    // --- small drawing helpers -------------------------------------------

    private TextView text(float sp, int color) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(getColor(color));
        return t;
    }

    private TextView heading(int res) {
        TextView t = text(13, R.color.ink2);
        t.setText(res);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(4), dp(22), 0, 0);
        return t;
    }

    private TextView label(int res) {
        TextView t = text(13, R.color.ink2);
        t.setText(res);
        return t;
    }

    private LinearLayout labelled(int res, View field) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(label(res));
        wrap.addView(field, top(6));
        return wrap;
    }

    private EditText field(int type, String hintText) {
        EditText f = new EditText(this);
        f.setSingleLine(true);
        f.setInputType(type);
        if ((type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
            f.setTransformationMethod(PasswordTransformationMethod.getInstance());
        f.setHint(hintText);
        f.setTextSize(16);
        f.setTextColor(getColor(R.color.ink));
        f.setHintTextColor(getColor(R.color.ink3));
        f.setBackgroundResource(R.drawable.field);
        f.setPadding(dp(14), 0, dp(14), 0);
        f.setMinHeight(dp(50));
        f.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return f;
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        c.setBackground(round(getColor(R.color.card), getColor(R.color.line), 16));
        return c;
    }

    /**
     * Segments start picked or not from on; pick is called again later to move the highlight.
     */
    private TextView segment(String label, boolean on) {
        TextView t = text(14, R.color.ink2);
        t.setText(label);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        pick(t, on);
        return t;
    }

    private void pick(TextView t, boolean on) {
        t.setTextColor(getColor(on ? R.color.accent : R.color.ink2));
        t.setTypeface(on ? Typeface.DEFAULT_BOLD
                : Typeface.DEFAULT);
        // Only the picked segment gets a raised card background; the others are left without one,
        // so the track behind them shows through.
        t.setBackground(on ? round(getColor(R.color.card), getColor(R.color.line2), 9) : null);
    }

    private TextView button(String label, boolean primary) {
        TextView t = text(15, primary ? android.R.color.white : R.color.ink);
        t.setText(label);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(14), 0, dp(14), 0);
        t.setClickable(true);
        t.setFocusable(true);
        // Primary buttons use white bold text on the primary drawable; others get a rounded
        // field-colored box with a line2 border.
        if (primary) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setBackgroundResource(R.drawable.primary);
        } else {
            t.setBackground(round(getColor(R.color.field), getColor(R.color.line2), 13));
        }
        return t;
    }

    private GradientDrawable round(int fill, int stroke, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radius));
        // A stroke color of 0 means no border is drawn.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    /**
     * Full width, natural height, with the given top gap in dp, used for most stacked rows.
     */
    private LinearLayout.LayoutParams top(int dpTop) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(dpTop);
        return p;
    }

    private int dp(int v) {
        // Converts dp to pixels with the screen density, rounded to the nearest pixel; at density
        // 2.75, dp(20) gives 55.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
