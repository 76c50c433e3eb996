package com.drametia.atom.shell.util.inf;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.quota.AbstractAdjust;

/**
 * 调价明细Composite父类接口
 */
public interface IAdjustDetailComposite {
	
	/**
	 * 设置定额
	 * @param quota
	 */
	public void setQuota(Quota quota);
	/**
	 * 通知相关的Composite
	 * @param currAdjust
	 * @param changeType
	 */
	public void notifyRelativeComposite(AbstractAdjust currAdjust, int changeType);
	/**
	 * 修改一个调价,并显示
	 * @param code 调价代码
	 * @return 如果修改成功则返回true,否则返回false
	 */
	public boolean modifyAdjust(String code);
	
	/**
	 * 添加一个调价,并显示
	 * @param code 调价代码
	 * @return 如果添加成功则返回true,否则返回false
	 */
	public boolean addAdjust(String code);
	/**
	 * 设置定额内容
	 * @param content
	 */
	public void setContent(Content content);
}
