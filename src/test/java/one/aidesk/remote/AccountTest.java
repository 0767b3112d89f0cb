/*
 * Drives the account form in SettingsActivity against a StandIn server by finding labels and
 * tapping buttons by their string text. One test registers through a captcha, signs out, signs in
 * past an empty and a wrong captcha, then resets the password. The other checks that each failure
 * shows its own message: a malformed URL, a port with nothing listening, an HTTPS server that is
 * not the platform, and a token the restarted server no longer knows. The static register helper
 * signs a Sync in directly, so other tests can start with an account.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings → Account against the platform's stand-in: register, sign out, sign in, reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private SettingsActivity s;

    @Before public void open() {
        // The keystore must be prepared before the activity is built, since setup runs the
        // screen's startup code.
        Ui.keystore();
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private View root() { return s.getWindow().getDecorView(); }

    /** The field under a label. */
    private EditText field(int label) {
        // The field is the second child of the label's parent; when that child is a container, the
        // EditText is its first child.
        View f = ((ViewGroup) Ui.text(root(), s.getString(label)).getParent()).getChildAt(1);
        return (EditText) (f instanceof ViewGroup ? ((ViewGroup) f).getChildAt(0) : f);
    }

    private void tap(int text) { Ui.tap(root(), s.getString(text)); }

    /** Waits for the message line under the form to show this text. */
    private void says(String text) { Ui.until(() -> Ui.text(root(), text) != null, 10_000); }

    private void custom(StandIn server) {
        tap(R.string.acct_custom);
        field(R.string.acct_url).setText(server.url());
    }

    private boolean signedIn() { return Ui.text(root(), s.getString(R.string.acct_logout)) != null; }

    @Test public void registerSignOutSignInWithCaptchaAndReset() throws Exception {
        // The server is started with captcha on, so every send and sign-in needs the picture's
        // text first.
        try (StandIn server = StandIn.custom("--captcha=on")) {
            custom(server);
            tap(R.string.acct_to_register);
            field(R.string.acct_email).setText("ann@example.com");
            tap(R.string.acct_send);
            // The server asks for a captcha before it sends a code.
            says(s.getString(R.string.acct_captcha_first));
            Ui.until(() -> Ui.text(root(), s.getString(R.string.acct_captcha)) != null, 10_000);
            // The captcha picture sits beside its field in the same parent; a non-null drawable
            // shows that the image was loaded.
            ImageView picture = (ImageView) ((ViewGroup) field(R.string.acct_captcha).getParent()).getChildAt(1);
            assertTrue(picture.getDrawable() != null);
            // The captcha answer comes from what the server's await returns for its "captcha …
            // shows …" line.
            field(R.string.acct_captcha).setText(server.await("captcha \\S+ shows (\\w+)"));
            tap(R.string.acct_send);
            says(s.getString(R.string.acct_code_sent, "ann@example.com"));
            field(R.string.acct_code).setText(server.await("ann@example.com: your register code is (\\d+)"));
            field(R.string.acct_pass).setText("first-pass");
            tap(R.string.acct_register);
            Ui.until(this::signedIn, 10_000);
            assertTrue(Ui.text(root(), "ann@example.com") != null);

            tap(R.string.acct_logout);
            Ui.until(() -> !signedIn(), 10_000);

            field(R.string.acct_pass).setText("first-pass");
            // The old captcha answer is cleared, so this sign-in must be refused with the captcha
            // prompt before anything else.
            field(R.string.acct_captcha).setText("");
            tap(R.string.acct_login);
            says(s.getString(R.string.acct_captcha_first));
            field(R.string.acct_captcha).setText("WRONG");
            tap(R.string.acct_login);
            says("wrong captcha");
            // After a wrong answer the form waits until the captcha field is shown again; only
            // then can the next answer be typed.
            Ui.until(() -> field(R.string.acct_captcha).isShown(), 10_000);
            field(R.string.acct_captcha).setText(server.await("captcha \\S+ shows (\\w+)"));
            tap(R.string.acct_login);
            Ui.until(this::signedIn, 10_000);
            tap(R.string.acct_logout);
            Ui.until(() -> !signedIn(), 10_000);

            // The reset starts from the email still in the form; a fresh captcha and then a reset
            // code are needed.
            tap(R.string.acct_forgot);
            field(R.string.acct_captcha).setText(server.await("captcha \\S+ shows (\\w+)"));
            tap(R.string.acct_send);
            says(s.getString(R.string.acct_code_sent, "ann@example.com"));
            field(R.string.acct_code).setText(server.await("ann@example.com: your reset code is (\\d+)"));
            field(R.string.acct_pass).setText("second-pass");
            tap(R.string.acct_reset_go);
            Ui.until(this::signedIn, 10_000);
            // A Sync built anew reads the stored state, and the empty lastError shows that no
            // failure was left recorded.
            assertEquals("", new Sync(s).lastError());
        }
    }

    /** Signs in through Sync itself: a code, then register, as the form does. */
    static void register(Sync sync, StandIn server, String email) { register(sync, server, server.url(), email); }

    static void register(Sync sync, StandIn server, String url, String email) {
        // A one-element array lets the lambda record that the callback ran.
        String[] sent = {null};
        sync.useServer("custom", url,
            (e, r) -> sync.sendCode(email, "register", null, null, (e2, r2) -> sent[0] = "" + e2));
        Ui.until(() -> sent[0] != null, 10_000);
        boolean[] done = {false};
        sync.register(email, server.await(email + ": your register code is (\\d+)"), "long-password",
            (e, r) -> done[0] = true);
        Ui.until(() -> done[0], 10_000);
        // The assertion shows that register succeeded, since the callback sets done on failure as
        // well.
        assertTrue(sync.signedIn());
    }

    @Test public void namesEachFailure() throws Exception {
        tap(R.string.acct_custom);
        // With custom chosen and the URL left empty, sign-in stops at the URL check.
        tap(R.string.acct_login);
        says(s.getString(R.string.acct_err_url));
        // freePort gives a port with nothing listening on it, so the request fails at the network
        // level.
        field(R.string.acct_url).setText("https://localhost:" + StandIn.freePort());
        tap(R.string.acct_login);
        says(s.getString(R.string.acct_err_net));

        HttpsServer other = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Uses the same TLS context as RdpHost, and every path answers 200 with "{}", valid JSON
        // that is not a platform reply.
        other.setHttpsConfigurator(new HttpsConfigurator(RdpHost.tls()));
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        other.start();
        field(R.string.acct_url).setText("https://localhost:" + other.getAddress().getPort());
        tap(R.string.acct_login);
        says(s.getString(R.string.acct_err_notplatform));
        other.stop(0);

        // A token the platform no longer knows signs the app out.
        int port;
        try (StandIn server = StandIn.custom()) {
            register(new Sync(s), server, "bob@example.com");
            // The port is kept so that a fresh server can take it after this one closes.
            port = server.port;
        }
        // The restarted server holds no accounts, so the saved token is refused when a new
        // SettingsActivity starts. The app is then signed out and lastError reads "auth".
        try (StandIn restarted = new StandIn(port)) {
            s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            says(s.getString(R.string.acct_expired));
            assertFalse(new Sync(s).signedIn());
            assertEquals("auth", new Sync(s).lastError());
        }
    }
}
