/*
 * Connects EInvoiceRegViewController's layout views to its fields and routes its back and refresh
 * clicks to onViewClicked. unbind reverses this.
 */
package valneria.viewcontroller.einvoice;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class EInvoiceRegViewController_ViewBinding implements Unbinder {
  private EInvoiceRegViewController target;

  private View viewBtnBack;

  private View viewBtnRefresh;

  public EInvoiceRegViewController_ViewBinding(final EInvoiceRegViewController target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the given description if the layout lacks the id, so a missing
    // view fails at bind time and not later.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", Button.class);
    viewBtnBack = view;
    // DebouncingOnClickListener filters rapid repeat clicks before onViewClicked sees them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v) {
        target.onViewClicked(v);
      }
    });
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeader'", RelativeLayout.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.btn_refresh, "field 'mBtnRefresh' and method 'onViewClicked'");
    target.mBtnRefresh = Utils.castView(view, R.id.btn_refresh, "field 'mBtnRefresh'", Button.class);
    viewBtnRefresh = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * Can run only once. A second call throws because the target has already been cleared. It nulls
   * the activity's fields and removes both listeners, so the views no longer hold the activity.
   */
  @Override
  public void unbind() {
    EInvoiceRegViewController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnBack = null;
    target.mHeader = null;
    target.mWebView = null;
    target.mBtnRefresh = null;

    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewBtnRefresh.setOnClickListener(null);
    viewBtnRefresh = null;
  }
}
