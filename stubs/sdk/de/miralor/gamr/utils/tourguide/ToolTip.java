/* Stand-in for ToolTip of the TourGuide library (MIT) the app vendored, which can't be had here: the text of a tour
 * step and the side of its target it is shown on. */
package de.miralor.gamr.utils.tourguide;

import android.view.Gravity;

public class ToolTip {

    String title = "";
    int gravity = Gravity.BOTTOM;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Gravity.TOP / BOTTOM puts the tooltip above / below the target, LEFT / RIGHT beside it; an
     * axis without gravity centres it on the target.
     */
    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
