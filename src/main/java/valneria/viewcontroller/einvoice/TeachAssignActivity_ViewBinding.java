/*
 * Connects TeachAssignActivity's two message views to its fields and routes the back button to
 * onViewClicked. unbind releases them.
 */
package valneria.viewcontroller.einvoice;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class TeachAssignActivity_ViewBinding implements Unbinder {
  private TeachAssignActivity target;

  private View viewBtnBack;

  public TeachAssignActivity_ViewBinding(final TeachAssignActivity target, View source) {
    this.target = target;

    View view;
    target.mTextMessage1 = Utils.findRequiredViewAsType(source, R.id.text_message1, "field 'mTextMessage1'", TextView.class);
    target.mTextMessage2 = Utils.findRequiredViewAsType(source, R.id.text_message2, "field 'mTextMessage2'", TextView.class);
    // The back button has no field in the activity. It is kept only in viewBtnBack so unbind can
    // remove its listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onViewClicked'");
    viewBtnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v) {
        // The activity's handler takes no arguments, so the clicked view is not passed on.
        target.onViewClicked();
      }
    });
  }

  /**
   * A second call throws because the target has already been cleared. It nulls both message fields
   * and detaches the back listener.
   */
  @Override
  public void unbind() {
    TeachAssignActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextMessage1 = null;
    target.mTextMessage2 = null;

    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
  }
}
