/*
 * A composite for editing a quantity expression. It shows the old expression read-only, an
 * editable multi-line field for the new expression, a read-only result field, a comment button and
 * a keypad from ExpressionButtonComposite. Edits are routed through QtyExpressionCompositeCtrl,
 * which inserts text and recomputes the result each time the field changes. When the owning dialog
 * passed to setCommonDialog is a QtyExpressionDialog, it decides whether editing is locked,
 * supplies the current element expression that controls the Update button, and handles Update,
 * Previous and Next. Every keypad, key and comment handler returns early while editing is locked.
 */
package com.drametia.atom.shell.qty.dialog;

import com.drametia.atom.shell.qty.ExpressionButtonComposite;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 定额表达式输入通用组合
 */
public class QtyExpressionComposite extends HComposite
{
    /**
     * Built through genQtyExpressionCmpCtrl, which a subclass can override to supply a different
     * controller.
     */
    protected QtyExpressionCompositeCtrl ctrl;

    private Text textProcess;

    /**
     * The expression last loaded by initContainerData; the 恢复 button inserts it again.
     */
    private String initExpr;

    protected Text textResult;

    private Text textOld;

    /**
     * Null until setCommonDialog is called. The Update, Previous and Next handlers cast it to
     * QtyExpressionDialog, so for those buttons it must be of that type.
     */
    private CommonDialog commonDialog;

    private Button buttonUpdate;

    private ExpressionButtonComposite buttonComposite;


    public QtyExpressionComposite(Composite parent, int style)
    {
        super(parent, style);
        this.setLayout(new GridLayout());
        createPart1Area(this);
        createPart2Area(this);
        // The order matters: the controller constructor reads textProcess and textResult, so both
        // areas must exist first. addButtonEvent and addListener then need both the controller and
        // the keypad.
        ctrl = genQtyExpressionCmpCtrl();
        addButtonEvent();
        addListener();
    }

    protected QtyExpressionCompositeCtrl genQtyExpressionCmpCtrl()
    {
        return new QtyExpressionCompositeCtrl(this);
    }

    /**
     * Loads an expression: it sets the rounding precision, shows the value as the old expression,
     * empties the new field, then inserts the value through the controller so its caret rules
     * apply. With isForceFocus true the insert also grabs focus; otherwise the variant without
     * focus is used.
     */
    void initContainerData(String initValue, int precision, boolean isForceFocus)
    {
        this.initExpr = initValue;
        ctrl.setPrecision(precision);
        textOld.setText(initExpr);
        // Emptying first makes the insert below start from position 0 instead of merging with the
        // previous expression.
        textProcess.setText("");
        if (isForceFocus)
        {
            ctrl.insertIntoText(initExpr);
        }
        else
        {
            ctrl.insertIntoTextWithOutFocus(initExpr);
        }

        // 判断是否锁定数据 ，锁定了就不能修改数据
        boolean needLockupdate = needLockUpdate();
        // While locked the field is read-only and gets the uneditable colour; otherwise it is
        // editable with a white background.
        this.textProcess.setEditable(!needLockupdate);
        Color bk = needLockupdate ? ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE : ColorUtils.COLOR_WHITE;
        this.textProcess.setBackground(bk);
        // Selecting all text means the first keystroke replaces the whole loaded expression.
        this.textProcess.selectAll();
        this.textProcess.setFocus();

        // Recomputes the result once, so textResult matches the loaded text.
        ctrl.doingTextProcessModify();
    }

    /**
     * 判断是否锁定
     */
    private boolean needLockUpdate()
    {
        // Returns false when no dialog is set or the dialog is of another type; only a
        // QtyExpressionDialog can lock editing.
        boolean needLockupdate = false;
        if (this.commonDialog instanceof QtyExpressionDialog)
        {
            QtyExpressionDialog qtyDialog = (QtyExpressionDialog) this.commonDialog;
            needLockupdate = qtyDialog.needLockUpdate();
        }
        return needLockupdate;
    }

    private void createPart1Area(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        composite.setLayout(new GridLayout());
        createLabel(composite, "旧表达式");
        this.textOld = new Text(composite, SWT.READ_ONLY | SWT.BORDER);

        this.textOld.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        this.textOld.setFont(ResourceManager.getFont("宋体", 14, SWT.NORMAL));
        createLabel(composite, "新表达式");
        createNewExprPart(composite);
        createResultArea(composite);
        createRemakPart(composite);
    }

