/*
 * Static helpers for quota adjustments. They collect the quotas selected in a grid and group
 * quotas by library code, keeping only those the fall-effect service supports. They assemble
 * adjustment lists per library from the standard service, the enterprise services and the user
 * library. Each adjustment expression then has its bracketed material codes replaced with the
 * codes that the project's PolicyExecutor maps them to. popupStdAdjust chains these steps for one
 * quota, and getStdAdjust does the same lookup and rewriting without grouping.
 */
package com.drametia.atom.shell.quota.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.service.inf.IEnterpriseListingQuotaService;
import com.drametia.atom.service.inf.IEnterpriseQuotaService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseAdjustDataModel;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 定额调整辅助类<br/>
 * 提供 定额调整自动弹出框的相关 静态方法
 */
public class QuotaAssistantUtil
{
    /**
     * 插入配合比，自动弹出标准调整对话框
     * 
     * @param quota 配合比
     * 
     * @return 自动弹出标准调整
     */
    public static Map<String, List<StdAdjustDataModel>> 
    	popupStdAdjust(Quota quota)
    {
        SelectionDialog sd =
            SelectionDialog.getInstance(SelectionDialog.SelectionType.QUOTA);

        if (sd != null && sd.getShell() != null)
        {
            // 如果有正在显示的查询对话框或查询对话框没有关闭，则不弹出标准调整
            if (sd.getShell().isVisible())
            {
                return null;
            }
        }
        
        
        // Both suppressed cases, a visible query dialog or auto-popup switched off, return null
        // rather than an empty map, so callers must check for null.
        if (! canPopupStdAdjust(quota))
        {
            return null;
        }
        /**
         * key -- 定额库编号
         * List<StdAdjust> -- 该子项的定额调整
         */
        List<Quota> adjustQuotas = new ArrayList<Quota>();
        List<Quota> items = CollectionUtil.createList(quota);
        // The single quota is dropped from the grouping if its library has no name or it has no
        // fall-effect support. In that case the result is an empty map, not null.
        Map<String, List<Quota>> quotaMap = getQuotaMap(adjustQuotas,items);
        
        Map<String, List<StdAdjustDataModel>> maps = initStdAdjustMap(quotaMap);
        
        return maps;
    }

