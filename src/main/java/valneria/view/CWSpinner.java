/*
 * Provides a spinner-like control that shows the chosen item's icon and text and, when tapped,
 * opens a dimmed dialog listing the ChoiceAdapter's items plus an optional entry for adding a new
 * one. A pick from the list updates the display and selectedPosition. The new entry reports
 * position -1 and copies selectedPosition into committedPosition, which revertSelection later
 * restores. The item-selected listener gets null views and the position on each dialog pick and on
 * setSelection; the other setters change the selection without calling it.
 */
package valneria.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.R;

import valneria.utils.AppUtils;
import valneria.viewcontroller.adapter.ChoiceAdapter;
import com.lib.valneria.main;

/**
 * Registers itself as its own click listener in the constructor, so a tap anywhere on it opens the
 * dialog.
 */
public class CWSpinner extends LinearLayout implements View.OnClickListener {

    private TextView textView;
    private ImageView imageView;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private OnSpinnerOpenListener spinnerOpenListener;
    /**
     * selectedPosition is the current choice; committedPosition holds the value saved when the new
     * entry was last picked.
     */
    private int selectedPosition = 0;
    private int committedPosition = 0;

    public enum ECWSpinMode {
        InKind, InKinds, OutKind, OutKinds, Account, Project
    }

    ;

    public enum ECWSpinColor {
        Normal, Pink
    }

    ;

    private Context context;
    private ChoiceAdapter adapter;
    /**
     * Sets the dialog header background and is read each time the dialog opens.
     */
    private int colorRes = R.drawable.cus_dlg_top_bg;
    private String title = "";
    private String addText = "";
    /**
     * When false, the new entry is hidden, so -1 cannot be picked.
     */
    private boolean showAdd = true;

    public CWSpinner(Context context) {
        this(context, null);
    }

    public CWSpinner(Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.cwspinner_layout, this);
        this.context = context;

        textView = (TextView) v.findViewById(R.id.textview);
        imageView = (ImageView) v.findViewById(R.id.imageview);

        // Title and new-entry text come from string resources until setTitles replaces them.
        title = context.getString(R.string.out_in_dlg_title1);
        addText = context.getString(R.string.out_in_dlg_add1);

