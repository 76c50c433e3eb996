/*
 * Tab item that holds a SurveyProjectFeatureComposite and passes it the CostItem that is first in
 * each structured selection. Other selections are ignored. setControl casts whatever control it
 * receives, so the control must be that composite, and selectionChanged relies on setControl
 * having run first.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.yjba17v2_0.SurveyProjectFeatureComposite;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

public class YJCTabItem extends CTabItem
    implements ISelectionTabListener
{
    private SurveyProjectFeatureComposite yjFeatureComposite;
    
    /**
     * Level string from the constructor, returned unchanged by getCurrentLevel.
     */
    private String currentLevel;
    
    public YJCTabItem(CTabFolder parent, TabItemModel model, String currentLevel)
    {
        super(parent, SWT.NONE);
        this.setText(model.getName());
        this.currentLevel = currentLevel;
    }
    
    @Override
    public void setControl(Control control)
    {
        // The control is attached to the tab before the cast. If the control is of another type,
        // the cast throws after the control has already been set.
        super.setControl(control);
        this.yjFeatureComposite = (SurveyProjectFeatureComposite)control;
    }
    
    @Override
    public void selectionChanged(ISelection selection)
    {
        if (!(selection instanceof StructuredSelection))
        {
            return;
        }
        StructuredSelection item = (StructuredSelection)selection;
        if (item.getFirstElement() instanceof CostItem)
        {
            CostItem costItem = (CostItem)item.getFirstElement();
            yjFeatureComposite.setCostItem(costItem);
        }
    }
    
    public String getCurrentLevel()
    {
        return currentLevel;
    }
    
}
