/*
 * Shows a quota's standard adjustments in a dialog with a toolbar above a query composite, and on
 * confirmation applies the chosen adjustments through a command. createDialogArea builds the
 * toolbar before the composite, and the toolbar handlers reach the composite through the
 * stdAdjComposite field only when clicked. okPressed compares the selected rows, in order, with
 * the quota's current adjustment names and runs StdAdjustCommand only when they differ; the dialog
 * closes either way.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quota.StdAdjustCommand;
import com.drametia.atom.shell.quota.util.StdAdjustInputUtil;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class StandardAdjustDialog extends CommonDialog {
	/**
	 * Set in createDialogArea; the toolbar handlers and okPressed read it, which works once the
	 * dialog area has been built.
	 */
	private QueryStdQuotaAdjustComposite stdAdjComposite;
	private Quota quota;

	public StandardAdjustDialog(Shell shell, Quota quota) {
		super(shell);
		this.quota = quota;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		createToolbar(container);

		stdAdjComposite = new QueryStdQuotaAdjustComposite(container, quota, SWT.NONE);
		stdAdjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return container;
	}

	private void createToolbar(Composite container) {
		ToolBar toolBar = WidgetFactory.createToolBar(container);

		// The four tool items only forward to the composite: true or false to markSelect for the
		// first two, and true or false to move for the last two.
		WidgetFactory.createToolItem(toolBar, "全选", ShareIcons.getIcons("全选.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stdAdjComposite.markSelect(true);
			}
		});

		WidgetFactory.createToolItem(toolBar, "全不选", ShareIcons.getIcons("全不选.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stdAdjComposite.markSelect(false);
			}
		});

		WidgetFactory.createToolItem(toolBar, "上移", ShareIcons.getIcons("上移.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stdAdjComposite.move(true);
			}
		});

		WidgetFactory.createToolItem(toolBar, "下移", ShareIcons.getIcons("下移.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stdAdjComposite.move(false);
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK_ID is made the default button, and pressing it runs okPressed and the conversion.
		super.createButton(parent, IDialogConstants.OK_ID, "  换  算(&A) ", true);
		super.createButton(parent, IDialogConstants.CANCEL_ID, "  取  消(&C) ", false);
	}

	@Override
	protected void okPressed() {
		List<StdAdjustDataModel> stdAdjusts = stdAdjComposite.getSelectedStdAdjusts();
		List<String> origAdjustNames = quota.getAdjustNameList();
		// Names are gathered from every row, not only the selected ones, and are passed to the
		// command together with the selected rows.
		Set<String> names = getAllStdNames();
		if(isStdAdjustChange(stdAdjusts,origAdjustNames)) {
			// Input is normalised before the command is built, and only when the selection differs
			// from the quota.
			StdAdjustInputUtil.handleInput(stdAdjusts);
			execute(new StdAdjustCommand(quota, names, stdAdjusts));
		}
		// Called whether or not a command ran, so the dialog closes in both cases.
		super.okPressed();
	}
	
	public Set<String> getAllStdNames() {
		List<StdAdjustDataModel> allList = stdAdjComposite.getStdAdjustDataModels();
		// Duplicate names collapse into one entry; a null or empty row list yields an empty set.
		Set<String> names = new HashSet<>();
		if(!CollectionUtil.isEmpty(allList)) {
			for(StdAdjustDataModel sdm : allList) {
				names.add(sdm.getName());
			}
			return names;
		}
		return names;
	}
	
	/**
	 * The comparison is positional: orig [A, B] against selected [B, A] has equal sizes but
	 * differs at index 0, so it returns true, and reordering alone counts as a change.
	 */
	private boolean isStdAdjustChange(List<StdAdjustDataModel> newStdAdjusts,List<String> origAdjustNames){
		if(CollectionUtil.isEmpty(newStdAdjusts)&&CollectionUtil.isEmpty(origAdjustNames)){
			return false;
		}
		
		// Null counts as size 0, so null against a non-empty list returns true on the size check;
		// the loop indexes the lists only when both sizes are equal and positive.
		int newSize = newStdAdjusts==null?0:newStdAdjusts.size();
		int origSize = origAdjustNames==null?0:origAdjustNames.size();
		
		if(newSize!=origSize){
			return true;
		}
		for(int index=0;index<newSize;index++){
			if(!StringUtil.sameStr(origAdjustNames.get(index),newStdAdjusts.get(index).getName())){
				return true;
			}
		}
		return false;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 480);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title is the quota code and name separated by one space.
		newShell.setText(String.format("%s %s", quota.getCode(), quota.getName()));
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
