/*
 * Holds the logic behind a fee-rate panel: it builds the SWT listeners for the panel's "show
 * related" check box and its apply button, and it applies the panel's fee settings to the panel's
 * current cost item. applyItem dispatches on the item's type to applyUnitProject or
 * applySpecListing. Both paths change the fee setting from the composite's condition set, template
 * and scheme, then apply rates. Next they either set the quota template or reapply rates to
 * quotas, zero one rate where it cannot be calculated, notify downward then upward, and
 * recalculate the root project. getVisibeArray and getButtonTextArray describe three dialog check
 * boxes, indexed in the same order as applyItem's three flags.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.IFeeRateExtend;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.feerate.service.BatchSetFeeRateServiceImpl;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

public class FeeRateCompositeCtrl
{
    /**
     * The panel this controller reads its state from (cost item, condition set, template, scheme
     * name, user-rate flag) and whose rule grid it refreshes; it is set once in the constructor.
     */
    private FeeRateComposite composite;

    public FeeRateCompositeCtrl(FeeRateComposite composite)
    {
        this.composite = composite;
    }

    /**
     * @Description: 创建显示关联Listener
     */
    SelectionListener buildShowRelateListener()
    {
        SelectionListener listener = new SelectionAdapter()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                Button button = (Button) e.getSource();
                // A selected check box means only related rows are shown, so showAll receives the
                // inverted selection.
                composite.getRateComposite().getContenProvider().setShowAll(!button.getSelection());
                // The visible rows change with the filter, so the old selection is cleared before
                // the refresh and focus is then given back to the grid.
                composite.getRateComposite().getRuleGridTreeViewer().getGrid().deselectAll();
                composite.getRateComposite().getRuleGridTreeViewer().refresh();
                composite.getRateComposite().getRuleGridTreeViewer().getGrid().setFocus();
            }
        };

        return listener;
    }

    SelectionListener buildRateApplyListener()
    {
        SelectionListener listener = new SelectionAdapter()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {

                // The dialog is given the outer controller, not the anonymous listener; open() is
                // followed by restoring focus to the grid.
                FeeRateApplyDialog dialog = new FeeRateApplyDialog(composite.getShell(), FeeRateCompositeCtrl.this);
                dialog.open();
                composite.getRateComposite().getRuleGridTreeViewer().getGrid().setFocus();
            }
        };

        return listener;
    }

    public void applyItem(boolean applySpecListing, boolean applyQuota, boolean applyRate)
    {
        // All inputs are read from the composite at call time, so they reflect whatever the panel
        // currently shows; items that are neither SpecListing nor UnitProject are ignored, and
        // applySpecListing has no effect for a SpecListing item.
        boolean userRateDefined = composite.hasUserDefinedRate();
        CostItem item = composite.getCostItem();
        String costTabScheme = composite.getCostTabSchemeName();

        if (item instanceof SpecListing)
        {
            applySpecListing((SpecListing) item, userRateDefined, applyQuota, costTabScheme, applyRate);
        }
        else if (item instanceof UnitProject)
        {
            applyUnitProject((UnitProject) item, userRateDefined, applySpecListing, applyQuota, costTabScheme,
                    applyRate);
        }
    }

    public void applyUnitProject(UnitProject unitProject, boolean userRateDefined, boolean applySpecListing,
            boolean applyQuota, String costTabScheme, boolean applyRate)
    {
        // Resetting every spec listing's own setting happens before the unit-level setting is
        // changed, so the reset is not applied after the new values.
        if (applySpecListing)
        {
            FeeRateService.resetAllSpecListingSetting(unitProject);
        }

        FeeRateService.changeFeeSetting(unitProject, composite.getCondSet(), null,
                composite.getCostTabTemplate(), userRateDefined, costTabScheme);

        FeeRateService.applyRates(unitProject, true);
        // 是否应用定额
        if (applyQuota)
        {
            // applyQuota wins over applyRate: when both are true only the quota template is set,
            // and the message it returns is shown in an information dialog.
            DialogAssistant.openInfomation(FeeRateService.setQuotaTemplate(unitProject));
        }
        else if (applyRate)
        {
            applyRateToQuotas(unitProject, applyRate);
        }
        
        // Runs after rates are applied, so the zero it may write is not replaced by applyRates in
        // this call.
        applyJZGRSMZCSFRate(unitProject);

        // The downward notification is sent before the upward one, and the root project is
        // recalculated last, only when the root is a Project.
        unitProject.calcNotify(unitProject, IMessage.MsgType.DOWNMSG_TYPE);
        unitProject.calcNotify(unitProject, IMessage.MsgType.UPMSG_TYPE);

        IBaseItem item = unitProject.getRoot();
        if (item instanceof Project)
        {
            ((Project) item).calc();
        }
    }
    
    private void applyJZGRSMZCSFRate(UnitProject unitProject){
        // Only direct children of type SpecListing are visited; a null or empty list returns
        // without work.
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(speclistings)){
            return;
        }
        for(SpecListing specListing:speclistings){
            applyJZGRSMZCSFRate(specListing);
        }
    }

    /**
     * 不能计算时将该分部的费率置为0
     * @param specListing
     */
    private static void applyJZGRSMZCSFRate(SpecListing specListing){
        // The service is looked up for every spec listing; the rate is left untouched when it can
        // be calculated and set to 0 otherwise.
        IFeeRateExtend service = ServiceFactory.createService(IFeeRateExtend.class);
        boolean canCalcJZGRSMZCSF = service.canCalcJZGRSMZCSF(specListing);
        if(!canCalcJZGRSMZCSF){
            service.applyRateToJZGRSMZCSF(specListing, 0);
        }
    }

    public void applySpecListing(SpecListing specListing, boolean userRateDefined, boolean applyQuota,
            String costTabScheme, boolean applyRate)
    {
        // Same sequence as the unit-project path, without the spec-listing reset step.
        FeeRateService.changeFeeSetting(specListing, composite.getCondSet(), null,
                composite.getCostTabTemplate(), userRateDefined, costTabScheme);
        FeeRateService.applyRates(specListing, true);

        // 是否应用定额
        if (applyQuota)
        {
            DialogAssistant.openInfomation(FeeRateService.setQuotaTemplate(specListing));
        }
        else if (applyRate)
        {
            applyRateToQuotas(specListing, applyRate);
        }
        
        applyJZGRSMZCSFRate(specListing);

        specListing.calcNotify(specListing, IMessage.MsgType.DOWNMSG_TYPE);
        specListing.calcNotify(specListing, IMessage.MsgType.UPMSG_TYPE);

        IBaseItem item = specListing.getRoot();
        if (item instanceof Project)
        {
            ((Project) item).calc();
        }
    }

    /**
     * @return boolean 数组. [0]:对话框上的applySpecListing Check;[1]:对话框上的applyQuota
     *         Check;[2]:对话框上的applyRate Check
     */
    public boolean[] getVisibeArray()
    {
        // Indexes 0 and 2 are always true. Index 1 stays false except for a UnitProject with at
        // least one child that has its own condition set. Example: a unit with three spec listings
        // where only the second has its own set makes the loop stop at the second and sets index 1
        // to true.
        boolean[] visible = new boolean[3];
        visible[0] = visible[2] = true;

        CostItem item = composite.getCostItem();
        if (item instanceof UnitProject)
        {
            UnitProject uPro = (UnitProject) item;
            List<BaseItem> specListings = uPro.getChildren();
            boolean noSpecSet = false;
            if (specListings != null)
            {
                for (BaseItem spec : specListings)
                {
                    // Each child is cast to SpecListing, so this path requires every child of the
                    // unit project to be one.
                    if (((SpecListing) spec).hasOwnCondSet())
                    {
                        // 当有一个分部规则是独立的就显示
                        noSpecSet = true;
                        break;
                    }
                }
            }

            // 如果不存在分部条件，则不显示复选框
            visible[1] = noSpecSet;
        }

        return visible;
    }

    public String[] getButtonTextArray()
    {
        // Index 0 holds fixed text; indexes 1 and 2 stay empty unless the item is a UnitProject or
        // a SpecListing, which get wording for the unit or the spec listing.
        String[] buttontext = new String[3];
        buttontext[0] =
                "\u53d6\u6d88\u672c\u5355\u4f4d\u5de5\u7a0b\u4e0b\u6240\u6709\u5206\u90e8\u5de5\u7a0b\u7684\u72ec\u7acb\u8d39\u7528\u8bbe\u7f6e";// "取消本单位工程下所有分部工程的独立费用设置";
        buttontext[1] = "";
        buttontext[2] = "";

        CostItem item = composite.getCostItem();
        if (item instanceof UnitProject)
        {
            buttontext[1] =
                    "\u53d6\u6d88\u672c\u5355\u4f4d\u5de5\u7a0b\u4e0b\u6240\u6709\u5b9a\u989d\u7684\u72ec\u7acb\u53d6\u8d39";// "取消本单位工程下所有定额的独立取费";
            buttontext[2] =
                    "\u91cd\u8bbe\u672c\u5355\u4f4d\u5de5\u7a0b\u4e0b\u72ec\u7acb\u53d6\u8d39\u5b9a\u989d\u8d39\u7387";// "重设本单位工程下独立取费定额费率";
        }
        else if (item instanceof SpecListing)
        {
            buttontext[1] =
                    "\u53d6\u6d88\u672c\u5206\u90e8\u5de5\u7a0b\u4e0b\u6240\u6709\u5b9a\u989d\u7684\u72ec\u7acb\u53d6\u8d39";// "取消本分部工程下所有定额的独立取费";
            buttontext[2] =
                    "\u91cd\u8bbe\u672c\u5206\u90e8\u5de5\u7a0b\u4e0b\u72ec\u7acb\u53d6\u8d39\u5b9a\u989d\u8d39\u7387";// "重设本分部工程下独立取费定额费率";
        }

        return buttontext;
    }

    private void applyRateToQuotas(CostItem costItem, boolean dealOwnerQuota){
        // With a false flag nothing is done; with true, rates are reapplied only when the item's
        // root is a Project, through a batch service built for that project.
        if(!dealOwnerQuota){
            return;
        }
        IBaseItem item = costItem.getRoot();
        if (item instanceof Project)
        {
            Project project = (Project) item;
            BatchSetFeeRateServiceImpl rateService = new BatchSetFeeRateServiceImpl(project, false, dealOwnerQuota);
            rateService.applyRateForQuota(costItem);
        }
    }
}
