/*
 * Applies a project's selected policy adjustment files through a fixed, position-indexed list of
 * fourteen handler objects and answers lookups against their adjusted state. The constructor and
 * most methods call checkHandler, which instantiates the classes in HANDLER_CLASSES in order, so
 * slot i holds an instance of HANDLER_CLASSES[i] when every instantiation succeeds. execute,
 * undoPolicyFiles and updatePolcyFiles pick the handlers whose needReBuild accepts a file. They
 * route the two cost-table handlers through the single CostTabAdjustHandler, then undo, rebuild
 * and re-run the chosen handlers. The lastPolicyFiles summaries recorded by execute and
 * updatePolcyFiles back the has* name checks.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.fee.ICostTabExtend;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 政策调整执行器
 */
public class PolicyExecutor {
	
    /**
     * Summaries of the sorted selected files from the last execute or updatePolcyFiles call; the
     * has* checks read it, and undoPolicyFiles only clears it.
     */
    private List<PolicyFile> lastPolicyFiles = new ArrayList<PolicyFile>();

    /**
     * Handlers are located by position, not by type, so element i must stay in step with index i
     * of HANDLER_CLASSES and the index constants below.
     */
    private List<IPolicyTypeHandle> typeHandlers = new ArrayList<IPolicyTypeHandle>();

    /**
     * Must equal the length of HANDLER_CLASSES (fourteen entries); checkHandler reads that array
     * up to this bound.
     */
    private static final int HANDLER_COUNT = 14;
    private static final int MAT_HANDLER = 0;
    private static final int QUO_HANDLER = 1;
    private static final int FEE_HANDLER = 2;
    private static final int COSTTAB_HANDLER = 3;
    private static final int MATEPRICEDIFF_HANDLER = 4;
    private static final int CONTENT_HANDLER = 5;
    private static final int XM_MATEPRICEDIFF_HANDLER = 6;
    private static final int CONTENT_COEF_HANDLER = 7;
    private static final int SYSCOSTTAB_HANDLER = 8;
    private static final int CONDSET_HANDLER = 9;
    private static final int COSTTABADJUST_HANDLER = 10;
    private static final int USEMATEPRICE_HANDLER = 11;
    private static final int MATERIAL_BASE_PRICE_HANDLER = 12;
    private static final int QUOTA_COEF_HANDLER = 13;

    /**
     * Compared by exact string equality against selected file names in hasAQWMSGF and
     * has2017LBFTZ.
     */
    private static String AQWMSGF_FILE_NAME = "闽建筑[2015]39号文";
    private static String AQWMSGF_XM_FILE_NAME = "厦建筑[2016]7号文";
    private static String LBF_2017_FILE_NAME = "厦建筑[2016]140号文";
    private static String FJ_LBF_2017_FILE_NAME = "闽建筑[2016]33号文";

    /**
     * Order is significant: checkHandler appends instances in this order, and each index constant
     * above names a position in this array.
     */
    private static final Class<?>[] HANDLER_CLASSES = {
    	/**0**/MaterialTypeHandler.class,
    	/**1**/QuotaTypeHandler.class,
    	/**2**/FeeRateTypeHandler.class,
    	/**3**/CostTabPolicyHandler.class,
    	/**4**/MatePriceDiffPolicyHandler.class, 
    	/**5**/ContentTypeHandler.class,
    	/**6**/XMMatePriceDiffPolicyHandler.class,
    	/**7**/ContentCoefHandler.class,
    	/**8**/SysCostTabPolicyHandler.class,
    	/**9**/CondSetPolicyHandler.class,
    	/**10**/CostTabAdjustHandler.class,
    	/**11**/UseMatePriceAdjustHandler.class,
    	/**12**/MaterialBasePriceAdjustHandler.class,
    	/**13**/QuotaRCJCoefAjustHandler.class,
    };

    public PolicyExecutor() {
    	checkHandler();
    }

