/*
 * A dialog in which the user picks, in a checked tree of the project, the cost items that a cost
 * table should be applied to. Radio buttons offer preset ranges: the whole project, every unit
 * project whose type matches the given item's unit project, or every direct child of that unit
 * project. Each preset first resets the tree and then checks the matching nodes, keeping
 * ancestors' checked and grey states consistent. On Apply, okPressed collects the checked items
 * into selectCostItems, which callers read through getSelectCostItems once the dialog has closed.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.ui.checkTree.CheckTreeLabelProvider;
import com.drametia.atom.shell.ui.checkTree.WithoutCaptionContentProvider;
import com.drametia.basic.ui.tree.TreeUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class CostTabApplayDialog extends CommonDialog {
	/**
	 * Its check boxes propagate to container nodes on user clicks; the preset helpers work on the
	 * underlying tree widget directly and update parents themselves.
	 */
	private ContainerCheckedTreeViewer treeViewer;
	private Tree tree;
	/**
	 * The item the dialog was opened for. Its root project fills the tree, and its owning unit
	 * project drives the radio presets.
	 */
	private CostItem costItem;
	/**
	 * Assigned in okPressed; null until the user presses Apply.
	 */
	private List<CostItem> selectCostItems;
	/**
	 * Optional screen location set before opening; null keeps the default placement.
	 */
	private Point point;
	private Button rdProject;
	private Button rdUnitproject;
	/**
	 * Created only when the item is not a unit cost, so it can be null; doSelectionRange checks
	 * for that.
	 */
	private Button rdSpeclisting;
	
	public CostTabApplayDialog(Shell parentShell, final CostItem costItem) {
		super(parentShell);
		this.costItem = costItem;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The radio buttons are built before the tree, but their listeners fire only on user
		// clicks, after createCheckTree has assigned tree.
		this.createRadio(composite);
		this.createCheckTree(composite);
		this.createRemark(composite);
		
		return composite;
	}
	
	private void createRemark(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Label label = new Label(composite, SWT.NULL);
		label.setText("注：根据勾选节点应用费用表");
		label.setForeground(ColorUtils.COLOR_BLUE);
	}

	private void createRadio(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		rdProject = WidgetFactory.createRadioButton(composite, "整个工程", addSelectListener(), false);
		// The label is built from the type of the item's direct owner, which is cast to
		// UnitProject. Only this button gets true as its last argument, which fits the
		// unit-project preset that createCheckTree applies.
		rdUnitproject = WidgetFactory.createRadioButton(composite, String.format("%s单位工程"
				, ((UnitProject) costItem.getOwner()).getUnitProjectType()), addSelectListener(), true);
		if (!CostItemUtil.isUnitCost(costItem)) {
			rdSpeclisting = WidgetFactory.createRadioButton(composite, "本单位工程下所有分部", addSelectListener(), false);
		}
	}
	
	/**
	 * Each radio button gets its own listener. SWT sends a selection event to both the button
	 * being deselected and the one being selected, so doSelectionRange can run twice per click;
	 * each run reads the button that is selected now, so the outcome is the same.
	 */
	private SelectionListener addSelectListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				CostTabApplayDialog.this.doSelectionRange();
			}
		};
	}
	
	/**
	 * Only one radio button in the group is selected at a time, so at most one preset runs.
	 */
	private void doSelectionRange() {
		if (rdProject.getSelection()) {
			this.checkedProject();
		} else if (rdUnitproject.getSelection()) {
			this.checkedUnitProject();
		} else if (rdSpeclisting != null && rdSpeclisting.getSelection()) {
			this.checkedSpeclisting();
		}
	}

	private void createCheckTree(final Composite composite) {
		treeViewer = new ContainerCheckedTreeViewer(composite, SWT.BORDER | SWT.CHECK);
		treeViewer.setContentProvider(new WithoutCaptionContentProvider());
		treeViewer.setLabelProvider(new CheckTreeLabelProvider());
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		this.addListener2TreeViewer();
		
		// Input is set and the tree expanded before a preset is applied, because TreeViewer
		// creates child items only when nodes are expanded, and findItemByData can only find items
		// that exist.
		this.setInput();
		// Applies the default unit-project range when the dialog opens.
		this.checkedUnitProject();
	}

	/**
	 * Clears all checks, then checks every unit project under the root project whose type equals
	 * the owner unit project's type. For example, with two unit projects of that type and one of
	 * another type, two branches end up checked. Nothing is checked when the owner is not a
	 * UnitProject or the root is not a Project.
	 */
	private void checkedUnitProject() {
		this.setAllChecked(false);
		
		final BaseItem baseItem = this.costItem.getOwnerItemByClass(UnitProject.class);
		if (baseItem instanceof UnitProject) {
			final UnitProject unitProject = (UnitProject) baseItem;
			final String type = unitProject.getUnitProjectType();
			final IBaseItem root = costItem.getRoot();
			if (root instanceof Project) {
				final Project project = (Project) root;
				final List<UnitProject> unitprojects = project.getChildrenByClass(UnitProject.class);
				if (CollectionUtil.isEmpty(unitprojects)) {
					return ;
				}
				
				for (final UnitProject unitProject2 : unitprojects) {
					if (StringUtil.sameStr(type, unitProject2.getUnitProjectType())) {
						this.setChecked(unitProject2);
					}
				}
			}
		}
	}
	
	/**
	 * Checks every node recursively; no reset is needed first because every node is overwritten.
	 */
	private void checkedProject() {
		for (final TreeItem treeItem : tree.getItems()) {
			this.setChecked(treeItem, true);
		}
	}
	
	/**
	 * Clears all checks, then checks each direct child of the owning unit project; each child is
	 * cast to CostItem.
	 */
	private void checkedSpeclisting() {
		this.setAllChecked(false);
		
		final BaseItem baseItem = this.costItem.getOwnerItemByClass(UnitProject.class);
		if (baseItem instanceof UnitProject) {
			final UnitProject ownerUnit = (UnitProject) baseItem;
			final List<BaseItem> children = ownerUnit.getChildren();
			if (CollectionUtil.isEmpty(children)) {
				return ;
			}
			
			for (final BaseItem specListing : children) {
				this.setChecked((CostItem) specListing);
			}
		}
	}

	/**
	 * Looks up the tree item bound to the given object and skips objects that are not shown. It
	 * then pushes the checked state down and recomputes the ancestors, which mirrors what a user
	 * click does in ContainerCheckedTreeViewer.
	 */
	private void setChecked(CostItem item) {
		final TreeItem findItemByData = TreeUtil.findItemByData(tree.getItems(), item);
		if (findItemByData == null) {
			return ;
		}
		
		findItemByData.setChecked(true);
		this.updateChildrenItems(findItemByData);
		// The ancestor update starts at the parent, because the item's own state was just set
		// explicitly.
		this.updateParentItems(findItemByData.getParentItem());
	}
	
	private void addListener2TreeViewer() {
		tree.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Enter in the tree acts as Apply, including the empty-selection and confirmation
				// prompts.
				if(e.character == SWT.CR) {
					okPressed();
				}
			}
		});
	}
	
	private void setInput() {
		// With no item, the active project is shown. With an item whose root is not a Project, no
		// input is set and the tree stays empty.
		if(costItem==null) {
			final Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
			treeViewer.setInput(activeProject);
			treeViewer.expandAll();
		}
		else {
			IBaseItem root=costItem.getRoot();
			if(root instanceof Project) {
				treeViewer.setInput((Project)root);
				treeViewer.expandAll();
			}
		}
	}
	
	/**
	 * Recomputes each ancestor from its children, walking up to the top. A node is checked if any
	 * child is checked, and grey if it is also checked while some child is unchecked or grey.
	 * Example: one checked child and one unchecked child give a checked, grey parent; all children
	 * checked and not grey give a checked parent that is not grey.
	 */
	private void updateParentItems(TreeItem item) {
		if (item != null) {
			final TreeItem[] items = item.getItems();
			boolean containsChecked = false;
			boolean containsUnchecked = false;
			// A node with no children gets containsChecked false and so ends up unchecked.
			for (int i = 0; i < items.length; i++) {
				TreeItem curr = items[i];
				containsChecked |= curr.getChecked();
				containsUnchecked |= !curr.getChecked() || curr.getGrayed();
			}
			item.setChecked(containsChecked);
			item.setGrayed(containsChecked && containsUnchecked);

			this.updateParentItems(item.getParentItem());
		}
	}
	
	/**
	 * Copies the parent's checked state to its descendants and clears grey. It descends only into
	 * children whose state changed, so a child that already matches and is not grey keeps its
	 * subtree as it is. Children without data are skipped.
	 */
	private void updateChildrenItems(TreeItem parent) {
		final TreeItem[] items = parent.getItems();
		final boolean state = parent.getChecked();
		for (int i = 0; i < items.length; i++) {
			final TreeItem curr = items[i];
			if(curr.getData() == null) {
				continue;
			}
			if (curr.getChecked() != state || curr.getGrayed()) {
				curr.setChecked(state);
				curr.setGrayed(false);
				this.updateChildrenItems(curr);
			}
		}
	}

	/**
	 * Status of the current <code>TreeItem</code> and all it's
	 * <code>children</code> TreeItems should be set to the given
	 * <code>selection</code> value.
	 * 
	 * @param item
	 *            to check
	 * @param status
	 *            state to be applied
	 */
	private void setChecked(TreeItem item, boolean status) {
		// Unlike updateChildrenItems, this visits every descendant unconditionally and never
		// touches ancestors, so callers apply it from top-level items.
		item.setChecked(status);
		item.setGrayed(false);
		
		final TreeItem[] items = item.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return ;
		}
		
		for (final TreeItem treeItem : items) {
			this.setChecked(treeItem, status);
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("统一费用表");
		super.configureShell(newShell);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(450, 450);
	}
	
	@Override
	protected void okPressed() {
		// The checked items are stored before the prompts, so selectCostItems can be set even when
		// the dialog stays open.
		this.selectCostItems = this.getCheckedCostItems();
		// Both a null result (empty tree) and an empty list show a message and keep the dialog
		// open.
		if(CollectionUtil.isEmpty(this.selectCostItems)) {
			openInformation("请勾选需要应用费用表对象");
			return;
		}
		if(!openConfirm("确定要将费用表应用到勾选对象？")) {
			return;
		}
		super.okPressed();
	}
	
	/**
	 * 获取所有勾选的 CostItem 对象
	 * 
	 * @return 树为空时返回 null
	 */
	public List<CostItem> getCheckedCostItems() {
		final TreeItem[] treeItems = tree.getItems();
		if (CollectionUtil.isEmpty(treeItems)) {
			return null;
		}

		final List<CostItem> items = CollectionUtil.<CostItem> createList();
		for (final TreeItem treeItem : treeItems) {
			this.getCheckedItem(items, treeItem);
		}
		return items;
	}
	
	/**
	 * A fully checked node is taken whole, and its children are not visited; for example, a fully
	 * checked unit project yields only that unit project, not its children. A grey node is partly
	 * checked, so the method recurses to find fully checked descendants. An unchecked node ends
	 * the walk for its branch. Only data that is a CostItem is added.
	 */
	private void getCheckedItem(final List<CostItem> items, final TreeItem treeItem) {
		if (treeItem.getChecked()) { // 选中状态
			if (!treeItem.getGrayed()) { // 非部分选中（灰色）状态
				final Object data = treeItem.getData();
				if (data instanceof CostItem) { // 数据对象类型
					items.add((CostItem) data);
				}
			}
			else {
				final TreeItem[] children = treeItem.getItems();
				if (CollectionUtil.isEmpty(children)) {
					return ;
				}
				
				for (final TreeItem child : children) {
					this.getCheckedItem(items, child);
				}
			}
		}
	}

	public List<CostItem> getSelectCostItems() {
		return selectCostItems;
	}

	public void setPoint(Point point) {
		this.point = point;
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		// Without a preset point, the default placement is used.
		if(point==null)
			return super.getInitialLocation(initialSize);
		else
			return point;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		return this.createCustomButtonBar(parent);
	}
	
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns++;
		this.createButtonComposite(parent);
	}
	
	private void createButtonComposite(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(3, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Button btnSelectAll = new Button(composite, SWT.PUSH);
		btnSelectAll.setText("全选");
		btnSelectAll.addSelectionListener(this.addSelAllListener());
		
		final Button btnSelectNone = new Button(composite, SWT.PUSH);
		btnSelectNone.setText("全不选");
		btnSelectNone.addSelectionListener(this.addSelNoneListener());
	}

	private SelectionListener addSelNoneListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				CostTabApplayDialog.this.setAllChecked(false);
			}
		};
	}

	private SelectionListener addSelAllListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				CostTabApplayDialog.this.setAllChecked(true);
			}
		};
	}

	/**
	 * Used by the Select All and Select None buttons, and to reset the tree before the range
	 * presets.
	 */
	private void setAllChecked(boolean checked) {
		final TreeItem[] items = tree.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return ;
		}
		
		for (final TreeItem treeItem : items) {
			this.setChecked(treeItem, checked);
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Apply is the default button, so it triggers okPressed and its prompts.
		createButton(parent, IDialogConstants.OK_ID, "应用", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭",false);
	}
}
