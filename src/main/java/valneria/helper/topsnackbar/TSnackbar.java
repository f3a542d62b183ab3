/*
 * Builds a white-on-dark text bar, optionally with the large app icon at its left, adds it as the
 * top child of the given parent and removes it three seconds later, or earlier through dismiss.
 */
package valneria.helper.topsnackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lib.valneria.R;

/**
 * A message bar shown over the top of a screen's content, which hides itself after a while.
 */
public class TSnackbar {

    public enum ShowStyle {
        TopIcon
    }

    private static final int SHOW_MILLIS = 3000;

    private final ViewGroup parent;
    private final TextView view;

    private TSnackbar(ViewGroup parent, ShowStyle style, String text) {
        this.parent = parent;
        view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xEE333333);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Padding of 12 dp in pixels; at density 2.0 that is 24 px.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        if (style == ShowStyle.TopIcon) view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_large, 0, 0, 0);
    }

    /**
     * parent is a view of the screen, such as its content view; the bar goes on top of it.
     */
    public static TSnackbar make(View parent, ShowStyle style, String text, int duration) {
        // parent must be a ViewGroup, or the cast throws ClassCastException.
        return new TSnackbar((ViewGroup) parent, style, text);
    }

    public View getView() {
        return view;
    }

    public void show() {
        // Added last, so it draws over the parent's other children; the FrameLayout params give it
        // full width at the top.
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, SHOW_MILLIS);
    }

    public void dismiss() {
        parent.removeView(view);
    }

    /**
     * True while the bar is attached, that is between show and dismiss.
     */
    public boolean isShown() {
        return view.getParent() != null;
    }
}
