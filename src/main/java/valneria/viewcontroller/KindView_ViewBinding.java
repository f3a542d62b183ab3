/*
 * Finds two buttons in the given view tree and gives each a debouncing click listener that calls
 * the target's onViewClicked with the tapped view. The buttons are kept in fields only so that
 * unbind can later remove the listeners. Call unbind once, after binding.
 */
package valneria.viewcontroller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class KindView_ViewBinding implements Unbinder {
  private KindView target;

  private View viewBtnNextTime;

  private View viewBtnLastTime;

  public KindView_ViewBinding(final KindView target, View source) {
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

  @Override
  public void unbind() {
    // The first call clears target, so a second call throws here instead of running the detach
    // steps again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewBtnNextTime.setOnClickListener(null);
    viewBtnNextTime = null;
    viewBtnLastTime.setOnClickListener(null);
    viewBtnLastTime = null;
  }
}
