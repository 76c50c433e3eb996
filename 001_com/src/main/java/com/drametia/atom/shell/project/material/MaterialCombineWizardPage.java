/*
 * Wizard page that finds groups of project materials that can be merged, lets the user tick which
 * ones to merge, and runs the merge. createControl builds a tree grid that shows
 * MaterialCombineUtil's combine list, a toolbar and a context menu that expand, collapse, tick or
 * untick every group, a search bar, and a row of check buttons for the criteria. handleCheckMate
 * reads those buttons into fliterMap, rebuilds the combine list on a worker thread and sets
 * checked. handleCombineMates merges only while checked is true, then rebuilds the list with the
 * same fliterMap. One combineUtil instance is shared by both operations and by the tick helpers,
 * and the grid is refed from its list after each of them.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.atom.cost.extend.material.MaterialCombineUtil;
import com.drametia.atom.shell.project.combine.dataviewer.MaterialCombineContentProvider;
import com.drametia.atom.shell.project.combine.dataviewer.MaterialCombineWithTargetDataViewer;
import com.drametia.atom.shell.speclisting.listingGrid.BaseItemGridItemSelectPaintEvent;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.search.CommonSearchComposite;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 材料合并向导页：检查可以合并的材料并进行合并
 *
 */
public class MaterialCombineWizardPage extends WizardPage {
    /**
     * Set only by handleCheckMate: true when the last check produced at least one group.
     * handleCombineMates skips the merge while it is false, so a merge always follows a successful
     * check.
     */
    private boolean checked = false;
    /**
     * Holds the combine list, the rules and the messages from the last merge. It is built once per
     * page for the project given to the constructor.
     */
    private MaterialCombineUtil combineUtil;
    private GridTreeViewer gridTreeViewer;
    private Grid grid;
    /**
     * Layout data of the grid, kept as a field because createControl fills in its top and right
     * edges only after other controls exist.
     */
    private FormData formData;
    /**
     * Criteria captured by the last handleCheckMate and reused by handleCombineMates. It is null
     * until the first check, but the merge branch only reads it when checked is true, which needs
     * a prior check.
     */
    private Map<String,Boolean> fliterMap;
    private ColumnGenerator colGenerator;
    /**
     * The seven criteria buttons below are created by iniFilterComposite and read only in getMap.
     */
    private Button matNameBtn;
    private Button matSpecBtn;
    private Button matUnitBtn;
    private Button matPriceBtn;
    private Button matContentBtn;
    private Button filterMainBtn;
    private Button filterJGBtn;
    private Project project;

    /**
     * The description set here is the default. handleCheckMate replaces it with one listing only
     * the criteria actually used.
     */
    protected MaterialCombineWizardPage(String pageName,Project project) {
        super(pageName);
        this.combineUtil = new MaterialCombineUtil(project);
        this.project = project;
        setTitle("合并说明");
        setDescription("点击“检查材料”按钮进行合并检测，点击“合并结果”选择一条材料作为合并结果材料，点击“合并”进行合并。\n"
                + "合并材料依据：名称、规格、单位、单价、类型、供货方。");
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new FormLayout());
        setControl(container);

        // The grid must exist before initGridColumn, initTreeViewerProvider and initPopMenu run,
        // since all three configure it.
        gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        grid = gridTreeViewer.getGrid();
        formData = new FormData();
        // The bottom edge sits 53 pixels above 93% of the container height. The width is fixed at
        // 358, while the right edge is later tied to the search bar.
        formData.bottom = new FormAttachment(93, -53);
        formData.left = new FormAttachment(0);

        formData.width = 358;
        grid.setLayoutData(formData);
        grid.setCellSelectionEnabled(true);
        grid.setHeaderVisible(true);
        initGridColumn();
        initTreeViewerProvider();
        initPopMenu();

        // The top edge is set after the columns and menu are built. It is still set before the
        // container is laid out, so the order has no visible effect.
        formData.top = new FormAttachment(0);

