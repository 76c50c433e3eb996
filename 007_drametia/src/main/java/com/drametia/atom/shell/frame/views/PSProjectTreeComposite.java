/*
 * Project tree for progress-settlement views that uses PSProjectActionGroup and blocks edits while
 * the first selected item has a contract. When a tab becomes visible, and after the tabs are
 * initialised, four fee-related workbench actions are enabled or disabled by id. For a contract
 * item, key presses other than copy are swallowed, and so is double-click renaming. Each check
 * asks IProgressSettlementService afresh, and a missing service counts as no contract.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.workbench.ActionInternalUtil;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;

public class PSProjectTreeComposite extends ProjectTreeComposite
{

    public PSProjectTreeComposite(Composite parent, int style, ProjectDetailView projectDetailView)
    {
        super(parent, style, projectDetailView);
    }
    
    @Override
    protected void tabItemVisible(CTabItem selectionTabItem)
    {
        super.tabItemVisible(selectionTabItem);
        CostItem currentSelectItem = selectItem.currentSelectItem;
        procContractItemSelection(currentSelectItem);
    }

    /**
     * 限定合同下清单项选中时的行为.
     */
    private void procContractItemSelection(CostItem currentSelectItem)
    {
        boolean hasContract = false;
        
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service != null)
        {
            hasContract = service.hasContract(getFirstSelectItem());
        }
        
        // The four action ids are enabled exactly when there is no contract, so moving the
        // selection off a contract item re-enables them.
        ActionInternalUtil.setActionEnable(!hasContract, 
                                           new String[]{"com.drametia.atom.shell.concretefee",
                                           "com.drametia.atom.shell.delconcretefee",
                                           "com.drametia.atom.shell.batchFallEffect",
                                           "com.drametia.atom.shell.batchDelFallEffect"});
    }
    
    @Override
    public void initTabItems()
    {
        super.initTabItems();
        // Runs after the base init, so the actions reflect the selection that exists once the tabs
        // are built.
        procContractItemSelection(project);
    }

    @Override
    protected ProjectActionGrp createActionGroup()
    {
        return new PSProjectActionGroup(this);
    }
    
    @Override
    protected void doKeyPreee(KeyEvent e)
    {
        // Copy is tested before the contract check, so copying still works on contract items; it
        // runs COPY directly and bypasses the base key handling.
        if (EventUtil.isCopyKeyEvent(e))
        {
            prjActionGrp.runAction("COPY");
            return;
        }
        
        boolean hasContract = false;
        
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service != null)
        {
            hasContract = service.hasContract(getFirstSelectItem());
        }
        
        // For contract items, every other key is dropped here, including any the base class would
        // treat as an edit.
        if (hasContract) return;
        
        super.doKeyPreee(e);
    }
    
    @Override
    protected void doDoubleClickModifyName()
    {
        boolean hasContract = false;
        
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service != null)
        {
            hasContract = service.hasContract(getFirstSelectItem());
        }
        
        // Renaming by double-click is blocked for contract items.
        if (hasContract) return;
        
        super.doDoubleClickModifyName();
    }
}
