/*
 * Speech output contract: speak a string and take a monitor number.
 */
package tech.dorberen.yousuck.tts;

public interface TTS {
    void say(String toSay);
    void setMonitor(int num);
}
