/*
 * Hosts MaterialPriceQueryComposite in a centred 700 by 500 dialog titled 材料询价 and hands back the
 * quote the user picks. createDialogArea builds the composite and registers this dialog as its
 * mother dialog, so a double-click or Enter in the grid stores the pick and closes the dialog
 * directly. OK runs the same selection and only finishes when a quote was stored. Callers read the
 * result through getSeletedMatePriceDataModel.
 */
package com.drametia.atom.shell.project.material.price;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.transfer.listing.model.MatePriceDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MaterialPriceQueryDialog extends CommonDialog {
	private GrpListingComposite grpComposite;// 主体窗口

	private Content content;// 材料内容

	private MaterialPriceQueryComposite composite;

	private MatePriceDataModel seletedMatePriceDataModel;

	public MaterialPriceQueryDialog(Content cont, GrpListingComposite parentComp) {
		// The parent shell is the active workbench window's shell.
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		this.grpComposite = parentComp;
		this.content = cont;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout());
		composite = new MaterialPriceQueryComposite(container, SWT.NONE, content, grpComposite);
		// Registered so that the controller's doingSelect can close this dialog after a pick.
		composite.setMotherDialog(this);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确 定(&S)", false); // 生成按钮
		createButton(parent, IDialogConstants.CANCEL_ID, "取 消(&C)", false); // 生成取消按钮
	}

	@Override
	protected void okPressed() {
		// doingSelect stores the selected quote or shows a prompt; super.okPressed runs only when
		// a quote was stored, so OK with no selection keeps the dialog open.
		composite.getCtrl().doingSelect();
		if (getSeletedMatePriceDataModel() != null) {
			super.okPressed();
		}
	}

	/**
	 * @return the seletedMatePriceDataModel
	 */
	public MatePriceDataModel getSeletedMatePriceDataModel() {
		// Re-reads the composite's pick on every call, so a value given to the setter is replaced
		// the next time this is read.
		seletedMatePriceDataModel = composite.getSeletedMatePriceDataModel();
		return seletedMatePriceDataModel;
	}

	/**
	 * @param seletedMatePriceDataModel
	 *            the seletedMatePriceDataModel to set
	 */
	public void setSeletedMatePriceDataModel(MatePriceDataModel seletedMatePriceDataModel) {
		this.seletedMatePriceDataModel = seletedMatePriceDataModel;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(700, 500);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("材料询价");
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		return DialogUtil.getCenterInitialLocation(initialSize);
	}

	/**
	 * Returns the listing composite passed to the constructor, not this dialog's own area.
	 */
	public Composite getCurrentComposite() {
		return grpComposite;
	}
}
