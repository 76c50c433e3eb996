/*
 * Dialog that hosts RecordFeatureComposite with save, export, open-online-system and close
 * buttons. createMainArea builds the panel and hands it, together with this dialog, to
 * RecordFeatureCompositeCtrl. buttonPressed routes the custom button IDs to that controller, which
 * performs the saving and exporting. An optional check box for exporting by 发包价 appears only for
 * some projects, so its getter may return null.
 */
package com.drametia.atom.shell.tz.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.tz.ui.ctrl.RecordFeatureCompositeCtrl;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.NumberUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RecordFeatureDialog extends CommonDialog {

	private RecordFeatureComposite mainComposite;
	private RecordFeatureCompositeCtrl ctrl;
	private Button chkBtnExportFBJ;

	private String title;

	/** 福建省工程造价咨询成果文件网上备案系统 */
	private static final String ONLINE_BACKUP_URL = "http://yjba.fjgczj.com/";
	
	public RecordFeatureDialog(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		createMainArea(composite);
		return composite;
	}
	
	private void createMainArea(Composite composite) {
		mainComposite = new RecordFeatureComposite(composite, SWT.NONE);
		// Built after the panel exists because the controller is given the panel to work on.
		ctrl = new RecordFeatureCompositeCtrl(this, mainComposite);
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}

	/** 保存修改 **/
	private static final int SAVE_BTN_ID = 1026;
	/** 导出备案 **/
	private static final int EXPORT_BTN_ID = 1027;
	/** 在线备案系统 **/
	private static final int ONLINE_BACKUP_BTN_ID = 1028;

	protected Composite createLeftCustomButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		GridLayout layout = new GridLayout();
		layout.marginLeft = 20;
		composite.setLayout(layout);
		Label tip = new Label(composite, SWT.NONE);
		tip.setText("注:红色的为必填项");
		tip.setForeground(ColorUtils.COLOR_BLUE);
		tip.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		// The check box is added only when the project is not an XM cost quota project and its
		// 发包价合计 survey item exists with a non-zero value; otherwise chkBtnExportFBJ stays null.
		if (!CostQuotaUtil.isXMCostQuota(project)) {
			SurveyItem fbjItem = project.getSurvey().getItemByName("发包价合计");
			if (fbjItem != null && !NumberUtil.doubleIsZero(fbjItem.getFloatValue())) {
				((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;
				// Columns were made unequal just before this, so the long check-box text does not
				// stretch every button to its width. The initial state comes from the saved
				// EXPORTFBJ parameter.
				chkBtnExportFBJ = createCheckButton(parent, "按发包价导出业绩备案");
				boolean expFBJ = project.getProjectParam().getBoolParam("EXPORTFBJ");
				chkBtnExportFBJ.setSelection(expFBJ);
			}
		}
		createButton(parent, SAVE_BTN_ID, "保存修改", true);
		createButton(parent, EXPORT_BTN_ID, "导出备案", false);
		Button btnOnlineBackup = createButton(parent, ONLINE_BACKUP_BTN_ID, "打开备案系统", false);
		btnOnlineBackup.setToolTipText("打开福建省工程造价咨询成果文件网上备案系统");
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// IDs 1026 to 1028 lie above IDialogConstants.CLIENT_ID, so they cannot collide with the
		// standard IDs that fall through to super, where CANCEL closes the dialog. Saving also
		// marks the active project view dirty.
		if (SAVE_BTN_ID == buttonId) {
			ctrl.saveGZTZManager();
			ProjectViewUtils.setActiveDirty(true);
		} else if (EXPORT_BTN_ID == buttonId) {
			// Export saves first, so the exported data includes edits not yet saved in the panel.
			ctrl.saveGZTZManager();
			ctrl.exportRecordFeature();
		} else if (ONLINE_BACKUP_BTN_ID == buttonId) {
			try {
				// Opens the system browser; an IOException is only printed and the dialog stays
				// open.
				Desktop.getDesktop().browse(URI.create(ONLINE_BACKUP_URL));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			super.buttonPressed(buttonId);
		}
	}

	public Button getChkBtnExportFBJ() {
		return chkBtnExportFBJ;
	}
	protected Point getInitialSize() {
		// Fixed initial size in pixels, width then height.
		return new Point(895, 680);
	}
}
