/*
 * Connects the views of ExpenseManagerController's layout to its fields and click handler;
 * ButterKnife.bind(this) in the controller's onCreate pairs the controller with this binder by
 * class name. The constructor looks up each required view, casts the typed ones into the
 * controller's fields and wires five clickable views to onViewClicked. It keeps references to the
 * clickable views so unbind can detach their listeners and clear every field it set.
 */
package valneria.viewcontroller;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;
import com.lib.valneria.R;

import valneria.view.CWCalcuaotrView;

public class ExpenseManagerController_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run; a second unbind call throws.
   */
  private ExpenseManagerController target;

  private View viewBtnCancel;

  private View viewQrcodeScan;

  private View viewBtnCloseCalc;

  private View viewBtnCloseCalcGroup;

  private View viewBtnDelete;

  /**
   * Each description string names the field or method that needs the view and is used in the error
   * raised when the id is missing from source. Views wired for clicks are fetched untyped first,
   * so the same View can be both cast into a field and given a listener.
   */
  public ExpenseManagerController_ViewBinding(ExpenseManagerController target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'mBtnCancel' and method 'onViewClicked'");
    target.mBtnCancel = Utils.castView(view, R.id.btnCancel, "field 'mBtnCancel'", Button.class);
    viewBtnCancel = view;
    // Clicks pass through DebouncingOnClickListener, whose doClick forwards the clicked view, so
    // onViewClicked can switch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBarTitle = Utils.findRequiredViewAsType(source, R.id.bar_title, "field 'mBarTitle'", TextView.class);
    target.mListHeader = Utils.findRequiredViewAsType(source, R.id.listHeader, "field 'mListHeader'", RelativeLayout.class);
    target.mViewPagers = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPagers'", ViewPager.class);
    target.mBgMain = Utils.findRequiredViewAsType(source, R.id.body, "field 'mBgMain'", RelativeLayout.class);
    target.mCalculatorView = Utils.findRequiredViewAsType(source, R.id.calculator_view, "field 'mCalculatorView'", CWCalcuaotrView.class);
    target.mBottomTool = Utils.findRequiredViewAsType(source, R.id.bottom_tool, "field 'mBottomTool'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.qrcode_scan, "field 'mQrcodeScan' and method 'onViewClicked'");
    target.mQrcodeScan = Utils.castView(view, R.id.qrcode_scan, "field 'mQrcodeScan'", RelativeLayout.class);
    viewQrcodeScan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTabstrip = Utils.findRequiredViewAsType(source, R.id.tabstrip, "field 'mTabstrip'", PagerSlidingTabStrip.class);
    view = Utils.findRequiredView(source, R.id.btn_close_calc, "field 'mBtnCloseCalc' and method 'onViewClicked'");
    target.mBtnCloseCalc = Utils.castView(view, R.id.btn_close_calc, "field 'mBtnCloseCalc'", Button.class);
    viewBtnCloseCalc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // btn_close_calc_group and btn_delete have no field in the controller, so only a click
    // listener is attached to each.
    view = Utils.findRequiredView(source, R.id.btn_close_calc_group, "method 'onViewClicked'");
    viewBtnCloseCalcGroup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete, "method 'onViewClicked'");
    viewBtnDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * Clears target first, then every bound field, then the listeners, so the controller no longer
   * holds these views after unbinding.
   */
  @Override
  public void unbind() {
    ExpenseManagerController target = this.target;
    if (target == null) {throw new IllegalStateException("Bindings already cleared.");}
    this.target = null;

    target.mBtnCancel = null;
    target.mBarTitle = null;
    target.mListHeader = null;
    target.mViewPagers = null;
    target.mBgMain = null;
    target.mCalculatorView = null;
    target.mBottomTool = null;
    target.mQrcodeScan = null;
    target.mTabstrip = null;
    target.mBtnCloseCalc = null;

    viewBtnCancel.setOnClickListener(null);
    viewBtnCancel = null;
    viewQrcodeScan.setOnClickListener(null);
    viewQrcodeScan = null;
    viewBtnCloseCalc.setOnClickListener(null);
    viewBtnCloseCalc = null;
    viewBtnCloseCalcGroup.setOnClickListener(null);
    viewBtnCloseCalcGroup = null;
    viewBtnDelete.setOnClickListener(null);
    viewBtnDelete = null;
  }
}
