/*
 * Click listener that ignores the clicked view and calls toggleExpanded on the OverlayPanel it was
 * built with.
 */
package app.overlay;

import android.view.View;

public final class AltActionClickListener implements View.OnClickListener {
    public final OverlayPanel target;

    public AltActionClickListener(OverlayPanel target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        target.toggleExpanded();
    }
}
