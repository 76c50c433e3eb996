/*
 * Shows materials and their secondary content rows in a grid tree with cell editing turned off,
 * and passes a chosen row back to a dialog. The constructor stores the receiver.
 * setContentProvider and setDataViewer bind the content provider and one viewer per row class.
 * createGridPart turns off cell selection and hooks a double-click listener, which later hands the
 * first selected item to the receiver on the UI thread. getSelectMate turns the first selected row
 * into a Material. setFirstSelect selects row 0 once input has been set.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.util.grid.MateContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * 工料机选择列表组件
 */
public class SelectMaterialComposite extends BaseGridComposite {
	/**
	 * Receives the double-clicked item through insertSelection; the owning dialog passes itself
	 * here.
	 */
	private IDialog receiver;
	/**
	 * Name of the grid scheme handed to the base class constructor.
	 */
	private static final String schemeName = "selectMaterialGridScheme.xml";
	
	public SelectMaterialComposite(Composite parent, int style, IDialog receiver) {
		super(parent, schemeName, style);
		this.receiver = receiver;
	}

	@Override
	public Composite createBottomPart(Composite parent) { 
		return null;
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	public void setContentProvider() {
		//决定列表的ContentProvider
		gridTreeViewer.setContentProvider(new MateContentProvider());
	}

	public void setDataViewer() {
		// 绑定材料 的UI显示
		columnGenerator.registDataViewer(Material.class, new MaterialDataViewer());
		// 绑定次生材料 的UI显示
		columnGenerator.registDataViewer(Content.class, new ContentDataViewer());
	}
	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// Makes selection work on whole rows, which doDoubleEvent and getSelectMate read through
		// grid.getSelection.
		grid.setCellSelectionEnabled(false);
		//添加双击事件
		createGridEvent();
	}
	
	/**
	 * The anonymous subclass leaves hookEditingSupport empty, so no cell editors are attached and
	 * rows are read-only.
	 */
	protected void createGridTreeViewer(Composite parent) {
		//重写hookEditingSupport，禁用单元格编辑
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER| SWT.V_SCROLL| SWT.H_SCROLL){

			@Override
			protected void hookEditingSupport(Control control) {
			}
		};
	}
	
	private void createGridEvent() {
		//双击事件
		gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() { 
			public void doubleClick(final DoubleClickEvent event) {
				doDoubleEvent();
			}
		});
	}
	
	/**
	 * 选中行执行双击事件
	 */
	protected void doDoubleEvent() {
		// Declared final because the Runnable below reads it after this method returns.
		final GridItem[] selection = grid.getSelection();
		if(CollectionUtil.isEmpty(selection)){
			return;
		}
		//外部调用置于异步环境中运行
		Display.getCurrent().asyncExec(new Runnable() {
			@Override
			public void run() {				
				// Only the first selected item is passed, even when several rows are selected.
				receiver.insertSelection(selection[0]);
			}
		}); 
	}
	
	/**
	 * 获取当前选择的材料
	 * @return Material
	 */
	public Material getSelectMate() {
		GridItem[] selection = grid.getSelection();
		if (CollectionUtil.isEmpty(selection))
			return null;
		
		GridItem gridItem = selection[0];
		Object data = gridItem.getData();
		// A Material row returns itself. A Content row returns its owner, but only when that owner
		// is a Material. Any other data, or a row with no selection, gives null.
		if (data instanceof Material)
			return (Material) data;
		
		if (data instanceof Content) {
			Content content = (Content) data;
			IBaseItem owner = content.getOwner();
			if (owner instanceof Material)
				return (Material) owner;
		}
		return null;
	}
	
	public void setFirstSelect() {
		// Row 0 is selected only after setInput has given the viewer a non-null input.
		Object input = gridTreeViewer.getInput();
		if(input != null)
			grid.setSelection(0);
	}

	@Override
	public void setInput(Object obj) {
		super.setInput(obj);
	}
}
