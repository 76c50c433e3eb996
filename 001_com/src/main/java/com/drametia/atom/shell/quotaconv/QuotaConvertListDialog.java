/*
 * Modeless, single-instance window that lists the displayed adjustment expressions of one quota in
 * a one-column grid. Its undo, delete and clear buttons only forward to the owning
 * AdjustInfoComposite and ask it to refresh. Closing hides the shell instead of disposing it, so
 * getInstance can rebind the same window to another quota and redraw it.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.basic.ui.grid.column.ColumnHeaderRenderer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class QuotaConvertListDialog extends CommonDialog {

    /** 定额换算列表显示的grid */
    private Grid grid;

    /**
     * The one shared window; it is created on first request and never replaced.
     */
    private static QuotaConvertListDialog instance;

    private AdjustInfoComposite parent;

    private Quota quota;

    /**
     * The first call only constructs the window, and the caller still has to open it. Later calls
     * rebind the owner and quota and redraw right away, which does nothing until the grid exists.
     */
    public static QuotaConvertListDialog getInstance(Quota quota, AdjustInfoComposite parent) {
        if (instance == null) {
            instance = new QuotaConvertListDialog(quota, parent);
        } else {
            instance.parent = parent;
            instance.setQuota(quota);
            instance.refreshDatas();
        }
        return instance;
    }

    /**
     * Hides the window and drops its quota and owner but keeps the widgets, so the window can be
     * shown again later. It reports success even when no shell exists.
     */
    @Override
    public boolean close() {
        if (getShell() != null) {
            getShell().setVisible(false);
            quota = null;
            parent = null;
        }
        return true;
    }

    private QuotaConvertListDialog(Quota quota, AdjustInfoComposite parent) {
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        this.quota = quota;
        this.parent = parent;
        // Modeless and non-blocking, so open returns at once and the workbench stays usable while
        // the list is shown.
        setShellStyle(SWT.MODELESS | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
        setBlockOnOpen(false);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("定额换算列表");
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        return DialogUtil.getRightBottomInitialLocation(initialSize);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(400, 300);
    }

    public void setQuota(Quota quota) {
        this.quota = quota;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite cmpParent = (Composite) super.createDialogArea(parent);
        cmpParent.setLayout(LayOutUtil.createFillGridLayout());
        grid = new Grid(cmpParent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setRowHeaderVisible(true);
        grid.setAutoHeight(true);
        grid.setRowsResizeable(true);
        grid.setBackground(ResourceManager.getColor(254, 253, 226));
        grid.setFont(ThemeManager.getGridUIProvider().getGridFont());
        grid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());

        grid.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridColumn colName = new GridColumn(grid, SWT.NONE);
        colName.setText("换算名称");
        colName.setWidth(370);
        colName.setHeaderRenderer(new ColumnHeaderRenderer());
        colName.setWordWrap(true);
        // The resize listener is added before the first fill, so column width and row heights
        // follow every later resize.
        addListener();
        refreshDatas();

        Composite toolComp = createToolBarComposite(cmpParent);
        toolComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return cmpParent;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        return null;
    }

    private Composite createToolBarComposite(Composite cmpParent) {
        Composite cmpContainer = new Composite(cmpParent, SWT.NONE);
        cmpContainer.setLayout(new GridLayout(4, true));
        WidgetFactory.createButton(cmpContainer, "撤销", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                parent.cancelLast();
                parent.refreshData();
            }
        });
        WidgetFactory.createButton(cmpContainer, "删除", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The selected row index is passed on unchanged. Rows are built in the order of
                // getDisplayAdjExprList, so row n is the owner's entry n as long as the list has
                // not changed since the last refresh.
                int index = grid.getSelectionIndex();
                parent.deleteAt(index);
                parent.refreshData();
            }
        });

        WidgetFactory.createButton(cmpContainer, "清空", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                parent.cancelAll();
                parent.refreshData();
            }
        });

        WidgetFactory.createButton(cmpContainer, "关闭", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                QuotaConvertListDialog.this.close();
            }
        });

        return cmpContainer;
    }

    private void addListener() {
        grid.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Grid grid = (Grid) e.widget;
                // The column follows the client width minus 20 pixels, so a 400-pixel client area
                // gives a 380-pixel column. Each row is then packed so that wrapped text gets its
                // new height.
                int width = grid.getClientArea().width - 20;
                grid.getColumn(0).setWidth(width);
                for (GridItem item : grid.getItems()) {
                    item.pack();
                }
            }
        });
    }

    /**
     * Rebuilds every row from scratch. Only quotas that QuotaAdjustDealer treats as system quotas
     * get rows, one for each entry of getDisplayAdjExprList; null entries are written through
     * getStringWhetherNull. A null quota or an empty list leaves the grid empty.
     */
    public void refreshDatas() {
        if (grid == null) {
            return;
        }
        grid.removeAll();
        if (quota != null && QuotaAdjustDealer.isSysQuota(quota)) {
            grid.deselectAll();
            List<String> adjustList = quota.getDisplayAdjExprList();
            if (CollectionUtil.isEmpty(adjustList)) {
                return;
            }
            for (String adjustName : adjustList) {
                GridItem item = new GridItem(grid, SWT.NONE);
                item.setText(0, StringUtil.getStringWhetherNull(adjustName));
            }
        }
    }
}
