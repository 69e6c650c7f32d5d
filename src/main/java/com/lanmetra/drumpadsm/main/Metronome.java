/*
 * Plays an alternating two-sound click at a fixed tempo. The constructor loads both clicks into a
 * one-stream SoundPool, and start schedules ClickTask on a fresh executor every 60000 / bpm ms,
 * which is 500 ms at 120 bpm. ClickTask and the outer class share beatCount, which start resets to
 * zero so each run begins on the same sound.
 */
package com.lanmetra.drumpadsm.main;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lanmetra.drumpadsm.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Metronome {
    private ScheduledThreadPoolExecutor executor;
    private ClickTask clickTask;
    private boolean running = false;
    private boolean[] ready = {true};
    private SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    private int click1Id;
    private int click2Id;
    private int beatCount;

    public Metronome(Context context) {
        click1Id = soundPool.load(context, R.raw.click1, 1);
        click2Id = soundPool.load(context, R.raw.click2, 1);
        clickTask = new ClickTask(soundPool, click1Id, click2Id);
        executor = new ScheduledThreadPoolExecutor(4);
    }

    public void stop() {
        running = false;
        // A ScheduledThreadPoolExecutor drops its periodic tasks on shutdown by default, so the
        // clicks stop here.
        executor.shutdown();
    }

    public void start(int bpm) {
        beatCount = 0;
        running = true;
        // The clicks of an earlier start end here, so only one periodic click runs.
        executor.shutdown();
        executor = new ScheduledThreadPoolExecutor(4);
        // Integer division, so 0 bpm throws and 7 bpm gives 8571 ms; the initial delay is 0, so
        // the first click sounds at once.
        executor.scheduleAtFixedRate(clickTask, 0, 60000 / bpm, TimeUnit.MILLISECONDS);
    }

    public boolean isRunning() {
        return running;
    }

    private class ClickTask implements Runnable {
        private int firstClickId;
        private int secondClickId;
        private SoundPool soundPool;

        public ClickTask(SoundPool soundPool, int clickId1, int clickId2) {
            this.soundPool = soundPool;
            this.firstClickId = clickId1;
            this.secondClickId = clickId2;
        }

        @Override
        public void run() {
            beatCount++;

            // The count is raised first, so the first click after start (count 1) plays the second
            // sound, and even beats play the first.
            if (beatCount % 2 == 0) {
                soundPool.play(firstClickId, 1, 1, 1, 0, 1);
            } else {
                soundPool.play(secondClickId, 1, 1, 1, 0, 1);
            }
        }
    }
}
