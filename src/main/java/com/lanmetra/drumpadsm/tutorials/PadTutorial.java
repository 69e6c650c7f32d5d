/*
 * A square button that acts as one drum pad. On touch it asks its PadListener to play its sound,
 * and when its learn flag is set it also reports the touch 150 ms later so the listener can check
 * it against the expected step. It holds per-pad sound data (sound pool id, path, current stream
 * id) that the listener fills in and reads. It swaps between a normal and a pressed background
 * chosen from a color name. Preview mode and the tutorial-running flag are both set from outside:
 * the first blocks touch handling, the second blocks only the touch highlight.
 */
package com.lanmetra.drumpadsm.tutorials;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.lanmetra.drumpadsm.R;

/**
 * Extended class of button. Its task is play or replace a sample
 * under which current button is defined
 */

public class PadTutorial extends Button {

    /**
     * Must be set through setIPadTutorialListener before the first enabled touch outside preview
     * mode, since ACTION_DOWN calls it without a null check.
     */
    PadListener listener;
    boolean previewMode;

    /**
     * When true, each accepted touch is also reported through onPadTouched.
     */
    boolean learnMode;

    int soundId; //refers to sound loaded in sound pool
    String soundPath; //file path of sound
    int streamId; //unique id of played stream
    int normalDrawable; //drawable when pads off
    int pressedDrawable; //drawable when pads on
    /**
     * While true, a touch does not show the pressed background, which leaves highlighting to the
     * listener.
     */
    boolean tutorialRunning;

    public PadTutorial(Context context) {
        super(context);
    }

    public PadTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PadTutorial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //methods to change backgrounds - for simplification
    public void showNormalBackground() {
        this.setBackgroundResource(this.normalDrawable);
    }

    public void showPressedBackground() {
        this.setBackgroundResource(this.pressedDrawable);
    }

    /**
     * Method that flashes pressed drawable for short time
     */
    public void flashPressed() {
        showPressedBackground();
        // Runs on the view's message queue after 200 ms. A second flash that starts before this
        // runs is still cut short by it, since this restores the normal background regardless.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showNormalBackground();
            }
        }, 200);

    }

    public int getPadStreamID() {
        return this.streamId;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    //bricks are always square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is set to the width given by the parent; heightMeasureSpec and the width mode
        // are ignored.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // Disabled pads and pads in preview mode neither play nor highlight.
                if ((this.isEnabled()) && (!previewMode)) {
                    listener.replaceStream(streamId, this);
                    if (learnMode) {
                        final PadTutorial self = this;
                        // The touch is reported 150 ms later, after replaceStream has already
                        // started the sound.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPadTouched(self);
                            }
                        }, 150);
                    }
                    if (!tutorialRunning) {
                        showPressedBackground();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if ((this.isEnabled()) && (!previewMode))
                    showNormalBackground();
                break;
        }
        // The base button still handles every event, whatever the action.
        return super.onTouchEvent(event);
    }

    //registers callback listener
    public void setIPadTutorialListener(PadListener listener) {
        this.listener = listener;
    }

    public void setLearnMode(boolean isActive) {
        this.learnMode = isActive;
    }

    /**
     * Decides which drawable will brick show depending on color string
     */
    public void setPadDrawables(String color) {
        // An empty color selects the custom pad drawable for both states. A name not listed keeps
        // the previous drawable ids, which are 0 before the first call.
        switch (color) {
            case "orange":
                this.normalDrawable = R.drawable.orange_normal;
                this.pressedDrawable = R.drawable.orange_pressed;
                break;
            case "pink":
                this.normalDrawable = R.drawable.pink_normal;
                this.pressedDrawable = R.drawable.pink_pressed;
                break;
            case "green":
                this.normalDrawable = R.drawable.green_normal;
                this.pressedDrawable = R.drawable.green_pressed;
                break;
            case "blue":
                this.normalDrawable = R.drawable.blue_normal;
                this.pressedDrawable = R.drawable.blue_pressed;
                break;
            case "":
                this.normalDrawable = R.drawable.custom_pad;
                this.pressedDrawable = R.drawable.custom_pad;
                break;
        }
        this.setBackgroundResource(this.normalDrawable);
    }

    public void setPadStreamID(int streamId) {
        this.streamId = streamId;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setTutorialRunning(boolean isActive) {
        this.tutorialRunning = isActive;
    }

    //simple callback interface
    public interface PadListener {
        void replaceStream(int streamId, PadTutorial pad);

        void onPadTouched(PadTutorial pad);
    }
}
