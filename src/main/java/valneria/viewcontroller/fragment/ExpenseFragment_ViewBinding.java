/*
 * Binds the expense form's widgets in a layout to fields of an ExpenseFragment and routes their
 * taps to it. The constructor looks up each view by id, checks it against the declared widget
 * class and assigns it to the fragment. Twelve of these views also get a debounced click listener
 * that calls onViewClicked with the tapped view, and the photo view also gets a long-click
 * listener. Views carrying listeners are kept in private fields so unbind can detach them. unbind
 * may run only once: it nulls every fragment field assigned here, clears those listeners and drops
 * the held views.
 */
package valneria.viewcontroller.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

import valneria.view.CWSpinner;

public class ExpenseFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null here marks that unbinding has already
   * happened.
   */
  private ExpenseFragment target;

  /**
   * Each private View field holds one view that received a listener, kept only so unbind can
   * remove it; views bound to the fragment without a listener have no field here. A new clickable
   * view needs a field here and a matching clear in unbind.
   */
  private View photoView;

  private View moneyView;

  private View dateView;

  private View invoiceView;

  private View remarkView;

  private View voiceButtonView;

  private View locationButtonView;

  private View saveNewButtonView;

  private View saveButtonView;

  private View invoiceButtonView;

  private View endDateView;

  private View qrCodeScanButtonView;

  /**
   * Every lookup uses the required variants, so a missing id or a view of the wrong class throws
   * IllegalStateException whose message includes the quoted description. Bindings assigned before
   * the failing one stay on the fragment. The listeners call the final target parameter, not the
   * field, so they would still reach the fragment after unbind nulls this.target; that is why
   * unbind also detaches them.
   */
  public ExpenseFragment_ViewBinding(final ExpenseFragment target, View source) {
    this.target = target;

    View view;
    // This one view serves as the fragment's image field, a click target and a long-click target,
    // and the description names all three uses for the error message.
    view = Utils.findRequiredView(source, R.id.iPhoto, "field 'mImgPhoto', method 'onViewClicked', and method 'showPhotoDetailMenu'");
    target.mImgPhoto = Utils.castView(view, R.id.iPhoto, "field 'mImgPhoto'", ImageView.class);
    photoView = view;
    // The debouncing listener drops clicks that arrive before it re-enables itself on the main
    // thread, so a quick double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every click listener in this binding calls the same onViewClicked, and the passed view
        // is the only argument that tells the sources apart.
        target.onViewClicked(v);
      }
    });
    // The long-click listener is not debounced. It returns showPhotoDetailMenu's result, and a
    // true result tells Android the press was consumed, so no click follows it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.showPhotoDetailMenu();
      }
    });
    // Titles, spinners and layout groups are bound as fields only, with no listener, so unbind
    // only nulls them.
    target.mTextPhoto = Utils.findRequiredViewAsType(source, R.id.iPhotoTitle, "field 'mTextPhoto'", TextView.class);
    // Money, date, invoice, remark and end date are EditText fields that are also click targets,
    // each routed to onViewClicked.
    view = Utils.findRequiredView(source, R.id.iMoney, "field 'mEdMoney' and method 'onViewClicked'");
    target.mEdMoney = Utils.castView(view, R.id.iMoney, "field 'mEdMoney'", EditText.class);
    moneyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iDate, "field 'mEdDate' and method 'onViewClicked'");
    target.mEdDate = Utils.castView(view, R.id.iDate, "field 'mEdDate'", EditText.class);
    dateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleKind = Utils.findRequiredViewAsType(source, R.id.title_kind, "field 'mTitleKind'", TextView.class);
    // Spinners are checked against CWSpinner, so a layout that uses another class for these ids
    // fails at bind time, not at first use.
    target.mSpKind = Utils.findRequiredViewAsType(source, R.id.iKind, "field 'mSpKind'", CWSpinner.class);
    target.mTitleKinds = Utils.findRequiredViewAsType(source, R.id.title_skind, "field 'mTitleKinds'", TextView.class);
    target.mSpKinds = Utils.findRequiredViewAsType(source, R.id.iKind_small, "field 'mSpKinds'", CWSpinner.class);
    target.mTitleAccount = Utils.findRequiredViewAsType(source, R.id.title_account, "field 'mTitleAccount'", TextView.class);
    target.mSpAcc = Utils.findRequiredViewAsType(source, R.id.iAccount, "field 'mSpAcc'", CWSpinner.class);
    target.mTitleItem = Utils.findRequiredViewAsType(source, R.id.title_item, "field 'mTitleItem'", TextView.class);
    target.mSpItem = Utils.findRequiredViewAsType(source, R.id.iItem, "field 'mSpItem'", CWSpinner.class);
    target.mTitleInvoice = Utils.findRequiredViewAsType(source, R.id.title_invoice, "field 'mTitleInvoice'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iInvoice, "field 'mEdInvoice' and method 'onViewClicked'");
    target.mEdInvoice = Utils.castView(view, R.id.iInvoice, "field 'mEdInvoice'", EditText.class);
    invoiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleRemark = Utils.findRequiredViewAsType(source, R.id.title_remark, "field 'mTitleRemark'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iRemark, "field 'mEdRemark' and method 'onViewClicked'");
    target.mEdRemark = Utils.castView(view, R.id.iRemark, "field 'mEdRemark'", EditText.class);
    remarkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleVoice = Utils.findRequiredViewAsType(source, R.id.title_voice, "field 'mTitleVoice'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnVoice, "field 'mBtnVoice' and method 'onViewClicked'");
    target.mBtnVoice = Utils.castView(view, R.id.btnVoice, "field 'mBtnVoice'", ImageView.class);
    voiceButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The location text field gets no listener; only btnLocation, bound just below, is clickable.
    target.mEditLocation = Utils.findRequiredViewAsType(source, R.id.iLocation, "field 'mEditLocation'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnLocation, "field 'mBtnLocation' and method 'onViewClicked'");
    target.mBtnLocation = Utils.castView(view, R.id.btnLocation, "field 'mBtnLocation'", ImageView.class);
    locationButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mOutHeader = Utils.findRequiredViewAsType(source, R.id.outHeader, "field 'mOutHeader'", LinearLayout.class);
    target.mScrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'mScrollview'", ScrollView.class);
    view = Utils.findRequiredView(source, R.id.btnSaveNew_in, "field 'mBtnSaveNew' and method 'onViewClicked'");
    target.mBtnSaveNew = Utils.castView(view, R.id.btnSaveNew_in, "field 'mBtnSaveNew'", Button.class);
    saveNewButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSave_in, "field 'mBtnSave' and method 'onViewClicked'");
    target.mBtnSave = Utils.castView(view, R.id.btnSave_in, "field 'mBtnSave'", Button.class);
    saveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBottomLine = Utils.findRequiredViewAsType(source, R.id.bottom_line, "field 'mBottomLine'", LinearLayout.class);
    target.mBottom = Utils.findRequiredViewAsType(source, R.id.bottom, "field 'mBottom'", RelativeLayout.class);
    // mBg is looked up under bg_inview. In several bindings the field name and the id differ, and
    // the id alone decides which view is found.
    target.mBg = Utils.findRequiredViewAsType(source, R.id.bg_inview, "field 'mBg'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btnInvoice, "field 'mBtnInvoice' and method 'onViewClicked'");
    target.mBtnInvoice = Utils.castView(view, R.id.btnInvoice, "field 'mBtnInvoice'", Button.class);
    invoiceButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mPhotoGroup = Utils.findRequiredViewAsType(source, R.id.photoGroup, "field 'mPhotoGroup'", RelativeLayout.class);
    target.mTitleMoney = Utils.findRequiredViewAsType(source, R.id.title_money, "field 'mTitleMoney'", TextView.class);
    target.mTitleStartDate = Utils.findRequiredViewAsType(source, R.id.title_sdate, "field 'mTitleStartDate'", TextView.class);
    target.mTopTitleGroup = Utils.findRequiredViewAsType(source, R.id.topTitleGroup, "field 'mTopTitleGroup'", LinearLayout.class);
    target.mTitleEdate = Utils.findRequiredViewAsType(source, R.id.title_edate, "field 'mTitleEdate'", TextView.class);
    // The end date is clickable like the start date, while its group and the frequency widgets
    // below are bound without listeners.
    view = Utils.findRequiredView(source, R.id.iEndDate, "field 'mEdEndDate' and method 'onViewClicked'");
    target.mEdEndDate = Utils.castView(view, R.id.iEndDate, "field 'mEdEndDate'", EditText.class);
    endDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mEndDateGroup = Utils.findRequiredViewAsType(source, R.id.edateGroup, "field 'mEndDateGroup'", LinearLayout.class);
    target.mTitleFreq = Utils.findRequiredViewAsType(source, R.id.title_freq, "field 'mTitleFreq'", TextView.class);
    target.mSpFrequency = Utils.findRequiredViewAsType(source, R.id.iFrequency, "field 'mSpFrequency'", CWSpinner.class);
    target.mFreqGroup = Utils.findRequiredViewAsType(source, R.id.freqGroup, "field 'mFreqGroup'", LinearLayout.class);
    target.mInvoiceGroup = Utils.findRequiredViewAsType(source, R.id.invoiceGroup, "field 'mInvoiceGroup'", LinearLayout.class);
    target.mTitleLocation = Utils.findRequiredViewAsType(source, R.id.title_location, "field 'mTitleLocation'", TextView.class);
    target.mLocationGroup = Utils.findRequiredViewAsType(source, R.id.locationGroup, "field 'mLocationGroup'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnQRCodeScan, "field 'mBtnQRCodeScan' and method 'onViewClicked'");
    target.mBtnQRCodeScan = Utils.castView(view, R.id.btnQRCodeScan, "field 'mBtnQRCodeScan'", ImageView.class);
    qrCodeScanButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mStoreGroup = Utils.findRequiredViewAsType(source, R.id.storeGroup, "field 'mStoreGroup'", LinearLayout.class);
    target.mSpStore = Utils.findRequiredViewAsType(source, R.id.iStore, "field 'mSpStore'", CWSpinner.class);
    target.mPayGroup = Utils.findRequiredViewAsType(source, R.id.payGroup, "field 'mPayGroup'", LinearLayout.class);
    target.mSpPay = Utils.findRequiredViewAsType(source, R.id.iPay, "field 'mSpPay'", CWSpinner.class);
  }

  @Override
  public void unbind() {
    // Copies the field to a local first, so the fragment's fields can still be nulled after
    // this.target is cleared.
    ExpenseFragment target = this.target;
    // Any call after the first throws because this.target is already null, so callers must unbind
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every fragment field the constructor assigned is nulled here, in the same order, so the
    // fragment keeps no reference to the old view tree; a binding added to the constructor needs a
    // line here too.
    target.mImgPhoto = null;
    target.mTextPhoto = null;
    target.mEdMoney = null;
    target.mEdDate = null;
    target.mTitleKind = null;
    target.mSpKind = null;
    target.mTitleKinds = null;
    target.mSpKinds = null;
    target.mTitleAccount = null;
    target.mSpAcc = null;
    target.mTitleItem = null;
    target.mSpItem = null;
    target.mTitleInvoice = null;
    target.mEdInvoice = null;
    target.mTitleRemark = null;
    target.mEdRemark = null;
    target.mTitleVoice = null;
    target.mBtnVoice = null;
    target.mEditLocation = null;
    target.mBtnLocation = null;
    target.mOutHeader = null;
    target.mScrollview = null;
    target.mBtnSaveNew = null;
    target.mBtnSave = null;
    target.mBottomLine = null;
    target.mBottom = null;
    target.mBg = null;
    target.mBtnInvoice = null;
    target.mPhotoGroup = null;
    target.mTitleMoney = null;
    target.mTitleStartDate = null;
    target.mTopTitleGroup = null;
    target.mTitleEdate = null;
    target.mEdEndDate = null;
    target.mEndDateGroup = null;
    target.mTitleFreq = null;
    target.mSpFrequency = null;
    target.mFreqGroup = null;
    target.mInvoiceGroup = null;
    target.mTitleLocation = null;
    target.mLocationGroup = null;
    target.mBtnQRCodeScan = null;
    target.mStoreGroup = null;
    target.mSpStore = null;
    target.mPayGroup = null;
    target.mSpPay = null;

    // The photo view is the only one here with two listeners, so both the click and the long-click
    // listener are cleared before the reference is dropped.
    photoView.setOnClickListener(null);
    photoView.setOnLongClickListener(null);
    photoView = null;
    // Each listener is cleared before its holder is nulled, which removes the view's path back to
    // the fragment through that listener.
    moneyView.setOnClickListener(null);
    moneyView = null;
    dateView.setOnClickListener(null);
    dateView = null;
    invoiceView.setOnClickListener(null);
    invoiceView = null;
    remarkView.setOnClickListener(null);
    remarkView = null;
    voiceButtonView.setOnClickListener(null);
    voiceButtonView = null;
    locationButtonView.setOnClickListener(null);
    locationButtonView = null;
    saveNewButtonView.setOnClickListener(null);
    saveNewButtonView = null;
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    invoiceButtonView.setOnClickListener(null);
    invoiceButtonView = null;
    endDateView.setOnClickListener(null);
    endDateView = null;
    qrCodeScanButtonView.setOnClickListener(null);
    qrCodeScanButtonView = null;
  }
}
