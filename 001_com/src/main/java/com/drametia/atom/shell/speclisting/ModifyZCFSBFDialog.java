/*
 * Shows a dialog for editing a list of items that belong to one quota: a header row with the
 * quota's code and name, and below it a ModifyZCSBComposite spanning the full row. The constructor
 * takes the original editing supports from the given grid through ModifyZCOrSBUtil, and
 * createGridPart passes them, with the list and rcjType, to that composite.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ModifyZCFSBFDialog extends CommonDialog {
	private Quota curQuota;

	private String rcjType;

	private Composite cmpContainer;

	/**
	 * Handed to the composite in createGridPart and then cleared, so a second call to
	 * createGridPart would pass null.
	 */
	private Map<String, DefaultEditingSupport> support;

	/**
	 * Returns the list reference given to the constructor, not a copy.
	 */
	public List<BaseItem> getZcList() {
		return contents;
	}

	public Composite getCmpContainer() {
		return cmpContainer;
	}

	/**
	 * This empty list is replaced in the constructor before any use.
	 */
	private List<BaseItem> contents = new ArrayList<>();

	public ModifyZCFSBFDialog(Grid grid, Quota quota, List<BaseItem> contents, String rcjType) {
		super(grid.getShell());
		this.curQuota = quota;
		this.support = ModifyZCOrSBUtil.getOrigEditingSupports(grid);
		this.contents = contents;
		this.rcjType = rcjType;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		cmpContainer = (Composite) super.createDialogArea(parent);
		// Three columns hold the caption, the quota code and the quota name, with the name taking
		// the spare width; the grid part then spans all three.
		cmpContainer.setLayout(new GridLayout(3, false));
		createTitlePart(cmpContainer);
		createGridPart(cmpContainer);
		cmpContainer.pack();
		return cmpContainer;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 300);
	}

	private void createTitlePart(Composite parent) {
		Label lblCaption = new Label(parent, SWT.NONE);
		lblCaption.setText(" 定额子目：");
		lblCaption.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		Label lblQCode = new Label(parent, SWT.NONE);
		lblQCode.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		lblQCode.setText(curQuota.getCode());

		Label lblName = new Label(parent, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		lblName.setText(curQuota.getName());
	}

	public void createGridPart(Composite parent) {
		ModifyZCSBComposite composite = new ModifyZCSBComposite(parent, curQuota, contents, rcjType, support);
		support = null;
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
	}

	@Override
	protected void configureShell(Shell newShell) {
		String rcjTitile = "主材";
		// Any rcjType other than "SB", including null, keeps the default label.
		if ("SB".equals(this.rcjType)) {
			rcjTitile = "设备";
		}
		newShell.setText(new StringBuilder("修改").append(rcjTitile).toString());
		super.configureShell(newShell);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is a close button registered under the OK id, so closing goes through
		// the OK path.
		createButton(parent, OK, "关闭(&C)", false);
	}
}
