/*
 * Applies a quota-addition adjustment written as operator[spec]code*coef to a quota. The first
 * call parses the expression, loads the referenced quota's contents and maps each material code
 * through policy and gravel settings. It then creates or updates the matching Content children
 * with an expression of the form existing ± qty*coef and records each result as a memento. Later
 * calls with mementos present replay them without querying again. Parsed fields, mementos, the
 * G-type lookup cache and the quantity precision are instance state, and copy carries most of it
 * over.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.ContentAdjust;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * 定额增加调整，表达式格式：运算符[专业]定额编号*系数
 */
public class AdjustQuotaAddHandler implements IAdjustQuotaHandler {
	/**
	 * Filled from the expression by initAdjustInfo, or by copy; replaying mementos relies on
	 * operator and coef already being set.
	 */
	private double coef;
	private String operator, spec, code;
	
	/**
	 * One entry per content changed on the first run; while it is non-empty, handle replays it
	 * instead of querying.
	 */
	private List<ContentMemento> mementos;       // 用于缓存新增的人材机备忘
	/**
	 * Decimal places for quantity text; handle replaces it with the project precision whenever the
	 * root is a Project.
	 */
	private transient int qtyDec = 6; // 默认6位小数： 用于计算工程量格式化
	/**
	 * Maps material codes to G-type lookup results, so repeated lookups skip the query service.
	 */
	private Map<String, ContentDataModel> backSelModelMap; // G类含量查询结果的缓存Map

	public double getCoef() {
		return coef;
	}

