/*
 * Edits material properties in a project's material list, either in place or by cloning the
 * material and pointing only the quotas under a chosen range item at the clone. Quotas are
 * redirected by adding an adjustment expression of the form "[code_sub]|[code_sub]" to their
 * adjustment list and running doAdjust. A quota is in range when its Content's ID path starts with
 * the range item's ID path plus a dot. When enabled, materials that contain the edited one as a
 * component are also cloned with that component swapped, and their own in-range quotas are
 * redirected the same way. ChangeInfo holds the inputs for the instance path, which runs
 * genBrandMaterial, then the quota and component adjustments, then recalculates the project.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 材料修改处理
 *
 */
public class MaterialModifyDealer {

	/**
	 * Exact, case-sensitive property names for which needsChangeCode can return true; they differ
	 * from the short keys ("mc", "gg", "dw") that doModifyMateProp switches on.
	 */
	private static final String[] NEEDS_CHANGE_CODE_PROPERTIES = { "name", "mspec", "calcUnit" };

	// 判断单位是不是含百分比
	private static boolean isPercentMate(String calcUnit) {
		// The ASCII percent sign and the full-width one both count as a percentage unit; null or
		// any other text gives false.
		if (!"%".equals(calcUnit) && !"％".equals(calcUnit)) {
			return false;
		}
		return true;
	}

	/**
	 * 改变相关参数
	 *
	 */
	public static class ChangeInfo {
		/**
		 * The material whose users are redirected; genBrandMaterial clones it and changeMaterial
		 * scans its observers.
		 */
		private Material material; // 需要受到改变的材料
		private BaseItem curItem; // 当前节点
		private String brandSource; // 价格取源
		private ApplyRange range; // 应用范围
		/**
		 * Supplies the clone's price, optional name and spec, and its trade mark and factory;
		 * genBrandMaterial returns null while this is unset.
		 */
		private BrandDataModel brand;

		/**
		 * When true, changeMaterial also collects materials that use this one as a component and
		 * are not of type CS or CZ.
		 */
		private boolean needsApplyToBCP; // 是否应用到配比
		private boolean applyNameAndSpec; // 是否用品牌库中的名称与规格

		public ChangeInfo(Material material) {
			this.material = material;
		}

		/**
		 * changeMaterial reads curItem and range without a null check, so this must be called
		 * before it.
		 */
		public void applyIn(BaseItem curItem, ApplyRange range, boolean needsApplyToBCP) {
			applyIn(curItem, range);
			this.needsApplyToBCP = needsApplyToBCP;
		}
		public boolean isNeedsApplyToBCP() {
			return needsApplyToBCP;
		}

		private void applyIn(BaseItem curItem, ApplyRange range) {
			this.curItem = curItem;
			this.range = range;
		}

		/**
		 * Without this call the brand is null, and changeMaterial stops after collecting quotas
		 * because genBrandMaterial returns null.
		 */
		public void useFrom(String brandSource, BrandDataModel brand) {
			this.brandSource = brandSource;
			this.brand = brand;
		}
		
		/**
		 * When true, updatePropertyBy overwrites the clone's name and spec with the brand's
		 * material name and spec.
		 */
		public void useBrandNameAndSpec(boolean isUse) {
			this.applyNameAndSpec = isUse;
		}

		public Material getMaterial() {
			return material;
		}
		public BaseItem getCurItem() {
			return curItem;
		}
		public String getBrandSource() {
			return brandSource;
		}
		public ApplyRange getRange() {
			return range;
		}
		public BrandDataModel getBrand() {
			return brand;
		}
		public boolean isApplyNameAndSpec() {
			return applyNameAndSpec;
		}

	}

