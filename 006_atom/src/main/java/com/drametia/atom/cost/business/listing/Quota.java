/*
 * Models one priced quota line in a cost tree. It holds a multi-part quantity formula (fQty), an
 * optional own cost table, a price breakdown (priceValueSet), adjustment lists and links to
 * related quotas. Calculation runs in three steps: beforeCalc clears the breakdown, calcing
 * computes child Content items with percentage contents last, and afterCalc sums children and the
 * cost table into the breakdown. afterCalc then derives the unit price and writes the rounded
 * price-times-quantity total into the result value set. Code, name, unit and quantity setters obey
 * project lock flags unless unLock is passed, and adjustment edits run add, doAdjust, then a full
 * project calc.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.calc.AbstractSummary;
import com.drametia.atom.core.calc.CostItemSummaryAdapter;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IProjectParamStore;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaAdjustNoCreator;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.ProjectParamUtil;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.CostItemRefQtyExpression;
import com.drametia.atom.cost.business.qty.ICalcQtyListener;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.calc.ICalcLogicHanlder;
import com.drametia.atom.cost.calc.QuotaAdjFirstHandler;
import com.drametia.atom.cost.calc.QuotaFallFirstHandler;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the quantity recalc, calc-quantity update, formula provider and quantity listener
 * contracts so other parts of the cost tree can drive its quantity; the precision interface lets
 * cost tables ask this quota for decimal places per cost item.
 */
public class Quota extends CostItem implements ICostTabPrecisionCtrl,IReCalcQty,IUpdateCalcQty, IFormulaProvider, ICalcQtyListener {

	private static final long serialVersionUID = -5052182014112072772L;

	//基本属性
	//内部编码
	private String innerCode;
	//计量单位
	private String calcUnit;
	//定额的公式化工程量
	private MultyFormula fQty;
	//序号
	private int sno;

	/**
	 * 辅助字段, 用于导出等辅助操作, 可不制定，不参与其他相关操作
	 * */
	private String reportTagName;
	/** 带分发前缀的名称. */
	private String tagName;
	/** 定额从属工程量表达式. */
	@Deprecated
	private Expression qty;
	/** 定额单价. */
	private double price;
	/** 定额工作内容(工作代码). */
	private String workCode;
	
	/** 定额工作内容(用来补充导入的定额下属内容表中的定额) */
	private String workContent;

	//定额的计算类型
	private CalcType calcType = CalcType.TOTAL_PRICE;

	//定额定义代码
	private String quotaDef;
	
	/**
	 * True while the quota has no own cost table; setCostTab and useTemplateCostTab keep it in
	 * step with costTab being null, and assign copies it directly from the source.
	 */
	private boolean template = true;

	//定额的计算表
	private CostTab costTab;
	/**
	 * 单价构成查询参数分析
	 * */
	private ValueSet priceValueSet;

	/**
	 * Quantities keyed by idPath, written by updateCalcQty and removed per key by cleanCalcQty;
	 * their sum becomes the total quantity expression. Null until the first update or clean call.
	 */
	private ValueSet calcValueSet;

	//定额备忘录
	private QuotaMemento quotaMemoto = null;

	//降效计算项
	//章节号:调整名[说明];...
	private String fallEffectChapter = "";
	//降效选择项
	private String fallEffectOptions = null;
	//降效调整列表
	private FallEffectList fallEffectList;
	//换算调整列表
	private QuotaAdjustList quotaAdjustList;
	//降效定额连接表达式
	private FallEffectLink fallEffectLink;

	private String fallQtyExp;

	/**
	 * Created on demand by addCoefAdjust or addCoefAdjustByRCJTypoe; while null, doCoefAdjust and
	 * clearCoefAdjust do nothing.
	 */
	private QuotaCoefAdjust quotaCoefAdjust;

	//自动汇总标记
	private boolean autoSum = false;

	//编辑时是否反算单价标记
	private boolean reversePrice = false;

	//定额换算/替换显示列表
	private transient String[] adjustDisp;
	private boolean useComponent = false;

	//-判断是否插入过辅机计算
	private BGJType bgjType = BGJType.BGJ_NONE;

	/**
	 * addToSummary matches these three phrases as substrings of the quota name; a match also adds
	 * the quota total to the YCPWF flag.
	 */
	public static String YCPLXTAZF = "扬尘喷淋系统安装费";
	public static String YCPLXTRCSYF = "扬尘喷淋系统日常使用费";
	public static String YDSPWJSYF = "移动式喷雾机使用费";
	
	
	/**
	 * Defaults to 1 and is copied by assign along with the other scalar fields.
	 */
	private double rgCoef = 1D;

	/**
	 * 获取换算/替换替换掉的名称
	 * 
	 * @return
	 */
	public String[] getAdjustDisp() {
		return adjustDisp;
	}

	/**
	 * 设置换算/替换替换掉的名称
	 * 
	 * @param adjustDisp
	 */
	public void setAdjustDisp(String[] adjustDisp) {
		this.adjustDisp = adjustDisp;
	}

	/**
	 * 返回单价的构成
	 * @return
	 */
	public ValueSet getPriceValueSet() {
		return priceValueSet;
	}


	/**
	 * 构造函数
	 */
	public Quota() {
		// Every new quota starts with an empty formula owned by this item, so getQty reads the
		// formula rather than the deprecated qty expression; priceValueSet is non-null from here
		// on, which afterCalc and getValueByName depend on.
		this.fQty = new MultyFormula();
		fQty.setOwner(this);
		priceValueSet = new ValueSet();
	}

	/**
	 * 取得内部编码
	 * @return
	 * 
	 */
	public String getInnerCode() {
		// A null or empty inner code reads as the item's code, so callers get a code-like value
		// without a separate check.
		if (StringUtil.isEmpty(innerCode))
			return this.getCode();
		return innerCode;
	}

	/**
	 * 设置内部编码
	 * @param innerCode
	 * 
	 */
	public void setInnerCode(String innerCode) {
		this.innerCode = innerCode;
	}

	/**
	 * 获取导出报表使用的定额带分发名称  由 分发编号 + 定额名称 组成
	 * 
	 * @return
	 */
	public String getReportTagName() {
		// The EXPORT_INCLUDETAG_NAME global flag, default false, decides whether the tag ID
		// prefixes the name. With no tag ID only the name is used, and a null name gives an empty
		// string. Example: tag ID A1 and name X give A1X with the flag on and X with it off.
		boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME",false);
		StringBuilder sb = new StringBuilder();
		if (this.getName() != null && !StringUtil.isStringEmptyOrNull(this.getTagID()) && listingTagName) {
			sb.append(this.getTagID()).append(this.getName());
		} else if (this.getName() != null && !StringUtil.isStringEmptyOrNull(this.getTagID()) && !listingTagName) {
			sb.append(this.getName());
		} else if (this.getName() != null && StringUtil.isStringEmptyOrNull(this.getTagID())) {
			sb.append(this.getName());
		}
		return sb.toString();
	}
	
	/**获取定额带分发前缀的名称*/
	public String getTagName(){
		// Tag ID followed by the name when both exist, the name alone when the tag ID is null or
		// empty, and an empty string when the name is null.
		StringBuilder sb = new StringBuilder();
		if (this.getName() != null && !StringUtil.isStringEmptyOrNull(this.getTagID())) {
			sb.append(this.getTagID()).append(this.getName());
		} else if (this.getName() != null && StringUtil.isStringEmptyOrNull(this.getTagID())) {
			sb.append(this.getName());
		}
		return sb.toString();
	}

	public void setTagName(String tagName){
		this.tagName = tagName;
	}

	/**
	 * 设置导出用的带分发名称
	 * @param reportTagName
	 */
	public void setReportTagName(String reportTagName) {
		this.reportTagName = reportTagName;
	}
	
	/**
	 * 取得计量单位
	 * @return
	 */
	@Override
	public String getCalcUnit() {
		return calcUnit;
	}


	/**
	 * 设置计量单位
	 * @param calcUnit 计算单位。
	 */
	public void setCalcUnit(String calcUnit) {
		// Delegates with unLock false, so the project's quota unit lock applies.
		setCalcUnit(calcUnit, false);
	}

	/**
	 * 设置计量单位
	 * @param calcUnit 计算单位。
	 * @param unLock 不锁定
	 */
	public void setCalcUnit(String calcUnit, boolean unLock) {
		if (unLock) {
			this.calcUnit = calcUnit;
			return;
		}
		// The lock is consulted only when a unit is already set and the root is a Project; the
		// first assignment and items outside a project always take the new value.
		IBaseItem root = getRoot();
		if (getCalcUnit() == null || !(root instanceof Project)) {
			this.calcUnit = calcUnit;
			return;
		}
		Project project = (Project) root;
		// A locked project ignores the change silently, with no notification sent.
		if (project.isQuotaUnitLock()) {
			return;
		}

		this.calcUnit = calcUnit;
	}

	@Deprecated
	public void setQty(Expression qty) {
		// Only the expression text is kept; it then follows the same lock-checked path as the
		// string setter.
		setQtyExpr(qty.getExpr());
	}
	
	/**
	 * 设置定额综合工程量，使用后单一量不生效
	 * @param qty
	 */
	public void setQty(String qty) {
		// Stores through the lock-checked setQtyExpr and then clears autoSum, even when the
		// project lock kept the expression from being stored.
		setQtyExpr(qty);
		//设置定额的表达式之后这个属性设置为false
		this.autoSum = false;
	}

	/**
	 * 获取定额综合工程量表达式串
	 * @return
	 */
	public String getQtyExprStr() {
		return this.fQty.getTotalQtyExpr();
	}
	
	/**
	 * 获取定额驱动量表达式串（形如Quota0=10;Quota1=10*2;Quota2=10/2）
	 * @return
	 */
	public String getRealQtyExprStr() {
		return this.fQty.getRealQtyExpr();
	}

	/**
	 * 获取定额单价
	 * @return
	 */
	public double getPrice() {
		return price;
	}


	/**
	 * 设置定额单价
	 * @param price 单价。
	 */
	public void setPrice(double price) {
		// Direct price entry counts only for consulted-price quotas or when reversePrice is on;
		// for other quotas afterCalc derives the price and the call is ignored. A difference of
		// 1e-6 or less counts as no change, which avoids a needless recalculation.
		if (this.calcType != CalcType.CONSULTED_PRICE && !this.reversePrice)
			return;
		if (Math.abs(this.price - price) <= 1.0E-006)
			return;
		// The root must implement IProjectParamStore for this cast; the value is rounded to the
		// project's Price precision for this quota before it is stored and an upward notification
		// is sent.
		IProjectParamStore control = (IProjectParamStore)getRoot();
		int priceDec = control.getProjectParam().getPrecision(this,"Price");
		this.price = FuncMath.roundFloatTo(price, priceDec);

		calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		ColorTagProc.autoSetValue(this, "price");
	}

	/**
	 * 获取定额工作内容[工作代码]
	 * @return
	 */
	public String getWorkCode() {
		return workCode;
	}

	/**
	 * 设置定额工作内容
	 * @param workCode
	 */
	public void setWorkCode(String workCode) {
		this.workCode = workCode;
	}

	/**
	 * 取得定额计算类型：合计定额/单价定额
	 * @return
	 */
	public CalcType getCalcType() {
		return this.calcType;
	}

