/*
 * Orders a list of report items by the layer they print for and expands them into an ordered list
 * of (cost item, report item) pairs for the active project, its sub projects and their unit
 * projects. run() first fills in blank layers and stably sorts the list, then buckets it by
 * ReportBelongTo and walks the project tree. It appends pairs in print order: cover, description,
 * project layer, each sub project followed by its units, and project materials last. The result is
 * kept in printReportTuples for callers to read after run().
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.report.jasper.data.ReportBelongTo;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;

public class SortReportItemByProjectAction extends Action {

	/**
	 * Held by reference, so run() sorts the caller's list in place and writes missing belong codes
	 * onto its items.
	 */
	private List<ReportItem> rptItems;

	/**
	 * Null until run() completes; each run builds a fresh instance rather than appending to the
	 * previous one.
	 */
	private Tuples<CostItem, ReportItem> printReportTuples;

	public SortReportItemByProjectAction(List<ReportItem> rptItems) {
		this.rptItems = rptItems;
	}

	public List<ReportItem> getRptItems() {
		return rptItems;
	}

	public void setRptItems(List<ReportItem> rptItems) {
		this.rptItems = rptItems;
	}

	public Tuples<CostItem, ReportItem> getPrintReportTuples() {
		return printReportTuples;
	}

	@Override
	public void run() {
		sortRptItems();
		Project project = ProjectViewUtils.getActiveProject();
		// Both flags are written to the shared global parameters on every run: level printing on,
		// the second flag off.
		GlobalParams.getParams().setBoolParam("REPORT_PRINT_AS_LEVEL", true);
		GlobalParams.getParams().setBoolParam("单表方式打印报表", false);
		Map<ReportBelongTo, List<ReportItem>> rptBelongMap = sortReprotByBelong();
		this.printReportTuples = new Tuples<CostItem, ReportItem>();
		procProjectReportItems(project, ReportBelongTo.PROJECT_COVER, rptBelongMap, this.printReportTuples);
		procProjectReportItems(project, ReportBelongTo.PROJECT_DESCRIPTION, rptBelongMap, this.printReportTuples);

		procProjectReportItems(project, ReportBelongTo.PROJECT, rptBelongMap, this.printReportTuples);
		// A project with no children gets the sub project, unit project and unit material reports
		// paired with the project itself.
		if (!project.hasChildren()) {
			procProjectReportItems(project, ReportBelongTo.SUBPROJECT, rptBelongMap, this.printReportTuples);
			procProjectReportItems(project, ReportBelongTo.UNITPROJECT, rptBelongMap, this.printReportTuples);
			procProjectReportItems(project, ReportBelongTo.UNITPROJECT_MATERIAL, rptBelongMap, this.printReportTuples);
		}

		procSubProjectReportItems(project, rptBelongMap, this.printReportTuples);
		procProjectReportItems(project, ReportBelongTo.PROJECT_MATERIAL, rptBelongMap, this.printReportTuples);
	}

	private void procSubProjectReportItems(Project project, Map<ReportBelongTo, List<ReportItem>> rptBelongMap,
			Tuples<CostItem, ReportItem> result) {
		// Never null, because sortReprotByBelong puts an empty list under every enum constant.
		List<ReportItem> subRptItems = rptBelongMap.get(ReportBelongTo.SUBPROJECT);
		List<SubProject> subPrjs = project.getChildrenByClass(SubProject.class);
		for (SubProject subProject : subPrjs) {
			// Every sub project receives the whole sub project list, directly followed by its own
			// unit reports, so output stays grouped per sub project.
			for (ReportItem sRpt : subRptItems) {
				result.add(subProject, sRpt);
			}
			procUnitProjectReportItems(subProject, rptBelongMap, result);
		}
	}

	private void procUnitProjectReportItems(SubProject subProject,
			Map<ReportBelongTo, List<ReportItem>> rptBelongMap, Tuples<CostItem, ReportItem> result) {
		List<ReportItem> unitRptItems = rptBelongMap.get(ReportBelongTo.UNITPROJECT);
		List<ReportItem> unitMateRptItems = rptBelongMap.get(ReportBelongTo.UNITPROJECT_MATERIAL);
		// 单项工程下无单位时，单位打印在单项工程(作单位工程处理)
		if (!subProject.hasChildren()) {
			for (ReportItem sRpt : unitRptItems) {
				result.add(subProject, sRpt);
			}
			for (ReportItem sRpt : unitMateRptItems) {
				result.add(subProject, sRpt);
			}
		}

		// Each unit gets the unit reports and then the unit material reports; e.g. two units with
		// reports A, B and material M give (u1,A),(u1,B),(u1,M),(u2,A),(u2,B),(u2,M).
		List<UnitProject> units = subProject.getChildrenByClass(UnitProject.class);
		for (UnitProject unitProject : units) {
			for (ReportItem sRpt : unitRptItems) {
				result.add(unitProject, sRpt);
			}
			for (ReportItem sRpt : unitMateRptItems) {
				result.add(unitProject, sRpt);
			}
		}
	}

	private void procProjectReportItems(Project project, ReportBelongTo belong,
			Map<ReportBelongTo, List<ReportItem>> rptBelongMap, Tuples<CostItem, ReportItem> result) {
		// Finds the single key equal to belong and pairs each of its items with project; an empty
		// bucket adds nothing, and the loop stops after the match either way.
		Iterator<ReportBelongTo> btIterator = rptBelongMap.keySet().iterator();
		while (btIterator.hasNext()) {
			ReportBelongTo bt = btIterator.next();
			if (bt != belong) {
				continue;
			}
			List<ReportItem> rpts = rptBelongMap.get(bt);
			if (CollectionUtil.isEmpty(rpts)) {
				break;
			}
			for (ReportItem reportItem : rpts) {
				result.add(project, reportItem);
			}
			break;
		}
	}

	private Map<ReportBelongTo, List<ReportItem>> sortReprotByBelong() {
		// Seeded with every constant in declaration order, so each key has a non-null list and
		// iteration follows ordinal order.
		Map<ReportBelongTo, List<ReportItem>> rptBtCats = new LinkedHashMap<ReportBelongTo, List<ReportItem>>();
		for (ReportBelongTo bt : ReportBelongTo.values()) {
			rptBtCats.put(bt, new ArrayList<ReportItem>());
		}
		for (ReportItem rItem : this.rptItems) {
			String belong = rItem.getBelong();
			ReportBelongTo bt = ReportBelongTo.get(belong);
			// A code matching no constant falls back to the project bucket.
			bt = bt == null ? ReportBelongTo.PROJECT : bt;
			List<ReportItem> btItems = rptBtCats.get(bt);
			btItems.add(rItem);
		}
		return rptBtCats;
	}

	private void sortRptItems() {
		for (ReportItem rptItem : this.rptItems) {
			// Blank codes are rewritten to the project code before sorting, which changes the
			// items themselves, not only their order.
			if (StringUtil.isStringEmptyOrNull(rptItem.getBelong())) {
				rptItem.setBelong(ReportBelongTo.PROJECT.getCode());
			}
		}
		// Collections.sort is stable, so items of one layer keep their incoming relative order.
		Collections.sort(this.rptItems, new Comparator<ReportItem>() {

			@Override
			public int compare(ReportItem o1, ReportItem o2) {
				String left = o1.getBelong();
				String right = o2.getBelong();

				if (StringUtil.isStringEmptyOrNull(left) && StringUtil.isStringEmptyOrNull(right)) {
					return 0;
				} else if (StringUtil.isStringEmptyOrNull(left)) {
					return -1;
				} else if (StringUtil.isStringEmptyOrNull(right)) {
					return 1;
				}
				ReportBelongTo btLeft = ReportBelongTo.get(left);
				ReportBelongTo btRight = ReportBelongTo.get(right);
				// unknown codes are grouped with the project layer
				btLeft = btLeft == null ? ReportBelongTo.PROJECT : btLeft;
				btRight = btRight == null ? ReportBelongTo.PROJECT : btRight;
				// Ordinal difference gives enum declaration order; e.g. PROJECT_COVER (0) against
				// UNITPROJECT (4) gives -4, so the cover comes first.
				return (btLeft.ordinal() - btRight.ordinal());
			}
		});
	}
}
