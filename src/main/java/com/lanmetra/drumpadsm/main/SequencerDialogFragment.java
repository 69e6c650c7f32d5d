/*
 * Edits the selected pad's 32-step pattern and the shared sequencer tempo in a dialog.
 * onCreateView binds 32 step toggles and 32 step lights into index-ordered arrays, registers
 * listeners and restores the toggles from the pad's pattern. Each toggle change writes 1 or 0 into
 * the matching pattern step, while the seek bar sets bpm and restarts the sequencer. A Handler
 * created in onCreateView takes step indices as message codes and flashes the matching light. The
 * OK button and onDismiss update the pad's background, and the OK button also updates the lock
 * flag, based on whether any step equals 1.
 */
package com.lanmetra.drumpadsm.main;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanmetra.drumpadsm.R;

import java.util.Arrays;

public class SequencerDialogFragment extends DialogFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
{
    Button okButton,clearButton;
    SeekBar tempoSeekBar;
    TextView tempoLabel;
    /**
     * Kept as separate fields only so each one can be bound by id. Code that needs a step by
     * number goes through stepToggles, where toggle N sits at index N-1.
     */
    ToggleButton stepToggle1,stepToggle2,stepToggle3,stepToggle4,stepToggle5,stepToggle6,stepToggle7,stepToggle8,stepToggle9,stepToggle10,stepToggle11,stepToggle12,stepToggle13,stepToggle14,stepToggle15,stepToggle16,stepToggle17,stepToggle18,stepToggle19,stepToggle20,stepToggle21,stepToggle22,stepToggle23,stepToggle24,stepToggle25,stepToggle26,stepToggle27,stepToggle28,stepToggle29,stepToggle30,stepToggle31,stepToggle32;
    ImageView stepLight1,stepLight2,stepLight3,stepLight4,stepLight5,stepLight6,stepLight7,stepLight8,stepLight9,stepLight10,stepLight11,stepLight12,stepLight13,stepLight14,stepLight15,stepLight16,stepLight17,stepLight18,stepLight19,stepLight20,stepLight21,stepLight22,stepLight23,stepLight24,stepLight25,stepLight26,stepLight27,stepLight28,stepLight29,stepLight30,stepLight31,stepLight32;
    Animation flashAnimation;
    /**
     * These are filled only near the end of onCreateView. Until then onCheckedChanged and
     * flashLight would fail, because both index into these arrays.
     */
    ToggleButton[] stepToggles;
    ImageView[] stepLights;
    /**
     * Public so that other code can send step numbers as the Message what value. It exists only
     * after onCreateView has run.
     */
    public Handler uiHandler;

    /**
     * Holds the last step index delivered through uiHandler.
     */
    int currentStep;



    /**
     * The step must be 0 to 31, or the array access throws. The shared animation fades the light
     * from fully opaque to invisible over 70 ms. Because fillAfter is not set, the light shows
     * fully again afterwards, which makes each step a brief blink.
     */
    public void flashLight(int step)
    {
        stepLights[step].startAnimation(flashAnimation);
    }
    /**
     * True from the end of onCreateView until onDismiss resets it, which is the window in which
     * the arrays and uiHandler are usable.
     */
    boolean initialized=false;
    public boolean isInitialized()
    {
        return this.initialized;
    }


