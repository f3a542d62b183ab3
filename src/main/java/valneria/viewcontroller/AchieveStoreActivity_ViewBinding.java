/*
 * Wires AchieveStoreActivity's bound fields and click handlers to the views under a given root
 * view. The constructor looks up each id and fails if a required view is missing or has the wrong
 * type. It routes clicks on the back button and both pads to onViewClicked through debouncing
 * listeners, which drop rapid repeat taps. unbind undoes this once, clearing the fields and
 * detaching the listeners.
 */
package valneria.viewcontroller;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lib.valneria.R;

public class AchieveStoreActivity_ViewBinding implements Unbinder {
    private AchieveStoreActivity target;
    
    /**
     * Kept so that unbind can detach the click listeners; the activity has no bound fields for the
     * two pads.
     */
    private View viewBtnBack;
    private View viewLeftPad;
    private View viewRightPad;
    
    public AchieveStoreActivity_ViewBinding(final AchieveStoreActivity target, View source) {
        this.target = target;
        
        View view;
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
        target.mTvPoint = Utils.findRequiredViewAsType(source, R.id.tv_point, "field 'mTvPoint'", TextView.class);
        target.mIvPoint = Utils.findRequiredViewAsType(source, R.id.iv_point, "field 'mIvPoint'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        // One lookup serves both as the mBtnBack field and as a click source.
        view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
        target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", Button.class);
        viewBtnBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.mScrollAchieve = Utils.findRequiredViewAsType(source, R.id.scroll_achieve, "field 'mScrollAchieve'", ScrollView.class);
        view = Utils.findRequiredView(source, R.id.left_pad, "method 'onViewClicked'");
        viewLeftPad = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.right_pad, "method 'onViewClicked'");
        viewRightPad = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }
    
    @Override
    public void unbind() {
        AchieveStoreActivity target = this.target;
        // A second unbind throws, since target is set to null on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        
        target.mWebView = null;
        target.mTvPoint = null;
        target.mIvPoint = null;
        target.mTitle = null;
        target.mBtnBack = null;
        target.mScrollAchieve = null;
        
        // Removing the listeners stops these views from calling into the activity after unbinding.
        viewBtnBack.setOnClickListener(null);
        viewBtnBack = null;
        viewLeftPad.setOnClickListener(null);
        viewLeftPad = null;
        viewRightPad.setOnClickListener(null);
        viewRightPad = null;
    }
}