        setOnClickListener(this);
    }

    private void updateDisplay(int iconID, String text) {
        imageView.setImageResource(iconID);
        textView.setText(text);
    }

    public void setTitles(String title, String add) {
        this.title = title;
        this.addText = add;
    }

    /**
     * Shows the first item but leaves selectedPosition unchanged, so the display and
     * getSelectedItemPosition can disagree until a selection is set.
     */
    public void setAdapter(ChoiceAdapter adapter) {
        this.adapter = adapter;
        updateDisplay(this.adapter.getIconRes(0), this.adapter.getText(0));
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener lsn) {
        this.itemSelectedListener = lsn;
    }

    public void setOnIClickListener(OnSpinnerOpenListener lsn) {
        this.spinnerOpenListener = lsn;
    }

    /**
     * Clamps the position into the adapter's range, so 7 with five items becomes 4. With an empty
     * adapter, a position of zero or more becomes -1.
     */
    public void setSelection(int position) {
        if (position < 0)
            position = 0;
        else if (position >= adapter.getCount())
            position = adapter.getCount() - 1;

        updateDisplay(this.adapter.getIconRes(position), this.adapter.getText(position));
        selectedPosition = position;
        if (this.itemSelectedListener != null)
            itemSelectedListener.onItemSelected(null, null, position, 0);
    }

    /**
     * Clamps and updates the display like setSelection but does not notify the listener.
     */
    public void selectPosition(int position, boolean callback) {
        if (position < 0)
            position = 0;
        else if (position >= adapter.getCount())
            position = adapter.getCount() - 1;

        updateDisplay(this.adapter.getIconRes(position), this.adapter.getText(position));
        selectedPosition = position;
    }

    public void setSelectionWithNoCallback(int position) {
        if (position < 0)
            position = 0;
        else if (position >= adapter.getCount())
            position = adapter.getCount() - 1;

        updateDisplay(this.adapter.getIconRes(position), this.adapter.getText(position));
        selectedPosition = position;
    }

    /**
     * Changes only the stored position; the shown icon and text stay as they are.
     */
    public void revertSelection() {
        selectedPosition = committedPosition;
    }

    public void setColorMode(int colorRes) {
        this.colorRes = colorRes;
    }

    public void setShowAdd(boolean show) {
        this.showAdd = show;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /**
     * Reads the visible text, which follows the last displayed item rather than selectedPosition.
     */
    public String getSelectedTitle() {
        return textView.getText().toString();
    }

    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public void onClick(View v) {
        main.vibrate2(context);


        if (spinnerOpenListener != null)
            spinnerOpenListener.onOpen();

        showDialog(context, adapter, title, addText, new OnDialogItemClickListener() {
            @Override
            public void onItemPicked(int position) {
                // The item listener, when set, is notified of every pick.
                if (position == -1) {
                    // The new entry leaves the display unchanged and commits the current
                    // selection, so revertSelection can return to it.
                    committedPosition = selectedPosition;
                    if (itemSelectedListener != null)
                        itemSelectedListener.onItemSelected(null, null, -1, 0);
                } else {
                    updateDisplay(adapter.getIconRes(position), adapter.getText(position));
                    selectedPosition = position;
                    if (itemSelectedListener != null)
                        itemSelectedListener.onItemSelected(null, null, position, 0);
                }
            }
        });
    }

    public interface OnDialogItemClickListener {
        public void onItemPicked(int position);
    }

    /**
     * Shows the item list dialog; picking the "new" entry reports position -1.
     */
    public void showDialog(final Context context, ChoiceAdapter adapter, String dialogTitle, String add, final OnDialogItemClickListener listener) {
        final Dialog menu = new Dialog(context, R.style.NewDialog);
        this.context = context;

        // The cast requires an Activity, and replacing this.context makes later vibrations use
        // this context.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View v = inflater.inflate(R.layout.custom_list_dialog, null);

        RelativeLayout btnNew = (RelativeLayout) v.findViewById(R.id.btn_new);
        RelativeLayout top = (RelativeLayout) v.findViewById(R.id.top);
        TextView textTitle = (TextView) v.findViewById(R.id.text_title);
        TextView textNew = (TextView) v.findViewById(R.id.text_new);
        final ListView listView = (ListView) v.findViewById(R.id.listview);
        textTitle.setText(dialogTitle);
        textNew.setText(add);

        // Both the new entry and the list rows dismiss the dialog before calling the listener.
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.vibrate2(CWSpinner.this.context);
                menu.dismiss();
                listener.onItemPicked(-1);
            }
        });

        // 부가항목 시주
        if (!showAdd)
            btnNew.setVisibility(View.GONE);

        top.setBackgroundResource(colorRes);

        // The list's own LayoutParams object is sized to three fifths of the screen height and
        // four fifths of the width using integer division, and the same object is set on the root
        // view. A 1080 by 1920 screen gives 864 by 1152.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listView.getLayoutParams();
        params.height = (getScreenHeight(context) / 5) * 3;
        params.width = (int)((getScreenWidth(context) / 5) * 4);
        v.setLayoutParams(params);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View vv, int position, long id) {
                main.vibrate2(CWSpinner.this.context);
                menu.dismiss();
                listener.onItemPicked(position);
            }
        });

        // Android requires the title feature to be requested before setContentView.
        menu.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets the layout draw its own shape, and a dim amount of
        // 0.7 darkens the screen behind.
        menu.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        menu.setContentView(v);

        WindowManager.LayoutParams lp = menu.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        menu.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        menu.show();
    }

    /**
     * Uses getSize from API 13 and the deprecated getter below that.
     */
    private int getScreenWidth(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth(); // deprecated
        }
        return width;
    }

    /**
     * Uses the same version split as getScreenWidth, reading the height instead.
     */
    private int getScreenHeight(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight(); // deprecated
        }
        return height;
    }

    public interface OnSpinnerOpenListener {
        public void onOpen();
    }
}
