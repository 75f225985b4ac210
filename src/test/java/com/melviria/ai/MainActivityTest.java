/*
 * Runs the app under Robolectric and checks each behaviour end to end, starting from MainActivity.
 * The shadow microphone plays a file followed by timed silence, touches go straight to the button,
 * and await polls a condition while draining the main looper so callbacks posted with
 * runOnUiThread land. Before each test the static sharedModel field of Asr is cleared by
 * reflection, so every test begins with the model unloaded and warmup must load it again.
 */
package com.melviria.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** One test a job of the app, from its launcher activity; the microphone plays a recording. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LISTENING = "正在听… 松开转文字";

    /**
     * Written from whichever thread reads the microphone and polled by the test thread, hence
     * volatile.
     */
    private volatile boolean playedOut;

    private static Field model() throws Exception {
        Field model = Asr.class.getDeclaredField("sharedModel");
        model.setAccessible(true);
        return model;
    }

    /** The model is static: each test starts with a cold engine, whatever ran before. */
    @Before
    public void coldEngine() throws Exception { model().set(null, null); }

    private static boolean loaded() {
        try { return model().get(null) != null; } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * setup runs create, start and resume, so onCreate's warmup has already been started when a
     * test gets the activity.
     */
    private static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private static int id(MainActivity a, String name, String type) {
        return a.getResources().getIdentifier(name, type, a.getPackageName());
    }

    /** Plays the recording, then silence in real time (16 kHz 16-bit: 32 bytes a millisecond). */
    private void microphone(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;
            @Override public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                // n is what remains of the recording, capped at the request; once it reaches zero
                // every read returns silence.
                int n = Math.min(size, pcm.length - pos);
                if (n > 0) { System.arraycopy(pcm, pos, buf, off, n); pos += n; return n; }
                playedOut = true;
                // For example, a 3200-byte read sleeps 100 ms, so silence arrives at the pace a
                // real microphone would give it.
                SystemClock.sleep(size / 32);
                Arrays.fill(buf, off, off + size, (byte) 0);
                return size;
            }
        });
    }

    private static void touch(MainActivity a, int action) {
        // One event at time zero and position (0,0); the listener only looks at the action.
        a.talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds, before the final assert fails.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            // Idling runs the runnables posted to the UI thread, so the shown text updates while
            // waiting.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String shown(MainActivity a) { return a.text.getText().toString(); }

    @Test
    public void holdToTalkShowsTheSpokenText() throws Exception {
        microphone(Files.readAllBytes(Paths.get("/usr/share/pocketsphinx/test/data/goforward.raw")));
        MainActivity a = open();
        // Besides recognition, this checks the app's resource wiring: title, theme and icon
        // resolve to the named resources and a round launcher icon exists.
        assertEquals(a.getString(id(a, "app_name", "string")), a.getTitle());
        assertEquals(id(a, "AppTheme", "style"), a.getApplicationInfo().theme);
        assertEquals(id(a, "ic_launcher", "mipmap"), a.getApplicationInfo().icon);
        assertTrue(id(a, "ic_launcher_round", "mipmap") != 0);
        touch(a, MotionEvent.ACTION_DOWN);
        // Releasing only after playedOut means the whole recording has been read before stop.
        await(() -> playedOut);
        touch(a, MotionEvent.ACTION_UP);
        await(() -> !a.asr.isRunning());
        // One more idle so the last callback posted to the UI thread is shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("go forward ten meters", shown(a));
    }

    @Test
    public void warmupUnzipsTheModelOnceAndRedoesACutExtraction() throws Exception {
        MainActivity a = open();
        File root = new File(a.getFilesDir(), "vosk-cn"), flag = new File(a.getFilesDir(), "vosk-cn.ok");
        // The first load comes from the warmup in onCreate; after it the flag file and the
        // unpacked am folder must exist.
        await(MainActivityTest::loaded);
        assertTrue(flag.exists() && new File(root, "am").isDirectory());
        // The marker shows whether the folder is unpacked again: it must survive a warmup while
        // the flag exists and be gone once the flag is deleted, so a missing flag counts as an
        // unfinished extraction.
        File marker = new File(root, "marker");
        assertTrue(marker.createNewFile());
        coldEngine();
        Asr asr = new Asr(a);
        asr.warmup();
        await(MainActivityTest::loaded);
        assertTrue(marker.exists());
        assertTrue(flag.delete());
        coldEngine();
        asr.warmup();
        await(MainActivityTest::loaded);
        assertFalse(marker.exists());
        assertTrue(flag.exists() && new File(root, "am").isDirectory());
    }

    @Test
    public void cancelledHoldEndsWithNoTextAndNoError() throws Exception {
        microphone(new byte[0]);
        MainActivity a = open();
        touch(a, MotionEvent.ACTION_DOWN);
        await(() -> LISTENING.equals(shown(a)));
        touch(a, MotionEvent.ACTION_CANCEL);
        await(() -> !a.asr.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
        // The listening prompt is still shown after the cancel, which proves no result or error
        // replaced it.
        assertEquals(LISTENING, shown(a));
    }

    @Test
    public void releasedWhileTheEngineIsPreparedAsksToHoldAgain() throws Exception {
        MainActivity a = open();
        // Holding Asr's lock keeps the model loading until both touches are in.
        synchronized (Asr.class) {
            touch(a, MotionEvent.ACTION_DOWN);
            touch(a, MotionEvent.ACTION_UP);
        }
        // Because the release arrives before the engine is ready, the expected text is the prompt
        // to hold again rather than a result.
        await(() -> "语音引擎刚刚准备好，再按住说一次".equals(shown(a)));
    }

    @Test
    public void tidyDropsSpacesBetweenChineseAndKeepsThemBetweenWords() throws Exception {
        Method tidy = Asr.class.getDeclaredMethod("tidy", String.class);
        tidy.setAccessible(true);
        // Spaces at the ends, between Chinese words and before the full-width comma are dropped,
        // while the ones before hello and between the English words stay.
        assertEquals("马上就好，再说 hello world", tidy.invoke(new Asr(RuntimeEnvironment.getApplication()), " 马上 就好 ， 再说 hello world "));
    }
}