	/**
	 * 设置定额的计算类型：合计定额/单价定额
	 * @param calcType
	 */
	public void setCalcType(CalcType calcType) {
		// Only CONSULTED_PRICE and TOTAL_PRICE are accepted and other types are ignored; setting
		// the current type again sends no notification.
		if (calcType != CalcType.CONSULTED_PRICE && calcType != CalcType.TOTAL_PRICE)
			return;
		//目前只支持合计定额与单价定额两种
		if (calcType != this.calcType) {
			this.calcType = calcType;
			this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	/**
	 * 取得定额定义
	 * @return
	 */
	public String getQuotaDef() {
		return this.quotaDef;
	}

	/**
	 * 设置定额定义
	 * @param quotaDef 定额定义代码。
	 */
	public void setQuotaDef(String quotaDef) {
		this.quotaDef = quotaDef;
	}

	/**
	 * 取得定额备忘录
	 * @return
	 */
	public QuotaMemento getQuotaMemoto() {
		return this.quotaMemoto;
	}
	/**
	 * 设置工程量的表达式
	 */
	public void setQtyExpr(String value) {
		// Lock-checked by default; the two-argument overloads take unLock true to bypass project
		// locks.
		setQtyExpr(value,false);
	}
	
	public void setQtyExpr(QtyExpression expression) {
		setQtyExpr(expression,false);
	}

	/**
	 * 设置工程量的表达式
	 * 
	 * @param value
	 * @param unLock
	 *            不锁定
	 */
	public void setQtyExpr(String value, boolean unLock) {

		if (unLock) {
			setFomulaQtyExpr(value);
			return;
		}

		IBaseItem root = getRoot();
		if (!(root instanceof Project)) {
			setFomulaQtyExpr(value);
			return;
		}

		Project project = (Project) root;

		// Outside a project, or with unLock, the expression is always stored. Inside one, input is
		// blocked only when the quantity lock is on and the input-quantity lock is off; with both
		// on the change goes through.
		if (project.isQuotaQtyLock() && !project.isQuotaInputQtyLock()) {
			return;
		}

		setFomulaQtyExpr(value);
	}
	
	/**
	 * 设置工程量的表达式对象
	 * 
	 * @param expression
	 * @param unLock
	 *            不锁定
	 */
	public void setQtyExpr(QtyExpression expression, boolean unLock) {

		if (unLock) {
			setFomulaQtyExpr(expression);
			return;
		}

		IBaseItem root = getRoot();
		if (!(root instanceof Project)) {
			setFomulaQtyExpr(expression);
			return;
		}

		Project project = (Project) root;

		// Same lock rule as the string overload, applied to a prebuilt expression object.
		if (project.isQuotaQtyLock() && !project.isQuotaInputQtyLock()) {
			return;
		}

		setFomulaQtyExpr(expression);
	}
	
	/**
	 * 设置工程量已汇总的部分
	 * @param ratio
	 */
	public void setQtySumRatio(double ratio){
		// With a null formula this is a no-op, and getQtySumRatio reports 1 in that case.
		if(this.fQty == null) return;
		this.fQty.setSumRatio(ratio);
	}
	
	/**
	 * 获取已汇总量的比例
	 * @return
	 */
	public double getQtySumRatio(){
		if(this.fQty == null) return 1;
		return this.fQty.getSumRatio();
	}
	
	/**
	 * 设置定额综合工程量
	 */
	private void setFomulaQtyExpr(String totalQty) {
		// Replaces every existing formula entry with one expression whose sum is "1", so only this
		// total counts; a null formula is rebuilt and given this quota as owner. The upward
		// notification marks the quota and its owners for recalculation.
		if (this.fQty != null) {
			this.fQty.removeAll();
			QtyExpression qtyExpression = new QtyExpression();
			qtyExpression.setSum("1");
			qtyExpression.setQtyExpr(totalQty);
			this.fQty.add(qtyExpression);
		} else {
			this.fQty = new MultyFormula(totalQty);
			this.fQty.setOwner(this);
		}
		this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
	}

	/**
	 * Same replacement as the string version, but the caller's expression keeps its own sum
	 * setting.
	 */
	public void setFomulaQtyExpr(QtyExpression qtyExpression) {
		if (this.fQty != null) {
			this.fQty.removeAll();
			this.fQty.add(qtyExpression);
		}else{
			this.fQty = new MultyFormula(qtyExpression);
			this.fQty.setOwner(this);
		}
		this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
	}

	/**
	 * Spreads a quantity change over the children, each of which must be a Content or the cast
	 * fails.
	 */
	public void addMateQty(double diffQty){
		if(!this.hasChildren()) return;
		for(BaseItem item : this.getChildren()){
			Content cont = (Content) item;
			// Percentage contents scale the change by their total and others by their calculated
			// quantity; for example a change of 2 on a content with quantity 0.5 passes 1 to that
			// content.
			if(cont.isPercentContent()){
				cont.addMateQty(diffQty*cont.getTotal());
			}else{
				cont.addMateQty(diffQty*((Content)item).getCalcAllQty());
			}
		}
	}
	
	@Override
	protected void beforeCalc(IProjectParam projParam) {
		// Clearing the breakdown first stops sums from the previous run from accumulating into
		// this one.
		super.beforeCalc(projParam);
		this.priceValueSet.clear();

		// A quota with a fall-effect link first has the link recompute the referenced quota
		// quantities, and any reverse materials from a previous run are then removed before
		// children calculate.
		if (this.fallEffectLink != null) {
			this.fallEffectLink.calcRefQuotaQty(this, projParam);
		}
		
		//计算前，先删除 逆向材料
		ReverseCLFUtil.removeReverseMate(this);
	}

	@Override
	protected int afterCalc(IProjectParam projParam) {
		// Returns 0 on every path; a failure anywhere in the block zeroes the total instead of
		// reporting an error code.
		int result = 0;
		int priceDec = -2;
		priceDec = projParam.getPrecision(this,"Price");

		try {
			// 计算定额下的子节点
			sumChildren(projParam);

			// Table chosen for calculation through QuotaCostTabService; it may be null, which
			// sumCostTab and getTotalPrice both handle.
			CostTab costTab = this.getCostTabForCalcing();


			//保持与UI逻辑一致
			if (CalcType.TOTAL_PRICE != this.calcType && CalcType.CONSULTED_PRICE != this.calcType) {
				// Any calc type other than the two supported ones is coerced to TOTAL_PRICE before
				// pricing.
				this.calcType = CalcType.TOTAL_PRICE;
			}

			// Consulted-price and reverse-price quotas take the breakdown from the cost table and
			// keep their stored price; total-price quotas derive the price from the table and the
			// child sums.
			if (CalcType.CONSULTED_PRICE == this.calcType || this.reversePrice) {
				//议价定额，使用计算表的值作为单价
				sumCostTab(costTab, projParam);
				// Reverse mode then adds a generated material content and recomputes the table
				// into priceValueSet.
				if (this.reversePrice) {
					reverseCLF(costTab, projParam);
				}
			} else {
				//计算定额单价
				this.price = getTotalPrice(projParam,costTab, priceDec);
			}
			// Filtering for consulted-price quotas must run before the JXFHJ/JJFHJ mirroring and
			// the ALL entry are written, or those could be cleared.
			filterPriceValueSet(projParam);

            // JXFHJ and JJFHJ mirror each other: whichever one is present is copied to the missing
            // one, and when both exist neither changes.
            Double jxfHJ = this.priceValueSet.getValue("JXFHJ");
            if (jxfHJ == null) {
                jxfHJ = this.priceValueSet.getValue("JJFHJ");
                if (jxfHJ != null) {
                    this.priceValueSet.setValue("JXFHJ", jxfHJ);
                }
            } else {
                if (this.priceValueSet.getValue("JJFHJ") == null) {
                    this.priceValueSet.setValue("JJFHJ", jxfHJ);
                }
            }

            // Final rounding to Price precision; ALL in the breakdown holds this rounded unit
            // price.
            this.price = FuncMath.roundFloatTo(this.price, priceDec);
			this.priceValueSet.setValue("ALL", this.price);

			// With INSERT_BGJ on and a non-none bgjType only ALL, as price times quantity, goes
			// into the result set; in every other case each breakdown component is added with the
			// quantity passed to addTo.
			if (projParam.getBoolParam("INSERT_BGJ", false)) {
				if (!BGJType.isNoneType(this.bgjType)) {
					this.getResultValueSet().add("ALL", this.price * this.getQty());
				} else {
					this.priceValueSet.addTo(this.getQty(), this.getResultValueSet());
				}
			} else {
				this.priceValueSet.addTo(this.getQty(), this.getResultValueSet());
			}

			// Overwrites ALL with the precision-rounded total and sets the item total from it.
			this.setValue2ResultValueSet(projParam);

		} catch (Exception e) {
			// Any failure during pricing leaves the quota with a total of 0.
			super.setTotal(0);
			result = 0;
		}
		return result;
	}

	/**
	 * 逆向材料
	 * @param costTab
	 * @param projParam
	 */
	private void reverseCLF(CostTab costTab, IProjectParam projParam) {
		// Derives a material quantity from the project, the breakdown, the table and the current
		// price, attaches it as a new Content and adds that content into priceValueSet. The root
		// must be a Project.
		double mateQty = ReverseCLFUtil.getMateQty((Project) this.getRoot(), this.priceValueSet, costTab, this.price);
		//尚不考虑价差
		Content content = ReverseCLFUtil.createContent(this, mateQty);
		content.addToSummary(this.priceValueSet, projParam);
		// The down notification marks the table for recalculation so resetValueSet recomputes it
		// with the new material in place.
		costTab.calcNotify(costTab, IMessage.MsgType.DOWNMSG_TYPE);
		//恢复
		resetValueSet(costTab, projParam);
	}

	/**
	 * 恢复
	 */
	private void resetValueSet(CostTab costTab, IProjectParam projParam) {
		// A null table is skipped; otherwise the recalculated table results are written into
		// priceValueSet through setValueTo.
		if (costTab == null) {
			return;
		}
		calcCostTab(costTab, projParam);
		ValueSet valueSet = costTab.getResultValueSet();
		valueSet.setValueTo(this.priceValueSet);
	}

	/**
	 * 合计、汇总价差
	 * @param costTab
	 * @param projParam
	 */
	private void sumCostTab(CostTab costTab, IProjectParam projParam) {
		// A null table adds nothing, leaving only the child sums in the breakdown.
		if(costTab == null) return;
		calcCostTab(costTab, projParam);
		costTab.addToSummary(this.priceValueSet, projParam);
	}
	
	
	private void calcCostTab(CostTab costTab, IProjectParam projParam) {
		// Each missing total flag in the table result is filled from its matching component, RGFHJ
		// from RGF, JXFHJ from JXF and CLFHJ from CLF; totals that are already present are kept.
		costTab.calc(this, projParam);
		/**
		 * 汇总找不到人材机价格时，将需要的人材机汇总赋值到一级人材机上
		 */
		Tuples<String,String> tuples = Tuples.create();
		tuples.add("RGFHJ", "RGF").add("JXFHJ", "JXF").add("CLFHJ", "CLF");
		ValueSet vs = costTab.getResultValueSet();
		for(Iterator<Tuple<String,String>> it = tuples.iterator(); it.hasNext();) {
			Tuple<String,String> tuple = it.next();
			Double value = vs.getValue(tuple.left());
			if(value == null) {
				vs.setValue(tuple.left(), ValueSetUtil.getValue(tuple.right(), vs));
			}
		}
	}
	
	//价格查询参数过滤
	private void filterPriceValueSet(IProjectParam projParam) {
		//过滤优惠价参数查询
		if (CalcType.CONSULTED_PRICE != this.calcType) {
			// Only consulted-price quotas are filtered.
			return;
		}
		// GR and SNYL are captured before any clearing so they can be restored. With statiticsYjde
		// off the whole breakdown is cleared. With statiticsYjdeGRSN off, GR and SNYL are removed
		// and the method stops; otherwise the captured values are put back. Example: statiticsYjde
		// off and statiticsYjdeGRSN on leave only GR and SNYL.
		Tuples<String, Double> fees = getSyncFees(priceValueSet);
		String[] syncVars;
		boolean sumFee = projParam.getBoolParam("statiticsYjde");
		boolean sumGRSN = projParam.getBoolParam("statiticsYjdeGRSN");
		//不汇总费用，则全部滤除
		if (!sumFee) {
			priceValueSet.clear();
		}
		if (!sumGRSN) {
			syncVars = YJDE_SYNC_VARS;
			for (String flag : syncVars) {
				priceValueSet.delete(flag);
			}
			return;
		}
		//将工日等恢复汇总
		for (Iterator<Tuple<String, Double>> it = fees.iterator(); it.hasNext();) {
			Tuple<String, Double> tuple = it.next();
			Double value = tuple.right();
			if (value != null) {
				priceValueSet.setValue(tuple.left(), value);
			}
		}
	}

	/**
	 * Flags that filterPriceValueSet either preserves or strips for consulted-price quotas.
	 */
	private static final String[] YJDE_SYNC_VARS = new String[] {"GR", "SNYL"};

	//返回同步费用集合
	private Tuples<String, Double> getSyncFees(ValueSet vs) {
		// Null values are kept in the tuples and skipped at restore time.
		Tuples<String, Double> tuples = Tuples.create();
		for (String flag : YJDE_SYNC_VARS) {
			tuples.add(flag, vs.getValue(flag));
		}
		return tuples;
	}

	/**
	 * 汇总定额下内容到定额中
	 */
	private void sumChildren(IProjectParam projParam) {
		// Only CostItem children contribute; each adds its own summary into priceValueSet.
		if (!this.hasChildren())
			return;
		for (BaseItem item : this.getChildren()) {
			if (!(item instanceof CostItem))
				continue;
			CostItem costItem = (CostItem) item;
			costItem.addToSummary(this.priceValueSet, projParam);
		}
	}

	/**
	 * 根据价格计算结果设置定额在费用集中的值
	 */
	private void setValue2ResultValueSet(IProjectParam projParam) {
		// The total is computed in BigDecimal from the price and quantity strings already rounded
		// to their display precisions, so it matches the figures shown. Quantity precision also
		// depends on the calc unit. Example: price "12.50" times quantity "3.333" is 41.6625,
		// which at 2 places rounds half up to 41.66.
		int totalDec = -2;
		totalDec = projParam.getPrecision(this,"Total");

		int priceDec = projParam.getPrecision(this,"Price");
		int qtyDec = projParam.getUnitPre(this,"Qty",this.getCalcUnit());
		String price = FormatUtil.roundDecimal(this.getPrice(), priceDec);
		String qty = FormatUtil.roundDecimal(this.getQty(), qtyDec);

		BigDecimal bd = new BigDecimal(price).multiply(new BigDecimal(qty));

		double tempTotal = bd.setScale(Math.abs(totalDec),RoundingMode.HALF_UP).doubleValue();

		// The rounded total becomes both the item total and ALL, replacing the quantity-scaled ALL
		// written in afterCalc.
		super.setTotal(tempTotal);

		this.getResultValueSet().setValue("ALL", tempTotal);

		// With INSERT_BGJ on, a BJFJS quota adds its total to BJFJS and any other non-none type
		// adds it to BJFBJS.
		if (projParam.getBoolParam("INSERT_BGJ", false)) {
			if (!BGJType.isNoneType(this.bgjType)) {
				if (this.bgjType == BGJType.BGJ_BJFJS) {
					//BJFJS
					this.getResultValueSet().add("BJFJS", tempTotal);
				} else {
					//BJFBJS
					this.getResultValueSet().add("BJFBJS", tempTotal);
				}
			}
		}

		//定额JG合计到结果集中
		Double jgValue = this.getPriceValueSet().getValue("JGSUM");
		// JGSUM in the result is the per-unit JGSUM times the rounded quantity, rounded like the
		// total; it is overwritten, not accumulated.
		if (jgValue != null) {
			String djjgsum = String.valueOf(jgValue);
			bd = new BigDecimal(djjgsum).multiply(new BigDecimal(qty));
			double tempDjjgTotal = bd.setScale(Math.abs(totalDec), RoundingMode.HALF_UP).doubleValue();

			this.getResultValueSet().setValue("JGSUM",tempDjjgTotal);

		}

		//议价定额，议价合计存于YJDE值
		if (CalcType.CONSULTED_PRICE == this.calcType) {
			// Consulted-price quotas also store the unit price in the breakdown and the total in
			// the result, both under YJDE.
			this.priceValueSet.setValue("YJDE", this.getPrice());
			this.getResultValueSet().setValue("YJDE", tempTotal);
		}



	}

	/**
	 * Plain lookup in the result value set; an absent flag gives null.
	 */
	public Double getZJHZQY(String name) throws InvocationTargetException {
		return this.getResultValueSet().getValue(name);
	}

	/**
	 * With a table, it is calculated, the TJJC adjustment is applied, and its summary is added
	 * into priceValueSet before the price is formed. Without a table the price is the rounded sum
	 * of RGF, CLF and JXF. Example: RGF 10.004, CLF 5 and JXF absent at 2 places give 15.00.
	 */
	private double getTotalPrice(IProjectParam projParam, CostTab costTab, int priceDec) {
		if (costTab != null) {
			//计算计算表
			costTab.calc(this, projParam);
			calcTJJC(priceValueSet, costTab, projParam);
			//汇总计算表费用之和
			costTab.addToSummary(this.priceValueSet, projParam);
			double total = 0;
			if(costTab.getSumCode()==null||"".equals(costTab.getSumCode())){
				dealJGRCJ(projParam);
				setRCJHJValueSet();
				// With no sum code the price is the table total plus the three rounded components;
				// here the *HJ copies are taken before rounding, while the no-table branch copies
				// after rounding.
				total = costTab.getTotal() + roundAndSetValue("RGF", this.priceValueSet, priceDec)+roundAndSetValue("CLF", this.priceValueSet, priceDec)
						+roundAndSetValue("JXF", this.priceValueSet, priceDec);
				
			}else{
				total = costTab.getTotal();
			}
			
			return total;
		}
		// No table at all: only the three components make up the price.
		double total = roundAndSetValue("RGF", this.priceValueSet, priceDec)
				+roundAndSetValue("CLF", this.priceValueSet, priceDec)
				+roundAndSetValue("JXF", this.priceValueSet, priceDec);
		setRCJHJValueSet();
		return total;
	}

	//暂估价参与到人材机
	private void dealJGRCJ(IProjectParam projParam) {
		// When the project includes JG items, JGRG, JGCL and JGJX are added onto RGF, CLF and JXF;
		// this runs before setRCJHJValueSet, so the totals include them.
		if (ProjectParamUtil.includeJGRCJ(projParam)) {
			Double value = this.priceValueSet.getValue("JGRG");
			if (value != null) {
				this.priceValueSet.add("RGF", value.doubleValue());
			}
			value = this.priceValueSet.getValue("JGCL");
			if (value != null) {
				this.priceValueSet.add("CLF", value.doubleValue());
			}
			value = this.priceValueSet.getValue("JGJX");
			if (value != null) {
				this.priceValueSet.add("JXF", value.doubleValue());
			}
			//暂估价置为0，不参与其他计算
			this.priceValueSet.setValue("JG", 0.0);
			// The JG flags are zeroed after folding, so the same amounts are not counted again
			// elsewhere.
			this.priceValueSet.setValue("JGRG", 0.0);
			this.priceValueSet.setValue("JGCL", 0.0);
			this.priceValueSet.setValue("JGJX", 0.0);
		}
	}

	//将人材机值copy到对应的合计中
	private void setRCJHJValueSet() {
		// Only present values are copied; an absent RGF leaves RGFHJ as it was.
		Double value = this.priceValueSet.getValue("RGF");
		if (value != null) {
			priceValueSet.setValue("RGFHJ", value);
		}
		value = this.priceValueSet.getValue("CLF");
		if (value != null) {
			priceValueSet.setValue("CLFHJ", value);
		}
		value = this.priceValueSet.getValue("JXF");
		if (value != null) {
			priceValueSet.setValue("JXFHJ", value);
		}
	}

	private double roundAndSetValue(String flag, IValueSet valueSet, int priceDec) {
		// Returns the rounded value even when the flag is absent, but writes it back only if the
		// flag exists, so no new flags are created.
		double value = FuncMath.roundFloatTo(ValueSetUtil.getValue(flag, valueSet), priceDec);
		if (valueSet.getValue(flag) != null) {
			valueSet.setValue(flag, value);
		}
		return value;
	}

	@Override
	public void calcNotify(Object src, IMessage.MsgType msg) {
		// The parent notification always gets this, not src. The own table then receives a down
		// message unless it sent this one, so it is not notified of its own change; fall-effect
		// linked quotas are notified last.
		super.calcNotify(this, msg);
		//周知 计算表
		if (src != this.costTab && this.costTab != null) {
			this.costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
		}
		//周知 降效连接定额
		this.notifyAllRefQuotas();
	}

	

	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
		// An audit item is built on demand before the base notification runs.
		if(this.getAudit() == null){
			CostAuditManager.getInstance().buildAuditItem(this,false);
		}

		super.calcAuditNotify(src, msg);

		if (msg == IMessage.MsgType.UPMSG_TYPE) {

			// On an up message with a QuotaAudit, the tab audit and every entry in its audit map
			// are marked uncalculated so they compute again.
			if(this.getAudit() instanceof QuotaAudit){

				QuotaAudit qAudit = (QuotaAudit) this.getAudit();

				QuotaAudit audit = qAudit;
				//设置审核标记
				qAudit.getTabAudit().setCalced(false);

				Map<String,NormalCalcCostItemAudit> auditMap = audit.getTabAudit().getAuditMap();
				if (auditMap != null && !auditMap.isEmpty()) {
					for (Map.Entry<String,NormalCalcCostItemAudit> entry : auditMap.entrySet()) {
						entry.getValue().setCalced(false);
					}
				}
			}
		}

	}

	/**
	 * 删除前解除降效、混凝土、材料替换及计算项的关联，并回收换算编号
	 */
	@Override
	public void beforeDelete(BaseItem sender) {
		// Links, material references, the adjustment number and calc links are released before the
		// base deletion, while getRoot can still reach the project that each step needs.
		unlinkAllRefQuotas();
		unlinkHNTRefQuotas();
		unlinkAllMainQuotas();
		unlinkReplaceMateRef();
		recyleAdjNo();
		unlinkCalc();
		super.beforeDelete(sender);
	}

	/**
	 * 取得定额的计算表
	 * @return
	 * 计算表
	 */
	public CostTab getCostTab() {
		return QuotaCostTabService.decideCostTab(this);
	}

	private CostTab getCostTabForCalcing() {
		return QuotaCostTabService.getCostTab(this);
	}

	/**
	 * Returns only this quota's own table field, without going through QuotaCostTabService.
	 */
	CostTab getIndependCostTab() {
		return costTab;
	}

	/**
	 * 设置定额的计算表。
	 * @param costTab 计算表。
	 */
	public void setCostTab(CostTab costTab) {
		// The previous table loses its owner first so it no longer points here. A non-null table
		// marks the quota non-template, takes ownership and gets both up and down notifications;
		// null returns the quota to template mode.
		if (this.costTab != null)
			this.costTab.setOwner(null);
		this.costTab = costTab;
		
		if (this.costTab != null) {
			template = false;
			this.costTab.setOwner(this);
			this.costTab.calcNotify(this.costTab,IMessage.MsgType.UPMSG_TYPE);
			this.costTab.calcNotify(this.costTab, IMessage.MsgType.DOWNMSG_TYPE);
		} else {
			template = true;
		}
	}

	@Override
	public Double getValueByName(String name) {
		// QDL returns the owning Listing's quantity, but 0 outside a project, in a quota-pricing
		// project, or when the owner is not a Listing. Other names are looked up in priceValueSet
		// and may return null.
		if ("QDL".equalsIgnoreCase(name)) {
			//台班定额，暂时不支持取工程量
			if (!(this.getRoot() instanceof Project))
				return 0.0;
			Project prj = (Project) this.getRoot();
			if (prj.isQuotaPricingType()) {
				return 0.0;
			}
			//定额在清单里
			if (!(this.getOwner() instanceof Listing))
				return 0.0;
			return ((Listing) this.getOwner()).getQty();
		}
		return priceValueSet.getValue(name);
	}
	
	public Double getRateByName(String name){
		// Searches the first-level FlatCalcCostItem children of the chosen table for an exact,
		// case-sensitive code match; 0 when there is no match or the table is absent or empty.
		CostTab costTab = this.getCostTab();
		if(costTab==null||!costTab.hasChildren())
			return 0.0;
		List<BaseItem> flatCalcCostItems = costTab.getChildren();
		for (BaseItem baseItem : flatCalcCostItems) {
			if (baseItem instanceof FlatCalcCostItem) {
				FlatCalcCostItem item = (FlatCalcCostItem)baseItem;
				if (item.getCode().equals(name)) {
					return item.getRate();
				}
			}
		}
		return new Double(0.0);
	}

	/**
	 * 添加换算/替换调整
	 * @param adjExpr
	 * 替换换算表达式
	 * @param stdAdjName
	 * 标准替换换算名称
	 * @param dispAtQuota 定额名称里的替换显示串
	 * @return
	 * @throws BusinessException
	 */
	public QuotaAdjust addAdjust(String adjExpr, String stdAdjName, String dispAtQuota) throws BusinessException {
		//创建定额换算调整列表
		if (this.quotaAdjustList == null) {
			// On first use the list is created through setQuotaAdjustList; with no earlier list
			// there is no number to recycle.
			this.setQuotaAdjustList(new QuotaAdjustList());
		}
		// Order matters: the entry is added, doAdjust reapplies every adjustment, and then the
		// whole project recalculates. The root must be a Project for the final cast.
		QuotaAdjust addAdjust = this.quotaAdjustList.addAdjust(adjExpr, stdAdjName, dispAtQuota);
		//执行调整处理
		this.doAdjust();
		//重算（运行所有计算）
		((Project)this.getRoot()).calc();
		return addAdjust;
	}
	
	/**
	 * 添加换算/替换调整
	 * @param index 插入位置 
	 * @param adjExpr 替换换算表达式
	 * @param stdAdjName 标准替换换算名称
	 * @param dispAtQuota 定额名称里的替换显示串
	 * @throws BusinessException
	 */
	public void insertAdjust(int index, String adjExpr, String stdAdjName, String dispAtQuota) throws BusinessException {
		//创建定额换算调整列表
		if (this.quotaAdjustList == null) {
			this.setQuotaAdjustList(new QuotaAdjustList());
		}
		this.quotaAdjustList.insertAdjust(index, adjExpr, stdAdjName, dispAtQuota);
		//执行调整处理
		this.doAdjust();
		//重算（运行所有计算）
		((Project)this.getRoot()).calc();
	}
	
	/**
	 * 批量换算调整
	 * 
	 * @param adjusts
	 * @throws BusinessException
	 */
	public void addAdjusts(List<QuotaAdjust> adjusts) throws BusinessException {
		// A null or empty list returns without adjusting or recalculating.
		if (adjusts == null || adjusts.isEmpty())
			return;
		if (this.quotaAdjustList == null) {
			this.setQuotaAdjustList(new QuotaAdjustList());
		}
		//调整列表添加
		this.quotaAdjustList.addAdjusts(adjusts);
		//执行调整处理
		this.doAdjust();
		//重算（运行所有）
		((Project) this.getRoot()).calc();
	}

	private boolean isAdjustEmpty(QuotaAdjustList list) {
		if(list==null||list.getAdjList().isEmpty())return true;
		return false;
	}
	
	/**
	 * 保存备忘录
	 */
	public void backup() {
		// Replaces any earlier memento with a snapshot of the current state.
		this.quotaMemoto = new QuotaMemento(this);
	}

	/**
	 * 恢复备忘录
	 */
	public void restore() {
		// Without a memento there is nothing to restore and the call does nothing.
		if(quotaMemoto==null)return;
		quotaMemoto.restoreMemenoto(this);
	}
	
	/**
	 * 清空备忘录
	 */
	public void clearMemoto() {
		quotaMemoto = null;
	}
	
	/**
	 * 回收编号
	 */
	public void recyleAdjNo() {
		// 存在编号，才回收
		if (this.quotaAdjustList != null && this.quotaAdjustList.getAdjustNo() > 0) {
			// Numbers are tracked by the project's QuotaAdjustNoCreator per quota definition and
			// code; 0 or less means no number is held, and outside a project nothing is recycled.
			IBaseItem root = this.getRoot();
			//回收编号
			if (root instanceof Project) {
				((Project) root).getQuotaAdjustNoCreator()
						.recyleQuotaAdjustNo(this.getQuotaDef(), this.getCode(), this.quotaAdjustList.getAdjustNo());
			}
		}
	}
	
	/**
	 * 注册编号
	 */
	public void registerAdjNo() {
		// 存在编号，才注册
		if (this.quotaAdjustList != null && this.quotaAdjustList.getAdjustNo() > 0) {
			// Counterpart of recyleAdjNo: the held number is registered with the creator as a
			// duplicate.
			IBaseItem root = this.getRoot();
			//注册编号
			if (root instanceof Project) {
				((Project) root).getQuotaAdjustNoCreator()
						.registerDupeQuotaAdjustNo(this.getQuotaDef(), this.getCode(),
								this.quotaAdjustList.getAdjustNo());
			}
		}
	}
	
	/**
	 * 修改编号为指定编号
	 */
	public void changeAdjNoToDupeNo(int newNo) {
		// 存在编号，才修改
		if (this.quotaAdjustList != null && this.quotaAdjustList.getAdjustNo() > 0) {
			// 指定编号非法
			if (newNo <= 0) {
				// A new number of 0 or less is ignored, leaving the current number in place.
				return;
			}
			IBaseItem root = this.getRoot();
			if (root instanceof Project) {
				// The old number is recycled before the new one is registered, then stored on the
				// list and marked as a duplicate; outside a project nothing changes.
				QuotaAdjustNoCreator creator = ((Project) root).getQuotaAdjustNoCreator();
				// 回收原来的
				creator.recyleQuotaAdjustNo(quotaDef, this.getCode(), this.quotaAdjustList.getAdjustNo());
				// 注册当前的
				creator.registerDupeQuotaAdjustNo(quotaDef, this.getCode(), newNo);
				// 替换掉编号
				this.quotaAdjustList.setAdjustNo(newNo);
				// 标记成拷贝编号
				this.markDupeAdjNo();
			}
		}
	}
	

	
	/**
	 * 标记为拷贝/复制编号
	 */
	public void markDupeAdjNo() {
		// 存在编号，才标记
		if (this.quotaAdjustList != null && this.quotaAdjustList.getAdjustNo() > 0) {
			// 标记为编号
			this.quotaAdjustList.setDupeAdjMark(this.quotaAdjustList.size());
		}
	}
	
	/**
	 * 降效调整，对新增定额进行调整换算处理
	 * @throws BusinessException
	 */
	public void doAdjust() throws BusinessException{

		// Outside a project nothing is adjusted. Per-content adjust coefficients are backed up by
		// content code and the display list is cleared. The rule-selected handler then reapplies
		// adjustments and coefficient adjustments run. The backup is written back last, so each
		// content ends with the coefficient it had before the call.
		IBaseItem root = this.getRoot();
		//不是项目项
		if(!(root instanceof Project))
            return;
		//备份系数
		Map<String, Double> backupCoef = backupAdjustCoef();
		//清空显示数据
		this.setAdjustDisp(null);
		//项目参数
		IProjectParam projParam = ((Project)root).getProjectParam();
		//获取当前降效调整规则
		ICalcLogicHanlder<Quota> handler = getAdjustHandler(projParam);
		//处理降效调整计算
		handler.handle(this);
		//系数调整
		doCoefAdjust();
		//还原系数
		restoreAdjustCoef(backupCoef);
	}
	
	/**
	 * 调整结束后回复原用户调整，主要包括系数调整的部分
	 * @param backupCoef
	 */
	private void restoreAdjustCoef(Map<String, Double> backupCoef) {
		// A null backup means there were no contents before, so any contents the handler added
		// keep the coefficient it left.
		if (CollectionUtil.isMapEmpty(backupCoef)) {
			return;
		}
		List<Content> contents = this.getChildrenByClass(Content.class);
		if (CollectionUtil.isEmpty(contents)) {
			return;
		}
		for (Content content : contents) {
			// Contents missing from the backup get 1; because codes are the keys, two contents
			// sharing a code both receive the value of the later one backed up.
			Double coef = backupCoef.get(content.getCode());
			content.setAdjustCoef(coef == null ? 1 : coef);
		}
	}
	
	/**
	 * 调整定额前备份用户系数，主要包括系数调整的部分，在调整时需要需要还原
	 * @return
	 */
	private Map<String, Double> backupAdjustCoef() {
		// Returns null rather than an empty map when there are no Content children.
		List<Content> contents = this.getChildrenByClass(Content.class);
		if (CollectionUtil.isEmpty(contents)) {
			return null;
		}
		Map<String, Double> coefMap = new HashMap<>();
		for (Content content : contents) {
			coefMap.put(content.getCode(), content.getAdjustCoef());
		}
		return coefMap;
	}

	/**
	 * 定额系数调整
	 */
	public void doCoefAdjust() {
		if (quotaCoefAdjust == null)
			return;
		quotaCoefAdjust.doCoefAdjust(this);
	}
	
	public void addCoefAdjust(Content content, double coef) {
		// The coefficient adjust object is created on first use; both add methods share it.
		if (quotaCoefAdjust == null) {
			quotaCoefAdjust = new QuotaCoefAdjust();
		}
		quotaCoefAdjust.addCoefAdjust(this,content,coef);
	}

	public void addCoefAdjustByRCJTypoe(String rcjType, double coef) {
		if (quotaCoefAdjust == null) {
			quotaCoefAdjust = new QuotaCoefAdjust();
		}
		quotaCoefAdjust.addCoefAdjustByRCJTypoe(this,rcjType,coef);
	}

	public void clearCoefAdjust() {
		if (quotaCoefAdjust == null)
			return;
		quotaCoefAdjust.clearCoefAdjust(this);
	}


	/**
	 * 获取当前降效调整规则
	 * @param projParam
	 * @return
	 */
	private ICalcLogicHanlder<Quota> getAdjustHandler(IProjectParam projParam) {
		// An adjustHandleRule value equal to "先降效后换算" selects QuotaFallFirstHandler; any other
		// value, including null, selects QuotaAdjFirstHandler.
		String rule = projParam.getStringParam("adjustHandleRule");
		return "先降效后换算".equals(rule)? new QuotaFallFirstHandler():new QuotaAdjFirstHandler();
	}

	/**
	 * 删除调整
	 * @param index
	 * @throws BusinessException
	 */
	public void delAdjust(int index) throws BusinessException{
		// Without a list nothing is deleted and no recalculation runs.
		if (quotaAdjustList == null)return;
		this.quotaAdjustList.delAdjust(index);
		this.doAdjust();
		((Project)this.getRoot()).calc();
	}
	
	/**
	 * 删除调整
	 * @param index
	 * @throws BusinessException
	 */
	public void delAdjustAt(int index) throws BusinessException{
		if (quotaAdjustList == null)return;
		this.quotaAdjustList.delAdjustAt(index);
		this.doAdjust();
		((Project)this.getRoot()).calc();
	}
	
	/**
	 * 获取替换换算规则名称列表
	 * @return
	 */
	public List<String> getAdjustNameList() {
		if(quotaAdjustList == null)
			return null;
		return quotaAdjustList.getAdjustNameList();
	}
	
	/**
	 * 获取界面显示用的替换换算规则
	 * @return
	 */
	public List<String> getDisplayAdjExprList() {
		// Returns null when adjustments are hidden per adjustVisible or when no list exists.
		if(!adjustVisible())
			return null;
		if(quotaAdjustList == null)
			return null;
		return quotaAdjustList.getDisplayAdjExprList(this);
	}
	/**
	 * 返回此定额是否是系统定额
	 * @return 定额定义为空或为user时返回false
	 */
	public boolean isSysQuota() {
		// A null, empty or "user" definition, compared case-insensitively, counts as non-system.
		if (this==null||this.getQuotaDef()==null||"".equals(this.getQuotaDef())||"user".equalsIgnoreCase(this.getQuotaDef())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断此定额是否使用模板计算表
	 * @return 如果使用模板计算表，则返回true
	 */
    public boolean isTemplateTab(){
    	return template;
    }
	public void useTemplateCostTab(){
		// Drops and detaches the own table; the effect matches setCostTab(null).
		template = true;
		if(costTab!=null){
			costTab.setOwner(null);
			costTab = null;
		}
	}

	//取得取费类别
	public String getQFLB() {
		CondSet cond = this.getCondSet();
		if (cond != null) {
			return cond.getCondValue("取费类别");
		}
		return null;
	}

	//设置取费类别
	public void setQFLB(String newQFLB) {
		// Ignored without a CondSet or for a null value; notifies only when the stored value
		// actually changes.
		CondSet cond = this.getCondSet();
		if (cond != null) {
			if (newQFLB == null)
				return;
			else {
				String qflb = cond.getCondValue("取费类别");
				if (!newQFLB.equals(qflb)) {
					cond.setCondValue("取费类别", newQFLB);
					this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
				}
			}
		}
	}

	//取得地形系数
	public String getDXXS() {
		CondSet cond = this.getCondSet();
		if (cond != null) {
			return cond.getCondValue("地形系数");
		}
		return null;
	}

	//设置地形系数
	public void setDXXS(String newDXXS) {
		// Same rules as setQFLB, applied to the terrain coefficient condition.
		CondSet cond = this.getCondSet();
		if (cond != null) {
			if (newDXXS == null)
				return;
			else {
				String dxxs = cond.getCondValue("地形系数");
				if (!newDXXS.equals(dxxs)) {
					cond.setCondValue("地形系数", newDXXS);
					this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
				}
			}
		}
	}

	//克隆
	@Override
	public Quota clone() throws CloneNotSupportedException {
		// Deep-copies the formula, own table, memento, adjustment list and coefficient adjust;
		// priceValueSet starts empty because beforeCalc clears it and afterCalc rebuilds it.
		Quota quota = (Quota) super.clone();

		if(this.fQty!=null){
			quota.fQty = this.fQty.clone();
		}

		if (this.costTab != null) {
			quota.costTab = this.costTab.clone();
		}
		
		
		quota.priceValueSet = new ValueSet();//定额下口价费用集

		//定额备忘录
		if (this.quotaMemoto != null) {
			quota.quotaMemoto = this.quotaMemoto.clone();
		}

		if(this.quotaAdjustList!=null){
			quota.quotaAdjustList = this.quotaAdjustList.clone();
		}

		if(this.quotaCoefAdjust!=null){
			quota.quotaCoefAdjust = this.quotaCoefAdjust.clone();
		}

		// Without a link only the fall-effect list is copied. With a link, only its link
		// expression is carried to a new FallEffectLink, never the live quota references.
		if(this.fallEffectLink==null){
			if (this.fallEffectList != null) {
				quota.fallEffectList = this.fallEffectList.clone();
			}
		}else{
			if(this.fallEffectLink.getLinkExpr()==null){

				// When the link has no expression yet, markLinkExpr builds one; it is copied to
				// the clone and then cleared on the source again. If none can be built, the clone
				// gets no link, list, options or chapter.
				this.fallEffectLink.markLinkExpr();

				if(this.fallEffectLink.getLinkExpr()!=null){

					quota.fallEffectLink = new FallEffectLink();
					//快速赋值代码连接串
					quota.fallEffectLink.setLinkExpr(this.fallEffectLink.getLinkExpr());
					//清除属性对应的串
					this.fallEffectLink.setLinkExpr(null);
					if (this.fallEffectList != null) {
						quota.fallEffectList = this.fallEffectList.clone();
					}

				}else{

					quota.fallEffectLink = null;
					quota.fallEffectList = null;
					quota.fallEffectOptions = null;
					quota.fallEffectChapter = null;

				}

			}else{
				quota.fallEffectLink = new FallEffectLink();
				//快速赋值代码连接串
				quota.fallEffectLink.setLinkExpr(this.fallEffectLink.getLinkExpr());
				if (this.fallEffectList != null) {
					quota.fallEffectList = this.fallEffectList.clone();
				}
			}
		}

		return quota;
	}

	//特殊处理：如果定额下含有按定额费用百分比计算的内容，需要在其他内容计算完成之后再计算
	@Override
	protected int calcing(IProjectParam projParam) {
		int result = 0;
		try{
			if (this.hasChildren()) {
				// Non-Content children are skipped, and percentage contents are held back until
				// all others have calculated.
				List<Content> percentContList = new ArrayList<Content>();
				for (BaseItem item : this.getChildren()) {
					if (!(item instanceof Content))
						continue;
					Content content = (Content) item;
					if (content.isPercentContent()) {
						percentContList.add(content);
					} else {
						result = content.calc(projParam);
						if (result != 0) {
							break;
						}
					}
				}
				
				// A non-zero result ends the first loop early, leaving later children unvisited,
				// yet the percentage contents gathered so far still calculate; the last result is
				// returned.
				if (percentContList.size() > 0) {
					for (Content cont : percentContList) {
						result = cont.calc(projParam);
						if (result != 0) {
							break;
						}
					}
				}
				return result;
			}
		}catch(Exception e){
			result = 0;
		}
		return result;
	}

	//解除定额换算项下的材料替换明细项连接
	public void unlinkReplaceMateRef(){

		// QuotaAdjustDealer releases each adjustment's material links in the project's material
		// list; with no adjustments or no project nothing happens.
		if(isAdjustEmpty(this.quotaAdjustList))return;

		IBaseItem root = this.getRoot();

		if(root instanceof Project){

			MaterialList mateList = ((Project)root).getMaterialList();

			for(QuotaAdjust adjust:quotaAdjustList.getAdjList()){

				QuotaAdjustDealer.unlinkMateRef(this, mateList, adjust);

			}
		}
	}

	//连接定额换算项下的材料替换明细项
	public void linkReplaceMateRef(){

		// Counterpart of unlinkReplaceMateRef; each adjustment's material links are restored in
		// the project's material list.
		if(isAdjustEmpty(this.quotaAdjustList))return;

		IBaseItem root = this.getRoot();
		if(root instanceof Project){

			MaterialList mateList = ((Project)root).getMaterialList();

			for(QuotaAdjust adjust:quotaAdjustList.getAdjList()){

				QuotaAdjustDealer.linkMateRef(this, mateList, adjust);

			}
		}
	}

	//返回定额换算编号
	public String getAdjustNoString(){
		// A number of 0 gives an empty string; a negative number is still printed.
		if(quotaAdjustList!=null&&quotaAdjustList.getAdjustNo() !=0)return String.valueOf(quotaAdjustList.getAdjustNo());
		return "";
	}

	@Override
	public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode) {
		// Uses the project's parameters when none are passed and returns -2 when neither exists.
		projParam = this.validateProjParam(projParam);
		if (projParam == null) {
			return -2;
		}
		
		// 缓存此处的key，防止频繁处理
		String key = null;
		// Without an item code the key is FY.<TABCODE>.
		if (StringUtil.isStringEmptyOrNull(costItemCode)) {
			key = String.format("FY.%s", costTabCode.toUpperCase());
		} else {
			// 小数位从定额缓存中获取
			key = projParam.getQuotaCostTabTotalPreKey(false, costItemCode.toUpperCase());
			// When the cached key is unknown, the item key <code>.<TABCODE> is tried, then
			// HJ.<TABCODE> or FY.<TABCODE> by isSumCode; the result is cached under the
			// upper-cased item code. Example: item rgf, tab t1, isSumCode true tries rgf.T1, then
			// HJ.T1.
			if (!projParam.hasPrecisionKey(key)) {
				String precision = this.getPrecisionName(costItemCode, isSumCode);
				key = String.format(precision, costTabCode.toUpperCase());
				// 都没有精度时，取合计或费用的默认精度
				if (!projParam.hasPrecisionKey(key)) {
					precision = this.getPrecisionName("", isSumCode);
					key = String.format(precision, costTabCode.toUpperCase());
				}
				// 设置缓存
				projParam.setQuotaCostTabTotalPreKey(false, costItemCode.toUpperCase(), key);
			}
		}
		return projParam.getPrecision(key);
	}

	@Override
	public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode) {
		// No cache and no fallback here: the key is built once from the item code, or from HJ/FY,
		// and read as an audit precision; -2 without parameters.
		projParam = this.validateProjParam(projParam);
		String precision = this.getPrecisionName(costItemCode, isSumCode);
		return projParam != null ? projParam.getAuditPrecision(String.format(precision, costTabCode.toUpperCase())) : -2;
	}

	private IProjectParam validateProjParam(IProjectParam projParam) {
		if (projParam != null) {
			return projParam;
		}
		// 尝试获取项目参数
		IBaseItem root = this.getRoot();
		if (root instanceof Project) {
			return ((Project) root).getProjectParam();
		}
		return null;
	}

	private String getPrecisionName(String costItemCode, boolean isSumCode) {
		if (StringUtil.isStringEmptyOrNull(costItemCode)) {
			return isSumCode ? "HJ.%s" : "FY.%s";
		}
		return new StringBuilder(costItemCode).append(".%s").toString();
	}
	
	@Override
	public void recalcQty() {
		// Delegates to the formula; fQty must be non-null.
		this.fQty.recalc();
	}

	public List<ContentMemento> getContentMementoList(){
		// Returns a new empty list without a memento, so callers can iterate without a null check.
		if(quotaMemoto==null)return new ArrayList<ContentMemento>();
		return quotaMemoto.getContentMementoList();
	}

	public List<ContentMemento> getBackupMateCodeList(){
		// A memento is created from the current state on demand before its list is returned.
		if(quotaMemoto==null)this.backup();
		return quotaMemoto.getContentMementoList();
	}

	public void addZCSBContentToAdjustBackup(int index,Content zcSBContent){
		// Inserts a snapshot of the content at index in the memento's list; without a memento this
		// does nothing.
		if(quotaMemoto==null)return;
		ContentMemento cm = new ContentMemento(zcSBContent);
		quotaMemoto.getContentMementoList().add(index, cm);
	}
	
	public void setMementoModifyName(String newModifyName){
		if(this.quotaMemoto!=null)
			this.quotaMemoto.setModifyName(newModifyName);
	}

	public double getAuditTotalDiff(){
		IAudit audit = this.getAudit();
		// Falls back to the plain total when the audit is not a QuotaAudit.
		if(audit!=null&&audit instanceof QuotaAudit)return ((QuotaAudit)audit).getTotalDiff(this);
		return this.getTotal();
	}

	@Override
	public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
		// A summary registered for Quota replaces the inherited summing.
		AbstractSummary summary = CostItemSummaryAdapter.getInstance().getCostItemSummary(Quota.class);
		if (summary != null) {
			summary.addToSummary(this, valueSet, projectParam);
		} else {
			super.addToSummary(valueSet, projectParam);
		}
		// Regardless of which summing ran, a name containing one of the three phrases also adds
		// the total to YCPWF.
		if (this.getName() != null && (this.getName().contains(YCPLXTAZF) || this.getName().contains(YCPLXTRCSYF) || this.getName().contains(YDSPWJSYF))) {
			// 扬尘喷淋系统安装费、日常使用费及移动式喷雾机使用费汇总到YCPWF
			valueSet.add("YCPWF", this.getTotal());
		}
	}

