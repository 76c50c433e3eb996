/*
 * Shows a quota's standard adjustments in a checkable grid tree whose columns come from a saved
 * scheme, and keeps the backing list, the row order and the check marks in step. Both public
 * constructors go through the private one, which builds the viewer and the selection listener, and
 * then set the list and call initData. initData moves the models named on the quota to the front
 * in the quota's order and checks their rows. move and orderStdAdjusts change stdAdjustDataModels
 * in place, so a caller that passed its own list sees it reordered. Checking a row in the select
 * column runs the input step for that model.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.shell.quota.util.QuotaAssistantUtil;
import com.drametia.atom.shell.quota.util.StdAdjustInputUtil;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 标准换算Composite
 *
 */
public class QueryStdQuotaAdjustComposite extends Composite {

    private GridTreeViewer gridTreeViewer;
    private Grid grid;

    /**
     * The backing list shown in the grid; its order is the row order, and move and orderStdAdjusts
     * rearrange it.
     */
    private List<StdAdjustDataModel> stdAdjustDataModels;

    /**
     * Create the composite.
     *
     * @param parent
     * @param style
     */

    public QueryStdQuotaAdjustComposite(Composite parent, Quota quota, int style) {
        // Loads the list only for a non-null quota; with a null quota the list stays null and
        // initData returns at once.
        this(parent, style);

        setLayout(new FillLayout(SWT.HORIZONTAL));

        if (quota != null) {
            stdAdjustDataModels = QuotaAssistantUtil.getStdAdjust(quota, QuotaDefSingleton.getUserQuotaDBCode());
        }

        initData(quota);

    }

    public QueryStdQuotaAdjustComposite(Composite parent, Quota quota,
            List<StdAdjustDataModel> stdAdjustDataModels, int style) {
        this(parent, style);

        setLayout(new FillLayout(SWT.HORIZONTAL));

        this.stdAdjustDataModels = stdAdjustDataModels;

        initData(quota);
    }

    /** 初始创建控件 */
    private QueryStdQuotaAdjustComposite(Composite parent, int style) {
        super(parent, style);

        setLayout(new FillLayout(SWT.HORIZONTAL));

        // The viewer has a border and both scroll bars; its grid is kept and used directly for
        // items and check marks.
        this.gridTreeViewer = new GridTreeViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        this.grid = gridTreeViewer.getGrid();
        this.grid.setLayout(new FillLayout());

        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        // Whole rows are selected, not single cells.
        grid.setCellSelectionEnabled(false);

        grid.setRowHeaderVisible(true);

        generateGridTreeViewer();

        addSelectListener();
    }