	/**
	 * Applies one edit to the material in place: "mc" sets the name, "gg" the spec, "dw" the unit,
	 * "rcj" the type via MaterialTypeUtil, "jg" the price, and "gf" the provider matched by
	 * display name. An unknown key changes no property but still reaches the source step and the
	 * notification.
	 */
	public static void doModifyMateProp(Material mate, String prop, String expectValue) {
		if ("mc".equals(prop)) {
			mate.setName(expectValue);
		} else if ("gg".equals(prop)) {
			mate.setMspec(expectValue);
		} else if ("dw".equals(prop)) { // 计量单位如果有百分比变化应该 直接修改含量
			// 单位其中一个是否含有百分比 同时另一个没有百分比则修改 含量
			boolean doQtyChange = (mate.isPercentMaterial() && !isPercentMate(expectValue)) || (!mate.isPercentMaterial() && isPercentMate(expectValue));
			if (doQtyChange) {
				List<IMessage> obList = mate.getObserverList();
				// oldQty runs parallel to obList so each Content can get its quantity back after
				// the unit change. Slots for non-Content observers stay 0 and are never read.
				double[] oldQty = new double[obList == null ? 0 : obList.size()];
				if (obList != null && !obList.isEmpty()) {
					for (int i = 0; i < obList.size(); i++) {
						IMessage mess = obList.get(i);
						if (mess instanceof Content) {
							Content messCont = (Content) mess;
							oldQty[i] = messCont.getCalcQty();
							// Quantities are saved and zeroed, the unit is changed and the
							// material's quantity cleared, and then each Content gets its saved
							// quantity back as a literal number instead of its former expression.
							messCont.setQtyExpr("0"); // 将含量清零
							messCont.setTotal(0);
						}
					}
				}

				mate.setCalcUnit(expectValue);

				mate.clearQty();

				if (obList != null && !obList.isEmpty()) {
					// 6 decimals apply when the material has no Project owner; otherwise the
					// project's "Qty" precision for Content applies. For example, at precision 3 a
					// saved 2.71828 is written back as a 3-decimal value.
					int qtyDec = 6;
					Project project = (Project) mate.getOwnerItemByClass(Project.class);
					if (project != null) { // 正常的数量精度
						qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
					}

					for (int i = 0; i < obList.size(); i++) {
						IMessage mess = obList.get(i);
						if (mess instanceof Content) {
							((Content) mess).setQtyExpr(FormatUtil.roundDecimal(oldQty[i], qtyDec));
						}
					}
				}
			} else {
				mate.setCalcUnit(expectValue);
			}
		} else if ("rcj".equals(prop)) {
			mate.setRCJType(MaterialTypeUtil.getRCJType(expectValue));
		} else if ("jg".equals(prop)) {
			try {
				// A value that is not numeric returns at once: no price, source or notification
				// change. A valid price also turns type "CB" into "CS".
				double expect = Double.valueOf(expectValue);
				mate.setMarketPrice(expect);
				if ("CB".equals(mate.getRCJType())) {
					mate.setRCJType("CS");
				}
			} catch (NumberFormatException e) {
				return; // 什么都不做
			}
		} else if ("gf".equals(prop)) { // 供货方式
			// The loop does not break, so if several providers share the name the last match wins;
			// no match leaves the provider as it was.
			for (MateProvider prov : MateProvider.values()) {
				if (prov.getName().equals(expectValue)) {
					mate.setMateProv(prov);
				}
			}
		}

		// Price and provider edits keep the material's source. Every other key, unknown ones
		// included, marks the material and every material holding it as a component as
		// ProjectMate.
		if (!"jg".equals(prop) && !"gf".equals(prop)) { // 如果不是修改 价格 ，供货方式，那么go on
			// 强制修改该材料
			mate.setMateSrc(MateSource.ProjectMate);

			List<IMessage> listOb = mate.getObserverList();
			if (listOb != null && !listOb.isEmpty()) {
				for (IMessage mess : listOb) {
					// 当 mess 是配比中的材料 那么将 配比中材料 也改为 添加的材料
					if (mess instanceof Content) {
						IBaseItem owner = ((Content) mess).getOwner();
						if (owner instanceof Material) {
							Material mateOwn = (Material) owner;
							mateOwn.setMateSrc(MateSource.ProjectMate);
						}
					}
				}
			}
		}

		// Observers are told upward on every path except the early return for a price that is not
		// numeric.
		mate.notify(mate, IMessage.MsgType.UPMSG_TYPE);
	}

