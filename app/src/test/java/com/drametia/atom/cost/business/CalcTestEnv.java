/*
 * Prepares the calculation environment shared by the test classes and builds minimal projects.
 * init must run before any project is calculated, which the tests do in BeforeClass. It registers
 * the content summary and a proxy settlement service whose handled methods read values stored on
 * the items through PSConstantUtil. The builders then chain project, unit project, spec listing,
 * listing and quota. They also add material contents through the project's material list, open a
 * project as the active one, and add flat cost-table items.
 */
package com.drametia.atom.cost.business;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.calc.CostItemSummaryAdapter;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.cost.calc.DefaultContentSummary;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.lang.reflect.Proxy;

/**
 * What the running program has before it calculates, and a small project built as the program builds one.
 * AtomPlugin registers the content summary; the progress settlement service answers from the items' own
 * "PPROGRESS_SETTLEMENT" data (PSConstantUtil), as the settlement plug-in's service does.
 */
public final class CalcTestEnv {

	private CalcTestEnv() {
	}

	public static void init() {
		// Registered on a singleton adapter; nothing here removes it, so it stays for later test
		// classes in the same run.
		CostItemSummaryAdapter.getInstance().registerCostItemSummary(Content.class, new DefaultContentSummary());
		// The proxy dispatches on method name alone; every handled method takes the item as its
		// first argument.
		ServiceFactory.registerService(IProgressSettlementService.class, (IProgressSettlementService) Proxy.newProxyInstance(
				CalcTestEnv.class.getClassLoader(), new Class<?>[] { IProgressSettlementService.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "hasContract":
						// The contract prefix selects the contract values PSConstantUtil keeps on
						// the item.
						return PSConstantUtil.hasPrefix((BaseItem) args[0], PSConstantUtil.CONTRACT_PREFIX);
					case "getContractDoubleProp":
						return PSConstantUtil.getDoubleValue((BaseItem) args[0], PSConstantUtil.CONTRACT_PREFIX, (String) args[1]);
					case "isListingLockConstract":
						return PSConstantUtil.isListingLockConstract((BaseItem) args[0]);
					case "getTJPrice":
						return PSConstantUtil.getTJPrice((BaseItem) args[0]);
					default:
						// Any other method answers false for boolean, 0 for double and null
						// otherwise, so unhandled calls report no contract instead of throwing.
						Class<?> r = m.getReturnType();
						return r == boolean.class ? Boolean.FALSE : r == double.class ? Double.valueOf(0) : null;
					}
				}));
	}

	/** 工程 → 单位工程 → 专业清单 → 清单(工程量 listingQty) → 定额(工程量 quotaQty) */
	public static Quota listingWithQuota(Project project, String listingQty, String quotaQty) {
		// Each level is added to its parent before the next is built, so getRoot on the quota
		// reaches the project.
		UnitProject unit = new UnitProject();
		project.add(unit);
		SpecListing spec = new SpecListing();
		unit.add(spec);
		Listing listing = new Listing();
		spec.add(listing);
		listing.setQtyExpr(listingQty);
		Quota quota = new Quota();
		listing.add(quota);
		quota.setQtyExpr(quotaQty);
		return quota;
	}

	/** 定额的人材机含量：工程材料表中的材料(类型 R/C/J，市场价)及其单位含量 */
	public static Material content(Quota quota, String code, String rcjType, double price, String qty) {
		// Requires the quota to sit under a Project, as listingWithQuota arranges; otherwise the
		// cast fails.
		Project project = (Project) quota.getRoot();
		Material m = new Material();
		m.setCode(code);
		m.setMateCode(code);
		m.setName(code);
		m.setRCJType(rcjType);
		m.setMarketPrice(price);
		// The material goes into the project's list before the content refers to it.
		project.getMaterialList().addMate(m);
		Content c = new Content();
		quota.add(c);
		c.setMaterial(m);
		// qty is the content per unit of quota, e.g. 0.5 × market price 100 adds 50 to the quota
		// price.
		c.setQtyExpr(qty);
		return m;
	}

	/** The open, active project, as the program has it; the caller removes the returned helper afterwards. */
	public static ProjectHelper openAsActive(final Project project) {
		// getProject always returns the given project instead of one taken from the data model.
		ProjectHelper helper = new ProjectHelper(new ProjectDataModel()) {
			@Override
			public Project getProject() {
				return project;
			}
		};
		// Registered with the global manager, where it stays until the caller removes it.
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		return helper;
	}

	/** 费用表中加一个费用项：费用代码 code，基数表达式 expr */
	public static FlatCalcCostItem costTabItem(FlatCostTab tab, String code, String expr) {
		// Only code and base expression are set; name and rate keep their defaults.
		FlatCalcCostItem item = new FlatCalcCostItem();
		item.setCode(code);
		item.setBaseExpression(expr);
		tab.add(item);
		return item;
	}
}
