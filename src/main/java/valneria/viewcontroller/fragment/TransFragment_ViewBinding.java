/*
 * Connects the 22 view fields of TransFragment to ids in its layout. Clicks from seven of those
 * views, four edit texts and three buttons, all go to the single onViewClicked method, which has
 * to tell them apart by view id. The three CWSpinner fields and the layout containers are bound
 * with no listener. unbind nulls every field, detaches all seven listeners, and can run only once
 * per instance.
 */
package valneria.viewcontroller.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

import valneria.view.CWSpinner;

public class TransFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, and used there to detect a repeated call.
   */
  private TransFragment target;

  /**
   * Each clickable view gets its own field so that unbind can remove exactly the listeners set in
   * the constructor.
   */
  private View moneyView;

  private View moneyFeeView;

  private View dateView;

  private View remarkView;

  private View feeTransView;

  private View saveTransView;

  private View templetView;

  public TransFragment_ViewBinding(final TransFragment target, View source) {
    this.target = target;

    View view;
    target.mTitleMoney = Utils.findRequiredViewAsType(source, R.id.title_money, "field 'mTitleMoney'", TextView.class);
    // The lookup message names both the field and the handler method, so a missing id reports
    // which binding failed.
    view = Utils.findRequiredView(source, R.id.tMoney, "field 'mEdMoney' and method 'onViewClicked'");
    target.mEdMoney = Utils.castView(view, R.id.tMoney, "field 'mEdMoney'", EditText.class);
    moneyView = view;
    // Taps on the money field go to the shared handler; the debouncing listener merges rapid
    // repeated taps into one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleFeemon = Utils.findRequiredViewAsType(source, R.id.title_feemon, "field 'mTitleFeemon'", TextView.class);
    // The fee field follows the same lookup, cast and listener steps as the money field.
    view = Utils.findRequiredView(source, R.id.tMoneyFee, "field 'mEdMoneyFee' and method 'onViewClicked'");
    target.mEdMoneyFee = Utils.castView(view, R.id.tMoneyFee, "field 'mEdMoneyFee'", EditText.class);
    moneyFeeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleDate = Utils.findRequiredViewAsType(source, R.id.title_date, "field 'mTitleDate'", TextView.class);
    // The date field is also a click target, so a tap on it reaches the fragment's handler.
    view = Utils.findRequiredView(source, R.id.tDate, "field 'mEdDate' and method 'onViewClicked'");
    target.mEdDate = Utils.castView(view, R.id.tDate, "field 'mEdDate'", EditText.class);
    dateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleTranSrc = Utils.findRequiredViewAsType(source, R.id.title_tran_src, "field 'mTitleTranSrc'", TextView.class);
    // The spinners are bound by type only. A missing view, or one that is not a CWSpinner, makes
    // the lookup throw, and no click listener is attached.
    target.mSpSrcAcc = Utils.findRequiredViewAsType(source, R.id.tSource, "field 'mSpSrcAcc'", CWSpinner.class);
    target.mTitleTranDest = Utils.findRequiredViewAsType(source, R.id.title_tran_dest, "field 'mTitleTranDest'", TextView.class);
    target.mSpDestAcc = Utils.findRequiredViewAsType(source, R.id.tDest, "field 'mSpDestAcc'", CWSpinner.class);
    target.mTitleItem = Utils.findRequiredViewAsType(source, R.id.title_item, "field 'mTitleItem'", TextView.class);
    target.mSpItem = Utils.findRequiredViewAsType(source, R.id.tItem, "field 'mSpItem'", CWSpinner.class);
    target.mTitleRemark = Utils.findRequiredViewAsType(source, R.id.title_remark, "field 'mTitleRemark'", TextView.class);
    // The remark field is the fourth and last edit text routed to onViewClicked.
    view = Utils.findRequiredView(source, R.id.tRemark, "field 'mEdRemark' and method 'onViewClicked'");
    target.mEdRemark = Utils.castView(view, R.id.tRemark, "field 'mEdRemark'", EditText.class);
    remarkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The header and the containers bound further down are plain layout handles with no listener.
    target.mOutHeader = Utils.findRequiredViewAsType(source, R.id.outHeader, "field 'mOutHeader'", LinearLayout.class);
    // The fee and save buttons send their clicks to the same onViewClicked as the edit texts.
    view = Utils.findRequiredView(source, R.id.btnFee_trans, "field 'mBtnFeeTrans' and method 'onViewClicked'");
    target.mBtnFeeTrans = Utils.castView(view, R.id.btnFee_trans, "field 'mBtnFeeTrans'", Button.class);
    feeTransView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSave_trans, "field 'mBtnSaveTrans' and method 'onViewClicked'");
    target.mBtnSaveTrans = Utils.castView(view, R.id.btnSave_trans, "field 'mBtnSaveTrans'", Button.class);
    saveTransView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBottom = Utils.findRequiredViewAsType(source, R.id.bottom, "field 'mBottom'", RelativeLayout.class);
    target.mBgTransview = Utils.findRequiredViewAsType(source, R.id.bg_transview, "field 'mBgTransview'", RelativeLayout.class);
    target.mScrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'mScrollview'", ScrollView.class);
    // The template button is the seventh and last click target.
    view = Utils.findRequiredView(source, R.id.btn_templet, "field 'mBtnTemplet' and method 'onViewClicked'");
    target.mBtnTemplet = Utils.castView(view, R.id.btn_templet, "field 'mBtnTemplet'", Button.class);
    templetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The last required lookup; if any earlier lookup throws, this constructor stops at that
    // point.
    target.mBottomLine = Utils.findRequiredViewAsType(source, R.id.bottom_line, "field 'mBottomLine'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    TransFragment target = this.target;
    // Fetching and clearing target first means a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every bound field goes back to null, so the fragment holds no views from the old layout.
    target.mTitleMoney = null;
    target.mEdMoney = null;
    target.mTitleFeemon = null;
    target.mEdMoneyFee = null;
    target.mTitleDate = null;
    target.mEdDate = null;
    target.mTitleTranSrc = null;
    target.mSpSrcAcc = null;
    target.mTitleTranDest = null;
    target.mSpDestAcc = null;
    target.mTitleItem = null;
    target.mSpItem = null;
    target.mTitleRemark = null;
    target.mEdRemark = null;
    target.mOutHeader = null;
    target.mBtnFeeTrans = null;
    target.mBtnSaveTrans = null;
    target.mBottom = null;
    target.mBgTransview = null;
    target.mScrollview = null;
    target.mBtnTemplet = null;
    target.mBottomLine = null;

    // Each listener is detached and its view reference dropped, so no click can reach the fragment
    // after unbind.
    moneyView.setOnClickListener(null);
    moneyView = null;
    moneyFeeView.setOnClickListener(null);
    moneyFeeView = null;
    dateView.setOnClickListener(null);
    dateView = null;
    remarkView.setOnClickListener(null);
    remarkView = null;
    feeTransView.setOnClickListener(null);
    feeTransView = null;
    saveTransView.setOnClickListener(null);
    saveTransView = null;
    templetView.setOnClickListener(null);
    templetView = null;
  }
}
