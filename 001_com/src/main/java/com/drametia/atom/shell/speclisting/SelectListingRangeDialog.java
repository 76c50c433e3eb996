/*
 * Shows the given project as a fully expanded tree and returns the node the user confirms as a
 * CostItem through getSelectedItem. createDialogArea builds the tree first and then sets its
 * input, because setTreeInput needs the viewer to exist. Enter or double-click on a tree item
 * raises widgetDefaultSelected, which goes through the same okPressed as the OK button.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.atom.shell.frame.views.ProjectLabelProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 选择应用范围的对话框
 */
public class SelectListingRangeDialog extends CommonDialog {

	private TreeViewer treeViewer;

	private Tree tree;

	private Project project;

	private CostItem selectedItem;

	public SelectListingRangeDialog(Shell parentShell, Project project) {
		super(parentShell);
		this.project = project;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(gridLayout);
		createSelectTree(container);
		setTreeInput();
		return container;
	}

	/**
	 * 创建项目选择树
	 */
	private void createSelectTree(Composite container) {
		treeViewer = new TreeViewer(container, SWT.BORDER | SWT.V_SCROLL);
		treeViewer.setContentProvider(new ProjectContentProvider());
		treeViewer.setLabelProvider(new ProjectLabelProvider());
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		tree.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				okPressed();
			}

		});
	}

	private void setTreeInput() {
		// With no project the tree stays empty, so okPressed never finds a selection and OK never
		// closes the dialog.
		if (project == null) {
			return;
		}
		treeViewer.setInput(project);
		treeViewer.expandAll();
	}

	public CostItem getSelectedItem() {
		return selectedItem;
	}

	@Override
	protected void okPressed() {
		// With nothing selected, OK is ignored and the dialog stays open. Otherwise the first
		// selected item's data is taken, and it must be a CostItem for the cast to succeed.
		if (tree.getSelectionCount() <= 0) {
			return;
		}
		TreeItem item = tree.getSelection()[0];
		selectedItem = (CostItem) item.getData();
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择应用范围");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 350);
	}

}
