/*
 * Tab item that wraps a SurveyComposite and the MonFileSetComposite it contains, passing
 * selections, refreshes, focus and common-action state on to them. setControl always attaches the
 * control to the tab, but it captures the two composites only when the control is a
 * SurveyComposite. refreshView and buildCommonActionStatus return early while nothing is captured.
 * setTabFocus, selectionChanged and the switch hooks use the fields without a check. Before the
 * tab or view is switched, doApplyAction is called on the file-set composite, and isDirty reports
 * that composite's dirty state.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.IChangeableView;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.IBuildCommonActionStatus;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.atom.shell.project.monfile.composite.MonFileSetComposite;
import com.drametia.atom.shell.survey.SurveyComposite;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

public class SurveyCTabItem extends CTabItem implements ISelectionTabListener, IViewNeedRefresh,
    IChangeableView, IBuildCommonActionStatus
{
    private SurveyComposite surveyComposite;
    
    private MonFileSetComposite monFileSetComposite;
    
    /**
     * Level string from the constructor; it is only exposed through getCurrentLevel.
     */
    private String currentLevel;
    
    public SurveyCTabItem(CTabFolder parent, TabItemModel model, String currentLevel)
    {
        super(parent, SWT.NONE);
        this.setText(model.getName());
        this.currentLevel = currentLevel;
    }
    
    @Override
    public void setControl(Control control)
    {
        super.setControl(control);
        // Unlike the report tab, the control is attached whatever its type; only the field capture
        // depends on it being a SurveyComposite.
        if (!(control instanceof SurveyComposite))
        {
            return;
        }
        this.surveyComposite = (SurveyComposite)control;
        // The file-set composite reference is cached once, when the control is attached.
        this.monFileSetComposite = surveyComposite.getMonFileSetComposite();
    }
    
    @Override
    public void selectionChanged(ISelection selection)
    {
        if (!(selection instanceof StructuredSelection))
        {
            return;
        }
        StructuredSelection item = (StructuredSelection)selection;
        // The two checks are independent, not else-if. A first element that is both an ISurvey and
        // a CostItem reaches both setters, the survey holder first.
        if(item.getFirstElement() instanceof ISurvey )
        {
        	 ISurvey isurvey = (ISurvey)item.getFirstElement();
             surveyComposite.setSurveyHolder(isurvey);
        }
        if(item.getFirstElement() instanceof CostItem )
        {
            CostItem costItem = (CostItem)item.getFirstElement();
            surveyComposite.setCostItem(costItem);
        }
    }
    
    /**
     * Behaves the same as doBeforeSwitchView; the changeableView argument is not used.
     */
    public void doBeforeSwitchTab(IChangeableView changeableView)
    {
        monFileSetComposite.doApplyAction();
    }
    
    public void setTabFocus()
    {
        surveyComposite.setFocus();
    }
    
    @Override
    public void refreshView()
    {
        if (surveyComposite == null)
        {
            return;
        }
        surveyComposite.refreshView();
    }
    
    @Override
    public void doBeforeSwitchView(IChangeableView changeableView)
    {
        monFileSetComposite.doApplyAction();
    }
    
    @Override
    public boolean isDirty()
    {
        // Yields false when no file-set composite was captured or it has been disposed, so a
        // disposed widget is never asked for its dirty state.
        return monFileSetComposite == null || monFileSetComposite.isDisposed()
            ? false : monFileSetComposite.isDirty();
    }
    
    public String getCurrentLevel()
    {
        return currentLevel;
    }
    
    @Override
    public void buildCommonActionStatus()
    {
        if (this.surveyComposite == null)
        {
            return;
        }
        // When the composite offers ICommonActionForView, its status map drives the common
        // actions. Otherwise they are all set to false through setAllCommonActionStatus.
        if (this.surveyComposite instanceof ICommonActionForView)
        {
            CommonActionUtils.changeCommonActionStatus(this.surveyComposite.buildCommonActionStatusMap());
        }
        else
        {
            CommonActionUtils.setAllCommonActionStatus(false);
        }
    }
    
}