	/**
	 * 将价格构成结果集输出到目标值集
	 * @param target
	 */
	public void copyPriceValueSetTo(IValueSet target) {
		// The target is cleared first, so earlier values do not mix with the breakdown.
		if(target!=null) {
			target.clear();
			priceValueSet.addTo(target);
		}
	}

	/**
	 * Overwrites only the flags starting with the case-sensitive prefix and leaves other target
	 * flags untouched.
	 */
	public void copyPriceValueSetTo(IValueSet target, String flagPrefix) {
		if(target==null||priceValueSet==null) {
			return;
		}
		Set<String> flags = priceValueSet.getFlags();
		if(flags==null||flags.isEmpty()) {
			return;
		}
		for(String flag:flags) {
			if(flag!=null&&flag.startsWith(flagPrefix)) {
				target.setValue(flag, priceValueSet.getValue(flag));
			}
		}
	}

	/**
	 * 判断定额下是否存在替换/换算项
	 * @return
	 */
	public boolean hasAdjusts(){

		if(isAdjustEmpty(this.quotaAdjustList))return false;
		return true;
	}

	/**
	 * 更新计算值并重新计算
	 *
	 * @param idPath
	 * @param qty
	 */
	@Override
	public void updateCalcQty(String idPath, double qty) {
		// The root must be a Project. The stored quantity for idPath is replaced and every stored
		// quantity is summed into the total expression, then the whole project recalculates.
		// Example: stored entries 2 and 3.5 give the expression "5.5". setQtyExpr is used rather
		// than setQty, so autoSum is unchanged and the lock still applies.
		Project project = (Project) this.getRoot();
		calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		if (this.calcValueSet == null) {
			calcValueSet = new ValueSet();
		}
		// Delete comes before add so the new value does not accumulate onto an old one under the
		// same key.
		calcValueSet.delete(idPath);
		calcValueSet.add(idPath, qty);
		//求和
		double allQty = 0;
		for (String flag : this.calcValueSet.getFlags()) {
			allQty += this.calcValueSet.getValue(flag);
		}
		//设置综合工程量计算
		this.setQtyExpr(String.valueOf(allQty));
		//计算
		project.calc();
	}

