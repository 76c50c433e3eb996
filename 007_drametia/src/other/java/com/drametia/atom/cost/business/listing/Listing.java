/*
 * Holds one priced quantity item. It keeps a quantity formula, a unit price, a pricing mode,
 * feature lines and work-content lines, and its children are Quota items. afterCalc first adds
 * each Quota child into the result value set, then derives price and total according to the
 * pricing mode or a locked contract price, and writes the total back as "ALL". Most setters check
 * the owning Project's lock flags unless called with unLock, and changes to quantity, price or
 * mode send calcNotify messages up and down the tree. Control price and control total give a
 * baseline for the percentage deviation checks.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IProjectParamStore;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.constant.ListingExtendUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Child Quota items feed the sums in afterCalc and take quantity shifts through addMateQty.
 */
public class Listing extends CostItem implements IReCalcQty, IUpdateCalcQty, IBaseItemLevelProvider, IFormulaProvider {
	private static final long serialVersionUID = 4363387087333997120L;
	private String listingDef;

	/**
	 * Each direct Quota child is numbered from 1 by handleCalc and move; getDispSNo shows either
	 * this value or gSno, depending on a global parameter.
	 */
	private int sno;
	private int gSno;
	private String calcUnit;
	/**
	 * The constructor always creates this formula and sets its owner. getQty reads the deprecated
	 * qty expression only when this field is null.
	 */
	private MultyFormula fQty;
	@Deprecated
	private Expression qty;
	private double price;
	/**
	 * afterCalc also falls back to TOTAL_PRICE if the mode has become null.
	 */
	private CalcType calcType = CalcType.TOTAL_PRICE;
	private String subCode;
	private List<String> workContents = new ArrayList<String>();

	/**
	 * Cached lines, always rebuilt through genListingFeatures. getFeatures does not read this
	 * field; it recomputes the lines from the current quantity.
	 */
	private List<String> features = new ArrayList<String>();

	/**
	 * clone deep-copies each element of this list.
	 */
	private List<ListingFeature> featureList;
	/**
	 * Baseline captured by assignCtrlPriceData; getPriceCtrlRate measures price against it.
	 */
	private double ctrlPrice;
	private double ctrlTotal;
	private boolean mainCtrlItem;
	/**
	 * Created lazily by updateCalcQty and keyed by idPath; getCalcFlags returns null until the
	 * first call.
	 */
	private ValueSet calcValueSet;
	/**
	 * getOwnCaption uses this to find the Caption exactly one level above.
	 */
	private int level;

	private String sysUnit;// 系统包括单位,便于快速查找

	private String eqID; // 不进行持久化，工程导入清单时记录其原来的ID,

	private String zbjslb;

	private boolean isFeatureStandardModel;

	private String innerCode;

	/**
	 * The formula must exist and know its owner before any quantity call is made.
	 */
	public Listing() {
		fQty = new MultyFormula();
		fQty.setOwner(this);
		setLevel(1);
	}

	public String getInnerCode() {
		// An empty inner code falls back to the item code.
		if (StringUtil.isEmpty(innerCode)) {
			return getCode();
		}
		return innerCode;
	}

	public void setInnerCode(String innerCode) {
		this.innerCode = innerCode;
	}

	/**
	 * 从工程平台导入资料清单id，数据不持久化 <br>
	 */
	public String getEqID() {
		return eqID;
	}

	/**
	 * 设置清单对应工程的eqID
	 */
	public void setEqID(String eqID) {
		this.eqID = eqID;
	}

	public String getSysUnit() {
		return sysUnit;
	}

