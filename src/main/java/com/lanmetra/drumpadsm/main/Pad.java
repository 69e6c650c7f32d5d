package com.lanmetra.drumpadsm.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import com.lanmetra.drumpadsm.R;

import java.util.Arrays;

//-------------------------------------------------------------------
// The Pad class handles all the pad touch and interaction logic
//-------------------------------------------------------------------
public class Pad extends Button {

    MainActivity activity;                                                                                  //activity reference
    String soundName;                                                                                       //current sound name
    String touchMode;                                                                                       //currently applied tap mode (hold / tap)
    float pitch;                                                                                            //pitch level (0.5 - 2 speed multiplier)
    /**
     * Pitch only changes while it is inside these bounds. The check runs before the 0.1 step, so
     * pitch can end one step past a bound.
     */
    float maxPitch = 2f;
    float minPitch = 0.5f;
    /**
     * Net count of arrow presses, shown on the pad instead of the float pitch. For example, three
     * right-arrow taps from 1.0 give a pitch near 1.3 and a step count of 3.
     */
    int pitchSteps = 0;
    int sampleId;
    int streamId;                                                                                           //stream id of the last play, stopped on release
    int normalBackground;
    int pressedBackground;
    int loopedBackground;
    int loopedPauseBackground;
    boolean locked = false;
    boolean patternSwapped = false;

    /**
     * One byte per sequencer step, 32 steps. The sequencer plays the pad on a step whose value is
     * exactly 1.
     */
    byte[] pattern = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                             //pattern currently applied to pad
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * startLoop swaps this array in as pattern by reference, so step edits made while looping land
     * here and persist for the next loop.
     */
    byte[] loopPattern = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                         //temp pattern when a pad is looped live
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * startLoop overwrites this with a reference to the current pattern array, so this allocation
     * only serves clearPattern until the first loop.
     */
    byte[] savedPattern = new byte[32];                                                                     //sequencer pattern saved before swapping with loop pattern
    Integer cutGroup = -1;
    boolean isPadMustBeCutedInRecording = false;                                                            //whether the pad must be cut when recording
    PadEvent event;                                                                                         //event data of this pad used for recording
    /**
     * Stored in parent coordinates (getLeft/getTop), not screen coordinates.
     */
    private Rect touchBounds;                                                                               //touch bounds stored on press
    int padBackgroundId;


    public Pad(Context context) {
        super(context);
        init(context);
    }