	/**
	 * 在指定范围内修改材料属性
	 * 
	 * @param mate
	 * @param curItem
	 * @param range
	 * @param prop
	 * @param expectValue
	 * @param changeBCPContent
	 * @return
	 */
	public static Material modifyRangeMateProp(Material mate, BaseItem curItem, ApplyRange range, String prop, String expectValue, boolean changeBCPContent) {

		// Returns the original material unchanged when there is no current item, no CostItem owner
		// of the range class, or (outside PROJECT range) no Content observer.
		if (curItem == null) {
			return mate;
		}

		IBaseItem root = curItem.getRoot();
		List<IMessage> mateObList = mate.getObserverList();
		// The tree root must be a Project; the cast fails otherwise.
		Project project = (Project) root;
		BaseItem rangeItem = curItem.getOwnerItemByClass(range.getRangeClassType());
		if (!(rangeItem instanceof CostItem)) {
			return mate;
		}

		// For a range item with path "1.3" this gives "1.3.", so a Content at "1.3.7" matches but
		// one at "1.30.2" does not.
		String rootIdPath = getRootIdPath(rangeItem);

		// 如果只应用到工程直接进行修改即可
		if (range == ApplyRange.PROJECT) {
			// At PROJECT range the shared material is edited in place, so every user sees the
			// change and no quota needs an adjustment.
			doModifyMateProp(mate, prop, expectValue);
			return mate;
		} else {
			if (!checkMaterialOb(mateObList)) {
				return mate;
			}

			// The edit goes to a clone so that users outside the range keep the old values.
			Material newMate = cloneMaterialWithChildren(mate);
			doModifyMateProp(newMate, prop, expectValue);

			// 基于现实的表达式以及原先的表达式 构造
			String adjExpr = new StringBuilder("[").append(mate.getCode()).append('_').append(mate.getSubCode()).append("]|[").append(newMate.getCode()).append('_').append(newMate.getSubCode()).append(']').toString();

			// These two lists are parallel: runQuotaAdjusts pairs quotaList[i] with
			// adjExprList[i].
			List<Quota> quotaList = new ArrayList<Quota>();
			List<String> adjExprList = new ArrayList<String>();

			for (IMessage mateOb : mateObList) {
				if (mateOb instanceof Content) {
					Content cont = (Content) mateOb;
					if (cont.getOwner() instanceof Quota) {
						if (cont.getIDPath().startsWith(rootIdPath)) {
							Quota quota = (Quota) cont.getOwner();
							quotaList.add(quota);
							adjExprList.add(adjExpr);
						}
						// A Content owned by a quota is never treated as a component, whether or
						// not it is in range.
						continue;
					} else if (changeBCPContent && cont.getOwner() instanceof Material) {
						Material ownMate = (Material) cont.getOwner();
						if ("CS".equals(ownMate.getRCJType()) || "CZ".equals(ownMate.getRCJType())) { // 临时材料 免疫
							continue;
						} else {
							List<IMessage> bcpObList = ownMate.getObserverList();
							if (!checkMaterialOb(bcpObList)) {
								continue;
							}

							// The owner is cloned with mate swapped for newMate among its
							// components, and the owner's in-range quotas get their own expression
							// naming that clone.
							Material newOwnMate = cloneMaterialWithChildrenReplace(project.getMaterialList(), ownMate, mate, newMate);
							String bcpAdjExpr = new StringBuilder("[").append(ownMate.getCode()).append('_').append(ownMate.getSubCode()).append("]|[").append(newOwnMate.getCode()).append('_').
									append(newOwnMate.getSubCode()).append(']').toString();
							boolean found = false;
							for (IMessage bcpOb : bcpObList) {
								if (bcpOb instanceof Content) {
									Content bcpCont = (Content) bcpOb;
									if (bcpCont.getOwner() instanceof Quota) {
										if (bcpCont.getIDPath().startsWith(rootIdPath)) {
											Quota quota = (Quota) bcpCont.getOwner();
											quotaList.add(quota);
											adjExprList.add(bcpAdjExpr);
											found = true;
										}
									}
								}
							}

							// A clone that no in-range quota uses is removed from the list again.
							if (!found) { // 升高范围之后 这个材料没有应用到的地方，需要将它删除
								project.getMaterialList().delete(newOwnMate);
							}
						}
					}
				}
			}

			runQuotaAdjusts(quotaList, adjExprList);

			// Outside PROJECT range the caller gets the clone, not the original.
			return newMate;
		}
	}

	private static String getRootIdPath(BaseItem rangeItem) {
		return new StringBuilder(String.valueOf(((CostItem) rangeItem).getIDPath())).append(".").toString();
	}

	/**
	 * 应用范围界定 选定范围下面 材料进行了修改，同时定额含有材料 在ranageitem之下需要重新调整
	 * 
	 * @param materials
	 * @param prop
	 * @param item
	 */
	public static void reRunQuotaAdjusts(List<Material> materials, String prop, CostItem item) {
		// Only "rcj" edits need quotas re-adjusted; any other property, or a null item, returns at
		// once.
		if (item == null || !"rcj".equals(prop)) { // 非人材机 不用调整,这个范围是针对修改范围
			return;
		}

		if (CollectionUtil.isEmpty(materials)) {
			return;
		}

		String rootIdPath = getRootIdPath(item);

		List<Quota> quotaNeedAdjusts = new ArrayList<Quota>();

		// The set keeps each quota once even when several materials or Contents point to it, and
		// the list keeps first-seen order.
		Set<Quota> set = new HashSet<Quota>(); // 用于避免重复
		
		for (Material material : materials) {
			List<IMessage> observerList = material.getObserverList(); // 只针对直接含有该材料的定额
			if (CollectionUtil.isEmpty(observerList)) {
				continue;
			}
			
			for (IMessage mateOb : observerList) {
				if (mateOb instanceof Content) {
					Content cont = (Content) mateOb;
					if (cont.getOwner() instanceof Quota && cont.getIDPath().startsWith(rootIdPath)) {
						Quota quota = (Quota) cont.getOwner();
						if (!set.contains(quota)) {
							quotaNeedAdjusts.add(quota);
							set.add(quota);
						}
					}
				}
			}
			
		}
		
		// 针对 定额进行调整
		for (Quota quota : quotaNeedAdjusts) {

			try {
				// A BusinessException is printed, and the quota is still notified in both
				// directions.
				quota.doAdjust();
			} catch (BusinessException e) {
				e.printStackTrace();
			}

			quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		}

		// 重新计算工程
		CostItemUtil.calc(item);
	}

