/*
 * Runs a calculator screen whose result is handed back to the activity that opened it. Digit keys
 * go through digitClickListener and every other key through buttonClickListener; both edit the
 * display text, which holds the whole expression, and dotCount is the shared flag that blocks a
 * second decimal point in the number being typed. Equals rewrites × and ÷ to * and / and passes
 * the text to evaluate, which reduces the string one operation at a time: bracket groups first,
 * then multiplication and division, then addition and subtraction. OK evaluates, stores the result
 * at the front of a history of up to eight entries in default shared preferences under "keyCALC",
 * and returns it as the "Number" extra.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lib.valneria.R;
import com.lib.valneria.main;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the area for showing customized calc.
 */
public class CalcView extends Activity {
    /**
     * The launching intent's extras may carry an "input" string that becomes the starting display.
     */
    Bundle extras;
    /**
     * The same intent that started this screen is returned as the result: unchanged on cancel,
     * with "Number" added on OK.
     */
    Intent intent;

    // 按鈕

    private Button btnOne;
    private Button btnTwo;
    private Button btnThree;

    private Button btnFour;
    private Button btnFive;
    private Button btnSix;

    private Button btnSeven;
    private Button btnEight;
    private Button btnNine;

    private Button btnZero;
    private Button btnDoubleZero;

    private Button btnPlus;
    private Button btnMinus;
    private Button btnMultiply;
    private Button btnDivide;

    private Button btnEquals;
    private Button btnHistory;
    private Button btnBackspace;
    private Button btnClear;
    private Button btnOk;
    private Button btnCancel;
    private Button btnDot;

    /**
     * Holds the full expression as typed, using the × and ÷ signs, and is the only store of the
     * expression between key presses.
     */
    private EditText display;

    // 旗標
    private Integer dotCount = 0;
    /**
     * dotCount is 0 or 1 and tells whether the number being typed already has a dot. Operators
     * and clear reset it, and equals and backspace set it from the number left at the end.
     */
    private Float lastValue = 0f;
    private float value = 0;

    /**
     * Position chosen in the history dialog; -1 means no entry was picked.
     */
    private int selectedHistoryIndex = -1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // requestWindowFeature has to run before setContentView, and any failure is printed and
        // ignored so the screen still opens.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        main.setLocale(this, main.languageCode);
        setContentView(R.layout.calcview);

        LinearLayout bg = (LinearLayout) findViewById(R.id.bg_calcview);

        intent = this.getIntent();
        extras = intent.getExtras();

        // 連結按鈕至物件
        // row 1
        btnDoubleZero = (Button) findViewById(R.id.calc00);

        btnZero = (Button) findViewById(R.id.calc0);
        btnOne = (Button) findViewById(R.id.calc1);
        btnTwo = (Button) findViewById(R.id.calc2);
        btnThree = (Button) findViewById(R.id.calc3);

        // row 2
        btnFour = (Button) findViewById(R.id.calc4);
        btnFive = (Button) findViewById(R.id.calc5);
        btnSix = (Button) findViewById(R.id.calc6);

        // row 3
        btnSeven = (Button) findViewById(R.id.calc7);
        btnEight = (Button) findViewById(R.id.calc8);
        btnNine = (Button) findViewById(R.id.calc9);

        // 綁listener
        // row 1

        btnDoubleZero.setOnClickListener(digitClickListener);

        btnZero.setOnClickListener(digitClickListener);
        btnOne.setOnClickListener(digitClickListener);
        btnTwo.setOnClickListener(digitClickListener);
        btnThree.setOnClickListener(digitClickListener);

        // row 2
        btnFour.setOnClickListener(digitClickListener);
        btnFive.setOnClickListener(digitClickListener);
        btnSix.setOnClickListener(digitClickListener);

        // row 3
        btnSeven.setOnClickListener(digitClickListener);
        btnEight.setOnClickListener(digitClickListener);
        btnNine.setOnClickListener(digitClickListener);

        // row 4
        btnDot = (Button) findViewById(R.id.calcDot);
        btnPlus = (Button) findViewById(R.id.calcPlus);
        btnMinus = (Button) findViewById(R.id.calcMin);
        btnMultiply = (Button) findViewById(R.id.calcX);
        btnDivide = (Button) findViewById(R.id.calcDiv);

