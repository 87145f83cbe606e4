/*
 * Stand-in for the Android device: a desktop window (libGDX's LWJGL3 backend) runs the real game,
 * and its speech goes to standard output instead of Android's TextToSpeech.
 */
package tech.dorberen.yousuck.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.tts.TTS;

public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("YouSuck");
        config.setWindowedMode(1280, 720);
        new Lwjgl3Application(new YouSuckGame(new TTS() {
            @Override
            public void say(String toSay) {
                System.out.println("TTS: " + toSay);
            }

            @Override
            public void setMonitor(int num) {
                System.out.println("TTS monitor: " + num);
            }
        }), config);
    }
}
