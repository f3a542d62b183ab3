/*
 * Binding helper for the splash screen: the constructor fills its image field from the given root
 * view, and unbind clears it, after which the binder cannot be used again.
 */
package com.lib.valneria;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CoverView_ViewBinding implements Unbinder {
    private CoverView target;

    public CoverView_ViewBinding(CoverView target, View source) {
        this.target = target;

        // images
        target.mCoverImage = Utils.findRequiredViewAsType(source, R.id.cover_image, "field 'mCoverImage'", ImageView.class);
    }

    @Override
    public void unbind() {
        CoverView target = this.target;
        // A second unbind call throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // images
        target.mCoverImage = null;
    }
}
