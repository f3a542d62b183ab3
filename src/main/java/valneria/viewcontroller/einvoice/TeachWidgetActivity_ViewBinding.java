/*
 * Wires the back button (btn_back) in a TeachWidgetActivity layout to the activity's onViewClicked
 * through a debounced click listener; unbind later detaches that listener and drops both
 * references.
 */
package valneria.viewcontroller.einvoice;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class TeachWidgetActivity_ViewBinding implements Unbinder {
  private TeachWidgetActivity target;

  private View backButtonView;

  public TeachWidgetActivity_ViewBinding(final TeachWidgetActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onViewClicked'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Only one unbind is allowed: a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
