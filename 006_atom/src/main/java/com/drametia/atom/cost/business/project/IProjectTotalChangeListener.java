/*
 * Single-method callback asking a listener to refresh the project investment total.
 */
package com.drametia.atom.cost.business.project;

public interface IProjectTotalChangeListener
{
    /**
     * 更新工程的投资总价
     */
    public void updateProjectTotal();
}
