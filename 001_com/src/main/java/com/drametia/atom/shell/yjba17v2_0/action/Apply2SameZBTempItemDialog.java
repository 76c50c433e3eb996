/*
 * Modal dialog that shows the project tree, pruned to the matched items and their owners, as a
 * checkable tree. It lets the user pick which items receive the source item's features. Every
 * visible node starts out checked, and two toolbar buttons check or uncheck them all. On OK, only
 * checked elements of the source item's class are kept. After a confirmation they are passed with
 * the source to YJBAHelper.applyGCTZ. If the source's root is not a Project, the tree gets no
 * input and stays empty.
 */
package com.drametia.atom.shell.yjba17v2_0.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.atom.shell.ui.checkTree.CheckTreeLabelProvider;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class Apply2SameZBTempItemDialog extends CommonDialog {
	private ContainerCheckedTreeViewer treeViewer;
	private Tree tree;

	private Project project;
	private CostItem costItem;
	private Set<CostItem> matchItems;

	public Apply2SameZBTempItemDialog(Shell parentShell, CostItem costItem, Set<CostItem> matchItems) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		this.costItem = costItem;
		this.matchItems = matchItems;
		// project stays null when the root is not a Project, and setTreeInput then skips setting
		// the input.
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			this.project = (Project) root;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.fillDefaults().applyTo(container);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(container);

		HComposite composite = new HComposite(container, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(5, 5, 5, 2).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

		createCheckTree(composite);
		setTreeInput();
		
		// Everything starts checked, so by default the features are applied to all matches.
		doSelectAction(true);
		return container;
	}

	private void setTreeInput() {
		if (project == null) {
			return;
		}
		treeViewer.setInput(project);
		// Expanding everything creates the child TreeItems; doSelectAction walks only TreeItems
		// that already exist.
		treeViewer.expandAll();
	}

	private void doSelectAction(boolean checked) {
		TreeItem[] items = tree.getItems();
		if(CollectionUtil.isEmpty(items)) {
			return;
		}
				
		for (TreeItem treeItem : items) {
			setChecked(treeItem, checked);
		}		
	}
	
	private void setChecked(TreeItem item, boolean status) {
		item.setChecked(status);
		// Every descendant receives the same state here, so any partial (grayed) mark on a parent
		// is cleared to keep it consistent.
		item.setGrayed(false);

		TreeItem[] items = item.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}

		for (TreeItem treeItem : items) {
			setChecked(treeItem, status);
		}
	}


	@Override
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		GridLayoutFactory.fillDefaults().applyTo(parent);
		createSelectComposite(parent);
	}

	private void createSelectComposite(Composite parent) {
		HToolBar toolBar = new HToolBar(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(toolBar);
		GridDataFactory.fillDefaults().indent(5, 0).grab(true, true).applyTo(toolBar);

		ToolItem selAllItem = new ToolItem(toolBar, SWT.NONE);
		selAllItem.setImage(ShareIcons.getIcons("全选.png"));
		selAllItem.addSelectionListener(selectionListener(true));

		ToolItem deSelAllItem = new ToolItem(toolBar, SWT.NONE);
		deSelAllItem.setImage(ShareIcons.getIcons("全不选.png"));
		deSelAllItem.addSelectionListener(selectionListener(false));
	}

	/**
	 * The returned listener checks every node when select is true and unchecks every node when it
	 * is false.
	 */
	private SelectionListener selectionListener(boolean select) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectAction(select);
			}
		};
	}

	private void createCheckTree(Composite composite) {
		treeViewer = new ContainerCheckedTreeViewer(composite, SWT.CHECK | SWT.BORDER);
		treeViewer.setContentProvider(new ProjectContentProvider());
		treeViewer.setLabelProvider(new CheckTreeLabelProvider());
		// The filter keeps only elements in matchItems. Their owners were added to that set as
		// well, so each match still has a visible path from the project root.
		treeViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// With no matches, every element is hidden.
				if(CollectionUtil.isEmpty(matchItems)) {
					return false;
				}
				return matchItems.contains(element);
			}
		});	
		
	    tree = treeViewer.getTree();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
	}

	@Override
	protected void okPressed() {
		List<CostItem> selItems = getSelItems();
		String type = costItem.getClass() == UnitProject.class ? "单位工程" : "分部工程";
		// Only checked items of the source's own class count, so checking just the owner nodes
		// gives an empty list and this message.
		if (CollectionUtil.isEmpty(selItems)) {
			DialogAssistant.openInfomation("请选择需要应用的" + type);
			return;
		}
		
		// The message warns that applying features to items with the same template overwrites
		// their existing filing features. Declining leaves the dialog open.
		if(!DialogAssistant.openConfirm("应用特征到相同模板会覆盖已设置的备案特征内容，是否继续?")) {
			return;
		}
		
		// The source item is passed first, followed by the chosen targets as an array.
		YJBAHelper.applyGCTZ(costItem, selItems.toArray(new CostItem[0]));
		// The dialog closes only here; each early return above keeps it open so the user can
		// change the selection.
		super.okPressed();
	}

	private List<CostItem> getSelItems() {
		Object[] checkedElements = treeViewer.getCheckedElements();
		if (CollectionUtil.isEmpty(checkedElements)) {
			return null;
		}
		List<CostItem> selItems = new ArrayList<CostItem>();
		for (Object object : checkedElements) {
			// Checked owners also appear among the checked elements. Exact class equality drops
			// them: for a UnitProject source, only UnitProject nodes are kept.
			if (object instanceof CostItem && object.getClass() == costItem.getClass()) {
				selItems.add((CostItem) object);
			}
		}
		return selItems;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(540, 500);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("应用特征到相同模板");
	}
}
