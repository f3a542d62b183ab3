// Stand-in for org.nairteashop.SegmentedControlButton: one choice of a segmented RadioGroup.
package org.nairteashop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A plain RadioButton here, without the library's segment drawing.
 */
public class SegmentedControlButton extends RadioButton {

    public SegmentedControlButton(Context context) {
        super(context);
    }

    public SegmentedControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
