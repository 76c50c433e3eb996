/*
 * Copies quotas from other listings into a target listing through the clipboard copy-and-paste
 * handler. It then sets each pasted quota's quantity expression or ratio from its
 * QuotasOfSameListing model, and can copy features and work contents from the source listing.
 * refListingQuotas pastes the whole group in one operation and pairs the last pasted children with
 * the models in reverse. refListingQuota pastes one quota at a time and finds each one by the id
 * path the paste writes. Pasted quotas can have their fall-effect data copied and recomputed, and
 * their audit data is cleared and rebuilt; the needCalc flag is passed into every paste, and the
 * optional progress tool advances by one for each quota handled.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotasOfSameListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.TransToQtyUtil;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.command.projectfeature.ModifyListingFeatureShowModelCommand;
import com.drametia.atom.shell.falleffective.FallEffectOperator;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class RefListingZJDealer {

    /**
     * 引用列表工整记录来源
     */
    public static enum ListingFeaturRefType {

        /**
         * Replaces the target's features with the source's, then runs a command that updates the
         * target's feature display model from the source's standard-model flag and the target's
         * feature text.
         */
        ASSING {
            public void setFeature(Listing refListing, Listing desListing) {
                beforeOperate(refListing, desListing);
                List<String> features    = desListing.getFeatures();
                List<String> refFeatureList = refListing.getFeatures();
                // Clearing first leaves the target holding exactly the source's features, in
                // source order, instead of a merge.
                features.clear();
                features.addAll(refFeatureList);
                desListing.setFeatures(features);
                new ModifyListingFeatureShowModelCommand(desListing, refListing.isFeatureStandardModel(), desListing.getFeature()).execute();
            }
        },
        /**
         * Appends the source features after the target's existing ones; duplicates are kept, so
         * applying it twice repeats every entry, and unlike ASSING the display model is not
         * touched.
         */
        ADD {
            public void setFeature(Listing refListing, Listing desListing) {
                beforeOperate(refListing, desListing);
                List<String> features    = desListing.getFeatures();
                List<String> refFeatureList = refListing.getFeatures();
                features.addAll(refFeatureList);
                desListing.setFeatures(features);
            }
        },
        /**
         * Leaves features alone, but setWorkContents is still inherited, so callers that invoke it
         * on NONE still get work contents copied.
         */
        NONE {
            public void setFeature(Listing refListing, Listing desListing) {
                
            }
        };

        /**
         * 设置工整记录
         * @param refListing
         * @param desListing
         */
        public abstract void setFeature(Listing refListing, Listing desListing);

        /**
         * Replaces a null feature list on either listing with a new empty list stored back on that
         * listing, so setFeature can read and extend both lists without null checks.
         */
        protected void beforeOperate(Listing srcListing, Listing desListing){
            List<String> srcFeatureList = srcListing.getFeatures();
            if (srcFeatureList == null) {
                srcFeatureList = new ArrayList<String>();
                srcListing.setFeatures(srcFeatureList);
            }
            List<String> features    = desListing.getFeatures();
            if(features == null){
                features    = new ArrayList<String>();
                desListing.setFeatures(features);
            }
        }

        /**
         * 设置工作内容
         * @param srcListing
         * @param desListing
         */
        public void setWorkContents(Listing srcListing, Listing desListing){
            // Applies the same null-to-empty normalisation as beforeOperate to work contents;
            // after it, the target's work contents become a copy of the source's.
            List<String> srcWorkContentList 	= srcListing.getWorkContents();
            if(srcWorkContentList == null){
                srcWorkContentList 	= new ArrayList<String>();
                srcListing.setWorkContents(srcWorkContentList);
            }
            List<String> workContents = desListing.getWorkContents();
            if(workContents == null){
                workContents = new ArrayList<String>();
                desListing.setWorkContents(workContents);
            }
            workContents.clear();
            workContents.addAll(srcWorkContentList);
        }
    }
    /**
	 * 是否需要计算
	 */
	private boolean needCalc = true;
	
	/**
	 * 进度条
	 */
	private IProgressTool progressTool;
	
	/**
	 * 引用定额
	 * @param desListing 目标清单
	 * @param refListing 上面定额所在的清单，要引用清单的话，需要用到
	 * @param refQuotas 引用定额
	 * @param refType ListingFeaturRefType 不为null时，引用清单的工整记录
	 * @param redoFallEff 引用的定额是否重算落地
	 */
	@Deprecated
	public void refListingQuota(Listing desListing, Listing refListing, List<QuotasOfSameListing> refQuotas,ListingFeaturRefType refType,boolean redoFallEff){
		// A null target or an empty model list returns before anything is copied, so neither
		// features nor progress change.
		if(desListing == null){
			return;
		}
		if(CollectionUtil.isEmpty(refQuotas)){
			return;
		}
		// Each model is pasted on its own, so every iteration does a full copy, paste and lookup;
		// a model whose copy, paste or lookup fails is skipped without advancing the progress
		// tool.
		for (QuotasOfSameListing refQuotaModel : refQuotas) {
			Quota refQuota = refQuota(desListing,refQuotaModel.getQuota(),redoFallEff);
			if(refQuota == null){
				continue;
			}
			
			Double coef = refQuotaModel.getCoef();
			// Without a coefficient, the ratio is reset to 1 and the model's formatted result
			// quantity is converted by TransToQtyUtil into the quota's quantity expression.
			if(coef == null){//不按系数引用定额
				refQuota.setQtySumRatio(1d);
				String resultQty = StringUtil.formatDecimalByDef(refQuotaModel.getResultQty());
				resultQty = TransToQtyUtil.transToTotalQtyExprExcludeRadio(refQuota, resultQty);
				refQuota.setQtyExpr(resultQty);
			}else{//按系数引用定额
				// Same three-way coefficient rule as in refListingQuotas below.
				if(refQuotaModel.isListingQty() && (refQuotaModel.isAdjustExpr() || (!hasCityQDL(refQuota)))){//使用清单工程量，定额公式换成QDL当量
					refQuota.setQtyExpr("QDL");
					refQuota.setQtySumRatio(coef);
				}else if(refQuotaModel.isAdjustCoef() || (!hasCityQDL(refQuota))){//保持原定额计算，但需要调整系数
					double sumRatio = refQuota.getQtySumRatio();
					refQuota.setQtySumRatio(coef*sumRatio);
				}
			}
			if(progressTool != null){
				progressTool.updateProgress(1);
			}
		}
		
		// Features are applied once after all quotas; this path never copies work contents.
		if(refType != null){
			refType.setFeature(refListing,desListing);
		}
	}

	/**
	 * 引用定额
	 * @param desListing 目标清单
	 * @param refListing 上面定额所在的清单，要引用清单的话，需要用到
	 * @param refQuotas 引用定额
	 * @param refType ListingFeaturRefType 不为null时，引用清单的工整记录
	 * @param redoFallEff 引用的定额是否重算落地
	 */
	public void refListingQuotas(Listing desListing, Listing refListing, List<QuotasOfSameListing> refQuotas,ListingFeaturRefType refType,boolean redoFallEff){
		if(desListing == null){
			return;
		}
		if(CollectionUtil.isEmpty(refQuotas)){
			return;
		}
		// The source quotas are gathered so the whole group goes through a single clipboard copy
		// and paste.
		List<Quota> quotas = new ArrayList<Quota>();
		for (QuotasOfSameListing refQuotaModel : refQuotas) {
			quotas.add(refQuotaModel.getQuota());
		}
		// The group paste gives back no id path, so the new quotas are located by comparing child
		// counts and assuming they were appended as the last children.
		int before = desListing.subSize();//加入前的子节点数量
		refQuotas(desListing,quotas);
		int total = desListing.subSize();//加入后的子节点数量
		// If fewer children appeared than models were given, nothing else is done: no ratios,
		// fall-effect, audit clearing or features are applied, but whatever was pasted stays in
		// the listing.
		if(total - before < refQuotas.size()){//粘贴失败或未全部加入
			return;
		}
		// Walks the last refQuotas.size() children from the end and pairs them with models from
		// the end; with 3 models and 10 children, child 9 gets model 2, child 8 model 1 and child
		// 7 model 0. The model index only moves on Quota children.
		int refIndx = refQuotas.size()-1;//倒序索引，与末尾新粘贴的定额一一对应
		for (int i=total-1; i>=total-refQuotas.size(); i--) {
		    BaseItem refItem = desListing.getItem(i);
		    if(refItem instanceof Quota){
		        Quota refQuota = (Quota)refItem;
		        QuotasOfSameListing refQuotaModel = refQuotas.get(refIndx--);
		        Quota srcQuota = refQuotaModel.getQuota();
		        // Fall-effect chapter and options are taken from the source quota and set on the
		        // pasted one before recomputing; nothing is done when the source has no chapter.
		        if(redoFallEff){
		            String fallEffectChapter = srcQuota.getFallEffectChapter();//落地表主表来源
		            String fallEffectOptions = srcQuota.getFallEffectOptions();//落地重算所需的人材机选用
		            if(!StringUtil.isStringEmptyOrNull(fallEffectChapter)){
		                refQuota.setFallEffectChapter(fallEffectChapter);
		                refQuota.setFallEffectOptions(fallEffectOptions);
		                FallEffectOperator.redoFallEffect(CollectionUtil.createList(refQuota));
		            }
		        }
		        clearCostItemAudit(refQuota);

		        Double coef = refQuotaModel.getCoef();
		        if(coef == null){//不按系数引用定额
		            refQuota.setQtySumRatio(1d);
		            String resultQty = StringUtil.formatDecimalByDef(refQuotaModel.getResultQty());
		            resultQty = TransToQtyUtil.transToTotalQtyExprExcludeRadio(refQuota, resultQty);
		            refQuota.setQtyExpr(resultQty);
		        }else{//按系数引用定额
		            // There are three outcomes when a coefficient is given. If listing quantity is
		            // chosen and either the expression is to be adjusted or the formula has no QDL
		            // term, the expression becomes QDL and the ratio equals the coefficient.
		            // Otherwise, if the coefficient is to be adjusted or no QDL term exists, the
		            // current ratio is multiplied, so ratio 2 with coefficient 0.5 gives 1.
		            // Otherwise the quota keeps its pasted values.
		            if(refQuotaModel.isListingQty() && (refQuotaModel.isAdjustExpr() || (!hasCityQDL(refQuota)))){//使用清单工程量，定额公式换成QDL当量
		                refQuota.setQtyExpr("QDL");
		                refQuota.setQtySumRatio(coef);
		            }else if(refQuotaModel.isAdjustCoef() || (!hasCityQDL(refQuota))){//保持原定额计算，但需要调整系数
		                double sumRatio = refQuota.getQtySumRatio();
		                refQuota.setQtySumRatio(coef*sumRatio);
		            }
		        }
		        if(progressTool != null){
		            progressTool.updateProgress(1);
		        }
		    }
		}
		// Whenever refType is non-null, including NONE, the target's work contents are replaced by
		// the source's.
		if(refType != null){
			refType.setFeature(refListing,desListing);
			refType.setWorkContents(refListing, desListing);
		}
	}
	
	/**
	 * True only if some non-empty expression in the quota's formula contains QDL, matched
	 * case-insensitively by upper-casing; a missing formula or an empty expression list yields
	 * false.
	 */
	private boolean hasCityQDL(Quota refQuota){
	    MultyFormula fQty = refQuota.getFormula();
        if(fQty != null){
            List<QtyExpression> expressionList= fQty.getQtyExpressionList();
            if(CollectionUtil.isEmpty(expressionList)){
                return false;
            }
            for (QtyExpression qtyExpression : expressionList) {
                String qtyExpr = qtyExpression.getQtyExpr();
                if((!StringUtil.isStringEmptyOrNull(qtyExpr)) && qtyExpr.toUpperCase().contains("QDL")){
                	return true;
                }
            }
            return false;
        }else{
            return false;
        }
	}
	
	/**
	 * Copies one quota, pastes it into owner and looks the new item up by the id path the paste
	 * wrote. It returns null if copying, pasting or lookup fails, or if the found item is not a
	 * Quota.
	 */
	private Quota refQuota(Listing owner,Quota quota,boolean redoFallEff){
		// The fall-effect values are read here, before the paste, so they come from the source
		// quota.
		String fallEffectChapter = quota.getFallEffectChapter();//落地表主表来源
		String fallEffectOptions = quota.getFallEffectOptions();//落地重算所需的人材机选用
		try {
			CopyNPasteHandler.copy(CollectionUtil.createList(quota));
		} catch (BusinessException e) {
			e.printStackTrace();
			return null;
		}
		// The owner's root is cast to Project, so the listing must belong to a project tree.
		Project prj = (Project)owner.getRoot();
		String idPath = doPaste(prj, owner);
		if(StringUtil.isStringEmptyOrNull(idPath)){
			return null;
		}
		IBaseItem findItem = prj.getItemByIDPath(idPath);
		if(findItem instanceof Quota){
			Quota newQuota = (Quota)findItem;
			if(redoFallEff && (!StringUtil.isStringEmptyOrNull(fallEffectChapter))){
				newQuota.setFallEffectChapter(fallEffectChapter);
				newQuota.setFallEffectOptions(fallEffectOptions);
		        FallEffectOperator.redoFallEffect(CollectionUtil.createList(newQuota));
			}
			clearCostItemAudit(newQuota);//清理审计数据
			//触发实时计算
			if(prj.isInAuditing() && isNeedCalc()){
				prj.calcAudit();
			}
			return newQuota;
		}else{
			return null;
		}
	}
	
	/**
	 * 引用定额组
	 * @param owner 定额组所在的清单
	 * @param quotas 引用定额组
	 */
	private void refQuotas(Listing owner,List<Quota> quotas){
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		
		try {
			CopyNPasteHandler.copy(quotas);
		} catch (BusinessException e) {
			e.printStackTrace();
			return;
		}
		Project prj = (Project)owner.getRoot();
		// The returned id path is not needed here, because refListingQuotas locates the new quotas
		// by child count.
		doPaste(prj, owner);
	}
	
	/**
	 * Acts only on quotas that carry audit data. It drops that data, then clears and rebuilds the
	 * audit of each CostItem under the cost tab, and finally sends audit notifications upward and
	 * downward.
	 */
	private void clearCostItemAudit(Quota quota){//清理审计数据
		if(quota == null || quota.getAudit() == null){
			return;
		}
		quota.setAudit(null);
		CostTab costTab = quota.getCostTab();
		List<BaseItem> items = costTab.getChildren();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for (BaseItem item : items) {
			if(item instanceof CostItem){
				CostItem costItem = (CostItem)item;
				costItem.setAudit(null);//清除审计对象
				CostAuditManager.getInstance().buildAuditItem(costItem, false);//重新构建审计对象树
			}
		}
		quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
	    quota.calcAuditNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
	}
	
	/**
	 * Prepares a clip model for the project and pastes it into target with the needCalc flag. It
	 * returns the id path the paste appended to the buffer, or null when no model is available or
	 * the paste throws.
	 */
	private String doPaste(Project prj,Listing target){
		ClipModel model = CopyNPasteHandler.initForPaste(prj);
		if(model == null){
			return null;
		}
		StringBuffer idPath = new StringBuffer();
		try {
		    //粘贴时不保留落地表类别
		    CopyNPasteHandler.context.setRemainQFLB(false);
			CopyNPasteHandler.paste(model,target,idPath,needCalc);
		} catch (BusinessException e) {
			e.printStackTrace();
			return null;
		} finally{
			// Clearing in finally ensures a failed paste does not leave clipboard paste state
			// behind for the next call.
			CopyNPasteHandler.clearAfterPaste();
		}
		return idPath.toString();
	}

	public boolean isNeedCalc() {
		return needCalc;
	}

	/**
	 * Read at paste time, so it must be set before the ref methods are called.
	 */
	public void setNeedCalc(boolean needCalc) {
		this.needCalc = needCalc;
	}

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}
}
