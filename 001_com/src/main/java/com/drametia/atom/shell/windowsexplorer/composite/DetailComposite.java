/*
 * Shows files as a JFace table with one column per SortField, filled by handing the list to
 * DetailContentProvider in refreshFiles. A single context menu is rebuilt on every right-button
 * press. It gets file items when the press lands on the selected row and viewer items otherwise,
 * and its menu listener is swapped to match. Row selection updates the filename field.
 * Double-click and Delete go to the base class and the holder, and header clicks ask the holder to
 * change the sort.
 */
package com.drametia.atom.shell.windowsexplorer.composite;

import com.drametia.atom.shell.windowsexplorer.comparator.SortField;
import com.drametia.atom.shell.windowsexplorer.provider.DetailContentProvider;
import com.drametia.atom.shell.windowsexplorer.provider.DetailLabelProvider;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.ViewerType;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class DetailComposite extends AbstractViewerComposite {
    
    private TableViewer tableViewer;
    private Table table;
    private Menu menu;
    /**
     * Both listeners are built once in createTableMenu. switchFileMenu and switchViewerMenu detach
     * one and attach the other.
     */
    private MenuListener viewerMenuListener, fileMenuListener;
    
    /**
     * Constructor of DetailComposite
     * 
     * @param viewerHolder
     */
    public DetailComposite(ViewerHolderComposite viewerHolder) {
        super(viewerHolder);
        
        final GridLayout glThis = new GridLayout();
        {
            glThis.marginWidth = 0;
            glThis.marginHeight = 0;
        }
        setLayout(glThis);
        
        createTableViewer(this);
    }
    
    private void createTableViewer(Composite parent) {
        // The style has no SWT.MULTI, so the table selects at most one row.
        tableViewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        
        tableViewer.setContentProvider(new DetailContentProvider());
        tableViewer.setLabelProvider(new DetailLabelProvider());
        
        table = tableViewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        table.setLinesVisible(false);
        
        table.addListener(SWT.MeasureItem, new Listener() {
            
            @Override
            public void handleEvent(Event e) {
                // Fixes every row at 20 pixels high, without DPI scaling.
                e.height = 20;
            }
        });
        
        // Rebuilds the menu on each press, so its items match where the press landed.
        table.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseDown(MouseEvent e) {
                switchMenu(e);
            }
        });
        
        tableViewer.getTable().addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                final TableItem[] selection = table.getSelection();
                // Only the first selected row is used, which is the whole selection in this
                // single-selection table.
                if (!CollectionUtil.isEmpty(selection)) {
                    final FileWrapper data = (FileWrapper) selection[0].getData();
                    final File file = data.getFile();
                    setFilename(file);
                }
            }
        });
        
        tableViewer.addDoubleClickListener(new IDoubleClickListener() {
            
            @Override
            public void doubleClick(DoubleClickEvent event) {
                openSelectedFileOrFolder();
            }
        });
        
        tableViewer.getTable().addKeyListener(new KeyListener() {
            
            @Override
            public void keyReleased(KeyEvent e) {
            }
            
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.character == SWT.DEL) {
                    viewerHolder.doingDelete();
                }
            }
        });
        
        createTableColumns();
        createTableMenu();
    }
    
    private void createTableColumns() {
        // Base widths of 300, 80 and 130 are scaled through DPIScaleUtils.decideSize.
        createColumn(SortField.NAME, SWT.LEFT, DPIScaleUtils.decideSize(300));
        createColumn(SortField.LENGTH, SWT.RIGHT, DPIScaleUtils.decideSize(80));
        createColumn(SortField.DATE, SWT.CENTER, DPIScaleUtils.decideSize(130));
    }
    
    private void createColumn(final SortField sortField, int alignment, int width) {
        // Each header remembers its own SortField and passes it to the holder on click.
        SelectionListener clickListener = new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                viewerHolder.switchFileComparator(sortField);
            }
        };
        
        String text = sortField.getName();
        WidgetFactory.createTableColumn(table, alignment, text, width, clickListener);
    }
    
    private void createTableMenu() {
        // The single menu is reused. It has no items and no listener until the first right-button
        // press picks one set.
        menu = new Menu(table);
        table.setMenu(menu);
        
        viewerMenuListener = viewerHolder.buildViewerMenuListener(menu);
        fileMenuListener = viewerHolder.buildFileMenuListener(menu);
    }
    
    private void switchMenu(MouseEvent mouseEvent) {
        if (mouseEvent.button == 3) {
            // Looks only at the selected row, not at the row under the pointer. With no selection
            // the index is -1, which gives the viewer menu.
            int index = table.getSelectionIndex();
            if (index < 0 || index >= table.getItemCount()) {
                switchViewerMenu();
            } else {
                TableItem tableItem = table.getItem(index);
                Rectangle rectangle = tableItem.getBounds();
                // The second test also accepts a press just left of the item bounds. For example,
                // with bounds starting at x=20, a press at x=10 fails the first test, but 10+16=26
                // is inside, so the file menu is chosen.
                if (rectangle.contains(mouseEvent.x, mouseEvent.y) || rectangle.contains(mouseEvent.x + 16, mouseEvent.y))
                {
                    switchFileMenu();
                } else {
                    switchViewerMenu();
                }
            }
        }
    }
    
    private void switchFileMenu() {
        // Old items are disposed before new ones are created, so items do not pile up across
        // presses.
        disposeMenuItems(menu);
        viewerHolder.createFileMenu(menu);
        
        menu.removeMenuListener(viewerMenuListener);
        menu.addMenuListener(fileMenuListener);
    }
    
    private void switchViewerMenu() {
        // A press off the selected row clears the table selection, so later viewer actions and
        // getSelectedFiles see nothing selected.
        table.deselectAll();
        
        disposeMenuItems(menu);
        viewerHolder.createViewerMenu(menu);
        
        menu.removeMenuListener(fileMenuListener);
        menu.addMenuListener(viewerMenuListener);
    }
    
    private void disposeMenuItems(Menu menu) {
        MenuItem[] menuItems = menu.getItems();
        if (menuItems != null) {
            for (MenuItem menuItem : menuItems) {
                menuItem.dispose();
            }
        }
    }
    
    @Override
    protected void refreshFiles(List<FileWrapper> fileWrappers) {
        // Replaces all rows with the new list. A null list shows whatever the content provider
        // returns for it.
        this.tableViewer.setInput(fileWrappers);
        
        layout();
    }
    
    @Override
    public List<FileWrapper> getSelectedFiles() {
        // Returns null rather than an empty list when nothing is selected, matching
        // getSelectedCount's null check.
        if (table.getSelectionCount() > 0) {
            List<FileWrapper> files = new ArrayList<FileWrapper>();
            for (TableItem item : table.getSelection()) {
                files.add((FileWrapper) item.getData());
            }
            
            return files;
        }
        
        return null;
    }
    
    @Override
    protected ViewerType getViewerType() {
        return ViewerType.DETAIL;
    }
}
