/*
 * Shows a list of template transaction records and lets the user open, edit, delete, reorder and
 * add them. onCreateView binds the views with ButterKnife, builds a TemplateAdapter in the current
 * edit mode, and attaches click, long-click and drag listeners to the list. onPrepareSave and
 * refreshList reload the adapter and update the empty-list hint. The editMode field is shared
 * state: toggleEditMode flips it between Normal and Edit, while the item click handler, the drag
 * switch and the adapter all read it. Edit and add launch ExpenseManagerController with extras
 * under request codes 1001 and 1002, and delete goes straight to the adapter.
 */
package valneria.viewcontroller.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config.EEditMode;
import valneria.config.Config.ERecordMode;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;
import valneria.view.DragNDropListView;
import valneria.view.ListActionListener;
import valneria.view.SizeListener;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.adapter.TemplateAdapter;

import java.util.ArrayList;
import java.util.List;
import android.support.v4.content.ContextCompat;


public class TempletFragment extends EntryInputFragment {
	@BindView(R.id.listview)
	ListView mListView;
	@BindView(R.id.btn_edit)
	Button mBtnEdit;
	@BindView(R.id.bottom)
	RelativeLayout mBottom;
	@BindView(R.id.bg_transview)
	RelativeLayout mBgTransview;
	@BindView(R.id.btn_add)
	Button mBtnAdd;
	@BindView(R.id.text_hint)
	TextView mTextHint;
	/**
	 * Holds the binding made in onCreateView so that onDestroyView can release it, which nulls the
	 * bound view fields.
	 */
	Unbinder unbinder;

	private TemplateAdapter adapter = null;
	/**
	 * Lives on the fragment rather than the view, so it survives view recreation; onCreateView
	 * reapplies it to the adapter, the edit button label and the drag switch.
	 */
	private EEditMode editMode = EEditMode.Normal;

	/**
	 * Delegates to newInstance with no extra.
	 */
	public static EntryInputFragment createFragment() {
		return newInstance(null);
	}

	/**
	 * The extra argument is ignored, and every call returns a fresh fragment with no arguments
	 * bundle.
	 */
	public static EntryInputFragment newInstance(String extra) {
		TempletFragment recordfragment = new TempletFragment();
		return recordfragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Defines the xml file for the fragment
		View rootView = inflater.inflate(R.layout.templet_fragment, null);
		// Binding must come before any of the m-prefixed view fields are touched below, since they
		// are null until bind fills them.
		unbinder = ButterKnife.bind(this,rootView);
		adapter = new TemplateAdapter(getActivity());
		adapter.setEditMode(editMode);
		// Restores the "done" label when the fragment's view is rebuilt while still in Edit mode.
		if (editMode == EEditMode.Edit)
			mBtnEdit.setText(getString(R.string.btn_edit_done));
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnItemLongClickListener(itemLongClickListener);
		// Drag hooks exist only when the layout supplies a DragNDropListView, and dragging is
		// allowed only outside Normal mode.
		if (mListView instanceof DragNDropListView) {
			((DragNDropListView) mListView).setDropListener(dropListener);
			((DragNDropListView) mListView).setDragListener(dragListener);
			((DragNDropListView) mListView).setDragEnable(editMode != EEditMode.Normal);
		}

		// This path only ever shows the hint; onPrepareSave is what hides it again once the
		// adapter has items.
		if(adapter.getCount()<=0)
			mTextHint.setVisibility(View.VISIBLE);

		applyTheme();
		return rootView;
	}

