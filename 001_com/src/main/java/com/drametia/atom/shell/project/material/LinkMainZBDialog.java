/*
 * Dialog titled "关联招标主要材料" that hosts LinkMainZBComposite for one reference material and returns a
 * chosen material to a receiver. The Select button and a double click both reach okPressed, which
 * sends the selection with OperationType.LINK and then marks the active project as modified.
 * setSelectionDialogReceiver must be called before the user chooses; without a receiver no
 * selection is passed on.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LinkMainZBDialog extends CommonDialog {

	private ISelectionDialogReceiver selectionDialogReceiver;
	private Material material;
	private LinkMainZBComposite linkMainZBComposite;

	public LinkMainZBDialog(Shell parentShell, Material material) {
		super(parentShell);
		this.material = material;
	}

	protected Control createDialogArea(Composite parent) {

		Composite parentCom = (Composite) super.createDialogArea(parent);
		// The composite gets this dialog so its double-click listener can call okPressed, and it
		// gets the material that its filter compares against.
		linkMainZBComposite = new LinkMainZBComposite(parentCom, SWT.NONE, material, this);
		return parentCom;
	}

	/**
	 * 设置对话框的数据接收者
	 * 
	 * @param selectionDialogReceiver
	 */
	public void setSelectionDialogReceiver(ISelectionDialogReceiver selectionDialogReceiver) {
		this.selectionDialogReceiver = selectionDialogReceiver;

	}

	protected void createButtonsForButtonBar(Composite parent) {
		createShellButton(parent);
	}

	private void createShellButton(Composite parent) {
		// OK_ID makes the JFace button dispatch call okPressed; the close button uses CANCEL_ID
		// and goes through cancelPressed.
		Button btnSelect = createButton(parent, IDialogConstants.OK_ID, "选择", false);
		btnSelect.setAlignment(SWT.LEFT);
		btnSelect.setImage(ShareIcons.getIcons("InsertSelect.png"));
		Button btnColse = createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
		btnColse.setAlignment(SWT.LEFT);
		btnColse.setImage(ShareIcons.getIcons("关闭s.png"));
	}

	protected Point getInitialSize() {
		// Fixed starting size of 881 by 400 pixels; isResizable lets the user change it.
		return new Point(881, 400);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("关联招标主要材料");
	}

	@Override
	protected boolean isResizable() {
		return Boolean.TRUE;
	}

	@Override
	public void okPressed() {
		// The active project is marked dirty after this call even when no row was passed to the
		// receiver.
		insertSelection(OperationType.LINK);
		// 标记工程已修改
		ProjectViewUtils.setActiveDirty(true);
	}

	/**
	 * 将选中的数据交给数据接收者
	 */
	public void insertSelection(OperationType operationType) {
		// Without a receiver, or with no row selected, nothing happens and no message is shown.
		if (selectionDialogReceiver == null) {
			return;
		}
		List<? extends Object> selectedElements = linkMainZBComposite.getSelectedElements();
		if (CollectionUtil.isEmpty(selectedElements)) {
			return;
		}

		doOperationAction(selectedElements, operationType);
	}

	private void doOperationAction(List<? extends Object> lstItems, OperationType operationType) {
		// With two or more rows an information message is shown and nothing is passed on; one row
		// goes through to the LINK branch.
		if (lstItems.size() > 1) {
			DialogAssistant.openInfomation("只能选择一条数据！");
			return;
		}
		// Only LINK passes the single element to the receiver; any other operation type does
		// nothing.
		if (operationType == OperationType.LINK) {
			if (lstItems.size() > 1) {
				DialogAssistant.openInfomation("只能选择一条数据！");
			} else {
				Object obj = lstItems.get(0);
				selectionDialogReceiver.insertSelection(obj, operationType);
			}

		}
	}

}