    private void createRemakPart(Composite composite)
    {
        Composite cmpContainer = new Composite(composite, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gl = LayOutUtil.createFillGridLayout();
        gl.numColumns = 2;
        cmpContainer.setLayout(gl);

        final Button btnComment = new Button(cmpContainer, SWT.NONE);
        btnComment.setText(" 注释 ");
        btnComment.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (needLockUpdate())
                {
                    return;
                }
                // The label is passed with its surrounding spaces; the controller trims it, so "
                // 注释 " matches "注释" and opens the comment dialog.
                ctrl.doingButtonClick(btnComment.getText());
            }
        });
        createLabel(cmpContainer, "注释内容需用{} 或 [] 或 【】包括起来。如:3.14{π}*15[半径]^2")
                .setForeground(ResourceManager.getColor(0, 0, 255));
    }

    private void createNewExprPart(Composite composite)
    {
        Composite cmpContainer = new Composite(composite, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gl = LayOutUtil.createFillGridLayout();
        gl.numColumns = 2;
        cmpContainer.setLayout(gl);

        // A multi-line, wrapping field with a height hint of 40 that also takes any extra space in
        // its row.
        textProcess = new Text(cmpContainer, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData gdTextProcess = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdTextProcess.heightHint = 40;
        textProcess.setLayoutData(gdTextProcess);

        textProcess.setFont(ResourceManager.getFont("宋体", 14, SWT.NORMAL));

        // Registered as a key listener; on release it auto-closes brackets.
        textProcess.addKeyListener(buildtxtProcessMouseAdapter());

        createRightBootom(cmpContainer);
    }

    private KeyAdapter buildtxtProcessMouseAdapter()
    {
        return new KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                // After an opening bracket is typed, the matching closing bracket is inserted,
                // including the full-width pairs, and the caret moves back one place to sit
                // between them. Example: the caret is at 5, typing "(" moves it to 6, inserting
                // ")" moves it to 7, and setSelection puts it back at 6.
                if (needLockUpdate())
                    return;
                switch (e.character)
                {
                    case '(':
                        textProcess.insert(")");
                        textProcess.setSelection(textProcess.getCaretPosition() - 1);
                        break;
                    case '[':
                        textProcess.insert("]");
                        textProcess.setSelection(textProcess.getCaretPosition() - 1);
                        break;
                    case '{':
                        textProcess.insert("}");
                        textProcess.setSelection(textProcess.getCaretPosition() - 1);
                        break;
                    case '【':
                        textProcess.insert("】");
                        textProcess.setSelection(textProcess.getCaretPosition() - 1);
                        break;
                    case '｛':
                        textProcess.insert("｝");
                        textProcess.setSelection(textProcess.getCaretPosition() - 1);
                        break;
                }
            }
        };
    }

    private void createPart2Area(Composite parent)
    {
        // Holds the compute, function and other buttons that addButtonEvent wires up.
        buttonComposite = new ExpressionButtonComposite(parent, true, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    protected void createResultArea(Composite parent)
    {
        Label label = new Label(parent, SWT.NONE);
        label.setText("计算结果=[新表达式]/[单位系数]");
        textResult = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
        textResult.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        textResult.setFont(ResourceManager.getFont("宋体", 16, SWT.NORMAL));
    }

    private void createRightBootom(Composite composite)
    {
        Composite cmpButton = new Composite(composite, SWT.NONE);
        GridLayout glCmpFileInfo = new GridLayout();
        cmpButton.setLayout(glCmpFileInfo);
        cmpButton.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        createRightFuncButton(cmpButton);
    }

    /**
     * Protected so a subclass can replace the right-hand buttons. Note that buttonUpdate, which is
     * created here, is later read by judegeButtonUpdate.
     */
    protected void createRightFuncButton(Composite cmpButton)
    {
        buttonUpdate = new Button(cmpButton, SWT.NONE);
        buttonUpdate.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        buttonUpdate.setText("更　新");
        buttonUpdate.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                if (commonDialog != null)
                {
                    QtyExpressionDialog qtyExpressionDialog = (QtyExpressionDialog) commonDialog;
                    // doingUpdateQtyExpr reports whether the update went through. On success the
                    // button stays disabled until judegeButtonUpdate finds that the text differs
                    // again.
                    boolean update = qtyExpressionDialog.doingUpdateQtyExpr();
                    if (update)
                    {
                        buttonUpdate.setEnabled(false);// 更新后不可在更新了。
                    }
                }
            }
        });

        Button btnPre = new Button(cmpButton, SWT.NONE);
        btnPre.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        btnPre.setText("上一条");
        btnPre.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                if (commonDialog != null)
                {
                    QtyExpressionDialog qtyExpressionDialog = (QtyExpressionDialog) commonDialog;
                    // true asks the dialog for the previous entry; the Next button passes false.
                    qtyExpressionDialog.upOrDown(true);
                }
            }
        });

        Button btnNext = new Button(cmpButton, SWT.NONE);
        btnNext.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        btnNext.setText("下一条");
        btnNext.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                if (commonDialog != null)
                {
                    QtyExpressionDialog qtyExpressionDialog = (QtyExpressionDialog) commonDialog;
                    qtyExpressionDialog.upOrDown(false);
                }
            }
        });

    }

    private void addListener()
    {
        // Skips wiring if the field was never created or has already been disposed.
        if (textProcess == null || textProcess.isDisposed())
        {
            return;
        }
        textProcess.addModifyListener(new ModifyListener()
        {

            public void modifyText(ModifyEvent e)
            {
                // Each change recomputes the result first and then refreshes the Update button
                // state.
                ctrl.doingTextProcessModify();
                judegeButtonUpdate();
            }
        });
    }

    /**
     * Enables Update only when editing is unlocked and the field text differs from the dialog's
     * current element expression, with both sides passed through StringUtil.getStringWhetherNull
     * before comparing. Example: element "2*3" with text "2*3" disables the button, while text
     * "2*4" enables it.
     */
    private void judegeButtonUpdate()
    {
        if (needLockUpdate())
        {
            buttonUpdate.setEnabled(false);
            buttonUpdate.redraw();
            return;
        }
        QtyExpressionDialog qtyDialog = (QtyExpressionDialog) this.commonDialog;
        if (qtyDialog == null)
        {
            return;
        }
        String currentElementQtyExpr = StringUtil.getStringWhetherNull(qtyDialog.getElemetQtyExpr());
        String text = StringUtil.getStringWhetherNull(textProcess.getText());
        buttonUpdate.setEnabled(!currentElementQtyExpr.equals(text));
        buttonUpdate.redraw();
    }

    public Text getTextProcess()
    {
        return textProcess;
    }

    public Text getTextResult()
    {
        return textResult;
    }

    public void setCommonDialog(CommonDialog commonDialog)
    {
        this.commonDialog = commonDialog;
    }

    /**
     * A shared handler that sends the button label to the controller, which maps it to the text to
     * insert.
     */
    private SelectionAdapter buildButtonSelection(final Button button)
    {
        return new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                if (needLockUpdate())
                    return;
                String buttonText = button.getText();
                // 进入输入文字进行处理
                ctrl.doingButtonClick(buttonText);
            }
        };
    }

    /**
     * Empties the field and runs an empty insert through the controller, which also returns focus
     * to the field.
     */
    private void cleanTextProcess()
    {
        textProcess.setText("");
        ctrl.insertIntoText("");
    }

    /**
     * Empties the field, then inserts initExpr through the controller, so the expression that was
     * loaded comes back.
     */
    private void resetTextProcess()
    {
        textProcess.setText("");
        ctrl.insertIntoText(initExpr);
    }

    private void addButtonEvent()
    {
        // 基本按钮
        List<Button> buttonList = this.buttonComposite.getComputeButtons();
        // The compute and function buttons share one handler, so their labels alone decide what
        // gets inserted.
        for (Button button : buttonList)
        {
            button.addSelectionListener(buildButtonSelection(button));
        }
        // 函数按钮
        List<Button> fuButtonList = this.buttonComposite.getFuncButtons();
        for (Button button : fuButtonList)
        {
            button.addSelectionListener(buildButtonSelection(button));
        }
        // 其他按钮
        Map<String, Button> urButtons = this.buttonComposite.getUrButtons();
        // Relies on the labels 清零, 恢复, ← and 删除 all being keys in the map returned by
        // getUrButtons.
        urButtons.get("清零").addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                if (needLockUpdate())
                    return;
                cleanTextProcess();
            }
        });
        urButtons.get("恢复").addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                if (needLockUpdate())
                    return;
                resetTextProcess();
            }
        });
        urButtons.get("←").addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                if (needLockUpdate())
                    return;
                ctrl.backSpaceFromText();
            }
        });
        urButtons.get("删除").addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                if (needLockUpdate())
                    return;
                ctrl.deleteFromText();
            }
        });
    }

}
