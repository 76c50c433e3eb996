/*
 * A provisional-sum line whose total is entered by hand rather than computed: calc only marks the
 * item as calculated. setTotal rounds each new total and notifies listeners, and the parent
 * category sums these totals. isSameItem compares items by name, unit and remark.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.support.tools.StringUtil;

/**
 * 专业工程暂估价cost类目下的item单项数据类
 */
public class ZYGCZGCostItem extends CostDetailItem{

	private static final int DEFAULT_INTERIM_PRECISION = -2;
	
	/**
	 * 单位 
	 */
	private String unit;
	
	/**
	 * 工作内容 
	 */
	private String workContent;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
    @Override
    public int calc( IProjectParam projParam ) {
        // No formula is run; the total already set through setTotal is the result.
        setCalced( true );
        return 0;
	}
	
	@Override
	public void setTotal( double total ) {
		// The incoming value is compared before rounding. A new value that rounds to the current
		// total is still stored and still notifies; only an exactly equal value is skipped.
		if(this.getTotal() != total){
			total = FuncMath.roundFloatTo(total, DEFAULT_INTERIM_PRECISION);
			super.setTotal(total);
			this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
        if (this.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }
        super.calcAuditNotify(src, msg);
	}
	
	/**
	 * 判断当前Item与给定实体是否是相同item，主要根据名称、单位、备注进行比对，存在一个不同则不相同
	 * 
	 * @param sourceItem 比对的item
	 * @return boolean
	 */
	public boolean isSameItem(ZYGCZGCostItem sourceItem){
		// Work content is not part of the comparison; two items differing only there count as the
		// same.
		if(StringUtil.sameStr(this.getName(), sourceItem.getName())
				&& StringUtil.sameStr(this.getUnit(), sourceItem.getUnit())
				&& StringUtil.sameStr(this.getRemark(), sourceItem.getRemark())){
			return true;
		}
		return false;
	}
	
	public String getWorkContent() {
		return workContent;
	}

	public void setWorkContent(String workContent) {
		this.workContent = workContent;
	}
	
}
