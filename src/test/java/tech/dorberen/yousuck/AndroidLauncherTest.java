/*
 * Robolectric tests that start the Android launchers and check the voice-data handshake. The
 * launcher asks for a voice-data check only when an activity that installs voice data is
 * registered. The check's result decides whether the game speaks through TextToSpeech or opens the
 * installer. When say() cannot speak, it logs the reason under the tag TTS-ERROR.
 */
package tech.dorberen.yousuck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import tech.dorberen.yousuck.tts.AndroidTTS;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    /**
     * Registers an activity that handles ACTION_INSTALL_TTS_DATA in the default category, so the
     * package manager finds an installer. Only after this does the launcher start the check for a
     * result.
     */
    private static void installVoiceDataActivity() {
        ComponentName installer = new ComponentName("com.example.tts", "com.example.tts.Install");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception, which becomes a test
            // failure here.
            throw new AssertionError(e);
        }
    }

    private static <T extends Activity> T start(Class<T> launcher) {
        // setup() runs create, start and resume, so onCreate has built the game before the
        // asserts.
        ActivityController<T> controller = Robolectric.buildActivity(launcher).setup();
        T activity = controller.get();
        assertTrue(((AndroidLauncher) activity).getApplicationListener() instanceof YouSuckGame);
        // ttsParser is static on YouSuckGame, so it holds the TTS of the launcher started last.
        assertTrue(YouSuckGame.ttsParser instanceof AndroidTTS);
        return activity;
    }

    /** Starts the launcher and hands it the result of the voice-data check it asked for. */
    private static Activity answerVoiceCheck(int resultCode) {
        installVoiceDataActivity();
        Activity activity = start(AndroidLauncher.class);
        // The voice-data check must be the first activity the launcher started for a result.
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // While the check is out, say() logs that it is waiting.
        assertLoggedWhySayingNothing();
        // The result goes to the launcher's onActivityResult, which forwards it to the AndroidTTS.
        shadowOf(activity).receiveResult(check.intent, resultCode, new Intent());
        return activity;
    }

    @Test
    public void phoneStartRunsTheGameWithoutVoiceDataInstaller() {
        Activity activity = start(AndroidLauncher.class);
        // No installer for voice data: no check is started and say() only logs.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        YouSuckGame.ttsParser.say("nothing");
        // Without a check, no TextToSpeech instance is ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void tvStartIsTheLeanbackLauncher() {
        // The manifest must expose exactly one leanback launcher activity, and it must be
        // AndroidTVLauncher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        assertEquals(AndroidTVLauncher.class.getName(), found.get(0).activityInfo.name);
        start(AndroidTVLauncher.class);
    }

    @Test
    public void passingVoiceCheckLetsTheGameSpeak() {
        answerVoiceCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        YouSuckGame.ttsParser.say("You suck at this");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(engine);
        assertEquals("You suck at this", shadowOf(engine).getLastSpokenText());
    }

    @Test
    public void failingVoiceCheckOpensTheInstaller() {
        Activity activity = answerVoiceCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, opened.getAction());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // After a failed check, the logged reason mentions that voice data is missing.
        assertTrue(assertLoggedWhySayingNothing().contains("missing"));
    }

    private static String assertLoggedWhySayingNothing() {
        YouSuckGame.ttsParser.say("nothing");
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("TTS-ERROR");
        // Takes the last message under TTS-ERROR; an empty log makes get throw
        // IndexOutOfBoundsException.
        assertNotNull(logged.get(logged.size() - 1).msg);
        return logged.get(logged.size() - 1).msg;
    }
}
