/*
 * Click listener that ignores the clicked view and calls collapseFullscreen on the OverlayPanel it
 * was built with.
 */
package app.overlay;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final OverlayPanel target;

    public ActionClickListener(OverlayPanel target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        target.collapseFullscreen();
    }
}
