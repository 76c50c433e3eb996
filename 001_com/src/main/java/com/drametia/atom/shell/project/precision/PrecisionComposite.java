package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.precision.editingsupport.RuleValueEditingSupport;
import com.drametia.atom.shell.project.precision.provider.RuleValueColumnLabelProvider;
import com.drametia.atom.shell.util.grid.RuleContentProvider;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.project.projectmanager.ProjectHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PrecisionComposite extends BaseGridComposite {
	
	/**
	 * Grid layout scheme for this composite, passed to the base class in the constructor.
	 */
	private static final String PRE_GRID_SCHEME = "precisionGridScheme.xml";
	private String costQuotaName;
	private RuleList ruleList;
	private RuleList defaultRuleList;
	private boolean isAudit = false;//是否为审核修改
	private boolean isUnitCost = false;
	private Map<String, String> nameMappings;
	
	public RuleList getRuleList() {
		return ruleList;
	}

	public void setRuleList(RuleList ruleList) {
		this.ruleList = ruleList;
	}
	
	public void setAudit(boolean isAudit) {
		this.isAudit = isAudit;
	}

	public PrecisionComposite(Composite parent, String costQuotaName, boolean isAudit, boolean isUnitCost) {
		super(parent, PRE_GRID_SCHEME, SWT.BORDER);
		ruleList = new RuleList();
		this.costQuotaName = costQuotaName;
		this.isAudit = isAudit;
		this.isUnitCost = isUnitCost;
	}
	
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		// Three columns, one per button.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		composite.setLayout(gridLayout);
		
		btnRestoreSystem = new HButton(composite, SWT.NONE);
		btnRestoreSystem.setText("恢复系统设置");
		btnRestoreSystem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				restoreSystem();
				refreshGridTreeViewer();
			}
		});
		
		btnRestore = new HButton(composite, SWT.NONE);
		btnRestore.setText("恢复默认设置");
		btnRestore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				restoreDefault();
				refreshGridTreeViewer();
			}
		});
		
		btnSaveDefault = new HButton(composite, SWT.NONE);
		btnSaveDefault.setText("存为默认");
		btnSaveDefault.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!openQuestion("确定存为默认设置？"))
					return;
				saveAsDefault();
			}
		});
		return composite;
	}
	
	private Button btnRestoreSystem;
	private Button btnRestore;
	private Button btnSaveDefault;
	private final String USERPRE_PATH = SystemPathInfo.getUserDataFilePath() + "/费用定额/";
	private final String DEFAULT_FILENAME = "defaulPrecision.xml";
	
	protected void restoreDefault() {
		// Defaults are kept per cost quota, in a subfolder named after it, and loaded only when
		// the file exists as a regular file.
		File file = new File(USERPRE_PATH+costQuotaName+"/", DEFAULT_FILENAME);
		if(file.exists() && !file.isDirectory()){
			if(!openQuestion("确定恢复默认设置？"))
				return;
			ConfigAssistant ca = new ConfigAssistant();
			ca.addLoaderByClass(new Class<?>[]{RuleList.class});	
			ca.autoMark(new Class<?>[]{RuleList.class, Rule.class});
			ruleList.clear();
			// The field now points at the loaded list, and the old list was emptied just before.
			ruleList = (RuleList) ca.readConfig(USERPRE_PATH+costQuotaName+"/"+DEFAULT_FILENAME);
			refreshGridTreeViewer();
			// Marks the saved default as the active precision for this cost quota; restoreSystem
			// sets it back to false.
			GlobalParamsUtils.setDefaulPrecision(costQuotaName, true);
		}else{
			openInformation("默认设置不存在！");
		}
	}

	protected void saveAsDefault() {
		File file = new File(USERPRE_PATH+costQuotaName+"/");
		// If the folder cannot be created the save stops without any message.
		if(!file.exists() && !file.isDirectory()){
			boolean flg = file.mkdirs();//如果创建文件夹失败,返回false
			if(!flg)
				return;
		}
		try {
			ConfigAssistant ca = new ConfigAssistant();
			ca.addLoaderByClass(new Class<?>[]{RuleList.class});	
			ca.autoMark(new Class<?>[]{RuleList.class, Rule.class});
			// Saves what the grid currently shows, which can differ from the ruleList field after
			// reSetGridInput.
			RuleList ruleList = (RuleList)grid.getData();
			ca.saveToXML(ruleList, USERPRE_PATH+costQuotaName+"/"+DEFAULT_FILENAME);
			GlobalParamsUtils.setDefaulPrecision(costQuotaName, true);
			openInformation("保存成功。");
		} catch (IOException e) {
			e.printStackTrace();
			openInformation("保存失败。");
		}
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		initMapping();
	}
	
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new RuleContentProvider());
	}

	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		//精度录入:名称通过字典转一下
		(columnGenerator.getColumnViewers().get("name"))
		.setLabelProvider(new DefaultColumnLabelProvider("name", columnGenerator.getDataViewers()) 
		{
			@Override
			public String getText(Object element) {
				Rule rule = (Rule)element;
				String str = rule.getName();
				String result = nameMappings.get(str);
				if(result == null)
					return str;
				else
					return result;
			}
			
			public String getStyleName(){
				return "UNEDITABLE_CELL";
			}
		});
		
		
		//设置“值”列的显示和编辑
		GridViewerColumn valueColumn = (columnGenerator.getColumnViewers().get("value"));
		setValueColumnLabelProvider(valueColumn);
		setValueColumnEditingSupport(valueColumn);
	}
	
	public void setDataViewer() {
		/*************修改规则时自动同步单位工程和分部工程精度***************/
		columnGenerator.registDataViewer(Rule.class,new EasyDataViewer(){
			@Override
			public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
				if(obj instanceof Rule){
					Rule rule = (Rule)obj;
					if(isUnitCost && (
						"UnitProject".equals(rule.getName()) || "SpecListing".equals(rule.getName())) ) {
						// Sync runs before the base setter writes the edited rule's own value, and
						// only for unit-cost precision.
						syncUnitAndSpecTotalPrec(((String)element));
					}
				}
				return super.setFieldValue(obj, fieldName, element);
			}
		});
	}
	
	/**
	 * Copies an edited unit or division precision onto the matching branches of the "Total" rule.
	 * Only branches with no sub-branches are updated, so a branch the user has split further keeps
	 * its own values. Does nothing when the list has no "Total" rule.
	 */
	protected void syncUnitAndSpecTotalPrec(String element) {
		int totalIdx = ruleList.indexOf("Total");
		if (totalIdx==-1) return;
		Rule totalRule = ruleList.getItem(totalIdx);
		Rule unitBranch = totalRule.getBranch("className", UnitProject.class.getSimpleName());
		Rule specBranch = totalRule.getBranch("className", SpecListing.class.getSimpleName());
		if(unitBranch!=null && unitBranch.branchSize()==0)
			unitBranch.setValue(element);
		if(specBranch!=null && specBranch.branchSize()==0)
			specBranch.setValue(element);
	}

	private void setValueColumnEditingSupport(GridViewerColumn valueColumn) {
		valueColumn.setEditingSupport(new RuleValueEditingSupport(gridTreeViewer, "value", columnGenerator.getDataViewers())
		{
			@Override
			public boolean canEdit(Object element) {
				Project project = ProjectViewUtils.getActiveProject();
				Rule listingQtyRule = getQtyRule(Listing.class.getSimpleName());
				Rule quotaQtyRule = getQtyRule(Quota.class.getSimpleName());
				Rule rule = (Rule) element;
				// Rules are compared by identity, so only the exact rule objects in the current
				// list are locked. Listing quantity is read-only when listings are locked, or when
				// quantities are locked but quantity input is not.
				if(rule == listingQtyRule && (project.isListingLock() || (project.isListingQtyLock() && !project.isListingInputQtyLock())))
					return false;
				if(rule == quotaQtyRule && project.isQuotaQtyLock() &&
						!project.isQuotaInputQtyLock())
					return false;
				return super.canEdit(element);
			}
		});
	}

	private void setValueColumnLabelProvider(GridViewerColumn valueColumn) {
		valueColumn.setLabelProvider(new RuleValueColumnLabelProvider("value", columnGenerator.getDataViewers()));
	}
	
	/**
	 * Audit mode prefers the audit rules and falls back to the normal precision rules. With
	 * neither, the system settings are loaded.
	 */
	public void setGridInput(Project project) {
		ruleList.clear();
		RuleList tempList = project.getPrecisionRules();
		
		if(isAudit){
			RuleList tempList2 = project.getAuditPreRules();
			tempList = tempList2==null ? tempList : tempList2;
		}
		
		if(tempList != null){
			ruleList.assign(tempList);
			if(isAudit){
				removeUnusedRule();
			}
		}else{	//取“系统默认”设置
			this.loadSystemRules();
		}
		setInput(ruleList);
		gridTreeViewer.expandAll();
	}
	
	/**
	 * Returns the quantity rule's conclusion for the given class, or null when there is no list or
	 * no "用量" rule, as in audit mode after removeUnusedRule.
	 */
	private Rule getQtyRule(String clsName){
		if(ruleList == null)
			return null;
		CondSet cs = new CondSet("", "");
		cs.addCond("className", clsName, clsName);
		Rule qtyRule = ruleList.findRule("用量");
		if(qtyRule == null)
			return null;
		return qtyRule.getConclusionRule(cs);
	}
	
	/**
	 * Asks first; if the user declines, the list is left untouched. Initial loading in
	 * setGridInput takes the system settings without asking.
	 */
	public void restoreSystem(){
		if(!openQuestion("确定恢复系统设置？"))
			return;
		loadSystemRules();
	}
	
	private void loadSystemRules(){
		// The system rule list is fetched once per composite and reused on later restores.
		if(defaultRuleList==null)
			defaultRuleList = ProjectHelper.getDefaultRuleList(costQuotaName);
		ruleList.clear();
		ruleList.assign(defaultRuleList);
		if(isAudit){
			removeUnusedRule();
		}
		GlobalParamsUtils.setDefaulPrecision(costQuotaName, false);
	}
	
	/**
	 * In audit mode quantity precision does not apply, so the "用量" rule and the Content branch
	 * under "合价" are dropped. Only the first Content branch is removed.
	 */
	private void removeUnusedRule(){
		//去掉用量精度规则
		Rule findRule = this.ruleList.findRule("用量");
		if(findRule != null)
			ruleList.getItems().remove(findRule);
		//去掉合价下的含量分支
		Rule subRule = ruleList.findRule("合价");
		if(subRule == null)
			return;
		int index = subRule.indexOfBranch("className", "Content");
		if(index<0)
			return;
		subRule.getItems().remove(index);
	}
	
	/**
	 * Built when the grid is created; names not in the map are shown as they are.
	 */
	private void initMapping() {
		nameMappings = new HashMap<String, String>();
		// Types and names are parallel arrays and must keep the same length and order, since entry
		// i of one maps to entry i of the other.
		Class<?>[] types =
			{Project.class, SubProject.class, UnitProject.class, SpecListing.class, GrpListing.class
					, StepCost.class,Listing.class, Quota.class, Content.class, FlatCalcCostItem.class};
		String[] names = {"工程","单项工程","单位工程","分部工程","分部分项","措施项目","清单","定额","含量","费用项"};
		for(int i=0; i< types.length; i++){
			nameMappings.put(types[i].getSimpleName(), names[i]);
		}
		nameMappings.put("FY", "费用项");nameMappings.put("HJ", "合计");nameMappings.put("ELSE", "默认");
		nameMappings.put("StepCostListing", "措施清单合计");
		nameMappings.put("BCPMaterial", "半成品");
		nameMappings.put("RGFHJ", "人工费");nameMappings.put("CLFHJ", "材料费");
		nameMappings.put("JXFHJ", "机械费");nameMappings.put("JJFHJ", "机械费");
		nameMappings.put("MultyFormula", "计算式");
		nameMappings.put("JXQuotaMaterial", "机械定额");
	}
	
	public void refreshGridTreeViewer(){
		setInput(ruleList);
		gridTreeViewer.refresh();
		gridTreeViewer.expandAll();
	}

	/**
	 * Replaces the list reference without clearing the previous one.
	 */
	public void reSetGridInput(RuleList preRuleList) {
		ruleList = preRuleList;
		refreshGridTreeViewer();
	}
	
}
