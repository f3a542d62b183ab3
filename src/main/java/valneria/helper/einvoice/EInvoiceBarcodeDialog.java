/*
 * Shows the e-invoice mobile barcode dialog. It draws the stored mobile code as a Code 39 bitmap,
 * lets the user raise the screen brightness while the code is scanned, and offers to rebind the
 * code, pick the bound account and start a carrier sync. Preferences hold the codes, account id,
 * brightness level and switch state, and static fields copy them so that every instance sees the
 * same values. showBarcodeDialog must run before the click handlers, startSync or
 * relinkMobileCode, because they use the dialog, views and spinner it creates. Brightness is saved
 * when the dialog opens and restored when the dialog is cancelled, when sync starts or when the
 * switch is turned off. runSync makes sure the e-invoice category rows exist, then hands off to
 * EInvoiceHelper.syncCarrier and reports the outcome through ResultCallback.
 */
package valneria.helper.einvoice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.kyleduo.switchbutton.SwitchButton;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.WidgetBarcode;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.einvoice.EInvoiceHelper.EInvoiceDateRangeMode;
import valneria.utils.AppUtils;
import valneria.utils.BarcodeUtils;
import valneria.utils.DialogUtilis;
import valneria.viewcontroller.einvoice.TeachAssignActivity;
import valneria.viewcontroller.einvoice.TeachWidgetActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Works as the click listener for the link, sync, widget-teach and assign buttons, so one onClick
 * dispatches all four by view id.
 */
public class EInvoiceBarcodeDialog implements View.OnClickListener {
    private Context context = null;
    /**
     * Opened and closed around each query block, in showAccountPicker, startSync and runSync.
     */
    private valneria.helper.database.ValneRiaDatabaseHelper dbHelper;
    /**
     * Default shared preferences; showBarcodeDialog reads it again before loading the stored
     * values.
     */
    SharedPreferences prefs;
    /**
     * Created in showBarcodeDialog; startSync dismisses it and relinkMobileCode cancels it, so
     * neither may run before the dialog has been shown.
     */
    AlertDialog dialog;
    private LinearLayout barcodePanel;
    private TextView barcodeText;
    private ImageView barcodeImage;
    private Button linkButton;
    private Button syncButton;
    private ToggleButton einvSwitch;
    private SeekBar brightnessSeekBar;
    /**
     * These statics are shared by every instance and are refreshed from preferences each time
     * showBarcodeDialog runs.
     */
    public static String mobileCode;
    public static String verifyCode;
    public static Integer barcodeLight;
    /**
     * Brightness mode and level read from system settings when the dialog opens; they stay null if
     * reading them throws SettingNotFoundException.
     */
    public static Integer savedBrightnessMode;
    public static Integer savedBrightness;

    public static String einvCardCode = "EINV3201411080105";
    public static Boolean barcodeSwitchOn = false;
    /**
     * Zero means no account is bound; startSync then asks the user to pick one before syncing.
     */
    public static Integer einvAccount = 0;
    private Spinner dateSpinner;
    private ArrayAdapter<String> dateAdapter;
    String kindId = "0";
    String kindsId = "0";
    String defaultKindId = "0";
    String defaultKindsId = "0";

    public Cursor cursor;
    private Spinner accountSpinner;
    private ArrayAdapter<String> accountAdapter;
    /**
     * Parallel lists filled row by row from acc_table, so index i in each list describes the same
     * account and a spinner position indexes all of them.
     */
    private List<String> accountLabels = new ArrayList<String>();
    private List<String> accountKinds = new ArrayList<String>();
    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<Float> accountBalances = new ArrayList<Float>();
    private List<String> accountCodes = new ArrayList<String>();

    /**
     * Set by showBarcodeDialog and invoked by runSync once syncCarrier reports; it may be null, in
     * which case the result is dropped.
     */
    private ResultCallback callback = null;

