/*
 * Turns a touch press and release into one of four swipe callbacks that subclasses supply along
 * with the per-axis distance thresholds. ACTION_DOWN records the start point. ACTION_UP picks the
 * axis with the larger movement and fires a callback only if that movement is more than the
 * threshold for that axis. Other actions are handed to the view's performClick.
 */
package com.galsavel.myflight.Components;

import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeListener implements View.OnTouchListener {


    /**
     * Set on ACTION_DOWN and read on ACTION_UP, so a release without a press is measured from the
     * previous gesture's start, or from 0.
     */
    private float firstX, firstY;

    private int minXDistance;
    private int minYDistance;

    protected SwipeListener(int minXDistance, int minYDistance){
        this.minXDistance = minXDistance;
        this.minYDistance = minYDistance;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        switch(motion.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                this.firstX = motion.getX();
                this.firstY = motion.getY();
                return true;
            }
            case MotionEvent.ACTION_UP:{
                float endX = motion.getX();
                float endY = motion.getY();

                // A tie between the axes goes to the horizontal branch, and movement must be more
                // than, not equal to, the threshold.
                if( Math.abs(endY - firstY) > Math.abs(endX - firstX) ){
                    if( Math.abs(endY - firstY) > minYDistance ){
                        if (endY > firstY)
                            onSwipeDown();
                        else
                            onSwipeUp();
                    }
                } else{
                    if( Math.abs(endX - firstX) > minXDistance ) {
                        // Movement toward larger x calls onSwipeLeft and toward smaller x calls
                        // onSwipeRight, e.g. from 100 to 300 with a threshold of 150 calls
                        // onSwipeLeft.
                        if (endX > firstX)
                            onSwipeLeft();
                        else
                            onSwipeRight();
                    }
                }
                return true;
            }
        }

        // Moves and any other actions return whatever performClick returns instead of always
        // claiming the event.
        return view.performClick();
    }

    public abstract void onSwipeDown();
    public abstract void onSwipeUp();
    public abstract void onSwipeLeft();
    public abstract void onSwipeRight();
}
