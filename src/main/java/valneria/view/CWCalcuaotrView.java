/*
 * Implements a calculator keypad whose EditText holds the whole expression as typed, with × and ÷
 * for multiply and divide. Digit and operator clicks append to that text. The shared dotEntered
 * flag records whether the number being typed already has a decimal point, and ansState decides
 * whether the answer key evaluates or hands the value back. On evaluation the symbols become * and
 * /, evaluate reduces parenthesised groups and then the flat expression through evaluateAddSub,
 * and the float result is formatted back into the display.
 */
package valneria.view;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.utils.AppUtils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only the two-argument constructor inflates the layout and calls initViews, and every click
 * handler relies on the fields that initViews fills.
 */
public class CWCalcuaotrView extends LinearLayout {
    // declaring variables of type EditText and Button
    EditText display;
    Button button7;
    Button button4;
    Button button1;
    Button button0;
    Button button8;
    Button button5;
    Button button2;
    Button button00;
    Button button9;
    Button button6;
    Button button3;
    Button dotButton;
    Button divideButton;
    Button multiplyButton;
    Button minusButton;
    Button plusButton;
    Button clearButton;
    Button backspaceButton;
    Button ansButton;

    // to check if dot operator is pressed before in a number or not
    private Integer dotEntered = 0;
    /**
     * Receives the input, result and answer-request callbacks; it may stay null, and every call
     * site checks for that.
     */
    private OnCalcClickListener lsn;

    /**
     * Equle means an operator was typed, so the answer key shows = and evaluates; Ans means the
     * display holds a finished value, so the key shows OK and passes it on.
     */
    public enum AnsState {
        Equle, Ans
    }

    /**
     * Starts as Ans, so a fresh keypad hands back its value until an operator is entered.
     */
    public AnsState ansState = AnsState.Ans;
    public Context context;

    /**
     * Neither inflates the layout nor calls initViews, so display and the buttons stay null until
     * initViews is given an inflated view.
     */
    public CWCalcuaotrView(Context context) {
        super(context);

    }

    public CWCalcuaotrView(Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.calcview_bundle, this);
        this.context = context;

