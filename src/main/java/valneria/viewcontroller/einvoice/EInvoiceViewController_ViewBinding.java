/*
 * Connects EInvoiceViewController's layout views to its fields and routes five clickable views to
 * the shared onViewClicked. unbind releases all of them.
 */
package valneria.viewcontroller.einvoice;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class EInvoiceViewController_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. Null afterwards, which is how a second unbind is
   * detected.
   */
  private EInvoiceViewController target;

  /**
   * These five fields hold the views that got click listeners, so unbind can detach the listeners
   * after the activity's fields have been cleared.
   */
  private View viewBtnBack;

  private View viewBtnFaq;

  private View viewBtnBinder;

  private View viewBtnReg;

  private View viewGroupTop;

  /**
   * Each lookup throws with its description if the id is missing, so a layout that lacks any of
   * these views fails here.
   */
  public EInvoiceViewController_ViewBinding(final EInvoiceViewController target, View source) {
    this.target = target;

    View view;
    // Views that are only displayed or themed are looked up and cast in one step and get no
    // listener.
    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    // A view that is both a field and clickable is looked up once. The same instance is stored in
    // the field, kept for unbind, and given the listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", Button.class);
    viewBtnBack = view;
    // DebouncingOnClickListener filters rapid repeat clicks. The view is passed on so
    // onViewClicked can switch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_faq, "field 'mBtnFaq' and method 'onViewClicked'");
    target.mBtnFaq = Utils.castView(view, R.id.btn_faq, "field 'mBtnFaq'", Button.class);
    viewBtnFaq = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v) {
        target.onViewClicked(v);
      }
    });
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeader'", RelativeLayout.class);
    target.mIconFinger = Utils.findRequiredViewAsType(source, R.id.icon_finger, "field 'mIconFinger'", ImageView.class);
    target.mTextFaqTitle = Utils.findRequiredViewAsType(source, R.id.text_faq_title, "field 'mTextFaqTitle'", TextView.class);
    target.mTextTitle1 = Utils.findRequiredViewAsType(source, R.id.text_title1, "field 'mTextTitle1'", TextView.class);
    target.mTextTitle2 = Utils.findRequiredViewAsType(source, R.id.text_title2, "field 'mTextTitle2'", TextView.class);
    target.mTextBarcode = Utils.findRequiredViewAsType(source, R.id.text_barcode, "field 'mTextBarcode'", TextView.class);
    target.mEditBarcode = Utils.findRequiredViewAsType(source, R.id.edit_barcode, "field 'mEditBarcode'", EditText.class);
    target.mTextVerify = Utils.findRequiredViewAsType(source, R.id.text_verify, "field 'mTextVerify'", TextView.class);
    target.mEditVerify = Utils.findRequiredViewAsType(source, R.id.edit_verify, "field 'mEditVerify'", EditText.class);
    // The bind button's clicks reach onViewClicked, which starts verification through
    // submitBinding.
    view = Utils.findRequiredView(source, R.id.btn_binder, "field 'mBtnBinder' and method 'onViewClicked'");
    target.mBtnBinder = Utils.castView(view, R.id.btn_binder, "field 'mBtnBinder'", Button.class);
    viewBtnBinder = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v) {
        target.onViewClicked(v);
      }
    });
    // The register button shares its branch in onViewClicked with group_top.
    view = Utils.findRequiredView(source, R.id.btn_reg, "field 'mBtnReg' and method 'onViewClicked'");
    target.mBtnReg = Utils.castView(view, R.id.btn_reg, "field 'mBtnReg'", Button.class);
    viewBtnReg = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v) {
        target.onViewClicked(v);
      }
    });
    // The container and root are bound here but are not used by the activity shown.
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", LinearLayout.class);
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", LinearLayout.class);
    // The top group has no field in the activity. It is looked up only to attach the listener, so
    // it is kept only in viewGroupTop.
    view = Utils.findRequiredView(source, R.id.group_top, "method 'onViewClicked'");
    viewGroupTop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * The target is cleared first, so any later call throws IllegalStateException and the clean-up
   * runs once.
   */
  @Override
  public void unbind() {
    EInvoiceViewController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextTitle = null;
    target.mBtnBack = null;
    target.mBtnFaq = null;
    target.mHeader = null;
    target.mIconFinger = null;
    target.mTextFaqTitle = null;
    target.mTextTitle1 = null;
    target.mTextTitle2 = null;
    target.mTextBarcode = null;
    target.mEditBarcode = null;
    target.mTextVerify = null;
    target.mEditVerify = null;
    target.mBtnBinder = null;
    target.mBtnReg = null;
    target.mContainer = null;
    target.mRoot = null;

    // Removing the listeners drops the references to the activity that the anonymous listeners
    // captured.
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewBtnFaq.setOnClickListener(null);
    viewBtnFaq = null;
    viewBtnBinder.setOnClickListener(null);
    viewBtnBinder = null;
    viewBtnReg.setOnClickListener(null);
    viewBtnReg = null;
    viewGroupTop.setOnClickListener(null);
    viewGroupTop = null;
  }
}
