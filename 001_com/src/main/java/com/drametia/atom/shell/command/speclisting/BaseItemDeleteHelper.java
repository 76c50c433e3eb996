/*
 * Restores and tidies quota and listing references around deletion and its undo. Before a quota is
 * deleted, it gives back one usage of the quota's definition. Unless a project parameter turns
 * this off, it also strips from each main quota's fall-effect option string any option that names
 * the deleted quota's code. beforeDeleteListing applies the same steps to each child of a listing.
 * On recovery, the usage is taken again and the adjustment number is registered again.
 * rebuildQuotaRef rebuilds a reinserted quota from its backup: its contents, auto-sum flags, links
 * to main and sub quotas, saved option strings, and finally its replace-material references.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.falleffective.FallEffectOperator;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseItemDeleteHelper {
	public BaseItemDeleteHelper() {
	}
	
	//删除前，处理定额专用
	public static void beforeDeleteQuota(Project out, BaseItem child)
	{
		Quota refQuota = (Quota) child;
		// Only quotas that have a definition hold a usage count, and afterRecoverQuota takes it
		// back with the same test, so the two checks must stay alike.
		if(refQuota.getQuotaDef() != null && !"".equals(refQuota.getQuotaDef())){
			out.getQuotaHelper().decUnuseQuotaDBUsage(refQuota.getQuotaDef());
		}
		
		// The parameter defaults to true when the project does not set it; when it is false, main
		// quotas keep options that still name the deleted quota.
		if(!out.getProjectParam().getBoolParam("REFQUOTA_DELETE_REMOVEMAINQUOTAFALLOPTION", true))
			return;
		
		deleteMainQuotaFalleffectOptions(refQuota);
	}
	
	public static void deleteMainQuotaFalleffectOptions(Quota refQuota)
	{
		List<Quota> mainQuotas = refQuota.getMainQuotas();
		if(CollectionUtil.isEmpty(mainQuotas)) return;
		for(Quota mainQuota : mainQuotas){
			String falleffectOptions = mainQuota.getFallEffectOptions();
			if(StringUtil.isStringEmptyOrNull(falleffectOptions) == true)
				continue;
			
			List<String> newOptions = new ArrayList<String>();
			// For example, with options "A;B" where the refs parsed from B contain this quota's
			// code, only A is kept and the string becomes "A;"; if every option is dropped, the
			// string becomes empty.
			String[] options = falleffectOptions.split(";");
			String spec = mainQuota.getQuotaDef();
			for(String option : options)
			{
				Set<String> refQuotaNo = FallEffectOperator.getRefQuotaNo(spec, option);
				if(refQuotaNo != null && refQuotaNo.contains(refQuota.getCode()))
					continue;
				
				newOptions.add(option);
			}
			
			StringBuilder sb = new StringBuilder();
			for(String string : newOptions)
				sb.append(string).append(";");
			
			mainQuota.setFallEffectOptions(sb.toString());
		}
	}
		
	private static void recoverRefQuotaAutoSum(Map<Quota, Boolean> refQuotaMaps)
	{
		if(refQuotaMaps == null || refQuotaMaps.isEmpty() == true)
			return;
		
		// Every entry in the map is written back, not only those tied to one quota, so calling
		// this once per quota of a listing just repeats the same writes.
		for(Map.Entry<Quota, Boolean> item : refQuotaMaps.entrySet())
			item.getKey().setAutoSum(item.getValue());
	}
	
	//重做回退，处理定额专用
	public static void afterRecoverQuota(Project out, BaseItem child)
	{
		Quota refQuota = (Quota) child;
		if(refQuota.getQuotaDef() != null && !"".equals(refQuota.getQuotaDef())){
			out.getQuotaHelper().incUnuseQuotaDBUsage(refQuota.getQuotaDef());
		}
		refQuota.registerAdjNo();
	}
	
	//删除清单前，处理清单下的定额
	public static void beforeDeleteListing(Project	out, Listing deleted)
	{
		if(deleted.hasChildren() == false)
			return;
		// beforeDeleteQuota casts each child to Quota, so a listing passed here must hold only
		// quotas.
		for(BaseItem bi : deleted.getChildren()){
			beforeDeleteQuota(out, bi);
		}
	}
	
	/**
	 * 清单删除后重做用的方法
	 * @param out
	 * @param child
	 */
	public static void afterRecoverListing(Project	out, BaseItem child)
	{
		if(!(child instanceof Listing) || !child.hasChildren())
			return;
		for(BaseItem bi : child.getChildren()){
			afterRecoverQuota(out, bi);
		}
	}
	
	public static void rebuildListingRef(Listing listing, Listing backupListing, ListingQuotaBackupData data)
	{
		if(listing.hasChildren() == false)
			return;
		// Children are paired by index, so the backup listing must hold at least as many items in
		// the same order, and every item in both listings must be a Quota.
		int size = listing.subSize();
		for(int i = 0; i < size; i++){
			Quota refQuota = (Quota) listing.getItem(i);
			Quota backupRef = (Quota) backupListing.getItem(i);
			rebuildQuotaRef(refQuota, backupRef, data);
		}
	}
	
	public static void rebuildQuotaRef(Quota refQuota, Quota backupRef, ListingQuotaBackupData data)
	{
		//还原清单定额组成
		MaterialList mateList = CostAuditExecuteAction.getCurrentProject().getMaterialList();
		// Clearing first makes the rebuilt contents replace whatever the quota currently holds
		// instead of adding to it.
		refQuota.clear();
		if(backupRef.hasChildren()){
			for(BaseItem bi : backupRef.getChildren()){
				if (bi instanceof Content) {
					try {
						// The content is cloned so the backup stays untouched for a later redo; a
						// failed clone is printed and that content is skipped.
						Content content = (Content) ((Content) bi).clone();
						refQuota.add(content);
						// The copy is pointed at the current project's material with the same code
						// and sub-code; when none is found, it keeps the material it was cloned
						// with.
						Material mate = mateList.searchMaterial(content.getCode(), content.getSubCode());
						if(mate != null)
							content.changeMaterial(mate);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		//还原引用定额的自动计算状态
		recoverRefQuotaAutoSum(data.getRefQuotaAutoSumMaps());
		
		//拟合主定额
		Map<Quota, List<Quota>> mainQuotasMaps = data.getMainQuotasMaps();
		// Main quotas are looked up with this quota as the key. Each is linked back to it and then
		// gets its saved option string, which reverses the stripping done before deletion.
		if(mainQuotasMaps != null && mainQuotasMaps.isEmpty() == false)
		{
			List<Quota> mainQuotas = mainQuotasMaps.get(refQuota);
			if(CollectionUtil.isEmpty(mainQuotas) == false)
			{
				for(Quota mainQuota : mainQuotas)
					mainQuota.linkRefQuota(refQuota);
				recoverMainQuotaFalleffectOption(data, refQuota);
			}
		}
		
		//拟合子定额
		Map<Quota, List<Quota>> refQuotasMaps = data.getRefQuotaMaps();
		if(refQuotasMaps != null && refQuotasMaps.isEmpty() == false)
		{
			List<Quota> refQuotas = refQuotasMaps.get(refQuota);
			if(CollectionUtil.isEmpty(refQuotas) == false)
			for(Quota quota : refQuotas){
				refQuota.linkRefQuota(quota);
				// An update-type calc notification is sent from this quota after each sub-quota is
				// linked.
				refQuota.calcNotify(refQuota, IMessage.MsgType.UPMSG_TYPE);
			}
		}
		
		//还原定额中的功能材料与功能材料的引用关系
		refQuota.linkReplaceMateRef();
	}
	
	private static void recoverMainQuotaFalleffectOption(ListingQuotaBackupData data, Quota refQuota)
	{
		Map<Quota, List<Quota>> mainQuotasMaps = data.getMainQuotasMaps();
		// Relies on its only caller having already found a non-empty list of main quotas for this
		// quota.
		List<Quota> mainQuotas = mainQuotasMaps.get(refQuota);
		
		Map<Quota, String> optionMaps = data.getOptionMaps();
		if(optionMaps != null)
		{
			for(Quota mainQuota : mainQuotas)
			{
				// Main quotas with no saved string keep their current options.
				if(optionMaps.containsKey(mainQuota))
					mainQuota.setFallEffectOptions(optionMaps.get(mainQuota));
			}
		}
		
	}
}
