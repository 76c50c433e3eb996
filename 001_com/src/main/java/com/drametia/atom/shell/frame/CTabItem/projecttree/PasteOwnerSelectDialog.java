/*
 * A dialog that asks the user to pick one of several candidate cost items as the target for
 * pasting clipboard content. The constructor takes a type label from the runtime class of the
 * first candidate and collects the display names of all candidates. createDialogArea shows the
 * label in a title, followed by one radio button per name with the first one preselected.
 * okPressed maps the selected button's index back to the same index in the candidate list, and
 * getSelectOwner returns that item afterwards.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PasteOwnerSelectDialog extends CommonDialog {

	/**
	 * The list order sets the radio order, and okPressed relies on the two matching index for
	 * index.
	 */
	private List<CostItem>	selectOwners;

	/**
	 * Stays null when the list is empty or the first item's class name matches none of the checked
	 * names.
	 */
	private String			prjType;

	private List<String>	pasteOwnerNameList;

	private List<Button>	pasteOwnerButtonList;

	/**
	 * Stays null until OK is pressed, so a cancelled dialog returns null.
	 */
	private CostItem		selectOwner;

	public PasteOwnerSelectDialog(Shell parentShell, List<CostItem> selectOwners) {
		super(parentShell);
		this.selectOwners = selectOwners;
		genPasteOwnerInfo();
	}

	/**
	 * A null or empty list returns early and leaves both the label and the name list null.
	 */
	private void genPasteOwnerInfo() {
		if (CollectionUtil.isEmpty(selectOwners)) {
			return;
		}
		CostItem costItem = selectOwners.get(0);
		// Only the first candidate decides the label for the whole list, and it is matched by
		// simple class name rather than by instanceof.
		String simpleName = costItem.getClass().getSimpleName();
		if ("SubProject".equals(simpleName)) {
			prjType = "单项工程";
		} else if ("UnitProject".equals(simpleName)) {
			prjType = "单位工程";
		} else if ("SpecListing".equals(simpleName)) {
			prjType = "分部工程";
		} else if ("GrpListing".equals(simpleName)) {
			prjType = "分部分项清单";
		} else if ("StepCost".equals(simpleName)) {
			prjType = "措施项目清单";
		} else if ("Caption".equals(simpleName)) {
			// A Caption gets one label when its owner is a GrpListing and the other label for any
			// other owner.
			if (costItem.getOwner() instanceof GrpListing) {
				prjType = "专业分部";
			} else {
				prjType = "措施分部";
			}
		}
		pasteOwnerNameList = new ArrayList<String>();
		for (CostItem ci : selectOwners) {
			pasteOwnerNameList.add(ci.getName());
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new GridLayout(1, false));
		HLabel lblTitle = new HLabel(cmpContainer, SWT.WRAP);
		lblTitle.setForeground(ResourceManager.getSystemColor(SWT.COLOR_BLUE));
		lblTitle.setText(String.format("请选择一个%s粘贴剪切板内容", prjType, prjType));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// 分割线
		new HLabel(cmpContainer, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// 勾选项目信息
		createUnitSelectCmp(cmpContainer).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		cmpContainer.pack();

		return cmpContainer;
	}

	public Composite createUnitSelectCmp(Composite parent) {
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		GridLayout grdLayout = new GridLayout(1, false);
		grdLayout.marginWidth = 10;
		grdLayout.marginHeight = 10;
		grdLayout.verticalSpacing = 10;
		cmpContainer.setLayout(grdLayout);

		// The list is created once and then reused.
		if (pasteOwnerButtonList == null) {
			pasteOwnerButtonList = new ArrayList<Button>();
		}
		for (String ownName : pasteOwnerNameList) {
			Button button = new Button(cmpContainer, SWT.RADIO);
			button.setText(ownName);
			pasteOwnerButtonList.add(button);
		}
		// Preselects the first radio, which corresponds to selectOwners.get(0).
		pasteOwnerButtonList.get(0).setSelection(true);
		return cmpContainer;
	}

	@Override
	protected void configureShell(Shell newShell) {
		// The title is set before the superclass configures the shell.
		newShell.setText("选择粘贴节点");
		super.configureShell(newShell);
	}

	public CostItem getSelectOwner() {
		return selectOwner;
	}

	@Override
	protected void okPressed() {
		// Button i was added for name i, which came from selectOwners.get(i). For example, with
		// three candidates and the second radio selected, i is 1 and selectOwners.get(1) is
		// chosen; the first selected button ends the loop.
		for (int i = 0; i < pasteOwnerButtonList.size(); i++) {
			Button button = pasteOwnerButtonList.get(i);
			if (button.getSelection()) {
				selectOwner = selectOwners.get(i);
				break;
			}
		}
		super.okPressed();
	}

}
