/*
 * Builds an SWT tab folder of variable grids for a flat cost item's owning cost table. A static
 * block registers XStream aliases and loads one CostTabVarManager, shared by every instance, from
 * var.xml in the system data path. The constructor keeps the item, its owner cost table and the
 * controller, then createMainPart adds one tab per configured item of the folder for the flat cost
 * table type. That tab merges configured vars with the coded children of a referenced table or
 * step cost. It then adds a tab for the current table's own coded items and selects the tab whose
 * code matches the current table.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.costtab.var.CostTabVar;
import com.drametia.atom.shell.costtab.var.CostTabVarFolder;
import com.drametia.atom.shell.costtab.var.CostTabVarItem;
import com.drametia.atom.shell.costtab.var.CostTabVarManager;
import com.drametia.atom.shell.costtab.var.Var;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 变量表Tab栏
 * 
 *
 */
public class VarTabComposite extends Composite {
	/**
	 * Variable code dropped by removeHJ whenever a tab belongs to the current cost table itself.
	 */
	public static final String HJ = "HJ";
	/**
	 * Grid scheme name given to every VarGridComposite built here.
	 */
	private static final String COST_TAB_VAR_SCHEME = "varGridScheme.xml";

	private List<VarGridComposite> varGridComps;
	private CostTab costTab;// 工程或单位的费用表
	private BaseExpressionCompositeCtrl ctrl;
	private FlatCalcCostItem element;// 项目Costitem对象
	private String flatCostTabType;// 扁平费用表类型
	private HCTabFolder folder;

	private CTabItem curItem;

	/** 变量表管理对象 */
	private static CostTabVarManager manager;

	static {
		PersistentUtil.registerClassLoader(AtomShellPlugin.class.getClassLoader());
		XStream xstream = PersistentUtil.getXStream();
		xstream.alias("CostTabVarManager", CostTabVarManager.class);
		xstream.alias("CostTabVarFolder", CostTabVarFolder.class);
		// Each aliasAttribute call writes the named field as an XML attribute of the same name
		// instead of a child element.
		xstream.aliasAttribute(CostTabVarFolder.class, "varFolderCode", "varFolderCode");
		xstream.aliasAttribute(CostTabVarFolder.class, "varFolderName", "varFolderName");
		xstream.alias("CostTabVarItem", CostTabVarItem.class);
		xstream.aliasAttribute(CostTabVarItem.class, "varItemCode", "varItemCode");
		xstream.aliasAttribute(CostTabVarItem.class, "varItemName", "varItemName");
		xstream.alias("CostTabVar", CostTabVar.class);
		xstream.aliasAttribute(CostTabVar.class, "tabVarCode", "tabVarCode");
		xstream.aliasAttribute(CostTabVar.class, "tabCode", "tabCode");
		xstream.aliasAttribute(CostTabVar.class, "isTab", "isTab");
		xstream.alias("Var", Var.class);
		xstream.aliasAttribute(Var.class, "varCode", "varCode");
		xstream.aliasAttribute(Var.class, "varName", "varName");
		xstream.aliasAttribute(Var.class, "varValue", "varValue");
		// An IOException is ignored, so with the null check below a missing or unreadable file
		// leaves an empty manager.
		try {
			manager = (CostTabVarManager) PersistentUtil.loadFromXML(xstream,
					new File(SystemPathInfo.getSystemDataFilePath(), "var.xml"));
		} catch (IOException e) {
		}
		if (manager == null) {
			manager = new CostTabVarManager();
		}
	}