	/**
	 * 清理掉对应计算关联
	 *
	 * @param idPath
	 */
	@Override
	public void cleanCalcQty(String idPath) {
		// Removes only the stored entry; the quantity expression is not recomputed until the next
		// updateCalcQty.
		calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		if (this.calcValueSet == null) {
			this.calcValueSet = new ValueSet();
		}
		this.calcValueSet.delete(idPath);
	}

	/**
	 * Gives 0 when nothing has been stored yet.
	 */
	double sumCalcValue(){
		if(this.calcValueSet==null)return 0.0;
		//求和
		double allQty = 0;
		for (String flag : this.calcValueSet.getFlags()) {
			allQty += this.calcValueSet.getValue(flag);
		}
		return allQty;
	}

	public void unlinkCalc() {
		// Uses the nearest SpecListing above this quota and unlinks through its first
		// ICalcItemRelate extension only; without a SpecListing nothing happens.
		BaseItem bi = this.getOwnerItemByClass(SpecListing.class);
		if(bi==null)return;
		SpecListing spec = (SpecListing) bi;
		Iterator it = spec.getExtendItems().iterator();
		Object obj;
		while(it.hasNext()){
			obj = it.next();
			if(obj  instanceof ICalcItemRelate){
				unlinkCalcItems((ICalcItemRelate)obj);
				return;
			}
		}
	}

