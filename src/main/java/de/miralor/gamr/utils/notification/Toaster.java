/*
 * Builds custom Toasts from an inflated layout. A Builder, or one of its two progress subclasses,
 * collects the layout, title, image source, length and progress; makeSandwich wraps that builder
 * in a Toaster, and toast(context) reads it to produce the Toast. toast() checks the length,
 * inflates the layout, binds the view fields to it, fills them according to the layout, and
 * returns a Toast placed at the top center. The view fields are rebound on every toast() call, so
 * they always point at the most recently inflated layout.
 */
package de.miralor.gamr.utils.notification;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.RoundedImageView;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;

/**
 * Everyone needs a Toaster :)
 */
public class Toaster {
    /**
     * These are aliases of Toast's two durations; withLength must receive one of them, or toast()
     * throws.
     */
    public static final int GOLDEN_BROWN = Toast.LENGTH_SHORT;
    public static final int CROSS = Toast.LENGTH_LONG;

    // normal toast
    public static final int LAYOUT_NORMAL = R.layout.toast_normal;
    // progress toast
    public static final int LAYOUT_PROGRESS = R.layout.toast_progress;

    private Handler handler;

    /**
     * Every layout used must contain R.id.title, because binding requires it and createViewNormal
     * sets its text without a null check.
     */
    @Bind(R.id.title)
    TextView title;
    @Nullable //both, progress and normal
    @Bind(R.id.app_icon)
    RoundedImageView appIcon;
    /**
     * createViewProgress uses this without a null check, so LAYOUT_PROGRESS must contain a
     * progressBar view.
     */
    @Nullable
    @Bind(R.id.progressBar)
    ProgressBar progressBar;

    private Toaster.Builder builder;

    private Toaster(Handler handler, Builder builder) {
        this.handler = handler;
        this.builder = builder;
    }

    /**
     * Returns the Toast without showing it; the caller calls show(). A builder that never called
     * withLength keeps length 0, which equals LENGTH_SHORT, so it passes the check and gives a
     * short toast.
     */
    public Toast toast(Context context) {
        MyLog.debug("Creating new toast");

        if(builder.length != Toast.LENGTH_SHORT
                && builder.length != Toast.LENGTH_LONG)
        {
            throw new IllegalArgumentException("invalid toast length: GOLDEN_BROWN or CROSS");
        }

        // inflate & find views
        View layout = LayoutInflater.from(context).inflate(builder.layout, null);
        // A failing bind is only logged; toast() then continues with whatever the view fields held
        // before.
        try {
            ButterKnife.bind(this, layout);
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view of Toast: ", t, context);
        }

        // deal with views (title, progressbar, image)
        switch (builder.layout) {
            // A layout id set with withLayout other than these two constants is still inflated,
            // but then throws at default.
            case LAYOUT_NORMAL:
                createViewNormal(context);
                break;
            case LAYOUT_PROGRESS:
                createViewProgress(context);
                break;
            default:
                throw new IllegalArgumentException("invalid toast layout");
        }

        // create toast
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        switch (builder.length) {
            case Toast.LENGTH_SHORT:
                toast.setDuration(GOLDEN_BROWN);
                break;
            case Toast.LENGTH_LONG:
                toast.setDuration(CROSS);
                break;
        }

        return toast;
    }

    /**
     * The image source is chosen in order: drawable resource, then Drawable, then ImageEntity
     * loaded asynchronously. For example, a builder with both a resource and an ImageEntity shows
     * only the resource. With no source, the icon is made INVISIBLE, so it keeps its space in the
     * layout.
     */
    private void createViewNormal(Context context) {
        title.setText(builder.title);

        if(appIcon != null) {
            if (builder.drawableRes != 0) {
                appIcon.setImageResource(builder.drawableRes);
            } else if (builder.drawable != null) {
                appIcon.setImageDrawable(builder.drawable);
            } else if (builder.imageEntity != null) {
                ImageHelper.getHelper().loadImageAsync(context, builder.imageEntity, appIcon);
            } else {
                appIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void createViewProgress(final Context context) {
        // The progress layout is accepted only with a ProgressBuilder or a ProgressTextBuilder.
        if(!(builder instanceof ProgressBuilder) && !(builder instanceof ProgressTextBuilder))
            throw new IllegalArgumentException("you must use a ProgressBuilder");
        final int progress = builder instanceof ProgressBuilder
                ? ((ProgressBuilder) builder).progress : ((ProgressTextBuilder) builder).progress;

        // Title and icon are filled in the same way as in the normal layout before the bar is set.
        createViewNormal(context);
        // special work for progress
        progressBar.setProgress(progress);
    }

    //
    // Builders
    //
    public static class Builder {
        /**
         * Protected so the progress builders can switch the default in their constructors. A later
         * withLayout(LAYOUT_NORMAL) on a ProgressBuilder still yields a normal toast, and the
         * progress is then ignored.
         */
        protected int layout = LAYOUT_NORMAL;

        private String title;
        private ImageEntity imageEntity;
        @DrawableRes
        private int drawableRes;
        private Drawable drawable;

        private int length;

        public Builder withLayout(@LayoutRes int  layout) {
            this.layout = layout;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withImageEntity(ImageEntity entity) {
            this.imageEntity = entity;
            return this;
        }

        public Builder withDrawableResource(@DrawableRes int resource) {
            this.drawableRes = resource;
            return this;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withLength(int length) {
            this.length = length;
            return this;
        }

        /**
         * The Toaster keeps this builder itself, so builder changes made afterwards affect later
         * toast() calls.
         */
        public Toaster makeSandwich(Handler handler) {
            return new Toaster(handler, this);
        }
    }

    /**
     * Identical in its fields to ProgressTextBuilder, and createViewProgress accepts either one.
     */
    public static final class ProgressBuilder extends Builder {
        private int progress;

        public ProgressBuilder() {
            layout = LAYOUT_PROGRESS;
        }

        /**
         * Returns ProgressBuilder, but the inherited with methods return Builder, so in a chain
         * withProgress must come before them.
         */
        public ProgressBuilder withProgress(int progress) {
            this.progress = progress;
            return this;
        }
    }

    public static final class ProgressTextBuilder extends Builder {
        private int progress;

        public ProgressTextBuilder() {
            layout = LAYOUT_PROGRESS;
        }

        public ProgressTextBuilder withProgress(int progress) {
            this.progress = progress;
            return this;
        }
    }
}
