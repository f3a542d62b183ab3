/*
 * Attaches click handling to ItemView's btn_next_time and btn_last_time views, both forwarding to
 * ItemView.onViewClicked, and detaches it again in unbind.
 */
package valneria.viewcontroller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class ItemView_ViewBinding implements Unbinder {
  private ItemView target;

  private View viewBtnNextTime;

  private View viewBtnLastTime;

  /**
   * No fields are bound, so only the two clickable views are kept for unbind.
   */
  public ItemView_ViewBinding(ItemView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_next_time, "method 'onViewClicked'");
    viewBtnNextTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_last_time, "method 'onViewClicked'");
    viewBtnLastTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * A second call throws because target is already null.
   */
  @Override
  public void unbind() {
    if (target == null) {throw new IllegalStateException("Bindings already cleared.");}
    target = null;

    viewBtnNextTime.setOnClickListener(null);
    viewBtnNextTime = null;
    viewBtnLastTime.setOnClickListener(null);
    viewBtnLastTime = null;
  }
}