	private void unlinkCalcItems(ICalcItemRelate unlinkCalcItem) {
		if (unlinkCalcItem == null)
			return;

		// Unlinks only when this quota holds stored quantities.
		if (calcValueSet != null && calcValueSet.count()>0) {
			Set<String> flags = calcValueSet.getFlags();
			if(flags==null||flags.size()<=0)return;
			unlinkCalcItem.unLinkCalItem(this);
			return;
		}
	}

	@Override
	public Set<String> getCalcFlags() {
		Set<String> result = null;
		if (calcValueSet != null) {
			result = calcValueSet.getFlags();
		}
		return result;
	}

	//降效计算章节
	public String getFallEffectChapter() {
		return fallEffectChapter;
	}

	public void setFallEffectChapter(String fallEffectChapter) {
		this.fallEffectChapter = fallEffectChapter;
	}

	public String getFallEffectOptions() {
		return fallEffectOptions;
	}

	public void setFallEffectOptions(String fallEffectOptions) {
		this.fallEffectOptions = fallEffectOptions;
	}

	public FallEffectList getFallEffectList() {
		return fallEffectList;
	}

	public void setFallEffectList(FallEffectList list) {
		this.fallEffectList = list;
	}

	public QuotaAdjustList getQuotaAdjustList() {
		// Creates an empty list on first access, so this getter never returns null.
		if(quotaAdjustList==null) {
			quotaAdjustList = new QuotaAdjustList();
		}
		return quotaAdjustList;
	}

