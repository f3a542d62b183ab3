/*
 * Connects PieChart's chart group, empty-state group and empty image to views in the source
 * hierarchy. It forwards clicks on the empty image and the cancel button to onViewClicked. unbind
 * clears the fields, detaches both listeners and may run only once.
 */
package valneria.viewcontroller;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class PieChart_ViewBinding implements Unbinder {
  private PieChart target;

  private View imgEmptyView;

  private View btnCancelView;

  public PieChart_ViewBinding(final PieChart target, View source) {
    this.target = target;

    View view;
    target.mGroupChart = Utils.findRequiredViewAsType(source, R.id.group_chart, "field 'mGroupChart'", RelativeLayout.class);
    target.mGroupEmpty = Utils.findRequiredViewAsType(source, R.id.group_empty, "field 'mGroupEmpty'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.img_empty, "field 'mImgEmpty' and method 'onViewClicked'");
    target.mImgEmpty = Utils.castView(view, R.id.img_empty, "field 'mImgEmpty'", ImageView.class);
    imgEmptyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The cancel button gets only a click handler and no field, so its view is kept solely for
    // unbind.
    view = Utils.findRequiredView(source, R.id.mBtnCancel, "method 'onViewClicked'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    PieChart target = this.target;
    // target is nulled on the first call, so any later unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroupChart = null;
    target.mGroupEmpty = null;
    target.mImgEmpty = null;

    imgEmptyView.setOnClickListener(null);
    imgEmptyView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
