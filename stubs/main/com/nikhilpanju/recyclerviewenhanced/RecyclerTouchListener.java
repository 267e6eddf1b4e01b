// Stand-in for RecyclerTouchListener of the RecyclerViewEnhanced swipe library (served by no registry here):
// a horizontal swipe slides a row's foreground view left to reveal its background options; taps pass
// through to the row's own click listeners, and a tap on an option of the open row is also reported.
package com.nikhilpanju.recyclerviewenhanced;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import java.util.List;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewId, int position);
    }

    private final int touchSlop;
    private List<Integer> optionIds = Arrays.asList();
    private int foregroundId, backgroundId;
    private OnSwipeOptionsClickListener listener;
    private View row, openRow; // the row under the current touch, the row left open
    private float downX, downY, startTranslation;

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public RecyclerTouchListener setSwipeOptionViews(Integer... viewIds) {
        optionIds = Arrays.asList(viewIds);
        return this;
    }

    public RecyclerTouchListener setSwipeable(int foregroundId, int backgroundId, OnSwipeOptionsClickListener listener) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        this.listener = listener;
        return this;
    }

    /** Slides the open row, if any, back over its options. */
    public void closeVisibleBG() {
        if (openRow != null) openRow.findViewById(foregroundId).setTranslationX(0);
        openRow = null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        float dx = e.getX() - downX;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                row = rv.findChildViewUnder(e.getX(), e.getY());
                if (openRow != null && row != openRow) closeVisibleBG();
                downX = e.getX();
                downY = e.getY();
                if (row != null) startTranslation = row.findViewById(foregroundId).getTranslationX();
                return false;
            case MotionEvent.ACTION_MOVE:
                return row != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY);
            case MotionEvent.ACTION_UP:
                if (row != null && row == openRow) {
                    for (Integer id : optionIds) {
                        View option = row.findViewById(id);
                        if (option == null) continue;
                        Rect r = new Rect();
                        option.getDrawingRect(r);
                        rv.offsetDescendantRectToMyCoords(option, r);
                        if (r.contains((int) e.getX(), (int) e.getY())) {
                            listener.onSwipeOptionClicked(id, rv.getChildAdapterPosition(row));
                        }
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        View foreground = row.findViewById(foregroundId);
        int width = row.findViewById(backgroundId).getWidth();
        float x = Math.max(-width, Math.min(0, startTranslation + e.getX() - downX));
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            foreground.setTranslationX(x);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The row opens only if dragged past half its options' width, and the foreground jumps
            // there at once. RecyclerViewEnhanced also opens or closes a row on a fast fling and
            // animates the slide; this stub ignores speed and does not animate.
            boolean open = x < -width / 2f;
            foreground.setTranslationX(open ? -width : 0);
            openRow = open ? row : null;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
