/*
 * A reusable dialog fragment whose layout, texts, image and close-on-outside-touch behaviour are
 * set through factory methods and setters before it is shown, and are read once when its view is
 * created. onCreateView binds the views and fills the header, description and two buttons from the
 * texts array by position. It picks at most one image source and hides the negative button when
 * fewer than four texts were given. Button taps are logged and forwarded to the Callback as
 * POSITIVE_BUTTON or NEGATIVE_BUTTON. All of this state lives only in fields, so a recreated
 * instance starts with the defaults and no callback.
 */
package de.miralor.gamr.dialogfragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;

public class GamrDialog extends DialogFragment {
    /**
     * Sentinel meaning no resource image; onCreateView uses imageResId only when it is greater
     * than this value.
     */
    public static final int NO_IMAGE_RES_ID = -1;
    public static final int NEGATIVE_BUTTON = 1;
    public static final int POSITIVE_BUTTON = 0;
    private static final String PREFIX = "gamr_dialog";
    @Bind(R.id.headerText)
    TextView header;
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.logoView)
    ImageView icon;
    @Bind(R.id.positive_button)
    Button positiveButton;
    @Bind(R.id.negative_button)
    Button negativeButton;

    /**
     * The three image fields are independent, and setting one does not clear the others. Because
     * the resource id is checked first, switching from a resource id to an entity or drawable
     * needs clearImages.
     */
    protected int imageResId = NO_IMAGE_RES_ID;
    private Callback callback;
    private String[] texts;
    protected ImageEntity image;
    protected Drawable imageDrawable;

    @LayoutRes
    protected int layoutId = R.layout.dialog_default;
    private boolean cancelOnTouchOutside = true;

    public static GamrDialog getDialog(@LayoutRes int layoutId) {
        GamrDialog dialog = new GamrDialog();
        dialog.layoutId = layoutId;
        return dialog;
    }

    public static GamrDialog getDialog(@LayoutRes int layoutId, boolean cancelOnTouchOutside) {
        GamrDialog dialog = getDialog(layoutId);
        dialog.cancelOnTouchOutside = cancelOnTouchOutside;
        return dialog;
    }

    /**
     * Texts are positional: 0 header, 1 description, 2 positive button, 3 negative button, and a
     * missing or null entry keeps the layout's own text. Example: getDialog(id, "Title", "Body",
     * "OK") labels the positive button OK and hides the negative one, because only three texts
     * were passed.
     */
    public static GamrDialog getDialog(int layoutId, String... texts) {
        GamrDialog dialog = getDialog(layoutId);
        dialog.texts = texts;
        return dialog;
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        this.cancelOnTouchOutside = cancel;
    }

    public void setTexts(String... texts) {
        this.texts = texts;
    }

    public void setImage(@DrawableRes int imageResId) {
        this.imageResId = imageResId;
    }

    public void setImage(ImageEntity entity) {
        this.image = entity;
    }

    public void setImage(Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;
    }


    /**
     * Resets all three image sources, so the icon is hidden unless a new source is set before the
     * view is created.
     */
    public void clearImages() {
        imageResId = NO_IMAGE_RES_ID;
        imageDrawable = null;
        image = null;
    }

    protected Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId, container, false);
        // Any failure while binding or filling the views is logged, and the partly filled root
        // view is still returned rather than the exception reaching the caller.
        try {
            ButterKnife.bind(this, rootView);
            // The no-title feature has to be requested before the dialog's content view is set,
            // which DialogFragment does after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);

            if (getTextForPos(0) != null) {
                header.setText(getTextForPos(0));
            }
            if (getTextForPos(1) != null) {
                description.setText(getTextForPos(1));
            }
            // Priority is resource id, then ImageEntity, then Drawable; only the first one present
            // is used, and with none the icon view is removed from the layout.
            if (imageResId > NO_IMAGE_RES_ID) {
                icon.setImageResource(imageResId);
            } else if (image != null) {
                ImageHelper.getHelper().loadImageAsync(getActivity(), image, icon);
            } else if (imageDrawable != null) {
                icon.setImageDrawable(imageDrawable);
            } else {
                icon.setVisibility(View.GONE);
            }
            if (getTextForPos(2) != null) {
                positiveButton.setText(getTextForPos(2));
            }
            if (getTextForPos(3) != null) {
                negativeButton.setText(getTextForPos(3));
            }
            // With a null texts array both buttons stay visible, and with zero to three texts the
            // negative button is hidden. Example: three texts give 3 < 4, so only the positive
            // button shows.
            if (texts != null && texts.length < 4) {
                negativeButton.setVisibility(View.GONE);
            }
        } catch (Throwable t) {
            MyLog.error("Error create Dialog View", t);
        }
        return rootView;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adding an already added fragment again would throw, so a second show call on the same
        // instance does nothing.
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Shows unless its dialog is already visible; then nothing is committed and -1 is
        // returned.
        if (getDialog() == null || !getDialog().isShowing()) {
            return super.show(transaction, tag);
        }
        return -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLog.logUserEvent(PREFIX + "_on_start_user_sees_gamr_dialog", getContext());
        // The window exists only when the fragment shows as a dialog, hence the null check before
        // sizing it.
        if (getDialog() != null) {
            // Full screen width, with the height wrapped to the content.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Clears the bound view fields; any error is only logged so teardown continues.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy Dialog", t);
        }
    }

    @OnClick(R.id.positive_button)
    public void clickPositiveButton() {
        MyLog.logUserEvent(PREFIX + "_on_positive_button_button_clicked", getContext());
        // The click is logged even without a callback. With no callback the tap has no further
        // effect, and the dialog is never dismissed here.
        if (callback != null) {
            callback.onClick(POSITIVE_BUTTON);
        }
    }

    @OnClick(R.id.negative_button)
    public void clickNegativeButton() {
        MyLog.logUserEvent(PREFIX + "_on_negative_button_button_clicked", getContext());
        if (callback != null) {
            callback.onClick(NEGATIVE_BUTTON);
        }
    }

    /**
     * Returns null when texts is null or too short, so callers never index past the end. Example:
     * with two texts, positions 2 and 3 give null.
     */
    private String getTextForPos(int pos) {
        return texts != null && texts.length > pos ? texts[pos] : null;
    }

    /**
     * Receives POSITIVE_BUTTON (0) or NEGATIVE_BUTTON (1) from this dialog;
     * MainActivity_GoogleAccountDialog passes its own BUTTON value through the same interface.
     */
    public interface Callback {
        void onClick(int button);
    }
}
