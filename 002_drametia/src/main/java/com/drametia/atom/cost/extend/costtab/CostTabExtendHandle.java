/*
 * Loads per-cost-quota extension files from disk, caches them by cost quota name and applies them
 * to a project's cost tabs. It keeps four kinds apart: the add-fee extension (XML through
 * ConfigAssistant), the BGJ and EJG policy files (XStream), and an SL extension that is decrypted
 * before it is parsed. The add-fee path edits the cost quota's template tabs and each spec
 * listing's ZJHZ, GF and QT tabs through CostTabOption, then recalculates. The policy paths hand
 * the file to CostTabPolicyHandler to execute or undo its adjustments. The SL path registers extra
 * tab managers on the cost quota and rebuilds the project's own cost tabs.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyHandler;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.extend.policy.DateConveter;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.sec.aes.cipher.AESUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostTabExtendHandle {

	/**
	 * Created on first use by getInstance and then shared by every caller.
	 */
	private static CostTabExtendHandle instance = null;
	private static String FILE_NAME = "costTabExtend.xml";
	private static String BGJ_FILE_NAME = "bgjCostTabExtend.xml";
	private static String SL_FILE_NAME = "slCostTabExtend.xml";
	private static String EJG_FILE_NAME = "ejgCostTabExtend.pol";
	/**
	 * The four caches are keyed by cost quota name and hold null when the file is absent or
	 * unreadable; containsKey is then already true, so the disk is not checked again for that
	 * name.
	 */
	private static Map<String, CostTabExtend> costTabExts = null;
	private static Map<String, PolicyFile> bgjCostTabExts = null;
	private static Map<String, CostTabExtend> slCostTabExts = null;
	private static Map<String, PolicyFile> ejgCostTabExts = null;
	/**
	 * Passed to AESUtils.decryptFile in readFile when the SL extension file is read.
	 */
	public static final String EXTEND_COST_QUOTA="<AES_KEY_PLACEHOLDER>";
	
	/**
	 * The first call builds the instance, and the constructor replaces the four static caches with
	 * empty maps.
	 */
	public static CostTabExtendHandle getInstance(){
		if(instance==null){
			instance = new CostTabExtendHandle();
		}
		return instance;
	}
	
	private CostTabExtendHandle(){
		costTabExts = new HashMap<String,CostTabExtend>();
		bgjCostTabExts = new HashMap<String,PolicyFile>();
		slCostTabExts = new HashMap<String, CostTabExtend>();
		ejgCostTabExts = new HashMap<String, PolicyFile>();
	}
	
	/**
	 * Reads bgjCostTabExtend.xml from the cost quota's own folder, the cost quota path followed by
	 * the name and a slash; it returns null if the file is missing or the load throws IOException.
	 */
	private PolicyFile readBGJData(String costQuotaName) {
		String path = SystemPathInfo.getCostQuatoFilePath()+costQuotaName+"/";
		String filePath = path + BGJ_FILE_NAME;
		File file = new File(filePath);
		if(!file.exists())
			return null;
		Object object = null;
		try {
			XStream xs = PersistentUtil.getXStream();
			// Registered on this XStream before loadFromXML, so it is in effect for this load.
			xs.registerConverter(new DateConveter());
			object = PersistentUtil.loadFromXML(xs,file);
		} catch (IOException e) {
			object = null;
			e.printStackTrace();
		}
		return (PolicyFile) object;
	}
	
	/**
	 * Same as readBGJData except that the file lives under the policy file path for the name, not
	 * under the cost quota folder.
	 */
	private PolicyFile readEJGData(String costQuotaName) {
		String path = SystemPathInfo.getPolicyFilePath(costQuotaName)+"/";
		String filePath = path + EJG_FILE_NAME;
		File file = new File(filePath);
		if(!file.exists())
			return null;
		Object object = null;
		try {
			XStream xs = PersistentUtil.getXStream();
			xs.registerConverter(new DateConveter());
			object = PersistentUtil.loadFromXML(xs,file);
		} catch (IOException e) {
			object = null;
			e.printStackTrace();
		}
		return (PolicyFile) object;
	}
	
	public boolean hasBGJCostTabExtend(String costQuotaName){
		if(this.getBGJCostTabExtend(costQuotaName)!=null)
			return true;
		return false;
	}

	/**
	 * A cache-through lookup: the first call per name reads the file and stores the result, null
	 * included.
	 */
	private PolicyFile getBGJCostTabExtend(String costQuotaName) {
		if(!bgjCostTabExts.containsKey(costQuotaName)){
			bgjCostTabExts.put(costQuotaName, readBGJData(costQuotaName));
		}
		return bgjCostTabExts.get(costQuotaName);
	}
	
	public PolicyFile getEJGCostTabExtend(String costQuotaName) {
		if(!ejgCostTabExts.containsKey(costQuotaName)){
			ejgCostTabExts.put(costQuotaName, readEJGData(costQuotaName));
		}
		return ejgCostTabExts.get(costQuotaName);
	}


	/**
	 * Applies the BGJ policy adjustments of the project's cost quota when excute is true and
	 * reverts them when it is false, then recalculates the whole project; it returns early when
	 * the project, its cost quota name or the policy file is missing.
	 */
	public void dealBGJ(Project project, boolean excute) {
		if(project==null)
			return;
		String name = project.getCostQuotaName();
		if(StringUtil.isStringEmptyOrNull(name))
			return;
		PolicyFile policyFile = this.getBGJCostTabExtend(name);
		if(policyFile==null)
			return;
		CostTabPolicyHandler handler = new CostTabPolicyHandler();
		// The handler is built from the project and the file before excute or undoAdjustAll is
		// called on it.
		handler.buildAdjustHandler(project, policyFile);
		if(excute)
			handler.excute(project);
		else
			handler.undoAdjustAll(project);
		project.calc();
	}
	
	/**
	 * Same flow as dealBGJ but with the EJG policy file; CostTabExtendImpl forwards to this
	 * method.
	 */
	public void dealEJG(Project project, boolean excute) {
		if(project==null)
			return;
		String name = project.getCostQuotaName();
		if(StringUtil.isStringEmptyOrNull(name))
			return;
		PolicyFile policyFile = this.getEJGCostTabExtend(name);
		if(policyFile==null)
			return;
		CostTabPolicyHandler handler = new CostTabPolicyHandler();
		handler.buildAdjustHandler(project, policyFile);
		if(excute)
			handler.excute(project);
		else
			handler.undoAdjustAll(project);
		project.calc();
	}
	
	/**
	 * Parses costTabExtend.xml with ConfigAssistant; the aliases map the XML names costTabExtend,
	 * COSTTABOPTION, CTADDFEE and COVERTEXPR onto the four classes, and autoMark is given the same
	 * classes.
	 */
	private CostTabExtend readData(String costQuotaName) {
		String path = SystemPathInfo.getCostQuatoFilePath()+costQuotaName+"/";
		String filePath = path + FILE_NAME;
		File file = new File(filePath);
		if(!file.exists())
			return null;
		Object object = null;
		ConfigAssistant assistant = new ConfigAssistant();
		assistant.addLoaderByClass(CostTabExtendHandle.class);
		assistant.alias(CostTabExtend.class, "costTabExtend");
		assistant.alias(CostTabOption.class, "COSTTABOPTION");
		assistant.alias(CostTabAddFee.class, "CTADDFEE");
		assistant.alias(FeeReplaceExpr.class, "COVERTEXPR");
		assistant.autoMark(CostTabExtend.class,CostTabOption.class,CostTabAddFee.class,FeeReplaceExpr.class);
		object = assistant.readConfig(filePath);
		if(object==null)
			return null;
		return (CostTabExtend) object;
	}

	public boolean hasCostTabExtend(String costQuotaName){
		if(this.getCostTabExtend(costQuotaName)!=null)
			return true;
		return false;
	}
	
	private CostTabExtend getCostTabExtend(String costQuotaName) {
		if(!costTabExts.containsKey(costQuotaName)){
			costTabExts.put(costQuotaName, readData(costQuotaName));
		}
		return costTabExts.get(costQuotaName);
	}
	
	/**
	 * Adds fees when undo is false and removes them when it is true, first on the cost quota's
	 * template tabs and then on the project's spec listing tabs, followed by a single
	 * project.calc.
	 */
	public void dealAddFee(Project project,boolean undo){
		if(project==null)
			return;
		this.dealToCostQuota(project, undo);
		this.dealToPrjCostTab(project, undo);
		project.calc();
	}
	
	/**
	 * Applies the rates of the option that matches this tab's code, then reevaluates this tab's
	 * LBF rate expression; no project.calc is made here.
	 */
	public void dealToSingleCostTabNotCalc(String costQuotaName,CostTab costTab,boolean remainUserRate,boolean undo){
		CostTabExtend costTabExtend = this.getCostTabExtend(costQuotaName);
		if(costTabExtend==null)
			return;
		this.applyCostTabRate(costTab, remainUserRate, undo, costTabExtend);
		costTab.calcLBFRateExpr();
	}
	
	public void applySingleCostTabRateNotCalc(String costQuotaName,CostTab costTab,boolean remainUserRate){
		CostTabExtend costTabExtend = this.getCostTabExtend(costQuotaName);
		if(costTabExtend==null)
			return;
		this.applyCostTabRate(costTab, remainUserRate, false, costTabExtend);
		costTab.calcLBFRateExpr();
	}
	
	/**
	 * Chooses the option from the tab code: ZJHZ uses the option typed SpecListing, while GF and
	 * QT use their own types; any other code is skipped.
	 */
	private void dealToCostTab(CostTab costTab,boolean undo,CostTabExtend costTabExtend){	
		String tabCode = costTab.getCode();
		CostTabOption opt = null;
		if("ZJHZ".equals(tabCode)){
			opt = costTabExtend.getOptionByType("SpecListing");
		}else if("GF".equals(tabCode)){
			opt = costTabExtend.getOptionByType("GF");
		}else if("QT".equals(tabCode)){
			opt = costTabExtend.getOptionByType("QT");
		}
		if(opt==null)
			return;
		opt.dealAddFee(costTab, undo);
	}

	/**
	 * Adds or removes fees on every tab of one spec listing and reevaluates each tab's LBF rate
	 * expression right after it, without recalculating the project.
	 */
	public void dealToSpecListing(String costQuotaName,SpecListing spec,boolean undo){
		CostTabExtend costTabExtend = this.getCostTabExtend(costQuotaName);
		if(costTabExtend==null)
			return;
		List<CostTab> costTabList = spec.getCostTabList();
		if(CollectionUtil.isEmpty(costTabList))
			return;
		for(CostTab costTab:costTabList){
			this.dealToCostTab(costTab, undo,costTabExtend);
			costTab.calcLBFRateExpr();
		}
	}
	
	/**
	 * Rate-only counterpart of dealToSpecListing; undo is always false here.
	 */
	public void applySpecListingRate(String costQuotaName,SpecListing spec,boolean remainUserRate){
		CostTabExtend costTabExtend = this.getCostTabExtend(costQuotaName);
		if(costTabExtend==null)
			return;
		List<CostTab> costTabList = spec.getCostTabList();
		if(CollectionUtil.isEmpty(costTabList))
			return;
		for(CostTab costTab:costTabList){
			this.applyCostTabRate(costTab, remainUserRate,false, costTabExtend);
			costTab.calcLBFRateExpr();
		}
	}
	/**
	 * Uses the same code-to-type mapping as dealToCostTab but calls applyFeeRate, passing
	 * remainUserRate and undo through.
	 */
	private void applyCostTabRate(CostTab costTab,boolean remainUserRate,boolean undo,CostTabExtend costTabExtend){
		String tabCode = costTab.getCode();
		CostTabOption opt = null;
		if("ZJHZ".equals(tabCode)){
			opt = costTabExtend.getOptionByType("SpecListing");
		}else if("GF".equals(tabCode)){
			opt = costTabExtend.getOptionByType("GF");
		}else if("QT".equals(tabCode)){
			opt = costTabExtend.getOptionByType("QT");
		}
		if(opt==null)
			return;
		opt.applyFeeRate(costTab, remainUserRate, undo);
	}
	
	/**
	 * Walks the unit project's SpecListing children; the extension is looked up once per listing
	 * but comes from the cache after the first lookup.
	 */
	public void dealToUnitProject(String costQuotaName,UnitProject unitPrj,boolean undo){
		List<SpecListing> specs = unitPrj.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(specs))
			return;
		for(SpecListing specListing:specs){
			this.dealToSpecListing(costQuotaName,specListing, undo);
		}
	}
	
	/**
	 * For each option with a non-empty type, finds the matching tab in every spec listing (type
	 * compared ignoring case: SpecListing maps to ZJHZ, and GF and QT map to themselves). It adds
	 * or removes the fees and reapplies rates to that tab with the last argument true. Listings
	 * without the tab are skipped.
	 */
	private void dealToPrjCostTab(Project project,boolean undo){
		CostTabExtend costTabExtend = this.getCostTabExtend(project.getCostQuotaName());
		if(costTabExtend==null)
			return;
		List<CostTabOption> options = costTabExtend.getOptions();
		if(CollectionUtil.isEmpty(options))
			return;
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings))
			return;
		for(CostTabOption costTabOption:options){
			String type = costTabOption.getType();
			if(StringUtil.isStringEmptyOrNull(type))
				continue;
			CostTab costTab = null;
			for(SpecListing specListing:speclistings){
				if(StringUtil.sameStrIgnoreCase("SpecListing", type)){
					costTab = specListing.getCostTabByCode("ZJHZ");
				}else if(StringUtil.sameStrIgnoreCase("GF", type)){
					costTab = specListing.getCostTabByCode("GF");
				}else if(StringUtil.sameStrIgnoreCase("QT", type)){
					costTab = specListing.getCostTabByCode("QT");
				}
				if(costTab==null)
					continue;
				costTabOption.dealAddFee(costTab, undo);
				RateApplyDealer.getRateApply().applyToCostTab(project.getCostQuota(), specListing, costTab, true);
			}
		}
		
		// Sent once after all tabs are changed, with the project as source and the down-message
		// type.
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
	}
	
	/**
	 * Unlike dealToPrjCostTab, the option type goes straight to getAllCostTabsByType, and no rates
	 * are reapplied to the template tabs.
	 */
	private void dealToCostQuota(Project project,boolean undo){
		CostQuota costQuota = project.getCostQuota();
		if(costQuota==null)
			return;
		CostTabExtend costTabExtend = this.getCostTabExtend(costQuota.getName());
		if(costTabExtend==null)
			return;
		List<CostTabOption> options = costTabExtend.getOptions();
		if(CollectionUtil.isEmpty(options))
			return;
		for(CostTabOption costTabOption:options){
			String type = costTabOption.getType();
			if(StringUtil.isStringEmptyOrNull(type))
				continue;
			List<CostTab> costTabTemplates = costQuota.getAllCostTabsByType(type);
			if(CollectionUtil.isEmpty(costTabTemplates))
				continue;
			for(CostTab costTab:costTabTemplates){
				costTabOption.dealAddFee(costTab, undo);
			}
		}
	}
	
	public CostTabExtend getSLCostTabExtend(String costQuotaName) {
		if(!slCostTabExts.containsKey(costQuotaName)){
			slCostTabExts.put(costQuotaName, readSLData(costQuotaName));
		}
		return slCostTabExts.get(costQuotaName);
	}
	

	/**
	 * Decrypts slCostTabExtend.xml from the cost quota folder into memory and parses the bytes
	 * with PersistentUtil; a missing file, an IOException while parsing or a result that is not a
	 * CostTabExtend gives null.
	 */
	private CostTabExtend readSLData(String costQuotaName) {
		String path = SystemPathInfo.getCostQuatoFilePath()+costQuotaName+"/";
		String filePath = path + SL_FILE_NAME;
		File file = new File(filePath);
		if(!file.exists())
			return null;
		// the file is AES-encrypted and decrypted in memory before parsing
		byte[] fileContents = readFile(filePath);
		if(fileContents == null){
			return null;
		}
		InputStream is = new ByteArrayInputStream(fileContents);
		Object obj = null;
		try {
			obj = (CostTabExtend) PersistentUtil.loadFromXML(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After an IOException, obj stays null and instanceof is false for null, so that case ends
		// in the final return null.
		if(obj instanceof CostTabExtend){
			return (CostTabExtend) obj;
		}
		return null;
	}
	
	/**
	 * Exceptions from decryptFile are printed only, and the bytes written to the stream so far are
	 * returned.
	 */
	private byte[] readFile(String filePath){
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		try {
			AESUtils.decryptFile(CostTabExtendHandle.EXTEND_COST_QUOTA,filePath,out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	/**
	 * Loads the SL extension for the project's cost quota name and builds the extra cost tabs from
	 * it; a null extension is handled in buildExtendCostTab.
	 */
	public void dealSLExtend(Project project) {
		if(project==null)
			return;
		String name = project.getCostQuotaName();
		if(StringUtil.isStringEmptyOrNull(name))
			return;
		CostTabExtend costTabExtend = this.getSLCostTabExtend(name);
		buildExtendCostTab(project, costTabExtend);
	}
	

	/**
	 * Registers each tab manager (its type, tabs and rule) and then the tab schemes on the cost
	 * quota, then rebuilds the project-level tabs; an empty manager list skips the schemes and the
	 * rebuild as well.
	 */
	private void buildExtendCostTab(Project project, CostTabExtend costTabExtend) {
		if(costTabExtend==null)
			return;
		List<CostTabManagers> tabMngrs = costTabExtend.getTabMngrs();
		if(CollectionUtil.isEmpty(tabMngrs))
			return;
		CostQuota costQuota = project.getCostQuota();
		for(CostTabManagers costTabManagers:tabMngrs){
			costQuota.addExtendCostTabMgr(costTabManagers.getCostTabType(), costTabManagers.getCostTabs(), costTabManagers.getTabRule());
		}
		costQuota.addExtendCostTabSchemes(costTabExtend.getCostTabSchemes());
		buildProjectExtendCostTab(project, costQuota);
	}
	
	/**
	 * Replaces the project's own cost tabs with clones of the quota's Project-type tabs in the
	 * fixed sort order, each clone owned by the project. The existing list is cleared and reused,
	 * or it is created and set if absent. If the quota has no Project tabs, the project's list is
	 * left untouched.
	 */
	private void buildProjectExtendCostTab(Project project, CostQuota costQuota) {
		List<CostTab> costTabs = costQuota.getAllCostTabsByType("Project");
		if(CollectionUtil.isEmpty(costTabs)) {
			return;
		}
		List<CostTab> costTabList = project.getCostTabList();
		if(costTabList==null) {
			costTabList = new ArrayList<CostTab>();
			project.setCostTabList(costTabList);
		}
		costTabList.clear();
		sortTab(costTabs);
		for(CostTab costTab:costTabs){
			CostTab newCostTab = CostTabAssembler.cloneCostTab(costTab);
			newCostTab.setOwner(project);
			costTabList.add(newCostTab);
			setCustom(newCostTab);
		}
	}
	
	/**
	 * Only the KCSJF tab is changed: its KCF item, if present, gets setZD(true).
	 */
	private void setCustom(CostTab newCostTab) {
		if(!"KCSJF".equals(newCostTab.getCode()))
			return;
		CalcCostItem calcCostItem = newCostTab.getItemByCode("KCF");
		if(calcCostItem==null)
			return;
		calcCostItem.setZD(true);
	}

	/**
	 * Sorts by position in the fixed code list, and a code not in the list gives indexOf -1, so it
	 * sorts before JAGCF. For example, ZCBF(4), JAGCF(0) and X(-1) come out as X, JAGCF, ZCBF.
	 * Collections.sort is stable, so tabs with equal positions keep their order.
	 */
	private void sortTab(List<CostTab> costTabs){
		final List<String> costCodes = CollectionUtil.createList(
					"JAGCF",
					"KCSJF",
					"GCQTF",
					"ZDJE",
					"ZCBF"
				);
		Collections.sort(costTabs, new Comparator<CostTab>() {

			@Override
			public int compare(CostTab o1, CostTab o2) {
				return costCodes.indexOf(o1.getCode())-costCodes.indexOf(o2.getCode());
			}
		});
	}
}
