/*
 * Applies the quotas of listings in a source project to groups of selected target listings, as one
 * undoable batch. genGrpSelListing first groups the selected target listings under representative
 * keys. autoMatchListing pairs each key with a source listing by the chosen properties, or the
 * caller supplies its own pairs. applyManualZJ then runs one ApplyQuotaToListingCommand per pair
 * through the command history, under a progress dialog. Before this, compareProject,
 * acceptSelectProject and loadProject check the source project and open it read-only.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotasOfSameListing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.command.quota.ApplyQuotaToListingCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.RefListingZJDealer;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ProgressMacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

public class BatchZJUtil {
	
	public static List<Class<?>> ownerCls = CollectionUtil.createList(new Class[]{Project.class, SubProject.class, UnitProject.class, SpecListing.class,
			GrpListing.class, StepCost.class});

	public static final String PROJECT_SCOPE = "当前工程";
	public static final String NATIVE_SCOPE = "跨工程";
	
	/**
	 * Matching never splits matchProps into parts: it tests whether matchProps contains each of
	 * these labels, so any text holding a label (for example the labels joined with commas)
	 * switches that property on.
	 */
	public static final String CODE_FIELD = "编码";
	public static final String NAME_FIELD = "名称";
	public static final String FEATURE_FIELD = "特征";
	public static final String UNIT_FIELD = "单位";
	
	/**
	 * zjParams is read the same way, with contains tests for each of these labels in
	 * buildZJCommand.
	 */
	public static final String EMPTYLISTING_PARAM = "只应用未组价清单";
	public static final String DELQUOTA_PARAM = "删除原清单下定额";
	public static final String REPLACEFEATURE_PARAM = "替换清单项目特征";
	
	public static final String[] FILTER_FIELD = {CODE_FIELD, NAME_FIELD, FEATURE_FIELD, UNIT_FIELD};
	public static final String[] PARAM_FIELD = {EMPTYLISTING_PARAM, DELQUOTA_PARAM, REPLACEFEATURE_PARAM};
	
	public static final String[] APPLY_SCOPE = {PROJECT_SCOPE, NATIVE_SCOPE};

	/**
	 * Returns false only when no source project is given, because applyManualZJ returns true for
	 * every non-null project, even when no pair was matched.
	 */
	public static boolean autoApplyZJ(Project fromProject, Map<Listing, List<Listing>> toGrpSelListing, List<Listing> toSelListings, String matchProps, String zjParams) {
		if (fromProject == null) {
			DialogAssistant.openInfomation("请选择待引用的组价工程文件。");
			return false;
		}
		Map<Listing, Listing> autoListingMatch = autoMatchListing(fromProject, toGrpSelListing, toSelListings, matchProps);
		if (applyManualZJ(fromProject, toGrpSelListing, autoListingMatch, zjParams)) {
			return true;
		}
		return false;
	}

	/**
	 * Matching is greedy: each target key takes the first remaining source listing that passes the
	 * predicate, and that source is then removed so no two keys share it. Keys come from a
	 * HashMap, so with two equal keys and one fitting source, which key wins depends on hash
	 * order.
	 */
	public static Map<Listing, Listing> autoMatchListing(CostItem fromItem, Map<Listing, List<Listing>> toGrpSelListing, List<Listing> toSelListings, String matchProps) {
		Map<Listing, Listing> autoListingMatch = new HashMap<>();
		List<Listing> froms = null;
		if (fromItem instanceof Caption) {
			froms = ((Caption) fromItem).getRelatedListing();
		} else {
			froms = fromItem.getChildrenByClass(Listing.class);
		}
		// Source listings that are themselves among the selected targets are dropped, so a listing
		// is never matched to itself or to another target.
		List<Listing> filterFroms = froms.stream().filter(l -> !toSelListings.contains(l))
				.collect(Collectors.toList());
		toGrpSelListing.keySet().forEach(to -> {
			Listing from = filterFroms.stream().filter(getMatchListing(to, matchProps)).findFirst()
					.orElse(null);
			if (from != null) {
				autoListingMatch.put(to, from);
				filterFroms.remove(from);
			}
		});
		return autoListingMatch;
	}

	/**
	 * Every key in manualListingMatch must also be a key of toGrpSelListing, because
	 * buildZJCommand looks up its group and streams it with no null check.
	 */
	public static boolean applyManualZJ(Project fromProject, Map<Listing, List<Listing>> toGrpSelListing,
			Map<Listing, Listing> manualListingMatch, String zjParams) {
		if (fromProject == null) {
			DialogAssistant.openInfomation("请选择组价工程文件。");
			return false;
		}
		if (CollectionUtil.isMapEmpty(manualListingMatch)) {
			Notifier.notifyInfo(ShellUtils.getActiveShell(), "未匹配到组价清单，引用组价失败。");
			// An empty match is reported as a notice, not as a failure, so the method still
			// returns true.
			return true;
		}
		WidgetFactory.runUnknownStepProgress(ShellUtils.getActiveShell(), "批量引用组价", new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				monitor.beginTask("处理中…", IProgressMonitor.UNKNOWN);
				IProgressTool progressTool = new JobProgress(monitor);
				ProgressMacroCommand macroCommands = buildZJCommand(progressTool, toGrpSelListing, manualListingMatch, zjParams);
				// The redo and undo work counts equal the number of pairs, including pairs that
				// add no command because all their listings were filtered out.
				macroCommands.setRedoWorkCount(manualListingMatch.size());
				macroCommands.setUndoWorkCount(manualListingMatch.size());
				CommandHistoryManager.getInstance().execute(macroCommands);
				monitor.done();
			}
		});
		// This runs after the progress dialog, so the material codes are filled only once the
		// quotas have been applied.
		transMateCodeIfNeed(fromProject);
		Notifier.notifySuccess(ShellUtils.getActiveShell(), "批量引用组价成功。");
		return true;
	}

	/**
	 * Does nothing when the source is the active project, or when both projects report the same
	 * source key. Otherwise it registers the active project's destination and fills its material
	 * codes from the source project's destination.
	 */
	private static void transMateCodeIfNeed(Project fromProject) {
		Project toProject = ProjectViewUtils.getActiveProject();
		if (fromProject == toProject){
			return;
		}
		MateDest fromMateDest = MateDestUtil.getMateDestFrom(fromProject);MateDest toMateDest = MateDestUtil.getMateDestFrom(toProject);
		if (StringUtil.sameStr(fromMateDest.getSourceKey(), toMateDest.getSourceKey())){
			return;
		}
		MateDestUtil.regDestFrom(toProject);
		MateCodeUtil.fillMateCodes(fromMateDest, toProject.getMaterialList());
	}

	private static ProgressMacroCommand buildZJCommand(IProgressTool progressTool, Map<Listing, List<Listing>> grpSelListing,
			Map<Listing, Listing> manualListingMatch, String zjParams) {
		ProgressMacroCommand macroCommands = new ProgressMacroCommand("批量引用组价",
				progressTool);
		// Each matched pair becomes one command, and the macro command runs them in the map's
		// iteration order.
		manualListingMatch.forEach((to, from) -> {
			List<Listing> applys = grpSelListing.get(to);
			List<Listing> tApplys = applys.stream().filter(l -> {
				// When the "only unpriced listings" parameter is set, any target listing that
				// already has children is skipped.
				if (zjParams.contains(EMPTYLISTING_PARAM) && l.hasChildren()) {
					return false;
				}
				return true;
			}).collect(Collectors.toList());
			// If every listing in a group was skipped, no command is added for that pair.
			if (CollectionUtils.isEmpty(tApplys)) {
				return;
			}
			// Feature handling is ASSING only when the replace-feature parameter is present. The
			// last argument is the negation of the delete-quota parameter, so the original quotas
			// are kept unless deletion is asked for.
			ApplyQuotaToListingCommand cmmd = new ApplyQuotaToListingCommand(tApplys,
					from,getModels(from),
					zjParams.contains(REPLACEFEATURE_PARAM) ? RefListingZJDealer.ListingFeaturRefType.ASSING : RefListingZJDealer.ListingFeaturRefType.NONE, false, true, !zjParams.contains(DELQUOTA_PARAM));
			cmmd.setListingMapCoef(getListingMapCoef(from, tApplys));
			cmmd.setProgressTool(progressTool);
			macroCommands.addCommands(new UndoableCommand[]{cmmd});
		});
		return macroCommands;
	}

	/**
	 * Maps each target listing to an expression for its quantity divided by the source listing's
	 * quantity, rounded to 5 decimals. For example, a source quantity of 4 and a target quantity
	 * of 10 give 2.5. If either quantity is zero, the coefficient is 1, which also avoids dividing
	 * by zero.
	 */
	public static Map<Listing, Expression> getListingMapCoef(Listing listing, List<Listing> applyItems) {
		Map<Listing, Expression> mapCoef = new HashMap<Listing, Expression>();
		double dValue = listing.getQty();
		for (Listing apply : applyItems) {
			Expression exp = new Expression();
			if (NumberUtil.doubleIsZero(dValue) || NumberUtil.doubleIsZero(apply.getQty())) {
				exp.setExpr("1");
				exp.setValue(1d);
			} else {
				double coef = FuncMath.roundFloatTo(apply.getQty() / dValue, 5);
				exp.setValue(coef);
				exp.setExpr(StringUtil.formatDecimalByDef(coef));
			}
			mapCoef.put(apply, exp);
		}
		return mapCoef;
	}

	/**
	 * Wraps each Quota child of the source listing with that listing's quantity and a coefficient
	 * expression of "1". Children that are not quotas are ignored.
	 */
	private static List<QuotasOfSameListing> getModels(Listing listing) {
		List<QuotasOfSameListing> result = new ArrayList<>();
		for (BaseItem item : listing.getChildren()) {
			if (item instanceof Quota) {
				QuotasOfSameListing quotaSame = new QuotasOfSameListing();
				quotaSame.setQuota((Quota) item);
				quotaSame.setOrgListingQty(listing.getQty());
				quotaSame.setExpCoef("1");
				quotaSame.setListingQty(false);
				result.add(quotaSame);
			}
		}
		return result;
	}

	/**
	 * Returns the first group key that matches toMatchListing on the chosen properties, or null if
	 * none does. With several matching keys, the one returned depends on HashMap order.
	 */
	public static Listing getMatchSelectListing(Map<Listing, List<Listing>> grpSelListing,
			Listing toMatchListing, String matchProps) {
		return grpSelListing.keySet().stream()
				.filter(getMatchListing(toMatchListing, matchProps)).findFirst()
				.orElse(null);
	}

	/**
	 * A property is compared only when its label appears in matchProps, using StringUtil.sameStr
	 * on the two listings' values. If matchProps contains no label, every listing matches. For
	 * example, with code and unit chosen, two listings with the same code but different units do
	 * not match.
	 */
	private static Predicate<? super Listing> getMatchListing(Listing toMatchListing,
			String matchProps) {
		return l -> {
			if (matchProps.contains(CODE_FIELD)
					&& !StringUtil.sameStr(toMatchListing.getCode(), l.getCode())) {
				return false;
			}
			if (matchProps.contains(NAME_FIELD)
					&& !StringUtil.sameStr(toMatchListing.getName(), l.getName())) {
				return false;
			}
			if (matchProps.contains(FEATURE_FIELD)
					&& !StringUtil.sameStr(toMatchListing.getFeature(), l.getFeature())) {
				return false;
			}
			if (matchProps.contains(UNIT_FIELD)
					&& !StringUtil.sameStr(toMatchListing.getCalcUnit(), l.getCalcUnit())) {
				return false;
			}
			return true;
		};
	}

	public static Map<Listing, List<Listing>> genGrpSelListing(List<Listing> selListings, String matchProps) {
		Map<Listing, List<Listing>> grpSelListing = new HashMap<>();
		if (CollectionUtil.isEmpty(selListings)) {
			return grpSelListing;
		}
		//按code分组
		Map<String, List<Listing>> codeGrpListing = selListings.stream().collect(Collectors.groupingBy(CostItem::getCode));
		codeGrpListing.forEach((c, l) -> {
			// A code held by a single listing becomes its own group, keyed by that listing.
			if (l.size() == 1) {
				grpSelListing.put(l.get(0), l);
			} else {
				//按名称，特征，单位分组
				grpSelListing.putAll(splitListing(l, matchProps));
			}
		});
		return grpSelListing;
	}

	/**
	 * Consumes the given list: it takes the first listing as a new group key, then moves every
	 * remaining listing that equals it on the chosen name, feature and unit, and repeats until the
	 * list is empty. For example, [A, B, C] where only B matches A gives {A: [A, B], C: [C]}.
	 */
	private static Map<Listing, List<Listing>> splitListing(List<Listing> listings, String matchProps) {
		Map<Listing, List<Listing>> result = new HashMap<>();
		while (!listings.isEmpty()) {
			Listing listing = listings.get(0);
			listings.remove(listing);
			List<Listing> sameListings = CollectionUtil.createList(new Listing[]{listing});
			result.put(listing, sameListings);
			for (Iterator<Listing> iterator = listings.iterator(); iterator.hasNext();) {
				Listing next = iterator.next();
				if (matchProps.contains(NAME_FIELD)
						&& !StringUtil.sameStr(next.getName(), listing.getName())) {
					continue;
				}
				if (matchProps.contains(FEATURE_FIELD)
						&& !StringUtil.sameStr(next.getFeature(), listing.getFeature())) {
					continue;
				}
				if (matchProps.contains(UNIT_FIELD)
						&& !StringUtil.sameStr(next.getCalcUnit(), listing.getCalcUnit())) {
					continue;
				}
				sameListings.add(next);
				// Removing through the iterator lets matched listings leave the list during the
				// scan without a ConcurrentModificationException.
				iterator.remove();
			}
		}
		return result;
	}

	// 检查选择工程的计价方式、费用定额和取费层次是否符合要求
	public static boolean compareProject(Project toProject, Project fromProject) {
		Survey fromSurvey = fromProject.getSurvey();
		Survey toSurvey = toProject.getSurvey();
		// A source project that uses quota pricing is rejected before the survey values are
		// compared.
		if (fromProject.isQuotaPricingType()) {
			DialogAssistant.openInfomation("选择的工程为定额计价，请重新选择工程。");
			return false;
		}
		if (!CostQuotaUtil.isSameYearQuota(
				SurveyUtil.getSurveyItemValue(toSurvey, "费用定额"),
				SurveyUtil.getSurveyItemValue(fromSurvey, "费用定额"))) {
			DialogAssistant.openInfomation("选择的工程费用定额和当前工程不同，请重新选择工程。");
			return false;
		}
		// The fee-level survey values are compared with the same year-quota check as the fee
		// quota.
		if (!CostQuotaUtil.isSameYearQuota(
				SurveyUtil.getSurveyItemValue(toSurvey, "取费层次"),
				SurveyUtil.getSurveyItemValue(fromSurvey, "取费层次"))) {
			DialogAssistant.openInfomation("选择的工程取费层次和当前工程不同，请重新选择工程。");
			return false;
		}
		return true;
	}

	// 检查选择工程的费用定额是否和当前工程相同
	public static boolean acceptSelectProject(Project toProject, String fromPath) {
		// Only the fee quota is read, from the file header, so the project does not have to be
		// loaded just to run this check.
		JSONObject jsFrom = getSelectProjectInfo(fromPath);
		Survey toSurvey = toProject.getSurvey();
		if (!CostQuotaUtil.isSameYearQuota(
				SurveyUtil.getSurveyItemValue(toSurvey, "费用定额"),
				jsFrom.getString("费用定额"))) {
			DialogAssistant.openInfomation("选择工程的费用定额和当前工程不同，请重新选择工程。");
			return false;
		}
		return true;
	}

	private static JSONObject getSelectProjectInfo(String path) {
		JSONObject result = new JSONObject();
		// If the header cannot be read, the error is printed and an empty object is returned, so
		// the caller gets null for the fee quota.
		try {
			Survey survey = ProjectZipUtil.getFileHeaderSurvey(new File(path));
			result.put("费用定额", SurveyUtil.getSurveyItemValue(survey, "费用定额"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ProjectHelper loadProject(String path) {
		File openFile = new File(path);
		ProjectHelperManager prjHelperMgr = ProjectHelperManager.getInstance();
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setFilePath(openFile.getParent());
		pdm.setFileName(openFile.getName());
		// The helper is made read-only and registered with the manager before loading. If loading
		// throws any exception, the helper is unregistered again and null is returned.
		ProjectHelper helper = new ProjectHelper(pdm);
		helper.setReadOnly(true);
		prjHelperMgr.addProjectHelper(helper);
		try {
			prjHelperMgr.loadProject(helper);
			// The data model's name is set from the loaded project, so it is available only after
			// a successful load.
			pdm.setName(helper.getProject().getName());
			return helper;
		} catch (Exception e) {
			prjHelperMgr.removeProjectHelper(helper);
			return null;
		}
	}
}
