/*
 * Wires the focus, selection and keyboard listeners of the listing and quota tree grid owned by a
 * ListingGridComposite, and turns grid events into calls on that composite, its observer tab
 * container and a few dialogs. Every selection refreshes paste and adjust-button state. It then
 * routes the focused row's data to a tab of the observer container, picking the tab from a project
 * lock, global settings or the focused column. Checkbox clicks update listing or quota data and
 * notify observers. Key presses dispatch to tagging, moving, clipboard, analysis, quantity editing
 * and row insertion, and all listeners are attached once, from the constructor.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.qty.dialog.QtyExpressionDialog;
import com.drametia.atom.shell.qty.dialog.QtyListingEnvExpressionDialog;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.QuotaDetailDialog;
import com.drametia.atom.shell.ui.grid.CheckCellEditable;
import com.drametia.atom.shell.util.event.AtomShellEventUtil;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 清单项树表格交互事件建立类
 * 
 *
 */
public class GridEventForListingGrid {

    /** 父容器 */
    private ListingGridComposite listingGridComposite;

    /** grid 表格部件 */
    private Grid grid;

    /** 操作辅助类 */
    private CRUDForListingGrid crudUtil;

    /** 树型Viewer */
    private GridTreeViewer gridTreeViewer;

    /** 表格树节点显示值处理生成器 */
    private ColumnGenerator generator;

    /**
     * 构造器
     * 
     * @param listingGridComposite 清单定额树表格
     */
    public GridEventForListingGrid(ListingGridComposite listingGridComposite) {
        this.listingGridComposite = listingGridComposite;
        this.generator = listingGridComposite.getGenerator();
        this.gridTreeViewer = listingGridComposite.getGridTreeViewer();
        // The grid must be assigned before buildGridEvent runs, because that method calls methods
        // on it straight away to register the listeners.
        this.grid = listingGridComposite.getGrid();
        this.crudUtil = CRUDForListingGrid.getInstance();
        buildGridEvent();
    }

