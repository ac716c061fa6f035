/*
 * Turns off swiping for this pager: it reports every touch as unhandled and never claims a
 * gesture, so touches still reach the views on the current page.
 */
package de.miralor.gamr.activities.registration;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores all touch input, so pages can only be changed via setCurrentItem()
 */
public class RegisterViewPager extends ViewPager {

    public RegisterViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RegisterViewPager(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Returning false marks the event as not consumed, so the pager's own drag-to-page
        // handling never runs.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        // Never intercepting leaves each gesture with the child views, so buttons and fields on a
        // page keep working.
        return false;
    }
}
