/*
 * Connects TempletFragment's view fields to views in its layout and sends clicks on the edit and
 * add buttons to its onViewClicked. The constructor looks up each id in source and fails if a view
 * is missing or of the wrong type. unbind reverses all of this and may run only once per instance.
 */
package valneria.viewcontroller.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class TempletFragment_ViewBinding implements Unbinder {
  private TempletFragment target;

  /**
   * The two clickable views are kept here only so that unbind can detach their listeners.
   */
  private View btnEditView;

  private View btnAddView;

  public TempletFragment_ViewBinding(final TempletFragment target, View source) {
    this.target = target;

    View view;
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_edit, "field 'mBtnEdit' and method 'onViewClicked'");
    target.mBtnEdit = Utils.castView(view, R.id.btn_edit, "field 'mBtnEdit'", Button.class);
    btnEditView = view;
    // A debouncing listener, so rapid repeated taps reach onViewClicked as a single call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBottom = Utils.findRequiredViewAsType(source, R.id.bottom, "field 'mBottom'", RelativeLayout.class);
    target.mBgTransview = Utils.findRequiredViewAsType(source, R.id.bg_transview, "field 'mBgTransview'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_add, "field 'mBtnAdd' and method 'onViewClicked'");
    target.mBtnAdd = Utils.castView(view, R.id.btn_add, "field 'mBtnAdd'", Button.class);
    btnAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTextHint = Utils.findRequiredViewAsType(source, R.id.text_hint, "field 'mTextHint'", TextView.class);
  }

  @Override
  public void unbind() {
    TempletFragment target = this.target;
    // Clearing target before anything else makes a second unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mBtnEdit = null;
    target.mBottom = null;
    target.mBgTransview = null;
    target.mBtnAdd = null;
    target.mTextHint = null;

    // Removing the listeners stops them holding the fragment after unbind has released it.
    btnEditView.setOnClickListener(null);
    btnEditView = null;
    btnAddView.setOnClickListener(null);
    btnAddView = null;
  }
}
