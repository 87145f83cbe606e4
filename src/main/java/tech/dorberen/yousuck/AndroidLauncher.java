/*
 * Android activity that starts the libGDX game with an AndroidTTS built on this activity. It then
 * passes activity results and its own destruction to that TTS, so the voice-data check the TTS
 * starts gets its answer and the engine is shut down.
 */
package tech.dorberen.yousuck;

import android.content.Intent;
import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import tech.dorberen.yousuck.tts.AndroidTTS;

/**
 * The Android start. It owns the AndroidTTS and forwards activity results and its destruction to
 * it.
 */
public class AndroidLauncher extends AndroidApplication {
    private AndroidTTS tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // The TTS must exist before initialize, because YouSuckGame takes it in its constructor.
        tts = new AndroidTTS(this);
        initialize(new YouSuckGame(tts), config);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tts.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The TTS is shut down before the activity's own teardown runs.
        tts.onDestroy();
        super.onDestroy();
    }
}
