/*
 * Saves a copy of a project's pricing template under a name the user picks. saveCustomFBJCostTab
 * clones the template, copies each calc item's current rate into its default rate, then opens an
 * input dialog. The dialog is prefilled with a name that clashes with neither system nor local
 * templates. The inner validator rejects empty names, names with illegal characters, the reserved
 * prefix and system-template names. A clash with a local template is allowed only after the user
 * confirms overwriting in the dialog's OK handler; on a successful save a notification is shown
 * and the name is returned.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.shell.costtab.util.FBJCostTabManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.widgets.Composite;

/**
 * @description:保存工程所引用的计价模板为自定义模板
 */
public class SaveCustomFBJCostTabAction {

	public static final String ERROR_EMPTY_NAME = "模板名称不能为空";
	public static final String ERROR_EXISTS = "模板已存在";
	public static final String ERROR_NOT_VALID = "命名不合法";
	public static final String ERROR_INVALID_CHAR = "名称包含非法字符\\/:*?\"<>|";

	/**
	 * Returning null enables OK; any other string is shown as the error. Only system-template
	 * names are rejected here, while local duplicates are handled when OK is pressed.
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
			if (newText.startsWith("{用户模板}")) {
				return ERROR_NOT_VALID + ":" + "不能以{用户模板}为前缀";
			}
			if (hasSameCostTab(newText.trim(), true)) {
				return ERROR_NOT_VALID + ":" + "不能与系统模板重名";
			}
			return null;
		}
	}

	/**
	 * 
	 * @description:判断名称是否已存在
	 * @param newName
	 * @param isSystem 是否系统模板
	 * @return
	 */
	private boolean hasSameCostTab(String newName, boolean isSystem) {
		// indexOf uses String.equals, so the match is exact and case-sensitive; an empty list
		// means no clash.
		List<String> names = FBJCostTabManager.getFBJCostTabNames(isSystem);
		if (CollectionUtil.isEmpty(names)) {
			return false;
		}
		if (names.indexOf(newName) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 为费率项目添加默认费率
	 * 
	 * @param costTab
	 */
	private void setDefaultRate(FBJCostTab costTab) {
		if (costTab == null || CollectionUtil.isEmpty(costTab.getChildren())) {
			return;
		}

		for (BaseItem baseItem : costTab.getChildren()) {
			if (!(baseItem instanceof FBJCalcCostItem)) {
				continue;
			}
			FBJCalcCostItem item = (FBJCalcCostItem) baseItem;
			// The rate as it stands now becomes the saved template's default rate. Only direct
			// children are visited, and items that are not FBJCalcCostItem are left as they are.
			item.setDefaultRate(item.getRate());
		}
	}

	/**
	 * 
	 * @description:取得初始模板名称
	 * @param costTabName
	 * @return
	 */
	private String getInitailCostTabName(String costTabName) {
		String result = costTabName;
		if (result == null) {
			result = "";
		}
		// Prefixes "新建 " until the name is free in both lists; e.g. "A" taken locally and "新建 A"
		// taken as a system name ends as "新建 新建 A".
		while (hasSameCostTab(result, true) || hasSameCostTab(result, false)) {
			result = "新建 ".concat(result);
		}
		return result;
	}

	/**
	 * 保存计价模板
	 * 
	 * @param costTab：带保存的模板
	 * @return：若保存成功，返回模板名称，否则返回null。
	 */
	public String saveCustomFBJCostTab(FBJCostTab costTab) {
		if (costTab == null) {
			return null;
		}
		try {
			// Works on a clone so that setting default rates and renaming do not alter the
			// template the project references.
			costTab = (FBJCostTab) costTab.clone();
			// 添加默认费率
			setDefaultRate(costTab);
		} catch (CloneNotSupportedException e) {
			// 复制失败
			e.printStackTrace();
		}
		InputDialog dialog = createInputDialog(costTab.getName());
		// Cancelling or closing the dialog returns null without saving anything.
		if (dialog.open() != InputDialog.OK) {
			return null;
		}
		String value = dialog.getValue();
		costTab.setName(value);// 更新名称
		// If the manager reports failure, null is returned and no notification is shown.
		if (FBJCostTabManager.saveFBJCostTab(costTab)) {
			Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS, "保存模板",
					"模板【" + value + "】保存成功");
			return value;
		}
		return null;
	}

	private InputDialog createInputDialog(String name) {
		return new InputDialog(ShellUtils.getActiveShell(), "保存模板", "请输入模板的名称", getInitailCostTabName(name),
				new InputCostTabNameValid()) {

			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				super.createButtonsForButtonBar(parent);
				// Runs the validator as soon as the OK button exists, so the prefilled name is
				// checked at once and OK starts disabled if it is invalid.
				validateInput();
			}

			@Override
			protected void buttonPressed(int buttonId) {
				if (buttonId == IDialogConstants.OK_ID) {
					// Overwriting a local template needs explicit confirmation; declining returns
					// without calling super, so the dialog stays open with the entered name.
					if (hasSameCostTab(getText().getText(), false)) {
						// 确认是否覆盖本地模板
						if (!DialogAssistant.openConfirm(String.format("%s,确定要覆盖本地模板？", ERROR_EXISTS))) {
							return;
						}
					}
				}
				super.buttonPressed(buttonId);
			}

		};
	}

}
