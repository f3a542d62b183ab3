/*
 * Lets the user record a transfer of money between two accounts, with an optional fee, or create
 * or edit a saved transfer template. onCreateView binds the views and loads accounts and items
 * through DBMethod into spinners. It then reads the fragment arguments and, in template mode,
 * loads the stored template and relabels the buttons. The save button runs confirmTransfer, which
 * cleans up the amounts, derives the converted amount from each account's version value and asks
 * for confirmation; validateFeeKinds and saveTransfer then write the records and both new
 * balances. The fee kind and sub kind live in shared fields on main and in preferences, set
 * through showFeeDialog. Keypad results land in the money or fee field according to the focus
 * field.
 */
package valneria.viewcontroller.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.AchievementHelper;
import valneria.helper.KindDialog;
import valneria.helper.TempletStore;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.model.BaseItem;
import valneria.model.ExtendedItem;
import valneria.model.MoneyItem;
import valneria.model.RateItem;
import valneria.model.SimpleItem;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DecimalUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.view.CWSpinner;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.adapter.ChoiceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Works with the base class's date picker, keyboard hiding and number-pad callbacks. It implements
 * onNumberResult, setDateText and onPrepareSave for them.
 */
public class TransFragment extends EntryInputFragment
{
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView, so the bound
     * views belong to one view lifecycle.
     */
    Unbinder unbinder;
    /**
     * Created in onCreateView and used by validateFeeKinds for raw lookups, and by saveTransfer
     * for inserts and balance updates.
     */
    public ValneRiaDatabaseHelper dbHelper;
    @BindView(R.id.tabBackground_Transview)
    RelativeLayout mBgTransview;
    @BindView(R.id.imageView9)
    LinearLayout mBottomLine;
    @BindView(R.id.tDate)
    EditText mEdDate;
    @BindView(R.id.tRemark)
    EditText mEdRemark;
    @BindView(R.id.tMoney)
    EditText mEdMoney;
    @BindView(R.id.tMoneyFee)
    EditText mEdMoneyFee;
    @BindView(R.id.btnFee_trans)
    Button mBtnFeeTrans;
    @BindView(R.id.btnSave_trans)
    Button mBtnSaveTrans;
    @BindView(R.id.textView43)
    TextView mTitleTranSrc;
    @BindView(R.id.layout_transfrom)
    CWSpinner mSpSrcAcc;
    @BindView(R.id.layout_transto)
    CWSpinner mSpDestAcc;
    @BindView(R.id.textView36)
    TextView mTitleItem;
    @BindView(R.id.out_in_spitem)
    CWSpinner mSpItem;
    @BindView(R.id.textView38)
    TextView mTitleMoney;
    @BindView(R.id.textView39)
    TextView mTitleRemark;
    @BindView(R.id.textview_feemon)
    TextView mTitleFeemon;
    @BindView(R.id.textView33)
    TextView mTitleTranDest;
    @BindView(R.id.textView31)
    TextView mTitleDate;
    @BindView(R.id.scrollview)
    ScrollView mScrollview;
    @BindView(R.id.btn_templet)
    Button mBtnTemplet;
    @BindView(R.id.tabBackground_out)
    RelativeLayout mBottom;
    @BindView(R.id.tabbtn_out)
    LinearLayout mOutHeader;

    /**
     * Default shared preferences, fetched in onCreate. The fee kind ids and the first-transfer
     * hint flag are persisted here.
     */
    private SharedPreferences prefs;
    private ChoiceAdapter accountAdapter;
    /**
     * One account list backs both the source and destination spinners through the shared
     * accountAdapter. A spinner position is therefore an index into this list.
     */
    private List<ExtendedItem> accounts = new ArrayList<>();
    private ChoiceAdapter itemAdapter;
    /**
     * Expense kinds for the fee dialog, reloaded each time showFeeDialog opens.
     */
    private List<MoneyItem> kinds = new ArrayList<>();
    /**
     * Sub kinds of the kind currently chosen in the fee dialog; kindSelectedListener replaces them
     * when the kind changes.
     */
    private List<RateItem> subKinds = new ArrayList<>();
    private ArrayAdapter<String> kindAdapter;
    private ArrayAdapter<String> subKindAdapter;
    private Spinner kindSpinner;
    private Spinner subKindSpinner;
    private Intent intent;
    /**
     * Position of the kind whose sub kinds are currently shown in the fee dialog. It starts at -1
     * and is set before the kind spinner's selection, so the listener can tell a real change from
     * the initial selection.
     */
    private int kindPosition = -1;
    /**
     * Items backing mSpItem; a spinner position indexes this list.
     */
    private List<SimpleItem> items = new ArrayList<>();
    private String exDate = "";
    /**
     * Names the field that the next number-pad result is written to; onViewClicked switches it
     * when a money field is tapped.
     */
    private TransFragment.EFocus focus = TransFragment.EFocus.Money;
    /**
     * Holds the "mode" argument, which newInstance sets to "1" only when a positive template id is
     * given.
     */
    private String recordMode;
    /**
     * Built from getInt("modeid"), which gives 0 when the key is absent, so this is "0" rather
     * than null when no template id was passed.
     */
    private String modeId;
    private Config.ERecordMode recordingMode = Config.ERecordMode.Normal;
    /**
     * Set in onCreateView only when recordMode is "1". It decides whether loadTemplate runs and
     * whether saveTemplate keeps the stored id.
     */
    private boolean isEditingTemplate = false;
    private String templateName;
    /**
     * Set only in confirmTransfer and read by saveTransfer for the destination record and balance,
     * so a transfer is saved only after confirmTransfer has run.
     */
    private String convertedMoney;

