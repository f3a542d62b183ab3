/*
 * Fills the main menu's image, text, layout and list fields from a root view, and wires two views
 * to the menu's click method; unbind reverses all of it. The two clickable views are kept in
 * fields only so that unbind can detach their listeners, which would otherwise keep the menu
 * reachable from the views. Unbind may run once; a second call throws.
 */
package com.lib.valneria;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainMenu_ViewBinding implements Unbinder {
    private MainMenu target;

    private View menuTopbarView;
    private View rlMenuView;

    public MainMenu_ViewBinding(final MainMenu target, View source) {
        this.target = target;

        // images
        target.mIconMember = Utils.findRequiredViewAsType(source, R.id.icon_member, "field 'mIconMember'", ImageView.class);
        // Each lookup throws if the id is missing from the layout or the view is not of the
        // requested type; the quoted text names the field in that error.
        target.mIconMemberVip = Utils.findRequiredViewAsType(source, R.id.icon_menu_vip, "field 'mIconMemberVip'", ImageView.class);
        target.mIconMainMember = Utils.findRequiredViewAsType(source, R.id.icon_main_member, "field 'mIconMainMember'", ImageView.class);
        target.mIconMainVip = Utils.findRequiredViewAsType(source, R.id.icon_main_vip, "field 'mIconMainVip'", ImageView.class);
        target.mIconPoint = Utils.findRequiredViewAsType(source, R.id.icon_point, "field 'mIconPoint'", ImageView.class);
        // views
        target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
        target.mSlidingMenu = Utils.findRequiredViewAsType(source, R.id.sliding_menu, "field 'mSlidingMenu'", LinearLayout.class);
        target.mListviewMenu = Utils.findRequiredViewAsType(source, R.id.listview_menu, "field 'mListviewMenu'", ListView.class);
        // The top bar is both a field and a click target, so it is fetched once untyped, then cast
        // for the field, and kept for its listener.
        View view = Utils.findRequiredView(source, R.id.menu_topbar, "field 'mMenuTopbar' and method 'onViewClicked'");
        target.mMenuTopbar = Utils.castView(view, R.id.menu_topbar, "field 'mMenuTopbar'", RelativeLayout.class);
        menuTopbarView = view;
        // The debouncing listener drops repeat clicks that arrive before the current one has been
        // handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClicked(view);
            }
        });
        target.mTextMember = Utils.findRequiredViewAsType(source, R.id.text_member, "field 'mTextMember'", TextView.class);
        target.mTextVipDate = Utils.findRequiredViewAsType(source, R.id.text_date_vip, "field 'mTextVipDate'", TextView.class);
        target.mTextPoint = Utils.findRequiredViewAsType(source, R.id.text_point, "field 'mTextPoint'", TextView.class);
        // This view has no field and only sends clicks to the same method, so onViewClicked must
        // tell the two apart by the view passed in.
        view = Utils.findRequiredView(source, R.id.rl_menu, "method 'onViewClicked'");
        rlMenuView = view;
        rlMenuView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClicked(view);
            }
        });
    }

    @Override
    public void unbind() {
        MainMenu target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // images
        target.mIconMember = null;
        target.mIconMemberVip = null;
        target.mIconMainMember = null;
        target.mIconMainVip = null;
        target.mIconPoint = null;
        // views
        target.mDrawerLayout = null;
        target.mSlidingMenu = null;
        target.mListviewMenu = null;
        target.mMenuTopbar = null;
        target.mTextMember = null;
        target.mTextVipDate = null;
        target.mTextPoint = null;
        // The listeners are detached before the references are dropped, so the views no longer
        // call into the cleared target.
        menuTopbarView.setOnClickListener(null);
        menuTopbarView = null;
        rlMenuView.setOnClickListener(null);
        rlMenuView = null;
    }
}
