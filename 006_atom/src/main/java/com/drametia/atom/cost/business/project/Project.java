/*
 * Models the root of a cost-estimate tree: it holds the material and equipment lists, the survey,
 * the precision rule lists, the price-fix file, the cost tabs and the simulated listing models,
 * and it keeps most switches and locks as keys in its ProjectParam. calc() runs the inherited
 * calculation with that parameter object. beforeCalc first syncs equipment from materials.
 * afterCalc then rounds the total, folds in equipment, KC listings and cost tabs, and derives the
 * supply totals before notifying the total and bid listeners. Audit recalculation and a fee-rate
 * pass that can trigger a second calculation follow. The material price-fix helpers match each
 * material's XM type by prefix against the codes of the MatePriceFix entries, in list order. The
 * report helpers point the static PrintCons.costItem at this project while they sum.
 */
package com.drametia.atom.cost.business.project;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabSupport;
import com.drametia.atom.core.costintf.IIDGenerator;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IProjectParamStore;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.rule.RuleUtil;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.constant.Constants;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.IReCalcQty;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateXMTypeUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.listing.UnuseQuotaInfo;
import com.drametia.atom.cost.business.materialgroup.MaterialGroupManager;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.CommentTable;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.fee.IFeeRateExtend;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.XMMatePriceDiffPolicyHandler;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.security.protect.LoginInfo;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 工程实体
 */
