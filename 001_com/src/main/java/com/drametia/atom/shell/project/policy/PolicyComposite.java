/*
 * Builds an SWT panel that lists a project's policy files in a table. The user can tick files to
 * apply or undo them, and can switch whole policy schemes and area schemes through two read-only
 * combos. setProject fills currentFiles by merging the factory's file summaries with the files the
 * project's executor last applied, and then builds the row buttons; the handlers read the project
 * field, so setProject comes before any user action. Each tick goes through doAdjust, which
 * collects the selected files, shows one confirmation listing any conflicts, runs the executor and
 * redraws the rows. Scheme switches run dealChangeScheme inside a progress dialog and then set the
 * RGFZS value shown in the top row.
 */
package com.drametia.atom.shell.project.policy;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.fee.ICostTabExtend;
import com.drametia.atom.cost.business.project.policy.ContentAdjustManager;
import com.drametia.atom.cost.business.project.policy.PolicyConflictManager;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.cost.extend.policy.PolicySchemeManage;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.atom.cost.extend.policy.RGFZSManager;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.project.rate.RGFZSDialog;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.TableGenerator;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Holds its widgets and the current row list as instance state. The row buttons find their
 * PolicyFile by an index stored as widget data, so currentFiles and the table buttons must always
 * be rebuilt together.
 */
public class PolicyComposite extends HComposite {

	/**
	 * Appended to a policy name to form the help file that must exist before the view dialog
	 * opens.
	 */
	private static final String HELP_FILE_EXT = ".htm";

	/**
	 * Assigned only through setProject and stays null until then.
	 */
	private Project project;

	private Table grid;

	private TableViewer viewer;

	private SelectionListener viewListener;
	
	private SelectionListener adjustListener;
	
	
	/**
	 * Rows backing the table after mergePolicyFiles: folder summaries plus project files missing
	 * from the folder. The row buttons store indexes into this list, so its order must stay the
	 * same between refreshData and a click.
	 */
	private List<PolicyFile> currentFiles = new ArrayList<PolicyFile>();
	
	/**
	 * TableEditors created by refreshData; removeEditors disposes them and their buttons before
	 * each rebuild and on dispose.
	 */
	private List<TableEditor> editors = new ArrayList<TableEditor>();

	private Combo combo;
	
	private Combo areaCombo;

	private Label lblCostQuotaInfo;

	/**
	 * Maps a cost quota name to the policy file that the quota's fees already include; filled once
	 * by initMapData and read by init13CostQuotaInfo.
	 */
	private Map<String, String> defPolicyMap;

	private Label lblMsg;

	private HText txtRGZS;

	private HComposite cmpRGZS;

	private HButton btnSetRGZS;

	private HButton btnResumePolicy;

	/**
	 * Builds the three-column layout from top to bottom: scheme row, table, info row. The two
	 * listeners are created here but only attached to buttons when refreshData runs, which first
	 * happens after setProject.
	 */
	public PolicyComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(3,false);
		layout.horizontalSpacing = 20;
		this.setLayout(layout);

		createPolicySchemeControl();
		
