/*
 * Shows a static help screen about mobile-barcode e-invoices, with index buttons that
 * smooth-scroll the page to chosen sections. onCreate binds views through Butter Knife, fills two
 * text views with HTML-styled strings, applies theme colours and logs the screen to analytics.
 * Clicks on the back and index buttons all go to onViewClicked, which finds the target section's
 * offset through scrollToView and accumulateOffset.
 */
package valneria.viewcontroller.einvoice;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.ThemeLib;

public class EInvoiceDescViewController extends Activity {

    @BindView(R.id.text_title)
    TextView mTextTitle;
    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.header)
    RelativeLayout mHeader;
    @BindView(R.id.btn_index1)
    Button mBtnIndex1;
    @BindView(R.id.btn_index2)
    Button mBtnIndex2;
    @BindView(R.id.btn_index3)
    Button mBtnIndex3;
    @BindView(R.id.btn_index4)
    Button mBtnIndex4;
    @BindView(R.id.group1)
    LinearLayout mGroup1;
    @BindView(R.id.group2)
    LinearLayout mGroup2;
    @BindView(R.id.group3)
    LinearLayout mGroup3;
    @BindView(R.id.text_qa)
    TextView mTextQa;
    @BindView(R.id.group4)
    LinearLayout mGroup4;
    @BindView(R.id.group5)
    LinearLayout mGroup5;
    @BindView(R.id.group6)
    LinearLayout mGroup6;
    @BindView(R.id.group7)
    LinearLayout mGroup7;
    @BindView(R.id.container)
    LinearLayout mContainer;
    @BindView(R.id.root)
    LinearLayout mRoot;
    @BindView(R.id.scrollview)
    ScrollView mScrollview;
    @BindView(R.id.groupQA)
    LinearLayout mGroupQA;
    @BindView(R.id.text_qa1)
    TextView mTextQA1;
    @BindView(R.id.text_pay)
    TextView mTextPay1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.einvoice_desc_layout);
        // Binding has to follow setContentView so the views exist, and applyTheme below depends on
        // the bound fields.
        ButterKnife.bind(this);
        String text = "目前行動載具可整合的付款工具有：<font color='#F00000'>信用卡、金融卡、iCash、悠遊卡、一卡通、台灣智慧卡</font>…等，可說是應有盡有！";
        // Html.fromHtml turns the font tag into a coloured span, so part of the sentence is
        // highlighted.
        mTextPay1.setText(Html.fromHtml(text));
        String qa1 = "由於消費紀錄是從財政部獲得，因此要先等商家將發票上傳至財政部，ValneRia 才可接收到消費資訊。財政部規定店家上傳紀錄的時間是 48  小時內，因此<font color='#F00000'>記錄最慢 48 小時後就會匯入 ValneRia</font>。所以如果按下同步却還沒看到消費紀錄，不需要太擔心～";
        mTextQA1.setText(Html.fromHtml(qa1));
        applyTheme();
        AnalyticsTracker.trackScreen(this, "手機條碼說明頁面");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void scrollToView(final ScrollView scroll, final View v) {
        // The offsets are summed into a fresh Point, and only its y value is used, to scroll
        // vertically to the section's top.
        Point coordinate = new Point();
        accumulateOffset(scroll, v.getParent(), v, coordinate);
        scroll.smoothScrollTo(0, coordinate.y);
    }

    // Sums the offsets of target and its ancestors up to parent
    private void accumulateOffset(final ViewGroup parent, final ViewParent v, final View target, final Point dest) {
        // Each call adds the target's position within its own parent, then repeats one level up
        // until the ancestor reached is the scroll view, so the target must lie inside it.
        // Example: a group at top 120 inside a container at top 30, directly in the scroll view,
        // gives y = 150.
        ViewGroup location = (ViewGroup) v;
        dest.x += target.getLeft();
        dest.y += target.getTop();

        if (!location.equals(parent)) {
            accumulateOffset(parent, location.getParent(), location, dest);
        }
    }

    @OnClick({R.id.btn_back,R.id.btn_index1,R.id.btn_index2,R.id.btn_index3,R.id.btn_index4})
    public void onViewClicked(View view) {
        // Every click vibrates first; index button 4 jumps to the Q&A group, not to group4.
        main.vibrate2(this);
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_index1:
                scrollToView(mScrollview, mGroup1);
                break;
            case R.id.btn_index2:
                scrollToView(mScrollview, mGroup2);
                break;
            case R.id.btn_index3:
                scrollToView(mScrollview, mGroup3);
                break;
            case R.id.btn_index4:
                scrollToView(mScrollview, mGroupQA);
                break;
        }
    }

    private void applyTheme() {
        ThemeLib themeLib = new ThemeLib(this);

        mHeader.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.HeaderBG));

        mBtnBack.setTextColor(ContextCompat.getColorStateList(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
    }
}
