/*
 * Drives the report panel's print schemes, preview, printing and file export. The scheme list is
 * rebuilt from the report manager's merged schemes, with the project's own scheme put first when
 * it has one. The chosen scheme is copied into `selectScheme`, whose items are matched again
 * against the report manager and shown in the print list. Preview fills one report inside a
 * progress dialog and hands the result to the viewer on the UI thread. Printing and export pick a
 * scope, drop reports for the other region, and fill `JasperPrint`s. They then stamp page numbers
 * and header/footer alignment, using the static `PrintCons` fields and `GlobalParams` flags that
 * the fill code shares.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.rule.EnumRule;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.dialog.ExportFileInfoDialog;
import com.drametia.atom.shell.report.export.AbstractExportEngine;
import com.drametia.atom.shell.report.export.ExcelExportEngine;
import com.drametia.atom.shell.report.export.ExportDirectoryDialog;
import com.drametia.atom.shell.report.export.ExportFileType;
import com.drametia.atom.shell.report.export.JasperPrintEngineA;
import com.drametia.atom.shell.report.jasper.action.SaveAsSchemaAction;
import com.drametia.atom.shell.report.jasper.action.SortReportItemByProjectAction;
import com.drametia.atom.shell.report.jasper.assistant.ReportAssistant;
import com.drametia.atom.shell.report.jasper.data.ReportBelongTo;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.atom.shell.report.jasper.data.ReportParam;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.shell.report.jasper.listener.IReportSchemeIntf;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.ztb.ZTBCheckUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datasource.IReportFillData;
import com.drametia.mole.reportctrl.frame.ReportCtrlPlugin;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.engine.fill.JRTemplateText;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Acts as the scheme callback object for the print list and as the parameter and page-number
 * source that the fill and export engines are given as `this`.
 */
public class ReportCompositeCtrl implements IReportSchemeIntf{

	//用以保存最后一次打印的单项项目项信息
	private List<ReportItem> lastSchemeItems = new ArrayList<ReportItem>();
	//地区过滤信息
	private Map<String,String> areaFilterMap = new HashMap<String,String>();
	/**
	 * Privilege service made in the constructor; this class only calls it for the user's default
	 * area in getFilterInfo.
	 */
	private IPrivilegeService service;
	
	public ReportComposite getComposite() {
		return composite;
	}

	public Rule getReportSchemeRule() {
		return reportSchemeRule;
	}

	private final int PRINT_ID = 12;
	
	/**
	 * Owning panel; every widget this controller reads or updates (combo, grid, viewer, spinners)
	 * is reached through it.
	 */
	private ReportComposite composite;

	/**
	 * Name and remark given to a project scheme by setProjectReportScheme; reLoadSchemeList uses
	 * it to tell whether index 0 holds the project scheme.
	 */
	public static final String PROJECT_SCHEME = "工程打印方案";

	/**
	 * Working scheme behind the print list; it starts as an empty item and is replaced by
	 * assignScheme2PrintList, setProjectReportScheme and fillDirectPrintList.
	 */
	private ReportSchemeItem selectScheme = new ReportSchemeItem();
	/**
	 * Kept index-aligned with the combo's input: getShemeItem and doReportSchemeChange turn a
	 * combo selection index straight into a position in this list, so both must be set together.
	 */
	private List<ReportSchemeItem> schemeList;
	
	/**
	 * Project given at construction, used for cost-quota checks, the default-scheme key and
	 * variable translation; other methods read the project from the composite, the audit action or
	 * the project helper instead.
	 */
	private  Project prj;
	/**
	 * Decision rule read from ReportSchemeRule.xml; it stays null when that file is missing or
	 * fails to load, and getDefSchemeName then returns null.
	 */
	private Rule reportSchemeRule;
	/**
	 * The rule is loaded before `prj` is set because it does not need the project, but
	 * getSchemeList does, so the assignment must stay ahead of it. The two region names map to
	 * each other, so a user in either region has the other region's reports filtered out.
	 */
	public ReportCompositeCtrl(ReportComposite composite,Project prj){
		this.composite = composite;
		service = (IPrivilegeService) ServiceFactory
				.createService(IPrivilegeService.class);
		areaFilterMap.put("厦门", "福建");
		areaFilterMap.put("福建", "厦门");
		iniReportSchemeRule();
		this.prj = prj;
		schemeList = getSchemeList(prj);
	}