	public void setCoef(double coef) {
		this.coef = coef;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<ContentMemento> getMementos() {
		return mementos;
	}

	public void setMementos(List<ContentMemento> mementos) {
		this.mementos = mementos;
	}

	@Override
	public void handle(Quota quota, QuotaAdjust quotaAdjust, String expr) throws BusinessException {
		// The ']' position marks where spec ends and code begins, and is needed for both
		// validation and parsing.
		int rbPos = expr.indexOf("]");
		// isValidExpr returns true when the expression is unusable (no ']' or fewer than three
		// characters), and this makes handle throw.
		if(isValidExpr(expr,rbPos))
			throw new BusinessException(QuotaAdjustDealer.getExceptionStr(expr));
		// Policy executor and precision come only from a Project root; otherwise executor stays
		// null and policy adjustments are skipped.
		IBaseItem root = quota.getRoot();
		PolicyExecutor executor = null;
		if(root instanceof Project) {
			Project project = (Project)root;
			executor = project.getExecutor();
			this.qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
		}
		// Parsing comes before the content query, because getContents needs spec and code.
		if(CollectionUtil.isEmpty(mementos)) {
			initAdjustInfo(expr, rbPos);
			mementos = new ArrayList<ContentMemento>();
			addFromModel(quota, executor, expr);
		}else {
			// 根据备忘信息重新添加含量
			addFromMemento(quota);
		}
	}

	/**
	 * Finds each memento's content by code and subCode, creating it if missing, and skips existing
	 * percent contents.
	 */
	private void addFromMemento(Quota quota) {
		List<Content> contentList = TypeCastUtil.filterAndCastToType(quota.getChildren(), Content.class);
		for(ContentMemento memento : mementos) {
			Content content = QuotaAdjustDealer.getContent(contentList, memento.getCode(), memento.getSubCode());
			if(content == null) {
				content = createContent(quota, memento);
			} else {
				if(content.isPercentContent()) {
					continue;
				}
			}
			String multiplier = FormatUtil.roundDecimal(coef, -6);
			// Appends operator plus the memento's stored quantity times coef to the content's
			// current expression, e.g. "+" with qty "0.5" and coef 2 adds "0.5*<coef text>".
			content.setQtyExpr(QuotaAdjustDealer.getNewQtyExp(content.getCalcQtyExp(), operator, memento.getQtyExp() + "*" + multiplier));
		}		
	}

	/**
	 * For each content of the referenced quota, works out the final material code and quantity,
	 * merges them into this quota's contents and records a memento.
	 */
	private void addFromModel(Quota quota, PolicyExecutor executor, String expr) throws BusinessException{
		List<ContentDataModel> cdmList = getContents(expr);
		List<Content> contentList = TypeCastUtil.filterAndCastToType(quota.getChildren(), Content.class);
		String multiplier = FormatUtil.roundDecimal(coef, -6);
		for(ContentDataModel contentDataModel : cdmList) {
			// Without an executor there is no policy adjustment, so codes and quantities keep
			// their queried values.
			ContentAdjust contentAdjust = executor == null ? null : executor.getContentAdjust(spec, code, contentDataModel.getMaterialCode());
			// Code changes run before the lookup, so the search in this quota uses the final
			// material code.
			changeCodeByExecutor(contentAdjust, contentDataModel);
			adjustMaterialCode(quota, contentDataModel);
			Content content = findContent(contentList, contentDataModel);
			// A newly created content starts from "0", so its expression becomes "0 op qty*coef".
			String qtyExp = "0";
			if(content == null) {
				content = createContent(quota, contentDataModel);
			}else {
				if(content.isPercentContent()) {
					continue;
				}
				qtyExp = content.getCalcQtyExp();
			}
			double newQty = contentDataModel.getQty();
			if(executor != null)
				newQty = changeQtyByExecutor(contentAdjust, contentDataModel, newQty);
			Double contentCoef = executor == null ? null : executor.getContentCoef(contentDataModel.getMaterialCode());
			// When a content coefficient exists, backQty keeps the quantity before it is scaled;
			// e.g. qty 2 with coefficient 0.5 leaves backQty 2 and newQty 1.0, which is then
			// formatted to qtyDec places.
			Double backQty = contentCoef == null ? null : newQty;
			//1:人材机需要转成子目的消耗到 2:生成工程量表达式需要格式化
			newQty = contentCoef == null ? newQty : FuncMath.roundFloatTo(contentCoef * newQty, -6);
			//工程量表达式格式化
			String origQty = FormatUtil.roundDecimal(newQty, this.qtyDec);
			// Reached only for a newly created percent content, which gets the bare quantity
			// without operator or coefficient.
			if(content.isPercentContent()) {
				setContentExpr(contentDataModel, content, origQty, backQty);
				fillToMemento(contentDataModel, content.getSubCode(), newQty, origQty, backQty);
				continue;
			}
			// The operator is checked for each content, so contents handled before a bad operator
			// is found have already been changed and recorded.
			if ("+".equals(operator) || "-".equals(operator)) {
				setContentExpr(contentDataModel, content, QuotaAdjustDealer.getNewQtyExp(qtyExp, operator, origQty + "*" + multiplier), backQty);
				fillToMemento(contentDataModel, content.getSubCode(), newQty, origQty, backQty);
			} else {
				throw new BusinessException("无效的运算符");
			}
		}
	}

	private void changeCodeByExecutor(ContentAdjust contentAdjust, ContentDataModel contentDataModel) {
		if (contentAdjust == null || StringUtil.sameStrIgnoreCase(contentAdjust.getCno(), contentAdjust.getNewCno()))
			return;
		String newCode = contentAdjust.getNewCno();
		if(StringUtil.isStringEmptyOrNull(newCode))
			return;
		contentDataModel.setMaterialCode(newCode);
	}

	//------------以下是增加备忘缓存逻辑---------------------------
	// 增加备忘缓存
	private void fillToMemento(ContentDataModel contentDataModel, String subCode, double newQty, String origQty, Double backQty) {
		// Reads the model's material code only now, after the executor, gravel and G-type steps
		// have changed it.
		ContentMemento cm = new ContentMemento();
		cm.setCode(contentDataModel.getMaterialCode());
		cm.setSubCode(subCode);
		cm.setRcjType(contentDataModel.getRcjtCode());
		cm.setQty(newQty);
		cm.setQtyExp(origQty);
		cm.setCalcPercent(contentDataModel.isCalcPercent());
		if(backQty != null)
			cm.setBackQty(backQty);
		mementos.add(cm);
	}

	private void setContentExpr(ContentDataModel contentDataModel, Content content, String newQty, Double backQty) {
		content.setQtyExpr(newQty);
		if(backQty != null)
			content.setBackQty(backQty);
	}
	
	/**
	 * G-type lookups run before creation, so the content is made with the replaced code.
	 */
	private Content createContent(Quota quota, ContentDataModel contentDataModel) {
		processGjContentDataModel(contentDataModel, this.spec, quota);
		Content content = QuotaAdjustDealer.createContent(quota, contentDataModel.getMaterialCode(), null, contentDataModel.getRcjtCode(), -1);
		if(content == null) return content;
		content.setCalcPercent(contentDataModel.isCalcPercent());
		return content;
	}

	private Content createContent(Quota quota, ContentMemento memoto) {
		Content content = QuotaAdjustDealer.createContent(quota, memoto.getCode(), memoto.getSubCode(), memoto.getRcjType(), -1);
		if(content == null) return content;
		// Keeps the memento's subCode, which lets replay find the same content later.
		if(memoto.getSubCode() == null) {
			memoto.setSubCode(memoto.getSubCode());
		}
		content.setCalcPercent(memoto.isCalcPercent());
		return content;
	}

	// 对G类含量查询替换的材料编号及含量，并缓存结果
	private void processGjContentDataModel(ContentDataModel contentDataModel, String spec, CostItem quota) {
		// Only contents whose rcjt code is "G" are looked up and replaced.
		if(!"G".equals(contentDataModel.getRcjtCode())) return;
		if(backSelModelMap == null)
			backSelModelMap = new HashMap<String, ContentDataModel>();
		// On a cache hit, code and quantity are copied from the cached model and no query is made.
		ContentDataModel backModel = backSelModelMap.get(contentDataModel.getMaterialCode());
		if(backModel != null) {
			contentDataModel.setMaterialCode(backModel.getMaterialCode());
			contentDataModel.setQty(backModel.getQty());
			return;
		}
		String listingName = null;
		// 以所属清单的名称作为查询条件
		Listing listing = quota.getOwnerByClass(Listing.class);
		// The owning listing's name narrows the query; without a listing, null is passed.
		if(listing != null) {
			listingName = listing.getName();
		}
		GJContentDataModel gjContentDataModel = null;
		IQueryService queryService = null;
		try {
			// Query failures are printed and leave the model unchanged.
			queryService = QueryServiceManager.getQueryService();
			gjContentDataModel = queryService.getGJContentDataModel(spec, contentDataModel.getMaterialCode(), listingName);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		// The quantity is replaced only when the returned text is a number; the code is always
		// replaced on a result.
		if(gjContentDataModel != null) {
			contentDataModel.setMaterialCode(gjContentDataModel.getMno());
			String qty = gjContentDataModel.getQty();
			if(NumberUtil.isDouble(qty))
				contentDataModel.setQty(Double.valueOf(qty));
			// The key is the model's code after replacement, since the model was already updated.
			backSelModelMap.put(contentDataModel.getMaterialCode(), contentDataModel);
		}
	}

	private Content findContent(List<Content> contentList, ContentDataModel contentDataModel) {
		// Searches with a null subCode, matching on material code only.
		return QuotaAdjustDealer.getContent(contentList, contentDataModel.getMaterialCode(), null);
	}

	/**
	 * Example: "+[TJ]1-23*0.5" gives operator "+", spec "TJ", code "1-23" and coef 0.5; the first
	 * '*' ends the code, and a missing '*' or a non-numeric coef becomes a BusinessException.
	 */
	private void initAdjustInfo(String expr, int rbPos) throws BusinessException {
		try {
			int multiPos = expr.indexOf("*");
			spec = expr.substring(2, rbPos);
			code = expr.substring(rbPos + 1, multiPos);
			operator = expr.substring(0, 1);
			String str = expr.substring(multiPos + 1);
			coef = Double.valueOf(str);
		} catch (Exception e) {
			throw new BusinessException("错误的换算表达式");
		}
	}

	/**
	 * A new quantity from the policy replaces the queried one; otherwise the quantity stays the
	 * same.
	 */
	private double changeQtyByExecutor(ContentAdjust contentAdjust, ContentDataModel contentDataModel, double newQty) {
		Double adjQty = null;
		if (contentAdjust != null) {
			adjQty = contentAdjust.getNewQty();
		}
		if (adjQty != null) {
			newQty = adjQty.doubleValue();
		}
		return newQty;
	}

	/**
	 * Replaces the code only when the gravel setting yields a non-empty replacement code.
	 */
	private void adjustMaterialCode(Quota quota, ContentDataModel cdm) {
		String repMateCode = processConcreteAdjust(quota, cdm);
		if(StringUtil.isStringEmptyOrNull(repMateCode))
			return ;
		cdm.setMaterialCode(repMateCode);
	}

	/**
	 * An empty result is an error whose message includes the whole expression.
	 */
	private List<ContentDataModel> getContents(String expr) throws BusinessException {
		IQueryService queryService = QueryServiceManager.getQueryService();
		List<ContentDataModel> cdmList = queryService.getContent(spec, code);
		if(CollectionUtil.isEmpty(cdmList))
			throw new BusinessException("未找到定额的含量 ："+expr);
		return cdmList;
	}

	private boolean isValidExpr(String expr, int rbPos) {
		if(rbPos<0 || expr.length() < 3)
			return true;
		return false;
	}

	// 根据工程概况中的碎砾石设置查找替换的材料编号
	private static String processConcreteAdjust(Quota quota, ContentDataModel cdm) {
		// Reads the project survey item "碎砾石"; when it is missing, empty or "定额默认", no replacement
		// code is returned.
		Project project = (Project) quota.getRoot();
		SurveyItem sitem = project.getSurvey().getItemByName("碎砾石");
		if (sitem == null) {
			return "";
		}
		String value = sitem.getValue();
		if (StringUtil.isStringEmptyOrNull(value) || "定额默认".equals(value))
			return "";
		// Resolves the material within the quota so the stone dealer can pick its replacement for
		// the chosen setting.
		Material material = QuotaAdjustDealer.getMaterial(quota, cdm.getMaterialCode(), null, cdm.getRcjtCode());
		return StoneAdjustDealer.getInstance().searchScreeRepMateCode(material, value);
	}

	@Override
	public IAdjustQuotaHandler copy() {
		// qtyDec is not copied, so the copy uses its default until handle runs.
		AdjustQuotaAddHandler handler = new AdjustQuotaAddHandler();
		handler.coef = coef;
		handler.operator = operator;
		handler.spec = spec;
		handler.code = code;
		// Mementos are cloned one by one; if a clone fails, the error is printed and the remaining
		// mementos are left out.
		if(mementos != null) {
			List<ContentMemento> contentMementos = new ArrayList<>();
			handler.setMementos(contentMementos);
			try {
				for(ContentMemento memento : mementos) {
					contentMementos.add(memento.clone());
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		// The new map holds the same model objects as this handler's cache.
		if(backSelModelMap != null) {
			Map<String, ContentDataModel> modelMap = new HashMap<>();
			handler.setBackSelModelMap(modelMap);
			Set<Map.Entry<String, ContentDataModel>> entrySet = backSelModelMap.entrySet();
			for(Map.Entry<String, ContentDataModel> entry : entrySet) {
				modelMap.put(entry.getKey(), entry.getValue());
			}
		}
		return handler;
	}

	public void setBackSelModelMap(Map<String, ContentDataModel> backSelModelMap) {
		this.backSelModelMap = backSelModelMap;
	}
}