        // 右列
        btnEquals = (Button) findViewById(R.id.calcAns);
        btnHistory = (Button) findViewById(R.id.calcDel);

        btnBackspace = (Button) findViewById(R.id.calcBK);
        btnClear = (Button) findViewById(R.id.calcClr);

        btnOk = (Button) findViewById(R.id.calcOK);
        btnCancel = (Button) findViewById(R.id.calcCancel);

        // 綁定listener
        // row 4
        btnPlus.setOnClickListener(buttonClickListener);
        btnMinus.setOnClickListener(buttonClickListener);
        btnMultiply.setOnClickListener(buttonClickListener);
        btnDivide.setOnClickListener(buttonClickListener);

        // 右列
        btnEquals.setOnClickListener(buttonClickListener);
        btnHistory.setOnClickListener(buttonClickListener);
        btnBackspace.setOnClickListener(buttonClickListener);
        btnClear.setOnClickListener(buttonClickListener);
        btnDot.setOnClickListener(buttonClickListener);
        btnOk.setOnClickListener(buttonClickListener);
        btnCancel.setOnClickListener(buttonClickListener);

        // 把螢幕設定成顯示0
        display = (EditText) findViewById(R.id.panel);
        // Exactly "0" acts as a placeholder that the next digit, operator or history entry
        // replaces instead of appending to.
        display.setText("0");

