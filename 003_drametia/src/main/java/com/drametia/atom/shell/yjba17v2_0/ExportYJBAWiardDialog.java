/*
 * Wraps a YJBAWizard and decides, page by page, whether Next may proceed and whether Finish is
 * enabled. Next is refused when a SetProjectFeaturePage fails checkCanExport or a
 * SetListingFeaturePage fails canNextPage. Reaching SetMateSumTypePage turns the wizard's finish
 * flag on, and Back turns it off again. Each change is followed by updateButtons so the buttons
 * match the flag. Help opens a document from the workbench path with the system's associated
 * program.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.support.tools.FileUtil;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ExportYJBAWiardDialog extends CommonWizardDialog{

	public ExportYJBAWiardDialog(Shell parentShell) {
		super(parentShell, new YJBAWizard());
	}

	@Override
	protected void nextPressed() {
		IWizardPage page=getCurrentPage();
		if(page instanceof SetProjectFeaturePage) {
			if(!((SetProjectFeaturePage)page).checkCanExport()) {
				return;
			}
		}else if(page instanceof SetListingFeaturePage) {
			if(!((SetListingFeaturePage)page).canNextPage()) {
				return;
			}
			((YJBAWizard)getWizard()).setJkzhUnit(((SetListingFeaturePage)page).getJKZHUnit());
		}
		super.nextPressed();
		// Read again after advancing, because super.nextPressed may have moved to another page.
		IWizardPage curPage=getCurrentPage();
		if(curPage instanceof SetMateSumTypePage){
			((YJBAWizard)getWizard()).setCanFinish(true);
			updateButtons();
		}
	}

	protected void helpPressed(){
		File docFile=new File(SystemPathInfo.getAreaWorkBenchPath(),"业绩备案错误信息提示.docx");
		// A missing document makes Help do nothing, without a message.
		if(!FileUtil.fileExist(docFile)){
			return;
		}
		Program.launch(docFile.getPath());
	}

	@Override
	protected void backPressed() {
		super.backPressed();
		((YJBAWizard)getWizard()).setCanFinish(false);
		updateButtons();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.FINISH_ID).setText("导出文件");
		Button btnHelp = getButton(IDialogConstants.HELP_ID);
		btnHelp.setText("常见问题说明");
		btnHelp.setToolTipText("备案常见问题说明");
	}

}
