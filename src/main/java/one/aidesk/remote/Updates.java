/*
 * Checks for and installs a newer build of the running app. check reads the installed version code
 * on the caller's thread. A background thread then fetches the "android.json" manifest from BASE
 * and passes it to parse. The resulting Info, or null, goes to Checked on the UI thread, unless
 * the activity is finishing. install streams the named APK from the same base into a
 * PackageInstaller session, counting and hashing bytes and reporting percentages through Progress.
 * It commits only if size and SHA-256 match the Info; otherwise it abandons the session and
 * reports the error with percent 0.
 */
package one.aidesk.remote;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Updates {
    static final String BASE = "https://download.vendor.example/downloads/latest/";
    /**
     * Upper bound on the APK size parse accepts: 200 MiB, which is 209,715,200 bytes.
     */
    private static final int MAX_APK = 200 * 1024 * 1024;

    /** Parses android.json; null if not newer or malformed. */
    static Info parse(String body, int current) {
        try {
            JSONObject j = new JSONObject(body);
            String version = j.optString("version");
            String file = j.optString("file");
            String sha = j.optString("sha256").toLowerCase(Locale.ROOT);
            int code = j.optInt("versionCode", 0);
            long size = j.optLong("size", 0);
            if (code <= current || !version.matches("[0-9]+(\\.[0-9]+){1,3}")
                    || !file.matches("[A-Za-z0-9._-]{1,80}\\.apk")
                    || size <= 0 || size > MAX_APK || !sha.matches("[0-9a-f]{64}")) return null;
            return new Info(version, code, file, size, sha);
        } catch (Exception e) {
            // Malformed JSON returns the same null as "not newer", so callers of check see failed
            // as false for it.
            return null;
        }
    }

    static int currentCode(Activity a) {
        try {
            // The long version code is narrowed to int, and parse compares against that int.
            return (int) a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return Integer.MAX_VALUE; // unknown -> never offer an update
        }
    }

    private static HttpsURLConnection open(String name) throws Exception {
        // name is appended to BASE as is, so callers pass either the fixed manifest name or a file
        // name that parse has restricted. Nothing connects until a stream or the length is
        // requested.
        HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + name).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Cache-Control", "no-cache");
        return c;
    }

    interface Checked {
        /**
         * failed is true only when fetching or reading the manifest threw; a null info with failed
         * false means no newer valid build was offered.
         */
        void done(Info info, boolean failed);
    }

    static final class Info {
        final String version;
        final int code;
        final String file;
        final long size;
        final String sha256;

        Info(String version, int code, String file, long size, String sha256) {
            this.version = version;
            this.code = code;
            this.file = file;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    static void check(Activity act, Checked done) {
        int current = currentCode(act);
        new Thread(() -> {
            Info info = null;
            boolean failed = false;
            try {
                // Bounded read of the manifest.
                try (InputStream in = open("android.json").getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // The read happens before the size test. At 65,535 buffered bytes, one more
                    // read can add up to 4,096 bytes, so at most 69,631 bytes are kept; a
                    // truncated manifest then fails JSON parsing and yields null.
                    for (int n; (n = in.read(buf)) > 0 && out.size() < 65536; ) out.write(buf, 0, n);
                    info = parse(new String(out.toByteArray(), StandardCharsets.UTF_8), current);
                }
            } catch (Exception e) {
                failed = true;
            }
            // Copied into unchanging locals so the UI-thread lambda can capture them.
            Info result = info;
            boolean checkFailed = failed;
            act.runOnUiThread(() -> {
                // When the activity is finishing, done is not called at all.
                if (act.isFinishing()) return;
                done.done(result, checkFailed);
            });
        }, "update-check").start();
    }

    /**
     * percent runs 0 to 100 while downloading; a non-null error comes with percent 0.
     */
    interface Progress {
        void at(int percent, String error); // percent -1 on install handoff
    }

    /**
     * Streams the APK into a PackageInstaller session. The file is verified against the
     * manifest size and sha256 before commit.
     */
    static void install(Activity act, Info info, Progress cb) {
        new Thread(() -> {
            PackageInstaller inst = act.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            HttpsURLConnection c = null;
            try {
                c = open(info.file);
                long declared = c.getContentLengthLong();
                // A Content-Length that disagrees with the manifest fails before any session
                // exists; an absent length (-1) passes, and the byte count is checked while
                // streaming instead.
                if (declared > 0 && declared != info.size) throw new Exception("size mismatch");
                long size = info.size;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Limits the session to this app's package, so the installer rejects an APK for
                // another package.
                params.setAppPackageName(act.getPackageName());
                params.setSize(size);
                // sessionId changes from -1 only after createSession succeeds, so the catch
                // abandons only a real session.
                sessionId = inst.createSession(params);
                try (PackageInstaller.Session session = inst.openSession(sessionId)) {
                    try (InputStream in = c.getInputStream();
                         OutputStream out = session.openWrite("update.apk", 0, size)) {
                        byte[] buf = new byte[64 * 1024];
                        long written = 0;
                        int lastPct = -1;
                        for (int n; (n = in.read(buf)) > 0; ) {
                            written += n;
                            // Counting before writing stops at the first chunk that would exceed
                            // size, and that chunk is not written.
                            if (written > size) throw new Exception("size mismatch");
                            digest.update(buf, 0, n);
                            out.write(buf, 0, n);
                            // For example, 30 MB written of 120 MB gives 25. A UI post happens
                            // only when the integer changes, so there are at most 101 posts. pct
                            // is a fresh local each pass, which the lambda captures.
                            int pct = (int) (written * 100 / size);
                            if (pct != lastPct) {
                                lastPct = pct;
                                act.runOnUiThread(() -> cb.at(pct, null));
                            }
                        }
                        // read returning -1 ends the loop early on a short body, which fails here.
                        if (written != size) throw new Exception("incomplete download");
                        StringBuilder hex = new StringBuilder();
                        // Each digest byte becomes two lowercase hex digits, matching the
                        // lowercased value parse accepted.
                        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
                        if (!hex.toString().equals(info.sha256)) throw new Exception("checksum mismatch");
                        // fsync runs only after both checks pass and while out is still open.
                        session.fsync(out);
                    }
                    // The request code sessionId gives each session its own PendingIntent.
                    // FLAG_MUTABLE lets the installer add its status extras to the intent
                    // delivered to InstallReceiver.
                    @SuppressWarnings("MutableImplicitPendingIntent")
                    PendingIntent done = PendingIntent.getBroadcast(act, sessionId,
                            new Intent(act, InstallReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    session.commit(done.getIntentSender());
                }
                // -1 marks the handoff to the system installer, not a finished install; the
                // outcome arrives later by broadcast.
                act.runOnUiThread(() -> cb.at(-1, null));
            } catch (Exception e) {
                // The connection opened to read its length is released with the failure.
                if (c != null) c.disconnect();
                if (sessionId >= 0) {
                    try { inst.abandonSession(sessionId); } catch (Exception ignored) { }
                }
                // For example, the message is "Exception: checksum mismatch".
                String msg = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
                act.runOnUiThread(() -> cb.at(0, msg));
            }
        }, "update-install").start();
    }
}