	/**
	 * Like the other overload, but all edits come through MaterialModifyInfo and a clone is always
	 * made, with no in-place shortcut for PROJECT range. Returns null, not mate, when it stops
	 * early.
	 */
	public static Material modifyRangeMateProp(Material mate, BaseItem curItem, MaterialModifyInfo info, boolean changeBCPContent) {

		if (curItem == null || info == null) {
			return null;
		}

		List<IMessage> mateObList = mate.getObserverList();
		if (!checkMaterialOb(mateObList)) {
			return null;
		}

		ApplyRange range = info.getRange();
		BaseItem rangeItem = curItem.getOwnerItemByClass(range.getRangeClassType());
		if (!(rangeItem instanceof CostItem)) {
			return null;
		}

		IBaseItem root = curItem.getRoot();
		Project project = (Project) root;
		MaterialList materialList = project.getMaterialList();

		// The clone is added to the material list here, before any in-range quota has been found.
		Material newMate = cloneMaterialByInfo(mate, materialList, info);

		String adjExpr = createAdjExpr(mate, newMate);

		String rootIdPath = getRootIdPath(rangeItem);

		List<Quota> quotaList = new ArrayList<Quota>();
		List<String> adjExprList = new ArrayList<String>();

		// 所有的关联到该材料的 定额 明细
		for (IMessage mateOb : mateObList) {
			if (mateOb instanceof Content) {
				Content cont = (Content) mateOb;
				if (cont.getOwner() instanceof Quota) {
					if (cont.getIDPath().startsWith(rootIdPath)) {
						Quota quota = (Quota) cont.getOwner();
						quotaList.add(quota);
						adjExprList.add(adjExpr);
					}
					continue;
				} else if (changeBCPContent && cont.getOwner() instanceof Material) {
					// Here types CS and CZ are skipped.
					Material ownMate = (Material) cont.getOwner();
					if ("CS".equals(ownMate.getRCJType()) || "CZ".equals(ownMate.getRCJType())) { // 临时材料 免疫
						continue;
					} else {
						List<IMessage> bcpObList = ownMate.getObserverList();
						if (!checkMaterialOb(bcpObList)) {
							continue;
						}

						Material newOwnMate = cloneMaterialWithChildrenReplace(materialList, ownMate, mate, newMate);
						String bcpAdjExpr = createAdjExpr(ownMate, newOwnMate);
						boolean found = false;

						for (IMessage bcpOb : bcpObList) {
							if (bcpOb instanceof Content) {
								Content bcpCont = (Content) bcpOb;
								if (bcpCont.getOwner() instanceof Quota) {
									if (bcpCont.getIDPath().startsWith(rootIdPath)) {
										Quota quota = (Quota) bcpCont.getOwner();
										quotaList.add(quota);
										adjExprList.add(bcpAdjExpr);
										found = true;
									}
								}
							}
						}

						if (!found) { // 升高范围之后 这个材料没有应用到的地方，需要将它删除
							materialList.delete(newOwnMate);
						}
					}
				}
			}
		}

		runQuotaAdjusts(quotaList, adjExprList);

		return newMate;
	}

	private static String createAdjExpr(Material mate, Material newMate) {
		// Produces the same "[code_sub]|[code_sub]" form that the StringBuilder chains build.
		return String.format("[%s_%s]|[%s_%s]", mate.getCode(), mate.getSubCode(), newMate.getCode(), newMate.getSubCode());
	}

	/**
	 * Each quota's adjustment list is created on demand, and a BusinessException for one quota
	 * does not stop the others.
	 */
	private static void runQuotaAdjusts(List<Quota> quotaList, List<String> adjExprList) {
		for (int i = 0; i < quotaList.size(); i++) {
			Quota quota = quotaList.get(i);
			if (quota.getQuotaAdjustList() == null) {
				quota.setQuotaAdjustList(new QuotaAdjustList());
			}
			try {
				quota.getQuotaAdjustList().addAdjust(adjExprList.get(i), null, null);
				quota.doAdjust();
			} catch (BusinessException e) {

			}
		}
	}

