/*
 * Answers material price queries for a project. The base price comes straight from the project's
 * executor. For the market price, the executor is asked first. After that, the price files listed
 * on the unit project or cost item selected in the active project detail view are searched. The
 * jxtb list is checked before the mon list, and the first file with a period for the code wins.
 * Lookups write the shared source field, and querySource returns it as it stands, so querySource
 * reports the last lookup's source once that field is non-null.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Collections;
import java.util.List;

public class ProjectSelMateInfoProvider implements ISelMateInfoProvider {

	private Project project;
	private  MaterialPriceSrcs mpriceSrcs;
	/**
	 * Price file name lists reloaded by setList on each market price lookup that the executor
	 * cannot answer; they are null before that.
	 */
	private List<String> monList;
	private List<String> jxtbList;
	/**
	 * Source text of the most recent lookup. It is null until a query sets it and empty when a
	 * lookup found nothing.
	 */
	private String source;

	public ProjectSelMateInfoProvider(Project project, MaterialPriceSrcs mpriceSrcs) {
		this.project = project;
		this.mpriceSrcs = mpriceSrcs;
	}
	

	@Override
	public Double queryBasePrice(String mateCode) {
		// A blank code, or a missing project or price sources, gives null and clears source.
		// Otherwise the executor's base price is returned as is, null included, and source is left
		// unchanged.
		if (mateCode == null || mateCode.trim().equals("")) {
			source = "";
			return null;
		}
		if (project == null || mpriceSrcs == null) {
			source = "";
			return null;
		}
		Double price = project.getExecutor().getMateBasePrice(mateCode);
		if (price != null) {
			return price;
		}
		return null;
	}

	@Override
	public Double queryMonPrice(String mateCode) {
		if (mateCode == null || mateCode.trim().equals("")) {
			source = "";
			return null;
		}
		if (project == null || mpriceSrcs == null) {
			source = "";
			return null;
		}
		// A price from the executor wins, and its material source becomes source.
		Double price = project.getExecutor().getRGMaterialPrice(project, mateCode);
		if (price != null) {
			source = project.getExecutor().getMaterialSource(mateCode);
			return price;
		}
		setList();
		// With neither price file list present, there is no market price.
		if (CollectionUtil.isEmpty(monList) && CollectionUtil.isEmpty(jxtbList)) {
			source = "";
			return null;
		}
		// Null lists become empty lists, so both loops below can run.
		monList = getList(monList);
		jxtbList = getList(jxtbList);

		// jxtb files are searched before mon files, each in list order; names with no loaded
		// MonFile are skipped.
		for (int i = 0; i < jxtbList.size(); i++) {
			MonFile mon = mpriceSrcs.getMonFile(jxtbList.get(i));
			if (mon == null) {
				continue;
			}
			PeriodInfo periodInfo = mon.queryMarketPrice(mateCode);
			if (periodInfo != null) {
				setMonSource(mon, periodInfo);
				return readPriceFromPeriodInfo(periodInfo);
			}
		}
		for (int i = 0; i < monList.size(); i++) {
			MonFile mon = mpriceSrcs.getMonFile(monList.get(i));
			if (mon == null) {
				continue;
			}
			PeriodInfo periodInfo = mon.queryMarketPrice(mateCode);
			if (periodInfo != null) {
				setMonSource(mon, periodInfo);
				return readPriceFromPeriodInfo(periodInfo);
			}
		}
		source = "";
		return null;
	}

	private void setMonSource(MonFile mon, PeriodInfo periodInfo) {
		// The period's source text, with the file name in brackets when that name is not empty.
		// For example, source X from file Y gives X(Y).
		source = StringUtil.getStringWetherNull(periodInfo.getSource());
		String monName = mon.getName();
		if (!StringUtil.isStringEmptyOrNull(monName)) {
			source += "(" + monName + ")";
		}
	}

	private Double readPriceFromPeriodInfo(PeriodInfo periodInfo) {
		// The tax-inclusive price string must parse as a double, or valueOf throws. A before-tax
		// string that is not numeric falls back to 0, so a project that uses before-tax prices
		// gets 0.0 for that period.
		Double price = Double.valueOf(periodInfo.getPriceStr());
		String befPriceStr = periodInfo.getBeforeTaxPrice();
		double befPrice = 0D;
		if (NumberUtil.isDouble(befPriceStr)) {
			befPrice = Double.valueOf(befPriceStr);
		}
		return project.isUseBeforeTaxPrice() ? befPrice : price;
	}


	/**
	 * The lists come from the UnitProject that owns the selected cost item. With no such owner,
	 * they come from the item itself if it supports price file settings. Both stay null when
	 * nothing is selected or the item's root is not a Project.
	 */
	private void setList() {
		monList = null;
		jxtbList = null;
		CostItem item = getCostItem();
		if (item == null) {
			return;
		}
		IBaseItem root = item.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		BaseItem owner = item.getOwnerItemByClass(UnitProject.class);
		if (owner == null) {
			if (item instanceof IPriceFileSettingSupport) {
				monList = ((IPriceFileSettingSupport)item).getMonList();
				jxtbList = ((IPriceFileSettingSupport)item).getJxtbList();
			}
			return;
		}
		if (owner instanceof UnitProject) {
			monList = ((UnitProject) owner).getMonList();
			jxtbList = ((UnitProject) owner).getJxtbList();
		}
	}

	/**
	 * Selected item of the active project detail view, or null when no such view is active.
	 */
	private CostItem getCostItem() {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		 return view == null ? null : view.getSelectedItem();
	}

	private List<String> getList(List<String> orig) {
		List<String> empty = Collections.emptyList();
		return orig == null ? empty : orig;
	}

	@Override
	public String querySource(String mateCode) {
		// Returns the stored source whenever it is non-null, even if it was set for another code.
		// Only while it is null does this run a market price lookup for mateCode to fill it.
		if (source != null) {
			return source;
		}
		queryMonPrice(mateCode);
		return source;
	}

}
