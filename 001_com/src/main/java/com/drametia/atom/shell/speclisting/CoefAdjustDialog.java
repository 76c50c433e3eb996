/*
 * A modal dialog that collects adjustment coefficients for a list of quotas and, on confirm, runs
 * a ModifyQuotaCoefCommand with them. Two radio modes share one group: either a single whole-quota
 * coefficient, or four separate fields labelled for labour, material, machinery and main material.
 * Focus and selection listeners keep the modes exclusive by clearing and locking the fields of the
 * mode that is not in use. okPressed first checks that at least one field is filled and that every
 * filled field parses. initCoefs then turns the text into the coefs map, which is handed to the
 * command.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quotaconv.ModifyQuotaCoefCommand;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CoefAdjustDialog extends CommonDialog {
	
	private Button btnQuotaCoef;
	private Button btnMateCoef;
	private Text txtQuota;
	private Text txtR;
	private Text txtC;
	private Text txtJ;
	private Text txtZC;
	
	private List<Quota> quotas;
	/**
	 * This map is reused across confirms: initCoefs clears it first, and the same instance is
	 * passed to the command.
	 */
	private Map<String, Double> coefs = new HashMap<String, Double>();

	public CoefAdjustDialog(Shell parentShell, List<Quota> quotas) {
		super(parentShell);
		this.quotas = quotas;
	}

	@Override
	protected Control createDialogArea(Composite parent) {	
		final Composite container = (Composite) super.createDialogArea(parent);
		GridLayout containerLayout = new GridLayout();
		containerLayout.marginHeight = 4;
		containerLayout.marginWidth = 6;
		container.setLayout(containerLayout);
		
		Group group = new Group(container, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 5;
		layout.marginRight = 15;
		layout.numColumns = 2;
		layout.verticalSpacing = 2;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));

		createQuotaSeparator(group);
		createQuotaCoefCmp(group);
		
		createMateCmp(group);
		
		Label notice = new Label(group, SWT.NONE);
		notice.setText("说明：只对系数不为空的项进行调整");
		notice.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false, 2, 1));
		
		Label total = new Label(container, SWT.NONE);
		// A null list and an empty list both show a count of 0; three quotas show 3.
		if(CollectionUtil.isEmpty(quotas)){
			total.setText("共选择0条定额");
		} else {
			total.setText(new StringBuilder("共选择").append(quotas.size()).append("条定额").toString());
		}
		total.setForeground(ResourceManager.getColor(0, 0, 255));
		
		// This must run after every widget above exists, because the listeners reference both
		// radios and all five text fields. No radio starts selected, so the first focus into a
		// field picks that field's mode.
		buildButtonListener();
		
		return group;
	}

	private void createMateCmp(Composite mainCmp) {
		btnMateCoef = new Button(mainCmp, SWT.RADIO);
		btnMateCoef.setText("定额材料系数");
		
		Label spece = new Label(mainCmp, SWT.SEPARATOR | SWT.HORIZONTAL);
		spece.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite materialCmp = new Composite(mainCmp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 25;
		layout.numColumns = 2;
		layout.marginRight = 10;
		layout.verticalSpacing = 5;
		layout.horizontalSpacing = 5;
		materialCmp.setLayout(layout);
		materialCmp.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false, 2, 1));
		
		Label lblRG = new Label(materialCmp, SWT.NONE);
		lblRG.setText("人工调整系数");
		txtR = new Text(materialCmp, SWT.RIGHT | SWT.BORDER);
		txtR.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblCL = new Label(materialCmp, SWT.NONE);
		lblCL.setText("材料调整系数");
		txtC = new Text(materialCmp, SWT.RIGHT | SWT.BORDER);
		txtC.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblJX = new Label(materialCmp, SWT.NONE);
		lblJX.setText("机械调整系数");
		txtJ = new Text(materialCmp, SWT.RIGHT | SWT.BORDER);
		txtJ.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblZC = new Label(materialCmp, SWT.NONE);
		lblZC.setText("主材调整系数");
		txtZC = new Text(materialCmp, SWT.RIGHT | SWT.BORDER);
		txtZC.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
	}

	private void createQuotaCoefCmp(Composite mainCmp) {
		Composite quotaCmp = new Composite(mainCmp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 25;
		layout.numColumns = 2;
		layout.marginRight = 10;
		layout.verticalSpacing = 10;
		quotaCmp.setLayout(layout);
		quotaCmp.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false, 2, 1));
		
		Label lblQuota = new Label(quotaCmp, SWT.NONE);
		lblQuota.setText("定额调整系数");
		txtQuota = new Text(quotaCmp, SWT.RIGHT | SWT.BORDER);
		txtQuota.setText("");
		txtQuota.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
	}

	private void createQuotaSeparator(Composite mainCmp) {
		btnQuotaCoef = new Button(mainCmp, SWT.RADIO);
		btnQuotaCoef.setText("定额系数");
		btnQuotaCoef.setLayoutData(new GridData(GridData.BEGINNING));
		
		Label spece = new Label(mainCmp, SWT.SEPARATOR | SWT.HORIZONTAL);		
		spece.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	private void buildButtonListener() {
		btnQuotaCoef.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Switching to whole-quota mode clears and locks the four material fields so their
				// values cannot be combined with the quota coefficient.
				setMateTxt(false);
				txtQuota.setEditable(true);
				txtQuota.setFocus();
			}
		});
		
		btnMateCoef.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The quota field must be emptied because initCoefs returns early whenever it
				// holds text, which would drop any material coefficients.
				txtQuota.setText("");
				txtQuota.setEditable(false);
				setMateTxt(true);
				txtR.setFocus();
			}
		});
		
		txtQuota.addKeyListener(addKeyEvent());
		txtQuota.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// A programmatic setSelection neither fires listeners nor deselects the sibling
				// radio. So the listener is notified by hand, which resets the fields, and the
				// other radio is cleared explicitly.
				if(!btnQuotaCoef.getSelection()){
					btnQuotaCoef.setSelection(true);
					btnQuotaCoef.notifyListeners(SWT.Selection, new Event());
					btnMateCoef.setSelection(false);
				}
			}
		});
		
		addTxtListener(txtR, txtC, txtJ, txtZC);
	}
	
	private void addTxtListener(Text...texts){
		for(final Text txt : texts){
			txt.addKeyListener(addKeyEvent());
			
			txt.addFocusListener(addFoucsEvent(txt));
		}
	}
	
	/**
	 * This is the focus handler for the four material fields; it mirrors the quota field's handler
	 * but for material mode.
	 */
	private FocusAdapter addFoucsEvent(final Text text){
		return new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				if(!btnMateCoef.getSelection()){
					btnMateCoef.setSelection(true);
					btnMateCoef.notifyListeners(SWT.Selection, new Event());
					btnQuotaCoef.setSelection(false);
					// The material radio's listener moves focus to txtR, so focus is put back on
					// the field the user actually entered.
					text.setFocus();
				}
			}
		};
	}
	
	/**
	 * Locking the fields also empties them, while unlocking leaves their text untouched.
	 */
	private void setMateTxt(boolean editable){
		txtR.setEditable(editable);
		txtC.setEditable(editable);
		txtJ.setEditable(editable);
		txtZC.setEditable(editable);
		if(!editable){
			txtR.setText("");
			txtC.setText("");
			txtJ.setText("");
			txtZC.setText("");
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("调整系数");
	}
	
	@Override
	protected Point getInitialSize() {
		// The dialog opens at a fixed 280 by 380 pixels.
		return new Point(280, 380);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button btnApply = createButton(parent, IDialogConstants.OK_ID, "调整", true);
		btnApply.setLayoutData(new GridData(80, SWT.DEFAULT));
		
		Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);		
		btnCancel.setLayoutData(new GridData(80, SWT.DEFAULT));
	}
	
	@Override
	protected void okPressed() {
		// The order of steps matters. The empty check and the parse check both return without
		// closing, so the user can correct the input. Double.valueOf in initCoefs then only sees
		// text that NumberUtil.isDouble accepted.
		if(isAllCoefEmpty(txtQuota, txtR, txtC, txtJ, txtZC)){
			DialogAssistant.openInfomation("请输入调整系数！");
			return;
		} 
		if(!isAllCoefAvail(txtQuota, txtR, txtC, txtJ, txtZC)){
			return;
		}
		initCoefs();
		
		execute(new ModifyQuotaCoefCommand(quotas, coefs));
		
		// The dialog closes only after the command has been executed.
		super.okPressed();
	}
	
	/**
	 * Whole-quota mode wins over material mode. For example, quota "1.2" gives just {"": 1.2}.
	 * With the quota field empty, R "1.1" and material "0.9" give {R: 1.1, C: 0.9, CB: 0.9, CS:
	 * 0.9}, and J and Z are absent.
	 */
	private void initCoefs() {
		coefs.clear();
		
		if(!StringUtil.isStringEmptyOrNull(txtQuota.getText())){
			coefs.put("", Double.valueOf(txtQuota.getText()));
			return;
		}
		
		initRCJZCoefs(txtR, "R");
		initRCJZCoefs(txtC);
		initRCJZCoefs(txtJ, "J");
		initRCJZCoefs(txtZC, "Z");
	}

	/**
	 * A key is added only when its field has text, so an empty field leaves its key out of the map
	 * rather than storing a zero.
	 */
	private void initRCJZCoefs(Text text, String key) {
		if(!StringUtil.isStringEmptyOrNull(text.getText())){
			coefs.put(key, Double.valueOf(text.getText()));
		}
	}

	/**
	 * The material field is the one value written under three keys, C, CB and CS; for example,
	 * "0.9" sets all three to 0.9.
	 */
	private void initRCJZCoefs(Text text) {
		if(StringUtil.isStringEmptyOrNull(text.getText())){
			return;
		}
		Double coef = Double.valueOf(text.getText());
		coefs.put("C", coef);
		coefs.put("CB", coef);
		coefs.put("CS", coef);
	}

	private boolean isAllCoefAvail(Text... texts) {
		for (Text text : texts) {
			// Empty fields are skipped. Only the first field that does not parse is reported,
			// selected and focused.
			if(!StringUtil.isStringEmptyOrNull(text.getText()) && !NumberUtil.isDouble(text.getText())){
				DialogAssistant.openInfomation("输入系数出错，请输入浮点数。");
				text.selectAll();
				text.setFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * This returns true only if all the given fields are empty or null; it returns false at the
	 * first field with text.
	 */
	private boolean isAllCoefEmpty(Text...texts){
		for (Text text : texts) {
			if(!StringUtil.isStringEmptyOrNull(text.getText())){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A new adapter is made for each field, and every key press is passed to EventUtil.inputDigit.
	 */
	private KeyAdapter addKeyEvent() {
		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				EventUtil.inputDigit(e);
			}
		};
	}

}
