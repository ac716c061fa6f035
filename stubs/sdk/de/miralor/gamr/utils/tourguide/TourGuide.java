/* Stand-in for TourGuide of the TourGuide library (MIT) the app vendored, which can't be had here. A step
 * (init(..).setToolTip(..).playLater(target)) dims the screen around its target and shows its tooltip beside it; the
 * handler of playInSequence shows the steps of a Sequence one after another, next() going on to the following one and
 * removing everything after the last. The views are added to the activity's decor view. */
package de.miralor.gamr.utils.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {

    private final Activity activity;
    private ToolTip toolTip = new ToolTip();
    private View target;

    // The handler's sequence and the index of its step on screen.
    private Sequence sequence;
    private int step;

    // A step's views while it is shown; waiting is set until its target is laid out.
    private boolean waiting;
    private View overlayView;
    private View toolTipView;
    private View pointerView;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    /**
     * Makes this a step on the target, shown once a sequence plays it.
     */
    public TourGuide playLater(View target) {
        this.target = target;
        return this;
    }

    /**
     * Shows the sequence's first step (once its target is laid out); this is the handler to call
     * next() on.
     */
    public TourGuide playInSequence(Sequence sequence) {
        this.sequence = sequence;
        step = 0;
        playStep();
        return this;
    }

    /**
     * Removes the step on screen and shows the following one; after the last, the tour is over.
     */
    public void next() {
        if (sequence == null || step >= sequence.tourGuides.size()) {
            return;
        }
        sequence.tourGuides.get(step).hide(sequence.overlay);
        step++;
        playStep();
    }

    private void playStep() {
        if (step < sequence.tourGuides.size()) {
            sequence.tourGuides.get(step).show(sequence);
        }
    }

    private void show(final Sequence sequence) {
        waiting = true;
        if (target.getWindowToken() != null && ViewCompat.isLaidOut(target)) {
            addViews(sequence);
            return;
        }
        // Not on screen yet (e.g. played from onCreateView): waits for its first layout.
        target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (target.getWindowToken() != null && ViewCompat.isLaidOut(target)) {
                    // The old name, as removeOnGlobalLayoutListener needs API 16.
                    target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    addViews(sequence);
                }
            }
        });
    }

    private void addViews(Sequence sequence) {
        if (!waiting) {
            return;
        }
        waiting = false;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        int[] rootLocation = new int[2];
        int[] location = new int[2];
        root.getLocationInWindow(rootLocation);
        target.getLocationInWindow(location);
        Rect hole = new Rect(location[0] - rootLocation[0], location[1] - rootLocation[1], 0, 0);
        hole.right = hole.left + target.getWidth();
        hole.bottom = hole.top + target.getHeight();

        Overlay overlay = sequence.overlay;
        overlayView = new OverlayView(activity, hole);
        // Clickable even without a listener, so the screen below gets no touches.
        overlayView.setClickable(true);
        if (sequence.continueMethod == Sequence.ContinueMethod.OVERLAY_LISTENER) {
            overlayView.setOnClickListener(overlay.onClickListener);
        }
        root.addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (overlay.enterAnimation != null) {
            overlayView.startAnimation(overlay.enterAnimation);
        }

        float density = activity.getResources().getDisplayMetrics().density;
        TextView text = new TextView(activity);
        text.setText(toolTip.title);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.WHITE);
        int padding = (int) (12 * density);
        text.setPadding(padding, padding, padding, padding);
        text.setMaxWidth(root.getWidth() * 4 / 5);
        toolTipView = text;
        addBeside(root, toolTipView, hole, toolTip.gravity);

        if (sequence.pointer != null) {
            pointerView = sequence.pointer;
            if (pointerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) pointerView.getParent()).removeView(pointerView);
            }
            addBeside(root, pointerView, hole, 0);
        }
    }

    /**
     * Adds the view at its measured size next to the hole, on the side the gravity names (centred
     * on an axis without gravity), kept inside the root.
     */
    private static void addBeside(ViewGroup root, View view, Rect hole, int gravity) {
        view.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int x = horizontal == Gravity.LEFT ? hole.left - width
                : horizontal == Gravity.RIGHT ? hole.right : hole.centerX() - width / 2;
        int y = vertical == Gravity.TOP ? hole.top - height
                : vertical == Gravity.BOTTOM ? hole.bottom : hole.centerY() - height / 2;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = Math.max(0, Math.min(x, root.getWidth() - width));
        params.topMargin = Math.max(0, Math.min(y, root.getHeight() - height));
        root.addView(view, params);
    }

    private void hide(Overlay overlay) {
        waiting = false;
        if (overlayView == null) {
            return;
        }
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.removeView(toolTipView);
        if (pointerView != null) {
            root.removeView(pointerView);
        }
        final View fading = overlayView;
        overlayView = null;
        toolTipView = null;
        pointerView = null;
        if (overlay.exitAnimation == null) {
            root.removeView(fading);
            return;
        }
        // Still blocks touches while it fades, but a tap does nothing any more.
        fading.setOnClickListener(null);
        fading.startAnimation(overlay.exitAnimation);
        fading.postDelayed(new Runnable() {
            @Override
            public void run() {
                root.removeView(fading);
            }
        }, overlay.exitAnimation.getStartOffset() + overlay.exitAnimation.getDuration());
    }

    /**
     * Dims everything but the hole around the target.
     */
    private static class OverlayView extends View {

        private final Rect hole;
        private final Paint paint = new Paint();

        OverlayView(Context context, Rect hole) {
            super(context);
            this.hole = hole;
            paint.setColor(Overlay.COLOR);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            canvas.drawRect(0, 0, width, hole.top, paint);
            canvas.drawRect(0, hole.bottom, width, height, paint);
            canvas.drawRect(0, hole.top, hole.left, hole.bottom, paint);
            canvas.drawRect(hole.right, hole.top, width, hole.bottom, paint);
        }
    }
}
