/*
 * Wraps a Nebula TableCombo in a fill-layout composite that shows a one-column, read-only
 * drop-down built from a list of arbitrary data objects. setInput runs the list through every
 * added ViewerFilter and keeps the survivors in displayInputs. It then creates one table row per
 * object, taking the text, color and image from subclass hooks. The lookup and selection methods
 * work on displayInputs, so a row index equals a position in that filtered list. Selection events
 * from the user, and those fired by selectItem and select, reach the subclass through
 * doSelectionChange.
 */
package com.drametia.atom.shell.quota.composite;

import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * AbstractTableComboComposite: TableCombo的封装,
 * 子类实现转换方法getDisplayText(Object data),来自定义显示的内容
 * <p>
 */
public abstract class AbstractTableComboComposite extends HComposite {
    /**
     * Set in createTableCombo, which the constructor calls, so tableCombo and table are ready once
     * the constructor returns.
     */
    protected TableCombo tableCombo;
    /**
     * The inner Table of tableCombo; the rows added to it are what the drop-down lists.
     */
    protected Table table;
    /**
     * The filtered list currently shown, where row i of table holds element i. When it is null or
     * empty, setComboText, selectItem and indexOf return at once.
     */
    protected List<?> displayInputs;

    /**
     * 加入过滤条件,根据过滤条件过滤数据源(只展示满足过滤条件的数据)
     * ViewerFilter参数意义:viewer-显示组件对象,parentObj-父节点对象,element-当前节点对象
     * select->ture|false-是否显示当前节点
     */
    protected List<ViewerFilter> filters = new ArrayList<>();

    public TableCombo getTableCombo() {
        return tableCombo;
    }

    public void setTableCombo(TableCombo tableCombo) {
        this.tableCombo = tableCombo;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    /**
     * createTableCombo runs inside the constructor, so an override executes before the subclass's
     * own field initializers.
     */
    public AbstractTableComboComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        createTableCombo(this);
    }