	/**
	 * Registers the RuleList loader and maps the XML element names rule, enum and ruleList to
	 * their classes so the rule file can be parsed.
	 */
	private  ConfigAssistant getConfigAssistant(){
		ConfigAssistant configAssistant = new ConfigAssistant();

		configAssistant.addLoaderByClass(new Class[] { RuleList.class });
		configAssistant.alias(Rule.class, "rule");
		configAssistant.alias(EnumRule.class, "enum");
		configAssistant.alias(RuleList.class, "ruleList");
		return configAssistant;
	}
	private void iniReportSchemeRule(){
		ConfigAssistant configAssistant = getConfigAssistant();
		File file = new File(
				SystemPathInfo.getReportRootDir(),
				"ReportSchemeRule.xml");//报表打印规则
		// A missing rule file is not an error; the default-scheme rule just stays null.
		if (!file.exists()) {
			return;
		}
		InputStream is = null;
		
		try {
			is = new FileInputStream(file);
			reportSchemeRule = (Rule) configAssistant.readConfig(is);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * Inserts the project's scheme at index 0 of the list returned by the report manager when the
	 * project has one, which is why index 0 is treated as the project scheme elsewhere.
	 */
	private List<ReportSchemeItem> getSchemeList(Project project) {
		List<ReportSchemeItem> reportSchemes = ReportManager
				.getMergeReportSchemes();
		ReportSchemeItem prjScheme = ReportAssistant.getProjectScheme(project);
		if (prjScheme != null)
			reportSchemes.add(0, prjScheme);
		return reportSchemes;
	}
	/**
	 * Keeps the user's current combo selection when there is one, otherwise lets the default rules
	 * pick a scheme.
	 */
	void refresh(){
		ReportSchemeTableCombo schemeCombo = composite.getSchemeCombo();
		if (schemeCombo.getSelectionIndex() != -1) {
			refreshSchemeCombo(schemeCombo.getSelectionIndex());
		} else {
			freshSchemeComboByDefault();
		}
	}
	public void fillSchemeNames() {
			
		composite.getSchemeCombo().setInput(schemeList);
	}
	
	/**
	 * Returns null when the combo has no selection (index -1).
	 */
	public ReportSchemeItem getShemeItem(){
		int selectIndex = composite.getSchemeCombo().getSelectionIndex();
		if(selectIndex != -1)
		{
			return schemeList.get(selectIndex);
		}
		return null;
	}
	/**
	 * Rebuilds the list in place, keeping the old first entry only when its name is the
	 * project-scheme name, then appending a fresh copy of the manager's schemes. A null or empty
	 * list is left untouched.
	 */
	private void reLoadSchemeList() {
		if (CollectionUtil.isEmpty(schemeList))
			return;
		ReportSchemeItem firstScheme = schemeList.get(0);
		schemeList.clear();
		if (PROJECT_SCHEME.equals(firstScheme.getName())) {
			schemeList.add(firstScheme);
		}
		List<ReportSchemeItem> reportSchemes = ReportManager
				.getMergeReportSchemes();
		schemeList.addAll(reportSchemes);
	}

	/**
	 * Runs after schemes have been edited. If the working scheme's name is no longer in the list,
	 * the working copy itself is renamed to the user-defined label, flagged modified, appended and
	 * selected so the print list keeps its items. Otherwise the list is fetched again and
	 * reselected by name.
	 */
	public void afterMaintainScheme() {
		reLoadSchemeList();
		int schemeIndex = findPrintSchemeIndex();

		if (schemeIndex < 0) {
			selectScheme.setName("<用户自定义方案>");
			selectScheme.setModfiy(true);
			schemeList.add(selectScheme);
			ReportSchemeTableCombo schemeCombo = composite.getSchemeCombo();
			schemeCombo.setInput(schemeList);
			schemeCombo.selectItem("<用户自定义方案>");
		} else {
			refreshSchemeList();
		}
	}
	/**
	 * Linear search by display name; returns -1 when the working scheme is not in the list.
	 */
	private int findPrintSchemeIndex(){
		String selectRptSchemeName = getReportSchemeDisName(selectScheme);
		String[] schemeNames = getSchemeNames();
		for (int i = 0; i < schemeNames.length; i++) {
			if (schemeNames[i].equals(selectRptSchemeName)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Names are produced in list order, so index i here is the same scheme as schemeList.get(i).
	 */
	private String[] getSchemeNames() {
		String[] result = null;
		if (schemeList == null)
			return result;
		result = new String[schemeList.size()];
		for (int i = 0; i < schemeList.size(); i++) {
			ReportSchemeItem schemeItem = schemeList.get(i);
			result[i] = getReportSchemeDisName(schemeItem);
		}
		return result;
	}
	
	/**
	 * Fetches the list again and restores the given index if it still exists. For example, index 5
	 * with only 4 schemes (5 > 3) falls back to the default choice. A kept index only moves the
	 * combo selection and does not reassign `selectScheme`.
	 */
	public void refreshSchemeCombo(int selection) {
		schemeList = getSchemeList(prj);
		composite.getSchemeCombo().setInput(schemeList);
		
		if(selection > schemeList.size() -1)
		{
			freshSchemeComboByDefault();
		}
		else
		{
			composite.getSchemeCombo().select(selection);
		}
		
		// The grid is refreshed on both paths so it reflects the reloaded schemes.
		getPrintListComposite().refreshGrid();
	}

	/**
	 * Picks the combo index, applies that scheme to the print list and fills it. The default path
	 * needs a project with no project scheme. It tries the stored default for the project's cost
	 * quota first, then the rule's conclusion, and finally index 0. When a project scheme exists,
	 * it sits at index 0 and wins through the fallback.
	 */
	public void freshSchemeComboByDefault() {
		composite.getSchemeCombo().setInput(schemeList);
		int selection = -1;
		if(prj != null)
		{
			// The stored default and the rule are consulted only when the project has no project
			// scheme of its own.
			if(ReportAssistant.getProjectScheme(prj)==null)
			{
				String defScheme = getDefReportScheme();
				if(!StringUtil.isStringEmptyOrNull(defScheme))
				{
					selection = composite.getSchemeCombo().indexOf(defScheme);
				}
				//未设置默认方案或是默认方案已经被删除了, 则按默认方案规则匹配一个方案
				if(selection==-1)
				{
					String str = getDefSchemeName();
					if(!StringUtil.isStringEmptyOrNull(str))
					{
						selection = composite.getSchemeCombo().indexOf(str);
					}
				}
			}
		}
		// No match by either name, or no project: the first entry is used.
		if(selection==-1){
			selection = 0;
		}
		composite.getSchemeCombo().select(selection);
		assignScheme2PrintList(schemeList.get(selection));
		fillPrintList();
	}
	/**
	 * Builds a condition set for the rule. It adds a cost-quota value (simulated listing first,
	 * then the 17, 16 and 13 quotas, else 08 together with the pricing method), then a region and
	 * the compilation type. The rule's conclusion is a scheme name that the caller looks up in the
	 * combo.
	 */
	public String getDefSchemeName(){
		if(reportSchemeRule==null){
			return null;
		}
		String bjlx = composite.getProject().getSurveyBZLX();
		CondSet cs = new CondSet("","");
		// The simulated-listing test comes before the quota tests, so it wins even for a project
		// that also uses the 17 quota.
		if (composite.getProject().isSListingCalcType()){//模拟清单
			cs.addCond("费用定额", "17模拟清单", "17模拟清单");
		}else if(CostQuotaUtil.is17CostQuota(prj)) {
			cs.addCond("费用定额", "17取费", "17取费");
		} else if (CostQuotaUtil.is16CostQuota(prj)) {
			cs.addCond("费用定额", "16取费", "16取费");
		} else if (CostQuotaUtil.is13CostQuota(prj)) {
			cs.addCond("费用定额", "13取费", "13取费");
		} else {
			cs.addCond("费用定额", "08取费", "08取费");
			// Only the 08 branch adds the pricing-method condition.
			String jjfs = composite.getProject().getSurveyJJLX();
			cs.addCond("计价方式", jjfs, jjfs);
		}
		// The region condition is the first region name for an XM cost quota and the second
		// otherwise.
		if (CostQuotaUtil.isXMCostQuota(prj)) {
			cs.addCond("地区", "厦门", "厦门");
		} else {
			cs.addCond("地区", "福建", "福建");
		}
		cs.addCond("编制类型", bjlx, bjlx);
		return reportSchemeRule.getConclusion(cs);
	}
	/**
	 * Scheme callback: it rebuilds `selectScheme` but does not push it to the grid; callers use
	 * fillPrintList for that.
	 */
	@Override
	public void updateSelectScheme(ReportSchemeItem schemeItem) {
		assignScheme2PrintList(schemeItem);
	}
	
	/**
	 * A project scheme is used as the same object, so edits to the print list go into the
	 * project's scheme; any other scheme is worked on through its clone(). Items are then looked
	 * up again by category and name in the report manager. Items it no longer knows are dropped,
	 * each kept item keeps its checked flag, and the result is marked unmodified.
	 */
	private void assignScheme2PrintList(ReportSchemeItem schemeItem){
		if (schemeItem.isProjectScheme())
			selectScheme = schemeItem;
		else {
			try {
				selectScheme = schemeItem.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		// Covers a failed clone, which leaves `selectScheme` null.
		if (selectScheme == null) {
			selectScheme = new ReportSchemeItem();
		}
		// For a project scheme `selectScheme` and `schemeItem` are the same object, so the clear()
		// below acts on the scheme passed in; the item list is read first.
		List<ReportItem> reportList = schemeItem.getItems(schemeItem, ReportItem.class);
		selectScheme.clear();
		for (ReportItem rptItem : reportList) {
			ReportItem findRtp = ReportManager.getInstance()
					.getReportItemByName(rptItem.getCategory(),
							rptItem.getName());
			// Reports no longer registered in the manager are silently left out of the working
			// scheme.
			if (findRtp == null)
				continue;
			selectScheme.addReportItem(findRtp, rptItem.isChecked());
		}
		selectScheme.setModfiy(false);
	}
	public void fillPrintList() {
		getPrintListComposite().setInput(selectScheme);
	}
	public void fillPrintList(ReportSchemeItem schemeItem) {
		assignScheme2PrintList(schemeItem);
		fillPrintList();
	}
	/**
	 * Unlike fillPrintList(schemeItem), it adopts the given object as-is, with no clone and no
	 * lookup against the report manager.
	 */
	@Deprecated
	public void fillDirectPrintList(ReportSchemeItem schemeItem){		
		selectScheme = schemeItem;
		fillPrintList();
	}
	
	SelectionListener buildSchemeSelectionListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doReportSchemeChange();
			}
		};
	}
	/**
	 * Needs both a previewed report and at least one checked report; the dialog edits titles for
	 * the checked ones, and only an OK result triggers a fresh preview so the new subtitle shows.
	 */
	SelectionListener buildSetSubheadListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Project project = CostAuditExecuteAction.getCurrentProject();
				List<ReportItem> selectedReport = getPrintListComposite().getCheckedItems();
				ReportItem previewItem = getPrintListComposite().getPreviewItem();

				if (previewItem == null || CollectionUtil.isEmpty(selectedReport)) {
					DialogAssistant.openInfomation("打印列表为空，无法自定义报表标题副标题。");
					return;
				}
				HeadSetDialog dialog = new HeadSetDialog(composite.getShell(), project, selectedReport,previewItem);
				if (dialog.open() == Dialog.OK) {
					// 刷新
					if(previewItem!=null){
						preView(previewItem);
					}
				}
			}
		};
	}
	/**
	 * Same preconditions as the subtitle action, but the preview is refreshed whatever the dialog
	 * returns.
	 */
	SelectionListener buildSetHeaderAndFooterListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				Project project = CostAuditExecuteAction.getCurrentProject();
				List<ReportItem> selectedReport = getPrintListComposite().getCheckedItems();
				ReportItem currentReport = getPrintListComposite().getPreviewItem();
				if (currentReport == null || CollectionUtil.isEmpty(selectedReport)) {
					DialogAssistant.openInfomation("打印列表为空，无法自定义报表页眉页脚。");
					return;
				}
				HeaderFooterDialog dialog = new HeaderFooterDialog(ShellUtils
						.getActiveShell(), project, selectedReport,
						currentReport);
				dialog.open();
				// 刷新
				preView(getPrintListComposite().getPreviewItem());
			}
		};
	}
	/**
	 * Asks for confirmation, then for every checked report writes a single space as header and
	 * footer text and the left value as both locations, under keys from ReportUtil.buildKey. It
	 * then resets the combo input at its current index, refreshes the grid and previews the first
	 * item.
	 */
	SelectionListener buildClearHeaderAndFooterListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				Project project = CostAuditExecuteAction.getCurrentProject();
				List<ReportItem> selectedReport = getPrintListComposite().getCheckedItems();
				if (selectedReport == null || selectedReport.size() == 0) {
					DialogAssistant.openInfomation("没有选中的报表，请重新选中报表");
					return;
				}

				if (!DialogAssistant.openConfirm("确定要清除选中报表的页眉页脚设置吗?")){
					return;
				}

				for (ReportItem item : selectedReport) {
					project.getProjectParam().setStringParam(
							ReportUtil.buildKey(
									"HEADER", item
											.getName()), " ");
					project.getProjectParam().setStringParam(
							ReportUtil.buildKey(
									"FOOTER", item
											.getName()), " ");
					project
							.getProjectParam()
							.setStringParam(
									ReportUtil
											.buildKey(
													"HEADER.LOCATION",
													item.getName()), "居左");
					project
							.getProjectParam()
							.setStringParam(
									ReportUtil
											.buildKey(
													"FOOTER.LOCATION",
													item.getName()), "居左");
				}
				// The selection index is read before setInput so the same scheme can be reselected
				// afterwards.
				int sel = composite.getSchemeCombo()
				.getSelectionIndex();
				composite.getSchemeCombo().setInput(schemeList);
				composite.getSchemeCombo().select(sel);
				getPrintListComposite().refreshGrid();
				preView(getPrintListComposite().getFirstItem());

			}
		};
	}
	
	/**
	 * Returns at once for null, or when the pre-check refuses. It copies the adjust combo text
	 * into the static `PrintCons.Adjust` read during filling, and records the item as the "current
	 * report" for print and export. The fill runs inside the progress dialog's runnable. Any
	 * exception thrown by the dialog itself is swallowed.
	 */
	public void preView(final ReportItem item) {
		if (item == null) {
			return;
		}
		
		HyLogUtil.logInfo("report name check :check custom material report");
		if(!beforePreviewReport(item)) {
			return ;
		}
		
		HyLogUtil.logInfo("open report progress");
		ProgressDialog progress = new ProgressDialog(null,"加载报表");
		PrintCons.Adjust = composite.getComboAdjust().getText();
		progress.setCancelable(false);
		// The item is recorded before filling, so print and export of the current report use it
		// even if the fill then fails.
		addSelected(item);

		try {
			progress.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException {
					JobProgress jp = new JobProgress(monitor);
					try {
						HyLogUtil.logInfo("begin fill report");
						final JasperPrint jasperPrint = fillReport(item, jp);
						jasperPrint.setName(item.getName());
						// The fill result reaches the viewer through syncExec so the widget is
						// touched on the UI thread.
						Display.getDefault().syncExec( new Runnable() {
							@Override
							public void run() {
								composite.getViewerComposite().previewReport(jasperPrint);
							}
						});
					} catch ( JRException e ) {
						// Fill errors are shown in the viewer area instead of a dialog; only the
						// IOException path also re-lays out the viewer.
						e.printStackTrace();
						showRptErrorOnUi( e.getMessage(), false );
					} catch ( IOException e ) {
						e.printStackTrace();
						showRptErrorOnUi( e.getMessage(), true );
					} catch (Exception e){
						e.printStackTrace();
						showRptErrorOnUi( e.getMessage(), false );
					}

				}

			});
		} catch (Exception e1) {
			
		}
	}
	/**
	 * The two custom material-group reports need at least one material group and a confirmed group
	 * choice; every other report passes straight through.
	 */
	public boolean beforePreviewReport(ReportItem item) {
		if ( item.getName().equals("自定义分类材料清单表") ||			
			 item.getName().equals("自定义分类材料价格表")) {
			Project project = CostAuditExecuteAction.getCurrentProject();
			if(project.getMaterialGroupManager().getMaterialGroupList().size()<1) {
				DialogAssistant.openInfomation("没有自定义的材料分类");
				return false;
			}
			MaterialGroupSelectDialog dialog = new MaterialGroupSelectDialog(Display.getCurrent().getActiveShell());
			int result = dialog.open();
			if(result!=Dialog.OK) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only an item found in the print list replaces the last-shown list, which then always holds
	 * one entry; otherwise a message names the report and the previous entry stays.
	 */
	private void addSelected(ReportItem item) {			
		if(getPrintListComposite().findReportItem(item)){	
			lastSchemeItems.clear();
			lastSchemeItems.add(item);
		}else{
			DialogAssistant.openInfomation("未在打印列表中找到报表："+item.getName());
		}
	}
	
	/**
	 * Uses syncExec because it is called from the progress runnable.
	 */
	private void showRptErrorOnUi(final String message, final boolean relayout) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				ViewerComposite viewcomposite = composite.getViewerComposite();
				viewcomposite.printRptError( message );
				if (relayout) {
					viewcomposite.layout(true);
				}
			}
		});
	}

	/**
	 * Passes this controller to the fill manager so the fill can call back for parameters such as
	 * getParamatersAll.
	 */
	private JasperPrint fillReport(ReportItem item, JobProgress jp)
			throws JRException, IOException {
		return ReportFillManager.fillReport(item, jp, this);
	}

	/**
	 * Previews the first selected grid row, or asks the user to select a report.
	 */
	SelectionListener buildPreViewSelectionListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ReportItem selectionItem = getPrintListComposite()
				.getFirstSelectItem();
				if (selectionItem != null) {
					preView(selectionItem);
				} else {
					DialogAssistant.openInfomation("请选择报表！");
				}
			}
		};	
	}
	
	/**
	 * 获得所有的打印项
	 * 
	 * @return
	 */
	private List<ReportItem> allSchemeItem() {
		return getPrintListComposite().getItems();
	}
	
	/**
	 * 校验系统是否存在打印设备
	 * @return
	 */
	private boolean chkPrintDevice(){
		// Uses the Java print service lookup; an empty result shows a message and stops the print
		// action.
		PrintService[] services = PrinterJob.lookupPrintServices();
		if(services.length==0){    		
			DialogAssistant.openInfomation("系统没有检测到打印机，请检测打印机是否安装！");
			return false;
		}
		return true;
	}
	/**
	 * Same group check as beforePreviewReport but over a list; the loop stops at the first custom
	 * material report, so the group dialog opens at most once even if both such reports are
	 * present.
	 */
	private boolean chkMaterialTypeGroup(List<ReportItem> itemList) {
		for(ReportItem schemeItem:itemList) {
			if(  schemeItem.getName().equals("自定义分类材料清单表")||			
				schemeItem.getName().equals("自定义分类材料价格表") ) {
				Project project = CostAuditExecuteAction.getCurrentProject();
				if(project.getMaterialGroupManager().getMaterialGroupList().size()<1) {
					DialogAssistant.openInfomation("没有自定义的材料分类");
					return false;
				}
				MaterialGroupSelectDialog dialog = new MaterialGroupSelectDialog(Display.getCurrent().getActiveShell());
				int result = dialog.open();
				if(result!=Dialog.OK) {
					return false;
				}
				break;
			}					
		}
		
		return true;
	}

	/**
	 * Stops early without a printer. Dialog results 2, 3 and 4 mean current report, checked
	 * reports and whole scheme. The current-report path prints from a copy of `lastSchemeItems`
	 * and skips the material-group check. Any other non-cancel result leaves the list empty and
	 * shows the select-a-report message.
	 */
	public SelectionListener buildPrintSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				if(!chkPrintDevice()){
					return;
				}
				ReportOptionDialog reportOptionDialog = new ReportOptionDialog(
						composite.getShell(), "打印报表", "打印范围", "当前显示报表",
						"勾选的报表", "全方案");
				int scopeChoice = reportOptionDialog.open();
				if(scopeChoice == Dialog.CANCEL) {
					return;
				}
				
				// The copy into this new list matters: doingPrint's area filter removes entries
				// from the list it is given, and the copy keeps `lastSchemeItems` unchanged.
				List<ReportItem> itemList = new ArrayList<ReportItem>();
				// 2: 当前显示报表, 3: 勾选的报表, 4: 全方案
				if( scopeChoice== 2) {
					if (CollectionUtil.isEmpty(lastSchemeItems))
						return;

					itemList.addAll(lastSchemeItems);
					doingPrint(itemList,composite.getViewerComposite().getPreviewPageIndex());
					return;
				}else if(scopeChoice== 3) {
					itemList = getPrintListComposite().getCheckedItems();
				}else if(scopeChoice== 4) {
					itemList = allSchemeItem();
				}
			
				if (CollectionUtil.isEmpty(itemList)){
					DialogAssistant.openInfomation("请选择报表！");
					return;
				}
				
				if(!chkMaterialTypeGroup(itemList)) {
					return;
				}
				doingPrint(itemList,composite.getViewerComposite().getPreviewPageIndex());
			}
		};
	}
	/**
	 * Order: the printer dialog comes first, then area filtering and the user's decision, then
	 * filling. Filling is either per report or per cost item, depending on
	 * `REPORT_PRINT_AS_PROJECT` (default false). An empty fill result prints nothing, and any
	 * print failure becomes a printer-settings message.
	 */
	private void doingPrint(List<ReportItem> newItemList, int pageNum) {

		MyPrintDialog dialog = new MyPrintDialog(composite.getShell());
		dialog.setPageNum(pageNum);
		PrinterData printerData = null;
		if (dialog.open() == Dialog.OK) {
			printerData = dialog.getPrinterData();
		}
		if (printerData == null)
			return;

		// The size is taken before getFilterInfo removes entries in place; with 5 reports and 2
		// filtered, decide sees origSize 5 and a count of 2.
		int origSize = newItemList.size();
		//过滤掉没权限打印的报表
		Tuple<String, Integer> info = getFilterInfo(newItemList);
		if(!decide(origSize, info, "打印")){
			return;
		}
		
		boolean printAsProject = GlobalParams.getParams().getBoolParam(
				"REPORT_PRINT_AS_PROJECT", false);

		List<JasperPrint> prints = null;
		if (!printAsProject) {
			prints = genPrintByReportList(newItemList);			
		} else {
			prints = genPrintByProject(newItemList);			
		}

		if (CollectionUtil.isEmpty(prints))
			return;

		try {
			JasperPrintEngineA.printReport(printerData, dialog.getOption(),
					prints);
			showPrintMessage(info, "打印");
		} catch (Throwable e1) {
			e1.printStackTrace();
			DialogAssistant.openInfomation("文档打印错误，请检查打印机设置是否正确！");
		}

	}
	
	/**
	 * Saves `PrintCons.costItem` and two flags before the sort action pairs each report with a
	 * cost item. Each report is then filled with `PrintCons.costItem` set to its paired item. The
	 * saved values are written back once the loop ends.
	 */
	private List<JasperPrint> genPrintByProject(List<ReportItem> newItemList) {
		Object bckCurPrintItem = PrintCons.costItem;
		boolean bckPrintAsLevel = GlobalParams.getParams().getBoolParam(
				"REPORT_PRINT_AS_LEVEL");
		boolean bckReportSingle = GlobalParams.getParams().getBoolParam(
				"单表方式打印报表");

		SortReportItemByProjectAction actGenProjctPrint = new SortReportItemByProjectAction(
				newItemList);
		actGenProjctPrint.run();
		Tuples<CostItem, ReportItem> printReportTuples = actGenProjctPrint.getPrintReportTuples();

		List<JasperPrint> prints = new ArrayList<JasperPrint>();
		int totalpage = 0;
		for (Tuple<CostItem, ReportItem> pTuple : printReportTuples) {
			PrintCons.costItem = pTuple.left();
			try {
				JasperPrint jasperPrint = ReportFillManager.fillReport(pTuple.right(), this);
				List pages = jasperPrint.getPages();
				if (CollectionUtil.isEmpty(pages))
					continue;
				prints.add(jasperPrint);
				// Project-cover pages are printed but not counted toward the total, so they do not
				// raise the "Y" in page numbers; reports with no pages are skipped entirely.
				ReportBelongTo belongTo = ReportBelongTo.get(pTuple.right().getBelong());
				if(belongTo!=ReportBelongTo.PROJECT_COVER)
					totalpage = totalpage + pages.size();

			} catch (JRException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Page numbers are stamped only after all fills, because the total must be known first.
		setReportPageNum(prints, totalpage);
		PrintCons.costItem = bckCurPrintItem;
		GlobalParams.getParams().setBoolParam(
				"REPORT_PRINT_AS_LEVEL", bckPrintAsLevel);
		GlobalParams.getParams().setBoolParam(
				"单表方式打印报表", bckReportSingle);
		return prints;
	}

	/**
	 * A report that fails to fill is logged and skipped, so the rest still print. Example: a cover
	 * of 1 page plus reports of 4 and 6 pages gives a total of 10.
	 */
	private List<JasperPrint> genPrintByReportList(List<ReportItem> rptItems) {
		List<JasperPrint> prints = new ArrayList<JasperPrint>(rptItems.size());
		int totalpage = 0;
		for (int m = 0; m < rptItems.size(); m++) {
			ReportItem reportItem = rptItems.get(m);
			try {
				JasperPrint jasperPrint = ReportFillManager.fillReport(
						reportItem, this);
				List pages = jasperPrint.getPages();
				if (CollectionUtil.isEmpty(pages))
					continue;
				prints.add(jasperPrint);
				
				ReportBelongTo belongTo = ReportBelongTo.get(reportItem.getBelong());
				if(belongTo!=ReportBelongTo.PROJECT_COVER)
					totalpage = totalpage + pages.size();
			} catch (JRException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setReportPageNum(prints, totalpage);
		return prints;
	}
	/**
	 * 
	 * @param origSize 原始参数数量
	 * @param info 过滤后的提示消息
	 * @param operation 要进行的动作 如打印、导出、全部导出
	 * @return
	 */
	protected boolean decide(int origSize,Tuple<String, Integer> info,String operation) {
		// Null means nothing was filtered, so the action proceeds. If every report was filtered
		// (count equals origSize), it informs and stops. Otherwise it asks, e.g. "2 of 5", and
		// proceeds only on OK.
		if(info==null){
			return true;
		}
		if(info.right()==origSize){
			DialogAssistant.openInfomation(String.format("您没有权限%s选中的%s报表。", operation,info.left()));
			return false;
		}
		if(DialogAssistant.openQuestion(String.format("您选择的%d张报表中有%d张%s报表没有权限%s，是否继续%s？\n选择【是】将过滤所有无权限报表", origSize,info.right(),info.left(),operation,operation)) ==Dialog.OK ){
			return true;
		}
		return false;
	}
	/**
	 * 显示打印或导出后的提示
	 * @param tuple
	 * @param opreate  （打印或导出）
	 */
	private void showPrintMessage(Tuple<String, Integer> tuple,String opreate){
		// Null means nothing was filtered, so no message is shown.
		if(tuple==null){
			return;
		}
		DialogAssistant.openInfomation(String.format("有%d张%s报表未被%s", tuple.right(),tuple.left(),opreate));
	}
	/**
	 * 获得过滤掉的报表的描述信息
	 * @param items
	 * @return
	 */
	private Tuple<String,Integer> getFilterInfo(List<ReportItem> items){
		// Looks up the user's default area. If the map knows it, every item whose type equals the
		// mapped region name is removed from the caller's list in place. It returns that name and
		// the removed count. It returns null for an empty list, an unmapped area or zero removals.
		if(CollectionUtil.isEmpty(items)){
			return null;
		}
		//地区
		String area = service.getDefaultArea();
		if(areaFilterMap.containsKey(area)){		
			int count = 0;
			String filterName = areaFilterMap.get(area);	
			Iterator<ReportItem> iterator = items.iterator();
			while(iterator.hasNext()){			
				ReportItem item = iterator.next();
				if(filterName.equals(item.getType())){
					iterator.remove();
					count++;
				}
			}
			if(count ==0){
				return null;
			}
			return Tuple.of(filterName, count);
		}
		return null;
	}
	
	/**
	 * Runs the Excel engine in a progress dialog; the result code goes through a final list
	 * because the anonymous runnable cannot assign a local. An empty list (the runnable never
	 * added a code) counts as 4, failure. Codes 0, 1, 2 and 4 get a message, and any other code
	 * returns false silently.
	 */
	public boolean exportReport(String dir, boolean overwrite, List<ReportItem> itemList) {
		if (dir != null) {
			ProgressDialog progress = new ProgressDialog(null, "正在导出excel");
			final List<Integer> list = new ArrayList<Integer>();
			final ExcelExportEngine engine = new ExcelExportEngine();
			progress.setCancelable(false);
			try {
				progress.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException {
						JobProgress jp = new JobProgress(monitor);
						int value = engine.export(dir, itemList, overwrite,
								ReportCompositeCtrl.this, jp);
						list.add(value);
					}
				});
			} catch (Exception e1) {
				
			}
			
			int returnvalue = CollectionUtil.isEmpty(list) ? 4 : list.get(0);
			if (returnvalue == 0) {
				DialogAssistant.openInfomation("导出完成！");
				return true;
			} else if (returnvalue == 1) {
				DialogAssistant.openInfomation("请选择报表！");
				return false;
			} else if (returnvalue == 2) {
				DialogAssistant.openInfomation("无效的导出路径");
				return false;
			} else if (returnvalue == 4) {
				DialogAssistant.openInfomation("导出失败！");
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Same pattern with the type's engine and options. Success (0) shows no message here because
	 * callers open a file-info dialog. Code 3 means a blank report. On code 4, or when no code
	 * came back, any file at the path is deleted before the failure message.
	 */
	public boolean exportReport(ExportFileType type, String filePath,
			List<ReportItem> itemList, Map<String, Boolean> options, Tuple<String, Integer> info) {
		if (filePath != null) {
			final ProgressDialog progress = new ProgressDialog(null, "正在导出"
					+ type.getName());
			final List<Integer> list = new ArrayList<Integer>();
			final AbstractExportEngine engine = type.getEngine();
			engine.setOptions(options);	
			progress.setCancelable(false);
			try {
				progress.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException {
						// UNKNOWN gives an indeterminate progress bar because the engine reports
						// no total.
						monitor.beginTask("导出中…", IProgressMonitor.UNKNOWN);
						JobProgress jp = new JobProgress(monitor);
						int value = engine.export(filePath, itemList,
								ReportCompositeCtrl.this, jp);
						list.add(value);
						monitor.done();
					}
				});
			} catch (Exception e1) {
				
			}
			
						
			int returnvalue = 0;
			
			if (CollectionUtil.isEmpty(list)) {
				returnvalue = 4;
			} else {
				returnvalue = list.get(0);
			}

			if (returnvalue == 0) {
				return true;
			} else if (returnvalue == 1) {
				DialogAssistant.openInfomation("请选择报表！");
				return false;
			} else if (returnvalue == 2) {
				DialogAssistant.openInfomation("无效的导出路径");
				return false;
			} else if (returnvalue == 3) {
				DialogAssistant.openInfomation("无法导出空白报表,请重新选择!");
				return false;
			} else if (returnvalue == 4) {
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				DialogAssistant.openInfomation("导出失败！");
				return false;
			}
		}
		return false;
	}
	
	public SelectionListener buildSetProjectScehmeListener() {	
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {	
				if (DialogAssistant
						.openQuestion("是否把当前方案设置为工程方案？") == Dialog.OK) {
					setProjectReportScheme();
				}
			}
		};
	}
	/**
	 * Clones the working scheme, flags the clone as a system project scheme and gives it the
	 * project-scheme name and remark. The clone is kept at index 0 as the only project scheme,
	 * saved into the project and made the working scheme. Since project schemes are not cloned
	 * later, further print-list edits go into it.
	 */
	protected void setProjectReportScheme(){
		
		Project project = composite.getProject();
		ReportSchemeItem cloneSchemeItem = null;
		try {
			cloneSchemeItem = selectScheme.clone();
			cloneSchemeItem.setProjectScheme(true);
			cloneSchemeItem.setName(PROJECT_SCHEME);
			cloneSchemeItem.setRemark(PROJECT_SCHEME);
			cloneSchemeItem.setSystemed(true);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// A failed clone leaves the list and the project unchanged.
		if (cloneSchemeItem == null) {
			DialogAssistant.openInfomation("设置工程方案失败。");
			return;
		}
		// 已经有工程方案项列表中始终只有一个工程方案项 且第一个位置
		if (!ReportAssistant.containProjectScheme(project)) {
			// Relies on getSchemeList having put the project scheme at index 0: a new one is
			// inserted there, an existing one is replaced there.
			schemeList.add(0, cloneSchemeItem);
		} else {//重设位置
			schemeList.remove(0);
			schemeList.add(0, cloneSchemeItem);
		}

		ReportAssistant.setProjectScheme(project, cloneSchemeItem);

		selectScheme = cloneSchemeItem;
		ReportSchemeTableCombo schemeCombo = composite.getSchemeCombo();
		schemeCombo.setInput(schemeList);
		schemeCombo.select(0);
		DialogAssistant.openInfomation("工程方案设置成功。");
	}
	/**
	 * Each export button passes its file type as the dialog's starting choice; exportToFile then
	 * uses whatever type the dialog ends on.
	 */
	public SelectionListener buildExcelSelectionListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportToFile(ExportFileType.ABSEXCEL);
			}

		};
		
	}
	public SelectionListener buildPdfSelectionListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportToFile(ExportFileType.PDF);
			}

		};
		
	}
	public SelectionListener buildDocSelectionListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportToFile(ExportFileType.DOCX);
			}

		};
		
	}

	
	public SelectionListener buildPdsSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportToFile(ExportFileType.PDS);
			}		
		};
	}
	
	/**
	 * Both spinners follow the checkbox; while it is checked, setIreportPageNumType takes the
	 * start number and total from them.
	 */
	SelectionListener buildCreateSpinnerListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				if (composite.getCheckButton().getSelection())
				{
					composite.getPageNumStartSpinner().setEnabled(true);
					composite.getPageTotalSpinner().setEnabled(true);
				}
				
				if (!composite.getCheckButton().getSelection())
				{
					composite.getPageNumStartSpinner().setEnabled(false);
					composite.getPageTotalSpinner().setEnabled(false);					
				}
			}
		};
	}
	/**
	 * Stores the button state as the string "true" or "false" in global properties under
	 * MergeCosttabsum.
	 */
	SelectionListener buildMergeCostTabSumListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				Widget widget = e.widget;
				if (widget instanceof Button) {
					boolean selection = ((Button) widget).getSelection();
					GlobalParams params = GlobalParams.getParams();
					params.setProperty("MergeCosttabsum", String
							.valueOf(selection));
				}
			}
		};
	}
	
	
	/**
	 * 获取报表的全部参数，包括页眉页脚等页面参数
	 * 
	 * @param item
	 * @return
	 */
	public Map<String, Object> getParamatersAll(ReportItem item) {
		// The report's own fill parameters for the active project come first; page parameters are
		// merged over them, so a shared key takes the page value.
		IReportFillData reportFillData = ReportFillManager.getReportFillData(item);
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		
		Map<String, Object> result = reportFillData.getParamaters(project);

		Map<String, Object> pageParams = getReportPageParam(project, item);
		result.putAll(pageParams);

		return result;
	}
	
	/**
	 * 获取报表页眉页脚、标题等页面参数
	 * 
	 * @param project
	 * @param item
	 * @return
	 */
	public Map<String, Object> getReportPageParam(Project project, ReportItem item) {
		// Builds the page map in this order: class loader, required parameters, the 17-quota
		// design directory, the sub-report directory, then header, footer, title and subtitle.
		// Later puts override earlier ones with the same key.
		Map<String, Object> result = new HashMap<String, Object>();

		IProjectParam param = project.getProjectParam();

		result.put("REPORT_CLASS_LOADER",
				ReportCtrlPlugin.class.getClassLoader());
		
		List<ReportParam> requireParams = item.getRequireParams();
		if (!CollectionUtil.isEmpty(requireParams)) {
			for (ReportParam reportParam : requireParams) {
				String value = reportParam.getValue();
				// A value containing a variable marker is translated by the project; an empty
				// translation keeps the raw text.
				if(!StringUtil.isEmpty(value)&&value.contains("${")){
					String varValue = project.transDescriptionVariable(value);
					value = StringUtil.isEmpty(varValue)?value:varValue;
				}
				result.put(reportParam.getName(), value);
			}
		}

		
		result.put("REPORT_17_DIR", SystemPathInfo.getReportRootDir()
				+ "17取费" + File.separator + "design" + File.separator);

		// 子报表路径设置
		Tuple<String, String> dirTuple = ReportManager.getSubRptRootDir(item);
		// The report manager may give no sub-report directory, in which case no key is added.
		if (dirTuple != null) {
			result.put(dirTuple.left(), dirTuple.right());
		}

		// The global header and footer apply only when non-empty; the per-report keys below
		// override them whenever they are non-null, even if empty.
		if (param.getStringParam("RCP.HEADER") != null
				&& !"".equals(param.getStringParam("RCP.HEADER"))) {
			result.put("页眉", param.getStringParam("RCP.HEADER"));
		}
		if (param.getStringParam("RCP.FOOTER") != null
				&& !"".equals(param.getStringParam("RCP.FOOTER"))) {
			result.put("页脚", param.getStringParam("RCP.FOOTER"));
		}
		if (param.getStringParam("RCP.HEADER." + item.getName()) != null) {
			result.put("页眉", param.getStringParam("RCP.HEADER."
					+ item.getName()));
		}
		if (param.getStringParam("RCP.FOOTER." + item.getName()) != null) {
			result.put("页脚", param.getStringParam("RCP.FOOTER."
					+ item.getName()));
		}

		// Header and footer always end up as strings, "" when nothing set them.
		if (result.get("页眉") == null) {
			result.put("页眉", "");
		}
		if (result.get("页脚") == null) {
			result.put("页脚", "");
		}
		
		// The title is set only when this report has its own stored title; otherwise any value
		// from the required parameters stays.
		String cur_header = param.getStringParam("RCP.HEAD."
				+ item.getName());

		if (cur_header != null) {
			result.put("标题", prj.transDescriptionVariable(cur_header));
		}
		String cur_subHeader = param.getStringParam("RCP.SUBHEAD."
				+ item.getName());
		
		String g_subHeader = param.getStringParam("RCP.SUBHEAD");
		
		// A per-report subtitle wins. Otherwise the global subtitle, if non-blank, is translated
		// into the map. Whatever subtitle the map then holds, from that step or from a required
		// parameter of the same name, goes through translation once more. A blank result becomes
		// "".
		if (cur_subHeader != null) {
			result.put("副标题", prj.transDescriptionVariable(cur_subHeader));
		}else{
			if(!StringUtil.isStringEmptyOrNull(g_subHeader)){
				result.put("副标题", prj.transDescriptionVariable(g_subHeader));
			}
			String pz_subHeader = StringUtil.getStringWetherNull(result
					.get("副标题"));
			if (!StringUtil.isStringEmptyOrNull(pz_subHeader)) {
				result.put("副标题", prj.transDescriptionVariable(pz_subHeader));
			} else {
				result.put("副标题", "");
			}
		}
		

		return result;
	}
	
	/**
	 * Resets the shared counters (total, current 1) before stamping. Prints are stamped in list
	 * order inside syncExec, so continuous numbering follows the order the prints were generated
	 * in.
	 */
	public void setReportPageNum(final List<JasperPrint> jasperPrints,int total) {
		
		PrintCons.setTotal(total);
		PrintCons.setCurrent(1);
		
		Display.getDefault().syncExec(new Runnable() {			
			public void run() {	
				for(JasperPrint jasperPrint:jasperPrints){
					setIreportPageNumType(jasperPrint);
				}
			}
		});
	}
	
	/**
	 * Fills each page's page-number element from the pattern in the type combo, replacing every X
	 * with the page index and every Y with the total. In continuous mode the total and the index
	 * come from `PrintCons`, which carries across prints; otherwise each print counts from 1 to
	 * its own page count.
	 */
	private void setIreportPageNumType(JasperPrint jp) {
		List<JRPrintPage> pages = jp.getPages();
		if(CollectionUtil.isEmpty(pages)){
			return;
		}
		int size = pages.size();
		int currentPageIndex = 1;
		if(PrintCons.is_pageNum_continue){
			size = PrintCons.getTotal();
			currentPageIndex = PrintCons.getCurrent();
		}
		String text = composite.getComboType().getText();
		boolean selection = composite.getCheckButton().getSelection();
		int pageNumberStart = composite.getPageNumStartSpinner().getSelection();
		int pageTotal = composite.getPageTotalSpinner().getSelection();
	
		
			// Example, continuous mode with the checkbox off and prints of 4 and 6 pages: the
			// second print shows 5/10 to 10/10. With the checkbox on, start 3 and spinner total
			// 20, the first page shows 3/20.
			for (JRPrintPage page : pages) {
				JRTemplatePrintText templatePrintText = getPageNumElement(page);
				
				// Pages without the element are skipped and do not advance the counter.
				if(templatePrintText==null){
					continue;
				}
				String tempPage_NumType = text;
								
				String page_NumType = null;
				if(selection)
				{
					page_NumType = tempPage_NumType.replace("X", String
							.valueOf(pageNumberStart + currentPageIndex - 1)).replace(
							"Y", String.valueOf(pageTotal));
				}
				else
				{
					page_NumType = tempPage_NumType.replace("X", String
							.valueOf(currentPageIndex)).replace(
							"Y", String.valueOf(size));
				}
				templatePrintText.setText(page_NumType);

				// In continuous mode the shared counter is advanced and read back, so the next
				// print continues from it.
				if (PrintCons.is_pageNum_continue) {
					PrintCons.setCurrent(PrintCons.getCurrent() + 1);
					currentPageIndex = PrintCons.getCurrent();
				} else
					currentPageIndex++;
			}

	}

	/**
	 * Returns the first text element keyed Page_NumType from the page's direct element list, or
	 * null if none.
	 */
	private JRTemplatePrintText getPageNumElement(JRPrintPage page) {
		List<?> listElements = page.getElements();
		for (Object element : listElements) {
			if (!(element instanceof JRTemplatePrintText))
				continue;
			JRTemplatePrintText templatePrintText = (JRTemplatePrintText) element;
	
			if ("Page_NumType".equals(templatePrintText.getKey())) {			
				return (JRTemplatePrintText)element;
			}
		}
		return null;
	}
	


	/**
	 * Reads the active project's parameters and aligns header and footer elements on every page,
	 * inside syncExec; a print with no pages is left alone.
	 */
	public void setHeaderAndFooterLocation(final JasperPrint jp,
			final ReportItem item) {
		ProjectHelper ph = ProjectHelperManager.getInstance()
				.getActiveProjectHelper();
		final IProjectParam param = ph.getProject().getProjectParam();
		Display.getDefault().syncExec(new Runnable() {
			public void run() {					
					List<JRPrintPage> pages = jp.getPages();
					if (CollectionUtil.isEmpty(pages)) {
						return;
					}
					doSetPageHeaderAndFoot(item, param, pages);
			
			}
		});
	
	}
	
	/**
	 * Reports the unit-project count to the dialog, then uses the dialog's final type and scope
	 * (2, 3, 4 as for printing). It applies the area filter and decision and the special
	 * pre-export checks. Then it exports per unit project or to one chosen file, opening a
	 * file-info dialog on success.
	 */
	private void exportToFile(ExportFileType type) {
		
		ExportFileOptionDialog reportOptionDialog = new ExportFileOptionDialog(composite.getShell(),type);
		// 判断当前工程下是否存在单位工程
		List<UnitProject> unitPrjs = prj.getChildrenByClass(UnitProject.class);
		if (!CollectionUtil.isEmpty(unitPrjs)) {
			reportOptionDialog.setUnitPrjCnt(unitPrjs.size());
		}
		int dlgResult = reportOptionDialog.open();
		
		if(dlgResult ==Dialog.CANCEL){
			return;
		}
		
		// 导出格式以对话框中最终选择的为准
		type = reportOptionDialog.getType();

		// The current-report scope copies `lastSchemeItems`, so the in-place area filter does not
		// change that field.
		List<ReportItem> itemList = new ArrayList<ReportItem>();
		// 2: 当前报表, 3: 勾选的报表, 4: 全方案
		if(dlgResult == 2) {
			if (lastSchemeItems != null)
				itemList.addAll(lastSchemeItems);
		}else if(dlgResult == 3) {
			itemList = getPrintListComposite().getCheckedItems();
		}else if(dlgResult == 4) {
			itemList = allSchemeItem();
		}
		
		if (CollectionUtil.isEmpty(itemList)){
			DialogAssistant.openInfomation("请选择报表！");
			return;
		}
		
		int origSize = itemList.size();
		Tuple<String,Integer> info = getFilterInfo(itemList);
		if(!decide(origSize, info, "导出")){
			return;
		}

		Project project = CostAuditExecuteAction.getCurrentProject();
		String projectName = project.getName();
		
		// 有些报表导出之前特殊处理
		if (!procSpecReportItem(itemList, project)) {
			return;
		}
		
		// When the per-unit option is present and true, export goes to one file per unit project
		// in a chosen directory instead of a single save path.
		Map<String, Boolean> options = reportOptionDialog.getOptions();

		// 是否指定按单位导出
		if (options.containsKey("一个单位工程一份Excel")
				&& options.get("一个单位工程一份Excel")) {
			exportByUnitPrj(type, itemList, options,info);
		} else {

			String filePath = getExprtSavePath(type, itemList, dlgResult,
					projectName);
			if (StringUtil.isEmpty(filePath)) {
				return;
			}
			if (exportReport(type, filePath, itemList, options, info)) {
				ExportFileInfoDialog dialog = new ExportFileInfoDialog(composite
						.getShell(), filePath, true);
				dialog.open();
			}
		}

	}
	/**
	 * Turns on `REPORT_PRINT_AS_LEVEL` and points `PrintCons.costItem` at each unit project in
	 * turn, so each export covers one unit. The finally block restores both values, even on the
	 * early return for an empty unit list.
	 */
	protected void exportByUnitPrj( ExportFileType type, List<ReportItem> itemList, Map<String, Boolean> options,Tuple<String,Integer> info) {
		ExportDirectoryDialog dialog = new ExportDirectoryDialog(composite
				.getShell(), type.getName());
		if (dialog.open() != Dialog.OK)
			return;
		String dir = dialog.getExportDir();
		boolean override = dialog.isOverride();
		Object oldItem = PrintCons.costItem;
		boolean printAsLvl = GlobalParams.getParams().getBoolParam(
				"REPORT_PRINT_AS_LEVEL");
		GlobalParams.getParams().setBoolParam("REPORT_PRINT_AS_LEVEL",
				true);
		try {
			List<UnitProject> unitPrjs = new ArrayList<UnitProject>();
			// Units come from the current cost item: a unit project itself, the owner of a spec
			// listing, or the unit-project children of any other cost item.
			if (oldItem instanceof UnitProject) {

				unitPrjs.add((UnitProject) oldItem);
			} else if (oldItem instanceof SpecListing) {
				unitPrjs.add((UnitProject) ((SpecListing) oldItem).getOwner());
			} else if (oldItem instanceof CostItem) {
				unitPrjs = ((CostItem) oldItem)
						.getChildrenByClass(UnitProject.class);
			}
			if (CollectionUtil.isEmpty(unitPrjs))
				return;

			boolean result = false;

			for (int i = 0; i < unitPrjs.size(); i++) {
				UnitProject unitPrj = unitPrjs.get(i);
				PrintCons.costItem = unitPrj;
				File expFile = getExportName(dir, unitPrj, i + 1, type
						.getFileExt().substring(1));
				// An existing file is skipped unless overwrite was chosen, in which case it is
				// deleted before export.
				if (expFile.exists()) {
					if (!override)
						continue;
					else
						expFile.delete();
				}
				if (exportReport(type, expFile.getPath(), itemList,
						options,info)) {
					result = true;
				}
			}

			// The directory dialog opens only if at least one unit exported successfully.
			if (result) {
				ExportFileInfoDialog infoDlg = new ExportFileInfoDialog(composite
						.getShell(), dir, false);
				infoDlg.open();
			}

		} finally {
			PrintCons.costItem = oldItem;
			GlobalParams.getParams().setBoolParam(
					"REPORT_PRINT_AS_LEVEL", printAsLvl);
		}

	}
	protected File getExportName(String dir, UnitProject unitPrj, int idx, String ext) {
		// Pads the index to three digits: 7 gives "007_", 42 gives "042_", 123 gives "123_", and
		// 1000 is not padded. Illegal file-name characters are removed before the extension is
		// appended.
		String name = idx < 10 ? "00" : idx < 100 ? "0" : "";
		name += idx + "_" + unitPrj.getnameWithSubProject();
		return new File(dir, FileUtil.removeIllegalChar(name) + ext);
	}

	/**
	 * Returns false to cancel the export. The tender check runs at most once per call, when a
	 * report name contains either tender marker. The material-group check for the custom material
	 * reports opens its dialog once, and the break ends the loop after it.
	 */
	protected boolean procSpecReportItem(List<ReportItem> itemList,
			Project project) {
		boolean checkZTBJGCL = false;
		for (ReportItem rptItem : itemList) {
			String rptName = rptItem.getName();
			if (StringUtil.isStringEmptyOrNull(rptName))
				continue;
			if (!checkZTBJGCL
					&& (rptName.contains("投标报价_17取费") || rptName
							.contains("招标控制价_17取费"))) {
				if (!ZTBCheckUtil.passATJGCLCheck(project))
					return false;
				checkZTBJGCL = true;
			}
			if (StringUtil.sameStr(rptName, "自定义分类材料清单表")
					|| StringUtil.sameStr(rptName, "自定义分类材料价格表")) {

				if (project.getMaterialGroupManager().getMaterialGroupList()
						.size() < 1) {
					DialogAssistant.openInfomation("没有自定义的材料分类");
					return false;
				}
				MaterialGroupSelectDialog dialog = new MaterialGroupSelectDialog(
						Display.getCurrent().getActiveShell());
				int result = dialog.open();
				if (result != Dialog.OK) {
					return false;
				}
				break;
			}
		}
		return true;
	}

	protected String getExprtSavePath(ExportFileType type,
			List<ReportItem> newItemList, int selExptOpt, String projectName) {
		String name = type.getName();
		// 默认导出文件名称
		String fileName = projectName;
		// Default file name: the project name, except that the current-report scope uses the
		// previewed document's name. With no project name, other scopes fall back to the first
		// item's name.
		if (StringUtil.isStringEmptyOrNull(projectName)) {
			if (selExptOpt != 2)
				fileName = newItemList.get(0).getName();
			else
				fileName = composite.getViewerComposite().getPreviewDocName();
		} else if (selExptOpt == 2) {// 当前报表
			fileName = composite.getViewerComposite().getPreviewDocName();
		}

		String savePath = FileDialogCreator.saveFile(composite
				.getShell(), fileName, name,
				new String[] { type.getFileExt() }, new String[] { name + "文件（"
						+ type.getFileExt() + "）" });
		// A null path from a cancelled save dialog passes through unchanged, and exportToFile
		// stops on it.
		return checkFileExt(savePath, type);
	}
	/**
	 * Keeps a path that already ends, case-insensitively, with any of the type's extensions (after
	 * dropping a leading "*"); otherwise appends the first. With extensions {"*.pdf"}, "a.PDF" is
	 * kept and "a" becomes "a.pdf".
	 */
	private String checkFileExt(String filePath,ExportFileType type){
		if(type==null||filePath==null){
			return filePath;
		}
		String[] fileExts = type.getFileExts();
		for(String fileExt:fileExts){
			fileExt = getFileExt(fileExt);
			if(filePath.toLowerCase().endsWith(fileExt)){
				return filePath;
			}
		}
		return filePath+getFileExt(fileExts[0]);
	}
	
	private String getFileExt(String fileExt){
		if(fileExt.startsWith("*")){	
			fileExt = fileExt.substring(1);
		}
		return fileExt;
	}
	private PrintListComposite getPrintListComposite() {
		return composite.getListComposite();
	}
	

	/**
	 * Stores a clone; a same-named entry found at a positive index is removed and the clone put
	 * back at that index, otherwise the clone is appended at the end.
	 */
	@Override
	public void addScheme2List(ReportSchemeItem schemeItem) {
		if (schemeItem == null)
			return;
		try {
			int indexof = getSchemeIndex(schemeItem);
			if (indexof > 0) {
				schemeList.remove(indexof);
			} else {
				indexof = schemeList.size();
			}
			ReportSchemeItem cloneItem = schemeItem.clone();
			schemeList.add(indexof, cloneItem);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * First entry with the same name, or -1.
	 */
	private int getSchemeIndex(final ReportSchemeItem schemeItem) {
		if (schemeItem == null)
			return -1;
		for (int i = 0; i < schemeList.size(); i++) {
			ReportSchemeItem item = schemeList.get(i);
			if (schemeItem.getName().equals(item.getName())) {
				return i;
			}
		}
		return -1;
	}


	private String getReportSchemeDisName(ReportSchemeItem rptSchemeItem) {
		return rptSchemeItem.getName();
	}
	
	/**
	 * Fetches the list again and reselects the working scheme by name, using index 0 if it is
	 * absent; `selectScheme` itself is not reassigned.
	 */
	@Override
	public void refreshSchemeList() {
		ReportSchemeTableCombo schemeCombo = composite.getSchemeCombo();
		schemeList = getSchemeList(prj);
		schemeCombo.setInput(schemeList);
		int selectIndex = -1;
		if(selectScheme==null){
			selectIndex = 0;
		}else{
			selectIndex = schemeCombo
			.indexOf(getReportSchemeDisName(selectScheme));
			selectIndex = selectIndex < 0 ? 0 : selectIndex;
		}
		schemeCombo.select(selectIndex);
	}
	
	@Override
	public ReportSchemeItem getPrintScheme(){
		return selectScheme;
	}
	/**
	 * Alignment precedence: the per-report location, then the project-wide location, then the
	 * report's header-align parameter, then centre. The left and centre values map to their
	 * alignments, and any other string aligns right.
	 */
	private void setCustomerHeader(ReportItem item, IProjectParam param,
			JRTemplatePrintText templatePrintText) {
		String rptName = item.getName();
		JRTemplateText template = (JRTemplateText) templatePrintText
				.getTemplate();

		String headerLocation = "居中";// 默认居中

		String globHeaderParam = param
				.getStringParam("RCP.HEADER.LOCATION");
		String reportHeaderParam = param
				.getStringParam("RCP.HEADER.LOCATION."
						+ rptName);

		if (!StringUtil.isStringEmptyOrNull(reportHeaderParam)) {
			// 报表特殊设置,优先
			headerLocation = reportHeaderParam;
		} else if (!StringUtil.isStringEmptyOrNull(globHeaderParam)) {
			// 工程设置
			headerLocation = globHeaderParam;
		} else {
			// 报表默认设置
			headerLocation = getHeaderAlignLocation(item);
		}

		if (headerLocation.equals("居左")) {
			template.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		} else if (headerLocation.equals("居中")) {
			template
					.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		} else {
			template.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		}
	}

	/**
	 * @param item
	 * @return
	 */
	private String getHeaderAlignLocation(ReportItem item) {
		// No usable header-align parameter means centre.
		String loc = getAlignFromReportParam(item, "页眉对齐");
		return loc == null ? "居中" : loc;
	}
	/**
	 * Takes the first required parameter with the given name; a value other than left, center or
	 * right (any case) yields null so the caller's default applies.
	 */
	protected String getAlignFromReportParam(ReportItem item,String paramName){

		List<ReportParam> requireParams = item.getRequireParams();
		if (CollectionUtil.isEmpty(requireParams))
			return null;

		for (ReportParam reportParam : requireParams) {

			if (paramName.equals(reportParam.getName())) {
				return paramToLocation(reportParam.getValue());
			}
		}
		return null;
	}

	/**
	 * @param item
	 * @return
	 */
	private String getFooterAlignLocation(ReportItem item) {
		// Same as the header: no usable footer-align parameter means centre.
		String loc = getAlignFromReportParam(item, "页脚对齐");
		return loc == null ? "居中" : loc;
	}

	private String paramToLocation(String paramValue) {
		if ("left".equalsIgnoreCase(paramValue)) {
			return "居左";
		} else if ("center".equalsIgnoreCase(paramValue)) {
			return "居中";
		} else if ("right".equalsIgnoreCase(paramValue)) {
			return "居右";
		} else {
			return null;
		}
	}

	/**
	 * Same precedence as setCustomerHeader, using the footer location keys and the footer-align
	 * report parameter.
	 */
	private void setCustomerFooter(ReportItem item, IProjectParam param,
			JRTemplatePrintText templatePrintText) {
		String rptName = item.getName();
		JRTemplateText template = (JRTemplateText) templatePrintText
				.getTemplate();
		String footerLocation = "居右";// 默认居右

		String globFooterLoc = param
				.getStringParam("RCP.FOOTER.LOCATION");
		String rptFooterLoc = param
				.getStringParam("RCP.FOOTER.LOCATION."
						+ rptName);
		if (!StringUtil.isStringEmptyOrNull(rptFooterLoc)) {
			// 报表特殊设置,优先
			footerLocation = rptFooterLoc;
		} else if (!StringUtil.isStringEmptyOrNull(globFooterLoc)) {
			// 工程设置
			footerLocation = globFooterLoc;
		} else {
			// 报表默认设置
			footerLocation = getFooterAlignLocation(item);
		}

		if (footerLocation.equals("居左")) {
			template.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		} else if (footerLocation.equals("居中")) {
			template
					.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		} else {
			template.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		}
	}

	private void doSetPageHeaderAndFoot(ReportItem item, IProjectParam param,
			List<JRPrintPage> pages) {
		for (JRPrintPage page : pages) {
			List<?> listElements = page.getElements();
			doSetReportElements(item, param, listElements);
		}
	}

	/**
	 * Only text elements keyed header_location or footer_location are re-aligned; all others are
	 * ignored.
	 */
	private void doSetReportElements(ReportItem item, IProjectParam param,
			List<?> listElements) {
		for (Object element : listElements) {
			if (!(element instanceof JRTemplatePrintText))
				continue;
			JRTemplatePrintText templatePrintText = (JRTemplatePrintText) element;
			if ("header_location".equals(templatePrintText.getKey())) {
				setCustomerHeader(item, param, templatePrintText);
			} else if ("footer_location".equals(templatePrintText
					.getKey())) {
				setCustomerFooter(item, param, templatePrintText);

			}
		}
	}
	
	/**
	 * Ignores an empty selection and a re-pick of the same name and remark. A modified,
	 * non-project working scheme is offered for saving before it is replaced, since the assign
	 * below discards it. The list is then fetched again, so a newly saved scheme appears. Finally
	 * the print list is refilled and the first item previewed and marked.
	 */
	public void doReportSchemeChange(){
		int newIndex=  composite.getSchemeCombo().getSelectionIndex();
		if(newIndex<0){
			return;
		}
		ReportSchemeItem newSchemeItem = schemeList.get(newIndex); 
		if(newSchemeItem==null){
			return ;
		}
		
		if(newSchemeItem.getName().equals(selectScheme.getName())&&newSchemeItem.getRemark().equals(selectScheme.getRemark())){
			return;
		}		
		
		if(selectScheme.isModfiy()&&!selectScheme.isProjectScheme()){
			if(DialogAssistant.openQuestion("当前方案已修改，是否将修改的方案保存为用户方案？")==Dialog.OK){
				SaveAsSchemaAction action = new SaveAsSchemaAction(composite.getListComposite());
				action.run();
			}		
		}
		assignScheme2PrintList(newSchemeItem);
		refreshSchemeList();
		fillPrintList();

		// 预览刷新
		ReportItem firstItem = getPrintListComposite().getFirstItem();
		preView(firstItem);
		getPrintListComposite().setPreviewReportItem(firstItem);	
		
	}
	
	/**
	 * The default scheme is stored per cost quota under a key built from the project's quota name,
	 * so each quota keeps its own default.
	 */
	protected void setDefReportScheme(){
		GlobalParams.getParams().setProperty("REPORT_DEF_SCHEME_"+prj.getCostQuotaName(), selectScheme.getName());
	}
	protected String getDefReportScheme(){
		return GlobalParams.getParams().getProperty("REPORT_DEF_SCHEME_"+prj.getCostQuotaName());
	}
	protected boolean isDefReportScheme(){
		return selectScheme.getName().equals(getDefReportScheme());
	}
	protected void clearDefReportScheme(){
		GlobalParams.getParams().deleteProperty("REPORT_DEF_SCHEME_"+prj.getCostQuotaName());
	}
	/**
	 * Toggles: if the working scheme is already the default it offers to clear it, otherwise
	 * offers to make it the default.
	 */
	public SelectionListener buildSetDefScehmeListener() {	
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {	
				if(isDefReportScheme()){
					if(MessageDialog.openQuestion(composite.getShell(), "确认", "取消当前默认方案？")){
						clearDefReportScheme();
					}
				}else{
					if(MessageDialog.openQuestion(composite.getShell(), "确认", "是否把当前方案设置为默认打印方案？")){
						setDefReportScheme();
					}			
				}				
			}
		};
	}
}
