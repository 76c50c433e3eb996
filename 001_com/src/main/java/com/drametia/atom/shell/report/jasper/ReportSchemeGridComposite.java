/*
 * Grid of report schemes and their reports. It adds viewers keyed by row type, builds no top or
 * bottom part, and reports the checked scheme rows to scheme-selection listeners.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.shell.report.jasper.listener.IReportSchemeSelectionListiner;
import com.drametia.atom.shell.util.grid.dataviewer.ReportDataViewerEx;
import com.drametia.atom.shell.util.grid.dataviewer.ReportSchemeDataViewerEx;
import com.drametia.basic.ui.grid.GridUtil;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ReportSchemeGridComposite extends ReportDataGridComposite
implements IReportSchemeSelectionListiner
{
    
    public ReportSchemeGridComposite(Composite parent, String schemeName)
    {
        super(parent, schemeName);
    }

    @Override
    public void setDataViewer()
    {
        super.setDataViewer();
        // Registered after the parent's viewers. Scheme rows are paired with ReportDataViewerEx
        // and report rows with ReportSchemeDataViewerEx, each sharing the checked-item list and
        // the grid.
        columnGenerator.registDataViewer(ReportSchemeItem.class,
            new ReportDataViewerEx(getCheckedItems(), grid, this));
        columnGenerator.registDataViewer(ReportItem.class,
                new ReportSchemeDataViewerEx(getCheckedItems(), grid, this));
    }

    @Override
    public Control createTopPart(Composite parent)
    {
        return null;
    }

    @Override
    public Composite createBottomPart(Composite parent)
    {
        return null;
    }
    
    @Override
    protected void afterSetInput() {
        super.afterSetInput();
    }

    @Override
    public List<ReportSchemeItem> getCheckSchemeItems()
    {
        // Returns only checked rows of type ReportSchemeItem; checked report rows are left out.
        return GridUtil.getCheckItems(grid, ReportSchemeItem.class);
    }
    
}
