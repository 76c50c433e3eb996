/*
 * Shows a modal dialog that lists candidate listing-feature strings in a grid and lets the user
 * pick one, plus a choice of replace or add through two radio buttons. createDialogArea builds the
 * grid through createGridPart, then sets the feature list as input, turns on word wrap for the
 * feature column and selects the first row. Pressing OK or double-clicking a row stores the first
 * selected string in feature, and the dialog stays open while nothing is selected. After the
 * dialog closes, callers read getFeature and getOperationType.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.StringDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * 清单项目特征相同，询问用户：替换or增加
 */
public class SameListingFeatureDialog extends CommonDialog
{
    
    private GridTreeViewer gridTreeViewer;
    
    private Grid grid;
    
    private ColumnGenerator columnGenerator;
    
    /**
     * Name of the XML column scheme that ColumnPropertyPersistent reads to define the grid's
     * columns.
     */
    private String SAME_LISTING_FEATURE_SCHEME = "sameListingFeatureScheme.xml";
    
    private List<String> features;
    
    /**
     * Starts as REPLACE to match the replace radio button, which is created already selected.
     */
    private OperationType type;
    
    /**
     * Stays null until okPressed finds a selected row.
     */
    private String feature;
    
    public SameListingFeatureDialog(Shell parentShell, List<String> features)
    {
        super(parentShell);
        this.features = features;
        this.type = OperationType.REPLACE;
    }
    
    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        createGridPart(composite);
        
        // The content provider must already be set by createGridPart, because setInput hands the
        // list to it.
        gridTreeViewer.setInput(features);
        // Runs after generateColumns, since getColByName can only find columns that already exist.
        setWordWrap();
        setDefaultFocus();
        return composite;
    }
    
    private void setDefaultFocus()
    {
        GridItem[] items = grid.getItems();
        // With an empty feature list there is no row to select, so OK will only show the prompt.
        if(CollectionUtil.isEmpty(items))
        {
            return;
        }
        
        // Preselecting row 0 means OK without a click returns the first feature.
        grid.setSelection(0);
        grid.setFocusItem(items[0]);
    }
    
    private void setWordWrap()
    {
        // Matches on the exact header text from the scheme; if the scheme names the column
        // differently, nothing wraps.
        GridColumn col = getColByName(grid.getColumns(), "项目特征");
        if(col == null)
        {
            return;
        }
        
        col.setWordWrap(true);
    }
    
    private void createGridPart(Composite parent)
    {
        gridTreeViewer = new GridTreeViewer(parent,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        grid = gridTreeViewer.getGrid();
        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setCellSelectionEnabled(true);
        grid.setRowHeaderVisible(true);
        grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        grid.setAutoHeight(true);
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
        // The generator must exist before setDataView registers a viewer on it and before
        // generateColumns runs.
        iniColumnGenerator();
        setDataView();
        setContentProvider();
        columnGenerator.generateColumns();
        addListener2Grid();
    }
    
    private void addListener2Grid()
    {
        gridTreeViewer.addDoubleClickListener(new IDoubleClickListener()
        {
            @Override
            public void doubleClick(DoubleClickEvent event)
            {
                // asyncExec runs okPressed later on the UI thread, after the viewer has finished
                // dispatching the double-click, so the dialog does not close in the middle of that
                // event.
                getShell().getDisplay().asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        okPressed();
                    }
                });
            }
        });
    }
    
    private void setContentProvider()
    {
        gridTreeViewer.setContentProvider(new CommonContentProvider());
    }
    
    private void setDataView()
    {
        // Tells the generator how to display String rows, which are the only element type fed in.
        columnGenerator.registDataViewer(String.class, new StringDataViewer());
    }
    
    private void iniColumnGenerator()
    {
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme(SAME_LISTING_FEATURE_SCHEME);
        columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
    }
    
    private GridColumn getColByName(GridColumn[] cols, String name)
    {
        for(GridColumn col : cols)
        {
            if(name.equals(col.getText()))
            {
                return col;
            }
        }
        // Null tells setWordWrap to skip wrapping.
        return null;
    }
    
    @Override
    protected Point getInitialSize()
    {
        // The size is fixed at 500 by 500 pixels and is not computed from the content.
        return new Point(500, 500);
    }
    
    @Override
    protected Control createButtonBar(Composite parent)
    {
        return createCustomButtonBar(parent);
    }
    
    @Override
    protected void createCustomButtonForButtonBar(Composite parent)
    {
        //增加一列放置替换/增加单选按钮
        ((GridLayout) parent.getLayout()).numColumns++;
        
        // Without the extra column counted above, the radio composite would take a layout cell
        // meant for a button.
        createRadioComposite(parent);
    }
    
    private void createRadioComposite(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns place the two radio buttons side by side.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        
        WidgetFactory.createRadioButton(composite, "替换", replaceOrAddListener(), true);
        // Both buttons share the same listener logic; the last argument marks the replace button
        // as the initial choice.
        WidgetFactory.createRadioButton(composite, "增加", replaceOrAddListener(), false);
    }
    
    private SelectionListener replaceOrAddListener()
    {
        return new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                Widget widget = e.widget;
                // SWT fires selection events for a radio button losing its selection as well as
                // for one gaining it.
                if(widget instanceof Button)
                {
                    Button button = (Button) widget;
                    // Only the add button becoming selected gives ADD; every other event,
                    // including add being deselected, gives REPLACE.
                    if("增加".equals(button.getText()) && button.getSelection())
                    {
                        type = OperationType.ADD;
                    }
                    else
                    {
                        type = OperationType.REPLACE;
                    }
                }
            }
        };
    }
    
    public OperationType getOperationType()
    {
        return type;
    }
    
    public String getFeature()
    {
        return feature;
    }
    
    @Override
    protected void okPressed()
    {
        // The selection is read before super.okPressed closes the dialog and disposes the grid.
        feature = getSelectItem();
        if(feature == null)
        {
            DialogAssistant.openInfomation("请选择清单项目特征！");
            return;
        }
        super.okPressed();
    }
    
    private String getSelectItem()
    {
        // The grid allows multiple and cell selection, but only the first selected string is used.
        List<String> selectItems = GridUtil.getSelectItems(grid, String.class);
        if(CollectionUtil.isEmpty(selectItems))
        {
            return null;
        }
        
        return selectItems.get(0);
    }
    
    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("选择项目特征");
    }
}