    /**
     * 建立Grid监听
     */
    private void buildGridEvent() {
        // Paste availability is re-evaluated through the composite's setPasteEnable each time the
        // grid gains focus.
        this.grid.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                setPasteEnable(); // 判断是否可以粘贴
            }
        });

        // activeSelection registers its Selection listener first, and SWT notifies listeners in
        // registration order, so tab switching runs before the check handling and observer update
        // below.
        activeSelection();
        grid.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event) {

                // Only checkbox clicks change data here; when the viewer stores a TreeNode, the
                // row's data is unwrapped from it so the instanceof tests below see the business
                // object.
                if (event.detail == SWT.CHECK) {
                    GridItem gridItem = (GridItem) event.item;
                    Object data = gridItem.getData();
                    if (data instanceof TreeNode) {
                        TreeNode node = (TreeNode) data;
                        data = node.getData();
                    }

                    // The clicked column is found from the event coordinates, and only a Listing
                    // row's column whose header text is 主要 is handled as the main-item flag.
                    GridColumn column = grid.getColumn(new Point(event.x, event.y));
                    if ((column != null) && StringUtil.sameStr("主要", column.getText())
                            && (data instanceof Listing)) {

                        // 判断操作对象是否被锁定
                        boolean listinglock = CheckCellEditable.isListingLock(data);
                        // The flag is written only when CheckCellEditable.isListingLock returns
                        // true, and it is set to the opposite of the checked state that getChecked
                        // reports for the clicked column index.
                        if (listinglock) {
                            boolean checked = gridItem.getChecked(event.index);
                            ((Listing) data).setMainCtrlItem(!checked);
                        }
                    }

                    // A Quota row checked in any column is passed to
                    // QuotaDetailDialog.updateQuota.
                    if (data instanceof Quota) {
                        QuotaDetailDialog.updateQuota((Quota) data);
                    }
                }

                // Observers are updated for every Selection event, not only for checkbox clicks.
                updateObservers();
            }
        });

        grid.addKeyListener(new KeyAdapter() {

            // The tests form one else-if chain, so only the first matching branch acts, and a
            // quick-tag key is tested before every other shortcut.
            public void keyPressed(KeyEvent e) {

                // 判断是否单键盘快捷编码
                if (AtomShellEventUtil.isQuickTagEvent(e)) {
                    doQuickTag(e.character);
                }

                // 上移事件
                else if (EventUtil.isMoveUpKeyEvent(e)) {
                    listingGridComposite.moveItem(MoveUpAndDownCommand.Direction.UP);
                }

                // 下移事件
                else if (EventUtil.isMoveDownKeyEvent(e)) {
                    listingGridComposite.moveItem(MoveUpAndDownCommand.Direction.DOWN);
                }

                // 拷贝
                else if (EventUtil.isCopyKeyEvent(e)) {
                    listingGridComposite.doCopy();
                }

                // 剪切
                else if (EventUtil.isCutKeyEvent(e)) {
                    listingGridComposite.doCut();
                }

                // 粘贴
                else if (EventUtil.isPasteKeyEvent(e)) {
                    listingGridComposite.doPaste();
                }

                // 综合单价分析
                else if (AtomShellEventUtil.isAnalysisKeyEvent(e)) {
                    // 判断清单或定额
                    if (listingGridComposite.judgeFocusElementCanAnalysis()) {
                        // Analysis runs only when the composite accepts the focused element;
                        // otherwise an information dialog is shown and nothing else happens.
                        listingGridComposite.doCostAnalysis();
                    } else {
                        // 请选择一条定额进行综合单价分析
                        DialogAssistant.openInfomation("请选择一条定额进行综合单价分析");
                    }
                }

                // 定额另存为补充定额
                else if (AtomShellEventUtil.isSaveQuotaAsCustKeyEvent(e)) {
                    // 判断清单或定额
                    if (listingGridComposite.judgeFocusElementCanAnalysis()) {
                        // Saving as a custom quota uses the same focus test as analysis before
                        // handing the composite to the CRUD helper.
                        crudUtil.doSaveAsCustQuota(listingGridComposite);
                    } else {
                        // 请选择要另存为的定额
                        DialogAssistant.openInfomation("请选择一条定额进行另存为补充定额。");
                    }
                }

                // 费用计算
                else if (AtomShellEventUtil.isFeeCalcKeyEvent(e)) {
                    listingGridComposite.doFeeTotalDisplay();
                }

                // 清单定额工程量修改操作
                else if (e.keyCode == SWT.F9) {
                    // F9 opens quantity editing for the focused row, while F7 and F8 both call
                    // insertEmpty, passing 1 and 2 respectively.
                    doQtyModify();
                }

                // 插入行
                else if (e.keyCode == SWT.F7) {
                    listingGridComposite.insertEmpty(1);
                }
                // 插入清单
                else if (e.keyCode == SWT.F8) {
                    listingGridComposite.insertEmpty(2);
                }
            }

        });

    }

    /**
     * 编辑数量
     */
    private void doQtyModify() {

        // 获取当前焦点行Data信息
        GridItem gItem = grid.getFocusItem();
        // Nothing happens when no row has focus or the focused row carries no data.
        Object data = (gItem != null) ? gItem.getData() : null;
        if ((gItem == null) || (data == null)) {
            return;
        }

        // 弹出修改数量对话框
        if ((data instanceof GridItemCreator) || (data instanceof Caption)) {
            // Creator placeholder rows and captions have no editable quantity, so they only get a
            // message; data that is none of these types and not a BaseItem is ignored without
            // feedback.
            DialogAssistant.openInfomation("请选择要编辑工程量的清单或定额。");
        } else if (data instanceof BaseItem) {
            // 获取当前工程
            Project curProject = listingGridComposite.getCurProject();

            // 编辑列判断 - 根据锁行，不同锁类型进行筛选判断
            if (checkQtyLock(data)) {
                // checkQtyLock has already shown the reason, so the method just stops when a lock
                // applies.
                return;
            }

            // 弹出表达式窗体
            BaseItem curItem = (BaseItem) data;
            // getInstance may return null, and in that case no dialog is shown.
            QtyExpressionDialog qtyDialog = QtyListingEnvExpressionDialog.getInstance();
            if (qtyDialog == null) {
                return;
            }
            // 设置带编辑工程量相关参数
            qtyDialog.setElement(curItem);
            qtyDialog.setCurProject(curProject);

            // 基本参数必设置
            AbstractDataViewer dataViewer = generator.getDataViewer(data.getClass());
            // The data viewer is looked up by the row's concrete class, so Listing and Quota rows
            // get the viewer the generator holds for their own class.
            qtyDialog.setGridDataViewer(dataViewer);
            qtyDialog.setGridComposite(listingGridComposite);
            qtyDialog.setGridTreeViewer(gridTreeViewer);
            qtyDialog.setGrid(grid);

            // 编辑总工程量字段
            qtyDialog.setFieldName("totalqty");

            // The dialog is opened only after every setter above, so it receives this row, the
            // project, the viewers and the totalqty field name.
            qtyDialog.open();

        }
    }

    /**
     * 清单定额锁工程量进行判断
     * 
     * @param data 当前基础对象
     * @return 工程量是否被锁定
     */
    private boolean checkQtyLock(Object data) {

        // 判断是否清单被锁工程量
        if (CheckCellEditable.isListingNotOnlyQtyLock(data)) {
            // The listing lock is tested before the quota lock, so when both apply only the
            // listing message appears; returning true tells doQtyModify to abort.
            DialogAssistant.openInfomation("清单工程量被锁定，不可编辑工程量，请解锁");
            return true;
        }

        // 判断定额被锁工程量
        if (CheckCellEditable.isQuotaNotOnlyQtyLock(data)) {
            DialogAssistant.openInfomation("定额工程量被锁定，不可编辑工程量，请解锁");
            return true;
        }
        return false;
    }

    /**
     * 获取成本类对象
     * 
     * @return 成本类对象 - 某个专业上下文
     */
    protected CostItem getCostItem() {
        return listingGridComposite.getCostItem();
    }

    /**
     * 快捷键标记
     * 
     * @param character 快捷键字符
     */
    private void doQuickTag(char character) {
        // Characters with no registered short key give null and are ignored without feedback.
        TagItem tag = TagManager.getTagItemByShortKey(character);
        if (tag != null) {
            doTag(tag);
        }
    }

    /**
     * 主要标记实现
     * 
     * @param tag 标签
     */
    private void doTag(TagItem tag) {
        // The tag goes to all BaseItems that MultiSelectBaseItemGridBuilder returns for the
        // current selection, not just the focused row.
        List<BaseItem> bItemList = MultiSelectBaseItemGridBuilder.getSelectedBaseItems(this.grid,
                BaseItem.class);
        if ((bItemList == null) || bItemList.isEmpty()) {
            DialogAssistant.openInfomation("请选择要标记的对象");
            return;
        } else {
            for (BaseItem bItem : bItemList) {
                bItem.setTagID(tag.getTagID());
            }
            // The viewer is refreshed once, after the whole loop, rather than once per item.
            listingGridComposite.getGridTreeViewer().refresh();
        }
    }

    /**
     * 树形Grid表格获取数据变化监听
     */
    private void activeSelection() {

        grid.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                setPasteEnable();
                listingGridComposite.doSetBtnAdjustEnable();
                // Arrow-key selection changes take the scrollSelection path, which is gated by the
                // global scroll status and passes a fixed column text. All other selections use
                // the focused column and also run localQuota.
                if ((event.keyCode == SWT.ARROW_UP) || (event.keyCode == SWT.ARROW_DOWN)) {
                    scrollSelection();
                } else {
                    doSettingInitialSelection();
                }
            }

        });

    }

    /**
     * 跟踪显示工作组件组
     */
    private void scrollSelection() {
        // 实时跟踪状态获取
        boolean status = CostItemUtil.getScrollStatus();
        // When tracking is off, arrow navigation leaves the observer tabs unchanged.
        if (!status) {
            return;
        }

        // 判断表格是否存在
        if (grid == null) {
            return;
        }

        // 用户行选择处理，若更改行则对其它相应表格部件进行数据重新装载
        int itemCnt = grid.getItemCount();
        // Work is done only when the grid has rows and at least one of them is selected.
        if ((itemCnt > 0) && (grid.getSelectionCount() >= 1)) {
            GridItem item = grid.getFocusItem();
            if (item == null) {
                return;
            }

            // 点击行不为空，且非点击创建新行，对子列表表格数据进行装载
            Object focusItem = getFocusItem();
            Object data = item.getData();
            // The class comparison is exact, so only rows whose data is precisely GridItemCreator
            // bypass the early returns; subclasses are compared like any other data.
            if ((data.getClass() != GridItemCreator.class) && (focusItem != null)) {
                // 点击的是同一元素或同类元素，不进行任何装载处理
                if (data == focusItem) {
                    // Moving onto the composite's current focus object, or onto another row of the
                    // same class, keeps the current tab, so arrowing through a run of quotas
                    // reloads nothing.
                    return;
                }
                if (data.getClass() == focusItem.getClass()) {
                    return;
                }
            }

            // Each of the four cases passes its own pair of global keys and its default tab name.
            // Creator rows pass an empty column, which makes activeTabSelect use the configured or
            // default tab, while real rows pass the fixed text 名称.
            if (data instanceof Listing) {
                activeTabSelect("GRID_ACTIVE_KEY_LISTING_CHK", "GRID_ACTIVE_KEY_LISTING_CMB", "项目特征描述",
                        "名称", data);
            }

            if ((data instanceof GridItemCreator)
                    && (Listing.class == ((GridItemCreator) data).getCreateType())) {
                activeTabSelect("GRID_ACTIVE_KEY_LISTING_BLANK_CHK", "GRID_ACTIVE_KEY_LISTING_BLANK_CMB",
                        "选择清单", "", data);
            }

            if (data instanceof Quota) {
                activeTabSelect("GRID_ACTIVE_KEY_QUOTA_CHK", "GRID_ACTIVE_KEY_QUOTA_CMB", "定额含量",
                        "名称", data);
            }

            if ((data instanceof GridItemCreator)
                    && (Quota.class == ((GridItemCreator) data).getCreateType())) {
                activeTabSelect("GRID_ACTIVE_KEY_QUOTA_BLANK_CHK", "GRID_ACTIVE_KEY_QUOTA_BLANK_CMB",
                        "选择定额", "", data);
            }

        }
    }

    /**
     * 对其它数据表格装载数据，并切换到指定的表格
     */
    private void doSettingInitialSelection() {

        // 判断表格是否存在
        if (grid == null) {
            return;
        }

        // 用户行选择处理，若更改行则对其它相应表格部件进行数据重新装载
        int itemCnt = grid.getItemCount();
        if ((itemCnt > 0) && (grid.getSelectionCount() >= 1)) {
            GridItem item = grid.getFocusItem();
            GridColumn column = grid.getFocusColumn();
            // The column name stays empty when no column has focus, and activeTabSelect then uses
            // the configured or default tab instead of column-based switching.
            String columnName = "";
            if (column != null) {
                columnName = column.getText();
            }

            if (item != null) {
                // 点击行不为空，且非点击创建新行，对子列表表格数据进行装载
                Object focusItem = getFocusItem();
                Object data = item.getData();
                if ((data.getClass() != GridItemCreator.class) && (focusItem != null)) {
                    // 点击的是同一元素，不进行任何装载处理
                    if (data == focusItem) {
                        return;
                    }
                    // 同类元素，本地单项定额体系情况下，定额节点选中要进行刷新
                    if (data.getClass() == focusItem.getClass()) {
                        // Same-class moves skip tab switching but still let localQuota relocate
                        // the quota when the quota-selection tab is showing.
                        localQuota(data);
                        return;
                    }
                }

                // Unlike scrollSelection, real rows here pass the focused column's header text, so
                // the observer container can choose a tab by column.
                if (data instanceof Listing) {
                    activeTabSelect("GRID_ACTIVE_KEY_LISTING_CHK", "GRID_ACTIVE_KEY_LISTING_CMB",
                            "项目特征描述", columnName, data);
                }

                if ((data instanceof GridItemCreator)
                        && (Listing.class == ((GridItemCreator) data).getCreateType())) {
                    activeTabSelect("GRID_ACTIVE_KEY_LISTING_BLANK_CHK",
                            "GRID_ACTIVE_KEY_LISTING_BLANK_CMB", "选择清单", "", data);
                }

                if (data instanceof Quota) {
                    activeTabSelect("GRID_ACTIVE_KEY_QUOTA_CHK", "GRID_ACTIVE_KEY_QUOTA_CMB",
                            "定额含量", columnName, data);
                }

                if ((data instanceof GridItemCreator)
                        && (Quota.class == ((GridItemCreator) data).getCreateType())) {
                    activeTabSelect("GRID_ACTIVE_KEY_QUOTA_BLANK_CHK",
                            "GRID_ACTIVE_KEY_QUOTA_BLANK_CMB", "选择定额", "", data);
                }
                // localQuota runs after any tab switch above, so it reads the tab that has just
                // been activated.
                localQuota(data);
            }

        }
    }

    /**
     * 激活Tab选择项目 - 注意仅仅激活当前未锁定的Tab工作区
     * 
     * @param chkKey
     * @param cmbKey
     * @param valKey
     * @param column
     * @param data
     */
    private void activeTabSelect(String chkKey, String cmbKey, String valKey, String column,
            Object data) {
        // 判断项目工程Tab锁定
        Project curProject = listingGridComposite.getCurProject();
        // A lock tab name stored in the project's parameters overrides every other choice, and the
        // cast requires those parameters to be a ProjectParam.
        GrpListingComposite observerContainer = listingGridComposite.getObserverContainer();
        // 锁定则指定工程不进行其它处理
        IProjectParam projectParam = curProject.getProjectParam();
        String lockTabItemName = ((ProjectParam) projectParam).getLockTabItemName();
        if (!StringUtil.isStringEmptyOrNull(lockTabItemName)) {
            observerContainer.activeTabItemSelect(lockTabItemName, data);
            return;
        }

        // 获取全局环境属性
        boolean isActived = GlobalParams.getParams().getBoolParam(chkKey, false);
        String value = GlobalParams.getParams().getProperty(cmbKey);
        boolean isBlank = ((value == null) || value.trim().equals("")) ? true : false;
        if (isBlank) {
            value = valKey;
        }

        // 默认聚焦功能
        if (isActived || "".equals(column)) {
            // Example: with chkKey false and column 名称, columToTab chooses the tab by column; with
            // chkKey true, or with the empty column a creator row passes, the tab named by cmbKey
            // or valKey is activated.
            observerContainer.activeTabItemSelect(value, data);
        } else {
            observerContainer.columToTab(column, data);
        }
    }

    /**
     * 本地单项定额体系，相关选择后，需要进行相应定额切换
     * 
     * @param data
     */
    private void localQuota(Object data) {
        GrpListingComposite observerContainer = listingGridComposite.getObserverContainer();
        CTabItem curSelectTabItem = observerContainer.getCurSelectTabItem();
        String curTabItemName = null;
        if (curSelectTabItem != null) {
            curTabItemName = curSelectTabItem.getText();
        }

        // Relocation happens only when the selected observer tab's text is 选择定额 and the row holds
        // a Quota; with no selected tab nothing is done.
        if ((curTabItemName != null) && ("选择定额".equals(curTabItemName)) && (data instanceof Quota)) {
            observerContainer.locateQuota(data);
        }
    }

    /**
     * 获取父容器当前焦点对象
     * 
     * @return 当前焦点对象
     */
    private Object getFocusItem() {
        // Returns the composite's own focus object, which the selection handlers compare against
        // to detect re-selection of the same element or class.
        return listingGridComposite.getFocusItem();
    }

    /**
     * 更改Paste键是否可用
     */
    protected void setPasteEnable() {
        listingGridComposite.setPasteEnable();
    }

    /**
     * 更新相关观察者内容 - 父级容器子类列表表格重载
     */
    protected void updateObservers() {
        listingGridComposite.updateObservers();
    }
}
