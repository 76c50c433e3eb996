/*
 * Wraps each grid column's editing support and label provider so that editing can be locked or
 * unlocked for every column at once. The constructor builds the wrappers and installs them on the
 * columns. changeEditStatus passes one flag to all of them, which gates edits and switches the
 * cell background.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.basic.ui.grid.ColumnGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;

public class FeeRateCompositeGridCtrl
{
    /**
     * 可锁住的编辑
     */
    private List<FeeRateEdittingSupport> lockEdittingSupports;
    
    private List<FeeRateLabelProvider> lockLabelProviders;
    
    public FeeRateCompositeGridCtrl(FeeRateComposite feeRateComposite, GridTreeViewer viewer, ColumnGenerator columnGenerator)
    {
        setEdittingSupport(feeRateComposite, viewer, columnGenerator);
    }
    
    public void changeEditStatus(boolean canEdit)
    {
        for (FeeRateEdittingSupport work : lockEdittingSupports)
        {
            work.setCanEdit(canEdit);
        }
        
        for(FeeRateLabelProvider provider : lockLabelProviders)
        {
            provider.setCanEdit(canEdit);
        }
    }
    
    public void setEdittingSupport(FeeRateComposite feeRateComposite, GridTreeViewer viewer, ColumnGenerator columnGenerator)
    {
        // The lists are replaced on each call, so changeEditStatus only reaches wrappers made by
        // the latest call.
        lockEdittingSupports = new ArrayList<FeeRateEdittingSupport>();
        lockLabelProviders = new ArrayList<>();
        Map<String, GridViewerColumn> colViewerList = columnGenerator.getColumnViewers();
        // With no columns both lists stay empty and changeEditStatus does nothing.
        if(colViewerList.isEmpty())
        {
            return;
        }
        for(Map.Entry<String, GridViewerColumn> colViewer : colViewerList.entrySet())
        {
            GridViewerColumn gridViewerColumn = colViewer.getValue();
            //编辑支持
            FeeRateEdittingSupport lockEdittingSupport = new FeeRateEdittingSupport(gridViewerColumn.getViewer(), gridViewerColumn.getEditingSupportex(), feeRateComposite);
            lockEdittingSupports.add(lockEdittingSupport);
            gridViewerColumn.setEditingSupport(lockEdittingSupport);
            
            //标签渲染
            CellLabelProvider cellLabelProvider = colViewer.getValue().getLabelProvider();
            // The map key is passed as the provider's field name, and the column's current label
            // provider becomes the delegate.
            FeeRateLabelProvider labelProvider = new FeeRateLabelProvider(colViewer.getKey(), cellLabelProvider);
            lockLabelProviders.add(labelProvider);
            gridViewerColumn.setLabelProvider(labelProvider);
        }
    }
    
}
