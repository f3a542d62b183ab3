package valneria.utils;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Sizes and places the crop screen's views. Positions are kept in the RelativeLayout margins,
 * which CameraActivity reads back while dragging.
 */
public class CameraUtils {

    public static void setViewSize(View view, float width, float height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = (int) width;
        params.height = (int) height;
        view.setLayoutParams(params);
    }

    public static void setViewPosition(View view, float left, float top) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        view.setLayoutParams(params);
    }
}
