/*
 * Runs the drum pad screen. onCreate picks a preset from the intent extras or from saved
 * preferences and loads it through PresetLoader. initViews then builds the SoundPool, binds the
 * twelve Pad views and the control buttons, and loadPreset loads one WAV file per pad into the
 * pool. Pads call back into playPad and handlePadRelease, which start and stop pool streams and
 * log on and off events while the PadRecorder is started. The preset must be loaded before
 * initViews, because applyPadThemes reads the loader's color, mode and cut group lists.
 * launchAndStop releases the pool, and onResume builds a new one when the screen returns.
 */
package com.lanmetra.drumpadsm.main;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.analytics.AnalyticsApplication;
import com.lanmetra.drumpadsm.download.UpdateTask;
import com.lanmetra.drumpadsm.menu.MenuActivity;
import com.lanmetra.drumpadsm.presets.PresetLoader;
import com.lanmetra.drumpadsm.util.ConnectivityUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

public class MainActivity extends Activity implements OnClickListener {

    /**
     * Serves both as the SoundPool stream limit and as the pad count in the loops of
     * handlePadRelease and applyPadThemes, so it has to stay equal to pads.length, which is 12.
     */
    final int   MAX_STREAMS = 12;

    /**
     * The tempo picker steps by one and never passes this bound or MIN_TEMPO, so starting from 90
     * the tempo stays between 60 and 150.
     */
    private final int MAX_TEMPO = 150;

    private final int MIN_TEMPO = 60;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_STORAGE = 123;

    Pad pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, pad10, pad11, pad12;
    /**
     * Holds pad1 to pad12 in that order. Index i is the slot read from the preset lists in
     * applyPadThemes and gives the file suffix i + 1 in loadPreset.
     */
    Pad[] pads;

    Button pitchButton;
    Button menuButton;
    Button recordButton;
    Button metronomeButton;
    Button sequencerStartButton;
    Button sequencerStopButton;

    AssetManager assets;

    SharedPreferences preferences;

    SoundPool soundPool;

    PadRecorder recorder;

    Metronome metronome;

    AlertDialog processingDialog;

    Dialog tempoDialog, recordDialog;

    boolean padPitchEditing;
    boolean metronomeRunning;
    boolean presetDownloadable;
    boolean customPreset;
    boolean sequencerRunning;
    /**
     * Set by launchAndStop after the pool is released and checked by onResume, which clears it and
     * loads the preset into a new pool.
     */
    boolean soundPoolReleased;

    Sequencer sequencer;
    public SequencerDialogFragment sequencerFragment;

    String userHash;

    /**
     * For a custom preset this is parsed as an integer. Otherwise it is stored under
     * currentPresetID so the next plain launch restores it.
     */
    String presetId;

    PresetLoader presetLibrary;

    private Tracker mTracker;

    private String recordName;
    private boolean recordNameSet;

    /**
     * Only showSequencerDigits changes it here, and it only counts up, so through that method the
     * sequencer digits fragment is shown on the first call alone.
     */
    int seqDigitCount = 0;

    int selectedIndex;

    /**
     * Passed to metronome.start. initViews sets it to 90, and it keeps its value between openings
     * of the tempo picker.
     */
    int tempo;

	/* Life cycle stuff */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window the activity
        // creates.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Banner
        AdView mAdView = (AdView) findViewById(R.id.adView);
        MobileAds.initialize(
            getApplicationContext(),
            "YOUR_ADMOB_APP_ID"
        );
        // Devices listed with addTestDevice are served test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                .addTestDevice("YOUR_TEST_DEVICE_ID_2")
                .addTestDevice("YOUR_TEST_DEVICE_ID_3")
                .build();
        mAdView.loadAd(adRequest);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getTracker();

