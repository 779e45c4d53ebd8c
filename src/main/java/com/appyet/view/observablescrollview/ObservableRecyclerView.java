/*
 * Keeps a running scroll offset from the deltas RecyclerView reports, and marks each touch
 * gesture: a down event records the starting offset and sets the first-scroll and dragging flags,
 * scroll callbacks carry and then clear the first-scroll flag, and the up or cancel event compares
 * offsets to pick a ScrollState.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its callbacks how far it has scrolled, when a touch begins, and on
 * release which way the touch scrolled it.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Sum of every vertical delta since the view was made; it is never reset or read from the
     * layout.
     */
    private int scrollY;
    private int touchStartScrollY;
    private boolean firstScroll;
    private boolean dragging;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Cleared only after a callback, so just the first scroll after a down event reports
            // firstScroll as true.
            firstScroll = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Caught in the intercept step, which sees the down event before any child can take
            // it.
            firstScroll = dragging = true;
            touchStartScrollY = scrollY;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (callbacks != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            // Example: a touch starting at offset 100 and released at 160 gives UP, at 40 gives
            // DOWN, back at 100 gives STOP.
            ScrollState state = scrollY > touchStartScrollY ? ScrollState.UP
                    : scrollY < touchStartScrollY ? ScrollState.DOWN : ScrollState.STOP;
            callbacks.onUpOrCancelMotionEvent(state);
        }
        return super.onTouchEvent(ev);
    }
}
