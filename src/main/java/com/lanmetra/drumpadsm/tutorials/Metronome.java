package com.lanmetra.drumpadsm.tutorials;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Metronome to synchronize replay. Runs a {@link BeatTask} at a fixed rate derived
 * from the BPM on its own ScheduledThreadPoolExecutor, which is recreated on every start
 */

public class Metronome {

    private ScheduledThreadPoolExecutor executor;
    private BeatTask beatTask;
    public int bpm = 100;
    private boolean running = false;

    public Metronome(int bpm, BeatTask.BeatListener listener, int beatCount) {

        this.bpm = bpm;
        this.beatTask = new BeatTask(listener, beatCount);
        // Replaced by start, which builds its own executor.
        executor = new ScheduledThreadPoolExecutor(8);

    }

    public void start() {

        running = true;
        // A new executor on each start, because one that has been shut down cannot schedule again.
        executor = new ScheduledThreadPoolExecutor(8);
        //one step is a quarter of a beat: 60000 ms / 4 / bpm
        executor.scheduleAtFixedRate(beatTask, 0, 15000 / bpm, TimeUnit.MILLISECONDS);

    }

    public void stop() {

        running = false;
        beatTask.reset();
        // shutdownNow cancels future ticks, but a beat already posted to the UI thread can still
        // arrive.
        executor.shutdownNow();

    }

    public boolean isRunning() {
        return running;
    }


}
