/*
 * Tab item that holds a ReportComposite and keeps it in step with selection changes. setControl
 * stores the composite only when the control is a ReportComposite. preview, selectionChanged and
 * refreshFuncStatus use that stored composite directly, so setControl must have been given one
 * first. A selection whose first element is a CostItem rooted in a Project publishes that cost
 * item through a static field of PrintCons, hands the project to the composite and refreshes it.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

public class ReportCTabItem extends CTabItem
    implements ISelectionTabListener, IRefreshFuncStatus
{
    private ReportComposite reportComposite;
    
    /**
     * Level string passed in at construction; this class only stores it and returns it from
     * getCurrentLevel.
     */
    private String currentLevel;
    
    public ReportCTabItem(CTabFolder parent, TabItemModel model,
        String currentLevel)
    {
        super(parent, SWT.NONE);
        this.setText(model.getName());
        this.currentLevel = currentLevel;
    }
    
    @Override
    public void setControl(Control control)
    {
        // Any other kind of control is dropped entirely: nothing is stored, and super.setControl
        // is skipped, so the tab keeps no control.
        if (!(control instanceof ReportComposite))
        {
            return;
        }
        this.reportComposite = (ReportComposite)control;
        // The parent's background is set before the control is attached to the tab.
        ColorUtils.setControlBackground(control.getParent());
        super.setControl(control);
    }
    
    public ReportComposite getReportComposite()
    {
        return reportComposite;
    }
    
    /**
     * 报告预览
     */
    public void preview()
    {
        reportComposite.refresh();
        reportComposite.loadReport();
    }
    
    @Override
    public void selectionChanged(ISelection selection)
    {
        if (!(selection instanceof StructuredSelection))
        {
            return;
        }
        StructuredSelection item = (StructuredSelection)selection;
        // Only the first element of a multi-selection is considered.
        if (!(item.getFirstElement() instanceof CostItem))
        {
            return;
        }
        CostItem costItem = (CostItem)item.getFirstElement();
        if (!(costItem.getRoot() instanceof Project))
        {
            return;
        }
        
        // 输送打印的指标
        PrintCons.costItem = costItem;
        // The cast cannot fail here because the root was checked to be a Project just above.
        reportComposite.setProject((Project)costItem.getRoot());
        reportComposite.refresh();
    }
    
    @Override
    public void refreshFuncStatus()
    {
        reportComposite.refreshFuncStatus();
    }
    
    public String getCurrentLevel()
    {
        return currentLevel;
    }
    
}
