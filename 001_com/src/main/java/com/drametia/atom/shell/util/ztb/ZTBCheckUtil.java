/*
 * Runs checks on a Project before export and counts flagged items. Each check method returns true
 * at once when the project passes. Otherwise it opens a question dialog through DialogAssistant,
 * and the check passes only when that dialog returns 1. The two count methods use the same
 * selection rules as the checks but never open a dialog.
 */
package com.drametia.atom.shell.util.ztb;

import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.NumberUtil;

import java.util.List;

public class ZTBCheckUtil {

	private final static String EXPORTTBMSG =   "工程中存在甲供材料，但是与工程概况中招标甲供材料费不一致。\n是否重新核对工程甲供材料费？";

	private final static String EXP_NO_MAIN_LISTING = "工程中未设置“主要清单”项目。\n如需设置主要清单项目，请进入控制价模式，并解锁控制价即可设置。\n是否重新检查设置？";

	private final static String EXP_NO_MAIN_MATE = "工程中未设置“主要材料”项目。\n是否重新检查设置？";
	
	/**
	 * Projects for which CostQuotaUtil.is17CostQuota is false pass without any comparison.
	 * Otherwise the ATJGCL value from the result value set is compared with getZBJGCLF() through
	 * NumberUtil helpers rather than ==. If both are zero or they match, the check passes; if they
	 * differ, the user is asked.
	 */
	public static boolean passATJGCLCheck(Project project) {
		/*
		 * 只在非老13定额库中做检查
		 */
		if (!CostQuotaUtil.is17CostQuota(project))
			return true;

		double atjgcl = ValueSetUtil.getValue("ATJGCL", project.getResultValueSet());
		double zbjgclf = project.getZBJGCLF(); 
		if (NumberUtil.doubleIsZero(atjgcl) && NumberUtil.doubleIsZero(zbjgclf))
			return true;

		if (NumberUtil.sameDouble(atjgcl, zbjgclf))
			return true;
		int result = DialogAssistant.openQuestion(EXPORTTBMSG);
		if (result == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Stops at the first listing that is a main control item, so the dialog only appears when no
	 * listing in the project is marked.
	 */
	public static boolean checkZYLisiting(Project project) {
		List<Listing> allListing = project.getChildrenByClass(Listing.class);
		for (Listing listing : allListing) {
			if (listing.isMainCtrlItem())
				return true;
		}
		int result = DialogAssistant.openQuestion(EXP_NO_MAIN_LISTING);
		if (result == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Counts every listing marked as a main control item, with no dialog; a project without
	 * listings gives 0.
	 */
	public static int getZYLisitingCnt(Project project) {
		List<Listing> allListing = project.getChildrenByClass(Listing.class);
		int cnt = 0;
		for (Listing listing : allListing) {
			if (listing.isMainCtrlItem())
				cnt++;
		}
		return cnt;
	}
	
	/**
	 * An empty material list passes with no prompt. Materials whose getAllQty(0L) is zero are
	 * skipped, so a main material with no quantity does not satisfy the check.
	 */
	public static boolean checkZYMates(Project project) {
		MaterialList materialList = project.getMaterialList();
		if (materialList.subSize() == 0) 
			return true; 
	
		List<Material> mates = materialList.getChildrenByClass(Material.class);
		for (Material material : mates) {
			if (NumberUtil.doubleIsZero(material.getAllQty(0L)))
				continue;
			if (material.isMainMate())
				return true;
		}
		int result = DialogAssistant.openQuestion(EXP_NO_MAIN_MATE);
		if (result == 1)
			return true;
		else
			return false;
	}

	/**
	 * Returns 0 for an empty material list. Materials whose getSumQty(0L) is zero are not counted,
	 * even when marked as main.
	 */
	public static int getZYMatesCnt(Project project) {
		MaterialList materialList = project.getMaterialList();
		if (materialList.subSize() == 0) 
			return 0;
		int cnt=0;
		List<Material> mates = materialList.getChildrenByClass(Material.class);
		for (Material material : mates) {
			if (NumberUtil.doubleIsZero(material.getSumQty(0L)))
				continue;
			if (material.isMainMate())
				cnt++;
		}
		return cnt;
	}
	}