	public void setQuotaAdjustList(QuotaAdjustList quotaAdjustList) {
		// The old list's number is recycled and reset to 0 before the swap, but only when the
		// quota sits in a project.
		this.beforeRestQuotaAdjustList();
		this.quotaAdjustList = quotaAdjustList;
	}

	/**
	 * 设置Adjust时，回收掉原来Adjust中的Adjust NO
	 */
	public void beforeRestQuotaAdjustList() {
		// 有编号，才回收
		if (this.quotaAdjustList != null 
				&&  this.quotaAdjustList.getAdjustNo() > 0) {
			// 得到根节点
			IBaseItem root = this.getRoot();
			// 尝试回收一下
			if (root instanceof Project) {
				((Project) root).getQuotaAdjustNoCreator()
						.recyleQuotaAdjustNo(this.getQuotaDef(), this.getCode(),
								this.quotaAdjustList.getAdjustNo());
				// 将编号置为0
				this.quotaAdjustList.setAdjustNo(0);
			}
		}
	}

	public FallEffectLink getFallEffectLink() {
		return fallEffectLink;
	}

	/**
	 * @param quotaCoefAdjust
	 *            the quotaCoefAdjust to set
	 */
	public void setQuotaCoefAdjust(QuotaCoefAdjust quotaCoefAdjust) {
		this.quotaCoefAdjust = quotaCoefAdjust;
	}

	/**
	 * @return the quotaCoefAdjust
	 */
	public QuotaCoefAdjust getQuotaCoefAdjust() {
		return quotaCoefAdjust;
	}

	/**
	 * @return the autoSum
	 */
	public boolean isAutoSum() {
		return autoSum;
	}

	/**
	 * @param autoSum
	 *            the autoSum to set
	 */
	public void setAutoSum(boolean autoSum) {
		this.autoSum = autoSum;
	}

	/**
	 * 判断定额下是否使用组价
	 * @return
	 */
	public boolean isUseComponent() {
		return useComponent;
	}

	public void setUseComponent(boolean isComponent) {
		this.useComponent = isComponent;
	}

	//返回降效选择项的说明
	//示例:	  机械抽汽:1:3.1:;
	public String getFallEffectDiplay() {

		// For each colon-semicolon pair, the n-th colon matched with the n-th semicolon, the text
		// after the colon through the semicolon is appended. Example: "X:1:3.1:;" yields
		// "1:3.1:;". Null or blank options give an empty string.
		if (this.fallEffectOptions != null && this.fallEffectOptions.trim().length() > 0) {
			int start = this.fallEffectOptions.indexOf(":");

			//有选择的调整规则
			int end = this.fallEffectOptions.indexOf(";");
			StringBuffer sb = new StringBuffer();
			// The loop ends as soon as either delimiter runs out.
			while (start >= 0 && end >= 0) {
				sb.append(this.fallEffectOptions.subSequence(start + 1, end + 1));
				start = this.fallEffectOptions.indexOf(":", start + 1);
				end = this.fallEffectOptions.indexOf(";", end + 1);
			}
			return sb.toString();
		}
		return "";
	}

	//返回降效主定额列表
	public List<Quota> getMainQuotas() {

		return this.fallEffectLink == null ? null : this.fallEffectLink.getMainQuotas();
	}

	//返回降效次定额列表
	public List<Quota> getRefQuotas() {
		return this.fallEffectLink == null ? null : this.fallEffectLink.getRefQuotas();
	}

	//连接降效主定额
	void linkMainQuota(Quota quota) {
		// The link object is created on demand; this quota is recorded as the reference side of
		// the main quota.
		if (quota != null) {
			bindLink();
			this.fallEffectLink.linkMainQuota(quota,this);
		}
	}

	//连接降效次定额
	public void linkRefQuota(Quota quota) {
		if (quota != null) {
			bindLink();
			this.fallEffectLink.linkRefQuota(this,quota);
		}
	}

	//自动创建双向连接
	private void bindLink() {
		if (this.fallEffectLink == null) this.fallEffectLink = new FallEffectLink();
	}

	//清除无效的连接
	public void unbindLink() {

		// The link object is dropped once it holds no entries, so a null link means no links
		// remain.
		if (this.fallEffectLink != null && this.fallEffectLink.isEmpty()) {
			this.fallEffectLink = null;
		}
	}

	//删除一个连接
	public void unlinkMainQuota(Quota quota) {

		// Removes the main quota and drops an empty link.
		if (this.fallEffectLink != null) {
			this.fallEffectLink.unLinkMainQuota(quota);
			unbindLink();
			// Once the last main link is gone and the quantity was auto-summed, the quantity is
			// reset to "0" through the lock-checked setter.
			if (this.fallEffectLink == null && this.autoSum){
				setQtyExpr("0");
			}
		}
	}

	//删除一个连接
	public void unlinkRefQuota(Quota quota) {
		if (this.fallEffectLink != null) {
			this.fallEffectLink.unlinkRefQuota(this,quota);
			unbindLink();
		}
	}

	//删除所有主连接
	public void unlinkAllMainQuotas() {
		if (this.fallEffectLink != null) {
			this.fallEffectLink.unlinkAllMainQuotas(this);
			unbindLink();
		}
	}

	//删除所有次连接
	public void unlinkAllRefQuotas() {
		if (this.fallEffectLink != null) {
			this.fallEffectLink.unlinkAllRefQuotas(this);
			unbindLink();
		}
	}

	//通信所有连接的定额刷新
	private void notifyAllRefQuotas() {
		if (this.fallEffectLink != null) {
			this.fallEffectLink.notifyAllRefQuotas();
		}
	}

	//设置定额名称
	@Override
	public void setName(String name) {
		this.setName(name, false);

	}

	public void setName(String name, boolean unLock) {
		if (unLock) {
			super.setName(name);
			return;
		}

		IBaseItem root = this.getRoot();
		// The first naming, items outside a project and unLock all bypass the name lock; a changed
		// name also triggers ColorTagProc for name before it is stored.
		if (this.getName() == null || !(root instanceof Project)) {
			super.setName(name);
			return;
		}

		Project project = (Project) root;

		if (project.isQuotaNameLock()) {
			return;
		}

		if(!StringUtil.sameStr(name, getName()))
			ColorTagProc.autoSetValue(this, "name");
		super.setName(name);
	}

	/**
	 * 设置空的定额名称
	 */
	public void setEmptyQuotaName(){
		// Bypasses both the name lock and the ColorTagProc call.
		super.setName("");
	}

	/**
	 * 返回此定额是否连接了降效主定额, 是否为辅助定额
	 * @return
	 */
	public boolean isFallEffectRefQuota(){
		FallEffectLink link = this.getFallEffectLink();
		if(link==null)return false;
		return !CollectionUtil.isEmpty(link.getMainQuotas());
	}

	/**
	 * 返回此定额是否连接其他定额, 是否为主定额
	 * @return
	 */
	public boolean isFallEffectMainQuota(){
		FallEffectLink link = this.getFallEffectLink();
		if(link==null)return false;
		return !CollectionUtil.isEmpty(link.getRefQuotas());
	}

	@Override
	public String toString(){
		return new StringBuilder().append("定额【").append(this.getName()).append("】").toString();
	}

	/**
	 * 设置定额备忘录。
	 * @param quotaMemoto
	 *            定额备忘录
	 *
	 */
	public void setQuotaMemoto(QuotaMemento quotaMemoto) {
		this.quotaMemoto = quotaMemoto;
	}

	public void setMementoName(String origMemetoName) {
		if(quotaMemoto!=null)quotaMemoto.setName(origMemetoName);
	}

	public boolean hasMemento(){
		if(this.quotaMemoto!=null)return true;
		return false;
	}

	public QuotaMemento getMemento(){
		return this.quotaMemoto;
	}

	public Caption getOwnCaption(){

		BaseItem owner =  (BaseItem) this.getOwner();
		if(owner instanceof Listing){
			return ((Listing)owner).getOwnCaption();
		}
		return null;
	}

	/**
	 * 取得定额的显示名称
	 */
	@Override
	public String getDispName() {
		return this.getDisplayName();
	}
	
	public String getDisplayName() {
		String name = this.getName();
		
		IBaseItem root = this.getRoot();
		boolean isDisplay = false;
		if (root instanceof Project) {
			Project project = (Project) this.getRoot();
			isDisplay = project.getProjectParam().getBoolParam("定额名称显示肯换", false);
		}
		
		// The 定额名称显示肯换 parameter, default false, appends the standard adjustment names, but only
		// for system quotas that have adjustments.
		if (isDisplay && this.isSysQuota() && this.hasAdjusts()) {
			name = name + getStdAdjustStr();
		}
		
		return name;
	}
	
	/**
	 * 获取标准替换换算名称的值
	 * 
	 * @return
	 */
	public String getStdAdjustStr() {
		// Requires a non-null adjustment list. Blank names and concrete or automatic adjustments
		// are skipped, and each name appears once in first-seen order, in parentheses; for example
		// P, Q, P gives "(P)(Q)".
		List<QuotaAdjust> adjList = this.quotaAdjustList.getAdjList();
		Set<String> set = new HashSet<>();
		StringBuilder sb = new StringBuilder();
		for (QuotaAdjust adjust : adjList) {
			String stdAdjname = adjust.getStdAdjName();
			if ((StringUtil.isStringEmptyOrNull(stdAdjname)) || adjust.isConcreteAdjust() || adjust.isAutoAdjust()) {
				continue;
			}
			if (!set.contains(stdAdjname)) {
				sb.append("(").append(stdAdjname).append(")");
				set.add(stdAdjname);
			}
		}
		return sb.toString();
	}

	/**
	 * 设置编码
	 */
	@Override
	public void setCode(String code) {
		this.setCode(code, false);
	}

