/*
 * Builds and runs the add/edit dialog for one account, then writes the result to the database
 * through ValneRiaDatabaseHelper. show inflates the layout and wires the two spinners, the icon
 * button and the calculator field. For an existing account, populate copies the item into the
 * fields. Spinner callbacks keep accountType, cardType and the icon list typeNames in sync and
 * call updateFields to show or hide the card fields. The OK button runs save, which checks the
 * input, inserts or updates the row, copies values back into the item and reports to the listener.
 */
package valneria.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.KindDialog.AccountSavedListener;
import valneria.helper.KindDialog.BaseListener;
import valneria.helper.KindDialog.ResultListener;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.model.ExtendedItem;
import valneria.utils.AppUtils;
import valneria.utils.DecimalUtils;
import valneria.utils.DialogUtilis;
import valneria.view.CalculatorPopup;

import java.util.ArrayList;
import java.util.List;

public class AccountDialog {

	/**
	 * Set by show; save, populate and the listeners use it for strings, resources and the database
	 * helper.
	 */
	private Context context;

	private EditText typeInput;
	private EditText rateInput;
	private EditText remarkInput;
	private EditText cardNoInput;
	private EditText cardVerifyInput;
	private EditText initInput;
	private TextView typeTitle;
	private TextView rateTitle;
	private TextView remarkTitle;
	private TextView cardNoTitle;
	private TextView cardVerifyTitle;
	private TextView hintTitle;
	private TextView initTitle;
	private Spinner typeSpinner;
	private Spinner cardTypeSpinner;
	private ImageView iconView;

	/**
	 * Written by the type spinner listener and by populate; save uses it to choose the insert or
	 * update branch.
	 */
	private AccountType accountType = AccountType.Cash;
	/**
	 * Card spinner positions 0..3 map to None, Easy, OnePass and iCash in declaration order. show
	 * sets this to None for a new account, so the Easy default only lasts until show runs.
	 */
	private CardType cardType = CardType.Easy;

	/**
	 * Icon keys for the current account type. This is null until populate runs or the type spinner
	 * first reports a selection, so the icon click and save depend on one of those having
	 * happened.
	 */
	private ArrayList<String> typeNames = null;
	/**
	 * Position in typeNames of the chosen icon; save parses typeNames.get(selectedIndex) into the
	 * stored icon number.
	 */
	private int selectedIndex = 0;
	/**
	 * True until the type spinner's first onItemSelected, so that call keeps the icon populate set
	 * instead of resetting it.
	 */
	private boolean skipFirstSelection = true;

	private View dialogView;

	/**
	 * Icon keys offered for each account type, in the order the icon button cycles through them.
	 * Cash gives two keys, Asset four, ValueCard three and Liabilities one; MemberCard has no case
	 * and yields an empty list.
	 */
	private ArrayList<String> optionsFor( AccountType type ) {
		ArrayList<String> list = new ArrayList<String>();
		
		switch (type) {
		case Cash:
			list.add("m1");
			list.add("m2");
			break;
		case Asset:
			list.add("m3");
			list.add("m4");
			list.add("m6");
			list.add("m7");
			break;
		case ValueCard:
			list.add("m5");
			list.add("m8");
			list.add("m9");
			break;
		case Liabilities:
			list.add("m11");
			break;
		}
		
		return list;
	}

	/**
	 * Case-insensitive search of typeNames. When the same key appears more than once, the last
	 * match wins. When there is no match, the result is 0, so the first icon is selected.
	 */
	private int indexOf( String value ) {
		int i, result = 0;
		for (i=0; i<typeNames.size(); i++) {
			if (typeNames.get(i).equalsIgnoreCase(value)) {
				result = i;
			}
		}
		return result;
	}

