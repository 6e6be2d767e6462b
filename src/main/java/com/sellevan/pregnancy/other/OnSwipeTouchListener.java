/*
 * Touch listener that maps fling gestures to four swipe hooks which subclasses override. A
 * GestureDetector built with the inner listener classifies each fling by its dominant axis. It
 * fires a hook only when both distance and speed on that axis exceed 100. onTouch returns false
 * and does not forward the event, so the hooks depend on events reaching the public
 * gestureDetector.
 */
package com.sellevan.pregnancy.other;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    public final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context)
    {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

        /**
         * Distance is in pixels and velocity in pixels per second, both compared as absolute
         * values; direction comes from the sign separately.
         */
        public static final int SWIPE_THRESHOLD = 100;
        public static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true marks the down event as handled, which the detector reports back from
            // onTouchEvent.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try
            {
                // Deltas run from the starting down event to the final one. A fling 250 px right
                // and 40 px up gives diffX 250 and diffY -40, so the horizontal branch wins and,
                // at enough speed, onSwipeRight fires.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // A tie, where the horizontal and vertical distances are equal, falls to the
                // vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY))
                {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                    {
                        if (diffX > 0)
                        {
                            onSwipeRight();
                        }
                        else
                        {
                            onSwipeLeft();
                        }
                    }
                }
                else
                {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
                    {
                        if (diffY > 0)
                        {
                            onSwipeBottom();
                        }
                        else
                        {
                            onSwipeTop();
                        }
                    }

                }
            }
            catch (Exception exception)
            {
                // Any exception, such as from a missing start event, is only printed and no hook
                // fires.
                exception.printStackTrace();
            }
            // Returns false even when a hook ran, so the fling is never reported as consumed.
            return false;
        }

    }

    /**
     * Empty hooks for subclasses to override; the detector calls at most one per fling.
     */
    public void onSwipeRight()
    {
    }

    public void onSwipeLeft()
    {
    }

    public void onSwipeTop()
    {
    }

    public void onSwipeBottom()
    {
    }
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }
}
