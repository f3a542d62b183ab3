/*
 * Builds the add and edit dialogs for income and expense categories, their subcategories and
 * items, plus the icon pickers used while editing a category. showKindInputDialog stores the
 * context and preview ImageView in instance fields and seeds iconCode by mode. The two picker
 * listeners read those fields, replace iconCode and the preview when an icon is tapped, and the OK
 * handler then writes the title and iconCode through ValneRiaDatabaseHelper. After each save the
 * helper is closed and the outcome goes to the caller, either as onSaved or as a list reloaded
 * through DBMethod. Two static helpers find a list position by record id and test a kind number.
 */
package valneria.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.model.BaseItem;
import valneria.model.ExtendedItem;
import valneria.model.MoneyItem;
import valneria.model.RateItem;
import valneria.model.SimpleItem;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;

import java.util.List;

/**
 * Category of Income or Expense dialog
 * 收入或支出類型的選單
 */
public class KindDialog {

	/**
	 * Set by showKindInputDialog and read by both icon pickers for inflation, theming and
	 * vibration, so the pickers only work after that method has run on this instance.
	 */
	private Context context = null;
	/**
	 * Preview image inside the open category dialog; the pickers replace its drawable so the user
	 * sees the choice before pressing OK.
	 */
	private ImageView iconView = null;
	/**
	 * Current icon code saved to the "pic" column on OK. Each call to showKindInputDialog
	 * overwrites it by mode, so this initial value never reaches the database. One instance holds
	 * one selection at a time, and a second open dialog on the same instance shares it.
	 */
	private String iconCode = "i99";


	/**
	 * Lets showKindInputDialog accept either a ResultListener or a SavedListener; the handlers
	 * pick the callback with instanceof, so a listener implementing neither gets no calls.
	 */
	public interface BaseListener {}

	/**
	 * Gets the reloaded list after a save, onCancelled from the Cancel button, and onInvalidInput
	 * when the text field was empty on OK.
	 */
	public interface ResultListener extends BaseListener {
		void onListLoaded(List<?extends BaseItem> list);
		void onCancelled();
		void onInvalidInput();
	}

	/**
	 * Used instead of a list reload: when the listener is a SavedListener, only onSaved is called
	 * after a category save and no list is loaded.
	 */
	public interface SavedListener extends BaseListener {
		void onSaved();
	}

	/**
	 * Callback carrying a saved flag and the ExtendedItem it refers to.
	 */
	public interface AccountSavedListener extends BaseListener {
		void onAccountSaved(boolean saved, ExtendedItem item);
	}