    public EInvoiceBarcodeDialog(Context c) {
        this.context = c;
        dbHelper = new valneria.helper.database.ValneRiaDatabaseHelper(c);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns an empty string when no code has been stored, which isEinvLinked treats as not
     * linked.
     */
    public static String getMobileCode(Context context) {
        return AppUtils.getStringPref(context, "keyMobileCode", "");
    }

    public static String getVerifyCode(Context context) {
        return AppUtils.getStringPref(context, "keyVerifyCode", "");
    }

    public static int getEinvAccount(Context context) {
        return AppUtils.getIntPref(context, "keyEinvAccount", 0);
    }

    /**
     * Counts as linked only when all three values are set; for example account 5 with an empty
     * verify code gives false, and account 0 gives false whatever the codes are.
     */
    public static boolean isEinvLinked(Context context) {
        int account = getEinvAccount(context);
        String mobileCode = getMobileCode(context);
        String verifyCode = getVerifyCode(context);

        return (account != 0 && !AppUtils.isEmpty(mobileCode) && !AppUtils.isEmpty(verifyCode));
    }

    /**
     * Receives the sync result that runSync gets from EInvoiceHelper, without its message.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Loads the stored codes and brightness settings, builds the barcode view and its controls,
     * saves the current system brightness, applies the barcode brightness if the switch is on and
     * permitted, and shows the dialog.
     */
    public void showBarcodeDialog(final ResultCallback callback) {
        AnalyticsTracker.trackScreen(context, "手機條碼同步頁面");
        einvAccount = prefs.getInt("keyEinvAccount", 0);
        this.callback = callback;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mobileCode = prefs.getString("keyMobileCode", "");
        verifyCode = prefs.getString("keyVerifyCode", "");
        barcodeLight = prefs.getInt("keyBarcodeLight", 255);
        barcodeSwitchOn = prefs.getBoolean("keyBarcodeSwitch", false);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.einv_link, null);

        barcodePanel = (LinearLayout) view.findViewById(R.id.einv_barcode_panel);
        barcodePanel.setVisibility(View.VISIBLE);
        barcodeImage = (ImageView) view.findViewById(R.id.einv_barcode);
        // Code 39 encodes only upper-case letters, digits and a few symbols, so a lower-case code
        // would make the encoder throw.
        mobileCode = mobileCode.toUpperCase();
        try {
            // The bitmap is 1000 by 160 pixels; if encoding fails, for example on an empty code or
            // an unsupported character, the exception is printed and the image stays blank.
            barcodeImage.setImageBitmap(
                    BarcodeUtils.encodeAsBitmap(mobileCode, BarcodeFormat.CODE_39, 1000, 160));
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }

        final TextView mHintSyncTime = (TextView)view.findViewById(R.id.sync_time_hint);
        linkButton = (Button) view.findViewById(R.id.einv_link);
        syncButton = (Button) view.findViewById(R.id.einv_sync);
        barcodeText = (TextView) view.findViewById(R.id.barcode_text);
        brightnessSeekBar = (SeekBar) view.findViewById(R.id.einv_seekbar);
        einvSwitch = (ToggleButton) view.findViewById(R.id.einv_switch);
        SwitchButton swAput = (SwitchButton) view.findViewById(R.id.btn_auto_syn);
        // The auto-sync switch only writes its preference here; nothing else in this class reads
        // it.
        swAput.setChecked(AppUtils.getBooleanPref(context, "Pref_AutoSyncBarcode", false));
        swAput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.putBooleanPref(context, "Pref_AutoSyncBarcode",isChecked);
            }
        });

        dateSpinner = (Spinner) view.findViewById(R.id.spinner_date);
        String[] syncDate = context.getResources().getStringArray(R.array.listSyncBarcodeDate);
        dateAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, syncDate);
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(dateAdapter);
        // Position 0 maps to EInvoiceDateRangeMode.Normal in runSync, so each dialog starts with
        // the normal range.
        dateSpinner.setSelection(0);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows the hint as the label, " : ", then the stored time text, and hides it when no sync
        // time has been stored.
        String str = prefs.getString("keyLastSyncTime", "");
        if (AppUtils.isEmpty(str)) {
            mHintSyncTime.setVisibility(View.GONE);
        } else {
            mHintSyncTime.setText(context.getString(R.string.einvoice_last_sync_time) + " : " + str);
        }

        einvSwitch.setChecked(barcodeSwitchOn);
        // A ToggleButton has already flipped its checked state when onClick runs, so isChecked
        // here is the state the user just chose.
        einvSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canWriteSettings=true;
                // Permission is checked only when turning on, because turning off has to restore
                // the brightness whatever the result.
                if(einvSwitch.isChecked()){
                    canWriteSettings = hasWriteSettingsPermission(context);
                }

                // Without WRITE_SETTINGS the toggle is undone and the user is sent to the
                // permission screen, so the switch never shows on while the brightness cannot be
                // changed.
                if (einvSwitch.isChecked() && !canWriteSettings) {
                    einvSwitch.setChecked(false);
                    requestWriteSettingsPermission(context);
                } else {
                    barcodeSwitchOn = einvSwitch.isChecked();
                    brightnessSeekBar.setEnabled(barcodeSwitchOn);
                    AppUtils.putBooleanPref(context, "keyBarcodeSwitch", barcodeSwitchOn);
                    // Mode 0 is the manual brightness mode, needed so the system's automatic
                    // adjustment does not override the level written next.
                    if (barcodeSwitchOn) {
                        setBrightnessMode(context, 0);
                        if (setScreenBrightness(context, barcodeLight)) {
                            brightnessSeekBar.setProgress(barcodeLight);
                        }
                    } else {
                        // Restore the brightness saved when the dialog opened
                        if(savedBrightness != null && savedBrightnessMode != null) {
                            setScreenBrightness(context, savedBrightness);
                            setBrightnessMode(context, savedBrightnessMode);
                        }
                    }
                }
            }

        });

        // These are read before this method changes any brightness, so the values hold the state
        // the user had before the dialog opened.
        try {
            savedBrightnessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            savedBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (barcodeSwitchOn) setBrightnessMode(context, 0);

        // The barcode brightness is applied only with permission; otherwise the switch and seek
        // bar are turned off for this session, although the stored preference stays unchanged.
        if (barcodeSwitchOn && hasWriteSettingsPermission(context)) {
            brightnessSeekBar.setEnabled(true);
            setScreenBrightness(context, barcodeLight);
            brightnessSeekBar.setProgress(barcodeLight);
        } else {
            barcodeSwitchOn = false;
            einvSwitch.setChecked(barcodeSwitchOn);
            brightnessSeekBar.setEnabled(barcodeSwitchOn);
        }

        // onProgressChanged also fires for programmatic setProgress calls, so the seek bar set
        // above re-saves barcodeLight too; the level is saved only when the write succeeds.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (setScreenBrightness(context, progress)) {
                    barcodeLight = progress;
                    AppUtils.putIntPref(context, "keyBarcodeLight", progress);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A non-empty code shows the barcode panel and sync button and relabels the link button as
        // relink.
        barcodeText.setText(mobileCode);
        if (!mobileCode.isEmpty()) {
            barcodePanel.setVisibility(View.VISIBLE);
            syncButton.setVisibility(View.VISIBLE);
            linkButton.setText(context.getResources().getString(R.string.einv_btn_relink));
        }

        view.findViewById(R.id.einv_teach_widget).setOnClickListener(this);
        syncButton.setOnClickListener(this);
        linkButton.setOnClickListener(this);
        view.findViewById(R.id.einv_assign).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.einv_link_title))
                .setView(view);
        // Cancelling by back press, or through dialog.cancel in relinkMobileCode, restores the
        // brightness and mode saved at open when the barcode brightness was active.
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (barcodeSwitchOn) {
                            try {
                                setScreenBrightness(context, savedBrightness);
                                setBrightnessMode(context, savedBrightnessMode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
        dialog = builder.create();
        dialog.show();

        // Checked again after the dialog is visible so the permission prompt appears above it.
        if (barcodeSwitchOn && !hasWriteSettingsPermission(context)) {
            requestWriteSettingsPermission(context);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Gives haptic feedback before any of the four button actions.
        main.vibrate2(context);

        switch(id) {
            case R.id.einv_link: {
                relinkMobileCode();
                break;
            }
            case R.id.einv_teach_widget: {
                Intent intent = new Intent();
                intent.setClass(context, TeachWidgetActivity.class);
                context.startActivity(intent);
                break;
            }
            case R.id.einv_sync: {
                startSync();
                break;
            }
            case R.id.einv_assign: {
                Intent intent = new Intent();
                intent.setClass(context, TeachAssignActivity.class);
                context.startActivity(intent);
                break;
            }
        }
    }

    /**
     * After the user confirms, clears the stored mobile and verify codes, refreshes the widgets,
     * hides the barcode controls and cancels the dialog, which restores brightness through the
     * cancel listener, then restarts the linking flow when the context is MainMenu.
     */
    private void relinkMobileCode() {
        DialogUtilis.showConfirmDialog(context, context.getString(R.string.alert_title),
                "確定要重新綁定手機條碼？",
                new DialogUtilis.ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean yes) {
                        if (yes) {
                            AnalyticsTracker.trackFinance(context, "手機條碼-重新綁定");
                            mobileCode = "";
                            verifyCode = "";
                            AppUtils.putStringPref(context, "keyMobileCode", mobileCode);
                            AppUtils.putStringPref(context, "keyVerifyCode", verifyCode);

                            // The widget is refreshed at once so it stops showing the old code.
                            notifyWidgetUpdate();
                            barcodePanel.setVisibility(View.GONE);
                            syncButton.setVisibility(View.GONE);

                            dialog.cancel();

                            if (context != null && context instanceof MainMenu) {
                                ((MainMenu) context).startMobileBarcodeSync();
                            }
                        }
                    }
                });
    }

    /**
     * Fills the parallel account lists from acc_table, shows them in a spinner, and on OK saves
     * the chosen account id, refreshes the widgets and reports true to the callback; Cancel
     * reports false.
     */
    public void showAccountPicker(final DialogUtilis.ConfirmCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.accselect, null);

        Integer j = 0;
        SQLiteDatabase db = dbHelper.openDatabase();
        // Uses columns by index: 0 is the id, 1 the name, 2 the code shown in the rate text, 4 the
        // balance and 6 the kind, with rows ordered by accsort from highest to lowest.
        cursor = db.rawQuery("select * from acc_table order by accsort desc", null);
        accountLabels.clear();
        accountIds.clear();
        accountBalances.clear();
        accountKinds.clear();
        accountCodes.clear();
        if (cursor.moveToFirst()) {
            do {
                String rateText = "";
                String balanceText = "";
                // The label is the name, then "(" + column 2 + ":1)," if rates are shown, then two
                // spaces, the sign name and the formatted balance unless balances are hidden; for
                // example a row named Cash with code 1 and showRate on starts as "Cash(1:1),".
                if (main.showRate) {
                    rateText = "(" + cursor.getString(2) + ":1),";
                }
                if (!main.hideBalance) {
                    balanceText = "  " + main.signName + main.formatNumber("", cursor.getFloat(4));
                }

                accountLabels.add(cursor.getString(1) + rateText + balanceText);
                accountIds.add(cursor.getInt(0));
                accountBalances.add(cursor.getFloat(4));
                accountCodes.add(cursor.getString(2));
                // An empty or "0" kind is stored as "m1", so accountKinds never holds an empty
                // value.
                String s = cursor.getString(6);
                if (!AppUtils.isEmpty(s) && !s.equalsIgnoreCase("0")) {
                    accountKinds.add(cursor.getString(6));
                } else {
                    accountKinds.add("m1");
                }
                j++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        accountSpinner = (Spinner) view.findViewById(R.id.a_account);
        accountAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item,
                accountLabels.toArray(new String[accountLabels.size()]));
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(accountAdapter);
        // Preselects the position that main.indexOfValue returns for the currently bound account
        // id.
        accountSpinner.setSelection(main.indexOfValue(accountIds, einvAccount));

        new android.app.AlertDialog.Builder(context)
            .setTitle(context.getResources().getString(R.string.mobile_account))
            .setView(view)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The spinner position indexes accountIds because both come from the same row
                    // order.
                    einvAccount = accountIds.get(accountSpinner.getSelectedItemPosition());

                    AppUtils.putIntPref(context, "keyEinvAccount", einvAccount);
                    AnalyticsTracker.trackFinance(context, "手機條碼-綁定歸戶");

                    notifyWidgetUpdate();

                    if(callback!=null) callback.onConfirm(true);


                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(callback!=null) callback.onConfirm(false);
                }
            }).show();
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast to WidgetBarcode carrying all of its current
     * widget ids, so every placed barcode widget redraws from the updated preferences.
     */
    private void notifyWidgetUpdate() {
        int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetBarcode.class));
        Intent intent = new Intent(context, WidgetBarcode.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Closes the barcode dialog, restores brightness, and runs the sync, first asking for an
     * account when none is bound.
     */
    private void startSync() {
        // dismiss does not fire the cancel listener, so the brightness restore below is repeated
        // here.
        dialog.dismiss();

        if (barcodeSwitchOn) {
            try {
                setScreenBrightness(context, savedBrightness);
                setBrightnessMode(context, savedBrightnessMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // No account bound yet: let the user pick one before syncing
        if (einvAccount == 0) {
            // Builds the same account list and spinner as showAccountPicker; on OK the chosen id
            // is saved and the sync runs, while Cancel ends without syncing.
            LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.accselect, null);

            Integer j = 0;
            SQLiteDatabase db = dbHelper.openDatabase();
            cursor = db.rawQuery("select * from acc_table order by accsort desc", null);
            accountLabels.clear();
            accountIds.clear();
            accountBalances.clear();
            accountKinds.clear();
            accountCodes.clear();
            if (cursor.moveToFirst()) {
                do {
                    String rateText = "";
                    String balanceText = "";
                    if (main.showRate) {
                        rateText = "(" + cursor.getString(2) + ":1),";
                    }
                    if (!main.hideBalance) {
                        balanceText = "  " + main.signName + main.formatNumber("", cursor.getFloat(4));
                    }

                    accountLabels.add(cursor.getString(1) + rateText + balanceText);
                    accountIds.add(cursor.getInt(0));
                    accountBalances.add(cursor.getFloat(4));
                    accountCodes.add(cursor.getString(2));
                    String s = cursor.getString(6);
                    if (!AppUtils.isEmpty(s) && !s.equalsIgnoreCase("0")) {
                        accountKinds.add(cursor.getString(6));
                    } else {
                        accountKinds.add("m1");
                    }
                    j++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

            accountSpinner = (Spinner) view.findViewById(R.id.a_account);
            accountAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item,
                    accountLabels.toArray(new String[accountLabels.size()]));
            accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(accountAdapter);
            accountSpinner.setSelection(main.indexOfValue(accountIds, einvAccount));

            new android.app.AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.mobile_account))
                    .setView(view)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The static field is updated as well as the preference, so later
                            // calls in this process see the bound account.
                            einvAccount = accountIds.get(accountSpinner.getSelectedItemPosition());

                            AppUtils.putIntPref(context, "keyEinvAccount", einvAccount);


                            runSync(false);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else {
            runSync(false);
        }
    }

    /**
     * Looks up the e-invoice category and subcategory by the einv_kind label, inserting either one
     * when missing, then packs the sync settings into a bundle, maps the date spinner to a range
     * mode and starts EInvoiceHelper.syncCarrier.
     */
    private void runSync(boolean backgroundDownload) {
        // Make sure the e-invoice category and subcategory exist
        SQLiteDatabase db = dbHelper.openDatabase();
        Cursor cursor = db.rawQuery("select _id FROM " +
                "kind_table"
                + " WHERE kindtext =? ", new String[]{
                context.getResources().getString(R.string.einv_kind)});
        // When no category has that label, a row with rate 1 and picture k10 is inserted, and its
        // id is taken as the highest _id in the table.
        if (cursor.getCount() == 0) {
            db.execSQL("insert  INTO "
                    + "kind_table"
                    + " (kindtext,rate,pic) VALUES (?,?,?)  ", new String[]{
                    context.getResources().getString(R.string.einv_kind),
                    "1", "k10"
            });
            Cursor clast = db.rawQuery("SELECT _id FROM " +
                    "kind_table" + " order by _id desc", null);
            clast.moveToFirst();
            kindId = clast.getString(0);
            clast.close();
        } else {
            cursor.moveToFirst();
            kindId = cursor.getString(0);
        }

        cursor.close();
        cursor = db.rawQuery("select _id FROM " +
                "kinds_table"
                + " WHERE kindstext =? ", new String[]{
                context.getResources().getString(R.string.einv_kind)});
        // The subcategory is matched by the same label and, when created, is tied to the category
        // id found just above, so the category lookup must come first.
        if (cursor.getCount() == 0) {
            db.execSQL("insert  INTO "
                    + "kinds_table"
                    + " (kindid,kindstext,rate,pic) VALUES (?,?,?,?)  ", new String[]{
                    kindId,
                    context.getResources().getString(R.string.einv_kind),
                    "1", "k10"
            });
            Cursor clast = db.rawQuery("SELECT _id FROM " +
                    "kinds_table" + " order by _id desc", null);
            clast.moveToFirst();
            kindsId = clast.getString(0);
            clast.close();
        } else {
            cursor.moveToFirst();
            kindsId = cursor.getString(0);
        }

        cursor.close();
        db.close();



        Bundle bundle = new Bundle();

        AnalyticsTracker.trackFinance(context, "手機條碼-準備同步");
        int nEinvAccount = AppUtils.getIntPref(context, "keyEinvAccount",Integer.valueOf("0"));

        String mobilCode = AppUtils.getStringPref(context, "keyMobileCode","");
        String verifyCode = AppUtils.getStringPref(context, "keyVerifyCode","");
        String cardCode = "3J0002";
        int nSyncDate =dateSpinner.getSelectedItemPosition();

        bundle.putString("keyKindID", this.kindId);
        bundle.putString("keyKindIDs",this.kindsId);
        bundle.putString("keyCardType", cardCode);
        bundle.putInt("keyEinvAccount", nEinvAccount);
        bundle.putString("keyMobileCode", mobilCode);
        bundle.putString("keyVerifyCode", verifyCode);
        bundle.putBoolean("keyOpenBackgroundDownload", backgroundDownload);
        // A background download always uses date mode 0; otherwise the spinner position is stored.
        if(backgroundDownload){
            bundle.putInt("keyDateSyncMode", 0);
        }else{
            bundle.putInt("keyDateSyncMode", nSyncDate);
        }

        int position = dateSpinner.getSelectedItemPosition();
        EInvoiceDateRangeMode mode = EInvoiceDateRangeMode.Normal;
        // Positions 0 to 3 map to Normal, OneMonth, ThreeMonth and SixMonth; any other position
        // keeps Normal.
        switch (position) {
            case 0:
                mode = EInvoiceDateRangeMode.Normal;
                break;
            case 1:
                mode = EInvoiceDateRangeMode.OneMonth;
                break;
            case 2:
                mode = EInvoiceDateRangeMode.ThreeMonth;
                break;
            case 3:
                mode = EInvoiceDateRangeMode.SixMonth;
                break;
        }

        // The result from the helper is forwarded to the callback given to showBarcodeDialog; the
        // message is not passed on.
        new EInvoiceHelper(context).syncCarrier(context, mode, false, new EInvoiceHelper.ResultCallback() {
            @Override
            public void onResult(boolean result, String message) {
                if(callback != null) callback.onResult(result);
            }
        });
    }


    
    /**
     * Returns false when the context is null or WRITE_SETTINGS is not granted. Otherwise it
     * returns true, even below API 17 when the context is not an Activity and nothing was changed.
     */
    private boolean setScreenBrightness(Context context, int value) {

        if (context == null || !hasWriteSettingsPermission(context)) {
            return false;
        }

        // From API 17 the system setting is written; before that only the activity's brightness is changed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // From API 17 the system-wide setting is written, in the 0 to 255 range the seek bar
            // supplies.
            Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, value);
        } else {
            try {
                if (context instanceof Activity) {
                    // Below API 17 the 0 to 255 value becomes a window fraction with a floor of
                    // 0.1; for example 20 gives about 7.8 percent and so 0.1, while 128 gives
                    // about 50.2 percent and so about 0.502.
                    float percent = value / 255f * 100;
                    WindowManager.LayoutParams params = ((Activity)context).getWindow().getAttributes();
                    if (percent < 10f) {
                        params.screenBrightness = 0.1f;
                    } else {
                        params.screenBrightness = percent / 100;
                    }
                    ((Activity)context).getWindow().setAttributes(params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Writes the system brightness mode, where 0 is manual, and returns false without writing when
     * permission is missing.
     */
    private boolean setBrightnessMode(Context context, int value) {
        if (context == null || !hasWriteSettingsPermission(context)) {
            return false;
        }
        android.provider.Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, value);

        return true;
    }

    /**
     * Below API 23 the permission is granted at install, so any non-null context counts as
     * permitted; from API 23 Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasWriteSettingsPermission(Context context) {
        boolean result = false;
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean canWriteSettings = Settings.System.canWrite(context);
                if (canWriteSettings) {
                    result = true;
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Asks the user whether to open the system screen for granting this app permission to modify
     * system settings.
     */
    private void requestWriteSettingsPermission(final Context context) {
        DialogUtilis.showConfirmDialog(context, context.getString(R.string.alert_title),
                context.getString(R.string.open_brightness_permission),
                new DialogUtilis.ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean yes) {
                        if (yes) {
                            // The intent is scoped to this package, and NEW_TASK allows starting
                            // it from a context that is not an Activity.
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                            .setData(Uri.parse("package:" + context.getPackageName()))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            // Declining turns the switch off for this session only; the stored
                            // switch preference is not changed here.
                            barcodeSwitchOn = false;
                            einvSwitch.setChecked(barcodeSwitchOn);
                        }
                    }
                });
    }
}
