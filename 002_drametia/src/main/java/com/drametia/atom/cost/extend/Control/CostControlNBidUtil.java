/*
 * Switches a project between locked and editable bid-control modes, and manages which accounts may
 * open it. For 17-quota projects, changeLogic sets the lock flags on fees, listing and quota
 * fields, and main and supplied materials to match the checked value. When locking, it also fixes
 * provisional amounts to their current values and keeps safety fee rates. preToCtrl and
 * matePriToCtrl copy current prices into control-price data. lockAccount takes the serial number
 * from the privilege service. It acts only when that number matches the project's person id, or
 * when the project has no person yet, in which case the current user becomes that person.
 */
package com.drametia.atom.cost.extend.Control;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 招投标主切换工具
 */
public class CostControlNBidUtil {
	public static void changeLogic(Project project, boolean checked) {
		changeLogic(project, checked, project.is17CostQuota());
	}
	
	public static void changeLogic(Project project, boolean checked, boolean is17CostQuota) {
		// Projects that are not 17-quota are left unchanged, including their lock flags.
		if(!is17CostQuota) {return;}
		changeFee(project, checked);	//费用变化逻辑
		changeListingNQuota(project, checked); 	//工程量清单、定额变化逻辑
		changeMaterail(project, checked);   	//材料变化逻辑
	}
	
	/**
	 * 材料变换逻辑
	 * @param project
	 */
	public static void changeMaterail(Project project, boolean checked) {
		changeMainMates(project, checked);
		changeJGMates(project, checked);
	}
	
	public static void changeJGMates(Project project, boolean checked) {
		project.setModelJGMateLock(checked); //模式
		MaterialList matelist = project.getMaterialList();
		if (matelist == null) { return; }
		// Only supplied materials are handled here. They get four locks: main, general, quantity
		// and supply.
		List<Material> mates = matelist.getChildrenByClass(Material.class);
		if (CollectionUtil.isEmpty(mates)) { return; }
		for (Material mate : mates) {
			if (mate.isJg()) {
				mate.setMainLocked(checked);
				mate.setLocked(checked);
				mate.setQtyLocked(checked);//数量
				mate.setProvLocked(checked);//供
			}
		}
	}
	
	public static void changeMainMates(Project project, boolean checked) {
		project.setModelMainMateLock(checked); //模式
		MaterialList matelist = project.getMaterialList();
		if (matelist == null) { return; }
		// A material that is both main and supplied gets both sets of locks, because
		// changeMaterail runs this loop and the supplied-material loop one after the other.
		List<Material> mates = matelist.getChildrenByClass(Material.class);
		if (CollectionUtil.isEmpty(mates)) { return; }
		for (Material mate : mates) {
			if (mate.isMainMate()) {
				mate.setMainLocked(checked);
				mate.setRcjLocked(checked);
			}
		}
	}
	
	/**
	 * 工程量清单、定额变化逻辑
	 * @param project
	 */
	public static void changeListingNQuota(Project project, boolean checked) {
		changeListing(project, checked);
		changeQuota(project, checked);
	}

	public static void changeQuota(Project project, boolean checked) {
		// Only project-level flags change here. No quota item is touched.
		project.setModelQuotaLock(checked); //模式
		project.setQuotaNameLock(checked);
		project.setQuotaQtyLock(checked);
		project.setQuotaUnitLock(checked);
		project.setQuotaOrderLock(checked);
	}
	
	public static void changeListing(Project project, boolean checked) {
		project.setModelListingLock(checked); //模式
		project.setListingCodeLock(checked);
		project.setListingNameLock(checked);
		project.setListingFeatureLock(checked);
		project.setListingQtyLock(checked);
		project.setListingUnitLock(checked);
		project.setListingOrderLock(checked);
	}
	
	/**
	 * 费用变化逻辑
	 * @param project
	 */
	public static void changeFee(Project project, boolean cheked) {
		changeAQWMSGF(project, cheked);
		changeZLJNZGJ(project, cheked);
	}
	
