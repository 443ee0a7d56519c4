package com.huxq17.handygridview.scrollrunner;

/**
 * Stand-in for OnItemMovedListener of the com.huxq17.handygridview library, which no registry
 * here serves. Written from its one implementer, SwipeDeleteAdapter: the callbacks of a list whose
 * items can be dragged to new places.
 */
public interface OnItemMovedListener {
    /** The item at fromPosition was moved to toPosition. */
    void onItemMoved(int fromPosition, int toPosition);

    /** Whether the item at pos stays where it is. */
    boolean isFixed(int pos);
}
