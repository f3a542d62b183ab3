/*
 * Screen where the user enters a mobile barcode and its verification code and binds them. The
 * register button opens EInvoiceRegViewController with request 20002. That activity leaves its
 * results in the keyMobileCode and keyVerifyCode preferences, which are read back here to fill the
 * fields. Binding passes the upper-cased barcode to EInvoiceHelper.verifyEasycard. On success,
 * saveAndSync stores the pair and shows an account picker; confirming it turns on auto-sync and
 * closes with RESULT_OK. On first use, if no cloud account is bound, a dialog offers to log in.
 */
package valneria.viewcontroller.einvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.einvoice.EInvoiceBarcodeDialog;
import valneria.helper.einvoice.EInvoiceHelper;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.viewcontroller.Login;

public class EInvoiceViewController extends Activity {

    @BindView(R.id.text_title)
    TextView mTextTitle;
    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.btn_faq)
    Button mBtnFaq;
    @BindView(R.id.header)
    RelativeLayout mHeader;
    @BindView(R.id.icon_finger)
    ImageView mIconFinger;
    @BindView(R.id.text_faq_title)
    TextView mTextFaqTitle;

    @BindView(R.id.text_title1)
    TextView mTextTitle1;
    @BindView(R.id.text_title2)
    TextView mTextTitle2;
    @BindView(R.id.text_barcode)
    TextView mTextBarcode;
    @BindView(R.id.edit_barcode)
    EditText mEditBarcode;
    @BindView(R.id.text_verify)
    TextView mTextVerify;
    @BindView(R.id.edit_verify)
    EditText mEditVerify;
    @BindView(R.id.btn_binder)
    Button mBtnBinder;
    @BindView(R.id.btn_reg)
    Button mBtnReg;
    @BindView(R.id.container)
    LinearLayout mContainer;
    @BindView(R.id.root)
    LinearLayout mRoot;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful registration is handled here. The login launched with 9002 gets no
        // handling beyond super.
        if ((resultCode == RESULT_OK) && (requestCode == 20002)) {
            String code = AppUtils.getStringPref(this, "keyMobileCode", "");
            String verify = AppUtils.getStringPref(this, "keyVerifyCode", "");
            if( !AppUtils.isEmpty(code) && !AppUtils.isEmpty(verify) ){
                String msg = "\n恭喜！您已完成申請！\n\n手機條碼 : %s\n驗證碼　 : %s\n(請牢記驗證碼，此為綁定密碼)\n\n綁定後即可同步電子發票！";
                // Both placeholders are filled in order, the barcode first and then the
                // verification code. The dialog appears only when both are non-empty.
                DialogUtilis.showMessageDialog(this, "手機條碼申請", String.format(msg, code, verify));
            }
            // The fields are set even when a preference is empty, so an empty stored value clears
            // what was typed.
            mEditBarcode.setText(code);
            mEditVerify.setText(verify);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.einvoice_layout);
        ButterKnife.bind(this);
        applyTheme();
        AnalyticsTracker.trackScreen(this, "手機條碼綁定頁面");

        // On first use, suggest logging in when no cloud account is bound yet.
        int firstUse = AppUtils.getIntPref(this, "Pref_FirstMobileBarcodeUse", 0);
        // The flag is written before the account check, so the prompt shows at most once, whatever
        // the user picks.
        if( firstUse == 0 ){
            AppUtils.putIntPref(this, "Pref_FirstMobileBarcodeUse", 1);

            boolean isBound = CloudAccountManager.isBound(this);
            if(!isBound){
                // The dialog cannot be cancelled, so the user must choose either login or pass.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.msg_first_mobile_barcode)
                        .setPositiveButton(R.string.btn_go_login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent it = new Intent();
                                it.setClass(EInvoiceViewController.this, Login.class);
                                startActivityForResult(it, 9002);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.btn_pass, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void submitBinding(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 2);
        final String barcode = mEditBarcode.getText().toString();
        final String verify = mEditVerify.getText().toString();
        // The barcode is checked first, so with both fields empty only the barcode toast appears.
        if( AppUtils.isEmpty(barcode) ){
            main.showToast(this, getString(R.string.einv_plz_barcode));
        } else if( AppUtils.isEmpty(verify) ){
            main.showToast(this, getString(R.string.einv_plz_verify));
        } else {
            EInvoiceHelper einvHelper = new EInvoiceHelper(this);
            // The barcode is upper-cased for both verification and storage (for example "/abc"
            // becomes "/ABC"). The verification code is passed unchanged.
            einvHelper.verifyEasycard(this, barcode.toUpperCase(), verify, new EInvoiceHelper.ResultCallback() {
                @Override
                public void onResult(boolean success, String msg) {
                    // A failed verification does nothing further in this screen.
                    if( success ){
                        saveAndSync(barcode.toUpperCase(), verify);
                    }
                }
            });
        }
    }

    private void saveAndSync(final String barcode, final String verify){
        // The verify callback may arrive off the UI thread, so the preference writes and the
        // dialog run through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pair is saved before the picker opens, so it stays stored even if the picker
                // is not confirmed.
                AppUtils.putStringPref(EInvoiceViewController.this, "keyMobileCode", barcode);
                AppUtils.putStringPref(EInvoiceViewController.this, "keyVerifyCode", verify);

                EInvoiceBarcodeDialog sheet = new EInvoiceBarcodeDialog(EInvoiceViewController.this);
                sheet.showAccountPicker(new DialogUtilis.ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean isOK) {
                        // A declined picker leaves the screen open with the barcode saved, but
                        // auto-sync stays off.
                        if(isOK){
                            AppUtils.putBooleanPref(EInvoiceViewController.this, "Pref_AutoSyncBarcode", true);
                            AnalyticsTracker.trackFinance(EInvoiceViewController.this, "手機條碼-綁定成功");
                            setResult(RESULT_OK);
                            closeWithAnimation();
                        }
                    }
                });
            }
        });
    }

    @OnClick({R.id.btn_back, R.id.btn_faq, R.id.btn_binder, R.id.btn_reg, R.id.group_top})
    public void onViewClicked(View view) {
        main.vibrate2(this);
        Intent it;
        switch (view.getId()) {
            case R.id.btn_back:
                closeWithAnimation();
                break;
            case R.id.btn_faq:
                it = new Intent();
                it.setClass(this, EInvoiceDescViewController.class);
                startActivity(it);
                break;
            case R.id.btn_binder:
                submitBinding();
                break;
            // The top group and the register button both start registration with request code
            // 20002, which onActivityResult handles.
            case R.id.btn_reg:
            case R.id.group_top:
                it = new Intent();
                it.setClass(this, EInvoiceRegViewController.class);
                startActivityForResult(it, 20002);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the first back-key event closes the screen. Repeat events from a held key, and all
        // other keys, go to super.
        if ((KeyEvent.KEYCODE_BACK == keyCode) && (event.getRepeatCount() == 0)) {
            closeWithAnimation();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void closeWithAnimation(){
        finish();
        // Called right after finish, it replaces the default exit transition with these
        // animations.
        overridePendingTransition(R.anim.pop_break, R.anim.alpha_down);
    }

    private void applyTheme(){
        ThemeLib theme = new ThemeLib(this);
        mHeader.setBackgroundResource(theme.getBgResource(ThemeLib.EBgMode.HeaderBG));
        mBtnBack.setTextColor(ContextCompat.getColorStateList(this, theme.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
        mBtnFaq.setTextColor(ContextCompat.getColorStateList(this, theme.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
    }
}