	public void setSysUnit(String sysUnit) {
		this.sysUnit = sysUnit;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * 获取清单类别(Caption 或 GrpListing) <br>
	 *  @return
	 */
	public String getListingDef() {
		return listingDef;
	}

	/**
	 * 设置清单类别(Caption 或 GrpListing) <br>
	 *  @param listingDef
	 */
	public void setListingDef(String listingDef) {
		this.listingDef = listingDef;
	}

	public String getCalcUnit() {
		return calcUnit;
	}

	public void setCalcUnit(String calcUnit) {
		setCalcUnit(calcUnit, false);
	}

	/**
	 * 设置清单单位(取整的单位) <br>
	 *  @param calcUnit
	 *  @param unLock
	 */
	public void setCalcUnit(String calcUnit, boolean unLock) {
		// The lock is checked only when a unit is already set, the root is a Project and unLock is
		// false, so the first assignment always goes through.
		IBaseItem root = getRoot();
		if (!unLock && (getCalcUnit() != null) && (root instanceof Project)) {
			Project project = (Project) root;
			if (project.isListingUnitLock()) {
				return;
			}
			this.calcUnit = calcUnit;
		} else {
			this.calcUnit = calcUnit;
		}
	}

	/**
	 * When fQty is present, the total quantity comes from it; otherwise the legacy expression is
	 * used.
	 */
	public double getQty() {
		if (fQty != null) {
			return fQty.getTotalQty();
		}
		return qty.getValue();
	}

	public String getFormatQty() {
		return formatQty(getQty());
	}

	/**
	 * Inside a Project, the decimal count comes from the formula's precision, and
	 * LISTING_QTY_WITH_ZERO selects formatDecimal over roundDecimal. A trailing dot is then
	 * stripped, so "12." becomes "12".
	 */
	public String formatQty(double qty) {
		String res = "";

		IBaseItem root = getRoot();
		if (root instanceof Project) {
			IProjectParam projectParam = ((Project) root).getProjectParam();
			boolean isQtyWithZero = projectParam.getBoolParam("LISTING_QTY_WITH_ZERO", false);

			int dec = fQty.getPrecision();
			res = isQtyWithZero ? FormatUtil.formatDecimal(Double.valueOf(qty), dec) : FormatUtil.roundDecimal(qty, dec);
		} else {
			res = StringUtil.formatDecimalByDef(qty);
		}

		if (res.endsWith(".")) {
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	/**
	 * 格式化清单审核工程量
	 * @return
	 */
	public String getFormatAuditQty() {
		// When there is no ListingAudit, the audited quantity is shown as 0.
		double auditQty = 0;
		IAudit audit = getAudit();
		if (audit != null && audit instanceof ListingAudit) {
			auditQty = ((ListingAudit) audit).getAuditQty();
		}
		return CostItemUtil.formatNum2String(auditQty);
	}

	/**
	 * 获取实算工程量 <br>
	 *  @return
	 */
	public double getRealQty() {
		return fQty.getRealQty();
	}

	/**
	 * 获取清单工程量的合取系数 <br>
	 *  @return
	 */
	public double getQtyRatio() {
		return fQty.getRatio();
	}

	/**
	 * 获取清单工程量的项目系数 <br>
	 *  @return
	 */
	public double getSumRatio() {
		return fQty.getSumRatio();
	}

	/**
	 * Returns the formula's total quantity expression as text.
	 */
	public String getQtyExprStr() {
		return fQty.getTotalQtyExpr();
	}

	/**
	 * 获取清单实算工程量表达式 <br>
	 *  @return
	 */
	public String getRealQtyExprStr() {
		return fQty.getRealQtyExpr();
	}

	/**
	 * Goes through setQtyExpr, so the project lock rules apply here too.
	 */
	public void setQty(Expression qty) {
		setQtyExpr(qty.getExpr());
	}

	public double getPrice() {
		return price;
	}

	/**
	 * 返回限额单价 <br>
	 *  @return
	 */
	public double getQYPrice() {
		// Divides the summed ZHDJQY value by the quantity; for example, 500 over a quantity of 4
		// gives 125. A zero quantity or a missing value gives 0.
		if (getQty() == 0) {
			return 0;
		}
		Double value = getResultValueSet().getValue("ZHDJQY");
		if (value == null) {
			return 0;
		}
		return value / getQty();
	}

	public void setPrice(double price) {
		// An item with children gets its price from afterCalc, unless the mode is CONSULTED_PRICE.
		if (hasChildren() && (calcType != CalcType.CONSULTED_PRICE)) {
			return;
		}

		// Only a real change is rounded to the project's Price precision and notified upward. The
		// root must be an IProjectParamStore for the cast to succeed.
		if (price != this.price) {
			IProjectParamStore control = (IProjectParamStore) getRoot();
			int priceDec = control.getProjectParam().getPrecision(this, "Price");
			this.price = FuncMath.roundFloatTo(price, priceDec);
			calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
			ColorTagProc.autoSetValue(this, "price");
		}
	}

	/**
	 * 取得定价方式 <br>
	 *  @return 定价方式
	 */
	public CalcType getCalcType() {
		return calcType;
	}

	/**
	 * 设置定价方式 <br>
	 *  @param calcType 定价方式
	 */
	public void setCalcType(CalcType calcType) {
		// Leaving UNIT_PRICE passes 1 − qty to the Quota children, and entering it passes qty − 1.
		// With a quantity of 5, entering UNIT_PRICE calls addMateQty(4). The notices then go up,
		// down and to the audit.
		if (this.calcType != calcType) {
			if (this.calcType == CalcType.UNIT_PRICE) {
				addMateQty(1 - getQty());
			} else if (calcType == CalcType.UNIT_PRICE) {
				addMateQty(getQty() - 1);
			}
			this.calcType = calcType;
			calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
			calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			calcAuditNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	public String getSubCode() {
		return ListingExtendUtil.getSubCode(this);
	}

	public void setSubCode(String subCode) {
		ListingExtendUtil.setSubCode(this, subCode);
	}

	/**
	 * The sub code is appended directly to the code, with no separator.
	 */
	public String getDispCode() {
		if (getSubCode() == null)
			return getCode();
		else
			return getCode() + getSubCode();
	}

	public List<String> getWorkContents() {
		return workContents;
	}

	public void setWorkContents(List<String> workContents) {
		this.workContents = workContents;
	}

	/** 获取过滤子项 */
	public List<BaseItem> getFilterChildren() {
		// Returns null when the children list is null; otherwise it returns a new list, possibly
		// empty, of the children accepted by the report filter.
		List<BaseItem> list = new ArrayList<BaseItem>();
		if (items == null)
			return null;
		for (BaseItem item : items) {
			if (ReportFilterUtil.isAddItem(item))
				list.add(item);
		}
		return list;
	}

	public void setQtyExpr(String value) {
		setQtyExpr(value, false);
	}

	/**
	 * 设置清单工程量 <br>
	 *  @param value
	 *  @param unLock
	 */
	public void setQtyExpr(String value, boolean unLock) {
		// The update is blocked only when the quantity lock is on and the input-quantity lock is
		// off. An empty current value does not bypass the check.
		IBaseItem root = getRoot();
		if (!unLock && (root instanceof Project)) {
			Project project = (Project) root;
			if (project.isListingQtyLock() && !project.isListingInputQtyLock()) {
				return;
			}
			setFomulaQtyExpr(value);
		} else {
			setFomulaQtyExpr(value);
		}
	}

	/**
	 * 设置清单系数 <br>
	 *  @param ratio
	 */
	public void setQtySumRatio(double ratio) {
		// With no formula, the sum ratio cannot be set, and getQtySumRatio reports the neutral
		// 1.0.
		if (fQty == null) {
			return;
		}
		fQty.setSumRatio(ratio);
	}

	public double getQtySumRatio() {
		if (fQty == null) {
			return 1.0d;
		}
		return fQty.getSumRatio();
	}

	/**
	 * Replaces every existing sub-expression with a single one whose sum is "1". It notifies
	 * downward only when there are children whose sums may depend on this quantity.
	 */
	private void setFomulaQtyExpr(String totalQty) {
		if (fQty != null) {
			fQty.removeAll();
			QtyExpression qtyExpression = new QtyExpression();
			qtyExpression.setSum("1");
			qtyExpression.setQtyExpr(totalQty);
			fQty.add(qtyExpression);
		} else {
			fQty = new MultyFormula(totalQty);
			fQty.setOwner(this);
		}
		calcNotify(this, IMessage.MsgType.UPMSG_TYPE);

		if (hasChildren()) {
			calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
		}
	}

	/**
	 * Only direct Quota children are adjusted, each by diffQty times its own quantity. For
	 * example, a diff of 4 with a Quota quantity of 0.5 adds 2.
	 */
	public void addMateQty(double diffQty) {
		if (!hasChildren()) {
			return;
		}
		for (BaseItem item : getChildren()) {
			if (item instanceof Quota) {
				Quota quota = (Quota) item;
				quota.addMateQty(diffQty * quota.getQty());
			}
		}
	}

	/**
	 * 清单子项统计和保存
	 */
	public int afterCalc(IProjectParam projParam) {
		// handleCalc must run first so the result value set already holds the children's sums
		// before price and total are derived.
		int result = handleCalc(projParam);
		try {

			// 根据定价方式进行相关计算
			int priceDec = projParam.getPrecision(this, "Price");
			int totalDec = projParam.getPrecision(this, "Total");
			int qtyDec = projParam.getUnitPre(this, "Qty", getCalcUnit());
			ValueSet resValueSet = getResultValueSet();

			if (calcType == null)
				calcType = CalcType.TOTAL_PRICE;

			IProgressSettlementService psService = (IProgressSettlementService) ServiceFactory
					.createService(IProgressSettlementService.class);
			// A contract-locked item takes its price from the contract "PRICE" property, and its
			// total is price × qty. In UNIT_PRICE mode, the whole result set is scaled by qty to
			// match that total.
			if (psService.isListingLockConstract(this)) {
				price = psService.getContractDoubleProp(this, "PRICE");
				getConsultedPrice(totalDec);

				if (calcType == CalcType.UNIT_PRICE) { // 组价清单
					resValueSet.multiple(getQty());// * rate，这里系数不用计算，因为工程量中已经处理；
					resValueSet.setValue("ALL", getTotal());
				}

			} else { // 普通计算

				switch (calcType) {
					case TOTAL_PRICE:
						getTotalPrice(priceDec, qtyDec, totalDec);
						break;
					case UNIT_PRICE: {
						getUnitPrice(priceDec, totalDec);
					}
						break;
					case CONSULTED_PRICE: {
						price = FuncMath.roundFloatTo(price, priceDec);
						// 处理暂估价或经审估算的计算
						getResultValueSet().setValue("RGTJJC",0);
						getConsultedPrice(totalDec);
					}

						break;
				}
			}

			// Every branch ends by overwriting ALL with the item's rounded total, so summaries
			// read that figure.
			resValueSet.setValue("ALL", getTotal());

		} catch (Exception e) {
			super.setTotal(0);
			result = 0;
		}

		return result;
	}

	/**
	 * 清单处理及计算 <br>
	 *  @param projParam
	 *  @return
	 */
	private int handleCalc(IProjectParam projParam) {
		int result = 0;
		// Quota children are numbered 1, 2, 3… in child order. Other children are neither numbered
		// nor summed.
		int sno = 1;
		try {

			if (hasChildren()) {
				Quota costItem;
				for (BaseItem item : getChildren()) {
					if (item instanceof Quota) {
						costItem = (Quota) item;
						costItem.setSno(sno++);
						costItem.addToSummary(getResultValueSet(), projParam);
					}
				}
			}

		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	/**
	 * 根据组成内容计算单价 <br>
	 * @param priceDec
	 * @param totalDec
	 */
	private void getUnitPrice(int priceDec, int totalDec) {
		// ALL is first replaced by the rounded price before scaling, so the total equals price ×
		// qty. At two decimals, an ALL of 12.345 becomes 12.35, and with a quantity of 10 the
		// total is 123.50.
		ValueSet rs = getResultValueSet();
		price = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", rs), priceDec);
		rs.setValue("ALL", price);
		rs.multiple(getQty());// * rate，这里系数不用计算，因为工程量中已经处理；
		double tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", rs), totalDec);
		super.setTotal(tempTotal);
	}

	/**
	 * 根据单价和数量来计算合计 <br>
	 * @param priceDec 
	 * @param qtyDec 
	 * @param totalDec 
	 */
	private void getTotalPrice(int priceDec, int qtyDec, int totalDec) {
		// The summed ALL becomes the total when the quantity is effectively zero, below 1e-6, and
		// in that case the price is 0.
		double tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", getResultValueSet()), totalDec);
		if (Math.abs(getQty()) > .000001) { // 值计算
			// The total is rebuilt from the formatted price times the formatted quantity using
			// BigDecimal HALF_UP, so the shown price × shown qty equals the total. At two
			// decimals, an ALL of 100 with a quantity of 3 gives a price of 33.33 and a total of
			// 99.99.
			price = FuncMath.roundFloatTo(tempTotal / getQty(), priceDec);
			String priceStr = FormatUtil.roundDecimal(getPrice(), priceDec);
			String qtyStr = FormatUtil.roundDecimal(getQty(), qtyDec);
			BigDecimal bd = new BigDecimal(priceStr).multiply(new BigDecimal(qtyStr));
			tempTotal = bd.setScale(Math.abs(totalDec), RoundingMode.HALF_UP).doubleValue();
			tempTotal = FuncMath.roundFloatTo(tempTotal, totalDec);
			super.setTotal(tempTotal);
		} else {
			price = 0;
			super.setTotal(tempTotal);
		}
	}

	/**
	 * 暂估价 <br>
	 * @param totalDec
	 */
	private void getConsultedPrice(int totalDec) {
		// The total is the stored price times the quantity, rounded to the total precision.
		double tempTotal = FuncMath.roundFloatTo(getPrice() * getQty(), totalDec);
		super.setTotal(tempTotal);
	}

	/**
	 * 清理所有与本项有关的引用； <br>
	 *  @param sender
	 */
	@Override
	public void beforeDelete(BaseItem sender) {
		// The sub code is returned to the pool and the owning Caption's audit is refreshed before
		// the base delete runs.
		recyleListingSubCode();
		//重新刷新审核
		BaseItem logicOwner = getLogicOwner();
		if(logicOwner instanceof Caption){
			Caption caption = (Caption) logicOwner;
			caption.calcAuditNotify(caption,IMessage.MsgType.UPMSG_TYPE);
		}
		super.beforeDelete(sender);
	}

	/**
	 * 回收清单子码
	 */
	public void recyleListingSubCode() {
		//只有处理工程是才会回收子码
		if(getRoot() instanceof Project){
			String realSubCode = getSubCode();
			if(realSubCode!=null){
				try{
					Project project = (Project) this.getRoot();
					project.getListingSubCodeCreator().recyleNumber(this.getCode(), realSubCode);
				}catch(Exception e){
					
				}
			}
		}
	}

	/**
	 * 根据清单定义取特征值<当工程量变化时，特征也变化> <br>
	 *  @return
	 */
	public List<String> getFeatures() {
		return ListingExtendUtil.getListingFeatures(this, getQty());
	}

	/**
	 * 清除项目特征 <br>
	 */
	public void clearFeatures() {
		setFeatures(new ArrayList<String>(), false);
	}

	/**
	 * 取当前缓存特征值 <br>
	 *  @return
	 */
	@Deprecated
	public List<String> getCurFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		setFeatures(features, false);
	}

	/**
	 * 设置项目特征 <br>
	 *  @param features
	 *  @param unLock
	 */
	public void setFeatures(List<String> features, boolean unLock) {
		// When the feature lock is on, the update is refused unless unLock is set, even if no
		// features exist yet.
		IBaseItem root = getRoot();
		if (!unLock && (root instanceof Project)) {
			Project project = (Project) root;
			if (project.isListingFeatureLock()) {
				return;
			}
			this.features = ListingExtendUtil.genListingFeatures(this, getQty(), features);
		} else {
			this.features = ListingExtendUtil.genListingFeatures(this, getQty(), features);
		}
	}

	/**
	 * 获取清单定价管控价 <br>
	 *  @return
	 */
	public double getCtrlPrice() {
		return ctrlPrice;
	}

	/**
	 * 设置清单定价管控价 <br>
	 *  @param ctrlPrice
	 */
	public void setCtrlPrice(double ctrlPrice) {
		this.ctrlPrice = ctrlPrice;
	}

	/**
	 * 获取清单定价管控总价 <br>
	 *  @return
	 */
	public double getCtrlTotal() {
		return ctrlTotal;
	}

	/**
	 * 设置清单定价管控总价 <br>
	 *  @param ctrlTotal
	 */
	public void setCtrlTotal(double ctrlTotal) {
		this.ctrlTotal = ctrlTotal;
	}

	/** 判断清单是否为主控清单 */
	public boolean isMainCtrlItem() {
		return mainCtrlItem;
	}

	/** 设置清单是否为主控清单 */
	public void setMainCtrlItem(boolean mainCtrlItem) {
		this.mainCtrlItem = mainCtrlItem;
	}

	/**
	 * 清单定价单价偏差率(%) <br>
	 *  @return
	 */
	public double getPriceCtrlRate() {
		// Returns a percentage at two decimals. For example, a price of 90 against a control price
		// of 100 gives −10. With a zero control price, the result is 0 if the price is also 0,
		// otherwise −100.
		if (!NumberUtil.doubleIsZero(ctrlPrice)) {
			return FuncMath.roundFloatTo(((price / ctrlPrice) - 1) * 100, -2);
		}

		return NumberUtil.doubleIsZero(price) ? 0 : -100;
	}

	/**
	 * 返回清单单价偏差率(%)是否低于清单设置的控制偏差率 <br>
	 *  @return
	 */
	public boolean isPriceCtrlRateLowCtrlRadio() {
		IBaseItem root = getRoot();
		if (!(root instanceof Project)) {
			return false;
		}
		// The threshold depends on whether the item is a main control item and whether its owner
		// is a StepCost. A value of 100 turns the check off. With a threshold of 15, a rate of −20
		// returns true and −10 returns false.
		double listingCtrlRatio = ((Project) root).getListingCtrlRatio(isMainCtrlItem(),
				getOwner() instanceof StepCost);
		if (NumberUtil.sameDouble(listingCtrlRatio, 100)) {
			return false;
		}
		if (getPriceCtrlRate() < -listingCtrlRatio) {
			return true;
		}
		return false;
	}

	/**
	 * 清单定价合计偏差率(%) <br>
	 *  @return
	 */
	public double getTotalCtrlRate() {
		// Uses the same rule as getPriceCtrlRate, applied to the total and control total.
		if (!NumberUtil.doubleIsZero(ctrlTotal)) {
			return FuncMath.roundFloatTo(((getTotal() / ctrlTotal) - 1) * 100, -2);
		}

		return NumberUtil.doubleIsZero(getTotal()) ? 0 : -100;
	}

	/**
	 * 返回清单合价偏差率(%)是否低于清单设置的控制偏差率 <br>
	 *  @return
	 */
	public boolean isTotalCtrlRateLowCtrlRadio() {
		IBaseItem root = getRoot();
		if (!(root instanceof Project)) {
			return false;
		}
		// Follows the same threshold rules as isPriceCtrlRateLowCtrlRadio, using the total
		// deviation rate.
		double listingCtrlRatio = ((Project) root).getListingCtrlRatio(isMainCtrlItem(),
				getOwner() instanceof StepCost);
		if (NumberUtil.sameDouble(listingCtrlRatio, 100)) {
			return false;
		}
		if (getTotalCtrlRate() < -listingCtrlRatio) {
			return true;
		}
		return false;
	}

	/**
	 * 开始编制定价的时候进行数据赋值 <br>
	 */
	public void assignCtrlPriceData() {
		// Takes the current price and total as the baseline for later deviation rates.
		ctrlPrice = price;
		ctrlTotal = getTotal();
	}

	/**
	 * 克隆方法 <br>
	 *  @return
	 *  @throws CloneNotSupportedException 
	 */
	@Override
	public Listing clone() throws CloneNotSupportedException {
		// The lists are rebuilt so that adding to or removing from the copy's lists does not touch
		// the original. ListingFeature elements are cloned one by one, while the strings are
		// shared.
		Listing listing = (Listing) super.clone();
		if (fQty != null) {
			listing.fQty = fQty.clone(); //clone过程请注意设置owner属性 
		}
		if (workContents != null) {
			listing.workContents = new ArrayList<String>();
			if (!workContents.isEmpty()) {
				for (String workContent : workContents) {
					listing.workContents.add(workContent);
				}
			}
		}

		if (features != null) {
			listing.features = new ArrayList<String>();
			if (!features.isEmpty()) {
				for (String feature : features) {
					listing.features.add(feature);
				}
			}
		}
		// 记录新对象featureList
		if (featureList != null) {
			listing.featureList = new ArrayList<ListingFeature>();
			if (!featureList.isEmpty()) {
				for (ListingFeature feature : featureList) {
					listing.featureList.add(feature.clone());
				}
			}
		}
		return listing;
	}

	/**
	 * 获取ListingFeature对象集合 <br>
	 *  @return
	 */
	public List<ListingFeature> getFeatureList() {
		return featureList;
	}

	/**
	 * 设置ListingFeature对象集合 <br>
	 *  @param featureList the featureList to set
	 */
	public void setFeatureList(List<ListingFeature> featureList) {
		this.featureList = featureList;
	}

	/**
	 * 项目取得的特征值 <br>
	 *  @return
	 */
	public String getFeature() {
		// Lines are joined with CRLF, and no separator follows the last line.
		StringBuilder sb = new StringBuilder();
		List<String> featurelst = getFeatures();
		if (featurelst != null) {
			for (int i = 0; i < featurelst.size(); i++) {
				sb.append(featurelst.get(i));
				if (i != (featurelst.size() - 1)) {
					sb.append("\r\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 以一行的形式展示特征值(特征值之间以空格分隔) <br>
	 *  @return
	 */
	public String getSingleLineFeature() {
		StringBuilder sb = new StringBuilder();
		List<String> featurelst = getFeatures();
		if (featurelst != null) {
			for (int i = 0; i < featurelst.size(); i++) {
				sb.append(featurelst.get(i));
				if (i != (featurelst.size() - 1)) {
					sb.append(' ');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 获取清单名称+特征值的全名称 <br>
	 *  @return
	 */
	public String getFullName() {
		StringBuilder sb = new StringBuilder();
		sb.append(getTagName());
		// The feature block follows the tag name on a new line only when it is not empty.
		if (!getFeature().equals("")) {
			sb.append("\r\n");
			sb.append(getFeature());
		}
		return sb.toString();
	}

	/**
	 * 累积报表调用所需集成清单名称、特征值和专业标签 <br>
	 *  @return
	 */
	public String getFullTagReportName() {
		StringBuilder sb = new StringBuilder();
		sb.append(getFullTagName());
		if (!getFeature().equals("")) {
			sb.append("\r\n");
			sb.append(getFeature());
		}
		return sb.toString();
	}

	// 清单全文本显示按缩进方式
	public String getFullNameInIndent() {
		StringBuilder sb = new StringBuilder();
		if (getName() != null) {
			sb.append(getName());
		}
		List<String> featurelst = getFeatures();
		if (featurelst != null) {
			for (int i = 0; i < featurelst.size(); i++) {
				// Each feature goes on its own line with a two-space indent; a null name is left
				// out.
				sb.append("\r\n  ");
				sb.append(featurelst.get(i));
			}
		}

		return sb.toString();
	}

	/**
	 * 获取包含专业标签的清单名称 <br>
	 *  @return
	 */
	public String getFullTagName() {
		GlobalParams params = GlobalParams.getParams();
		boolean listingTagName = params.getBoolParam("EXPORT_INCLUDETAG_NAME", false);

		StringBuilder sb = new StringBuilder();
		String listingName = getName();
		String tagID = getTagID();

		// The tag prefix is added only when EXPORT_INCLUDETAG_NAME is true and the name is not
		// empty. getTagName adds it whenever the name is not empty.
		if (listingTagName && !StringUtil.isStringEmptyOrNull(listingName)) {
			sb.append(tagID == null ? "" : tagID);
		}
		sb.append(listingName == null ? "" : listingName);
		return sb.toString();
	}

	/**
	 * 包含专业标签的全名称以缩进方式显示 <br>
	 *  @return
	 */
	public String getFullTagNameInIndent() {
		StringBuilder sb = new StringBuilder();
		sb.append(getFullTagName());
		List<String> featurelst = getFeatures();
		if (featurelst != null) {
			for (int i = 0; i < featurelst.size(); i++) {
				sb.append("\r\n  ");
				sb.append(featurelst.get(i));
			}
		}
		return sb.toString();
	}

	public void recalcQty() {
		// Delegates to the formula's own recalc.
		fQty.recalc();
	}

	/**
	 * 取得显示名称 <br>
	 *  @return 对象显示名称
	 */
	@Override
	public String getDispName() {
		return super.getDispName();
	}

	/**
	 * 获取带Tag编码的清单名称 <br>
	 *  @return
	 */
	public String getTagName() {
		StringBuilder sb = new StringBuilder();
		String listingName = getName();
		String tagID = getTagID();

		//清单名称为空的时候不添加前缀
		if (!StringUtil.isStringEmptyOrNull(listingName)) {
			//增加前缀 Tag
			sb.append(tagID == null ? "" : tagID);
		}

		sb.append(listingName == null ? "" : listingName);

		return sb.toString();
	}

	/**
	 * 报表调用的名称(带Tag编码的名称+特征值) <br>
	 *  @return
	 */
	public String getReportTagName() {
		return getFullName();
	}

	@Override
	public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
		// Besides the base summary, a name containing either fixed fragment also adds the total to
		// HJBHF or DXJXJCF.
		super.addToSummary(valueSet, projectParam);
		if (getName() != null) {
			if (getName().contains("环境保护")) {
				valueSet.add("HJBHF", getTotal());
			}
			if (getName().contains("大型机械设备检测")) {
				valueSet.add("DXJXJCF", getTotal());
			}
		}
	}

	@Override
	public void setName(String name) {
		setName(name, false);
	}

	/**
	 * 设置清单名称 <br>
	 *  @param name
	 *  @param unLock
	 */
	public void setName(String name, boolean unLock) {
		IBaseItem root = getRoot();
		// The name lock applies only once a name exists.
		if (!unLock && (getName() != null) && (root instanceof Project)) {
			Project project = (Project) root;
			if (project.isListingNameLock()) {
				return;
			}
			setListingName(name);
		} else {
			setListingName(name);
		}
	}

	private void setListingName(String name) {
		// 名称涉及汇总项时，通知上级重新计算
		if (!StringUtil.sameStr(getName(), name)) {
			// Notifies upward when the old or new name equals one of the two fragments exactly.
			// addToSummary, by contrast, uses a contains test.
			List<String> names = CollectionUtil.createList(new String[] { "环境保护", "大型机械设备检测" });
			if (names.contains(name) || names.contains(getName())) {
				calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
			}
		}
		super.setName(name);
		ColorTagProc.autoSetValue(this, "name");
	}

	/**
	 * 获取清单审核差异 <br>
	 *  @return
	 */
	public double getAuditTotalDiff() {
		// Without a ListingAudit, the whole total is counted as the difference.
		IAudit audit = getAudit();
		if (audit != null && audit instanceof ListingAudit) {
			return ((ListingAudit) audit).getTotalDiff(this);
		}
		return getTotal();
	}

	// 部分工程量计算时调用函数
	public void updateCalcQty(String idPath, double qty) {
		if (calcValueSet == null) {
			calcValueSet = new ValueSet();
		}
		// The entry is deleted before adding, so repeating the same idPath replaces the value
		// instead of accumulating it.
		calcValueSet.delete(idPath);
		calcValueSet.add(idPath, qty);
	}

	public Set<String> getCalcFlags() {
		Set<String> result = null;
		if (calcValueSet != null) {
			result = calcValueSet.getFlags();
		}
		return result;
	}

	/**
	 * 清理计算值 <br>
	 *  @param idPath
	 */
	public void cleanCalcQty(String idPath) {
	}

	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
		// Builds the audit item on demand so there is something to notify.
		if (getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(this, false);
		}

		super.calcAuditNotify(src, msg);
	}

	/**
	 * 获取清单审核工程量
	 * 注意：如果清单的工程量计算式中有关联外部数据，则该值有可能为空
	 * @return
	 */
	public Double getAuditQty() {
		// Returns null when there is no ListingAudit or the root is not a Project.
		IAudit audit = getAudit();
		if (!(audit instanceof ListingAudit)) {
			return null;
		}
		IBaseItem root = getRoot();
		if (!(root instanceof Project)) {
			return null;
		}
		Project project = (Project) root;

		ListingAudit la = (ListingAudit) audit;
		return la.getPrecsionAuditQty(this, project.getProjectParam());
	}

	@Override
	public String toString() {
		return "清单【" + getName() + "】";
	}

	/**
	 * 获取清单对应的小目 <br>
	 *  @return
	 */
	public Caption getOwnCaption() {
		// Scans earlier siblings backward from this item's position for the nearest Caption
		// exactly one level up; Captions at other levels are skipped. For example, an item at
		// level 3 matches a Caption at level 2. The result is null for other owner types or when
		// no Caption matches.
		BaseItem owner = (BaseItem) getOwner();
		if (owner instanceof GrpListing || owner instanceof StepCost) {
			int pos = owner.indexOf(this);
			//查找最近的小目
			for (int i = pos - 1; i >= 0; i--) {
				BaseItem item = owner.getItem(i);
				if (item instanceof Caption) {
					Caption caption = (Caption) item;
					if (caption.getLevel() == getLevel() - 1) {
						return caption;
					}
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * 设置清单编码 <br>
	 *  @param code
	 */
	@Override
	public void setCode(String code) {
		setCode(code, false);
	}

	/**
	 * 设置清单编码 <br>
	 *  @param code
	 *  @param unLock
	 */
	public void setCode(String code, boolean unLock) {
		IBaseItem root = getRoot();
		// The code lock applies only when a code is already present.
		if (!unLock && !StringUtil.isStringEmptyOrNull(getCode()) && (root instanceof Project)) {
			Project project = (Project) root;
			if (project.isListingCodeLock()) {
				return;
			}
			super.setCode(code);
		} else {
			super.setCode(code);
		}
	}

	/**
	 * 获取逻辑所属对象：清单特殊处理
	 * 如果清单隶属与清单，则清单逻辑隶属其小目，否则是其父节点
	 * @return
	 */
	public BaseItem getLogicOwner() {
		// Falls back to the direct owner when no Caption is found.
		Caption ownCaption = getOwnCaption();
		if (ownCaption == null) {
			return (BaseItem) getOwner();
		} else {
			return ownCaption;
		}
	}

	/**
	 * 取得公式 <br>
	 *  @return
	 */
	public MultyFormula getFormula() {
		return fQty;
	}

	/**
	 * 当清单工程量改变时，特征中如果有自动计算，则应该重新计算以更新
	 */
	public void qtyChanged(double oldQty, double newQty) {
		List<String> realFeature = null;
		// Features are read at the old quantity so that any lines derived from the quantity can be
		// regenerated for the new one.
		if (!NumberUtil.sameDouble(oldQty, newQty)) {
			realFeature = ListingExtendUtil.getListingFeatures(this, oldQty);
		}
		// In UNIT_PRICE mode, the quantity change is pushed to the Quota children. Going from 5 to
		// 8 calls addMateQty(3).
		if (calcType == CalcType.UNIT_PRICE) {
			addMateQty(newQty - oldQty);
			calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
		}

		if (realFeature != null) {
			features = ListingExtendUtil.genListingFeatures(this, newQty, realFeature);
		}
	}

	/**
	 * 获取旧版工程量表达式 <br>
	 *  @return the qty
	 */
	@Deprecated
	public Expression getOldQtyExpression() {
		return qty;
	}

	/**
	 * 设置清单工程量（包括系数的计算）
	 * @param formula
	 */
	public void setFormula(MultyFormula formula) {
		// The given formula is stored as is; its owner is not set here.
		fQty = formula;
	}

	/** 清除备注的作者信息 */
	public String getRemarkWithoutAuthor() {
		String remark = getRemark();
		// Keeps only the text after the last "@@": "a@@b@@note" becomes "note".
		if (!StringUtil.isStringEmptyOrNull(remark) && remark.indexOf("@@") != -1) {
			String[] remarks = remark.split("@@");
			remark = remarks[remarks.length - 1];
		}
		return remark;
	}

	/**
	 * 获取清单下面的子项所对应的序号
	 * @return the sno
	 */
	public int getSno() {
		return sno;
	}

	/**
	 * 设置清单下面的子项所对应的序号
	 * @param sno the sno to set
	 */
	public void setSno(int sno) {
		this.sno = sno;
	}

	@Override
	public boolean move(int curIndex, int newIndex) {
		// After the move, the Quota items in the moved range are renumbered, starting from the
		// moved item's old number and counting up when moving down, or down when moving up.
		// Non-Quota items in the range use no number.
		BaseItem item = getItem(curIndex);
		if (item instanceof Quota) {
			int curSno = ((Quota) item).getSno();
			boolean result = super.move(curIndex, newIndex);
			if (curIndex < newIndex) {
				for (int i = curIndex; i <= newIndex; i++) {
					BaseItem moveItem = getItem(i);
					if (moveItem instanceof Quota) {
						((Quota) moveItem).setSno(curSno++);
					}
				}
			} else {
				for (int i = curIndex; i >= newIndex; i--) {
					BaseItem moveItem = getItem(i);
					if (moveItem instanceof Quota) {
						((Quota) moveItem).setSno(curSno--);
					}
				}
			}
			return result;
		} else {
			return super.move(curIndex, newIndex);
		}
	}

	/**
	 * 获取专业分类码标识符 <br>
	 *  @return
	 */
	public String getZbjslb() {
		return zbjslb;
	}

	/**
	 * 设置专业分类码标识符 <br>
	 *  @param zbjslb
	 */
	public void setZbjslb(String zbjslb) {
		this.zbjslb = zbjslb;
	}

	/**
	 * @return the gSno
	 */
	public int getgSno() {
		return gSno;
	}

	/**
	 * @param gSno the gSno to set
	 */
	public void setgSno(int gSno) {
		this.gSno = gSno;
	}

	/**
	 * 返回显示编码是否为空 <br>
	 *  @return
	 */
	public boolean isEmptyListign() {
		// Empty means the display code, made of the code plus the sub code, is null or empty.
		return StringUtil.isStringEmptyOrNull(getDispCode());
	}

	//用于在其他地方显示清单序号的地方获取序号，序号为0时返回空。
	public String getDispSNo() {
		// Uses gSno or sno according to the global setting, and shows 0 as an empty string.
		int showSNO = 0;
		if (GlobalParamsUtils.isShowListingGSNo()) {
			showSNO = gSno;
		} else {
			showSNO = sno;
		}
		return showSNO == 0 ? "" : String.valueOf(showSNO);
	}

	/**
	 * 是否采用标准模式处理特征值 <br>
	 *  @return
	 */
	public boolean isFeatureStandardModel() {
		return isFeatureStandardModel;
	}
	
	public void setFeatureStandardModel(boolean isFeatureStandardModel){
		this.isFeatureStandardModel = isFeatureStandardModel;
	}

	public String getWorkContent() {
		// Work contents are joined with CRLF; a null list gives an empty string.
		StringBuilder sb = new StringBuilder();
		if(workContents != null){
			for(int i=0; i<workContents.size();++i){
				sb.append(workContents.get(i));
				if(i != workContents.size() - 1){
					sb.append("\r\n");
				}
			}
		}
		
		return sb.toString();
	}

}