	/**
	 * 暂列金额、暂估价
	 * @param project
	 */
	public static void changeZLJNZGJ(Project project, boolean cheked) {
		project.setZLJNZGJLock(cheked);
		// When locking, each provisional item's value is turned into a fixed expression.
		if(!cheked) {return;} // 解锁了 数值不动，改为可编辑
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(speclistings)) { return; }
		for (SpecListing listing : speclistings) {
			// 暂估价
			changeValueToExpr(listing, "ZYGCZGJ");
			// 暂列金额
			changeValueToExpr(listing, "ZLJE");
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void changeValueToExpr(SpecListing listing, String tabCode) {
		CostTab tab = listing.getCostTabByCode(tabCode);
		if (tab == null) { return; }
		List<FlatCalcCostItem> items = tab.getChildrenByClass(FlatCalcCostItem.class);
		if (CollectionUtil.isEmpty(items)) { return; }
		for (FlatCalcCostItem item : items) {
			// The item's current base value, for example 1200.5, is formatted as text and stored
			// as its expression, so the expression equals the amount the item holds now.
			double value = item.getBaseValue();
			item.onlySetBaseExpression(StringUtil.formatDoubleValue(value));
		}
	}
	
	/**
	 * 安全文明施工费
	 * @param project
	 */
	public static void changeAQWMSGF(Project project, boolean cheked) {
		project.setAQWMSGFLock(cheked);
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(speclistings)) { return; }
		// The rates are saved by listing id before reverseRate is set. The second loop then writes
		// the saved rate back to each listing, so each item ends with the rate it had before the
		// parameter changed.
		Map<Long, Double> cachRate = new HashMap<>();
		for (SpecListing pracListing : speclistings) {
			StepCost cost = (StepCost)pracListing.getObjectByName("CS");
			CostTab tab = cost.getCostTab();
			if (tab == null) { continue; }
			CalcCostItem item = tab.getItemByName("安全文明施工费");
			if (item == null) { continue; }
			cachRate.put(pracListing.getId(), item.getRate());
		}
		project.getProjectParam().setStringParam("reverseRate", "RevNo");
		for (SpecListing listing : speclistings) {
			StepCost cost = (StepCost)listing.getObjectByName("CS");
			CostTab tab = cost.getCostTab();
			if (tab == null) {continue;}
			CalcCostItem item = tab.getItemByName("安全文明施工费");
			if(item == null) {continue;}
			// A listing whose safety fee item was not found in the first pass has no saved rate
			// and is skipped.
			Double rate = cachRate.get(listing.getId());
			if(rate != null) {
				item.onlySetRate(rate);
			}
		}
	}
	
