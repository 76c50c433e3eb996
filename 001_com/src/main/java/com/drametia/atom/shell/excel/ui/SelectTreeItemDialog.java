/*
 * Lets the user pick a destination node from the project tree with StepCost children hidden.
 * Callers read the choice from getSelectedItem after the dialog closes with OK. Project and
 * SubProject nodes are refused, as in SelectImportExcelDestDialog.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.atom.shell.frame.views.ProjectLabelProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 选择树的某个节点。
 */
public class SelectTreeItemDialog extends CommonDialog {
	private TreeViewer treeViewer;
	private Tree tree;
	private Project project;

	private CostItem selectedItem;
	public SelectTreeItemDialog(Shell parentShell, Project project) {
		super(parentShell);
		// A null project falls back to the active project from ProjectHelperManager. If that is
		// also null, the tree gets no input.
		if(project==null){
			 project = ProjectHelperManager.getInstance().getActiveProject();
		}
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

	// 创建内容树形控件
	private void createSelectTree(Composite container) {
		treeViewer = new TreeViewer(container, SWT.BORDER | SWT.V_SCROLL);
		treeViewer.setContentProvider(new ProjectContentProvider() {
			@Override
			public boolean hasChildren(Object element) {
				// Reports no children for non-cost-items and for StepCost, so neither shows an
				// expand arrow.
				if(!(element instanceof CostItem)){
					return false;
				}
				CostItem  costItem = (CostItem)element;
				if(costItem instanceof StepCost){
					return false;
				}
				return super.hasChildren(element);
			}
			
			@Override
			public Object[] getChildren(Object parentElement) {
				// Drops StepCost entries from every child list while keeping the order of the
				// rest; children [A, StepCost, B] become [A, B].
				Object[] obj = super.getChildren(parentElement);
				List<Object> children = new ArrayList<Object>();
				for(Object object :obj){
					if(object instanceof StepCost){
						continue;
					}
					children.add(object);
				}
				return children.toArray();
			}
		});
		treeViewer.setLabelProvider(new ProjectLabelProvider());
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		tree.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Double-click runs the OK checks, so an invalid node keeps the dialog open.
				okPressed();
			}
		});
	}

	private void setTreeInput() {
		if (project == null) {
			return;
		}
		treeViewer.setInput(project);
		// Every level is opened at once, so the user sees all candidate nodes without expanding
		// them.
		treeViewer.expandAll();
	}

	public CostItem getSelectedItem() {
		return selectedItem;
	}

	@Override
	protected void okPressed() {
		// No selection leaves the dialog open, and only the first of several selected nodes is
		// considered.
		if(tree.getSelectionCount()<=0){
			return;
		}
		TreeItem item = tree.getSelection()[0];
		if (!canImport(item)) {
			DialogAssistant.openInfomation("选择的位置不可导入清单。");
			return;
		}
		// selectedItem is set only here, so it stays null after cancel.
		selectedItem = (CostItem) item.getData();
		super.okPressed();
	}

	private boolean canImport(TreeItem item) {
		Object obj = item.getData();
		
		// Accepts any cost item except Project and SubProject, and refuses non-cost-item data.
		if(!(obj instanceof CostItem)){
			return false;
		}
		if(obj instanceof Project){
			return false;
		}
		if(obj instanceof SubProject){
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择导入的位置");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 350);
	}

}