	/**
	 * Passes isNew true with a fresh MoneyItem, so the OK branch inserts a row rather than
	 * updating by recordId.
	 */
	public void showAddKindDialog(final Context context, final ResultListener listener, final DBMethod.EKindMode mode) {

		showKindInputDialog(context, true, new MoneyItem(), listener, mode);

	}

	
	/**
	 * Show category of Income or Expense dialog
	 * 顯示收入或支出類型的對話框
	 * @param context context
	 * @param isNew boolean
	 * @param item MoneyItem
	 */
	public void showKindInputDialog(final Context context, boolean isNew, final MoneyItem item, final BaseListener listener, final DBMethod.EKindMode mode) {

	    // Layout holding the name field, the clickable icon group and the preview image; all three
	    // are looked up below.
	    View view = LayoutInflater.from(context).inflate(R.layout.kindinput, null);
	    final EditText input = (EditText)view.findViewById(R.id.input_kind);
	    RelativeLayout RLayout = (RelativeLayout)view.findViewById(R.id.icon_group);
	    iconView = (ImageView)view.findViewById(R.id.preIcon_kind);

	    // 依收入或支出 設定初始圖示
	    switch(mode) {
	    // Expense mode gives the icon group the expense picker and shows k99 as the starting icon.
	    // mode must not be null, since a switch on a null enum throws.
	    case expense:
	    	iconCode = "k99";
			// Tapping the icon group opens the picker, which writes back into iconCode and
			// iconView rather than returning a value.
			RLayout.setOnClickListener(expenseIconListener);
			iconView.setImageResource(R.drawable.k99);
			break;
	    // Income mode does the same with the income picker and i99.
	    case income:
	    	iconCode = "i99";
			RLayout.setOnClickListener(incomeIconListener);
			iconView.setImageResource(R.drawable.i99);
	    	break;
	    }

	    // Editing replaces the mode default with the stored title and icon code. Example: an
	    // expense item with icon "k5" starts with iconCode "k5", and if the user then picks
	    // kindIcon7 the OK branch saves "k7".
	    if(!isNew) {
	        input.setText(item.title);
	        iconCode = item.icon;
	        if(mode == DBMethod.EKindMode.expense)
	        	iconView.setImageResource(main.resolveDrawable(context, item.icon, R.drawable.k99));
	        else
	        	iconView.setImageResource(main.resolveDrawable(context, item.icon, R.drawable.i99));
	    }
	    // Stored before the dialog is shown, so it is set by the time any picker click can read
	    // it.
	    this.context = context;
	    new AlertDialog.Builder(context)
	    .setTitle(context.getString(R.string.in_new_kind))
	    .setView(view)
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        // On OK, an empty name shows a message and reports onInvalidInput, and nothing is
	        // written. Since Builder buttons dismiss the dialog, the input dialog is already
	        // closed either way.
	        public void onClick(DialogInterface dialog, int whichButton) {
                if(AppUtils.isEmpty(input.getText().toString())){
                    DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title), context.getString(R.string.msg_addnull));
                    if(listener!=null){
                        if(listener instanceof ResultListener){
                            ((ResultListener)listener).onInvalidInput();
                        }
                    }
                } else {
                    // A helper is opened for this save only and closed before the list reload,
                    // which goes through DBMethod on its own.
                    final ValneRiaDatabaseHelper database = new ValneRiaDatabaseHelper(context);
                    // The caller's item is updated in place, so code holding the same MoneyItem
                    // sees the new title and icon even when only onSaved is called.
                    item.title = input.getText().toString();
                    item.icon = iconCode;

                    switch (mode) {
                    case expense:
                        // isNew decides insert versus update; for an update item.recordId must
                        // name the existing expense row.
                        if(isNew)
                            database.insertKind(input.getText().toString(), iconCode);
                        else {
                            // Title and icon are written as two separate column updates on the row
                            // with item.recordId. The "pic" column stores the icon code string, not a
                            // resource id.
                            database.updateColumn("kind_table", item.recordId, "kindtext", input.getText().toString());
                            database.updateColumn("kind_table", item.recordId, "pic", iconCode.toString());
                        }
                        break;
                    // Income mirrors the expense branch against the income tables and insert
                    // method.
                    case income:
                        if(isNew) {
                            database.insertInKind(input.getText().toString(), iconCode);
                        } else {
                            // Income edits touch "in_kind_table" with the same two-column update
                            // as expense.
                            database.updateColumn("in_kind_table", item.recordId, "kindtext", input.getText().toString());
                            database.updateColumn("in_kind_table", item.recordId, "pic", iconCode.toString());
                        }
                        break;
                    }

                    // Closed before the listener runs, so callbacks that open the database do not
                    // overlap this helper.
                    database.close();
                    // SavedListener takes priority: if the listener is one, no list is loaded.
                    // Otherwise the kinds for this mode are reloaded and given to a
                    // ResultListener.
                    if(listener!=null){
                        if(listener instanceof SavedListener){
                            ((SavedListener)listener).onSaved();
                        } else {
                            // Loads the full category list for this mode after the write, so the
                            // new or edited entry is included.
                            List<MoneyItem> list = new DBMethod().loadKinds(context, mode);
                            if(listener!=null)  if(listener!=null){
                                if(listener instanceof ResultListener){
                                    ((ResultListener)listener).onListLoaded(list);
                                }
                            }
                        }
                    }
                }
	        }
	    })
	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        // Only a ResultListener hears about Cancel; a SavedListener gets no callback.
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	if(listener!=null){
	        		if(listener instanceof ResultListener){
	        			((ResultListener)listener).onCancelled();
	        		}
              	}
	        }
	    })
	    .show();

	}

	/**
	 * Show subcategory of Income or Expense dialog
	 * @param context Object
	 * @param listener CallBack
	 */	
	public void showSubKindInputDialog(final Context context, final ResultListener listener, final DBMethod.EKindMode mode, final MoneyItem kind) {

	    // Uses the same single-field layout as showItemInputDialog; this dialog has no icon.
	    View view = LayoutInflater.from(context).inflate(R.layout.datainput, null);
	    final EditText input = (EditText)view.findViewById(R.id.input);

	    new AlertDialog.Builder(context)
	    .setTitle(context.getString(R.string.in_new_skind))
	    .setView(view)
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        // Empty text shows the message and calls onInvalidInput; otherwise the subcategory is
	        // inserted under kind and the reloaded list is returned. kind is only dereferenced on
	        // the save path.
	        public void onClick(DialogInterface dialog, int whichButton) {
	            if(AppUtils.isEmpty(input.getText().toString())){
	                DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title), context.getString(R.string.msg_addnull));
	            	if(listener!=null){
		            	listener.onInvalidInput();
	            	}
	            } else {
		            final ValneRiaDatabaseHelper database = new ValneRiaDatabaseHelper(context);

		            // Only mode picks the table; with a null mode the switch throws before
		            // anything is written.
		            switch(mode) {
		            case expense:
		            	// The subcategory is attached to the parent kind through kind.recordId. After
		            	// the insert, the list reloaded for that parent is handed to the listener.
		            	database.insertSubkind(Integer.valueOf(kind.recordId), input.getText().toString());
		            	break;
		            // Income subcategories go through insertInSubkind with the same parent id
		            // taken from kind.recordId.
		            case income:
		            	database.insertInSubkind(Integer.valueOf(kind.recordId), input.getText().toString());
		            	break;
		            }
		            // Closed before loadSubKinds so the reload runs separately from this helper.
		            database.close();
		            // Reloaded for the same mode and parent kind, so the list holds only that
		            // kind's subcategories, the new one among them.
		            List<RateItem> list = new DBMethod().loadSubKinds(context, mode, kind);
	            	if(listener!=null){
	            		listener.onListLoaded(list);
	            	}
	            }
	        }
	    })
	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        // Cancel writes nothing and reports onCancelled.
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	if(listener!=null){
	        		listener.onCancelled();
	        	}
	        }
	    })
	    .show();

	}

	/**
	 * 開啟新增帳戶Dialog
	 * @param context 開啟Acticity
	 * @param listener 回傳值取用
	 */
	public void showAccountInputDialog(final Context context, final ResultListener listener) {

		// Account entry is handled by AccountDialog, always in new mode with an empty
		// ExtendedItem, with the listener passed straight through.
		AccountDialog dialog = new AccountDialog();
		dialog.show(context, true, new ExtendedItem(), listener);

	}

	/**
	 * 開啟新增品項Dialog
	 * @param context
	 * @param listener
	 */
	public void showItemInputDialog(final Context context, final ResultListener listener) {

	    // Same single-field layout as the subcategory dialog; items are stored by name alone.
	    View view = LayoutInflater.from(context).inflate(R.layout.datainput, null);
	    final EditText input = (EditText)view.findViewById(R.id.input);

	    new AlertDialog.Builder(context)
	    .setTitle(context.getString(R.string.in_new_item))
	    .setView(view)
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        // The empty check matches the other dialogs: message plus onInvalidInput, and no
	        // insert.
	        public void onClick(DialogInterface dialog, int whichButton) {
	            if(AppUtils.isEmpty(input.getText().toString())){
	                DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title), context.getString(R.string.msg_addnull));
	            	if(listener!=null){
		            	listener.onInvalidInput();
	            	}
	            } else {
		            final ValneRiaDatabaseHelper database = new ValneRiaDatabaseHelper(context);
		            // Only the name is stored; there is no mode or parent here, so items form one
		            // flat list.
		            database.insertItem(input.getText().toString());
		            database.close();
		            // The whole item list is reloaded after closing the helper and handed to the
		            // listener.
		            List<SimpleItem> retItem = new DBMethod().loadItems(context); 
	            	if(listener!=null){
	            		listener.onListLoaded(retItem);
	            	}
	            }
	        }
	    })
	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        // Cancel writes nothing and reports onCancelled.
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	if(listener!=null){
	        		listener.onCancelled();
	        	}
	        }
	    })
	    .show();

	}

	
	/**
	 * change Expense Mode icon
	 * 選擇新的 支出類別 圖示
	 */
	private OnClickListener expenseIconListener = new OnClickListener() {

		private AlertDialog.Builder kindDialogBuilder;
		// Holds the picker opened most recently so kindClickListener can dismiss it after a
		// choice.
		private Dialog kindDialog;

		// These 40 fields are reassigned on every open, so the identity checks in
		// kindClickListener compare against the views of the picker that is currently showing.
		private ImageView kindIcon1;
		private ImageView kindIcon2;
		private ImageView kindIcon3;
		private ImageView kindIcon4;
		private ImageView kindIcon5;
		private ImageView kindIcon6;
		private ImageView kindIcon7;
		private ImageView kindIcon8;
		private ImageView kindIcon9;
		private ImageView kindIcon10;
		private ImageView kindIcon11;
		private ImageView kindIcon12;
		private ImageView kindIcon13;
		private ImageView kindIcon14;
		private ImageView kindIcon15;
		private ImageView kindIcon16;
		private ImageView kindIcon17;
		private ImageView kindIcon18;
		private ImageView kindIcon19;
		private ImageView kindIcon99;
		private ImageView kindIcon101;
		private ImageView kindIcon102;
		private ImageView kindIcon103;
		private ImageView kindIcon104;
		private ImageView kindIcon105;
		private ImageView kindIcon106;
		private ImageView kindIcon107;
		private ImageView kindIcon108;
		private ImageView kindIcon109;
		private ImageView kindIcon110;
		private ImageView kindIcon111;
		private ImageView kindIcon112;
		private ImageView kindIcon113;
		private ImageView kindIcon114;
		private ImageView kindIcon115;
		private ImageView kindIcon116;
		private ImageView kindIcon117;
		private ImageView kindIcon118;
		private ImageView kindIcon119;
		private ImageView kindIcon120;
		
		@Override
		public void onClick(View v) {
			// Each tap on the icon group builds a new picker view and dialog; nothing is reused
			// from an earlier open.
			main.vibrate2(context);

			LayoutInflater li = LayoutInflater.from(context);
		    View view = li.inflate(R.layout.kindicon, null);

		    // Every id must exist in the kindicon layout, because findViewById returns null for a
		    // missing id and the setOnClickListener calls below would then throw.
		    kindIcon1 = (ImageView)view.findViewById(R.id.preIcon_kind1);
		    kindIcon2 = (ImageView)view.findViewById(R.id.preIcon_kind2);
		    kindIcon3 = (ImageView)view.findViewById(R.id.preIcon_kind3);
		    kindIcon4 = (ImageView)view.findViewById(R.id.preIcon_kind4);
		    kindIcon5 = (ImageView)view.findViewById(R.id.preIcon_kind5);
		    kindIcon6 = (ImageView)view.findViewById(R.id.preIcon_kind6);
		    kindIcon7 = (ImageView)view.findViewById(R.id.preIcon_kind7);
		    kindIcon8 = (ImageView)view.findViewById(R.id.preIcon_kind8);
		    kindIcon9 = (ImageView)view.findViewById(R.id.preIcon_kind9);
		    kindIcon10 = (ImageView)view.findViewById(R.id.preIcon_kind10);
		    kindIcon11 = (ImageView)view.findViewById(R.id.preIcon_kind11);
		    kindIcon12 = (ImageView)view.findViewById(R.id.preIcon_kind12);
		    kindIcon13 = (ImageView)view.findViewById(R.id.preIcon_kind13);
		    kindIcon14 = (ImageView)view.findViewById(R.id.preIcon_kind14);
		    kindIcon15 = (ImageView)view.findViewById(R.id.preIcon_kind15);
		    kindIcon16 = (ImageView)view.findViewById(R.id.preIcon_kind16);
		    kindIcon17 = (ImageView)view.findViewById(R.id.preIcon_kind17);
		    kindIcon18 = (ImageView)view.findViewById(R.id.preIcon_kind18);
		    kindIcon19 = (ImageView)view.findViewById(R.id.preIcon_kind19);
		    kindIcon99 = (ImageView)view.findViewById(R.id.preIcon_kind99);
		    kindIcon101 = (ImageView)view.findViewById(R.id.preIcon_kind101);
		    kindIcon102 = (ImageView)view.findViewById(R.id.preIcon_kind102);
		    kindIcon103 = (ImageView)view.findViewById(R.id.preIcon_kind103);
		    kindIcon104 = (ImageView)view.findViewById(R.id.preIcon_kind104);
		    kindIcon105 = (ImageView)view.findViewById(R.id.preIcon_kind105);
		    kindIcon106 = (ImageView)view.findViewById(R.id.preIcon_kind106);
		    kindIcon107 = (ImageView)view.findViewById(R.id.preIcon_kind107);
		    kindIcon108 = (ImageView)view.findViewById(R.id.preIcon_kind108);
		    kindIcon109 = (ImageView)view.findViewById(R.id.preIcon_kind109);
		    kindIcon110 = (ImageView)view.findViewById(R.id.preIcon_kind110);
		    kindIcon111 = (ImageView)view.findViewById(R.id.preIcon_kind111);
		    kindIcon112 = (ImageView)view.findViewById(R.id.preIcon_kind112);
		    kindIcon113 = (ImageView)view.findViewById(R.id.preIcon_kind113);
		    kindIcon114 = (ImageView)view.findViewById(R.id.preIcon_kind114);
		    kindIcon115 = (ImageView)view.findViewById(R.id.preIcon_kind115);
		    kindIcon116 = (ImageView)view.findViewById(R.id.preIcon_kind116);
		    kindIcon117 = (ImageView)view.findViewById(R.id.preIcon_kind117);
		    kindIcon118 = (ImageView)view.findViewById(R.id.preIcon_kind118);
		    kindIcon119 = (ImageView)view.findViewById(R.id.preIcon_kind119);
		    kindIcon120 = (ImageView)view.findViewById(R.id.preIcon_kind120);
		    
		    // One listener serves all 40 icons; it tells them apart by comparing the tapped view
		    // with the fields.
		    kindIcon1.setOnClickListener(kindClickListener);
		    kindIcon2.setOnClickListener(kindClickListener);
		    kindIcon3.setOnClickListener(kindClickListener);
		    kindIcon4.setOnClickListener(kindClickListener);
		    kindIcon5.setOnClickListener(kindClickListener);
		    kindIcon6.setOnClickListener(kindClickListener);
		    kindIcon7.setOnClickListener(kindClickListener);
		    kindIcon8.setOnClickListener(kindClickListener);
		    kindIcon9.setOnClickListener(kindClickListener);
		    kindIcon10.setOnClickListener(kindClickListener);
		    kindIcon11.setOnClickListener(kindClickListener);
		    kindIcon12.setOnClickListener(kindClickListener);
		    kindIcon13.setOnClickListener(kindClickListener);
		    kindIcon14.setOnClickListener(kindClickListener);
		    kindIcon15.setOnClickListener(kindClickListener);
		    kindIcon16.setOnClickListener(kindClickListener);
		    kindIcon17.setOnClickListener(kindClickListener);
		    kindIcon18.setOnClickListener(kindClickListener);
		    kindIcon19.setOnClickListener(kindClickListener);
		    kindIcon99.setOnClickListener(kindClickListener);
		    kindIcon101.setOnClickListener(kindClickListener);
		    kindIcon102.setOnClickListener(kindClickListener);
		    kindIcon103.setOnClickListener(kindClickListener);
		    kindIcon104.setOnClickListener(kindClickListener);
		    kindIcon105.setOnClickListener(kindClickListener);
		    kindIcon106.setOnClickListener(kindClickListener);
		    kindIcon107.setOnClickListener(kindClickListener);
		    kindIcon108.setOnClickListener(kindClickListener);
		    kindIcon109.setOnClickListener(kindClickListener);
		    kindIcon110.setOnClickListener(kindClickListener);
		    kindIcon111.setOnClickListener(kindClickListener);
		    kindIcon112.setOnClickListener(kindClickListener);
		    kindIcon113.setOnClickListener(kindClickListener);
		    kindIcon114.setOnClickListener(kindClickListener);
		    kindIcon115.setOnClickListener(kindClickListener);
		    kindIcon116.setOnClickListener(kindClickListener);
		    kindIcon117.setOnClickListener(kindClickListener);
		    kindIcon118.setOnClickListener(kindClickListener);
		    kindIcon119.setOnClickListener(kindClickListener);
		    kindIcon120.setOnClickListener(kindClickListener);

			// The top strip gets the current theme's dialog-header background, so the picker
			// matches the rest of the themed dialogs.
			ThemeLib themeLib = new ThemeLib(context);
			RelativeLayout topLayout = (RelativeLayout)view.findViewById(R.id.top);
			topLayout.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.DlgTopBG));

		    kindDialogBuilder = new AlertDialog.Builder(context);
	        // A plain Dialog with the NewDialog style is what gets shown.
	        kindDialog = new Dialog(context,R.style.NewDialog);

		    // Must come before setContentView, since Android rejects window feature requests once
		    // content has been added.
		    kindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    // A ColorDrawable of 0 is fully transparent, so only the layout's own backgrounds are
		    // drawn.
		    kindDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		    kindDialog.setContentView(view);

			// A dim amount of 0.7 together with FLAG_DIM_BEHIND darkens the category dialog behind
			// the picker while it is open.
			WindowManager.LayoutParams lp = kindDialog.getWindow().getAttributes();
			lp.dimAmount = 0.7f;
			kindDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		    kindDialog.show();
		}
	    // Runs when any picker icon is tapped; it updates the shared iconCode and preview of the
	    // outer dialog, then closes the picker.
	    private OnClickListener kindClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				main.vibrate2(context);
				// Each branch sets the saved code string and the preview drawable together; they
				// must name the same icon, since the string is what is stored and later turned
				// back into an image.
				if(v == kindIcon1) {
					iconCode = "k1";
			    	iconView.setImageResource(R.drawable.k1);
				}
				if(v == kindIcon2) {
					iconCode = "k2";
			    	iconView.setImageResource(R.drawable.k2);
				}
				if(v == kindIcon3) {
					iconCode = "k3";
			    	iconView.setImageResource(R.drawable.k3);
				}
				if(v == kindIcon4) {
					iconCode = "k4";
			    	iconView.setImageResource(R.drawable.k4);
				}
				if(v == kindIcon5) {
					iconCode = "k5";
			    	iconView.setImageResource(R.drawable.k5);
				}
				if(v == kindIcon6) {
					iconCode = "k6";
			    	iconView.setImageResource(R.drawable.k6);
				}
				if(v == kindIcon7) {
					iconCode = "k7";
			    	iconView.setImageResource(R.drawable.k7);
				}
				if(v == kindIcon8) {
					iconCode = "k8";
			    	iconView.setImageResource(R.drawable.k8);
				}
				if(v == kindIcon9) {
					iconCode = "k9";
			    	iconView.setImageResource(R.drawable.k9);
				}
				if(v == kindIcon10) {
					iconCode = "k10";
			    	iconView.setImageResource(R.drawable.k10);
				}
				if(v == kindIcon11) {
					iconCode = "k11";
			    	iconView.setImageResource(R.drawable.k11);
				}
				if(v == kindIcon12) {
					iconCode = "k12";
			    	iconView.setImageResource(R.drawable.k12);
				}
				if(v == kindIcon13) {
					iconCode = "k13";
			    	iconView.setImageResource(R.drawable.k13);
				}
				if(v == kindIcon14) {
					iconCode = "k14";
			    	iconView.setImageResource(R.drawable.k14);
				}
				if(v == kindIcon15) {
					iconCode = "k15";
			    	iconView.setImageResource(R.drawable.k15);
				}
				if(v == kindIcon16) {
					iconCode = "k16";
					iconView.setImageResource(R.drawable.k16);
				}
				if(v == kindIcon17) {
					iconCode = "k17";
			    	iconView.setImageResource(R.drawable.k17);
				}
				if(v == kindIcon18) {
					iconCode = "k18";
			    	iconView.setImageResource(R.drawable.k18);
				}
				if(v == kindIcon19) {
					iconCode = "k19";
			    	iconView.setImageResource(R.drawable.k19);
				}
				// k99 is also the default that expense mode starts with, so picking it restores
				// the initial icon.
				if(v == kindIcon99) {
					iconCode = "k99";
					iconView.setImageResource(R.drawable.k99);
				}
				// Codes 101 to 120 follow the same pattern; code and drawable names match number
				// for number.
				if(v == kindIcon101) {
					iconCode = "k101";
		            iconView.setImageResource(R.drawable.k101);
				}
				if(v == kindIcon102) {
					iconCode = "k102";
		            iconView.setImageResource(R.drawable.k102);
				}
				if(v == kindIcon103) {
					iconCode = "k103";
		            iconView.setImageResource(R.drawable.k103);
				}
				if(v == kindIcon104) {
					iconCode = "k104";
		            iconView.setImageResource(R.drawable.k104);
				}
				if(v == kindIcon105) {
					iconCode = "k105";
		            iconView.setImageResource(R.drawable.k105);
				}
				if(v == kindIcon106) {
					iconCode = "k106";
		            iconView.setImageResource(R.drawable.k106);
				}
				if(v == kindIcon107) {
					iconCode = "k107";
		            iconView.setImageResource(R.drawable.k107);
				}
				if(v == kindIcon108) {
					iconCode = "k108";
		            iconView.setImageResource(R.drawable.k108);
				}
				if(v == kindIcon109) {
					iconCode = "k109";
		            iconView.setImageResource(R.drawable.k109);
				}
				if(v == kindIcon110) {
					iconCode = "k110";
		            iconView.setImageResource(R.drawable.k110);
				}
				if(v == kindIcon111) {
					iconCode = "k111";
		            iconView.setImageResource(R.drawable.k111);
				}
				if(v == kindIcon112) {
					iconCode = "k112";
		            iconView.setImageResource(R.drawable.k112);
				}
				if(v == kindIcon113) {
					iconCode = "k113";
		            iconView.setImageResource(R.drawable.k113);
				}
				if(v == kindIcon114) {
					iconCode = "k114";
		            iconView.setImageResource(R.drawable.k114);
				}
				if(v == kindIcon115) {
					iconCode = "k115";
		            iconView.setImageResource(R.drawable.k115);
				}
				if(v == kindIcon116) {
					iconCode = "k116";
		            iconView.setImageResource(R.drawable.k116);
				}
				if(v == kindIcon117) {
					iconCode = "k117";
		            iconView.setImageResource(R.drawable.k117);
				}
				if(v == kindIcon118) {
					iconCode = "k118";
		            iconView.setImageResource(R.drawable.k118);
				}
				if(v == kindIcon119) {
					iconCode = "k119";
		            iconView.setImageResource(R.drawable.k119);
				}
				if(v == kindIcon120) {
					iconCode = "k120";
		            iconView.setImageResource(R.drawable.k120);
				}

				// Dismissed even when the tapped view matched no field, and in that case iconCode
				// and the preview stay unchanged.
				kindDialog.dismiss();

			}
		};

	};

	/**
	 * Scans the whole list with no early exit, so duplicate ids yield the last match. Example:
	 * recordIds [5, 8, 8] with code 8 returns 2. A missing code, like an empty list, returns 0,
	 * the same as a match at position 0.
	 */
	public static int findIndexByCode(List<?extends BaseItem> list, int code) {
		
		int index = 0;
		for(int i = 0; i < list.size(); i++) {
			index = (list.get(i).recordId == code) ? (i) : index;
		}
		return index;
	}

	/**
	 * Returns false only for 11 and true for every other value; for example 11 gives false and 12
	 * gives true.
	 */
	public static boolean isNotSpecialKind(int kind) {
		return (kind!=11 ) ? true : false; 
	}

	/**
	 * change Income Mode icon
	 * 選擇新的 收入類別 圖示
	 */
	private OnClickListener incomeIconListener = new OnClickListener() {

    	// Same structure as the expense picker, with 10 icons; the fields are reassigned on each
    	// open so identity checks refer to the picker currently showing.
    	private AlertDialog.Builder incomeDialogBuilder;
		private Dialog incomeDialog;

		private ImageView incomeIcon1;
		private ImageView incomeIcon2;
		private ImageView incomeIcon3;
		private ImageView incomeIcon4;
		private ImageView incomeIcon5;
		private ImageView incomeIcon6;
		private ImageView incomeIcon7;
		private ImageView incomeIcon8;
		private ImageView incomeIcon9;
		private ImageView incomeIcon99;
		
		@Override
		public void onClick(View v) {

			// Unlike the expense picker, this one vibrates directly: only when main.vibrateEnabled
			// is set, for main.vibrateDuration milliseconds.
			if (main.vibrateEnabled) {
				Vibrator myVibrator = (Vibrator)context.getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate(main.vibrateDuration);
			}

			LayoutInflater li = LayoutInflater.from(context);
		    // The income layout must hold all 10 preIcon_in_kind ids, or the listener assignments
		    // below hit a null view.
		    View view = li.inflate(R.layout.kindicon_in, null);

		    incomeIcon1 = (ImageView)view.findViewById(R.id.preIcon_in_kind1);
		    incomeIcon2 = (ImageView)view.findViewById(R.id.preIcon_in_kind2);
		    incomeIcon3 = (ImageView)view.findViewById(R.id.preIcon_in_kind3);
		    incomeIcon4 = (ImageView)view.findViewById(R.id.preIcon_in_kind4);
		    incomeIcon5 = (ImageView)view.findViewById(R.id.preIcon_in_kind5);
		    incomeIcon6 = (ImageView)view.findViewById(R.id.preIcon_in_kind6);
		    incomeIcon7 = (ImageView)view.findViewById(R.id.preIcon_in_kind7);
		    incomeIcon8 = (ImageView)view.findViewById(R.id.preIcon_in_kind8);
		    incomeIcon9 = (ImageView)view.findViewById(R.id.preIcon_in_kind9);
		    incomeIcon99 = (ImageView)view.findViewById(R.id.preIcon_in_kind99);
		    
		    incomeIcon1.setOnClickListener(incomeClickListener);
		    incomeIcon2.setOnClickListener(incomeClickListener);
		    incomeIcon3.setOnClickListener(incomeClickListener);
		    incomeIcon4.setOnClickListener(incomeClickListener);
		    incomeIcon5.setOnClickListener(incomeClickListener);
		    incomeIcon6.setOnClickListener(incomeClickListener);
		    incomeIcon7.setOnClickListener(incomeClickListener);
		    incomeIcon8.setOnClickListener(incomeClickListener);
		    incomeIcon9.setOnClickListener(incomeClickListener);
		    incomeIcon99.setOnClickListener(incomeClickListener);

			// Same themed header background as the expense picker.
			ThemeLib themeLib = new ThemeLib(context);
			RelativeLayout topLayout = (RelativeLayout)view.findViewById(R.id.top);
			topLayout.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.DlgTopBG));

		    incomeDialogBuilder = new AlertDialog.Builder(context);
	        // Built with the same style and window setup as the expense picker: no title,
	        // transparent background, 0.7 dim behind.
	        incomeDialog = new Dialog(context,R.style.NewDialog);

		    incomeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    incomeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		    incomeDialog.setContentView(view);
			WindowManager.LayoutParams lp = incomeDialog.getWindow().getAttributes();
			lp.dimAmount = 0.7f;
			incomeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			incomeDialog.show();
		}
	    // Writes "i" codes into the shared iconCode and preview of the outer dialog, then closes
	    // the income picker.
	    private OnClickListener incomeClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				main.vibrate2(context);
				// Each branch pairs a code string with the drawable of the same name, since the
				// string is what the OK handler saves.
				if(v == incomeIcon1) {
					iconCode = "i1";
			    	iconView.setImageResource(R.drawable.i1);
				}
				if(v == incomeIcon2) {
					iconCode = "i2";
			    	iconView.setImageResource(R.drawable.i2);
				}
				if(v == incomeIcon3) {
					iconCode = "i3";
			    	iconView.setImageResource(R.drawable.i3);
				}
				if(v == incomeIcon4) {
					iconCode = "i4";
			    	iconView.setImageResource(R.drawable.i4);
				}
				if(v == incomeIcon5) {
					iconCode = "i5";
			    	iconView.setImageResource(R.drawable.i5);
				}
				if(v == incomeIcon6) {
					iconCode = "i6";
			    	iconView.setImageResource(R.drawable.i6);
				}
				if(v == incomeIcon7) {
					iconCode = "i7";
			    	iconView.setImageResource(R.drawable.i7);
				}
				if(v == incomeIcon8) {
					iconCode = "i8";
			    	iconView.setImageResource(R.drawable.i8);
				}
				if(v == incomeIcon9) {
					iconCode = "i9";
			    	iconView.setImageResource(R.drawable.i9);
				}
				// i99 is also income mode's starting icon, so choosing it restores the default.
				if(v == incomeIcon99) {
					iconCode = "i99";
					iconView.setImageResource(R.drawable.i99);
				}
				// Closed after any tap, including one that matched no icon field.
				incomeDialog.dismiss();

			}
		};

	};

}