        // get previous calc
        if (extras != null) {
            if (extras.getString("input") != null) {
                display.setText(extras.getString("input"));
                // The dot flag is taken from the whole string, so an input of "1.5+2" sets it to 1
                // even though the number now being typed, "2", has no dot.
                dotCount = extras.getString("input").contains(".") ? 1 : 0;
            }
        }
    }

    /**
     * to edit view when press button.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Every key press handled here vibrates first when main.vibrateEnabled is set.
            if (main.vibrateEnabled) {
                Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vb.vibrate(main.vibrateDuration);
            }

            if (view == btnDot) {
                // A dot is added only while the current number has none, so "1.2" followed by dot
                // stays "1.2".
                if (dotCount == 0) {
                    display.append(".");
                    dotCount = 1;
                }
            }

            if (view == btnBackspace) {
                // Nothing happens on an empty display; otherwise the last character is removed.
                if (display.getText().length() > 0) {
                    if (display.getText()
                            .subSequence(display.getText().length() - 1,
                                    display.getText().length()).toString()
                            .equalsIgnoreCase(".")) {
                        dotCount = 0;
                    }
                    display.setText(display.getText().subSequence(0,
                            display.getText().length() - 1));
                    String rest = display.getText().toString();
                    // Finds the start of the number now at the end. For "12.5+3" the backspace
                    // leaves "12.5+", the operator is at index 4, the text after it is empty, so
                    // dotCount becomes 0; for "1.25" it leaves "1.2", no operator gives -1, and
                    // dotCount becomes 1.
                    int opIndex = Math.max(Math.max(rest.lastIndexOf('+'), rest.lastIndexOf('-')),
                            Math.max(rest.lastIndexOf('\u00D7'), rest.lastIndexOf('\u00F7')));
                    dotCount = rest.substring(opIndex + 1).contains(".") ? 1 : 0;
                }
            }

            if (view == btnEquals) {
                // evaluate only accepts digits, brackets, dots and + - * /, so the display signs
                // are rewritten first.
                display.setText(display.getText().toString()
                        .replace("÷", "/"));
                display.setText(display.getText().toString()
                        .replace("×", "*"));
                float result = 0;
                // Any failure while evaluating or parsing leaves result at 0, so a malformed
                // expression shows as 0.
                try {
                    result = main
                            .parseFloatSafe((CalcView.evaluate(display.getText().toString())));
                } catch (Exception e) {
                }

                display.setText(main.formatNumber("", result));
                // If the formatter returns empty text the display falls back to the "0"
                // placeholder.
                if (display.getText().toString().equalsIgnoreCase("")) {
                    display.setText("0");
                }

                // dotCount follows the shown result, so a decimal result blocks another dot until
                // an operator or clear is pressed.
                lastValue = 0f;
                dotCount = display.getText().toString().contains(".") ? 1 : 0;
            } else if (view == btnHistory) {
                dotCount = 0;
                List<String> items = new ArrayList<String>();

                // History is stored as one comma-joined string; splitting yields an empty first
                // element from the leading comma, which is skipped along with any other empty
                // pieces.
                String hsData = PreferenceManager.getDefaultSharedPreferences(CalcView.this)
                        .getString("keyCALC", "");
                String[] hsDatas = String.valueOf(hsData).split(",");
                for (int i = 0; i < hsDatas.length; i++) {
                    if (!hsDatas[i].equalsIgnoreCase("")) {
                        items.add(hsDatas[i]);
                    }
                }

                final CharSequence[] list = items.toArray(new String[items.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(CalcView.this);

                // -1 starts the dialog with no item checked; picking one acts at once and closes
                // it.
                builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedHistoryIndex = which;
                        if (selectedHistoryIndex != (-1)) {
                            // A placeholder "0" or "00" is replaced by the chosen history value
                            // rather than prefixed to it.
                            if (display.getText().toString().equalsIgnoreCase("0")) {
                                display.setText("");
                            }
                            if (display.getText().toString().equalsIgnoreCase("00")) {
                                display.setText("");
                            }
                            display.append(list[selectedHistoryIndex]);
                            // The chosen value is now the number being typed, so its own dot
                            // decides dotCount.
                            dotCount = list[selectedHistoryIndex].toString().contains(".") ? 1 : 0;
                        }
                        dialog.cancel();
                    }
                });

                builder.setTitle(getResources().getString(R.string.calc_history));

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing. Dismiss dialog and return to view
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            } else if (view == btnClear) {
                dotCount = 0;
                display.setText("0");
            } else {
                // Dot and backspace also reach this branch, so a display left as exactly "0" after
                // them is emptied by the placeholder check below.
                if (view == btnCancel) {
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                if (view == btnOk) {
                    // Runs the equals handling first, so the evaluated result, not the raw
                    // expression, is both saved to history and returned; with vibration enabled
                    // this press vibrates twice.
                    onClick(btnEquals);

                    //紀錄記帳計算
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CalcView.this);
                    String hsData = String.valueOf(sharedPref.getString("keyCALC", ""));

                    // The newest value goes in front, and only the first 8 non-empty
                    // elements are written back, each with a leading comma. For example, saving
                    // "12" with empty history stores ",12".
                    hsData = display.getText().toString() + "," + hsData;
                    String[] hsDatas = hsData.split(",");
                    String keepHS = "";
                    int kept = 0;
                    for (int i = 0; i < hsDatas.length; i++) {
                        if (kept < 8 && !hsDatas[i].equals("")) {
                            keepHS += "," + hsDatas[i];
                            kept++;
                        }
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("keyCALC", keepHS);
                    editor.commit();

                    // write back to original intent
                    intent.putExtra("Number", display.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();

                }
                // An operator replaces a lone "0" instead of following it, so "0" then minus gives
                // "-", which lets a negative first number be typed.
                if (display.getText().toString().equalsIgnoreCase("0")) {
                    display.setText("");
                }

                if (view == btnPlus) {
                    display.append("+");
                    dotCount = 0;

                }
                if (view == btnMinus) {
                    display.append("-");
                    dotCount = 0;
                }
                if (view == btnMultiply) {
                    display.append("×");
                    dotCount = 0;
                }
                if (view == btnDivide) {
                    display.append("÷");
                    dotCount = 0;
                }
            }
        }
    };

    /**
     * to edit view when press button.
     */
    private View.OnClickListener digitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A lone "0" or "00" is dropped before the digit is added, so typing 5 on "0" gives
            // "5" rather than "05".
            if (display.getText().toString().equalsIgnoreCase("0")) {
                display.setText("");
            }
            if (display.getText().toString().equalsIgnoreCase("00")) {
                display.setText("");
            }
            // The length is checked before appending, so "00" pressed at 23 characters still goes
            // through and gives 25.
            if (display.getText().length() < 24) {
                // "00" is never added to an empty display, so pressing it on the "0" placeholder
                // leaves the display empty.
                if (view == btnDoubleZero
                        && !display.getText().toString().equalsIgnoreCase("")) {
                    display.append("00");
                }

                if (view == btnZero) {
                    display.append("0");
                }
                if (view == btnOne) {
                    display.append("1");
                }
                if (view == btnTwo) {
                    display.append("2");
                }
                if (view == btnThree) {
                    display.append("3");
                }
                if (view == btnFour) {
                    display.append("4");
                }
                if (view == btnFive) {
                    display.append("5");
                }
                if (view == btnSix) {
                    display.append("6");
                }
                if (view == btnSeven) {
                    display.append("7");
                }
                if (view == btnEight) {
                    display.append("8");
                }
                if (view == btnNine) {
                    display.append("9");
                }
            } else {
                main.showToastWithDuration(CalcView.this, getResources().getString(R.string.calc_maxsize), false);
            }

            // Digits vibrate after the display is updated, unlike the other keys, which vibrate
            // first.
            if (main.vibrateEnabled) {
                Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vb.vibrate(main.vibrateDuration);
            }
        }
    };

    /* ========================================================================== */

    /**
     * Calculate some formulas.
     *
     * @param data String
     * @return String
     */
    public static String evaluate(String data) {
        String expression = data;
        String newExpression = expression;

        // Only expressions made of digits, brackets and operators are evaluated.
        if (Pattern.matches("[\\(\\)\\d\\+\\-\\*/\\.]*", expression)) {
            expression = expression.replaceAll("\\s", "");
            try {
                // Matches only brackets that contain no other brackets, so nested groups are
                // reduced from the inside out.
                Pattern bracketsPattern = Pattern.compile("\\([\\d\\.\\+\\-\\*/]+\\)");
                // The outer loop keeps scanning until no bracket group is left. For "(2+(3*4))",
                // "(3*4)" becomes "12.0", then "(2+12.0)" becomes "14.0".
                while (bracketsPattern.matcher(expression).find()) {
                    Matcher bracketsMatcher = bracketsPattern.matcher(expression);
                    while (bracketsMatcher.find()) {
                        String value = bracketsMatcher.group();
                        value = CalcView.evaluateAddSubtract(value);
                        // indexOf finds the first occurrence of the matched text; identical text
                        // reduces to the same value, so replacing that occurrence gives the same
                        // result.
                        int start = expression.indexOf(bracketsMatcher.group());
                        int end = start + bracketsMatcher.group().length();
                        newExpression = expression.substring(0, start) + value + expression.substring(end);
                        expression = newExpression;
                    }
                }

                // After the brackets are gone, the remaining flat expression is reduced the same
                // way as a bracket group.
                expression = CalcView.evaluateAddSubtract(expression);
            } catch (NumberFormatException nfe) {
                // A number that cannot be parsed makes the method return the exception message
                // instead of a value.
                expression = nfe.getMessage();
            }
        }
        return expression;
    }

    /**
     * Reduces a flat expression, possibly wrapped in one pair of brackets, to a single number.
     * Multiplication and division are done first, then addition and subtraction, each time on the
     * leftmost match. For example, "1-2-3" becomes "-1.0-3", whose leading minus sends it to
     * negateExpression and gives "-4.0".
     */
    private static String evaluateAddSubtract(String expression) {
        // Removes only a leading "(" and a trailing ")", which is how a bracket group from
        // evaluate loses its brackets.
        expression = expression.replaceAll("(^\\()|(\\)$)", "");
        // The right operand may carry a minus, so "3*-2" is one match and gives "-6.0".
        Pattern bracketsIsolatedMultiplyDividePattern = Pattern.compile("[\\d\\.]+(\\*|\\/)\\-?[\\d\\.]+");
        // Always working on the leftmost match gives left-to-right order: "2*3/4" becomes "6.0/4",
        // then "1.5".
        while (bracketsIsolatedMultiplyDividePattern.matcher(expression).find()) {
            Matcher bracketsIsolatedMultiplyDivideMatcher = bracketsIsolatedMultiplyDividePattern.matcher(expression);
            if (bracketsIsolatedMultiplyDivideMatcher.find()) {
                String value = bracketsIsolatedMultiplyDivideMatcher.group();
                value = multiplyOrDivide(value);
                int start = expression.indexOf(bracketsIsolatedMultiplyDivideMatcher.group());
                int end = start + bracketsIsolatedMultiplyDivideMatcher.group().length();
                String newExpression = expression.substring(0, start) + value + expression.substring(end);
                expression = newExpression;
            }
        }

        // Negative products can leave sign pairs such as "2+-6.0", and these are folded into a
        // single operator before adding.
        expression = expression.replace("+-", "-").replace("--", "+");
        // A minus is taken as the sign of the first operand only at the very start of the string;
        // anywhere else it is read as subtraction.
        Pattern bracketsIsolatedAddSubtractPattern = Pattern.compile("(^\\-)?[\\d\\.]+(\\+|\\-)[\\d\\.]+");

        while (bracketsIsolatedAddSubtractPattern.matcher(expression).find()) {
            Matcher bracketsIsolatedAddSubtractMatcher = bracketsIsolatedAddSubtractPattern.matcher(expression);
            if (bracketsIsolatedAddSubtractMatcher.find()) {
                String value = bracketsIsolatedAddSubtractMatcher.group();
                int start = expression.indexOf(bracketsIsolatedAddSubtractMatcher.group());
                int end = start + bracketsIsolatedAddSubtractMatcher.group().length();
                String newExpression;

                if (value.startsWith("-")) {
                    // A leading negative term cannot be split on "-", so that case is handled by
                    // negateExpression.
                    value = negateExpression(value);
                    newExpression = expression.substring(0, start) + value + expression.substring(end);
                } else {
                    value = addOrSubtract(value);
                    newExpression = expression.substring(0, start) + value + expression.substring(end);
                }

                expression = newExpression;
            }
        }
        return expression;
    }

    /**
     * The operator is chosen by whether "*" appears at all; the text is split on it and the first
     * two parts are combined. A single term comes back unchanged.
     */
    private static String multiplyOrDivide(String expression) {
        String[] terms = expression.contains("*") ? expression.split("\\*") : expression.split("/");
        if (terms.length >= 2) {
            double c = Double.valueOf(terms[0]);
            double d = Double.valueOf(terms[1]);
            expression = expression.contains("*") ? toPlain(d * c) : toPlain(c / d);
        }
        return expression;
    }

    /**
     * Splits on "+" when present, otherwise on "-", so the expression must not start with a minus;
     * that case goes through negateExpression.
     */
    private static String addOrSubtract(String expression) {
        // Results are plain decimal text, so "7-2" gives "5.0".
        String[] terms = expression.contains("+") ? expression.split("\\+") : expression.split("\\-");
        if (terms.length >= 2) {
            double c = Double.valueOf(terms[0]);
            double d = Double.valueOf(terms[1]);
            expression = (expression.contains("+") ? toPlain(d + c) : toPlain(c - d));
        }
        return expression;
    }

    /**
     * Infinity and NaN, for example from "1/0", become "Infinity" or "NaN", which the digit-only
     * patterns no longer match.
     */
    private static String toPlain(double d) {
        if (Double.isInfinite(d) || Double.isNaN(d)) {
            return String.valueOf(d);
        }
        // toPlainString keeps large or small values free of exponent notation, so 1.0E10 becomes
        // "10000000000" and still matches the digit patterns.
        return BigDecimal.valueOf(d).toPlainString();
    }

    /**
     * Evaluates an expression with a leading minus by flipping the operator, computing, and
     * negating. For "-2+5": "2+5" becomes "2-5", which gives "-3.0", and removing the minus gives
     * "3.0"; "-2-5" becomes "2+5", then "7.0", then "-7.0".
     */
    private static String negateExpression(String expression) {
        expression = expression.substring(1);
        if (expression.contains("+"))
            expression = expression.replace("+", "-");
        else
            expression = expression.replace("-", "+");
        expression = addOrSubtract(expression);
        if (expression.startsWith("-"))
            expression = expression.substring(1);
        else
            expression = "-" + expression;

        return expression;
    }

}
