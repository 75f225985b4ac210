// Stand-in for Vosk's Java API (com.alphacephei:vosk), whose native library has no Arm build:
// finds the spoken stretches by loudness and hands each to Debian's pocketsphinx for its words.
package org.vosk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private static final int FLOOR = 1000;

    private final int rate;
    private final ByteArrayOutputStream stretch = new ByteArrayOutputStream();
    private int quiet;
    private String result = "";

    public Recognizer(Model model, float sampleRate) throws IOException { rate = (int) sampleRate; }

    /** Takes 16-bit little-endian mono PCM; true when a stretch of speech ended and was decoded. */
    public boolean acceptWaveForm(byte[] data, int len) {
        boolean ended = false;
        for (int i = 0; i + 1 < len; i += 2) {
            int s = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            if (Math.abs(s) > FLOOR) quiet = 0;
            else if (stretch.size() == 0) continue; // quiet before any speech is not kept
            else quiet++;
            stretch.write(data, i, 2);
            if (quiet >= rate / 2) { result = decode(); ended = true; }
        }
        return ended;
    }

    public String getResult() { return json("text", result); }

    /** No running hypothesis: only finished stretches have words. */
    public String getPartialResult() { return json("partial", ""); }

    public String getFinalResult() { return json("text", decode()); }

    public void close() {}

    private static String json(String key, String value) { return new JSONObject(Map.of(key, value)).toString(); }

    /** Decodes the stretch so far with pocketsphinx_continuous, then clears it. */
    private String decode() {
        if (stretch.size() == 0) return "";
        File raw = null;
        try {
            raw = File.createTempFile("stretch", ".raw");
            Files.write(raw.toPath(), stretch.toByteArray());
            stretch.reset();
            quiet = 0;
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(),
                    "-samprate", String.valueOf(rate), "-logfn", "/dev/null").redirectErrorStream(true).start();
            String out;
            try (InputStream in = p.getInputStream()) { out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
            if (p.waitFor() != 0) throw new IllegalStateException("pocketsphinx failed: " + out);
            return out.replaceAll("\\s*\\n\\s*", " ");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            if (raw != null) raw.delete();
        }
    }
}