    /**
     * Only delegates to the base class. Because setCancelable(false) is called in onCreateView,
     * back presses and outside touches do not reach this path.
     */
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
    }

    /**
     * The step index is the toggle's position in stepToggles, found by identity since views do not
     * override equals. For example, stepToggle5 maps to index 4, so pattern step 4 of the
     * currently selected pad becomes 1 or 0.
     */
    public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked)
    {
        if(isChecked)
        {
            ((MainActivity) getActivity()).pads[((MainActivity) getActivity()).getSelectedIndex()].setPatternStep(Arrays.asList(stepToggles).indexOf(toggleButton), (byte) 1);
        }
        else
        {
            ((MainActivity) getActivity()).pads[((MainActivity) getActivity()).getSelectedIndex()].setPatternStep(Arrays.asList(stepToggles).indexOf(toggleButton), (byte) 0);
        }
    }

    /**
     * The clear button unchecks every toggle. The OK button rebuilds the pad's loop state from the
     * pattern and closes the dialog.
     */
    public void onClick(View view)
    {
        int i=0;
       if (view == clearButton)
       {
           // Unchecking a checked toggle fires onCheckedChanged, which writes 0 into that step.
           // Clearing the toggles therefore also clears the pad's pattern. Toggles that are
           // already unchecked fire nothing.
           for(ToggleButton toggle:stepToggles)
           {
               toggle.setChecked(false);
               ((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].showNormalBackground();
               ((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].locked=false;

           }
       }
        // The pad sequence is stopped first and restarted only if at least one step is 1. An empty
        // pattern therefore leaves locked false.
        if(view == okButton)
        {
          ((MainActivity)getActivity()).sequencerRunning=false;
            ((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].showNormalBackground();
            ((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].locked=false;
            // Only steps exactly equal to 1 count. Setting the looped background and lock again
            // for several such steps has the same effect as setting it once. For example, a
            // pattern with a 1 only at step 7 ends with locked true.
            for(i=0;i<((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].pattern.length;i++)
            {
                if(((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].pattern[i]==1)
                {
                    ((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].showLoopedBackground();
                    ((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].locked=true;
                }
            }
            // Dismissing runs onDismiss, which also resets the sequencer button and counter on the
            // activity.
            this.dismiss();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Drops the dialog title bar so the layout fills the whole window.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel disabled, the dialog closes only through dismiss calls such as the OK
        // button.
        setCancelable(false);
        View view=inflater.inflate(R.layout.dialog_fragment_sequencer,container,false);
        // A no-argument Handler binds to the looper of the thread that creates it, which is the UI
        // thread here. Messages posted from another thread therefore animate the lights on the UI
        // thread.
        this.uiHandler=new Handler()
        {
            public void handleMessage(Message uiMsg)
            {
                currentStep=uiMsg.what;
                flashLight(uiMsg.what);
            }
        };

        okButton=(Button)view.findViewById(R.id.buttonSequencerOk);
        clearButton=(Button)view.findViewById(R.id.buttonSequencerClear);
        tempoSeekBar=(SeekBar)view.findViewById(R.id.seekBar);
        tempoLabel=(TextView)view.findViewById(R.id.textTempo);
        // Shows the current bpm at once, before any seek bar movement changes it.
        tempoLabel.setText(Integer.toString(((MainActivity)getActivity()).sequencer.bpm));

        stepToggle1=(ToggleButton)view.findViewById(R.id.toggleButton1);
        stepToggle2=(ToggleButton)view.findViewById(R.id.toggleButton2);
        stepToggle3=(ToggleButton)view.findViewById(R.id.toggleButton3);
        stepToggle4=(ToggleButton)view.findViewById(R.id.toggleButton4);
        stepToggle5=(ToggleButton)view.findViewById(R.id.toggleButton5);
        stepToggle6=(ToggleButton)view.findViewById(R.id.toggleButton6);
        stepToggle7=(ToggleButton)view.findViewById(R.id.toggleButton7);
        stepToggle8=(ToggleButton)view.findViewById(R.id.toggleButton8);
        stepToggle9=(ToggleButton)view.findViewById(R.id.toggleButton9);
        stepToggle10=(ToggleButton)view.findViewById(R.id.toggleButton10);
        stepToggle11=(ToggleButton)view.findViewById(R.id.toggleButton11);
        stepToggle12=(ToggleButton)view.findViewById(R.id.toggleButton12);
        stepToggle13=(ToggleButton)view.findViewById(R.id.toggleButton13);
        stepToggle14=(ToggleButton)view.findViewById(R.id.toggleButton14);
        stepToggle15=(ToggleButton)view.findViewById(R.id.toggleButton15);
        stepToggle16=(ToggleButton)view.findViewById(R.id.toggleButton16);
        stepToggle17=(ToggleButton)view.findViewById(R.id.toggleButton17);
        stepToggle18=(ToggleButton)view.findViewById(R.id.toggleButton18);
        stepToggle19=(ToggleButton)view.findViewById(R.id.toggleButton19);
        stepToggle20=(ToggleButton)view.findViewById(R.id.toggleButton20);
        stepToggle21=(ToggleButton)view.findViewById(R.id.toggleButton21);
        stepToggle22=(ToggleButton)view.findViewById(R.id.toggleButton22);
        stepToggle23=(ToggleButton)view.findViewById(R.id.toggleButton23);
        stepToggle24=(ToggleButton)view.findViewById(R.id.toggleButton24);
        stepToggle25=(ToggleButton)view.findViewById(R.id.toggleButton25);
        stepToggle26=(ToggleButton)view.findViewById(R.id.toggleButton26);
        stepToggle27=(ToggleButton)view.findViewById(R.id.toggleButton27);
        stepToggle28=(ToggleButton)view.findViewById(R.id.toggleButton28);
        stepToggle29=(ToggleButton)view.findViewById(R.id.toggleButton29);
        stepToggle30=(ToggleButton)view.findViewById(R.id.toggleButton30);
        stepToggle31=(ToggleButton)view.findViewById(R.id.toggleButton31);
        stepToggle32=(ToggleButton)view.findViewById(R.id.toggleButton32);

        stepLight1=(ImageView)view.findViewById(R.id.light1);
        stepLight2=(ImageView)view.findViewById(R.id.imageView2);
        stepLight3=(ImageView)view.findViewById(R.id.imageView3);
        stepLight4=(ImageView)view.findViewById(R.id.imageView4);
        stepLight5=(ImageView)view.findViewById(R.id.imageView5);
        stepLight6=(ImageView)view.findViewById(R.id.imageView6);
        stepLight7=(ImageView)view.findViewById(R.id.imageView7);
        stepLight8=(ImageView)view.findViewById(R.id.imageView8);
        stepLight9=(ImageView)view.findViewById(R.id.imageView9);
        stepLight10=(ImageView)view.findViewById(R.id.imageView10);
        stepLight11=(ImageView)view.findViewById(R.id.imageView11);
        stepLight12=(ImageView)view.findViewById(R.id.imageView12);
        stepLight13=(ImageView)view.findViewById(R.id.imageView13);
        stepLight14=(ImageView)view.findViewById(R.id.imageView14);
        stepLight15=(ImageView)view.findViewById(R.id.imageView15);
        stepLight16=(ImageView)view.findViewById(R.id.imageView16);
        stepLight17=(ImageView)view.findViewById(R.id.imageView17);
        stepLight18=(ImageView)view.findViewById(R.id.imageView18);
        stepLight19=(ImageView)view.findViewById(R.id.imageView19);
        stepLight20=(ImageView)view.findViewById(R.id.imageView20);
        stepLight21=(ImageView)view.findViewById(R.id.imageView21);
        stepLight22=(ImageView)view.findViewById(R.id.imageView22);
        stepLight23=(ImageView)view.findViewById(R.id.imageView23);
        stepLight24=(ImageView)view.findViewById(R.id.imageView24);
        stepLight25=(ImageView)view.findViewById(R.id.imageView25);
        stepLight26=(ImageView)view.findViewById(R.id.imageView26);
        stepLight27=(ImageView)view.findViewById(R.id.imageView27);
        stepLight28=(ImageView)view.findViewById(R.id.imageView28);
        stepLight29=(ImageView)view.findViewById(R.id.imageView29);
        stepLight30=(ImageView)view.findViewById(R.id.imageView30);
        stepLight31=(ImageView)view.findViewById(R.id.imageView31);
        stepLight32=(ImageView)view.findViewById(R.id.imageView32);

        //defining flash animation
        flashAnimation= new AlphaAnimation(1.0f,0.0f);
        // This is the 70 ms fade that every flashLight call reuses.
        flashAnimation.setDuration(70);

        //register UI
        okButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // The seek bar position is the bpm minus 50, so a bpm of 120 gives progress 70. The
        // progress is set before the listener is registered, so this initial value does not
        // trigger a sequencer restart.
        tempoSeekBar.setProgress(((MainActivity) getActivity()).sequencer.bpm-50);
        tempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // This runs for programmatic changes as well as user changes, since fromUser is not
            // checked. A progress of 0 gives a bpm of 50.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                ((MainActivity)SequencerDialogFragment.this.getActivity()).sequencer.bpm=progress+50;
                tempoLabel.setText(Integer.toString(((MainActivity)SequencerDialogFragment.this.getActivity()).sequencer.bpm));
                // A running sequencer is stopped before being started again, presumably so the new
                // bpm takes effect. start is called even if the sequencer was not running, so
                // moving the slider also starts playback.
                if(((MainActivity)SequencerDialogFragment.this.getActivity()).sequencer.isRunning())
                {
                    ((MainActivity)SequencerDialogFragment.this.getActivity()).sequencer.stop();
                }
                ((MainActivity)SequencerDialogFragment.this.getActivity()).sequencer.start();
            }

            public void onStartTrackingTouch(SeekBar seekBar){}

            public void onStopTrackingTouch(SeekBar seekBar){}
        });
        // Listeners are attached before the restore loop below. That ordering is why the loop's
        // setChecked calls reach onCheckedChanged.
        stepToggle1.setOnCheckedChangeListener(this);
        stepToggle2.setOnCheckedChangeListener(this);
        stepToggle3.setOnCheckedChangeListener(this);
        stepToggle4.setOnCheckedChangeListener(this);
        stepToggle5.setOnCheckedChangeListener(this);
        stepToggle6.setOnCheckedChangeListener(this);
        stepToggle7.setOnCheckedChangeListener(this);
        stepToggle8.setOnCheckedChangeListener(this);
        stepToggle9.setOnCheckedChangeListener(this);
        stepToggle10.setOnCheckedChangeListener(this);
        stepToggle11.setOnCheckedChangeListener(this);
        stepToggle12.setOnCheckedChangeListener(this);
        stepToggle13.setOnCheckedChangeListener(this);
        stepToggle14.setOnCheckedChangeListener(this);
        stepToggle15.setOnCheckedChangeListener(this);
        stepToggle16.setOnCheckedChangeListener(this);
        stepToggle17.setOnCheckedChangeListener(this);
        stepToggle18.setOnCheckedChangeListener(this);
        stepToggle19.setOnCheckedChangeListener(this);
        stepToggle20.setOnCheckedChangeListener(this);
        stepToggle21.setOnCheckedChangeListener(this);
        stepToggle22.setOnCheckedChangeListener(this);
        stepToggle23.setOnCheckedChangeListener(this);
        stepToggle24.setOnCheckedChangeListener(this);
        stepToggle25.setOnCheckedChangeListener(this);
        stepToggle26.setOnCheckedChangeListener(this);
        stepToggle27.setOnCheckedChangeListener(this);
        stepToggle28.setOnCheckedChangeListener(this);
        stepToggle29.setOnCheckedChangeListener(this);
        stepToggle30.setOnCheckedChangeListener(this);
        stepToggle31.setOnCheckedChangeListener(this);
        stepToggle32.setOnCheckedChangeListener(this);


        // The array order defines the mapping from step index to view. Index 0 is step 1, and the
        // same indices are used for pattern steps and for handler message codes.
        stepToggles=new ToggleButton[]{stepToggle1,stepToggle2,stepToggle3,stepToggle4,stepToggle5,stepToggle6,stepToggle7,stepToggle8,stepToggle9,stepToggle10,stepToggle11,stepToggle12,stepToggle13,stepToggle14,stepToggle15,stepToggle16,stepToggle17,stepToggle18,stepToggle19,stepToggle20,stepToggle21,stepToggle22,stepToggle23,stepToggle24,stepToggle25,stepToggle26,stepToggle27,stepToggle28,stepToggle29,stepToggle30,stepToggle31,stepToggle32};
        // stepLight1 is bound through a different id from the other lights, but it still sits at
        // index 0 like stepToggle1.
        stepLights=new ImageView[]{stepLight1,stepLight2,stepLight3,stepLight4,stepLight5,stepLight6,stepLight7,stepLight8,stepLight9,stepLight10,stepLight11,stepLight12,stepLight13,stepLight14,stepLight15,stepLight16,stepLight17,stepLight18,stepLight19,stepLight20,stepLight21,stepLight22,stepLight23,stepLight24,stepLight25,stepLight26,stepLight27,stepLight28,stepLight29,stepLight30,stepLight31,stepLight32};
        // This is set before the restore loop, so isInitialized already reports true while the
        // toggles are being filled.
        this.initialized=true;
        // This restores the toggles from the selected pad. Any nonzero step shows as checked. The
        // pad's pattern array must hold at least 32 entries.
        for(int i=0;i<stepToggles.length;i++)
        {
            // A toggle starts unchecked, so setting a 0 step to false fires nothing. Checking a
            // toggle for a nonzero step fires onCheckedChanged, which writes 1 back. A stored
            // value such as 2 is therefore rewritten as 1.
            if(((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].pattern[i]==0)
            {
                stepToggles[i].setChecked(false);
            }
            else
            {
                stepToggles[i].setChecked(true);
            }
        }
        return view;
    }
    /**
     * Resets the activity's sequencer button icon, running flag and seqDigitCount. It also marks
     * the pad as looped if any step is 1.
     */
    public void onDismiss(DialogInterface dialogInterface)
    {
        int i=0;
        // Cleared first so that isInitialized reports false from the start of teardown.
        this.initialized=false;
        // getActivity returns null once the fragment is detached, so the activity updates are
        // skipped then, while the base dismissal still runs.
        if(getActivity()!=null)
        {
            ((MainActivity)getActivity()).sequencerStartButton.setBackgroundResource(R.drawable.icon_sequencer_default);
            ((MainActivity)getActivity()).sequencerRunning=false;
            ((MainActivity)getActivity()).seqDigitCount =0;
            // This loop only ever sets the looped background. It never restores the normal
            // background and never changes locked, which leaves both as the OK or clear handling
            // last set them.
            for(i=0;i<((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].pattern.length;i++)
            {
                if(((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].pattern[i]==1)
                {
                    ((MainActivity)getActivity()).pads[((MainActivity)getActivity()).getSelectedIndex()].showLoopedBackground();
                }
            }
        }
        // The base class is called last, after the activity state has been updated.
        super.onDismiss(dialogInterface);
    }
}
