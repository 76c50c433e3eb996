/*
 * Adds a link to a source item, which can be stored as a relative path and later resolved against
 * an item. markLinkExpr records the path, buildLinkFromExpr resolves it and then clears it, and
 * remove hands off to the notifyRemove hook.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.StringUtil;

public class QuotaRelatedQtyExpression extends QtyExpression {
	protected BaseItem source;
	private String linkIDpath;
	public QuotaRelatedQtyExpression(){}
	public QuotaRelatedQtyExpression(BaseItem source) {
		this.source = source;
		// Setting sum to "1" also recomputes qty from the current expression value.
		setSum("1");
	}
	
	protected void genQty() {
		
	}

	public String getLinkIDpath() {
		return linkIDpath;
	}

	public void setLinkIDpath(String linkIDpath) {
		this.linkIDpath = linkIDpath;
	}
	
	@Override
	public BaseItem getSource() {
		return source;
	}
	public void setSource(BaseItem source) {
		this.source = source;
	}
	
	public void markLinkExpr() {
		if(source != null) linkIDpath = CostItemUtil.getRelativePath(source);
	}
	
	public void buildLinkFromExpr(CostItem item) {
		this.source = CostItemUtil.getItemByRelativePath(item, linkIDpath);
		linkIDpath = null;
	}
	
	protected void markIDPath(QuotaRelatedQtyExpression exp) {
		String path = this.getLinkIDpath();
		// With no stored path, the path is computed from this expression's source instead.
		if(StringUtil.isStringEmptyOrNull(path)) {
			exp.setLinkIDpath(CostItemUtil.getRelativePath(this.getSource()));
		} else
			exp.setLinkIDpath(path);
	}
	
	public void remove(CostItem mainItem, final CostItem relatedItem) {
		notifyRemove(mainItem, relatedItem);
	}

	/**
	 * 删除
	 * @param mainItem
	 * @param relatedItem 
	 */
	protected void notifyRemove(CostItem mainItem, final CostItem relatedItem) {

	}
}
