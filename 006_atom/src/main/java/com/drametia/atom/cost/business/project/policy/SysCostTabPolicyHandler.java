/*
 * Collects cost-table replacements from policy files, grouped by table type, and pushes them into
 * a project. Each replacement is merged with the table it replaces on spec listings, step costs
 * and quotas, and is also stored in the project's cost quota, from which the unit-project
 * templates are then recloned. On a forward apply, excute first snapshots the cost-quota tables
 * about to be overwritten. undoAdjustAll replays that snapshot through the same apply path and
 * then clears all handler state. buildAdjustHandler creates the adjust list and the tmpModifyTypes
 * set that the later steps read.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SysCostTabPolicyHandler implements IPolicyTypeHandle{

	//政策文件中按类型汇总的费用表调整
	private List<SysCostTabPolicyAdjust> adjusts;	
	//被政策覆盖前的费用表备份，用于撤销
	private List<SysCostTabPolicyAdjust> backAdjusts;
	
	/**
	 * Holds the types whose tables the private applyToCostQuota wrote into the cost quota.
	 * buildUnitProjectCostTab checks it for "Quota" and "ComponentQuota". It grows across applies
	 * until undoAdjustAll clears it.
	 */
	private Set<String> tmpModifyTypes;
	
 	
	public SysCostTabPolicyHandler() {
		//构造函数
	}

	/**
	 * Merges a file's adjustments into adjusts by type. A new type is stored as a clone; for an
	 * existing type, each incoming table is swapped in by name. So a later file wins on shared
	 * names and keeps the other tables: existing Quota tables A,B plus incoming B',C gives A,B',C.
	 */
	@Override
	public void buildAdjustHandler(Project project, PolicyFile file) {
		//从政策文件中收集费用表调整
		List<SysCostTabPolicyAdjust> filePolicy = file.getSysCostTabAdjusts();
		if(CollectionUtil.isEmpty(filePolicy))
			return;
		
		if(adjusts == null)
			adjusts = new ArrayList<>();
		
		if(tmpModifyTypes == null)
			tmpModifyTypes = new HashSet<>();
		
		for(SysCostTabPolicyAdjust newAdjust : filePolicy) {
			int index = indexOfAdjust(newAdjust.getType());
			if(index == -1) {
				try {
					// If cloning throws, only a stack trace is printed and this type is not added.
					adjusts.add(newAdjust.clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}else {
                //已存在同类型的调整时，用新政策中的同名费用表覆盖
				SysCostTabPolicyAdjust oldAdj =  adjusts.get(index);
				List<CostTab> costTabs = newAdjust.getCostTabs();
				if(CollectionUtil.isEmpty(costTabs))
					return;
				
				for(int i = 0; i < costTabs.size(); i++) {
					// Removing by name before adding keeps a single table per name inside one
					// adjust.
					oldAdj.removeCostTabByName(costTabs.get(i).getName());
					try {
						oldAdj.addCostTab(costTabs.get(i).clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}	
			}
		}
	}
	
	/**
	 * Snapshots, per type, the cost-quota tables the adjustments are about to overwrite. A table
	 * that already has a backup is skipped, so the backup keeps the state from before the first
	 * apply. Tables missing from the cost quota get no backup entry.
	 */
	private void buildBackupAdjusts(Project project) {
		if(CollectionUtil.isEmpty(adjusts))
			return;
		
		CostQuota costQuota = project.getCostQuota();
		if(backAdjusts == null) {
			backAdjusts = new ArrayList<>();
		}
	    
		for(SysCostTabPolicyAdjust adjust : adjusts) {
			// An existing backup for this type is reused, so repeated applies add only tables not
			// saved yet.
			SysCostTabPolicyAdjust  oldAjust = getBackupAjustByType(adjust.getType());
			
			List<CostTab> costTabs = adjust.getCostTabs();
			if(CollectionUtil.isEmpty(costTabs))
				continue;
			
			SysCostTabPolicyAdjust backAjust = oldAjust != null ? oldAjust : new SysCostTabPolicyAdjust();
			backAjust.setType(adjust.getType());
			
			for(CostTab costTab : costTabs) {
				if(oldAjust != null && hasBackupTab(oldAjust, costTab.getName()))
					continue;
				// Reads the table as it sits in the cost quota now; doApply calls this before
				// applyToCostQuota replaces it, so this is the pre-policy state.
				CostTab backTable = costQuota.getCostTabByName(adjust.getType(), costTab.getName());
				if(backTable != null) {
					try {
						backAjust.addCostTab(backTable.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}					
			}
			// A new entry is added even if no table was found for it, so the type still appears in
			// the backup list.
			if(oldAjust == null)
				backAdjusts.add(backAjust);
		}
			
	}

	/**
	 * Matches by name with StringUtil.sameStr; returns false when the backup holds no tables.
	 */
	private boolean hasBackupTab(SysCostTabPolicyAdjust backAjust, String name) {
		List<CostTab> tabs = backAjust.getCostTabs();
		if(CollectionUtil.isEmpty(tabs))
			return false;
		for(CostTab tab : tabs) {
			if(StringUtil.sameStr(name, tab.getName()))
				return true;
		}
		return false;
	}

	//复制数据到备份数据
	public void copyBackupAdjusts(List<SysCostTabPolicyAdjust> srcDatas) {
		if(CollectionUtil.isEmpty(srcDatas))
			return;
		
		if(backAdjusts == null)
			backAdjusts = new ArrayList<>();
		
		for(SysCostTabPolicyAdjust adjust : srcDatas) {
			try {
				backAdjusts.add(adjust.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public List<SysCostTabPolicyAdjust> getBackAdjusts(){
		return backAdjusts;
	}
	
	/**
	 * Linear search for the first backup of the given type; returns null when none matches or the
	 * list is empty.
	 */
	public SysCostTabPolicyAdjust getBackupAjustByType(String type) {
		if(CollectionUtil.isEmpty(backAdjusts)) return null;
		
		for(SysCostTabPolicyAdjust adjust : backAdjusts) {
			if(StringUtil.sameStr(type, adjust.getType())) {
				return adjust;
			}
		}
		
		return null;
	}
	
	/**
	 * Compares with equals on the argument, so a null type yields -1, as does calling before any
	 * adjust exists.
	 */
	private int indexOfAdjust(String costTabType) {
		if(adjusts == null || costTabType == null) return -1;
		
		for(int i = 0; i < adjusts.size(); i++) {
			if(costTabType.equals(adjusts.get(i).getType()))
				return i;
		}
		
		return -1;
	}
	

	@Override
	public boolean needReBuild(PolicyFile file) {
		//如果包含此类型的政策则需要重新build handler
		return !CollectionUtil.isEmpty(file.getSysCostTabAdjusts());
	}

	@Override
	public void excute(Project project) {	
		// The forward path uses the collected adjusts; undo passes backAdjusts instead.
		doApply(project,false,adjusts);
	}
	
	/**
	 * Order matters here. The backup is taken before applyToCostQuota overwrites the cost quota.
	 * Listings and quotas are rebuilt while isUserCostItem still sees the old cost-quota tables.
	 * Unit-project templates come last because they clone from the updated cost quota and read
	 * tmpModifyTypes filled in by applyToCostQuota. On undo no backup is taken, so the saved
	 * snapshot is not overwritten by the current state.
	 */
	private void doApply(Project project, boolean undo, List<SysCostTabPolicyAdjust> applyAdjusts) {
		if(project == null || CollectionUtil.isEmpty(applyAdjusts))
			return;
		
		if(!undo)
			buildBackupAdjusts(project);
		buildSpeclisting(project, applyAdjusts);
		buildQuota(project, applyAdjusts);
		applyToCostQuota(project, applyAdjusts);
		buildUnitProjectCostTab(project, applyAdjusts);
		// Recalculation is triggered once, after every table has been replaced.
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		//刷新下模型数据
		project.calcAuditNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
	}	
	
	private void buildQuota(Project project, List<SysCostTabPolicyAdjust> applyAdjusts) {
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) return;
		
		CostQuota costQuota = project.getCostQuota();
		for(Quota quota : quotas) {
			buildQuotaCostTab(costQuota, quota, applyAdjusts);
		}
	}

	private void buildQuotaCostTab(CostQuota costQuota, Quota quota, List<SysCostTabPolicyAdjust> applyAdjusts) {
		if(CollectionUtil.isEmpty(applyAdjusts)) return;
		
		// Quotas flagged as template tabs keep their table untouched.
		if(quota.isTemplateTab()) return;
		
		for(SysCostTabPolicyAdjust adjust : applyAdjusts) {
			// Only "Quota" adjusts affect a quota's own table.
			if(!"Quota".equals(adjust.getType())) continue;
			
			CostTab costTab = quota.getCostTab();
			CostTab newCostTab = genNewCostTab(costQuota, adjust, costTab);
			
			if(newCostTab != null) {
				// The new table is set on the quota before the rate dealer runs on it, and audit
				// recalculation follows the rates.
				quota.setCostTab(newCostTab);
				RateApplyDealer.getRateApply().applyToCostTab(costQuota, quota, newCostTab, true);	
				newCostTab.calcAuditNotify(newCostTab, IMessage.MsgType.UPMSG_TYPE);
			}
		}
	}

	private void buildSpeclisting(Project project, List<SysCostTabPolicyAdjust> applyAdjusts) {
		List<SpecListing> spelistings = project.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(spelistings)) return;
		
		CostQuota costQuota = project.getCostQuota();
		for(SpecListing specListing : spelistings) {
			buildSpeclistingCostTab(costQuota, specListing, applyAdjusts);
		}
	}

	/**
	 * Maps each adjust type to the listing's table: SpecListing takes code ZJHZ, GF and QT take
	 * their own codes, Quota takes the listing's template only if it has its own, and ZLJE takes
	 * the interim cost. StepCost is rebuilt on the CS child and leaves costTab null, so it skips
	 * the replacement below; any other type changes nothing.
	 */
	private void buildSpeclistingCostTab(CostQuota costQuota, SpecListing specListing, List<SysCostTabPolicyAdjust> applyAdjusts) {
		if(CollectionUtil.isEmpty(applyAdjusts)) return;
		for(SysCostTabPolicyAdjust adjust : applyAdjusts) {
			CostTab costTab = null;
			if("SpecListing".equals(adjust.getType())) {
				costTab = specListing.getCostTabByCode("ZJHZ");
			}else if("GF".equals(adjust.getType())) {
				costTab = specListing.getCostTabByCode("GF");
			}else if("QT".equals(adjust.getType())) {
				costTab = specListing.getCostTabByCode("QT");
			}else if("Quota".equals(adjust.getType())) {
				//需要看清单是否有定额模板。
				if(specListing.hasOwnCostTabTemplate()) {
					costTab = specListing.getCostTabTemplate();
				}
			}else if("ZLJE".equals(adjust.getType())) {
				costTab = specListing.getInterimCost();
	 		}else if("StepCost".equals(adjust.getType())) {
	 			buildStepCostCostTab(costQuota, specListing, adjust);
	 		}
			//替换清单上对应的费用表
			if(costTab != null) {
				replaceSpeclistingCostTab(costQuota,specListing,adjust,costTab);
			}	
		}
	}

	private void buildStepCostCostTab(CostQuota costQuota, SpecListing specListing, SysCostTabPolicyAdjust adjust) {
		// Only a child named CS that is a StepCost is rebuilt; otherwise nothing happens.
		IScript csItem = specListing.getObjectByName("CS");
		if(csItem instanceof StepCost) {
			StepCost stepCost = (StepCost)csItem;
			CostTab costTab = stepCost.getCostTab();
			replaceStepCostCostTab(costQuota, stepCost, adjust, costTab);
		}
	}

	private void replaceStepCostCostTab(CostQuota costQuota, StepCost stepCost, SysCostTabPolicyAdjust adjust,
			CostTab costTab) {
		CostTab newCostTab = genNewCostTab(costQuota, adjust, costTab);
		
		if(newCostTab != null) {
			stepCost.setCostTab(newCostTab);
			RateApplyDealer.getRateApply().applyToCostTab(costQuota, stepCost, newCostTab, true);	
			newCostTab.calcAuditNotify(newCostTab, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	private void replaceSpeclistingCostTab(CostQuota costQuota,SpecListing specListing, SysCostTabPolicyAdjust adjust,CostTab costTab) {
		CostTab newCostTab = genNewCostTab(costQuota, adjust, costTab);
		
		if(newCostTab != null) {
			// For Quota, the new table becomes the listing's template and rates go through
			// applyToTemplateCostTab; every other type replaces the listing's own table.
			if("Quota".equals(adjust.getType())) {
				specListing.setCostTemplate(newCostTab);
				RateApplyDealer.getRateApply().applyToTemplateCostTab(costQuota, specListing, newCostTab, true);				
			}else {
				specListing.setCostTab(newCostTab);
				RateApplyDealer.getRateApply().applyToCostTab(costQuota, specListing, newCostTab, true);	
			}	
			newCostTab.calcAuditNotify(newCostTab, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	/**
	 * Builds the replacement as a new FlatCostTab. Its contents come from the first policy table
	 * whose name matches the current table, or else from the current table itself. User-added
	 * items, base expressions and rates are then carried over from the current table, audit data
	 * is moved, and the children are rebuilt. Returns null only when the adjust has no tables.
	 */
	private CostTab genNewCostTab(CostQuota costQuota, SysCostTabPolicyAdjust adjust, CostTab costTab) {
		List<CostTab> costTabs = adjust.getCostTabs();
		
		if(CollectionUtil.isEmpty(costTabs)) return null;
		FlatCostTab newCostTab = new FlatCostTab();
		
		boolean hasAssign = false;
		
		for(CostTab tab : costTabs) {
			if(StringUtil.sameStr(tab.getName(), costTab.getName())) {
				newCostTab.assign(tab);
				hasAssign = true;
				break;
			}
		}
		
		//假如政策文件中包含同名费用表，则取政策中的内容，否则保留原费用表内容。
		if(!hasAssign) {
			newCostTab.assign(costTab);
		}
		
		//同步基数和费率到新费用表
		syncBaseAndRateToNew(costQuota, adjust.getType(), newCostTab, costTab);
		//保留原费用表的审计信息
        setAudit(newCostTab, costTab);
        
        FlatCostTabHandler handler = new FlatCostTabHandler();
        // The list returned by insertNotNullAuditItems, built from the new and old children,
        // becomes the table's whole child list; clearing first prevents duplicates when it is
        // re-added.
        List<BaseItem> newCostTabItems = handler.insertNotNullAuditItems(newCostTab.getChildren(), costTab.getChildren());
        newCostTab.clear();
        for(BaseItem item : newCostTabItems) {
        	newCostTab.add(item);
        }
        
		return newCostTab;
	}
	
	/**
	 * Walks the old table's flat calc items by code. A missing item is copied in only when the
	 * cost quota's same-named table lacks an item of that name. A matched item takes the old base
	 * expression only when its own is empty. It takes the old rate and default rate only when its
	 * own rate is 0 or 100 and differs: new 100 and old 85 gives 85, while new 90 and old 85 keeps
	 * 90.
	 */
	private void syncBaseAndRateToNew(CostQuota costQuota,String type, FlatCostTab newCostTab, CostTab costTab) {
		if(costTab.subSize() == 0)
			return;
		
		for(BaseItem bItem : costTab.getChildren()) {
			if(bItem instanceof FlatCalcCostItem) {
				FlatCalcCostItem fItem = (FlatCalcCostItem)bItem;
				
				int index = newCostTab.getItemIndexByCode(fItem.getCode());
				if( index < 0) {
					//newCostTab中没有此项，需要判断是否为用户手动插入。
					if(isUserCostItem(costQuota, type, costTab.getName(), fItem.getName())) {
						FlatCalcCostItem newItem = new FlatCalcCostItem();
						newItem.assign(fItem);
						// Inserting at the item's index in the old table keeps it near its former
						// position; later items shift down by one.
						newCostTab.insert(costTab.indexOf(fItem), newItem);
					}
				}else {
					FlatCalcCostItem newItem = (FlatCalcCostItem)newCostTab.getItem(index);
					
					if(StringUtil.isStringEmptyOrNull(newItem.getBaseExpression())) {
						if(!StringUtil.isStringEmptyOrNull(fItem.getBaseExpression())) {
							newItem.setBaseExpression(fItem.getBaseExpression());
						}
					}
					
					if(NumberUtil.doubleIsZero(newItem.getRate()) || NumberUtil.sameDouble(newItem.getRate(),100.0)) {
						//同步费率
						if(!NumberUtil.sameDouble(newItem.getRate(), fItem.getRate())) {
							newItem.setRate(fItem.getRate());
							newItem.setDefaultRate(fItem.getDefaultRate());
						}
					}
				}
			}
		}
	}
		
	//判断此项是否是用户自己加的。
	private boolean isUserCostItem(CostQuota costQuota, String tabType, String costTabName, String itemName) {
		// The cost-quota table or item being absent means the item did not come from the standard
		// table, so it is kept as user-added.
		CostTab costTab = costQuota.getCostTabByName(tabType, costTabName);
		
		if(costTab == null) return true;
		
		CalcCostItem item = costTab.getItemByName(itemName);
		if(item == null) return true;
		
		return false;
	}

	//将原费用表的审计信息转移到新费用表。
	private void setAudit(FlatCostTab newCostTab, CostTab costTab) {
		List<BaseItem> newCostTabChildren = newCostTab.getChildren();
 		List<BaseItem> oldCostTabChildren = costTab.getChildren();
 		
 		//费用表不属于定额 且 原费用表非空
 		if(!(costTab.getOwner() instanceof Quota)) {
 			if(oldCostTabChildren!=null&& oldCostTabChildren.size()!=0) {
 	 			 
 	 			if(newCostTabChildren!= null) {
 	 				for(int i = 0;i<newCostTabChildren.size();i++) {
 		 				for(int j = 0;j<oldCostTabChildren.size();j++) {
 		 					if(newCostTabChildren.get(i) instanceof FlatCalcCostItem) {
 		 						if(oldCostTabChildren.get(j) instanceof FlatCalcCostItem) {
 		 							FlatCalcCostItem newItem = (FlatCalcCostItem)newCostTabChildren.get(i);
 	 								FlatCalcCostItem oldItem = (FlatCalcCostItem)oldCostTabChildren.get(j);
 	 								
 	 								if(StringUtil.sameStr(newItem.getCode(), oldItem.getCode())) {
 	 									IAudit audit = oldItem.getAudit();
 	 									//老对象清空审计信息
 	 									oldItem.setAudit(null);
 	 									//新对象进行挂接
 	 									newItem.setAudit(audit);
 	 									
 	 									//控制总价这里进行同步。
 	 									newItem.setCtrlTotal(oldItem.getCtrlTotal());
 	 								}
 		 						}
 		 					}				
 		 				}
 					}
 	 			}
 	 		} 
 		}
 
		// The table-level audit is copied whatever the owner is.
		newCostTab.setAudit(costTab.getAudit());
 		
 	}
	
	private void buildUnitProjectCostTab(Project project, List<SysCostTabPolicyAdjust> applyAdjusts) {
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects)) return;
		
		CostQuota costQuota = project.getCostQuota();
		
		for(UnitProject unitProject : unitProjects) {
			// The quota template is rebuilt before the component table for each unit project.
			buildCostTabTemplate(costQuota, unitProject, applyAdjusts);
			buildComponentCostTab(costQuota, unitProject, applyAdjusts);
 			
		}
	}
	
	//重新生成单位工程上组成内容的费用表
	private void buildComponentCostTab(CostQuota costQuota, UnitProject unitProject, List<SysCostTabPolicyAdjust> applyAdjusts) {
		// Runs only when applyToCostQuota has written a ComponentQuota table. The cost-table
		// scheme for the unit project's type and scheme name supplies the table name, and a clone
		// of that cost-quota table becomes the component table.
		if(tmpModifyTypes.contains("ComponentQuota")) {
			CostTabScheme cs = costQuota.getCostTabSchemeBySpecAndName(unitProject.getUnitProjectType(), unitProject.getCostTabSchemeName());
			
			String tabName = cs.getScheme().get("ComponentQuota");
			CostTab costTab = costQuota.getCostTabByName("ComponentQuota", tabName);
			
			//提取模板
			CostTab template = CostTabAssembler.cloneCostTab(costTab);
			unitProject.setComponentCostTab(template);
		}
	}
	//重新生成单位工程上的定额费用表模板
	private void buildCostTabTemplate(CostQuota costQuota, UnitProject unitProject, List<SysCostTabPolicyAdjust> applyAdjusts) {
		// The same lookup as buildComponentCostTab, keyed on "Quota"; the clone becomes the unit
		// project's template.
		if(tmpModifyTypes.contains("Quota")) {
			CostTabScheme cs = costQuota.getCostTabSchemeBySpecAndName(unitProject.getUnitProjectType(), unitProject.getCostTabSchemeName());
			
			String tabName = cs.getScheme().get("Quota");
			CostTab costTab = costQuota.getCostTabByName("Quota", tabName);
			
			//提取模板
			CostTab template = CostTabAssembler.cloneCostTab(costTab);
			unitProject.setCostTemplate(template);
			// Passes false to the rate dealer here, where listings, step costs and quotas pass
			// true.
			RateApplyDealer.getRateApply().applyToTemplateCostTab(costQuota, unitProject, template, false);
		}
	}

	/**
	 * Each policy table replaces the same-named table of its type in the cost quota as a clone
	 * from CostTabAssembler, and the type is recorded for the unit-project rebuild.
	 */
	private void applyToCostQuota(Project project, List<SysCostTabPolicyAdjust> applyAdjusts) {
			CostQuota costQuota = project.getCostQuota();
			
			for(SysCostTabPolicyAdjust policyAdjust : applyAdjusts) {
				List<CostTab> costTabs = policyAdjust.getCostTabs();
				if(CollectionUtil.isEmpty(costTabs))
					continue;
				for(CostTab costTab : costTabs) {
					if(!canAdd(project,policyAdjust.getType(),costTab.getName()))
						continue;
					//加入工程模型中。
					costQuota.removeCostTab(policyAdjust.getType(), costTab.getName());
					// Removing before adding keeps one table per type and name in the cost quota.
					costQuota.addCostTab(policyAdjust.getType(), CostTabAssembler.cloneCostTab(costTab));
					
					tmpModifyTypes.add(policyAdjust.getType());
				}
			}
	}

	//非清单计价模式总可加入，否则只替换已存在的费用表。
	private boolean canAdd(Project project, String type,String name) {
		// In spec-listing calculation mode, a policy table can only replace a table that already
		// exists; it is never added.
		if(!project.isSListingCalcType())
			return true;
		
		CostQuota costQuota = project.getCostQuota();
		CostTab costTab = costQuota.getCostTabByName(type, name);
		if(costTab != null)
			return true;
		
		return false;
	}

	/**
	 * Replays backAdjusts with undo set, so the saved pre-policy tables are merged back onto
	 * listings and quotas and written back to the cost quota. Tables that had no pre-policy copy
	 * have no backup and stay as the policy left them. All state is cleared afterward, including
	 * the types the replay recorded again.
	 */
	@Override
	public void undoAdjustAll(Project project) {
		
		doApply(project, true, backAdjusts);
		
		if(adjusts != null)
			adjusts.clear();
		
		if(backAdjusts != null)
			backAdjusts.clear();
		
		if(tmpModifyTypes != null)
			tmpModifyTypes.clear();
		
	}

	public List<SysCostTabPolicyAdjust> getAdjusts() {
		return adjusts;
	}

	/**
	 * Writes the collected tables into the cost quota with the same canAdd rule as the private
	 * overload, but records nothing in tmpModifyTypes and touches no listing, quota or unit
	 * project.
	 */
	@Override
	public void applyToCostQuota(Project project, boolean undo) {
		if(project == null||CollectionUtil.isEmpty(adjusts))
			return;
		
		CostQuota costQuota = project.getCostQuota();
		for(SysCostTabPolicyAdjust policyAdjust : adjusts) {
			List<CostTab> costTabs = policyAdjust.getCostTabs();
			if(CollectionUtil.isEmpty(costTabs))
				continue;
			for(CostTab costTab : costTabs) {
				if(!canAdd(project,policyAdjust.getType(),costTab.getName()))
					continue;
				//加入工程模型中。
				costQuota.removeCostTab(policyAdjust.getType(), costTab.getName());
				costQuota.addCostTab(policyAdjust.getType(), CostTabAssembler.cloneCostTab(costTab));
			}
		}
	}
}
