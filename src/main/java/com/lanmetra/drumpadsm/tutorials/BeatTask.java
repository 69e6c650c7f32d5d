package com.lanmetra.drumpadsm.tutorials;

import android.app.Activity;

/**
 * A simple class that represents a single task of {@link Metronome}.
 * It is responsible for notifying listener when step in sequence is reached.
 * The notifications are carried by {@link #notifyListener()} method, which invokes
 * listener inside the UI thread.
 */

public class BeatTask implements Runnable {

    private BeatListener listener;
    private int beatCount;

    /**
     * -1 means no beat yet, and the listener skips that index.
     */
    public int beatIndex = -1;

    public BeatTask(BeatListener listener, int beatCount) {
        this.listener = listener;
        this.beatCount = beatCount;
    }

    private void notifyListener() {
        // Taken now, before run() moves beatIndex on, so the listener gets this tick's beat.
        final int beat = beatIndex;
        //listener is activity - we run on ui thread
        ((Activity) listener).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (beat != -1) {
                    listener.onBeat(beat);
                }
            }
        });
    }

    /**
     * Resets beat index
     */
    public void reset() {
        // Sets 0, not -1, so a reused task skips the initial -1 tick.
        this.beatIndex = 0;
    }

    @Override
    public void run() {
        // With beatCount 4 the ticks go -1, 0, 1, 2, 3, 0, 1, 2, 3, and so on; after the last
        // beat, -1 plus 1 gives 0.
        if (beatIndex == beatCount - 1) //last beat
        {
            notifyListener();
            beatIndex = -1; // wrap around to the first beat
        } else {
            notifyListener();
        }
        beatIndex += 1;
    }

    public interface BeatListener {
        void onBeat(int beat);
    }

}