public class Project extends CostItem implements IIDGenerator, ISurvey, IProjectParamStore, IPriceFileSettingSupport,
    ICostTabSupport {

    /**
     * Legacy stored value of the "reverseRate" parameter; getReverseRateStyle compares it
     * case-insensitively and rewrites it as "RevNo".
     */
    public static final String OLD_NOT_REVERSE = "false";

    /**
     * Legacy stored value of "reverseRate" that getReverseRateStyle rewrites as "RevYes".
     */
    public static final String OLD_DO_REVERSE = "true";

    /**
     * Built in the constructor with this project as owner. beforeCalc copies equipment from it,
     * calcATJGTotal sums its supplied materials, and decMateAuditUsage walks its children.
     */
    private MaterialList materialList;

    /** 工程概况 **/
    private Survey survey;

    /** 备注表 **/
    private CommentTable commentTable;

    private ListingSubCodeCreator listingSubCodeCreator;

    private QuotaAdjustNoCreator quotaAdjustNoCreator;

    /** 费用定额 **/
    private CostQuota costQuota;

    /** 精度规则 **/
    private RuleList precisionRules;

    /** 单价精度规则 **/
    private RuleList unitPrecisionRules;

    /** 审计精度规则 **/
    private RuleList auditPreRules;

    /** 材料调价及费率调整文件 **/
    private PriceFixFile priceFixFile;

    /** 工程是否是脏工程，任何有改动的工程，这个标志都变为true **/
    private transient boolean isDirty;

    /**
     * Transient and created on the first addDirtyListener call. setDirty notifies every entry, and
     * a listener registered twice is called twice.
     */
    private transient List<IProjectDirtyListener> dirtyListeners;
    
    private String authenNo;
    
    /** 招标模板名称 */
    private String zbTempName;

    /**
     * Only summaryKCQD (simulation listing type), calcNotify and calcAuditNotify walk this list.
     * Its order is what moveUpKCListing and moveDownKCListing change. Code here reads the field
     * directly and treats null as empty; only the getter creates the list.
     */
    private List<SLKCListing> slkcListingModels;
    
    @Deprecated
    private GCTZManager gctzMgr;
    
    /**
     * Set in the constructor and recreated by getAuditAnalizer whenever it is null.
     */
    private AuditAnalizer auditParamAnalizer;

    private transient Boolean dejjType = null;
    
    /**
     * Returns the existing analyser, or builds one bound to this project if the field is null, so
     * callers never receive null.
     */
    public AuditAnalizer getAuditAnalizer() {
		if (auditParamAnalizer == null) {
			auditParamAnalizer = new AuditAnalizer(this);
		}
		return auditParamAnalizer;
	}
	
    public void setGctzMap(Map<Long, GCTZ> gctzMap) {
		this.gctzMap = gctzMap;
	}
    
    public Map<Long, GCTZ> getGctzMap() {
		return gctzMap;
	}

	/**
	 * Appends without a duplicate check; listeners are called in insertion order by
	 * notifyDirtyListener.
	 */
	public void addDirtyListener(IProjectDirtyListener listener) {
        if (dirtyListeners == null) {
            dirtyListeners = new ArrayList<IProjectDirtyListener>();
        }
        dirtyListeners.add(listener);
    }

    /**
     * Called from setDirty on every call, so listeners hear both setDirty(true) and
     * setDirty(false).
     */
    public void notifyDirtyListener() {
        if (CollectionUtil.isEmpty(dirtyListeners)) {
            return;
        }
        for (IProjectDirtyListener listener : dirtyListeners) {
            listener.projectModify(this);
        }
    }

    public RuleList getAuditPreRules() {
        return auditPreRules;
    }

    /**
     * getValueByName routes names that start with this prefix and are longer than it to audit
     * values; for example "SQ_HJ" is looked up with the flag "HJ".
     */
    private static final String AUDIT_PREFIX = "SQ_";

    /**
     * Source of genUniqueID; assign copies it from another project so both continue the same
     * numbering.
     */
    private long maxID = 0;

    /** 工程参数 **/
    private ProjectParam prjParam;

    private String description;
    /** 是否处于审计中 **/
    private boolean inAuditing;
    /** 扩展项 */
    private List<Object> extendItems;
    
    /**
     * Transient list exposed only through getUnuseQuotaDB below; nothing in this class fills it.
     */
    private transient List<UnuseQuotaInfo> unuseQuotaDB;
    
    /**
     * Starts as an empty map; setFeeRate replaces the reference rather than merging entries.
     */
    private java.util.Map<String,String> feeRate = new HashMap<String, String>();
    
    public Map<String, String> getFeeRate() {
		return feeRate;
	}
    
    public void setFeeRate(Map<String, String> feeRate) {
		this.feeRate = feeRate;
	}
    

    public List<UnuseQuotaInfo> getUnuseQuotaDB() {
        return unuseQuotaDB;
    }

    /**
     * The helper is transient, so it is created from this project on first use and again whenever
     * the field is null.
     */
    public QuotaHelper getQuotaHelper() {
        if (quotaHelper == null) {
            quotaHelper = new QuotaHelper(this);
        }
        return quotaHelper;
    }

    public void setQuotaHelper(QuotaHelper quotaHelper) {
        this.quotaHelper = quotaHelper;
    }

    /** 定额帮助器 **/
    private transient QuotaHelper quotaHelper;

    /**
     * Normalises legacy values and writes the new form back into prjParam, so the next read needs
     * no mapping. Null, empty or "false" (any case) become "RevNo", and "true" becomes "RevYes".
     * Any other stored value is returned unchanged. This reads the prjParam field directly, not
     * getProjectParam.
     */
    public String getReverseRateStyle() {
        String reverseRateStyle = prjParam.getStringParam("reverseRate");
        if (StringUtil.isStringEmptyOrNull(reverseRateStyle) || OLD_NOT_REVERSE.equalsIgnoreCase(reverseRateStyle)) {
            reverseRateStyle = "RevNo";
            prjParam.setStringParam("reverseRate", reverseRateStyle);
        }
        else if (OLD_DO_REVERSE.equalsIgnoreCase(reverseRateStyle)){
            reverseRateStyle = "RevYes";
            prjParam.setStringParam("reverseRate", reverseRateStyle);
        }
        return reverseRateStyle;
    }
    
    /**
     * Returns a new list, empty when there are no GrpListing children. It holds the Listing
     * children of each GrpListing, in child order, leaving out any that are Caption instances.
     */
    public List<Listing> getGrpListings(){
    	List<Listing> listings = new ArrayList<Listing>();
    	List<GrpListing> items = getChildrenByClass(GrpListing.class);
    	if(CollectionUtil.isEmpty(items)){
    		return listings;
    	}else{
    		for(BaseItem grpListing:items){
    			if(grpListing instanceof GrpListing){
    				List<Listing> baseItems = grpListing.getChildrenByClass(Listing.class);
    				if(CollectionUtil.isEmpty(baseItems)){
    					continue;
    				}else{
    					for(BaseItem listing:baseItems){
    						if(listing instanceof Caption){
    							continue;
    						}else{
    							listings.add((Listing)listing);
    						}
    					}
    				}
    			}
    		}
    		return listings;
    	}
    }
    
    /**
	 * 是否包含优质工程费
	 */
	public boolean getBhyzgcf() {
        // Missing parameter counts as false.
        return prjParam.getBoolParam("BH_YZGCF", false);
    }
	 /**
	  * The executor is kept in the parameter store map under "POLICY_EXECUTOR" and created and
	  * stored on first request. Every later caller therefore shares the same instance, and it
	  * travels with the param store.
	  */
	 public PolicyExecutor getExecutor() {
	        Map<String, Object> objects = prjParam.getParamStore();
	        Object obj = objects.get("POLICY_EXECUTOR");
	        if (obj == null) {
	        	obj = new PolicyExecutor();
	        	objects.put("POLICY_EXECUTOR", obj);
	        }
	        return (PolicyExecutor) obj;
	    }

    /**
     * Stores the style first so the recalculation below sees it. With a reverse style, each
     * StepCost gets an upward calc notification so its reverse-rate items recompute. Otherwise the
     * rates of those items are re-applied from the cost quota. Nothing more happens when the
     * project has no StepCost.
     */
    public void setReverseRateStyle(String reverseRateStyle) {
        prjParam.setStringParam("reverseRate", reverseRateStyle);
        List<StepCost> stepCosts = getChildrenByClass(StepCost.class);
        if (CollectionUtil.isEmpty(stepCosts)) {
            return;
        }
        if (SystemParam.isOneOfReverseStyle(reverseRateStyle)) {
            for (StepCost stepCost : stepCosts) {
                stepCost.calcNotify(stepCost, IMessage.MsgType.UPMSG_TYPE);
            }
        }
        else {
            for (StepCost bItem : stepCosts) {
                reApplyStepCostRate(bItem);
            }
        }
    }

    /**
     * Same pattern as setReverseRateStyle: true triggers upward recalculation of each StepCost,
     * and false re-applies the quota rates of its reverse-rate fee items.
     */
    public void setReverseWhenZero(boolean reverseWhenZero) {
        prjParam.setBoolParam("reverseWhenZero", reverseWhenZero);
        List<StepCost> stepCosts = getChildrenByClass(StepCost.class);
        if (CollectionUtil.isEmpty(stepCosts)) {
            return;
        }
        if (reverseWhenZero) {
            for (StepCost stepCost : stepCosts) {
                stepCost.calcNotify(stepCost, IMessage.MsgType.UPMSG_TYPE);
            }
        }
        else {
            for (StepCost bItem : stepCosts) {
                reApplyStepCostRate(bItem);
            }
        }
    }
    

    /**
     * Skips a step cost without a cost tab or with an empty tab. Inside the tab only CalcCostItem
     * entries that report isReverseRateFee under the current prjParam are touched, each re-applied
     * by its own code against costQuota.
     */
    private void reApplyStepCostRate(StepCost stepCost) {
        CostTab costTab = stepCost.getCostTab();
        if (costTab == null || costTab.subSize() == 0) {
            return;
        }
        for (BaseItem bItem : costTab.getChildren()) {
            if (!(bItem instanceof CalcCostItem)) {
                continue;
            }
            CalcCostItem cItem = (CalcCostItem) bItem;
            if (!cItem.isReverseRateFee(prjParam)) {
                continue;
            }
            RateApplyDealer.getApplyRateByCode().applyStepCostByCode(costQuota, stepCost, cItem.getCode());
        }
    }

    /**
	 * 设置是否包含优质工程费
     * @param bhyzgcf
	 */
	public void setBhyzgcf(boolean bhyzgcf) {
        // Stores the flag first. true pushes upward recalculation through each StepCost, and false
        // re-applies the reverse-rate fees from the cost quota, as in setReverseRateStyle.
        prjParam.setBoolParam("BH_YZGCF", bhyzgcf);
        List<StepCost> stepCosts = getChildrenByClass(StepCost.class);
        if (CollectionUtil.isEmpty(stepCosts)) {
            return;
        }
        if (bhyzgcf) {
            for (StepCost stepCost : stepCosts) {
                stepCost.calcNotify(stepCost, IMessage.MsgType.UPMSG_TYPE);
            }
        }
        else {
            for (StepCost bItem : stepCosts) {
                reApplyStepCostRate(bItem);
            }
        }
    }

    private SettingPerson person;
    private AccessControl accessControl;

    /**
     * Recomputed by summaryQuotaCnt at the end of afterCalc; it counts only Quota children whose
     * code is non-empty.
     */
    private int quotaCnt;
    
    /**
     * 激活码管理器
     */
    private HyActivationCodeManager actCodeMgr;
    
    
    /**
     * 保存招标投标模式时，一些列的临时变量
     */
    private ProjectBidModel projectBidModel;
    
    /**
     * Created on first request so callers never get null.
     */
    public ProjectBidModel getProjectBidModel() {
		if (projectBidModel == null) {
			projectBidModel = new ProjectBidModel();
		}
		return projectBidModel;
	}
    
    /**
     * Created on first request so callers never get null.
     */
    public HyActivationCodeManager getActCodeMgr() {
    	if (actCodeMgr == null) {
    		actCodeMgr = new HyActivationCodeManager();
    	}
		return actCodeMgr;
	}
    
    /**
     * 获取工程总造价
     * @return
     */
    public double getProjectTotal() {
    	// 优先取工程概况中的总造价
    	SurveyItem totalItem = this.getSurvey().getItemByName("总造价");
    	// A survey item named "总造价" takes priority even when its value is null, which gives 0. A
    	// non-numeric value makes Double.valueOf throw NumberFormatException.
    	if (totalItem != null) {
    		String total = totalItem.getValue();
    		return total == null ? 0 : Double.valueOf(total);
    	}
    	// 取 ZJHZQY
    	Double totalQY = getValueByName("ZJHZQY");
    	// getValueByName("ZJHZQY") checks the base value lookup and then the survey; only when
    	// both give null does the plain project total apply.
    	if (totalQY == null) {
    		// 取工程合计
        	totalQY = getTotal();
    	}
    	return totalQY;
    }
    
    
    public void setProjectBidModel(ProjectBidModel projectBidModel) {
		this.projectBidModel = projectBidModel;
	}
    
    /**
     * 招标文件模板名称
     *
     */
    public String getZbTempName() {
		return zbTempName;
	}
    
    public void setZbTempName(String zbTempName) {
		this.zbTempName = zbTempName;
	}
    
    public GCTZManager getGctzMgr() {
		return gctzMgr;
	}
    
    public void setGctzMgr(GCTZManager gctzMgr) {
		this.gctzMgr = gctzMgr;
	}
    
    private Map<Long, GCTZ> gctzMap;
    
    public void setGctz(GCTZ gctz) {
		this.gctz = gctz;
	}
    
    public GCTZ getGctz() {
    	return gctz;
    }

    /**
     * Creates and stores an empty list on first call, so items added to the returned list are seen
     * by the calculation code.
     */
    public List<SLKCListing> getSlkcListingModels() {
        if (slkcListingModels == null) {
            slkcListingModels = new ArrayList<SLKCListing>();
        }
        return slkcListingModels;
    }

    public void setSlkcListingModels(List<SLKCListing> slkcListingModels) {
        this.slkcListingModels = slkcListingModels;
    }
    
    private GCTZ gctz;

    private LoginInfo loginInfo;
    
    private RYJInfo ryjInfo;
    
    /**
     * Goes through getRYJInfo so the info object exists before the item is added.
     */
    public void addRYJInfo(RYJInfoItem item) {
    	RYJInfo ryjInfo = getRYJInfo();
    	ryjInfo.addItem(item);
    }
    
    public RYJInfo getRYJInfo() {
    	if (ryjInfo == null) {
    		ryjInfo = new RYJInfo();
    	}
		return ryjInfo;
	}
    
    /**
     * Recreates the login info if the field is null.
     */
    public LoginInfo getLoginInfo() {
        if (loginInfo == null) {
            loginInfo = new LoginInfo();
        }
        return loginInfo;
    }

    /** 工程关闭标识 **/
    private transient boolean closed = false;

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Builds every owned sub-object. prjParam is created before the audit analyser, and
     * createEquipmentList runs last. A random UUID is generated unless prjUUID already holds a
     * value.
     */
    public Project() {
        if (prjUUID == null) {
            prjUUID = UUID.randomUUID().toString();
        }
        survey = new Survey(this);
        commentTable = new CommentTable();
        materialList = new MaterialList();
        loginInfo = new LoginInfo();
        ryjInfo = new RYJInfo();
        materialList.setOwner(this);
        listingSubCodeCreator = new ListingSubCodeCreator();
        quotaAdjustNoCreator = new QuotaAdjustNoCreator();
        prjParam = new ProjectParam(this);
        brandTable = new BrandTable();
        auditParamAnalizer = new AuditAnalizer(this);
    	// A no-op when the list already exists.
    	createEquipmentList();
    }
    
    /**
     * Legacy flag read only by isOldInControling; setInControlling writes inModel instead.
     */
    private boolean inControlling;
    
    /**
     * One value holds either the controlling or the bidding mode, so setting one mode replaces the
     * other; null means no mode.
     */
    private LockModel inModel;
    
    public boolean isInControlling() {
        return LockModel.isInControlling(inModel);
    }

    /**
     * Passing false clears inModel whatever mode it held, including bidding. Unlike setInBiding,
     * no listener is notified.
     */
    public void setInControlling(boolean inControlling) {
        this.inModel = inControlling ? LockModel.IN_CONTROLING : null;
    }
    
    /**
     * 是否处于投标模式
     */
    public boolean isInBiding() {
    	return LockModel.isInBiding(inModel);
    }
    
    /**
     * 设置是否处于投标模式
     */
    public void setInBiding(boolean inBiding) {
    	// Bid listeners are told after the mode changes, so they read the new state.
    	this.inModel = inBiding ? LockModel.IN_BIDING : null;
    	notifyControllingChange();
    }
    
    /**
     *  控价模式下是否允许对控价单价进行修改
     */
    public boolean isControlPriceEditable() {
		return controlPriceEditable;
	}
    // 取当前处于什么模式，
    public boolean isInModel() {
		return LockModel.isInModel(inModel);
	}
    
    public void setInModel(LockModel inModel) {
		this.inModel = inModel;
	}
    
    /**
     * 设置控价模式下是否允许对控价单价进行修改
     */
    public void setControlPriceEditable(boolean controlPriceEditable) {
		this.controlPriceEditable = controlPriceEditable;
	}

    private boolean controlPriceEditable;
    
    /**
     * 获取工程描述
     * @return 工程描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 设置工程描述
     * @param description 工程描述
     */
    public void setDescription(String description) {
        this.description = description;
        // Marking dirty also notifies the dirty listeners.
        setDirty(true);
    }

    public boolean isInAuditing() {
        return inAuditing;
    }

    public void setInAuditing(boolean inAudit) {
        inAuditing = inAudit;
    }

    public MaterialList getMaterialList() {
        return materialList;
    }

    public void setMaterialList(MaterialList materialList) {
        this.materialList = materialList;
    }

    /**
     * 工程概况
     * @return 工程概况
     */
    @Override
    public Survey getSurvey() {
        return survey;
    }

    @Override
    public void setSurvey(Survey projectSurvey) {
        // Binds the new survey back to this project as its owner.
        this.survey = projectSurvey;
        this.survey.setOwner(this);
    }

    public CostQuota getCostQuota() {
        return costQuota;
    }

    public void setCostQuota(CostQuota costQuota) {
        this.costQuota = costQuota;
    }

    public RuleList getPrecisionRules() {
        return precisionRules;
    }

    @Override
    public void setOwner(IBaseItem anOwner) {
        // 工程对象是根对象，不允许有父对象
    }

    /**
     * Transient; getPrjUUID regenerates a random value whenever it is null, and assign copies it
     * from a source project.
     */
    private transient String prjUUID;

    public String getPrjUUID() {
        if (prjUUID == null) {
            prjUUID = UUID.randomUUID().toString();
        }
        return prjUUID;
    }

    public void setPrjUUID(String prjUUID) {
        this.prjUUID = prjUUID;
    }

    /**
     * Maps each level name to its class. "Listing", "Quota" and "Content" are recognised, and any
     * other name leaves a null slot in the array. The matching descendants then recalculate their
     * quantities when they implement IReCalcQty. For example, ["Quota", "Content"] yields
     * {Quota.class, Content.class}.
     */
    private void proceQtyChange(List<String> qtyChangeLevel) {
        Class[] types = new Class[qtyChangeLevel.size()];
        for (int i = 0; i < qtyChangeLevel.size(); i++) {
            if ("Listing".equals(qtyChangeLevel.get(i))) {
                types[i] = Listing.class;
            }
            else if ("Quota".equals(qtyChangeLevel.get(i))) {
                types[i] = Quota.class;
            }
            else if ("Content".equals(qtyChangeLevel.get(i))) {
                types[i] = Content.class;
            }
        }

        // An empty level list gives a zero-length array, so no search is made.
        if (CollectionUtil.isEmpty(types)) {
            return;
        }
        List<BaseItem> baseList = getChildItemByClass(types);

        if (!baseList.isEmpty()) {
            for (BaseItem bItem : baseList) {
                if (bItem instanceof IReCalcQty) {
                    ((IReCalcQty) bItem).recalcQty();
                }
            }
        }
    }

    /**
     * 设置工程精度规则，该函数没有重新计算工程精度和单价精度
     * @param precisionRules 工程精度规则
     */
    public void setPrecisionRules(RuleList precisionRules) {
        // Rebuilds the precision lookup in prjParam so getPrecision reads the new rules right
        // away.
        this.precisionRules = precisionRules;
        prjParam.buildPrecisionMapping(this.precisionRules);
    }

    /**
     * Content quantities are always recalculated. Listing and Quota are dropped when their
     * quantity locks are on; with only LISTING_QTY_LOCK set, the levels are Quota and Content.
     */
    public void reCalcAllQty() {
        List<String> recalcQtyList = CollectionUtil.createList(new String[] { "Listing", "Quota", "Content" });
        if (isListingQtyLock()) {
            recalcQtyList.remove("Listing");
        }
        if (isQuotaQtyLock()) {
            recalcQtyList.remove("Quota");
        }
        proceQtyChange(recalcQtyList);
    }

    @Override
    public Double getValueByName(String name) {
        if (StringUtil.isStringEmptyOrNull(name)) {
            return null;
        }
        // "SQ_" on its own fails the length test and is looked up like any ordinary name below.
        if (name.startsWith(AUDIT_PREFIX) && name.length() > AUDIT_PREFIX.length()) {
            String flag = name.substring(AUDIT_PREFIX.length());
            // With a BaseAudit, "HJ" gives the audit total, and "HZHJ", "HZHJQY" and "FBJHZHJ"
            // give the corresponding differences. Any other flag is read from the audit value set;
            // for example "SQ_XYZ" returns the value of "XYZ".
            if (getAudit() instanceof BaseAudit) {
                BaseAudit audit = (BaseAudit) getAudit();
                if ("HJ".equals(flag)) {
                	return audit.getAuditTotal();
                } else if ("HZHJ".equals(flag)) {
                	return audit.getTotalDiff(this);
                }
                else if ("HZHJQY".equals(flag)) {
                		return audit.getQYTotalDiff(this);
                }
                else if ("FBJHZHJ".equals(flag)) {
                	return audit.getFBJTotalDiff(this);
                } else {
                	return audit.getValueSet().getValue(flag);
                }
            }
            else {
                // Without a BaseAudit only the Constants.HZHJ and HZHJQY flags (any case) are
                // answered, from the project's own total and its ZJHZQY value, rounded to the
                // audit "Total" precision. Other flags fall through and return null.
                if (Constants.HZHJ.equalsIgnoreCase(flag)) {
                	int totalDec = getTotalDec();
                	return FuncMath.roundFloatTo(getTotal(), totalDec);
                }
                else if (Constants.HZHJQY.equalsIgnoreCase(flag)) {
                	int totalDec = getTotalDec();
                	double qyTotal = ValueSetUtil.getValue("ZJHZQY", getResultValueSet());
                	return FuncMath.roundFloatTo(qyTotal, totalDec);
                }
            }
        }
        else {
            // Ordinary names try the inherited lookup first, then a survey item of EXPRESSION or
            // FLOAT type parsed as a double. A value that cannot be parsed prints the stack trace
            // and yields 0. Other survey types leave the result null.
            Double result = super.getValueByName(name);
            if (result == null) {
                SurveyItem surveyItem = survey.getItemByName(name);
                if (surveyItem != null) {
                    if (surveyItem.getClassType() == SurveyItem.ClassType.EXPRESSION || surveyItem.getClassType() == SurveyItem.ClassType.FLOAT) {
                        try {
                            result = Double.parseDouble(surveyItem.getValue());
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                            result = 0d;
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Uses the audit precision for the "Total" key, through getProjectParam so the parameter
     * object exists.
     */
    public int getTotalDec() {
        IProjectParam projectParam = getProjectParam();
        return projectParam.getAuditPrecision(this, "Total");
    }

    @Override
    public synchronized long genUniqueID() {
        return ++maxID;
    }

    @Override
    public boolean isReGeneratingID() {
        return true;
    }

    /**
     * Created once in the constructor; clone sets it to null on the copy.
     */
    public ListingSubCodeCreator getListingSubCodeCreator() {
        return listingSubCodeCreator;
    }

    public QuotaAdjustNoCreator getQuotaAdjustNoCreator() {
        return quotaAdjustNoCreator;
    }

    /**
     * The order of steps matters. The rounded "ALL" value becomes the candidate total, equipment
     * and KC listing sums are added, and the cost tabs are calculated and can override it. The
     * total is written back before ZJHZQY, the supplied-material total, HJHJC and the FBJ totals
     * are derived, and listeners are told last.
     */
    @Override
    protected int afterCalc(IProjectParam projParam) {
        int result = super.afterCalc(projParam);
        
        // Normal (not audit) precision for "Total". For example, "ALL" = 1234.5678 with 2 decimals
        // gives 1234.57.
        int totalDec = projParam.getPrecision(this, "Total");
        double tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", getResultValueSet()), totalDec);
        
        // Equipment (SBGZF, ZDSBGQJF) and KC listing (KCQD) amounts enter the result set before
        // the cost tabs are calculated and summed.
        summarySBF();
        
        summaryKCQD(projParam);
        
        // When a "ZCBF" cost tab exists, its rounded total replaces the value computed from "ALL".
        tempTotal = summarycostTabs(projParam, tempTotal, totalDec);

        setTotal(tempTotal);

        // Keeps "ALL" equal to the final total, so later steps and description variables read the
        // same number.
        getResultValueSet().setValue("ALL", getTotal());
        
        CostItemUtil.handlZJHZQY(this, getResultValueSet(), totalDec);
        
        calcATJGTotal();
        calcHJHJC(totalDec);
        CostItemUtil.procFBJHJ(this);
        
        // The survey is recalculated after the totals are final.
        if(getSurvey()!=null){
        	getSurvey().calcSurvey();
        }
        // Total and bid listeners run only after every value above has been written.
        notifyTotalChange();
        notifyControllingChange();
        summaryQuotaCnt();
        // Listing numbering is regenerated on each calculation; move does the same after
        // reordering.
        CalcUtil.regenListingGSno(this);
        return result;
    }

	/**
	 * Runs only for the simulation listing type. Each model is calculated and its total added to
	 * "KCQD". add accumulates, so models totalling 100 and 250 add 350 to whatever "KCQD" already
	 * holds.
	 */
	private void summaryKCQD(IProjectParam projParam) {
		if (!isSListingCalcType())
        	return;
        if (CollectionUtil.isEmpty(slkcListingModels)) {
        	return;
        }
        
        for (SLKCListing slkcListingModel : slkcListingModels) {
        	slkcListingModel.calc(projParam);
        	double allTotal = slkcListingModel.getTotal();
        	getResultValueSet().add("KCQD", allTotal);
        	}
	}

	/**
	 * Runs only for the simulation listing type. Each user equipment's total for this project's ID
	 * is added to "SBGZF", and items flagged as ZD are added to "ZDSBGQJF" as well. For example,
	 * 1000 (ZD) and 500 add 1500 to SBGZF and 1000 to ZDSBGQJF.
	 */
	private void summarySBF() {
		if (!isSListingCalcType())
			return;
		List<UserEquipment> userEquipments = getEquipmentList().getUserEquipments();
		if (CollectionUtil.isEmpty(userEquipments)) {
			return;
		}
		for (UserEquipment userEquipment : userEquipments) {
			double allTotal = userEquipment.getAllTotal(getId());
			getResultValueSet().add("SBGZF", allTotal);
			
			// 自带设备另计入自带设备费
			if (userEquipment.isZDItem()) {
				getResultValueSet().add("ZDSBGQJF", allTotal);
			}
		}
	}

	/**
	 * Returns the incoming total unchanged when there are no cost tabs; otherwise it runs two
	 * passes over the tabs and may take the ZCBF tab total.
	 */
	private double summarycostTabs(IProjectParam projParam, double tempTotal, int totalDec) {
		if (CollectionUtil.isEmpty(costTabs)) {
        	return tempTotal;
        }
		
		// 计算各费表并汇总到工程结果集，ZD 不在此累计
		for (CostTab costTab : costTabs) {
			// First pass: each tab is calculated and summed into the project result set, and "ZD"
			// is removed after every tab so it never accumulates there.
			costTab.calc(projParam);
			costTab.addToSummary(getResultValueSet(), projParam);
			getResultValueSet().delete("ZD");
		}
		// 重新计算各费表，单独累计 ZD 后再写回工程结果集
		ValueSet zdSet = new ValueSet();
		for (CostTab costTab : costTabs) {
			// Second pass, after every tab has been summed once: each tab is invalidated downward
			// and recalculated. Its "ZD" goes into a separate set, and its results are copied into
			// the project set with "ZD" removed again.
			costTab.calcNotify(costTab, IMessage.MsgType.DOWNMSG_TYPE);
			costTab.calc(projParam);
			zdSet.add("ZD", ValueSetUtil.getValue("ZD", costTab.getResultValueSet()));
			costTab.getResultValueSet().setValueTo(getResultValueSet());
			getResultValueSet().delete("ZD");
		}
		
		// Writes the collected "ZD" once, so the project holds the sum over all tabs; tabs with ZD
		// 10 and 5 give 15.
		zdSet.setValueTo(getResultValueSet());
		
		
        // Rounded to the same precision as the "ALL" total.
        CostTab costTab = getCostTabByCode("ZCBF");
        if (costTab != null) {
            double ctTotal = costTab.getTotal();
            return FuncMath.roundFloatTo(ctTotal, totalDec);
        }
		return tempTotal;
	}
    
    /**
     * 汇总甲供材料合计
     */
    public void calcATJGTotal() {
        // Leaves "ATJGCL" unchanged when the material list is empty; otherwise it overwrites the
        // value, with 0 when nothing qualifies.
        if (!materialList.hasChildren()) {
            return;
        }
        double allATTotal = 0;
        // When true, "CB" materials are left out of the sum and the quantity helper is told so as
        // well.
        boolean bcpJG = getProjectParam().getBoolParam("bcpSumByContent", false);
        for (BaseItem bItem : materialList.getChildren()) {
            if (!(bItem instanceof Material)) {
                continue;
            }
            Material mate = (Material) bItem;
            // && binds tighter than ||, so a material is skipped if it is not supplied (isJg
            // false), if its type is "SB", or if bcpSumByContent is on and its type is "CB".
            if (!mate.isJg() || StringUtil.sameStr("SB", mate.getRCJType()) || bcpJG && "CB".equals(mate.getRCJType())) {
                continue;
            }
            double qty = CalcUtil.getJGMateQty(mate, prjParam, bcpJG, getId());
            if (NumberUtil.doubleIsZero(qty)) {
                continue;
            }
            // Each material is rounded to 2 decimals before being added. For example, quantity
            // 3.333 at 10.005 gives 33.346665, which adds 33.35.
            allATTotal += FuncMath.roundFloatTo(qty * mate.getaTMarketPrice(), 2);
        }
        getResultValueSet().setValue("ATJGCL", allATTotal);
    }

    public void summaryQuotaCnt() {
        // Reset first so repeated calculations do not accumulate; quotas with an empty or null
        // code are not counted.
        quotaCnt = 0;
        List<Quota> quotas = this.getChildrenByClass(Quota.class);
		for (Quota quota : quotas) {
			if (!StringUtil.isStringEmptyOrNull(quota.getCode())) {
				quotaCnt++;
			}
		}
	}

    /**
     * 计算前从材料列表同步设备列表
     */
    @Override
    protected void beforeCalc(IProjectParam projParam) {
        // The base preparation runs first, then the equipment list is refreshed from the current
        // material list so summarySBF sees up-to-date equipment.
        super.beforeCalc(projParam);
        getEquipmentList().syncFrom(materialList);
    }

    /**
     * Calculates with the project's own parameters, then recalculates the audit only when
     * AUTO_RECALC_AUDIT is set.
     */
    protected void internalCalc() {
        calc(prjParam);
        calcAudit();
    }
    
    /**
     * A full calculation followed by the worker real-name measure-fee step, which may run
     * internalCalc a second time.
     */
    public void calc() {
    	internalCalc();
    	calcJZGRSMZCSFRate();
    }

	/**
	 * Skipped when the progress-settlement service reports a contract for this project, and also
	 * when no executor, no matching policy file or no fee-rate service is available. Otherwise the
	 * service computes a base total, applies the rate to this project, and the project is
	 * recalculated once more. internalCalc does not call back here, so at most one extra pass
	 * runs.
	 */
	private void calcJZGRSMZCSFRate() {
		IProgressSettlementService isvr = ServiceFactory.createService(IProgressSettlementService.class);
		if (isvr.hasContract(this)) {
			return;
		}
		PolicyExecutor executor = getExecutor();
		if (executor == null) {
			return;
		}
		if (!executor.hasJZGRSMZCSFPolicyFile()) {
			return;
		}
		IFeeRateExtend service = ServiceFactory.createService(IFeeRateExtend.class);
		if (service == null) {
			return;
		}
		double total = service.calcJZGRSMZCSJSTotal(this);
		service.applyJZGRSMZCSFRate(this, total);
		
		// 应用费率后重新计算
		internalCalc();
	}
    
    /**
     * 获取建筑工人实名制措施费计算参数
     * @return
     */
    public double getJZGRSMZCSFJSParam(String spec) {
    	// Returns 0 when the parameter is missing.
    	Double value = prjParam.getDoubleParam(spec);
    	return value == null ? 0 : value.doubleValue();
    }

    @Override
    public void calcNotify(Object src, IMessage.MsgType msg) {
        // After the base handling, every cost tab and simulated listing model gets a downward
        // notification that keeps the original source. Any notification then marks the project
        // dirty.
        super.calcNotify(src, msg);
        if (!CollectionUtil.isEmpty(costTabs)) {
			for (CostTab costTab : costTabs) {
				costTab.calcNotify(src, IMessage.MsgType.DOWNMSG_TYPE);
			}
		}
        if (!CollectionUtil.isEmpty(slkcListingModels)) {
            for (SLKCListing slkcListingModel : slkcListingModels) {
                slkcListingModel.calcNotify(src, IMessage.MsgType.DOWNMSG_TYPE);
            }
        }
        setDirty(true);
    }

    public void calcAudit() {
        // Does nothing unless AUTO_RECALC_AUDIT is set or no audit object exists.
        boolean recalcFlag = prjParam.getBoolParam("AUTO_RECALC_AUDIT");
        if (!recalcFlag) {
            return;
        }
        IAudit audit = getAudit();
        if (audit != null) {
            audit.calc(this, prjParam);
        }
    }

    @Override
    public IProjectParam getProjectParam() {
        // Builds a fresh parameter object if the field is null, for example on a clone. Most
        // methods here use the field directly and do not go through this getter.
        if (prjParam == null) {
            prjParam = new ProjectParam(this);
        }
        return prjParam;
    }

    @Override
    public void assign(IBaseItem src) {
        // Sources that are not a Project are ignored entirely. For a Project, the UUID and the ID
        // counter are taken after the base copy, so genUniqueID continues from the source's last
        // value.
        if (src instanceof Project) {
            super.assign(src);
            Project srcProject = (Project) src;
            prjUUID = srcProject.getPrjUUID();
            maxID = srcProject.maxID;
        }
    }

    @Override
    public Project clone() throws CloneNotSupportedException {
        // After the shallow clone, these references are set to null on the copy so it does not
        // share them with the source. Until they are set again, methods that use prjParam or
        // materialList directly cannot run on the copy; getProjectParam does build a fresh
        // parameter object.
        Project project = (Project) super.clone();
        // 部分引用信息必须重新装入到项目中，
        project.materialList = null;
        project.commentTable = null;
        project.survey = null;
        project.listingSubCodeCreator = null;
        project.quotaAdjustNoCreator = null;
        project.costQuota = null;
        project.precisionRules = null;
        project.unitPrecisionRules = null;
        project.auditPreRules = null;
        project.prjParam = null;
        project.commentTable = null;
        project.monList = null;
        project.jxtbList = null;
        return project;
    }

    public void assignForReport(Project src) throws CloneNotSupportedException {
        // Requires prjParam on this project to be non-null, since the report parameters are copied
        // into it.
        super.assign(src);
        ProjectParam projectParam = ((ProjectParam) src.getProjectParam());
        prjParam.assignForReport(projectParam);
    }

    public CommentTable getCommentTable() {
        return commentTable;
    }

    public void setCommentTable(CommentTable commentTable) {
        this.commentTable = commentTable;
    }

    /**
     * Variables in description text are written as ${name}; transDescriptionVariable strips the
     * two marker characters and the closing brace.
     */
    private static String DESCRIPTION_VAR_START = "${";
    private static String DESCRIPTION_VAR_END = "}";
    private static final String IT_ZHJ = "信息价";     //对应getUseMonFiles()
    private static final String IT_POLICY = "政策文件"; //对应getPolicyNames()
    private static final String IT_USERQUOTA = "定额库"; //对应getQuotaRemarks()
    private static final String PERIOD_NAME = "本期名称";

    /**
     * 将字符串中的 ${变量名} 替换为对应的值
     * @param str
     * @return 替换后的字符串
     */
    public String transDescriptionVariable(String str) {
        // Null becomes "", and text without "${" is returned as is.
        if (str == null) {
            return "";
        }
        if (str.indexOf(DESCRIPTION_VAR_START) < 0) {
            return str;
        }
        int start = 0;//开始处理标识位置
        int start1 = 0;//如果是循环变量第1个起始位置
        int start2 = 0;//如果是循环变量第2个起始位置
        int end = 0;//结束处理标识位置
        int temp = 0;
        StringBuffer result = new StringBuffer();
        String tempStr = null;
        // temp is where the next "${" search starts and start is the first character not yet
        // copied. start2 is the next "${" after the current one. If a "}" comes before it, the
        // variable is resolved and the scan moves past the brace. If not, the scan jumps to that
        // next "${", so an unclosed outer marker is kept literally. For example, "${a${b}" gives
        // "${a" followed by the value of b.
        while (temp != -1) {
            start1 = str.indexOf(DESCRIPTION_VAR_START, temp);
            start2 = str.indexOf(DESCRIPTION_VAR_START, start1 + 2);
            end = str.indexOf(DESCRIPTION_VAR_END, start1 + 2);
            if (end == -1) {//如果没有结束则直接退出循环处理
                start = 0;
                break;
            }
            // Case of a closed variable before the next marker. For example, in "x${A}y${B}z" the
            // first pass appends "x" and the value of A, then continues at the second "${".
            if (end < start2) {
                result.append(str.substring(start, start1));//原样字符串不处理直接截取到的值
                tempStr = str.substring(start1 + 2, end);
                String value = getDescriptionVariableValue(tempStr);
                value = value == null ? "" : value;
                result.append(value);
                temp = end + 1;
                start = end + 1;
            }
            else {
                // The last marker in the text: the literal text before it and its value are
                // appended, and temp stays -1, which ends the loop.
                if (start2 == -1) {
                    result.append(str.substring(start, start1));//原样字符串不处理直接截取到的值
                    tempStr = str.substring(start1 + 2, end);
                    String value = getDescriptionVariableValue(tempStr);
                    value = value == null ? "" : value;
                    result.append(value);
                    start = end + 1;
                }
                temp = start2;
            }
            if (temp == -1) {
                break;
            }
        }
        // Copies the text after the last handled variable, "z" in the example above.
        result.append(str.substring(start, str.length()));//最后处理
        return result.toString();
    }

    /**
     * The fixed names are checked first, then flags present in the result value set (formatted to
     * 3 decimals), then survey item names. An unknown name comes back as "${name}", so it stays
     * visible in the translated text.
     */
    public String getDescriptionVariableValue(String tempStr) {
        if (IT_ZHJ.equals(tempStr)) {
            return ProjectSurveyHelper.getUseMonFiles(this, "、");
        }
        //政策文件
        else if (IT_POLICY.equals(tempStr)) {
            return ProjectSurveyHelper.getPolicyNames(this, "、");
        }
        //定额库
        else if (IT_USERQUOTA.equals(tempStr)) {
            return ProjectSurveyHelper.getQuotaRemarks(this, "、");
        }else if (PERIOD_NAME.equals(tempStr)) {
            return ProjectSurveyHelper.getPreiodName(this, tempStr);
        }
        else if (getResultValueSet().getFlags().contains(tempStr)) {
            double value = ValueSetUtil.getValue(tempStr, getResultValueSet());
            return FormatUtil.roundDecimal(value, 3);
        }
        else if (getSurvey() != null) {
            SurveyItem surItem = getSurvey().getItemByName(tempStr);
            if (surItem != null) {
                return surItem.getValue();
            }
        }
        return "${" + tempStr + "}";
    }

    /**
     * Offers every survey item except GROUP items and the one named "密码", followed by the three
     * fixed names. PERIOD_NAME is resolvable but is not offered here.
     */
    public List<String> getDescriptionVariableList() {
        List<String> varList = new ArrayList<String>();
        List<SurveyItem> surList = survey.getSurveyItems();
        if (surList != null && surList.size() > 0) {
            for (SurveyItem surItem : surList) {
                if (surItem.getClassType() != SurveyItem.ClassType.GROUP && !"密码".equals(surItem.getName())) {
                    varList.add(surItem.getName());
                }
            }
        }
        //信息价
        varList.add(IT_ZHJ);
        //政策文件
        varList.add(IT_POLICY);
        //定额库
        varList.add(IT_USERQUOTA);
        return varList;
    }

    /**
     * Returns null when there is no survey or no item named "编制类型".
     */
    public String getSurveyBZLX() {
        String text = null;
        if (this.survey != null) {
            SurveyItem sItem = this.survey.getItemByName("编制类型");
            if (sItem != null) {
                text = sItem.getValue();
            }
        }
        return text;
    }

    /**
     * Returns null when there is no survey or no item named "地市".
     */
    public String getSurveyArea() {
        String text = null;
        if (this.survey != null) {
            SurveyItem sItem = this.survey.getItemByName("地市");
            if (sItem != null) {
                text = sItem.getValue();
            }
        }
        return text;
    }

    /**
     * Returns null when there is no survey or no item named "区县".
     */
    public String getSurveyCity() {
        String text = null;
        if (this.survey != null) {
            SurveyItem sItem = this.survey.getItemByName("区县");
            if (sItem != null) {
                text = sItem.getValue();
            }
        }
        return text;
    }

    /**
     * Returns "" rather than null when there is no value, so callers such as isQuotaPricingType
     * can call indexOf directly.
     */
    public String getSurveyJJLX() {
        String text = "";
        if (this.survey != null) {
            SurveyItem sItem = this.survey.getItemByName("计价方式");
            if (sItem != null && sItem.getValue() != null) {
                text = sItem.getValue();
            }
        }
        return text;
    }

    /** 清单锁定，整个清单数据不允许增删改查操作 **/
    public boolean isListingLock() {
        // The lock flags are only boolean entries in prjParam; the matching setters write the same
        // keys and trigger no recalculation.
        return prjParam.getBoolParam("isListingLock");
    }

    /** 清单顺序锁定，只允许同级之间的上下移动操作 **/
    public boolean isListingOrderLock() {
        return prjParam.getBoolParam("isListingOrderLock");
    }

    /** 清单名称锁定（编号、内容锁定），清单名称不允许修改 **/
    public boolean isListingNameLock() {
        return prjParam.getBoolParam("isListingNameLock");
    }

    /** 清单特征锁定，清单特征不允许修改 **/
    public boolean isListingFeatureLock() {
        return prjParam.getBoolParam("isListingFeatureLock");
    }

    /** 定额名称锁定（编号、内容锁定），定额名称不允许修改 **/
    public boolean isQuotaNameLock() {
        return prjParam.getBoolParam("isQuotaNameLock");
    }

    /** 定额顺序锁定，只允许同级之间的上下移动操作 **/
    public boolean isQuotaOrderLock() {
        return prjParam.getBoolParam("isQuotaOrderLock");
    }

    /** 清单锁定，整个清单数据不允许增删改查操作 **/
    public void setListingLock(boolean listingLock) {
        prjParam.setBoolParam("isListingLock", listingLock);
    }

    /** 清单顺序锁定，只允许同级之间的上下移动操作 **/
    public void setListingOrderLock(boolean orderLock) {
        prjParam.setBoolParam("isListingOrderLock", orderLock);
    }

    /** 清单名称锁定（编号、内容锁定），清单名称不允许修改 **/
    public void setListingNameLock(boolean listingNmaeLock) {
        prjParam.setBoolParam("isListingNameLock", listingNmaeLock);
    }

    /** 清单特征锁定，清单特征不允许修改 **/
    public void setListingFeatureLock(boolean featureLock) {
        prjParam.setBoolParam("isListingFeatureLock", featureLock);
    }

    /** 定额名称锁定（编号、内容锁定），定额名称不允许修改 **/
    public void setQuotaNameLock(boolean quotaNameLock) {
        prjParam.setBoolParam("isQuotaNameLock", quotaNameLock);
    }

    /** 定额顺序锁定，只允许同级之间的上下移动操作 **/
    public void setQuotaOrderLock(boolean orderLock) {
        prjParam.setBoolParam("isQuotaOrderLock", orderLock);
    }

    /**
     * Main items use the stored ratio for their kind (step cost or ordinary), or 15.0 when none is
     * stored; other items always get 100.0.
     */
    public double getListingCtrlRatio(boolean isMainCtrlItem, boolean isStepCost) {
        if (isMainCtrlItem) {
            String parameter = isStepCost ? "主要措施清单项目控制比" : "主要清单项目控制比";
            if (prjParam.hasKey(parameter)) {
                return prjParam.getDoubleParam(parameter);
            }
            return 15.0;
        }
        return 100.0;
    }

    public void setMainListingCtrlRatio(double ratio, boolean isStepCost) {
        String parameter = isStepCost ? "主要措施清单项目控制比" : "主要清单项目控制比";
        prjParam.setDoubleParam(parameter, ratio);
    }

    public List<BaseItem> getChildrenbyItem() {
        // Depends on two globals: the current print item in PrintCons and the
        // REPORT_PRINT_AS_LEVEL parameter. With level printing on, a Project gives all children, a
        // SubProject gives itself, a UnitProject gives its owner, and a SpecListing gives its
        // owner's owner. Any other print item gives an empty list.
        CostItem costItem = (CostItem) PrintCons.costItem;
        List<BaseItem> list = new ArrayList<BaseItem>();
        List<BaseItem> subPrjs = this.getChildren();
        
        if (subPrjs == null) {
            subPrjs = new ArrayList<BaseItem>();
        }
        if (this.isPrintAsLevel()) {
            if (costItem instanceof Project) {
                list.addAll(subPrjs);
            }
            else if (costItem instanceof SubProject) {
                list.add(costItem);
            }
            else if (costItem instanceof UnitProject) {
                list.add((BaseItem) costItem.getOwner());
            }
            else if (costItem instanceof SpecListing) {
                list.add((BaseItem) costItem.getOwner().getOwner());
            }
        }
        else {
            List<BaseItem> children = subPrjs;
            list.addAll(children);
        }
        return list;
    }

    /**
     * 根据需要获取子项列表
     * @param count
     * @return List<JSONObject>
     */
    public List<JSONObject> getAssignChildrenbyItem(Integer count) {
        // Returns null when there are no children. Otherwise it returns one JSONObject that holds
        // "名称_i" for each SubProject among the first count children, with count capped at the
        // number of children. For example, count 5 with 3 children fills at most 名称_0 to 名称_2.
        List<BaseItem> childrenbyItem = getChildrenbyItem();
        if (CollectionUtil.isEmpty(childrenbyItem)) {
            return null;
        }
        count = count > childrenbyItem.size() ? childrenbyItem.size() : count;
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
        JSONObject jsonObject = new JSONObject();
        jsonObjects.add(jsonObject);
        for (int i = 0; i < count; i++) {
            BaseItem baseItem = childrenbyItem.get(i);
            if (baseItem instanceof SubProject) {
            	SubProject subProject = (SubProject) baseItem;
                jsonObject.put("名称_" + i, subProject.getName());
            }
        }
        return jsonObjects;
    }

    public List<BaseItem> getUnitCostTabSumTabbyCodeFiltZeroCost(String code) {
        // Only the "ZJHZ" code is handled, and any other code returns null. Items are kept when
        // ReportFilterUtil accepts them and are then sorted.
        if ("ZJHZ".equals(code)) {
            CostTabSum costtabsum = new CostTabSum(this, code);
            costtabsum.sumToSubProject();
            List<BaseItem> list = new ArrayList<BaseItem>();
            List<BaseItem> items = costtabsum.getChildren();
            if (!CollectionUtil.isEmpty(items)) {
                for (BaseItem item : items) {
                    if (ReportFilterUtil.isAddItem(item)) {
                        list.add(item);
                    }
                }
            }
            ReportFilterUtil.sortItems(list);
            return list;
        }
        return null;
    }

    public List<BaseItem> getAllUnitCostTabSumTabbyCodeFiltZeroCost(String code) {
        // Points the shared print item at this project during the summation and restores the
        // previous value in finally, even if the summation throws.
        Object oldPrintItem = PrintCons.costItem;
        List<BaseItem> result = null;
        try {
            PrintCons.costItem = this;
            result = getZJHZ04DB(code);
        }
        finally {
            PrintCons.costItem = oldPrintItem;
        }
        return result;
    }

    private List<BaseItem> getZJHZ04DB(String code) {
        CostTabSum costtabsum = new CostTabSum(this, code);
        costtabsum.sumToSubProjectForZJHZ04DB();
        List<BaseItem> items = costtabsum.getChildren();
        // Returns null, not an empty list, when the summation produces no items.
        if (items == null || items.size() <= 0) {
            return null;
        }
        List<BaseItem> list = new ArrayList<BaseItem>();
        for (BaseItem item : items) {
            if (ReportFilterUtil.isAddItem(item)) {
                list.add(item);
            }
        }
        ReportFilterUtil.sortItems(list);
        return list;
    }

    public List<BaseItem> getZJHZUnitCostTabSumTabbyCodeFiltZeroCost() {
        // Same save-and-restore of PrintCons.costItem as
        // getAllUnitCostTabSumTabbyCodeFiltZeroCost.
        Object oldPrintItem = PrintCons.costItem;
        List<BaseItem> result = null;
        try {
            PrintCons.costItem = this;
            result = getZJHZHFL();
        }
        finally {
            PrintCons.costItem = oldPrintItem;
        }
        return result;
    }

    // 造价汇总项，并从第一个单位工程的措施汇总中带出同名项的费率
    private List<BaseItem> getZJHZHFL() {
        CostTabSum costtabsum = new CostTabSum(this, "ZJHZ");
        costtabsum.sumToSubProjectForZJHZ04DB();
        List<BaseItem> costItems = costtabsum.getChildren();
        if (costItems == null || costItems.size() <= 0) {
            return null;
        }
        // Rates come only from the first UnitProject child's "CS" step-cost summary. A project
        // without unit projects keeps the summary items' own rates.
        List<UnitProject> unitProjectList = getChildrenByClass(UnitProject.class);
        List<BaseItem> csItems = new ArrayList<BaseItem>();
        if (!CollectionUtil.isEmpty(unitProjectList)) {
            UnitProject unitProject = new UnitProject();
            unitProject = unitProjectList.get(0);
            StepCostTabSum stepCostTabSum = new StepCostTabSum(unitProject, "CS");
            stepCostTabSum.sumCalcInPrintReport();
            csItems = stepCostTabSum.getChildren();
        }

        List<BaseItem> list = new ArrayList<BaseItem>();
        for (BaseItem item : costItems) {
            if (ReportFilterUtil.isAddItem(item)) {

                list.add(item);
                if (CollectionUtil.isEmpty(csItems)) {
                    continue;
                }
                // Each kept CostTabSum takes the rate of every StepCostTabSum with an equal name,
                // so when names repeat the last match wins.
                for (BaseItem baseItem : csItems) {
                    if (baseItem instanceof StepCostTabSum && item instanceof CostTabSum) {
                        CostTabSum cost = (CostTabSum) item;
                        StepCostTabSum stepCost = (StepCostTabSum) baseItem;
                        String name = stepCost.getName();
                        if (name.equals(cost.getName())) {
                            cost.setRate(stepCost.getRate());
                        }
                    }
                }
            }
        }

        ReportFilterUtil.sortItems(list);
        return list;
    }

    public List<BaseItem> getSpecListingList() {
        return getChildItemByClass(SpecListing.class);
    }

    public List<BaseItem> getFilterSpecListingList() {
        // Passes on null from the search, and otherwise returns only the items ReportFilterUtil
        // accepts, unsorted.
        List<BaseItem> list = getChildItemByClass(SpecListing.class);
        if (list == null) {
            return null;
        }
        List<BaseItem> items = new ArrayList<BaseItem>();
        for (BaseItem item : list) {
            if (ReportFilterUtil.isAddItem(item)) {
                items.add(item);
            }
        }
        return items;
    }

	/**
	 * Created on first request and stored, so additions to the returned list persist.
	 */
	public List<Object> getExtendItems() {
		if(null == extendItems){
			extendItems = new ArrayList<Object>();
		}
		return extendItems;
	}
	
    private List<String> monList;
    private List<String> jxtbList;

    @Override
    public List<String> getMonList() {
        return monList;
    }

    @Override
    public void setMonList(List<String> monList) {
        this.monList = monList;
    }

    @Override
    public List<String> getJxtbList() {
        return jxtbList;
    }

    @Override
    public void setJxtbList(List<String> jxtbList) {
        this.jxtbList = jxtbList;
    }

    /**
     * 暂时不考虑不同子目使用不同文件的情况
     */
    @Override
    public boolean isDifferentPriceFileSetting() {
        return false;
    }

	/**
	 * A project carrying the init tag is judged by its survey pricing method containing "定额"; any
	 * other project is judged by its calc-type tag.
	 */
	public boolean isQuotaPricingType() {
		if(TagDef.isInitTag(this)){
			if (getSurveyJJLX().indexOf("定额") >= 0) {
				return true;
			}
			return false;
		}
		return isQuotaCalcType();
	}
	
	private MaterialGroupManager materialGroupManager;

	public MaterialGroupManager getMaterialGroupManager() {
		if (materialGroupManager == null) {
			materialGroupManager = new MaterialGroupManager();
		}
		return materialGroupManager;
	}

	public void setMaterialGroupManager(MaterialGroupManager materialGroupManager) {
		this.materialGroupManager = materialGroupManager;
	}
    private boolean printAsLevel = false;

    /**
     * Reads the global REPORT_PRINT_AS_LEVEL parameter, with false as the default, not the
     * printAsLevel field.
     */
    public boolean isPrintAsLevel() {
        return GlobalParams.getParams().getBoolParam("REPORT_PRINT_AS_LEVEL", false);
    }

    public void setPrintAsLevel(boolean printAsLevel) {
        this.printAsLevel = printAsLevel;
    }

    @Override
    public void afterInsert(BaseItem sender) {
    }
    
    @Override
    public void calcAuditNotify(Object src, IMessage.MsgType msg) {
		// 工程也注册审计
    	if (getAudit() == null) {
    		CostAuditManager.getInstance().buildAuditItem(this, false);
    	}
    	if (!CollectionUtil.isEmpty(costTabs)) {
			for (CostTab costTab : costTabs) {
				if (!costTab.hasAudit())
					CostAuditManager.getInstance().buildAuditItem(costTab, false);
			}
			for (CostTab costTab : costTabs) {
				costTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}
		}
		if (!CollectionUtil.isEmpty(slkcListingModels)) {
			for (SLKCListing slkcListingModel : slkcListingModels) {
				if (!slkcListingModel.hasAudit())
					CostAuditManager.getInstance().buildSLKCListingModelAudit(slkcListingModel, false);
			}
			for (SLKCListing slkcListingModel : slkcListingModels) {
				slkcListingModel.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}
		}
    	
		super.calcAuditNotify(src, msg);
	}
    
    private EquipmentList equipmentList;
    
    /**
     * Built on demand through createEquipmentList, which also binds the list to this project.
     */
    public EquipmentList getEquipmentList() {
    	if (equipmentList == null) {
    		createEquipmentList();
    	}
		return equipmentList;
	}
    
	/**
	 * Idempotent: an existing list is kept, so calling it again does not discard equipment.
	 */
	public void createEquipmentList() {
		if (equipmentList != null) {
			return;
		}
		equipmentList = new EquipmentList();
		equipmentList.setProject(this);
	}
	
	public RuleList getUnitPrecisionRules() {
		return unitPrecisionRules;
	}

	/**
	 * Rebuilds the unit-price precision lookup in prjParam without recalculating.
	 */
	public void setUnitPrecisionRules(RuleList unitPrecisionRules) {
		this.unitPrecisionRules = unitPrecisionRules;
		prjParam.buildUnitPrecisionMapping(this.unitPrecisionRules);
	}
	
    /**
     * Rebuilds the audit precision lookup in prjParam without recalculating.
     */
    public void setAuditPreRules(RuleList auditPreRules) {
        this.auditPreRules = auditPreRules;
        prjParam.buildAuditPreMapping(this.auditPreRules);
    }
    
    /**
     * Returns "" without a cost quota, so the contains and equals checks in the is...CostQuota
     * methods return false.
     */
    public String getCostQuotaName() {
        if (costQuota == null) {
            return "";
        }
        return costQuota.getName();
    }
    
    public String getCostQuotaArea() {
    	if (costQuota == null) {
    		return "";
    	}
    	return costQuota.getArea();
    }
    
    private BrandTable brandTable;
    
	public BrandTable getBrandTable() {
		return brandTable;
	}
	
	public void setBrandTable(BrandTable brandTable) {
		this.brandTable = brandTable;
	}
	
	public boolean isUnitCost() {
		String costLevel = getProjectParam().getStringParam("PROJECT_STRUCT_TYPE");
		return "UNIT_COST_STRUCT_TYPE".equals(costLevel);
	}

    /**
     * Notifies listeners on every call, even when the flag does not change.
     */
    public void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
        notifyDirtyListener();
    }
    
    public boolean isDirty() {
		return isDirty;
	}
    
	/**
	 * A no-op only when the file name is empty and no price-fix file exists. Otherwise the file is
	 * created if needed, and the name and list are both replaced, so a null list clears the fixes.
	 */
	public void changeMatePriceFixFile(String fileName, List<MatePriceFix> matePriceFixs) {
		if (StringUtil.isStringEmptyOrNull(fileName) && priceFixFile == null) {
			return;
		}
		if (priceFixFile == null) {
			priceFixFile = new PriceFixFile();
		}
		priceFixFile.setMatePriceFixFileName(fileName);
		priceFixFile.setMatePriceFixList(matePriceFixs);
	}
	
	/**
	 * Without any fixes, the given materials only have their fix type and rate cleared, with no
	 * recalculation. Otherwise each one is matched against the fixes. The market price of every
	 * material in the list, not just the given ones, is then recomputed, followed by a full
	 * calculation.
	 */
	public void applyMatePriceFix(List<Material> materials, boolean isRoundingCeiling) {
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		List<MatePriceFix> matePriceFixList = getMatePriceFixList();
		if (CollectionUtil.isEmpty(matePriceFixList)) {
			clearMatePriceFix(materials, null);
			return;
		}
		for (Material mate : materials) {
			setMatePriceFix(mate, matePriceFixList, isRoundingCeiling);
		}
		
		// 改完费率，刷新材料市场价
		List<Material> mates = materialList.getChildrenByClass(Material.class);
	     if (!CollectionUtil.isEmpty(mates)) {
	    	 for (Material material : mates) {
	    		 material.calcMarketPrice();
			}
	     }
		// 刷新工程
		calc();
	}

	/**
	 * 按调价文件调整指定材料的费率
	 * @param bcpMaterial
	 * @param changeRCJType 是否将该材料的人材机类别改为 CS
	 * @param isRoundingCeiling
	 */
	public void applyBCPMatePriceFix(Material bcpMaterial, boolean changeRCJType, boolean isRoundingCeiling) {
		// Without fixes, the rate is zeroed and the type cleared, with no recalculation. The RCJ
		// type changes to "CS" only when fixes exist.
		List<MatePriceFix> matePriceFixs = getMatePriceFixList();
		
		if (CollectionUtil.isEmpty(matePriceFixs)) {
			bcpMaterial.setFixRate(0);
			bcpMaterial.setPriceFixType(null);
			return;
		}
		
		if (changeRCJType) {
			bcpMaterial.setRCJType("CS");
		}

		setMatePriceFix(bcpMaterial, matePriceFixs, isRoundingCeiling);
		calc();
	}

	/**
	 * All "CB" materials are switched to "CS" (when requested) before any discount is applied. No
	 * recalculation follows.
	 */
	public void discountMatePrice(List<Material> materials, boolean changeBCPType, double adjustBase) {
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		List<MatePriceFix> matePriceFixs = getMatePriceFixList();
		if (CollectionUtil.isEmpty(matePriceFixs)) {
			clearMatePriceFix(materials, null);
			return;
		}
		
		for (Material material : materials) {
		    if ("CB".equals(material.getRCJType()) && changeBCPType) {
                material.setRCJType("CS");
            }
		}
		for (Material material : materials) {
			discountMatePrice(material, matePriceFixs, adjustBase);
		}
	}
	
	private void discountMatePrice(Material material, List<MatePriceFix> matePriceFixs, double adjustBase) {
		// The stored fix type takes priority over the derived XM type. Exclusion is still tested
		// with the XM type, while prefix matching uses the chosen type.
		String type = material.getPriceFixType();
		if (StringUtil.isStringEmptyOrNull(type)) {
			type = getMateXMType(material);
		}
		if (StringUtil.isStringEmptyOrNull(type)) {
			return;
		}
		String mateXMType = getMateXMType(material);
		// The first fix in list order decides: an exclusion clears the material, and a prefix
		// match discounts it. With type "0301" and fixes "03" then "0301", the "03" fix applies.
		for (MatePriceFix matePriceFix : matePriceFixs) {
		    if (exclude(material, mateXMType, matePriceFix)) {
		        clearMatePriceFix(CollectionUtil.createList(material), matePriceFix.getCode());
		        break;
		    }
			if (type.startsWith(matePriceFix.getCode())) {
				matePriceFix.discountMaterial(material, adjustBase);
				break;
			}
		}
	}

	/**
	 * type is null when clearing everything, or the excluding fix's code, so an excluded material
	 * keeps that code with a zero rate.
	 */
	public void clearMatePriceFix(List<Material> materials, String type) {
		for (Material material : materials) {
			material.setPriceFixType(type);
			material.setFixRate(0);
		}
	}
	
	private void setMatePriceFix(Material material, List<MatePriceFix> matePriceFixs, boolean isRoundingCeiling) {
		// A material without an XM type loses any previous fix type and rate.
		String type = getMateXMType(material);
		if (StringUtil.isStringEmptyOrNull(type)) {
			material.setPriceFixType(null);
			material.setFixRate(0);
			return;
		}
		// Each fix is tested for exclusion before prefix match, and the loop stops at the first
		// fix that either excludes or matches the material. List order therefore decides which fix
		// applies.
		for (MatePriceFix matePriceFix : matePriceFixs) {
			// 被排除的材料清除调价费率
		    if (exclude(material, type, matePriceFix)) {
		        clearMatePriceFix(CollectionUtil.createList(material), matePriceFix.getCode());
		        break;
		    }
		    
			if (type.startsWith(matePriceFix.getCode())) {
				matePriceFix.apply2Material(material, isRoundingCeiling);
				break;
			}
		}
	}

    /**
     * Excludes only when the material's XM type is in the comma-separated excludeCode and either
     * no includeName is set or the material's name is not in that list. Entries are not trimmed.
     * For example, with excludeCode "0101,0102" and includeName "X", a "0102" material named "Y"
     * is excluded, while one named "X", or one without a name, is not.
     */
    public boolean exclude(Material material, String mateXMType, MatePriceFix matePriceFix) {
        String excludeCode = matePriceFix.getExcludeCode();
        if (StringUtil.isEmpty(excludeCode)) {
            return false;
        }
        String[] exCodes = excludeCode.split(",");
        if (CollectionUtil.isEmpty(exCodes)) {
            return false;
        }
        // 类型在排除编码中时，再看材料名称是否在限定名称内
        if (Arrays.asList(exCodes).contains(mateXMType)) {
        	//文件中限定了材料名称
            String includeName = matePriceFix.getIncludeName();
            if (StringUtil.isEmpty(includeName)) {
            	//没有限定材料名称，直接排除
            	return true;
            }
            String mateName = material.getName();
            if (StringUtil.isEmpty(mateName)) {
                return false;
            }
            String[] inNames = includeName.split(",");
            if (!Arrays.asList(inNames).contains(mateName)) {
            	//材料名称不在限定名称内
                return true;
            } 
            
        }
        return false;
    }
    
    public String getMateXMType(Material material) {
    	// Derived from the material's code and type in the context of this project.
    	return MateXMTypeUtil.getMateXMType(this, material.getCode(), material.getType());
	}
    
	/**
	 * Unlike changeMatePriceFixFile, this creates the price-fix file even when the name is empty.
	 */
	public void changeAdjustRateFileName(String fileName, List<FeeRateDictOption> adjustRates) {
		if (priceFixFile == null) {
			priceFixFile = new PriceFixFile();
		}
		
		priceFixFile.setAdjustRateFileName(fileName);
		priceFixFile.setAdjustRateList(adjustRates);
	}
	
	/**
	 * This and the three getters below return null when no price-fix file is set.
	 */
	public String getMatePriceFixFileName() {
		return priceFixFile == null ? null : priceFixFile.getMatePriceFixFileName();
	}
	
	public String getAdjustRateFileName() {
		return priceFixFile == null ? null : priceFixFile.getAdjustRateFileName();
	}
	
	public List<MatePriceFix> getMatePriceFixList() {
		return priceFixFile == null ? null : priceFixFile.getMatePriceFixList();
	}
	
	public List<FeeRateDictOption> getAdjustRateList() {
		return priceFixFile == null ? null : priceFixFile.getAdjustRateList();
	}
    
	public void setPriceFixFile(PriceFixFile priceFixFile) {
		this.priceFixFile = priceFixFile;
	}
	
	public PriceFixFile getPriceFixFile() {
		return priceFixFile;
	}
	
	 /**
	  * True only when the executor has an XM material price-difference handler that reports it is
	  * in use.
	  */
	 public boolean isXMRGPriceDiff() {
	    	PolicyExecutor executor = getExecutor();
	    	if (executor == null) {
	    		return false;
	    	}
	    	XMMatePriceDiffPolicyHandler xmMatePriceDiffHandler = executor.getXMMatePriceDiffHandler();
	    	if (xmMatePriceDiffHandler != null && xmMatePriceDiffHandler.isUsed()) {
	    		return true;
	    	}
	    	return false;
	    }
	    
	 /**
	  * Replaces the shared executor that getExecutor returns; a null param store is ignored.
	  */
	 public void setExecutor(PolicyExecutor executor) {
		 Map<String, Object> objects = prjParam.getParamStore();
		 if (objects == null) {
			 return;
		 }
		 objects.put("POLICY_EXECUTOR", executor);
	 }
	 
	 /**
      * 按调价文件设置材料的调价费率
      * @param materials
      */
     public void setMatePriceFix(List<Material> materials) {
		// Sets only the fix rate, through setMateFixRate. A material without an XM type is left
		// untouched here, whereas the private setMatePriceFix clears it. The first fix that
		// excludes or prefix-matches a material decides its outcome.
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		List<MatePriceFix> matePriceFixList = getMatePriceFixList();
		if (CollectionUtil.isEmpty(matePriceFixList)) {
			clearMatePriceFix(materials, null);
			return;
		}
		for (Material mate : materials) {
			
			// 从材料编码对应获取材料的品目编号
			String mateXMType = getMateXMType(mate);
			
			if (mateXMType == null) {
				continue;
			}
            for (MatePriceFix matePriceFix : matePriceFixList) {
    			// 被排除的材料清除调价费率
    		    if (exclude(mate, mateXMType, matePriceFix)) {
    		    	clearMatePriceFix(CollectionUtil.createList(mate), matePriceFix.getCode());
    		        break;
    		    }
    		    String mateXMTypeCode = matePriceFix.getCode();
    			if (mateXMType.startsWith(mateXMTypeCode)) {
    				matePriceFix.setMateFixRate(mate);
    				break;
    			}
    		}
		}
	}

    public boolean isListingCodeLock() {
        return prjParam.getBoolParam("LISTING_CODE_LOCK");
    }

    public void setListingCodeLock(boolean isLock) {
        prjParam.setBoolParam("LISTING_CODE_LOCK", isLock);
    }

    public boolean isQuotaCodeLock() {
        return prjParam.getBoolParam("QUOTA_CODE_LOCK");
    }

    public void setQuotaCodeLock(boolean isLock) {
        prjParam.setBoolParam("QUOTA_CODE_LOCK", isLock);
    }

    public boolean isListingUnitLock() {
        return prjParam.getBoolParam("LISTING_UNIT_LOCK");
    }

    public void setListingUnitLock(boolean isLock) {
        prjParam.setBoolParam("LISTING_UNIT_LOCK", isLock);
    }

    public boolean isQuotaUnitLock() {
        return prjParam.getBoolParam("QUOTA_UNIT_LOCK");
    }

    public void setQuotaUnitLock(boolean isLock) {
        prjParam.setBoolParam("QUOTA_UNIT_LOCK", isLock);
    }

    /**
     * Read by reCalcAllQty to leave listing quantities alone.
     */
    public boolean isListingQtyLock() {
        return prjParam.getBoolParam("LISTING_QTY_LOCK");
    }

    public void setListingQtyLock(boolean isLock) {
        prjParam.setBoolParam("LISTING_QTY_LOCK", isLock);
    }

    /**
     * Read by reCalcAllQty to leave quota quantities alone.
     */
    public boolean isQuotaQtyLock() {
        return prjParam.getBoolParam("QUOTA_QTY_LOCK");
    }

    public void setQuotaQtyLock(boolean isLock) {
        prjParam.setBoolParam("QUOTA_QTY_LOCK", isLock);
    }

    public boolean isListingInputQtyLock() {
        return prjParam.getBoolParam("LISTING_INPUT_QTY_LOCK");
    }

    public void setListingInputQtyLock(boolean isLock) {
        prjParam.setBoolParam("LISTING_INPUT_QTY_LOCK", isLock);
    }

    public boolean isQuotaInputQtyLock() {
        return prjParam.getBoolParam("QUOTA_INPUT_QTY_LOCK");
    }

    public void setQuotaInputQtyLock(boolean isLock) {
        prjParam.setBoolParam("QUOTA_INPUT_QTY_LOCK", isLock);
    }

    public boolean isAutoRecalcAudit() {
        return prjParam.getBoolParam("AUTO_RECALC_AUDIT");
    }

    /**
     * Returns whatever string is stored, or null if the parameter is absent.
     */
    public String getFallAdjustStyle() {
        return prjParam.getStringParam("FALL_ADJUST_STYLE");
    }

    @Override
    public String getMonIDPath() {
        return getIDPath();
    }

    /**
     * 扣减指定项下设备的审计用量
     */
    public void decEquimentAuditUsage(BaseItem srcItem) {
        // Only unit projects, sub-projects and spec listings are handled. Each equipment under the
        // item that has an audit gets the negated audit quantity added at the item's ID path; for
        // example, 12 is offset by adding -12.
        if (!(srcItem instanceof UnitProject || srcItem instanceof SubProject || srcItem instanceof SpecListing)) {
            return;
        }
        EquipmentList equipmentList = getEquipmentList();
        CostItem costItem = (CostItem) srcItem;
        List<Equipment> filterEquiments = equipmentList.getAllEquipments(costItem);
        if (CollectionUtil.isEmpty(filterEquiments)) {
            return;
        }
        for (Equipment equi : filterEquiments) {
            EquipmentAudit equipmentAudit = equi.getEquipmentAudit();
            if (equipmentAudit == null) {
                continue;
            }
            double equitAuditQty = equipmentAudit.getAuditAllQty(costItem.getId());
            equipmentAudit.addAuditUsage(costItem.getIDPath(), -equitAuditQty);
        }
    }

    /**
     * 扣减指定项下材料的审计用量
     */
    public void decMateAuditUsage(BaseItem srcItem) {
        // Same item types as decEquimentAuditUsage. All four audit usages (BCP, JX, direct, SPT)
        // are read for the item's ID before any is offset by its negative at the item's ID path.
        // Every child of the material list is cast to Material.
        if (!(srcItem instanceof UnitProject || srcItem instanceof SubProject || srcItem instanceof SpecListing)) {
            return;
        }
        MaterialList materialList = getMaterialList();
        if (CollectionUtil.isEmpty(materialList.getChildren())) {
            return;
        }
        for (BaseItem item : materialList.getChildren()) {
            Material mate = (Material) item;
            MaterialAudit materialAudit = mate.getMaterialAudit();
            if (materialAudit == null) {
                continue;
            }
            long srcID = ((CostItem) srcItem).getId();
            double bcpQty = materialAudit.getAuditBCPUsage().getQty(srcID);
            double jxQty = materialAudit.getAuditJXUsage().getQty(srcID);
            double dirQty = materialAudit.getAuditDirectUsage().getQty(srcID);
            double sptQty = materialAudit.getAuditSPTUsage().getQty(srcID);
            materialAudit.getAuditBCPUsage().addQty(((CostItem) srcItem).getIDPath(), -bcpQty);
            materialAudit.getAuditDirectUsage().addQty(((CostItem) srcItem).getIDPath(), -dirQty);
            materialAudit.getAuditSPTUsage().addQty(((CostItem) srcItem).getIDPath(), -sptQty);
            materialAudit.getAuditJXUsage().addQty(((CostItem) srcItem).getIDPath(), -jxQty);
        }
    }

     /**
      * 是否是清单计价型
      */
     public boolean isListingCalcType() {
    	 // Tag check; setCalcType assigns one of these three calc-type tags.
    	 return TagDef.hasTag(this,
                 TagDef.LISTING_CALC_TYPE);
     }

     /**
      * 是否是模拟清单计价型
      */
     public boolean isSListingCalcType() {
    	 return TagDef.hasTag(this,
                 TagDef.SIMULATION_LISTING_CALC_TYPE);
     }

     /**
      * 是否是定额计价型
      */
     public boolean isQuotaCalcType() {
       return TagDef.hasTag(this,
               TagDef.QUOTA_CALC_TYPE);
     }
     
     // 费表
 	private List<CostTab> costTabs;
     
     /**
      * Case-insensitive match on the code, where the first matching tab wins. Returns null for a
      * null or empty code and when no tabs are set.
      */
     public CostTab getCostTabByCode(String code) {
 		if (code == null || "".equals(code) || costTabs == null)
 			return null;
 		
 		for (CostTab costTab : costTabs) {
 			if (code.equalsIgnoreCase(costTab.getCode()))
 				return costTab;
 		}
 		
 		return null;
 	}

 	@Override
 	public CostTab getCostTabByName(String name) {
 		if (name == null || "".equals(name) || costTabs == null)
 			return null;
 		
 		for (CostTab costTab : costTabs) {
 			if (name.equalsIgnoreCase(costTab.getName()))
 				return costTab;
 		}
 		
 		return null;
 	}
 	
 	@Override
 	public List<CostTab> getCostTabList() {
 		return costTabs;
 	}
 	
 	/**
 	 * Replaces the list reference; afterCalc, calcNotify and calcAuditNotify all iterate this
 	 * list.
 	 */
 	public void setCostTabList(List<CostTab> costTabs) {
 		this.costTabs = costTabs;
 	}
 	
 	/**
 	 * 删除固定费表
 	 * @param code
 	 */
 	public void removeCostTabByCode(String code) {
 		// The tab is detached from this project before it is removed from the list.
 		if (StringUtil.isEmpty(code)) {
 			return;
 		}
 		CostTab costTab = getCostTabByCode(code);
 		if (costTab == null) {
 			return;
 		}
 		costTab.setOwner(null);
 		costTabs.remove(costTab);
 	}

	@Override
	public IScript getObjectByName(String name) {
		// Script names ZDJE, ZCBF, KCSJF, GCQTF and JAGCF resolve case-insensitively to the cost
		// tab with that code, which is null when absent. All other names go to the base lookup.
		if ("ZDJE".equalsIgnoreCase(name)) {
			return getCostTabByCode("ZDJE");
		} else if ("ZCBF".equalsIgnoreCase(name)) {
			return getCostTabByCode("ZCBF");
		} else if ("KCSJF".equalsIgnoreCase(name)) {
			return getCostTabByCode("KCSJF");
		} else if ("GCQTF".equalsIgnoreCase(name)) {
			return getCostTabByCode("GCQTF");
		} else if ("JAGCF".equalsIgnoreCase(name)) {
			return getCostTabByCode("JAGCF");
		}
		return super.getObjectByName(name);
	}
	
	public void setCalcType(String calcType) {
		// "定额计价" and "模拟清单计价" select their tags; any other value, including null, selects the
		// listing calc type.
		if (StringUtil.sameStr("定额计价", calcType)) {
        	setTag(TagDef.QUOTA_CALC_TYPE);
       } else if (StringUtil.sameStr("模拟清单计价", calcType)) {
    	   setTag(TagDef.SIMULATION_LISTING_CALC_TYPE);
       } else {
       	setTag(TagDef.LISTING_CALC_TYPE);
       }
	}
	
	/**
     * 设置某一费用表数据
     * @param costTab 费用表
     */
    public void setCostTab(CostTab costTab) {
    	// Replaces the tab whose code equals the new one (case-sensitive), detaches the old tab
    	// and adopts the new one. It then sends a downward recalculation and an upward one so the
    	// project summary picks it up. When no tab has that code, nothing is added.
    	if (costTab == null || costTab.getCode() == null) {
    		return;
    	}
		for (int i = 0; i < costTabs.size(); i++) {
			CostTab oldTab = costTabs.get(i);
			if (!costTab.getCode().equals(oldTab.getCode())) {
				continue;
			}
			oldTab.setOwner(null);
			costTabs.set(i, costTab);
			costTab.setOwner(this);
			costTab.calcNotify(costTab, IMessage.MsgType.DOWNMSG_TYPE);
			// 更新费表，父汇总一下，才生效
			costTab.calcNotify(costTab, IMessage.MsgType.UPMSG_TYPE);
			return;
		}
    }



	public boolean moveUpKCListing(SLKCListing target) {
		if (CollectionUtil.isEmpty(slkcListingModels)) {
        	return false;
        }
        int index = slkcListingModels.indexOf(target);
        // index < 1 covers both the first entry and a target that is not in the list. For example,
        // [A, B, C] with C moved gives [A, C, B].
        if (index < 1) {
            return false;
        }
        SLKCListing previous = slkcListingModels.get(index -1);
        slkcListingModels.remove(target);
        int targetPos = slkcListingModels.indexOf(previous);
        slkcListingModels.add(targetPos, target);
        return true;
	}
	
	public boolean moveDownKCListing(SLKCListing target) {
		if (CollectionUtil.isEmpty(slkcListingModels)) {
        	return false;
        }
        int index = slkcListingModels.indexOf(target);
        // The last entry returns false. For example, [A, B, C] with A moved removes A, finds B at
        // 0 and inserts at 1, giving [B, A, C].
        if (index >= slkcListingModels.size() - 1) {
            return false;
        }
        SLKCListing next = slkcListingModels.get(index + 1);
        slkcListingModels.remove(target);
        int targetPos = slkcListingModels.indexOf(next);
        slkcListingModels.add(targetPos + 1, target);
        return true;
	}
	
	/**
     * 添加总造价变化监听器
     * @param listener 总造价变化监听器
     */
    public void addTotalChangeListener(IProjectTotalChangeListener listener) {
        // Listeners are called at the end of every afterCalc, after the total is final.
        if (totalListeners == null) {
        	totalListeners = new ArrayList<IProjectTotalChangeListener>();
        }
        totalListeners.add(listener);
    }
    
    /**
     * 添加投标变化监听器
     * @param listener 投标变化监听器
     */
    public void addBidChangeListener(IProjectControllingChangeListener listener) {
        // Called from afterCalc and from setInBiding.
        if (controllingListeners == null) {
        	controllingListeners = new ArrayList<IProjectControllingChangeListener>();
        }
        controllingListeners.add(listener);
    }
    
    /**
     * Clears and drops the list; the next add creates a new one.
     */
    public void removeAllTotalChangeListener() {
		if (totalListeners != null) {
			totalListeners.clear();
		}
		totalListeners = null;
	}
    
    public void removeAllBidChangeListener() {
		if (controllingListeners != null) {
			controllingListeners.clear();
		}
		controllingListeners = null;
	}

	private transient List<IProjectTotalChangeListener> totalListeners;
	private transient List<IProjectControllingChangeListener> controllingListeners;
    
    private void notifyTotalChange() {
        if (CollectionUtil.isEmpty(totalListeners)) {
        	return;
        }
        for (IProjectTotalChangeListener listener : totalListeners) {
        	listener.updateProjectTotal();
        }
    }
    
    private void notifyControllingChange() {
        if (CollectionUtil.isEmpty(controllingListeners)) {
        	return;
        }
        for (IProjectControllingChangeListener listener : controllingListeners) {
        	listener.updateProjectBidScore();
        }
    }
    
    /**
     * 分部件合计是否不为零
     */
    public boolean hasFBJ() {
    	// Reads "FBJHJ" from the current result set, so the answer reflects the last calculation.
    	double fbjTotal = ValueSetUtil.getValue("FBJHJ", this.getResultValueSet());
    	return !NumberUtil.doubleIsZero(fbjTotal);
    }

    /**
     * 工程的ID不允许修改
     */
	@Override
	public void setId(long id) {
	}

	@Override
    public boolean move(int curIndex, int newIndex) {
    	// Listing numbering is regenerated only when the move actually happened.
    	boolean move = super.move(curIndex, newIndex);
    	if (move) {
    		CalcUtil.regenListingGSno(this);
    	}
    	return move;
    }

	/**
	 * Defaults to false when the parameter is missing.
	 */
	public boolean isAQWMSGFLock() {
		return prjParam.getBoolParam("AQWMSGF_LOCK", false);
	}
	
	public void setAQWMSGFLock(boolean locked) {
		prjParam.setBoolParam("AQWMSGF_LOCK", locked);
	}
	
	public boolean isZLJNZGJLock() {
		return prjParam.getBoolParam("ZLJNZGJ_LOCK", false);
	}
	
	public void setZLJNZGJLock(boolean locked) {
		prjParam.setBoolParam("ZLJNZGJ_LOCK", locked);
	}
	
	
	/**
     * 模拟清单费表模板锁定
     * 
     * @return
     */
    public boolean isModelListingLock() {
        return prjParam.getBoolParam("MODEL_LISTING_LOCK",
                false);
    }

    /**
     * 模拟清单费表模板锁定
     * 
     * @param locked
     */
    public void setModelListingLock(boolean locked) {
        prjParam.setBoolParam("MODEL_LISTING_LOCK", locked);
    }

    /**
     * 模拟清单费表模板子目锁定
     * 
     * @return
     */
    public boolean isModelQuotaLock() {
        return prjParam
                .getBoolParam("MODEL_QUOTA_LOCK", false);
    }

    /**
     * 模拟清单费表模板子目锁定
     * 
     * @param locked
     */
    public void setModelQuotaLock(boolean locked) {
        prjParam.setBoolParam("MODEL_QUOTA_LOCK", locked);
    }
    
    /**
     * 模拟清单费表模板主材料锁定
     * 
     * @param locked
     */
    public void setModelMainMateLock(boolean locked) {
        prjParam.setBoolParam("MATERIAL_MAIN_LOCK", locked);
    }
    
    /**
     * 模拟清单费表模板主材料锁定
     * 
     * @return
     */
    public boolean isModelMainMateLock() {
        return prjParam
                .getBoolParam("MATERIAL_MAIN_LOCK", false);
    }

    /**
     * 模拟清单费表模板 甲供材料 锁定
     * 
     * @param locked
     */
    public void setModelJGMateLock(boolean locked) {
        prjParam.setBoolParam("MODEL_JGMATE_LOCK", locked);
    }
    
    /**
     * 模拟清单费表模板 甲供材料 锁定
     * 
     * @return
     */
    public boolean isModelJGMateLock() {
        return prjParam
                .getBoolParam("MODEL_JGMATE_LOCK", false);
    }
    
    /**
     * 老项目是否处于控价模式
     */
    public boolean isOldInControling() {
    	// True only for a project with no lock model and the legacy controlling flag set.
    	if (this.inModel == null && this.inControlling) {
    		return true;
    	}
    	return false;
    }
    
	/**
     * 清单审计量是否锁定
     */
    public boolean isListingAuditQtyLock() {
        // The audit quantity and price locks default to true when the parameter is missing,
        // whereas most other locks here default to false.
        return prjParam.getBoolParam(
        		"LISTING_AUDIT_QTY_LOCK", true);
    }

    /**
     * 清单审计量是否锁定
     * 
     * @param isLock
     */
    public void setListingAuditQtyLock(boolean isLock) {
        prjParam.setBoolParam(
        		"LISTING_AUDIT_QTY_LOCK", isLock);
    }

    /**
     * 定额审计量是否锁定
     */
    public boolean isQuotaAuditQtyLock() {
        return prjParam.getBoolParam(
        		"QUOTA_AUDIT_QTY_LOCK", true);
    }

    /**
     * 定额审计量是否锁定
     */
    public void setQuotaAuditQtyLock(boolean isLock) {
        prjParam.setBoolParam(
        		"QUOTA_AUDIT_QTY_LOCK", isLock);
    }

    /**
     * 清单审计单价是否锁定
     */
    public boolean isListingAuditPriceLock() {
        return prjParam.getBoolParam(
        		"LISTING_AUDIT_PRICE_LOCK", true);
    }

    /**
     * 清单审计单价是否锁定
     */
    public void setListingAuditPriceLock(boolean isLock) {
        prjParam.setBoolParam(
        		"LISTING_AUDIT_PRICE_LOCK", isLock);
    }

    /**
     * 定额审计单价是否锁定
     */
    public boolean isQuotaAuditPriceLock() {
        return prjParam.getBoolParam(
        		"QUOTA_AUDIT_PRICE_LOCK", true);
    }

    /**
     * 定额审计单价是否锁定
     */
    public void setQuotaAuditPriceLock(boolean isLock) {
        prjParam.setBoolParam(
        		"QUOTA_AUDIT_PRICE_LOCK", isLock);
    }
    
    /**
     * 台账是否锁定
     */
    public boolean isAccountLock() {
        return prjParam.getBoolParam(
        		"ACCOUNT_LOCK", false);
    }

    /**
     * 台账是否锁定
     */
    public void setAccountLock(boolean locked) {
        prjParam.setBoolParam("ACCOUNT_LOCK", locked);
    }
    
    

	/**
	 * Only the rule lists of the first tuple are searched, and the first list containing the tag
	 * supplies its value as a string. Returns "0" when there are no tuples, no lists or no
	 * matching rule.
	 */
	public String getRate(String tag) {
		if (CollectionUtil.isTuplesEmpty(rateRuleTuples)) {
			return "0";
		}

		List<RuleList> ruls = rateRuleTuples.get(0).right();
		if (!CollectionUtil.isEmpty(ruls)) {
			for (RuleList ruleList : ruls) {
				int index = ruleList.indexOf(tag);
				if (index >= 0) {
					Rule sjRule = ruleList.getItem(index);
					return sjRule.getValue();
				}
			}
		}
		
		return "0";
	}
    
    public String getAuthenNo() {
		return this.authenNo;
	}
    
    public void setAuthenNo(String authenNo) {
		this.authenNo = authenNo;
	}
    
	/**
	 * 工程名称是否锁定
	 */
	public boolean isProjectNameLock() {
		return prjParam.getBoolParam("isProjectNameLock");
	}
	
	/**
	 * 工程名称是否锁定
	 */
	public void setProjectNameLock(boolean locked) {
		prjParam.setBoolParam("isProjectNameLock", locked);
	}
	
	@Override
	public void setName(String name) {
		// Renaming is silently ignored while the project name lock is set.
		if (isProjectNameLock()) {
			return;
		}
		super.setName(name);
	}

	 public boolean is17FJCostQuota() {
	        // Exact match against the full cost-quota name.
	        return "福建(17费用定额)".equals(getCostQuotaName());
	}
	 
	 
	 /**
	  * Substring test, so "厦门(16费用定额)" matches; with no cost quota the name is "" and the result
	  * is false.
	  */
	 public boolean is16CostQuota() {
	        return getCostQuotaName().contains("16");
	 }

	    /**
	     * True when the cost-quota name contains "16" or "17".
	     */
	    public boolean is16Or17CostQuota() {
	    	if(getCostQuotaName().contains("16")||getCostQuotaName().contains("17")) {
	    		return true;
	    	}
	        return false;
	    }
	    
	    /**
	     * 是否使用了 17JYJS 政策文件
	     */
	    public boolean is17JYJSCostQuota() {
	    	// Returns false without an executor, otherwise whether the 17JYJS policy file is
	    	// loaded.
	    	PolicyExecutor executor = getExecutor();
	    	if(executor==null) {
	    		return false;
	    	}else {
	    		return executor.has17JYJSFPolicyFile();
	    	}
	    }
	    
	    //16费用定额
	    public boolean is16XMCostQuota() {
	        return "厦门(16费用定额)".equals(getCostQuotaName());
	    }

	    //17费用定额
		public boolean is17CostQuota() {
			return getCostQuotaName().contains("17");
		}
		
		//13费用定额
		public boolean is13CostQuota() {
	        return getCostQuotaName().contains("13");
	    }
		
		//08费用定额
	    public boolean is08CostQuota() {
	        return getCostQuotaName().contains("08");
	    }
	    
	    //17厦门费用定额
		public boolean is17XMCostQuota() {
			return "厦门(17费用定额)".equals(getCostQuotaName());
		}
		@Override
	    public boolean isUseBeforeTaxPrice() {
	        // True for a 16 or 17 cost quota unless the 17JYJS policy file is in use. For example,
	        // "福建(17费用定额)" without that file gives true.
	        if(is16Or17CostQuota()==true&&this.is17JYJSCostQuota()==false) {
	        	return true;
	    	}
	        return false;
	    }
	    
	    /**
	     * Rate rule lists keyed by unit type. getRate and getSJ read only the first entry, and
	     * getRateRules finds an entry by key.
	     */
	    private Tuples<String, List<RuleList>> rateRuleTuples;

		public Tuples<String, List<RuleList>> getRateRuleTuples() {
			return rateRuleTuples;
		}
		
		public void setRateRuleTuples(Tuples<String, List<RuleList>> rateRuleTuples) {
			this.rateRuleTuples = rateRuleTuples;
		}

		/**
		 * Returns the lists of the first tuple whose key equals unitType, or null when there is
		 * none.
		 */
		public List<RuleList> getRateRules(String unitType) {
			if (rateRuleTuples == null || rateRuleTuples.isEmpty()) {
				return null;
			}
			Tuple<String, List<RuleList>> findObject = rateRuleTuples.findFirstByLeft(unitType);
			if (findObject == null) {
				return null;
			}
			return findObject.right();
		}
		
		/**
		 * Replaces an existing entry in place, keeping its position; an unknown unit type is not
		 * added, and null lists or empty types are ignored.
		 */
		public void setRateRules(String unitType, List<RuleList> ruList) {
			if (ruList == null || StringUtil.isStringEmptyOrNull(unitType)) {
				return;
			}
			int index = rateRuleTuples.findFirstIndexByLeft(unitType);
			if (index >= 0) {
				rateRuleTuples.remove(index);
				rateRuleTuples.add(index, unitType, ruList);
			}
		}
		
		private Tuples<String, List<Long>> cachFBUnitProjects;

		public Tuples<String, List<Long>> getCachFBUnitProjects() {
			return cachFBUnitProjects;
		}
		
		public void setCachFBUnitProjects(
				Tuples<String, List<Long>> cachFBUnitProjects) {
			this.cachFBUnitProjects = cachFBUnitProjects;
		}
		
		/**
		 * Creates the tuple store on first use and then appends the name and its IDs.
		 */
		public void addCachFBUnitProject(String name, List<Long> ids) {
			if (cachFBUnitProjects == null) {
				cachFBUnitProjects = Tuples.create();
			}
			cachFBUnitProjects.add(name, ids);
		}

		public SettingPerson getPerson() {
			return person;
		}

		public void setPerson(SettingPerson person) {
			this.person = person;
		}

		public int getQuotaCnt() {
			return quotaCnt;
		}

		public AccessControl getAccessControl() {
			return accessControl;
		}

		public void setAccessControl(AccessControl accessControl) {
			this.accessControl = accessControl;
		}
		
	    
	    @Deprecated
		public double getSJRate(String sjCode) {
	    	Double rate = 0.0;
	    	CondSet condSet = getCondSet();
	    	if (condSet == null) {
	    		return rate;
	    	}
	    	List<RuleList> allRateRules = getCostQuota().getAllRateRules();
	    	RuleList rateRules = RuleUtil.getRuleListByName(allRateRules, "QT");
	    	rate = findSJRule(condSet, rateRules, sjCode);
	    	if (rate != null) {
	    		return rate;
	    	}
	    	return 0;
	    }
	    
	    /**
	     * Same lookup as getRate("SJ"): the first tuple only, with "0" when nothing matches.
	     */
	    public String getSJ() {	            
	        if (CollectionUtil.isTuplesEmpty(rateRuleTuples)) {
	        	return "0";
	        }

	        List<RuleList> ruls = rateRuleTuples.get(0).right();
	        if (!CollectionUtil.isEmpty(ruls)) {
	            for (RuleList ruleList : ruls) {
	                int index = ruleList.indexOf("SJ");
	                if (index >= 0) {
	                    Rule sjRule = ruleList.getItem(index);
	                    return sjRule.getValue();
	                }
	            }
	        }
	        return "0";
	    }
	    
		/**
		 * Matches the code case-insensitively and uses the first match. A numeric conclusion is
		 * parsed directly; any other text is evaluated as an expression with this project as the
		 * script context.
		 */
		private Double findSJRule(CondSet condSet, RuleList ruleList, String sjCode) {
			List<Rule> rules = ruleList.getItems();
			if (CollectionUtil.isEmpty(rules)) {
				return null;
			}
			for (Rule rule : rules) {
				if (StringUtil.sameStrIgnoreCase(rule.getCode(), sjCode)) {
					String rateStr = rule.getConclusion(condSet);
					if (NumberUtil.isDouble(rateStr)) {
						return Double.valueOf(rateStr);
					}

					Expression expr = new Expression();
					expr.setExpr(rateStr);
					expr.calc(this);
					return expr.getValue();
				}
			}
			return null;
		}
		
    /**
     * 招标甲供材料费
     * @return
     */
    public double getZBJGCLF() {
    	// Returns 0 when there is no survey or no item named "招标甲供材料费".
    	if (this.survey != null) {
            SurveyItem sItem = this.survey.getItemByName("招标甲供材料费");
            if (sItem != null) {
                return sItem.getFloatValue();
            }
        }
    	return 0;
    }
	
	/**
	 * 清理工程中所有反向引用
	 */
	public void clearRef() {
		ClassUtil.removeRef(Project.class, this);
		ClassUtil.removeRef(CostItem.class, this);
		ClassUtil.removeRef(BaseItem.class, this);
	}

}
