/*
 * Base for cost nodes that report their total under a fee tag.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostItem;

public abstract class CostDetail extends CostItem {
    public abstract String getFeeTag();
}
