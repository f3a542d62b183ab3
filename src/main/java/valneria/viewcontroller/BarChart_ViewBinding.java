/*
 * Binds BarChart's fields and click handlers to views found under a root view, and unbind undoes
 * this once. Clicks on img_empty and mBtnCancel both go to onViewClicked through debouncing
 * listeners, which drop rapid repeat taps.
 */
package valneria.viewcontroller;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class BarChart_ViewBinding implements Unbinder  {
    private BarChart target;

    /**
     * The cancel view is kept only so unbind can remove its listener; no BarChart field holds it.
     */
    private View viewImgEmpty;
    private View viewCancel;

    public BarChart_ViewBinding(final BarChart target, View source) {
        this.target = target;

        target.mGroupEmpty = Utils.findRequiredViewAsType(source, R.id.group_empty, "field 'mGroupEmpty'", ConstraintLayout.class);

        // img_empty is both a field and a click source, so one lookup serves both.
        View view = Utils.findRequiredView(source, R.id.img_empty, "field 'mImgEmpty' and method 'onViewClicked'");
        target.mImgEmpty = Utils.castView(view, R.id.img_empty, "field 'mImgEmpty'", ImageView.class);
        viewImgEmpty = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });

        target.mChartArea = Utils.findRequiredViewAsType(source, R.id.barchart_area, "field 'mChartArea'", LinearLayout.class);

        target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.barchart_title, "field 'mTextTitle'", TextView.class);

        view = Utils.findRequiredView(source, R.id.mBtnCancel, "method 'onViewClicked'");
        viewCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        BarChart target = this.target;
        // Throws on a second call because target is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mGroupEmpty = null;
        target.mImgEmpty = null;
        target.mChartArea = null;
        target.mTextTitle = null;

        // Detaching the listeners stops clicks from reaching BarChart after unbinding.
        viewImgEmpty.setOnClickListener(null);
        viewImgEmpty = null;
        viewCancel.setOnClickListener(null);
        viewCancel = null;
    }
}
