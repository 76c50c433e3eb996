/*
 * Keeps both sides of a link between quotas: refQuotas lists the quotas this one feeds, and
 * mainQuotas lists the quotas whose values are collected into it. The link and unlink methods
 * avoid duplicates, tag the linked quotas and call into the other Quota for its side.
 * calcRefQuotaQty sums a value from each main quota and writes the rounded total as the ref
 * quota's quantity expression. To persist the links, markLinkExpr encodes refQuotas as index
 * paths, and buildLinkFromExpr later resolves those paths back into links and clears the text.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** 
 * @Description: 降效定额汇总 [主定额和辅助定额链接关系]
 */
public class FallEffectLink {
	
	// 引用定额
	private List<Quota> refQuotas ;
	
	//被引用定额
	private List<Quota> mainQuotas ;
	
	private String linkExpr ;
	 
	List<Quota> getRefQuotas() {
		// Returns a read-only view of the live list, so later link changes show through it.
		// Returns null when no list exists.
		return getUnmodifableQuotas(refQuotas);
	}
	
	private List<Quota> getUnmodifableQuotas(List<Quota> quotas) {
		if(quotas == null)
			return null;
		else 
			return Collections.unmodifiableList(quotas);
	}

	public List<Quota> getMainQuotas() {
		return getUnmodifableQuotas(mainQuotas);
	}

	/**
	 * Only auto-summing ref quotas are asked to recalculate, each sending an upward message with
	 * itself as the source.
	 */
	void notifyAllRefQuotas() {
		if(refQuotas == null || refQuotas.isEmpty()) {
			return;
		}
		
		int length = refQuotas.size();
		for(int i=0;i<length;i++) {
			Quota quota = refQuotas.get(i);
			if(quota.isAutoSum()) {
				refQuotas.get(i).calcNotify(refQuotas.get(i), IMessage.MsgType.UPMSG_TYPE);
			}
		}
	}

	/**
	 * A ref quota already in the list is ignored. A new one is tagged QUOTA_GEN_BY_FALLEFFECT
	 * unless its tag already equals QUOTA_GEN_BY_HNTTZF.
	 */
	void linkRefQuota(Quota mainQuota,Quota refQuota) {
		if(mainQuota == null || refQuota == null) {
			return;
		}
		if(refQuotas == null) {
			refQuotas = new ArrayList<Quota>();
		}
		if(!refQuotas.contains(refQuota)) {
			refQuotas.add(refQuota);
			refQuota.linkMainQuota(mainQuota);
			if(refQuota.getTag()==TagDef.QUOTA_GEN_BY_HNTTZF){
				return;
			}
			refQuota.setTag(TagDef.QUOTA_GEN_BY_FALLEFFECT);
		}
	}
	
	/**
	 * Records only the main quota; adding the ref side is done in linkRefQuota.
	 */
	void linkMainQuota(Quota mainQuota,Quota refQuota) {
		if(mainQuota == null || refQuota == null) {
			return;
		}
		if(mainQuotas == null) {
			mainQuotas = new ArrayList<Quota>();
		}
		if(!mainQuotas.contains(mainQuota)) {
			mainQuotas.add(mainQuota);
		}
	}
	
	void unLinkMainQuota(Quota mainQuota) {
		if(mainQuota == null || mainQuotas == null) {
			return;
		}
		if(mainQuotas.contains(mainQuota)) {
			mainQuotas.remove(mainQuota);
			if(mainQuotas.isEmpty()) {
				mainQuota = null;
			}
		}
	}
	
	/**
	 * The ref quota is removed and notified first. The list then becomes null once empty, which
	 * isEmpty and the other null checks treat as no links. Only after that does the ref quota drop
	 * its link back to mainQuota.
	 */
	void unlinkRefQuota(Quota mainQuota, Quota refQuota) {
		if(refQuotas !=null && refQuotas.contains(refQuota)){
			
			// 去除目标
			refQuotas.remove(refQuota);
			
			// 通知目标已经发生变化
			refQuota.calcNotify(refQuota, IMessage.MsgType.UPMSG_TYPE);
		
			if(refQuotas.isEmpty()){
				refQuotas = null;
			}
			
			// 去除主定额MainQuota
			refQuota.unlinkMainQuota(mainQuota);
		}
		
	}
	
	void unlinkAllRefQuotas(Quota mainQuota) {
		if(refQuotas == null)
			return ;
		
		int length = refQuotas.size();
		// Walks backwards because unlinkRefQuota removes entries from this same list. Quotas
		// tagged QUOTA_GEN_BY_HNTTZF stay linked.
		for(int i=length -1;i>=0;i--) {
			Quota refQuota = refQuotas.get(i);
			if(!TagDef.hasTag(refQuota, TagDef.QUOTA_GEN_BY_HNTTZF)) {
				unlinkRefQuota(mainQuota,refQuota);
			}
		}
	}
	