	/**
	 * Maps a stored icon key back to its account type by removing every "m" and parsing the rest,
	 * so "m7" gives 7, which is Asset. A number with no case stays Cash. A key that is not "m"
	 * plus digits makes Integer.valueOf throw NumberFormatException.
	 */
	private AccountType parseAccountType( String icon ) {
		AccountType type = AccountType.Cash;
		int resID = Integer.valueOf(icon.replace("m", ""));
		switch (resID) {
		case 1:
		case 2:
			type = AccountType.Cash;
			break;
		case 3:
		case 4:
		case 6:
		case 7:
			type = AccountType.Asset;
			break;
		case 5:
		case 8:
		case 9:
		case 10:
			type = AccountType.ValueCard;
			break;
		case 11:
			type = AccountType.Liabilities;
		}
		return type;
	}

	/**
	 * item is read by updateFields and written by save even when isNew is true, so callers must
	 * pass a non-null item in both cases. The listener may be null. It is checked against
	 * ResultListener and AccountSavedListener before each call.
	 */
	public void show( final Context context, final boolean isNew,
			final ExtendedItem item,
			final BaseListener listener ) {
		
		LayoutInflater inflater = LayoutInflater.from(context);

		this.context = context;
		dialogView = inflater.inflate(R.layout.accinput, null);

		typeInput = (EditText) dialogView.findViewById(R.id.edit_type);
		rateInput = (EditText) dialogView.findViewById(R.id.edit_rate);
		remarkInput = (EditText) dialogView.findViewById(R.id.edit_remark);
		cardNoInput = (EditText) dialogView.findViewById(R.id.edit_card_no);
		cardVerifyInput = (EditText) dialogView.findViewById(R.id.edit_card_verify);
		initInput = (EditText) dialogView.findViewById(R.id.edit_init);
		typeTitle = (TextView) dialogView.findViewById(R.id.title_type);
		rateTitle = (TextView) dialogView.findViewById(R.id.title_rate);
		remarkTitle = (TextView) dialogView.findViewById(R.id.title_remark);
		hintTitle = (TextView) dialogView.findViewById(R.id.title_hint1);
		initTitle = (TextView) dialogView.findViewById(R.id.title_init);
		cardNoTitle = (TextView) dialogView.findViewById(R.id.title_card_no);
		cardVerifyTitle = (TextView) dialogView.findViewById(R.id.title_card_verify);
		typeSpinner = (Spinner) dialogView.findViewById(R.id.spinner_type);
		cardTypeSpinner = (Spinner) dialogView.findViewById(R.id.spinner_card_type);
		iconView = (ImageView) dialogView.findViewById(R.id.img_icon);
		
		String[] entries = {
				context.getString(R.string.account_type1),
				context.getString(R.string.account_type2),
				context.getString(R.string.account_type3),
				context.getString(R.string.account_type4)
		};
		
		String[] cardTypes = {
				context.getString(R.string.card_type0),
				context.getString(R.string.card_type1),
				context.getString(R.string.card_type2),
				context.getString(R.string.card_type3)
		};
		
		// Each tap steps to the next icon of the current type and wraps around. With Asset's four
		// keys, index 3 becomes 4, which is not below the size, so it goes back to 0.
		iconView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				main.vibrate2(context);
				
				selectedIndex = selectedIndex + 1;
				if (selectedIndex >= typeNames.size())
					selectedIndex = 0;
				
				iconView.setImageResource(main.resolveDrawable( context, typeNames.get(selectedIndex), R.drawable.m1 ));
				
			}
		});
		
		initInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Commas are removed before the text reaches the calculator, so a formatted value
				// such as 1,200 opens as 1200.
				CalculatorPopup.show3(context, initInput.getText().toString().replace(",", ""), new CalculatorPopup.ResultCallback() {
					
					@Override
					public void onResult(double result) {
						String text = "";
						// A fractional result keeps its decimals: 12.5 shows as "12.5", while 12.0
						// is cast to int and shows as "12".
						if (result % 1 > 0)
							text = result + "";
						else
							text = ((int)result) + "";
						initInput.setText(text);
					}
				});				
			}
		});
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
        typeSpinner.setAdapter( adapter );
        typeSpinner.setOnItemSelectedListener( new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each type position sets accountType. The card-type spinner is shown only for
				// ValueCard, and only when FeatureFlags.isSupported() is true.
				switch (typeSpinner.getSelectedItemPosition()) {
				case 0:
					accountType = AccountType.Cash;
					cardTypeSpinner.setVisibility(View.GONE);
					break;
				case 1:
					accountType = AccountType.Asset;
					cardTypeSpinner.setVisibility(View.GONE);
					break;
				case 2:
					accountType = AccountType.ValueCard;
					if (FeatureFlags.isSupported()) {
						cardTypeSpinner.setVisibility(View.VISIBLE);
					} else {
						cardTypeSpinner.setVisibility(View.GONE);
					}
					break;
				case 3:
					accountType = AccountType.Liabilities;
					cardTypeSpinner.setVisibility(View.GONE);
					break;
				}

				// After the first callback, a change of type resets the icon to the first key of
				// the new type's list.
				typeNames = optionsFor(accountType);
				// The first selection keeps the icon that was already shown
				if (!skipFirstSelection) {
					selectedIndex = 0;
					iconView.setImageResource(main.resolveDrawable( context, typeNames.get(selectedIndex), R.drawable.m1 ));
				} else
					skipFirstSelection = false;
				
				// item is passed through so the visible card fields are refilled from the stored
				// values.
				updateFields(item, accountType, cardType);
				
				// Liabilities changes the opening-amount label to a red caption. Every other type
				// uses the normal blue caption.
				if (accountType == AccountType.Liabilities) {
					initInput.setHint(context.getString(R.string.accinp_mius_init));
					initTitle.setText(context.getString(R.string.accinp_mius_init));
					initTitle.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					initInput.setHint(context.getString(R.string.accinp_init));
					initTitle.setText(context.getString(R.string.accinp_init));
					initTitle.setTextColor(context.getResources().getColor(R.color.blue));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        
        ArrayAdapter<String> cardAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, cardTypes);
        cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
        cardTypeSpinner.setAdapter( cardAdapter );
        cardTypeSpinner.setOnItemSelectedListener( new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					cardType = CardType.None;
					break;
				case 1:
					cardType = CardType.Easy;
					break;
				case 2:
					cardType = CardType.OnePass;
					break;
				case 3:
					cardType = CardType.iCash;
					break;
				}
				// Switching card type refills the fields, so the Easy-only verify fields appear or
				// hide at once.
				updateFields(item, accountType, cardType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// populate calls setSelection before the dialog is shown. When the type spinner later
		// reports that first selection, skipFirstSelection stops it from overwriting the stored
		// icon.
		if (!isNew) {
			populate(item);
		} else {
			cardType = CardType.None;
		}

		String title = isNew ? context.getString(R.string.acc_add) : context.getString(R.string.acc_edit);
		// Because setCancelable(false) is set, the dialog closes only through OK or Cancel. Cancel
		// informs a ResultListener through onCancelled.
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(dialogView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					save(isNew, item, listener);	
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null && listener instanceof ResultListener) {
						((ResultListener) listener).onCancelled();
					}
				}
			})
			.setCancelable(false)
			.show();
	}

	/**
	 * The card-number row depends only on FeatureFlags.isSupported(). An Easy value card also
	 * shows the hint and verify fields, filled from item.extra and item.note. Every other
	 * combination hides them and refills rate and remark from item.version and item.summary, with
	 * the remark field allowing up to four lines.
	 */
	private void updateFields( ExtendedItem item, AccountType accType, CardType cardType ) {
		typeInput.setInputType(InputType.TYPE_CLASS_TEXT);
		if (FeatureFlags.isSupported()) {
			cardNoTitle.setVisibility(View.VISIBLE);
			cardNoInput.setVisibility(View.VISIBLE);
		} else {
			cardNoTitle.setVisibility(View.GONE);
			cardNoInput.setVisibility(View.GONE);
		}
		
		if (accType == AccountType.ValueCard &&
				cardType == CardType.Easy) {
			hintTitle.setVisibility(View.VISIBLE);
			cardVerifyTitle.setVisibility(View.VISIBLE);
			cardVerifyInput.setVisibility(View.VISIBLE);
			cardNoInput.setText(item.extra);
			cardNoInput.setInputType(InputType.TYPE_CLASS_TEXT);
			cardNoInput.setMaxLines(1);
			cardVerifyInput.setText(item.note);
			cardVerifyInput.setInputType(InputType.TYPE_CLASS_TEXT);
			cardVerifyInput.setMaxLines(1);
		} else {
			hintTitle.setVisibility(View.GONE);
			cardVerifyTitle.setVisibility(View.GONE);
			cardVerifyInput.setVisibility(View.GONE);
			
			rateInput.setText(item.version);
			remarkInput.setText(item.summary);
			remarkInput.setMinLines(1);
			remarkInput.setMaxLines(4);
			remarkInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			cardNoInput.setText(item.extra);
			cardNoInput.setInputType(InputType.TYPE_CLASS_TEXT);
			cardNoInput.setMaxLines(1);
		}
	}

	/**
	 * The label tag decides the card type and spinner position. For example, "[OnePass]" gives
	 * OnePass at position 1+1=2, and any other text gives None at 0. An empty label is replaced
	 * with "" on the item itself before the comparisons.
	 */
	private void populate( ExtendedItem item ) {
		typeInput.setText(item.title);
		accountType = parseAccountType(item.icon);
		switch (accountType) {
		case Cash:
			typeSpinner.setSelection(0);
			cardTypeSpinner.setVisibility(View.GONE);
			break;
		case Asset:
			typeSpinner.setSelection(1);
			cardTypeSpinner.setVisibility(View.GONE);
			break;
		case ValueCard:
			typeSpinner.setSelection(2);
			cardTypeSpinner.setVisibility(View.VISIBLE);
			break;
		case Liabilities:
			typeSpinner.setSelection(3);
			cardTypeSpinner.setVisibility(View.GONE);
			break;
		}
		
		if (accountType == AccountType.ValueCard) {
			if ( AppUtils.isEmpty(item.label) )
				item.label = "";
			
			if (item.label.equalsIgnoreCase("[EasyCard]")) {
				cardType = CardType.Easy;
				cardTypeSpinner.setSelection(1);
			} else if (item.label.equalsIgnoreCase("[OnePass]")) {
				cardType = CardType.OnePass;
				cardTypeSpinner.setSelection(2);
			} else if (item.label.equalsIgnoreCase("[iCash]")) {
				cardType = CardType.iCash;
				cardTypeSpinner.setSelection(3);
			} else {
				cardType = CardType.None;
				cardTypeSpinner.setSelection(0);
			}
		}
		
		rateInput.setText(item.version);
		remarkInput.setText(item.summary);
		// updateFields runs after accountType and cardType are set here, so the field visibility
		// matches the stored account.
		updateFields(item, accountType, cardType);

		typeNames = optionsFor(accountType);
		iconView.setImageResource(main.resolveDrawable( context, item.icon, R.drawable.m1 ));

		// selectedIndex must point into the new typeNames, so the icon button cycles onward from
		// the stored icon.
		selectedIndex = indexOf(item.icon);
		
		if (accountType == AccountType.Liabilities) {
			initInput.setHint(context.getString(R.string.accinp_mius_init));
			initTitle.setText(context.getString(R.string.accinp_mius_init));
			initTitle.setTextColor(context.getResources().getColor(R.color.red));
			// Liabilities are stored as negative amounts and shown with the sign flipped, so a
			// stored rate of -500 appears as 500. save negates the value again on the way back.
			float num = -item.rate;
			initInput.setText(DecimalUtils.formatFloat(num));
		} else {
			initInput.setHint(context.getString(R.string.accinp_init));
			initInput.setText(DecimalUtils.formatFloat(item.rate));
			initTitle.setText(context.getString(R.string.accinp_init));
			initTitle.setTextColor(context.getResources().getColor(R.color.blue));
		}
	}

	/**
	 * Runs only from the OK button. Validation is done in order: the name must not be empty, then
	 * the opening amount must be numeric, then the rate must be numeric. Each failure shows a
	 * message, calls onInvalidInput on a ResultListener and returns before any database write or
	 * listener result.
	 */
	private void save( boolean isNew, ExtendedItem item, BaseListener listener ) {
		// The chosen icon key becomes its number, so "m6" is stored as 6.
		int itemIcon = Integer.valueOf(typeNames.get(selectedIndex).replace("m", ""));
		boolean isEasy = isEasyCard();
		String initText = initInput.getText().toString();
		String cardNo = cardNoInput.getText().toString();

		if( AppUtils.isEmpty( typeInput.getText().toString() ) ) {
			DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title),	context.getString(R.string.in_account_hint));
			if (listener != null && (listener instanceof ResultListener)) {
				((ResultListener) listener).onInvalidInput();
			}
			return;
		} else {

			ValneRiaDatabaseHelper dbHelper = new ValneRiaDatabaseHelper(context);

			//Check init value
			String inputVal, rateVal;

			if ( AppUtils.isEmpty( initText ) ) {
				inputVal = "";
			} else {

				inputVal = initText.replace(",", "");

				if (!main.isNumeric( inputVal )) {
					DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title),
							context.getString(R.string.acc_errmsg_init));
					if (listener != null && (listener instanceof ResultListener)) {
						((ResultListener) listener).onInvalidInput();
					}
					return;
				}
				
				// Entering 500 for a liability stores "-500", the same sign rule populate
				// reverses.
				if ( accountType == AccountType.Liabilities )
					inputVal = DecimalUtils.formatFloat(-Float.valueOf(inputVal));
			}

			// An Easy card has no rate field in use, so its rate is cleared rather than read from
			// the hidden input.
			if (accountType == AccountType.ValueCard &&
					cardType == CardType.Easy) {
				rateVal = "";
			} else {
				rateVal = rateInput.getText().toString();
			}
			
			if ( AppUtils.isEmpty( rateVal ) ) {
				rateVal="";
			} else {
				if( !main.isNumeric( rateVal ) ) {

					DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title),
							context.getString(R.string.acc_errmsg_rate));
					if (listener != null && (listener instanceof ResultListener)) {
						((ResultListener) listener).onInvalidInput();
					}
					return;
				}
			}
			
			if (isNew) {		
				if ( !AppUtils.isEmpty( cardNoInput.getText().toString() ) ) {
					AnalyticsTracker.trackManage(context, "");
				}

				if (accountType == AccountType.ValueCard) {
					if (isEasy) {
						// The card kind is saved as a tag after the card number, so "1234" is
						// stored as "1234[EasyCard]". populate reads the tag back from item.label.
						// New Easy cards are inserted with a fixed rate of "1" and the verify
						// code.
						cardNo = String.format( "%s%s", cardNo, "[EasyCard]" );
						long newId = dbHelper.insertAccount( typeInput.getText().toString(), "1",remarkInput.getText().toString(),
								itemIcon + "", inputVal,cardNo, cardVerifyInput.getText().toString() );
						// Only the new Easy card path copies the values and the inserted row id
						// into item. Other new accounts leave item as it was.
						if (newId > 0) {
							AnalyticsTracker.trackManage(context, "");
							item.recordId = (int)newId;
							item.title = typeInput.getText().toString();
							item.icon = itemIcon + "";
							item.version = rateVal;
							item.summary = remarkInput.getText().toString();
							item.extra = cardNoInput.getText().toString();
							item.note = cardVerifyInput.getText().toString();
							item.label = "[EasyCard]";
						} else {
							AnalyticsTracker.trackManage(context, "");
						}
					} else {
						// CardType None adds no tag, so the card number is stored as typed.
						switch (cardType) {
						case OnePass:
							AnalyticsTracker.trackManage(context, "\u5e33\u6236\u7ba1\u7406\u8996\u7a97-\u65b0\u589e\u5e33\u6236\u6210\u529f-\u4e00\u5361\u901a");
							cardNo = String.format( "%s%s", cardNo, "[OnePass]" );
							break;
						case iCash:
							AnalyticsTracker.trackManage(context, "");
							cardNo = String.format( "%s%s", cardNo, "[iCash]" );
							break;
						}
						dbHelper.insertAccount( typeInput.getText().toString(),
								rateVal, remarkInput.getText().toString(),
								itemIcon + "", inputVal, cardNo, "" );					
					}
				} else {
					dbHelper.insertAccount( typeInput.getText().toString(),
							rateVal, remarkInput.getText().toString(),
							itemIcon + "", inputVal, cardNo, "" );	
					
					switch (accountType) {
					case Cash:
						AnalyticsTracker.trackManage(context, "");
						break;
					case Asset:
						AnalyticsTracker.trackManage(context, "");
						break;
					case Liabilities:
						AnalyticsTracker.trackManage(context, "");
						break;
					}
				}
			} else {
				
				if ( !AppUtils.isEmpty( cardNoInput.getText().toString() ) ) {
					AnalyticsTracker.trackManage(context, "");
				}

				if (accountType == AccountType.ValueCard) {
					if (isEasy) {
						// For edits, the row is located by item.recordId and the same tag suffix
						// is rebuilt from the current card number.
						dbHelper.updateAccount( Integer.toString( item.recordId ),
								typeInput.getText().toString(), rateVal, remarkInput.getText().toString(), itemIcon + "", inputVal,
								String.format( "%s%s", cardNoInput.getText().toString(), "[EasyCard]" ), cardVerifyInput.getText().toString() );
						
						item.version = rateVal;
						item.summary = remarkInput.getText().toString();
						item.extra = cardNoInput.getText().toString();
						item.note = cardVerifyInput.getText().toString();
						item.label = "[EasyCard]";
					} else {
						switch (cardType) {
						case OnePass:
							cardNo = String.format( "%s%s", cardNoInput.getText().toString(), "[OnePass]" );
							item.label = "[OnePass]";
							break;
						case iCash:
							cardNo = String.format( "%s%s", cardNoInput.getText().toString(), "[iCash]" );
							item.label = "[iCash]";
							break;
						}
						
						dbHelper.updateAccount( Integer.toString( item.recordId ),
								typeInput.getText().toString(), rateVal, remarkInput.getText().toString(), itemIcon + "", inputVal,
								cardNo, "" );
					
						item.version = rateVal;
						item.summary = remarkInput.getText().toString();
						item.extra = cardNoInput.getText().toString();
						item.note = "";
					}
				} else {
					dbHelper.updateAccount( Integer.toString( item.recordId ),
							typeInput.getText().toString(),
							rateVal, remarkInput.getText().toString(),
							itemIcon + "", inputVal, cardNoInput.getText().toString(), "" );
	
					item.version = rateVal;
					item.summary = remarkInput.getText().toString();
					item.extra = cardNoInput.getText().toString();
					item.note = "";
				}
				
				item.title = typeInput.getText().toString();
				item.icon = itemIcon + "";
				// An empty opening amount counts as 0. updateAccountMoney runs only when the
				// amount differs from item.rate, for example when it changes from 0 to -500 for a
				// liability.
				float inputVal2 = AppUtils.isEmpty(inputVal) ? 0 : Float.valueOf(inputVal);
				if (inputVal2 != item.rate) {
					item.rate = inputVal2;
					new DBMethod().updateAccountMoney(context, item);	
				}
				
				AnalyticsTracker.trackManage(context, "");
			}
		}
		
		// An AccountSavedListener receives the Easy flag and the updated item. Any other listener
		// triggers a full reload of the accounts, and the list is delivered only if the listener
		// is a ResultListener.
		if (listener != null) {
			if (listener instanceof AccountSavedListener) {
				((AccountSavedListener) listener).onAccountSaved(isEasy, item);
			} else {
				DBMethod dbmethod = new DBMethod();
				List<ExtendedItem> list = dbmethod.loadAccounts(context);
				
				if (listener != null && (listener instanceof ResultListener)) {
					((ResultListener) listener).onListLoaded(list);
				}		
			}
		}
	}

	/**
	 * True only for a value card of the Easy kind. This is the same test save uses to choose the
	 * rate and verify-code handling.
	 */
	private boolean isEasyCard() {
		return accountType == AccountType.ValueCard && cardType == CardType.Easy;
	}

	public enum AccountType {
		Cash,
		Asset,
		ValueCard,
		MemberCard,
		Liabilities
	}
	public enum CardType {
		None,
		Easy,
		OnePass,
		iCash
	}
}