	@Override
	public void onPrepareSave() {
		// Guards cover calls made before onCreateView has created the adapter, or after unbind has
		// nulled mTextHint.
		if(adapter!=null) {
			adapter.reload();
			adapter.notifyDataSetChanged();
			if(mTextHint!=null){
				if(adapter.getCount()>0)
					mTextHint.setVisibility(View.GONE);
				else
					mTextHint.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls the bound fields and detaches the button listeners; any later use of the views
		// needs a new onCreateView.
		unbinder.unbind();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Section header rows are skipped, so only record rows vibrate and react.
            if (adapter.isSectionPosition(position) == false) {
                main.vibrate2(getActivity());
				switch (editMode) {
					case Normal:
						// In Normal mode, only items that are TransactionRecord instances are
						// opened; any other item type does nothing.
						Object o = adapter.getItem(position);
                        if (o instanceof TransactionRecord) {
                            openRecord((TransactionRecord) o);
                        }
						break;
					case Edit:
						// Wait for user to pick menu action...
						showEditMenu(position);
						break;
				}
            }
		}
	};


	/**
	 * A long press opens the edit menu in either mode. Returning true consumes the event, so the
	 * plain click handler does not also fire.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter.isSectionPosition(position) == false) {
                // Wait for user to pick menu action...
                main.vibrate2(getActivity());
                showEditMenu(position);
            }
            return true;
		}
	};

	/**
	 * The order in which options are added fixes the indices handleMenuAction checks: 0 is edit
	 * and 1 is delete.
	 */
	private void showEditMenu(final int position) {
		List<String> options = new ArrayList<String>();
		options.add(getResources().getString(R.string.btn_edit));
		options.add(getResources().getString(R.string.btn_delete));
		CharSequence[] items = options.toArray(new String[options.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Index 0 starts checked, but any pick cancels the dialog and runs its action at once, so
		// the list behaves as a plain menu; position is captured from the tapped row.
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				handleMenuAction(item, position);
			}
		});
		builder.setTitle(getResources().getString(R.string.main_menu3_title));
		// Cancel only dismisses the dialog and takes no action.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void openRecord(TransactionRecord record) {
		FragmentActivity activity = getActivity();
		// The record is loaded only when the host activity is an ExpenseManagerController; any
		// other host makes the tap a no-op.
		if (activity instanceof ExpenseManagerController) {
			ExpenseManagerController controller = (ExpenseManagerController) activity;
			controller.loadRecord(record);
		}
	}

	private void handleMenuAction(int action, final int position) {
		main.vibrate2(getActivity());
		// Edit
		if (action == 0) {
			// The cast requires a record at this position; both callers have already excluded
			// section positions.
			TransactionRecord record = (TransactionRecord) adapter.getItem(position);
			Intent intent = new Intent();
			intent.setClass(getActivity(), ExpenseManagerController.class);
			Bundle bundle = new Bundle();
			// The extras carry mode "1", the record id as a string, the record's type and the
			// Templet recording mode; request code 1001 tags this as an edit.
			bundle.putString("mode", "1");
			bundle.putString("modeid", Integer.toString(record.recordId));
			bundle.putInt("modeType", record.type);
			bundle.putInt("Mode_Recording", ERecordMode.Templet.getValue());
			intent.putExtras(bundle);
			startActivityForResult(intent, 1001);

		}
		// Delete
		if (action == 1) {
			// The delete runs immediately, with no confirmation beyond choosing the menu entry,
			// and a toast reports it.
			adapter.deleteTemplate(position);
            main.showToast(getActivity(), getString(R.string.templet_delete));
		}
	}

