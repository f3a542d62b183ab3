/*
 * Connects a RecView to the views under a source view, using the ButterKnife binder pattern. It
 * assigns two widget fields on the target and attaches debounced click listeners to six views,
 * each calling target.onViewClicked with the clicked view. The clickable views are kept here so
 * unbind can detach them; unbind works once and throws if called again.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class RecView_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind; null means the bindings are already cleared.
   */
  private RecView target;

  /**
   * Held only so unbind can remove listeners; the target has no field for most of these views.
   */
  private View viewImgEmpty;

  private View viewBtnEdit;

  private View viewBtnSearchRec;

  private View viewBtnQueryRec;

  private View viewBtnSort;

  private View viewBtnBackRec;

  public RecView_ViewBinding(RecView target, View source) {
    this.target = target;

    View view;
    // img_empty and mBtnEdit are each found once and cast, so the same view gets both the field
    // and the listener.
    view = Utils.findRequiredView(source, R.id.img_empty, "field 'mImgEmpty' and method 'onViewClicked'");
    target.mImgEmpty = Utils.castView(view, R.id.img_empty, "field 'mImgEmpty'", ImageView.class);
    viewImgEmpty = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnEdit, "field 'mBtnEdit' and method 'onViewClicked'");
    target.mBtnEdit = Utils.castView(view, R.id.mBtnEdit, "field 'mBtnEdit'", Button.class);
    viewBtnEdit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The remaining views are click-only; a missing id makes findRequiredView fail, and the quoted
    // text names the method in that error.
    view = Utils.findRequiredView(source, R.id.mBtnSearch_rec, "method 'onViewClicked'");
    viewBtnSearchRec = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnQuery_rec, "method 'onViewClicked'");
    viewBtnQueryRec = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnSort, "method 'onViewClicked'");
    viewBtnSort = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnBack_rec, "method 'onViewClicked'");
    viewBtnBackRec = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    RecView target = this.target;
    // A second unbind throws here because target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgEmpty = null;
    target.mBtnEdit = null;

    // Detaching listeners drops the anonymous classes that capture target, so the views no longer
    // reference it.
    viewImgEmpty.setOnClickListener(null);
    viewImgEmpty = null;
    viewBtnEdit.setOnClickListener(null);
    viewBtnEdit = null;
    viewBtnSearchRec.setOnClickListener(null);
    viewBtnSearchRec = null;
    viewBtnQueryRec.setOnClickListener(null);
    viewBtnQueryRec = null;
    viewBtnSort.setOnClickListener(null);
    viewBtnSort = null;
    viewBtnBackRec.setOnClickListener(null);
    viewBtnBackRec = null;
  }
}
