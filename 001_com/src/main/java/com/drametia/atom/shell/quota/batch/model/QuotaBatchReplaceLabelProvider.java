/*
 * Colours a cell of a QuotaBatchReplaceModel row red when the row's remark holds the marker for
 * that column: repeated quota on the new code column, name mismatch on the new name column, unit
 * mismatch on the new unit column. Every other case uses the inherited foreground.
 */
package com.drametia.atom.shell.quota.batch.model;

import com.drametia.atom.shell.quota.batch.util.QuotaBatchReplaceUtil;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.swt.graphics.Color;

public class QuotaBatchReplaceLabelProvider extends DefaultColumnLabelProvider {

	/**
	 * One provider is made per column, and the field name given here decides which marker its
	 * cells check.
	 */
	public QuotaBatchReplaceLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}

	@Override
	public Color getForeground(Object element) {
		if (element instanceof QuotaBatchReplaceModel) {
			QuotaBatchReplaceModel model = (QuotaBatchReplaceModel) element;
			// An empty remark has no markers, so the default colour is returned before any
			// contains call.
			if (StringUtil.isStringEmptyOrNull(model.getRemark())) {
				return super.getForeground(element);
			}
			if (QuotaBatchReplaceUtil.NEW_QUOTA_CODE.equals(this.getFieldName())) {
				if (model.getRemark().contains(QuotaBatchReplaceUtil.MUL_QUOTA)) {
					return ColorUtils.COLOR_RED;
				}
			} else if (QuotaBatchReplaceUtil.NEW_QUOTA_NAME.equals(this.getFieldName())) {
				if (model.getRemark().contains(QuotaBatchReplaceUtil.DIF_NAME)) {
					return ColorUtils.COLOR_RED;
				}
			} else if (QuotaBatchReplaceUtil.NEW_QUOTA_UNIT.equals(this.getFieldName())) {
				if (model.getRemark().contains(QuotaBatchReplaceUtil.DIF_UNIT)) {
					return ColorUtils.COLOR_RED;
				}
			}
		}
		return super.getForeground(element);
	}

}
