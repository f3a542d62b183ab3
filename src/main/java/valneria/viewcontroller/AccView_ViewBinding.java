/*
 * Connects the seven AccView buttons to AccView.onViewClicked and later disconnects them. The
 * constructor finds each view by id in source, which throws if one is missing. It gives each view
 * a debouncing click listener that forwards the clicked view, so onViewClicked can tell the
 * buttons apart by id. The views are kept in fields so that unbind can detach their listeners.
 */
package valneria.viewcontroller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class AccView_ViewBinding implements Unbinder {
  private AccView target;

  private View backView;

  private View editView;

  private View accountView;

  private View sortView;

  private View recalcView;

  private View transView;

  private View transDetailView;

  /**
   * target must be the activity whose onViewClicked handles these ids; source is the view tree
   * searched for them.
   */
  public AccView_ViewBinding(final AccView target, View source) {
    this.target = target;

    backView = Utils.findRequiredView(source, R.id.mBtnBack_acc, "method 'onViewClicked'");
    // DebouncingOnClickListener drops a click that follows another too closely, so a quick double
    // tap reaches onViewClicked once.
    backView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    editView = Utils.findRequiredView(source, R.id.mBtnEdit, "method 'onViewClicked'");
    editView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    accountView = Utils.findRequiredView(source, R.id.mBtnAccount_acc, "method 'onViewClicked'");
    accountView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    sortView = Utils.findRequiredView(source, R.id.mBtnSort, "method 'onViewClicked'");
    sortView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    recalcView = Utils.findRequiredView(source, R.id.mBtnRecalc_acc, "method 'onViewClicked'");
    recalcView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    transView = Utils.findRequiredView(source, R.id.mBtnTrans_acc, "method 'onViewClicked'");
    transView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    transDetailView = Utils.findRequiredView(source, R.id.mBtnTransDetail_acc, "method 'onViewClicked'");
    transDetailView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  /**
   * Works only once: the first call clears target and every listener and view field, and a second
   * call throws IllegalStateException.
   */
  @Override
  public void unbind() {
    AccView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    backView.setOnClickListener(null);
    backView = null;
    editView.setOnClickListener(null);
    editView = null;
    accountView.setOnClickListener(null);
    accountView = null;
    sortView.setOnClickListener(null);
    sortView = null;
    recalcView.setOnClickListener(null);
    recalcView = null;
    transView.setOnClickListener(null);
    transView = null;
    transDetailView.setOnClickListener(null);
    transDetailView = null;
  }
}