    public Pad(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public Pad(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        init(context);
    }

    private void init(Context context) {
        // The cast requires the pad to be created with a MainActivity context; any other context
        // throws ClassCastException.
        activity = (MainActivity) context;              //set the activity reference
        touchMode = "tap";
        pitch = 1;                                      //default pitch, will be updated if the pitch changes
        // soundName is still null here, so the event starts without a name until reset() or
        // recordPadOn sets it.
        event = new PadEvent(soundName, 0, 0, pitch);   //create a default event with zero start and end time
    }


    //reset the pad event, keeping the sound name
    public void reset() {
        // Refreshes the name because the event was built before soundName was assigned.
        event.setSampleName(soundName);
        event.setStartTime(0);
        event.setEndTime(0);
    }

    //set a step of the pad pattern
    public void setPatternStep(int index, byte step) {
        // index must be 0-31, the length of the pattern arrays.
        pattern[index] = step;
    }

    //adjust pitch or touch mode by touching the pad's arrow areas
    void adjustPitchFromTouch(MotionEvent event) {

        //get coordinates
        int coordinates[] = new int[2];
        // The screen offset is added to both sides of every comparison below, so it cancels out
        // and the tests act on view-local x and y.
        this.getLocationOnScreen(coordinates);
        // Width is used for both axes because onMeasure keeps the pad square. The pad is split
        // into quarters: with a width of 200, the left arrow is x 1-49 and y 51-149. Touches in
        // the centre or the corners change nothing, but the text is still refreshed.
        int elementLength = getWidth();

        //round touch coordinates
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        Log.d("logging", Integer.toString(y));
        Log.d("logging", Integer.toString(coordinates[1]));

        //if the touch occurred within the left arrowhead bounds
        if (coordinates[0] + x > coordinates[0] && coordinates[0] + x < coordinates[0] + elementLength / 4 &&
                coordinates[1] + y > coordinates[1] + elementLength / 4 && coordinates[1] + y < coordinates[1] + (elementLength / 4) * 3) {
            //and pitch is above minPitch flag value
            if (pitch >= minPitch) {
                pitch -= 0.1F;                  //decrement pitch by 0.1
                pitchSteps--;                   //decrement step counter
            }
        }
        //if the touch occurred within the right arrowhead bounds
        else if (coordinates[0] + x < coordinates[0] + elementLength && coordinates[0] + x > coordinates[0] + (elementLength / 4) * 3 &&
                coordinates[1] + y > coordinates[1] + elementLength / 4 && coordinates[1] + y < coordinates[1] + (elementLength / 4) * 3) {
            //and pitch is below maxPitch flag value
            if (pitch <= maxPitch) {
                pitch += 0.1F;                  //increment pitch by 0.1
                pitchSteps++;                   //increment step counter
            }
        }
        //if the touch occurred within the up arrowhead bounds
        else if (coordinates[0] + x > coordinates[0] + elementLength / 4 && coordinates[0] + x < coordinates[0] + (elementLength / 4) * 3 &&
                coordinates[1] + y < coordinates[1] + elementLength / 4) {
            // The up arrow selects tap mode and the down arrow selects hold mode; these strings
            // are compared in onTouchEvent.
            touchMode = "tap";                  //set tap mode
        }
        //if the touch occurred within the down arrowhead bounds
        else if (coordinates[0] + x > coordinates[0] + elementLength / 4 && x + coordinates[0] < coordinates[0] + (elementLength / 4) * 3 &&
                coordinates[1] + y > coordinates[1] + (elementLength / 4) * 3) {
            touchMode = "hold";                 //set hold mode
        }

        //set pad text
        setText(touchMode + "\n" + pitchSteps);
    }

    //apply the pad backgrounds for a color and theme
    public void applyColorTheme(String maincolor, String padTheme) {
        // Unknown themes or main colors leave all four fields as they were. For "light", only
        // orange has light drawables; pink, green and blue keep their default ones.
        switch (padTheme) {
            case "default": {
                switch (maincolor) {
                    case "orange": {
                        normalBackground = R.drawable.orange_normal;
                        pressedBackground = R.drawable.orange_pressed;
                        loopedBackground = R.drawable.orange_looped;
                        loopedPauseBackground = R.drawable.orange_looped_pause;
                        break;
                    }
                    case "pink": {
                        normalBackground = R.drawable.pink_normal;
                        pressedBackground = R.drawable.pink_pressed;
                        loopedBackground = R.drawable.pink_looped;
                        loopedPauseBackground = R.drawable.pink_looped_pause;
                        break;
                    }
                    case "green": {
                        normalBackground = R.drawable.green_normal;
                        pressedBackground = R.drawable.green_pressed;
                        loopedBackground = R.drawable.green_looped;
                        loopedPauseBackground = R.drawable.green_looped_pause;
                        break;
                    }
                    case "blue": {
                        normalBackground = R.drawable.blue_normal;
                        pressedBackground = R.drawable.blue_pressed;
                        loopedBackground = R.drawable.blue_looped;
                        loopedPauseBackground = R.drawable.blue_looped_pause;
                        break;
                    }
                    // An empty main color maps every state to the custom pad drawable.
                    case "": {
                        normalBackground = R.drawable.custom_pad;
                        pressedBackground = R.drawable.custom_pad;
                        loopedBackground = R.drawable.custom_pad;
                        loopedPauseBackground = R.drawable.custom_pad;
                        break;
                    }
                }
                break;
            }
            case "light": {
                switch (maincolor) {
                    case "orange": {
                        normalBackground = R.drawable.orange_normal;
                        pressedBackground = R.drawable.orange_light_pressed;
                        loopedBackground = R.drawable.orange_light_looped;
                        loopedPauseBackground = R.drawable.orange_light_looped_pause;
                        break;
                    }
                    case "pink": {
                        normalBackground = R.drawable.pink_normal;
                        pressedBackground = R.drawable.pink_pressed;
                        loopedBackground = R.drawable.pink_looped;
                        loopedPauseBackground = R.drawable.pink_looped_pause;
                        break;
                    }
                    case "green": {
                        normalBackground = R.drawable.green_normal;
                        pressedBackground = R.drawable.green_pressed;
                        loopedBackground = R.drawable.green_looped;
                        loopedPauseBackground = R.drawable.green_looped_pause;
                        break;
                    }
                    case "blue": {
                        normalBackground = R.drawable.blue_normal;
                        pressedBackground = R.drawable.blue_pressed;
                        loopedBackground = R.drawable.blue_looped;
                        loopedPauseBackground = R.drawable.blue_looped_pause;
                        break;
                    }
                    case "": {
                        normalBackground = R.drawable.custom_pad;
                        pressedBackground = R.drawable.custom_pad;
                        loopedBackground = R.drawable.custom_pad;
                        loopedPauseBackground = R.drawable.custom_pad;
                        break;
                    }
                }
                break;
            }
        }
        // A field still 0 here clears the background.
        setBackgroundResource(normalBackground);
    }

    //show the looped background
    public void showLoopedBackground() {
        setBackgroundResource(loopedBackground);
    }

    //trigger when a pad is looped live
    void startLoop() {
        setBackgroundResource(loopedPauseBackground);
        // savedPattern now shares the sequencer pattern array without copying it, and pattern
        // points at loopPattern until stopLoop.
        savedPattern = pattern;
        pattern = loopPattern;
        patternSwapped = true;
    }

    //a live loop on a pad has stopped
    void stopLoop() {
        setBackgroundResource(loopedBackground);
        // Restores the sequencer pattern reference; loopPattern keeps its steps for the next loop.
        pattern = savedPattern;
        patternSwapped = false;
    }

    void clearPattern() {                                         //clear the pad's patterns
        // Clears whatever arrays the two fields reference at the moment. While a loop is active
        // that is loopPattern and the sequencer pattern; after a loop has stopped, both fields
        // point to the same array.
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 0;
            savedPattern[i] = 0;
        }

        //set background
        setBackgroundResource(normalBackground);
    }