		viewer = new TableViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		
		// Hides any element that is not a PolicyFile and any file that needShow rejects; needShow
		// reads project and the function switch, so the visible rows change once setProject has
		// run.
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if(element instanceof PolicyFile){
					PolicyFile file = (PolicyFile)element;
					return needShow(file);
				}
				return false;
			}
		});
		createTable(viewer);
		createInfoComposite();

		// Shared by every view button; the button's data is its row's index in currentFiles, which
		// viewFile range-checks.
		viewListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				Integer index = (Integer) button.getData();
				if(index != null){
					viewFile(index);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		};
		// Shared by every check box. On a click it builds the confirmation text, copies the new
		// tick state to both the row object and the factory's copy of the file, and hands that
		// copy to doAdjust.
		adjustListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				Integer index = (Integer) button.getData();
				if(index != null){
					PolicyFile file = currentFiles.get(index);
					// For the file named 厦门公房修缮, a user without the member flag only gets the
					// table redrawn, which puts the check box back to the row's unchanged selected
					// flag.
					if(isNotXSMember(file)){
						refresh();
						return;
					}
					boolean selection = button.getSelection();
					String part = selection ? "应用":"取消";
					String mess = String.format("是否%s政策文件：《%s》，对工程进行调整？", part,file.getName());
					// Two particular files are paired (see getRelativeSelection); when the clicked
					// one has a partner, the message names both, and each file's detail is
					// appended when present.
					PolicyFile ralativeFile = getRelativeSelection(file);
					if(!StringUtil.isEmpty(ralativeFile)){
						mess = String.format("是否%s政策文件：《%s》，《%s》，对工程进行调整？", part,file.getName(),ralativeFile.getName());
					}

					if(file.getDetail() != null){
						String adj = selection ? "【执行调整】" : "【撤销调整】";
						mess += "\r"+adj+file.getDetail();
					}

					if(ralativeFile != null && !StringUtil.isEmpty(ralativeFile.getDetail())){
						String adj = selection ? "【执行调整】" : "【撤销调整】";
						mess += "\r"+adj+ralativeFile.getDetail();
					}

					// The row flag is set before confirmation, so getSelectFiles in doAdjust
					// already counts the clicked file in or out. If the user declines,
					// handleConflicts passes the inverse of each adjusted file's flag to the
					// conflict manager.
					file.setSelected(selection);
					List<PolicyFile> adjustFileList = new ArrayList<PolicyFile>();
					PolicySourceFactory factory = getPolicyFactory();
					if(factory == null ) return ;
					// Uses the factory's own PolicyFile for this name; that object, not the table
					// row, is what doAdjust hands to the executor.
					PolicyFile pol = factory.getPolicyByName(file.getName());
					pol.setSelected(selection);
					adjustFileList.add(pol);
					boolean result = doAdjust(adjustFileList, mess,file);
					// These two files trigger the fee-rate hook whether or not the adjustment was
					// confirmed; the hook is empty in this class and protected, so a subclass may
					// override it.
					if("厦建筑[2016]140号文".equals(file.getName()) || "闽建筑[2016]33号文".equals(file.getName()) ){
						refeashFeeRateSetComposite();
					}
					// Only after a confirmed change to this file: ticking opens the RGFZS dialog,
					// unticking resets the value to 1 with the default label.
					if(result && "闽建筑[2018]28号文".equals(file.getName()) ){
						if(selection){
							doSetRGFZS(project);
						}else {
							setRGFZS(project,"1","自定义");
						}
					}
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		};
		initMapData();
	}
	

	/**
	 * Does nothing when NumberUtil does not accept the value as a double, so neither RGFZSManager
	 * nor the text field changes. Otherwise it stores the value and label and re-reads them into
	 * the field through updateRGFZS.
	 */
	protected void setRGFZS(Project project, String selRGFZS, String selRGFPolicy) {
		if(!NumberUtil.isDouble(selRGFZS)){
			return;
		}
		RGFZSManager.setRGFZS(project,selRGFZS , selRGFPolicy);
		updateRGFZS(project);
	}

	/**
	 * Shows the RGFZS group only when CostQuotaUtil reports the quota is after 2016. The parent is
	 * laid out again in both cases, so the space is given back or taken.
	 */
	public void updateRGFZS(Project project) {
		if(!CostQuotaUtil.isAfterCostQuotaYear(project,2016)){
			cmpRGZS.setVisible(false);
			cmpRGZS.getParent().layout(true);
			return ;
		}
		cmpRGZS.setVisible(true);
		cmpRGZS.getParent().layout(true);
		ProjectParam prjParam = (ProjectParam)project.getProjectParam();
		setRGFZS(prjParam);
	}

	/**
	 * Shows the formatted number alone when the stored index equals 1.0. Otherwise the policy
	 * label follows in brackets: an index of 1.05 labelled X shows the formatted 1.05 followed by
	 * (X). An empty stored label falls back to the default label.
	 */
	protected void setRGFZS(ProjectParam prjParam) {
		double rgfDynamicIndex = prjParam.getRGFDynamicIndex();
		String policyName = prjParam.getStringParam("RGF_DYNAMIC_POLICY");
		if(StringUtil.isStringEmptyOrNull(policyName)){
			policyName = "自定义";
		}
		if(NumberUtil.sameDouble(rgfDynamicIndex, 1.0)){
			txtRGZS.setText(StringUtil.formatDoubleValue(rgfDynamicIndex));
		}else {
			txtRGZS.setText(StringUtil.formatDoubleValue(rgfDynamicIndex) + "(" +policyName + ")");
		}
	}

	/**
	 * Reads the current value and label from RGFZSManager and opens the dialog with them.
	 */
	protected void doSetRGFZS(Project project) {
		Tuple<String,String> rgfzsInfo = RGFZSManager.getRGFZSInfo(project);
		doSetRGFZS(rgfzsInfo);
	}

	/**
	 * When RGFZSManager reports the current pair as an undo state, the dialog is pre-filled from
	 * the 地市 and 区县 survey items instead. Double.valueOf needs the right-hand value to be numeric
	 * text. Cancelling changes nothing; OK stores the dialog's values through setRGFZS, which
	 * still rejects non-numeric input.
	 */
	protected void doSetRGFZS(Tuple<String, String> rgfzsInfo) {
		if(RGFZSManager.isUndoRGZSPolicy(rgfzsInfo.left(),Double.valueOf(rgfzsInfo.right()))){
			String city = SurveyUtil.getSurveyItemValue(project.getSurvey(), "地市");
			String country = SurveyUtil.getSurveyItemValue(project.getSurvey(), "区县");
			Tuple<String, Double> cityRGZSInfo = RGFZSManager.getRGFZSInfo(city , country);
			rgfzsInfo.setLeft(cityRGZSInfo.left());
			rgfzsInfo.setRight(StringUtil.formatDoubleValue(cityRGZSInfo.right()));
		}

		RGFZSDialog dialog = new RGFZSDialog(getShell(),rgfzsInfo.left(),rgfzsInfo.right());
		int open = dialog.open();
		if(open != Window.OK){
			return ;
		}
		String selRGFZS = dialog.getSelRGFZS();
		String selRGFPolicy = dialog.getSelRGFPolicy();
		setRGFZS(project,selRGFZS , selRGFPolicy);
	}

	/**
	 * True only for the file named 厦门公房修缮 when the function switch reports no member; every other
	 * file yields false.
	 */
	private boolean isNotXSMember(PolicyFile file) {
		if(StringUtil.sameStr("厦门公房修缮", file.getName())){
			if(FunctionSwitcherFactory.getFuncSwitch().isXSMember()){
				return false;
			}
			return true;
		}
		return false;
	}
	

	/**
	 * Spans all three parent columns. iniMsg later sets lblMsg's visibility, and
	 * init13CostQuotaInfo sets lblCostQuotaInfo's text and visibility; lblCostQuotaInfo starts
	 * hidden.
	 */
	private void createInfoComposite() {
		Composite composite = new HComposite(this, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 4;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		composite.setLayoutData(layoutData);
		lblMsg = new Label(composite, SWT.NONE);
		lblMsg.setText("注：采用简易计税法的项目，请将方案切换为\"2017简易计税法\"。");
		lblMsg.setForeground(ColorUtils.COLOR_BLUE);
		Label label = new Label(composite, SWT.NONE);
		label.setText("政策文件调整 【蓝字的文件为不存在的政策文件，再次进行调整将被清理】");
		lblCostQuotaInfo = new Label(composite, SWT.NONE);
		lblCostQuotaInfo.setForeground(ColorUtils.COLOR_BLUE);
		lblCostQuotaInfo.setFont(ResourceManager.getFont("宋体",9,SWT.BOLD));
		lblCostQuotaInfo.setVisible(false);
	}


	
	/**
	 * Keys must match project.getCostQuotaName() exactly, because init13CostQuotaInfo does a plain
	 * map lookup.
	 */
	private void initMapData() {
		defPolicyMap = new HashMap<String, String>();
		defPolicyMap.put("福建(清单13)", "闽建价[2016]9号文");
		defPolicyMap.put("厦门(清单13)", "厦建筑[2016]25号文");
		defPolicyMap.put("福建(16费用定额)", "闽建筑[2016]15号文");
		defPolicyMap.put("厦门(16费用定额)", "厦建筑[2016]34号文");
	}


	
	/**
	 * Keeps the two paired files in step. If file is one of the pair, the partner is fetched from
	 * the factory, given the same flag and added to adjustFileList. The partner is also added to
	 * files or removed from it, and files is reversed; this happens only on that path. Returns the
	 * partner's row in currentFiles with its flag updated, or null when file has no partner or the
	 * factory lacks it.
	 */
	private PolicyFile validateSelection(List<PolicyFile> files,List<PolicyFile> adjustFileList,PolicyFile file){
		PolicySourceFactory factory = getPolicyFactory();
		boolean selection =  file.isSelected();
		String name = "";
		if(StringUtil.sameStr(file.getName(), "闽建价[2015]28号文")){
			name = "闽建筑函[2014]156号文";
		}else if(StringUtil.sameStr(file.getName(), "闽建筑函[2014]156号文")){
			name = "闽建价[2015]28号文";
		}
		if(StringUtil.isEmpty(name)) return null;

		PolicyFile policy = factory.getPolicyByName(name);
		if(policy == null) return null;
		policy.setSelected(selection);
		adjustFileList.add(policy);
		if(selection){
			files.add(policy);
		}else {
			// On unticking, only the first entry carrying the partner's name is removed.
			Iterator<PolicyFile> iterator = files.iterator();
			while (iterator.hasNext()) {
				PolicyFile pfile = iterator.next();
				if(StringUtil.sameStr(name, pfile.getName())){
					iterator.remove();
					break;
				}
			}
		}
		Collections.reverse(files);

		
		for(PolicyFile p:currentFiles){
			if(StringUtil.sameStr(p.getName(), name)){
				p.setSelected(selection);
				return p;
			}
		}
		return null;
	}
	/**
	 * Same pairing as validateSelection but read-only: returns the factory's copy of the partner,
	 * or null. A factory is only needed when file is one of the pair.
	 */
	private PolicyFile getRelativeSelection(PolicyFile file){
		PolicySourceFactory factory = getPolicyFactory();
		String name = "";
		if(StringUtil.sameStr(file.getName(), "闽建价[2015]28号文")){
			name = "闽建筑函[2014]156号文";
		}else if(StringUtil.sameStr(file.getName(), "闽建筑函[2014]156号文")){
			name = "闽建价[2015]28号文";
		}
		if(StringUtil.isEmpty(name)) return null;
		return factory.getPolicyByName(name);
	}

	/**
	 * Empty hook, called after changes that involve the two 2016 fee-rate files.
	 */
	protected void refeashFeeRateSetComposite() {
		
	}
	
	/**
	 * Empty hook, called near the end of dealChangeScheme.
	 */
	protected void refreshExcludeJG() {
		
	}

	/**
	 * Compares the project's stored scheme with the default for its quota; if they are equal, it
	 * only shows a notice, and getDefaultScheme must not return null since equals is called on it.
	 * Otherwise, after confirmation, the default scheme is applied through restoreByScheme. In
	 * either case the combo is set to the scheme now in effect.
	 */
	private void restorePolicyFiles() {
		String projectScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");
		String schemeName = PolicySchemeManage.getInstance().getDefaultScheme(project.getCostQuotaName());
		if(schemeName.equals(projectScheme)){
			DialogAssistant.openInfomation("当前方案为默认政策文件");
			return ;
		}
		
		if(DialogAssistant.openConfirm("恢复默认政策文件，费用项的费率和工程的费用表均会更新，如有改过费率或费用表，切换后请重新执行")){
			restoreByScheme(schemeName,"恢复默认政策文件");
			combo.select(getIndex(schemeName));
		}else {
			combo.select(getIndex(projectScheme));
		}
	}
	/**
	 * Lays out one row: the scheme label and combo, the restore button, the area label and combo,
	 * then the RGFZS group with its own four-column layout.
	 */
	private void createPolicySchemeControl() {
		Composite composite = new HComposite(this,SWT.NONE);
		GridLayout layout = new GridLayout(7, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		composite.setLayoutData(layoutData);
		Label label = new Label(composite,SWT.NONE);
		label.setText("政策文件方案");
		combo = new Combo(composite,SWT.READ_ONLY);
		combo.setLayoutData(new GridData(130, SWT.DEFAULT));
		combo.setVisibleItemCount(13);
		combo.addSelectionListener(addSelectSchemeListener());
		btnResumePolicy = WidgetFactory.createButton(composite, "恢复默认政策文件", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				restorePolicyFiles();
			}
		});
		
		createAreaPart(composite);
		cmpRGZS = new HComposite(composite, SWT.NONE);
		GridLayout glyRGZS = LayOutUtil.createFillGridLayout(4);
		glyRGZS.verticalSpacing = 5;
		cmpRGZS.setLayout(glyRGZS);

		createLabel(cmpRGZS, "人工费指数：").setForeground(ResourceManager.getColor(0, 0, 255));
		txtRGZS = WidgetFactory.createText(cmpRGZS, "1(自定义)", SWT.BORDER | SWT.LEFT | SWT.READ_ONLY);
		txtRGZS.setLayoutData(new GridData(170, SWT.DEFAULT));
		// Both RGFZS buttons first need canDoRGFTZ. The second button writes 1 with the default
		// label.
		btnSetRGZS = WidgetFactory.createButton(cmpRGZS, "设置", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!canDoRGFTZ()) return ;
				doSetRGFZS(project);
			}
		});
		
		WidgetFactory.createButton(cmpRGZS, "不调整", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!canDoRGFTZ()) return ;
				setRGFZS(project,"1","自定义");
			}
		});
	}
	
	private void createAreaPart(Composite composite) {
		Label label = new Label(composite,SWT.NONE);
		label.setText("地区政策文件方案");
		label.setForeground(ColorUtils.COLOR_BLUE);
		areaCombo = new Combo(composite,SWT.READ_ONLY);
		areaCombo.setLayoutData(new GridData(80, SWT.DEFAULT));
		areaCombo.setVisibleItemCount(13);
		areaCombo.addSelectionListener(addAreaSchemeListener());
	}
	
	private SelectionListener addAreaSchemeListener(){
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				changeAreaScheme();
			}
		};
	}

	/**
	 * An empty or personal choice resets the combo to item 0 and stores the name without running
	 * any policy. Any other name goes through the executor-backed overload.
	 */
	protected void changeAreaScheme() {
		String  schemeName = areaCombo.getText();
		if(StringUtil.isStringEmptyOrNull(schemeName) || PolicySchemeManage.PERSONAL_SCHEME.equals(schemeName)){
			areaCombo.select(0);
			project.getProjectParam().setStringParam("POLICY_AREA_SCHEME", schemeName);
			resetFilterType(PolicySchemeManage.PERSONAL_SCHEME);
		}else {
			changeAreaScheme(schemeName);
		}
	}
	
	
	/**
	 * 地区方案切换
	 * @param schemeName  方案
	 */
	public boolean changeAreaScheme(String schemeName) {
		
		// Returns false without doing anything when the name is already stored. PolicyAssistant
		// performs the switch. On success the table is rebuilt from the project's last executed
		// files; on failure the combo goes back to the stored scheme.
		String projectScheme = project.getProjectParam().getStringParam("POLICY_AREA_SCHEME");
			if(schemeName.equals(projectScheme)){
				return false;
			}
		boolean result = PolicyAssistant.changeAreaScheme(project, schemeName);
		if(result){
			areaCombo.select(getAreaIndex(schemeName));
			initTableContent(project);
			return true;
		}else {
			areaCombo.select(getAreaIndex(projectScheme));
			return false;
		}
	}
	
	/**
	 * 取消地区选项
	 * @param schemeName 取消后的方案
	 */
	public boolean clearAreaScheme(String schemeName) {
		// Unticks every area policy of the quota: they form the adjust list with selected false,
		// and filterSelectFiles keeps the other selected rows. After confirmation the executor
		// runs and the given name is stored. On refusal the combo shows the personal scheme and
		// the table is redrawn. Returns false when there is no factory or no area policy.
		PolicySourceFactory factory = getPolicyFactory();
		if(factory == null ) return false;
		String msg = "取消地区方案，费用项的费率和工程的费用表均会更新，如有改过费率或费用表，切换后请重新执行。";
		List<PolicyFile> adjustFileList = getAllAreaPolicys(factory);
		if(CollectionUtil.isEmpty(adjustFileList)) {
			return false;
		}
		

		List<PolicyFile> files = filterSelectFiles(adjustFileList);
		if(handleConflicts(adjustFileList,files,msg)){
			
			project.getExecutor().execute(project, files, adjustFileList);
			project.getProjectParam().setStringParam("POLICY_AREA_SCHEME", schemeName);
			areaCombo.select(getAreaIndex(schemeName));
			initTableContent(project);
			return true;
		}else {
			areaCombo.select(getAreaIndex(PolicySchemeManage.PERSONAL_SCHEME));
			refresh();
		}
		return false;
	}
	
	public boolean hasAreaPolicy(){
		return PolicyAssistant.hasAreaPolicy(project);
	}

	/**
	 * All area policies of the quota, each marked unselected; null when the scheme manager lists
	 * none.
	 */
	private List<PolicyFile> getAllAreaPolicys(PolicySourceFactory factory) {
		List<String> policies = PolicySchemeManage.getInstance().getAllAreaPolicies(project.getCostQuotaName());
		return tranceToPolicy(factory, false, policies);
	}

	/**
	 * First drops missing rows from currentFiles, which shifts the indexes the row buttons hold;
	 * every caller later rebuilds the table so they match again. Then it collects, in reverse
	 * table order, the factory copies of rows that are selected and not in adjustFileList. Rows
	 * the factory does not know are skipped.
	 */
	private List<PolicyFile> filterSelectFiles(List<PolicyFile> adjustFileList) {
		List<PolicyFile> files = new ArrayList<>();
		Iterator<PolicyFile> iterator = currentFiles.iterator();
		while (iterator.hasNext()) {
			PolicyFile policyFile = iterator.next();
			if(policyFile.isMissing()){
				iterator.remove();
			}
		}
		PolicySourceFactory factory = getPolicyFactory();
		if(factory != null ){
			for (PolicyFile file : currentFiles) {
				if(!isRemovePolicy(adjustFileList,file.getName()) && file.isSelected()){
					PolicyFile origFile = factory.getPolicyByName(file.getName());
					if(origFile != null){
						files.add(origFile);
					}
				}
			}
		}
		Collections.reverse(files);
		return files;
	}
	
	/**
	 * Matches by name; a null or empty list means nothing is removed.
	 */
	private boolean isRemovePolicy(List<PolicyFile> adjustFileList,String name) {
		if(CollectionUtil.isEmpty(adjustFileList)) return false;
		for (PolicyFile policyFile : adjustFileList) {
			if(StringUtil.sameStr(name, policyFile.getName())){
				return true;
			}
		}
		return false;
	}



	/**
	 * Policies of one area scheme, marked selected, to be added when a scheme is switched.
	 */
	private List<PolicyFile> getAreaPolicys(PolicySourceFactory factory ,String projectScheme) {
		List<String> policies = PolicySchemeManage.getInstance().getAreaPolicies(project.getCostQuotaName(),projectScheme);
		return tranceToPolicy(factory, true, policies);
	}

	/**
	 * Returns null for a null or empty name list, but an empty list when none of the names
	 * resolve; the callers handle both cases. Each resolved factory object has its selected flag
	 * overwritten.
	 */
	private List<PolicyFile> tranceToPolicy(PolicySourceFactory factory, boolean selected, List<String> policies) {
		if(CollectionUtil.isEmpty(policies)) return null;
		List<PolicyFile> adjustFileList = new ArrayList<>();
		for (String policy : policies) {
			PolicyFile pol = factory.getPolicyByName(policy);
			if(pol == null) continue;
			pol.setSelected(selected);
			adjustFileList.add(pol);
		}
		return adjustFileList;
	}

	/**
	 * Shows a notice and returns false unless the executor reports the 2018 No.28 file as applied.
	 */
	private boolean canDoRGFTZ() {
		if(!checkExec2018_28PolicyFile()){
			DialogAssistant.openInfomation("需要执行闽建筑[2018]28号政策文件才可以进行人工费指数调整。");
			return false;
		}
		return true;
	}

	private boolean checkExec2018_28PolicyFile() {
		return project.getExecutor().hasMin2018_28PolicyFile();
	}

	private SelectionListener addSelectSchemeListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeScheme();
			}
		};
	}

	/**
	 * Mirrors changeAreaScheme for the main combo. For a new named scheme it loads the scheme's
	 * files. If PolicyAssistant finds a 17JYJSF file among them while EXCLUDE_JG is set, it shows
	 * a notice and puts the combo back. Otherwise it asks for confirmation and calls
	 * restoreByScheme; a decline also puts the combo back on the stored scheme.
	 */
	private void changeScheme() {
		String  schemeName = combo.getText();
		if(StringUtil.isStringEmptyOrNull(schemeName) || PolicySchemeManage.PERSONAL_SCHEME.equals(schemeName)){
			combo.select(0);
			project.getProjectParam().setStringParam("POLICY_SCHEME", schemeName);
			resetFilterType(PolicySchemeManage.PERSONAL_SCHEME);
		}else {
			String projectScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");
			if(schemeName.equals(projectScheme)){
				return ;
			}
			PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
			List<PolicyFile> policyProject = factory.getPoliciesByName(project.getCostQuotaName(), schemeName);
			if(PolicyAssistant.has17JYJSFPolicyFile(policyProject) && project.getProjectParam().getBoolParam("EXCLUDE_JG")){
				DialogAssistant.openInfomation("简易计税法不支持设置甲供计入子目单价，请先将甲供计入子目单价勾选取消再设置！");
				combo.select(getIndex(projectScheme));
				return ;
			}
			String msg = "切换方案，费用项的费率和工程的费用表均会更新，如有改过费率或费用表，切换后请重新执行。";
			// A scheme type of 2 adds a second line to the confirmation text.
			int type = PolicySchemeManage.getInstance().getPolicySchemeType(project.getCostQuotaName(),schemeName);
			if(type == 2){
				msg += "\n注：切换简易计税方案，材料价格采用的是税后价，请检查材料税后价正确性。";
			}
			if(DialogAssistant.openConfirm(msg)){
				restoreByScheme(schemeName,"切换方案");
			}else {
				combo.select(getIndex(projectScheme));
			}
		}
	}

	/**
	 * Runs dealChangeScheme on the UI thread through syncExec inside a progress dialog that cannot
	 * be cancelled, since dealChangeScheme touches widgets. Exceptions from the dialog are printed
	 * and the method goes on. Afterwards, if the 2018 No.28 file is applied the RGFZS dialog
	 * opens; otherwise the value is reset to 1.
	 */
	private void restoreByScheme(final String schemeName,final String title) {
		ProgressDialog dialog = new ProgressDialog(getShell(), title);
		try {
			dialog.run(true, false,new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在"+title+"……",IProgressMonitor.UNKNOWN);
					getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							dealChangeScheme(schemeName);
						}
					});
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(checkExec2018_28PolicyFile()) {
			doSetRGFZS(project);
		}else {
			setRGFZS(project, "1", "自定义");
		}
	}

	/**
	 * Ignores an index outside currentFiles. The dialog gets the visible rows that have a help
	 * file, plus the clicked row's position among them, so it can move between files.
	 */
	private void viewFile(int index){
		if(index >= 0 && index < currentFiles.size()){
			PolicyFile policy = currentFiles.get(index);
			PolicySourceFactory factory = getPolicyFactory();
			if(factory == null ){
				DialogAssistant.openInfomation(policy.getName()+"的政策文件不存在，无法进行查看");
				return ;
			}
			List<PolicyFile> filteres = filterFiles(currentFiles);
			int indexOf = filteres.indexOf(policy);
			watchPolicyFileContent(policy,filteres,indexOf);

		}
	}
	/**
	 * Looks for the help file named after the policy with HELP_FILE_EXT, first in the
	 * content-adjust folder for that name. If there is no such folder, it uses the quota's policy
	 * folder: a file named A is then looked up as A plus HELP_FILE_EXT under SystemPathInfo's
	 * path.
	 */
	private void watchPolicyFileContent(PolicyFile policy, List<PolicyFile> filteres, int index) {
		String name  = policy.getName();
		String folder = ContentAdjustManager.getContentAjustFolder(policy.getName());
		if(StringUtil.isStringEmptyOrNull(folder)){
			folder = SystemPathInfo.getPolicyFilePath(project.getCostQuotaName());
		}
		File file = new File(folder, name +HELP_FILE_EXT);
		if (file.exists()) {
			ViewPolicyFileDialog dialog = new ViewPolicyFileDialog(getShell(),project.getCostQuotaName(),filteres,index);
			dialog.open();
		}else {
			DialogAssistant.openInfomation(name + "的政策文件不存在，无法进行查看");
		}
	}
	
	/**
	 * Keeps the input order. It drops rows that needShow hides and rows whose help file is absent,
	 * choosing the folder the same way as watchPolicyFileContent.
	 */
	private List<PolicyFile> filterFiles(List<PolicyFile> target) {
		String folder = SystemPathInfo.getPolicyFilePath(project.getCostQuotaName());
		List<PolicyFile> filtered = new ArrayList<>(target.size());
		for (PolicyFile policy : target) {
			if(!needShow(policy)){
				continue;
			}
			String fileFolder = ContentAdjustManager.getContentAjustFolder(policy.getName());
			File file = new File(StringUtil.isEmpty(fileFolder)? folder:fileFolder, policy.getName()+ HELP_FILE_EXT);
			if (file.exists()) {
				filtered.add(policy);
			}
		}
		return filtered;
	}


	 /**
	  * Columns come from the saved policyGridScheme.xml. Columns 1 and 5 have a fixed width
	  * because refreshData places the check box and view button in them.
	  */
	 private void createTable(TableViewer viewer) {
			viewer.setContentProvider(new ViewContentProvider());
			grid = viewer.getTable();
			ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
			GridProperty gridProperty = columnPersist.readScheme("policyGridScheme.xml");
			TableGenerator generator = new TableGenerator(viewer, gridProperty.getColumns());
			generator.registDataViewer(PolicyFile.class, new PolicyDateViewer());
			generator.generateColumns();
			grid.getColumn(1).setResizable(false);
			grid.getColumn(5).setResizable(false);
			grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
			grid.setLinesVisible(true);
			grid.setHeaderVisible(true);
			// Row height is fixed through MeasureItem and scaled by DPIScaleUtils, so every row
			// has the same height for its embedded buttons.
			final int rowHeight = DPIScaleUtils.decideSize(20);
			grid.addListener(SWT.MeasureItem, new Listener() {
				@Override
				public void handleEvent(Event event) {
					event.height = rowHeight;
				}
			});

			grid.addListener(SWT.Resize, new Listener() {
				@Override
				public void handleEvent(Event event) {
					Table grid = (Table) event.widget;
					if (grid.isVisible()) {
						grid.update();
					}
				}
			});
		}
	 
	
	 
	/**
	 * Collects factory copies of the ticked rows and shows one confirmation that lists any
	 * conflicts. On OK it applies the pairing rule, runs the executor with the selected and
	 * adjusted lists, and moves the area and main schemes to personal where needed. The table is
	 * redrawn in every case, and the result tells whether the executor ran.
	 */
	public boolean doAdjust(List<PolicyFile> adjustFiles,String msg,PolicyFile selectedFile) {
		boolean resuls = false;
		if(project != null ){
			List<PolicyFile> files = getSelectFiles(null);
			if(handleConflicts(adjustFiles,files,msg)){
				validateSelection(files, adjustFiles, selectedFile);
				project.getExecutor().execute(project, files, adjustFiles);
				refreshAreaScheme(adjustFiles);
				refreshScheme();
				resuls = true;
				}
			}
		refresh();
		return resuls;
	}
	/**
	 * If any adjusted file belongs to the current area scheme and is now unticked, the scheme no
	 * longer holds: it becomes personal and the combo moves to item 0. Ticked files, or a personal
	 * or empty scheme, leave it unchanged.
	 */
	private void refreshAreaScheme(List<PolicyFile> files) {
		if(CollectionUtil.isEmpty(files)) {
			return;
		}
		String projectScheme = project.getProjectParam().getStringParam("POLICY_AREA_SCHEME");
		if(StringUtil.isStringEmptyOrNull(projectScheme) || PolicySchemeManage.PERSONAL_SCHEME.equals(projectScheme)) return ;
		
		List<String> policies = PolicySchemeManage.getInstance()
				.getAreaPolicies(project.getCostQuotaName(), projectScheme);
		if(CollectionUtil.isEmpty(policies)) {
			return;
		}
		
		for(String policy : policies){
			for(PolicyFile selectedFile:files){
				if(StringUtil.sameStr(selectedFile.getName(), policy)){
					if(!selectedFile.isSelected()) {
						project.getProjectParam().setStringParam("POLICY_AREA_SCHEME", PolicySchemeManage.PERSONAL_SCHEME);
						areaCombo.select(0);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Prunes missing rows like filterSelectFiles, then collects factory copies of rows that are
	 * selected or named in adjustFileList, reversed. doAdjust passes null, so only selected rows
	 * count.
	 */
	private List<PolicyFile> getSelectFiles(List<PolicyFile> adjustFileList){

		List<PolicyFile> files = new ArrayList<>();
		Iterator<PolicyFile> iterator = currentFiles.iterator();
		while (iterator.hasNext()) {
			PolicyFile policyFile = iterator.next();
			if(policyFile.isMissing()){
				iterator.remove();
			}
		}
		PolicySourceFactory factory = getPolicyFactory();
		if(factory != null ){
			for (PolicyFile file : currentFiles) {
				if(file.isSelected() || isAddPolicy(adjustFileList,file.getName())){
					PolicyFile origFile = factory.getPolicyByName(file.getName());
					if(origFile != null){
						files.add(origFile);
					}
				}
			}
		}
		Collections.reverse(files);
		return files;
	
	}



	private boolean isAddPolicy(List<PolicyFile> adjustFileList,String name) {
		if(CollectionUtil.isEmpty(adjustFileList)) return false;
		for (PolicyFile policyFile : adjustFileList) {
			if(StringUtil.sameStr(name, policyFile.getName())){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * After a manual adjustment the project no longer follows a named scheme, so a stored named
	 * scheme is replaced by the personal one and the combo goes to item 0.
	 */
	private void refreshScheme() {
		String projectScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");
		if(StringUtil.isStringEmptyOrNull(projectScheme) || PolicySchemeManage.PERSONAL_SCHEME.equals(projectScheme)){
			return ;
		}

		
		project.getProjectParam().setStringParam("POLICY_SCHEME",PolicySchemeManage.PERSONAL_SCHEME);
		combo.select(0);
		resetFilterType("POLICY_SCHEME");
		
	}



	/**
	 * Asks the factory which selected files conflict and shows a single OK/Cancel dialog with one
	 * line per conflict after msg. On OK the conflict manager removes conflicts and is also given
	 * currentFiles. On Cancel each adjusted file's flag is reported reversed to the manager.
	 * Returns false without a dialog when there is no factory.
	 */
	private boolean handleConflicts(List<PolicyFile> adjustFiles,List<PolicyFile> files,String msg) {
		boolean isConflict = false;
		PolicySourceFactory factory = getPolicyFactory();
		if(factory == null ) return false;
		PolicyConflictManager conflictManager = factory.getConflictManager();
		// Built from the adjust list before the dialog, and used only on the OK path.
		List<PolicyFile> selectAdjust = conflictManager.buildSelectAdjust(adjustFiles);
		StringBuilder builder = new StringBuilder(msg+"\n");
		Map<String, List<String>> conflictMapping = factory.checkConflict(files);
		if(!conflictMapping.isEmpty()){
			isConflict = true;
			buildConflictMsg(builder, conflictMapping);
		}
		if(DialogAssistant.openConfirm(builder.toString())){
			if(isConflict){
				conflictManager.removeConflicts(adjustFiles, files,selectAdjust, conflictMapping, currentFiles);
			}
			return true;
		}
		for (PolicyFile file : adjustFiles) {
			conflictManager.updateSelection(file, !file.isSelected(), currentFiles);
		}
		return false;
	}

	/**
	 * An entry mapping A to [B, C] produces one line naming A, then B and C in brackets, then the
	 * conflict suffix and a newline.
	 */
	private void buildConflictMsg(StringBuilder builder, Map<String, List<String>> conflictMapping) {
		for (Map.Entry<String, List<String>> entry : conflictMapping.entrySet()) {
			builder.append("政策文件:【"+entry.getKey()+"】与");
			for (String name : entry.getValue()) {
				builder.append("【"+name+"】  ");
			}
			builder.append("存在冲突。\n");
		}
		
	}

	/**
	 * Clears the items and sets currentFiles as input again, so the filter and the selected flags
	 * are read afresh; then it rebuilds the buttons.
	 */
	private void refresh() {
		viewer.getTable().removeAll();
		viewer.setInput(currentFiles);
		refreshData();

	}

	/**
	 * Order matters: initTableContent fills currentFiles before the schemes are read, and the
	 * refresh at the end of initAreaScheme builds the row buttons. The info labels and the RGFZS
	 * row come last.
	 */
	public void setProject(Project project) {
		this.project = project;
		initTableContent(project);
		initScheme();
		initAreaScheme();

		init13CostQuotaInfo();
		iniMsg(project);
		updateRGFZS(project);
	}

	/**
	 * The note is visible only when CostQuotaUtil.is17CostQuota is true.
	 */
	private void iniMsg(Project project) {
		lblMsg.setVisible(CostQuotaUtil.is17CostQuota(project));
		lblMsg.getParent().layout(true);
	}

	/**
	 * A quota listed in defPolicyMap gets a visible label naming the quota and its mapped file;
	 * any other quota gets an empty, hidden label.
	 */
	private void init13CostQuotaInfo() {
		String costQuotaName = project.getCostQuotaName();
		String policyName = defPolicyMap.get(costQuotaName);
		if(StringUtil.isStringEmptyOrNull(policyName)){
			lblCostQuotaInfo.setText("");
			lblCostQuotaInfo.setVisible(false);
		}else {
			String info = String.format("%s取费已包含%s及之前相关政策文件调整", costQuotaName ,policyName);
			lblCostQuotaInfo.setText(info);
			lblCostQuotaInfo.setVisible(true);
			layout(true);
		}
	}

	/**
	 * Fills the combo with the quota's schemes and stores the personal scheme when none is
	 * recorded. The selection uses the value read before that default was written; getIndex maps
	 * an empty value to item 0, the same item it uses for personal.
	 */
	public void initScheme() {
		if(project == null) return ;
		List<String> policySchemes = PolicySchemeManage.getInstance().getPolicySchemes(project.getCostQuotaName());
		combo.setItems(policySchemes.toArray(new String[0]));
		String projectScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");
		if(StringUtil.isStringEmptyOrNull(projectScheme)){
			project.getProjectParam().setStringParam("POLICY_SCHEME", PolicySchemeManage.PERSONAL_SCHEME);
		}
		
		combo.select(getIndex(projectScheme));
		resetFilterType(projectScheme);
	}
	
	/**
	 * Same pattern for the area combo. Its final refresh is what first attaches the row buttons
	 * after setProject.
	 */
	public void initAreaScheme() {
		if(project == null) return ;
		List<String> policySchemes = PolicySchemeManage.getInstance().getAreaPolicySchemes(project.getCostQuotaName());
		areaCombo.setItems(policySchemes.toArray(new String[0]));
		String projectScheme = project.getProjectParam().getStringParam("POLICY_AREA_SCHEME");
		if(StringUtil.isStringEmptyOrNull(projectScheme)){
			project.getProjectParam().setStringParam("POLICY_AREA_SCHEME", PolicySchemeManage.PERSONAL_SCHEME);
		}
		
		areaCombo.select(getAreaIndex(projectScheme));
		refresh();
	}
	
	/**
	 * Item 0 is used for an empty or personal scheme. Otherwise it returns the first item whose
	 * trimmed text equals the name, and 0 again when none does.
	 */
	private int getAreaIndex(String projectScheme) {
		if(StringUtil.isStringEmptyOrNull(projectScheme) || PolicySchemeManage.PERSONAL_SCHEME.equals(projectScheme)){
			return 0;
		}
		
		for (int i = 0; i < areaCombo.getItems().length; i++) {
			if(projectScheme.equals(areaCombo.getItem(i).trim())){
				return i;
			}
		}
		return 0;
	}

	private void resetFilterType(String projectScheme) {
		refresh();
	}
	
	/**
	 * Same lookup as getAreaIndex, against the main combo.
	 */
	private int getIndex(String projectScheme) {
		if(StringUtil.isStringEmptyOrNull(projectScheme) || PolicySchemeManage.PERSONAL_SCHEME.equals(projectScheme)){
			return 0;
		}
		
		for (int i = 0; i < combo.getItems().length; i++) {
			if(projectScheme.equals(combo.getItem(i).trim())){
				return i;
			}
		}
		return 0;
	}

	/**
	 * Without a factory the folder list is empty, so every file the executor last applied is shown
	 * as missing.
	 */
	private void initTableContent(Project project) {
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		List<PolicyFile> policyFolder = new ArrayList<>();
		if(factory != null){
			policyFolder = factory.getPolicyFileSummarys();
		}
		List<PolicyFile> policyProject = project.getExecutor().getLastPolicyFiles();
		List<PolicyFile> allFiles = mergePolicyFiles(policyFolder, policyProject);
		viewer.setInput(allFiles);
		refreshData();
	}


 /**
  * Editors and their buttons are disposed before the composite itself.
  */
 @Override
	public void dispose() {
		  removeEditors();
		 super.dispose();
	}
 
 /**
  * Builds a check box in column 1 and a view button in column 5 for each shown row that is not
  * missing. Missing rows get blue text and no buttons, so they cannot be ticked or viewed. Each
  * button carries its file's index in currentFiles, found by indexOf, which the listeners use to
  * look the file up.
  */
 private void refreshData(){
	 removeEditors();
	 TableItem[] items = grid.getItems();
	 for (int i = 0 ; i < items.length ; i++) {
		 TableItem item = items[i];
		 if(item.getData() instanceof PolicyFile){
			 PolicyFile file = (PolicyFile)item.getData();
			 if(file.isMissing()){
				 item.setForeground(ResourceManager.getColor(0, 0, 255));
			 }else {
				 TableEditor editor = new TableEditor(grid);
				 Button button = new Button(grid,SWT.CHECK);
				 button.setSelection(file.isSelected());
				 button.setData(currentFiles.indexOf(file));
				 button.addSelectionListener(adjustListener);
				 button.pack();
				 editor.horizontalAlignment  = SWT.CENTER;
				 editor.minimumWidth = button.getSize().x;
				 editor.setEditor(button, item, 1);
				 editors.add(editor);
				 editor = new TableEditor(grid);
				 button = new Button(grid,SWT.PUSH);
				 button.setData(currentFiles.indexOf(file));
				 button.addSelectionListener(viewListener);
				 button.setText("查看文件");
				 button.pack();
				 editor.minimumWidth = button.getSize().x;
				 editor.horizontalAlignment  = SWT.LEFT;
				 editor.setEditor(button, item, 5);
				 editors.add(editor);
			 }
		 }
	 }
 }


	/**
	 * Disposes each editor's control before the editor itself, skipping controls already disposed,
	 * then empties the list.
	 */
	private void removeEditors() {
		 for (TableEditor editor : editors) {
			 Control c = editor.getEditor();
			 if(c != null && !c.isDisposed()){
				 c.dispose();
			 }
			 editor.dispose();
		}
		 editors.clear();
	}
	/** 
	* 融合政策文件列表
	*/
	private List<PolicyFile> mergePolicyFiles(List<PolicyFile> folder,List<PolicyFile> project){
		// If either input is null, returns an empty list and leaves currentFiles unchanged.
		// Otherwise folder files are kept, folder files also named by the project are marked
		// selected, and project files absent from the folder are marked missing and appended. The
		// list is sorted by PolicyFile's natural order, reversed, and copied into currentFiles.
		// For example, folder [A, B] and project [B, X] give B marked selected and X added as
		// missing.
		if(folder == null || project == null) return new ArrayList<>();
		Map<String, PolicyFile> usedFiles = new HashMap<>();
		for (PolicyFile file : folder) {
			usedFiles.put(file.getName(), file);
		}
		List<PolicyFile> list = new ArrayList<>();
		list.addAll(folder);
		
		for (PolicyFile file : project) {
			PolicyFile inFolder = usedFiles.get(file.getName());
			if(inFolder == null){
				file.markMissing(true);
				list.add(file);
			}else {
				inFolder.setSelected(true);
			}
		}
		Collections.sort(list);
		Collections.reverse(list);
		currentFiles.clear();
		currentFiles.addAll(list);
		return list;
	}

	/**
	 * Returns whatever PolicySourceFactory gives for the quota; several callers check for null.
	 */
	private PolicySourceFactory getPolicyFactory() {
		return PolicySourceFactory.get(project.getCostQuotaName());
	}

	/**
	 * Builds the target list from the scheme's files, adds the current area scheme's files unless
	 * that scheme is personal, and adds the EJG cost-tab file when EXCLUDE_JG is set. It undoes
	 * the files PolicyAssistant reports from the last run, then executes the new list as both the
	 * selected and the adjusted files. Finally it stores the scheme name and shows the merged
	 * table.
	 */
	private void dealChangeScheme(String schemeName) {
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		if(factory == null ) return  ;
		List<PolicyFile> policyFolder = factory.getPolicyFileSummarys();
		List<PolicyFile> policyProject = factory.getPoliciesByName(project.getCostQuotaName(), schemeName);
		String areaScheme = project.getProjectParam().getStringParam("POLICY_AREA_SCHEME");
		if(!StringUtil.sameStr(areaScheme, PolicySchemeManage.PERSONAL_SCHEME)){
			List<PolicyFile> areaPolicys = getAreaPolicys(factory ,areaScheme);
			if(areaPolicys != null ){
				policyProject.addAll(areaPolicys);
			}
		}
		boolean excludedJG = project.getProjectParam().getBoolParam("EXCLUDE_JG");
		if(excludedJG){
			ICostTabExtend service = ServiceFactory.createService(ICostTabExtend.class);
			PolicyFile ejgPolicy = service.getEJGCostTabExtend(project.getCostQuotaName());
			if(ejgPolicy != null) {
				policyProject.add(ejgPolicy);
			}
		}
		List<PolicyFile> allFiles = mergePolicyFiles(policyFolder, policyProject);
		List<PolicyFile> undoFiles = PolicyAssistant.getIntactFiles(project.getCostQuotaName(),project.getExecutor().getLastPolicyFiles());
		project.getExecutor().undoPolicyFiles(project, undoFiles);
		
		project.getExecutor().execute(project, policyProject, policyProject);
		
		project.getProjectParam().setStringParam("POLICY_SCHEME", schemeName);
		viewer.setInput(allFiles);
		if(needRefreshRateComposite(undoFiles,policyProject)){
			refeashFeeRateSetComposite();
		}
		refreshExcludeJG();
		refresh();
	}
	
	/**
	 * True when either list names one of the two 2016 files that trigger
	 * refeashFeeRateSetComposite; null or empty lists count as no match.
	 */
	private boolean needRefreshRateComposite(List<PolicyFile> undoFiles,List<PolicyFile> doFiles) {
		if(!CollectionUtil.isEmpty(undoFiles)){
			for (PolicyFile undoFile : undoFiles) {
				if("厦建筑[2016]140号文".equals(undoFile.getName()) || "闽建筑[2016]33号文".equals(undoFile.getName())){
					return true;
				}
			}
		}
		if (!CollectionUtil.isEmpty(doFiles)) {
			for (PolicyFile doFile : doFiles) {
				if("厦建筑[2016]140号文".equals(doFile.getName()) || "闽建筑[2016]33号文".equals(doFile.getName())){
					return true;
				}
			}
		}
		return false;
	}




	/**
	 * The file 厦门公房修缮 shows only when the function switch allows 修缮会员. A file with a JYJS flag
	 * shows only when that flag equals project.is17JYJSCostQuota(), and in that case the file
	 * 甲供不计入子目单价 is hidden. Files without the flag, and any file before setProject, are shown.
	 */
	private boolean needShow(PolicyFile file) {
		if(StringUtil.sameStr("厦门公房修缮", file.getName())){
			if(FunctionSwitcherFactory.getFuncSwitch().canUse("修缮会员")){
				return true;
			}
			return false;
		}
		if(file.isJYJS() != null && project != null ){
			if(StringUtil.sameStr("甲供不计入子目单价", file.getName())) return false;
			return file.isJYJS().equals(project.is17JYJSCostQuota());
		}
		return true;
	}

	/**
	 * Locks both combos, the restore button and every row check box; the view buttons stay enabled
	 * so files can still be read. Buttons created by a later refreshData start enabled again.
	 */
	public void disableControl() {
		combo.setEnabled(false);
		areaCombo.setEnabled(false);
		btnResumePolicy.setEnabled(false);
		if(CollectionUtil.isEmpty(editors)) return ;
		for (TableEditor editor : editors) {
			Control control = editor.getEditor();
			if(!(control instanceof Button)){
				continue;
			}
			Button btn = (Button)control;
			if(WidgetFactory.isChkButton(btn)){
				WidgetFactory.setEnable(control, false);
				continue;
			}
		}
	}

	public HText getTxtRGZS() {
		return txtRGZS;
	}

	/**
	 * Lets outside code tick or untick a file by name through the same confirmation and execution
	 * path as a click. Returns false when there is no factory or no row with that name.
	 */
	public boolean doExtPolicyFile(String name,boolean selection) {
		List<PolicyFile> adjustFileList = new ArrayList<PolicyFile>();
		PolicySourceFactory factory = getPolicyFactory();
		if(factory == null ) return false;
		PolicyFile pol = factory.getPolicyByName(name);
		adjustFileList.add(pol);
		PolicyFile selPol = getPolicyFileFromCurrentByName(name);
		if(selPol == null){
			return false;
		}
		selPol.setSelected(selection);
		pol.setSelected(selection);
		return  doAdjust(adjustFileList, "确定"+ (selection?"【执行】":"【取消】") +selPol.getName()+"？",selPol);

	}
	/**
	 * Exact, case-sensitive match on the name; name must not be null, since equals is called on
	 * it.
	 */
	public PolicyFile getPolicyFileFromCurrentByName(String name) {
		for(PolicyFile p:currentFiles){
			if(name.equals(p.getName())){
				return p;
			}
		}
		return null;
	}
}
