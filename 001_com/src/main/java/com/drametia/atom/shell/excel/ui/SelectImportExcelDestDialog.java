/*
 * Shows the project tree, trimmed to possible import destinations, and lets the user pick a cost
 * item that callers read from getSelectedItem after OK. A button and a context menu both call
 * doAddUnitPrjAction, which creates a unit project under a sub-project and refreshes the tree.
 * createDialogArea builds the tree before the actions, menu and listener that use tree and
 * treeViewer, and sets the input last.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectLabelProvider;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.shell.views.projecttree.UnitProjectAddDialog;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 选择导入Excel的位置
 */
public class SelectImportExcelDestDialog extends CommonDialog {
	private TreeViewer treeViewer;
	private Tree tree;
	private HButton btnAdd;
	private static final String ADD_UNIT_PRJ = "新增单位工程";
	private Action addUnitPrjAction;
	/**
	 * Builder that addUnitProject uses to create new unit projects.
	 */
	private DocumentDirector director = new DocumentDirector();
	private Project project;

	/**
	 * Stays null unless okPressed accepts a selection, so a cancelled dialog yields null.
	 */
	private CostItem selectedItem;
	public SelectImportExcelDestDialog(Shell parentShell, Project project) {
		super(parentShell);
		this.project = project;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(gridLayout);
		createSelectTree(container);
		createActions();
		createTreeMenus();
		addTreeViewerListener();
		setTreeInput();
		return container;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		btnAdd = WidgetFactory.createButton(parent, ADD_UNIT_PRJ,
				getAddSelectionAdapter());
	}

