/*
 * Drives the Sequencer through a MainActivity whose sound pool is shadowed, using helpers from
 * MainActivityTest. Each test starts the sequencer, and most then shut its scheduler down and run
 * the step task by hand, counting the steps on which the sound pool log grew. Pads get their
 * patterns from the step dialog, which locks them on OK. Touching a locked pad toggles its live
 * loop, and the stop button resets every pad.
 */
package com.lanmetra.drumpadsm.main;

import static android.os.Looper.getMainLooper;
import static com.lanmetra.drumpadsm.main.MainActivityTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.lanmetra.drumpadsm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PoolShadow.class)
public class SequencerTest {
    private MainActivity a;
    private Sequencer s;

    /**
     * Every test begins with the sequencer running, so a test that runs steps by hand must halt it
     * first.
     */
    @Before
    public void startSequencer() throws Exception {
        a = start(null);
        a.sequencerStartButton.performClick();
        s = a.sequencer;
    }

    /** Stops the sequencer's real scheduler, so its steps are run by hand. */
    private void halt() throws Exception {
        ScheduledThreadPoolExecutor ex = (ScheduledThreadPoolExecutor) field(s, "scheduler");
        // shutdownNow drops pending steps, and awaiting termination ensures no scheduled step runs
        // alongside the manual ones.
        ex.shutdownNow();
        assertTrue(ex.awaitTermination(5, TimeUnit.SECONDS));
    }

    /** Runs n steps from step 0 and gives the steps on which the sound pool played. */
    private List<Integer> playedSteps(int n) throws Exception {
        List<String> log = log(a.soundPool);
        List<Integer> played = new ArrayList<>();
        // Starting at step 0 makes each returned index equal to the step count, so a wrap past the
        // last step shows as index 32.
        s.step = 0;
        for (int i = 0; i < n; i++) {
            int before = log.size();
            ((Runnable) field(s, "stepTask")).run();
            if (log.size() > before) played.add(i);
        }
        return played;
    }

    /**
     * Pressing the pad opens its step dialog once the main looper idles, and a step listed twice
     * is toggled back off.
     */
    private SequencerDialogFragment openSteps(Pad pad, int... steps) {
        press(pad);
        shadowOf(getMainLooper()).idle();
        SequencerDialogFragment f = a.sequencerFragment;
        for (int step : steps) f.stepToggles[step].performClick();
        return f;
    }

    private void ok(SequencerDialogFragment f) {
        f.okButton.performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startRunsAtHundredBpmAndAPadOpensItsStepDialog() throws Exception {
        assertTrue(s.isRunning());
        assertEquals(R.drawable.icon_sequencer_active, bg(a.sequencerStartButton));
        ScheduledThreadPoolExecutor ex = (ScheduledThreadPoolExecutor) field(s, "scheduler");
        // 60000 ms / 100 beats / 4 sixteenths gives 150 ms between steps.
        assertTrue(nextDelay(ex, () -> s.step >= 0) <= 150); // a sixteenth at 100 bpm
        halt();
        a.pads[1].setPatternStep(5, (byte) 1);
        SequencerDialogFragment f = openSteps(a.pads[1]);
        for (int i = 0; i < 32; i++) assertEquals(i == 5, f.stepToggles[i].isChecked());
        // Progress 50 shows 100 bpm and progress 70 gives 120 bpm, so the next step must come
        // within 60000 / 120 / 4 = 125 ms.
        assertEquals(50, f.tempoSeekBar.getProgress());
        f.tempoSeekBar.setProgress(70);
        assertEquals(120, s.bpm);
        assertEquals("120", f.tempoLabel.getText().toString());
        // A tempo change replaces the scheduler rather than reusing the halted one.
        ScheduledThreadPoolExecutor restarted = (ScheduledThreadPoolExecutor) field(s, "scheduler");
        assertNotSame(ex, restarted);
        assertTrue(nextDelay(restarted, () -> s.step >= 0) <= 125);
        halt();
        shadowOf(getMainLooper()).idle();
        s.step = 3;
        Thread tick = new Thread((Runnable) field(s, "stepTask")); // off the main thread, as the scheduler runs it
        tick.start();
        tick.join();
        shadowOf(getMainLooper()).runOneTask();
        shadowOf(getMainLooper()).runOneTask(); // the step message: flashes light 4, the step played
        assertEquals(3, f.currentStep);
        assertSame(f.flashAnimation, f.stepLights[3].getAnimation());
    }

    @Test
    public void stepsSetOnOkLockThePadAndPlayOnThemUntilCleared() throws Exception {
        halt();
        Pad pad = a.pads[1];
        SequencerDialogFragment f = openSteps(pad, 0, 4, 4, 8);
        // Step 4 was toggled twice, so only steps 0 and 8 are set.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 1}, Arrays.copyOf(pad.pattern, 9));
        ok(f);
        assertFalse(f.isAdded());
        assertTrue(pad.locked);
        assertEquals(R.drawable.orange_looped, bg(pad));
        // Over 33 steps the pattern plays on steps 0 and 8, and again on 32, where it has wrapped
        // back to step 0.
        assertEquals(asList(0, 8, 32), playedSteps(33));

        a.sequencerStartButton.performClick();
        f = openSteps(pad);
        assertTrue(f.stepToggles[0].isChecked());
        // Clearing in the dialog and then confirming empties the pattern and unlocks the pad.
        f.clearButton.performClick();
        ok(f);
        assertArrayEquals(new byte[32], pad.pattern);
        assertFalse(pad.locked);
        assertEquals(R.drawable.orange_normal, bg(pad));
    }

    @Test
    public void touchingALockedPadTogglesItsLiveLoop() throws Exception {
        halt();
        Pad pad = a.pads[1];
        ok(openSteps(pad, 0));
        // The first touch of a locked pad pauses its loop, which shows as the pause drawable, and
        // the live loop is the pad's own pattern array.
        press(pad);
        assertEquals(R.drawable.orange_looped_pause, bg(pad));
        assertSame(pad.loopPattern, pad.pattern);
        // While paused no step plays, and a second touch resumes the loop so that step 0 plays
        // again.
        assertEquals(asList(), playedSteps(32));
        press(pad);
        assertEquals(R.drawable.orange_looped, bg(pad));
        assertEquals(asList(0), playedSteps(32));
    }

    @Test
    public void stopButtonStopsClearsAndUnlocksEveryPad() throws Exception {
        halt();
        ok(openSteps(a.pads[1], 0));
        a.sequencerStartButton.performClick();
        ok(openSteps(a.pads[4], 2));
        // Pad 4 is left in its live loop so that the stop button is checked against that state
        // too.
        press(a.pads[4]); // live loop
        a.sequencerStopButton.performClick();
        assertFalse(s.isRunning());
        for (Pad pad : a.pads) {
            assertArrayEquals(new byte[32], pad.pattern);
            // Stop also empties the saved pattern and restores each pad's normal background.
            assertArrayEquals(new byte[32], pad.savedPattern);
            assertFalse(pad.locked);
            assertEquals(pad.normalBackground, bg(pad));
        }
        // Once unlocked, pad 1 plays straight away when pressed.
        press(a.pads[1]);
        assertEquals("play 2 1.0", last(log(a.soundPool)));
    }
}
