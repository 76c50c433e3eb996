/*
 * Applies a one-property edit (name, spec, unit, RCJ type, price or supplier) to a material and
 * spreads it to the quotas that use it inside an application range. The range is the owner of
 * curItem of the class given by the ApplyRange; its ID path plus "." is the prefix a Content's ID
 * path must start with to count as in range. One route edits the material in place and re-adjusts
 * the in-range quotas. Other routes clone the material and build "[old]|[new]" replacement
 * expressions per quota, which runQuotaAdjusts then applies. Set the range, prop and new value
 * before calling these methods.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MaterialModifyHelper {
	/**
	 * needsChangeCode(String) returns true only for an exact match with one of these strings.
	 */
	private static final String[] NEEDS_CHANGE_CODE_PROPERTIES = new String[] {"name", "mspec", "calcUnit"};
	private BaseItem curItem;
	private ApplyRange range;
	private String prop;
	private String newPropValue;
	private boolean changeBCPContent;		//是否同时修改包含该材料的上级材料
	
	public MaterialModifyHelper(BaseItem curItem, String expectValue) {
		super();
		this.curItem = curItem;
		this.newPropValue = expectValue;
	}
	
	public void setBaseItem(BaseItem curItem) {
		this.curItem = curItem;
	}

	public void setRang(ApplyRange range) {
		this.range = range;
	}

	public void setProp(String prop) {
		this.prop = prop;
	}

	public void setNewPropValue(String newPropValue) {
		this.newPropValue = newPropValue;
	}
	
	public void setChangeBCPContent(boolean changeBCPContent) {
		this.changeBCPContent = changeBCPContent;
	}

	/**
	 * Accepts both the ASCII "%" and the full-width "％"; null gives false.
	 */
	private static boolean isPercentMate(String calcUnit) {
		if (!"%".equals(calcUnit) && !"％".equals(calcUnit)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Dispatches on the prop key: mc name, gg spec, dw unit, rcj type, jg price, gf supplier name.
	 * An unknown key changes no field but still marks the source and notifies. A price that
	 * Double.valueOf cannot parse returns at once, before the notify. Example: prop "jg" with
	 * "12.5" on a CB material sets price 12.5 and type CS.
	 */
	private void doModifyMateProp(Material mate) {
		if ("mc".equals(this.prop)) {
			mate.setName(this.newPropValue);
		} else if ("gg".equals(this.prop)) {
			mate.setMspec(this.newPropValue);
		} else if ("dw".equals(this.prop)) {
			modifyMateUnit(mate);
		} else if ("rcj".equals(this.prop)) {
			mate.setRCJType(this.newPropValue);
		} else if ("jg".equals(this.prop)) {
			try {
				double expect = Double.valueOf(this.newPropValue);
				mate.setMarketPrice(expect);
				// 修改价格后，CB类材料改为CS
				if ("CB".equals(mate.getRCJType())) {
					mate.setRCJType("CS");
				}
			} catch (NumberFormatException e) {
				return;
			}
		} else if ("gf".equals(this.prop)) {
			mate.setMateProvName(this.newPropValue);
		}
		
		// Only non-price edits turn the material and its containing materials into project
		// materials.
		if (!"jg".equals(this.prop)) {
			mate.setMateSrc(MateSource.ProjectMate);
			changeBCPMateSrc(mate);
		}
		
		mate.notify(mate, IMessage.MsgType.UPMSG_TYPE);
	}
	
	/**
	 * Only owners that are Materials are re-marked; quota owners are left alone.
	 */
	private void changeBCPMateSrc(Material mate) {
		List<Content> contents = getContents(mate.getObserverList());
		if(CollectionUtil.isEmpty(contents)) {
			return ;
		}
		
		for (Content content : contents) {
			if (content.getOwner() instanceof Material) {
				Material mateOwn = (Material) content.getOwner();
				mateOwn.setMateSrc(MateSource.ProjectMate);
			}
		}
	}
	
	/**
	 * When the unit crosses the percent boundary, each content's calculated quantity is saved and
	 * its expression and total are zeroed. The unit is then changed and the material's quantity
	 * cleared, and each expression is rewritten as its saved number. This keeps the amounts the
	 * same under the new unit's meaning. A change such as "kg" to "t" only sets the unit.
	 */
	private void modifyMateUnit(Material mate) {
		boolean doQtyChange = canDoQtyChange(mate);
		
		// 百分比单位与非百分比单位互换时，需按原计算量重置用量表达式
		if (!doQtyChange) {
			mate.setCalcUnit(this.newPropValue);
			return ;
		}
		
		List<Content> contents = getContents(mate.getObserverList());
		// Indexed in step with contents; a null list gives a zero-length array.
		double[] oldQty = new double[contents == null ? 0 : contents.size()];
		if(!CollectionUtil.isEmpty(contents)) {
			for (int i = 0; i < contents.size(); i++) {
				Content content = contents.get(i);
				oldQty[i] = content.getCalcQty();
				content.setQtyExpr("0");
				content.setTotal(0.d);
			}
		}
		
		mate.setCalcUnit(this.newPropValue);
		mate.clearQty();
		
		if(!CollectionUtil.isEmpty(contents)) {
			modifyContentQtyExpr(mate, contents, oldQty);
		}
	}

	private boolean canDoQtyChange(Material mate) {
		// XOR: true only when exactly one side is a percent unit, e.g. "%" to "kg" gives
		// true^false = true, while "kg" to "t" gives false.
		return mate.isPercentMaterial() ^ isPercentMate(this.newPropValue);
	}
	
	private void modifyContentQtyExpr(Material mate,
			List<Content> contents, double[] oldQty) {
		// Falls back to 6 decimals when the material has no Project owner; otherwise the project's
		// Qty precision for Content is used.
		int qtyDec = 6;
		Project project = (Project) mate.getOwnerItemByClass(Project.class);
		if (project != null) {
			qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
		}
		
		for (int i = 0; i < contents.size(); i++) {
			contents.get(i).setQtyExpr(FormatUtil.roundDecimal(oldQty[i],qtyDec));
		}
	}
	
	/**
	 * In-place route: returns without change if curItem is null or the range yields no ID path.
	 * After the edit, each distinct in-range quota is adjusted and notified, then the project is
	 * recalculated once.
	 */
	public void modifyRangeProjectMate(Material mate) {
		if (curItem == null) {
			return ;
		}
		String rootIdPath = getRootIdPath();
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return ;
		}
		// The observer list is read before the edit, so later steps work on the contents that
		// existed beforehand.
		List<Content> contObList = getContents(mate.getObserverList());
		
		// 先修改材料属性，再对范围内的子目统一进行调整
		doModifyMateProp(mate);

		List<Quota> quotaNeedAdjusts = new ArrayList<>();
		genQuotaNeedAdjusts(contObList, rootIdPath, quotaNeedAdjusts);
		doQuotaAdjust(quotaNeedAdjusts);
	}
	
	/**
	 * 克隆材料并修改属性，生成范围内子目以新材料替换原材料的调整表达式
	 */
	public Tuples<Quota, String> modifyRangeOtherMate(Material mate) {
		if (curItem == null) {
			return null;
		}
		String rootIdPath = getRootIdPath();
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return null;
		}
		List<Content> contentList = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return null;
		}
		
		// Returns null unless the material is owned by a MaterialList; the clone joins that same
		// list.
		Material newMate = cloneMaterialWithChildren(mate);
		// 基于原材料进行属性修改
		doModifyMateProp(newMate);
		// E.g. code C001, sub-code 1 and a clone with sub-code 2 give "[C001_1]|[C001_2]".
		String adjExpr = createAdjExpr(mate, newMate);
		Tuples<Quota, String> quotaAdjExprTuple = Tuples.create();
		
		for (Content cont : contentList) {
			IBaseItem owner = cont.getOwner();
			if (owner instanceof Quota) {
				// The trailing "." in rootIdPath keeps sibling paths out: with prefix "1.2.", path
				// "1.2.5" matches but "1.23.4" does not.
				if (cont.getIDPath().startsWith(rootIdPath)) {
					Quota quota = (Quota) owner;
					quotaAdjExprTuple.addTuple(quota, adjExpr);
				}
				continue;
			} else if (this.changeBCPContent && owner instanceof Material) {
				// Casts the root to Project without a check, so the root must be a Project here.
				Project project = (Project) (this.curItem.getRoot());
				Material ownMate = (Material) owner;
				if (isCSOrCZMate(ownMate)) {
					continue;
				}
				
				List<Content> bcpContentList = getContents(ownMate.getObserverList());
				if (CollectionUtil.isEmpty(bcpContentList)) {
					continue;
				}
				
				Material newOwnMate = cloneMaterialWithChildrenReplace(project.getMaterialList(), ownMate, mate, newMate);
				String bcpAdjExpr = createAdjExpr(ownMate, newOwnMate);
				boolean found = false; 
				for (Content bcpCont : bcpContentList) {
					IBaseItem bcpOwner = bcpCont.getOwner();
					if (!(bcpOwner instanceof Quota)) {
						continue;
					}

					if (bcpCont.getIDPath().startsWith(rootIdPath)) {
						Quota quota = (Quota) bcpOwner;
						quotaAdjExprTuple.addTuple(quota, bcpAdjExpr);
						found = true;
					}
				}
				
				if(!found) {
					project.getMaterialList().delete(newOwnMate);
				}
			}
		}
		
		return quotaAdjExprTuple;
	}
	
	/**
	 * A null RCJ type gives false.
	 */
	private boolean isCSOrCZMate(Material mate) {
		if ("CS".equals(mate.getRCJType()) || "CZ".equals(mate.getRCJType())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps only the observers that are Contents, cast to that type.
	 */
	private List<Content> getContents(List<IMessage> obList) {
		return TypeCastUtil.filterAndCastToType(obList, Content.class);
	}
	
	/**
	 * Yields null when no owner of the range class is found or when that owner is not a CostItem.
	 * Example: an owner path "1.2" returns "1.2.".
	 */
	private String getRootIdPath() {
		BaseItem rangeItem = curItem.getOwnerItemByClass(this.range.getRangeClassType());
		if (rangeItem instanceof CostItem) {
			return new StringBuilder(String.valueOf(((CostItem) rangeItem).getIDPath())).append(".").toString();
		} else {
			return null;
		}
	}
	
	/**
	 * A quota can hold several contents of the same material, so each quota is listed once.
	 */
	private void genQuotaNeedAdjusts(List<Content> contObList, String rootIdPath, List<Quota> quotaNeedAdjusts) {
		for (Content content : contObList) {
			IBaseItem owner = content.getOwner();
			if (!(owner instanceof Quota)) {
				continue;
			}

			if (content.getIDPath().startsWith(rootIdPath)) {
				Quota quota = (Quota) owner;
				if (!quotaNeedAdjusts.contains(quota)) {
					quotaNeedAdjusts.add(quota);
				}
			}
		}
	}
	
	/**
	 * A failed doAdjust only prints its trace; the quota is still notified down and then up. The
	 * project is recalculated once, after all quotas.
	 */
	private void doQuotaAdjust(List<Quota> quotaNeedAdjusts) {
		for (Quota quota : quotaNeedAdjusts) {
			try {
				quota.doAdjust();
			} catch (BusinessException e) {
				e.printStackTrace();
			}
			quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		}
		
		((Project) curItem.getRoot()).calc();
	}

	public Material cloneMate(MaterialModifyInfo info, Material mate) {
		// With no info this is a plain clone with children; otherwise the clone takes the info's
		// code and properties and joins the project material list.
		if (info == null) {
			return cloneMaterialWithChildren(mate);
		}
		Project project = ((Project)this.curItem.getRoot());
		return cloneMaterialByInfo(mate, project.getMaterialList(), info);
	}
	
	/**
	 * Does the same as modifyRangeOtherMate, but the new values come from info instead of
	 * prop/newPropValue. Returns null when curItem or info is null, the material has no contents,
	 * or the range gives no path. The clone is added to the list before any quota is checked.
	 */
	public Tuples<Quota, String> genRangeMatePropAdjusts(Material mate, MaterialModifyInfo info) {
		if (curItem == null || info == null) {
			return null;
		}
		List<Content> contentList = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return null;
		}
		String rootIdPath = getRootIdPath();
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return null;
		}
		Project project = ((Project)this.curItem.getRoot()); 
		MaterialList materialList = project.getMaterialList();
		Material newMate = cloneMaterialByInfo(mate, materialList, info);
		String adjExpr = createAdjExpr(mate, newMate);
		Tuples<Quota, String> quotaAdjExprTuple = Tuples.create();
		
		for (Content cont : contentList) {
			IBaseItem owner = cont.getOwner();
			if (owner instanceof Quota) {
				if (cont.getIDPath().startsWith(rootIdPath)) {
					Quota quota = (Quota) owner;
					quotaAdjExprTuple.addTuple(quota, adjExpr);
				}
				continue;
			} else if (this.changeBCPContent && cont.getOwner() instanceof Material) {
				Material ownMate = (Material) cont.getOwner();
				if (isCSOrCZMate(ownMate)) {
					continue;
				}
				List<Content> bcpContList = getContents(ownMate.getObserverList());
				if (CollectionUtil.isEmpty(bcpContList)) {
					continue;
				}
				
				Material newOwnMate = cloneMaterialWithChildrenReplace(materialList, ownMate, mate, newMate);
				String bcpAdjExpr = createAdjExpr(ownMate, newOwnMate);
				boolean found = false;
				for (Content bcpCont : bcpContList) {
					IBaseItem bcpOwner = bcpCont.getOwner();
					if (!(bcpOwner instanceof Quota)) {
						continue;
					}
					if (bcpCont.getIDPath().startsWith(rootIdPath)) {
						Quota quota = (Quota) bcpOwner;
						quotaAdjExprTuple.addTuple(quota, bcpAdjExpr);
						found = true;
					}
				}
				if (!found) {
					materialList.delete(newOwnMate);
				}
			}
		}
		return quotaAdjExprTuple;
	}
	
	/**
	 * Always puts the old material first, as "[code_sub]|[code_sub]".
	 */
	private static String createAdjExpr(Material mate, Material newMate) {
		return String.format("[%s_%s]|[%s_%s]", mate.getCode(), mate.getSubCode(), newMate.getCode(), newMate.getSubCode());
	}
	
	/**
	 * Second phase for the tuples: each quota gets an adjust list if it has none, then the
	 * expression is appended and doAdjust is run. A quota listed twice is adjusted twice. Errors
	 * are dropped, and the project is not recalculated here.
	 */
	public void runQuotaAdjusts(Tuples<Quota, String> quotaAdjExprTuple) {
		for (Iterator iterator = quotaAdjExprTuple.iterator(); iterator.hasNext();) {
			Tuple<Quota, String> tuple = (Tuple<Quota, String>) iterator.next();
			Quota quota = tuple.left();
			if (quota.getQuotaAdjustList() == null) {
				quota.setQuotaAdjustList(new QuotaAdjustList());
			}
			try {
				quota.getQuotaAdjustList().addAdjust(tuple.right(), null, null);
				quota.doAdjust();
			} catch (BusinessException e) {
			}
		}
	}
	
	/**
	 * Copies all fields via assign, then sets the code from info and a fresh sub-code. Children
	 * are rebuilt with the same sub-materials, each taking its calculated quantity as its
	 * expression. The clone is added to the list before the info values are applied. mc, gg and dw
	 * add the MPMODIFIED flag; jg goes through Double.valueOf, which throws on text it cannot
	 * parse.
	 */
	private static Material cloneMaterialByInfo(Material orgMate, MaterialList mateList, MaterialModifyInfo info) {
		String mateCode = info.getModifyCode();
		String code = orgMate.getCode();
		Material newMate = new Material();
		newMate.assign(orgMate);
		newMate.setMateCode(mateCode);
		// The sub-code is generated from the original material's code, not from mateCode.
		newMate.setSubCode(mateList.genSubCode(code));
		newMate.setMateSrc(MateSource.ProjectMate);
		
		if(orgMate.hasChildren()) {
			BaseItem bItem;
			Content orgCont, newCont;
			for (Iterator iterator = orgMate.getChildren().iterator(); iterator.hasNext();) {
				bItem = (BaseItem) iterator.next();
				orgCont = (Content) bItem;
				newCont = new Content();
				newMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}
			// The price is rebuilt from the children before any "jg" value from info overrides it.
			newMate.calcMarketPrice();
		}
		
		mateList.addMate(newMate);

		if (info.containsProp("gg")) {
			newMate.setMspec(info.getPropValue("gg"));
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
			newMate.setMarketPrice(Double.valueOf(info.getPropValue("jg")));
		}
		if (info.containsProp("rcj")) {
			newMate.setRCJType(info.getPropValue("rcj"));
		}
		
		return newMate;
	}
	
	public static Material cloneMaterialWithChildrenReplace(MaterialList mateList, Material orgOwnerMate, Material orgSubMate, Material subNewMate) {
		// Clones the owner without children, then rebuilds each content with the fall-effect
		// expression and calculated quantity. Contents that pointed at orgSubMate now point at
		// subNewMate. Both return paths give the same clone.
		Material newOwnerMate = mateList.cloneMaterialNoChildren(orgOwnerMate);
		
		if (orgOwnerMate.hasChildren()) {
			BaseItem bItem;
			Content orgCont, newCont;
			for (Iterator iterator = orgOwnerMate.getChildren().iterator(); iterator.hasNext();) {
				bItem = (BaseItem) iterator.next();
				orgCont = (Content) bItem;
				newCont = new Content();
				newOwnerMate.add(newCont);
				newCont.setFallEffectExpr(orgCont.getFallEffectExpr());
				// An identity comparison: only the exact original object is replaced.
				if (orgSubMate == orgCont.getMaterial()) {
					newCont.setMaterial(subNewMate);
				} else {
					newCont.setMaterial(orgCont.getMaterial());
				}
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}
			newOwnerMate.calcMarketPrice();
			
			return newOwnerMate;
		}
		
		return newOwnerMate;
	}
	
	/**
	 * Returns null unless orgMate sits in a MaterialList. Unlike the owner clone, it copies no
	 * fall-effect expressions.
	 */
	public static Material cloneMaterialWithChildren(Material orgMate) {
		if (!(orgMate.getOwner() instanceof MaterialList)) {
			return null;
		}
		
		MaterialList mateList = (MaterialList) orgMate.getOwner();
		Material newMate = mateList.cloneMaterialNoChildren(orgMate);
		
		if (orgMate.hasChildren()) {
			BaseItem bItem;
			Content orgCont, newCont;
			for (Iterator iterator = orgMate.getChildren().iterator(); iterator.hasNext();) {
				bItem = (BaseItem) iterator.next();
				orgCont = (Content) bItem;
				newCont = new Content();
				newMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());
				newCont.setQtyExpr(orgCont.getCalcQtyExp()); 
			}
			newMate.calcMarketPrice();
			
			return newMate;
		}
		
		return newMate;
	}

	/**
	 * 在应用范围内，以新材料替换原材料
	 */
	public void modifyRangeBCPMate(Material orgMate, Material newMate) {
		// Returns quietly on any null argument.
		if (curItem == null || orgMate == null || newMate == null) {
			return ;
		}
		
		// 工程范围内，直接以新材料的组成替换原材料的组成
		if (range == ApplyRange.PROJECT) {
			modifyRangeProjectBCPMate(orgMate, newMate);
			return ;
		}
		
		Project project = (Project)curItem.getRoot();
		String rootIdPath = getRootIdPath();
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return ;
		}
		List<Content> contentList = getContents(orgMate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return ;
		}
		
		String adjExpr = null;
		// A system material is referenced by code alone, e.g. "[C001]|[C001_3]"; any other source
		// also carries its sub-code.
		if (orgMate.getMateSrc() == MateSource.SYSMate) {
			adjExpr = new StringBuilder("[").append(orgMate.getCode())
										.append("]|[")
										.append(newMate.getCode())
										.append('_')
										.append(newMate.getSubCode())
										.append(']')
										.toString();
		} else {
			adjExpr = createAdjExpr(orgMate, newMate);
		}
		
		List<Quota> quotaList = new ArrayList<Quota>();
		for (Content cont : contentList) {
			IBaseItem owner = cont.getOwner();
			if (owner instanceof Quota) {
				if (cont.getIDPath().startsWith(rootIdPath)) {
					Quota quota = (Quota) owner;
					if (quota.getQuotaAdjustList() == null) {
						quota.setQuotaAdjustList(new QuotaAdjustList());
					}
					quota.getQuotaAdjustList().addAdjust(adjExpr, null, null);
					
					quotaList.add(quota);
				}
			} else {
				continue;
			}
		}
		
		// 计算
		if (!quotaList.isEmpty()) {
			// A quota whose doAdjust fails is skipped, and project.calc still runs.
			for (Quota quota : quotaList) {
				try {
					quota.doAdjust();
				} catch (BusinessException e) {
					continue;
				}
			}
		}
		project.calc();
	}
	
	/**
	 * Clears orgMate's own contents first, so they are replaced rather than appended to. It then
	 * copies newMate's sub-materials and calculated quantities, recomputes the price and marks it
	 * as a project material. Finally it removes newMate from the project list and recalculates.
	 */
	private void modifyRangeProjectBCPMate(Material orgMate, Material newMate) {
		orgMate.clear();
		
		List<Content> contList = TypeCastUtil.filterAndCastToType(newMate.getChildren(), Content.class);
		for (Content orgCont : contList) {
			Content newCont = new Content();
			orgMate.add(newCont);
			newCont.setMaterial(orgCont.getMaterial());
			newCont.setQtyExpr(orgCont.getCalcQtyExp());
		}
	
		orgMate.calcMarketPrice();
		orgMate.setMateSrc(MateSource.ProjectMate);
		
		if (this.curItem.getRoot() instanceof Project) {
			Project project = (Project) this.curItem.getRoot();
			project.getMaterialList().delete(newMate);
			project.calc();
		}
	}
	
	/**
	 * Matches by position: both need the same count, and each pair needs the same Material object
	 * and an exactly equal double quantity. The same parts in a different order give false.
	 */
	public static boolean checkBCPContent(Material mate1, Material mate2) {
		boolean result = (mate1.subSize() == mate2.subSize());
		if (result) {
			Content cont1, cont2;
			for (int i = 0; i < mate1.subSize(); i++) {
				cont1 = (Content)mate1.getItem(i);
				cont2 = (Content)mate2.getItem(i);
				
				result = (cont1.getMaterial() == cont2.getMaterial() // 同一对象 
						  && (cont1.getCalcQty() == cont2.getCalcQty()));
				if (!result) {
					return result;
				}
			}
			
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * An exact, case-sensitive match against NEEDS_CHANGE_CODE_PROPERTIES; null gives false.
	 */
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
	
	/**
	 * True only if the material is non-null, the property is listed and the material service finds
	 * at least one record for the material's code under MateDestUtil.current('S').
	 */
	public static boolean needsChangeCode(Material material, String modifyProp) {
		if (material != null && needsChangeCode(modifyProp)) {
			IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
			List<MaterialDataModel> models = materialService.queryMaterialsByMateCode(material.getMateCode(), MateDestUtil.current('S'));
			if (models == null || models.isEmpty()) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
}
