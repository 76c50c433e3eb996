/*
 * Converts a project between two calculation modes. switchToQuotaCalcType adds default listings
 * where sections or captions have none, replaces QDL in quota quantity expressions with the owning
 * listing's quantity, then in each spec listing's FX and CS sections moves all quotas under the
 * first listing and deletes the other listings before recalculating. The QDL step must come before
 * the move, because after the move a quota's owner is the first listing, whose quantity expression
 * is set to "0". switchToSLCalcType adds survey items, resets fee rules and default cost tables,
 * sets the listing database definition, and then notifies and recalculates.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.costtab.CostTabExtendHandle;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.command.speclisting.CutNPasteCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.ExpressionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CalcTypeChangeUtil {
	public static void switchToQuotaCalcType(Project project) {
		// The spec listings are gathered once and reused by both the default-listing step and the
		// move loop.
		List<BaseItem> specList = project.getChildItemByClass(new Class[] {SpecListing.class});
		// 添加默认清单
		if (project.isUnitCost()) {
			addUnitCostDefaultListing(project, specList);
		} else {
			addSpecCostDefaulttListing(project, specList);
		}

		// 将QDL更改为直接值
		dealQDLToValue(project);
		// 移动定额到第一条清单
		if (!CollectionUtil.isEmpty(specList)) {
			// For each spec listing, the FX section is processed first and then the CS section; an
			// empty CS section only skips the rest of this iteration.
			for (BaseItem bItem : specList) {
				SpecListing specListing = (SpecListing) bItem;
				
				GrpListing grp = (GrpListing) specListing.getObjectByName("FX");
				List<CostItem> items = null;
				if(project.isUnitCost()) {
					// The depth given to CalcUtil.getItems is 0 for unit-cost projects and 1
					// otherwise, the same choice made by the two default-listing helpers.
					items = CalcUtil.getItems(grp, 0);
				}else {
					items = CalcUtil.getItems(grp, 1);
				}
				
				// An empty FX section moves nothing, and this spec listing's CS section is still processed.
				if (!CollectionUtil.isEmpty(items)) {
					moveQuota2FirstListing(CollectionUtil.castUp(items, BaseItem.class));
				}
				
				StepCost stepCost = (StepCost) specListing.getObjectByName("CS");
				if(project.isUnitCost()) {
					items = CalcUtil.getItems(stepCost, 0);
				}else {
					items = CalcUtil.getItems(stepCost, 1);
				}
				if (CollectionUtil.isEmpty(items)) {
					continue;
				}

				moveQuota2FirstListing(CollectionUtil.castUp(items, BaseItem.class));
			}
		}
		project.calc();
	}

	/**
	 * When the first item is a Listing, this level is merged into it. For example, with items
	 * [L1(q1), L2(q2,q3), L3()], L1 becomes TOTAL_PRICE with quantity expression "0", q2 and q3
	 * are cut and pasted under L1, and L2 and L3 are deleted. Otherwise the method recurses into
	 * the direct children of each Caption.
	 */
	private static void moveQuota2FirstListing(List<BaseItem> items) {
		if (CollectionUtil.isEmpty(items)) {
			return;
		}

		if (items.get(0) instanceof Listing) {
			Listing firstListing = (Listing) items.get(0);
			if (firstListing.getCalcType() != CalcType.TOTAL_PRICE) {
				firstListing.setCalcType(CalcType.TOTAL_PRICE);
			}
			List<BaseItem> moveItems = new ArrayList<BaseItem>();
			for (int i = 1; i < items.size(); i++) {
				if (items.get(i) instanceof Listing) {
					Listing listing = (Listing) items.get(i);
					if (listing.hasChildren()) {
						moveItems.addAll(listing.getChildren());
					}
				}
			}

			// The owner is captured before the paste, and the later deletions go through it.
			BaseItem owner = (BaseItem) firstListing.getOwner();
			// The quantity expression is zeroed before the cut, so it is already "0" even if one
			// of the early returns below is taken.
			firstListing.setQtyExpr("0");
			if (!CollectionUtil.isEmpty(moveItems)) {
			    try {
                    // If the cut throws or no clip model is available, the method returns before
                    // deleting anything, so the other listings stay in place.
                    CopyNPasteHandler.cut(moveItems);
                } catch (BusinessException e) {
                    return ;
                }
			    
				ClipModel model = CopyNPasteHandler.initForPaste((Project)firstListing.getRoot());
				if(model == null) {
					return;
				}
				CutNPasteCommand cutNPasteCommand = new CutNPasteCommand(model, firstListing, new StringBuffer(), -1);
				cutNPasteCommand.execute();
			}

			// The loop deletes from the end down to index 1, keeping only the first listing; every
			// later item is removed whatever its type.
			for (int i = items.size() - 1; i > 0; i--) {
				owner.delete(items.get(i));
			}

			return;
		}

		// Reached only when the first item is not a Listing; items that are not Captions are
		// ignored at this level.
		for (BaseItem baseItem : items) {
			if (baseItem instanceof Caption) {
				moveQuota2FirstListing(((Caption) baseItem).getDirectChildren());
			}
		}
	}

	private static void dealQDLToValue(Project project) {
		// Gathers every Quota in the project, so all QDL references are resolved before any
		// listing is removed.
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}

		for (Quota quota : quotas) {
			changeQDLToValue(quota);
		}
	}

	@SuppressWarnings("deprecation")
	private static void changeQDLToValue(Quota quota) {
		MultyFormula formula = quota.getFormula();
		if (formula == null) {
			return;
		}

		List<QtyExpression> expressionList = formula.getQtyExpressionList();
		if (CollectionUtil.isEmpty(expressionList)) {
			return;
		}

		for (QtyExpression qtyExpression : expressionList) {
			// Caption quantity expressions are left unchanged.
			if (qtyExpression instanceof CaptionQtyExpression) {
				continue;
			}

			String qtyExpr = qtyExpression.getQtyExpr();
			if (StringUtil.isStringEmptyOrNull(qtyExpr) || !qtyExpr.contains("QDL")) {
				continue;
			}

			// If the quota's owner is not a Listing, QDL is replaced with the formatted 0. For
			// example, under a listing with quantity 12.5, "QDL*2" has QDL replaced by the
			// formatted text of 12.5.
			Double value = 0D;
			if (quota.getOwner() instanceof Listing) {
				value = ((Listing) quota.getOwner()).getQty();
			}

			String repExpr = StringUtil.formatDecimalByDef(value);
			qtyExpr = ExpressionUtil.fixExpression(qtyExpr, "QDL", repExpr);
			qtyExpression.setQtyExpr(qtyExpr);
		}
	}

	/**
	 * Spec-cost variant: each FX GrpListing and each CS StepCost goes through processSpecCalcItem.
	 */
	private static void addSpecCostDefaulttListing(Project project, List<BaseItem> specList) {
		if (specList == null || specList.isEmpty())
			return;

		for (BaseItem bItem : specList) {
			SpecListing spec = (SpecListing) bItem;
			IScript isc = spec.getObjectByName("FX");
			if (isc instanceof GrpListing) {
				CostItem cItem = (CostItem) isc;
				processSpecCalcItem(project, cItem);
			}

			isc = spec.getObjectByName("CS");
			if (isc instanceof StepCost) {
				StepCost step = (StepCost) isc;
				processSpecCalcItem(project, step);
			}
		}
	}

	private static void processSpecCalcItem(Project project, CostItem cItem) {
		// An empty section gets a generated level-1 listing appended. If the first item is a
		// Caption, the captions receive default listings. If the first item is anything else,
		// nothing is added.
		List<CostItem> items = CalcUtil.getItems(cItem, 1);
		if (CollectionUtil.isEmpty(items)) {
			Listing defListing = QuotaCalcTypeListingUtil.genQuotaCalTypeListing(project);
			defListing.setLevel(1);
			cItem.add(defListing);
		} else if (items.get(0) instanceof Caption) {
			processSpecListingItem(items);
		}
	}

	/**
	 * Unit-cost variant: unlike the spec-cost path, it never adds a listing to an empty section,
	 * only under captions.
	 */
	private static void addUnitCostDefaultListing(Project project, List<BaseItem> specList) {
		if (specList == null || specList.isEmpty())
			return;

		for (BaseItem bItem : specList) {
			SpecListing spec = (SpecListing) bItem;
			IScript isc = spec.getObjectByName("FX");
			if (isc instanceof GrpListing) {
				List<CostItem> items = CalcUtil.getItems((CostItem) isc, 0);
				processSpecListingItem(items);
			}

			isc = spec.getObjectByName("CS");
			if (isc instanceof StepCost) {
				List<CostItem> items = CalcUtil.getItems((CostItem) isc, 0);
				processSpecListingItem(items);
			}
		}
	}

	private static void processSpecListingItem(List<CostItem> items) {
		if (CollectionUtil.isEmpty(items)) {
			return;
		}

		for (BaseItem baseItem : items) {
			if (!(baseItem instanceof Caption)) {
				continue;
			}

			Caption caption = (Caption) baseItem;
			addQDefListing2Caption(caption);
		}
	}

	/**
	 * A caption with no direct children gets a default listing. A caption that has children gets
	 * nothing if containListing reports a listing; otherwise only its sub-captions are visited.
	 */
	private static void addQDefListing2Caption(Caption caption) {
		List<BaseItem> directChildren = caption.getDirectChildren();
		if (!CollectionUtil.isEmpty(directChildren)) {
			if (CopyNPasteHandler.containListing(caption))
				return;

			for (BaseItem baseItem : directChildren) {
				if (baseItem instanceof Caption) {
					addQDefListing2Caption((Caption) baseItem);
				}
			}

			return;
		}

		addQDefListing(caption);
	}

	private static void addQDefListing(Caption caption) {
		BaseItem capOwner = (BaseItem) caption.getOwner();
		Project project = (Project) caption.getRoot();
		Listing defListing = QuotaCalcTypeListingUtil.genQuotaCalTypeListing(project);
		// The new listing is one level deeper than the caption and goes directly after it in the
		// caption's owner; for example, a level-2 caption at index 4 gets a level-3 listing at
		// index 5.
		defListing.setLevel(caption.getLevel() + 1);
		capOwner.insert(capOwner.indexOf(caption) + 1, defListing);
	}
	
	public static void switchToSLCalcType(Project project) {
		//调概况项目
		setSurveyItem(project);
		//调取费规则
		setCostQuota(project);
		//处理定额的费用表
		setCostTab(project);
		//设置清单库定义
		IListingService.ListingDBDef.setListingDB(project.getPrjUUID(), ListingDBCodeUtil.getListingDBDef(project));
		
		// Recalculation runs last, after survey items, fee rules, cost tables and the listing
		// database definition are all in place.
		recalc(project);
	}

	private static void setSurveyItem(Project project) {
		Survey survey = project.getSurvey();
		if(survey == null) return;
		
		//合同形式
		buildSurveyItem(survey, "合同形式", SurveyItem.ClassType.OPTION, "费用定额");
		//竣工结算价
		buildSurveyItem(survey, "竣工结算价", SurveyItem.ClassType.FLOAT, "总造价");
	}
	
	/**
	 * Does nothing if an item with this name already exists, so repeated switches do not duplicate
	 * it. Otherwise the new item is inserted directly after the item named indexName.
	 */
	private static void buildSurveyItem(Survey survey, String name, SurveyItem.ClassType classType, String indexName) {
		SurveyItem item = survey.getItemByName(name);
		if(item != null) return;
		
		item = new SurveyItem();
		item.setName(name);
		item.setLevel(2);
		item.setClassType(classType);
		item.setUnit("");
		item.setReadOnly(false);
		item.setVisible(true);
		item.setSystem(true);
		item.setAddToSummary(false);
		item.setCatalogue(8191);
		
		int index = survey.indexOf(indexName);
		survey.add(index + 1, item);
	}
	
	private static void setCostQuota(Project project) {
		//定额按费用表设置默认的收费项
		CostTabExtendHandle.getInstance().dealSLExtend(project);
		//取费规则重置
		PolicyExecutor targetExecutor = project.getExecutor();
		// Fee rules are reapplied after dealSLExtend has set each quota's default charge items.
		targetExecutor.appyToNewCostQuota(project);
	}
	
	private static void setCostTab(Project project) {
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings)) {
			return;
		}
		
		for(SpecListing specListing : speclistings) {
			// For every spec listing, only the QT and ZJHZ cost tables are restored to their
			// defaults.
			FeeRateService.restoreSpecListingDefCostTab(project, specListing, new String[] {"QT", "ZJHZ"});
		}
		
	}
	
	private static void recalc(Project project) {
		// Down-direction notifications are sent first, audit data is notified only while the
		// project is in auditing, and calc runs after both.
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		if(project.isInAuditing()) {
			project.calcAuditNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		}
		
		project.calc();
	}
	
}//EOC
