/*
 * Panel holding one group titled for unified precision settings. Inside it is a PrecisionComposite
 * built for the project's cost quota and unit-cost flag and filled from the project. The inner
 * panel is exposed through getAuditPreComposite.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class AuditPrecisionComposite extends HComposite {
  private Project project;
  private PrecisionComposite auditPreComposite;

  public AuditPrecisionComposite(Composite parent, Project project) {
    super(parent, SWT.NONE);
    // Fills its parent and grabs spare space in both directions, so the group and the precision
    // grid stretch with the container.
    GridLayoutFactory.fillDefaults().applyTo(this);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
    this.project = project;
    createContent(this);
  }

  private void createContent(HComposite parent) {
    Group leftGroup = new HGroup(parent, SWT.NONE);
    leftGroup.setText("统一精度设置"); //$NON-NLS-1$
    leftGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    leftGroup.setLayout(new GridLayout());

    
    auditPreComposite =
        new PrecisionComposite(leftGroup, project.getCostQuotaName(), true, project.isUnitCost());
    auditPreComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // The precision grid is given the project as input, so it shows that project's current
    // settings.
    if (project != null) {
      auditPreComposite.setGridInput(project);
    }

  }

  /**
   * <p>
   * 获取审计精度设置
   * </p>
   * @return PrecisionComposite
   */
  public PrecisionComposite getAuditPreComposite() {
    return auditPreComposite;
  }

}
