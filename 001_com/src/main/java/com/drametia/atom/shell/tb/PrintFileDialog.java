/*
 * Maximized, resizable dialog with no button bar that embeds a ReportComposite for the project and
 * preselects a report scheme. The scheme is chosen by a rule. buildSchemeCondset turns the
 * project's pricing mode, cost quota and compilation type into conditions. The anonymous
 * ReportComposite then adds a region condition and asks the report scheme rule for its conclusion.
 * The result is stored in defSchemeName inside createTopSchemePart and selected after refresh.
 */
package com.drametia.atom.shell.tb;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 打印文件对话框
 */
public class PrintFileDialog extends CommonDialog
{
    private Project          project;
    private ReportComposite  reportComposite;
    /**
     * Set as a side effect of the createTopSchemePart override and read when selecting the scheme;
     * it stays null until that hook has run.
     */
    private String           defSchemeName;
    private String    title;

    public PrintFileDialog(Shell parentShell, Project project, String title)
    {
        super(parentShell);
        setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);

        this.project = project;
        this.title = title;
    }

    @Override
    protected void initializeBounds()
    {
        super.initializeBounds();
        // Maximizes after the base class has computed the initial bounds, so the dialog opens at
        // full size.
        getShell().setMaximized(true);
    }
    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite cmpParent = (Composite) super.createDialogArea(parent);
        cmpParent.setLayout(new FillLayout());

        reportComposite = new ReportComposite(cmpParent, SWT.NONE, project)
        {
            @Override
            protected void createTopSchemePart(Composite composite)
            {
                super.createTopSchemePart(composite);
                PrintFileDialog.this.defSchemeName = getChoiceSchemeName();
            }

            public String getChoiceSchemeName()
            {
                Project prj = getProject();
                CondSet cs = PrintFileDialog.this.buildSchemeCondset(prj);
                // Adds the region condition: 福建 when the project uses the XM cost quota, otherwise
                // 厦门.
                if(CostQuotaUtil.isXMCostQuota(prj))
                    cs.addCond("地区", "福建", "福建");
                else
                    cs.addCond("地区", "厦门", "厦门");

                Rule reportSchemeRule = this.getReportCompositeCtrl().getReportSchemeRule();
                // The scheme name is whatever the report scheme rule concludes for the combined
                // conditions.
                return reportSchemeRule.getConclusion(cs);
            }
        };
        reportComposite.refresh();
        reportComposite.selectReportScheme(defSchemeName);

        return cmpParent;
    }

    /** 根据工程的计价方式、费用定额和编制类型生成报表方案条件 */
    protected CondSet buildSchemeCondset(Project prj)
    {
        String bjlx = prj.getSurveyBZLX();
        CondSet cs = new CondSet("", "");
        String jjfs = prj.getSurveyJJLX();
        // Branches are tested in order, so a project priced by 模拟清单计价 gets 17模拟清单 even if it would
        // also pass the 17, 16 or 13 checks. Only the fallback 08 branch also records the pricing
        // mode.
        if(StringUtil.sameStr(jjfs, "模拟清单计价"))
            cs.addCond("费用定额", "17模拟清单", "17模拟清单");
        else if(CostQuotaUtil.is17CostQuota(prj))
            cs.addCond("费用定额", "17取费", "17取费");
        else if(CostQuotaUtil.is16CostQuota(prj))
            cs.addCond("费用定额", "16取费", "16取费");
        else if(CostQuotaUtil.is13CostQuota(prj))
            cs.addCond("费用定额", "13取费", "13取费");
        else
        {
            cs.addCond("费用定额", "08取费", "08取费");
            cs.addCond("计价方式", jjfs, jjfs);
        }
        // Every branch path ends by adding the compilation type, whatever its value.
        cs.addCond("编制类型", bjlx, bjlx);
        return cs;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
       // Returning null means no OK or Cancel buttons are created for this dialog.
       return null; 
    }
    
    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);

        // The window title comes from the caller.
        newShell.setText(title);

    }

}
