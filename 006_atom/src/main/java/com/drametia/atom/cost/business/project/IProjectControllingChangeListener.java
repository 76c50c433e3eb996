/*
 * Single-method callback asking a listener to refresh the project bid score.
 */
package com.drametia.atom.cost.business.project;

public interface IProjectControllingChangeListener
{
    /**
     * 更新投标评分
     */
    public void updateProjectBidScore();
}
