/*
 * Steps a 32-step drum pattern over twelve pads. start schedules StepTask at a fixed rate of 15000
 * / bpm ms, a quarter of a beat, so at the default 100 bpm each step lasts 150 ms and a full pass
 * takes 4800 ms. On each tick StepTask plays every pad whose pattern byte at the current step is
 * 1, then posts that step to the sequencer fragment on the UI thread. The outer class and StepTask
 * share step, pads and soundPool, and StepTask's constructor fills the outer pads and soundPool
 * fields. run advances step after each tick and wraps it from 31 back to 0.
 */
package com.lanmetra.drumpadsm.main;

import android.content.Context;
import android.media.SoundPool;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Sequencer {
    private ScheduledThreadPoolExecutor scheduler;
    private StepTask stepTask;
    private SoundPool soundPool;
    private boolean running = false;
    Pad[] pads;
    MainActivity activity;
    /**
     * Only start reads this, so a change takes effect at the next start; a value of 0 throws when
     * the period is computed.
     */
    public int bpm = 100;
    /**
     * Index into each pad's 32-byte pattern; it is -1 before the first tick and at most 31 while
     * steps play.
     */
    public int step;

    public Sequencer(Context context, SoundPool pool, Pad kick, Pad snare, Pad bass, Pad hhat, Pad crash, Pad tom, Pad sticks, Pad clap, Pad cowbell, Pad openhat, Pad backboard, Pad kick2) {
        activity = (MainActivity) context;
        soundPool = pool;
        stepTask = new StepTask(soundPool, kick, snare, bass, hhat, crash, tom, sticks, clap, cowbell, openhat, backboard, kick2);
        scheduler = new ScheduledThreadPoolExecutor(8);
    }

    public void start() {
        step = -1;                 //first step runs on the second tick
        running = true;
        scheduler = new ScheduledThreadPoolExecutor(8);
        // The first tick fires at once but only raises step from -1 to 0, so step 0 sounds one
        // period later, for example 150 ms after start at 100 bpm.
        scheduler.scheduleAtFixedRate(stepTask, 0, 15000 / bpm, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        running = false;
        // shutdownNow cancels the periodic step and interrupts a tick in progress; step keeps its
        // value until the next start resets it.
        scheduler.shutdownNow();
    }

    public boolean isRunning() { return running; }

    private class StepTask implements Runnable {

        public StepTask(SoundPool pool, Pad kick, Pad snare, Pad bass, Pad hhat, Pad crash, Pad tom, Pad sticks, Pad clap, Pad cowbell, Pad openhat, Pad backboard, Pad kick2) {
            soundPool = pool;
            // These assign the outer Sequencer's soundPool and pads, not fields of StepTask, so
            // the outer pads array holds the twelve pads in this order.
            pads = new Pad[]{kick, snare, bass, hhat, crash, tom, sticks, clap, cowbell, openhat, backboard, kick2};    //init pads
        }

        //trigger all the pads for a step
        void triggerPads() {
            for (Pad pad : pads) {
                // Only the value 1 triggers a pad. A pad in a live loop has loopPattern swapped in
                // as its pattern, so that is what plays here, and the index relies on every
                // pattern having 32 entries.
                if (pad.getPadPattern()[step] == 1) {
                    activity.handlePadRelease(pad, System.currentTimeMillis());   //release the pad before playing it again
                    activity.playPad(pad, System.currentTimeMillis());
                }
            }
        }

        //send a message to the fragment handler to update the sequencer beat
        void updateUi() {
            // Taken now, before run() moves step on, so the light shown is the step just played.
            final int playedStep = step;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This check runs on the UI thread when the posted Runnable executes, not at
                    // the moment the tick posts it.
                    if (activity.sequencerFragment.isInitialized()) { //if the fragment has not been initialized, do not send the message
                        // The step index goes out as the message's what code, and the fragment's
                        // handler decides what to light for it.
                        activity.sequencerFragment.uiHandler.sendEmptyMessage(playedStep);
                    }
                }
            });
        }

        //-----------------------
        // a step trigger
        //-----------------------
        @Override
        public void run() {
            // Only the -1 set by start matches no case, so that first tick plays nothing and only
            // moves step on.
            switch (step) {
                //for current sequencer step, trigger pads
                case 0: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 1: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 2: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 3: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 4: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 5: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 6: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 7: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 8: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 9: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 10: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 11: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 12: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 13: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 14: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 15: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 16: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 17: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 18: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 19: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 20: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 21: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 22: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 23: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 24: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 25: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 26: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 27: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 28: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 29: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 30: {
                    triggerPads();
                    updateUi();
                    break;
                }
                case 31: {
                    triggerPads();
                    updateUi();
                    // Set to -1 so the step++ below lands on 0, and the next tick plays step 0
                    // with no silent tick between passes.
                    step = -1; //restart at the first step
                    break;
                }
            }
            // Advances once per tick, so step N sounds N + 1 periods after start: step 0 at 150 ms
            // and step 31 at 4800 ms at 100 bpm.
            step++;
        }
    }
}
