/*
 * Shows a calculator in an AlertDialog, evaluates the typed expression when OK or the equals key
 * is pressed, and hands the result to a ResultCallback. show3 inflates the layout and stores every
 * key and the display in static fields, and it sets hostContext. The two click listeners find out
 * which key was pressed by comparing the clicked view with those fields. Evaluation is pure string
 * rewriting: evaluate reduces parenthesised groups, evaluateFlat does multiplication and division
 * before addition and subtraction, and each step writes its result back into the string as plain
 * decimal text. Up to eight recent results are kept as a comma-separated string under the
 * preference key keyCALC.
 */
package valneria.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lib.valneria.R;
import com.lib.valneria.main;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculatorPopup
{
	/**
	 * Shared by all static members and replaced on each show3 call, so the listeners always act on
	 * the most recently shown popup.
	 */
	public static Context hostContext;
	private static EditText display;

	private static Button digit1Button;
	private static Button digit2Button;
	private static Button digit3Button;
	private static Button digit4Button;
	private static Button digit5Button;
	private static Button digit6Button;
	private static Button digit7Button;
	private static Button digit8Button;
	private static Button digit9Button;

	private static Button zeroButton;
	private static Button doubleZeroButton;
	private static Button plusButton;
	private static Button minusButton;
	private static Button multiplyButton;
	private static Button divideButton;
	private static Button answerButton;
	private static Button deleteButton;
	private static Button backspaceButton;
	private static Button clearButton;
	private static Button sendButton;
	private static Button extraButton;
	private static Button dotButton;

	/**
	 * 1 once a dot has been typed in the current number. Operators, equals, clear, history, and
	 * backspacing over a dot set it back to 0.
	 */
	private static Integer dotAdded = 0;
	private static Float lastResult = (float) 0.00;

	/***
	 * Show the Calculator
	 * 
	 * @param c context
	 * @param title initial value shown on the display
	 * @param callback Result of calculation will be given here.
	 */
	public static void show3(Context c, String title, ResultCallback callback)
	{
		// The context must be stored before the layout is inflated, because the listeners read it
		// later to vibrate, show toasts and open preferences.
		hostContext = c;
		LayoutInflater factory = LayoutInflater.from(hostContext);
		// Inflated with no parent because the dialog builder attaches the view.
		final View tableLayout = factory.inflate(R.layout.calcview_popup, null);

		doubleZeroButton = (Button) tableLayout.findViewById(R.id.calc00);
		zeroButton = (Button) tableLayout.findViewById(R.id.calc0);
		digit1Button = (Button) tableLayout.findViewById(R.id.calc1);
		digit2Button = (Button) tableLayout.findViewById(R.id.calc2);
		digit3Button = (Button) tableLayout.findViewById(R.id.calc3);
		digit4Button = (Button) tableLayout.findViewById(R.id.calc4);
		digit5Button = (Button) tableLayout.findViewById(R.id.calc5);
		digit6Button = (Button) tableLayout.findViewById(R.id.calc6);
		digit7Button = (Button) tableLayout.findViewById(R.id.calc7);
		digit8Button = (Button) tableLayout.findViewById(R.id.calc8);
		digit9Button = (Button) tableLayout.findViewById(R.id.calc9);

		// All digit keys share one listener, which tells them apart by comparing the clicked view
		// with these fields. The fields must be assigned before that listener runs.
		doubleZeroButton.setOnClickListener(digitClickListener);
		zeroButton.setOnClickListener(digitClickListener);
		digit1Button.setOnClickListener(digitClickListener);
		digit2Button.setOnClickListener(digitClickListener);
		digit3Button.setOnClickListener(digitClickListener);
		digit4Button.setOnClickListener(digitClickListener);
		digit5Button.setOnClickListener(digitClickListener);
		digit6Button.setOnClickListener(digitClickListener);
		digit7Button.setOnClickListener(digitClickListener);
		digit8Button.setOnClickListener(digitClickListener);
		digit9Button.setOnClickListener(digitClickListener);

		dotButton = (Button) tableLayout.findViewById(R.id.calcDot);
		plusButton = (Button) tableLayout.findViewById(R.id.calcPlus);
		minusButton = (Button) tableLayout.findViewById(R.id.calcMin);
		multiplyButton = (Button) tableLayout.findViewById(R.id.calcX);
		divideButton = (Button) tableLayout.findViewById(R.id.calcDiv);
		answerButton = (Button) tableLayout.findViewById(R.id.calcAns);
		deleteButton = (Button) tableLayout.findViewById(R.id.calcDel);
		backspaceButton = (Button) tableLayout.findViewById(R.id.calcBK);
		clearButton = (Button) tableLayout.findViewById(R.id.calcClr);

		plusButton.setOnClickListener(operatorClickListener);
		minusButton.setOnClickListener(operatorClickListener);
		multiplyButton.setOnClickListener(operatorClickListener);
		divideButton.setOnClickListener(operatorClickListener);
		answerButton.setOnClickListener(operatorClickListener);
		deleteButton.setOnClickListener(operatorClickListener);
		backspaceButton.setOnClickListener(operatorClickListener);
		clearButton.setOnClickListener(operatorClickListener);
		dotButton.setOnClickListener(operatorClickListener);

		// The display starts with the caller's text, so a value such as 12 can be edited further
		// or evaluated at once.
		display = (EditText) tableLayout.findViewById(R.id.panel);

		// Set display to initial value
		display.setText(title);

		new AlertDialog.Builder(c).setView(tableLayout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					// Calculator Ok click!
					public void onClick(DialogInterface dialog, int which)
					{
						// Runs the equals branch first, so the display holds the evaluated number
						// before it is saved and parsed.
						answerButton.performClick();

						// save to calculation history
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostContext);
						String recentString = String.valueOf(prefs.getString("keyCALC", ""));

						// Example: display 14.0 with stored history ",5,3" gives "14.0,,5,3", and
						// the empty piece is dropped below.
						String newRec = display.getText().toString() + "," + recentString;

						String toSave = "";
						// Puts the new result in front of the stored history and keeps at most 8
						// non-empty comma-separated values. Each saved string starts with a comma.
						String[] recArr = newRec.split(",");
						int kept = 0;
						for (int i = 0; i < recArr.length; i++)
						{
							// The newest value comes first, so when there are more than eight
							// values the oldest ones are lost.
							if (kept < 8 && !recArr[i].equals(""))
							{
								toSave = toSave + "," + recArr[i];
								kept++;
							}
						}

						SharedPreferences.Editor ed = prefs.edit();
						ed.putString("keyCALC", toSave);
						ed.commit();
						// Parses whatever text the equals branch left on the display.
						callback.onResult(Double.valueOf(display.getText().toString()));
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Cancel only gives haptic feedback. The dialog's own button handling
						// closes it.
						if (main.vibrateEnabled)
						{
							((Vibrator) hostContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(main.vibrateDuration);
						}
					}
				}).show();
	}

	// Click listener for operator and control keys
	private static View.OnClickListener operatorClickListener = new View.OnClickListener()
	{
		// Dot and backspace are separate checks. Equals, history and clear form one if/else chain,
		// and a dot or backspace press also reaches that chain's final else branch.
		public void onClick(View v)
		{
			// VIBRATE ON TOUCH
			if (main.vibrateEnabled)
			{
				((Vibrator) hostContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(main.vibrateDuration);
			}

			// Add Dot
			if (v == dotButton)
			{
				// A dot is appended only if the flag is clear and the text does not already end in
				// a number with a dot. Example: "3.14" is refused, while "3.14+2" gets a dot.
				if (dotAdded == 0 && !Pattern.compile("\\.\\d*$").matcher(display.getText()).find())
				{
					display.append(".");
					dotAdded = 1;
				}
			}

			// Remove last character
			if (v == backspaceButton)
			{
				if (display.getText().length() > 0)
				{
					// Removing a dot clears the flag so that a new dot can be typed.
					if (display.getText().subSequence(display.getText().length() - 1, display.getText().length())
							.toString().equalsIgnoreCase("."))
					{
						dotAdded = 0;
					}
					display.setText(display.getText().subSequence(0, display.getText().length() - 1));
				}
			}

			// EQUALS
			if (v == answerButton)
			{
				// Change Operators
				display.setText(display.getText().toString().replace("÷", "/"));
				// The display shows ÷ and ×, but evaluate only accepts digits, parentheses, dots
				// and + - * /, so the symbols are swapped first.
				display.setText(display.getText().toString().replace("×", "*"));
				float calcResult = 0;
				try
				{
					// If evaluation or parsing throws, calcResult stays 0.
					calcResult = main.parseFloatSafe(evaluate(display.getText().toString()));
				}
				catch (Exception q)
				{

				}

				// An empty formatted result is shown as 0, so the display never ends up blank
				// after equals.
				display.setText(main.formatNumber("", calcResult));
				if (display.getText().toString().equalsIgnoreCase(""))
					display.setText("0");
				lastResult = (float) 0.00;

				// RESET DOT
				dotAdded = 0;
			}
			// Show calculation history
			else if (v == deleteButton)
			{
				// RESET DOT
				dotAdded = 0;

				// POP UP WINDOW TO SHOW SAVED VALUES
				List<String> lstPeople = new ArrayList<String>();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostContext);
				String recentString = String.valueOf(prefs.getString("keyCALC", ""));

				// Saved history starts with a comma, so the first piece of the split is empty.
				// Empty pieces are filtered out below.
				String[] recentCalc = recentString.split(",");
				for (int i = 0; i < recentCalc.length; i++)
				{
					if (!recentCalc[i].equalsIgnoreCase(""))
						lstPeople.add(recentCalc[i]);
				}
				final CharSequence[] items = lstPeople.toArray(new String[lstPeople.size()]);

				AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
				// -1 means no item is preselected.
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int item)
					{
						selectedHistoryIndex = item;
						if (selectedHistoryIndex != -1)
						{
							// A lone 0 or 00 is treated as a placeholder and replaced, not
							// extended. For example, picking 14.0 on "0" gives "14.0", not
							// "014.0".
							if (display.getText().toString().equalsIgnoreCase("0"))
								display.setText("");

							if (display.getText().toString().equalsIgnoreCase("00"))
								display.setText("");

							display.append(items[selectedHistoryIndex]);
						}

						// Selecting an item closes the history list at once.
						dialog.cancel();
					}
				});

				builder.setTitle(hostContext.getResources().getString(R.string.calc_history));
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
			// CLEAR
			else if (v == clearButton)
			{
				dotAdded = 0;
				// Clear resets the display to the 0 placeholder, which the next key press
				// overwrites.
				display.setText("0");
			}
			else
			{
				if (v == extraButton)
				{
				}
				// PUSHED RESULT
				if (v == sendButton)
				{
					answerButton.performClick();

					// save to calculation history
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostContext);
					String recentString = String.valueOf(prefs.getString("keyCALC", ""));

					String newRec = display.getText().toString() + "," + recentString;

					// limit to 8 rec
					String toSave = "";
					String[] recArr = newRec.split(",");
					int kept = 0;
					for (int i = 0; i < recArr.length; i++)
					{
						if (kept < 8 && !recArr[i].equals(""))
						{
							toSave = toSave + "," + recArr[i];
							kept++;
						}
					}

					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("keyCALC", toSave);
					ed.commit();
					resultIntent.putExtra("Number", display.getText().toString());
				}

				// Also reached after a dot or backspace press, so a display that is now exactly 0
				// is emptied here as well.
				if (display.getText().toString().equalsIgnoreCase("0"))
					display.setText("");

				if (v == plusButton)
				{
					// Operators are appended without checking what came before. For example, "5+"
					// then minus gives "5+-", which evaluateFlat later rewrites to "5-".
					display.append("+");
					// RESET DOT
					dotAdded = 0;
				}
				if (v == minusButton)
				{
					display.append("-");
					// RESET DOT
					dotAdded = 0;
				}
				if (v == multiplyButton)
				{
					// The display shows × here. The equals branch converts it to * before
					// evaluating.
					display.append("×");
					// RESET DOT
					dotAdded = 0;
				}
				if (v == divideButton)
				{
					display.append("÷");
					// RESET DOT
					dotAdded = 0;
				}
			}
		}
	};

	/***
	 * digit click listener
	 * */
	private static View.OnClickListener digitClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{

			// A lone 0 or 00 is a placeholder that the first digit replaces.
			if (display.getText().toString().equalsIgnoreCase("0"))
				display.setText("");

			if (display.getText().toString().equalsIgnoreCase("00"))
				display.setText("");

			// The limit is checked on the length before this key's digits are added.
			if (display.getText().length() < 24)
			{
				if ((v == doubleZeroButton))
				{
					// 00 on an empty display adds nothing, so a number cannot start with a double
					// zero.
					if (!(display.getText().toString().equalsIgnoreCase("")))
					{
						display.append("00");
					}
				}
				if ((v == zeroButton))
					display.append("0");
				if (v == digit1Button)
					display.append("1");
				if (v == digit2Button)
					display.append("2");
				if (v == digit3Button)
					display.append("3");
				if (v == digit4Button)
					display.append("4");
				if (v == digit5Button)
					display.append("5");
				if (v == digit6Button)
					display.append("6");
				if (v == digit7Button)
					display.append("7");
				if (v == digit8Button)
					display.append("8");
				if (v == digit9Button)
					display.append("9");
			}
			else
			{
				main.showToastWithDuration(hostContext, hostContext.getResources().getString(R.string.calc_maxsize), false);
			}

			// VIBRATE ON TOUCH
			if (main.vibrateEnabled)
			{
				((Vibrator) hostContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(main.vibrateDuration);
			}
		}
	};

	static public Intent resultIntent;

	/***
	 * Evaluate an arithmetic expression. Input containing unsupported characters is returned unchanged.
	 * 
	 * @param expression string of input
	 * @return string of result, or the error message if a number could not be parsed
	 * */
	static public String evaluate(String expression)
	{

		// Text containing any character outside the accepted set is returned unchanged.
		String result = expression;
		// The pattern admits only parentheses, digits, + - * / and dots, so display symbols must
		// already be converted.
		if (Pattern.matches("[\\(\\)\\d\\+\\-\\*/\\.]*", expression))
		{

			// Trim whitespace from the expression
			expression = expression.replaceAll("\\s", "");

			try {

				// Parentheses:
				Pattern pattern = Pattern.compile("\\([\\d\\.\\+\\-\\*/]+\\)");

				// Each pass replaces every innermost group, meaning one with no parentheses
				// inside. Repeating until none match unwinds the nesting. Example: "(1+2)*3"
				// becomes "3.0*3".
				while (pattern.matcher(expression).find()) {

					Matcher matcher = pattern.matcher(expression);
					while (matcher.find()) {
						String group = matcher.group();
						// indexOf finds the first copy of the group's text. A matching copy
						// evaluates to the same value, so the replacement gives the same string.
						int groupStart = expression.indexOf(group);
						expression = expression.substring(0, groupStart)
								+ evaluateFlat(group) + expression.substring(groupStart + group.length());
					}

				}
				// Once no parentheses are left, the whole expression is evaluated in one flat
				// pass.
				result = evaluateFlat(expression);

			} catch (NumberFormatException ex) {
				// Double.valueOf throws on text such as "1..2", and the exception message is
				// returned as the result.
				result = ex.getMessage();
			}
		}
		return result;

	}

	/***
	 * evaluate an expression without nested parentheses
	 * 
	 * @param expression string of input
	 * @return string of result. To be parsed in caller
	 * */
	static private String evaluateFlat(String expression) {

		// Strip surrounding parentheses:
		expression = expression.replaceAll("(^\\()|(\\)$)", "");

		// Multiplication and division:
		Pattern pattern = Pattern.compile("[\\d\\.]+(\\*|\\/)\\-?[\\d\\.]+");

		// Multiplication and division are reduced left to right, one pair per pass, before any
		// addition. Example: "2+3*4" becomes "2+12.0". The right operand may carry a minus sign,
		// as in "2*-3".
		while (pattern.matcher(expression).find()) {

			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String group = matcher.group();
				int groupStart = expression.indexOf(group);
				expression = expression.substring(0, groupStart)
						+ multiplyOrDivide(group) + expression.substring(groupStart + group.length());
			}
		}

		// Addition and subtraction:
		expression = expression.replace("+-", "-").replace("--", "+");
		// The replacements above fold sign pairs left by earlier steps, so "5+-6.0" becomes
		// "5-6.0". A minus sign at the very start is captured so that it can be handled
		// separately.
		pattern = Pattern.compile("(^\\-)?[\\d\\.]+(\\+|\\-)[\\d\\.]+");
		while (pattern.matcher(expression).find()) {

			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String group = matcher.group();
				int groupStart = expression.indexOf(group);
				// A term with a leading minus sign is evaluated separately:
				if (group.startsWith("-")) {
					// A pair that starts with a minus sign goes to negateTerm. Example: "-8+7"
					// becomes "-1.0".
					expression = expression.substring(0, groupStart)
							+ negateTerm(group) + expression.substring(groupStart + group.length());
				} else {
					expression = expression.substring(0, groupStart)
							+ addOrSubtract(group) + expression.substring(groupStart + group.length());
				}
			}
		}

		// The result is the reduced number as text, or the input itself if nothing matched.
		return expression;

	}

	/***
	 * perform multiplication or division operations
	 * 
	 * @param term expression string of multiply or divide e.g. 1*2 -> 2
	 * @return string of result. To be parsed in caller
	 * */
	static private String multiplyOrDivide(String term) {

		double result = 0;
		String[] factors;
		// The term is split on whichever operator it contains. In "6/-2" the minus sign stays with
		// the second factor, giving -3.0.
		if (term.contains("*")) {
			factors = term.split("\\*");
		} else {
			factors = term.split("/");
		}
		// Fewer than two factors leaves the term unchanged.
		if (factors.length >= 2) {
			if (term.contains("*")) {
				result = Double.valueOf(factors[0]) * Double.valueOf(factors[1]);
				term = plainNumber(result);
			} else {
				// Division by zero gives Infinity or NaN, which plainNumber writes as text.
				result = Double.valueOf(factors[0]) / Double.valueOf(factors[1]);
				term = plainNumber(result);
			}
		}
		return term;
	}

	/***
	 * write a number without exponent notation, so later passes can read it
	 * 
	 * @param value number to write
	 * @return plain decimal string, or Infinity/NaN as text
	 * */
	static private String plainNumber(double value) {
		// These values have no BigDecimal form, so they are returned as Double's own text.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return String.valueOf(value);
		}
		// Avoids exponent form, which the digit patterns cannot read. Example: 1e-5 becomes
		// "0.000010" instead of "1.0E-5".
		return BigDecimal.valueOf(value).toPlainString();
	}

	/***
	 * perform addition or subtract operations
	 * 
	 * @param expression string of addition or subtract e.g. 2+3 -> 5, 9-7 -> 2
	 * @return string of result. To be parsed in caller
	 * */
	static private String addOrSubtract(String expression) {

		double result = 0;
		String[] terms;
		// The sign in a term such as "9-7" is the operator, because a leading minus sign is
		// handled in negateTerm.
		if (expression.contains("+")) {
			terms = expression.split("\\+");
		} else {
			terms = expression.split("\\-");
		}
		if (terms.length >= 2) {
			if (expression.contains("+")) {
				result = Double.valueOf(terms[0]) + Double.valueOf(terms[1]);
				expression = plainNumber(result);
			} else {
				result = Double.valueOf(terms[0]) - Double.valueOf(terms[1]);
				expression = plainNumber(result);
			}
		}
		return expression;
	}

	/***
	 * evaluate an addition or subtraction whose first operand is negative, e.g. -8+7 -> -1
	 * 
	 * @param term expression starting with a minus sign
	 * @return string of result. To be parsed in caller
	 * */
	static private String negateTerm(String term) {

		// Uses -(a∓b) = -a±b. For "-8+7" the sign is dropped, "8-7" gives 1.0, and flipping the
		// sign gives "-1.0". For "-8-3", "8+3" gives "-11.0".
		term = term.substring(1);
		if (term.contains("+")) {
			term = term.replace("+", "-");
		} else {
			term = term.replace("-", "+");
		}
		term = addOrSubtract(term);
		// Flips the sign of the result, dropping a leading minus sign or adding one.
		if (term.startsWith("-")) {
			term = term.substring(1);
		} else {
			term = "-" + term;
		}
		return term;
	}

	/**
	 * Index of the last item picked in the history list. -1 means no item is selected.
	 */
	static private int selectedHistoryIndex = -1;

	/**
	 * Receives the evaluated value when the user confirms with OK.
	 */
	public static abstract interface ResultCallback
	{
		public void onResult(double res);
	}

}