    /**
     * function:选中时进行处理
     *
     */
    private void addSelectListener() {
        grid.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The event's x and y locate the clicked column, and the row is taken from the
                // grid's focus item.
                Point point = new Point(e.x, e.y);
                GridColumn column = grid.getColumn(point);
                GridItem gridItem = grid.getFocusItem();
                handleSelect(column, gridItem);
            }
        });
    }

    protected void handleSelect(GridColumn column, GridItem gridItem) {
        // Acts only on clicks in the column titled 选中 on a row that holds a model, and only when
        // that row is now checked: if handleInput returns false the check is taken back, while
        // unchecking needs no input.
        if (column == null || gridItem == null) {
            return;
        }
        if ("选中".equals(column.getText())) {
            if (gridItem.getData() instanceof StdAdjustDataModel) {
                StdAdjustDataModel model = (StdAdjustDataModel) gridItem.getData();
                if (gridItem.getChecked()) {// 选中状态才去处理
                    if (!StdAdjustInputUtil.handleInput(model)) {
                        gridItem.setChecked(false);
                    }
                }
            }
        }
    }

    private void initData(Quota quota) {
        if (quota == null) {
            return;
        }

        List<String> adjustNameList = null;

        if (quota.hasAdjusts()) {
            adjustNameList = quota.getAdjustNameList();
        }

        // With no stored names the list is shown in its given order and nothing is checked.
        if (CollectionUtil.isEmpty(adjustNameList)) {
            gridTreeViewer.setInput(stdAdjustDataModels);
            return;
        }

        // 将当前子目的标准换算从新标准库中加载时进行排序
        orderStdAdjusts(adjustNameList);

        gridTreeViewer.setInput(stdAdjustDataModels);

        // Rows are checked by name membership, so every model that shares a stored name is
        // checked, not only the one moved to the front.
        for (GridItem item : grid.getItems()) {
            Object data = item.getData();
            if (data instanceof StdAdjustDataModel) {
                StdAdjustDataModel stdModel = (StdAdjustDataModel) data;
                if (adjustNameList.contains(stdModel.getName())) {
                    item.setChecked(true);
                }
            }
        }
    }

    /**
     * Takes the first model matching each stored name in turn, removes it, then puts all found
     * models at the front: models [A, B, C, D] with names [C, A, X] become [C, A, B, D], and the
     * unmatched X is ignored. stdAdjustDataModels must be non-null.
     */
    private void orderStdAdjusts(List<String> adjustNameList) {
        List<StdAdjustDataModel> tempModel = new ArrayList<StdAdjustDataModel>();

        for (String name : adjustNameList) {
            StdAdjustDataModel find = null;
            for (StdAdjustDataModel model : stdAdjustDataModels) {
                if (StringUtil.sameStr(model.getName(), name)) {
                    find = model;
                    break;
                }
            }
            if (find!=null) {
                tempModel.add(find);
                stdAdjustDataModels.remove(find);
            }
        }

        stdAdjustDataModels.addAll(0, tempModel);
    }

    private void generateGridTreeViewer() {
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        // Columns come from the named scheme file; the data viewer maps each column field to a
        // model value, and the content provider supplies the rows.
        GridProperty gridProperty = columnPersist.readScheme("standardAdjustGridScheme.xml");

        ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
        generator.registDataViewer(StdAdjustDataModel.class, new QueryStdQuotaAdjustDataViewer());
        gridTreeViewer.setContentProvider(new QueryStdQuotaAdjustContentProvider());
        generator.generateColumns();
    }

    /**
     * 获取被勾选(或选中)的标准换算项
     *
     * @return
     */
    public List<StdAdjustDataModel> getSelectedStdAdjusts() {
        // Returns the checked rows in grid order, which after a move matches the list order;
        // okPressed compares this order with the quota's names.
        List<StdAdjustDataModel> result = new ArrayList<StdAdjustDataModel>();

        for (GridItem item : grid.getItems()) {
            if (item.getChecked()) {
                Object data = item.getData();
                if (data instanceof StdAdjustDataModel) {
                    result.add((StdAdjustDataModel) data);
                }
            }
        }

        return result;
    }

    /** 返回表格中的标准换算，而不是被勾选的标准换算(主要用于查询界面及判断标准换算是否有修改) */
    public List<StdAdjustDataModel> getStdAdjustDataModels() {
        // Returns the live list, so changes made through it also change what the grid is bound to.
        return stdAdjustDataModels;
    }

    // 全选/全不选
    public void markSelect(boolean selected) {
        // Sets the check marks directly, without the input step that a click on a row's check box
        // triggers.
        if (grid.getItemCount() < 1) {
            return;
        }

        for (GridItem item : grid.getItems()) {
            item.setChecked(selected);
        }
    }

    /**
     * 上移或下移（标准换算的顺序会影响到其计算的顺序）
     *
     * @param moveUp
     */
    public void move(boolean moveUp) {
        // Moves only the first selected model by one place: moving index 2 up puts it at 1 and the
        // model from 1 at 2, while moving the first row up or the last row down does nothing.
        if (CollectionUtil.isEmpty(stdAdjustDataModels)) {
            return;
        }
        List<StdAdjustDataModel> selectItems = GridUtil.getSelectItems(grid, StdAdjustDataModel.class);
        if (CollectionUtil.isEmpty(selectItems)) {
            return;
        }
        StdAdjustDataModel selectItem = selectItems.get(0);
        int index = stdAdjustDataModels.indexOf(selectItem);
        if (index < 0) {// 没有该数据
            return;
        }
        int desIndex = moveUp ? index - 1 : index + 1;
        if (desIndex < 0 || desIndex >= stdAdjustDataModels.size()) {
            return;
        }

        stdAdjustDataModels.remove(index);
        stdAdjustDataModels.add(desIndex, selectItem);

        // Check marks are read from grid rows, not models, so the two rows' marks are swapped
        // before the refresh to follow their models.
        synGridItemChecked(index, desIndex);
        // grid也是swt，这里可能会引起闪烁
        gridTreeViewer.refresh();
        // Selecting the moved model again lets repeated clicks keep moving the same entry.
        grid.deselectAll();
        gridTreeViewer.setSelection(new StructuredSelection(selectItem));
    }

    private void synGridItemChecked(int origIndex, int desIndex) {
        // Assumes grid rows follow list order, so the list indexes from move are used as row
        // indexes.
        GridItem origItem = grid.getItem(origIndex);
        boolean checked = origItem.getChecked();
        GridItem desItem = grid.getItem(desIndex);
        origItem.setChecked(desItem.getChecked());
        desItem.setChecked(checked);
    }

    public void setQuota(Quota quota) {
        // Loads the quota's list, then runs initData on it, which reorders that list in place.
        if (quota != null) {
            stdAdjustDataModels = QuotaAssistantUtil.getStdAdjust(quota, QuotaDefSingleton.getUserQuotaDBCode());
        }
        initData(quota);
    }
}