    public String[] getRGJCNames() {
    	checkHandler();
        // Slot 4 is MATEPRICEDIFF_HANDLER; unlike the XM variant below, the cast is not guarded by
        // instanceof.
        MatePriceDiffPolicyHandler priceDiffPolicyHandler = (MatePriceDiffPolicyHandler) typeHandlers.get(4);
        if (priceDiffPolicyHandler != null) {
            return priceDiffPolicyHandler.getAllRGJCNames();
        }
        return new String[0];
    }

	public String[] getXMRGJCNames() {
		checkHandler();
		IPolicyTypeHandle iPolicyTypeHandle = typeHandlers.get(6);
		// The instanceof check doubles as a type guard, so an unexpected object in slot 6 yields
		// an empty array rather than a cast.
		if (iPolicyTypeHandle instanceof XMMatePriceDiffPolicyHandler) {
			return ((XMMatePriceDiffPolicyHandler)iPolicyTypeHandle).getAllRGJCNames();
		}
		return new String[0];
	}

    public boolean hasRGPriceDiff() {
        // True as soon as the price-diff handler reports at least one labor price-diff name.
        if (getRGJCNames().length > 0) {
            return true;
        }
        return false;
    }

    public String[] getRGJCCodes() {
    	checkHandler();
        MatePriceDiffPolicyHandler priceDiffPolicyHandler = (MatePriceDiffPolicyHandler) typeHandlers.get(4);
        if (priceDiffPolicyHandler != null) {
            return priceDiffPolicyHandler.getAllRGJCCodes();
        }
        return new String[0];
    }

	public String[] getXMRGJCCodes() {
		checkHandler();
		IPolicyTypeHandle iPolicyTypeHandle = typeHandlers.get(6);
		if (iPolicyTypeHandle instanceof XMMatePriceDiffPolicyHandler) {
			return ((XMMatePriceDiffPolicyHandler)iPolicyTypeHandle).getAllRGJCCodes();
		}
		return new String[0];
	}

	/**
	 * 根据人工价差编码获取人工对比价格
	 * @param code
	 * @return
	 */
    public Double getCompPrice(String code) {
    	checkHandler();
        MatePriceDiffPolicyHandler priceDiffPolicyHandler = (MatePriceDiffPolicyHandler) typeHandlers.get(4);
        if (priceDiffPolicyHandler != null) {
        	return priceDiffPolicyHandler.getCompPrice(code);
        }
        return null;
    }

	/**
	 * 获取厦门价差对比价格
	 * @param code
	 * @return
	 */
	public Double getXMCompPrice(String code) {
		checkHandler();
		IPolicyTypeHandle handler = typeHandlers.get(XM_MATEPRICEDIFF_HANDLER);
		if (handler instanceof XMMatePriceDiffPolicyHandler) {
			XMMatePriceDiffPolicyHandler mHandler = (XMMatePriceDiffPolicyHandler) handler;
			return mHandler.getCompPrice(code);
		}
		return null;
	}

	/**
	 * 获取材料基础价格
	 * 不存在价调，返回null
	 * @param code
	 * @return
	 */
    public Double getMateBasePrice(String code) {
    	checkHandler();
    	IPolicyTypeHandle handler = typeHandlers.get(MATERIAL_BASE_PRICE_HANDLER);
    	if (handler instanceof MaterialBasePriceAdjustHandler) {
    		MaterialBasePriceAdjustHandler mHandler = (MaterialBasePriceAdjustHandler) handler;
    		Tuple<Double,Double> mateBasePrice = mHandler.getMateBasePrice(code);
    		// A null tuple means no base-price adjustment exists for this code; otherwise only the
    		// left element of the pair is returned.
    		if (mateBasePrice == null) {
    			return null;
    		}
    		return mateBasePrice.left();
    	}
    	return null;
    }

