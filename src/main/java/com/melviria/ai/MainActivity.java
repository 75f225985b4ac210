/*
 * Builds a screen with a text view above a button and drives an Asr recognizer from the button's
 * touches. Pressing starts it unless it is already running, releasing stops it, and a cancelled
 * touch cancels it. The activity is Asr's callback, so each info, partial, final and error message
 * replaces the shown text on the UI thread.
 */
package com.melviria.ai;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 启动页：一个显示识别文字的 TextView，一个按住说话的按钮。 */
public class MainActivity extends Activity implements Asr.Callback {

    Asr asr;
    TextView text;
    Button talk;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        text = new TextView(this);
        talk = new Button(this);
        talk.setText("按住说话");
        // 按下开始，松开出结果，触摸被取消则丢弃
        talk.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                // A press while asr reports running is ignored, so a second start is not issued.
                case MotionEvent.ACTION_DOWN: if (!asr.isRunning()) asr.start(this); break;
                case MotionEvent.ACTION_UP: asr.stop(); break;
                case MotionEvent.ACTION_CANCEL: asr.cancel(); break;
            }
            // Returning true consumes the down event, which is what lets the matching up or cancel
            // reach this listener.
            return true;
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(text);
        root.addView(talk);
        setContentView(root);

        // Created after the listener is set; the lambda reads the field only when a touch arrives,
        // by which time it is assigned.
        asr = new Asr(this);
        asr.warmup();
        // 没有录音权限时 Asr 只会报麦克风被占用
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    // Asr 从自己的线程回调，显示要回到 UI 线程
    private void show(String s) { runOnUiThread(() -> text.setText(s)); }

    @Override public void onInfo(String s) { show(s); }
    @Override public void onPartial(String s) { show(s); }
    @Override public void onFinal(String s) { show(s); }
    @Override public void onError(String s) { show(s); }
}
