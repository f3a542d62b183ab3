/*
 * Binds MainFragment's controls to the fragment and routes their taps. Five group views are
 * checked as RelativeLayout, stored on the fragment and held in private fields, each with a
 * debounced click to onViewClicked. The four main buttons are held only in private fields, never
 * on the fragment, and get both the debounced click and a long click to onLongItemClick. A badge
 * view is stored on the fragment with no listener. unbind nulls the six fragment fields, removes
 * every listener set here and may run only once.
 */
package valneria.viewcontroller.fragment;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class MainFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null to detect a repeated call.
   */
  private MainFragment target;

  /**
   * Each holder keeps a view that received listeners so unbind can detach them; for the four main
   * buttons these are the only references this binding keeps.
   */
  private View invoiceGroupView;

  private View mobileBarcodeGroupView;

  private View newsGroupView;

  private View settingGroupView;

  private View backupGroupView;

  private View addButtonView;

  private View accountButtonView;

  private View managerButtonView;

  private View reportButtonView;

  public MainFragment_ViewBinding(final MainFragment target, View source) {
    this.target = target;

    View view;
    // A missing id, or a view that is not a RelativeLayout, throws IllegalStateException with this
    // description in its message.
    view = Utils.findRequiredView(source, R.id.mBtnInvoiceGroup, "field 'mMBtnInvoiceGroup' and method 'onViewClicked'");
    target.mMBtnInvoiceGroup = Utils.castView(view, R.id.mBtnInvoiceGroup, "field 'mMBtnInvoiceGroup'", RelativeLayout.class);
    invoiceGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All nine click listeners call onViewClicked, and the passed view is the only argument
        // that tells them apart.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnMobileBarcodeGroup, "field 'mMBtnMobileBarcodeGroup' and method 'onViewClicked'");
    target.mMBtnMobileBarcodeGroup = Utils.castView(view, R.id.mBtnMobileBarcodeGroup, "field 'mMBtnMobileBarcodeGroup'", RelativeLayout.class);
    mobileBarcodeGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnNewsGroup, "field 'mMBtnNewsGroup' and method 'onViewClicked'");
    target.mMBtnNewsGroup = Utils.castView(view, R.id.mBtnNewsGroup, "field 'mMBtnNewsGroup'", RelativeLayout.class);
    newsGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnSettingGroup, "field 'mMBtnSettingGroup' and method 'onViewClicked'");
    target.mMBtnSettingGroup = Utils.castView(view, R.id.mBtnSettingGroup, "field 'mMBtnSettingGroup'", RelativeLayout.class);
    settingGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBtnBackupGroup, "field 'mMBtnBackupGroup' and method 'onViewClicked'");
    target.mMBtnBackupGroup = Utils.castView(view, R.id.mBtnBackupGroup, "field 'mMBtnBackupGroup'", RelativeLayout.class);
    backupGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The badge view stays a plain View because no cast is requested, and it gets no listener, so
    // unbind only nulls it.
    target.mBadgeToolView = Utils.findRequiredView(source, R.id.badge_tool_view, "field 'mBadgeToolView'");
    // The main buttons are not assigned to fragment fields; the fragment sees them only as the
    // view passed to its handlers.
    view = Utils.findRequiredView(source, R.id.mainBtnAdd, "method 'onViewClicked' and method 'onLongItemClick'");
    addButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Long clicks skip debouncing and return onLongItemClick's result; true marks the press as
    // consumed, so no click is delivered after it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongItemClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mainBtnAccount, "method 'onViewClicked' and method 'onLongItemClick'");
    accountButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongItemClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mainBtnManager, "method 'onViewClicked' and method 'onLongItemClick'");
    managerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongItemClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mainBtnReport, "method 'onViewClicked' and method 'onLongItemClick'");
    reportButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongItemClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy lets the fragment fields be nulled after this.target has been cleared.
    MainFragment target = this.target;
    // Throws on a second call, since the first call already cleared this.target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the six fields the constructor set on the fragment are nulled; the main buttons were
    // never stored there.
    target.mMBtnInvoiceGroup = null;
    target.mMBtnMobileBarcodeGroup = null;
    target.mMBtnNewsGroup = null;
    target.mMBtnSettingGroup = null;
    target.mMBtnBackupGroup = null;
    target.mBadgeToolView = null;

    // The group views carry only a click listener, while the main buttons below also have the
    // long-click listener set on them cleared.
    invoiceGroupView.setOnClickListener(null);
    invoiceGroupView = null;
    mobileBarcodeGroupView.setOnClickListener(null);
    mobileBarcodeGroupView = null;
    newsGroupView.setOnClickListener(null);
    newsGroupView = null;
    settingGroupView.setOnClickListener(null);
    settingGroupView = null;
    backupGroupView.setOnClickListener(null);
    backupGroupView = null;
    addButtonView.setOnClickListener(null);
    addButtonView.setOnLongClickListener(null);
    addButtonView = null;
    accountButtonView.setOnClickListener(null);
    accountButtonView.setOnLongClickListener(null);
    accountButtonView = null;
    managerButtonView.setOnClickListener(null);
    managerButtonView.setOnLongClickListener(null);
    managerButtonView = null;
    reportButtonView.setOnClickListener(null);
    reportButtonView.setOnLongClickListener(null);
    reportButtonView = null;
  }
}