    public String getRGJCCodeByName(String name) {
    	checkHandler();
        // Null or empty names short-circuit to "" without consulting the handler.
        if (name == null || name.isEmpty()) {
            return "";
        }
        MatePriceDiffPolicyHandler priceDiffPolicyHandler = (MatePriceDiffPolicyHandler) typeHandlers.get(4);
        if (priceDiffPolicyHandler != null) {
            return priceDiffPolicyHandler.getRGJCCodeByName(name);
        }
        return "";
    }

	public String getXMRGJCCodeByName(String name) {
		checkHandler();
		if (StringUtil.isStringEmptyOrNull(name)) {
			return "";
		}
		IPolicyTypeHandle iPolicyTypeHandle = typeHandlers.get(6);
		if (iPolicyTypeHandle instanceof XMMatePriceDiffPolicyHandler) {
			return ((XMMatePriceDiffPolicyHandler)iPolicyTypeHandle).getRGJCCodeByName(name);
		}
		return "";
	}

    public MatePriceDiffPolicyHandler getMatePriceDiffHandler() {
        // Unlike the other accessors this does not call checkHandler, so it relies on the
        // constructor having filled slot 4.
        return (MatePriceDiffPolicyHandler) typeHandlers.get(4);
    }

	public XMMatePriceDiffPolicyHandler getXMMatePriceDiffHandler() {
    	checkHandler();
		return (XMMatePriceDiffPolicyHandler) typeHandlers.get(6);
	}
	
    public String getRGJCNameByCode(String code) {
    	checkHandler();
        if (code == null || code.isEmpty()) {
            return "";
        }
        MatePriceDiffPolicyHandler priceDiffPolicyHandler = (MatePriceDiffPolicyHandler) typeHandlers.get(4);
        if (priceDiffPolicyHandler != null) {
            return priceDiffPolicyHandler.getRGJCNameByCode(code);
        }
        return "";
    }

	public String getXMRGJCNameByCode(String code) {
		checkHandler();
		if (StringUtil.isStringEmptyOrNull(code)) {
			return "";
		}
		IPolicyTypeHandle iPolicyTypeHandle = typeHandlers.get(6);
		if (iPolicyTypeHandle instanceof XMMatePriceDiffPolicyHandler) {
			return ((XMMatePriceDiffPolicyHandler)iPolicyTypeHandle).getRGJCNameByCode(code);
		}
		return "";
	}

	/**
	 * 按索引补齐尚未创建的调整处理器
	 */
	private void checkHandler() {
		// Starts at the current size, so repeated calls are cheap and only append missing trailing
		// slots. A failed instantiation is printed and skipped, leaving the list shorter than
		// HANDLER_COUNT.
		for (int i = typeHandlers.size(); i < HANDLER_COUNT; i++) {
			try {
				typeHandlers.add((IPolicyTypeHandle)HANDLER_CLASSES[i].newInstance());
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}			
		}
	}

