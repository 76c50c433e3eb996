/*
 * Restores the quotas of a cost project to their system definitions. For each quota flagged as a
 * system quota, it looks up the system detail and standard content list through services. It can
 * reset the name and unit, fill missing RCJ types and replace "G"-typed entries through the GJ
 * service. It then applies the project's policy executor quantities and coefficients, and
 * reconciles the existing contents or content mementos against that list: matched entries are
 * edited, leftovers are added and unmatched ones deleted. Add adjustments get the same treatment.
 * Each change can append a remark; afterwards the project is recalculated and the view refreshed.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.policy.ContentAdjust;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.remark.SearchAllRemarkDialog;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * 恢复系统定额操作
 */
public class RestoreSysQuotaAction {

	/** 内容 */
	private IContentService contentService = ServiceFactory.createService(IContentService.class);

	/** 定额 */
	private IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

	/** 材料 */
	private IMaterialService mateService = ServiceFactory.createService(IMaterialService.class);

	/** 是否备注 */
	private boolean needRemark = false;

	/** 是否恢复名称 */
	private boolean restoreName = false;
	
	/** 定额备注作者 */
	private static String REMARK_AUTHOR = "恢复系统定额";

	/**
	 * Root project of the cost item being restored; executor lookups, the material list and
	 * precision all read it, so it must be set, by the Shell overload or setProject, before the
	 * list-based restoreSysQuota runs.
	 */
	private Project project;
	
	/** 可有备注标记 */
	private boolean hasRemark = false;
	
	/** 构造器 */
	public RestoreSysQuotaAction(boolean needRemark, boolean restoreName) {
		// needRemark gates every remark written by setRemark; restoreName decides whether
		// dealQuotaName runs for each found system quota.
		this.needRemark = needRemark;
		this.restoreName = restoreName;
	}
	
	/** 合成或人材机类型CACHE */
	private Map<String,String> rcjTypeMap = new HashMap<String,String>();
	
	/** GJ服务 */
	private IGjService gjService = ServiceFactory.createService(IGjService.class);

	/**
	 * Format arguments are the old quota name and then the system name, filled in dealQuotaName.
	 */
	private static final String NAME_CHANGE = "定额名称【%s】改为【%s】";
	
	/**
	 * Format arguments are the old calc unit (possibly empty) and then the system unit.
	 */
	private static final String UNIT_CHANGE = "定额单位【%s】改为【%s】";
	
