/*
 * Tests the self-update path against a StandIn server on port 443 that serves a generated file and
 * offers a newer version. Each test starts with a random 300,000-byte file in a temporary path,
 * deleted again along with the server afterwards. The main test waits for the home pill and the
 * settings offer, downloads across a recreated settings screen, sends the install outcomes a
 * device would, and then changes one byte of the served file to see the download refused. A second
 * test feeds Updates.parse malformed and not newer offers.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Self-update against the update server's stand-in (on the fixed name, port 443). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Path apk;
    private StandIn server;

    @Before public void start() throws Exception {
        Ui.keystore();
        apk = Files.createTempFile("update", ".apk");
        byte[] data = new byte[300_000];
        // A fixed seed makes the file the same on every run.
        new java.util.Random(7).nextBytes(data);
        Files.write(apk, data);
        server = new StandIn(443, "--apk=" + apk, "--offer=1.0.1:101");
    }

    @After public void stop() throws Exception {
        server.close();
        Files.delete(apk);
    }

    private static void installed(SettingsActivity s, int status, String message) {
        // Sends the installer's result broadcast to the app's receiver with a status and optional
        // message, then drains the looper so any sheet appears.
        s.sendBroadcast(new Intent(s, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        Ui.idle();
    }

    @Test public void offeredDownloadedVerifiedAndInstalled() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView version = home.findViewById(R.id.version);
        // The version label turns into the update pill once the offer check has answered in the
        // background.
        Ui.until(() -> version.getText().toString().equals(home.getString(R.string.update_pill, "1.0.1")), 10_000);

        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity first = c.get();
        String offer = first.getString(R.string.update_available, "1.0.1");
        Ui.until(() -> Ui.text(first, offer) != null, 10_000);
        Ui.tap(first.getWindow().getDecorView(), first.getString(R.string.update_now));
        // The screen is recreated while the download runs, as a theme change does; the new one
        // follows the download to its end.
        c.recreate();
        SettingsActivity s = c.get();
        // The update button showing again marks the download's end and the hand-off to the
        // installer.
        Ui.until(() -> Ui.text(s, s.getString(R.string.update_now)) != null, 10_000);
        // The committed session's receiver got its broadcast. Robolectric's installer sends it with
        // no status, which the app counts as a failure; the outcomes a device sends follow.
        assertEquals(1, shadowOf(s.getApplication()).getBroadcastIntents().size());
        Ui.tap(Ui.sheet(), s.getString(R.string.close));
        installed(s, PackageInstaller.STATUS_SUCCESS, null);
        installed(s, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        // Neither a success nor an aborted install leaves a sheet open.
        assertNull(Ui.sheet());
        installed(s, PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_CONFLICT");
        // Other failures show a sheet carrying the installer's message.
        assertNotNull(Ui.text(Ui.sheet(), "INSTALL_FAILED_CONFLICT"));
        Ui.tap(Ui.sheet(), s.getString(R.string.close));

        // The file on the server changes after its offer was made: the download is refused.
        byte[] changed = Files.readAllBytes(apk);
        // Flipping one bit keeps the size but changes the hash, so only the checksum check can
        // catch it.
        changed[100] ^= 1;
        Files.write(apk, changed);
        Ui.tap(s.getWindow().getDecorView(), s.getString(R.string.update_now));
        Ui.until(() -> Ui.sheet() != null, 10_000);
        assertNotNull(Ui.text(Ui.sheet(), "Exception: checksum mismatch"));
        c.destroy();
    }

    @Test public void parseRefusesWhatIsNotANewerSoundBuild() {
        // 64 hex characters, the length of a SHA-256 digest.
        String sha = "ab".repeat(32);
        String good = "{\"version\":\"1.2.3\",\"versionCode\":101,\"file\":\"app-1.2.3.apk\",\"size\":1000,\"sha256\":\"" + sha + "\"}";
        assertEquals("1.2.3", Updates.parse(good, 100).version);
        // An upper-case hash is accepted and returned lower-case.
        assertEquals(sha, Updates.parse(good.replace(sha, sha.toUpperCase()), 100).sha256);
        // An offer whose code equals the installed one is refused; it must be strictly newer.
        assertNull(Updates.parse(good, 101));
        // Each pair replaces one part of the good offer: a non-numeric version part, a file name
        // with a parent-directory step, a wrong extension, a zero size, a size one byte over 200
        // MiB (209,715,200 + 1), a short hash and a non-numeric code.
        String[][] bad = {{"1.2.3", "1.x"}, {"app-1.2.3.apk", "../app.apk"}, {"app-1.2.3.apk", "app.zip"},
            {"1000", "0"}, {"1000", "209715201"}, {sha, "ab"}, {"101", "\"x\""}};
        // The bad value is the assertion message, so a failure names its case.
        for (String[] b : bad) assertNull(b[1], Updates.parse(good.replace(b[0], b[1]), 100));
        assertNull(Updates.parse("not json", 100));
    }
}