    public void showNormalBackground() {
        setBackgroundResource(normalBackground);
    }

    //getters and setters
    public boolean getIsPadMustBeCutedInRecording() {
        return isPadMustBeCutedInRecording;
    }

    public byte[] getPadPattern() {
        return pattern;
    }

    public float getPadPitch() {
        return pitch;
    }

    public int getPadSampleID() {
        return sampleId;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The height spec is ignored; adjustPitchFromTouch relies on the pad being square.
        setMeasuredDimension(width, width); //make view square based on the current width
    }

    /**
     * While the sequencer runs, a press only selects the pad for step editing. It first ends a
     * live loop if one is swapped in. An unlocked pad plays the sound, and a locked pad toggles
     * its live loop.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        //get event time
        long eventTime = System.currentTimeMillis();

        //handle event
        switch (motion.getAction() & MotionEvent.ACTION_MASK) {
            //first finger just went down on this pad
            case MotionEvent.ACTION_DOWN: {
                if (activity.sequencerRunning) {
                    if (!patternSwapped) {
                        // indexOf gives -1 if this pad is not in activity.pads.
                        activity.selectedIndex = Arrays.asList(activity.pads).indexOf(this);
                        activity.showSequencerDigits();
                    } else {
                        stopLoop();
                        activity.selectedIndex = Arrays.asList(activity.pads).indexOf(this);
                        activity.showSequencerDigits();
                    }
                } else if (!locked) {

                    //release the pad unless it is in hold mode
                    if (!touchMode.equals("hold")) {
                        // In tap mode any running playback is released on press so the pad
                        // retriggers. In hold mode the release waits for ACTION_UP.
                        activity.handlePadRelease(this, eventTime);
                    }

                    //if pitch editing has been selected, read pitch from user interaction
                    if (activity.padPitchEditing) {
                        adjustPitchFromTouch(motion);
                    }

                    //otherwise show the pressed background
                    else if (!locked) {
                        setBackgroundResource(pressedBackground);
                    }

                    //store the touch bounds
                    touchBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());

                    //play the displayed sample
                    activity.playPad(this, eventTime);
                }

                //locked pad whose loop pattern is not active
                else if (!patternSwapped) {
                    //start the live loop unless pitch editing is on
                    if (!activity.padPitchEditing) {
                        startLoop();
                    }

                    //else read pitch from touch
                    else {
                        adjustPitchFromTouch(motion);
                    }
                }


                //live loop is active, stop it
                else {
                    stopLoop();
                }

                break;
            }


            //first finger just went up from this pad
            case MotionEvent.ACTION_UP: {
                if (!locked) {

                    //set regular pad background

                    if (!activity.padPitchEditing) {
                        // While pitch editing, the background is left as it is, because the press
                        // did not set the pressed background.
                        setBackgroundResource(normalBackground);
                    }

                    //release the pad in hold mode
                    if (touchMode.equals("hold")) {
                        activity.handlePadRelease(this, eventTime);
                    }
                }
                break;
            }


            //second (or nth) finger just went down
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Retriggers regardless of lock state or touch mode. Android delivers this only to
                // the view that received the first finger.
                activity.handlePadRelease(this, eventTime);        //release current pad
                activity.playPad(this, eventTime);                 //play pad
                break;
            }
        }

        //tell the OS what was done with the event
        return super.onTouchEvent(motion);
    }

    public void setIsPadMustBeCutedInRecording(boolean mustBeCut) {
        this.isPadMustBeCutedInRecording = mustBeCut;

    }
}
