/*
 * Offline push-to-talk speech recognition built on Vosk. start() stores the callback and launches
 * a worker thread that gets the process-wide model from ensureModel(), extracting the bundled zip
 * into internal storage the first time. The worker then streams 16 kHz mono 16-bit microphone
 * audio into a Recognizer and reports progress, partial text, the final text or an error through
 * the Callback, always from that background thread. stop() and cancel() only set volatile flags
 * that the read loop polls. The loaded model outlives each session and is reused by every
 * instance.
 */
package com.melviria.ai;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * 离线识别：Vosk + 内置中文小模型。按住说话时一边录一边给出实时提示，
 * 整段说完（松开）后给出最终文字。
 * 模型首次使用时从内置 zip 解压到内部存储。
 */
public class Asr {

    public interface Callback {
        /** 过程提示（如"正在准备离线语音引擎…"） */
        void onInfo(String text);
        /** 识别到的部分文字（实时，整段未说完） */
        void onPartial(String text);
        /** 整段最终结果（松开后） */
        void onFinal(String text);
        /** 出错（含麦克风占用、模型解压失败等） */
        void onError(String message);
    }

    /**
     * The sample rate is passed to both AudioRecord and Recognizer, so the two always agree.
     */
    private static final int SR = 16000;
    private static final String ASSET_ZIP = "vosk-model.zip";
    private static final String DIR_CN = "vosk-cn";
    /**
     * The marker file is created only after a full extraction, so an interrupted unzip is redone
     * on the next use.
     */
    private static final String FLAG_OK = "vosk-cn.ok";

    /**
     * Written only under the Asr.class lock in ensureModel(); volatile lets start() read it
     * without taking the lock.
     */
    private static volatile Model sharedModel;
    private static volatile boolean preparing;

    private final Context ctx;
    private Callback cb;
    /**
     * The UI thread sets these and the worker reads them; volatile makes each change visible to
     * the other thread.
     */
    private volatile boolean running, stopRequested, canceled;
    private Thread worker;