	/**
	 * 删除项目文件里被移除的政策文件（撤销政策文件对项目的影响）
	 * @param project
	 * @param additionFiles 
	 */
	public void undoPolicyFiles(Project project, List<PolicyFile> additionFiles) {
		checkHandler();
		// Null or empty input returns before anything is sorted, built or undone.
		if (CollectionUtil.isEmpty(additionFiles)) {
			return;
		}
		// Sorts the caller's list in place using PolicyFile's natural ordering, so files are
		// processed in that order.
		Collections.sort(additionFiles);
		List<IPolicyTypeHandle> handlerNeedRebuild = new ArrayList<IPolicyTypeHandle>();
		CostTabAdjustHandler costTabAdjustHandler = null;
		for (PolicyFile adjustFile : additionFiles) {
			for (IPolicyTypeHandle handler : typeHandlers) {
				if (handler.needReBuild(adjustFile)) {
					// Files for the two cost-table handlers are not given to those handlers
					// directly; the shared CostTabAdjustHandler from slot 10 builds from them
					// instead.
					if (handler instanceof CostTabPolicyHandler ||
							handler instanceof SysCostTabPolicyHandler) {
						//建立一个费用表调整处理器，统一管理这两种费率文件的协调逻辑
						if (costTabAdjustHandler == null) {
							costTabAdjustHandler = getCostTabAdjustHandler();
						}
						costTabAdjustHandler.buildAdjustHandler(project, adjustFile);
					} else {
						// A handler hit by several files is listed once but still receives
						// buildAdjustHandler for each of those files.
						if (!handlerNeedRebuild.contains(handler)) {
							handlerNeedRebuild.add(handler);
						}
						handler.buildAdjustHandler(project, adjustFile);
					}
				}
			}
		}
		if (costTabAdjustHandler != null) {
			// Appended after the other handlers, so its undo and re-execution run last.
			handlerNeedRebuild.add(costTabAdjustHandler);
		}
		// The selection record is emptied here and not refilled, so every has* check returns false
		// until the next execute or updatePolcyFiles.
		lastPolicyFiles.clear();
		// 清空所有的调整记录，初始化相关数据
		for (IPolicyTypeHandle handler : handlerNeedRebuild) {
			// All undo calls finish before any excute call, so no handler re-applies onto data
			// another handler has yet to reset.
			handler.undoAdjustAll(project);
		}
		//重新回溯调整文件
		for (IPolicyTypeHandle handler : handlerNeedRebuild) {
			handler.excute(project);
		}
	}

	public void undoEJG(Project project, boolean hasDif) {
		// Does nothing unless the caller reports a difference; otherwise the ICostTabExtend
		// service obtained from ServiceFactory runs dealEJG with false.
		if (!hasDif) {
			return;
		}
		ICostTabExtend service = ServiceFactory.createService(ICostTabExtend.class);
		service.dealEJG(project, false);
	}

	/**
	 * 将政策文件列表应用到项目中
	 * @param project
	 * @param selectPolicyFiles 所选的所有政策调整文件（包含已选和新选）
	 * @param adjustFiles 新选的调整文件
	 */
	public void execute(Project project, List<PolicyFile> selectPolicyFiles, List<PolicyFile> adjustFiles) {
		if (selectPolicyFiles == null) {
			selectPolicyFiles = new ArrayList<PolicyFile>();
		}
		checkHandler();
		if (adjustFiles == null) {
			adjustFiles = new ArrayList<PolicyFile>();
		}
		// Sorting fixes the order in which lastPolicyFiles is recorded and in which every handler
		// is fed the files.
		Collections.sort(selectPolicyFiles);
		List<IPolicyTypeHandle> handlerNeedRebuild = new ArrayList<IPolicyTypeHandle>();
		CostTabAdjustHandler costTabAdjustHandler = null;
		// Only the newly chosen adjustFiles decide which handlers are rebuilt. For example, with
		// selected [A, B] and adjust [B], if only the quota handler accepts B, then only that
		// handler is reset and rebuilt from both A and B.
		for (PolicyFile adjustFile : adjustFiles) {
			for (IPolicyTypeHandle handler : typeHandlers) {
				if (handler.needReBuild(adjustFile)) {
					if (handler instanceof CostTabPolicyHandler ||
						handler instanceof SysCostTabPolicyHandler) {
						//建立一个费用表调整处理器，统一管理这两种费率文件的协调逻辑
						if (costTabAdjustHandler == null) {
							costTabAdjustHandler = this.getCostTabAdjustHandler();
						}
						// Skips adding the cost-table handler itself; the coordinating
						// CostTabAdjustHandler is queued once after the loop instead.
						continue;
					}
					if (!handlerNeedRebuild.contains(handler)) {
						handlerNeedRebuild.add(handler);
					}
				}
			}
		}
		if (costTabAdjustHandler != null) {
			handlerNeedRebuild.add(costTabAdjustHandler);
		}
		//清空所有的调整记录，初始化相关数据
		for (IPolicyTypeHandle handler : handlerNeedRebuild) {
			// Reset happens before rebuilding, so adjustments from files no longer selected do not
			// survive.
			handler.undoAdjustAll(project);
		}
		lastPolicyFiles.clear();
		// 从所有选中的文件重新构建调整数据
		for (PolicyFile file : selectPolicyFiles) {
			lastPolicyFiles.add(file.summary());
			for (IPolicyTypeHandle handler : handlerNeedRebuild) {
				// Every selected file, not just the new ones, is fed to each rebuilt handler, so
				// its state reflects the whole current selection.
				handler.buildAdjustHandler(project, file);
			}
		}
		//重新回溯调整文件
		for (IPolicyTypeHandle handler : handlerNeedRebuild) {
			handler.excute(project);
		}
				
		// Market prices are recalculated before project.calc so the full calculation sees the
		// adjusted material prices.
		project.getMaterialList().recalcMarketPrice();
		project.calc();
	}

