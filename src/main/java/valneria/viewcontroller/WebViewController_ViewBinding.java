/*
 * Connects the activity's annotated view fields and its click handler to the inflated layout, and
 * undoes that connection on unbind. The constructor looks up each required view by id, casts it to
 * the field's type, and gives both buttons a debouncing listener that calls onViewClicked. The two
 * button views are kept here so that unbind can detach their listeners after the activity's fields
 * have been cleared.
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

public class WebViewController_ViewBinding implements Unbinder {
	/**
	 * Nulled by unbind, which is how a second unbind call is detected.
	 */
	private WebViewController target;

	private View btnBackView;

	private View btnRefreshView;

	public WebViewController_ViewBinding(final WebViewController target, View source) {
		this.target = target;

		View view;
		// The required-view lookups fail with an error naming the field when the layout lacks that
		// id, so the layout must contain every bound view.
		target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
		view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
		target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", Button.class);
		btnBackView = view;
		// The debouncing listener ignores clicks that come too close together, so rapid taps on
		// back or refresh reach onViewClicked only once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onViewClicked(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_refresh, "field 'mBtnRefresh' and method 'onViewClicked'");
		target.mBtnRefresh = Utils.castView(view, R.id.btn_refresh, "field 'mBtnRefresh'", Button.class);
		btnRefreshView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onViewClicked(clicked);
			}
		});
		target.mHeader = Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeader'", RelativeLayout.class);
		target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
		target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", LinearLayout.class);
	}

	@Override
	public void unbind() {
		WebViewController target = this.target;
		// unbind may run only once; a second call throws rather than silently doing nothing.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		this.target = null;

		target.mTitle = null;
		target.mBtnBack = null;
		target.mBtnRefresh = null;
		target.mHeader = null;
		target.mWebView = null;
		target.mRoot = null;

		// Listeners are removed from the saved button views, because the activity's button fields
		// have already been set to null above.
		btnBackView.setOnClickListener(null);
		btnBackView = null;
		btnRefreshView.setOnClickListener(null);
		btnRefreshView = null;
	}
}
