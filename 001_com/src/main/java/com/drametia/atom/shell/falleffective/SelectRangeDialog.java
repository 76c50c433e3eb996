/*
 * Dialog that shows a project as a checkbox tree so the user can pick cost items. The tree root
 * comes from the cost item selected in the active project detail view, or is the active project
 * when no cost item is selected. The initial checks mark either everything, or the selected item's
 * subtree with its ancestors updated. On OK the checked items are collected into selectCostItems,
 * keeping the topmost fully checked node of each branch rather than its descendants. The button
 * bar adds expand, collapse, select-all and select-none tools, plus a checkbox that writes the
 * ignore-step-cost flag straight to the global parameters.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.checkTree.CheckTreeContentProvider;
import com.drametia.atom.shell.ui.checkTree.CheckTreeLabelProvider;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.tree.TreeUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class SelectRangeDialog extends CommonDialog {

    private ContainerCheckedTreeViewer treeViewer;
    private Tree tree;
    /**
     * Resolved during field initialisation, so the selection is read from the active project
     * detail view when the dialog is constructed, not when it opens.
     */
    private CostItem currentSelCostItem = getCurrentCostItem();
    /**
     * Set only in okPressed, so it stays null if the dialog is cancelled.
     */
    private List<CostItem> selectCostItems;
    /**
     * Optional fixed screen location; null means the superclass places the dialog.
     */
    private Point point;

    /**
     * Create the dialog.
     * @param parentShell
     */
    public SelectRangeDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Returns the first selected element of the project tree only if it is a CostItem. A selection
     * that is not structured, an empty selection, or any other element type gives null.
     */
    private CostItem getCurrentCostItem() {
    	
        ProjectDetailView projectTreeView = ProjectViewUtils.getActiveProjectDetailView();
        
        ISelection selection = projectTreeView.getProjectTreeComposite().getSelection();
        
        if(selection instanceof StructuredSelection) {
        	
            StructuredSelection sSelection = (StructuredSelection) selection;
            Object element = sSelection.getFirstElement();
            
            if(element instanceof CostItem) {
            	
                return (CostItem) element;
                
            }
        }
        
        return null;
    }

    /**
     * Create contents of the dialog.
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        createCheckTree(composite);
        return composite;
    }

    /**
     * The order matters: setInput expands all nodes so every TreeItem exists before
     * initCheckedItems walks and checks them. Only after that is the tree collapsed back to two
     * levels for display.
     */
    private void createCheckTree(Composite composite) {
        treeViewer = new ContainerCheckedTreeViewer(composite, SWT.BORDER | SWT.CHECK);
        treeViewer.setContentProvider(new CheckTreeContentProvider());
        treeViewer.setLabelProvider(new CheckTreeLabelProvider());

        tree = treeViewer.getTree();
        tree.setLayoutData(new GridData(GridData.FILL_BOTH));
        addListener2TreeViewer();

        setInput();

        initCheckedItems();

        treeViewer.collapseAll();
        treeViewer.expandToLevel(2);
    }

    /**
     * With no selected item, or with the project itself selected, every item is checked. Otherwise
     * only the matching item is checked, its subtree follows its state, and its ancestors are
     * recomputed as checked or grayed. If the item is not found in the tree, nothing is checked.
     */
    private void initCheckedItems() {

        if(currentSelCostItem == null
                || currentSelCostItem instanceof Project) {
        	
            for(TreeItem treeItem : tree.getItems()) {
            	
                setChecked(treeItem, true);
                
            }
            
            return;
            
        }

        TreeItem findItemByData = TreeUtil.findItemByData(tree.getItems(), currentSelCostItem);
        if(findItemByData == null) {
        	
            return;
            
        }
        
        findItemByData.setChecked(true);

        updateChildrenItems(findItemByData);
        updateParentItems(findItemByData.getParentItem());
        
    }

    /**
     * Releasing Enter (carriage return) on the tree confirms the dialog, like the OK button.
     */
    private void addListener2TreeViewer() {
        tree.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if(e.character == '\r') {
                    okPressed();
                }
            }
        });
    }

    /**
     * The input is the active project when no cost item is selected, otherwise the root of the
     * selected item if that root is a Project. Any other root leaves the viewer without input, so
     * the tree stays empty.
     */
    private void setInput() {
        if(currentSelCostItem == null) {
        	
            Project activeProject = ProjectHelperManager.getInstance()
                    .getActiveProject();
            treeViewer.setInput(activeProject);
            treeViewer.expandAll();
            return;
            
        }

        IBaseItem root = currentSelCostItem.getRoot();
        if(root instanceof Project) {
        	
            treeViewer.setInput((Project)root);
            treeViewer.expandAll();
            return;
            
        }

    }

    /**
     * Walks up from item to the top. A parent is checked if any child is checked, and grayed if it
     * also has a child that is unchecked or grayed. E.g. one checked and one unchecked child gives
     * a checked, grayed parent; all children checked and none grayed gives checked, not grayed.
     */
    private void updateParentItems(TreeItem item) {

        if(item != null) {
        	
            TreeItem[] items = item.getItems();
            boolean containsChecked = false;
            boolean containsUnchecked = false;

            for(int i = 0; i < items.length; i++) {
            	
                TreeItem curr = items[i];
                containsChecked |= curr.getChecked();
                containsUnchecked |= !curr.getChecked() || curr.getGrayed();
                
            }

            item.setChecked(containsChecked);
            item.setGrayed(containsChecked && containsUnchecked);
            updateParentItems(item.getParentItem());
            
        }
        
    }

    /**
     * Pushes the parent's checked state down and clears gray marks. Children with no data are
     * skipped along with their subtrees. A child that already matches and is not grayed is not
     * descended into.
     */
    private void updateChildrenItems(TreeItem parent) {

        TreeItem[] items = parent.getItems();
        boolean state = parent.getChecked();

        for(int i = 0; i < items.length; i++) {
        	
            TreeItem curr = items[i];
            
            if(curr.getData() != null) {
            	
                if(curr.getChecked() != state || curr.getGrayed()) {
                	
                    curr.setChecked(state);
                    curr.setGrayed(false);
                    updateChildrenItems(curr);
                    
                }
            }
        }
    }

    /**
     * Sets the item and all its descendants to status and clears gray on each. Unlike
     * updateChildrenItems, it does not skip items without data.
     */
    private void setChecked(TreeItem item, boolean status) {
        item.setChecked(status);
        item.setGrayed(false);

        TreeItem[] items = item.getItems();
        if(CollectionUtil.isEmpty(items)) {
        	
            return;
            
        }

        for(TreeItem treeItem : items) {
            setChecked(treeItem, status);
        }
    }

    /**
     * Configure the shell.
     * @param newShell
     */
    @Override
    protected void configureShell(Shell newShell) {
        newShell.setText("选择范围");
        super.configureShell(newShell);
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        // A fixed 500 by 480 size, not passed through DPIScaleUtils as the button sizes are.
        return new Point(500, 480);
    }

    @Override
    protected void okPressed() {
        // Stored so callers can read the choice through getSelectCostItems after the dialog has
        // closed.
        selectCostItems = getCheckedCostItems();
        super.okPressed();
    }

    /**
     * 获取当前选中项
     */
    public List<CostItem> getCheckedCostItems() {
        // Returns null rather than an empty list when the tree has no top-level items, e.g. when
        // the viewer got no input.
        TreeItem[] treeItems = tree.getItems();
        if(CollectionUtil.isEmpty(treeItems)) {
        	
            return null;
            
        }

        List<CostItem> items = CollectionUtil.createList();

        for(TreeItem treeItem : treeItems) {
        	
            getCheckedItem(items,treeItem);
            
        }

        return items;
    }

    /**
     * 递归向下搜索选中的造价项
     */
    private void getCheckedItem(List<CostItem> items,TreeItem treeItem) {
        // Only checked items count. A checked, non-grayed item means its whole subtree is chosen,
        // so only that item is added (if its data is a CostItem) and the search stops there. A
        // checked, grayed item is partly chosen, so the search goes on into its children.
        // Unchecked items and their subtrees are skipped.
        if(treeItem.getChecked()) {
        	
            if(!treeItem.getGrayed()) {
            	
                Object data = treeItem.getData();
                if(data instanceof CostItem) {
                	
                    items.add((CostItem)data);
                    
                }
                
                return;
            }
            
            TreeItem[] children = treeItem.getItems();
            if(CollectionUtil.isEmpty(children)) {
            	
                return;
                
            }
            
            for(TreeItem child : children) {
            	
                getCheckedItem(items,child);
                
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
        if(point == null){
            return super.getInitialLocation(initialSize);
        }else {
        	
            return point;
            
        }
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        return createCustomButtonBar(parent);
    }

    /**
     * Adds one column to the parent's GridLayout so the custom tool composite gets its own cell
     * beside the standard buttons.
     */
    @Override
    protected void createCustomButtonForButtonBar(Composite parent) {
        ((GridLayout)parent.getLayout()).numColumns++;
        createButtonComposite(parent);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Both buttons share one GridData, so each gets the same DPI-scaled 50 by 25 hint.
        GridData gridData = new GridData();
        gridData.heightHint = DPIScaleUtils.decideSize(25);
        gridData.widthHint = DPIScaleUtils.decideSize(50);

        Button btnOK = createButton(parent, IDialogConstants.OK_ID,
                "确定", true);
        btnOK.setLayoutData(gridData);

        Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID,
                "取消", false);
        btnCancel.setLayoutData(gridData);
    }

    private void createButtonComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.MULTI);
        GridLayout glComposite = new GridLayout(5,false);
        glComposite.marginWidth = 0;
        glComposite.marginHeight = 0;
        composite.setLayout(glComposite);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        //选项视图控制
        ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        ToolItem tiExpandAll = WidgetFactory.createToolItem(toolBar, "",
                ShareIcons.getIcons("expandall.png"),
                new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        treeViewer.expandAll();
                    }
                });
        tiExpandAll.setToolTipText("展开");

        ToolItem tiCollapse = WidgetFactory.createToolItem(toolBar, "",
                ShareIcons.getIcons("collapseall.png"),
                new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Collapsing restores the same two-level view used when the tree is first
                        // built.
                        treeViewer.collapseAll();
                        treeViewer.expandToLevel(2);
                    }
                });
        tiCollapse.setToolTipText("折叠");

        ToolItem tiSelectAll = WidgetFactory.createToolItem(toolBar, "",
                ShareIcons.getIcons("全选.png"),
                addSelAllListener());
        tiSelectAll.setToolTipText("全选");

        ToolItem tiUnSelectAll = WidgetFactory.createToolItem(toolBar, "",
                ShareIcons.getIcons("全不选.png"),
                addSelNoneListener());
        tiUnSelectAll.setToolTipText("全不选");

        Label lbl = new Label(composite, SWT.NULL);
        lbl.setText("| ");

        //忽略分项
        Button btnIgnoreStepCost = new Button(composite, SWT.CHECK);
        btnIgnoreStepCost.setText("忽略措施分项下定额");
        btnIgnoreStepCost.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
        // The checkbox reads and writes the global flag directly, so a change is kept even if the
        // dialog is cancelled.
        btnIgnoreStepCost.setSelection(GlobalParamsUtils.isIgnoreStepCostQuotas());
        btnIgnoreStepCost.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                GlobalParamsUtils.setIgnoreStepCostQuotas(btnIgnoreStepCost.getSelection());
            }
        });
    }

    private SelectionListener addSelNoneListener() {
        return new SelectionAdapter(){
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

    /**
     * Checks or unchecks every item recursively through setChecked, whatever the current state.
     */
    private void setAllChecked(boolean checked) {
        TreeItem[] items = tree.getItems();
        if(CollectionUtil.isEmpty(items)) {
        	
            return;
            
        }
        for(TreeItem treeItem : items) {
            setChecked(treeItem,checked);
        }
    }

    /**
     * Reads the global parameter, so it shows the checkbox state and any other change made to that
     * parameter.
     */
    public boolean isIgnoreStepCost(){
        return GlobalParamsUtils.isIgnoreStepCostQuotas();
    }
}
