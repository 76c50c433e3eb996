/*
 * Dialog for adding a unit with a decimal precision: the user types a unit name and picks a value
 * from 0 to 7 with a spinner. On OK, the name and precision are trimmed and both must be present.
 * The name must also not match an existing unit in the passed rule list, ignoring case; only then
 * is a new Rule built and the dialog closed. Callers read the result with getUnitRule, which stays
 * null until OK succeeds.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * 添加自定义工程量单位
 * </p>
 * 
 */
public class AddUnitPreDialog extends CommonDialog {
  /**
   * The spinner range is 0 to 7 in steps of 1, starting at 3.
   */
  private static final int MIN = 0;

  private static final int MAX = 7;
  private static final int STEP = 1;

  private static final int DEFAULT = 3;
  private Text txtUnitName;
  private Rule unitRule;
  private RuleList ruleList;

  private Spinner spinnerPre;

  /**
   * <p>
   * 获取创建单位项
   * </p>
   * @return Rule 工料机单位项
   */
  public Rule getUnitRule() {
    return unitRule;
  }

  public AddUnitPreDialog(Shell parentShell, RuleList unitRuleList) {
    super(parentShell);
    ruleList = unitRuleList;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = new HComposite(parent, SWT.NONE);

    container.setLayout(new GridLayout(3, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label lblName = new HLabel(container, SWT.NONE);
    lblName.setText("单位名称:"); //$NON-NLS-1$
    lblName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));

    txtUnitName = new HText(container, SWT.BORDER);
    txtUnitName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // A red asterisk in the third grid column marks the field as required.
    createNeedFlagLabel(container);

    Label lblPre = new HLabel(container, SWT.NONE);
    lblPre.setText("单位精度:"); //$NON-NLS-1$
    lblPre.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));

    spinnerPre = new Spinner(container, SWT.RIGHT | SWT.BORDER);
    spinnerPre.setSelection(DEFAULT);
    spinnerPre.setMinimum(MIN);
    spinnerPre.setMaximum(MAX);
    spinnerPre.setIncrement(STEP);
    // One character is enough, since every allowed value is a single digit.
    spinnerPre.setTextLimit(1);
    spinnerPre.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    addListener();

    createNeedFlagLabel(container);


    return container;
  }

  private void createNeedFlagLabel(Composite container) {
    Label lblNeedFlag = new HLabel(container, SWT.NONE);
    lblNeedFlag.setText("*"); //$NON-NLS-1$
    lblNeedFlag.setForeground(ResourceManager.getColor(255, 0, 0));
    lblNeedFlag.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
  }

  private void addListener() {
    // Each typed character is checked with StringUtil.isWin32Valid, and the keystroke is dropped
    // when that check fails.
    txtUnitName.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        String str = Character.toString(e.character);
        e.doit = StringUtil.isWin32Valid(str);
        super.keyPressed(e);
      }

    });

    spinnerPre.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent e) {
        // The spinner text is read as it stands when the key event arrives. Text with non-digits
        // cancels the key. Empty text fails to parse and keeps the sentinel 8, which lies above
        // MAX, so the selection is left alone. Text 5 sets the selection to 5.
        String value = spinnerPre.getText().trim();
        if (!value.matches("\\d*")) { //$NON-NLS-1$
          e.doit = false;
          return;
        }
        int editorValue = 8;
        try {
          editorValue = Integer.valueOf(value);
        } catch (NumberFormatException e1) {
        }
        if (editorValue < MIN || editorValue > MAX) {
          return;
        }
        spinnerPre.setSelection(editorValue);
      }
    });
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("添加工程量的单位精度"); //$NON-NLS-1$
  }


  @Override
  protected Point getInitialSize() {
    return new Point(480, 160);
  }



  @Override
  protected void okPressed() {
    // Ideographic spaces (U+3000) are turned into ASCII spaces first so that trim also strips
    // them.
    String unitName = txtUnitName.getText().replaceAll("\u3000", " ").trim(); //$NON-NLS-1$
    String unitPre = spinnerPre.getText().replaceAll("\u3000", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$
    if (StringUtil.isStringEmptyOrNull(unitName)
        || StringUtil.isStringEmptyOrNull(unitPre)) {
      DialogAssistant.openInfomation("请输入单位名称或单位精度！"); //$NON-NLS-1$
      return;
    }
    else{
      if(!validate(unitName)){
        DialogAssistant.openInfomation("该单位已存在，请重新输入！"); //$NON-NLS-1$
        return;
      }
    }
    // The precision text becomes both the value and the default value of the new rule.
    unitRule = new Rule("unit", unitName); //$NON-NLS-1$
    unitRule.setValue(unitPre);
    unitRule.setDefValue(unitPre);
    super.okPressed();
  }

  /**
   * Returns false when any existing rule name equals the unit name ignoring case, so M3 clashes
   * with m3. An empty list accepts every name.
   */
  private boolean validate(String unitName) {
    List<Rule> items = ruleList.getItems();
    if(CollectionUtil.isEmpty(items)){
      return true;
    }
    else{
      for(Rule rule:items){
        if(unitName.equalsIgnoreCase(rule.getName())){
          return false;
        }
      }
    }
    return true;
  }


}
