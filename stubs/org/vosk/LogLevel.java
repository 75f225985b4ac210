// Stand-in for Vosk's Java API (com.alphacephei:vosk), whose native engine cannot run here.
package org.vosk;

public enum LogLevel { WARNINGS }
