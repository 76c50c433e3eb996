/*
 * Builds a tab folder of variable grids for the expression dialog. The manager is loaded once per
 * class from "var.xml" in the system data path. The dialog's cost-tab type picks a folder, and
 * each folder item gets a tab listing its configured variables. When an item refers to a tab, the
 * coded child rows of that cost tab, or of a step cost's tab, found by the item's code are added.
 * Optionally a last tab holds the current cost tab's own coded rows and its configured variables
 * minus "HJ", and that tab is selected.
 */
package com.drametia.atom.shell.costtab.expr;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.costtab.var.CostTabVar;
import com.drametia.atom.shell.costtab.var.CostTabVarFolder;
import com.drametia.atom.shell.costtab.var.CostTabVarItem;
import com.drametia.atom.shell.costtab.var.CostTabVarManager;
import com.drametia.atom.shell.costtab.var.Var;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ExpressionVarTabComposite extends CommandComposite {

    /**
     * Scheme name passed to every grid this class creates.
     */
    private static final String COST_TAB_VAR_SCHEME = "varGridScheme.xml";

    /**
     * Shared by all instances and set by the static block, which leaves it non-null.
     */
    private static CostTabVarManager manager;
    
    private List<ExpressionVarGridComposite> varGridComps;
    private IExprxpressionDialog dialog;
    private CTabFolder folder;

    /**
     * Variable code that is dropped from the configured list in the current-tab tab.
     */
    public final static String HJ = "HJ";

    static {
        // The class loader and the aliases must be registered before the load below, so that the
        // XML element and attribute names map onto these classes.
        PersistentUtil.registerClassLoader(AtomShellPlugin.class.getClassLoader());

        XStream xstream = PersistentUtil.getXStream();

        xstream.alias("CostTabVarManager", CostTabVarManager.class);

        xstream.alias("CostTabVarFolder", CostTabVarFolder.class);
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

        try {
            manager = (CostTabVarManager) PersistentUtil.loadFromXML(xstream, new File(
                    SystemPathInfo.getSystemDataFilePath(), "var.xml"));
        } catch (IOException ioe) {
        }

        // If loading throws or yields nothing, manager is still null here, so later lookups use a
        // fresh empty manager instead.
        if (manager == null) {
            manager = new CostTabVarManager();
        }

    }

    public ExpressionVarTabComposite(Composite parent, int style, IExprxpressionDialog dialog) {
        super(parent, style);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        setLayout(layout);
        this.dialog = dialog;
        // The list must exist before createMainPart adds grids to it.
        this.varGridComps = new ArrayList<ExpressionVarGridComposite>();
        createMainPart(this);

    }

    private void createMainPart(Composite parent) {
        // With no folder for this type, or a folder with no items, nothing is built: folder stays
        // null and no tabs exist.
        CostTabVarFolder costTabFolder = manager.getCostTabVarFolder(dialog.getFlatCostTabType());
        if (costTabFolder == null) {
            return;
        }

        List<CostTabVarItem> items = costTabFolder.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        folder = new HCTabFolder(this, SWT.NONE);
        folder.setLayoutData(new GridData(GridData.FILL_BOTH));
        folder.setSimple(false);

        // Owner tab of the edited element. It is used to resolve tab-referencing items by code and
        // to build the optional current-tab tab.
        CostTab curCostTab = dialog.getElement().getOwnerCostTab();
        for (CostTabVarItem item : items) {
            CTabItem tabItem = new CTabItem(folder, SWT.NONE);
            tabItem.setText(item.getVarItemName());
            ExpressionVarGridComposite varGridComp = new ExpressionVarGridComposite(folder, SWT.NONE, COST_TAB_VAR_SCHEME,
                    dialog);
            CostTabVar costTabVar = manager.getCostTabVar(item.getVarItemCode());
            item.setTabVar(costTabVar);
            varGridComp.setItem(item);
            // An item with no configured variables still gets a grid in varGridComps, but its tab
            // gets no control and the grid gets no input.
            if (costTabVar != null) {
            	List<Var> varList = null;
            	// The item code is looked up as a script name in the current tab. A CostTab or
            	// StepCost yields its coded child rows; any other result leaves varList null.
            	if (costTabVar.isTab()) {
					IScript script = curCostTab.getObjectByName(item.getVarItemCode());
					if (script instanceof CostTab) {
						varList = getCustomVars((CostTab) script);
					} else if (script instanceof StepCost) {
						varList = getCustomVars(((StepCost) script).getCostTab());
					}
				}
            	
            	// Configured variables come first, then child-row variables; for example, 2
            	// configured and 3 rows give 5 rows.
            	if (varList != null) {
            		List<Var> mergeList = new ArrayList<Var>();
            		mergeList.addAll(costTabVar.getVars());
            		mergeList.addAll(varList);
            		varGridComp.setInput(mergeList);
				} else {
					List<Var> vars = costTabVar.getVars();
	                varGridComp.setInput(vars);
				}
                tabItem.setControl(varGridComp);
            }
            varGridComps.add(varGridComp);
        }

        // The current-tab tab is appended after the items, so its index equals items.size(); for
        // example, 4 items put it at index 4.
        if (dialog.isNeedCreateCurTab()) {
            createCurTabItem(curCostTab);
            folder.setSelection(items.size());
        } else {
            folder.setSelection(0);
        }
    }
    
    /**
     * Returns null when the tab has no children. Otherwise it returns one Var per child with a
     * non-empty code, in child order; each child is cast to CalcCostItem.
     */
    private List<Var> getCustomVars(CostTab costTab) {
    	if (!costTab.hasChildren()) {
			return null;
		}
    	
    	List<Var> vars = new ArrayList<Var>();
    	
    	for (BaseItem item : costTab.getChildren()) {
			CalcCostItem cItem = (CalcCostItem) item;
			String code = cItem.getCode();
			if (StringUtil.isStringEmptyOrNull(code)) {
				continue;
			}
			Var var = new Var();
			var.setVarCode(code);
			var.setVarName(cItem.getName());
			vars.add(var);
		}
    	
    	return vars;
    }

    private void createCurTabItem(CostTab curCostTab) {
        // The tab is created before the rows are checked. When getSelfVars returns null, this tab
        // stays without a control and the grid is not added to varGridComps.
        CTabItem tabItem = new CTabItem(folder, SWT.NONE);
        tabItem.setText(curCostTab.getDispName());
        ExpressionVarGridComposite varGridComp = new ExpressionVarGridComposite(folder, SWT.NONE, COST_TAB_VAR_SCHEME, dialog);
        CostTabVarItem item = getSelfVars(curCostTab);
        if (item == null) {
			return ;
		}
        
        varGridComp.setItem(item);
        
        // The configured variables for the current tab's code, without HJ, come first, followed by
        // the tab's own coded child rows.
        List<Var> mergeList = new ArrayList<Var>();
        CostTabVar costTabVar = manager.getCostTabVar(curCostTab.getCode());
        if (costTabVar != null) {
            List<Var> varFromXml = costTabVar.getVars();
            if (!CollectionUtil.isEmpty(varFromXml)) {
            	mergeList.addAll(removeHJ(varFromXml));
            }
         }
        mergeList.addAll(item.getTabVar().getVars());
        varGridComp.setInput(mergeList);
        tabItem.setControl(varGridComp);
        varGridComps.add(varGridComp);
    }

	/**
	 * Wraps the current tab's coded child rows in an item whose item code and tab-var code are the
	 * tab's code, so codes in this grid are built against it.
	 */
	private CostTabVarItem getSelfVars(CostTab curCostTab) {
		CostTabVarItem item = new CostTabVarItem();
		List<Var> varList = getCustomVars(curCostTab);
		CostTabVar costTabVar = new CostTabVar();
		if (varList == null) {
			return null;
		}
		costTabVar.setVars(varList);
		costTabVar.setTabVarCode(curCostTab.getCode());
		item.setVarItemCode(curCostTab.getCode());
		item.setVarItemName(curCostTab.getName());
		item.setTabVar(costTabVar);
		return item;
	}

	/**
	 * Builds a new list in the same order without variables coded HJ, leaving the input list
	 * untouched.
	 */
	private List<Var> removeHJ(List<Var> varFromXml) {
		List<Var> result = new ArrayList<Var>();
		for (Var var : varFromXml) {
			if (!var.getVarCode().equals(HJ)) {
				result.add(var);
			}
		}
		return result;
	}

    /**
     * Returns the live list: one grid per folder item in tab order, plus the current-tab grid when
     * that tab had rows.
     */
    public List<ExpressionVarGridComposite> getVarGridComps() {
        return varGridComps;
    }
}
