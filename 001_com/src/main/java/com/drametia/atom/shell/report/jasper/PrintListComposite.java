/*
 * Shows the report items of one report scheme in a grid and sends preview requests to the
 * ReportCompositeCtrl given at construction. setInput binds a ReportSchemeItem as the grid's root,
 * and PrintListContentProvider flattens it to its ReportItem entries. Reports are added through
 * internalAddReportItem, which skips names already present and takes each item from ReportManager;
 * refreshAll then redraws the grid and restores the selection. Mouse clicks and arrow keys preview
 * the first selected row, on single or double click as chosen by setSingleClick. previewReportItem
 * remembers the last previewed item so that refreshGrid can select it again.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.action.PrintListActionGrp;
import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.shell.report.jasper.listener.IPrintListIntf;
import com.drametia.atom.shell.report.jasper.listener.IReportItemSelectionListener;
import com.drametia.atom.shell.report.jasper.listener.IReportPreviewIntf;
import com.drametia.atom.shell.report.jasper.listener.IReportSchemeIntf;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.CommonDataViewer;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;

public class PrintListComposite extends BaseGridComposite implements
		IReportItemSelectionListener,IPrintListIntf,IReportPreviewIntf {

	/**
	 * Receives every preview request and is also returned as the IReportSchemeIntf.
	 */
	private ReportCompositeCtrl compositeCtrl;

	/**
	 * Null until setInput runs, so getFirstItem, getItems, addReport, clear and isEmpty need
	 * setInput to have been called first.
	 */
	private ReportSchemeItem rptSchemeItem; // root data ,the rptSchemeItem is that bind to gridTreeViewer.

	/**
	 * Set to the first selected row by setInput and to the argument of each previewReport call, or
	 * to null when that argument is null.
	 */
	private ReportItem previewReportItem;

	private PrintListActionGrp printListActionGrp;
	
	private ToolBar tbPrintLst;

	/**
	 * True by default, so a double click previews; setSingleClick(true) makes a single click or an
	 * arrow key preview instead.
	 */
	private boolean isDoubleClick=true;

	public IReportSchemeIntf getReportSchemeIntf() {
		return compositeCtrl;
	}

	public ReportCompositeCtrl getCompositeCtrl() {
		return compositeCtrl;
	}
	
	public ReportSchemeItem getRptSchemeItem() {
		return rptSchemeItem;
	}

	public PrintListComposite(Composite parent,
			ReportCompositeCtrl compositeCtrl) {	
		super(parent, "printListScheme.xml", SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		this.compositeCtrl = compositeCtrl;
		
		// keep the name column as wide as the grid
		grid.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				// The client area leaves out border and scrollbar, so the name column fills
				// exactly the visible width and leaves no room for any other column.
				int width = grid.getClientArea().width;
				getColByField("name").setWidth(width);
			}
		});
	}

	@Override
	public Control createTopPart(Composite parent) {	
		// The DEL key handler and refreshMenuStatus both use this group, so createTopPart must
		// have run before either is used.
		printListActionGrp = new PrintListActionGrp(this);
		tbPrintLst=printListActionGrp.fillActionToolBars(this,false,SWT.FLAT | SWT.RIGHT);
		return tbPrintLst;
	}

	
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new PrintListContentProvider());
	}
	
	public void setDataViewer() {
		columnGenerator.registDataViewer(ReportItem.class, new CommonDataViewer());
	}
	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);				
		grid.setHeaderVisible(false);
		grid.setLinesVisible(false);
		grid.setCellSelectionEnabled(false);
		grid.setRowHeaderVisible(false);
		// Needs the columns that super.createGridPart builds, so it must stay after that call.
		registLabelprovider();
		addClickEvent();
	}

	protected void addClickEvent() {
		
		grid.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
					if (e.keyCode == SWT.DEL) {
						// DEL removes through the toolbar's remove action, so keyboard and button
						// behave the same.
						printListActionGrp.getRemoveAction().run();
					}
					else if(e.keyCode == SWT.ARROW_UP || e.keyCode==SWT.ARROW_DOWN)
					{
						if(!isDoubleClick)
							previewReport(getFirstSelectItem());	
					}
					else
					{
						// KeyAdapter's default does nothing, so any other key is ignored here.
						super.keyPressed(e);
					}
					
			}
		});
		grid.addMouseListener(new MouseListener() {
					
			public void mouseUp(MouseEvent e) {
				
			}
			
			public void mouseDown(MouseEvent e) {
				GridColumn col= grid.getColumn(new Point(e.x, e.y));
				if(col==null) return;
				// A click past the last column or in the first column never triggers a preview.
				if(grid.indexOf(col)==0) return;
				if(!isDoubleClick)
					previewReport(getFirstSelectItem());
			}
			
			public void mouseDoubleClick(MouseEvent e) {
				GridColumn col= grid.getColumn(new Point(e.x, e.y));
				if(col==null) return;
				if(grid.indexOf(col)==0) return;
				if(isDoubleClick)
					previewReport(getFirstSelectItem());
							
			}
		});		
		
		grid.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
	}
	
	/**
	 * Gives each configured column a label provider; for the "checked" field the cell text is
	 * blanked and a Boolean value becomes the GridItem's check state at that column index. Every
	 * row gets a white background.
	 */
	private void registLabelprovider() {
		List<ColumnProperty> propertyList = columnGenerator
				.getColumnPropertyList();
		for (ColumnProperty columnProperty : propertyList) {
			GridViewerColumn viewerColumn = columnGenerator.getColumnViewers().get(
					columnProperty.getFieldName());
			viewerColumn.setLabelProvider(new DefaultColumnLabelProvider(
					columnProperty.getFieldName(), columnGenerator
							.getDataViewers()) {
				public void update(ViewerCell cell) {
					super.update(cell);
					if ("checked".equals(getFieldName())) {
						cell.setText("");
						Object value = getCellValue(cell.getElement());
						if (value instanceof Boolean) {
							((GridItem) cell.getItem()).setChecked(cell
									.getColumnIndex(), (Boolean) value);
						}
					}
				}
				public Color getBackground(Object element) {
					return ColorUtils.COLOR_WHITE;
				}
			});
		}
	}

	/**
	 * grid refresh
	 */
	public void refreshGrid() {	
		
		// Clears the old selection before the refresh, then selects the previewed item again so
		// the highlighted row matches what is shown in the preview.
		grid.deselectAll();
		gridTreeViewer.refresh();
		
		ReportItem previewItem =getPreviewItem();
		if(previewItem==null) return;
		gridTreeViewer.setSelection(new StructuredSelection(previewItem));
	}

	/**
	 * set the rptSchemeItem for composite
	 * @param data
	 */
	public void setInput(Object data) {	
		// Any other input, null included, gets a new empty scheme, so rptSchemeItem is never null
		// after this call.
		if (!(data instanceof ReportSchemeItem)) {
			rptSchemeItem = new ReportSchemeItem();
		} else {
			rptSchemeItem= (ReportSchemeItem) data;
		}
		// set to the gridTreeViewer as input
		super.setInput(rptSchemeItem);
		// Selects the first row and records it as the preview item without calling preView, so
		// nothing is rendered at this point.
		grid.setSelection(0);	
		previewReportItem= getFirstSelectItem();		
	}

	public ReportItem getFirstItem() {
		// Returns null when the scheme is empty or its first child is not a ReportItem.
		if(rptSchemeItem.isEmpty()) return null;		
		ReportData firstData=rptSchemeItem.getItemList().get(0);
		if (!(firstData instanceof ReportItem))
			return null;			
		return (ReportItem) firstData;
	}
	
	public boolean findReportItem(ReportItem item) {
		
		if(item==null) return false;
		
		GridItem[] items=grid.getItems();
		for (int i=0;i<items.length;i++)
		{
			GridItem gridItem=items[i];
			// Compares by identity, so an equal but different ReportItem instance is not found.
			if(item==gridItem.getData()) return true;
		}
		return false;
	}
	
	/**
	 * Get the first selected report item from the gird
	 * @return
	 */
	public ReportItem getFirstSelectItem() {
			
		GridItem[] selectItems = grid.getSelection();
		if (CollectionUtil.isEmpty(selectItems))
			return null;
			
		GridItem item = selectItems[0];
		// Only the first selected row is checked; if it holds no ReportItem the result is null
		// even when later selected rows hold one.
		if (!(item.getData() instanceof ReportItem))
			return null;
		
		return (ReportItem) item.getData();
	}
	
	/**
	 * Get the all selected report item from the gird
	 * @return
	 */
	public  List<ReportItem> getSelectItems()
	{
		GridItem[] selectItems = grid.getSelection();
		// Returns null when nothing is selected, but an empty list when the selected rows hold no
		// ReportItem.
		if (CollectionUtil.isEmpty(selectItems))
			return null;
		
		List<ReportItem> items  = new ArrayList<ReportItem>();
		for(GridItem item:selectItems)
		{
			if (!(item.getData() instanceof ReportItem))  continue;
			items.add((ReportItem) item.getData());
		}
		
		return items;
	}
	

	/**
	 * Get the report item list from the rptSchemeItem
	 * @return return all the ReportItem in the print list
	 */
	public List<ReportItem> getItems() {
		// Uses the same getItems call as PrintListContentProvider, so the result lists the same
		// items as the grid rows.
		return rptSchemeItem.getItems(rptSchemeItem, ReportItem.class);
	}
	/**
	 * get the report item preview for preview
	 * @return
	 */
	public ReportItem getPreviewItem()
	{
		return previewReportItem;
	}

	@Override
	public List<ReportItem> getCheckedItems() {
		// Returns null when the grid has no rows and a list, possibly empty, otherwise; it reads
		// each ReportItem's isChecked value, not the GridItem check box.
		List<ReportItem> items=null;
		GridItem[] gridItems =grid.getItems();
		if (CollectionUtil.isEmpty(gridItems))
			return items;
		
		items = CollectionUtil.createList();
		for (GridItem gridItem : gridItems) {
			Object data = gridItem.getData();
			if (data instanceof ReportItem) {
				if(((ReportItem) data).isChecked())										
						items.add(((ReportItem) data));
			}
		}
		return items;
	}

	/**
	 *  grid refresh
	 */
	public void refreshAll() {	
		// The selected item and its row index are read before the refresh clears the selection.
		ReportItem focusItem= getFirstSelectItem();
		int selectionIndex=grid.getSelectionIndex();
		
		grid.deselectAll();
		gridTreeViewer.refresh();
				
		if (focusItem!=null)
		{
			List<ReportItem> items=getItems();
			// If the item is still in the list it is selected again without a new preview;
			// otherwise the old index is clamped to the last row and that row is previewed.
			// Example: the fifth of five rows is removed, so index 4 becomes 3 and the new last
			// row is shown.
			if(items.contains(focusItem))
			{
				gridTreeViewer.setSelection(new StructuredSelection(focusItem));
			}
			else if(selectionIndex>=0)
			{
				if(selectionIndex>=grid.getItemCount())
					selectionIndex= grid.getItemCount()-1;
				
				grid.setSelection(selectionIndex);
				ReportItem selectReportItem = getFirstSelectItem();
				if(selectReportItem!=null)
					compositeCtrl.preView(selectReportItem);
			}
			GridItem[] selection= grid.getSelection();
			if(CollectionUtil.isEmpty(selection)) return;
			GridItem selectItem=selection[0];
			// Moves the focus item to the selection so that arrow-key navigation starts from the
			// selected row.
			grid.setFocusItem(selectItem);
		}
		grid.setFocus();
	}

	@Override
	public void addReport(List<ReportItem> items) {
		if (CollectionUtil.isEmpty(items))
			return;
		// Records whether the list was empty before the items are added; only then is the first
		// item previewed and selected by refreshGrid. Example: adding two reports to an empty list
		// previews the first one.
		boolean iniStatus=rptSchemeItem.isEmpty();
		for (ReportItem reportItem : items)
			internalAddReportItem(reportItem);
		refreshAll();
		
		ReportItem firstItem=getFirstItem();
		if(iniStatus && firstItem !=null)
		{
			previewReport(firstItem);
			refreshGrid();
		}
		
	}
	
	@Override
	public void addReport(ReportItem item) {
		// Unlike the list overload, adding a single item never starts a preview.
		internalAddReportItem(item);
		refreshAll();
	}

	/**
	 * add one report item to the rptSchemeItem
	 * @param item
	 */
	private void internalAddReportItem(ReportItem item) {
		
		if(item==null) return;
		// Matches by name only, so a second report with a name already in the scheme is skipped.
		ReportData findItem=rptSchemeItem.getChildrenByName(item.getName());
		if(findItem !=null) return;
		
		// The instance stored is the one from ReportManager, not the argument; a report that
		// ReportManager does not know is skipped.
		ReportItem findReport=ReportManager.getInstance().getReportItemByName(item.getCategory(),
				item.getName());
		if(findReport==null) return;
		rptSchemeItem.addReportItem(findReport,true);	
		// Marks the scheme as changed.
		rptSchemeItem.setModfiy(true);
		
	}
	
	@Override
	public void clear() {
		rptSchemeItem.clear();
		refreshAll();			
	}
	@Override
	public boolean isEmpty() {		
		return rptSchemeItem.isEmpty();
	}

	@Override
	public void previewReport(ReportItem reportItem) {
		// A null argument clears previewReportItem and logs the event instead of requesting a
		// preview.
		if(reportItem==null) 
		{
			previewReportItem=null;
			HyLogUtil.logInfo("UI trigger error reprotitem is null");
			return;
		}
			
		HyLogUtil.logInfo("UI trigger preview" + reportItem.getName());		
		compositeCtrl.preView(reportItem);
		HyLogUtil.logInfo("end UI trigger preview" + reportItem.getName());
		// Stored only after preView returns, so if that call throws, the previous preview item
		// stays.
		previewReportItem=reportItem;
		grid.setFocus();
	}

	@Override
	public ReportSchemeItem getPrintList() {
		return rptSchemeItem;
	}

	public void setSingleClick(Boolean isSingle) {
		// isSingle is unboxed here, so it must not be null.
		if(isSingle)
		   isDoubleClick=false;
		else
			isDoubleClick=true;
	}

	public void setPreviewReportItem(ReportItem previewReportItem) {
		this.previewReportItem = previewReportItem;
	}
	
	public void refreshMenuStatus()
	{
		printListActionGrp.refreshMenuStatus();
	}

	public PrintListActionGrp getPrintListActionGrp() {
		return printListActionGrp;
	}
	
	
	
}
