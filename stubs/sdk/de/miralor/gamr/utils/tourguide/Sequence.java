/* Stand-in for Sequence of the TourGuide library (MIT) the app vendored, which can't be had here: tour steps played
 * one after another by TourGuide.playInSequence, all with the same overlay. */
package de.miralor.gamr.utils.tourguide;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sequence {

    public enum ContinueMethod {
        /** A tap on the overlay calls the overlay's OnClickListener, which calls next() to go on. */
        OVERLAY_LISTENER
    }

    final String name;
    final List<TourGuide> tourGuides;
    final Overlay overlay;
    final View pointer;
    final ContinueMethod continueMethod;

    private Sequence(SequenceBuilder builder) {
        name = builder.name;
        tourGuides = new ArrayList<>(builder.tourGuides);
        overlay = builder.overlay != null ? builder.overlay : new Overlay();
        pointer = builder.pointer;
        continueMethod = builder.continueMethod;
    }

    public static class SequenceBuilder {

        private String name;
        private final List<TourGuide> tourGuides = new ArrayList<>();
        private Overlay overlay;
        private View pointer;
        private ContinueMethod continueMethod = ContinueMethod.OVERLAY_LISTENER;

        /**
         * Only names the sequence; it changes nothing shown.
         */
        public SequenceBuilder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Steps made with TourGuide.init(..).setToolTip(..).playLater(target), in playing order.
         */
        public SequenceBuilder add(TourGuide... tourGuides) {
            this.tourGuides.addAll(Arrays.asList(tourGuides));
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            this.overlay = overlay;
            return this;
        }

        /**
         * A view shown centred on each step's target, or null for none.
         */
        public SequenceBuilder setDefaultPointer(View pointer) {
            this.pointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            this.continueMethod = continueMethod;
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
