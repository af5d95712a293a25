// Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (swipe-reveal-layout, not served here):
// a row of two children, the secondary view first and the main view last; a sideways swipe slides the
// main view aside to show the secondary view at the end of the row, and close() slides it back.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Slides its last child left over its first by translationX, follows drags and snaps open or shut
 * at half the first child's width; unlike the library, it ignores attributes such as dragEdge and
 * mode and takes no account of fling speed.
 */
public class SwipeRevealLayout extends FrameLayout {
    private static final int ANIMATION_DURATION = 200;
    private final int touchSlop;
    private float downX, downY, startTranslation;
    private boolean dragging;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    private int revealWidth() {
        return getChildAt(0).getWidth();
    }

    public boolean isOpened() {
        // Any nonzero offset counts as opened here, even mid-drag or mid-animation.
        return mainView().getTranslationX() != 0;
    }

    public void open(boolean animation) {
        moveTo(-revealWidth(), animation);
    }

    public void close(boolean animation) {
        moveTo(0, animation);
    }

    private void moveTo(float translation, boolean animation) {
        View main = mainView();
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(translation).setDuration(ANIMATION_DURATION).start();
        } else {
            main.setTranslationX(translation);
        }
    }

    /** Follows a gesture; returns true once it has become a sideways drag of the main view. */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = mainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    mainView().animate().cancel();
                    mainView().setTranslationX(Math.max(-revealWidth(), Math.min(0, startTranslation + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (mainView().getTranslationX() < -revealWidth() / 2f) {
                        open(true);
                    } else {
                        close(true);
                    }
                }
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }
}
