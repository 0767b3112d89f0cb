/*
 * Tests the AI panel of a direct session by running its page in Chromium and setting fields and
 * clicking buttons by element id. The StandIn server is started with one accepted key, and an
 * account is registered first so schedules can sync. A resolver entry for the speech action makes
 * the mic usable. The steps run in order: a wrong key that gets 401, the correct key, stopping a
 * long request, dictation, and a schedule for the current minute. Last, a second session on the
 * same host must list the earlier plans.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The AI panel of the direct session, against the stand-in's AI endpoint and platform. */
@RunWith(RobolectricTestRunner.class)
public class AiTest {
    @Before public void keystore() { Ui.keystore(); }

    private static void set(Chromium page, String id, String value) throws Exception {
        // JSONObject.quote turns the value into a JavaScript string literal, so quotes in it
        // cannot break the script.
        page.eval("document.getElementById('" + id + "').value = " + JSONObject.quote(value));
    }

    private static String ask(Chromium page, String prompt) throws Exception {
        set(page, "aiPrompt", prompt);
        page.eval("document.getElementById('aiSend').click()");
        // The answer is ready once aiSend is enabled again; the reply text is read only after
        // that.
        page.until("document.getElementById('aiSend').disabled === false", 30_000);
        return (String) page.eval("document.getElementById('aiReply').textContent");
    }

    @Test public void keySavedAskedStoppedPlannedScheduledAndDictated() throws Exception {
        try (StandIn server = StandIn.custom("--ai-key=secret-key"); Chromium page = new Chromium()) {
            AccountTest.register(new Sync(RuntimeEnvironment.getApplication()), server, "ann@example.com");
            ResolveInfo recognizer = new ResolveInfo();
            recognizer.activityInfo = new ActivityInfo();
            recognizer.activityInfo.packageName = "speech.example";
            recognizer.activityInfo.name = "speech.example.Listen";
            // With no activity for the speech action, the recognizer could not be started and the
            // dictation step would have nothing to launch.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
            ActivityController<DirectActivity> s = ViewerTest.session("desk.example", 3389);
            page.open(s.get());
            page.eval("document.getElementById('ai').click()");
            set(page, "aiBase", server.url() + "/v1");
            set(page, "aiModel", "stand-in");
            set(page, "aiKey", "wrong-key");
            page.eval("document.getElementById('aiSave').click()");
            // The wrong key is saved, but the preference must not hold it in plain text.
            assertFalse(s.get().getSharedPreferences("ai", 0).getString("key", "").contains("wrong-key"));
            String first = ask(page, "hello there");
            assertTrue(first, first.startsWith("The endpoint answered 401"));
            set(page, "aiKey", "secret-key");
            page.eval("document.getElementById('aiSave').click()");
            // With the right key the endpoint echoes the prompt with its word count, so "hello
            // there" counts 2 words.
            assertEquals("You asked (2 words): hello there", ask(page, "hello there"));

            set(page, "aiPrompt", "wait 30");
            page.eval("document.getElementById('aiSend').click()");
            page.until("!document.getElementById('aiStop').hidden", 10_000);
            Thread.sleep(500);
            page.eval("document.getElementById('aiStop').click()");
            page.until("document.getElementById('aiSend').disabled === false", 10_000);
            assertEquals("Stopped.", page.eval("document.getElementById('aiReply').textContent"));

            set(page, "aiPrompt", "");
            page.eval("document.getElementById('aiMic').click()");
            // The mic stays disabled while the recognizer is running; its launch intent is taken
            // from the shadow to check the language extra and hand back a result.
            page.until("document.getElementById('aiMic').disabled", 10_000);
            Intent listen = shadowOf(s.get()).getNextStartedActivityForResult().intent;
            assertEquals("en-US", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            shadowOf(s.get()).receiveResult(listen, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("check the disk"))));
            page.until("document.getElementById('aiPrompt').value === 'check the disk'", 10_000);

            // A schedule for this minute: synced to the platform, then run while the session is open.
            if (LocalTime.now().getSecond() > 45) Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
            LocalTime now = LocalTime.now();
            set(page, "aiSchedText", "list the files");
            set(page, "aiRepeat", "daily");
            set(page, "aiAt", String.format("%02d:%02d", now.getHour(), now.getMinute()));
            page.eval("document.getElementById('aiAdd').click()");
            // The scheduled prompt shows in the reply when it runs, which is the sign it fired
            // while the session was open.
            page.until("document.getElementById('aiReply').textContent.includes('list the files')", 30_000);
            // A separate sign-in with the same credentials gets a token to read the synced config
            // over HTTP.
            String token = SyncTest.call("POST", server.url() + "/api/client/login", null,
                new JSONObject().put("email", "ann@example.com").put("password", "long-password")).getString("token");
            assertTrue(SyncTest.call("GET", server.url() + "/api/client/config", token, null).toString().contains("list the files"));
            s.destroy();

            // The plans are kept for this computer across sessions.
            s = ViewerTest.session("desk.example", 3389);
            page.open(s.get());
            page.eval("document.getElementById('ai').click()");
            String plans = (String) page.eval("document.getElementById('aiPlans').textContent");
            assertTrue(plans, plans.contains("hello there") && plans.contains("list the files"));
            s.destroy();
        }
    }
}
