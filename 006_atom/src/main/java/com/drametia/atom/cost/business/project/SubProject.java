/*
 * Extends a cost-tree node with its own post-calculation step. That step takes the 'ALL' result
 * through FuncMath.roundFloatTo, stores it as the total and writes it back, runs the ZJHZQY, FBJHJ
 * and HJHJC steps, and finally recalculates any attached survey. The price-file lists (monList,
 * jxtbList) and the month ID path come from the nearest owner implementing
 * IPriceFileSettingSupport, unless this node holds its own lists. Report accessors read the static
 * PrintCons.costItem: when the root Project prints by level and that item is a SpecListing or
 * UnitProject, values come from that item, otherwise from this node. clone gives the copy its own
 * lists and cloned survey and JJZB info.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.jjzb.JJZBInfo;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SubProject extends CostItem implements ISurvey, IPriceFileSettingSupport
{
	private static final long serialVersionUID = 8864479823568859791L;
	/**
	 * Own price-file lists; null means this node inherits from an owner, and setting either one,
	 * even to an empty list, makes isDifferentPriceFileSetting true.
	 */
	private List<String> monList;
	private List<String> jxtbList;
	/**
	 * Linked both ways: setSurvey makes the survey's owner this node.
	 */
	private Survey survey;
	/**
	 * Created on first read by getModelJJZB, so it may stay null until then.
	 */
	private JJZBInfo modelJJZB;
	private String zbTempName;	// 价格指标模版名称

    /**
     * A null name is replaced by an empty string and stored, so callers never get null; the
     * returned value is trimmed, but the stored one keeps any spaces.
     */
    public String getZbTempName() {
    	if(zbTempName == null) {
    		zbTempName = "";
    	}
    	return zbTempName.trim();
	}

	public void setZbTempName(String zbTempName) {
		this.zbTempName = zbTempName;
	}

	@Override
    public Survey getSurvey() {
        return survey;
    }   

    /**
     * The previous survey's owner is cleared before the new one is linked, so only the current
     * survey points back here; the argument must be non-null because setOwner is called on it.
     */
    @Override
    public void setSurvey(Survey survey) {
		if(this.survey != null) {
			this.survey.setOwner(null);
		}
		survey.setOwner(this);
        this.survey = survey;
    }
    
    /**
     * Listing sequence numbers are regenerated only when the inherited move reports success; a
     * rejected move leaves them unchanged.
     */
    @Override
    public boolean move(int curIndex, int newIndex) {
    	boolean move = super.move(curIndex, newIndex);
    	if(move) {
    		// 重新更新清单顺序记录
    		CalcUtil.regenListingGSno(this);
    	}
    	return move;
    }
    
    /**
     * 对子工程的计算自定义后置处理
     */
    @Override
    protected int afterCalc(IProjectParam projParam) {
		int result = super.afterCalc(projParam);
    	
        // The 'ALL' value goes through FuncMath.roundFloatTo at the precision the project
        // parameters give for 'Total'. The result is stored as the total, then written back under
        // 'ALL' so the result set and getTotal hold the same figure for the steps that follow.
        int totalDec = projParam.getPrecision(this, "Total");
		double tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", this.getResultValueSet()), totalDec);
		this.setTotal(tempTotal);
		
		this.getResultValueSet().setValue("ALL", this.getTotal());
		
        // 处理ZJHZQY
		CostItemUtil.handlZJHZQY(this, this.getResultValueSet(), totalDec);
		
		// 处理非标价合价
		CostItemUtil.procFBJHJ(this);
		
		// 计算核减核增合计
		this.calcHJHJC(totalDec);
		
		// The survey, if present, is recalculated only after all the total handling above has run.
		if(this.getSurvey() != null) {
			this.getSurvey().calcSurvey();
		}
    	
    	return result;
    }
    
    /**
     * Script lookups of 'GK', in any letter case, resolve to the survey, which may be null; every
     * other name goes to the inherited lookup.
     */
    @Override
    public IScript getObjectByName(String name) {
		if ("GK".equalsIgnoreCase(name)) {
			return this.getSurvey();
		}
    	return super.getObjectByName(name);
    }

	/**
	 * The survey, both lists and the JJZB info are replaced on the copy with new objects. Null
	 * fields stay null, and an empty list becomes a new empty list, so later edits to the copy's
	 * lists do not reach the original.
	 */
	@Override
	public SubProject clone() throws CloneNotSupportedException {
		SubProject subProject = (SubProject)super.clone();
		
		if(this.survey != null) {
			subProject.survey = this.survey.clone();
		}
		
		if(this.monList != null) {
			subProject.monList = new ArrayList<String>();
			if(!this.monList.isEmpty()) {
				for(String str : this.monList) {
					subProject.monList.add(str);
				}
			}
		}
		
		if(this.jxtbList != null) {
			subProject.jxtbList = new ArrayList<String>();
			if(!this.jxtbList.isEmpty()) {
				for(String str : this.jxtbList) {
					subProject.jxtbList.add(str);
				}
			}
		}
		
		if(this.modelJJZB != null) {
			subProject.modelJJZB = this.modelJJZB.clone();
		}
		
		return subProject;
	}
	
	
	/**
	 * 在生成Word报表的时候根据不同的对象返回不同的子对象列表
	 *@return
	 */
	public List<BaseItem> getChildrenbyItem(){
		// PrintCons.costItem is the item being printed, and its root must be a Project. Under
		// level printing, a Project or SubProject target yields this node's children, a
		// UnitProject yields that unit, and a SpecListing yields its owner; any other target
		// yields an empty list. Without level printing the children are returned, or an empty list
		// if there are none.
		CostItem costItem = (CostItem)PrintCons.costItem;
		List<BaseItem> list = new ArrayList<BaseItem>();
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		List<BaseItem> children = getChildren();
		if (children == null) {
			children = new ArrayList<BaseItem>();
		}
		if(project.isPrintAsLevel()) {
			if(costItem instanceof Project ) {
				list.addAll(children);
			}else if(costItem instanceof SubProject) {
				list.addAll(children);
			}else if(costItem instanceof UnitProject) {
				list.add(costItem);
			}else if(costItem instanceof SpecListing) {
				list.add((BaseItem)costItem.getOwner());
			}
		}else {
			list.addAll(children);
		}
		
		 return list;
	}
	
	
	
	/**
	 * 在生成Word报表的时候根据不同的对象和类别返回不同的sum对象列表
	 *@param code
	 *@return
	 */
	public List<BaseItem> getUnitCostTabSumTabbyCode(String code){
		// Only code 'ZJHZ' builds a CostTabSum summed up to this sub-project and returns its rows;
		// any other code returns null.
		if("ZJHZ".equals(code)) {
			CostTabSum costtabsum = new CostTabSum(this,code);
			costtabsum.sumToSubProject();
			if(costtabsum != null) return costtabsum.getChildren();
		}
		return null;
		
	}
	
	
	
	/**
	 * 在生成Word报表的时候根据打印级别与对象返回sumvalue值,并以包含子项目为单位统计
	 *@param name
	 *@return
	 */
	
	public Double getValueByNameByLevel(String name) {
		// Under level printing, a SpecListing or UnitProject being printed supplies the value by
		// name; in every other case this node's value is read and passed through getDoubleValue.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		if(project.isPrintAsLevel()) {
			if(PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				return specListing.getValueByName(name);
			}else if(PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				return unitProject.getValueByName(name);
			}else {
				return getDoubleValue(this.getValueByName(name));
			}
		}else {
			return getDoubleValue(this.getValueByName(name));
		}
		
	}
	
	/**
	 * 在生成Word报表的时候根据打印级别与对象返回TOTAL值。
	 *@return
	 */
	
	public Double getTotalByLevel() {
		// Picks the item the same way as getValueByNameByLevel, but returns that item's total.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		if(project.isPrintAsLevel()) {
			if(PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				return specListing.getTotal();
			}else if(PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				return unitProject.getTotal();
			}else {
				return this.getTotal();
			}
		}else {
			return this.getTotal();
		}
	}
	
	/**
	 * 在生成Word报表的时候根据打印级别与对象返回QYAuditTotalDiff差值
	 *@return
	 */
	public Double getQYAuditTotalDiff() {
		// For the chosen item, a BaseAudit answers through getQYTotalDiff; with any other audit,
		// or none, the item's raw 'ZJHZQY' value is returned.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		if(project.isPrintAsLevel()) {
			if(PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				IAudit audit = specListing.getAudit();
				if(audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getQYTotalDiff(specListing);
				}else {
					return specListing.getValueByName("ZJHZQY");
				}
				
			}else if(PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				IAudit audit = unitProject.getAudit();
				if(audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getQYTotalDiff(unitProject);
				}else {
					return unitProject.getValueByName("ZJHZQY");
				}
			}else {
				IAudit audit = this.getAudit();
				if(audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getQYTotalDiff(this);
				}else {
					return this.getValueByName("ZJHZQY");
				}
			}
		}else {
			IAudit audit = this.getAudit();
			if(audit != null && audit instanceof BaseAudit) {
				return ((BaseAudit) audit).getQYTotalDiff(this);
			}else {
				return this.getValueByName("ZJHZQY");
			}
		}
	
	}
	
	/**
	 * 在生成Word报表的时候根据打印级别与对象返回Audit值
	 *@return
	 */
	public Double getQYAuditTotal() {
		// Chooses the item and its audit the same way as getQYAuditTotalDiff, then hands both to
		// the two-argument overload.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		if(project.isPrintAsLevel()) {
			if(PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				IAudit audit = specListing.getAudit();
				return getQYAuditTotal(specListing,audit);
			}else if(PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				IAudit audit = unitProject.getAudit();
				return getQYAuditTotal(unitProject,audit);
			}else {
				IAudit audit = this.getAudit();
				return getQYAuditTotal(this,audit);
			}
		}else {
			IAudit audit = this.getAudit();
			return getQYAuditTotal(this,audit);
		}
	}
	/**
	 * A BaseAudit gives its result-set 'ZJHZQY' value and falls back to getAuditTotal when that
	 * entry is null; with any other audit, or none, the item's own 'ZJHZQY' value is returned.
	 */
	public double getQYAuditTotal(CostItem cItem,IAudit audit) {
		if (audit instanceof BaseAudit) {
			BaseAudit baseAudit = (BaseAudit) audit;
			Double auditTotal = baseAudit.getResultValueSet().getValue("ZJHZQY");
			if(auditTotal ==null) {
				auditTotal = ((BaseAudit) audit).getAuditTotal();
			}
			return auditTotal;
		}
		return cItem.getValueByName("ZJHZQY");		
	}
	
	/**
	 * 在生成Word报表的时候根据打印级别与对象返回AuditTotalDiff差值
	 *@return
	 */
	public Double getAuditTotalDiff() {
		// Same selection as getQYAuditTotalDiff, but it calls getTotalDiff, and without a
		// BaseAudit it falls back to the item's total instead of its 'ZJHZQY' value.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		if(project.isPrintAsLevel()) {
			if(PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				IAudit audit = specListing.getAudit();
				if(audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getTotalDiff(specListing);
				}else {
					return specListing.getTotal();
				}
			}else if(PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				IAudit audit = unitProject.getAudit();
				if(audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getTotalDiff(unitProject);
				}else {
					return unitProject.getTotal();
				}
			}else {
				IAudit audit = this.getAudit();
				if(audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getTotalDiff(this);
				}else {
					return this.getTotal();
				}
			}
		}else {
			IAudit audit = this.getAudit();
			if(audit != null && audit instanceof BaseAudit) {
				return ((BaseAudit) audit).getTotalDiff(this);
			}else {
				return this.getTotal();
			}
		}
	}
	
	/**
	 * Resolution order is: the node's own list; then null if the node keeps its own settings,
	 * which here can only mean jxtbList alone is set; then the first owner up the tree
	 * implementing IPriceFileSettingSupport; and null if no owner does.
	 */
	@Override
	public List<String> getMonList() {
		if(monList != null) {
			return monList;
		}
		if(this.isDifferentPriceFileSetting()) {
			return null;
		}
		IBaseItem ownerItem = getOwner();
		while (ownerItem != null) {
			if (ownerItem instanceof IPriceFileSettingSupport) {
				return ((IPriceFileSettingSupport) ownerItem).getMonList();
			}
			ownerItem = ownerItem.getOwner();
		}
		return null;
	}
	
	@Override
	public void setMonList(List<String> monList) {
		this.monList = monList;
	}

	/**
	 * Mirrors getMonList: when only monList is set, this returns null instead of inheriting the
	 * owner's list.
	 */
	@Override
	public List<String> getJxtbList() {
		if(jxtbList != null) {
			return jxtbList;
		}
		if(this.isDifferentPriceFileSetting()) {
			return null;
		}
		IBaseItem ownerItem = getOwner();
		while (ownerItem != null) {
			if (ownerItem instanceof IPriceFileSettingSupport) {
				return ((IPriceFileSettingSupport) ownerItem).getJxtbList();
			}
			ownerItem = ownerItem.getOwner();
		}
		return null;
	}
	
	@Override
	public void setJxtbList(List<String> jxtbList) {
		this.jxtbList = jxtbList;
	}

	/**
	 * 是否使用与上级不同的价格文件设置，如果monList,jxtbList都为null表示使用上级
	 * @return true-使用自身的价格文件设置，false-使用上级的价格文件设置
	 */
	@Override
	public boolean isDifferentPriceFileSetting() {
		if(monList == null && jxtbList == null) {
			return false;
		}
		return true;
	}
	
	// 重写calcAuditNotify，保证子工程中存在Audit对象
	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
		if(this.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(this, false);
		}
		super.calcAuditNotify(src, msg);
	}

	/**
	 * Creates and keeps an empty JJZBInfo on first read, so the getter never returns null;
	 * setModelJJZB(null) makes the next read create a fresh one.
	 */
	public JJZBInfo getModelJJZB() {
		if(modelJJZB == null) {
			modelJJZB = new JJZBInfo();
		}
		return modelJJZB;
	}

	public void setModelJJZB(JJZBInfo modelJJZB) {
		this.modelJJZB = modelJJZB;
	}

	@Override
	public String getMonIDPath() {
		if(isDifferentPriceFileSetting()) {
			return getIDPath();
		}
		IBaseItem ownerItem = getOwner();
		while (ownerItem != null) {
			if (ownerItem instanceof IPriceFileSettingSupport) {
				return ((IPriceFileSettingSupport) ownerItem).getMonIDPath();
			}
			ownerItem = ownerItem.getOwner();
		}
		return null;
	}
	
	/**
	 * 在打印word报告导出excel时，计算安全文明施工相关费用合计
	 * @return
	 */
	public double getAQWMSGF(){
		// The item being summed is this node, unless level printing targets a SpecListing or
		// UnitProject. Each of the five named values passes through NumberUtil.getDoubleValue
		// before they are added.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		CostItem currentCostItem = this;
		if(project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing)PrintCons.costItem;
			currentCostItem = specListing;
		}else if(project.isPrintAsLevel() && PrintCons.costItem instanceof UnitProject) {
			UnitProject unitProject = (UnitProject)PrintCons.costItem;
			currentCostItem = unitProject;
		}
	 	// 文明施工费
		return NumberUtil.getDoubleValue(currentCostItem.getValueByName("WMSGFHJ"))+
				// 安全施工费
				NumberUtil.getDoubleValue(currentCostItem.getValueByName("AQSGFHJ"))+
				// 临时设施费
				NumberUtil.getDoubleValue(currentCostItem.getValueByName("LSSSFHJ"))+
				// 环境保护费
				NumberUtil.getDoubleValue(currentCostItem.getValueByName("HJBHFHJ"))+
				// 安全文明施工费
				NumberUtil.getDoubleValue(currentCostItem.getValueByName("AQWMSGFHJ"));
	}

	@Override
	public boolean isUseBeforeTaxPrice() {
		// Only a direct Project owner is consulted; with any other owner, or none, the answer is
		// false.
		if(getOwner() instanceof Project) {
			return ((Project)getOwner()).isUseBeforeTaxPrice();
		}
		return false;
	}
	
	/**
	 * 按打印级别取得GF值，为空时返回0
	 * @return
	 */
	public double getGFTotal() {
		Double value = getValueByNameByLevel("GF");
		if(value == null) {
			return 0;
		}
		return value;
	}
	
	/**
	 * 按打印级别取值，满足has2017LBFTZ时取GF，否则取GFQY，为空时返回0
	 * @return
	 */
	public double getGFQYTotal() {
		Double value = null;
		// is2017LBFTZ decides whether GF or GFQY is read; either name goes through the same
		// level-based lookup.
		if(is2017LBFTZ()) {
			value = getValueByNameByLevel("GF");
		}else{
			value = getValueByNameByLevel("GFQY");
		}
		if(value == null) {
			return 0;
		}
		return value;
	}
	
	/**
	 * False unless the root is a Project with a non-null PolicyExecutor; in that case the
	 * executor's has2017LBFTZ decides.
	 */
	private boolean is2017LBFTZ() {
		IBaseItem root = getRoot();
		if(root instanceof Project) {
			Project project = (Project)root;
			PolicyExecutor executor = project.getExecutor();
			if(executor == null) {
				return false;
			}
			return executor.has2017LBFTZ();
		}
		return false;
	}

	public String getNameByParam() {
		// When the global parameter is on and the root is a Project with a non-empty name, the
		// result joins the two names with an underscore, e.g. 'P' and 'S' give 'P_S'; otherwise it
		// is just this node's name.
		boolean containProjectName = GlobalParamsUtils.isContainProjectName();
		if(containProjectName) {
			IBaseItem root = this.getRoot();
			if(root instanceof Project) {
				Project project = (Project)root;
				return StringUtil.isStringEmptyOrNull(project.getName())? this.getName() : project.getName() + "_"+ this.getName();
			}
		}
		return this.getName();
	}
}
