/*
 * Shows or hides QuotaBatchReplaceModel rows by the chosen QuotaBatchReplaceFilterType; other
 * elements are always hidden.
 */
package com.drametia.atom.shell.quota.batch.model;

import com.drametia.atom.shell.quota.batch.util.QuotaBatchReplaceUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class QuotaBatchReplaceFilter extends ViewerFilter {
	private QuotaBatchReplaceFilterType filterType;

	public QuotaBatchReplaceFilter(QuotaBatchReplaceFilterType filterType) {
		this.filterType = filterType;
	}

	public QuotaBatchReplaceFilterType getFilterType() {
		return filterType;
	}

	/**
	 * The type is read on every select call, so a change here applies to the rows once the viewer
	 * refreshes.
	 */
	public void setFilterType(QuotaBatchReplaceFilterType filterType) {
		this.filterType = filterType;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof QuotaBatchReplaceModel) {
			QuotaBatchReplaceModel model = (QuotaBatchReplaceModel) element;
			boolean flag = true;

			// ALL_FILTER and SIG_QUOTA_FILTER reach the default branch and keep every model row.
			switch (filterType) {
			case DIF_NAME_FILTER:
				flag = filterMatchCond(model, QuotaBatchReplaceUtil.DIF_NAME);
				break;
			case DIF_UNIT_FILTER:
				flag = filterMatchCond(model, QuotaBatchReplaceUtil.DIF_UNIT);
				break;
			case MUL_QUOTA_FILTER:
				flag = filterMatchCond(model, QuotaBatchReplaceUtil.MUL_QUOTA);
				break;
			case NO_QUOTA_FILTER:
				flag = filterNo(model);
				break;
			default:
				break;
			}
			return flag;
		}
		return false;
	}

	private boolean filterNo(QuotaBatchReplaceModel model) {
		if (model == null) {
			return false;
		}
		// A row counts as not found when it has no new quota or the new quota's number is null or
		// empty.
		if (model.getNewQuota() == null || StringUtil.isStringEmptyOrNull(model.getNewQuota().getNumber())) {
			return true;
		}else {
			return false;
		}
	}

	private boolean filterMatchCond(QuotaBatchReplaceModel model, String matchStr) {
		if (model == null) {
			return false;
		}
		// The remark is matched by substring, so one remark can carry several markers; for example
		// a remark holding both DIF_NAME and DIF_UNIT passes both filters, but only when a new
		// quota is set.
		if (model.getNewQuota() != null && !StringUtil.isStringEmptyOrNull(model.getRemark())) {
			if (model.getRemark().contains(matchStr)) {
				return true;
			}
		}
		return false;
	}

}