	/**
	 * 设置编码
	 */
	public void setCode(String code, boolean unLock) {
		IBaseItem root = this.getRoot();
		// An empty current code, a root that is not a Project, or unLock bypasses the code lock;
		// otherwise a locked project ignores the change.
		if (unLock || StringUtil.isStringEmptyOrNull(getCode()) || !(root instanceof Project)) {
			super.setCode(code);
			return;
		}
		Project project = (Project) root;
		if (project.isQuotaCodeLock()) {
			return;
		}
		super.setCode(code);
	}

	public Double getBaseValueByName(String name) {
		// Like getRateByName but returns the matching item's base value; here the table must not
		// be null.
		CostTab costTab = this.getCostTab();
		List<BaseItem> flatCalcCostItems = costTab.getChildren();
		for (BaseItem baseItem : flatCalcCostItems) {
			if (baseItem instanceof FlatCalcCostItem) {
				FlatCalcCostItem item = (FlatCalcCostItem)baseItem;
				if (item.getCode().equals(name)) {
					return item.getBase().getValue();
				}
			}
		}
		return new Double(0.0);
	}
	
	/**
	 * 是否逆向计算定额价格，即根据单价反算材料数量
	 * @return
	 */
	public boolean isReversePrice() {
		return reversePrice;
	}

