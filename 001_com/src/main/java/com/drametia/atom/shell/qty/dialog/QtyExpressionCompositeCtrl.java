/*
 * Controller behind QtyExpressionComposite. It turns keypad labels into expression snippets,
 * inserts them at the caret or around a selection, carries out delete and backspace, and
 * recomputes the result when asked. Evaluation parses the text into an RPN string with
 * ExpressionAnalyzer and a FunctionInvoker, then computes it with ExpressionCalculator against an
 * IScript. The value is rounded to the precision and shown formatted; if that fails,
 * UNABLE_TO_CALC is shown instead. The default script rejects every name lookup, so only constant
 * expressions evaluate, and the two-argument constructor replaces that script.
 */
package com.drametia.atom.shell.qty.dialog;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.script.EmptyEnv;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Text;

public class QtyExpressionCompositeCtrl
{
    protected QtyExpressionComposite composite;

    /**
     * Taken from the composite at construction; it stays null when the composite is null.
     */
    private Text textResult;

    private Text textProcess;

    /**
     * Stays 0 until setPrecision is called; it is used for rounding each result.
     */
    private int precision;

    public static final String UNABLE_TO_CALC = "无法计算";

    private FunctionInvoker fi = new FunctionInvoker();

    /**
     * Any variable or object lookup throws ExpressionFormatException, which calcExpResult catches
     * and shows as UNABLE_TO_CALC.
     */
    private IScript calcScript = new EmptyEnv() {
        @Override
        public IScript getObjectByName(String name)
        {
            throw new ExpressionFormatException("不支持变量计算");
        }
        @Override
        public Double getValueByName(String name)
        {
            throw new ExpressionFormatException("不支持变量计算");
        }
    };

    /**
     * Parsing and calculation are guarded separately, and each catches only
     * ExpressionFormatException. A parse failure returns before any calculation is attempted.
     */
    private void calcExpResult(String text)
    {
        ExpressionAnalyzer ea = new ExpressionAnalyzer();
        String rpn = null;
        try
        {
            rpn = ea.analyze(text, fi);
        }
        catch (ExpressionFormatException e)
        {
            this.textResult.setText(UNABLE_TO_CALC);
            return;
        }

        try
        {
            double result = new ExpressionCalculator().calc(rpn, fi, getCalcScript());
            // Rounds using the precision given to setPrecision before the value is formatted for
            // display.
            result = FuncMath.roundFloatTo(result, precision);
            this.textResult.setText(StringUtil.formatDecimalByDef(result));
        }
        catch (ExpressionFormatException e)
        {
            this.textResult.setText(UNABLE_TO_CALC);
        }
    }

    public IScript getCalcScript() {
        return calcScript;
    }

    void doingTextProcessModify()
    {
        String text = getCalcText();
        calcExpResult(text);
    }

    /**
     * Protected so a subclass can choose which text gets evaluated; a null text is passed through
     * StringUtil.getStringWhetherNull.
     */
    protected String getCalcText()
    {
        return StringUtil.getStringWhetherNull(textProcess.getText());
    }

    public QtyExpressionCompositeCtrl(QtyExpressionComposite composite)
    {
        this.composite = composite;
        if (composite != null)
        {
            this.textProcess = composite.getTextProcess();
            this.textResult = composite.getTextResult();
        }
    }

    /**
     * Replaces the default variable-rejecting script, so expressions can resolve names through the
     * given IScript.
     */
    public QtyExpressionCompositeCtrl(QtyExpressionComposite composite, IScript calcScript)
    {
        this(composite);
        this.calcScript = calcScript;
    }

    /**
     * The label is trimmed and then mapped to the snippet to insert. sin, cos, tan, log, ln, min
     * and max are matched ignoring case, while 开方, INT and ROUND must match exactly. Any other
     * label, such as a digit or an operator, is inserted as it is. The function snippets keep
     * empty parentheses so that insertIntoText can place the caret inside them.
     */
    void doingButtonClick(String buttonText)
    {
        String value = "";
        buttonText = buttonText.trim();
        if (buttonText.equals("平方"))
        {
            value = "^2";
        }
        else if (buttonText.equals("立方"))
        {
            value = "^3";
        }
        else if (buttonText.equals("幂"))
        {
            value = "^";
        }
        else if (buttonText.equals("注释"))
        {
            // The comment dialog opens on the active shell; its wrapped result becomes the
            // inserted value.
            QtyCommentInputDialog commentDialog = new QtyCommentInputDialog(ShellUtils.getActiveShell());
            if (commentDialog.open() != Window.OK)
            {
                // Cancelling inserts nothing and leaves any selection in place.
                return;
            }
            value = commentDialog.getComment();
        }
        else if (buttonText.equals("( )"))
        {
            value = "()";
        }
        else if ("开方".equals(buttonText))
        {
            value = "SQRT()";
        }
        else if ("sin".equalsIgnoreCase(buttonText))
        {
            value = "sin()";
        }
        else if ("cos".equalsIgnoreCase(buttonText))
        {
            value = "cos()";
        }
        else if ("tan".equalsIgnoreCase(buttonText))
        {
            value = "tan()";
        }
        else if ("log".equalsIgnoreCase(buttonText))
        {
            value = "log()";
        }
        else if ("ln".equalsIgnoreCase(buttonText))
        {
            value = "ln()";
        }
        else if ("min".equalsIgnoreCase(buttonText))
        {
            value = "MIN(,)";
        }
        else if ("max".equalsIgnoreCase(buttonText))
        {
            value = "MAX(,)";
        }
        else if ("INT".equals(buttonText))
        {
            value = "INT()";
        }
        else if ("ROUND".equals(buttonText))
        {
            value = "ROUND(,)";
        }
        else
        {
            value = buttonText;
        }
        insertIntoText(value);
    }

