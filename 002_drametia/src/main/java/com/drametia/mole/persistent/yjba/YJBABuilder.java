/*
 * Builds the investment data (GCTZ) of cost items on demand, filling a fresh GCTZ from the shared
 * template manager held by GCTZtemplate_17. buildCostItemGCTZ picks a builder by the item's
 * concrete type. Each builder returns at once if the item already has a GCTZ. Otherwise it creates
 * one with createGCTZ and attaches it before any template lookup, so an item with no matching
 * template still keeps an empty GCTZ. It then copies TZXM entries from the matching template and
 * stamps their owner ID with setTZSY. getSubProjectGCTZ instead derives a sub-project GCTZ from
 * the SUBPROJECT-tagged entries already stored on the root Project, so buildProjectGCTZ must have
 * run first.
 */
package com.drametia.mole.persistent.yjba;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.GCTZSecondProjectType;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class YJBABuilder {
	/**
	 * The project GCTZ merges three template groups into one TZXM list: the "工程" entries as they
	 * are, then the "单项工程" entries tagged SUBPROJECT, then the "单位工程"/"通用" entries tagged
	 * COMMON_UNIT. Those tags are what getSubProjectGCTZ later filters on.
	 */
	public static void buildProjectGCTZ(Project project){
		if (project==null){
			return;
		}
		//已有投资信息，直接返回
		GCTZ gctz = project.getGctz();
		if (gctz!=null){
			return;
		}
		
		gctz = createGCTZ("工程",project);
		// Attached before it is filled, so a second call stops at the null check above even if a
		// template lookup below finds nothing.
		project.setGctz(gctz);
		
		//工程投资模板
		GCTZManager sysTZManager = GCTZtemplate_17.getInstance().getGctzMgr();
		
		//1.添加 工程 部分
		GCTZ comPrjTZ = sysTZManager.getCloneGCTZbyType("工程");
		syscGCTZ(gctz,comPrjTZ);
		
		//2.添加 单项工程 部分
		GCTZ comSubTZ = sysTZManager.getCloneGCTZbyType("单项工程");
		syscGCTZWith2rdType(gctz,comSubTZ,GCTZSecondProjectType.SUBPROJECT);
		
		//3.添加 单位工程 部分
		GCTZ comUnitTZ = sysTZManager.getCloneGCTZbyType("单位工程","通用");
		syscGCTZWith2rdType(gctz,comUnitTZ,GCTZSecondProjectType.COMMON_UNIT);
		
		//设置 工程投资的所有者ID
		setTZSY(gctz,project);
	}
	
	/**
	 * Overwrites the owner ID of every entry in the list with the item's ID, including entries
	 * copied from templates; a null or empty list is left as it is.
	 */
	private static void setTZSY(GCTZ gctz,CostItem costItem){
		List<TZXM> tzxms = gctz.getTzxms();
		if (CollectionUtil.isEmpty(tzxms)){
			return;
		}
		for (TZXM tzxm:tzxms){
			tzxm.setTzsy(costItem.getId());
		}
	}
	
	/**
	 * Creates an empty GCTZ of the given fee type, versioned from the template manager and owned
	 * by the item. Callers append to its getTzxms() list without a null check.
	 */
	private static GCTZ createGCTZ(String feeProjectType,CostItem costItem){
		//工程投资模板
		GCTZManager sysTZManager = GCTZtemplate_17.getInstance().getGctzMgr();
		GCTZ gctz = new GCTZ();
		gctz.setFeeProjectType(feeProjectType);
		gctz.setVersion(sysTZManager.getVersion());
		gctz.setTzsy(costItem.getId());
		return gctz;
	}
	
	/**
	 * Appends each template entry to the current list and then tags it with secType. The same TZXM
	 * object is added, so the tag is set on the entry that currentTz now holds.
	 */
	private static void syscGCTZWith2rdType(GCTZ currentTz,GCTZ sysTz,GCTZSecondProjectType secType){
		if (sysTz==null) return;
		List<TZXM> tzxms = sysTz.getTzxms();
		if (CollectionUtil.isEmpty(tzxms)){
			return;
		}
		List<TZXM> currentTms = currentTz.getTzxms();
		for (TZXM tzxm:tzxms){
			currentTms.add(tzxm);
			tzxm.setSecType(secType);
		}
	}
	
	/**
	 * Appends all template entries in one step without setting a secondary type, so these entries
	 * keep whatever secType the template object carries.
	 */
	public static void syscGCTZ(GCTZ currentTz,GCTZ sysTz){
		if (sysTz==null) return;
		List<TZXM> tzxms = sysTz.getTzxms();
		if (CollectionUtil.isEmpty(tzxms)){
			return;
		}
		List<TZXM> currentTms = currentTz.getTzxms();
		currentTms.addAll(tzxms);
	}
	
	/**
	 * 创建单项工程的投资模板
	 * 1.从父工程中筛选出单项工程投资（过滤掉建筑面积投资）
	 * 2.设置单项工程投资名称（取自系统单项工程模板）
	 * @param subProject
	 * @return
	 */
	public static GCTZ getSubProjectGCTZ(SubProject subProject){
		if (subProject==null){
			return null;
		}
		// Built before the root checks, but any failed check below returns null instead of this
		// GCTZ, and nothing here attaches the result to subProject.
		GCTZ gctz = createGCTZ("单项工程",subProject);
		
		//1.获取单项工程的父工程对象
		IBaseItem root = subProject.getRoot();
		if (!(root instanceof Project)){
			return null;
		}
		Project project = (Project)root;
		GCTZ proGctz = project.getGctz();
		if (proGctz==null){
			return null;
		}
		
		//2.从父工程中筛选出单项工程部分
		List<TZXM> subTms = gctz.getTzxms();
		List<TZXM> tzxms = proGctz.getTzxms();
		// Only SUBPROJECT-tagged entries pass, and those whose name starts with "建筑面积" are
		// dropped. For example, a parent list of [untagged entry, SUBPROJECT "建筑面积…", other
		// SUBPROJECT entry] yields only the last one. The selected entries are the parent's own
		// objects.
		for (TZXM tzxm:tzxms){
			if (GCTZSecondProjectType.SUBPROJECT != tzxm.getSecType()){
				continue;
			}
			//过滤掉建筑面积投资
			if (tzxm.getTzmc().startsWith("建筑面积")){
				continue;
			}
			
			subTms.add(tzxm);
		}
		
		//3.获取单项工程的投资模板
		GCTZManager sysTZManager = GCTZtemplate_17.getInstance().getGctzMgr();
		GCTZ comSubTZ = sysTZManager.getCloneGCTZbyType("单项工程");
		// Only the name comes from this template; if the lookup fails, the GCTZ is still returned
		// with its entries but without a name.
		if (comSubTZ!=null){
			gctz.setName(comSubTZ.getName());
		}
		return gctz;
	}
	
	public static void buildUnitProjectGCTZ(UnitProject unitProject){
		if (unitProject==null){
			return;
		}
		//已有投资信息，直接返回
		GCTZ gctz = unitProject.getGctz();
		if (gctz!=null){
			return;
		}
		
		gctz = createGCTZ("单位工程",unitProject);
		unitProject.setGctz(gctz);
		
		// With no template name set, a unit type containing "安装" selects the "安装工程" template. An
		// empty unit type stops here with the empty GCTZ already attached, and any other type goes
		// on to the lookup with the empty name.
		String zbTempName = unitProject.getZbTempName();
		if (StringUtil.isStringEmptyOrNull(zbTempName)){
			String unitType = unitProject.getUnitProjectType();
			if (StringUtil.isEmpty(unitType)){
				return;
			}
			if (unitType.contains("安装")){
				unitProject.setZbTempName("安装工程");
				zbTempName = unitProject.getZbTempName();
			}
		}
		
		//工程投资模板
		GCTZManager sysTZManager = GCTZtemplate_17.getInstance().getGctzMgr();
		GCTZ unitTZ = sysTZManager.getCloneGCTZbyType("单位工程",zbTempName);
		// No matching template leaves the attached GCTZ empty and unnamed.
		if (unitTZ==null){
			return;
		}
		syscGCTZ(gctz,unitTZ);
		gctz.setName(unitTZ.getName());
		
		//设置 工程投资的所有者ID
		setTZSY(gctz,unitProject);
	}
	
	public static void buildSpecListingGCTZ(SpecListing spec){
		if (spec==null){
			return;
		}
		//已有投资信息，直接返回
		GCTZ gctz = spec.getGctz();
		if (gctz!=null){
			return;
		}
		
		gctz = createGCTZ("分部",spec);
		spec.setGctz(gctz);
		
		String zbTempName = spec.getZbTempName();
		// Without a template name the attached GCTZ stays empty; otherwise the "分部" template is
		// found by getCloneGCTZbyMatchName. buildCaptionGCTZ below repeats this logic for Caption.
		if (StringUtil.isStringEmptyOrNull(zbTempName)){
			return;
		}
		
		//工程投资模板
		GCTZManager sysTZManager = GCTZtemplate_17.getInstance().getGctzMgr();
		GCTZ sysTz = sysTZManager.getCloneGCTZbyMatchName("分部",zbTempName);
		if (sysTz==null){
			return;
		}
		syscGCTZ(gctz,sysTz);
		gctz.setName(sysTz.getName());
		
		//设置 工程投资的所有者ID
		setTZSY(gctz,spec);
	}
	
	
	public static void buildCaptionGCTZ(Caption cap){
		if (cap==null){
			return;
		}
		//已有投资信息，直接返回
		GCTZ gctz = cap.getGctz();
		if (gctz!=null){
			return;
		}
		
		gctz = createGCTZ("分部",cap);
		cap.setGctz(gctz);
		
		String zbTempName = cap.getZbTempName();
		if (StringUtil.isStringEmptyOrNull(zbTempName)){
			return;
		}
		
		//工程投资模板
		GCTZManager sysTZManager = GCTZtemplate_17.getInstance().getGctzMgr();
		GCTZ sysTz = sysTZManager.getCloneGCTZbyMatchName("分部",zbTempName);
		if (sysTz==null){
			return;
		}
		syscGCTZ(gctz,sysTz);
		gctz.setName(sysTz.getName());
		
		//设置 工程投资的所有者ID
		setTZSY(gctz,cap);
	}
	
	
	/**
	 * Picks the builder by runtime type. SubProject and any other CostItem are skipped here, and
	 * null fails every instanceof check, so nothing happens for it.
	 */
	public static void buildCostItemGCTZ(CostItem costItem){
		if (costItem instanceof Project){
			buildProjectGCTZ((Project)costItem);
		}else if (costItem instanceof UnitProject){
			buildUnitProjectGCTZ((UnitProject)costItem);
		}else if (costItem instanceof SpecListing){
			buildSpecListingGCTZ((SpecListing)costItem);
		}else if (costItem instanceof Caption){
			buildCaptionGCTZ((Caption)costItem);
		}
	}
}