    /**
     * The application context is kept because files and assets are accessed later from background
     * threads.
     */
    public Asr(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /** 预热模型（解压 + 加载），不录音。 */
    public void warmup() {
        // Failures are swallowed; sharedModel stays null, so the next start() simply retries
        // extraction and loading.
        Thread t = new Thread(() -> { try { ensureModel(); } catch (Throwable ignore) {} }, "melviria-asr-warm");
        t.setDaemon(true);
        t.start();
    }

    public void start(Callback callback) {
        this.cb = callback;
        if (sharedModel == null) callback.onInfo("正在准备离线语音引擎（第一次要十几秒）…");
        // The flags are reset before the thread starts so a stop or cancel left over from the
        // previous session cannot end this one at once.
        running = true; canceled = false; stopRequested = false;
        worker = new Thread(this::run, "melviria-asr");
        worker.start();
    }

    /** 用户松开按键：停止录音，开始收尾并返回最终结果。 */
    public void stop() { stopRequested = true; }

    /** 丢弃本次：不回调最终结果。 */
    public void cancel() { canceled = true; stopRequested = true; }

    public boolean isRunning() { return running; }

    private void run() {
        AudioRecord rec = null;
        Recognizer rc = null;
        try {
            Model model = ensureModel();
            // A cancel that arrives while the model is still loading ends the session with no
            // callback at all.
            if (model == null || canceled) { running = false; return; }
            if (stopRequested) { // 模型准备期间就已松手，不再录音
                Callback c = cb;
                if (c != null) c.onError("语音引擎刚刚准备好，再按住说一次");
                running = false; return;
            }

            int minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 录音缓冲至少取 16KB
            int bufSize = Math.max(minBuf, 16384);

            // 先试 VOICE_RECOGNITION，失败退回 MIC
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SR,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            // The constructor does not throw when the source is unavailable; it reports that
            // through getState().
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                try { rec.release(); } catch (Throwable ignore) {}
                rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SR,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            }
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("麦克风被占用，稍后再试");
            }
            rec.startRecording();
            rc = new Recognizer(model, SR);

            info("正在听… 松开转文字");
            // 4096 bytes is 2048 16-bit samples, about 128 ms of audio at 16 kHz.
            byte[] buf = new byte[4096];
            // 已定型的句子累积在 acc；没说完的那一句取 Vosk 的 partial，
            // partial 只接在 acc 后面显示，不改写 acc。
            StringBuilder acc = new StringBuilder();
            long lastPartialAt = 0;
            String lastPartMsg = "";

            // A stop takes effect only after the current blocking read returns.
            while (!stopRequested && !canceled) {
                int n = rec.read(buf, 0, buf.length);
                if (n <= 0) continue;
                // A true result means Vosk has closed an utterance. Segments are joined with no
                // separator, so "你好" followed by "世界" becomes "你好世界".
                if (rc.acceptWaveForm(buf, n)) {
                    String seg = tidy(pick(rc.getResult(), "text"));
                    if (!seg.isEmpty()) acc.append(seg);
                }
                long now = System.currentTimeMillis();
                // Partials are throttled to one check per 240 ms. The first pass always checks
                // because lastPartialAt starts at 0, and empty or repeated messages are not sent.
                if (now - lastPartialAt > 240) {
                    String part = tidy(pick(rc.getPartialResult(), "partial"));
                    String msg = acc.toString() + part;
                    if (!msg.isEmpty() && !msg.equals(lastPartMsg)) {
                        Callback c = cb;
                        if (c != null) c.onPartial(msg);
                        lastPartMsg = msg;
                    }
                    lastPartialAt = now;
                }
            }
            String finalText = "";
            if (!canceled) {
                String last = tidy(pick(rc.getFinalResult(), "text"));
                // Joins the finished segments with whatever getFinalResult() still holds; this can
                // be "", and onFinal still receives it.
                finalText = acc.toString() + last;
            }
            if (!canceled) {
                Callback c = cb;
                if (c != null) c.onFinal(finalText);
            }
        } catch (Throwable t) {
            // After a cancel, errors are also suppressed, so the caller hears nothing.
            if (!canceled) {
                Callback c = cb;
                if (c != null) c.onError(describe(t));
            }
        } finally {
            // 不在此释放全局模型，它供下次复用
            if (rec != null) { try { rec.stop(); rec.release(); } catch (Throwable ignore) {} }
            if (rc != null) { try { rc.close(); } catch (Throwable ignore) {} }
            // running is cleared last, so isRunning() stays true until the recorder and recognizer
            // have been freed.
            running = false;
        }
    }

    private String describe(Throwable t) {
        // A null message falls back to the class name, for example "NullPointerException", so m is
        // empty only when t is null.
        String m = t == null ? "" : (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
        // native 库装载失败时提示设备不兼容
        if (t instanceof UnsatisfiedLinkError) return "这台手机的语音引擎不兼容";
        // 其余直接透传异常消息
        if (m != null && !m.isEmpty()) return m;
        return "语音引擎启动失败";
    }

    /**
     * The callback is read once into a local so the null check and the call see the same value.
     */
    private void info(String s) { Callback c = cb; if (c != null) c.onInfo(s); }

    /** 取（必要时先解压并加载）共用模型。 */
    private Model ensureModel() throws IOException {
        // Concurrent warmup() and start() calls are serialized; the second caller waits, then
        // returns the cached model, so extraction and loading happen once.
        synchronized (Asr.class) {
            if (sharedModel != null) return sharedModel;
            File root = new File(ctx.getFilesDir(), DIR_CN);
            File flag = new File(ctx.getFilesDir(), FLAG_OK);
            // A missing "am" folder also forces re-extraction, even when the marker exists.
            if (!flag.exists() || !new File(root, "am").exists()) {
                info("第一次用语音，正在准备离线引擎（十几秒）…");
                unzip(root);
                flag.createNewFile();
            }
            info("语音引擎加载中…");
            LibVosk.setLogLevel(LogLevel.WARNINGS); // 压低 Vosk 控制台噪声
            sharedModel = new Model(root.getAbsolutePath());
            return sharedModel;
        }
    }

    private void unzip(File root) throws IOException {
        // Leftovers from an earlier partial extraction are wiped so old and new files don't mix.
        if (root.exists()) deleteTree(root);
        if (!root.mkdirs() && !root.isDirectory()) throw new IOException("目录创建失败");
        InputStream in = ctx.getAssets().open(ASSET_ZIP);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        try {
            ZipEntry ze; byte[] buf = new byte[8192];
            while ((ze = zin.getNextEntry()) != null) {
                String name = ze.getName();
                String topFolder = "vosk-model-small-cn-0.22/";
                // Strips the archive's top folder so the model sits directly under root, e.g.
                // "vosk-model-small-cn-0.22/am/" becomes "am/".
                if (name.startsWith(topFolder)) name = name.substring(topFolder.length());
                if (name.isEmpty()) continue;
                File out = new File(root, name);
                // 防 zip-slip
                if (!out.getCanonicalPath().startsWith(root.getCanonicalPath())) continue;
                if (ze.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // zin.read returns data only up to the end of the current entry.
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int len;
                    while ((len = zin.read(buf)) > 0) fos.write(buf, 0, len);
                }
            }
        } finally {
            // Closing the zip stream also closes the wrapped asset stream.
            try { zin.close(); } catch (IOException ignore) {}
        }
    }

    private void deleteTree(File f) {
        // listFiles() returns null on an I/O error, and that subtree is then skipped.
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteTree(k); }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    private String pick(String json, String key) {
        // Returns null for null or unparseable JSON and "" for a missing key; tidy() turns both
        // into "".
        if (json == null) return null;
        try { return new JSONObject(json).optString(key, ""); }
        catch (Throwable t) { return null; }
    }

    /**
     * 删掉汉字/标点（，。！？、：；）之间的空白，
     * 避免显示里出现"马上 就好"这种空格；英文单词之间的空格不变。
     */
    private String tidy(String s) {
        if (s == null) return "";
        // "马上 就好" becomes "马上就好", but "好 ok" keeps its space because one side is not Han; the
        // result is then trimmed.
        return s.replaceAll("(?<=[\\p{IsHan}，。！？、：；])\\s+(?=[\\p{IsHan}，。！？、：；])", "").trim();
    }
}
