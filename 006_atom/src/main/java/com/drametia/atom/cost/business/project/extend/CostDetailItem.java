package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostItem;

/**
 * 作为父类，可以用来区分类型
 */
public class CostDetailItem extends CostItem {
}