    /**
     * Creates the fragment without a template id, so the fragment starts a new entry.
     */
    public static EntryInputFragment newInstance(String exDate,
                                                 Config.ERecordMode mode)
    {
        return newInstance(exDate, mode, 0);
    }

    /**
     * Packs the arguments onCreateView reads: "exdate" only when non-empty, "mode" = "1" plus
     * "modeid" only for a positive templateId, and the recording mode as an int. For example,
     * templateId 0 leaves "mode" unset, so the fragment does not edit an existing template.
     */
    public static EntryInputFragment newInstance(String exDate,
                                                 Config.ERecordMode mode, int templateId)
    {
        TransFragment fragment = new TransFragment();
        Bundle args = new Bundle();
        if (!AppUtils.isEmpty(exDate))
            args.putString("exdate", exDate);
        if (templateId > 0)
        {
            args.putString("mode", "1");
            args.putInt("modeid", templateId);
        }
        args.putInt("Mode_Recording", mode.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.trans_fragment, null);
        // Binding has to come before any use of the annotated view fields below.
        unbinder = ButterKnife.bind(this, v);

        Bundle args = getArguments();
        // getArguments is expected to be non-null because the newInstance factories always set a
        // Bundle.
        this.recordMode = args.getString("mode");
        this.modeId = String.valueOf(args.getInt("modeid"));

        dbHelper = new ValneRiaDatabaseHelper(getActivity());
        DBMethod method = new DBMethod();
        // Accounts and items are loaded once here; onPrepareSave and the add-dialog callbacks
        // reload them later.
        accounts = method.loadAccounts(getActivity());
        items = method.loadItems(getActivity());
        itemAdapter = new ChoiceAdapter(
                TransFragment.this.getActivity(), items);
        accountAdapter = new ChoiceAdapter(getActivity(),
                accounts);

        // Source and destination share one adapter, so equal positions mean the same account;
        // confirmTransfer and saveTemplate rely on this.
        mSpSrcAcc.setAdapter(accountAdapter);
        mSpSrcAcc.setTitles(getString(R.string.tran_dlg_src), "");
        mSpSrcAcc.setOnItemSelectedListener(accountSelectedListener);
        mSpSrcAcc.setShowAdd(false);

        mSpDestAcc.setAdapter(accountAdapter);
        mSpDestAcc.setTitles(getString(R.string.tran_dlg_dest), "");
        mSpDestAcc.setOnItemSelectedListener(accountSelectedListener);
        mSpDestAcc.setShowAdd(false);

        mSpItem.setAdapter(itemAdapter);
        mSpItem.setTitles(getString(R.string.out_in_dlg_title4),
                getString(R.string.out_in_dlg_add4));
        mSpItem.setOnItemSelectedListener(itemSelectedListener);
        mSpItem.setShowAdd(false);

        // Today's date is the default; a non-empty exdate argument overrides it just below.
        mEdDate.setText(DateUtils.formatToday(0));
        mEdRemark.setText(getResources().getString(R.string.tran_memo));
        mEdRemark.setOnFocusChangeListener(remarkFocusListener);
        mEdRemark.setOnTouchListener(remarkTouchListener);
        mEdRemark.setVerticalScrollBarEnabled(true);

        // A missing key yields null, and an empty string also keeps today's date.
        exDate = args.getString("exdate");
        if (exDate != null && !exDate.equalsIgnoreCase(""))
            mEdDate.setText(exDate);

        // Falls back to Normal when the stored int maps to no mode.
        recordingMode = Config.ERecordMode.fromInt(args.getInt("Mode_Recording",
                0));
        if (recordingMode == null)
            recordingMode = Config.ERecordMode.Normal;
        // modeId is never null here, so only recordMode decides edit mode.
        if (recordMode != null && recordMode.equalsIgnoreCase("1")
                && modeId != null)
            isEditingTemplate = true;

        ((InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                mEdRemark.getWindowToken(), 0);
        applyTheme();
        // Number-pad input goes to the money field until the user taps the fee field.
        focus = TransFragment.EFocus.Money;

        // An existing template is only loaded when the fragment is both in edit mode and in
        // Templet recording mode.
        if (isEditingTemplate)
        {
            switch (recordingMode)
            {
                case Templet:
                    loadTemplate();
                    break;
            }
        }

        // Template mode has no date row and no plain save button. The templet button becomes the
        // save action. When creating a new template, the fee button becomes "save new" and
        // onViewClicked routes it to saveTemplate.
        switch (recordingMode)
        {
            case Templet:
                v.findViewById(R.id.layout_date).setVisibility(View.GONE);
                mBtnTemplet.setText(getString(R.string.btn_save));
                mBtnSaveTrans.setVisibility(View.GONE);
                if (isEditingTemplate)
                {
                    mBottomLine.setBackgroundColor(Color.TRANSPARENT);
                    mBtnFeeTrans.setVisibility(View.GONE);
                } else
                {
                    mBottomLine
                            .setBackgroundResource(R.drawable.img_btn_bg2);
                    mBtnFeeTrans.setText(getString(R.string.btn_savenew));
                }
                break;
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetched here, before the view exists, because confirmTransfer and the fee dialog write
        // to these preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The hosting activity's intent is handed back with RESULT_OK after a transfer or template
        // save.
        intent = getActivity().getIntent();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Releases the ButterKnife binding made in onCreateView.
        unbinder.unbind();
    }

    @OnClick({R.id.tDate, R.id.tMoney, R.id.tMoneyFee, R.id.btnFee_trans,
            R.id.btnSave_trans, R.id.btn_templet, R.id.tRemark})
    public void onViewClicked(View view)
    {
        // Each bound click gives haptic feedback first when main enables it globally.
        if (main.vibrateEnabled)
        {
            Vibrator v = ((Vibrator) getActivity()
                    .getSystemService(Context.VIBRATOR_SERVICE));
            v.vibrate(main.vibrateDuration);
        }
        switch (view.getId())
        {
            case R.id.tDate:
                showDatePicker((EditText) view);
                break;
            // Tapping a money field only redirects number-pad output and hides the soft keyboard;
            // the value itself comes through onNumberResult.
            case R.id.tMoney:
                focus = TransFragment.EFocus.Money;
                hideKeyboard((EditText) view);
                break;
            case R.id.tMoneyFee:
                focus = TransFragment.EFocus.Fee;
                hideKeyboard((EditText) view);
                break;
            // In template mode this button acts as save-new for templates; otherwise it opens the
            // fee kind picker.
            case R.id.btnFee_trans:
                if (recordingMode == Config.ERecordMode.Templet)
                {
                    saveTemplate(view);
                } else
                    showFeeDialog();
                break;
            case R.id.btnSave_trans:
                confirmTransfer();
                break;
            case R.id.btn_templet:
                AnalyticsTracker.trackNote(getActivity(), "記一筆-點擊存為常用");
                saveTemplate(view);
                break;
            // Refreshes the controller and scrolls the outer view down so the remark field is
            // visible while typing.
            case R.id.tRemark:
                refreshController();
                mScrollview.scrollTo(0, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the form from the stored template whose id is modeId, and shows its name as the
     * activity title. Amount fields get the raw stored text, unlike applyTemplate. Each spinner
     * selects the index that findIndexByCode returns for the stored id.
     */
    public void loadTemplate()
    {
        TransactionRecord record = new TempletStore().findTemplet(
                getActivity(), Integer.valueOf(modeId));
        if (record != null)
        {
            AnalyticsTracker.trackNote(getActivity(), "記一筆-常用轉帳取得編輯成功");
            templateName = record.name;
            mEdMoney.setText(record.money);
            mEdMoneyFee.setText(record.feeMoney);
            mSpSrcAcc.selectPosition(
                    KindDialog.findIndexByCode(accounts, record.accountId),
                    true);
            mSpDestAcc.selectPosition(
                    KindDialog.findIndexByCode(accounts, record.accountDestId),
                    true);
            mEdRemark.setText(record.remark);
            mSpItem.selectPosition(
                    KindDialog.findIndexByCode(items, record.itemId),
                    true);
            if (getActivity() instanceof ExpenseManagerController)
                ((ExpenseManagerController) getActivity())
                        .setTitle(templateName);
        } else
        {
            AnalyticsTracker.trackNote(getActivity(), "記一筆-常用轉帳取得編輯失敗");
            main.showToast(getActivity(), "No Data Found");
        }
    }

    /**
     * Copies a template's values into the form for a new transfer, writing "0" for empty amounts.
     * A null record only produces a "No Data Found" toast.
     */
    public void applyTemplate(TransactionRecord record)
    {
        if (record != null)
        {
            AnalyticsTracker.trackNote(getActivity(), "記一筆-帶回常用轉帳成功");
            mEdMoney.setText(AppUtils.isEmpty(record.money) ? "0" : record.money);
            mEdMoneyFee.setText(AppUtils.isEmpty(record.feeMoney) ? "0" : record.feeMoney);
            mSpSrcAcc.selectPosition(
                    KindDialog.findIndexByCode(accounts, record.accountId),
                    true);
            mSpDestAcc.selectPosition(
                    KindDialog.findIndexByCode(accounts, record.accountDestId),
                    true);
            mEdRemark.setText(record.remark);
            mSpItem.selectPosition(
                    KindDialog.findIndexByCode(items, record.itemId),
                    true);
        } else
        {
            AnalyticsTracker.trackNote(getActivity(), "記一筆-帶回常用轉帳失敗");
            main.showToast(getActivity(), "No Data Found");
        }
    }

    /**
     * Checks run in order, and each failure stops with a toast: same account on both sides, then a
     * zero amount. Non-numeric or unparseable money and fee text is first reset to "0", so a zero
     * fee is allowed. On the very first transfer the method only shows a hint and opens the fee
     * dialog, and the user must tap save again. Any exception thrown inside is caught, and the
     * method returns with no dialog.
     */
    private void confirmTransfer()
    {
        try
        {
            // Both spinners share one adapter, so equal positions mean the same account.
            if (mSpSrcAcc.getSelectedItemPosition() == mSpDestAcc.getSelectedItemPosition())
            {
                main.showToastWithDuration(
                        getActivity(),
                        getResources().getString(R.string.tran_alert), true);
                return;
            }
            // Two guards: main.isNumeric rejects some text, and Float.valueOf catches anything
            // else that cannot parse.
            if (!main.isNumeric(mEdMoney.getText().toString()))
            {
                mEdMoney.setText("0");
            }
            try
            {
                Float.valueOf(mEdMoney.getText().toString()).floatValue();
            } catch (Exception e)
            {
                mEdMoney.setText("0");
            }
            // A zero amount, including text just reset to "0", blocks the transfer.
            if (main.parseFloatSafe(mEdMoney.getText().toString()) == 0)
            {
                main.showToastWithDuration(getActivity(),
                        getResources().getString(R.string.tran_zero),
                        true);
                return;
            }
            if (!main.isNumeric(mEdMoneyFee.getText().toString()))
            {
                mEdMoneyFee.setText("0");
            }
            try
            {
                Float.valueOf(mEdMoneyFee.getText().toString()).floatValue();
            } catch (Exception e)
            {
                mEdMoneyFee.setText("0");
            }

            // The first-transfer hint is persisted as keyAlert7 and mirrored in main.alertSeven,
            // so it appears only once.
            if (!main.alertSeven)
            {
                main.showToastWithDuration(getActivity(),
                        getResources().getString(R.string.tran_hint), true);
                Editor ed = prefs.edit();
                ed.putBoolean("keyAlert7", true);
                ed.commit();
                main.alertSeven = true;
                showFeeDialog();
            } else
            {
                int positionSrc = mSpSrcAcc
                        .getSelectedItemPosition();
                int positionDest = mSpDestAcc
                        .getSelectedItemPosition();

                // Rate is the ratio of the source account's version value to the destination's,
                // kept to 10 decimals. The amount is multiplied by it and formatted to 2 decimals.
                // For example, source 30, destination 1 and amount 100 give rate 30 and a
                // converted amount of 3000.00.
                String exchangeRate = DecimalUtils
                        .divide2(
                                accounts.get(positionSrc).version,
                                accounts
                                        .get(positionDest).version, 10);
                convertedMoney = DecimalUtils.formatWithScale(
                        DecimalUtils.multiply2(mEdMoney.getText()
                                .toString(), exchangeRate), 2);
                // The message lists source account and rate, amount, fee, destination account and
                // rate, and the converted amount.
                new AlertDialog.Builder(getActivity())
                        .setTitle(
                                getResources().getString(
                                        R.string.tran_m1))
                        .setMessage(
                                getResources().getString(
                                        R.string.tran_m2)
                                        + accounts.get(
                                        positionSrc).title
                                        + "\n"
                                        + getResources().getString(
                                        R.string.tran_m3)
                                        + accounts.get(
                                        positionSrc).version
                                        + ":1\n"
                                        + getResources().getString(
                                        R.string.tran_m4)
                                        + mEdMoney.getText()
                                        .toString()
                                        + "\n"
                                        + getResources().getString(
                                        R.string.tran_m5)
                                        + mEdMoneyFee
                                        .getText()
                                        .toString()
                                        + ""
                                        + getResources().getString(
                                        R.string.tran_m6)
                                        + accounts.get(
                                        positionDest).title
                                        + "\n"
                                        + getResources().getString(
                                        R.string.tran_m7)
                                        + accounts.get(
                                        positionDest).version
                                        + ":1\n"
                                        + getResources().getString(
                                        R.string.tran_m8)
                                        + convertedMoney)
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                        // OK saves only when the chosen fee kinds exist or the fee
                                        // is zero.
                                        if (validateFeeKinds())
                                            saveTransfer();
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                    }
                                }).show();
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Builds a kind/sub-kind chooser from expense kinds, preselecting the kind and sub kind stored
     * in main.feeKind and main.feeSubKind. Only OK stores the picked record ids back into main and
     * into preferences.
     */
    private void showFeeDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.kindselect, null);
        kinds = new DBMethod().loadKinds(getActivity(),
                DBMethod.EKindMode.expense);
        subKindSpinner = (Spinner) layout.findViewById(R.id.k_kinds);
        kindSpinner = (Spinner) layout.findViewById(R.id.k_kind);
        List<String> kindsString = new ArrayList<>();
        for (MoneyItem kind : kinds)
        {
            kindsString.add(kind.title);
        }

        kindAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_item, kindsString);
        kindAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kindSpinner.setAdapter(kindAdapter);
        kindSpinner.setOnItemSelectedListener(kindSelectedListener);
        // kindPosition is set before setSelection, so kindSelectedListener sees no change and
        // keeps the sub kinds loaded below.
        kindPosition = KindDialog.findIndexByCode(
                kinds, main.feeKind);
        kindSpinner.setSelection(kindPosition);

        // The sub kinds shown belong to whichever kind the spinner actually holds after selection.
        MoneyItem kind = kinds.get(kindSpinner
                .getSelectedItemPosition());

        subKinds = new DBMethod().loadSubKinds(getActivity(),
                DBMethod.EKindMode.expense, kind);
        List<String> subKindsString = new ArrayList<>();
        for (RateItem subKind : subKinds)
        {
            subKindsString.add(subKind.title);
        }
        subKindAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_item, subKindsString);
        subKindAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subKindSpinner.setAdapter(subKindAdapter);
        subKindSpinner.setSelection(KindDialog.findIndexByCode(
                subKinds, main.feeSubKind));
        new AlertDialog.Builder(getActivity())
                .setTitle(
                        getResources().getString(
                                R.string.tran_fee))
                .setView(layout)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which)
                            {
                                try
                                {
                                    // An empty list or nothing selected throws here. It is caught
                                    // below, and the user is asked to reselect.
                                    main.feeSubKind = subKinds.get(subKindSpinner.getSelectedItemPosition()).recordId;
                                    main.feeKind = kinds.get(kindSpinner.getSelectedItemPosition()).recordId;
                                    // Stored as keyFeeKind and keyFeeSKind.
                                    Editor ed = prefs.edit();
                                    ed.putInt("keyFeeKind",
                                            main.feeKind);
                                    ed.putInt("keyFeeSKind",
                                            main.feeSubKind);
                                    ed.commit();
                                } catch (NullPointerException | IndexOutOfBoundsException ex)
                                {
                                    main.showToast(
                                            getActivity(),
                                            getString(R.string.err_msg_reselect_fee));
                                    ex.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which)
                            {
                            }
                        }).show();
    }

    /**
     * Returns true when the fee is zero. Otherwise it returns true only if main.feeKind has a row
     * in kind_table and main.feeSubKind has a row in kinds_table. Either lookup failing shows
     * fee_set_err and returns false. It also resets unparseable money text to "0".
     */
    private boolean validateFeeKinds()
    {
        boolean pass = true;
        if (!main.isNumeric(mEdMoney.getText().toString()))
            mEdMoney.setText("0");
        try
        {
            Float.valueOf(mEdMoney.getText().toString()).floatValue();
        } catch (Exception e)
        {
            mEdMoney.setText("0");
        }

        // A zero or unparseable fee needs no kind, so the lookups are skipped.
        if (main.parseFloatSafe(mEdMoneyFee.getText().toString()) != 0)
        {
            Cursor fee = dbHelper.openDatabase().rawQuery(
                    "select * from kind_table WHERE _id=" + main.feeKind,
                    null);
            Cursor subFee = dbHelper.openDatabase().rawQuery(
                    "select * from kinds_table WHERE _id="
                            + main.feeSubKind, null);
            if (fee.getCount() > 0)
            {
                if (subFee.getCount() > 0)
                {
                } else
                {
                    main.showToastWithDuration(
                            getActivity(),
                            getString(R.string.fee_set_err), false);
                    pass = false;
                }
            } else
            {
                main.showToastWithDuration(getActivity(),
                        getString(R.string.fee_set_err), false);
                pass = false;
            }
            // Both cursors are closed whichever branch ran.
            fee.close();
            subFee.close();
        }
        return pass;
    }

    /**
     * Writes a source record for the amount, then a second source record for the fee only when the
     * fee is non-zero, with the memo prefixed by the fee label. It then writes a destination
     * record of convertedMoney and updates both balances in acc_table. It finishes the activity
     * with RESULT_OK, so it must only run after confirmTransfer has set convertedMoney.
     */
    private void saveTransfer()
    {
        ExtendedItem account2Obj = accounts.get(mSpDestAcc
                .getSelectedItemPosition());
        ExtendedItem account1Obj = accounts.get(mSpSrcAcc
                .getSelectedItemPosition());
        SimpleItem item = items.get(mSpItem
                .getSelectedItemPosition());
        String money = mEdMoney.getText().toString();
        String feeMoney = mEdMoneyFee.getText().toString();
        String date = mEdDate.getText().toString();
        String accountId1 = Integer.toString(account1Obj.recordId);
        String accountId2 = Integer.toString(account2Obj.recordId);
        String transMemo = mEdRemark.getText().toString();
        String itemId = Integer.toString(item.recordId);
        String rate1 = account1Obj.version;
        String rate2 = account2Obj.version;
        // The kind and sub kind are "0" for the plain transfer leg, and the source account's rate
        // travels with it.
        dbHelper.insertRecord(money, date, "0", "0", accountId1,
                transMemo, itemId, DateUtils.formatToday(1), "", "", "",
                "", "1", rate1, "", "", "");
        if (main.parseFloatSafe(feeMoney) != 0)
        {
            dbHelper.insertRecord(feeMoney, date,
                    Integer.toString(main.feeKind),
                    Integer.toString(main.feeSubKind), accountId1, "["
                            + getString(R.string.msg_fee) + "]"
                            + transMemo, itemId,
                    DateUtils.formatToday(1), "", "", "",
                    "", "2", rate1, "", "", "");
        }
        // The destination leg stores the converted amount, not the typed one, with the destination
        // account's rate.
        dbHelper.insertRecordOfType2(convertedMoney, date, "0",
                "0", accountId2, transMemo, itemId,
                DateUtils.formatToday(1), "", "", "", "", "1", rate2);
        // New source balance = total − amount − fee. For example, total 1000, amount 100 and fee 5
        // give 895.
        String amount = DecimalUtils
                .subtract2(
                        DecimalUtils.subtract2(
                                account1Obj.total, mEdMoney.getText().toString()),
                        mEdMoneyFee.getText().toString());
        ValneRiaDatabaseHelper _dbHelper = dbHelper;
        ValneRiaDatabaseHelper _dbHelper2 = dbHelper;
        _dbHelper.updateColumn(
                "acc_table",
                account1Obj.recordId, "accMoney", amount);
        // New destination balance = total + converted amount. For example, total 50 plus 3000.00
        // gives 3050.00.
        String amount2 = DecimalUtils.add2(account2Obj.total,
                convertedMoney.toString());
        ValneRiaDatabaseHelper _dbHelper3 = dbHelper;
        ValneRiaDatabaseHelper _dbHelper4 = dbHelper;
        _dbHelper3.updateColumn(
                "acc_table",
                account2Obj.recordId, "accMoney", amount2);

        AchievementHelper.enqueueBonus(getActivity(), "");

        AnalyticsTracker.trackNote(getActivity(), "記一筆-新增轉帳成功");

        main.showToastWithDuration(
                getActivity(),
                getResources().getString(R.string.tran_finish), false);
        main.playReminderRing(getActivity());
        // Hands the launching intent back with RESULT_OK before the host activity closes.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Saves the form as a type-3 template after the same-account and fee-kind checks. The user is
     * first asked for a name, defaulting to the template's name or else the remark. When editing,
     * the template keeps its id and its stored order. Otherwise it gets the next free template id.
     */
    private void saveTemplate(final View source)
    {
        if (mSpSrcAcc.getSelectedItemPosition() == mSpDestAcc.getSelectedItemPosition())
        {
            main.showToastWithDuration(getActivity(),
                    getResources().getString(R.string.tran_alert), true);
            return;
        }

        if (validateFeeKinds())
        {
            // Declared final so the name callback below can fill in the name and save it.
            final TransactionRecord record = new TransactionRecord();

            ExtendedItem account1Obj = accounts.get(mSpSrcAcc
                    .getSelectedItemPosition());
            ExtendedItem account2Obj = accounts.get(mSpDestAcc
                    .getSelectedItemPosition());
            SimpleItem item = items.get(mSpItem
                    .getSelectedItemPosition());

            if (isEditingTemplate)
            {
                record.recordId = Integer.valueOf(modeId);
                TransactionRecord rec = new TempletStore().findTemplet(
                        getActivity(), Integer.valueOf(modeId));
                // Order falls back to 0 when the stored template is no longer found.
                record.order = (rec != null) ? rec.order : 0;
            } else
            {
                record.recordId = TempletStore
                        .nextTempletId(getActivity());
            }
            record.name = templateName;

            record.money = mEdMoney.getText().toString();
            record.date = mEdDate.getText().toString();
            record.accountId = account1Obj.recordId;
            // Kind and sub kind stay 0 for transfers; the fee kind is not stored in the template.
            record.kindId = 0;

            record.subKindId = 0;
            record.remark = mEdRemark.getText().toString();
            record.itemId = item.recordId;

            record.type = 3;

            record.photoPath = "";

            record.rate = String.valueOf(account1Obj.version);

            record.accountDestId = account2Obj.recordId;
            record.accountDestTitle = account2Obj.title;
            record.destRate = String.valueOf(account2Obj.version);
            record.feeMoney = mEdMoneyFee.getText().toString();


            String defaultName = !AppUtils.isEmpty(record.name) ? record.name
                    : record.remark;

            // Nothing is saved until the user confirms a non-empty name. An empty name keeps the
            // form as it is and shows a toast.
            DialogUtilis.showInputDialog(getActivity(),
                    getString(R.string.template_set_name),
                    defaultName, new DialogUtilis.TextInputCallback()
                    {
                        @Override
                        public void onInput(boolean isSending, String p_Input)
                        {
                            if (isSending)
                            {
                                if (AppUtils.isEmpty(p_Input))
                                {
                                    main.showToast(getActivity(), getString(R.string.template_enter_name));
                                    return;
                                }
                                TempletStore store = new TempletStore();
                                record.name = p_Input;

                                // An existing template (mode "1") is saved with false, a new one
                                // with true; only the analytics note records the outcome.
                                if (recordMode != null
                                        && recordMode
                                        .equalsIgnoreCase("1"))
                                {
                                    if (store.saveTemplet(
                                            getActivity(),
                                            record, false))
                                        AnalyticsTracker
                                                .trackNote(getActivity(),
                                                        "記一筆-修改常用轉帳成功");
                                    else
                                        AnalyticsTracker
                                                .trackNote(getActivity(),
                                                        "記一筆-修改常用轉帳失敗");
                                } else
                                {
                                    if (store.saveTemplet(
                                            getActivity(),
                                            record, true))
                                        AnalyticsTracker
                                                .trackNote(getActivity(),
                                                        "記一筆-新增常用轉帳成功");
                                    else
                                        AnalyticsTracker
                                                .trackNote(getActivity(),
                                                        "記一筆-新增常用轉帳失敗");
                                }
                                // The success toast and RESULT_OK follow whatever saveTemplet
                                // returned.
                                main.showToast(getActivity(),
                                        getString(R.string.template_save_ok));
                                getActivity().setResult(
                                        Activity.RESULT_OK,
                                        intent);
                                // The templet button closes the screen in template mode. The other
                                // path (save-new) clears money, fee and remark so another template
                                // can be entered.
                                if (source == mBtnTemplet)
                                {
                                    switch (recordingMode)
                                    {
                                        case Templet:
                                            closeWithTransition();
                                            break;
                                    }
                                } else
                                {
                                    mEdMoney.setText("0");
                                    mEdMoneyFee.setText("0");
                                    mEdRemark.setText("");
                                }
                                // The host controller reloads its pages so the new or changed
                                // template appears.
                                FragmentActivity thisActivity = getActivity();
                                if (thisActivity instanceof ExpenseManagerController)
                                {
                                    ((ExpenseManagerController) thisActivity)
                                            .reloadPages();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Any focus change on the remark field refreshes the controller.
     */
    private OnFocusChangeListener remarkFocusListener = new OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            refreshController();
        }
    };

    /**
     * While the remark is focused or longer than 10 characters, it stops the outer scroll view
     * from taking the gesture so the field can scroll its own text. Releasing the finger
     * (ACTION_UP) hands the gesture back. Returning false leaves normal touch handling in place.
     */
    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener remarkTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (v.getId())
            {
                case R.id.tRemark:
                    Log.e("valneria", "remark touch");
                    // let the remark field scroll itself instead of the outer scroll view
                    if (mEdRemark.isFocused()
                            || mEdRemark.getText().toString().length() > 10)
                    {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK)
                        {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(
                                        false);
                                break;
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Reloads accounts and items from the database and rebuilds their adapters, listeners and
     * click callbacks. This lets entries added elsewhere show up before saving. It does nothing
     * when the views are not bound.
     */
    @Override
    public void onPrepareSave()
    {
        if (mSpSrcAcc != null)
        {
            DBMethod method = new DBMethod();

            accounts.clear();
            // A fresh list replaces the old one, so both account spinners must be given the new
            // adapter.
            accounts = method.loadAccounts(getActivity());
            accountAdapter = new ChoiceAdapter(
                    TransFragment.this.getActivity(), accounts);
            mSpSrcAcc.setAdapter(accountAdapter);
            mSpSrcAcc.setOnItemSelectedListener(accountSelectedListener);
            mSpSrcAcc.setOnIClickListener(this);
            mSpDestAcc.setAdapter(accountAdapter);
            mSpDestAcc.setOnItemSelectedListener(accountSelectedListener);
            mSpDestAcc.setOnIClickListener(this);

            items.clear();
            items = method.loadItems(getActivity());
            itemAdapter = new ChoiceAdapter(
                    TransFragment.this.getActivity(), items);
            mSpItem.setAdapter(itemAdapter);
            mSpItem.setOnItemSelectedListener(itemSelectedListener);
            mSpItem.setOnIClickListener(this);
        }
    }

    /**
     * Writes the date chosen in the base class's picker into the given field.
     */
    @Override
    protected void setDateText(EditText ctl, StringBuilder date)
    {
        ctl.setText(date);
    }

    /**
     * Shared by both account spinners. INVALID_POSITION opens the add-account dialog. On success
     * the list and shared adapter are replaced, and the spinner matching the view argument jumps
     * to the last entry. Cancel or invalid input restores that spinner's previous selection.
     */
    private OnItemSelectedListener accountSelectedListener = new OnItemSelectedListener()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemSelected(AdapterView<?> parent, final View view,
                                   int position, long id)
        {
            if (position == AdapterView.INVALID_POSITION)
            {
                main.vibrate2(getActivity());
                new KindDialog().showAccountInputDialog(
                        getActivity(),
                        new KindDialog.ResultListener()
                        {
                            @Override
                            public void onListLoaded(List<? extends BaseItem> result)
                            {
                                accounts = (List<ExtendedItem>) result;
                                accountAdapter = new ChoiceAdapter(
                                        getActivity(),
                                        accounts);
                                mSpSrcAcc.setAdapter(accountAdapter);
                                mSpDestAcc.setAdapter(accountAdapter);
                                if (view == mSpSrcAcc)
                                {
                                    mSpSrcAcc.setSelection(accounts
                                            .size() - 1);
                                } else if (view == mSpDestAcc)
                                {
                                    mSpDestAcc.setSelection(accounts
                                            .size() - 1);
                                }
                            }

                            @Override
                            public void onCancelled()
                            {
                                if (view == mSpSrcAcc)
                                {
                                    mSpSrcAcc.revertSelection();
                                } else if (view == mSpDestAcc)
                                {
                                    mSpDestAcc.revertSelection();
                                }

                            }

                            @Override
                            public void onInvalidInput()
                            {
                                if (view == mSpSrcAcc)
                                {
                                    mSpSrcAcc.revertSelection();
                                } else if (view == mSpDestAcc)
                                {
                                    mSpDestAcc.revertSelection();
                                }

                            }
                        });
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    /**
     * Same pattern as the account listener for the single item spinner. A new list selects its
     * last entry, and cancel or invalid input reverts the selection.
     */
    private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id)
        {
            if (position == AdapterView.INVALID_POSITION)
            {
                main.vibrate2(getActivity());
                new KindDialog().showItemInputDialog(
                        getActivity(),
                        new KindDialog.ResultListener()
                        {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onListLoaded(List<? extends BaseItem> result)
                            {
                                items = (List<SimpleItem>) result;
                                itemAdapter = new ChoiceAdapter(
                                        getActivity(), items);
                                mSpItem.setAdapter(itemAdapter);
                                mSpItem.setSelection(items.size() - 1);
                            }

                            @Override
                            public void onCancelled()
                            {
                                mSpItem.revertSelection();
                            }

                            @Override
                            public void onInvalidInput()
                            {
                                mSpItem.revertSelection();
                            }
                        });
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }

    };

    /**
     * Names the field that onNumberResult writes to.
     */
    public enum EFocus
    {
        Money, Fee;
    }

    /**
     * Receives the number-pad result and writes it into the money or fee field, chosen by focus.
     * Empty results become "".
     */
    @Override
    public void onNumberResult(String result)
    {
        if (AppUtils.isEmpty(result))
            result = "";
        switch (focus)
        {
            case Money:
                mEdMoney.setText(result);
                break;
            case Fee:
                mEdMoneyFee.setText(result);
                break;
        }
    }

    /**
     * Reloads the sub kind spinner only when the kind position differs from kindPosition, then
     * records the new position. The initial selection made by showFeeDialog therefore causes no
     * reload.
     */
    private OnItemSelectedListener kindSelectedListener = new OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   final int position, long id)
        {
            if (kindSpinner.getSelectedItemPosition() != kindPosition)
            {
                main.vibrate2(getActivity());
                MoneyItem kind = kinds.get(kindSpinner.getSelectedItemPosition());
                subKinds = new DBMethod().loadSubKinds(getActivity(), DBMethod.EKindMode.expense, kind);
                List<String> subKindsString = new ArrayList<>();
                for (RateItem subKind : subKinds)
                {
                    subKindsString.add(subKind.title);
                }
                subKindAdapter = new ArrayAdapter<>(
                        getActivity(),
                        android.R.layout.simple_spinner_item,
                        subKindsString.toArray(new String[subKindsString.size()]));
                subKindAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subKindSpinner.setAdapter(subKindAdapter);
                kindPosition = position;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    /**
     * Colors the bottom bar, the three buttons and every field title from the current ThemeLib
     * resources.
     */
    private void applyTheme()
    {
        ThemeLib theme = new ThemeLib(getActivity());
        mBottom.setBackgroundResource(theme.getBgResource(ThemeLib.EBgMode.BottomBtnBG));
        mBtnSaveTrans.setTextColor(ContextCompat.getColor(getActivity(), theme.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
        mBtnFeeTrans.setTextColor(ContextCompat.getColor(getActivity(), theme.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
        mBtnTemplet.setTextColor(ContextCompat.getColor(getActivity(), theme.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
        mTitleMoney.setTextColor(ContextCompat.getColor(getActivity(),theme.getBgResource(ThemeLib.EBgMode.TextColor)));
        mTitleFeemon.setTextColor(ContextCompat.getColor(getActivity(),theme.getBgResource(ThemeLib.EBgMode.TextColor)));
        mTitleDate.setTextColor(ContextCompat.getColor(getActivity(),theme.getBgResource(ThemeLib.EBgMode.TextColor)));
        mTitleTranSrc.setTextColor(ContextCompat.getColor(getActivity(),theme.getBgResource(ThemeLib.EBgMode.TextColor)));
        mTitleTranDest.setTextColor(ContextCompat.getColor(getActivity(),theme.getBgResource(ThemeLib.EBgMode.TextColor)));
        mTitleItem.setTextColor(ContextCompat.getColor(getActivity(),theme.getBgResource(ThemeLib.EBgMode.TextColor)));
        mTitleRemark.setTextColor(ContextCompat.getColor(getActivity(),theme.getBgResource(ThemeLib.EBgMode.TextColor)));
    }
}
