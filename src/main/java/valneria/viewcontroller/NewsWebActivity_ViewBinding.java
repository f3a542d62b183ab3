/*
 * Connects NewsWebActivity's fields to views in the source hierarchy and forwards clicks on its
 * back and refresh buttons to onViewClicked. The button views are kept here so unbind can detach
 * their listeners. unbind clears every bound field and may run only once.
 */
package valneria.viewcontroller;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class NewsWebActivity_ViewBinding implements Unbinder {
  private NewsWebActivity target;

  private View btnBackView;

  private View btnRefreshView;

  public NewsWebActivity_ViewBinding(final NewsWebActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw with the quoted field description when the id is missing or the view
    // has the wrong type.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field \'mTitle\'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "field \'mBtnBack\' and method \'onViewClicked\'");
    target.mBtnBack = Utils.castView(view, R.id.btn_back, "field \'mBtnBack\'", Button.class);
    // Kept only so unbind can remove the click listener from this exact view.
    btnBackView = view;
    // The debouncing listener drops rapid repeat taps before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_refresh, "field \'mBtnRefresh\' and method \'onViewClicked\'");
    target.mBtnRefresh = Utils.castView(view, R.id.btn_refresh, "field \'mBtnRefresh\'", Button.class);
    btnRefreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeader'", RelativeLayout.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    NewsWebActivity target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mBtnBack = null;
    target.mBtnRefresh = null;
    target.mHeader = null;
    target.mWebView = null;
    target.mRoot = null;

    btnBackView.setOnClickListener(null);
    btnBackView = null;
    btnRefreshView.setOnClickListener(null);
    btnRefreshView = null;
  }
}
