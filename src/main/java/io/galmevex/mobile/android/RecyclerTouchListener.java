/*
 * A GestureDetector decides which touches are taps and which are long presses, and the two are
 * reported by different routes. onInterceptTouchEvent passes each touch over a row to the detector
 * and calls onClick itself when the detector reports a finished single tap. The detector's own
 * onLongPress callback calls onLongClick. Both routes look up the row under the touch point, and
 * neither consumes the touch.
 */
package io.galmevex.mobile.android;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap on a row of a RecyclerView into ClickListener.onClick and a long press into
 * ClickListener.onLongClick, each with the row's view and its adapter position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Receives the tapped row's view and the adapter position that getChildAdapterPosition returns
     * for it. That position can be RecyclerView.NO_POSITION if the row has no adapter position at
     * that moment.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private GestureDetector mGestureDetector;
    private ClickListener mClickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        mClickListener = clickListener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes mGestureDetector.onTouchEvent return true for the finger
                // lift of a single tap. onInterceptTouchEvent uses that true to fire onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The detector calls this from its own timeout rather than through onTouchEvent's
                // return value. That is why the long-press lookup of the row is repeated here.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && mClickListener != null) {
                    mClickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Because && stops early, the detector is fed an event only when a row lies under it and a
        // listener is set.
        if (child != null && mClickListener != null && mGestureDetector.onTouchEvent(e)) {
            mClickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Always false: the RecyclerView and its rows keep handling the touch, including
        // scrolling, and this listener only observes.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