        initViews(context, v);
    }

    public void setOnCalcCliccListener(final OnCalcClickListener lsn) {
        this.lsn = lsn;
    }

    /**
     * Any value that AppUtils.isEmpty accepts is shown as 0. The dot flag is rebuilt from the new
     * text, so "12.5" sets it to 1 and a later dot press is refused. The answer key returns to OK.
     */
    public void setValue(String val) {
        if (!AppUtils.isEmpty(val)) {
            display.setText(val);
        } else {
            display.setText("0");
        }

        dotEntered = display.getText().toString().contains(".") ? 1 : 0;
        setAnsState(AnsState.Ans);
    }

    /**
     * Both shared listeners tell the keys apart by object identity, so each field must hold the
     * exact view registered here.
     */
    public void initViews(Context context, View v){
        this.context = context;

        display = (EditText) v.findViewById(R.id.panel);


        button00 = (Button) v.findViewById(R.id.calc00);
        button0 = (Button) v.findViewById(R.id.calc0);
        button1 = (Button) v.findViewById(R.id.calc1);
        button2 = (Button) v.findViewById(R.id.calc2);
        button3 = (Button) v.findViewById(R.id.calc3);
        button4 = (Button) v.findViewById(R.id.calc4);
        button5 = (Button) v.findViewById(R.id.calc5);
        button6 = (Button) v.findViewById(R.id.calc6);
        button7 = (Button) v.findViewById(R.id.calc7);
        button8 = (Button) v.findViewById(R.id.calc8);
        button9 = (Button) v.findViewById(R.id.calc9);

        // All eleven digit keys, including the double-zero key, share one listener.
        button00.setOnClickListener(digitClickListener);
        button0.setOnClickListener(digitClickListener);
        button1.setOnClickListener(digitClickListener);
        button2.setOnClickListener(digitClickListener);
        button3.setOnClickListener(digitClickListener);
        button4.setOnClickListener(digitClickListener);
        button5.setOnClickListener(digitClickListener);
        button6.setOnClickListener(digitClickListener);
        button7.setOnClickListener(digitClickListener);
        button8.setOnClickListener(digitClickListener);
        button9.setOnClickListener(digitClickListener);



        dotButton = (Button) v.findViewById(R.id.calcDot);
        plusButton = (Button) v.findViewById(R.id.calcPlus);
        minusButton = (Button) v.findViewById(R.id.calcMin);
        multiplyButton = (Button) v.findViewById(R.id.calcX);
        divideButton = (Button) v.findViewById(R.id.calcDiv);
        ansButton = (Button) v.findViewById(R.id.calcAns);
        backspaceButton = (Button) v.findViewById(R.id.calcBK);
        clearButton = (Button) v.findViewById(R.id.calcClr);

        // The eight remaining keys go through the operator listener, so each of them vibrates and
        // triggers a listener callback.
        plusButton.setOnClickListener(operatorClickListener);
        minusButton.setOnClickListener(operatorClickListener);
        multiplyButton.setOnClickListener(operatorClickListener);
        divideButton.setOnClickListener(operatorClickListener);
        ansButton.setOnClickListener(operatorClickListener);
        backspaceButton.setOnClickListener(operatorClickListener);
        clearButton.setOnClickListener(operatorClickListener);
        dotButton.setOnClickListener(operatorClickListener);

    }

    /**
     * Gives the same display and flag as the clear key, also returns the answer key to OK, and
     * calls no listener.
     */
    public void reset() {
        display.setText("0");
        dotEntered = 0;
        setAnsState(AnsState.Ans);
    }

    private void setAnsState(AnsState state) {
        switch (state) {
            case Equle:
                ansButton.setText("=");
                break;
            case Ans:
                ansButton.setText("OK");
                break;
        }

        this.ansState = state;
    }

    /**
     * onCalcInput fires after any key except the answer key, with the current text; onCalcResult
     * fires after = with the formatted result; onAnsRequested fires after OK with the shown value.
     */
    public interface OnCalcClickListener {
        public void onCalcInput(String result);
        public void onCalcResult(String result);
        public void onAnsRequested(String result);
    }

    // handling click events of operator buttons
    private OnClickListener operatorClickListener = new OnClickListener() {

        // Vibrates first, then runs whichever branch matches v.
        public void onClick(View v) {

            if(main.vibrateEnabled){
                Vibrator vibroupdate = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                vibroupdate.vibrate(main.vibrateDuration);
            }

            // checking if dot is clicked and setting the dotEntered flag
            if (v == dotButton) {
                // A second dot in the same number is ignored. Operators, clear and backspace reset
                // the flag so the next number can take one.
                if (dotEntered == 0) {
                    display.append(".");
                    dotEntered = 1;
                }
            }

            // checking if backspace is clicked and removing single values at a time from edittext
            if (v == backspaceButton && display.getText().length() > 0) {
                if ((display.getText().subSequence(display.getText().length() - 1, display.getText().length())).toString().equalsIgnoreCase(".")) {
                    dotEntered = 0;
                }
                display.setText(display.getText().subSequence(0, display.getText().length() - 1));
                String rest = display.getText().toString();
                // The flag is recomputed from the text after the last of the four operator
                // symbols; with none, the index is -1 and the whole text is checked. Trimming
                // 1.5+2.3 to 1.5+2. leaves the tail 2., so the flag is 1; trimming again to 1.5+
                // leaves an empty tail, so it is 0.
                int opIndex = Math.max(Math.max(rest.lastIndexOf('+'), rest.lastIndexOf('-')),
                        Math.max(rest.lastIndexOf('\u00D7'), rest.lastIndexOf('\u00F7')));
                dotEntered = rest.substring(opIndex + 1).contains(".") ? 1 : 0;
            }

            // checking if clear(C) is clicked and clearing whole text in edittext
            if (v == clearButton) {
                // Clear shows 0 but leaves the answer mode unchanged.
                dotEntered = 0;
                display.setText("0");
            }

            // checking if plus button is clicked and appending + symbol at the end
            if (v == plusButton) {
                // Each operator starts a new number, so the dot flag resets, and the answer key
                // switches to = so the next press evaluates.
                display.append("+");
                dotEntered = 0;
                setAnsState(AnsState.Equle);
            }

            // checking if minus is been clicked and appending - symbol at the end
            if (v == minusButton) {
                display.append("-");
                dotEntered = 0;
                setAnsState(AnsState.Equle);
            }

            // checking if multiply operator is clicked and appending \u00D7 symbol at the end
            if (v == multiplyButton) {
                display.append("\u00D7");
                dotEntered = 0;
                setAnsState(AnsState.Equle);
            }

            // checking if divide is clicked and appending \u00F7 symbol at the end
            if (v == divideButton) {
                display.append("\u00F7");
                dotEntered = 0;
                setAnsState(AnsState.Equle);
            }

            // checking if equals button is clicked and calculating the result of given operation
            if (v == ansButton) {
                if (ansState == AnsState.Equle) {

                    // The symbols are swapped because evaluate accepts only digits, dot,
                    // parentheses and + - * /; any other character makes it return the text
                    // unchanged.
                    display.setText(display.getText().toString().replace("\u00F7", "/"));
                    display.setText(display.getText().toString().replace("\u00D7", "*"));

                    // Any exception from evaluating or parsing sets the result to 0, so a
                    // malformed expression shows 0 instead of failing the click.
                    float result = 0;
                    try {
                        result = main.parseFloatSafe(evaluate(display.getText().toString()));
                    } catch (Exception e) {
                        result = 0;
                    }
                    display.setText(main.formatNumber("", result));

                    if (display.getText().toString().equalsIgnoreCase(""))
                        display.setText("0");

                    // Back in OK mode the result is the number being edited, so its dot flag
                    // follows whether the formatted text contains a point.
                    setAnsState(AnsState.Ans);
                    dotEntered = display.getText().toString().contains(".") ? 1 : 0;

                    if (lsn != null)
                        lsn.onCalcResult(display.getText().toString());
                }
                else if (ansState == AnsState.Ans) {
                    dotEntered = 0;

                    if (lsn != null)
                        lsn.onAnsRequested(display.getText().toString());
                }
            }
            else {
                if (lsn != null)
                    lsn.onCalcInput(display.getText().toString());
            }
        }
    };

    // handling click events of digit buttons
    private OnClickListener digitClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Check if there's a 0 start
            if (display.getText().toString().equalsIgnoreCase("0")) {
                display.setText("");
            }

            // Check if there's a 00 start
            if (display.getText().toString().equalsIgnoreCase("00")) {
                display.setText("");
            }

            // The limit of 24 counts operators too. At 24 a toast is shown and nothing is added,
            // but the double-zero key pressed at length 23 reaches 25.
            if (display.getText().length() < 24) { // MAX SIZE
                // checking which button is clicked and appending value at the end of existing edittext value
                if (v == button00) {
                    // Double zero is refused on an empty display. On a display of 0, the 0 is
                    // cleared first, so pressing it leaves the display empty.
                    if (!display.getText().toString().equalsIgnoreCase("")) {
                        display.append("00");
                    }
                }
                if (v == button0) {
                    display.append("0");
                }
                if (v == button1) {
                    display.append("1");
                }
                if (v == button2) {
                    display.append("2");
                }
                if (v == button3) {
                    display.append("3");
                }
                if (v == button4) {
                    display.append("4");
                }
                if (v == button5) {
                    display.append("5");
                }
                if (v == button6) {
                    display.append("6");
                }
                if (v == button7) {
                    display.append("7");
                }
                if (v == button8) {
                    display.append("8");
                }
                if (v == button9) {
                    display.append("9");
                }
            } else {
                main.showToastWithDuration(context, context.getResources().getString(R.string.calc_maxsize), false);
            }

            // Digit keys vibrate after the text has changed, while operator keys vibrate before.
            if (main.vibrateEnabled) {
                Vibrator vibroupdate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibroupdate.vibrate(main.vibrateDuration);
            }

            if (lsn != null)
                lsn.onCalcInput(display.getText().toString());
        }
    };

    /**
     * Each parenthesised group with no inner parentheses is replaced by its value, repeatedly, so
     * nesting resolves from the inside out; then the flat expression is reduced. For 2*(3+4), the
     * group becomes 7.0 and then 2*7.0 gives 14.0. A NumberFormatException, as from 1+., returns
     * its message instead of a number.
     */
    public static String evaluate(String expr) {
        if (Pattern.matches("[\\(\\)\\d\\+\\-\\*/\\.]*", expr)) {
            expr = expr.replaceAll("\\s","");
            try {
                Pattern p = Pattern.compile("\\([\\d\\.\\+\\-\\*/]+\\)");
                while (p.matcher(expr).find()) {
                    Matcher m = p.matcher(expr);
                    while (m.find()) {
                        String str = m.group();
                        int startIndex = expr.indexOf(str);
                        expr = expr.substring(0, startIndex) + evaluateAddSub(str) + expr.substring(startIndex + str.length());
                    }
                }
                expr = evaluateAddSub(expr);
            } catch (NumberFormatException e) {
                expr = e.getMessage();
            }
        }
        return expr;
    }

    /**
     * Removes one leading ( and one trailing ), then reduces all * and / pairs before any + or -
     * pair.
     */
    private static String evaluateAddSub(String expr) {
        expr = expr.replaceAll("(^\\()|(\\)$)", "");
        // R1: first apply rule that * or / can be applied
        Pattern p = Pattern.compile("[\\d\\.]+(\\*|\\/)\\-?[\\d\\.]+");
        while (p.matcher(expr).find()) {
            Matcher m = p.matcher(expr);
            if (m.find()) {
                String str = m.group();
                int startIndex = expr.indexOf(str);
                expr = expr.substring(0, startIndex) + applyMulDiv(str) + expr.substring(startIndex + str.length());
            }
        }
        // R2: apply + or - only when R1 is no more applicable
        expr = expr.replace("+-", "-").replace("--", "+");
        // A minus at the very start marks a negative first operand, and negateTerm handles that
        // case.
        p = Pattern.compile("(^\\-)?[\\d\\.]+(\\+|\\-)[\\d\\.]+");
        while (p.matcher(expr).find()) {
            Matcher m = p.matcher(expr);
            if (m.find()) {
                String str = m.group();
                int startIndex = expr.indexOf(str);
                if (str.startsWith("-")) {
                    expr = expr.substring(0, startIndex) + negateTerm(str) + expr.substring(startIndex + str.length());
                } else {
                    expr = expr.substring(0, startIndex) + applyAddSub(str) + expr.substring(startIndex + str.length());
                }
            }
        }
        return expr;
    }

    /**
     * Splits on the operator and applies it to the first two parts; with fewer than two parts the
     * text is returned as it was. The right part keeps its minus, so 6*-2 gives -12.0.
     */
    private static String applyMulDiv(String str) {
        String[] values;
        if (str.contains("*")) {
            values = str.split("\\*");
        } else {
            values = str.split("/");
        }
        if (values.length >= 2) {
            double left = Double.valueOf(values[0]);
            double right = Double.valueOf(values[1]);
            return str.contains("*") ? toPlain(left * right) : toPlain(left / right);
        }
        return str;
    }

    /**
     * Infinity and NaN, as from 1/0 or 0/0, are returned as Java text because BigDecimal.valueOf
     * rejects them. Other values avoid exponent notation, so 1.0E10 becomes 10000000000 and 12
     * stays 12.0.
     */
    private static String toPlain(double d) {
        if (Double.isInfinite(d) || Double.isNaN(d)) {
            return String.valueOf(d);
        }
        return BigDecimal.valueOf(d).toPlainString();
    }

    /**
     * Uses the same split-and-apply steps as applyMulDiv, checking + first; 2+12.0 gives 14.0.
     */
    private static String applyAddSub(String str) {
        String[] values;
        if (str.contains("+")) {
            values = str.split("\\+");
        } else {
            values = str.split("\\-");
        }
        if (values.length >= 2) {
            double left = Double.valueOf(values[0]);
            double right = Double.valueOf(values[1]);
            return str.contains("+") ? toPlain(left + right) : toPlain(left - right);
        }
        return str;
    }

    /**
     * Evaluates -a+b as -(a-b) and -a-b as -(a+b) by dropping the minus, flipping the operator,
     * computing, then flipping the sign. For -2+5, 2-5 gives -3.0, so the result is 3.0.
     */
    private static String negateTerm(String term) {
        term = term.substring(1);
        if (term.contains("+")) {
            term = term.replace("+", "-");
        } else {
            term = term.replace("-", "+");
        }
        term = applyAddSub(term);
        return term.startsWith("-") ? term.substring(1) : "-" + term;
    }
}
