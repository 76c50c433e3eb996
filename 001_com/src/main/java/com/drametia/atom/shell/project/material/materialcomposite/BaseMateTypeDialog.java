/*
 * Dialog that shows a tree of material categories and records which node the user picks.
 * Subclasses supply the tree's root objects through getInputData. createDialogArea builds the
 * tree, sets its content and label providers, and loads and expands the input. Pressing the "设置"
 * button or double-clicking a node calls okPressed. That stores the first selected element, which
 * the caller reads with getSelObj once the dialog has closed.
 */
package com.drametia.atom.shell.project.material.materialcomposite;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.treenode.TreeNodeContentProvider;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

public class BaseMateTypeDialog extends CommonDialog {

	private Tree tree;
	private TreeViewer treeViewer;
	/**
	 * Holds the first selected tree element when OK was pressed, or null if nothing was selected
	 * or the dialog was cancelled.
	 */
	private Object selObj;

	public BaseMateTypeDialog(Shell parentShell) {
		super(parentShell);
	}
	
	
	/**
	 * 创建对话框
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 1;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTreeViewer(container);
		return container;
	}
	
	private void createTreeViewer(Composite parent) {
		// Both providers have to be set before setInput, because the viewer uses them to build the
		// rows once input arrives.
		treeViewer = new TreeViewer(parent,SWT.BORDER | SWT.VIRTUAL);
		setContentProvider(new TreeNodeContentProvider());
		setLabelProvider(new BaseMateTypeTreeLabelProvider());
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		// getInputData returns null here, so the tree stays empty unless a subclass overrides it.
		List<?> input = getInputData();
		treeViewer.setInput(input);
		treeViewer.expandAll();
		addTreeViewerListener();
	}
	
	/**
	 * Protected so subclasses can swap the provider. This and setLabelProvider act on treeViewer,
	 * so they only work once createTreeViewer has created it.
	 */
	protected void setContentProvider(IStructuredContentProvider contentProvider) {
		treeViewer.setContentProvider(contentProvider);
	}

	protected void setLabelProvider(IBaseLabelProvider labelProvider) {
		treeViewer.setLabelProvider(labelProvider);
	}
	
	private void addTreeViewerListener() {
		this.treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double-click confirms the dialog straight away, using the node that was just
				// selected.
				BaseMateTypeDialog.this.okPressed();
			}
		});
	}

	
	/**
	 * 获取要显示的树的对象集合
	 */
	protected List<?> getInputData(){
		return null;
	}
	
	
	@Override
	protected void okPressed() {
		// Cleared first so a value from an earlier confirmation cannot carry over. The selection
		// is read before super.okPressed closes the dialog and disposes the tree.
		this.selObj = null;
		StructuredSelection selection = (StructuredSelection)this.treeViewer.getSelection();
		if(selection!=null){
			this.selObj = selection.getFirstElement();
		}
		super.okPressed();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("设置材料类别");
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	
	@Override
	protected void setShellStyle(int newShellStyle) {
		// XOR flips the SWT.MIN bit in the style that was asked for.
		super.setShellStyle(newShellStyle ^ SWT.MIN);
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button btnOk = createButton(parent, IDialogConstants.OK_ID, "设置", true);
		btnOk.setImage(ShareIcons.getIcons("ok.png"));
		// The same GridData object is given to both buttons, so both sit right-aligned and
		// centred.
		GridData data = new GridData(SWT.RIGHT, GridData.CENTER, false, false);
		btnOk.setLayoutData(data);
		Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID,"退出", false);
		btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
		btnCancel.setLayoutData(data);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(375, 620);
	}
	
	
	/**
	 * 添加可双击进行设置
	 */
	@Override
	protected Composite createLeftCustomButtonBar(Composite parent) {
		Composite cmpContainer = super.createLeftCustomButtonBar(parent);
		GridLayout layout = (GridLayout) cmpContainer.getLayout();
		// Adds one column to the left bar's grid so the hint label sits beside the controls
		// already there rather than wrapping onto a new row.
		layout.numColumns++;
		Label lblNotify = new Label(cmpContainer,SWT.NONE);
		lblNotify.setText("可双击进行设置");
		lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));
		return cmpContainer;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return this.createCustomButtonBar(parent);
	}
	
	public Object getSelObj() {
		return selObj;
	}

}
