/* Stand-in for Overlay of the TourGuide library (MIT) the app vendored, which can't be had here: how the screen is
 * dimmed around a tour step's target, and what a tap on it does. */
package de.miralor.gamr.utils.tourguide;

import android.view.View;
import android.view.animation.Animation;

public class Overlay {

    /** Black at 60 %. */
    static final int COLOR = 0x99000000;

    Animation enterAnimation;
    Animation exitAnimation;
    View.OnClickListener onClickListener;

    public Overlay setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    /**
     * The overlay is removed once this has run.
     */
    public Overlay setExitAnimation(Animation exitAnimation) {
        this.exitAnimation = exitAnimation;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
