/*
 * Supplies cell values for the creator row, the placeholder row used to add a quantity expression.
 * Every field on that row reads as empty text. A non-empty edit asks for confirmation, then runs
 * the matching command or recalculation with a null host expression and refreshes the sum status.
 * Every path that does not return early still passes the edit on to the parent viewer.
 */
package com.drametia.atom.shell.qty.viewersupport;

import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.qty.QtyCalcTableComposite;
import com.drametia.atom.shell.qty.command.QtyNameCommand;
import com.drametia.atom.shell.qty.command.QtyPositionCommand;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

/**
 * <p>计算表创建节点数据显示类</p>
 *
 */
public class QtyCalcCreatorDataViewer extends QtyCalcTableDataViewer {

	/**
	 * 构造
	 */
	public QtyCalcCreatorDataViewer() {
		super();
	}

	/**
	 * 构造
	 * @param composite
	 */
	public QtyCalcCreatorDataViewer(QtyCalcTableComposite composite) {
		super(composite);
	}

	/* (non-Javadoc)
	 * @see com.drametia.atom.shell.qty.viewersupport.QtyCalcTableDataViewer#setComposite(com.drametia.atom.shell.qty.QtyCalcTableComposite)
	 */
	@Override
	public void setComposite(QtyCalcTableComposite composite) {
		this.composite = composite;
	}

	/* (non-Javadoc)
	 * @see com.drametia.atom.shell.qty.viewersupport.QtyCalcTableDataViewer#getFieldValue(java.lang.Object, java.lang.String)
	 */
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// Creator rows hold no values, so every field shows empty text, including fields the
		// parent would evaluate.
		if (obj instanceof GridItemCreator) {
			return "";
		}

		return super.getFieldValue(obj, fieldName);
	}

	/* (non-Javadoc)
	 * @see com.drametia.atom.shell.qty.viewersupport.QtyCalcTableDataViewer#setFieldValue(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		// Null or empty input on a creator row, and any edit on another kind of row, skip straight
		// to the parent call.
		if (obj instanceof GridItemCreator && element != null) {
			if (!element.equals("")) {
				
				// Declining the prompt returns NONE before any command runs, so the model is left
				// untouched.
				if (!openConfirm()) {
					return RefreshType.NONE;
				}

				String newData = element.toString().trim();

				if ("name".equalsIgnoreCase(fieldName)){
					this.execute(new QtyNameCommand(item, formula, null, newData));
				}
				else if ("position".equalsIgnoreCase(fieldName)){
					this.execute(new QtyPositionCommand(item, formula, null, newData));
				}
				else if ("calc".equalsIgnoreCase(fieldName)) {
					// 重算
					this.reCalc(newData, null, true);
				}
				else if ("sum".equalsIgnoreCase(fieldName)) {
					// Only text Double.valueOf accepts gets through, so "12.5" passes while "QDL"
					// or "abc" return NONE. The table viewer, by contrast, allows QDL.
					try {
						Double.valueOf(newData);
					} catch (NumberFormatException e) {
						return RefreshType.NONE;
					}

					this.reCalc(newData, null,false);
				}
				else if ("formula".equalsIgnoreCase(fieldName)){
					// Passes the raw element, not the trimmed text, because setFormulaValue acts
					// only on a Tuple carrying the chosen Formula.
					this.setFormulaValue(null, element);
				}

				// 刷新状态栏
				this.refreshSumStatus();
			}
		}

		return super.setFieldValue(obj, fieldName, element);
	}

}