        // Search bar bound to the grid. It is subclassed only to name the columns it filters on.
        CommonSearchComposite searchComp = new CommonSearchComposite(container, grid){
            //过滤的列(包括隐藏和实际存在的列)
            @Override
            public Set<String> getFilterColumnNames() {
                Set<String> filter = new HashSet<String>();
                // Both names refer to the merge tick column and the merge-target column. They
                // include hidden columns as well as visible ones, as the existing comment notes.
                filter.add("合并");filter.add("合并结果");
                return filter;
            }
        };


        // The grid's right edge follows the search bar's right edge, which is attached to the
        // container's right side.
        formData.right = new FormAttachment(searchComp, 0, SWT.RIGHT);
        FormData formData_2 = new FormData();
        formData_2.right = new FormAttachment(100);
        formData_2.left = new FormAttachment(0);
        // The search bar has no top attachment, so it keeps its preferred height with its bottom
        // at 92% of the container.
        formData_2.bottom = new FormAttachment(92);
        searchComp.setLayoutData(formData_2);
        // The toolbar is attached to both the grid and the search bar, so it must be created after
        // both exist.
        iniToolBarComposite(container, searchComp);

        Composite flilterComp = new Composite(container, SWT.NONE);
        flilterComp.setLayout(new FillLayout(SWT.HORIZONTAL));
        FormData formData_21 = new FormData();
        // The criteria strip is a fixed 40 pixels tall and pinned to the bottom of the container.
        formData_21.height = 40;
        formData_21.right = new FormAttachment(100);
        formData_21.left = new FormAttachment(0);
        formData_21.bottom = new FormAttachment(100);
        flilterComp.setLayoutData(formData_21);
        iniFilterComposite(container, flilterComp);
        ColorUtils.setControlBackground(container);
    }

    //初始化表格上方的工具栏
    private void iniToolBarComposite(Composite container,
                                     CommonSearchComposite searchComp) {
        Composite composite = new Composite(container, SWT.NONE);
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));
        FormData formData_1 = new FormData();
        // The toolbar spans the grid's width, and its bottom rests on the top edge of the search
        // bar.
        formData_1.right = new FormAttachment(grid, 0, SWT.RIGHT);
        formData_1.bottom = new FormAttachment(searchComp);
        formData_1.left = new FormAttachment(grid, 0, SWT.LEFT);
        composite.setLayoutData(formData_1);

        ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
        // The four tool items duplicate the last four context-menu actions, so both routes run the
        // same code.
        final ToolItem toolItem = new ToolItem(toolBar, SWT.NONE);
        toolItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                gridTreeViewer.expandAll();
            }
        });
        toolItem.setText("展开");
        toolItem.setImage(ShareIcons.getIcons("expandall.png"));

        final ToolItem toolItem1 = new ToolItem(toolBar, SWT.NONE);
        toolItem1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                gridTreeViewer.collapseAll();
            }
        });
        toolItem1.setText("折叠");
        toolItem1.setImage(ShareIcons.getIcons("collapseall.png"));

        final ToolItem toolItem2 = new ToolItem(toolBar, SWT.NONE);
        toolItem2.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectAll();
            }
        });
        toolItem2.setText("全选");
        toolItem2.setImage(ShareIcons.getIcons("全选.png"));

        final ToolItem toolItem3 = new ToolItem(toolBar, SWT.NONE);
        toolItem3.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectNone();
            }
        });
        toolItem3.setText("全不选");
        toolItem3.setImage(ShareIcons.getIcons("全不选.png"));
    }

    //添加表格菜单的事件响应
    private void initPopMenu() {
        // Context menu for the grid. Apart from the related-quota item, each entry repeats a
        // toolbar action.
        Menu menu = new Menu(grid);
        grid.setMenu(menu);

        //相关定额和BCP
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showRefQuota();
            }
        });
        menuItem.setText("相关定额");

        //全选
        MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
        menuItem1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectAll();
            }
        });
        menuItem1.setText("全选");
        menuItem1.setImage(ShareIcons.getIcons("全选.png"));
        //全不选
        MenuItem menuItem2 = new MenuItem(menu, SWT.NONE);
        menuItem2.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectNone();
            }
        });
        menuItem2.setText("全不选");
        menuItem2.setImage(ShareIcons.getIcons("全不选.png"));

        MenuItem menuItem3 = new MenuItem(menu, SWT.NONE);
        menuItem3.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                gridTreeViewer.expandAll();
            }
        });
        menuItem3.setText("展开");
        menuItem3.setImage(ShareIcons.getIcons("expandall.png"));

        MenuItem menuItem4 = new MenuItem(menu, SWT.NONE);
        menuItem4.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                gridTreeViewer.collapseAll();
            }
        });
        menuItem4.setText("折叠");
        menuItem4.setImage(ShareIcons.getIcons("collapseall.png"));
    }

    /**
     * Opens the related quota and BCP dialog for the first selected combine item. If several rows
     * are selected, the rest are ignored.
     */
    protected void showRefQuota() {
        List<MaterialCombineItem> selectItems = GridUtil.getSelectItems(grid, MaterialCombineItem.class);
        // With no selection, the user is told to pick one material and no dialog opens.
        if(CollectionUtil.isEmpty(selectItems)){
            DialogAssistant.openInfomation("请选择一条材料后再查看。");
            return;
        }
        Material mate = selectItems.get(0).getMate();
        RelatedQuotaAndBcpDialog dialog = new RelatedQuotaAndBcpDialog(getShell(), mate, project);
        dialog.open();
    }

    /**
     * Columns come from the materialCombineWithTargetScheme.xml scheme. MaterialCombineItem rows
     * get a dedicated data viewer that supplies cell values, and it must be registered before
     * generateColumns.
     */
    private void initGridColumn() {
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme("materialCombineWithTargetScheme.xml");
        colGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
        colGenerator.registDataViewer(MaterialCombineItem.class, new MaterialCombineWithTargetDataViewer());
        colGenerator.generateColumns();
    }

    /**
     * Builds the criteria check buttons in one seven-column row inside the "检查依据" group.
     */
    private void iniFilterComposite(final Composite container,
                                    Composite filterComp) {
        Group group = WidgetFactory.createGroup(filterComp, "检查依据", 7,
                false);
        ((GridLayout) group.getLayout()).verticalSpacing = 2;
        GridLayout grdLayout = new GridLayout(7, false);
        grdLayout.marginWidth = 10;
        grdLayout.marginHeight = 0;
        group.setLayout(grdLayout);
        // The name button gets the same true flag as the others but is then disabled, so the user
        // cannot toggle it.
        matNameBtn = WidgetFactory.createCheckButton(group, "材料名称相同", true,
                null);
        matNameBtn.setEnabled(false);
        matSpecBtn = WidgetFactory.createCheckButton(group, "规格相同", true,
                null);
        matUnitBtn = WidgetFactory.createCheckButton(group, "单位相同", true,
                null);
        matPriceBtn = WidgetFactory.createCheckButton(group, "单价相同", true,
                null);
        matContentBtn = WidgetFactory.createCheckButton(group, "配合比组成相同", true,
                null);
        // The last two buttons are exclusion options (main materials, owner-supplied materials)
        // rather than equality criteria. getMap passes them under their own keys, and the warning
        // there does not count them.
        filterMainBtn = WidgetFactory.createCheckButton(group, "不合并主要材料", true, null);
        filterJGBtn = WidgetFactory.createCheckButton(group, "不合并甲供材料", true, null);
    }

    // 初始化表格内容提供者及选中行绘制
    private void initTreeViewerProvider() {
        // Content provider that turns the combine list into a tree of groups and their materials.
        gridTreeViewer.setContentProvider(new MaterialCombineContentProvider());
        // 设置表格允许行选择
        grid.setRowMutliSelection(true);
        // 禁用矩形多选
        grid.setSeriesSelection(false);
        // Paint hook that draws selected rows with the theme's selection font instead of the row's
        // own font.
        BaseItemGridItemSelectPaintEvent listingGridPaintEvent = new BaseItemGridItemSelectPaintEvent() {
            public Font getSelectFont(GridItem gItem, Font oldFont) {
                //选中行使用主题的选中字体
                return ThemeManager.getGridUIProvider().getGridSelectFont();
            }
        };
        grid.setGridItemPaintEvent(listingGridPaintEvent);
        // The row header is 40 pixels, scaled for the display's DPI.
        grid.setItemHeaderWidth(DPIScaleUtils.decideSize(40));
        grid.setPaintCheckBox(true);
    }


    /**
     * Tells callers whether the last check found anything to merge. A merge does not update this
     * flag.
     */
    public boolean isChecked() {
        return this.checked;
    }

    //进行检查，更新treeviewer
    public void handleCheckMate() {
        // Clears the old row selection before the list it points into is replaced.
        gridTreeViewer.getGrid().deselectAll();
        // The buttons are read here on the UI thread because the runnable below is forked to a
        // worker thread, where SWT widgets cannot be touched.
        this.fliterMap = getMap();
        try {
            // The first argument forks the work off the UI thread and the second makes it
            // non-cancelable. The progress shows an indeterminate task.
            getContainer().run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    monitor.beginTask("正在检查合并材料…", IProgressMonitor.UNKNOWN);
                    //释放
                    combineUtil.cleanMateList();
                    //设置过滤条件
                    combineUtil.iniRule(fliterMap);
                    //有相同的供货方才能合并
                    combineUtil.setContainSameOwner(true);
                    //创建可以合并的材料组
                    combineUtil.buildCombineItemList();
                    //重置过滤条件
                    combineUtil.reSetRule();
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            // Failures are only printed, and the code below then shows whatever combine list the
            // util holds.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //更新状态
        checked = combineUtil.getCombineList().size() > 0;
        // The page is marked incomplete after every check, whatever the result.
        setPageComplete(false);
        gridTreeViewer.setInput(combineUtil.getCombineList());
        gridTreeViewer.expandAll();
        if (combineUtil.getCombineList().size() == 0) {
            DialogAssistant.openInfomation("检查完毕，没有材料需要合并。");
        } else {
            DialogAssistant.openInfomation("检查完毕，请勾选需要合并的材料。");
        }
        getContainer().getShell().setDefaultButton(null);

        //更新pageDescription
        if (!fliterMap.isEmpty()) {
            // The map always has all seven keys from getMap, so this branch always runs and each
            // get below unboxes a real value.
            String description = new String("点击“检查材料”按钮进行合并检测，点击“合并结果”选择一条材料作为合并结果材料，点击“合并”进行合并。\n"
                    + "合并材料依据：");
            // For example, with only the spec button cleared, the result reads
            // 名称、单位、单价、配合比组成、类型、供货方。 Type and supplier are always appended.
            if (fliterMap.get("matName")) {
                description += "名称、";
            }
            if (fliterMap.get("matSpec")) {
                description += "规格、";
            }
            if (fliterMap.get("matUnit")) {
                description += "单位、";
            }
            if (fliterMap.get("matPrice")) {
                description += "单价、";
            }
            if (fliterMap.get("matContent")) {
                description += "配合比组成、";
            }
            description += "类型、供货方。";
            this.setDescription(description);
        }
    }

    /**
     * Snapshots the seven buttons into a map keyed matName, matSpec, matUnit, matPrice,
     * matContent, filterMain and filterJG.
     */
    private Map<String, Boolean> getMap() {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put("matName", matNameBtn.getSelection());
        map.put("matSpec", matSpecBtn.getSelection());
        map.put("matUnit", matUnitBtn.getSelection());
        map.put("matPrice", matPriceBtn.getSelection());
        map.put("matContent", matContentBtn.getSelection());
        map.put("filterMain", filterMainBtn.getSelection());
        map.put("filterJG", filterJGBtn.getSelection());
        // The warning fires only when all five equality criteria are off. The exclusion buttons do
        // not count.
        if (!matNameBtn.getSelection() && !matSpecBtn.getSelection()
                && !matUnitBtn.getSelection() && !matPriceBtn.getSelection()
                && !matContentBtn.getSelection()) {
            DialogAssistant.openInfomation("材料名称\\规格\\单位\\单价\\配合比组成检查依据请至少选择一项。");
        }
        // The map is returned even after the warning, so the check still runs with those settings.
        return map;
    }

    /**
     * Returns true only when no groups remain after the merge. It returns false when groups
     * remain, when a same-quota conflict is reported, or when the merge throws.
     */
    public boolean handleCombineMates() {
        if (checked) {
            try {
                // Runs on a forked, non-cancelable worker thread, like the check. Widgets are not
                // touched inside the runnable.
                getContainer().run(true, false, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException,
                            InterruptedException {
                        monitor.beginTask("合并材料", IProgressMonitor.UNKNOWN);
                        //合并
                        combineUtil.combineCheckMateWithTarget();
                        monitor.subTask("重新检查可合并材料...");
                        //重新检查可合并项
                        combineUtil.cleanMateList();
                        // Between merging and rebuilding, the old material list is cleared and the
                        // stored range removed, so the rebuilt groups use the data after the
                        // merge.
                        combineUtil.removeMateRange();
                        //设置过滤条件
                        combineUtil.iniRule(fliterMap);

                        combineUtil.buildCombineItemList();
                        // The equipment list is synced only after the new groups are built.
                        combineUtil.syncEquimentList();
                        //重置过滤条件
                        combineUtil.reSetRule();
                        monitor.done();
                    }
                });
            } catch (InvocationTargetException e) {
                // A failed merge shows an error and returns false at once, without refreshing the
                // grid.
                e.printStackTrace();
                DialogAssistant.openInfomation("合并材料失败。");
                return false;
            } catch (InterruptedException e) {
                // Interruption is only printed, and the grid refresh below still runs.
                e.printStackTrace();
            }
        }
        // Runs even when checked is false, so the grid is then just refed from the current list.
        grid.deselectAll();
        gridTreeViewer.setInput(combineUtil.getCombineList());
        gridTreeViewer.expandAll();
        if (combineUtil.getCombineList().size() == 0) {
            DialogAssistant.openInfomation("合并完毕，没有更多材料需要合并。");
            return true;
        } else {
            // Messages left by the merge mark materials that could not be merged because they
            // share a quota.
            List<String> msgList = combineUtil.getMsgList();
            if (!CollectionUtil.isEmpty(msgList)) {
                String errmsg = "";
                for (String str : msgList) {
                    // Each message holds three parts separated by "-&-". For example, A-&-B-&-C
                    // becomes "目标材料:A--所在清单:B--所在定额:C" on its own line.
                    String[] strSet = str.split("-&-");
                    errmsg += "目标材料:" + strSet[0] + "--所在清单:" + strSet[1] + "--所在定额:" + strSet[2] + "\n";
                }
                DialogAssistant.openInfomation("同定额中的材料不能合并:\n" + errmsg);
                // Both branches return false. The dialog is the only difference when groups
                // remain.
                return false;
            }
            return false;
        }
    }

    //表格全选
    private void selectAll() {
        // Ticks every material of every group through doSelectAll. A null or empty list is
        // skipped, but the grid is still refreshed.
        List<MaterialCombineItem> cmList = combineUtil.getCombineList();
        if (cmList != null && !cmList.isEmpty()) {
            for (MaterialCombineItem mci : cmList) {
                mci.doSelectAll(true);
            }
        }
        //取消选择
        grid.deselectAll();
        // The row selection is cleared first, and the refresh then repaints the check boxes from
        // the items' new state.
        gridTreeViewer.refresh();
    }

    //表格全不选
    private void selectNone() {
        // Mirror of selectAll: it clears the tick on every group's materials, then drops the row
        // selection and refreshes the grid.
        List<MaterialCombineItem> cmList = combineUtil.getCombineList();
        if (cmList != null && !cmList.isEmpty()) {
            for (MaterialCombineItem mci : cmList) {
                mci.doSelectAll(false);
            }
        }
        //取消选择
        grid.deselectAll();
        gridTreeViewer.refresh();
    }

}
