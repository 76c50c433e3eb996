/*
 * Dialog that edits custom report header and footer text and their alignment, and saves them as
 * string entries in the project's parameters. The left pane holds the header and footer fields;
 * the right pane holds a reset tool item, three scope radios (whole project, checked reports,
 * current report) and two alignment pickers. Each radio change and each reset reloads the fields
 * from the current report's effective values, and OK writes them under keys built for the chosen
 * scope. rangeIndex is the state shared by the radio handlers, the save, the reset and the
 * confirmation text.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportParam;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 页眉/页脚设置对话框
 */
public class HeaderFooterDialog extends CommonDialog {

	//页眉
	private StyledText headerText;

	//范围选择
	private Button all;
	private Button part;
	private Button btnCurrent;
	
	//页脚
	private StyledText footerText;
	
	/**
	 * Loaded once per dialog instance and shown between the header and footer fields.
	 */
	private Image image = ShareIcons.getIcons("报表.bmp");
	
	//0为整个工程，1为勾选报表，2为当前报表
	private int rangeIndex;
	
	private Project project;
	/**
	 * Reports checked outside this dialog; may be null or empty, which the checked-reports radio,
	 * the save and the reset each guard against.
	 */
	private List<ReportItem> selectReport;
	/**
	 * Must be non-null when the dialog area is built, since createDialogArea reads its parameters
	 * directly; the later paths check it for null.
	 */
	private ReportItem currentReport;

	/**
	 * Every stored key starts with this prefix; buildKey then appends the part name and, for
	 * per-report keys, a dot and the report name, e.g. HEADER with report Cost gives
	 * RCP.HEADER.Cost.
	 */
	private static final String REPORT_CUSTOM_PROJ_PARAM_PREFIX = "RCP.";
	private static final String HEADER_PARAM = "HEADER";
	private static final String FOOTER_PARAM = "FOOTER";
	
	/**
	 * The location names extend the text names, so RCP.HEADER is also a string prefix of
	 * RCP.HEADER.LOCATION and of every per-report header key.
	 */
	private static final String HEADER_LOCATION_PARAM = "HEADER.LOCATION";
	private static final String FOOTER_LOCATION_PARAM = "FOOTER.LOCATION";
	
	//页眉页脚位置
	private AlianPositionComposite alianHeader;
	private AlianPositionComposite alianFooter;

	/**
	 * Only stores the arguments; the widgets are created later, when the dialog opens and
	 * createDialogArea runs.
	 */
	public HeaderFooterDialog(Shell parentShell, Project project, List<ReportItem> selectReport, ReportItem currentReport) {
		super(parentShell);
		this.project = project;
		this.selectReport = selectReport;
		this.currentReport = currentReport;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainContainer = (Composite)super.createDialogArea(parent);
		mainContainer.setLayout(new FillLayout());
		
		SashForm sash = new SashForm(mainContainer, SWT.HORIZONTAL);
		
		//左侧页眉页脚编辑区
		Composite subContainer = new Composite(sash, SWT.NONE);
		subContainer.setLayout(new GridLayout());
		
		Label headerLabel = new Label(subContainer, SWT.NONE);
		headerLabel.setText("页眉：");
		
		headerText = new StyledText(subContainer, SWT.CENTER | SWT.BORDER | SWT.SINGLE);
		headerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Starts from the report's own parameter; it is replaced right after by the layered lookup
		// when createRightArea fires the current-report radio.
		headerText.setText(currentReport.getParamValue("页眉"));
		
		Label imageLabel = new Label(subContainer, SWT.NONE);
		imageLabel.setImage(image);
		imageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label footerLabel = new Label(subContainer, SWT.NONE);
		footerLabel.setText("页脚：");
		
		// Starts right-aligned, matching the footer picker's SWT.RIGHT start and the 居右 default.
		footerText = new StyledText(subContainer, SWT.RIGHT | SWT.BORDER | SWT.SINGLE);
		footerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		footerText.setText(currentReport.getParamValue("页脚"));
		
		// Must run after headerText and footerText exist, because it ends by triggering
		// initHeaderAndFooter, which writes into both fields.
		createRightArea(sash);
		
		// Gives the edit pane 142 of 200 parts (about 71%) and the scope pane 58 of 200 (about
		// 29%).
		sash.setWeights(new int[]{142, 58});

		return mainContainer;
	}
	
