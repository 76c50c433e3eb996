/*
 * Grid cell editor whose button opens a picker chosen by dataType. Caption rows open a caption
 * dialog offering add or replace, and quota, material and all other types open the matching
 * SelectionDialog mode. Call setDataType, setOperationType and setElement before the button is
 * used. Results reach the grid through the receiver rather than the editor's return value.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/****
 * 清单工程量表格编辑控件
 */
public class SpecListingDialogCellEditor extends DialogCellEditorEx {

	private ISelectionDialogReceiver selectionDialogReceiver;
	
	private Class<?> dataType;
	private OperationType operationType;//定额、清单、材设编辑的类型，例如：某个位置插入、在某个位置替换等
	private Object element;
	
	public SpecListingDialogCellEditor(ISelectionDialogReceiver selectionDialogReceiver) {
		this(selectionDialogReceiver, SWT.NONE);
		this.selectionDialogReceiver = selectionDialogReceiver;
	}
	
	public SpecListingDialogCellEditor(ISelectionDialogReceiver selectionDialogReceiver,int style) {
		// The receiver is dereferenced for the parent composite, so it must not be null.
		super(selectionDialogReceiver.getCurrentComposite(), style);
		this.selectionDialogReceiver = selectionDialogReceiver;
	}
	
	public void setDataType(Class<?> dataType) {
		this.dataType = dataType;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}
	
	public void setElement(Object element) {
		this.element = element;
	}
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		if(dataType == Caption.class) {
			List<OperateType> types = CollectionUtil.createList(OperateType.ADD, OperateType.REPLACE);
			// Level stays 0 when the current element is not a Caption.
			int level = 0;
			if(element instanceof Caption) {
				level = ((Caption)element).getLevel();
			}
			SelectCaptionDialog dialog = new SelectCaptionDialog(null,OperateType.ADD, types, element, level);
			if(dialog.open()==Window.OK){
				refreshAfterInsertCaption(dialog.getSelectCaption());
			}
			// A null result leaves the cell value unchanged. The caption is applied through
			// refreshAfterInsertCaption instead.
			return null;
		}
		SelectionDialog.SelectionType selectionType;
		if(Quota.class == dataType) {
			selectionType=SelectionDialog.SelectionType.QUOTA;
		}else if(Material.class==dataType){
			selectionType=SelectionDialog.SelectionType.SYS_MATERIAL;
		}else {
			//默认选择清单
			selectionType=SelectionDialog.SelectionType.LISTING;
		}
		// The chosen mode, the operation type and the element configure the picker, which passes
		// picks to the receiver set on the next line.
		SelectionDialog selectDialog = SelectionDialog.getInstance(selectionType, operationType, element);
		selectDialog.setSelectionDialogReceiver(selectionDialogReceiver);
		selectDialog.open();
		
		return null;
	}

	/**
	 * 选择小节后刷新界面
	 * @param caption
	 */
	private void refreshAfterInsertCaption(Caption caption) {
		if(selectionDialogReceiver == null) {
			return;
		}
		// Only a ListingGridComposite receiver is refreshed, and only while it is not disposed.
		// Any other receiver is left alone.
		if(selectionDialogReceiver instanceof ListingGridComposite) {
			ListingGridComposite composite = (ListingGridComposite)selectionDialogReceiver;
			if(composite.isDisposed()) {
				return;
			}
			composite.refreshAfterInsertCaption(caption);
		}
	}
	@Override
	protected void defaultTextFocusLost() {
		super.defaultTextFocusLost();
	}
}