    /**
     * Focuses the field first. If text is selected and the value contains "(", the selection is
     * wrapped. Example: "a+b" selected at 2..5 with "sin()" gives left "sin(" and right ")",
     * inserts "sin(a+b)", and puts the caret at 5+4=9, just before ")". Otherwise the value
     * replaces the selection or goes in at the caret, and the caret moves back 1 for a "()" ending
     * or 2 for "(,)". Example: inserting "MAX(,)" at 0 puts the caret at 6-2=4, between "(" and
     * ",".
     */
    public void insertIntoText(String value)
    {
        textProcess.setFocus();
        int start = textProcess.getSelection().x;
        int end = textProcess.getSelection().y;
        if (value.contains("(") && end > start)
        {
            String left = value.substring(0, value.indexOf("(") + 1);
            String right = value.substring(value.indexOf("(") + 1);
            textProcess.insert(left + textProcess.getSelectionText() + right);
            textProcess.setSelection(end + left.length());
        }
        else
        {
            textProcess.insert(value);
            start += value.length();
            if (value.endsWith("()"))
            {
                start = start - 1;
            }
            if (value.endsWith("(,)"))
            {
                start = start - 2;
            }
            textProcess.setSelection(start);
        }
    }

    /**
     * Same insertion and caret rules as insertIntoText, but without taking focus; it is used when
     * loading an expression with focus not forced.
     */
    void insertIntoTextWithOutFocus(String value)
    {
        int start = textProcess.getSelection().x;
        int end = textProcess.getSelection().y;
        if (value.contains("(") && end > start)
        {
            String left = value.substring(0, value.indexOf("(") + 1);
            String right = value.substring(value.indexOf("(") + 1);
            textProcess.insert(left + textProcess.getSelectionText() + right);
            textProcess.setSelection(end + left.length());
        }
        else
        {
            textProcess.insert(value);
            start += value.length();
            if (value.endsWith("()"))
            {
                start = start - 1;
            }
            if (value.endsWith("(,)"))
            {
                start = start - 2;
            }
            textProcess.setSelection(start);
        }
    }

    /**
     * Removes the character after the caret, or, when the selection is not blank, removes as many
     * characters as the trimmed selection has, starting at the selection start. It does nothing
     * for blank text or when the caret is at the end. Example: "12+3" with the caret at 2 becomes
     * "123" with the caret kept at 2.
     */
    void deleteFromText()
    {
        textProcess.setFocus();
        int start = textProcess.getSelection().x;
        if (textProcess.getText()== null|| textProcess.getText().trim().equals("")){
            return;
        }
        if (start == textProcess.getText().length())
        {
            return;
        }
        int subStart = 1;
        String selectionText = textProcess.getSelectionText();
        if (selectionText != null && selectionText.trim().length() > 0)
        {
            subStart = selectionText.trim().length();
        }
        String front = textProcess.getText().substring(0, start);
        String back = textProcess.getText().substring(start);
        textProcess.setText("");
        textProcess.setText(front + back.substring(subStart));
        textProcess.setSelection(start);
    }

    /**
     * Removes the character before the caret; it returns at position 0 when nothing is selected.
     * Example: "12+3" with the caret at 3 becomes "123" with the caret at 2. With a non-blank
     * selection it removes the trimmed-selection length from the selection start instead.
     */
    void backSpaceFromText()
    {
        textProcess.setFocus();
        int start = textProcess.getSelection().x;
        if (textProcess.getText()== null|| textProcess.getText().trim().equals("")){
            return;
        }
        int subStart = 1;
        String selectionText = textProcess.getSelectionText();
        if (selectionText != null && selectionText.trim().length() > 0)
        {
            subStart = selectionText.trim().length();
        }
        else
        {
            if (start == 0)
                return;
            start -= 1;
        }
        String front = textProcess.getText().substring(0, start);
        String back = textProcess.getText().substring(start);
        textProcess.setText("");
        textProcess.setText(front + back.substring(subStart));
        textProcess.setSelection(start);
    }


    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
