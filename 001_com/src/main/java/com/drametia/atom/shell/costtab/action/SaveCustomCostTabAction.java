/*
 * Saves a copy of the cost tab shown in a FlatCostTabMainComposite as a user template.
 * doCostTabAction stores the quota and the two tab types in fields, which the validator and the
 * name helpers read later, so it must run before the dialog is built. It clones the tab and copies
 * each flat item's rate into its default rate. It then opens a name dialog prefilled with a name
 * that clashes with no system or user template. On OK the clone is renamed, saved through
 * CustomCostTabService, and, if the save succeeds, the owner's template list is rebuilt and the
 * new template is applied.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.widgets.Composite;

public class SaveCustomCostTabAction {

	public static final String ERROR_EMPTY_NAME = "费用模板名称不能为空";
	public static final String ERROR_EXISTS = "取费模板已存在";
	public static final String ERROR_NOT_VALID = "命名不合法";
	public static final String ERROR_INVALID_CHAR = "名称包含非法字符\\/:*?\"<>|";

	
	private CostQuota costQuota;
	private String tabType;
	private String customTabType;
	
	/**
	 * In a JFace InputDialog, a null result means the text is valid, and any other string is shown
	 * as the error and disables OK; the checks run in order and only the first failure is
	 * reported.
	 */
	private class InputCostTabNameValid implements IInputValidator {

		@Override
		public String isValid(String newText) {
			if (StringUtil.isStringEmptyOrNull(newText)) {
				return ERROR_EMPTY_NAME;
			}
			if (!FileUtil.checkFileNameLegality(newText.trim())) {
				return ERROR_NOT_VALID + ":" + ERROR_INVALID_CHAR;
			}
			// The owner applies a saved template under this same prefix in inputDialogOkPress.
			if (newText.startsWith("{用户模板}")) {
				return ERROR_NOT_VALID + ":不能以" + "{用户模板}" + "为前缀";
			}
			if (hasSameSysCostTab(newText.trim())) {
				return ERROR_NOT_VALID + ":不能与系统模板重名";
			}
			return null;
		}

	}

	/**
	 * Matches the name exactly against the system names for tabType; the result is false when
	 * costQuota is unset or the list is empty.
	 */
	private boolean hasSameSysCostTab(String newName) {
		boolean result = false;
		if (costQuota != null) {
			List<String> costTabNames = costQuota.getCostTabNames(tabType);
			if (!CollectionUtil.isEmpty(costTabNames)) {
				int indexOf = costTabNames.indexOf(newName);
				result = indexOf >= 0;
			} 
		}
		return result;
	}
	
	/**
	 * Looks the name up among the user templates stored for customTabType.
	 */
	private boolean hasSameUserCostTab(String newName) {
		boolean result = false;
		List<String> customCostTabNames = CustomCostTabService.getCustomCostTabNames(customTabType);
		if (!CollectionUtil.isEmpty(customCostTabNames)) {
			int indexOf = customCostTabNames.indexOf(newName);
			result = indexOf >= 0;
		}
		return result;
	}

	/**
	 * Only direct children of the tab are visited, and children that are not FlatCalcCostItem are
	 * skipped.
	 */
	private void setDefaultRate(CostTab ct) {
		if (ct == null || CollectionUtil.isEmpty(ct.getChildren())) {
			return;
		}
		for (BaseItem bi : ct.getChildren()) {
			if (!(bi instanceof FlatCalcCostItem)) continue;
			FlatCalcCostItem item = (FlatCalcCostItem) bi;
			item.setDefaultRate(item.getRate());
		}
	}
	
	/**
	 * Prepends a prefix until the name is free; for example, if "A" and "新建 A" both exist, the
	 * result is "新建 新建 A". A null name starts from "".
	 */
	private String getIniitailCostTabName(String costTabName) {
		String result = costTabName;
		if (result == null) {
			result = "";
		}
		while (hasSameSysCostTab(result) || hasSameUserCostTab(result)) {
			result = "新建 " + result;
		}
		return result;
	}

	public void doCostTabAction(final FlatCostTabMainComposite owner, CostQuota costQuota) {
		this.costQuota = costQuota;
		CostTab ctClone = owner.getCostTab();
		this.tabType = owner.getTabType();
		this.customTabType = owner.getCustomTabType();
		// The fields are assigned before this check, so the helpers see the latest values even
		// when the method returns early.
		if (ctClone == null || tabType == null || customTabType == null) {
			return;
		}

		// 保存取费模板时，将当前费率设为默认费率
		try {
			// If cloning throws, ctClone is still the owner's own tab and setDefaultRate is not
			// reached.
			ctClone = ctClone.clone();
			setDefaultRate(ctClone);
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		final CostTab ctClone2 = ctClone;
		InputDialog dialog = createInputDialog(ctClone2);

		int status = dialog.open();
		if (status == Window.OK) {
			inputDialogOkPress(owner, ctClone2, dialog);
		}
	}

	/**
	 * The name is used exactly as typed, without the trim that the validator applies.
	 */
	private void inputDialogOkPress(final FlatCostTabMainComposite owner, final CostTab ctClone2, InputDialog dialog) {
		String templateName = dialog.getValue();
		ctClone2.setName(templateName);
		// The list is rebuilt and the tab applied only when the save reports success.
		if(CustomCostTabService.saveCustomCostTab(customTabType, ctClone2)){
			Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS, "保存取费模板", "取费模板【" + templateName + "】保存成功");
			owner.genCostTabTemplateNameList(owner.getCustomTabType());
			owner.applyNewCostTab("{用户模板}" + templateName);
		}
	}


	private InputDialog createInputDialog(final CostTab ctClone2) {
		InputDialog dialog = new InputDialog(ShellUtils.getActiveShell(), "保存取费模板", "请输入取费模板的名称", getIniitailCostTabName(ctClone2.getName()), new InputCostTabNameValid()) {

			protected void createButtonsForButtonBar(Composite parent) {
				super.createButtonsForButtonBar(parent);
				// Validating once the buttons exist disables OK straight away if the prefilled
				// name is invalid.
				validateInput();
			}
			
			protected void buttonPressed(int buttonId) {
				// When a user template with this name exists, declining the overwrite returns
				// without calling super, so the dialog stays open; other buttons pass straight
				// through.
				if (buttonId == OK) {
					String name = getText().getText();
					if (hasSameUserCostTab(name)) {
						boolean openConfirm = DialogAssistant.openConfirm(String.format("%s,确定要覆盖本地模板？", ERROR_EXISTS));
						if (!openConfirm)
							return;
					}
				}
				super.buttonPressed(buttonId);
			}
		};
		return dialog;
	}
}
