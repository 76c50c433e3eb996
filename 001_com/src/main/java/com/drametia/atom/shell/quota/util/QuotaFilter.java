/*
 * A viewer filter that shows only Quota elements whose name contains the filter text. When
 * findByDef is set, a quota must also have an empty library definition, which marks it as a
 * supplementary quota. An empty or unset filter text lets every quota through.
 */
package com.drametia.atom.shell.quota.util;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class QuotaFilter extends ViewerFilter
{
    /** 
     * 该类用于 定额 的过滤操作
     */
 

    /** 定额过滤 的属性名称 */
    private String name;
    
    /** 定额过滤属性取值，如果为true 则只保留名称匹配的补充定额， 默认为false*/
    private boolean isFindByDef = false;
    
    /** 
    * 实现父类的 select 方法进行具体的过滤操作
    * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
    */

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element)
    {
        // Any element that is not a Quota, including parent rows in a tree, is hidden.
        if (!(element instanceof Quota))
        {
            return false;
        }
        Quota quota = (Quota) element;
        return matched(quota);
    }
    

    public void setName(String name)
    {
        this.name = name;
    }
    


    public void setFindByDef(boolean isFindByDef)
    {
        this.isFindByDef = isFindByDef;
    }

    /**
     * 过滤操作说明 
     * <p>
     * 1  返回的结果只包含 属性名称值与之相同的定额  并且该定额是 补充定额<br/>
     * 2  返回的结果只包含 属性名称值与之相同的定额
     * </p>
     *
     * 
     * @param quota 
     * @return boolean 根据参数判断 1 or 2
     */
    private boolean matched(Quota quota)
    {
        boolean foundByName = findByName(quota);
        if (! isFindByDef)
        {
            return foundByName;
        }
        else if (isSupplyQuota(quota) && foundByName)
        {
            return true;
        }
        return false;
    }

    /** 
     * 该方法判断定额名称是否包含过滤名称
     * @param quota
     * @return
     */
    private boolean findByName(Quota quota)
    {
        // An empty filter matches all quotas. Otherwise the match is a case-sensitive substring
        // check, so "ab" matches "xaby" but not "AB". The quota's name must not be null.
        if (StringUtil.isStringEmptyOrNull(name))
        {
            return true;
        }
        String name = quota.getName();
        if (name.indexOf(this.name) >= 0)
        {
            return true;
        }
        return false;
    }

    

    /** 
     * 判断是否为 补充定额
     * @param quota
     * @return
     */
    private boolean isSupplyQuota(Quota quota)
    {
        // A quota counts as supplementary when its library code is null or empty.
        return StringUtil.isStringEmptyOrNull(quota.getQuotaDef());
    }
}