	/**
	 * The code falls back to the original code when the system code is empty, and the sub code is
	 * generated from the list for that code. Components share the original child materials and
	 * copy their calculated quantity expressions.
	 */
	private static Material cloneMaterialByInfo(Material orgMate, MaterialList mateList, MaterialModifyInfo info) {

		String mateCode = info.getModifyCode();
		String code = info.getSysCode();

		if (StringUtil.isStringEmptyOrNull(code)) {
			code = orgMate.getCode();
		}

		Material newMate = new Material();
		newMate.assign(orgMate);
		newMate.setCode(code);
		newMate.setMateCode(mateCode);
		newMate.setSubCode(mateList.genSubCode(code));
		newMate.setMateSrc(MateSource.ProjectMate);

		if (orgMate.hasChildren()) {
			for (BaseItem bItem : orgMate.getChildren()) {
				Content orgCont = (Content) bItem;
				Content newCont = new Content();
				newMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}

			// The price is derived from the components first, so a "jg" override further down wins
			// over it.
			newMate.calcMarketPrice();
		}

		// 进行材料的添加
		mateList.addMate(newMate);

		// 对新材料属性进行重置
		if (info.containsProp("gg")) {
			newMate.setMspec(info.getPropValue("gg"));
			// Name, spec and unit edits set MPMODIFIED; needsChangeCode then returns false for
			// this material.
			newMate.addMateFlag("MPMODIFIED");
		}

		if (info.containsProp("mc")) {
			newMate.setName(info.getPropValue("mc"));
			newMate.addMateFlag("MPMODIFIED");
		}

		if (info.containsProp("dw")) {
			newMate.setCalcUnit(info.getPropValue("dw"));
			newMate.addMateFlag("MPMODIFIED");
		}

		if (info.containsProp("jg")) {
			// "jg" must parse as a double or Double.valueOf throws. "rcj" is stored as given here,
			// without MaterialTypeUtil.
			newMate.setMarketPrice(Double.valueOf(info.getPropValue("jg")));
		}

		if (info.containsProp("rcj")) {
			newMate.setRCJType(info.getPropValue("rcj"));
		}

		return newMate;
	}

