/*
 * Edits a Quota's own flat cost tab and keeps the listing view in step with it.
 * setObserverContainer must run before setCostTab, because setCostTab notifies the container's
 * cost-tab observers with no null check. The enabled state of the cancel toolbar action stands for
 * "the quota has its own tab", and isTemplateTab reads it back. Edits go through commands:
 * applyNewCostTab switches tabs, and applyExpression copies the tab onto the quota, runs an edit
 * command, recalculates the whole project and then notifies observers.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.shell.command.costtab.ModifyCostItemBaseExpCommand;
import com.drametia.atom.shell.command.costtab.SwitchCostTabCommand;
import com.drametia.atom.shell.command.costtab.TemplateCostTabCommand;
import com.drametia.atom.shell.frame.views.uimemento.GridCompositeUIMemento;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.basic.ui.action.HAction;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;

public class QuotaFlatCostTabMainComposite extends FlatCostTabMainComposite implements IUIBackup{
	protected GrpListingComposite observerContainer;
	@Override
	public void setObserverContainer(GrpListingComposite observerContainer) {
		this.observerContainer = observerContainer;
		observerContainer.getQuotaConvertObservers().registObserver(this);
		observerContainer.getQuotaCondSetObservers().registObserver(this);
	}
	@Override
	public GrpListingComposite getObserverContainer() {
		return observerContainer;
	}
	/**
	 * Only refreshes the listing grid's tree viewer. It needs the observer container to be set
	 * first.
	 */
	public void refreshQuotaCustomFee() {
		observerContainer.getListingGridComposite().getGridTreeViewer().refresh();
	}
	
	@Override
	protected void initCostItemDataViewer() {
		calcCostItemDataViewer = new QuotaCalcCostItemDataViewer(this);
	}
	@Override
	public void iniCostTabCtrl() {
		compositeCtrl = new QuotaCostTabCompositeCtrl(this, GRID_SCHEME);	
	}
	
	public QuotaFlatCostTabMainComposite(Composite parent, Class<?> usingClass, int style) {
		super(parent, usingClass, style);
	}
	public QuotaFlatCostTabMainComposite(Composite parent, int style) {
		super(parent, style);
	}
	@Override
	public void setCostTab(CostTab costTab, CostItem costItem) {
		super.setCostTab(costTab, costItem);
		// A quota on a template tab gets the cancel action disabled; any other quota gets it
		// enabled.
		if(costItem instanceof Quota) {
			Quota quota = (Quota)costItem;
			actCancel.setEnabled(!quota.isTemplateTab());
		}
		observerContainer.getQuotaCostTabObservers().updateContentTabObserver();
	}
	
	
	private HAction actCancel;
	@Override
	protected void addToolBarAction(ToolBarManager tbMgr) {
		super.addToolBarAction(tbMgr);
		
		// actCancel is assigned only here, so switchButton, isTemplateTab and setCostTab with a
		// Quota need the toolbar to be built first.
		actCancel = new HAction("取消独立取费", ShareIcons.getImageDesc("reverse.png")) {
			@Override
			public void run() {
				compositeCtrl.doCancelButtonSelectedAction();
			}
		};
		addAction2Manager(tbMgr, actCancel);
		// The action starts disabled, so isTemplateTab reports true until a non-template quota tab
		// enables it.
		actCancel.setEnabled(false);
	}
	
	/**
	 * The action can only be turned on through this method. For example, if it is enabled and flag
	 * is false, the method returns and the action stays enabled; if it is disabled and flag is
	 * true, the action becomes enabled.
	 */
	public void switchButton(boolean flag) {
		if(actCancel.isEnabled() && !flag) {
			return;
		}
		actCancel.setEnabled(flag);
	}
	
	public boolean isTemplateTab() {
		return !actCancel.isEnabled();
	}
	
	/**
	 * Returns true only when the name equals the name of the owning fee holder's template. A null
	 * or empty name, no fee holder, or no template all give false.
	 */
	private boolean isTemplateTabName(String costTabName) {
		if(StringUtil.isStringEmptyOrNull(costTabName)) {
			return false;
		}
		IFeeHolder feeHolder = costTab.getOwnerByClass(IFeeHolder.class);
		if(feeHolder==null||feeHolder.getCostTabTemplate()==null) {
			return false;
		}
		return costTabName.equals(feeHolder.getCostTabTemplate().getName());
	}
	
	@Override
	public void applyNewCostTab(String costTabName) {		
		//取费中none模板的处理
		if(costTab!=null && costTab.getOwner() instanceof Quota && isTemplateTabName(costTabName)) {
			compositeCtrl.doCancelButtonSelectedAction();
		}else {
			FlatCostTab newCostTab = this.getNewCostTab(costTabName);
			// A name missing from the template combo's items (indexOf below 0) is treated as a
			// user cost tab.
			boolean isUserCostTab = cmbTemplate.indexOf(getCostTabName(costTabName))<0;
			SwitchCostTabCommand command = new SwitchCostTabCommand((Quota)costItem, newCostTab, isUserCostTab);
			execute(command);
			// The panel reloads the tab from the quota after the command runs, so it shows what
			// the command actually stored.
			setCostTab(((Quota)costItem).getCostTab(), costItem);
			if(getObserverContainer()!=null) {
				getObserverContainer().getQuotaCostTabObservers().updateObservers();
			}
			
			//后处理，体现再ui上
			cmbTemplate.setText(newCostTab.getName());
		}
		
		//设置tooltip
		if(this.costTab!=null) {
			this.cmbTemplate.setToolTipText(this.costTab.getName());
		}else {
			this.cmbTemplate.setToolTipText("");
		}
	}
	
	@Override
	public IUIMemento backup() {
		// The memento is built from the grid tree viewer, so the grid's UI state can be restored
		// later.
		GridCompositeUIMemento memento = new GridCompositeUIMemento(this.getGridTreeViewer());
		return memento;
	}
	
	@Override
	public boolean applyExpression(FlatCalcCostItem costItem, String newExp) {
		int index = costItem.getItemIndex();
		// Puts the edited item back into the tab's children at the item's own index, before the
		// command is built.
		this.costTab.getChildren().set(index, costItem);
		
		if(costTab!=null && costTab.getOwner() instanceof Quota) {
			Quota quota = (Quota)costTab.getOwner();
			
			boolean isTemplateTab = false;
			
			// The template flag is read before quota.setCostTab below, so the choice of command
			// reflects the quota's state before the override.
			isTemplateTab = quota.isTemplateTab();
			// Keeps the tab being edited, because setCostTab on the next lines replaces
			// this.costTab with the quota's tab.
			FlatCostTab quotaCostTab = (FlatCostTab)this.costTab;
			
			//需要复盖取费上的独标costTab
			quota.setCostTab(this.costTab);
			
		
			setCostTab(quota.getCostTab(), quota);
			

			ModifyCostItemBaseExpCommand command = new ModifyCostItemBaseExpCommand(costItem, newExp, costItem.getBaseExpression(), quotaCostTab);
			
			//判断当前是不是模板,即非"独标"
			//模板处理，需要生成非模板 "独标" 模板
			if(isTemplateTab && command.needsApplyNewCostTab()) {
				execute(new TemplateCostTabCommand(command, quota, quotaCostTab));
			}else {
				//非模板，直接一个指令搞定			
				execute(command);
			}
			
			//重新计算整个工程
			Project project = (Project)quota.getRoot();
			project.calc();					
			
			// After the edit the quota has its own tab, so the cancel action is enabled.
			this.switchButton(true);			
		}
		
		// Observers are notified whether or not the tab's owner is a Quota.
		if(getObserverContainer()!=null) {
			getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
		
		this.refreshData();
		
		return true;
	}
}