    private static boolean canPopupStdAdjust(Quota quota)
    {
        if (! CostItemUtil.isAutoPopStdAdjust())
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * 获取焦点所在的定额
     * @param grid
     * @return
     */
    public static Quota getFocusQuota(Grid grid)
    {
        // Returns null both when no row has focus and when the focused row holds something other
        // than a Quota.
        GridItem focusItem = grid.getFocusItem();
        if (focusItem == null)
        {
            return null;
        }
        Object data = focusItem.getData();
        if (data instanceof Quota)
        {
            return (Quota) data;
        }
        return null;
    }


	/**
	 * 获取选中的定额
	 * 
	 * @param gridTreeViewer
	 *            当前表格
	 * @param searchChildren
	 *            是否需要取子项
	 * @return List<Quota>
	 */
	public static List<Quota> getSelectQuota(GridTreeViewer gridTreeViewer,
			boolean searchChildren) {
		// Results keep the order of selection, and the set removes duplicates. A quota selected
		// directly and also reached as a child of a selected listing appears once. Captions and
		// listings contribute children only when searchChildren is true.
		List<Quota> result = new ArrayList<Quota>();
		List<BaseItem> selectItems = MultiSelectBaseItemGridBuilder
				.getSelectedBaseItems(gridTreeViewer.getGrid(),
						BaseItem.class);
		Set<BaseItem> set = new HashSet<BaseItem>();
		if (!selectItems.isEmpty()) {
			for (BaseItem baseItem : selectItems) {
				if (baseItem instanceof Caption) {
					Caption caption = (Caption) baseItem;
					List<Quota> relatedQuotaChildren = caption
							.getRelatedQuotaChildren();
					if (searchChildren) {
						addSelectedQuotas(result, set, relatedQuotaChildren);
					}
				} else if (baseItem instanceof Listing) {
					Listing listing = (Listing) baseItem;
					if (listing.subSize() > 0 && searchChildren) {
						addSelectedQuotas(result, set, listing.getChildren());
					}
				} else if (baseItem instanceof Quota) {
					Quota quota = (Quota) baseItem;
					addSelectedQuota(result, set, quota);
				}
			}
		}
		return result;
	}

    /**
     * 添加子项到该结果集中<br/>
     * 不能简单的使用 List.addAll方法需要考虑 已存到的问题
     * <p/>
     * 
     * @param result
     * @param set
     * @param items
     */
        private static void addSelectedQuotas(List<Quota> result,
            Set<BaseItem> set, List<? extends BaseItem> items)
    {
        if (CollectionUtil.isEmpty(items))
        {
            return;
        }
        for (BaseItem toAdd : items)
        {
            if (!set.contains(toAdd))
            {
                // Every child passed in must be a Quota; the cast throws ClassCastException
                // otherwise.
                result.add((Quota)toAdd);
                set.add(toAdd);
            }
        }
        
    }
    /**
     * 添加该项到结果集<br/>
     * <br/>
	 * 
	 * @param result
	 * @param set
	 * @param toAdd
	 *            项
	 */
	private static void addSelectedQuota(List<Quota> result,
			Set<BaseItem> set, BaseItem toAdd) {
		if (!set.contains(toAdd)) {
			result.add((Quota) toAdd);
			set.add(toAdd);
		}
	}

    /**
     * 根据定额库编号分离定额
     * 
     * @param lstBaseItems 要处理的项
     * 
     * @return Map<String, List<Quota>> 返回来的映射关系 , key -- 定额库编号
     */
	public static Map<String, List<Quota>> separateQuotaBySpecCode(
			List<? extends BaseItem> lstBaseItems) {
		Map<String, List<Quota>> mapQuotas = new HashMap<String, List<Quota>>();
		// A null or empty input gives an empty map, never null. Items that are not quotas are
		// skipped.
		if (lstBaseItems == null || lstBaseItems.isEmpty()) {
			return mapQuotas;
		}
		for (BaseItem baseItem : lstBaseItems) {
			if (baseItem instanceof Quota) {
				Quota quota = (Quota) baseItem;
				String specCode = quota.getQuotaDef();
				String quotaCode = quota.getCode();

				String specName = QuotaDefSingleton.getQuotaDBName(specCode);

				String filePath = SystemPathInfo.getFallEffectFilePath();
				boolean isSupport = FallEffectService.isSupportQuota(specCode,
						quotaCode, filePath);// 是否存在降效材料

				// A quota is left out when its library code has no database name or the
				// fall-effect file shows no reduced-efficiency material for it.
				if (specName == null || !isSupport) {
					continue;
				}

				List<Quota> lstQuotas = mapQuotas.get(specCode);
				if (lstQuotas == null) {
					lstQuotas = new ArrayList<Quota>();
				}
				lstQuotas.add(quota);
				mapQuotas.put(specCode, lstQuotas);
			}
		}
		return mapQuotas;
	}

    /**
     * Mutates the caller's adjustQuotas by appending every item, including those the grouping
     * filters out. Only the returned map is filtered.
     */
    public static Map<String, List<Quota>> getQuotaMap(List<Quota> adjustQuotas,List<Quota> items)
    {
		Map<String, List<Quota>> quotaMap = separateQuotaBySpecCode(items);
		for (Quota quota1 : items) {
            adjustQuotas.add(quota1);
        }
        return quotaMap;
    }
    
    /**
     * Compares the exact header text and returns the first match, or null when no column matches.
     * name must not be null, because equals is called on it.
     */
    public static GridColumn getColByName(GridColumn[] cols, String name)
    {
        for (GridColumn col : cols)
        {
            if (name.equals(col.getText()))
            {
                return col;
            }
        }
        
        return null;
    }

    /**
     * 初始化标准调整模型Map
     * 
     * @param quotaMap key -- 定额库编号
     * @return
     */
    public static Map<String, List<StdAdjustDataModel>> 
    	initStdAdjustMap(Map<String, List<Quota>> quotaMap)
    {
        // For each library group, the standard quotas are looked up in one call by code.
        // Enterprise quotas are looked up one by one through their enterprise service. Unless the
        // group is the user library, user adjustments are added for every quota under the key
        // "spec|code", for example "A|1-1". The expressions are then rewritten. Only groups with
        // at least one adjustment get a map entry.
        Map<String, List<StdAdjustDataModel>> maps =
            new HashMap<String, List<StdAdjustDataModel>>();
        String userDbCode = QuotaDefSingleton.getUserQuotaDBCode();
        if (quotaMap == null || quotaMap.isEmpty())
        {
            return maps;
        }
        List<StdAdjustDataModel> stdAdjustDataModel;
        IQuotaService quotaService =
        		 ServiceFactory.createService(IQuotaService.class);
        for (Map.Entry<String, List<Quota>> entry : quotaMap.entrySet())
        {
            List<String> quotaCodes = new ArrayList<String>();
            List<Quota> quotas = entry.getValue();
            String specCode = entry.getKey();
            List<Quota> enterpriseQuotas = new ArrayList<Quota>();
            // Enterprise quotas go to a separate list because their adjustments come from the
            // enterprise services, keyed by inner code.
            for (Quota quota : quotas)
            {
                if (quota.isEnterpriseData())
                {
                    enterpriseQuotas.add(quota);
                }
                else
                {
                    quotaCodes.add(quota.getCode());
                }
            }
            // 调整数据
            stdAdjustDataModel = quotaService.getAdjust(specCode, quotaCodes);
            if (stdAdjustDataModel == null)
            {
                stdAdjustDataModel = new ArrayList<StdAdjustDataModel>();
            }
            addEnterpriseStdAdjusts(enterpriseQuotas, stdAdjustDataModel);
            // 得到用户输入的调整
            if (!StringUtil.sameStr(specCode, userDbCode))
            {
                quotaCodes.clear();
                for (Quota quota : quotas)
                {
                    quotaCodes.add(quota.getQuotaDef() + "|" + quota.getCode());
                }
                List<StdAdjustDataModel> userModels =
                	quotaService.getAdjust(userDbCode, quotaCodes);
                if (stdAdjustDataModel == null)
                {
                    stdAdjustDataModel = new ArrayList<StdAdjustDataModel>();
                }
                if (!CollectionUtil.isEmpty(userModels))
                {
                    stdAdjustDataModel.addAll(userModels);
                }
            }
            changeModelExprByExecutor(specCode, quotas, stdAdjustDataModel);
            if (!CollectionUtil.isEmpty(stdAdjustDataModel))
            {
                maps.put(specCode, stdAdjustDataModel);
            }
        }
        return maps;
    }

    /**
     * 添加企业标准调整
     * @param enterpriseQuotas
     * @param stdAdjustDataModel
     */
    private static void addEnterpriseStdAdjusts(List<Quota> enterpriseQuotas,
            List<StdAdjustDataModel> stdAdjustDataModel)
    {
        for (Quota quota : enterpriseQuotas)
        {
            List<StdAdjustDataModel> enterpriseAdjusts = getEnterpriseAdjusts(quota);
            if (!CollectionUtil.isEmpty(enterpriseAdjusts))
            {
                stdAdjustDataModel.addAll(enterpriseAdjusts);
            }
        }
    }

    /**
     * The service is chosen by the quota's enterprise type attribute. The listing-quota type is
     * cast to IEnterpriseQuotaService, so that service must implement it. Returns null when
     * nothing is found, and possibly an empty list when every entry is skipped.
     */
    private static List<StdAdjustDataModel> getEnterpriseAdjusts(Quota quota)
    {
        // 获取企业定额调整
        IEnterpriseQuotaService service = null;
        String type = quota.getEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_TYPE");
        if ("ENTERPRISE_TYPE_LISTING_QUOTA".equals(type))
        {
            service = (IEnterpriseQuotaService) ServiceFactory.
                    createService(IEnterpriseListingQuotaService.class);
        }
        else
        {
            service = ServiceFactory.
                    createService(IEnterpriseQuotaService.class);
        }
        List<EnterpriseAdjustDataModel> adjusts
        = service.getAdjusts(quota.getQuotaDef(), 
                quota.getInnerCode(), EnterpriseAdjustDataModel.class);
        if (CollectionUtil.isEmpty(adjusts))
        {
            return null;
        }
        List<StdAdjustDataModel> models = new ArrayList<StdAdjustDataModel>();
        for (EnterpriseAdjustDataModel enterpriseAdjustDataModel : adjusts)
        {
            // Only entries whose input is exactly 0.0 become standard adjustments; every other
            // entry is skipped.
            if (enterpriseAdjustDataModel.getInput() != 0.0)
            {
                continue;
            }
            StdAdjustDataModel model = new StdAdjustDataModel();
            model.setDispAtQuota(enterpriseAdjustDataModel.getDispatQuota());
            model.setExpr(enterpriseAdjustDataModel.getExpr());
            model.setName(enterpriseAdjustDataModel.getName());
            // qno takes the inner code, which is also the key used for the enterprise lookup,
            // rather than the display code.
            model.setQno(quota.getInnerCode());
            models.add(model);
        }
        return models;
    }

    /**
     * 获取标准调整
     * 
     * @param quota
     * @param userDbCode 用户输入的数据库代码
     * @return
     */
    public static List<StdAdjustDataModel> getStdAdjust(Quota quota,
            String userDbCode)
    {
        // Never returns null. A blank userDbCode falls back to the global user library code. The
        // base adjustments come from getStdAdjusts, and user adjustments are added unless the
        // quota already belongs to the user library.
        IQuotaService quotaService = 
        		ServiceFactory.createService(IQuotaService.class);
        List<StdAdjustDataModel> models = getStdAdjusts(quota);
        if (StringUtil.isStringEmptyOrNull(userDbCode))
        {
            userDbCode = QuotaDefSingleton.getUserQuotaDBCode();
        }
        // 得到用户输入的调整
        if (models == null)
        {
            models = new ArrayList<StdAdjustDataModel>();
        }
        String code = quota.getCode();
        // Same "spec|code" key form that initStdAdjustMap uses for user adjustments, for example
        // "A|1-1".
        code = quota.getQuotaDef() + "|" + code;
        if (!StringUtil.sameStr(quota.getQuotaDef(), userDbCode))
        { 
            List<StdAdjustDataModel>  userModels = quotaService.getAdjust(userDbCode, code);
            if (!CollectionUtil.isEmpty(userModels))
            {
                models.addAll(userModels);
            }
        }
        // This overload finds the executor through the quota's own root project, while the grouped
        // version uses the active project.
        changeModelExprByExecutor(quota, models);
        return models;
    }

    /**
     * 获取标准调整
     * @param quota
     * @return
     */
    private static List<StdAdjustDataModel> getStdAdjusts(Quota quota)
    {
        // Enterprise quotas skip the standard service. This may return null, which getStdAdjust
        // replaces with an empty list.
        if (quota.isEnterpriseData())
        {
            return getEnterpriseAdjusts(quota);
        }
        IQuotaService quotaService = ServiceFactory
        		.createService(IQuotaService.class);
        return quotaService.getAdjust(quota.getQuotaDef(), quota.getCode());
    }

    /**
     * 得到自动调整的标准调整
     * 
     * @param quota
     * @return
     */
    public static List<AutoAdjustDataModel> getAutoAdjust(Quota quota)
    {
        IQuotaService quotaSvr = 
        					ServiceFactory.createService(IQuotaService.class);
        List<AutoAdjustDataModel> autoAdjusts =
            quotaSvr.getAutoAdjust(quota.getQuotaDef(), quota.getCode());
        // A null from the service becomes an empty list, so callers never get null.
        if (autoAdjusts == null)
        {
            autoAdjusts = new ArrayList<AutoAdjustDataModel>();
        }
        return autoAdjusts;
    }

    /**
     * 按当前工程的编码变化，改变各调整关联定额的表达式
     * 
     * @param specCode
     * @param quotas
     * @param models
     */
	private static void changeModelExprByExecutor(String specCode, List<Quota> quotas,
			List<StdAdjustDataModel> models) {
		// Nothing changes if there are no models or quotas, no active project, or no executor on
		// it. Each model is rewritten at most once, using the first quota in list order whose code
		// is among the model's linked codes. Models linked to none of the quotas keep their
		// expression.
		if (CollectionUtil.isEmpty(models) || CollectionUtil.isEmpty(quotas)) {
			return;
		}
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		if (project == null) {
			return;
		}
		PolicyExecutor executor = project.getExecutor();
		if (executor == null) {
			return;
		}
		
		for (StdAdjustDataModel model : models) {
			Set<String> quotaCodes = model.getLinkQuotaCodes();
			for (Quota quota : quotas) {
				if (quotaCodes.contains(quota.getCode())) {
					String newExpr = changeExprByExecutor(specCode, quota.getCode(), executor,
							model);
					model.setExpr(newExpr);
					break;
				}
			}
		}
	}
	
	/**
	 * 通过编码变化，改变表达式
	 * @param quota
	 * @param models
	 */
	private static void changeModelExprByExecutor(Quota quota,
			List<StdAdjustDataModel> models) {
		
		if (CollectionUtil.isEmpty(models)) {
			return;
		}
		
		// Only a quota whose root is a Project can be rewritten. Every model is rewritten with
		// this one quota's library and code, with no check of linked codes.
		IBaseItem root = quota.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		Project project = (Project) root;
		PolicyExecutor executor = project.getExecutor();
		if (executor == null) {
			return;
		}
		
		for (StdAdjustDataModel model : models) {
			String newExpr = changeExprByExecutor(quota.getQuotaDef(), quota.getCode(), executor,
					model);
			model.setExpr(newExpr);
		}
	}

	private static String changeExprByExecutor(String specCode, String qno,
			PolicyExecutor executor, StdAdjustDataModel model) {
		String expr = model.getExpr();
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return expr;
		}
		// The expression is split on "/", and each piece is translated and joined back with "/".
		// As with String.split, trailing empty pieces are dropped, so a trailing "/" is not kept.
		String regex = "/";
		return translate(specCode, qno, executor, expr, regex);
	}
	
