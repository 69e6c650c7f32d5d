/*
 * Runs one drum tutorial on a grid of twelve pads. It loads a preset's colors and sounds, then
 * picks a tutorial entry (tempo, beat sequence, disabled pads) from TutorialLoader. Preview and
 * learn mode both start a Metronome whose BeatTask calls onBeat once per tick on the UI thread,
 * flashing that beat's pads; preview also plays their sounds. Live mode (learnMode false) instead
 * highlights the pads of one non-empty step and waits in onPadTouched until each of them has been
 * hit, then moves on. The playing, previewing and learnMode flags are shared by the click handlers
 * and decide which buttons respond.
 */
package com.lanmetra.drumpadsm.tutorials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.analytics.AnalyticsApplication;
import com.lanmetra.drumpadsm.presets.PresetLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class TutorialActivity extends Activity implements View.OnClickListener, PadTutorial.PadListener, BeatTask.BeatListener {


    /**
     * pad1 to pad12 map to indices 0 to 11 of pads. Those indices are the pad numbers used in the
     * tutorial's sequence and disabled lists.
     */
    private PadTutorial pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, pad10, pad11, pad12;
    private PadTutorial pads[];

    final int padCount = 12;
    final int firstPadIndex = 0;

    SoundPool soundPool;
    AssetManager assets;
    private PresetLoader presetStore;

    /**
     * Overwritten by loadTutorial with the tutorial's own tempo.
     */
    int bpm = 100;

    int presetPosition; //absolute position
    private int tutorialPosition; //position in relation to all tutorials available
    private boolean basicTutorial;

    /**
     * One list of pad indices per metronome tick, with empty lists kept as rests. Its size is the
     * beat count given to each Metronome.
     */
    private ArrayList<ArrayList<Integer>> sequence;
    /**
     * The sequence with empty beats removed, used only by live mode. loadTutorial appends to it,
     * so it relies on being called once per activity.
     */
    private ArrayList<ArrayList<Integer>> steps = new ArrayList<>();
    private ArrayList<Integer> disabledPads;
    private ArrayList<Integer> currentStep = new ArrayList<>();
    /**
     * Holds positions within currentStep, not pad indices, of the pads already hit in live mode.
     */
    private ArrayList<Integer> hitPads = new ArrayList<>();
    private ArrayList<Integer> nextStep = new ArrayList<>();
    Dialog dialog;
    private Metronome metronome;
    private SharedPreferences sharedPreferences;

    private Button menuButton, startButton, bpmButton, learnButton, previewButton;

    /**
     * Index into steps of the step the player must hit next in live mode.
     */
    private int stepIndex = 0;
    private boolean playing;
    private boolean learnMode;

    //Analytics
    private Tracker analyticsTracker;

    private boolean previewing;
    boolean presetDownloadable;

    /**
     * Sends one start event and one screen view to the application's shared tracker each time the
     * views are set up.
     */
    private void initAnalytics() {

        //Analytics
        analyticsTracker = ((AnalyticsApplication) getApplication()).getTracker();
        analyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ActivityStart")
                .setAction("TutorialActivity")
                .build());
        analyticsTracker.setScreenName("Screen of Tutorial Activity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews() {

        // Allows at most twelve streams at once, one per pad.
        soundPool = new SoundPool(padCount, AudioManager.STREAM_MUSIC, 0);
        menuButton = (Button) findViewById(R.id.button_tutorial_menu);
        startButton = (Button) findViewById(R.id.button_tutorial_start);
        learnButton = (Button) findViewById(R.id.button_tutorial_learn);
        bpmButton = (Button) findViewById(R.id.button_tutorial_bpm);
        previewButton = (Button) findViewById(R.id.button_tutorial_preview);

        menuButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        bpmButton.setOnClickListener(this);
        learnButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);

        pad1 = (PadTutorial) findViewById(R.id.tutorial_pad1);
        pad2 = (PadTutorial) findViewById(R.id.tutorial_pad2);
        pad3 = (PadTutorial) findViewById(R.id.tutorial_pad3);
        pad4 = (PadTutorial) findViewById(R.id.tutorial_pad4);
        pad5 = (PadTutorial) findViewById(R.id.tutorial_pad5);
        pad6 = (PadTutorial) findViewById(R.id.tutorial_pad6);
        pad7 = (PadTutorial) findViewById(R.id.tutorial_pad7);
        pad8 = (PadTutorial) findViewById(R.id.tutorial_pad8);
        pad9 = (PadTutorial) findViewById(R.id.tutorial_pad9);
        pad10 = (PadTutorial) findViewById(R.id.tutorial_pad10);
        pad11 = (PadTutorial) findViewById(R.id.tutorial_pad11);
        pad12 = (PadTutorial) findViewById(R.id.tutorial_pad12);

        pad1.setIPadTutorialListener(this);
        pad2.setIPadTutorialListener(this);
        pad3.setIPadTutorialListener(this);
        pad4.setIPadTutorialListener(this);
        pad5.setIPadTutorialListener(this);
        pad6.setIPadTutorialListener(this);
        pad7.setIPadTutorialListener(this);
        pad8.setIPadTutorialListener(this);
        pad9.setIPadTutorialListener(this);
        pad10.setIPadTutorialListener(this);
        pad11.setIPadTutorialListener(this);
        pad12.setIPadTutorialListener(this);

        pads = new PadTutorial[]{pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, pad10, pad11, pad12};

        assets = getResources().getAssets();

        // Must run after pads is built, because loadTutorial indexes it.
        loadTutorial();

        loadAds();

        initAnalytics();

    }

    //A bit of AdMob magic
    private void loadAds() {

        AdView mAdView = (AdView) findViewById(R.id.adViewTutorial);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("086D834610B3CA590CCF4BFA2999A617").addTestDevice("C81A9D5446F40C93B0C464700E7451F8").addTestDevice("D1CCAAFFEC53995EE16C73D374EAF843").build();
        mAdView.loadAd(adRequest);

    }

    /**
     * Starts or stops a run in the current mode. The stop branch must see the same learnMode the
     * start saw, because it uses learnMode to decide what to tear down.
     */
    private void togglePlayback() {

        if (!playing) {
            playing = true;
            previewButton.setAlpha(0.5f);
            startButton.setBackgroundResource(R.drawable.icon_tutorial_stop);
            for (int i = 0; i < pads.length; i++) {
                pads[i].setTutorialRunning(true);
            }
            if (learnMode) {
                // A new Metronome starts its BeatTask at -1, so the first tick at time zero
                // flashes nothing and beat 0 comes one period later. At 100 bpm the period is
                // 15000 / 100 = 150 ms.
                metronome = new Metronome(bpm, this, sequence.size());
                metronome.start();
            } else {
                stepIndex = 0;
                // Live mode highlights the first non-empty step and lets each pad report touches
                // through onPadTouched. This needs at least one non-empty beat in steps.
                for (int i = 0; i < steps.get(stepIndex).size(); i++) {
                    pads[steps.get(stepIndex).get(i)].showPressedBackground();
                }
                for (int i = 0; i < pads.length; i++) {
                    pads[i].setLearnMode(true);
                }
            }
        } else {
            playing = false;
            previewButton.setAlpha(1.0f);
            startButton.setBackgroundResource(R.drawable.icon_tutorial_play);
            for (int i = 0; i < pads.length; i++) {
                pads[i].setTutorialRunning(false);
            }
            if (learnMode) {
                // onPause may already have stopped and dropped it.
                if (metronome != null) {
                    metronome.stop();
                }
                metronome = null;
            } else {
                // Resetting here as well as on start throws away a half-hit step.
                stepIndex = 0;
                hitPads.clear();
                for (int i = 0; i < pads.length; i++) {
                    pads[i].showNormalBackground();
                }
                for (int i = 0; i < pads.length; i++) {
                    pads[i].setLearnMode(false);
                }
            }
        }

    }

    private void togglePreview() {

        // The click handler only lets this run while not playing or while previewing, so this
        // branch is how a preview stops, and it clears playing as well.
        if (playing || previewing) {
            playing = false;
            previewing = false;
            previewButton.setText(getString(R.string.tutorials_menu_listen));
            startButton.setAlpha(1.0f);
            learnButton.setAlpha(1.0f);
            for (int i = 0; i < pads.length; i++) {
                pads[i].setPreviewMode(false);
            }
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        } else {
            previewing = true;
            playing = true;
            previewButton.setText(getString(R.string.tutorials_menu_stop_listen));
            startButton.setAlpha(0.5f);
            learnButton.setAlpha(0.5f);
            for (int i = 0; i < pads.length; i++) {
                // Pads in preview mode ignore touches, so only the metronome sounds them.
                pads[i].setPreviewMode(true);
            }
            metronome = new Metronome(bpm, this, sequence.size());
            metronome.start();
        }

    }

    /**
     * Only a running metronome is touched: it is replaced by a fresh one at the new tempo, which
     * also starts the sequence again from its first beat. Otherwise only the label changes.
     */
    private void updateBpm() {

        bpmButton.setText("BPM " + String.valueOf(bpm));

        if (metronome != null) {
            if (metronome.isRunning()) {
                metronome.stop();
                metronome = null;
                metronome = new Metronome(bpm, this, sequence.size());
                metronome.start();
            }
        }

    }

    private void showBpmDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_tutorial_bpm_set, null);
        builder.setView(view);

        final Button doneButton = (Button) view.findViewById(R.id.button_tutorial_dialog_bpm_done);
        final SeekBar bpmSeekbar = (SeekBar) view.findViewById(R.id.seekbar_tutorial_dialog_set_bpm);
        final TextView bpmTextView = (TextView) view.findViewById(R.id.text_view_tutorial_dialog_set_bpm);

        bpmTextView.setText(Integer.toString(bpm));

        dialog = builder.create();

        // The seek bar is offset by 50, so progress 0 means 50 bpm and a bpm of 120 puts the thumb
        // at 70.
        bpmSeekbar.setProgress(bpm - 50);

        bpmSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Called on every move of the thumb, so a running metronome is rebuilt on each
                // change, not just when the dialog closes.
                bpm = progress + 50;
                bpmTextView.setText(Integer.toString(bpm));

                updateBpm();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This also calls updateBpm when nothing changed, which restarts a running
                // metronome from its first beat.
                updateBpm();
                if ((dialog != null) && (dialog.isShowing())) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

    }

    void loadTutorial() {

        TutorialLoader loader = new TutorialLoader();

        ArrayList<TutorialEntry> tutorialEntries = loader.loadTutorials(this, basicTutorial);
        // A null list means the JSON could not be read. finish only schedules the close, so
        // initViews goes on loading ads and analytics after this returns.
        if (tutorialEntries == null) {
            Toast.makeText(this, getString(R.string.toast_alert_cannot_load_preset), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // tutorialPosition comes from the intent and is used as-is to index the list.
        TutorialEntry tutorialEntry = tutorialEntries.get(tutorialPosition);

        bpm = tutorialEntry.getBpm();
        disabledPads = tutorialEntry.getDisabled();
        sequence = tutorialEntry.getSequence();

        // Disabled pads get the custom drawable and stop taking touches. The others take their
        // color from the loaded preset at the same index.
        for (int i = 0; i < padCount; i++) {
            if (disabledPads.contains(i)) {
                pads[i].setPadDrawables("");
                pads[i].setEnabled(false);
            } else {
                pads[i].setPadDrawables(presetStore.colors.get(i));
            }
        }

        bpmButton.setText("BPM " + bpm);

        // Empty beats are rests. For example, a sequence [[0], [], [1, 2], []] gives steps [[0],
        // [1, 2]], while the metronome still counts four ticks.
        for (int i = 0; i < sequence.size(); i++) {
            if (sequence.get(i).size() != 0) {
                steps.add(sequence.get(i));
            }
        }
    }

    /**
     * Receives the beat position 0 to sequence.size() - 1 once per tick; an empty beat flashes
     * nothing.
     */
    @Override
    public void onBeat(int position) {

        //get current sequence
        currentStep = sequence.get(position);

        //flash pads for defined currentStep
        for (int i = 0; i < currentStep.size(); i++) {
            pads[currentStep.get(i)].flashPressed();
            if (previewing) {
                // In preview the sound goes through the same path as a touch, cutting off the
                // pad's previous stream.
                replaceStream(pads[currentStep.get(i)].getPadStreamID(), pads[currentStep.get(i)]);
            }
        }

    }

    @Override
    public void replaceStream(int streamID, PadTutorial pad) {

        //stop current stream and play newly touched pad
        soundPool.stop(streamID);
        // Stopping the pad's last stream first means a pad never overlaps itself. The new stream
        // id is stored on the pad for the next call. The sound plays at full volume on both
        // channels, priority 0, no loop, normal rate.
        pad.setPadStreamID(soundPool.play(pad.soundId, 1, 1, 0, 0, 1.0f));

    }

    @Override
    public void onPadTouched(PadTutorial pad) {

        if (learnMode) //no analyzing
        {
            return;
        }

        if (!playing) {
            return;
        }

        // nextStep wraps to the first step after the last, so the highlight cycles.
        currentStep = steps.get(stepIndex);

        if (stepIndex == steps.size() - 1) //last step
        {
            nextStep = steps.get(0);
        } else //just next one
        {
            nextStep = steps.get(stepIndex + 1);
        }

        //our fancy check.
        if (currentStep.contains(Arrays.asList(pads).indexOf(pad))) {

            int touchedPadIndex = Arrays.asList(pads).indexOf(pad);

            // Each position inside the step is recorded once, so tapping one pad twice cannot
            // complete a two-pad step.
            if (!(hitPads.contains(currentStep.indexOf(touchedPadIndex)))) {
                hitPads.add(currentStep.indexOf(touchedPadIndex));
            }

            // Example: with steps [[0], [1, 2]] and stepIndex 1, touching pad 2 records position 1
            // and touching pad 1 records 0. The sizes now match, so pads 1 and 2 go back to normal
            // and pad 0 is highlighted. stepIndex becomes 2, which the check below wraps to 0.
            if (currentStep.size() == hitPads.size()) {

                //make all pads show normal background
                for (int i = 0; i < currentStep.size(); i++) {
                    pads[currentStep.get(i)].showNormalBackground();
                }

                //show next to-hit pads
                for (int i = 0; i < nextStep.size(); i++) {
                    pads[nextStep.get(i)].showPressedBackground();
                }

                stepIndex += 1;
                hitPads.clear();
            }
            if (stepIndex == steps.size()) //reached the end
            {
                stepIndex = 0; //reset step index
            }
        }
    }

    void loadSounds(String presetID) {
        try {
            // Pad i plays file number i + 1 of the preset; for example, preset id "x" gives
            // "x/x_1.wav" for the first pad. Downloadable presets are read from the app's external
            // files directory, the others from assets.
            for (int i = firstPadIndex; i < firstPadIndex + padCount; i++) {
                if (presetDownloadable) {
                    pads[i].soundId = soundPool.load(getExternalFilesDir(null).toString() + "/" + presetID + "/" + presetID + "_" + (i + 1) + ".wav", 1);
                    pads[i].soundPath = getExternalFilesDir(null).toString() + "/" + presetID + "/" + presetID + "_" + (i + 1) + ".wav";
                } else {
                    AssetFileDescriptor soundFD = assets.openFd(presetID + "/" + presetID + "_" + (i + 1) + ".wav");
                    pads[i].soundId = soundPool.load(soundFD, 1);
                    soundFD.close();
                    pads[i].soundPath = presetID + "/" + presetID + "_" + (i + 1) + ".wav";
                }
            }
        } catch (IOException e) {
            // The loop sits inside the try, so the first file that fails stops loading for all
            // later pads, whose soundId stays 0.
            Toast.makeText(this, getString(R.string.toast_alert_cannot_load_preset), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    void showHowToUseDialog() {

        // Anything other than "done", including the default when unset, shows the walkthrough.
        String howToUseState = sharedPreferences.getString("tutorials_how_to_use", "0");

        if (!howToUseState.equals("done")) {

            HowToUseDialog howToUseDialog = new HowToUseDialog();

            howToUseDialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            howToUseDialog.show(getFragmentManager(), "tutorialHowToUseDialogFragment");

        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.button_tutorial_menu:
                onBackPressed();
                break;
            case R.id.button_tutorial_bpm:
                showBpmDialog();
                break;
            case R.id.button_tutorial_learn:
                // During a preview the learn and start buttons do nothing.
                if (previewing) {
                    break;
                } else if (playing) {
                    // A running session is stopped in the old mode and restarted in the new one.
                    // Flipping learnMode between the two calls keeps togglePlayback's stop branch
                    // in step with its start.
                    togglePlayback();
                    // The button label holds the mode: "LEARN" switches to learn mode and changes
                    // the label to "LIVE", and the reverse.
                    if (learnButton.getText().equals("LEARN")) {
                        learnButton.setText("LIVE");
                        learnMode = true;
                    } else {
                        learnButton.setText("LEARN");
                        learnMode = false;
                    }
                    togglePlayback();
                } else {
                    if (learnButton.getText().equals("LEARN")) {
                        learnButton.setText("LIVE");
                        learnMode = true;
                    } else {
                        learnButton.setText("LEARN");
                        learnMode = false;
                    }
                }
                break;
            case R.id.button_tutorial_start:
                if (previewing) {
                    break;
                } else {
                    togglePlayback();
                }

                break;
            case R.id.button_tutorial_preview:
                // A preview can't start on top of a learn or live run.
                if ((playing) && (!previewing)) {
                    break;
                }
                togglePreview();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        presetStore = new PresetLoader();

        Intent activityIntent = getIntent();

        // Basic tutorials always use preset 0 with bundled sounds. Preset tutorials take the
        // preset position and the download flag from the intent. With neither extra, both
        // positions stay 0 and the preset tutorial list is used.
        if (activityIntent.hasExtra("tutorial_basic_position")) {
            presetPosition = 0;
            tutorialPosition = activityIntent.getIntExtra("tutorial_basic_position", 0);
            presetDownloadable = false;
            basicTutorial = true;
        } else if (activityIntent.hasExtra("tutorial_preset_position")) {
            presetPosition = activityIntent.getIntExtra("preset_position", 0);
            tutorialPosition = activityIntent.getIntExtra("tutorial_preset_position", 0);
            presetDownloadable = activityIntent.getBooleanExtra("isPresetDownloadable", false);
        }

        //Load preset to the activity - and call it from the loader
        boolean presetLoaded = presetStore.loadPreset(Integer.toString(presetPosition), this);

        // If the preset fails to load, the screen keeps its layout but no listeners, pads or
        // sounds are set up.
        if (presetLoaded) {
            initViews();
            loadSounds(presetStore.presetId);
            showHowToUseDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the metronome is stopped; the playing and previewing flags and the button states
        // are left as they were.
        if (metronome != null) {
            metronome.stop();
            metronome = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kept until the screen goes, so the pads still sound after a pause; null if the preset
        // failed to load.
        if (soundPool != null) {
            soundPool.release();
        }
    }
}
