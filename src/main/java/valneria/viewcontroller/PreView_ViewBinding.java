/*
 * Connects a PreView to the views found under a source view, using the ButterKnife binder pattern.
 * The constructor looks up each required view by resource id and assigns ten widget fields on the
 * target. It also attaches debounced click listeners to nine views, all of which call
 * target.onViewClicked, so that method must tell the clicks apart by the view passed in. The
 * clickable views are kept in this object so that unbind can detach their listeners. unbind can
 * run only once; a second call throws.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class PreView_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind treats null as "already cleared".
   */
  private PreView target;

  /**
   * These view fields exist only so that unbind can remove the listeners it attached; the target
   * never sees them.
   */
  private View viewInputBudget;

  private View viewBtnBackPre;

  private View viewBtnEdit;

  private View viewBtnKindPre;

  private View viewBtnSort;

  private View viewBtnItemPre;

  private View viewImgPen;

  private View viewBtnLastTime;

  private View viewBtnNextTime;

  public PreView_ViewBinding(PreView target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails if the id is missing or the view has a different class; the
    // quoted description names the field in that error.
    target.mTotalBudget = Utils.findRequiredViewAsType(source, R.id.total_budget, "field 'mTotalBudget'", TextView.class);
    // input_budget is both a field and a click source, so it is found once and then cast, and the
    // same instance gets the field and the listener.
    view = Utils.findRequiredView(source, R.id.input_budget, "field 'mInputBudget' and method 'onViewClicked'");
    target.mInputBudget = Utils.castView(view, R.id.input_budget, "field 'mInputBudget'", EditText.class);
    viewInputBudget = view;
    // DebouncingOnClickListener drops rapid repeat clicks before forwarding to doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBudgetExpense = Utils.findRequiredViewAsType(source, R.id.budget_expense, "field 'mBudgetExpense'", TextView.class);
    target.mBudgetLast = Utils.findRequiredViewAsType(source, R.id.budget_last, "field 'mBudgetLast'", TextView.class);
    target.mTitleExpense = Utils.findRequiredViewAsType(source, R.id.title_expense, "field 'mTitleExpense'", TextView.class);
    target.mTitleBudget = Utils.findRequiredViewAsType(source, R.id.title_budget, "field 'mTitleBudget'", TextView.class);
    target.mWaveLoadingViewGroup = Utils.findRequiredViewAsType(source, R.id.waveLoadingViewGroup, "field 'mWaveLoadingViewGroup'", LinearLayout.class);
    target.mTitleTotalPreIn = Utils.findRequiredViewAsType(source, R.id.acc_queryTotal, "field 'mTitleTotalPreIn'", TextView.class);
    target.mTitleTotalIn = Utils.findRequiredViewAsType(source, R.id.acc_queryTotal2, "field 'mTitleTotalIn'", TextView.class);
    target.mBudgetGroup = Utils.findRequiredViewAsType(source, R.id.budget_group, "field 'mBudgetGroup'", LinearLayout.class);
    // The buttons from here on are bound only for clicks; the target has no field for them, so
    // their only reference is kept here.
    view = Utils.findRequiredView(source, R.id.mBtnBack_pre, "method 'onViewClicked'");
    viewBtnBackPre = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnEdit, "method 'onViewClicked'");
    viewBtnEdit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnKind_pre, "method 'onViewClicked'");
    viewBtnKindPre = view;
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
    view = Utils.findRequiredView(source, R.id.mBtnItem_pre, "method 'onViewClicked'");
    viewBtnItemPre = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_pen, "method 'onViewClicked'");
    viewImgPen = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_last_time, "method 'onViewClicked'");
    viewBtnLastTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next_time, "method 'onViewClicked'");
    viewBtnNextTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    PreView target = this.target;
    // Guards against a second unbind; the target is cleared before any field, so a repeat call
    // fails at once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the target's fields releases the views it held once binding ends.
    target.mTotalBudget = null;
    target.mInputBudget = null;
    target.mBudgetExpense = null;
    target.mBudgetLast = null;
    target.mTitleExpense = null;
    target.mTitleBudget = null;
    target.mWaveLoadingViewGroup = null;
    target.mTitleTotalPreIn = null;
    target.mTitleTotalIn = null;
    target.mBudgetGroup = null;

    // Removing each listener stops the views from keeping the anonymous classes that capture
    // target.
    viewInputBudget.setOnClickListener(null);
    viewInputBudget = null;
    viewBtnBackPre.setOnClickListener(null);
    viewBtnBackPre = null;
    viewBtnEdit.setOnClickListener(null);
    viewBtnEdit = null;
    viewBtnKindPre.setOnClickListener(null);
    viewBtnKindPre = null;
    viewBtnSort.setOnClickListener(null);
    viewBtnSort = null;
    viewBtnItemPre.setOnClickListener(null);
    viewBtnItemPre = null;
    viewImgPen.setOnClickListener(null);
    viewImgPen = null;
    viewBtnLastTime.setOnClickListener(null);
    viewBtnLastTime = null;
    viewBtnNextTime.setOnClickListener(null);
    viewBtnNextTime = null;
  }
}