	private static String translate(String specCode, String qno, PolicyExecutor executor,
			String expr, String regex) {
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return expr;
		}
		String[] adjExprs = null;
		if (regex == null) {
			adjExprs = new String[] { expr };
		} else {
			adjExprs = expr.split(regex);
		}
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < adjExprs.length; index++) {
			if (index != 0) {
				sb.append(regex);
			}
			sb.append(translateExpr(specCode, qno, executor, adjExprs[index]));
		}
		return sb.toString();
	}

	/**
	 * 翻译具体的调整
	 * @param adjExpr
	 * @return
	 */
	private static String translateExpr(String specCode, String qno,
			PolicyExecutor executor, String adjExpr) {
		// The upper-cased copy is used both for the check and for rewriting. A piece starting with
		// '[' therefore comes back upper-cased even when no code changes, for example "[abc]*1.1"
		// becomes "[ABC]*1.1". Other pieces are returned exactly as given.
		String expr = adjExpr.toUpperCase();
		if (StringUtil.isEmpty(expr)) {
			return adjExpr;
		}
		char first = expr.charAt(0);
		String dispExpr = null;
		// 含有材料前缀'['
		if (first == '[') {
			dispExpr = describeMaterial(specCode, qno, executor, expr);
		}
		return dispExpr == null ? adjExpr : dispExpr;
	}

	private static String describeMaterial(String specCode, String qno,
			PolicyExecutor executor, String expr) {
		// Matches bracket pairs with no brackets inside and replaces each inner code with the
		// executor's mapped code. For example, "[C1]+[C2]" with C1 mapped to N1 and C2 unmapped
		// becomes "[N1]+[C2]".
		Pattern MATERIAL_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]");
		String dispExpr = null;
		Matcher matcher = MATERIAL_PATTERN.matcher(expr);
		boolean result = matcher.find();
		// 找到有限定符的材料
		if (result) {
			StringBuffer sb = new StringBuffer(expr.length() * 2);
			do {
				String code = matcher.group(1);
				matcher.appendReplacement(sb, "[" + changeCodeByExecutor(specCode, qno, executor, code)
						+ "]");
				// 继续寻找
				result = matcher.find();
			} while (result);

			matcher.appendTail(sb);
			dispExpr = sb.toString();
		} else {
			// A piece that starts with '[' but has no complete bracket pair is returned in its
			// upper-cased form.
			dispExpr = expr;
		}
		return dispExpr;
	}

	/**
	 * 通过编码获取编码变化的结果
	 * 
	 * @param specCode
	 * @param qno
	 * @param executor
	 * @param code
	 * @return
	 */
	private static String changeCodeByExecutor(String specCode, String qno,
			PolicyExecutor executor, String code) {
		// A null or empty mapping keeps the original code, so unmapped materials pass through
		// unchanged.
		String newCode = executor.getContentNewCode(specCode, qno, code);
		if (StringUtil.isStringEmptyOrNull(newCode)) {
			return code;
		}
		return newCode;
	}
    
}
