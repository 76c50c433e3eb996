/*
 * Builds a check tree of the project that owns specListing. Radio buttons preselect a range, and
 * toolbar buttons check or clear everything. The constructor creates the radios first and then the
 * tree, and the tree setup already applies the unit-project range to match the radio selected by
 * default. Programmatic checks go through setChecked, which copies each change to the descendants
 * and recomputes the checked and grayed state of the ancestors. getCheckedCostItems reads the
 * result back as the highest fully checked nodes, and the abstract apply hook lets the enclosing
 * dialog react to Enter.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.ui.checkTree.CheckTreeLabelProvider;
import com.drametia.atom.shell.ui.checkTree.WithoutCaptionContentProvider;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.tree.TreeUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public abstract class CommonApplyComposite extends CommandComposite {

	private ContainerCheckedTreeViewer treeViewer;
	private Tree tree;
	private SpecListing specListing;

	private List<CostItem> selectCostItems;

	private Button rdProject;
	private Button rdUnitproject;
	private Button rdSpeclisting;

	public CommonApplyComposite(Composite parent, int style, SpecListing specListing) {
		super(parent, style);
		this.setLayout(new GridLayout());
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.specListing = specListing;
		createRadio(this);
		createCheckTree(this);
		createButtomArea(this);
	}

	private void createButtomArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2,false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label = new Label(composite, SWT.NONE);
		label.setText("注：根据勾选节点应用");
		label.setForeground(ColorUtils.COLOR_BLUE);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolBar toolBar = new HToolBar(composite, SWT.FLAT | SWT.RIGHT);
		ToolItem tiSelectAll = new ToolItem(toolBar,SWT.NONE);
		tiSelectAll.setText("全选");
		tiSelectAll.setImage(ShareIcons.getIcons("全选.png"));
		tiSelectAll.addSelectionListener(addSelAllListener());
		ToolItem tiDeSelectAll = new ToolItem(toolBar,SWT.NONE);
		tiDeSelectAll.setText("全不选");
		tiDeSelectAll.setImage(ShareIcons.getIcons("全不选.png"));
		tiDeSelectAll.addSelectionListener(addSelNoneListener());
	}
	
	private void createRadio(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3,false);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rdProject = WidgetFactory.createRadioButton(composite, "整个工程", addSelectListener(), false);
		// Assumes that specListing's owner is a UnitProject; this radio starts selected.
		rdUnitproject = WidgetFactory.createRadioButton(composite, String.format("%s单位工程", ((UnitProject)specListing.getOwner()).getUnitProjectType()), addSelectListener(), true);
		// The third range is offered only when isUnitCost is false, so rdSpeclisting may stay
		// null.
		if(!CostItemUtil.isUnitCost(specListing)) {
			rdSpeclisting = WidgetFactory.createRadioButton(composite, "本单位工程下所有分部", addSelectListener(), false);
		}		
	}

	/**
	 * SWT also sends selection to the radio being deselected, which does no harm because
	 * doSelectionRange reads the current states of all radios.
	 */
	private SelectionListener addSelectListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectionRange();
			}
		};
	}

	private void doSelectionRange() {
		if(rdProject.getSelection()) {
			checkedProject();
		} else if(rdUnitproject.getSelection()) {
			checkedUnitProject();
		} else if(rdSpeclisting != null && rdSpeclisting.getSelection()) {
			checkedSpeclisting();
		}
	}

	private void createCheckTree(Composite composite) {
		treeViewer = new ContainerCheckedTreeViewer(composite, SWT.BORDER | SWT.CHECK);
		treeViewer.setContentProvider(new WithoutCaptionContentProvider());
		treeViewer.setLabelProvider(new CheckTreeLabelProvider());
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addListener2TreeViewer();
		// Input is set and expanded before checkedUnitProject, because its lookups need the
		// TreeItems to exist.
		setInput();
		checkedUnitProject();
	}

	private void checkedUnitProject() {
		// Clears every check, then checks each UnitProject under the root Project whose unit
		// project type equals that of the listing's own unit. For example, with two other units of
		// the same type, three units end up checked.
		setAllChecked(false);
		BaseItem baseItem=specListing.getOwnerItemByClass(UnitProject.class);
		if(baseItem instanceof UnitProject){
			UnitProject unitProject=(UnitProject)baseItem;
			
			String type = unitProject.getUnitProjectType();
			IBaseItem root = specListing.getRoot();
			if(root instanceof Project) {
				Project project = (Project) root;
				List<UnitProject> unitprojects = project.getChildrenByClass(UnitProject.class);
				if(CollectionUtil.isEmpty(unitprojects)) return;
				for(UnitProject unitItem : unitprojects) {
					if(StringUtil.sameStr(type, unitItem.getUnitProjectType())) {
						setChecked(unitItem);
					}
				}
			}
		}	
	}

	private void checkedProject() {
		// No clearing is needed, since every top item and its whole subtree get checked and
		// ungrayed.
		TreeItem[] items= tree.getItems();
		for(TreeItem treeItem : items) {
			setChecked(treeItem,true);
		}		
	}

	private void checkedSpeclisting() {
		setAllChecked(false);		
		BaseItem baseItem=specListing.getOwnerItemByClass(UnitProject.class);
		if (baseItem instanceof UnitProject) {
			UnitProject ownerUnit=(UnitProject)baseItem;
			// Every direct child of the owning unit project is checked, and each one is cast to
			// CostItem.
			List<BaseItem> children=ownerUnit.getChildren();
			
			if(CollectionUtil.isEmpty(children)) return;
			for(BaseItem speclisting : children) {
				setChecked((CostItem) speclisting);
			}
		}
	}

	private void setChecked(CostItem item) {
		// A cost item with no tree item is skipped. Direct TreeItem.setChecked calls bypass the
		// viewer's container propagation, so children and ancestors are updated by hand.
		TreeItem treeItem = TreeUtil.findItemByData(tree.getItems(), item);
		if(treeItem == null) return;
		treeItem.setChecked(true);
		updateChildrenItems(treeItem);
		updateParentItems(treeItem.getParentItem());	
	}

	private void addListener2TreeViewer() {
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.character == SWT.CR) {
					// 回车当成点击确定
					apply();
				}
			}
		});
	}

	protected abstract void apply();

	private void setInput() {
		// With no listing, the tree shows the active project; a root that is not a Project leaves
		// the viewer without input. expandAll creates the items for every level, which the
		// TreeItem walks rely on.
		if(specListing == null){
			Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
			treeViewer.setInput(activeProject);
			treeViewer.expandAll();
		}else{
			IBaseItem root = specListing.getRoot();		
			if(root instanceof Project) {
				 treeViewer.setInput((Project)root);
				 treeViewer.expandAll();
			}
		}
	}

	private void updateParentItems(TreeItem item) {
		if (item == null)
			return;

		// A parent is checked if any child is checked, and grayed if another child is also
		// unchecked or grayed. For example, one checked child out of three gives checked and
		// grayed, while three fully checked children give checked and not grayed. The update then
		// climbs to the root.
		TreeItem[] items = item.getItems();
		boolean containsChecked = false;
		boolean containsUnchecked = false;
		for (int i = 0; i < items.length; i++) {
			TreeItem curr = items[i];
			containsChecked |= curr.getChecked();
			containsUnchecked |= !curr.getChecked() || curr.getGrayed();
		}

		item.setChecked(containsChecked);
		item.setGrayed(containsChecked && containsUnchecked);

		updateParentItems(item.getParentItem());
	}

	private void updateChildrenItems(TreeItem parent) {
		TreeItem[] items = parent.getItems();
		boolean state = parent.getChecked();
		for (int i = 0; i < items.length; i++) {
			TreeItem curr = items[i];
			// Items without data are skipped, and their children are not visited.
			if (curr.getData() == null) {
				continue;
			} else if (curr.getChecked() != state || curr.getGrayed()) {
				curr.setChecked(state);
				curr.setGrayed(false);
				updateChildrenItems(curr);
			}
		}
	}

	// 全选或全不选设置时，不存在两态情况
	private void setChecked(TreeItem item, boolean status) {
		// Forces one state on the item and all its descendants without touching the parents, which
		// is consistent only when it starts from the top items.
		item.setChecked(status);
		item.setGrayed(false);
		TreeItem[] items = item.getItems();
		if (CollectionUtil.isEmpty(items))
			return;
		for (TreeItem treeItem : items) {
			setChecked(treeItem, status);
		}
	}

	public List<CostItem> getCheckedCostItems() {
		TreeItem[] treeItems = tree.getItems();
		// Returns null, not an empty list, when the tree has no top items.
		if (CollectionUtil.isEmpty(treeItems))
			return null;
		List<CostItem> items = CollectionUtil.createList();
		for (TreeItem treeItem : treeItems) {
			getCheckedItem(items, treeItem);
		}
		return items;
	}

	private void getCheckedItem(List<CostItem> items, TreeItem treeItem) {// 根据两态判断勾选的节点
		// 不勾选的节点
		if (!treeItem.getChecked()) {
			return;
		}
		// 全勾选的节点
		if (!treeItem.getGrayed()) {
			Object data = treeItem.getData();
			if (data instanceof CostItem) {
				items.add((CostItem) data);
			}
			return;
		}
		// 半勾选节点递归其子节点
		TreeItem[] children = treeItem.getItems();
		if (CollectionUtil.isEmpty(children))
			return;
		for (TreeItem child : children) {
			getCheckedItem(items, child);
		}
	}

	public List<CostItem> getSelectCostItems() {
		return selectCostItems;
	}

	private SelectionListener addSelNoneListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(false);
			}
		};
	}

	private SelectionListener addSelAllListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(true);
			}
		};
	}

	private void setAllChecked(boolean checked) {
		// Applied to the top items only; setChecked(TreeItem, boolean) carries the state down to
		// every descendant.
		TreeItem[] items = tree.getItems();
		if (CollectionUtil.isEmpty(items))
			return;
		for (TreeItem treeItem : items) {
			setChecked(treeItem, checked);
		}
	}
}
