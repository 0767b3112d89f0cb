/*
 * Launches the platform server as a separate JVM from the compiled test classes and collects its
 * merged output line by line in a shared list. The constructor blocks until a line matching the
 * listening pattern appears, so a built instance already accepts requests on its port. Tests then
 * poll the same output with await or saw to read values the server prints, and close kills the
 * process and waits for it to exit.
 */
package one.aidesk.remote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in server of stubs/, started as the README says, its console read for its "emails". */
final class StandIn implements AutoCloseable {
    final int port;
    private final Process process;
    /**
     * Synchronized because the reader thread appends while tests read; iteration in await and saw
     * also takes the list's lock.
     */
    private final List<String> console = Collections.synchronizedList(new ArrayList<>());

    StandIn(int port, String... options) throws Exception {
        this.port = port;
        // Uses the java binary of the running JVM and the compiled test output as the classpath.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "target/test-classes", "platform.Platform", "--port=" + port));
        cmd.addAll(Arrays.asList(options));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) console.add(line);
            } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        // Throws AssertionError after 10 s if the server never reports that it listens.
        await("listening on (\\S+)");
    }

    /** A stand-in on a free port, for a custom server typed as https://localhost:PORT. */
    static StandIn custom(String... options) throws Exception { return new StandIn(freePort(), options); }

    String url() { return "https://localhost:" + port; }

    static int freePort() throws Exception {
        // Binds port 0 to learn a free port and releases it at once, so the port is free only as
        // long as nothing else takes it before the server binds.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** The first group of the newest console line matching, waiting up to 10 s for one. */
    String await(String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            synchronized (console) {
                // Scans newest first, so a value printed more than once yields its latest copy.
                for (int i = console.size() - 1; i >= 0; i--) {
                    Matcher m = p.matcher(console.get(i));
                    // With a capturing group the first group is returned, e.g. the text after
                    // "listening on"; without one, the whole match.
                    if (m.find()) return m.groupCount() > 0 ? m.group(1) : m.group();
                }
            }
            // An interrupt stops waiting and falls through to the failure.
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        throw new AssertionError("the stand-in never printed " + regex + ": " + console);
    }

    boolean saw(String text) {
        synchronized (console) { return console.stream().anyMatch(line -> line.contains(text)); }
    }

    @Override public void close() throws Exception {
        process.destroy();
        // Waiting for the exit means the process has ended before the next test starts a server.
        process.waitFor();
    }
}
