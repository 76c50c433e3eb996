/*
 * Shows an "审核精度" settings item whose content area stacks an AuditPrecisionComposite over a red
 * note, in a one-column composite; the getter gives callers that precision composite.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ParamAuditPrecisionComposite extends ParamConfigContentItemComposite {

    private AuditPrecisionComposite auditPreisionComposite;
    
    public ParamAuditPrecisionComposite(Composite parent, Project project) {
        super(parent, "审核精度", project);
    }

    @Override
    protected void createContentArea() {
        Composite parent = this.createNumColumnsComposite(1, this.compContent);
        auditPreisionComposite = new AuditPrecisionComposite(parent, this.project);
        createOtherArea(parent);
    }

    private void createOtherArea(Composite parent) {
        HLabel tipLabel = WidgetFactory.createHLabel(parent, "说明：设定的精度值指保留到的小数位数（允许0-7位）。", SWT.NONE);
        tipLabel.setForeground(ColorUtils.COLOR_RED);
        // The note fills the width without taking extra height and is indented 5 pixels.
        GridDataFactory.fillDefaults().grab(true, false).indent(5, 0).applyTo(tipLabel);
    }

    /**
     * Returns null until createContentArea has run.
     */
    public AuditPrecisionComposite getAuditPreisionComposite() {
        return auditPreisionComposite;
    }
}
