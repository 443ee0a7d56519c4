package com.xiaoyehai.swipedelete.widget;

/**
 * Stand-in for SwipeLayoutManager of the com.xiaoyehai.swipedelete library, which no registry here
 * serves. Written from SwipeDeleteAdapter.refreshList, the calls it makes: it keeps the one
 * open SwipeLayout, so that opening a row closes the row open before it.
 */
public class SwipeLayoutManager {
    /** The shared manager. */
    public static final SwipeLayoutManager INSTANCE = new SwipeLayoutManager();

    private SwipeLayout openLayout;

    /** Returns the shared manager. */
    public static SwipeLayoutManager getInstance() {
        return INSTANCE;
    }

    /** Closes the open row, if any. */
    public void closeCurrentLayout() {
        SwipeLayout layout = openLayout;
        if (layout != null) {
            layout.close();
        }
    }

    /** Forgets the open row without closing it. */
    public void clearCurrentLayout() {
        openLayout = null;
    }

    SwipeLayout getOpenLayout() {
        return openLayout;
    }

    /** Makes layout the open row, closing another one that was open. */
    void setOpenLayout(SwipeLayout layout) {
        if (openLayout != null && openLayout != layout) {
            openLayout.close();
        }
        openLayout = layout;
    }
}
