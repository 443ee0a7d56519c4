package com.xiaoyehai.swipedelete.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Stand-in for SwipeLayout of the com.xiaoyehai.swipedelete library, which no registry here serves.
 * Written from its callers (item_listview, SwipeDeleteAdapter): a list row whose first child is the
 * content and whose second child holds the buttons laid out past the trailing edge. A horizontal
 * swipe towards the start scrolls the buttons into view; a swipe back, or a tap on the content,
 * closes the row again. SwipeLayoutManager keeps one row open at a time.
 */
public class SwipeLayout extends FrameLayout {

    /** Told when the row opens or closes, with the row's tag. */
    public interface OnSwipeStateChangeListener {
        void onOpen(Object tag);

        void onClose(Object tag);
    }

    private final OverScroller scroller;
    private final int touchSlop;
    private OnSwipeStateChangeListener listener;
    private float downX, downY, lastX;
    private boolean dragging;
    private boolean open;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeStateChangeListener(OnSwipeStateChangeListener listener) {
        this.listener = listener;
    }

    /** Closes the row with a short scroll. */
    public void close() {
        settle(false);
    }

    private int menuWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                scroller.forceFinished(true);
                SwipeLayoutManager manager = SwipeLayoutManager.getInstance();
                if (manager.getOpenLayout() != null && manager.getOpenLayout() != this) {
                    manager.closeCurrentLayout();
                }
                // A touch on the visible content of an open row is kept here: it closes the row.
                return getScrollX() > 0 && ev.getX() < getWidth() - getScrollX();
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
            default:
                return false;
        }
    }

    /** Starts dragging once the finger has moved past the slop, more across than along the list. */
    private boolean startDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, menuWidth())), 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag settles on the nearer side; a tap that got here closes the row.
                settle(dragging && getScrollX() > menuWidth() / 2);
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void settle(boolean toOpen) {
        int target = toOpen ? menuWidth() : 0;
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 200);
        postInvalidateOnAnimation();
        setOpen(toOpen);
    }

    private void setOpen(boolean toOpen) {
        SwipeLayoutManager manager = SwipeLayoutManager.getInstance();
        if (toOpen) {
            manager.setOpenLayout(this);
        } else if (manager.getOpenLayout() == this) {
            manager.clearCurrentLayout();
        }
        if (open == toOpen) {
            return;
        }
        open = toOpen;
        if (listener != null) {
            if (toOpen) {
                listener.onOpen(getTag());
            } else {
                listener.onClose(getTag());
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }
}
