/*
 * Connects CycleView's fields to the views under source and routes btn_back and btn_add clicks to
 * onViewClicked. unbind reverses this by nulling the fields and detaching both listeners, and it
 * may run only once.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class CycleView_ViewBinding implements Unbinder {
  private CycleView target;

  private View viewBtnBack;
  private View viewBtnAdd;

  public CycleView_ViewBinding(final CycleView target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent from source; castView then checks that the view is a Button.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", Button.class);
    // Kept so that unbind can remove the listener.
    viewBtnBack = view;
    // Ignores repeat clicks until the first one's re-enable has run on the main thread, so a quick
    // double tap fires only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeader'", RelativeLayout.class);
    target.mListview = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListview'", ListView.class);
    target.mBg = Utils.findRequiredViewAsType(source, R.id.bg, "field 'mBg'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_add, "field 'mBtnAdd' and method 'onViewClicked'");
    target.mBtnAdd = Utils.castView(view, R.id.btn_add, "field 'mBtnAdd'", Button.class);
    viewBtnAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mTitleRemind = Utils.findRequiredViewAsType(source, R.id.title_remind, "field 'mTitleRemind'", TextView.class);
  }

  @Override
  public void unbind() {
    CycleView target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnBack = null;
    target.mTitle = null;
    target.mHeader = null;
    target.mListview = null;
    target.mBg = null;
    target.mBtnAdd = null;
    target.mTitleRemind = null;

    // Clearing the listeners stops clicks from reaching the released activity.
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewBtnAdd.setOnClickListener(null);
    viewBtnAdd = null;
  }
}