	private SelectionAdapter getAddSelectionAdapter() {
		SelectionAdapter listener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doAddUnitPrjAction();
			}
		};
		return listener;
	}

	// 创建内容树形控件
	private void createSelectTree(Composite container) {
		treeViewer = new TreeViewer(container, SWT.BORDER | SWT.V_SCROLL);
		// An item that CostItemUtil.isUnitCost accepts keeps its children unless it is a
		// GrpListing or StepCost. Any other UnitProject shows no children, so a UnitProject that
		// isUnitCost rejects appears as a leaf.
		treeViewer.setContentProvider(new ProjectContentProvider() {
			@Override
			public Object[] getChildren(Object parentElement) {
				Object[] obj = super.getChildren(parentElement);
				if (!(parentElement instanceof CostItem)) {
					return obj;
				}
				CostItem costItem = (CostItem) parentElement;
				if (CostItemUtil.isUnitCost(costItem)) {
					if(costItem instanceof GrpListing){
						return new Object[0];
					}
					if(costItem instanceof StepCost){
						return new Object[0];
					}
					return obj;
				}
				if(costItem instanceof UnitProject){
					return new Object[0];
				}
				return obj;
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
				// Double-click goes through the same checks as the OK button, so an invalid node
				// leaves the dialog open.
				okPressed();
			}
		});
	}

	private void setTreeInput() {
		// Without a project the tree stays empty; otherwise every node is expanded at once.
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
		// With nothing selected, OK is ignored. With several nodes selected, only the first is
		// judged and returned.
		if(tree.getSelectionCount()<=0){
			return;
		}
		TreeItem item = tree.getSelection()[0];
		if (!canImport(item)) {
			DialogAssistant.openInfomation("选择的位置不可导入。");
			return;
		}
		selectedItem = (CostItem) item.getData();
		super.okPressed();
	}

	private boolean canImport(TreeItem item) {
		Object obj = item.getData();
		
		// Rejects non-cost-item data and the Project and SubProject levels. Every other cost item,
		// UnitProject included, is accepted.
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

	private void createActions() {
		addUnitPrjAction = new Action() {
			@Override
			public void run() {
				doAddUnitPrjAction();
			}
		};
		addUnitPrjAction.setText(ADD_UNIT_PRJ);
		addUnitPrjAction.setImageDescriptor(ImageDescriptor
				.createFromImage(ShareIcons.getIcons("添加.png")));

	}

	private void createTreeMenus() {
		// The context menu offers the add action only when exactly one node is selected and it is
		// a UnitProject or SubProject.
		final MenuManager menuMgr = new MenuManager();
		final Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				TreeItem[] items = tree.getSelection();
				if (CollectionUtil.isEmpty(items)) {
					return;
				}
				if (items.length > 1) {
					return;
				}
				CostItem item = getFirstSelectItem();
				if(item instanceof UnitProject || item instanceof SubProject){
					menuMgr.add(addUnitPrjAction);
				}
			}
		});
		// Clears the menu before each showing, so the listener rebuilds it and the action is never
		// listed twice.
		menuMgr.setRemoveAllWhenShown(true);
		treeViewer.getControl().setMenu(menu);
	}

	/**
	 * 选中控制
	 */
	private void addTreeViewerListener() {
		// 树选中
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CostItem selectItem = getFirstSelectItem();
				// The add button follows the selection: it is enabled only for a SubProject or
				// UnitProject, matching the checks in doAddUnitPrjAction.
				if (selectItem instanceof SubProject) {
					//子项目
					btnAdd.setEnabled(true);
					return;
				} else if(selectItem instanceof UnitProject){
					//单位工程
					btnAdd.setEnabled(true);
					return;
				}else {
					btnAdd.setEnabled(false);
					return;
				}
			}
		});
	}

	public CostItem getFirstSelectItem() {
		CostItem selectItem = null;
		ISelection selection = treeViewer.getSelection();
		// Assumes a structured selection of cost items. With nothing selected, the first element,
		// and so the result, is null.
		selectItem = (CostItem) ((IStructuredSelection) selection)
				.getFirstElement();
		return selectItem;
	}

	/**
	 * 新增单位工程
	 */
	private void doAddUnitPrjAction() {
		// Shared by the button and the menu action, so the selection type is checked here rather
		// than trusted from the caller. CostControlExecuteAction state is reset and the tree is
		// refreshed even when the add dialog was cancelled and subItem is null.
		CostItem item = getFirstSelectItem();
		if (item == null) {
			return;
		}
		if (!(item instanceof SubProject) && !(item instanceof UnitProject)) {
			return;
		}
		CostItem subItem = addUnitProject(item);
		CostControlExecuteAction.changeState(project.isInModel());
		CostControlExecuteAction.changeLockState(project.isControlPriceEditable());
		
		afterAddUnitPrj(item, subItem);
	}
	
	/**
	 * 新增单位工程后刷新树
	 * 
	 * @param subItem 可空
	 */
	private void afterAddUnitPrj(CostItem item, CostItem subItem) {
		
		
		ProjectDetailView projectDetailView = ProjectViewUtils
				.getActiveProjectDetailView();
		
		// An audit item is built only for a real new unit in a project under audit.
		if(project.isInAuditing() &&subItem!=null){
			CostAuditManager.getInstance().buildAuditItem(subItem, true);
		}
		
		// Recalculates the project before refreshing the viewer, then keeps the selected node
		// expanded. A new unit is also expanded and refreshed in the detail view's project tree.
		project.calc();
		treeViewer.refresh();
		treeViewer.setExpandedState(item, true);
		
		if (subItem != null) {
			treeViewer.setExpandedState(subItem, true);
			projectDetailView.getProjectTreeComposite().refresh(subItem);
		}
	}
	
	/**
	 * 弹出新增单位工程对话框，在选中子项目（或选中单位工程的所属子项目）下新增单位工程，取消时返回null
	 */
	private UnitProject addUnitProject(CostItem item) {
		UnitProject subItem = null;
		if (item == null) {
			return subItem;
		}
		UnitProjectAddDialog dialog = new UnitProjectAddDialog(getShell(),
				"add", project);
		if (dialog.open() == Window.OK) {
			// When a UnitProject is selected, the new unit goes under its owner, so in both cases
			// the parent is cast to SubProject. Returns null if the add dialog is cancelled.
			BaseItem owner = item;
			if (item instanceof UnitProject) {
				owner = (BaseItem) item.getOwner();
			}
			String projectName = dialog.getProjectName();
			String projectType = dialog.getProjectType();
			String custom = dialog.getCostTabScheme();
			subItem = director.addUnitProject((SubProject) owner, projectName,
					projectType, null, null, -1, dialog.getSpecProjects(),
					custom);
		}
		return subItem;
	}
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择导入的位置");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 450);
	}

}