	/**更新最新选择的文件到项目中，并不会应用调整的内容到当前项目**/
	public void updatePolcyFiles(Project project, List<PolicyFile> selectPolicyFiles, List<PolicyFile> adjustFiles) {
		// Same handler selection and file recording as execute, but with no undoAdjustAll, no
		// excute and no recalculation; the handlers only accumulate built data.
		if (selectPolicyFiles == null) {
			selectPolicyFiles = new ArrayList<PolicyFile>();
		}
		checkHandler();
		if (adjustFiles == null) {
			adjustFiles = new ArrayList<PolicyFile>();
		}
		Collections.sort(selectPolicyFiles);
		List<IPolicyTypeHandle> handlerNeedRebuild = new ArrayList<IPolicyTypeHandle>();
		CostTabAdjustHandler costTabAdjustHandler = null;
		for (PolicyFile adjustFile : adjustFiles) {
			for (IPolicyTypeHandle handler : typeHandlers) {
				if (handler.needReBuild(adjustFile)) {
					if (handler instanceof CostTabPolicyHandler ||
						handler instanceof SysCostTabPolicyHandler) {
						if (costTabAdjustHandler == null) {
							costTabAdjustHandler = this.getCostTabAdjustHandler();
						}
						continue;
					}
					if (!handlerNeedRebuild.contains(handler)) {
						handlerNeedRebuild.add(handler);
					}
				}
			}
		}
		if (costTabAdjustHandler != null) {
			handlerNeedRebuild.add(costTabAdjustHandler);
		}
		lastPolicyFiles.clear();
		for (PolicyFile file : selectPolicyFiles) {			
			lastPolicyFiles.add(file.summary());
			for (IPolicyTypeHandle handler : handlerNeedRebuild) {
				handler.buildAdjustHandler(project, file);
			}
		}
	}

	public Double getMaterialPrice(String code) {
		// No checkHandler call here; it depends on slot 0 having been created by the constructor.
		return ((MaterialTypeHandler)typeHandlers.get(MAT_HANDLER)).getMaterialPrice(code);
	}

	/**
	 * 获取按人工费动态指数浮动后的人工单价，非人工材料返回原价
	 * @param project
	 * @param code
	 * @return
	 */
	public Double getRGMaterialPrice(Project project, String code) {
		Double materialPrice = ((MaterialTypeHandler)typeHandlers.get(MAT_HANDLER)).getMaterialPrice(code);
		if (materialPrice == null) {
			return null;
		}
		// Only labor materials are scaled. For example, a price of 100 with a dynamic index of
		// 1.05 gives 105 before rounding with FuncMath.roundFloatTo at -6. Other materials return
		// the handler price unchanged.
		if (SystemParam.getInstance().isRGMate(code)) {
			ProjectParam prjParam = (ProjectParam) project.getProjectParam();
			return FuncMath.roundFloatTo(materialPrice * prjParam.getRGFDynamicIndex(), -6);
		}
		return materialPrice;
	}