        // Report the activity start event
        mTracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("ActivityStart")
                        .setAction("MainActivity")
                        .build());
        mTracker.setScreenName("Screen of Main Activity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string is the default when no hash is stored. The value is handed to UpdateTask
        // in initViews.
        userHash = preferences.getString("userhash", "");

        presetLibrary = new PresetLoader();
        final Intent intent = getIntent();

        // The custom extra is checked first, so an intent that carries both extras is treated as
        // custom. In that case presetDownloadable stays false and loadPreset reads from the
        // customPresets folder.
        if (intent.hasExtra("custom_preset")) {
            // Handle custom presets
            customPreset = true;
            presetId = intent.getStringExtra("custom_preset");
        } else if (!intent.hasExtra("preset_position")) {
            // Restore the last preset from preferences
            presetId = preferences.getString("currentPresetID", "0");
            presetDownloadable = preferences.getBoolean("isPresetDownloadable", false);
        } else {
            // Preset chosen from the list
            ConnectivityUtil.onPresetSelected(3);
            presetId = intent.getStringExtra("preset_position");
            presetDownloadable = intent.getBooleanExtra("isPresetDownloadable", false);
        }

        // Load the preset
        if (customPreset) {
            // A non-numeric extra makes parseInt throw. If loading fails, initViews never runs: no
            // button gets a listener, and fields such as soundPool and pads stay null.
            if (presetLibrary.loadCustomPreset(Integer.parseInt(presetId), this)) {
                initViews();
                // Passes the id kept by the loader, not the presetId field read from the intent or
                // preferences.
                loadPreset(presetLibrary.presetId);

                // Permission is asked for up front because recording writes to external storage;
                // the record button asks again if it is still missing.
                if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ensureStoragePermission();
                }

                if (!preferences.getBoolean("isRated", false)) {
                    ConnectivityUtil.showRateDialog(this);
                }
            }
        } else {
            if (presetLibrary.loadPreset(presetId, this)) {
                initViews();
                loadPreset(presetLibrary.presetId);

                if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ensureStoragePermission();
                }

                if (!preferences.getBoolean("isRated", false)) {
                    ConnectivityUtil.showRateDialog(this);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // launchAndStop released the pool; coming back loads the preset into a new one.
        if (soundPoolReleased) {
            soundPoolReleased = false;
            soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
            loadPreset(presetLibrary.presetId);
        }
    }

    @Override
    protected void onStop() {
        // Stops playback and resets the metronome icon and flag but keeps the pool, unlike
        // launchAndStop.
        if (metronome != null) {
            if (metronome.isRunning()) {
                metronome.stop();
                metronomeButton.setBackgroundResource(R.drawable.icon_metronome_default);
                metronomeRunning = false;
            }
        }

        if (sequencer != null && sequencer.isRunning()) {
            sequencer.stop();
        }

        super.onStop();
    }

    // Handle the storage permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE: {
                // An empty grantResults array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permissions_write_external_granted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.permissions_write_external_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void launchAndStop(Intent i) {
        // Only built-in or downloaded presets are saved, so a plain relaunch never tries to
        // restore a custom preset by id.
        if (!customPreset) {
            preferences.edit().putString("currentPresetID", presetId).apply();
            preferences.edit().putBoolean("isPresetDownloadable", presetDownloadable).apply();
        }

        if (metronome != null) {
            if (metronome.isRunning()) {
                metronome.stop();
                metronomeButton.setBackgroundResource(R.drawable.icon_metronome_default);
                metronomeRunning = false;
            }
        }

        if (sequencer != null && sequencer.isRunning()) {
            sequencer.stop();
        }

        // After this the pool cannot play. onResume creates a new one if this screen comes back.
        soundPool.release();
        soundPoolReleased = true;

        startActivity(i);
    }

    /**
     * The Cancel button has no listener and simply closes the dialog.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener callback) {
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", callback)
                .setNegativeButton("Cancel", null)
                .create();
        alert.show();
    }

    /**
     * Builds a new dialog on every call. Start runs the metronome at the current tempo, and Cancel
     * only restores the icon because nothing was started.
     */
    private void showTempoPicker() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_tempo_picker, null);
        builder.setView(view);

        final Button plus = (Button) view.findViewById(R.id.tempoPlus);
        final Button minus = (Button) view.findViewById(R.id.tempoMinus);
        final Button start = (Button) view.findViewById(R.id.buttonDialogTempoPickerStart);
        final Button cancel = (Button) view.findViewById(R.id.buttonDialogTempoPickerCancel);
        final TextView tempoText = (TextView) view.findViewById(R.id.textTempo);
        tempoText.setText(Integer.toString(tempo));

        tempoDialog = builder.create();

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 60 a press on minus changes nothing, and at 150 the same holds for plus.
                if (tempo > MIN_TEMPO) {
                    tempo--;
                    tempoText.setText(Integer.toString(tempo));
                }
            }
        });

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempo < MAX_TEMPO) {
                    tempo++;
                    tempoText.setText(Integer.toString(tempo));
                }
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                metronomeButton.setBackgroundResource(R.drawable.icon_metronome_default);
                if (tempoDialog != null) {
                    if (tempoDialog.isShowing()) {
                        tempoDialog.dismiss();
                    }
                }
            }
        });

        start.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                metronome.start(tempo);
                metronomeButton.setBackgroundResource(R.drawable.icon_metronome_active);
                metronomeRunning = true;
                if (tempoDialog != null) {
                    if (tempoDialog.isShowing()) {
                        tempoDialog.dismiss();
                    }
                }
            }
        });

        tempoDialog.show();
    }

    private void showRecordSaveDialog() {
        // The default name is the preset name in upper case. recordNameSet = false tells
        // saveWavFile that no name was typed.
        recordName = presetLibrary.presetName.toUpperCase();
        recordNameSet = false;

        new MaterialDialog.Builder(this)
                .backgroundColorRes(R.color.colorPrimary)
                .title(R.string.dialog_record_title)
                .titleColorRes(R.color.text_description)
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.dialog_cancel)
                .contentColorRes(R.color.text_description)
                // Only Save or Cancel closes it, so no recorded events are left behind.
                .cancelable(false)
                // Typed names arrive before Save is handled, so the saving thread reads them.
                .alwaysCallInputCallback()
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Clearing the input field brings back the default name and the unset
                        // flag.
                        if (!input.toString().equals("")) {
                            recordName = input.toString().toUpperCase();
                            recordNameSet = true;
                        } else {
                            recordName = presetLibrary.presetName.toUpperCase();
                            recordNameSet = false;
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showProcessingDialog();
                        // The save runs on a worker thread. Only the failure path posts back to
                        // the UI thread, to show a toast and reopen this dialog.
                        final Thread record = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is written when no events were recorded. Pads are reset
                                // only after a save; a failed save asks for a name again.
                                if (recorder.events.size() > 0) {
                                    recorder.saveTempPcm(null);
                                    if (recorder.saveWavFile(recordName, recordNameSet)) {
                                        for (Pad pad : pads) {
                                            pad.reset();
                                        }
                                    } else {
                                        // The recorded events are not cleared on failure, so a
                                        // retry under another name saves the same take.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, getString(R.string.toast_alert_cannot_save_record), Toast.LENGTH_SHORT).show();
                                                showRecordSaveDialog();
                                            }
                                        });
                                    }
                                }
                                // Runs whether or not anything was saved, so an empty take still
                                // closes the progress dialog.
                                processingDialog.dismiss();
                            }
                        });
                        record.start();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancel throws away the take: the events are cleared and every pad is
                        // reset.
                        recorder.events.clear();
                        for (Pad pad : pads) {
                            pad.reset();
                        }
                        if (recordDialog != null) {
                            if (recordDialog.isShowing()) {
                                recordDialog.dismiss();
                            }
                        }
                    }
                })
                .show();
    }

    private void showExitDialog() {
        new MaterialDialog.Builder(this)
                .backgroundColorRes(R.color.colorPrimary)
                .title(R.string.exit_message)
                .titleColorRes(R.color.text_description)
                .positiveText(R.string.exit_positive)
                .negativeText(R.string.exit_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (!customPreset) {
                            preferences.edit().putString("currentPresetID", presetId).apply();
                            preferences.edit().putBoolean("isPresetDownloadable", presetDownloadable).apply();
                        }
                        // finishAffinity closes every activity of this task on API 16 and later.
                        // Older versions fall back to finishing this activity only.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            finishAffinity();
                        } else {
                            finish();
                        }
                    }
                })
                .show();
    }

    private void showProcessingDialog() {
        final AlertDialog.Builder builder;
        // AlertDialog.Builder with a theme argument exists only from API 11, so API 10 uses the
        // plain builder.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_record_processing, null);
        builder.setView(view);

        processingDialog = builder.create();
        processingDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; it opens the exit confirmation instead.
        showExitDialog();
    }

    // Dispatches clicks on the control buttons
    @Override
    public void onClick(View v) {
        // Each button is tested in its own if, and v can match at most one of them.
        if (v == menuButton) {
            final Intent i = new Intent(this, MenuActivity.class);
            launchAndStop(i);
        }

        // Activate pad pitch editing
        if (v == pitchButton) {
            // When leaving edit mode, locked pads get their looped background back and other pads
            // their normal one. When entering it, each pad shows its touch mode above its pitch
            // steps.
            if (padPitchEditing) {
                padPitchEditing = false;
                for (Pad pad : pads) {
                    pad.setText("");
                    if (pad.locked) {
                        pad.setBackgroundResource(pad.loopedBackground);
                    } else {
                        pad.setBackgroundResource(pad.normalBackground);
                    }
                }
            } else {
                padPitchEditing = true;
                for (Pad pad : pads) {
                	pad.setText(pad.touchMode+"\n"+pad.pitchSteps);
                    pad.setBackgroundResource(R.drawable.pad_pitch_editing);
                }
            }
        }

        // Activate metronome
        if (v == metronomeButton) {
            if (metronomeRunning) {
                metronome.stop();
                metronomeButton.setBackgroundResource(R.drawable.icon_metronome_default);
                metronomeRunning = false;
            } else {
                showTempoPicker();
            }
        }

        // Activate recording
        if (v == recordButton) {
            // The recording folder is created on every press that has permission. Without
            // permission, the press only asks for it.
            if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ConnectivityUtil.createDirectory(Environment.getExternalStorageDirectory()
                        + "/Trap Drum Pads Guru", this);
                // Starting a take first leaves pitch editing so the pads show their normal state.
                // Stopping a take opens the save dialog.
                if (!recorder.isStarted()) {
                    if (padPitchEditing) {
                        padPitchEditing = false;
                        for (Pad pad : pads) {
							pad.setText("");
                            pad.setBackgroundResource(pad.normalBackground);
                        }
                    }
                    recordButton.setBackgroundResource(R.drawable.icon_record_active);
                    recorder.startRecording();
                } else {
                    recordButton.setBackgroundResource(R.drawable.icon_record_default);
                    recorder.stopRecording();
                    showRecordSaveDialog();
                }
            } else {
                ensureStoragePermission();
            }
        }

        // Start step sequencer
        if (v == sequencerStartButton) {
            // Built once with the current pool and the twelve pads, then reused on later presses.
            if (sequencer == null) {
                sequencer = new Sequencer(this, soundPool, pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, pad10, pad11, pad12);
            }

            // A new fragment is made on every press. showSequencerDigits shows it later.
            sequencerFragment = new SequencerDialogFragment();
            sequencerFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            if (!sequencer.isRunning()) {
                sequencer.start();
                sequencerRunning = true;
                sequencerStartButton.setBackgroundResource(R.drawable.icon_sequencer_active);
            } else {
                sequencerRunning = true;
                sequencerStartButton.setBackgroundResource(R.drawable.icon_sequencer_active);
            }
        }

        // Stop step sequencer
        if (v == sequencerStopButton && sequencer != null && sequencer.isRunning()) {
            sequencer.stop();
            sequencerRunning = false;
            sequencerStartButton.setBackgroundResource(R.drawable.icon_sequencer_default);
            for  (Pad pad : pads) {
                pad.clearPattern();
                pad.locked = false;
            }
        }
    }

    /**
     * Must run after presetLibrary has loaded, because applyPadThemes reads its lists. It sets up
     * the pool, views, listeners, recorder and metronome, sets the tempo to 90 and starts an
     * UpdateTask.
     */
    void initViews() {
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        pad1 = new Pad(this);
        pad2 = new Pad(this);
        pad3 = new Pad(this);
        pad4 = new Pad(this);
        pad5 = new Pad(this);
        pad6 = new Pad(this);
        pad7 = new Pad(this);
        pad8 = new Pad(this);
        pad9 = new Pad(this);
        pad10 = new Pad(this);
        pad11 = new Pad(this);
        pad12 = new Pad(this);

        menuButton = (Button) findViewById(R.id.mainActivityMenu);
        recordButton = (Button) findViewById(R.id.mainActivityRecord);
        pitchButton = (Button) findViewById(R.id.mainActivityPitch);
        metronomeButton = (Button) findViewById(R.id.mainActivityMetronome);
        sequencerStartButton = (Button) findViewById(R.id.mainActivitySequencerStart);
        sequencerStopButton = (Button) findViewById(R.id.mainActivitySequencerStop);

        menuButton.setOnClickListener(MainActivity.this);
        recordButton.setOnClickListener(MainActivity.this);
        pitchButton.setOnClickListener(MainActivity.this);
        metronomeButton.setOnClickListener(MainActivity.this);
        sequencerStartButton.setOnClickListener(MainActivity.this);
        sequencerStopButton.setOnClickListener(MainActivity.this);

        pad1 = (Pad) findViewById(R.id.pad1);
        pad2 = (Pad) findViewById(R.id.pad2);
        pad3 = (Pad) findViewById(R.id.pad3);
        pad4 = (Pad) findViewById(R.id.pad4);
        pad5 = (Pad) findViewById(R.id.pad5);
        pad6 = (Pad) findViewById(R.id.pad6);
        pad7 = (Pad) findViewById(R.id.pad7);
        pad8 = (Pad) findViewById(R.id.pad8);
        pad9 = (Pad) findViewById(R.id.pad9);
        pad10 = (Pad) findViewById(R.id.pad10);
        pad11 = (Pad) findViewById(R.id.pad11);
        pad12 = (Pad) findViewById(R.id.pad12);

        // The array order fixes the index used for preset lists, file suffixes and cut group
        // scans.
        pads = new Pad[]{pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8,
                pad9, pad10, pad11, pad12};

        applyPadThemes();

        recorder = new PadRecorder(this);
        assets = getResources().getAssets();

        padPitchEditing = false;
        metronomeRunning = false;
        tempo = 90;

        metronome = new Metronome(this);

        UpdateTask updateTask = new UpdateTask(this, userHash);
        updateTask.execute();
    }

    /**
     * Releasing a pad stops its own stream and the streams of every other pad in the same cut
     * group. A cutGroup of -1 means no group.
     */
    public void handlePadRelease(Pad pad, long time) {
        soundPool.stop(pad.streamId);
        if (pad.cutGroup != -1) {
            for (int i = 0; i < MAX_STREAMS; i++) {
                if (pads[i].cutGroup == pad.cutGroup) {
                    if (pad != pads[i]) {
                        soundPool.stop(pads[i].streamId);
                    }
                }
            }
        }
        // While recording, only pads that playPad flagged get an off event. Clearing the flag
        // keeps a second release from logging another one, and the same rule holds for the other
        // pads in the cut group.
        if (recorder.isStarted()) {
            if (pad.getIsPadMustBeCutedInRecording()) {
                recorder.recordPadOff(pad, time);
                pad.setIsPadMustBeCutedInRecording(false);
            }
            if (pad.cutGroup != -1) {
                for (int i = 0; i < MAX_STREAMS; i++) {
                    if (pads[i].cutGroup == pad.cutGroup && (pads[i] != pad)) {
                        if (pads[i].getIsPadMustBeCutedInRecording()) {
                            recorder.recordPadOff(pads[i], time);
                            pads[i].setIsPadMustBeCutedInRecording(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one source for all pads: custom presets from externalFiles/customPresets/<id>/,
     * downloaded ones from externalFiles/<id>/, and otherwise the app assets. For id "5" and index
     * 0, the asset path is "5/5_1.wav". Only the asset branch opens a descriptor that can throw,
     * and a failure stops the loop, so the later pads keep their previous sample ids.
     */
    void loadPreset(String presetId) {
        AssetFileDescriptor soundPathFD;
        try {
            for (int i = 0; i < pads.length; i++) {
                if (customPreset) {
                    pads[i].sampleId = soundPool.load(getExternalFilesDir(null)
                            .toString() + "/customPresets/"
                            + presetId + "/" + presetId + "_" + (i + 1)
                            + ".wav", 1);
                    pads[i].soundName = getExternalFilesDir(null)
                            .toString() + "/customPresets/"
                            + presetId + "/" + presetId + "_" + (i + 1)
                            + ".wav";
                    pads[i].event.setSampleName(pads[i].soundName);
                } else if (presetDownloadable) {
                    pads[i].sampleId = soundPool.load(getExternalFilesDir(null)
                            .toString()
                            + "/"
                            + presetId
                            + "/"
                            + presetId
                            + "_"
                            + (i + 1) + ".wav", 1);
                    pads[i].soundName = getExternalFilesDir(null).toString()
                            + "/" + presetId + "/" + presetId + "_"
                            + (i + 1) + ".wav";
                    pads[i].event.setSampleName(pads[i].soundName);
                } else {
                    soundPathFD = assets.openFd(presetId + "/" + presetId
                            + "_" + (i + 1) + ".wav");
                    pads[i].sampleId = soundPool.load(soundPathFD, 1);
                    soundPathFD.close();
                    pads[i].soundName = presetId + "/" + presetId + "_"
                            + (i + 1) + ".wav";
                    pads[i].event.setSampleName(pads[i].soundName);
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.toast_alert_cannot_load_preset), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    void applyPadThemes() {
        // Falls back to "default" when no theme is stored.
        final String padTheme = preferences.getString("padTheme", "default");
        for (int i = 0; i < MAX_STREAMS; i++) {
            // Reads index 0 to 11 of the color, mode and cut group lists, so each list needs at
            // least twelve entries.
            pads[i]
                    .applyColorTheme(
                            presetLibrary.colors.get(i), padTheme);
            pads[i].touchMode = presetLibrary.modes.get(i);
            pads[i].cutGroup = presetLibrary.cutGroups.get(i);
        }
    }

    public void playPad(Pad pad, long time) {
        // Plays at full volume on both channels with priority 0, no loop and pad.pitch as the
        // rate. The stream id is kept so that handlePadRelease can stop it.
        pad.streamId = soundPool.play(pad.sampleId, 1.0f, 1.0f, 0, 0,
                pad.pitch);
        if (recorder.isStarted()) {
            // Recording is switched on here only for downloadable or custom presets. For built-in
            // ones the recorder's setting is left as it is.
            if (presetDownloadable || customPreset) {
                recorder.setRecordingEnabled(true);
            }

            recorder.recordPadOn(pad, time);
            // Marks the pad so that handlePadRelease writes exactly one matching off event.
            pad.setIsPadMustBeCutedInRecording(true);
        }
    }

    public void showSequencerDigits() {
        if (seqDigitCount <= 0) {
            seqDigitCount++;
            if (sequencerFragment != null) {
                // The isAdded and initialized checks keep the fragment from being shown twice.
                if (!sequencerFragment.isAdded() && sequencerFragment.initialized == false) {
                    sequencerFragment.show(this.getFragmentManager(), "seqdig");
                }
            }
        }
    }

    /**
     * Requests the user to grant write_external_storage permission for this app
     */
    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                WRITE_EXTERNAL_STORAGE
        }, PERMISSION_REQUEST_STORAGE);
    }

    /**
     * Requests the user to grant write_external_storage permission for this app if necessary
     */
    public void ensureStoragePermission() {
        // When the system asks for a rationale, the explanation is shown first and the request is
        // made only after OK; Cancel makes no request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                getString(R.string.permissions_write_external_explanation),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission();
                    }
                });
        } else {
            requestStoragePermission();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

}
