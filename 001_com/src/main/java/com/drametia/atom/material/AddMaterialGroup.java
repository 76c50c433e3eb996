/*
 * Provides a resizable dialog for defining a project's custom material groups. A list of group
 * names sits on the left and a tab folder on the right. The first tab edits class-group criteria
 * (main type, party type, RCJ type list); the second is a grid of materials with check boxes for a
 * specify group. Selecting a name looks the group up by name in the project's
 * MaterialGroupManager, switches to the matching tab and fills it. Save writes the tab's state
 * into the selected group, or replaces the group with one of the tab's type. Save-as appends a new
 * group. Every change is mirrored in the material composite's combo, and the fields
 * materialGroupList, materialGroup and groupMaterial carry the current state between handlers.
 */
package com.drametia.atom.material;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.materialgroup.ClassGroup;
import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.materialgroup.MaterialGroupManager;
import com.drametia.atom.cost.business.materialgroup.SpecifyGroup;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.windowsexplorer.dialog.InputNameDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

	/**
	 * 
	 * 材料分类列表界面
	 * 
	 */
	public class AddMaterialGroup extends CommonDialog {
	
	    /**
	     * Read only by getName, which returns its trimmed text.
	     */
	    protected Text txtName;// 分类名称
	    
	    protected CTabFolder tabFolder;
	    
	    protected CTabItem classTabItem;//材料分类
	    
	    protected CTabItem specifyTabItem;//指定材料
	    
	    private Button selectAll; // 全选
	    
	    private Button disSelectAll; // 全不选
	    
	    private Button reverse; // 反选
	    
	    private Button save; // 保存
	    
	    private Button add; // 添加
	    
	    private Button apply; // 应用
	    
	    private Button saveAs; // 另存为
	    
	    private Button close; // 关闭
	    
	    protected ClassGroupComposite classGroupComposite; // 定义分类界面
	
	    protected SpecifyGroupComposite specifyGroupComposite; // 定义指定界面
	    
	    private MaterialComposite materialComposite;
	    
	    protected Composite leftComposite;
	    
	    protected Composite rightComposite;
	
	    /**
	     * getGroupName scans these buttons in order and returns the text of the first selected
	     * one.
	     */
	    private List<Button> buttons = new ArrayList<Button>();
	
	    /**
	     * Group list taken from the current project's manager. reLoad and initList copy its names
	     * into the left list in order, so list index i always names element i, and the saves
	     * replace elements by the selected list index.
	     */
	    private List<MaterialGroup> materialGroupList;
	
	    /**
	     * Group most recently filled into a tab or looked up by a save; removeGroupID reads it to
	     * decide which id to strip.
	     */
	    private MaterialGroup materialGroup;

	    /**
	     * Materials found to belong to the specify group when it was last filled into the grid;
	     * removeGroupID strips the group id from exactly these.
	     */
	    private List<Material> groupMaterial;// 当前分类中的材料
	    
	    private Project project;
	
	    private org.eclipse.swt.widgets.List list; // 左侧分类列表
	
	    private MaterialGroupManager manager;

	    /**
	     * Name typed in the save-as dialog, or null when it was blank.
	     */
	    private String input;

	    /**
	     * 构造函数，方案
	     * 
	     * @param parentShell
	     * @param materialGroup
	     * @param materialComposite
	     * @param costItem
	     */
	    public AddMaterialGroup(Shell parentShell, MaterialGroup materialGroup,
	            MaterialComposite materialComposite, CostItem costItem) {
	        super(parentShell);
	        this.materialGroup = materialGroup;
	        this.materialComposite = materialComposite;
	        // A project is used as is; any other cost item is resolved through its root, which is
	        // cast to Project.
	        if (costItem instanceof Project) {
	            project = (Project) costItem;
	        } else {
	            project = (Project) costItem.getRoot();
	        }
	
	    }
	
	    /**
	     * 构造函数，方案列表
	     * 
	     * @param parentShell
	     * @param list
	     * @param project
	     */
	    public AddMaterialGroup(Shell parentShell,
	            List<MaterialGroup> list, Project project) {
	        super(parentShell);
	        this.project = project;
	    }
	
	    /**
	     * 构造函数,列表
	     * 
	     * @param parentShell
	     * @param materialGroup
	     * @param costItem
	     */
	    public AddMaterialGroup(Shell parentShell, MaterialGroup materialGroup,
	            CostItem costItem) {
	        super(parentShell);
	        this.materialGroup = materialGroup;
	    }

	    @Override
	    protected Control createDialogArea(Composite parent) {
	        Composite container = (Composite) super.createDialogArea(parent);
	
	        // Two columns, but only the sash form is added, and it fills both directions.
	        GridLayout glContainer = new GridLayout(2, false);
	        container.setLayout(glContainer);
	
	        HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.LEFT | SWT.HORIZONTAL);
	        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
	
	        // Left list and right tab folder are both built before reLoad below, because reLoad
	        // fires the list's selection handler, which needs tabFolder, classGroupComposite and
	        // leftComposite to exist.
	        createTypeContainer(sashForm);
	        createTabFolder(sashForm);

	        // Left list gets 30% of the width and the tab folder 70%.
	        sashForm.setWeights(new int[] {30, 70});
	        // Fills the list, selects the first group and fires its handler so the matching tab is
	        // shown on open.
	        reLoad();// 列表加载所有分类名称
    
	        // Hooks Delete-key handling onto the list created in createTypeContainer.
	        delete();
	        return container;
	    }
	
	    /**
	     * 创建左侧按钮和分类列表
	     * 
	     * @param container
	     */
	    private void createTypeContainer(Composite container) {
	        Composite typeContainer = new Composite(container, SWT.NONE);
	        typeContainer.setLayout(new GridLayout());
	        typeContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
	        createButton(typeContainer);
	    }
	
	    /**
	     * 创建右侧tabFolder
	     * 
	     * @param container
	     */
	    private void createTabFolder(Composite container) {
	        Composite composite = new Composite(container, SWT.NONE);
	        GridLayout glComposite = new GridLayout();
	        composite.setLayout(glComposite);
	        GridData gdTabFolder = new GridData(GridData.FILL_BOTH);
	        tabFolder = new CTabFolder(composite, SWT.BORDER);
	        tabFolder.setSimple(false);
	        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
	        tabFolder.setLayoutData(gdTabFolder);
	        buildClassGroupComposite(tabFolder);
	        buildSpecifyGroupComposite(tabFolder);
	
	        // Index 0 is the class tab because it is built first. The select/deselect/reverse
	        // buttons act only on the specify grid, so they are hidden there.
	        tabFolder.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                if (tabFolder.getSelectionIndex() == 0) {
	                    leftComposite.setVisible(false);
	                } else {
	                    leftComposite.setVisible(true);
	                }
	            }
	        });
	
	        // Opens on the class tab, matching leftComposite being created hidden.
	        tabFolder.setSelection(classTabItem);
	
	        buildButtonComposite(composite);
	    }
	
	    /**
	     * 创建左侧按钮和分类列表
	     * 
	     * @param parent
	     */
		private void createButton(Composite parent) {
	        Composite composite = new Composite(parent, SWT.BORDER);
	        GridLayout glComposite = new GridLayout(2, false);
	        composite.setLayout(glComposite);
	        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
	
	        add = new Button(composite, SWT.NONE); // 添加按钮
	        add.setText("新增");
	        add.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                 // New groups are always created through inputInit as class groups.
	                 inputInit();
	            }
	        });
	
	        Button deleteButton = new Button(composite, SWT.NONE); // 删除按钮
	        deleteButton.setText("删除");
	
	        list = new org.eclipse.swt.widgets.List(composite, SWT.V_SCROLL | SWT.H_SCROLL);
	        list.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
	
	        deleteButton.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                // Only the first selected name is used; with no selection the button does
	                // nothing.
	                String[] name = list.getSelection();
	                if (CollectionUtil.isEmpty(name)) {
	                    return;
	                }
	                String select = name[0];
	                int result = DialogAssistant.showConfirm("确认要删除分类\""
	                        + select + "\"?");
	                // A confirm result of 0 proceeds; any other result cancels the deletion.
	                if (result != 0) {
	                    return;
	                }
	
	                if (list.getSelection() == null) {
	                    tabFolder.setSelection(0);
	                    classGroupComposite.setType();
	                    selectAll(false);
	                }
	                // This uses the dialog's project field, since the local project declared
	                // further down is not yet in scope here. The stored list is copied rather than
	                // edited, and a missing list becomes empty; e.g. ["A","B"] with "B" deleted is
	                // stored back as ["A"].
	                List oldTypeName = (List) project.getProjectParam().getObjectParam("MATERIAL_TYPE_NEME");
	                List materialTypeName = oldTypeName == null ? new ArrayList() : new ArrayList(oldTypeName);
	                materialTypeName.remove(select);
	                project.getProjectParam().setObjectParam("MATERIAL_TYPE_NEME", materialTypeName);
					
	                // Every combo entry equal to the deleted name is removed. The combo then falls
	                // back to its first item and is notified so the material composite reacts as
	                // if the user picked it.
	                String[] comboItem = materialComposite.getCombo().getItems();
	                for (String item : comboItem) {
	                    if (StringUtil.sameStr(item, select)) {
	                    	materialComposite.getCombo().remove(select);
	                    }
	                }
	                materialComposite.getCombo().select(0);
	                materialComposite.getCombo().notifyListeners(SWT.Selection, new Event());
	
	                // This local shadows the project field, so the group list refetch and the
	                // deletion go through the current project.
	                Project project = CostAuditExecuteAction.getCurrentProject();
	                materialGroupList = project.getMaterialGroupManager().getMaterialGroupList();
	                project.getMaterialGroupManager().deleteMaterialGroup(select, project);
	                    
	                // Rebuilds the list, reselects the first remaining group and fires its
	                // handler.
	                reLoad();
	                int count = list.getItemCount();// 剩余项数
	                // With no groups left, the class tab is reset through setType1, all grid
	                // checks are cleared and the specify buttons are hidden.
	                if (count == 0) {
	                    classGroupComposite.setType1();
	                    selectAll(false);
	                    tabFolder.setSelection(0);
	                    leftComposite.setVisible(false);
	                }
	                // Marks the active project view as modified.
	                ProjectViewUtils.setActiveDirty(true);//Tree 设置标记
	            }
	        });
	        // First load of the group list before reLoad runs. This local project is the one the
	        // list listener below captures.
	        Project project = CostAuditExecuteAction.getCurrentProject();// 首次加载分类列表
	        materialGroupList = project.getMaterialGroupManager().getMaterialGroupList();
	
	        list.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                // A null name or unknown group falls through to the last branch, because
	                // instanceof is false for null.
	                MaterialGroup selectGroup = project.getMaterialGroupManager()
	                        .getMaterialGroup(getListName());
	                if (selectGroup instanceof ClassGroup) {
	                    // Index 0 is the class tab and index 1 the specify tab, fixed by the order
	                    // they are built in createTabFolder.
	                    tabFolder.setSelection(0);
	                    fillClassGroupComposite(selectGroup);
	                    selectAll(false);
	                }else if (selectGroup instanceof SpecifyGroup) {
	                    tabFolder.setSelection(1);
	                    fillSpecifyGroupComposite(selectGroup);
	                    classGroupComposite.setType1();
	                } else {
	                    tabFolder.setSelection(0);
	                    selectAll(false);
	                    classGroupComposite.setType1();
	                }
	                // The specify buttons are visible only while the specify tab is selected.
	                leftComposite.setVisible(tabFolder.getSelectionIndex() != 0);
	            }
	        });
	    }
	
	    // 重新加载
	    private void reLoad() {
	        // Clearing first keeps the list from accumulating duplicates across reloads.
	        list.removeAll();// 移除所有的项目
	        // With no groups the list stays empty, nothing is selected and no handler runs.
	        if (CollectionUtil.isEmpty(materialGroupList)) {
	            return;
	        }
	        if (materialGroupList != null && materialGroupList.size() > 0) {
	            for (int i = 0; i < materialGroupList.size(); i++) {
	                list.add(materialGroupList.get(i).getName());
	            }
	        }
	        // Programmatic setSelection does not notify SWT listeners, so the selection event is
	        // fired by hand to refresh the tabs.
	        list.setSelection(0);
	        list.notifyListeners(SWT.Selection, new Event()); //触发 SelectionAdapter
	    }

	    // 初始化，新增之后选中新增项
	    private void initList(int index) {
	        list.removeAll();
	        if (CollectionUtil.isEmpty(materialGroupList)) {
	            return;
	        }
	        // Out-of-range indexes are clamped to the last group; e.g. size 3 and index 5 selects
	        // index 2.
	        if (index >= materialGroupList.size()) {
	            index = materialGroupList.size() - 1;
	        }
	        if (materialGroupList != null && materialGroupList.size() > 0) {
	            for (int i = 0; i < materialGroupList.size(); i++) {
	                list.add(materialGroupList.get(i).getName());
	            }
	        }
	        list.setSelection(index);
	        // Fires the list handler so the newly selected group is filled into its tab.
	        list.notifyListeners(SWT.Selection, new Event());
	    }

	    /**
	     * 新增事件
	     */
	    public void inputInit() {
	        // Switches to the class tab first because the group created below is always a
	        // ClassGroup.
	        tabFolder.setSelection(0);
	        leftComposite.setVisible(tabFolder.getSelectionIndex() != 0);
	        InputNameDialog dialog = new InputNameDialog(this.getShell());
	        int ok = dialog.open();
	        if (ok != Window.OK) {
	            return;
	        }
	
	        // The typed name is trimmed before the duplicate check, so " A " collides with an
	        // existing "A".
	        String name = dialog.getParamName().trim();
	        if (isNameExist(name)) {
	            openInformation("该名称已存在");
	            // Re-fires the handler so the tabs show the still-selected group again.
	            list.notifyListeners(SWT.Selection, new Event());
	            return;
	        }

	        // Null criteria correspond to the "all" choices, as getMainType and getRCJTypeList
	        // return null for them. The group is appended to materialGroupList here, not
	        // registered through the manager.
	        ClassGroup classGrp = new ClassGroup(name, null, null, null);

	        if (materialGroupList == null) {
	            materialGroupList = new ArrayList<MaterialGroup>();
	        }
	        materialGroupList.add(classGrp);
	        materialComposite.getCombo().add(name);
	        // The new group is last, so its index is size - 1; initList then selects and fills it.
	        int index = materialGroupList.size() - 1;
	        initList(index);
	        // initList has already fired the handler once; this fires it a second time.
	        list.notifyListeners(SWT.Selection, new Event());

	    }

	    /**
	     * Appends only the last group's name and selects it without firing the selection handler,
	     * so the tabs are not refilled.
	     */
	    public void addInit() {
	        Project project = CostAuditExecuteAction.getCurrentProject();
	        materialGroupList = project.getMaterialGroupManager().getMaterialGroupList();
	        if (materialGroupList != null && materialGroupList.size() > 0) {
	            int index = materialGroupList.size() - 1;
	            String name = materialGroupList.get(index).getName();
	            list.add(name);
	            list.setSelection(list.getItemCount() - 1);
	        }
	    }

	    public void deleteInit() {
	        Project project = CostAuditExecuteAction.getCurrentProject();
	        materialGroupList = project.getMaterialGroupManager().getMaterialGroupList();
	        if (materialGroupList != null && materialGroupList.size() > 0) {
	            for (int i = 0; i > materialGroupList.size(); i--) {
	                String name = materialGroupList.get(i).getName();
	                list.add(name);
	            }
	        }
	    }

	    /**
	     * Returns null when no button in buttons is selected.
	     */
	    protected String getGroupName() {
	        for (int i = 0; i < buttons.size(); i++) {
	            if (buttons.get(i).getSelection()) {
	                return buttons.get(i).getText();
	            }
	        }
	        return null;
	    }

	    public void close(String name) {
	    	// Closes tool tip 1, filters the material composite by the group name and shows the
	    	// name wrapped in an <a> tag, then lays out the whole composite tree again.
	    	MaterialToolTipBody.close(1);// 关闭工具提示
	    	materialComposite.groupMaterialFilter(name);
	    	materialComposite.getGroupName().setText("<a>" + name + "</a>");
	    	materialComposite.layout(true, true); 
	    }

	    private void buildButtonComposite(Composite parent) {
	        Composite composite = new Composite(parent, SWT.NONE);
	        // Two columns: the selection buttons on the left, the plan action buttons on the
	        // right.
	        GridLayout glComposite = new GridLayout(2, false);
	        glComposite.marginWidth = 0;
	        glComposite.marginHeight = 0;
	        composite.setLayout(glComposite);
	        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	        buildLeftComposite(composite);
	        buildRightComposite(composite);
	    }
	
	    public void buildLeftComposite(Composite composite) {
	        leftComposite = new Composite(composite, SWT.NONE);
	        GridData leftComGridDate = new GridData(SWT.BEGINNING, SWT.FILL, true, false);
	        leftComposite.setLayoutData(leftComGridDate);
	        GridLayout glLeftComposite = new GridLayout(3, false);
	        glLeftComposite.marginWidth = 0;
	        glLeftComposite.marginHeight = 0;
	        leftComposite.setLayout(glLeftComposite);

	        // One 60x25 size hint is shared by the three selection buttons.
	        GridData buttonGridData1 = new GridData();
	        buttonGridData1.heightHint = 25;
	        buttonGridData1.widthHint = 60;
	        selectAll = new Button(leftComposite, SWT.NONE);
	        selectAll.setText("全选");
	        selectAll.setLayoutData(buttonGridData1);
	        selectAll.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                selectAll(true);
	            }
	        });
	        disSelectAll = new Button(leftComposite, SWT.NONE);
	        disSelectAll.setText("全不选");
	        disSelectAll.setLayoutData(buttonGridData1);
	        disSelectAll.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                selectAll(false);
	            }
	        });

	        reverse = new Button(leftComposite, SWT.NONE);
	        reverse.setText("反选");
	        reverse.setLayoutData(buttonGridData1);
	        reverse.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                // Toggles each row's check; an empty grid is left as is.
	                GridItem[] items = specifyGroupComposite.getGrid().getItems();
	                if(items == null || items.length == 0){return;}
	                for (GridItem item : items) {
	                    item.setChecked(!item.getChecked());
	                }
	            }
	        });

	        // Starts hidden because the class tab is selected first.
	        leftComposite.setVisible(false);
	    }
	
	    protected void buildRightComposite(Composite composite) {
	        rightComposite = new Composite(composite, SWT.NONE);
	        GridData rightComGridDate = new GridData(16777224, SWT.FILL, true, false);
	        rightComposite.setLayoutData(rightComGridDate);
	        GridLayout glRightComposite = new GridLayout(4, false);
	        glRightComposite.marginWidth = 0;
	        glRightComposite.marginHeight = 0;
	        rightComposite.setLayout(glRightComposite);

	        save = new Button(rightComposite, SWT.NONE);
	        save.setText("保存方案");
	        save.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	            	save();
	            }
	        });
	        saveAs = new Button(rightComposite, SWT.NONE);
	        saveAs.setText("另存新方案");
	        saveAs.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                saveAs();
	            }
	        });
	
	        apply = new Button(rightComposite, SWT.NONE);
	        apply.setText("应用方案");
	        apply.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                // Saves first; when nothing is selected this opens save-as. The project
	                // parameter is then replaced with a one-entry list holding the selected name.
	                save();
	                String[] name = list.getSelection();
	                if(CollectionUtil.isEmpty(name)){return;	}
					String select = name[0];
					
	                List materialTypeName = new ArrayList();	//当前分类为列表选中项
	                materialTypeName.add(select);
	                project.getProjectParam().setObjectParam("MATERIAL_TYPE_NEME", materialTypeName);
	                String[] comboText = materialComposite.getCombo().getItems();
	                if (!CollectionUtil.isEmpty(comboText)) {
	                    // This local shadows the list field for the rest of the block.
	                    List<String> list = CollectionUtil.asList(comboText);
	                    // Adds the name to the combo and notifies it only when the name is
	                    // missing, so an existing entry is not duplicated.
	                    if (!list.contains(select)) {
	                    	materialComposite.getCombo().add(select);
	                    	materialComposite.getCombo().notifyListeners(SWT.Selection, new Event());
	                    }
	                } else {
	                    materialComposite.getCombo().add(select);
	                    materialComposite.getCombo().notifyListeners(SWT.Selection, new Event());
	                }
	                
	                // The combo text and the material filter are set in every case, whether or not
	                // the item was just added.
	                materialComposite.getCombo().setText(select);
	                materialComposite.groupMaterialFilter(select);
	                
	            }
	        });

	        close = new Button(rightComposite, SWT.NONE);
	        close.setText("关闭");
	        close.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                close();
	            }
	        });
	    }

	    private void saveAs() {

	        InputNameDialog dialog = new InputNameDialog(this.getShell());
	        int ok = dialog.open();
	        if (ok != Window.OK) {
	            return;
	        }

	        input = dialog.getParamName().trim();
	        // A blank name becomes null, and okPressed ignores null, so a blank entry acts like
	        // cancel.
	        if ("".equals(input)) {
	            input = null;
	        }
	        this.okPressed(input);
	    }

	    private void delete() {
	        if (list.getSelection() != null) {
	            // Delete-key counterpart of the delete button. Unlike the button, it leaves the
	            // MATERIAL_TYPE_NEME project parameter untouched.
	            list.addKeyListener(new KeyListener() {

	                @Override
	                public void keyReleased(KeyEvent e) {
	                }

	                @Override
	                public void keyPressed(KeyEvent e) {
	                    // The selection is read on every key press, but only SWT.DEL leads to a
	                    // confirmation and deletion.
	                    String[] name = list.getSelection();
	                    if(CollectionUtil.isEmpty(name)){ return;	}
	                    String select = name[0];
	                    if (e.keyCode == SWT.DEL) {
	                        int result = DialogAssistant.showConfirm("确认要删除分类\""
	                                + select + "\"?");
	                        if (result != 0) {
	                            return;
	                        }
	
	                        if (list.getSelection() == null) {
	                            tabFolder.setSelection(0);
	                            classGroupComposite.setType();
	                            selectAll(false);
	                        } 
	                        String[] comboItem = materialComposite.getCombo().getItems();
	                        for (String item : comboItem) {
	                            if (StringUtil.sameStr(item, select)) {
	                            	materialComposite.getCombo().remove(select);
	                            }
	                        }
	                        materialComposite.getCombo().select(0);
	                        materialComposite.getCombo().notifyListeners(SWT.Selection, new Event());
	                        Project project = CostAuditExecuteAction.getCurrentProject();
	                        materialGroupList = project.getMaterialGroupManager()
	                                .getMaterialGroupList();
	                        project.getMaterialGroupManager().deleteMaterialGroup(select, project);
	                        reLoad();
	                        if (list.getItemCount() == 0) {
	                            classGroupComposite.setType1();
	                            selectAll(false);
	                            tabFolder.setSelection(0);
	                            leftComposite.setVisible(false);
	                        }
	                        ProjectViewUtils.setActiveDirty(true);//Tree 设置标记
	                    }
	                }
	            });
	        }
	    }	

	    private void save() {
	        // With no selected group there is nothing to update, so the current tab's state is
	        // saved under a new name instead.
	        if (list.getSelectionCount() <= 0) {
	            saveAs();
	        } else {
	            // Also sets the manager field that addSpecifyGroup uses, so addSpecifyGroup needs
	            // a save with a selection to have run first.
	            manager = this.project.getMaterialGroupManager();
	            boolean isSaveOk = false;
	
	            // 获取当前 tab 名
	            if (tabFolder.getSelection().getText().equals("材料分类")) {
	                isSaveOk = saveClassGroup();
	            }
	            if (tabFolder.getSelection().getText().equals("指定材料")) {
	                isSaveOk = saveSpecifyGroup();
	            }
	            if (isSaveOk) {
	                Notifier.notify(this.getShell(),
	                		NotificationType.SUCCESS,
	                		"自定义分类",
	                		"保存成功");
	            }
	        }

	    }

	    /**
	     * 保存自定义分类
	     * 
	     * @return
	     */
	    private boolean saveClassGroup() {
	        // 主材界面
	        String mainType = getMainType();
	
	        // 造价人员界面
	        MateProvider partyType = getPartyType();
	
	        // 人材机分类界面
	        List<String> RCJTypeList = getRCJTypeList();
	
	        // Looks up the stored group for the selected name; this replaces whatever
	        // materialGroup held from the last fill.
	        materialGroup = this.project.getMaterialGroupManager().getMaterialGroup(getListName());
	        
	        // Same type: criteria are updated in place, and the handler is re-fired so the tab is
	        // refilled from the saved group.
	        if (materialGroup instanceof ClassGroup) {
	            ClassGroup classGrp = (ClassGroup) materialGroup; 
	            classGrp.setMainType(mainType);
	            classGrp.setPartyType(partyType);
	            classGrp.setRCJTypeList(RCJTypeList);
	            list.notifyListeners(SWT.Selection, new Event());
	            return true;
	        } else { 
	            // Type change: a new class group keeps the old name and takes the place of the
	            // selected element.
	            ClassGroup classGrp = new ClassGroup(materialGroup.getName(),
	                    mainType, partyType, RCJTypeList);
				int index = list.getSelectionIndex(); //当前方案索引
                // No selection (-1) falls back to index 0.
                if (index <= 0) {
                    index = 0;
                }
                if (materialGroupList == null) {
                    materialGroupList = new ArrayList<MaterialGroup>();
                }
                if (materialGroupList.size() == 0) {
                    materialGroupList.add(classGrp);
                    index = 0;
                } else {
                    materialGroupList.set(index, classGrp); //替换选中项
                }
	            // materialGroup is still the group found above, so when it was a specify group its
	            // id is removed from the materials collected at the last fill.
	            removeGroupID();
	            // Rebuilds the list and reselects the replaced group, firing its handler.
	            initList(index);
	            
                String[] name = list.getSelection();
                if(CollectionUtil.isEmpty(name)){ return false;	}
				String select = name[0];
				
                // Each combo entry matching the name is removed and re-added under the same name,
                // so it moves to the end. When it is the displayed text, setText keeps it shown.
                String[] comboItem = materialComposite.getCombo().getItems();
                for (String item : comboItem) {
                    if (StringUtil.sameStr(item, select)
                            && !StringUtil.sameStr(materialComposite.getCombo().getText(),
                                    select)) {
                    	materialComposite.getCombo().remove(select);
                    	materialComposite.getCombo().add(materialGroup.getName());
                    }
                    if (StringUtil.sameStr(item, select)
                            && StringUtil.sameStr(materialComposite.getCombo().getText(),
                                    select)) {
                    	materialComposite.getCombo().remove(select);
                    	materialComposite.getCombo().add(select);
                    	materialComposite.getCombo().setText(select); 
                    }
                }
                return true;
	        }
	    }
	
	    /**
	     * 保存指定材料
	     * 
	     * @return
	     */
	    private boolean saveSpecifyGroup() {
	        // Each grid row's data is a Material, which the casts below rely on.
	        Grid grid = specifyGroupComposite.getGrid();
	        GridItem[] items = grid.getItems();
	        MaterialGroupManager manager = project.getMaterialGroupManager();
	
	        materialGroup = manager.getMaterialGroup(getListName());
	        // Same type: checked rows get the group's id added, and unchecked rows have it removed
	        // when they carry any group ids.
	        if (materialGroup instanceof SpecifyGroup) {
	            SpecifyGroup specGrp = (SpecifyGroup) materialGroup;
	            for (GridItem item : items) {
	                Material mate = (Material) item.getData();
	                if (item.getChecked()) {
	                    mate.addGroupID(specGrp.getId());
	                } else {
	                    if (!CollectionUtil.isEmpty(mate.getGroupID())) {
	                        mate.getGroupID().remove(specGrp.getId());
	                    }
	                }
	            }
	            // Re-fires the handler so the grid is rechecked from the saved memberships.
	            list.notifyListeners(SWT.Selection, new Event());
	            return true;
	        } else if (materialGroup != null && !StringUtil.isEmpty(materialGroup.getName())){ 
	            SpecifyGroup specGrp = new SpecifyGroup();
	            specGrp.setName(materialGroup.getName());
	            specGrp.setId(manager.generateSpecifyGroupID());

	            for (GridItem item : items) {
	                Material mate = (Material) item.getData();
	                if (item.getChecked()) {
	                    mate.addGroupID(specGrp.getId());
	                }
	            }
	            int index = list.getSelectionIndex();
	            // No selection (-1) falls back to index 0.
	            if (index <= 0) {
	                index = 0;
	            }
	            if (materialGroupList == null) {
	                materialGroupList = new ArrayList<MaterialGroup>();
	            }
	            if (materialGroupList.size() == 0) {
	                materialGroupList.add(specGrp);
	                index = 0;
	            } else {
	                materialGroupList.set(index, specGrp); 
	            }
	            // Reselects the replaced entry and fires the handler.
	            initList(index);
	            return true;
	        }
	        return false;
	    }
	
	    /**
	     * 增加指定工料机分类
	     * 
	     * @param mateList
	     */
	    public void addSpecifyGroup(List<Material> mateList) {
	        // Uses the manager field set by save. The new group's name is the currently selected
	        // list entry, which is null when nothing is selected.
	        int id = manager.generateSpecifyGroupID(); //生成指定分类 id
	        SpecifyGroup specifyGroup = new SpecifyGroup(); //指定材料分类
	        specifyGroup.setId(id);
	        specifyGroup.setName(getListName());
	        manager.addSMaterialGroup(specifyGroup, mateList); //增加指定工料机分类
	    }
	
	    /**
	     * 从当前指定分类的材料中删除该分类id
	     * 
	     * @return 分类id，不是指定分类或无材料时为 -1
	     */
	    public int removeGroupID() {
	        // Returns -1 when the current group is not a specify group or no fill has collected
	        // its materials.
	        if (!(materialGroup instanceof SpecifyGroup)) {
	            return -1;
	        }
	        SpecifyGroup specifyGroup = (SpecifyGroup) materialGroup;
	        int id = specifyGroup.getId();
	        if (groupMaterial == null) {
	            return -1;
	        }
	        // Only materials that were members when the grid was last filled are touched;
	        // materials checked later are not.
	        for (Material material : groupMaterial) {
	            material.removeGroupID(id);
	        }
	        return id;
	
	    }
	
	    /**
	     * 全选、全不选
	     */
	    protected void selectAll(boolean selectAll) {
	        // Sets every row of the specify grid to the given state; an empty grid is a no-op.
	        GridItem[] items = specifyGroupComposite.getGrid().getItems();
	        if(items == null || items.length == 0){return;}
	        for (GridItem item : items) {
	            item.setChecked(selectAll);
	        }
	    }

	    // 创建分类界面
	    private void buildClassGroupComposite(CTabFolder parent) {
	        // Built first, so this tab is index 0, which the selection handlers test for.
	        this.classTabItem = new CTabItem(parent, SWT.NONE);
	        this.classTabItem.setText("材料分类");
	        this.classGroupComposite = new ClassGroupComposite(parent, SWT.NONE);
	        this.classTabItem.setControl(this.classGroupComposite);
	    }
	
	    // 创建指定界面
	    private void buildSpecifyGroupComposite(CTabFolder parent) {
	        // Built second, giving index 1, which the list handler selects for specify groups.
	        this.specifyTabItem = new CTabItem(parent, SWT.NONE);
	        this.specifyTabItem.setText("指定材料");
	        this.specifyGroupComposite = new SpecifyGroupComposite(parent, SWT.NONE);
	        this.specifyTabItem.setControl(this.specifyGroupComposite);
	    }
	
	    /**
	     * 激活之后回填
	     * 
	     * @param materialGroup
	     */
	    private void fillSpecifyGroupComposite(MaterialGroup materialGroup) {
	        // A null group leaves the grid and current group unchanged.
	        if (materialGroup == null) {
	            return;
	        }
	        this.materialGroup = materialGroup;
	        // The caller selects this method only for SpecifyGroup instances, which makes the cast
	        // hold.
	        SpecifyGroup specifyGroup = (SpecifyGroup) materialGroup;
	        GridItem[] items = specifyGroupComposite.getGrid().getItems();
	        // An empty grid returns before groupMaterial is rebuilt, so it keeps its earlier
	        // contents.
	        if(CollectionUtil.isEmpty(items)){ return;  }
	        groupMaterial = new ArrayList<Material>();
	        for (GridItem item : items) {
	            // Rows whose data is not a Material keep their check state and are not collected.
	            if (item.getData() instanceof Material) {
	                Material material = (Material) item.getData();
	
	                if (specifyGroup.isGroupMaterial(material)) {
	                    item.setChecked(true);
	                    groupMaterial.add(material);
	                } else {
	                    item.setChecked(false);
	                }
	            }
	        }
	    }
	
	    /**
	     * 自定义分类回参
	     * 
	     * @param materialGroup
	     */
	    private void fillClassGroupComposite(MaterialGroup materialGroup) {
	        // A null group leaves the tab and current group unchanged.
	        if (materialGroup == null) {
	            return;
	        }
	        this.materialGroup = materialGroup;
	        ClassGroup classGroup = (ClassGroup) materialGroup;
	        // Resets the class tab before the stored criteria are applied to it.
	        classGroupComposite.setType();
	        classGroupComposite.setMainType(classGroup.getMainType());
	        classGroupComposite.setPartyType(classGroup.getPartyType());
	        classGroupComposite.setRCJTypeList(classGroup.getRCJTypeList());
	    }

	    protected void okPressed(String name) {
	        // Null comes from a cancelled or blank save-as name and is ignored.
	        if (name == null) {
	        	return;
	        }
	        // Duplicates are checked against both the manager's groups and the combo items.
	        if (isNameExist(name)) {
	        	DialogAssistant.openInfomation("该名称已存在");
	        	return;
	        }
	
	        Project project = CostAuditExecuteAction.getCurrentProject();
	        MaterialGroupManager manager = project.getMaterialGroupManager();
	
	        // Any tab other than the class tab creates a specify group with a fresh id, tagging
	        // every checked material with it.
	        if (!tabFolder.getSelection().getText().equals("材料分类")) {
	            Grid grid = specifyGroupComposite.getGrid();
	            SpecifyGroup specifyGroup = new SpecifyGroup();
	            specifyGroup.setName(name);
	            int id = manager.generateSpecifyGroupID();
	            specifyGroup.setId(id);
	            GridItem[] items = grid.getItems();
	            for (GridItem item : items) {
	                if (item.getChecked()) {
	                    Material mate = (Material) item.getData();
	                    mate.addGroupID(id);
	                }
	            }
	            // Appends to materialGroupList, which must already be non-null here; no guard
	            // creates it.
	            materialGroupList.add(specifyGroup);
	        } else {
	            // 主材界面
	            String mainType = getMainType();
	
	            // 造价人员界面
	            MateProvider partyType = getPartyType();
	
	            // 人材机分类界面
	            List<String> RCJTypeList = getRCJTypeList();
	
	            // The class branch captures the current criteria from the class tab.
	            ClassGroup classGroup = new ClassGroup(name, mainType, partyType, RCJTypeList);
	            materialGroupList.add(classGroup);
	        }
	        // 换新建方案名称后刷新界面
	        materialComposite.getCombo().add(name);
	        // The new group is last, so initList selects and fills it.
	        int index = materialGroupList.size() - 1;
	        initList(index);
	    }

	    @Override
	    public boolean close() {
	        // With no selected group the dialog closes without touching the combo.
	        String[] name = list.getSelection();
	        if(CollectionUtil.isEmpty(name)){
	        	return super.close();
	        }
			String select = name[0];
			
	        String combo = materialComposite.getCombo().getText(); 
	        // Only when the combo already shows the selected group is it re-added if missing,
	        // re-shown and used to filter the materials before closing.
	        if (select.equals(combo)) {
	        	String[] comboText = materialComposite.getCombo().getItems();
                if (!CollectionUtil.isEmpty(comboText)) {
                    List<String> list = CollectionUtil.asList(comboText);
                    if (!list.contains(select)) {
                    	materialComposite.getCombo().add(select);
                    	materialComposite.getCombo().notifyListeners(SWT.Selection, new Event());
                    }
                } else {
                	materialComposite.getCombo().add(select);
                	materialComposite.getCombo().notifyListeners(SWT.Selection, new Event());
                }
	        	materialComposite.getCombo().setText(select);
        		materialComposite.groupMaterialFilter(select);
	        }
	        return super.close(); 
	    }

	    // 弹出框名称
	    protected String getName() {
	        // Throws if txtName was never assigned.
	        return txtName.getText().trim();
	    }
	
	    /**
	     * Returns null when nothing is selected, which makes the manager lookups find no group.
	     */
	    protected String getListName() {
	        String[] name = list.getSelection();
	        if(CollectionUtil.isEmpty(name)){return null;	}
			return name[0];
	    }
	
	    /**
	     * Tri-state result: "all" gives null, "yes" gives "YES", and anything else gives "NOT".
	     */
	    private String getMainType() {
	        if (classGroupComposite.getMainAll().getSelection()) {
	            return null;
	        }
	
	        if (classGroupComposite.getMainYes().getSelection()) {
	            return "YES";
	        } 
	        return "NOT";
	    }
	
	    private MateProvider getPartyType() {
	        // Returns the provider type as is, so null means no provider type was chosen.
	        MateProvider providerType = classGroupComposite.getProviderType();
	        if (providerType == null) {
	            return null;
	        }
	        return providerType;
	    }
	
	    private List<String> getRCJTypeList() {
	        // "All" gives null, matching the null criteria of new groups; otherwise the checked
	        // RCJ types are returned.
	        if (classGroupComposite.getRCJTypeAll().getSelection()) {
	            return null;
	        }
	        return classGroupComposite.getMateRCJSelections();
	    }
	
	    /**
	     * 判断添加组的名称是否已经存在
	     * 
	     * @return
	     */
	    public boolean isNameExist(String name) {
	        // Reads groups from the current project rather than the dialog's project field.
	        Project project = CostAuditExecuteAction.getCurrentProject();
	        MaterialGroupManager manager = project.getMaterialGroupManager();
	        List<MaterialGroup> materialGroupList = manager.getMaterialGroupList();
	        // With no groups the answer is false, even when the combo already holds the name.
	        if (materialGroupList == null || materialGroupList.size() == 0) {
	            return false;
	        }
            String[] comboText = materialComposite.getCombo().getItems();
            List<String> list = CollectionUtil.asList(comboText);
	        // The combo check sits inside the loop, so it counts only when at least one group
	        // exists. E.g. groups ["A"], combo ["B"], name "B" gives true.
	        for (MaterialGroup materialGroup : materialGroupList) {
	            if (StringUtil.sameStr(materialGroup.getName(), name)
	            		|| list.contains(name)) { 
	                return true;
	            }
	        }

	        return false;
	    }
	
	    @Override
	    protected Control createButtonBar(Composite parent) {
	    	return null;
	    }
	
	    @Override
	    protected Point getInitialSize() {
	        // Opens at 800 x 450 pixels.
	        return new Point(800, 450);
	    }
	
	    @Override
	    protected void configureShell(Shell newShell) {
	        super.configureShell(newShell);
	        newShell.setText("自定义分类");
	    }
	
	    @Override
	    protected boolean isResizable() {
	        return true;
	    }
	}