	/**
	 * Creates the adapter on first use and otherwise reloads it, then reapplies the edit mode and
	 * re-sets it on the list. mListView must already be bound, so this needs a live view.
	 */
	public void refreshList() {
		if (adapter == null) {
			adapter = new TemplateAdapter(getActivity());
		} else {
			adapter.reload();
		}
		adapter.setEditMode(editMode);
		adapter.notifyDataSetChanged();
		mListView.setAdapter(adapter);
		adapter.renumberTemplates();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Drag and Drop Support
	// ///////////////////////////////////////////////////////////////////////////
	private SizeListener dropListener = new SizeListener() {
		@Override
		public void onSizeChanged(int w, int h) {
			// The drop callback arrives through SizeListener's onSizeChanged; it is ignored unless
			// the list currently shows a TemplateAdapter.
			if (!(mListView.getAdapter() instanceof TemplateAdapter)) {
				return;
			}
			// Both ints are passed to the adapter unchanged, and the list is then rebuilt and
			// redrawn from the adapter's data.
			adapter.onSizeChanged(w, h);
			refreshList();
			mListView.invalidateViews();
		}
	};

	private ListActionListener dragListener = new ListActionListener() {
		// Holds the row's background between the start-drag and stop-drag callbacks so the stop
		// callback can put it back.
		Drawable savedBackground;
		// ARGB white with an alpha of 0xE0, applied to the row while it is dragged.
		int dragColor = 0xE0FFFFFF;

		@Override
		public void onListItemAction(int action, int position, ListView v) {
			Log.v("DragListener", "onDrag");
		}

		// Used as the drag-start hook, as its log tag shows: it hides the row and its kind icon
		// and swaps in the drag colour. The icon lookup tolerates rows without that view.
		@Override
		public void onViewClicked(View target) {
			Log.v("DragListener", "onStartDrag");
			target.setVisibility(View.INVISIBLE);
			savedBackground = target.getBackground();
			target.setBackgroundColor(dragColor);
            ImageView img = (ImageView) target.findViewById(R.id.preIcon_Kind);
            if (img != null)
                img.setVisibility(View.INVISIBLE);
        }

		@Override
		public void onViewLongClicked(View target) {
			Log.v("DragListener", "onStopDrag");
			// restore the target after drop
			target.setVisibility(View.VISIBLE);
			target.setBackgroundDrawable(savedBackground);
            ImageView img = (ImageView) target.findViewById(R.id.preIcon_Kind);
            if (img != null)
                img.setVisibility(View.VISIBLE);
        }
	};

	/**
	 * Flips the mode and its button label, then applies the new mode to drag enabling and the
	 * adapter, so every part shows the same mode.
	 */
	private void toggleEditMode() {
		switch (editMode) {
			case Normal:
				editMode = EEditMode.Edit;
				mBtnEdit.setText(getString(R.string.btn_edit_done));
				break;
			case Edit:
				editMode = EEditMode.Normal;
				mBtnEdit.setText(getString(R.string.btn_edit));
				break;
		}

		if (mListView instanceof DragNDropListView) {
			((DragNDropListView) mListView).setDragEnable(editMode != EEditMode.Normal);
		}

		// Creates an adapter when none exists yet, so the mode can always be applied.
		if (adapter == null) {
			adapter = new TemplateAdapter(getActivity());
		}
		adapter.setEditMode(editMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Request code 1002 separates a new template from an edit (1001); the extras are kind "1001",
	 * modeType 1 and the Templet recording mode.
	 */
	private void startAddTemplet() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ExpenseManagerController.class);
		Bundle bundle = new Bundle();
		bundle.putString("kind", "1001");
		bundle.putInt("modeType", 1);
		bundle.putInt("Mode_Recording", ERecordMode.Templet.getValue());
		intent.putExtras(bundle);
		startActivityForResult(intent, 1002);
	}

	/**
	 * Both bottom buttons share this handler and are told apart by view id; the vibration runs
	 * before either branch.
	 */
	@OnClick({R.id.btn_edit, R.id.btn_add})
	public void onViewClicked(View view) {
		main.vibrate2(getActivity());
		switch (view.getId()) {
			case R.id.btn_edit:
				toggleEditMode();
				break;
			case R.id.btn_add:
				startAddTemplet();
				break;
		}
	}

	/**
	 * Themes the bottom bar background and both button text colours from ThemeLib. The
	 * BtnTextColor resource id is turned into a colour value through ContextCompat.
	 */
	private void applyTheme() {
		ThemeLib themeLib = new ThemeLib(getActivity());
		mBottom.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BottomBtnBG));
		mBtnEdit.setTextColor(ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
		mBtnAdd.setTextColor(ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));

	}
}
