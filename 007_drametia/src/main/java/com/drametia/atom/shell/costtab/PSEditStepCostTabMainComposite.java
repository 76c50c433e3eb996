/*
 * Main step-cost tab part for the step-entry edit view. It keeps the parent's behaviour with two
 * changes: the extra buttons are built inside a wrapper composite that starts hidden, and the cost
 * item status hook does nothing.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * 步骤输入
 *
 */
public class PSEditStepCostTabMainComposite extends StepCostTabMainComposite {

    /**
     * Single-column wrapper that holds the extra buttons, so they are hidden together as one
     * control.
     */
    private HComposite cmpOther;

    public PSEditStepCostTabMainComposite(Composite parent, Class<?> usingClass, int style) {
        super(parent, usingClass, style);
    }

    public PSEditStepCostTabMainComposite(Composite parent, int style) {
        super(parent, style);
    }

    public PSEditStepCostTabMainComposite(Composite parent, String schemeName) {
        super(parent, schemeName);
    }

    /** {@inheritDoc} */
    @Override
    protected void createOtherBtn(Composite cmpContainer) {
        // The wrapper fills horizontally with a one-column fill layout, and the parent builds its
        // buttons inside it rather than directly in cmpContainer.
        cmpOther = new HComposite(cmpContainer, SWT.NONE);
        cmpOther.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cmpOther.setLayout(LayOutUtil.createFillGridLayout(1));

        // 创建其他按钮
        super.createOtherBtn(cmpOther);

        // 初始隐藏
        WidgetFactory.hide(new Control[] {cmpOther});
    }

    /**
     * 步骤输入不需要设置该状态
     */
    protected void setAQWMSGFStatus(CostTab costTab, CostItem costItem) {

    }

}
