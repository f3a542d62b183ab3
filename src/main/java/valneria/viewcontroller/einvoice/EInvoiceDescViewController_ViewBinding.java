/*
 * Connects the views in EInvoiceDescViewController's layout to its fields, wires its buttons to
 * onViewClicked, and undoes all of this in unbind. The constructor looks up each id in source and
 * assigns the typed view to the matching target field. For the five buttons it also keeps the
 * view, so unbind can remove that view's listener later. unbind may run only once; a second call
 * throws.
 */
package valneria.viewcontroller.einvoice;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class EInvoiceDescViewController_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already released.
   */
  private EInvoiceDescViewController target;

  /**
   * These button views are kept apart from target's fields because unbind sets those fields to
   * null before it removes the listeners.
   */
  private View backClickListenerView;
  private View index1View;
  private View index2View;
  private View index3View;
  private View index4View;

  /**
   * Each lookup uses Butter Knife's required-view helpers, which fail with the given field
   * description when the id is missing or the view has the wrong class.
   */
  public EInvoiceDescViewController_ViewBinding(final EInvoiceDescViewController target, View source) {
    this.target = target;

    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    View view;
    // The description names both the field and the click method because this one view serves both
    // bindings.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", Button.class);
    backClickListenerView = view;
    // Butter Knife's debouncing listener ignores clicks that arrive before its re-enable step has
    // run on the main thread, so a very fast double tap calls onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeader'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_index1, "field 'mBtnIndex1' and method 'onViewClicked'");
    target.mBtnIndex1 = Utils.castView(view, R.id.btn_index1, "field 'mBtnIndex1'", Button.class);
    index1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_index2, "field 'mBtnIndex2' and method 'onViewClicked'");
    target.mBtnIndex2 = Utils.castView(view, R.id.btn_index2, "field 'mBtnIndex2'", Button.class);
    index2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_index3, "field 'mBtnIndex3' and method 'onViewClicked'");
    target.mBtnIndex3 = Utils.castView(view, R.id.btn_index3, "field 'mBtnIndex3'", Button.class);
    index3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_index4, "field 'mBtnIndex4' and method 'onViewClicked'");
    target.mBtnIndex4 = Utils.castView(view, R.id.btn_index4, "field 'mBtnIndex4'", Button.class);
    index4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    // Section containers and text views that have no click handling need only the typed lookup.
    target.mGroup1 = Utils.findRequiredViewAsType(source, R.id.group1, "field 'mGroup1'", LinearLayout.class);
    target.mGroup2 = Utils.findRequiredViewAsType(source, R.id.group2, "field 'mGroup2'", LinearLayout.class);
    target.mGroup3 = Utils.findRequiredViewAsType(source, R.id.group3, "field 'mGroup3'", LinearLayout.class);
    target.mTextQa = Utils.findRequiredViewAsType(source, R.id.text_qa, "field 'mTextQa'", TextView.class);
    target.mGroup4 = Utils.findRequiredViewAsType(source, R.id.group4, "field 'mGroup4'", LinearLayout.class);
    target.mGroup5 = Utils.findRequiredViewAsType(source, R.id.group5, "field 'mGroup5'", LinearLayout.class);
    target.mGroup6 = Utils.findRequiredViewAsType(source, R.id.group6, "field 'mGroup6'", LinearLayout.class);
    target.mGroup7 = Utils.findRequiredViewAsType(source, R.id.group7, "field 'mGroup7'", LinearLayout.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", LinearLayout.class);
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", LinearLayout.class);
    target.mScrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'mScrollview'", ScrollView.class);
    target.mGroupQA = Utils.findRequiredViewAsType(source, R.id.groupQA, "field 'mGroupQA'", LinearLayout.class);
    target.mTextQA1 = Utils.findRequiredViewAsType(source, R.id.text_qa1, "field 'mTextQA1'", TextView.class);
    target.mTextPay1 = Utils.findRequiredViewAsType(source, R.id.text_pay, "field 'mTextPay1'", TextView.class);
  }

  @Override
  public void unbind() {
    EInvoiceDescViewController target = this.target;
    // Guards against a second unbind, by which point target has already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting the fields to null drops the activity's references to its view tree.
    target.mTextTitle = null;
    target.mBtnBack = null;
    target.mHeader = null;
    target.mBtnIndex1 = null;
    target.mBtnIndex2 = null;
    target.mBtnIndex3 = null;
    target.mBtnIndex4 = null;
    target.mGroup1 = null;
    target.mGroup2 = null;
    target.mGroup3 = null;
    target.mTextQa = null;
    target.mGroup4 = null;
    target.mGroup5 = null;
    target.mGroup6 = null;
    target.mGroup7 = null;
    target.mContainer = null;
    target.mRoot = null;
    target.mScrollview = null;
    target.mGroupQA = null;
    target.mTextQA1 = null;
    target.mTextPay1 = null;

    // Removes the listener from each kept button so none of them still reaches target through its
    // anonymous click class.
    backClickListenerView.setOnClickListener(null);
    backClickListenerView = null;
    index1View.setOnClickListener(null);
    index1View = null;
    index2View.setOnClickListener(null);
    index2View = null;
    index3View.setOnClickListener(null);
    index3View = null;
    index4View.setOnClickListener(null);
    index4View = null;
  }
}
