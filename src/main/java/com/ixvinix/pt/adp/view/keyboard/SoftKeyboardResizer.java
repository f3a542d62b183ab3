/*
 * Shrinks an activity's first content child to the visible window height while the soft keyboard
 * is open, and restores the full root height after it closes. A global layout listener calls
 * adjustForKeyboard on each layout pass, which rewrites the shared layout params in place and
 * requests a layout.
 */
package com.ixvinix.pt.adp.view.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Resizes the activity's content view when the soft keyboard is shown or hidden.
 *
 */
public class SoftKeyboardResizer {

    private int lastVisibleHeight;
    private final WeakReference activityRef;
    private View contentView;
    private FrameLayout.LayoutParams contentParams;

    public static void attach(Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {
        this.activityRef = new WeakReference(activity);
        // Requires the content frame to have at least one child, and that first child is the view
        // being resized.
        this.contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        SoftKeyboardResizer.this.adjustForKeyboard();
                    }
                });
        this.contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
    }

    private void adjustForKeyboard() {
        int visibleHeight = computeVisibleHeight();
        // requestLayout fires this listener again, so returning on an unchanged height stops
        // repeated resizing.
        if (visibleHeight == this.lastVisibleHeight) {
            return;
        }

        int totalHeight = this.contentView.getRootView().getHeight();
        int expandableHeight = totalHeight - visibleHeight;
        // A keyboard is assumed when over a quarter of the root is hidden: with root 2000 and
        // visible 1200, 800 exceeds 500, so height becomes 1200; with visible 1900, 100 does not,
        // so height returns to 2000.
        if (expandableHeight > totalHeight / 4) {
            // There's a keyboard
            this.contentParams.height = totalHeight - expandableHeight;

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SoftKeyboardResizer.this.contentView.requestLayout();
                }
            }, 300);

        } else {
            // There's no keyboard
            this.contentParams.height = totalHeight;
            this.contentView.requestLayout();
        }

        this.lastVisibleHeight = visibleHeight;
    }

    private int computeVisibleHeight() {
        Rect localRect = new Rect();
        this.contentView.getWindowVisibleDisplayFrame(localRect);
        return localRect.bottom - localRect.top;
    }
}