	private void createRightArea(Composite composite) {
		Composite subContainer = new Composite(composite, SWT.NONE);
		subContainer.setLayout(new GridLayout());
		subContainer.setLayoutData(new GridData(GridData.FILL_BOTH));	
	
		ToolBar tbFucn = new ToolBar(subContainer, SWT.RIGHT|SWT.FLAT);
	    
        ToolItem tiCtMgr = new ToolItem(tbFucn, SWT.NONE);
        tiCtMgr.setImage(ShareIcons.getIcons("清理台帐.png"));
        tiCtMgr.setText("恢复默认");
        tiCtMgr.setToolTipText("恢复默认");
        tiCtMgr.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		//弹对话框确认
        		doResetReportHeaderAndFooter();
        	}
        });
		
		Group group = new Group(subContainer, SWT.NONE);
		group.setText("选择页眉/页脚范围");
		group.setLayout(new GridLayout());
		
		all = new Button(group, SWT.RADIO);
		all.setText("整个工程");
		all.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT also fires Selection on the radio being deselected, so this guard lets only
				// the newly selected button act.
				if (!all.getSelection()) return;
				rangeIndex = 0;
				initHeaderAndFooter();
			}
		});
		
		part = new Button(group, SWT.RADIO);
		part.setText("勾选报表");
		part.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!part.getSelection()) return;
				// Checked reports need at least one selected report. Otherwise the radio goes back
				// to whole project and rangeIndex is set to match it.
				if (selectReport == null || selectReport.size() == 0) {
					part.setSelection(false);
					all.setSelection(true);
					rangeIndex = 0;
					DialogAssistant.openInfomation("没有选中的报表，请重新选中报表");
					return;
				}
				
				rangeIndex = 1;
				initHeaderAndFooter();
			}
		});
		
		btnCurrent = new Button(group, SWT.RADIO);
		btnCurrent.setText("当前预览报表");
		btnCurrent.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!btnCurrent.getSelection()) return;
				rangeIndex = 2;
				initHeaderAndFooter();
			}
		});
		
		//页眉位置
		Label headerLocationLabel = new Label(subContainer, SWT.NONE);
		headerLocationLabel.setText("页眉位置：");
		alianHeader = new AlianPositionComposite(subContainer, SWT.CENTER){
			@Override
			protected void doAlianPress(ToolItem sender) {
				super.doAlianPress(sender);
				// Keeps the header field's own text alignment in step with the picked position, so
				// the preview matches what OK will save.
				headerText.setAlignment(this.getSelAlian());
			}			
		};
		
		//页脚位置
		Label footerLocationLabel = new Label(subContainer, SWT.NONE);
		footerLocationLabel.setText("页脚位置：");
		alianFooter = new AlianPositionComposite(subContainer, SWT.RIGHT){
			@Override
			protected void doAlianPress(ToolItem sender) {
				super.doAlianPress(sender);
				footerText.setAlignment(this.getSelAlian());
			}			
		};
		
		// setSelection alone raises no Selection event in SWT, so the listener is run by hand to
		// set rangeIndex to 2 and load the fields; this must come after both alignment pickers
		// exist, because showReportInfo writes to them.
		btnCurrent.setSelection(true);
		btnCurrent.notifyListeners(SWT.Selection, new Event());
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("自定义页眉/页脚");
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(500, 420);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "应用(&S)", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取 消(&C)", false);
	}
	
    @Override
    protected Control createButtonBar(Composite parent) {
    	return super.createCustomButtonBar(parent);
    }

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		
	}

	@Override
	protected void okPressed() {
		// Saves before the base call closes the dialog, while the widgets can still be read.
		setHeaderAndFooter();
		super.okPressed();
	}

	/**
	 * 生成key
	 * @param headerOrFooter
	 * @param reportName
	 * @return
	 */
	private String buildKey(String headerOrFooter, String reportName) {
		// E.g. (HEADER.LOCATION, Cost) gives RCP.HEADER.LOCATION.Cost.
		return new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(headerOrFooter).append(".").append(reportName).toString();	
	}
	
	private String buildKey(String headerOrFooter) {
		// Project-wide form with no report name, e.g. RCP.FOOTER.
		return new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(headerOrFooter).toString();	
	}
	
	/**
	 * 设置页眉和页脚
	 */
	private void setHeaderAndFooter() {
		// The whole-project scope writes only the four unsuffixed keys; per-report keys stored
		// earlier are left alone and still win on display, because showReportInfo checks them
		// first.
		if(rangeIndex == 0){//整个工程，即全路径页眉
			String headerKey = buildKey(HEADER_PARAM);
			String footerKey = buildKey(FOOTER_PARAM);
			project.getProjectParam().setStringParam(headerKey, headerText.getText());
			project.getProjectParam().setStringParam(footerKey, footerText.getText());
			
			//页眉位置
			String headerLocationKey = buildKey(HEADER_LOCATION_PARAM);
			project.getProjectParam().setStringParam(headerLocationKey, alianHeader.getStrAlignment());
			
			//页脚位置
			String footerLocationKey = buildKey(FOOTER_LOCATION_PARAM);
			project.getProjectParam().setStringParam(footerLocationKey, alianFooter.getStrAlignment());
		}else if(rangeIndex == 1){//勾选报表
			// Nothing is written when no reports are checked.
			if(CollectionUtil.isEmpty(selectReport)) {
				return;
			}
			
			// Each checked report gets the same four values, replacing earlier entries for that
			// name; duplicate names write the same keys again.
			for(ReportItem item : selectReport){
				String headerKey = buildKey(HEADER_PARAM, item.getName());
				project.getProjectParam().setStringParam(headerKey, headerText.getText());
				
				String footerKey = buildKey(FOOTER_PARAM, item.getName());
				project.getProjectParam().setStringParam(footerKey, footerText.getText());
				
				//页眉位置
				String headerLocationKey = buildKey(HEADER_LOCATION_PARAM, item.getName());
				project.getProjectParam().setStringParam(headerLocationKey, alianHeader.getStrAlignment());
				
				//页脚位置
				String footerLocationKey = buildKey(FOOTER_LOCATION_PARAM, item.getName());
				project.getProjectParam().setStringParam(footerLocationKey, alianFooter.getStrAlignment());
			}
		}else{//当前预览报表
			// Any other rangeIndex, in practice 2, targets currentReport; a null report writes
			// nothing.
			if(currentReport != null){
				String headerKey = buildKey(HEADER_PARAM, currentReport.getName());
				project.getProjectParam().setStringParam(headerKey, headerText.getText());
				
				String footerKey = buildKey(FOOTER_PARAM, currentReport.getName());
				project.getProjectParam().setStringParam(footerKey, footerText.getText());
				
				//页眉位置
				String headerLocationKey = buildKey(HEADER_LOCATION_PARAM, currentReport.getName());
				project.getProjectParam().setStringParam(headerLocationKey, alianHeader.getStrAlignment());
				
				//页脚位置
				String footerLocationKey = buildKey(FOOTER_LOCATION_PARAM, currentReport.getName());
				project.getProjectParam().setStringParam(footerLocationKey, alianFooter.getStrAlignment());
			}
		}
	}
	
	/**
	 * 初始化左侧页眉和页脚
	 */
	private void initHeaderAndFooter() {
		// Whatever the range, the fields show currentReport's effective values, so changing scope
		// changes only where OK writes, not what is displayed.
		IProjectParam param = project.getProjectParam();
		
		showReportInfo(currentReport, param);
	}
	
	private void showReportInfo(ReportItem item, IProjectParam param) {
		//没有报表则返回
		if (item == null) {
			// With no report, the fields keep their previous text.
			return;
		}
		// 页眉-报表设置
		String rptHeader = param.getStringParam(new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(HEADER_PARAM).append(".").append(item.getName()).toString());

		// Lookup order, e.g. for report Cost: RCP.HEADER.Cost, then RCP.HEADER, then the report's
		// 页眉 parameter; the first non-empty value wins.
		if (StringUtil.isStringEmptyOrNull(rptHeader)) { // 找不到则找整个项目设置
			rptHeader = param.getStringParam(new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(HEADER_PARAM).toString());
		}

		if (StringUtil.isStringEmptyOrNull(rptHeader)) { // 找不到则找报表参数设置
			rptHeader = item.getParamValue("页眉");// 找不到则赋空白
		}

		// Cleared first, so a null result leaves the field empty instead of showing stale text.
		headerText.setText("");
		if (rptHeader != null) headerText.setText(rptHeader);
		
		// 页脚
		String rptFooter = param.getStringParam(new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(FOOTER_PARAM).append(".").append(item.getName()).toString());

		if (StringUtil.isStringEmptyOrNull(rptFooter)) {// 找不到则找整个项目设置
			rptFooter = param.getStringParam(new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(FOOTER_PARAM).toString());
		}

		if (StringUtil.isStringEmptyOrNull(rptFooter)) {// 找不到则找报表参数设置
			rptFooter = item.getParamValue("页脚");
		}

		footerText.setText("");
		footerText.setText(rptFooter);
		
		// 页眉位置-报表设置
		String headerLoc = param.getStringParam(new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(HEADER_LOCATION_PARAM).append(".").append(item.getName()).toString());

		if (StringUtil.isStringEmptyOrNull(headerLoc)) {// 找不到则找整个项目设置
			headerLoc = param.getStringParam(new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(HEADER_LOCATION_PARAM).toString());
		}
		// The header location has one extra source before the default, the report's 页眉对齐 parameter
		// as mapped by getAlignLocation; the footer has no such step.
		if (StringUtil.isStringEmptyOrNull(headerLoc)) {// 找不到则替换成外部的设置
			headerLoc = getAlignLocation(currentReport);
		}
		// 居中 is used when all three sources are empty.
		if (StringUtil.isStringEmptyOrNull(headerLoc)) {// 找不到则赋默认
			headerLoc = "居中";
		}
		alianHeader.setAlignment(headerLoc);
		
		// 页脚位置
		String footLoc = param.getStringParam(new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(FOOTER_LOCATION_PARAM).append(".").append(item.getName()).toString());

		if (StringUtil.isStringEmptyOrNull(footLoc)) {// 找不到则找整个项目设置
			footLoc = param.getStringParam(new StringBuilder(REPORT_CUSTOM_PROJ_PARAM_PREFIX).append(FOOTER_LOCATION_PARAM).toString());
		}
		// The footer falls straight to 居右 after the two key lookups.
		if (StringUtil.isStringEmptyOrNull(footLoc)) {// 找不到则赋默认
			footLoc = "居右";
		}
		alianFooter.setAlignment(footLoc);
	}
	
	/**
	 * 获取报表的页眉对齐
	 * @param item
	 * @return
	 */
	private String getAlignLocation(ReportItem item){
		String headerLocation = null;
		List<ReportParam> requireParams = item.getRequireParams();
		// A null or empty parameter list returns null, so the caller moves on to its default.
		if(CollectionUtil.isEmpty(requireParams)){
			return headerLocation;
		}
		// Uses the first 页眉对齐 parameter whose value is left, center or right in any case; other
		// values let the scan continue, and null is returned when none match.
		for(ReportParam reportParam : requireParams){
			if("页眉对齐".equals(reportParam.getName())){
				if("left".equalsIgnoreCase(reportParam.getValue())){
					headerLocation = "居左";
					break;
				}else if("center".equalsIgnoreCase(reportParam.getValue())){
					headerLocation = "居中";
					break;
				}else if("right".equalsIgnoreCase(reportParam.getValue())){
					headerLocation = "居右";
					break;
				}
			}
		}
		
		return headerLocation;
	}
	
	/**
	 * 恢复默认确认
	 * @return
	 */
	private boolean openResumeConfirm(){
		String range;
		
		if(rangeIndex == 0){
			range = "整个工程";
		}else if(rangeIndex == 1){
			range = "勾选报表";
		}else{
			range = "当前预览报表";
		}
		
		// E.g. rangeIndex 1 produces the prompt 确定要恢复默认勾选报表页眉页脚设置吗?
		return DialogAssistant.openConfirm(new StringBuilder("确定要恢复默认").append(range).append("页眉页脚设置吗?").toString());
	}
	
	/**
	 * 恢复页眉页脚
	 */
	private void doResetReportHeaderAndFooter(){
		//弹确定窗口
		if(!openResumeConfirm()){
			// Cancelling leaves both the stored keys and the fields unchanged.
			return;
		}
		
		//清除选中范围的页眉页脚设置
		reset();
		
		// Reloads after clearing, so the fields drop to the next fallback layer, e.g. to the
		// project-wide values once a report's own keys are gone.
		initHeaderAndFooter();
	}
	
	private void reset(){
		String headerKey = null;
		String footerKey = null;
		String headerLocationKey = null;
		String footerLocationKey = null;
		
		IProjectParam projectParam = project.getProjectParam();
		
		//报表
		if(rangeIndex == 1){//勾选报表
			// With no checked reports, nothing is cleared.
			if(CollectionUtil.isEmpty(selectReport))
				return;
			for(ReportItem item: selectReport){
				headerKey = buildKey(HEADER_PARAM, item.getName());
				footerKey = buildKey(FOOTER_PARAM, item.getName());
				headerLocationKey = buildKey(HEADER_LOCATION_PARAM, item.getName());
				footerLocationKey = buildKey(FOOTER_LOCATION_PARAM, item.getName());

				projectParam.clearKey(headerKey);
				projectParam.clearKey(footerKey);
				projectParam.clearKey(headerLocationKey);
				projectParam.clearKey(footerLocationKey);
			}
			// Returns here so that the prefix clearing at the end runs only for rangeIndex 0.
			return;
		}
		if(rangeIndex == 0) {//工程
			headerKey = buildKey(HEADER_PARAM);
			footerKey = buildKey(FOOTER_PARAM);
			headerLocationKey = buildKey(HEADER_LOCATION_PARAM);
			footerLocationKey = buildKey(FOOTER_LOCATION_PARAM);
		}else{
			// For the current-report scope, a null report clears nothing.
			if(currentReport == null) return;
			headerKey = buildKey(HEADER_PARAM,currentReport.getName() );
			footerKey = buildKey(FOOTER_PARAM,currentReport.getName() );
			headerLocationKey = buildKey(HEADER_LOCATION_PARAM, currentReport.getName());
			footerLocationKey = buildKey(FOOTER_LOCATION_PARAM, currentReport.getName());
			projectParam.clearKey(headerKey);
			projectParam.clearKey(footerKey);
			projectParam.clearKey(headerLocationKey);
			projectParam.clearKey(footerLocationKey);
			return;
		}
		
		// The project scope uses clearKeyPrefix rather than clearKey; as strings, each
		// project-wide key is a prefix of every per-report key of the same part, and RCP.HEADER is
		// also a prefix of the RCP.HEADER.LOCATION keys.
		projectParam.clearKeyPrefix(headerKey);
		projectParam.clearKeyPrefix(footerKey);
		projectParam.clearKeyPrefix(headerLocationKey);
		projectParam.clearKeyPrefix(footerLocationKey);
	}
}
