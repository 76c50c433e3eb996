/*
 * Stateless checks over the listings, quotas and materials of a cost project. Each returns either
 * a flag for one item or the items of a list that break a rule. Group checks build a text key for
 * each item, bucket the items in a HashMap by that key, and report buckets that have two or more
 * members. Depending on the check, the whole bucket is reported, or only when prices within it
 * differ. Zero tests compare absolute values with TINY_DECIMAL instead of exact 0.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckProjectCtrl {

	/**
	 * Limit below which a price, quantity or content amount counts as zero: 5e-11 counts as zero,
	 * 1e-9 does not.
	 */
	private static double TINY_DECIMAL = 1.0E-10;
	/**
	 * Returns each display code that was seen earlier in the list, in list order, so a code that
	 * occurs three times is added twice. Null codes are never reported. Every item is cast to
	 * Listing, so a non-Listing item throws ClassCastException.
	 */
	public List<String> getRepeatCodes(List<BaseItem> lstBaseItems) {
		List<String> lstRepeatCodes = new ArrayList<String>();
		List<String> lstCodes = new ArrayList<String>();
		
		
		for(BaseItem baseItem : lstBaseItems) {
			Listing listing = (Listing)baseItem;
			String displayCode = listing.getDispCode();
			boolean isExist = isExist(displayCode,lstCodes);
			if(isExist) {
				lstRepeatCodes.add(displayCode);
			}else {
				if(displayCode!=null) {
					lstCodes.add(displayCode);
				}
				
			}
		}
		return lstRepeatCodes;
	}
	
	/**
	 * Joins name, feature, calculation unit and formatted quantity with underscores. A null part
	 * appends as the text null, so two listings with null names can still share a key.
	 */
	private String getDupeListingKey(Listing listing) {
		StringBuilder sb = new StringBuilder();
		sb.append(listing.getName()).append("_")
			.append(listing.getFeature()).append("_")
			.append(listing.getCalcUnit()).append("_")
			.append(StringUtil.formatDecimalByDef(listing.getQty()));
		return sb.toString();
	}
	/**
	 * Returns every listing whose key is shared by at least one other listing. Groups are emitted
	 * in HashMap order, not list order.
	 */
	public List<Listing> getDupeListing(List<BaseItem> lstBaseItems) {
		Map<String,List<Listing>> dupMap = new HashMap<>();
		for(BaseItem baseItem : lstBaseItems) {
			Listing listing = (Listing)baseItem;
			String key = getDupeListingKey(listing);
			List<Listing> items;
			if(dupMap.containsKey(key)) {
				items = dupMap.get(key);
			}else {
				items = new ArrayList<>();
				dupMap.put(key, items);
			}
			items.add(listing);
		}
		List<Listing> dupeItems = new ArrayList<>();
		if(dupMap.size()>0) {
			for(Map.Entry<String,List<Listing>> entry:dupMap.entrySet()) {
				if(entry.getValue().size()>1) {
					dupeItems.addAll(entry.getValue());
				}
			}
			return dupeItems;
		}
		return dupeItems;
	}
	
	/**
	 * True only for a non-null code found in a non-null list.
	 */
	public boolean isExist(String displayCode, List<String> lstCodes) {
		if(displayCode!=null && lstCodes!=null && lstCodes.contains(displayCode)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * 返回列表，如果size>0，表示有不相同的价格
	 * @param allMate
	 * @return
	 */
	public List<Material> checkDiffPriceMate(List<Material> allMate) {
		// Compares item i with every later item j, about n*n/2 comparisons for n materials. The
		// outer loop stops one short because the last item has no later partner.
		List<Material> result = new ArrayList<>();
		if(CollectionUtil.isEmpty(allMate)) return result;
		for (int i = 0; i < allMate.size() - 1; i++) {
			Material firstMate = allMate.get(i);
			// Materials already reported are skipped both as first and as partner, so a reported
			// group is not rebuilt from one of its later members.
			if(result.contains(firstMate))continue;
			List<Material> sameMates =new ArrayList<>();
			sameMates.add(firstMate);
			for (int j = i + 1; j < allMate.size(); j++) {
				Material secMate = allMate.get(j);
				if(result.contains(secMate))continue;
				if(this.sameMate(firstMate,secMate)) {
					sameMates.add(secMate);
				}
			}
			
			// Prices are compared only against the first member, through NumberUtil.sameDouble.
			// Example: A at 10, B at 10 and C at 12, with equal name, spec and unit, form [A,B,C];
			// C differs from A, so all three are added.
			if(sameMates.size()>1) {
				boolean samePrice = true;
				for (int j = 1; j < sameMates.size(); j++) {
					Material secMate = sameMates.get(j);
					if(!NumberUtil.sameDouble(firstMate.getMarketPrice(),secMate.getMarketPrice())) {
						samePrice = false;
						break;
					}
				}
				if(!samePrice) {
					result.addAll(sameMates);
				}
			}
			
		}
		return result;
	}
	
	/**
	 * Materials match when name, spec and calculation unit all agree under StringUtil.sameStr;
	 * price plays no part in the match.
	 */
	private boolean sameMate(Material firstMate, Material secMate) {
		if(StringUtil.sameStr(firstMate.getName(), secMate.getName())
				&& StringUtil.sameStr(firstMate.getMspec(), secMate.getMspec())
				&& StringUtil.sameStr(firstMate.getCalcUnit(), secMate.getCalcUnit())){
			return true;
		}
		return false;
	}

	/**
	 * True when the listing has a non-empty unit and at least one Quota child whose unit differs
	 * by exact, case-sensitive equals. A listing without a unit or without quotas gives false.
	 */
	public boolean checkLisitngQuotaUnit(Listing listing) {
		if(StringUtil.isStringEmptyOrNull(listing.getCalcUnit())) {
			return false;
		}
		List<Quota> quotas = listing.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) {
			return false;
		}
		for(Quota quota:quotas) {
			if(!listing.getCalcUnit().equals(quota.getCalcUnit())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only Listing and Quota are tested; any other type counts as having a unit. Spaces are
	 * removed, so a unit made only of spaces counts as empty; tabs are not removed.
	 */
	public boolean checkEmptyUnit(CostItem item) {
		String unit = null;
		if(item instanceof Listing) {
			unit = StringUtil.getStringWhetherNull(((Listing)item).getCalcUnit());
		}else if(item instanceof Quota) {
			unit = StringUtil.getStringWhetherNull(((Quota)item).getCalcUnit());
		}else {
			return false;
		}
		unit = unit.replaceAll(" ", "");
		return "".equals(unit);
	}

	/**
	 * A Listing or Quota price within TINY_DECIMAL of 0 counts as zero, so -1e-12 is zero. Other
	 * types give false.
	 */
	public boolean checkZeroPrice(CostItem item) {
		if(item instanceof Listing) {
			if(Math.abs(((Listing)item).getPrice()) < TINY_DECIMAL) {
				return true;
			}else {
				return false;
			}
		}else if(item instanceof Quota) {
			if(Math.abs(((Quota)item).getPrice()) < TINY_DECIMAL) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
		
	}

	/**
	 * Same rule as checkZeroPrice, applied to quantity and accepting any BaseItem.
	 */
	public boolean checkZeroQty(BaseItem item) {
		if(item instanceof Listing) {
			if(Math.abs(((Listing)item).getQty()) < TINY_DECIMAL) {
				return true;
			}else {
				return false;
			}
		}else if(item instanceof Quota) {
			if(Math.abs(((Quota)item).getQty()) < TINY_DECIMAL) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
		
	}

	/**
	 * True as soon as one Content child has a calculated total quantity within TINY_DECIMAL of
	 * zero. Other child types are ignored, and a null child list gives false.
	 */
	public boolean checkZeroContent(Quota quota) {
		List<BaseItem> lstBaseItems = quota.getChildren();
		if(lstBaseItems==null) {
			return false;
		}
		for(BaseItem baseItem : lstBaseItems) {
			if(!(baseItem instanceof Content)) {
				continue;
			}else {
				Content content = (Content)baseItem;
				double allQty = content.getCalcAllQty();
				if(Math.abs(allQty) < TINY_DECIMAL) {
				    return true;
				}
			}
			
		}
		return false;
	}

	/**
	 * Groups listings by code, name and feature only; unlike getDupeListingKey, unit and quantity
	 * play no part.
	 */
	private String getListingKey(Listing listing) {
		String code = StringUtil.getStringWetherNull(listing.getCode());
		String name = StringUtil.getStringWhetherNull(listing.getName());
		String feature = StringUtil.getStringWhetherNull(listing.getFeature());
		
		return new StringBuilder(code).append("_").append(name).append("_").append(feature).toString();
	}

	/**
	 * Returns every listing in a group of two or more whose prices are not all equal to the first
	 * member's price; non-Listing items are skipped. Example: three same-key listings priced 8, 8
	 * and 9 are all returned; priced 8, 8 and 8, none are.
	 */
	public List<Listing> checkMultiPriceListing(List<BaseItem> listings){
		List<Listing> result = new ArrayList<>();
		
		Map<String, List<Listing>> grp = new HashMap<>();
		for(BaseItem baseItem: listings) {
			if(!(baseItem instanceof Listing)) continue;
			Listing listing = (Listing)baseItem;
			String code = getListingKey(listing);
			List<Listing> list = grp.get(code);
			if(list==null) {
				list = new ArrayList<>();
				grp.put(code, list);
			}
			list.add(listing);
		}
		Set<Map.Entry<String, List<Listing>>> entrySet = grp.entrySet();
		for(Map.Entry<String, List<Listing>> entry : entrySet) {
			List<Listing> list = entry.getValue();
			if(list.size()<2) continue;
			boolean found = false;
			double price = list.get(0).getPrice();
			for(int i=1;i<list.size();i++) {
				if(!NumberUtil.sameDouble(price, list.get(i).getPrice())) {
					found = true;
					break;
				}
			}
			if(found) {
				result.addAll(list);
			}
		}
		return result;
	}

	/**
	 * True marks a bad code. Only listings with a listing definition are tested, and they pass
	 * only with a code of at least 9 characters and a sub-code of at least 3. Listings without a
	 * definition give false.
	 */
	public boolean checkListingCode(Listing listing) {
		if(listing.getListingDef() != null) {
			if(listing.getCode() != null && listing.getCode().length()>=9 && listing.getSubCode()!=null && listing.getSubCode().length()>=3) {
				return false;
			}else {
				return true;
			}
		}
		return false;
	}

	/**
	 * The key starts with the quota definition, so quotas with equal code and name under different
	 * definitions land in separate groups.
	 */
	private String getQuotaKey(Quota quota) {
		String code = StringUtil.getStringWetherNull(quota.getCode());
		String name = StringUtil.getStringWetherNull(quota.getName());
		String qdef = StringUtil.getStringWetherNull(quota.getQuotaDef());
		
		return new StringBuilder(qdef).append("_").append(code).append("_").append(name).toString();
	}
	/**
	 * Same grouping and price test as checkMultiPriceListing, applied to quotas.
	 */
	public List<Quota> checkMultiPriceQuota(List<BaseItem> quotas){
		List<Quota> result = new ArrayList<>();
		
		Map<String, List<Quota>> grp = new HashMap<>();
		for(BaseItem baseItem: quotas) {
			if(!(baseItem instanceof Quota)) continue;
			Quota quota = (Quota)baseItem;
			String qdef = StringUtil.getStringWetherNull(quota.getQuotaDef());
			if(StringUtil.isStringEmptyOrNull(qdef)) continue; // 自定义定额不校验
			String key = getQuotaKey(quota);
			List<Quota> list = grp.get(key);
			if(list==null) {
				list = new ArrayList<>();
				grp.put(key, list);
			}
			list.add(quota);
		}
		Set<Map.Entry<String, List<Quota>>> entrySet = grp.entrySet();
		for(Map.Entry<String, List<Quota>> entry : entrySet) {
			List<Quota> list = entry.getValue();
			if(list.size()<2) continue;
			boolean found = false;
			double price = list.get(0).getPrice();
			for(int i=1;i<list.size();i++) {
				if(!NumberUtil.sameDouble(price, list.get(i).getPrice())) {
					found = true;
					break;
				}
			}
			if(found) {
				result.addAll(list);
			}
		}
		return result;
	}

	/**
	 * True on the first Quota child whose definition and code repeat an earlier child's.
	 * String.valueOf writes a null definition as the text null, so two quotas with no definition
	 * and the same code count as repeats.
	 */
	public boolean checkQuotaDupe(Listing listing) {
		List<Quota> quotas = listing.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) {
			return false;
		}
		Set<String> quotaCode = new HashSet<>();
		for(Quota quota:quotas) {
			String code = new StringBuilder(String.valueOf(quota.getQuotaDef())).append("_").append(quota.getCode()).toString();
			if(quotaCode.contains(code)) {
				return true;
			}
			quotaCode.add(code);
		}
		return false;
	}

	
}
