/*
 * Provides the wizard page that collects the project file name, the current period name and date,
 * and the settlement mode. Two validating inputs each check their own text and then recompute
 * whether the page is complete. The date picker and the mode radio buttons need no validation.
 * Getters read the widget values, so they work only after createControl has built the controls.
 */
package com.drametia.mole.molemanager.createproject;

import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.VerifyComposite;
import com.drametia.basic.ui.widget.VerifyResult;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.nebula.widgets.datechooser.DateChooserCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class InputProjectNamePage extends WizardPage {

	public static final String KEY = "INPUT_NAME";

	private VerifyComposite cmpPrjNameInput;
	private VerifyComposite currentPeriodNameText;
	private boolean isListingPattern=true;
	private DateChooserCombo createDateTime;
	/**
	 * The null check covers calls made before createControl has built the input.
	 */
	public void setIniName(String iniName) {
		if (!StringUtil.isStringEmptyOrNull(iniName) && cmpPrjNameInput != null) {
			cmpPrjNameInput.setValue(iniName);
		}
	}
	
	public InputProjectNamePage() {
		super(KEY);
		setTitle("设置工程文件名称");
		setDescription("工程名称已自动从选择的工程获取，请输入当前工程的周期名称");
		// The page starts incomplete until both text inputs pass validation.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		HComposite composite = WidgetFactory.createHComposite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		createPrjNameInput(composite);	
		createCurrentPeriodContent(composite);	
		createModeArea(composite);
		setControl(composite);

	}
	private void createModeArea(HComposite composite) {
		HComposite com1 = WidgetFactory.createHComposite(composite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(4, 25, 5, 0).applyTo(com1);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(com1);
		HLabel hLabel=WidgetFactory.createHLabel(com1, "结  算  模  式:", SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(hLabel);
		WidgetFactory.createRadioButton(com1, "清单结算模式", this.doSelMode(true), true);
		WidgetFactory.createRadioButton(com1, "定额结算模式", this.doSelMode(false), false);		
	}
	/**
	 * Each radio button gets its own listener that fixes the mode flag to true or false. The
	 * listing radio starts selected, which matches the field default.
	 */
	private SelectionListener doSelMode(final boolean isListing) {
		return new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				isListingPattern=isListing;
			}
		};
	}
	private void createCurrentPeriodContent(Composite composite) {
		// Empty and illegal names fail with different messages. An empty value never reaches the
		// character check.
		currentPeriodNameText = new VerifyComposite(composite,"本  期  名  称:", "请输入本期名称……", SWT.NONE) {  
			protected void verifyInput(VerifyResult result, String value) {
				boolean isNotEmpty=!StringUtil.isEmpty(value);
				boolean isLegal=isNotEmpty && FileUtil.legalityInput(value);
				result.setMsg(isLegal ? "" : (isNotEmpty ? "名称不能包含以下任何字符\n\\/:*?\"<>|" : "名称不能为空"));
				result.setComplete(isLegal);
				setPageComplete();
			}
		};
        GridDataFactory.fillDefaults().grab(true, false).applyTo(currentPeriodNameText);
        // Setting the initial text runs the validator, so this default also affects page
        // completion.
        currentPeriodNameText.setValue("第期");
		
		HComposite com1 = WidgetFactory.createHComposite(composite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(4, 25, 0, 0).applyTo(com1);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(com1);
		HLabel hLabel=WidgetFactory.createHLabel(com1, "本期创建时间:", SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(hLabel);
        createDateTime = new DateChooserCombo(com1,
				SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		createDateTime.setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);
		createDateTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The date picker defaults to the current date and time.
		createDateTime.setValue(Calendar.getInstance().getTime());
	}
	/**
	 * The page can be complete only while it is showing, so an input that changes off-screen
	 * cannot enable finishing.
	 */
	protected void setPageComplete() {
		if (!this.isCurrentPage()){
			this.setPageComplete(false);
		}else{
			this.setPageComplete(currentPeriodNameText.getResult().isComplete() &&  cmpPrjNameInput.getResult().isComplete());
		}
		
	}

	private void createPrjNameInput(Composite composite) {
		// Project names are checked only for illegal file-name characters.
		cmpPrjNameInput = new VerifyComposite(composite, "工程文件名称:", "请输入工程文件名称……", SWT.NONE) {
			protected void verifyInput(VerifyResult result, String value) {
				boolean checkFileNameLegality = FileUtil.checkFileNameLegality(value);
				result.setComplete(checkFileNameLegality);
				if (!checkFileNameLegality) {
					result.setMsg("文件名不能包含以下任何字符\n\\/:*?\"<>|");
				} else {
					result.setMsg("");
				}
				setPageComplete();
			}
		};
		GridDataFactory.fillDefaults().grab(true, false).applyTo(cmpPrjNameInput);
		
	}

	/**
	 * The returned value becomes the first part of the new file name in the wizard's finish step.
	 */
	public String getValue() {
		return cmpPrjNameInput.getValue();
	}
	public String getCurrentPeriodNameValue() {
		return currentPeriodNameText.getValue();
	}
	public Date getCreateDateValue() {
		return createDateTime.getValue();
	}
	public boolean isListingPattern() {
		return isListingPattern;
	}
}
