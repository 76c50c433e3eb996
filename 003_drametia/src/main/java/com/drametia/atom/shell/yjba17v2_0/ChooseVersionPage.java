/*
 * A wizard page with two toggle buttons that work like a radio pair, for the 2017 guideline
 * versions 2.0 and 1.1 of performance filing. The choice is held in exeV2_0 and read through
 * isExeV2_0, and version 2.0 is the default. Each click updates the flag, both selections and the
 * check image. It then fires the wizard's Next button, so one click both chooses a version and
 * moves to the next page. Clicking the button that is already chosen only restores both selections
 * and still moves on.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ChooseVersionPage extends WizardPage {

	/**
	 * true means version 2.0. It starts true to match the preselected button and its check image
	 * set in createControl.
	 */
	private boolean exeV2_0 = true;
	private HButton btnv2_0;
	private HButton btnv1_1;
	private static final String PAGENAME = "CHOOSEVERSION";

	public ChooseVersionPage() {
		super(PAGENAME, "选择业绩备案版本", null);
		setDescription("根据业绩备案系统要求选择工程备案的版本号，业绩备案2.0版本导出的备案文件新增工程指标分析数据。");
	}

	@Override
	public void createControl(Composite parent) {
		Composite cmpContainer = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, true);
		cmpContainer.setLayout(gridLayout);

		btnv2_0 = WidgetFactory.createButton(cmpContainer, "2017导则2.0版本", SWT.TOGGLE, null,
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Example: when 2.0 is already chosen, clicking it turns the SWT toggle
						// off. The code forces it back on and keeps 1.1 off, so exactly one button
						// stays selected.
						if (exeV2_0) {
							e.doit = false;// 取消当前事件，当前按钮一直选中
							btnv2_0.setSelection(true);
							btnv1_1.setSelection(false);
							doNextButtonClick();
							return;
						}						
						// This point is reached only when exeV2_0 was false. The click has just
						// turned this toggle on, so the flag becomes true and 1.1 is deselected.
						exeV2_0 = ((Button) e.widget).getSelection();
						btnv2_0.setImage(ShareIcons.getIcons("ok.png"));
						btnv1_1.setImage(null);
						btnv1_1.setSelection(!exeV2_0);
						doNextButtonClick();
					}

				});

		// One GridData object is shared by both buttons. Each button gets a 250 by 100 size hint
		// and is centered in one of the two equal columns.
		GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		gridData.widthHint = 250;
		gridData.heightHint = 100;
		Font font = ResourceManager.getFont("微软雅黑", 12, SWT.NORMAL);
		btnv2_0.setLayoutData(gridData);
		btnv2_0.setFont(font);
		btnv2_0.setImage(ShareIcons.getIcons("ok.png"));
		
		btnv1_1 = WidgetFactory.createButton(cmpContainer, "2017导则1.1版本", SWT.TOGGLE, null,
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if (!exeV2_0) {
							e.doit = false;// 取消当前事件，当前按钮一直选中
							btnv2_0.setSelection(false);
							btnv1_1.setSelection(true);
							doNextButtonClick();
							
							return;
						}
						
						// Reached only when 2.0 was chosen. Clicking 1.1 turns it on, so
						// getSelection is true and exeV2_0 becomes false.
						exeV2_0 = !((Button) e.widget).getSelection();
						btnv2_0.setSelection(exeV2_0);
						btnv1_1.setImage(ShareIcons.getIcons("ok.png"));
						btnv2_0.setImage(null);
						doNextButtonClick();
					}

				});
		btnv1_1.setLayoutData(gridData);
		btnv1_1.setFont(font);
		
		btnv2_0.setSelection(true);
		setControl(cmpContainer);
	}
	/**
	 * 使点击页面按钮时自动进入下一页
	 */
	private void doNextButtonClick() {
		// The cast needs this page to be hosted in a CommonWizardDialog; any other container
		// throws ClassCastException. notifyListeners runs the Next button's Selection listeners as
		// if the user had clicked it.
		CommonWizardDialog wizard = (CommonWizardDialog) this.getWizard().getContainer();
		Button btnNext = wizard.getButton(IDialogConstants.NEXT_ID);
		btnNext.notifyListeners(SWT.Selection, new Event());
	}

	public boolean isExeV2_0() {
		return exeV2_0;
	}

}