	public String getMaterialSource(String code) {
		MaterialTypeHandler typeHandler = (MaterialTypeHandler)typeHandlers.get(MAT_HANDLER);
		return typeHandler.getMaterialSource(code);
	}

	public boolean isQuotaNeedsMark(String spec, String code) {
		return ((QuotaTypeHandler)typeHandlers.get(QUO_HANDLER)).needsMark(spec, code);
	}

	public List<PolicyFile> getLastPolicyFiles() {
		// Returns a read-only view, so callers see later changes to the record but cannot modify
		// it.
		return Collections.unmodifiableList(lastPolicyFiles);
	}

	public MatePriceDiffCate getMatePriceDiffCateByMaterialCode(String code) {
		checkHandler();
		IPolicyTypeHandle handler = typeHandlers.get(MATEPRICEDIFF_HANDLER);
		if (handler instanceof MatePriceDiffPolicyHandler) {
			MatePriceDiffPolicyHandler mHandler = (MatePriceDiffPolicyHandler) handler;
			return mHandler.getCateByMaterialCode(code);
		}
		return null;
	}
	
	public MatePriceDiffCate getXMMatePriceDiffCateByMaterialCode(String code) {
		checkHandler();
		IPolicyTypeHandle handler = typeHandlers.get(XM_MATEPRICEDIFF_HANDLER);
		if (handler instanceof XMMatePriceDiffPolicyHandler) {
			XMMatePriceDiffPolicyHandler mHandler = (XMMatePriceDiffPolicyHandler) handler;
			return mHandler.getCateByMaterialCode(code);
		}
		return null;
	}

	/**
	 * 获取人材机含量调整后的数量，无调整返回null
	 * @param spec
	 * @param qno
	 * @param cno
	 * @return
	 */
	public Double getContentAdjustQty(String spec, String qno, String cno) {
		checkHandler();
		IPolicyTypeHandle handler = typeHandlers.get(CONTENT_HANDLER);
		if (handler instanceof ContentTypeHandler) {
			ContentAdjust contentAjust = ((ContentTypeHandler) handler).getContentAjust(spec, qno, cno);
			if (contentAjust == null) {
				return null;
			}
			return contentAjust.getNewQty();
		}
		return null;
	}

	public String getContentNewCode(String spec, String qno, String cno) {
		checkHandler();
		IPolicyTypeHandle handler = typeHandlers.get(CONTENT_HANDLER);
		if (handler instanceof ContentTypeHandler) {
			ContentAdjust contentAjust = ((ContentTypeHandler) handler).getContentAjust(spec, qno, cno);
			// Returns null both when no adjustment exists and when the new code equals the old one
			// ignoring case, so a non-null result always means a real code replacement.
			if (contentAjust == null || StringUtil.sameStrIgnoreCase(contentAjust.getCno(), contentAjust.getNewCno())) {
				return null;
			}
			return contentAjust.getNewCno();
		}
		return null;
	}

	public ContentAdjust getContentAdjust(String spec, String qno, String cno) {
		checkHandler();
		IPolicyTypeHandle handler = typeHandlers.get(CONTENT_HANDLER);
		if (handler instanceof ContentTypeHandler) {
			return ((ContentTypeHandler) handler).getContentAjust(spec, qno, cno);
		}
		return null;
	}

	/**
	 * 应用到定额信息
	 */
	public void appyToNewCostQuota(Project project) {
		checkHandler();
		if (CollectionUtil.isEmpty(typeHandlers)) {
			return;
		}
		// Every handler, in index order, is asked to apply to cost quotas with false; this is not
		// limited to handlers touched by the latest files.
		for (IPolicyTypeHandle handler : typeHandlers) {
			handler.applyToCostQuota(project, false);
		}
	}

	public void updateMateTypeHanlder(PolicyFile policyFile) {
		MaterialTypeHandler typeHandler = (MaterialTypeHandler) typeHandlers.get(MAT_HANDLER);
		// Passes the file straight to the material handler's price mapping, without checkHandler
		// and without recording it in lastPolicyFiles.
		typeHandler.buildPricePolicyMapping(policyFile);
	}