	/**
	 * @param quotas
	 * @param costItem
	 */
	public void restoreSysQuota(Shell shell, List<Quota> quotas, CostItem costItem) {
		// A null or empty list returns before the project is read, so no dialog, recalculation or
		// message appears.
		if(CollectionUtil.isEmpty(quotas)) {
			return;
		}
		// The cast assumes the cost item's root is a Project; every later step reads this field.
		this.project = (Project) costItem.getRoot();
		// Declared final so the anonymous runnable can pass it to the worker, which fills it with
		// quotas whose system definition was not found.
		final List<Quota> unfoundQuotas = new ArrayList<Quota>();
		ProgressDialog dialog = new ProgressDialog(shell, "恢复系统定额数据");
		try {
			// The restore runs inside the progress dialog through an IRunnableWithProgress.
			dialog.run(true, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// UNKNOWN total work gives an indeterminate progress bar; no worked() calls
					// are made.
					monitor.beginTask("正在恢复系统定额数据… …", IProgressMonitor.UNKNOWN);
					restoreSysQuota(unfoundQuotas, quotas);
					monitor.done();
				}

			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		afterRestoreSysQuota(shell, costItem);
	}

	/**
	 * 恢复系统定额后，重新计算并提示弹窗
	 */
	private void afterRestoreSysQuota(Shell shell, CostItem costItem) {
		// Auditing projects are notified before recalculation.
		if(project.isInAuditing()) {
			project.calcAuditNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		}
		// GJ material prices are recalculated before project.calc so the totals use the updated
		// prices.
		project.getMaterialList().recalcGJMatePrice();
		project.calc();
		ProjectDetailView detailView = ProjectViewUtils.getActiveProjectDetailView();
		if(detailView != null) {
			detailView.refreshAllTabItems();
		}
		// The plain completion message is shown when remarks were disabled or none was written;
		// hasRemark is set only by setRemark.
		if(!this.needRemark || !this.hasRemark) {
			DialogAssistant.openInfomation("系统定额恢复完成！");
			return;
		}
		// A return value of 0 from openQuestion is taken as agreement; the search dialog is then
		// filtered by REMARK_AUTHOR, the prefix every remark from this class carries.
		if(DialogAssistant.openQuestion("系统定额恢复完成，是否继续查看问题定额批注？") == 0) {
			SearchAllRemarkDialog remarkDialog = new SearchAllRemarkDialog(shell, project);
	    	remarkDialog.open();
	    	remarkDialog.setSearchText(REMARK_AUTHOR);//定位到查询内容
		}
	}

	/**
	 * 判断定额是否有系统定额恢复批注. 
	 */
	@SuppressWarnings("unused")
	private boolean hasRemark(CostItem costItem) {
		// For a Caption the related quota children replace the direct Quota children.
		List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
		if(costItem instanceof Caption) {
			quotas = ((Caption) costItem).getRelatedQuotaChildren();
		}
		if(CollectionUtil.isEmpty(quotas)) {
			return false;
		}
        for (Quota quota : quotas) {
            String remark = quota.getRemark();
            if (StringUtil.isStringEmptyOrNull(remark)) {
                continue;
            }
            // Any remark containing REMARK_AUTHOR, which setRemark writes on every line, counts as
            // a restore remark.
            if (remark.contains(REMARK_AUTHOR)) {
                return true;
            }
        }
		return false;
	}

	/**
	 * 恢复定额系统定额.
	 */
	public void restoreSysQuota(List<Quota> unfoundQuotas, List<Quota> quotas) {
		// The material-type cache is cleared per run so types found in an earlier run are not
		// reused.
		rcjTypeMap.clear();
		for (Quota quota : quotas) {
			// Quotas not flagged as system quotas are left untouched.
			if(!quota.isSysQuota()) {
				continue;
			}
			QuotaDataModel quotaModel = quotaService.queryQuotaDetail(quota.getQuotaDef(), quota.getCode());
			// A missing detail or blank number clears the quota's definition, records a remark and
			// the quota in unfoundQuotas, and skips the content steps, which all query by that
			// definition.
			if(quotaModel == null || StringUtil.isStringEmptyOrNull(quotaModel.getNumber())) {
				quota.setQuotaDef(null);
				setRemark(quota, String.format("定额[%s]为非系统定额", quota.getName()));
				unfoundQuotas.add(quota);
				continue;
			}
			if(this.restoreName) {
				dealQuotaName(quota, quotaModel);
			}
			// Order matters: types are filled first because processGjContentModels acts on the "G"
			// type, replacement codes must exist before the executor looks up adjustments by
			// material code, and contents are reconciled before adjustments are reapplied.
			List<ContentDataModel> contentDataModels = contentService.queryContents(quota.getQuotaDef(), quota.getCode());
			this.fillContentModelRCJType(contentDataModels);
			processGjContentModels(contentDataModels, quota);
			this.resetModelFromExecutor(quota, contentDataModels);
			dealContent(quota, contentDataModels);
			dealQuotaAdjust(quota);
		}
	}

	/**
	 * 处理定额名称
	 */
	private void dealQuotaName(Quota quota, QuotaDataModel quotaModel) {
		// A blank system name returns early, so the unit is then not checked either.
		if(StringUtil.isStringEmptyOrNull(quotaModel.getName())) {
			return;
		}
		// The name is replaced only on quotas without adjustments; e.g. name "A" against system
		// name "B" gives a remark built from NAME_CHANGE with A and B, and the name becomes "B".
		if(!quota.hasAdjusts() 
				&& !quotaModel.getName().equals(quota.getName())) {
			if(this.needRemark) {
				setRemark(quota, String.format(NAME_CHANGE, quota.getName(), quotaModel.getName()));
			}
			quota.setName(quotaModel.getName());
		}
		// The unit is replaced only when it is empty or contains "见表"; any other differing unit is
		// kept.
		if(StringUtil.isStringEmptyOrNull(quota.getCalcUnit())
		   || quota.getCalcUnit().contains("见表")) {
			if(this.needRemark) {
				setRemark(quota, String.format(UNIT_CHANGE, quota.getCalcUnit(), quotaModel.getUnit()));
			}
			quota.setCalcUnit(quotaModel.getUnit());
		}
	}

	/**
	 * 设置级数RCJType 从物资表 在MateDest为S中取合成或人材机类型.RCJType 
	 */
	private void fillContentModelRCJType(List<ContentDataModel> contentDataModels) {
		if(CollectionUtil.isEmpty(contentDataModels)) {
			return;
		}
		String mateCode;
		for (ContentDataModel contentDataModel : contentDataModels) {
			// Only models with a blank RCJ type are filled; the per-run cache keyed by material
			// code is tried first, then the material service with MateDestUtil.current('S'),
			// taking the first result's type.
			if(StringUtil.isStringEmptyOrNull(contentDataModel.getRcjtCode())) { 
				mateCode = contentDataModel.getMaterialCode();
				String rcjType = rcjTypeMap.get(mateCode);
				if(StringUtil.isStringEmptyOrNull(rcjType)) {
					List<MaterialDataModel> mateModels = mateService.queryMaterialsByCode(mateCode, MateDestUtil.current('S'));
					if(CollectionUtil.isEmpty(mateModels)) {
						// No material found leaves the model's type blank, so it cannot match "G",
						// "Z" or "SB" later.
						continue;
					}
					// A blank cached type fails the emptiness check on the next lookup, so that
					// code is queried again.
					rcjType = mateModels.get(0).getRCJType();
					rcjTypeMap.put(mateCode, rcjType);
					contentDataModel.setRcjtCode(rcjType);
				} else {
					contentDataModel.setRcjtCode(rcjType);
				}
			}
		}
	}

	/**
	 * 处理过渡材料替换.
	 */
	private void processGjContentModels(List<ContentDataModel> contentDataModels, Quota quota) {
		if(CollectionUtil.isEmpty(contentDataModels)) {
			return;
		}
		for (ContentDataModel contentDataModel : contentDataModels) {
			// Only "G"-typed models are replaced; the owning Listing's name, or null without one,
			// is passed with the quota definition and material code to the GJ service.
			if(!"G".equals( 
					contentDataModel.getRcjtCode())) {
				continue;
			}
			String listingName = null;
			Listing listing = quota.getOwnerByClass(Listing.class);
			if(listing != null) {
				listingName = listing.getName();
			}
			GJContentDataModel gjContentDataModel = gjService.getFirstGJContentDataModel(quota.getQuotaDef(), 
					contentDataModel.getMaterialCode(), listingName);
			// With no GJ match the model keeps its code and quantity; with a match the code is
			// always replaced, but the quantity only when the GJ quantity parses as a double.
			if(gjContentDataModel != null) {
				contentDataModel.setMaterialCode(gjContentDataModel.getMno());
				String qty = gjContentDataModel.getQty();
				if(NumberUtil.isDouble(qty)) {
					contentDataModel.setQty(Double.valueOf(qty));
				}
			}
		}
	}
	
	/**
	 * Uses the quota's own definition and code as the executor keys.
	 */
	private void resetModelFromExecutor(Quota quota, List<ContentDataModel> models) {
		resetModelFromExecutor(quota.getQuotaDef(), quota.getCode(), models);
	}
	
	/**
	 * 计算定额对应之新数量. 
	 */
	private void resetModelFromExecutor(String spec, String qno, List<ContentDataModel> models) {
		if(CollectionUtil.isEmpty(models)) {
			return;
		}
		// A blank spec or code leaves the models with the quantities from the content service.
		if(StringUtil.hasEmpty(new String[] {spec, qno})) {
			return;
		}
		for (ContentDataModel model : models) {
			// Per model the executor may first change the material code; the coefficient is then
			// looked up with the possibly new code.
			PolicyExecutor exec = this.project.getExecutor();
			ContentAdjust contentAdjust = exec.getContentAdjust(spec, qno, 
					model.getMaterialCode());
			changeCodeByExecutor(contentAdjust, model);
			Double newQty = null;
			if(contentAdjust != null) {
				newQty = contentAdjust.getNewQty();
			}
			Double contentCoef = this.project.getExecutor().getContentCoef(model.getMaterialCode());
			// E.g. adjusted new quantity 2.0 with coefficient 1.5 gives 3.0; without an
			// adjustment, model quantity 0.4 with coefficient 2.5 gives 1.0; a null coefficient
			// keeps the quantity. Results are rounded to 6 decimals.
			if(newQty != null) {
				newQty = contentCoef == null ? newQty : 
					FuncMath.roundFloatTo(contentCoef * newQty, -6);
				model.setQty(newQty);
			} else {
				newQty = contentCoef == null ? model.getQty() : 
					FuncMath.roundFloatTo(model.getQty() * contentCoef, -6);
				model.setQty(newQty);
			}
		}
	}

	/**
	 * 设置备注.
	 */
	private void setRemark(Quota quota, String content) {
		if(!this.needRemark) {
			return;
		}
		// The first remark on an empty quota becomes REMARK_AUTHOR + "@@" + REMARK_AUTHOR + "：" +
		// content; later ones are appended after a newline with the same author prefix.
		String remark = StringUtil.getStringWhetherNull(quota.getRemark());
		if(!StringUtil.isStringEmptyOrNull(remark)) {
			remark += "\n";
		} else {
			remark = REMARK_AUTHOR + "@@";//第一条备注
		}
		quota.setRemark(remark + REMARK_AUTHOR + "：" + content);
		// Read by afterRestoreSysQuota to decide whether to offer the remark search; nothing in
		// this class sets it back to false.
		this.hasRemark = true;
	}

	/**
	 * 处理调整.
	 */
	private void dealQuotaAdjust(Quota quota) {
		if(!quota.hasAdjusts()) {
			return;
		}
		List<QuotaAdjust> adjList = quota.getQuotaAdjustList().getAdjList();
		for (QuotaAdjust quotaAdjust : adjList) {
			// Each tuple pairs an adjustment expression string with the handler that applies it.
			Tuples<String, IAdjustQuotaHandler> adjExprTuples = quotaAdjust.getAdjExprTuples();
			// An adjustment without expression tuples is skipped, and later adjustments are still
			// examined.
			if(adjExprTuples == null || adjExprTuples.isEmpty()) {
				continue;
			}
			for (Iterator iterator = adjExprTuples.iterator(); iterator.hasNext();) {
				Tuple<String, IAdjustQuotaHandler> tuple = (Tuple<String, IAdjustQuotaHandler>) iterator.next();
				IAdjustQuotaHandler adjHandler = tuple.right();
				String expr = tuple.left();
				// Only add handlers are restored; other handler types are left as they are.
				if(adjHandler instanceof AdjustQuotaAddHandler) {
					AdjustQuotaAddHandler addHandler = (AdjustQuotaAddHandler) adjHandler;
					this.dealAddAdjust(quota, addHandler, expr);
				} 
			}
		}
		// doAdjust reapplies the adjustments after their mementos changed; a BusinessException is
		// printed and the next quota is still processed.
		try {
			quota.doAdjust();
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理叠加.
	 */
	private void dealAddAdjust(Quota quota, AdjustQuotaAddHandler addHandler, String expr) {
		List<ContentMemento> mementos = addHandler.getMementos();
		// A handler without mementos is skipped before its expression is examined or any service
		// is queried.
		if(CollectionUtil.isEmpty(mementos)) {
			return;
		}
		// The description is built first so every remark for this add quota is prefixed with it.
		String addQuota = getAddQuotaDisp(expr);
		if(!isAddSysQuota(quota, addHandler, expr)) {
			return;
		}
		// Same pipeline as for the main quota but keyed by the handler's spec and code; the GJ
		// replacement still uses the parent quota's listing.
		List<ContentDataModel> contentDataModels = contentService.queryContents(addHandler.getSpec(), addHandler.getCode());
		this.fillContentModelRCJType(contentDataModels);
		this.processGjContentModels(contentDataModels, quota);
		this.resetModelFromExecutor(addHandler.getSpec(), addHandler.getCode(), contentDataModels);
		// Matching removes models from contentDataModels, so what remains afterwards are the
		// entries to add to the handler's mementos.
		List<ContentMemento> delMementos = dealContentMemento(quota, mementos, contentDataModels, addQuota);
		this.afterDealContentMemento(quota, addHandler, delMementos, contentDataModels, addQuota);
	}

	/**
	 * 叠加定额描述. 
	 */
	private String getAddQuotaDisp(String expr) {
		// Text between the first "]" and the first "*" is taken as the quota number: for
		// "+[S1]Q9*2", rbPos is 4 and multiPos 7, giving "叠加定额[Q9]"; with no "]" or fewer than 3
		// characters the generic text is returned.
		int rbPos = expr.indexOf("]");
		if(!(rbPos < 0 || expr.length() < 3)) {
			int multiPos = expr.indexOf("*");
			String quotaNo = expr.substring(rbPos + 1, multiPos);
			return String.format("叠加定额[%s]", quotaNo);
		}
		return "叠加定额";
	}

	/**
	 * 处理叠加定额含量记录后续：新增剩余含量并删除待删除项.
	 */
	private void afterDealContentMemento(Quota quota, AdjustQuotaAddHandler addHandler, List<ContentMemento> delMementos,
			List<ContentDataModel> contentDataModels, String addQuota) {
		// Edits the handler's own memento list; new mementos are added before deletion, and since
		// deletion matches by identity they are never removed.
		List<ContentMemento> mementoList = addHandler.getMementos();
		if(!CollectionUtil.isEmpty(contentDataModels)) {
			for (ContentDataModel contentDataModel : contentDataModels) {
				mementoList.add(createMemento(null, contentDataModel));
				this.setRemark(quota, getRemark(addQuota, 
						String.format("新增[%s]含量", getMateName(contentDataModel.getMaterialCode()))));
			}
		}
		delContentMemento(quota, addQuota, delMementos, mementoList);
	}

	/**
	 * 判断内容是否已进行调整处理. 
	 */
	private boolean isFind(ContentMemento contentMemento, List<ContentMemento> delMementos) {
		// Identity comparison, so only the exact memento instances collected for deletion match,
		// not equal copies.
		for (ContentMemento delMemento : delMementos) {
			if(contentMemento == delMemento) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否叠加系统定额.
	 */
	private boolean isAddSysQuota(Quota quota, AdjustQuotaAddHandler addHandler, String expr) {
		// When the handler lacks a spec or code, both are parsed from the expression and written
		// back to the handler, so the later content query uses them; for "+[S1]Q9*2" spec is "S1"
		// and code "Q9".
		String spec = addHandler.getSpec(), code = addHandler.getCode();
		if(StringUtil.hasEmpty(new String[] {spec, code})) {
			int rbPos = expr.indexOf("]");
			// A malformed expression is remarked and the add adjustment is skipped.
			if(rbPos < 0 || expr.length() < 3) {
				this.setRemark(quota, "叠加定额表达式不正确");
				return false;
			}
			int multiPos = expr.indexOf("*");
			code = expr.substring(rbPos + 1, multiPos);
			spec = expr.substring(2, rbPos);
			addHandler.setCode(code);
			addHandler.setSpec(spec);
		}
		QuotaDataModel quotaModel = quotaService.queryQuotaDetail(spec, code);
		// An add quota without a system detail is remarked, prefixed with its description, and
		// skipped.
		if(quotaModel == null || StringUtil.isStringEmptyOrNull(quotaModel.getNumber())) {
			setRemark(quota, getRemark(getAddQuotaDisp(expr), String.format("定额[%s]为非系统定额", quota.getName())));
			return false;
		}
		return true;
	}

	/**
	 * 处理含量.
	 */
	private void dealContent(Quota quota, List<ContentDataModel> contentDataModels) {
		// Quotas holding content mementos are reconciled at memento level and rebuilt by doAdjust;
		// otherwise their Content children are edited directly.
		if(quota.hasMemento()) {
			List<ContentMemento> contentMementos = quota.getContentMementoList();
			// An empty add-quota description leaves these remarks unprefixed.
			List<ContentMemento> delMemento = dealContentMemento(quota, contentMementos, contentDataModels, "");
			afterDealContentMemento(quota, delMemento, contentDataModels);
			try {
				quota.doAdjust();
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		} else {
			List<Content> contents = quota.getChildrenByClass(Content.class);
			this.dealContent(quota, contents, contentDataModels);
		}
	}
	
	private void dealContent(Quota quota, List<Content> contents, List<ContentDataModel> contentDataModels) {
		// Stays true only across the leading run of "Z" or "SB" contents; e.g. types Z, SB, C, Z
		// keep the first two in the run but not the last Z.
		boolean topZOrSB = true;
		List<Content> delContents = CollectionUtil.createList();
		for (Content content : contents) {
			// Reverse materials are neither matched nor deleted and do not end the leading run.
			if(ReverseCLFUtil.isReverseMate(content))//本身就是暂估甲供
				continue;
			if(topZOrSB && !this.isZorSB(content)) {
				topZOrSB = false;
			}
			// A matched content is updated in place and its model is consumed from the list.
			if(findContent(quota, content, contentDataModels)) {
				continue;
			}
			//开头连续的主材或设备含量，名称与定额名称相同时保留
			if(topZOrSB && isZorSB(content) && StringUtil.sameStr(quota.getName(), content.getName())) { 
				continue;
			}
			// Every other unmatched content is collected and deleted in afterDealContent.
			delContents.add(content);
		}
		this.afterDealContent(quota, delContents, contentDataModels);
	}

	/**
	 * 处理恢复工料之后的操作. 
	 */
	private void afterDealContent(Quota quota,
			List<Content> tuples,
			List<ContentDataModel> contentDataModels) {
		// Models still in the list matched no existing content, so each becomes a new content with
		// an add remark.
		if(!CollectionUtil.isEmpty(contentDataModels)) {
			for (ContentDataModel contentDataModel : contentDataModels) {
				createContent(quota, contentDataModel);
				this.setRemark(quota, String.format("新增[%s]含量", getMateName(contentDataModel.getMaterialCode())));
			}
		}
		List<Content> contents = quota.getChildrenByClass(Content.class);
		Iterator<Content> iterator = contents.iterator();
		while (iterator.hasNext()) {
			Content content = iterator.next();
			// Deletion matches by identity against the collected list, so contents created just
			// above are not deleted.
			if(isFind(content, tuples)) {
				setRemark(quota, String.format("删除[%s]含量", getMateName(content.getCode())));
				quota.delete(content);
			}
		}
	}

	/**
	 * 判断content是否为要删除的.
	 */
	private boolean isFind(Content content, List<Content> tuples) {
		for (Content delContent : tuples) {
			if(content == delContent) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 查找内容是否存在.
	 */
	private boolean findContent(Quota quota, Content content, List<ContentDataModel> contentDataModels) {
		// The first model whose material code equals the content code, ignoring case, is applied
		// and removed; e.g. two contents coded X with one model X leave the second unmatched and a
		// deletion candidate.
		boolean found = false;
		Iterator<ContentDataModel> iterator = contentDataModels.iterator();
		ContentDataModel contentDataModel;
		while (iterator.hasNext()) {
			contentDataModel = iterator.next();
			if(!StringUtil.sameStrIgnoreCase(
					content.getCode(), contentDataModel.getMaterialCode())) {
				continue;
			}
			found = true;
			// The description uses the linked material's display name and spec when present,
			// otherwise the content's display name with an empty spec.
			String mateDiscript = QuotaAdjustDealer.getMateDiscript(content.getDispName(), "");
			Material material = content.getMaterial();
			if(material != null) {
				mateDiscript = QuotaAdjustDealer.getMateDiscript(material.getDispName(), material.getMspec());
			}
			modifyByQty(quota, content, contentDataModel, mateDiscript);
			modifyByRCJ(quota, content, contentDataModel, mateDiscript);
			modifyByCalcPercent(quota, content, contentDataModel, mateDiscript);
			iterator.remove();
			break;
		}
		return found;
	}

	/**
	 * 比较计入%差异.
	 */
	private void modifyByCalcPercent(Quota quota, Content content, ContentDataModel model, String mateDiscript) {
		// Equal flags leave the content and remarks unchanged.
		if(content.isCalcPercent() == model.isCalcPercent()) {
			return;
		}
		String difCalcPercent = 
			compareMateCalcPercent(" 计入% ", content.isCalcPercent(), model.isCalcPercent());
		content.setCalcPercent(model.isCalcPercent());
		setRemark(quota, String.format("修改含量[%s]%s", mateDiscript, difCalcPercent));
	}
	
	/**
	 * Returns "" when the flags are equal, else prop plus old→new shown as 是/否; e.g. (" 计入% ",
	 * false, true) gives " 计入% 否→是".
	 */
	public static String compareMateCalcPercent(String prop, boolean oldCalcPercent, boolean newCalcPercent) {
		String result = "";
		if(oldCalcPercent != newCalcPercent) {
			result = prop 
				+ String.format("%s→%s", parseCalcPercent(oldCalcPercent),
						 parseCalcPercent(newCalcPercent));
		}
		return result;
	}

	private static String parseCalcPercent(boolean calcPercent) {
		String disp = "否";
		if(calcPercent) {
			disp = "是";
		}
		return disp;
	}
	
	/**
	 * 判断类型是否不同.
	 */
	private void modifyByRCJ(Quota quota, Content content, ContentDataModel model, String mateDiscript) {
		// An unlinked material or a blank model type leaves the type as is; types are compared
		// ignoring case and the change is written to the linked Material.
		Material material = content.getMaterial();
		if(material != null && !StringUtil.isStringEmptyOrNull(model.getRcjtCode())) {
			if(StringUtil.sameStrIgnoreCase(material.getRCJType(), model.getRcjtCode())) {
				return;
			}
			String difRCJ = 
				QuotaAdjustDealer.compareMateString(" 类型 ", MaterialTypeUtil.getTypeText(material.getRCJType()),
					MaterialTypeUtil.getTypeText(model.getRcjtCode()));
			material.setRCJType(model.getRcjtCode());
			setRemark(quota, String.format("修改含量[%s]%s", mateDiscript, difRCJ));
		}
	}

	/**
	 * 比较工料用量.
	 */
	private void modifyByQty(Quota quota, Content content, ContentDataModel contentDataModel, String mateDiscript) {
		// The new quantity is written as the quantity expression rounded to 6 decimals, after the
		// old and new values are captured for the remark.
		if(NumberUtil.sameDouble(content.getCalcQty(), contentDataModel.getQty())) {
			return;
		}
		String difQty = 
			QuotaAdjustDealer.compareMateDouble(" 用量 ", content.getCalcQty(), 
					contentDataModel.getQty());
		content.setQtyExpr(FormatUtil.roundDecimal(contentDataModel.getQty(), -6));
		setRemark(quota, String.format("修改含量[%s]%s", mateDiscript, difQty));
	}
	
	/**
	 * 创建工料. 
	 */
	private Content createContent(Quota quota, ContentDataModel contentDataModel) {
		// The content is added to the quota first; material, calc percent and quantity are set
		// only when a UnitProject owns the quota, otherwise the empty content stays.
		Content newContent = new Content();
		quota.add(newContent);
		PolicyExecutor exec = this.project.getExecutor();
		ContentAdjust contentAdjust = exec.getContentAdjust(quota.getQuotaDef(), quota.getCode(), 
				contentDataModel.getMaterialCode());
		this.changeCodeByExecutor(contentAdjust, contentDataModel);
		BaseItem unitProject = quota.getOwnerItemByClass(UnitProject.class);
		MaterialList materialList = this.project.getMaterialList();
		if(unitProject instanceof UnitProject) {
			newContent.setCalcPercent(contentDataModel.isCalcPercent());
			Material material = 
				getMaterial(materialList, contentDataModel.getMaterialCode(), 
						contentDataModel.getRcjtCode(), (UnitProject) unitProject);
			newContent.setMaterial(material);
			// Precision comes from the project parameter for the Content "Qty" field.
			int qtyDec = this.project.getProjectParam().getPrecision(new Content(), "Qty");
			Double newQty = null;
			if(contentAdjust != null) {
				newQty = contentAdjust.getNewQty();
			}
			Double contentCoef = this.project.getExecutor().getContentCoef(contentDataModel.getMaterialCode());
			// With an executor new quantity the coefficient is applied here; otherwise the model
			// quantity, already scaled in resetModelFromExecutor, is written unchanged.
			if(newQty != null) {
				newQty = contentCoef == null ? newQty : 
					FuncMath.roundFloatTo(contentCoef * newQty, -6);
				newContent.setQtyExpr(FormatUtil.roundDecimal(newQty, qtyDec));
			} else {
				newQty = contentDataModel.getQty();
				newContent.setQtyExpr(FormatUtil.roundDecimal(newQty, qtyDec));
			}
		}
		return newContent;
	}

	/**
	 * 根据ContentAdjust调整materialCode. 
	 */
	private void changeCodeByExecutor(ContentAdjust adjust,
			ContentDataModel contentDataModel) {
		// The code changes only when an adjustment exists, its new code differs from the old
		// ignoring case, and the new code is not blank.
		if(adjust == null) {
			return;
		}
		if(StringUtil.sameStrIgnoreCase(adjust.getCno(), adjust.getNewCno())) {
			return;
		}
		String newCode = adjust.getNewCno();
		if(StringUtil.isStringEmptyOrNull(newCode)) {
			return;
		}
		contentDataModel.setMaterialCode(newCode);
	}

	/**
	 * 根据材料cno获取或创建对应材料.
	 */
	private Material getMaterial(MaterialList materialList, String code, String rcjType, UnitProject unitProject) {
		Material material = null;
		// Delegates the lookup by code, RCJ type and unit project to the project's material list.
		material = materialList.getMaterial(code, rcjType, unitProject);
		return material;
	}

	/**
	 * 搜索相同的材料.
	 * @param quota
	 * @param code
	 * @param subCode 
	 * @return
	 */
	private Material searchMaterial(Quota quota, String code, String subCode) {
		// Searches the project material list by code and sub-code; the quota argument is not used.
		return this.project.getMaterialList().searchMaterial(code, subCode);
	}

	/**
	 * 处理含量记录.
	 */
	private List<ContentMemento> dealContentMemento(Quota quota, List<ContentMemento> contentMementos,
			List<ContentDataModel> contentDataModels, String addQuota) {
		// Memento counterpart of dealContent; returns the unmatched mementos instead of deleting
		// them, so callers can add new entries first.
		boolean topZOrSB = true;
		List<ContentMemento> delMemento = CollectionUtil.createList();
		for (ContentMemento memento : contentMementos) {
			if(ReverseCLFUtil.isReverseMate(memento))//本身就是暂估甲供
				continue;
			if(topZOrSB && !this.isZorSB(memento)) {
				topZOrSB = false;
			}
			if(findContentMemento(quota, addQuota, memento, contentDataModels)) {
				continue;
			}
			//开头连续的主材或设备含量，材料名称与定额名称相同时保留
			if(topZOrSB && isZorSB(memento)) {
				// The leading-run keep rule compares the quota name with the name of the material
				// found by code and sub-code.
				Material material = searchMaterial(quota, memento.getCode(), memento.getSubCode());
				if(material != null && StringUtil.sameStr(quota.getName(), material.getName())) { 
					continue;
				}
			}
			delMemento.add(memento);
		}
		return delMemento;
	}

	/**
	 * 获取remark描述.
	 */
	private String getRemark(String addQuota, String remark) {
		// E.g. ("叠加定额[Q9]", "新增[x]含量") gives "叠加定额[Q9],新增[x]含量"; a blank addQuota returns the
		// remark unchanged.
		String content = remark;
		if(!StringUtil.isStringEmptyOrNull(addQuota)) {
			content = String.format("%s,%s", addQuota, content);
		}
		return content;
	}

	/**
	 * 处理含量记录后续
	 */
	private void afterDealContentMemento(Quota quota, List<ContentMemento> delMementos,
			List<ContentDataModel> contentDataModels) {
		// Works on the quota's own memento list, adding leftovers before deletion so new mementos
		// are not removed.
		List<ContentMemento> mementoList = quota.getContentMementoList();
		if(!CollectionUtil.isEmpty(contentDataModels)) {
			for (ContentDataModel contentDataModel : contentDataModels) {
				mementoList.add(createMemento(null, contentDataModel));
				this.setRemark(quota, 
						String.format("新增[%s]含量", getMateName(contentDataModel.getMaterialCode())));
			}
		}
		this.delContentMemento(quota, "", delMementos, mementoList);
	}

	/**
	 * 删除已完成删除处理的contentMemento.
	 */
	private void delContentMemento(Quota quota, String addQuota, List<ContentMemento> delMementos, List<ContentMemento> mementoList) {
		// Removal goes through the iterator, which keeps the loop valid while the list shrinks.
		Iterator<ContentMemento> iterator = mementoList.iterator();
		ContentMemento contentMemento;
		while (iterator.hasNext()) {
			contentMemento = iterator.next();
			if(isFind(contentMemento, delMementos)) {
				setRemark(quota, this.getRemark(addQuota, 
						String.format("删除[%s]含量", getMateName(contentMemento.getCode()))));
				iterator.remove();
			}
		}
	}

	/**
	 * 查找含量记录是否存在.
	 */
	private boolean findContentMemento(Quota quota, String addQuota, ContentMemento memento, 
			List<ContentDataModel> contentDataModels) {
		boolean found = false;
		Iterator<ContentDataModel> iterator = contentDataModels.iterator();
		ContentDataModel contentDataModel;
		while (iterator.hasNext()) {
			contentDataModel = iterator.next();
			if(!StringUtil.sameStrIgnoreCase(
					memento.getCode(), contentDataModel.getMaterialCode())) {
				continue;
			}
			found = true;
			// The prefix, possibly with the add-quota description, names the material through
			// getMateName and is shared by the three modifiers.
			String disp = this.getRemark(addQuota, 
					String.format("修改含量[%s]", getMateName(contentDataModel.getMaterialCode())));
			modifyByQty(quota, memento, contentDataModel, disp);
			modifyByRCJ(quota, memento, contentDataModel, disp);
			modifyByCalcPercent(quota, memento, contentDataModel, disp);
			// Consuming the model prevents a later memento with the same code from matching it
			// again.
			iterator.remove();
			break;
		}
		return found;
	}

	/**
	 * 比较计入%差异.
	 */
	private void modifyByCalcPercent(Quota quota, ContentMemento memento, ContentDataModel model, String disp) {
		// Equal flags return without change or remark.
		if(memento.isCalcPercent() == model.isCalcPercent()) {
			return;
		}
		String difCalcPercent = 
			compareMateCalcPercent(" 计入% ", memento.isCalcPercent(), model.isCalcPercent());
		memento.setCalcPercent(model.isCalcPercent());
		setRemark(quota, String.format("%s%s", disp, difCalcPercent));
	}
	
	/**
	 * 判断类型是否不同.新rcjType与记录的rcjType不相同认为不同.
	 */
	private void modifyByRCJ(Quota quota, ContentMemento memento, ContentDataModel model, String disp) {
		// Acts only when the new type is not blank and differs, ignoring case, from the stored
		// type.
		if(!StringUtil.sameStrIgnoreCase(memento.getRcjType(), model.getRcjtCode())
				&& !StringUtil.isStringEmptyOrNull(model.getRcjtCode())) {
			// A memento without a stored type is left alone when the material found by code and
			// sub-code already has the new type.
			if(StringUtil.isStringEmptyOrNull(memento.getRcjType())) {
				Material mate = searchMaterial(quota, memento.getCode(), memento.getSubCode());
				if(mate != null && StringUtil.sameStrIgnoreCase(model.getRcjtCode(), mate.getRCJType())) {
					return;
				}
			}
			String difRCJ = 
				QuotaAdjustDealer.compareMateString(" 类型 ", MaterialTypeUtil.getTypeText(memento.getRcjType()),
					MaterialTypeUtil.getTypeText(model.getRcjtCode()));
			memento.setRcjType(model.getRcjtCode());
			
			// The sub-code is cleared so the material is resolved again by code and new type;
			// updateAdjust then rewrites references to the old sub-code.
			String oldSubCode = memento.getSubCode();
			memento.setSubCode(null);
			updateAdjust(quota, memento, oldSubCode);
			setRemark(quota, String.format("%s%s", disp, difRCJ));
		}
	}

	/**
	 * 更新调整. 
	 */
	private void updateAdjust(Quota quota, ContentMemento memento, String oldSubCode) {
		// Returns without change for quotas without adjustments, roots other than Project, or
		// quotas without a UnitProject owner.
		if(!(quota.getQuotaAdjustList().size() > 0)) {
			return;
		}
		IBaseItem root = quota.getRoot();
		if(!(root instanceof Project)) {
			return;
		}
		Project project = (Project) root;
		MaterialList mlist = project.getMaterialList();
		BaseItem unitProject = quota.getOwnerItemByClass(UnitProject.class);
		if(unitProject == null) {
			return;
		}
		Material newMate = mlist.getMaterial(memento.getCode(), 
				memento.getRcjType(), (UnitProject) unitProject);
		// References have the form code_subCode; e.g. code M1, old sub-code 2 and new sub-code 5
		// replace "M1_2" with "M1_5" in each adjustment expression. replaceAll treats the old text
		// as a regular expression.
		String oldCode = newMate.getCode() + "_" + oldSubCode;
		String newCode = newMate.getCode() + "_" + newMate.getSubCode();
		for (QuotaAdjust qa : quota.getQuotaAdjustList().getAdjList()) {
			// References are unlinked before the rewrite and relinked after it, so links follow
			// the new expression.
			QuotaAdjustDealer
				.unlinkMateRef(quota, mlist, qa);
			qa.setAdjExpr(qa.getAdjExpr().replaceAll(oldCode, newCode));
			QuotaAdjustDealer
				.linkMateRef(quota, mlist, qa);
		}
	}

	/**
	 * 比较工料用量.
	 */
	private void modifyByQty(Quota quota, ContentMemento memento, ContentDataModel contentDataModel, String disp) {
		double oldQty = memento.getQty();
		// A zero stored quantity is replaced by the evaluated quantity expression before
		// comparing.
		if(NumberUtil.doubleIsZero(oldQty)) {
			CalcObj calcObj = CalcObj.getCalcObjInstance();
			oldQty = calcObj.calc(memento.getQtyExp(), null);
		}
		if(!NumberUtil.sameDouble(oldQty, contentDataModel.getQty())) {
			String difQty = 
				QuotaAdjustDealer.compareMateDouble(" 用量 ", oldQty, contentDataModel.getQty());
			// Both quantity and expression are updated; the expression is rounded to 6 decimals.
			memento.setQty(contentDataModel.getQty());
			memento.setQtyExp(FormatUtil.roundDecimal(contentDataModel.getQty(), -6));
			setRemark(quota, String.format("%s%s", disp, difQty));
		}
	}

	/**
	 * 创建ContentMemento
	 */
	private ContentMemento createMemento(String subCode, ContentDataModel contentDataModel) {
		// Both callers pass a null sub-code, so new mementos get none and resolve their material
		// by code and type.
		ContentMemento newMemento = new ContentMemento();
		newMemento.setCode(contentDataModel.getMaterialCode());
		newMemento.setCalcPercent(contentDataModel.isCalcPercent());
		double qty = contentDataModel.getQty();
		newMemento.setQty(qty);
		newMemento.setQtyExp(StringUtil.formatDoubleValue(qty));
		newMemento.setRcjType(contentDataModel.getRcjtCode());
		if(!StringUtil.isStringEmptyOrNull(subCode)) {
			newMemento.setSubCode(subCode);
		}
		return newMemento;
	}
	
	/**
	 * True only for the type codes "Z" or "SB"; a null type gives false.
	 */
	private boolean isZorSB(ContentMemento memento) {
		if(!("Z".equals(memento.getRcjType()) || "SB".equals(
				memento.getRcjType()))) {
			return false;
		}
		return true;
	}

	/**
	 * Contents without a linked material count as neither.
	 */
	private boolean isZorSB(Content content) {
		Material material = content.getMaterial();
		if(material == null) {
			return false;
		}
		if(!("Z".equals(material.getRCJType()) || "SB".equals(
				material.getRCJType()))) {
			return false;
		}
		return true;
	}
	
	/**
	 * 根据材料code获取名称.
	 */
	private String getMateName(String code) {
		// Blank codes, query failures (printed) and empty results all yield ""; otherwise the
		// first material's name and spec are combined.
		if(StringUtil.isStringEmptyOrNull(code)) {
			return "";
		}
		List<MaterialDataModel> mdmList  = null;
		try {
			IQueryService queryService = QueryServiceManager.getQueryService();
			mdmList = queryService.getMaterial(code);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		if(CollectionUtil.isEmpty(mdmList)) {
			return "";
		}
		MaterialDataModel mateModel = mdmList.get(0);
		return QuotaAdjustDealer.getMateDiscript(mateModel.getName(),
				mateModel.getSpec()
				);
	}

	/**
	 * Lets callers of the list-based restoreSysQuota supply the project without going through the
	 * dialog overload.
	 */
	public void setProject(Project project) {
		this.project = project;
	}
	
}
