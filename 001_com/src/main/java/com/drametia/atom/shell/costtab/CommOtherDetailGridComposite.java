/*
 * Abstract grid panel for detail rows of other costs, with a delete button below the grid. The
 * constructor links the main composite as an observer of the data viewer, customises name editing,
 * adds a Delete-key handler and registers this panel for special-character insertion and cost
 * auditing. The button and the Delete key both go through deleteItem, which confirms, calls the
 * subclass's doDelete, refreshes and notifies the observers. comOtherCostDataViewer is used right
 * after super(...), so it must be set while the superclass constructor runs.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.grid.dataviewer.ComOherCostDetailDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.ItemCreatorDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.specialchar.SpecialCharObserver;
import com.drametia.basic.ui.specialchar.SpecialCharUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 其他费用表
 */
public abstract class CommOtherDetailGridComposite extends BaseGridComposite implements SpecialCharObserver {

	/**
	 * Top-level composite, registered in the constructor as the cost-tab detail observer of
	 * comOtherCostDataViewer.
	 */
	private FlatCostTabMainComposite mainComposite;
	
	/**
	 * Data viewer used to notify the cost-tab observers after a delete and to write inserted
	 * special characters.
	 */
	protected ComOherCostDetailDataViewer comOtherCostDataViewer;

	public CommOtherDetailGridComposite(Composite parent, String schemeName, FlatCostTabMainComposite topComposite) {
		super(parent, schemeName, SWT.NONE);
		this.mainComposite = topComposite;
		comOtherCostDataViewer.addCostTabDetailObserver(mainComposite);
		customizeEditingSupport(this.columnGenerator);
		addGridEvent(grid);
		SpecialCharDialog.getInstance().registerObserver(this);
		// 注册网格树
		CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
	}
	
	/**
	 * Clears the selection first so that no selected rows from the previous input remain once the
	 * new root is set.
	 */
	public void setCostItem(CostItem costItem) {
		grid.deselectAll();
		gridTreeViewer.setInput(costItem);
	}

	/**
	 * Registers ItemCreatorDataViewer for the GridItemCreator row that the content provider
	 * appends.
	 */
	public void setDataViewer() {
		ItemCreatorDataViewer itemCreatorDataViewer = new ItemCreatorDataViewer();
		columnGenerator.registDataViewer(GridItemCreator.class, itemCreatorDataViewer);
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommOtherDetailCostContentProvider());
	}

	/** 重写编辑器 */
	private void customizeEditingSupport(ColumnGenerator generator) {
		(generator.getColumnViewers().get("name"))
				.setEditingSupport(new DefaultEditingSupport(gridTreeViewer,
					"name", generator.getDataViewers()) {
				// Null or empty names are ignored, and so is a name equal to the current one
				// ignoring case; "Fee" to "FEE", for example, is not applied. A CommException from
				// the save is swallowed and leaves the value as it was.
				@Override
				public void setValue(Object element, Object value) {
					// 名称取消置空
					if (value == null || "".equals(value)) {
						return;
					} else {
						// 修改的名称与未修改前的名称相同，则不修改 
						if (element instanceof CostItem &&  String.valueOf(value).equalsIgnoreCase((((CostItem)element).getName()))) {
							return;
						}
						try {
							super.setValue(element, value);
						} catch (CommException e) {
							return;
						}
					}
				}
			});
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		// One-column fill layout with a margin width of 5, holding only the delete button.
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginWidth = 5;
		layout.numColumns = 1;
		composite.setLayout(layout);
		createDelButton(composite);
		return composite;
	}
	
	/**
	 * 创建删除按钮
	 *@param composite
	 */
	protected void createDelButton(Composite composite) {
		Button btnDelete = new Button(composite, SWT.NONE);
		btnDelete.setText("删除");
		btnDelete.addSelectionListener(buildDeleteSelection());
	}

	private SelectionAdapter buildDeleteSelection() {
		return new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				deleteItem();
			}
		};
	}
	
	/** 按Delete键删除选中行 */
	private void addGridEvent(Grid grid) {
		grid.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Compares the typed character with SWT.DEL, so pressing Delete in the grid
				// behaves like the delete button.
				if (e.character == SWT.DEL) {
					deleteItem();
				}
			}

		});
	}

	/** 删除费用行 */
	private void deleteItem() {
		// Only the first selected row is checked. If it is the creator row, or nothing is
		// selected, the method returns before asking for confirmation.
		GridItem[] selectedCells = grid.getSelection();
		if (selectedCells.length == 0 || (selectedCells[0].getData() instanceof GridItemCreator))
			return;
		if (!DialogAssistant.openConfirm("您确定要删除当前选中行？"))
			return;
		doDelete(selectedCells);
		grid.deselectAll();
		gridTreeViewer.refresh();
		gridTreeViewer.expandAll();
		// The input's owner is cast to SpecListing, and its "QT" object is sent to the observers
		// so they update after rows are removed.
		if (gridTreeViewer.getInput() != null && gridTreeViewer.getInput() instanceof CostItem) {
			CostItem curItem = (CostItem)gridTreeViewer.getInput();
			SpecListing parent = (SpecListing)curItem.getOwner();
			comOtherCostDataViewer.notifyCostTabObserver(parent.getObjectByName("QT"));
		}
	}
	
	/**
	 * Subclasses remove the selected rows from the model; the refresh and notification follow in
	 * deleteItem.
	 */
	protected abstract void doDelete(GridItem[] selectedCells);
	
	/**
	 * The grid is the only control offered to the special-character dialog.
	 */
	public List<Control> getObserverControl() {
		List<Control> lstControls = new  ArrayList<>();
		lstControls.add(grid);
		return lstControls;
	}

	/**
	 * Inserts only when the grid has focus and SpecialCharUtils allows it. The x of the focus cell
	 * picks the column, the code and total columns are skipped, and after insertion the grid is
	 * refreshed and the project is marked dirty.
	 */
	public void insertSpecialChar(Control control, String specialChar) {
		if (control instanceof Grid) {
			List<ColumnProperty> columnList = columnGenerator.getColumnList();
			if (SpecialCharUtils.canInsert(grid, columnList)) {
				Point point = grid.getFocusCell();
				ColumnProperty columnProperty = columnList.get(point.x);
				String fieldName = columnProperty.getFieldName();
				if (fieldName.equals("code") || fieldName.equals("total"))
                    return;
				SpecialCharUtils.insertSpecialChar(grid, fieldName, comOtherCostDataViewer, specialChar);
				gridTreeViewer.refresh();
				ProjectViewUtils.setActiveDirty(true);
			}
		}
	}

}
