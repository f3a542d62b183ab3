/*
 * Fills Login's view fields from the given view tree and attaches debouncing click listeners to
 * the seven clickable views, each calling onViewClicked. Each clickable view is also kept in a
 * view field so unbind can detach its listener. unbind clears Login's fields and the listeners,
 * and it throws if called a second time.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class Login_ViewBinding implements Unbinder {
  private Login target;

  /**
   * These references exist only so unbind can remove the listeners; Login holds its own field for
   * each view.
   */
  private View viewBtnBack;

  private View viewTextForgive;

  private View viewBtnNormal;

  private View viewBtnGoogleplus;

  private View viewBtnFacebook;

  private View viewTextBottomFunc;

  private View viewTextTerms2;

  /**
   * Each required lookup fails, with the given description in its message, when the id is absent
   * from source, so a layout missing any of these ids stops binding.
   */
  public Login_ViewBinding(final Login target, View source) {
    this.target = target;

    View view;
    // For clickable views a single lookup serves both purposes: castView types it for the field,
    // and the same view gets the listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", Button.class);
    viewBtnBack = view;
    // The debouncing listener suppresses rapid repeat clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Views that only need a field use findRequiredViewAsType, which looks up and casts in one
    // step.
    target.mTextTitlePage = Utils.findRequiredViewAsType(source, R.id.text_title_page, "field 'mTextTitlePage'", TextView.class);
    target.mEditAccount = Utils.findRequiredViewAsType(source, R.id.edit_account, "field 'mEditAccount'", EditText.class);
    target.mEditPassword = Utils.findRequiredViewAsType(source, R.id.edit_password, "field 'mEditPassword'", EditText.class);
    target.mEditPasswordAgain = Utils.findRequiredViewAsType(source, R.id.edit_password_again, "field 'mEditPasswordAgain'", EditText.class);
    view = Utils.findRequiredView(source, R.id.text_forgive, "field 'mTextForgive' and method 'onViewClicked'");
    target.mTextForgive = Utils.castView(view, R.id.text_forgive, "field 'mTextForgive'", TextView.class);
    viewTextForgive = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_normal, "field 'mBtnNormal' and method 'onViewClicked'");
    target.mBtnNormal = Utils.castView(view, R.id.btn_normal, "field 'mBtnNormal'", Button.class);
    viewBtnNormal = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_googleplus, "field 'mBtnGoogleplus' and method 'onViewClicked'");
    target.mBtnGoogleplus = Utils.castView(view, R.id.btn_googleplus, "field 'mBtnGoogleplus'", Button.class);
    viewBtnGoogleplus = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_facebook, "field 'mBtnFacebook' and method 'onViewClicked'");
    target.mBtnFacebook = Utils.castView(view, R.id.btn_facebook, "field 'mBtnFacebook'", Button.class);
    viewBtnFacebook = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_bottom_func, "field 'mTextBottomFunc' and method 'onViewClicked'");
    target.mTextBottomFunc = Utils.castView(view, R.id.text_bottom_func, "field 'mTextBottomFunc'", TextView.class);
    viewTextBottomFunc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", LinearLayout.class);
    target.mCheckTerms = Utils.findRequiredViewAsType(source, R.id.check_terms, "field 'mCheckTerms'", CheckBox.class);
    target.mGroupPasswordAgain = Utils.findRequiredViewAsType(source, R.id.group_password_again, "field 'mGroupPasswordAgain'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.text_terms2, "field 'mTextTerms2' and method 'onViewClicked'");
    target.mTextTerms2 = Utils.castView(view, R.id.text_terms2, "field 'mTextTerms2'", TextView.class);
    viewTextTerms2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local so Login's fields can still be cleared after this.target is set to null.
    Login target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any Login method that touches these fields would hit null references, so unbind
    // belongs at the end of the activity's use of its views.
    target.mBtnBack = null;
    target.mTextTitlePage = null;
    target.mEditAccount = null;
    target.mEditPassword = null;
    target.mEditPasswordAgain = null;
    target.mTextForgive = null;
    target.mBtnNormal = null;
    target.mBtnGoogleplus = null;
    target.mBtnFacebook = null;
    target.mTextBottomFunc = null;
    target.mRoot = null;
    target.mCheckTerms = null;
    target.mGroupPasswordAgain = null;
    target.mTextTerms2 = null;

    // Removing each listener leaves the views holding no reference to the old target.
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewTextForgive.setOnClickListener(null);
    viewTextForgive = null;
    viewBtnNormal.setOnClickListener(null);
    viewBtnNormal = null;
    viewBtnGoogleplus.setOnClickListener(null);
    viewBtnGoogleplus = null;
    viewBtnFacebook.setOnClickListener(null);
    viewBtnFacebook = null;
    viewTextBottomFunc.setOnClickListener(null);
    viewTextBottomFunc = null;
    viewTextTerms2.setOnClickListener(null);
    viewTextTerms2 = null;
  }
}
