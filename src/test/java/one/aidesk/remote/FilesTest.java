/*
 * Covers sending device files through DirectActivity's picker. The first test runs the real viewer
 * page in Chromium against an RdpHost, clicks the page's files button and answers the
 * ACTION_GET_CONTENT request with two temp files. It then reads the page's toast. The second test
 * calls the activity's WebChromeClient directly: a cancel answers with null, and a second chooser
 * opened before the first is answered makes the first answer with none. pick answers the picker
 * for both tests.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Files from the device to the remote computer: the page's chooser through DirectActivity's picker. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Before public void keystore() { Ui.keystore(); }

    /** The picker's answer: the chosen files, or a cancel when there are none. */
    private static void pick(DirectActivity session, Uri... files) {
        // Takes the next request-for-result and fails unless it is ACTION_GET_CONTENT; the result
        // goes back with that same intent so the activity can match it to its request.
        ShadowActivity.IntentForResult asked = shadowOf(session).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        Intent data = null;
        if (files.length > 0) {
            // The first Uri starts the ClipData, with an empty label, and the rest are added as
            // items, the way a multi-select picker returns them.
            ClipData clip = ClipData.newRawUri("", files[0]);
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
            data = new Intent();
            data.setClipData(clip);
        }
        // No files means RESULT_CANCELED with no data.
        shadowOf(session).receiveResult(asked.intent, files.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Test public void theFilesButtonOffersWhatThePickerChose() throws Exception {
        Path a = Files.createTempFile("report", ".txt"), b = Files.createTempFile("photo", ".png");
        try (RdpHost rdp = new RdpHost(); Chromium page = new Chromium()) {
            ActivityController<DirectActivity> s = ViewerTest.session("127.0.0.1", rdp.port());
            page.open(s.get());
            page.eval("document.getElementById('connect').click()");   // a session gives the files a way out
            page.until("document.getElementById('error').textContent !== ''", 30_000);
            page.eval("document.getElementById('files').click()");
            // An expression of "true" just pumps the looper once, so the chooser event reaches the
            // activity and it starts its picker.
            page.until("true", 1000);
            pick(s.get(), Uri.fromFile(a.toFile()), Uri.fromFile(b.toFile()));
            // Both reached the RDP client's file transfer, which this host's session (TLS, then no RDP)
            // cannot carry: it says so, naming them. With xrdp they are pasted on the remote side.
            page.until("document.getElementById('toast').textContent.startsWith('Could not send')", 10_000);
            String toast = (String) page.eval("document.getElementById('toast').textContent");
            // The toast lists both file names joined by a comma and a space, in the order they
            // were picked.
            assertTrue(toast, toast.contains(a.getFileName() + ", " + b.getFileName()));
            s.destroy();
        } finally {
            // The temp files are deleted even when the test fails.
            Files.delete(a);
            Files.delete(b);
        }
    }

    @Test public void aCancelAnswersNoFilesAndASecondChooserAnswersTheFirst() {
        ActivityController<DirectActivity> s = ViewerTest.session("desk.example", 3389);
        WebChromeClient chrome = shadowOf(DesktopTest.webView(s.get().getWindow().getDecorView())).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams multiple = Chromium.params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        // The first chooser is cancelled, so its callback gets null and records "none".
        chrome.onShowFileChooser(null, uris -> answers.add(uris == null ? "none" : uris.length), multiple);
        // Multiple mode sets EXTRA_ALLOW_MULTIPLE on the picker intent; peek leaves the request
        // for pick to take.
        assertEquals(true, shadowOf(s.get()).peekNextStartedActivityForResult().intent
            .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        pick(s.get());
        // Two choosers open before either is answered.
        chrome.onShowFileChooser(null, uris -> answers.add("first:" + (uris == null ? "none" : uris.length)), multiple);
        chrome.onShowFileChooser(null, uris -> answers.add("second:" + (uris == null ? "none" : uris.length)), multiple);
        // The first chooser's picker request is taken and left unanswered; the answer pick gives
        // goes to the second one.
        shadowOf(s.get()).getNextStartedActivityForResult();
        pick(s.get(), Uri.parse("content://files.example/1"));
        // The first chooser was answered with none once the second opened, and the second received
        // one Uri.
        assertEquals(List.of("none", "first:none", "second:1"), answers);
        s.destroy();
    }
}
