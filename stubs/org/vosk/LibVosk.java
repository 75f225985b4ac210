// Stand-in for Vosk's Java API (com.alphacephei:vosk), whose native engine cannot run here.
package org.vosk;

public class LibVosk {
    /** Nothing to set: Recognizer runs pocketsphinx with its log sent to /dev/null. */
    public static void setLogLevel(LogLevel level) {}
}