	void unlinkAllMainQuotas(Quota refQuota) {
		if(mainQuotas == null) {
			return;
		}
		int length = mainQuotas.size();
		// Each main quota is asked to drop refQuota, and then the whole list is cleared at once.
		for(int i=length-1;i>=0;i--) {
			Quota mainQuota = mainQuotas.get(i);
			mainQuota.unlinkRefQuota(refQuota);
		}
		mainQuotas = null;
	}
	
	boolean isEmpty() {
		return (refQuotas==null || refQuotas.isEmpty())
				&& (mainQuotas==null || mainQuotas.isEmpty());
	}

	/**
	 * Starts from the ref quota's own sumCalcValue and adds each main quota's collected value,
	 * multiplied by its listing quantity when that listing is UNIT_PRICE. The total is then
	 * divided by the ref quota's own UNIT_PRICE listing quantity. For example: own value 2, one
	 * main value 3 under a listing of qty 10, ref listing qty 4, gives (2+30)/4 = 8.
	 */
	void calcRefQuotaQty(Quota refQuota,IProjectParam projParam) {
		if(refQuota == null || !refQuota.isAutoSum() || mainQuotas == null) {
			return;
		}
		double allQty = refQuota.sumCalcValue();
		String calcUnit = refQuota.getCalcUnit();
		String fallQtyExpr = refQuota.getFallQtyExp();
		IBaseItem refQuotaOwner = refQuota.getOwner();
		
		for(Quota mainQuota : mainQuotas) {
			double mainQuotaQty = collectQtyFromMainQuota(calcUnit,fallQtyExpr,mainQuota,projParam);
			IBaseItem mainQuotaOwner = mainQuota.getOwner();
			if(!isListingPriceType(mainQuotaOwner)) {
				allQty +=mainQuotaQty; 
			} else {
				double ratio = getQtyRatio(mainQuotaOwner);
				allQty += mainQuotaQty * ratio;
			}
		}
		
		if(isListingPriceType(refQuotaOwner)) {
			allQty = adjustQtyBy((Listing) refQuotaOwner, allQty);
		}
		

		
		// Rounds to the decimals the project sets for this quota's quantity unit, then stores the
		// text as the quantity expression.
		int dec = projParam.getUnitPre(refQuota, "Qty", refQuota.getCalcUnit());
		String expr = StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(allQty,dec));
		refQuota.setQtyExpr(expr);
		MultyFormula formula = refQuota.getFormula();
		Iterator iterator = formula.getQtyExpressionList().iterator();
		// The first non-caption expression whose text equals the new one is renamed "定额自动汇总".
		while(iterator.hasNext()) {
			QtyExpression expression = (QtyExpression) iterator.next();
			if(expression instanceof CaptionQtyExpression) {
				continue;
			}
			if(expr.equals(expression.getExpression().getExpr())) {
				expression.setName("定额自动汇总");
				return;
			}
		}
	}
	
	private double adjustQtyBy(Listing listing,double sumQty) {
		// A listing quantity below 1e-7 leaves the sum undivided instead of dividing by zero.
		if(Math.abs(listing.getQty())<1e-7) {
			return sumQty;
		} else {
			return sumQty / listing.getQty();
		}
	}

	private double getQtyRatio(IBaseItem item) {
		Listing listing = (Listing) item;
		return listing.getQty();
	}

	private boolean isListingPriceType(IBaseItem item) {
		if(!(item instanceof Listing)) {
			return false;
		} else if(((Listing)item).getCalcType() == CalcType.UNIT_PRICE) {
			return true;
		} else {
			return false;
		}
	}

	private double collectQtyFromMainQuota(String calcUnit, String fallQtyExp, Quota quota,IProjectParam projParam) {
		double result=0d;
		// With an expression, the main quota is recalculated and the first matching name decides
		// the value. RGF reads RGFHJ, CLF reads CLF, JXF reads JXF, and the exact words
		// MAIN_QUOTA_QTY and MAIN_QUOTA_CMATE_QTY read the quantity or the material quantity; any
		// other text gives 0. The result is then scaled, so "RGF*1.5" gives RGFHJ × 1.5.
		if(!StringUtil.isStringEmptyOrNull(fallQtyExp)) {
			quota.calc(projParam);
			if(fallQtyExp.contains("RGF")) {
				result = ValueSetUtil.getValue("RGFHJ", quota.getResultValueSet());
			} else if(fallQtyExp.contains("CLF")) {
				result = ValueSetUtil.getValue("CLF", quota.getResultValueSet());
			} else if(fallQtyExp.contains("JXF")) {
				result= ValueSetUtil.getValue("JXF", quota.getResultValueSet());
			}else if("MAIN_QUOTA_QTY".equals(fallQtyExp)){
				result = quota.getQty();
			} else if("MAIN_QUOTA_CMATE_QTY".equals(fallQtyExp)){
				result = getQuotaCMateQty(quota);
			}
			result *= getCoef(fallQtyExp);
		} else {
			// Without an expression, the unit decides. 工日 reads GR, 千元 reads JXHJG divided by
			// 1000, 元 reads JXHJG, and any other unit gives 0 without recalculating.
			if("工日".equals(calcUnit)) {
				quota.calc(projParam);
				result = ValueSetUtil.getValue("GR", quota.getResultValueSet());
			} else if("千元".equals(calcUnit)) {
				quota.calc(projParam);
				result = ValueSetUtil.getValue("JXHJG", quota.getResultValueSet()) * 0.001;
			} else if("元".equals(calcUnit)) {
				quota.calc(projParam);
				result = ValueSetUtil.getValue("JXHJG", quota.getResultValueSet());
			}
		}
		return result;
	}
	/**
	 * 获取主定额中第一条类别以8021开头的材料的工程量，乘以主定额工程量
	 * @param quota
	 * @return
	 */
	private double getQuotaCMateQty(Quota quota){
		// Quotas that fail both ConcreteAdjustUtil checks give 0, as do quotas with no 8021
		// material. For example, quota qty 5 and a first 8021 content with total qty 0.3 give 1.5.
		if(!ConcreteAdjustUtil.matchSPHNTFeeQuota(quota) && !ConcreteAdjustUtil.matchXBHNTFeeQuota(quota)){
			return 0;
		}
		List<Content> contents = quota.getChildrenByClass(Content.class);
		if(CollectionUtil.isEmpty(contents)){
			return 0;
		}
		double contentQty = 0;
		for(Content content : contents){
			Material material = content.getMaterial();
			if(material==null){
				continue;
			}
			String type = material.getType();
			if(type != null && type.startsWith("8021")){
				contentQty = content.getCalcAllQty();
				break;
			}
		}
		return quota.getQty() * contentQty;
	}
	private double getCoef(String fallQtyExp) {
		if(StringUtil.isEmpty(fallQtyExp)) {
			return 1d;
		}
		// The factor is the text between the first and second "*", so "JXF*0.8" gives 0.8. No "*",
		// an empty part or a non-number gives 1.
		String[] adjExprs = fallQtyExp.split("\\*");
		if(StringUtil.hasEmpty(adjExprs) || adjExprs.length==1) {
			return 1d;
		}
		if(NumberUtil.isDouble(adjExprs[1])) {
			return Double.valueOf(adjExprs[1]);
		} else {
			return 1d;
		}
	}

	/**
	 * 标记联动编号表达式，即被联动的编号之间用;分割
	 */
	public void markLinkExpr() {
		if(refQuotas == null || refQuotas.isEmpty()) {
			linkExpr = null;
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		for(Quota quota : this.refQuotas) {
			// Produces, for example, "2.0.3;1.4.0;". A path that cannot be resolved adds "null",
			// which buildLinkFromExpr skips.
			sb.append(this.getRelativePath(quota)).append(";");
		}
		this.linkExpr = sb.toString();
	}
	
	/**
	 * 获取从SpecListing到定额的相对路径。
	 * @param quota
	 * @return
	 */
	private String getRelativePath(Quota quota) {
		if(quota!=null) {
			BaseItem spec = quota.getOwnerItemByClass(SpecListing.class);
			if(spec==null) {
				return null;
			}
			BaseItem listing = (BaseItem)quota.getOwner();
			if(listing==null) {
				return null;
			}
			BaseItem grpOrStep = (BaseItem) listing.getOwner();
			if(grpOrStep==null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			// Each number is a position from indexOf, and buildLinkFromExpr walks the same
			// positions back down with getItem.
			sb.append(spec.indexOf(grpOrStep)) .append(".") // Step或者Group在专业中的编号
				.append(grpOrStep.indexOf(listing)) .append(".") // 清单在组或者Step中的编号
				.append(listing.indexOf(quota)); // 定额在清单中的编号
			return sb.toString();
		} else {
			return null;
		}
	}

	public void buildLinkFromExpr(Quota quota) {
		if(quota == null|| linkExpr == null) {
			return;
		}
		// Starts refQuotas as a new empty list before resolving. If no SpecListing is found, the
		// method returns with linkExpr still set.
		this.refQuotas = new ArrayList<Quota>();
		BaseItem spec = quota.getOwnerItemByClass(SpecListing.class);
		if(spec==null) {
			return;
		}
		
		// 1.0 解析关联表达式 
		String[] exprs = linkExpr.split(";");
		BaseItem item = null;
		for(String exp : exprs) {
			if("null".equals(exp)) {
				continue;
			}
			item = spec;
			// Descends from the spec one index at a time; a missing item at any level ends the
			// walk with null.
			String[] indexes = exp.split("\\.");
			for(String index : indexes) {
				if(item==null) {
					break;
				} 
				item = item.getItem(Integer.valueOf(index));
			}
			// Only a path ending at a Quota other than this one is linked. The three listed codes
			// are tagged QUOTA_GEN_BY_HNTTZF and every other code QUOTA_GEN_BY_FALLEFFECT, both
			// before linking.
			if(item instanceof Quota) {
				Quota refedQuota = (Quota) item;
				// 会出现被引用的定额和引用定额为同一个定额的情况
				if(quota!=refedQuota) {
					//2.0 生成引用定额的标记
					if(StringUtil.sameStr("10105057", refedQuota.getCode())
							|| StringUtil.sameStr("10105058", refedQuota.getCode())
							|| StringUtil.sameStr("10105059", refedQuota.getCode())){
						refedQuota.setTag(TagDef.QUOTA_GEN_BY_HNTTZF);
					} 
					else {
						refedQuota.setTag(TagDef.QUOTA_GEN_BY_FALLEFFECT);
					}
					quota.linkRefQuota(refedQuota);
				}
			}
		}
		
		// Cleared so the text is applied only once; markLinkExpr sets it again.
		this.linkExpr = null;
		
	}

	public void setLinkExpr(String linkExpr) {
		this.linkExpr = linkExpr;
	}

	public String getLinkExpr() {
		return linkExpr;
	}
	/**
	 * 去除带HNTTZF标记的引用定额的引用关系
	 * @param mainQuota
	 */
	void unlinkHNTRefQuotas(Quota mainQuota) {
		if(refQuotas == null)
			return ;
		
		int length = refQuotas.size();
		// Walks backwards for the same reason as unlinkAllRefQuotas, but with the opposite filter:
		// only quotas tagged QUOTA_GEN_BY_HNTTZF are unlinked.
		for(int i=length -1;i>=0;i--) {
			Quota refQuota = refQuotas.get(i);
			if(TagDef.hasTag(refQuota, TagDef.QUOTA_GEN_BY_HNTTZF)) {
				unlinkRefQuota(mainQuota,refQuota);
			}
		}
	}
	/**
	 * 创建引用关系，并给引用定额打上HNTTZF标记
	 * @param mainQuota
	 * @param refQuota
	 */
	void linkHNTRefQuota(Quota mainQuota,Quota refQuota) {
		if(mainQuota == null || refQuota == null) {
			return;
		}
		if(refQuotas == null) {
			refQuotas = new ArrayList<Quota>();
		}
		if(!refQuotas.contains(refQuota)) {
			refQuotas.add(refQuota);
			refQuota.linkMainQuota(mainQuota);
			// Unlike linkRefQuota, a newly added quota always gets QUOTA_GEN_BY_HNTTZF.
			refQuota.setTag(TagDef.QUOTA_GEN_BY_HNTTZF);
		}
	}
	/**
	 * 获取第一个带HNTTZF标记的引用定额名称,如没有返回null
	 * @return
	 */
	String getHNTTZF(){
		if(CollectionUtil.isEmpty(refQuotas)){
			return null;
		}
		// Returns the first match in the order the quotas were linked.
		for(Quota quota : refQuotas){
			if(TagDef.hasTag(quota, TagDef.QUOTA_GEN_BY_HNTTZF)){
				return quota.getName();
			}
		}
		return null;
	}
	/**
	 * 获取带HNTTZF标记的引用定额集合
	 * @return
	 */
	List<Quota> getHNTRefQuotas(){
		// Returns null when there are no links at all, but an empty read-only list when there are
		// links and none is tagged.
		if(CollectionUtil.isEmpty(refQuotas)){
			return null;
		}
		List<Quota> quotas = new ArrayList<Quota>();
		for(Quota quota : refQuotas){
			if(TagDef.hasTag(quota, TagDef.QUOTA_GEN_BY_HNTTZF)){
				quotas.add(quota);
			}
		}
		return getUnmodifableQuotas(quotas);
	}
}