	public ContentTypeHandler getContentTypeHandler() {
		// These slot getters do not call checkHandler; they return null when the list has not
		// reached the slot rather than throwing.
		if (CONTENT_HANDLER >= typeHandlers.size()) {
			return null;
		}
		return (ContentTypeHandler) typeHandlers.get(CONTENT_HANDLER);
	}

	public CostTabPolicyHandler getCostTabPolicyHandler() {
		if (COSTTAB_HANDLER >= typeHandlers.size()) {
			return null;
		}
		return (CostTabPolicyHandler) typeHandlers.get(COSTTAB_HANDLER);
	}

	public FeeRateTypeHandler getFeeRateTypeHandle() {
		if (FEE_HANDLER >= typeHandlers.size()) {
			return null;
		}
		return (FeeRateTypeHandler) typeHandlers.get(FEE_HANDLER);
	}

	public boolean hasAQWMSGF() {
		if(CollectionUtil.isEmpty(lastPolicyFiles)) {
			return false;
		}
		for(PolicyFile file : lastPolicyFiles) {
			// Matches if either file-name constant is in the last recorded selection; comparison
			// is by exact name via StringUtil.sameStr.
			if(StringUtil.sameStr(file.getName(), AQWMSGF_FILE_NAME)
					|| StringUtil.sameStr(file.getName(), AQWMSGF_XM_FILE_NAME)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasPolicyFile(String fileName) {
		// Generic form of the name checks below: an empty or never-populated record gives false.
		if(CollectionUtil.isEmpty(lastPolicyFiles)) {
			return false;
		}
		for(PolicyFile file : lastPolicyFiles) {
			if(StringUtil.sameStr(file.getName(), fileName)) {
				return true;
			}
		}
		return false;
	}

	public boolean has2017LBFTZ() {
		if(CollectionUtil.isEmpty(lastPolicyFiles)) {
			return false;
		}
		for(PolicyFile file : lastPolicyFiles) {
			if(StringUtil.sameStr(file.getName(), LBF_2017_FILE_NAME)
					|| StringUtil.sameStr(file.getName(), FJ_LBF_2017_FILE_NAME)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasXJJ2017_15() {
		if(CollectionUtil.isEmpty(lastPolicyFiles)) {
			return false;
		}
		for(PolicyFile file : lastPolicyFiles) {
			if(StringUtil.sameStr(file.getName(), "厦建价[2017]15号文")) {
				return true;
			}
		}
		return false;
	}

	public Double getContentCoef(String code) {
		// Unguarded cast and no checkHandler call; slot 7 must hold a ContentCoefHandler.
		return ((ContentCoefHandler)typeHandlers.get(CONTENT_COEF_HANDLER)).getContentCoef(code);
	}

	public SysCostTabPolicyHandler getSysCostTabPolicyHandler() {
		if (SYSCOSTTAB_HANDLER >= typeHandlers.size()) {
			return null;
		}
		return (SysCostTabPolicyHandler) typeHandlers.get(SYSCOSTTAB_HANDLER);
	}

	public CondSetPolicyHandler getCondSetPolicyHandler() {
		if (CONDSET_HANDLER >= typeHandlers.size()) {
			return null;
		}
		return (CondSetPolicyHandler) typeHandlers.get(CONDSET_HANDLER);
	}

	public CostTabAdjustHandler getCostTabAdjustHandler() {
		if (COSTTABADJUST_HANDLER >= typeHandlers.size()) {
			return null;
		}
		return (CostTabAdjustHandler) typeHandlers.get(COSTTABADJUST_HANDLER);
	}

	public UseMatePriceAdjustHandler getUseMatePriceHandler() {
		if (USEMATEPRICE_HANDLER >= typeHandlers.size()) {
			return null;
		}
		return (UseMatePriceAdjustHandler) typeHandlers.get(USEMATEPRICE_HANDLER);
	}

	public void updateCostTabAdjustHandler(Project project, List<PolicyFile> adjustFiles) {
		// Empty input returns even before checkHandler runs.
		if (CollectionUtil.isEmpty(adjustFiles)) {
			return;
		}
		checkHandler();
		CostTabAdjustHandler costTabAdjustHandler = null;
		for (PolicyFile adjustFile : adjustFiles) {
			for (IPolicyTypeHandle handler : typeHandlers) {
				// Only the two cost-table handlers take part here; other handlers that accept the
				// file are ignored by this method.
				if (handler.needReBuild(adjustFile) 
					&& (handler instanceof CostTabPolicyHandler || handler instanceof SysCostTabPolicyHandler)) {
					//建立一个费用表调整处理器，统一管理这两种费率文件的协调逻辑
					if (costTabAdjustHandler == null) {
						costTabAdjustHandler = this.getCostTabAdjustHandler();
					}
					// Passes the triggering handler along so the coordinator knows which
					// cost-table kind the file belongs to. Nothing is undone or executed
					// afterwards.
					costTabAdjustHandler.rebuildAdjustHandler(project, adjustFile, handler);
				}
			}
		}
	}

	/**
	 * 已选政策文件中是否存在厦门公房修缮类文件
	 */
	public boolean hasXSPolicyFile() {
		if(CollectionUtil.isEmpty(lastPolicyFiles)) {
			return false;
		}
		for(PolicyFile file : lastPolicyFiles) {
			// Exact name match against the recorded selection; a differently suffixed name would
			// not count.
			if(StringUtil.sameStr(file.getName(), "厦门公房修缮")) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasMin2018_28PolicyFile() {
		if(CollectionUtil.isEmpty(lastPolicyFiles)) {
			return false;
		}
		for(PolicyFile file : lastPolicyFiles) {
			if(StringUtil.sameStr(file.getName(), "闽建筑[2018]28号文")) {
				return true;
			}
		}
		return false;
	}
	
	/**已选政策文件中是否存在2017简易计税法文件**/
	public boolean has17JYJSFPolicyFile() {
		if(CollectionUtil.isEmpty(lastPolicyFiles)) {
			return false;
		}
		for(PolicyFile file : lastPolicyFiles) {
			if(StringUtil.sameStr(file.getName(), "2017简易计税法")) {
				return true;
			}
		}
		return false;
	}

	public QuotaRCJCoefAjustHandler getQuotaRCJCoefHandler() {
		if (QUOTA_COEF_HANDLER >= typeHandlers.size()) {
			return null;
		}
		return (QuotaRCJCoefAjustHandler) typeHandlers.get(QUOTA_COEF_HANDLER);
	}

	/**
	 * 获取定额人材机系数，无处理器时返回1
	 * @param spec
	 * @param rcj
	 * @return
	 */
	public double getQuotaCoef(String spec, String rcj) {
		checkHandler();
		IPolicyTypeHandle handler = typeHandlers.get(QUOTA_COEF_HANDLER);
		if (handler instanceof QuotaRCJCoefAjustHandler) {
			// Delegates when slot 13 holds the expected handler; otherwise 1.0 is returned so
			// callers can multiply by it without changing quantities.
			return ((QuotaRCJCoefAjustHandler) handler).getQuotaCJCoef(spec, rcj);
		}
		return 1.0d;
	}

	/**
	 * 已选政策文件中是否存在漳建筑[2020]17号文
	 */
	public boolean hasJZGRSMZCSFPolicyFile() {
		if(CollectionUtil.isEmpty(lastPolicyFiles)) {
			return false;
		}
		for(PolicyFile file : lastPolicyFiles) {
			// Like the other name checks, this sees only the selection recorded by the last
			// execute or updatePolcyFiles.
			if(StringUtil.sameStr(file.getName(), "漳建筑[2020]17号文")) {
				return true;
			}
		}
		return false;
	}

}