	/**
	 * 解锁之前调用
	 * @param project
	 */
	public static void preToCtrl(Project project) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class[] listingTypes = new Class[] { Listing.class };
		// Must run before unlocking. It calls assignCtrlPriceData on every Listing, on every
		// FlatCalcCostItem under each SpecListing's cost tabs, and on every FlatCalcCostItem
		// directly under each StepCost's tab.
		List<BaseItem> litems = project.getChildItemByClass(listingTypes, listingTypes);
		if(!CollectionUtil.isEmpty(litems)) {
			for(BaseItem item : litems) {
				if(item instanceof Listing) {
					((Listing) item).assignCtrlPriceData();
				}
			}
		}
		// Spc
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class[] spcTypes = new Class[] { SpecListing.class };
		List<BaseItem> sitems = project.getChildItemByClass(spcTypes, spcTypes);
		if(!CollectionUtil.isEmpty(sitems)) {
			for(BaseItem item : sitems) {
				if(item instanceof SpecListing) {
					List<CostTab> costTabs = ((SpecListing)item).getCostTabList();
					for(CostTab ct : costTabs) {
						if(ct instanceof CostTab) {
							List<BaseItem> children = ct.getChildren();
							// Tabs without children are skipped, and the loop goes on to the next
							// tab.
							if(children == null || children.size() <= 0) { continue; }
							for(BaseItem bi : children) {
								if(bi instanceof FlatCalcCostItem) {
									((FlatCalcCostItem) bi).assignCtrlPriceData();
								}
							}
						}
					}
				}	
			}
		}
		// cs 为解锁需处理
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class[] cstTypes = new Class[] { StepCost.class };
		List<BaseItem> citems = project.getChildItemByClass(cstTypes, cstTypes);
		if(!CollectionUtil.isEmpty(citems)) {
			for(BaseItem item : citems) {
				if(item instanceof StepCost) {
					CostTab tab = ((StepCost) item).getCostTab();
					if(tab instanceof CostTab) {
						List<BaseItem> children = tab.getChildren();
						if(children == null || children.size() <= 0) { continue; }
						for(BaseItem bi : children) {
							if(bi instanceof FlatCalcCostItem) {
								((FlatCalcCostItem) bi).assignCtrlPriceData();
							}
						}
					}
				}	
			}
		}
	}
	
	public static void matePriToCtrl(Project project) {
		MaterialList matelist = project.getMaterialList();
		// With no children, the method does nothing. Otherwise, each Material's market price is
		// copied into its control price.
		if(matelist.subSize() == 0) {return;}
		List<BaseItem> children = matelist.getChildren();
		for(BaseItem child : children) {
			if(child instanceof Material) {
				((Material) child).setFjCtrlPrice(((Material) child).getMarketPrice());
			}
		}
	}
	
	/**
	 * 锁定账号控制
	 * @param project
	 */
	public static void lockAccount(Project project, boolean checked) {
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		String sno = service.getSerialNumber();
		// Without a serial number from the service, neither locking nor unlocking takes place.
		if(StringUtil.isStringEmptyOrNull(sno)) {return;}
		if(checked) {
			lockAccount(project, sno);
		} else {
			unlockAccount(project, sno);
		}
	}
	
	public static void lockAccount(Project project, String sno) {
		SettingPerson person = project.getPerson();
		// For a project with no owner, the current user becomes the owner, gets a default
		// authorized-person control that lists only them, and the project is locked.
		if(person == null) {
			genAccessInfo(project, sno);
			project.setAccountLock(true);
			return;
		}
		if(person != null) {
			// A project owned by another serial number is left as it is.
			if(!StringUtil.sameStr(sno, person.getId())) {
				return; // 无权限操作
			}
			AccessControl acc = project.getAccessControl();
			if(acc == null) {
				acc = createDefaultControl(sno);
				project.setAccessControl(acc);
				project.setAccountLock(true);
				return;
			}
			AccessControl.AccessControlType type = acc.getType();
			// For an AUTHORIZED control, the list is reset to hold only the current user. Any
			// other type changes nothing and does not set the lock.
			if(type == AccessControl.AccessControlType.AUTHORIZED) {
				acc.getAuthorizedPersons().clear();
				addAuthorizedPersons(sno, acc);
				project.setAccountLock(true);
			}
		}
	}
	
	public static void unlockAccount(Project project, String sno) {
		SettingPerson person = project.getPerson();
		// If the project has no person, unlocking does nothing.
		if(person != null) {
			if(!StringUtil.sameStr(sno, person.getId())) {
				return; // 无权限操作
			}
			AccessControl acc = project.getAccessControl();
			// Without an access control there are no authorized persons, so the owner is cleared.
			if(acc == null) {
				project.setAccountLock(false);
				project.setPerson(null);
				return;
			}
			AccessControl.AccessControlType type = acc.getType();
			// Only an AUTHORIZED control removes the user and clears the lock. With other types,
			// the lock flag keeps its value.
			if(type == AccessControl.AccessControlType.AUTHORIZED) {
				acc.removeAuthorizedPerson(sno);
				project.setAccountLock(false);
			}
			Tuples<String, String> persons = acc.getAuthorizedPersons();
			// Once no authorized persons remain, the owner is cleared, so the next lock makes the
			// current user the new owner.
			if(persons == null || persons.isEmpty()) {
				project.setPerson(null);
			}
		}
	}
	
	private static void genAccessInfo(Project project, String sno) {
		SettingPerson p = new SettingPerson();
		// The name comes from the privilege service, so this costs a second service call besides
		// the one for the serial number.
		p.setId(sno); p.setName(getUserName());
		project.setPerson(p);
		AccessControl acc = createDefaultControl(sno);
		project.setAccessControl(acc);
	}
	
	private static String getUserName() {
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		return service.getUserName();
	}
	
	private static AccessControl createDefaultControl(String sno) {
		AccessControl acc = new AccessControl();
		acc.setType(AccessControl.AccessControlType.AUTHORIZED);//指定人员
		addAuthorizedPersons(sno, acc);
		// The default control lists only the given serial number and is marked forever.
		acc.setForever(true);
		return acc;
	}
	
	private static void addAuthorizedPersons(String sno, AccessControl acc) {
		// A serial number that is already listed is neither added again nor given a new current
		// date.
		if(acc.hasAuthorizedPerson(sno)) {return;}
		// The current time in milliseconds is stored when a person is added.
		acc.setCurrentDate(Calendar.getInstance().getTime().getTime());
		String name = getUserName();
		// The display name is passed first and the serial number second.
		acc.addAuthorizedPerson(name, sno);
	}
	
}
