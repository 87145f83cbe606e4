/*
 * Wraps the Android speech engine behind TTS. The constructor checks that a voice-data installer
 * activity exists and, if so, launches the voice-data check. The engine is created only when
 * onActivityResult gets a passing result for that request, so until then say logs the stored
 * status instead of speaking. onDestroy releases the engine.
 */
package tech.dorberen.yousuck.tts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import com.badlogic.gdx.Gdx;

import java.util.Locale;

import tech.dorberen.yousuck.AndroidLauncher;

public class AndroidTTS implements TTS {
    /**
     * Request code used both to launch the check and to match its result, so the two uses must
     * stay equal.
     */
    private int MY_DATA_CHECK_CODE = 0;
    private AndroidLauncher launcher;
    private TextToSpeech tts;
    /**
     * Latest reason why speech is unavailable; it is read only by say.
     */
    private String status;

    public AndroidTTS(AndroidLauncher launcher) {
        this.launcher = launcher;

        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            ResolveInfo resolveInfo = launcher.getPackageManager().resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // No activity handles the install action, so the check is skipped and tts stays null.
            if (resolveInfo == null) {
                status = "Unfortunately TTS isn't supported on this device, should probably tell the user.";
                tts = null;
            } else {
                status = "TTS voice data is still being checked";
                launcher.startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
            }
        } catch (ActivityNotFoundException anfe) {
            status = "TTS call threw ActivityNotFoundException";
            tts = null;
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(launcher.getContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // This status is the init result parameter, which hides the field of the
                        // same name.
                        if (status == TextToSpeech.SUCCESS) {
                            tts.setLanguage(Locale.US);
                        }
                    }
                });
            }   else {
                // The voice data failed the check, so the installer is opened but no engine is
                // created.
                status = "TTS voice data is missing, opening its installer";
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                launcher.startActivity(installTTSIntent);
            }
        }
    }

    @Override
    public void say(final String toSay) {
        if (tts != null) {
            // QUEUE_FLUSH drops anything still being spoken or queued, so each call replaces the
            // previous phrase.
            tts.speak(toSay, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            Gdx.app.log("TTS-ERROR", status);
        }
    }

    @Override
    public void setMonitor(int num) {

    }

    public void onDestroy() {
        if (tts != null)
            tts.shutdown();
    }

}