	/**
	 * 设置逆向计算定额价格
	 * @param reversePrice
	 */
	public void setReversePrice(boolean reversePrice) {
		// Notifies only when the flag actually changes.
		if (reversePrice != this.reversePrice) {
			this.reversePrice = reversePrice;
			this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	public List<Content> getMataByRCJ(String rcj){
		// rcj is a comma-separated type list; returns null when the quota has no children.
		if(CollectionUtil.isEmpty(this.getChildren())) return null;
		String[] rcjTypes = rcj.split("\\,");
		Set<String> set = CollectionUtil.createSet(rcjTypes);
		// Type C also matches CB, Z and CS; for example "R,C" matches R, C, CB, Z and CS.
		for(String rcjType:rcjTypes) {
			if(StringUtil.sameStr(rcjType,"C")) {
				set.add("CB");
				set.add("Z");
				set.add("CS");
			}
		}
		//需要去重，避免出现多条相同材料的情况，主要反向材料可能出现这种情况
		List<Content> list = new ArrayList<>();
		List<BaseItem> items = getChildren();
		for(BaseItem item:items){
			if(item instanceof Content){
				Content content = (Content) item;
				// Each Content is listed once even when it appears more than once among the
				// children.
				if(list.contains(content)) continue;
				Material mate = content.getMaterial();
				if(mate != null && set.contains(mate.getRCJType())){
					list.add(content);
				}
			}
		}
		return list;
	}

	/**
	 * 根据代码获取公式计算表达式
	 * @param name
	 * @return
	 */
	public String getBaseExpByName(String name) {
		// The matching item's expression is rendered in SNO format on the shared
		// ExprFormatTypeCtrl, and the previous type is restored so other callers keep their
		// format.
		CostTab costTab = this.getCostTab();
		List<BaseItem> flatCalcCostItems = costTab.getChildren();
		for (BaseItem baseItem : flatCalcCostItems) {
			if (baseItem instanceof FlatCalcCostItem) {
				FlatCalcCostItem item = (FlatCalcCostItem)baseItem;
				if (item.getCode().equals(name)) {
					String exp;
					ExpressionFormat.FormatType type = ExprFormatTypeCtrl.getInstance().getType();
					ExprFormatTypeCtrl.getInstance().setType(ExpressionFormat.FormatType.SNO);
					exp = ExpressionFormat.formatExpression(item, ExprFormatTypeCtrl.getInstance().getType());
					ExprFormatTypeCtrl.getInstance().setType(type);
					return exp;
				}
			}
		}
		return "";
	}

	@Override
	public void qtyChanged(double oldQty, double newQty) {
		// Under a UNIT_PRICE listing the difference is multiplied by the listing quantity before
		// it reaches the contents; for example 4 to 6 under a listing of 10 passes 20.
		double difQty = newQty - oldQty;
		if (this.getOwner() instanceof Listing) {
			if ( ((Listing)this.getOwner()).getCalcType() == CalcType.UNIT_PRICE) {
				difQty *= ((Listing)this.getOwner()).getQty();
			}
		}
		this.addMateQty(difQty);
		this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		
	}

	@Override
	public MultyFormula getFormula() {
		return this.fQty;
	}

	@Override
	public void setFormula(MultyFormula formula) {
		// Replaces the formula without setting its owner or sending a notification.
		this.fQty = formula;
	}

	@Override
	public double getQty() {
		// Reads the formula total; the deprecated qty expression is used only when the formula is
		// null.
		if (fQty != null) {
			return fQty.getTotalQty();
		} else {
			return qty.getValue();
		}
	}
	
	/**
	 * 根据定额精度格式化定额工程量
	 * @return
	 */
	public String getFormatQty() {
		return formatQty(getQty());
	}

	/**
	 * 根据定额精度格式化定额单位工程量
	 * @return
	 */
	public String getUnitFormatQty() {
		double quotaQty = getQty();
		// The owner must be a Listing; under UNIT_PRICE the quota quantity is multiplied by the
		// listing quantity, so 0.5 under a listing of 20 formats as 10.
		Listing listing = (Listing)this.getOwner();
		if (listing.getCalcType() == CalcType.UNIT_PRICE) {
			quotaQty *= listing.getQty();
		}
		return formatQty(quotaQty);
	}

	/**
	 * 获取单位定额工程量
	 * @return
	 */
	public double getUnitQty() {
		double quotaQty = getQty();
		Listing listing = (Listing)this.getOwner();
		if (listing.getCalcType() == CalcType.UNIT_PRICE) {
			quotaQty *= listing.getQty();
		}
		return quotaQty;
	}

	/**
	 * 如果是单价定额返回单位定额工程量的定额合计，否则返回定额内容合计
	 * 
	 * @return
	 */
	public double getUnitTotal() {
		Listing listing = (Listing) this.getOwner();
		if (listing.getCalcType() == CalcType.UNIT_PRICE) {
			return getTotal() * listing.getQty();
		}
		return getTotal();
	}

	public double getUnitZJHZQY() {
		double total = 0;
		// ZHDJQY from the result set, 0 when absent, then scaled by the listing quantity like
		// getUnitQty.
		try {
			Double zjhzqy = this.getZJHZQY("ZHDJQY");
			total = zjhzqy == null ? 0 : zjhzqy.doubleValue();
		} catch (InvocationTargetException e) {
		}
		Listing listing = (Listing)this.getOwner();
		if (listing.getCalcType() == CalcType.UNIT_PRICE) {
			total *= listing.getQty();
		}
		return total;
	}

	public Integer getQtyDec() {
		int dec;
		// With QUOTA_QTY_WITH_ZERO on, the formula's own precision is used; otherwise the Qty
		// precision is read for a new blank Quota rather than this one. Outside a project the root
		// must be an IProjectParamStore.
		IBaseItem root = this.getRoot();
		if (root instanceof Project) {
			IProjectParam projectParam = ((Project) root).getProjectParam();
			boolean isQtyWithZero = projectParam.getBoolParam("QUOTA_QTY_WITH_ZERO", false);
			if(isQtyWithZero) {
				dec = this.fQty.getPrecision();
            } else {
            	dec = ((IProjectParamStore) root).getProjectParam().getPrecision(new Quota(),"Qty");
            }
		} else {
			dec = ((IProjectParamStore) root).getProjectParam().getPrecision(new Quota(),"Qty");
		}

		return dec;
	}
	
	public Integer getPureQtyDec() {
		return this.fQty.getPrecision();
	}
	
	/**
	 * 获取定额的单位用量
	 * @return
	 */
	public String getHasZeroUnitQty() {
		Listing listing = this.getOwnerByClass(Listing.class);
		// Divides by the nearest Listing quantity; without a listing or with a zero listing
		// quantity the raw quantity is formatted instead, so there is no division by zero.
		// Example: quota 12 under listing 4 gives 3.
		if (listing == null) {
			return formatQty(getQty());
		}
		double listingQty = listing.getQty();
		if (NumberUtil.doubleIsZero(listingQty)) {
			return formatQty(getQty());
		}
		return formatQty(getQty() / listingQty);
	}
	
	/**
	 * 获取格式化审核工程量
	 * @return
	 */
	public String getFormatAuditQty() {
		double auditQty = 0;
		IAudit audit = this.getAudit();
    	// Gives 0 unless the audit is a QuotaAudit.
    	if (audit != null && audit instanceof QuotaAudit) {
    		auditQty = ((QuotaAudit) audit).getAuditQty();
    	}
		return CostItemUtil.formatNum2String(auditQty);
	}

	/**
	 * 根据定额精度格式化定额工程量
	 * @return
	 */
	public String formatQty(double qty) {
		String res = "";
		IBaseItem root = this.getRoot();
		if (root instanceof Project) {
			IProjectParam projectParam = ((Project) root).getProjectParam();
			boolean isQtyWithZero = projectParam.getBoolParam("QUOTA_QTY_WITH_ZERO", false);
			// Inside a project the formula precision applies, and QUOTA_QTY_WITH_ZERO chooses
			// formatDecimal over roundDecimal; outside one a default format is used.
			int dec = this.fQty.getPrecision();
			res = isQtyWithZero ? FormatUtil.formatDecimal(Double.valueOf(qty), dec) : FormatUtil.roundDecimal(qty, dec);
		} else {
			//取默认精度
			res = StringUtil.formatDecimalByDef(qty);
		}
		// A trailing dot is stripped, so "5." becomes "5".
		if (res.endsWith(".")) {
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	/**
	 * 定额驱动量，原定额工程量
	 * @return
	 */
	public double getRealQty() {
		return this.fQty.getRealQty();
	}

	public double getQtyRatio() {
		return this.fQty.getRatio();
	}
	
	public double getSumRatio() {
		return fQty.getSumRatio();
	}

	/**
	 * @deprecated 取不到含引用式的Expression
	 * @return Expression
	 */
	@Deprecated
	public Expression getOldQtyExpression(){
		return this.qty;
	}

	public void clearOldQtyExpression() {
		this.qty = null;
	}

	@Override
	public void setCalcQty(CostItemRefQtyExpression qty) {
		// Null is ignored. A reference expression with the same idPath is replaced at its
		// position, keeping the formula order; otherwise the new one is appended.
		if (qty == null) {
			return;
		}
		List<CostItemRefQtyExpression> qtyExprByType = fQty.getQtyExprByType(CostItemRefQtyExpression.class);
		if (CollectionUtil.isEmpty(qtyExprByType)) {
			fQty.add(qty);
			return;
		}
		int index = 0,realIndex;
		for (index=0; index<qtyExprByType.size(); index++) {
			CostItemRefQtyExpression expr = qtyExprByType.get(index);
			if (StringUtil.sameStr(expr.getIdPath(), qty.getIdPath())) {
				break;
			}
		}
		if (index < 0 || index >= qtyExprByType.size()) {
			fQty.add(qty);
			return;
		}
		// The typed sub-list index differs from the full list index, so the position is looked up
		// again in fQty.
		realIndex = fQty.indexOf(qtyExprByType.get(index));
		fQty.remove(realIndex);
		fQty.insert(realIndex, qty);
	}

	@Override
	public void removeCalcQty(String idPath) {
		// Removes the first reference expression whose idPath matches; with no match the formula
		// is unchanged. The loop counts over the full list, so its index goes straight to remove.
		List<QtyExpression> qtyExpressionList = fQty.getQtyExpressionList();
		if (CollectionUtil.isEmpty(qtyExpressionList)) {
			return;
		}
		int index = 0;
		for (index=0; index<qtyExpressionList.size(); index++) {
			QtyExpression expr = qtyExpressionList.get(index);
			if (expr instanceof CostItemRefQtyExpression) {
				CostItemRefQtyExpression cExpr = (CostItemRefQtyExpression) expr;
				if (StringUtil.sameStr(cExpr.getIdPath(), idPath)) {
					break;
				}
			}
		}
		if (index < 0 || index >= qtyExpressionList.size()) {
			return;
		}
		fQty.remove(index);
	}

	/**
	 * 该结点下引用表达式里是否包含引用值
	 * @return 有引用值返回true
	 */
	public boolean hasRefQtyItem() {
		// True as soon as any entry is a reference expression; a null formula or empty list gives
		// false.
		if (fQty == null) {
			return false;
		}
		//引用定额量
        List<QtyExpression> qtyExpressionList = fQty.getQtyExpressionList();
		if (CollectionUtil.isEmpty(qtyExpressionList)) {
			return false;
		}
		for(QtyExpression qtyExpression : qtyExpressionList) {
			if (qtyExpression instanceof CostItemRefQtyExpression) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * 返回不带作者的备注
	 * 作者标识@@ 
	 */
	public String getRemarkWithoutAuthor() {
		return splitRemark(getRemark());
	}

    private static String splitRemark(String remark) {
        if (!StringUtil.isStringEmptyOrNull(remark)) {
            if (remark.indexOf("@@") != -1) {
                String[] remarks = remark.split("@@");
                remark = remarks[remarks.length - 1];
            }
        }
        return remark;
    }

    /**
	 * 去除所有的工程量表达式
	 */
	public void removeAllQtyExpr() {
		if (fQty == null) {
			return;
		}
		this.fQty.removeAll();
	}
	
	/**
	 * fQty 是否为空
	 * @return
	 */
	public boolean isExprEmpty() {
		// A null formula or an empty list counts as empty.
		if (fQty == null) {
			return true;
		}
		List<QtyExpression> expressionList = fQty.getQtyExpressionList();
        if (CollectionUtil.isEmpty(expressionList)) {
            return true;
        }
        QtyExpression qtyExpression = expressionList.get(0);
        // A single CaptionQtyExpression also counts as empty, so it takes no part in quantity
        // calculation or caching.
        if (expressionList.size() == 1 && qtyExpression instanceof CaptionQtyExpression) {
            // 只有一个Caption定额量，则不参与量计算也不参与记录cache
            return true;
        }
		return false;
	}
	
	//工程量表达式中是否引用清单量QDL
	public boolean hasQDLQtyItem() {
		// Searches every quantity expression for QDL after upper-casing, so lower-case qdl matches
		// as well.
		if (fQty == null) {
			return false;
		}
        List<QtyExpression> qtyExpressionList = fQty.getQtyExpressionList();
		if (CollectionUtil.isEmpty(qtyExpressionList)) {
			return false;
		}
		for(QtyExpression qtyExpression : qtyExpressionList) {
			String qtyExpr = qtyExpression.getQtyExpr();
			if (StringUtil.isStringEmptyOrNull(qtyExpr)) {
				continue;
			}
			qtyExpr = qtyExpr.toUpperCase();
			if (qtyExpr.contains("QDL")) {
				return true;
			}
		}

		return false;
	}
	
	//汇总系数中是否引用清单量QDL
	public boolean hasSumQDLQtyItem() {
		// Same search as hasQDLQtyItem, applied to each entry's sum instead of its expression.
		if (fQty == null) {
			return false;
		}
        List<QtyExpression> qtyExpressionList = fQty.getQtyExpressionList();
		if (CollectionUtil.isEmpty(qtyExpressionList)) {
			return false;
		}
		for(QtyExpression qtyExpression : qtyExpressionList) {
			String sum = qtyExpression.getSum();
			if (StringUtil.isStringEmptyOrNull(sum)) {
				continue;
			}
			sum = sum.toUpperCase();
			if (sum.contains("QDL")) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Without a list, returns null and nothing is adjusted or recalculated.
	 */
	public QuotaAdjust replaceAdjustAt(int index, String adjExpr, String stdAdjName, String dispAtQuota) throws BusinessException {
		if(quotaAdjustList == null) 
			return null;
		QuotaAdjust adjust = this.quotaAdjustList.replaceAdjustAt(index, adjExpr, stdAdjName, dispAtQuota);
		//执行调整处理
		this.doAdjust();
		//重算（运行所有计算）
		((Project)this.getRoot()).calc();
		return adjust;
	}
	
	public void replaceAdjustAt(int index, QuotaAdjust adjust) throws BusinessException {
		if(quotaAdjustList == null) 
			return ;
		this.quotaAdjustList.replaceAdjustAt(index, adjust);
		//执行调整处理
		this.doAdjust();
		//重算（运行所有计算）
		((Project)this.getRoot()).calc();
	}
	
	/**
	 * 界面显示换算项列表
	 * @return
	 */
	public boolean adjustVisible() {
		// Visible for system quotas and for "user" quotas, and then only when adjustments exist.
		if(!isSysQuota() && !"user".equalsIgnoreCase(this.getQuotaDef()))
			return false;
		if(!hasAdjusts())
			return false;
		return true;
	}
	
	public int getSno() {
		return sno;
	}
	public void setSno(int sno) {
		this.sno = sno;
	}
	
	/**
	 * 优先返回JJFHJ，没有则返回JXFHJ
	 * @return
	 */
	public double getJJFHJ(){
        // Prefers JJFHJ, then JXFHJ, else 0; both are read from the breakdown through
        // getValueByName.
        Double jjf = this.getValueByName("JJFHJ");
        if (jjf == null) {
            Double jxf = this.getValueByName("JXFHJ");

            return  jxf == null ? 0.0 : jxf.doubleValue();

        } else {
            return jjf;
        }

	}
	
	/**
	 * 获取本定额记录的辅机计算所属
	 * @return
	 */
	public BGJType getBgjType() {
		return bgjType;
	}

	/**
	 * 设置本定额记录的辅机计算所属
	 * @param bgjType
	 */
	public void setBgjType(BGJType bgjType) {
		if (bgjType != this.bgjType) {
			this.bgjType = bgjType;
			this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	@Override
	public void assign(IBaseItem src) {
		// Non-Quota sources are ignored. Scalar fields are copied first, then each Content child
		// is recreated and added. When the source is not template-based, its own table is copied
		// into a new FlatCostTab, and the memento, adjustment list and coefficient adjust are
		// cloned.
		if(!(src instanceof Quota))return;
		super.assign(src);
		Quota srcQuota = (Quota)src;
		this.quotaDef = srcQuota.quotaDef;
		this.autoSum = srcQuota.autoSum;
		this.bgjType = srcQuota.bgjType;
		this.calcType = srcQuota.calcType;
		this.calcUnit = srcQuota.calcUnit;
		this.reversePrice = srcQuota.reversePrice;
		this.template = srcQuota.template;
		this.useComponent = srcQuota.useComponent;
		this.workCode = srcQuota.workCode;
		this.rgCoef = srcQuota.rgCoef;
		this.price = srcQuota.price;
		// 复制材料子节点
		try {
			if (srcQuota.hasChildren()) {
				List<Content> contents = srcQuota.getChildrenByClass(Content.class);
				for (Content content : contents) {
					// Each new content is added as a child before its material, quantity
					// expression and coefficients are set.
					Content newContent = new Content();
					newContent.assign(content);
					this.add(newContent);
					newContent.setMaterial(content.getMaterial());
					newContent.setQtyExpr(content.getCalcQtyExp());
					newContent.setCalcPercent(content.isCalcPercent());
					newContent.setCoef(content.getCoef());
					newContent.setAdjustCoef(content.getAdjustCoef());
				}
			}
	
			// 复制计算表
			if (!srcQuota.isTemplateTab()) {
				// setCostTab takes ownership, marks this quota non-template and notifies the new
				// table.
				CostTab newTab = new FlatCostTab();
				newTab.assign(srcQuota.getCostTab());
				newTab.setOwner(this);// 设置当前Quota为计算表所有者
				this.setCostTab(newTab);
			}
	
			// 复制换算备忘录
			if (srcQuota.quotaMemoto != null) {
				this.setQuotaMemoto(srcQuota.quotaMemoto.clone());
			}
			// The source's number is registered as a duplicate in the source's project, this
			// quota's own old number is recycled by setQuotaAdjustList, and the cloned list is
			// marked as a duplicate copy.
			if (srcQuota.quotaAdjustList != null) {
				// 登记复制的编号
				IBaseItem root = srcQuota.getRoot();
				if (root instanceof Project) {
					((Project) root).getQuotaAdjustNoCreator().registerDupeQuotaAdjustNo(srcQuota.getQuotaDef(),
							srcQuota.getCode(), srcQuota.quotaAdjustList.getAdjustNo());
				}
				this.setQuotaAdjustList(srcQuota.quotaAdjustList.clone());
				this.markDupeAdjNo();
			}
	
			// 系数调整
			if (srcQuota.quotaCoefAdjust != null) {
				this.setQuotaCoefAdjust(srcQuota.quotaCoefAdjust.clone());
			}
	
			// 降效定额
			if (srcQuota.fallEffectList != null) {
				this.setFallEffectList(srcQuota.fallEffectList.clone());
			}
			if (srcQuota.fallEffectLink != null) {
				// As in clone, only the link expression is copied and live quota references are
				// not shared.
				this.fallEffectLink = new FallEffectLink();
				this.fallEffectLink.setLinkExpr(srcQuota.fallEffectLink.getLinkExpr());
			}
			if (srcQuota.fallEffectChapter != null) {
				this.fallEffectChapter = srcQuota.fallEffectChapter;
			}
			if (srcQuota.fallEffectOptions != null) {
				this.fallEffectOptions = srcQuota.fallEffectOptions;
			}
		} catch (CloneNotSupportedException e) {
			// A clone failure stops the remaining copies but keeps everything assigned so far.
			e.printStackTrace();
		}
	}

	//获取驱动量表达式
	public String getFallQtyExp() {
		return fallQtyExp;
	}

	public void setFallQtyExp(String fallQtyExp) {
		this.fallQtyExp = fallQtyExp;
	}

	/**
	 * 取得定额工作内容
	 * @return
	 */
	public String getWorkContent() {
		return this.workContent;
	}

	/**
	 * 设置定额工作内容
	 * @param workContent
	 * */
	public void setWorkContent(String workContent){
		this.workContent = workContent;
	}

	public void unlinkHNTRefQuotas() {
		if (this.fallEffectLink != null) {
			this.fallEffectLink.unlinkHNTRefQuotas(this);
		}
	}

	public void linkHNTRefQuota(Quota quota) {
		if (quota != null) {
			bindLink();
			this.fallEffectLink.linkHNTRefQuota(this, quota);
		}
	}

	/**
	 * 获取混凝土调整费
	 *
	 * @return
	 */
	public String getHNTTZF() {
		if (this.fallEffectLink == null) {
			return null;
		}
		return this.fallEffectLink.getHNTTZF();
	}

	public List<Quota> getHNTRefQuotas() {
		return this.fallEffectLink == null ? null : this.fallEffectLink.getHNTRefQuotas();
	}

	/**
	 * 获取人工调整系数
	 * 
	 * @return the rgCoef
	 */
	public double getRgCoef() {
		return rgCoef;
	}

	/**
	 * 设置人工调整系数
	 * 
	 * @param rgCoef
	 *            the rgCoef to set
	 */
	public void setRgCoef(double rgCoef) {
		this.rgCoef = rgCoef;
	}
	
	/**
	 * 计算调差
	 * @param sumPriceValueSet
	 * @param srcCostTab
	 * @param projParam
	 */
	private void calcTJJC(ValueSet sumPriceValueSet, CostTab srcCostTab, IProjectParam projParam) {
		// The settlement adjustment is optional: without a registered service nothing happens;
		// otherwise the service adjusts sumPriceValueSet for this quota under the "Quota" type.
		IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
		if(service == null) {
			return;
		}
		service.calcTJJC(this, sumPriceValueSet, "Quota", srcCostTab, projParam);
	}
	
	/**
	 * 添加换算/替换调整
	 * @param adjExpr
	 * 替换换算表达式
	 * @param stdAdjName
	 * 标准替换换算名称
	 * @param dispAtQuota 定额名称里的替换显示串
	 * @param needCalc 是否重算
	 * @return
	 * @throws BusinessException
	 */
	public QuotaAdjust addAdjust(String adjExpr, String stdAdjName, String dispAtQuota, boolean needCalc) throws BusinessException {
		//创建定额换算调整列表
		if (this.quotaAdjustList == null) {
			// Same as the three-argument addAdjust, but the project-wide calc runs only when
			// needCalc is true, so several additions can share one recalculation.
			this.setQuotaAdjustList(new QuotaAdjustList());
		}
		QuotaAdjust addAdjust = this.quotaAdjustList.addAdjust(adjExpr, stdAdjName, dispAtQuota);
		//执行调整处理
		this.doAdjust();
		//重算（运行所有计算）
		if (needCalc) {
			((Project)this.getRoot()).calc();
		}
		return addAdjust;
	}
}