	public VarTabComposite(Composite parent, int style, String flatCostTabType, FlatCalcCostItem element,
			BaseExpressionCompositeCtrl ctrl) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);
		this.flatCostTabType = flatCostTabType;
		// The owner cost table is read once here, and createMainPart relies on it for codes, names
		// and script lookups.
		this.costTab = element.getOwnerCostTab();
		this.element = element;
		this.ctrl = ctrl;
		this.varGridComps = new ArrayList<VarGridComposite>();
		createMainPart(this);
	}

	/**
	 * 创建主要部件
	 *
	 * @param parent
	 */
	private void createMainPart(Composite parent) {
		// With no folder configured for this type, no tab folder is created and the composite
		// stays empty.
		CostTabVarFolder costTabFolder = manager.getCostTabVarFolder(flatCostTabType);
		if (costTabFolder != null) {
			folder = new HCTabFolder(this, SWT.NONE);
			folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// 是否显示圆角矩形样式
			folder.setSimple(false);

			List<CostTabVarItem> items = costTabFolder.getItems();
			// Returning here also skips createCurTabItem, so an empty folder shows no tab for the
			// current table either.
			if (items == null || items.isEmpty()) {
				return;
			}
			for (CostTabVarItem item : items) {
				CTabItem tabItem = new CTabItem(folder, SWT.NONE);
				tabItem.setText(item.getVarItemName());
				VarGridComposite varGridComp = new VarGridComposite(folder, SWT.NONE, COST_TAB_VAR_SCHEME);
				varGridComp.setElement(this.element);
				varGridComp.setCtrl(this.ctrl);
				// The looked-up var is stored on the item as well, so the grid can reach it
				// through setItem.
				CostTabVar costTabVar = manager.getCostTabVar(item.getVarItemCode());
				item.setTabVar(costTabVar);
				varGridComp.setItem(item);
				// Without a configured var the tab has no control, but its grid is still added
				// below, so grid positions keep matching tab positions.
				if (costTabVar != null) {
					List<Var> varList = null;
					// For a table-type var, the item code is resolved by name in the cost table; a
					// CostTab or a step cost's table supplies its coded children, and any other
					// result leaves varList null.
					if (costTabVar.isTab()) {
						IScript iScript = costTab.getObjectByName(item.getVarItemCode());
						if (iScript instanceof CostTab) {
							CostTab ct = (CostTab) iScript;
							varList = getCustomVars(ct);
						} else if (iScript instanceof StepCost) {
							// This local hides the field only inside this branch; the code checks
							// below use the field again.
							CostTab costTab = ((StepCost) iScript).getCostTab();
							varList = getCustomVars(costTab);
						}
					}
					if (varList != null) {
						// Configured vars come first and a child is appended only if its code is
						// new, e.g. configured [A, B] and children [B, C] give [A, B, C].
						List<Var> mergeList = new ArrayList<Var>();
						mergeList.addAll(costTabVar.getVars());
						for (Var var : varList) {
							if (!exist(mergeList, var)) {
								mergeList.add(var);
							}
						}
						if (StringUtil.sameStr(costTab.getCode(), item.getVarItemCode())) {
							mergeList = removeHJ(mergeList);
						}
						varGridComp.setInput(mergeList);
					} else {
						List<Var> vars = costTabVar.getVars();
						if (StringUtil.sameStr(costTab.getCode(), item.getVarItemCode())) {
							vars = removeHJ(vars);
						}
						varGridComp.setInput(vars);
					}
					tabItem.setControl(varGridComp);
				}
				varGridComps.add(varGridComp);
			}
			// The current table's own tab is added last, after all configured tabs.
			createCurTabItem();
			// Picks the tab whose item code equals the current table's code, falling back to the
			// first tab.
			int index = this.getSelectionIndex();
			folder.setSelection(index);
		}
	}

	/** 判断List中是否存在Var的内码 */
	private boolean exist(List<Var> varList, Var var) {
		// Linear scan by code with sameStr, so merging is quadratic in list length.
		for (Var v : varList) {
			if (StringUtil.sameStr(var.getVarCode(), v.getVarCode())) {
				return true;
			}
		}
		return false;
	}

	/** 当前费用表在变量选项卡中对应Tab页的索引，不存在时为0 */
	private int getSelectionIndex() {
		// Grid positions match tab positions for the configured tabs, because each added one tab
		// and one grid together in order.
		int l = varGridComps.size();
		for (int i = 0; i < l; i++) {
			VarGridComposite varGridComposite = varGridComps.get(i);
			if (StringUtil.sameStr(costTab.getCode(), varGridComposite.getItem().getVarItemCode())) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * 创建当前费用表的变量面板
	 *
	 */
	private void createCurTabItem() {
		// An S-listing table owned by a project gets no tab of its own.
		if (CostItemUtil.isSListingCalcType(costTab) && isProjectCostTab()) {
			return;
		}
		CTabItem tabItem = new CTabItem(folder, SWT.NONE);
		tabItem.setText(costTab.getDispName());
		VarGridComposite varGridComp = new VarGridComposite(folder, SWT.NONE, COST_TAB_VAR_SCHEME);
		varGridComp.setElement(this.element);
		varGridComp.setCtrl(this.ctrl);
		// Null when the table has no children; then the tab stays without a control and its grid
		// is not recorded in varGridComps.
		CostTabVarItem item = getSelfVars(costTab);
		if (item != null) {
			varGridComp.setItem(item);
			List<Var> mergeList = new ArrayList<Var>();
			// Configured vars for this table's code go first, minus HJ, then every coded child;
			// unlike createMainPart, duplicate codes are not filtered here.
			CostTabVar costTabVar = manager.getCostTabVar(costTab.getCode());
			if (costTabVar != null) {
				List<Var> varFromXml = costTabVar.getVars();
				if (varFromXml != null && varFromXml.size() > 0) {
					mergeList.addAll(removeHJ(varFromXml));
				}
			}
			mergeList.addAll(item.getTabVar().getVars());
			varGridComp.setInput(mergeList);
			tabItem.setControl(varGridComp);
			varGridComps.add(varGridComp);
		}
	}

	/** 当前的费用表是否是工程费用表 */
	private boolean isProjectCostTab() {
		return costTab.getOwner() instanceof Project;
	}

	/**
	 * 过滤变量列表中关于HJ的变量
	 *
	 * @param varFromXml
	 *            变量列表
	 */
	private List<Var> removeHJ(List<Var> varFromXml) {
		// Builds a new list in the same order and leaves the input untouched, e.g. [HJ, A, B]
		// gives [A, B].
		List<Var> result = new ArrayList<Var>();
		for (Var var : varFromXml) {
			if (!var.getVarCode().equals(HJ)) {
				result.add(var);
			}
		}
		return result;
	}

	/**
	 * 属性变量
	 *
	 * @param ct
	 *            {@link CostTab}
	 */
	private CostTabVarItem getSelfVars(CostTab ct) {
		// Code and name come from the field costTab rather than ct; the only caller passes that
		// field, so they agree.
		CostTabVarItem item = new CostTabVarItem();
		List<Var> varList = getCustomVars(ct);
		CostTabVar costTabVar = new CostTabVar();
		if (varList != null) {
			costTabVar.setVars(varList);
			costTabVar.setTabVarCode(costTab.getCode());
			item.setVarItemCode(costTab.getCode());
			item.setVarItemName(costTab.getName());
			item.setTabVar(costTabVar);
		} else {
			return null;
		}
		return item;
	}

	/**
	 * 费用表中带内码的费用项作为自定义变量，无子项时返回null
	 */
	private List<Var> getCustomVars(CostTab ct) {
		// Null means no children, while an empty list means children exist but none has a code;
		// every child is cast to CalcCostItem.
		if (ct.hasChildren()) {
			List<Var> vars = new ArrayList<Var>();
			for (BaseItem item : ct.getChildren()) {
				CalcCostItem cItem = (CalcCostItem) item;
				if (cItem.getCode() == null || "".equals(cItem.getCode())) {
					continue;
				}
				Var var = new Var();
				var.setVarCode(cItem.getCode());
				var.setVarName(cItem.getName());
				vars.add(var);
			}
			return vars;
		}
		return null;
	}


	public CTabItem getCurItem() {
		return curItem;
	}

	public void setCurItem(CTabItem curItem) {
		this.curItem = curItem;
	}

	public List<VarGridComposite> getVarGridComps() {
		return varGridComps;
	}

	public void setVarGridComps(List<VarGridComposite> varGridComps) {
		this.varGridComps = varGridComps;
	}

	public FlatCalcCostItem getElement() {
		return element;
	}

	public void setElement(FlatCalcCostItem element) {
		this.element = element;
	}

	public BaseExpressionCompositeCtrl getCtrl() {
		return ctrl;
	}

	public void setCtrl(BaseExpressionCompositeCtrl ctrl) {
		this.ctrl = ctrl;
	}
}
