/*
 * Decides which cells of the quantity grid can be edited and which editor each one gets. Editing
 * requires the composite to allow changes and the row to be a QtyExpression or creator row.
 * Caption rows lock calc, isCollect, code and formula, reference rows lock every field, creator
 * rows lock code, and qty and isCollect are never editable. The formula column uses one shared
 * QtyExprCellEditor, and sum and calc on expression rows use one shared dialog editor. Each editor
 * is built and registered once, then reconfigured on every call with the project, element, field,
 * provider and the data viewer matching the row kind.
 */
package com.drametia.atom.shell.qty.viewersupport;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.CostItemRefQtyExpression;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.qty.QtyCalcTableComposite;
import com.drametia.atom.shell.qty.dialog.QtyExpressionDialog;
import com.drametia.atom.shell.qty.dialog.QtyListingEnvExpressionDialog;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * <p>工程量表达式单元格内容管理类</p>
 *
 */
public class QtyCompositeEdittingSupport extends DefaultEditingSupport {

	/** 工程量表单元格对话框*/
	private QtyDialogCellEditor qtyDialogCellEditor;
	/** 工程量创建节点数据显示类*/
	private QtyCalcCreatorDataViewer qtyCalcCreatorDataViewer;
	/** 工程量明细数据窗口*/
	private QtyCalcTableDataViewer qtyCalcTableDataViewer;
	/** 工程量表达式窗口*/
	private QtyCalcTableComposite qtyCalcTableComposite;
	/** 清单环境的工程量表达式对话框*/
	private QtyListingEnvExpressionDialog qtyListingEnvDialog;
	/**编辑器qty计算式单元格*/
	private QtyExprCellEditor qtyExprCellEditor;

	/**
	 * 构造函数
	 * @param gridTreeViewer
	 * @param fieldName
	 * @param mapDataViewers
	 * @param qtyCalcTableComposite
	 * @param qtyCalcTableDataViewer
	 * @param qtyCalcCreatorDataViewer
	 */
	public QtyCompositeEdittingSupport(GridTreeViewer gridTreeViewer, String fieldName,
			Map<Class<?>, AbstractDataViewer> mapDataViewers, QtyCalcTableComposite qtyCalcTableComposite,
			QtyCalcTableDataViewer qtyCalcTableDataViewer, QtyCalcCreatorDataViewer qtyCalcCreatorDataViewer) {
		// The composite and both data viewers are kept so each editor can be pointed at the right
		// viewer per row. The editor fields start null and are built on first use.
		super(gridTreeViewer, fieldName, mapDataViewers);
		this.qtyCalcTableComposite = qtyCalcTableComposite;
		this.qtyCalcCreatorDataViewer = qtyCalcCreatorDataViewer;
		this.qtyCalcTableDataViewer = qtyCalcTableDataViewer;
	}

	@Override
	public boolean canEdit(Object element) {

		// Checked first, so a read-only composite blocks every field on every row.
		if(!qtyCalcTableComposite.isCanModify()) 	return false;

		if(element instanceof QtyExpression || element instanceof GridItemCreator){
			// 修改汇总符号，汇总公式
			if ((element instanceof CaptionQtyExpression) && (
					"calc".equals(getFieldName()) || "isCollect".equals(getFieldName()) ||
					"code".equals(getFieldName()) || "formula".equals( getFieldName()	))) {
				return false;
			}
			else if (element instanceof CostItemRefQtyExpression){
				// Reference rows are read-only in every column.
				return false;
			}
			// 新建的节点编号不允许改
			if ((element instanceof GridItemCreator) && "code".equals(getFieldName())) {
				return false;
			}
			// 数量暂时不支持修改
			if ("qty".equals(getFieldName()) || "isCollect".equals(getFieldName()))	return false;
			
			// Fields that pass these checks still defer to the default editing rules.
			return super.canEdit(element);
		}

		return false;
	}

	/**
	 * @see EditingSupport#getCellEditor(Object)
	 */
	@Override
	public CellEditor getCellEditor(Object element) {
		
		if("formula".equals(getFieldName())) {
			return this.getQtyExprCellEditor(element);
		}
		else if(("sum".equals(getFieldName()) || "calc".equals(getFieldName())) && (element instanceof QtyExpression || element instanceof GridItemCreator)) {
			// Creator rows edit sum and calc as plain text through the default editor instead of
			// the dialog.
			if (element instanceof GridItemCreator) {
				return super.getCellEditor(element);
			}
			
			//自定义单元格
			if(qtyDialogCellEditor == null) {

				// The anonymous subclass ties the dialog editor to the shared
				// QtyListingEnvExpressionDialog instance. It is built and added to the viewer
				// once, and later calls reuse it.
				qtyDialogCellEditor = new QtyDialogCellEditor(this.getGrid()) {

					@Override
					public QtyExpressionDialog getQtyExprDialog() {
						return QtyListingEnvExpressionDialog.getInstance();
					}
				};
				gridTreeViewer.addNewCellEditor(qtyDialogCellEditor);
			}

			qtyListingEnvDialog = (QtyListingEnvExpressionDialog)qtyDialogCellEditor.getQtyExprDialog();

			ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
			// With no active project the default editor is returned, but the dialog editor stays
			// built for later calls.
			if(ph == null) return super.getCellEditor(element);

			// Each call re-targets the single shared editor at this cell, so its settings reflect
			// the most recent cell requested.
			qtyDialogCellEditor.setCurProject(ph.getProject());
			qtyDialogCellEditor.setElement(element);
			qtyDialogCellEditor.setGridTreeViewer(getGridTreeViewer());
			qtyDialogCellEditor.setFieldName(getFieldName());
			if (element instanceof GridItemCreator) {
				qtyDialogCellEditor.setGridDataViewer(qtyCalcCreatorDataViewer);
			}
			else {
				qtyDialogCellEditor.setGridDataViewer(qtyCalcTableDataViewer);
			}
			qtyDialogCellEditor.setGridTreeViewerProvider(qtyCalcTableComposite);

			return qtyDialogCellEditor;

		}
		
		return super.getCellEditor(element);
	}
	
	/**
	 * 编辑器qty计算式单元格
	 * @param element
	 * @return
	 */
	private CellEditor getQtyExprCellEditor(Object element) {
		
		// Built and registered on first use. Its project comes from ProjectViewUtils, not from the
		// project helper used for the dialog editor.
		if(qtyExprCellEditor == null){
			qtyExprCellEditor = new QtyExprCellEditor(getGrid());
			gridTreeViewer.addNewCellEditor(qtyExprCellEditor);
		}
		
		Project project = ProjectViewUtils.getActiveProject();
		
		qtyExprCellEditor.setCurProject(project);
		qtyExprCellEditor.setElement(element);
		qtyExprCellEditor.setGridTreeViewer(getGridTreeViewer());
		qtyExprCellEditor.setFieldName(getFieldName());
		// Creator rows get the creator viewer, so a chosen formula goes through its confirm prompt
		// and null-host handling; other rows use the table viewer.
		if (element instanceof GridItemCreator) {
			qtyExprCellEditor.setGridDataViewer(qtyCalcCreatorDataViewer);
		}
		else {
			qtyExprCellEditor.setGridDataViewer(qtyCalcTableDataViewer);
		}
		qtyExprCellEditor.setGridTreeViewerProvider(qtyCalcTableComposite);
		
		return qtyExprCellEditor;
	}

	@Override
	public void setValue(Object element, Object value) {
		super.setValue(element, value);
	}



}