	private static boolean checkMaterialOb(List<IMessage> mateObList) {
		// The list must not be null. The result is true when at least one observer is a Content;
		// an empty list gives false.
		if (!mateObList.isEmpty()) {
			for (IMessage iMess : mateObList) {
				if (iMess instanceof Content) { // 包含观察者是含量，可以进行处理
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * material 我们首先将 所指定的 对象引用到，child ，如果包含
	 * 内容与 表达式 为原材料，然后进行复制
	 * 
	 * @param mateList
	 * @param orgOwnerMate
	 * @param orgSubMate
	 * @param subNewMate
	 */
	public static Material cloneMaterialWithChildrenReplace(MaterialList mateList, Material orgOwnerMate, Material orgSubMate, Material subNewMate) {
		// Each copied component keeps its fall-effect expression and calculated quantity
		// expression. Only the component whose material is the same instance as orgSubMate is
		// pointed at subNewMate.
		Material newOwnerMate = mateList.cloneMaterialNoChildren(orgOwnerMate);

		if (orgOwnerMate.hasChildren()) {
			for (BaseItem bItem : orgOwnerMate.getChildren()) {
				Content orgCont = (Content) bItem;
				Content newCont = new Content();
				newOwnerMate.add(newCont);
				newCont.setFallEffectExpr(orgCont.getFallEffectExpr());
				if (orgSubMate == orgCont.getMaterial()) {
					newCont.setMaterial(subNewMate);
				} else {
					newCont.setMaterial(orgCont.getMaterial());
				}
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}
			// 计算新的材料的市场价格
			newOwnerMate.calcMarketPrice();
			return newOwnerMate;
		} else {
			// An owner with no components is still returned as a bare clone.
			return newOwnerMate;
		}
	}

	/**
	 * 表达式引用材料与material明细层都要复制
	 * 
	 * @param orgMate
	 * @return
	 */
	public static Material cloneMaterialWithChildren(Material orgMate) {
		// Returns null unless the material is owned by a MaterialList, because the clone is made
		// through that list.
		if (!(orgMate.getOwner() instanceof MaterialList)) {
			return null;
		}

		MaterialList mateList = (MaterialList) orgMate.getOwner();
		Material newMate = mateList.cloneMaterialNoChildren(orgMate);
		if (orgMate.hasChildren()) {
			for (BaseItem bItem : orgMate.getChildren()) {
				Content orgCont = (Content) bItem;
				Content newCont = new Content();
				newMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}

			// 计算新的材料的市场价格
			newMate.calcMarketPrice();

			return newMate;
		} else {
			return newMate;
		}
	}

	/**
	 * At PROJECT range, newMate's components are copied into orgMate and newMate is deleted. At
	 * any other range, the in-range quotas using orgMate are redirected to newMate.
	 */
	public static void modifyRangeBCPMate(Material orgMate, Material newMate, CostItem curItem, ApplyRange range) {

		if (curItem == null || orgMate == null || newMate == null) {
			return;
		}

		IBaseItem root = curItem.getRoot();

		if (range == ApplyRange.PROJECT) { // 直接修改原材料的配比
			// Existing components are removed first, so orgMate ends with exactly newMate's
			// components.
			orgMate.clear();
			for (BaseItem tt : newMate.getChildren()) {
				if (tt instanceof Content) {
					Content orgCont = (Content) tt;
					Content newCont = new Content();
					orgMate.add(newCont);
					newCont.setMaterial(orgCont.getMaterial());
					newCont.setQtyExpr(orgCont.getCalcQtyExp());
				}
			}

			orgMate.calcMarketPrice();
			orgMate.setMateSrc(MateSource.ProjectMate);

			if (root instanceof Project) {
				Project project = (Project) root;
				// Here newMate only carried the new components and is dropped from the list once
				// they are copied.
				project.getMaterialList().delete(newMate);
				project.calc();
			}

			return;
		}

		Project project = (Project) root;
		BaseItem rangeItem = curItem.getOwnerItemByClass(range.getRangeClassType());
		if (!(rangeItem instanceof CostItem)) {
			return;
		}

		String rootIdPath = getRootIdPath(rangeItem);

		List<IMessage> mateObList = orgMate.getObserverList();
		if (!checkMaterialOb(mateObList)) {
			return;
		}

		// 基于现实的表达式以及原先的表达式 构造
		String adjExpr = null;
		if (orgMate.getMateSrc() == MateSource.SYSMate) {
			// A system material is referred to by code alone, for example "[C001]|[C001_3]"; a
			// project material also carries its sub code.
			adjExpr = new StringBuilder("[").append(orgMate.getCode()).append("]|[").append(newMate.getCode()).append('_').append(newMate.getSubCode()).append(']').toString();
		} else {
			adjExpr = new StringBuilder("[").append(orgMate.getCode()).append('_').append(orgMate.getSubCode()).append("]|[").append(newMate.getCode()).append('_').append(newMate.getSubCode())
					.append(']').toString();
		}

		List<Quota> quotaList = new ArrayList<Quota>();
		for (IMessage mateOb : mateObList) {
			if (mateOb instanceof Content) {
				Content cont = (Content) mateOb;
				if (!(cont.getOwner() instanceof Quota) || !cont.getIDPath().startsWith(rootIdPath)) {
					continue;
				}

				Quota quota = (Quota) cont.getOwner();
				if (quota.getQuotaAdjustList() == null) {
					quota.setQuotaAdjustList(new QuotaAdjustList());
				}

				quota.getQuotaAdjustList().addAdjust(adjExpr, null, null);
				quotaList.add(quota);
			}
		}

		if (!quotaList.isEmpty()) {
			for (Quota quota : quotaList) {
				try {
					quota.doAdjust();
				} catch (BusinessException e) {
				}
			}
		}

		// The whole project is recalculated once, after all quotas are adjusted.
		project.calc();
	}

	public static boolean checkBCPContent(Material mate1, Material mate2) {
		// Components are compared by position: a pair matches only with the same material instance
		// and an exactly equal double quantity. The same components in a different order compare
		// unequal.
		boolean result = (mate1.subSize() == mate2.subSize());
		if (!result) {
			return result;
		}

		for (int i = 0; i < mate1.subSize(); i++) {
			Content cont1 = (Content) mate1.getItem(i);
			Content cont2 = (Content) mate2.getItem(i);
			result = (cont1.getMaterial() == cont2.getMaterial()) && (cont1.getCalcQty() == cont2.getCalcQty());
			if (!result) {
				return result;
			}
		}

		return result;
	}

	private static boolean needsChangeCode(String modifyProp) {
		boolean flag = false;
		for (String prop : NEEDS_CHANGE_CODE_PROPERTIES) {
			if (prop.equals(modifyProp)) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	public static boolean needsChangeCode(Material material, String modifyProp) {
		if (material != null && needsChangeCode(modifyProp)) {
			String mateCode = material.getMateCode();
			String toTest = StringUtil.getStringWetherNull(mateCode).trim().toUpperCase();
			// The whole trimmed, uppercased code must be "B" plus three or more digits: " b1234 "
			// and "B001" match, "B12" does not.
			if (toTest.matches("B\\d{3,}")) { // B 编号的人材机查询材 应该不用更改
				return false;
			}
			// A material already flagged MPMODIFIED by an earlier edit needs no new code.
			return !material.isMateContainFlag("MPMODIFIED");
		}
		return false;
	}

	/**
	 * Clones the source with its components, applies the brand data, gives the clone the source's
	 * code and material code with a fresh sub code, and adds it to the list.
	 */
	public Material genBrandMaterial(ChangeInfo info) {
		Material source = info.getMaterial();
		BrandDataModel model = info.getBrand();
		if (source == null || model == null) {
			return null;
		}

		// 目前默认使用材料的形象
		if (!(source.getOwner() instanceof MaterialList)) {
			return null;
		}

		MaterialList materialList = (MaterialList) source.getOwner();

		Material brandMaterial = cloneMaterial(source);
		updatePropertyBy(brandMaterial, info.getBrandSource(), model, info.isApplyNameAndSpec());
		// Codes are filled before addMate, so the entry already carries its code and sub code when
		// it is added.
		fillMateCode(materialList, source, brandMaterial);

		materialList.addMate(brandMaterial);

		return brandMaterial;
	}

	private void fillMateCode(MaterialList materialList, Material source, Material brand) {
		brand.setCode(source.getCode());
		brand.setMateCode(source.getMateCode());
		brand.setSubCode(materialList.genSubCode(source.getCode()));
	}

	private void updatePropertyBy(Material material, String brandSource, BrandDataModel model, boolean needsApplyNameAndSpec) {
		if (needsApplyNameAndSpec) {
			material.setName(model.getMaterialName());
			material.setMspec(model.getSpec());
		}
		// As with a price edit in doModifyMateProp, type "CB" becomes "CS".
		if ("CB".equals(material.getRCJType())) {
			material.setRCJType("CS"); // 将（成本）去除
		}
		material.setMarketPrice(model.getPrice());

		// 品牌中的属性
		Brand brand = new Brand();
		brand.setTradeMark(model.getTradeMark());
		brand.setFactory(model.getFactory());

		material.setBrand(brand);
	}

	private Material cloneMaterial(Material orgMate) {

		Material newMate = new Material();
		newMate.assign(orgMate);
		newMate.setMateSrc(MateSource.ProjectMate);

		if (orgMate.hasChildren()) {
			for (BaseItem bItem : orgMate.getChildren()) {
				Content orgCont = (Content) bItem;
				Content newCont = new Content();
				newMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}

			// 计算新的材料的市场价格
			newMate.calcMarketPrice();
			return newMate;
		} else {
			return newMate;
		}
	}

	private void clearUnwantedProps(Material material) {
		material.setMonCode(null);
		material.setSource(null);
	}

	/**
	 * Collects in-range quotas and, if enabled, component owners, creates the brand material,
	 * redirects both groups, and recalculates the project.
	 */
	public void changeMaterial(ChangeInfo info) {
		if (info == null) {
			return;
		}

		BaseItem curItem = info.getCurItem();
		IBaseItem root = info.getCurItem().getRoot();
		Project project = (Project)root;
		Material material = info.getMaterial();
		ApplyRange range = info.getRange();
		BaseItem rangeItem = curItem.getOwnerItemByClass(range.getRangeClassType());
		if (!(rangeItem instanceof CostItem)) {
			return;
		}

		String rootIdPath = getRootIdPath(rangeItem);
		List<Content> contentList = getContents(material.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return;
		}

		List<Quota> quotas = new ArrayList<Quota>();
		// Component owners are not filtered by range here; applyAdjustToBCPMaterial checks the
		// range on each owner's own quotas.
		List<Material> bcpMaterials = new ArrayList<Material>();
		for (Content cont : contentList) {
			IBaseItem owner = cont.getOwner();
			if (owner instanceof Quota) {
				if (cont.getIDPath().startsWith(rootIdPath)) {
					Quota quota = (Quota) owner;
					quotas.add(quota);
				}
			} else if (info.isNeedsApplyToBCP() && owner instanceof Material) {
				Material ownMate = (Material) owner;
				if (isCSOrCZMate(ownMate)) {
					continue;
				} else {
					bcpMaterials.add(ownMate);
				}
			}
		}

		// No brand material is created when nothing would use it.
		if (quotas.isEmpty() && bcpMaterials.isEmpty()) {
			return;
		}

		// 第一步产生需要的材料， 然后调用添加材料后 再进行处理 add 方法中已经处理了默认的数据
		Material newMate = genBrandMaterial(info);
		if (newMate == null) {
			return;
		}

		// 基于替换表达式以及原先的表达式 构造 function
		String adjExpr = createAdjExpr(material, newMate);

		applyAdjustToQuota(quotas, adjExpr);
		applyAdjustToBCPMaterial(rootIdPath, material, bcpMaterials, newMate);
		project.calc();
	}

	/**
	 * An owner's clone is made only when its first in-range quota is found, and all of that
	 * owner's quotas share it. An owner with no in-range quota gets no clone, so nothing has to be
	 * deleted afterwards.
	 */
	private void applyAdjustToBCPMaterial(String rootIdPath, Material material, List<Material> bcpMaterials, Material newMate) {
		MaterialList list = (MaterialList) material.getOwner();
		for (Material ownMate : bcpMaterials) {
			List<Content> bcpContentList = getContents(ownMate.getObserverList());
			if (CollectionUtil.isEmpty(bcpContentList)) {
				continue;
			}

			String bcpAdjExpr = null;
			for (Content bcpCont : bcpContentList) {
				IBaseItem bcpOwner = bcpCont.getOwner();
				if (!(bcpOwner instanceof Quota) || !bcpCont.getIDPath().startsWith(rootIdPath)) {
					continue;
				}

				Quota quota = (Quota) bcpOwner;
				if (bcpAdjExpr == null) {
					Material newOwnMate = cloneMaterialWithChildrenReplace(list, ownMate, material, newMate);
					bcpAdjExpr = createAdjExpr(ownMate, newOwnMate);
				}

				doAdjust(quota, bcpAdjExpr);
			}

			// 不关系配比情况
		}
	}

	private void applyAdjustToQuota(List<Quota> quotas, String adjExpr) {
		for (Quota quota : quotas) {
			doAdjust(quota, adjExpr);
		}
	}

	/**
	 * The adjustment list is created on demand, and the quota is notified downward and then upward
	 * even when the adjustment throws.
	 */
	private void doAdjust(Quota quota, String adjExpr) {
		if (quota.getQuotaAdjustList() == null) {
			quota.setQuotaAdjustList(new QuotaAdjustList());
		}
		try {
			quota.getQuotaAdjustList().addAdjust(adjExpr, null, null);
			quota.doAdjust();
		} catch (BusinessException e) {
		}
		quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
		quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
	}

	private List<Content> getContents(List<IMessage> obList) {
		// Keeps only the Content observers, cast to Content.
		return TypeCastUtil.filterAndCastToType(obList, Content.class);
	}

	private boolean isCSOrCZMate(Material mate) {
		if ("CS".equals(mate.getRCJType()) || "CZ".equals(mate.getRCJType())) { // 临时材料
																				// 免疫
			return true;
		}

		return false;
	}

	/**
	 * Builds a one-property MaterialModifyInfo with a new material code and always updates
	 * component owners. The new code is registered with the project afterwards, even when
	 * modifyRangeMateProp returns null.
	 */
	public static Material modifyRangeSysMateProp(Material mate, String property, String value, BaseItem currentItem, ApplyRange range) {
		Project project = (Project)mate.getRoot();
		MaterialModifyInfo modifyInfo = new MaterialModifyInfo();
		String newMateCode = getMateCode(mate, currentItem);
		modifyInfo.modifyCode(newMateCode);
		modifyInfo.property(property, value);
		modifyInfo.range(range);
		Material modifyMate = modifyRangeMateProp(mate, currentItem, modifyInfo, true);
		MateCodeUtil.registerExtraNumber(project, newMateCode);
		return modifyMate;
	}

	private static String getMateCode(Material mate, BaseItem item) {
		// With automatic coding off, the new material keeps the original code and differs only by
		// its sub code.
		String result = mate.getCode();

		IBaseItem root = item.getRoot();
		if (CostItemUtil.isAutoBCMateCode()) { // 自动编码
			result = MateCodeUtil.getExtraMateCode((Project)root);
		}

		return result;
	}

	/**
	 * 从工程的已有的材料中进行筛选
	 * 
	 * @param mate
	 * @param value
	 * @return List<Material>
	 */
	public static List<Material> getMaterialsByMainPro(Material mate, String value) {
		// Returns the list's materials whose name, spec, unit, type and provider name equal mate's
		// ignoring case, and whose price equals value, skipping reverse materials. mate itself is
		// included when its own price equals value.
		List<Material> materials = new ArrayList<Material>();
		if (mate == null) {
			return materials;
		}
		Project project = (Project) mate.getRoot();
		MaterialList materialList = project.getMaterialList();
		// Without a material list, or with a null mate, the result is an empty list, never null.
		if (materialList == null) {
			return materials;
		}
		List<BaseItem> list = materialList.getChildren();
		for (BaseItem item : list) {
			Material material = (Material) item;
			// 如果是逆向材料不比较
			if (ReverseCLFUtil.isReverseMate(material)) {
				continue;
			}
			// 名称
			if (!StringUtil.sameStrIgnoreCase(mate.getName(), material.getName())) {
				continue;
			}
			// 规格
			if (!StringUtil.sameStrIgnoreCase(mate.getMspec(), material.getMspec())) {
				continue;
			}
			// 单位
			if (!StringUtil.sameStrIgnoreCase(mate.getCalcUnit(), material.getCalcUnit())) {
				continue;
			}
			// 价格
			if (!NumberUtil.sameDouble(Double.valueOf(value), material.getMarketPrice())) {
				continue;
			}
			// 类型
			if (!StringUtil.sameStrIgnoreCase(mate.getRCJType(), material.getRCJType())) {
				continue;
			}
			// 供货方式
			if (!StringUtil.sameStrIgnoreCase(mate.getMateProvName(), material.getMateProvName())) {
				continue;
			}

			materials.add(material);
		}
		return materials;
	}

}
