// Stand-in for the WaveformSeekBar library's view: bars of peak amplitude from a 16-bit PCM WAV, seekable 0-100 by touch.
package com.masoudss.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

public class WaveformSeekBar extends View {
    static final int BAR_COUNT = 50;
    static final int HEADER_BYTES = 44;

    /** Peak amplitude per bar, 0..1 (|sample| / 32768). */
    float[] bars = new float[BAR_COUNT];
    private int progress;
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveformSeekBar(Context context) {
        this(context, null);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        playedPaint.setColor(0xFFFFC107);
        restPaint.setColor(0xFF9E9E9E);
    }

    /** Reads the WAV at path (44-byte header skipped, 16-bit little-endian PCM); a missing or bad file gives flat bars. */
    public void setSampleFrom(String path) {
        bars = computeBars(new File(path));
        invalidate();
    }

    static float[] computeBars(File file) {
        float[] peaks = new float[BAR_COUNT];
        try {
            ShortBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN)
                    .position(HEADER_BYTES).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int samples = pcm.remaining();
            for (int i = 0; i < samples; i++) {
                int bar = (int) ((long) i * BAR_COUNT / samples);
                peaks[bar] = Math.max(peaks[bar], Math.abs(pcm.get(i)) / 32768f);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A missing or short file leaves the bars flat.
        }
        return peaks;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int value) {
        progress = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float max = 0;
        for (float v : bars) max = Math.max(max, v);
        float slot = w / (float) BAR_COUNT;
        float barWidth = slot * 0.6f;
        float centerY = getPaddingTop() + h / 2f;
        float playedX = w * progress / 100f;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Scaled to the loudest bar; silence still shows a thin line.
            float half = Math.max(1f, (max > 0 ? bars[i] / max : 0) * h / 2f);
            float left = getPaddingLeft() + i * slot + (slot - barWidth) / 2f;
            Paint paint = (i + 0.5f) * slot <= playedX ? playedPaint : restPaint;
            canvas.drawRect(left, centerY - half, left + barWidth, centerY + half, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getWidth() > 0) {
            setProgress((int) (event.getX() / getWidth() * 100));
        }
        return true;
    }
}