    /**
     * 创建TableCombo控件
     */
    protected void createTableCombo(Composite parent) {
        tableCombo = new TableCombo(parent, SWT.BORDER | SWT.READ_ONLY);
        tableCombo.setVisibleItemCount(5);
        table = tableCombo.getTable();
        // Creates five empty rows up front; loadTableCombo clears them with removeAll before
        // adding the real rows.
        table.setItemCount(5);
        tableCombo.defineColumns(1);

        // Every Selection event on the combo is forwarded to doSelectionChange, including the
        // events fired by hand in selectItem and select.
        tableCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSelectionChange();
            }
        });
    }

    /**
     * 是否特殊项.
     */
    public abstract boolean isSpecItem(Object data);

    /**
     * 获取显示文本,组件从数据源进行内容显示时,调用该方法获取就是内容.
     * 该方法由子类实现
     */
    public abstract String getDisplayText(Object data);

    /**
     * loadTableCombo replaces this assignment with the filtered list; subclasses that override
     * loadTableCombo must set displayInputs themselves.
     */
    public void setInput(List<?> intpus) {
        displayInputs = intpus;
        loadTableCombo(table, intpus);
    }

    public abstract Color getSpecialColor(Object data);

    /**
     * Clears all rows, filters the input, then adds one row per remaining object in order.
     * Ordinary items are drawn black (0,0,0) and special ones in getSpecialColor. Each row keeps
     * its object through setData. An empty or null result leaves the table empty.
     */
    protected void loadTableCombo(Table table, List<?> inputs) {
        table.removeAll();
        displayInputs = filterInputs(inputs);
        if (CollectionUtils.isEmpty(displayInputs)) {
            return;
        }
        for (Object data : displayInputs) {
            TableItem ti = new TableItem(table, SWT.NONE);
            ti.setText(new String[]{getDisplayText(data)});

            if (!isSpecItem(data)) {
                ti.setForeground(ResourceManager.getColor(0, 0, 0));
            } else {
                ti.setForeground(getSpecialColor(data));
            }

            ti.setData(data);
            ti.setImage(getTableItemImg(data));
        }
    }

    /**
     * An object is kept only if every filter's select returns true, and checking stops at the
     * first filter that rejects it. For example, if filter A accepts and B rejects, the object is
     * dropped after B. The viewer and parent arguments are null, so filters must decide on the
     * element alone. With empty input or no filters, the same list instance is returned.
     */
    private List<?> filterInputs(List<?> inputs) {
        if (CollectionUtils.isEmpty(inputs)) {
            return inputs;
        }
        if (CollectionUtils.isEmpty(filters)) {
            return inputs;
        }
        List<Object> result = new ArrayList<>();
        for (Object object : inputs) {
            boolean accept = false;
            for (ViewerFilter filter : filters) {
                accept = filter.select(null, null, object);
                if (!accept) {
                    break;
                }
            }
            if (accept) {
                result.add(object);
            }
        }
        return result;
    }

    /**
     * 根据数据对象获取显示的图片
     */
    public Image getTableItemImg(Object data) {
        // By default rows have no image; override to give each row an icon.
        return null;
    }

    /**
     * 包含某个字符的行作为当前选择
     */
    public void setComboText(String dispText) {
        // Selects the first row whose display text contains dispText as a substring, so "ab"
        // matches "xabc". index counts the rows skipped before the match. Unlike selectItem, it
        // fires no Selection event.
        if (CollectionUtils.isEmpty(displayInputs)) {
            return;
        }
        int index = 0;
        for (Object db : displayInputs) {
            if (getDisplayText(db).contains(dispText)) {
                break;
            }
            index++;
        }
        tableCombo.select(index);
    }

    /**
     * 等于某个字符串的行作为当前选择
     */
    public void selectItem(String dispText) {
        if (CollectionUtils.isEmpty(displayInputs)) {
            return;
        }
        // Requires an exact match; when none is found (-1), the first row is selected instead.
        int index = indexOf(dispText);
        index = index < 0 ? 0 : index;
        tableCombo.select(index);
        // Programmatic select sends no event, so firing Selection here is what makes
        // doSelectionChange run.
        tableCombo.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * 选择某一行作为当前行
     */
    public void select(int index) {
        // Fires Selection by hand, as selectItem does, so doSelectionChange runs for this
        // programmatic change too.
        tableCombo.select(index);
        tableCombo.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * 获取当前选择文本
     */
    public String getSelect() {
        return tableCombo.getText();
    }

    public int getSelectionIndex() {
        return tableCombo.getSelectionIndex();
    }

    /**
     * 查找匹配值的行索引
     */
    public int indexOf(String text) {
        if (CollectionUtils.isEmpty(displayInputs)) {
            return -1;
        }
        for (int index = 0; index < displayInputs.size(); index++) {
            Object db = displayInputs.get(index);
            // Uses case-sensitive equals and returns the first match's position, which is also its
            // row index.
            if (getDisplayText(db).equals(text)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * 选中项发生改变，由于不同场景下需求不一样,需要子类实现来扩展
     */
    public abstract void doSelectionChange();

    @Override
    public void setEnabled(boolean enabled) {
        // Disables the inner combo along with the composite, not just the container.
        tableCombo.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * 加入过滤条件,根据过滤条件过滤数据源(只展示满足过滤条件的数据)<br>
     * ViewerFilter参数意义:viewer-显示组件对象,parentObj-父节点对象,element-当前节点对象<br>
     * select->ture|false-是否显示当前节点
     */
    public AbstractTableComboComposite addFilter(ViewerFilter filter) {
        // A null filter is ignored. Returning this allows chaining, as in
        // addFilter(a).addFilter(b). A new filter takes effect only on the next setInput; rows
        // already shown are not refiltered.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /**
     * 清除已加入的过滤条件
     */
    public void clearFilters() {
        // Like adding a filter, clearing changes the rows only on the next setInput.
        filters.clear();
    }
}
