/*
 * Hosts a JasperReports print preview: a one-column layout with a toolbar of page and zoom actions
 * above a bordered ReportViewer that fills the rest of the space. Every toolbar action is bound to
 * the same viewer, so they all act on whichever document previewReport last set. On the first
 * preview the page is fitted to width and the resulting zoom is recorded as text, and later
 * previews skip that step. The other methods clear the viewer on error or read back the shown
 * document, its name and its current page index.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.support.tools.StringUtil;
import com.jasperassistant.designer.viewer.DefaultHyperlinkHandler;
import com.jasperassistant.designer.viewer.ReportViewer;
import com.jasperassistant.designer.viewer.actions.FirstPageAction;
import com.jasperassistant.designer.viewer.actions.LastPageAction;
import com.jasperassistant.designer.viewer.actions.NextPageAction;
import com.jasperassistant.designer.viewer.actions.PageNumberContributionItem;
import com.jasperassistant.designer.viewer.actions.PreviousPageAction;
import com.jasperassistant.designer.viewer.actions.ZoomActualSizeAction;
import com.jasperassistant.designer.viewer.actions.ZoomComboContributionItem;
import com.jasperassistant.designer.viewer.actions.ZoomFitPageAction;
import com.jasperassistant.designer.viewer.actions.ZoomFitPageWidthAction;
import com.jasperassistant.designer.viewer.actions.ZoomInAction;
import com.jasperassistant.designer.viewer.actions.ZoomOutAction;

import java.text.DecimalFormat;

import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * jaspreReport文档预览器
 */
public class ViewerComposite extends Composite{
	/**
	 * The percent sign in the pattern makes DecimalFormat multiply by 100 and print a whole
	 * number, so a zoom of 1.25 becomes "125%".
	 */
	private static DecimalFormat ZOOM_FORMAT = new DecimalFormat("####%");
	private ReportViewer reportViewer;
	private ZoomFitPageWidthAction zoomFitPageAction;
	private ZoomComboContributionItem zoomScapeAction;
	
	/** 初始缩放比例 */
	private String iniZoomScape;

	/**
	 * Create the composite
	 */
	public ViewerComposite(Composite parent, int style) {
		super(parent, style);
		createContents();
	}
	
	/**
	 * Create contents of the composite
	 */
	private void createContents() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.verticalSpacing = 2;
		setLayout(layout);		
		
		// Constructor the report viewer
		this.reportViewer = new ReportViewer(SWT.BORDER);
		
		// Create the toolbar
		ToolBarManager tbManager = new ToolBarManager(SWT.FLAT);
		tbManager.add(new FirstPageAction(reportViewer));
		tbManager.add(new PreviousPageAction(reportViewer));
		tbManager.add(new PageNumberContributionItem(reportViewer));
		tbManager.add(new NextPageAction(reportViewer));
		tbManager.add(new LastPageAction(reportViewer));
		tbManager.add(new Separator());
		tbManager.add(new ZoomActualSizeAction(reportViewer));
		tbManager.add(new ZoomFitPageAction(reportViewer));
		// Kept in a field as well as added to the toolbar so that adjustZoomFitPage can trigger
		// fit-to-width from code.
		zoomFitPageAction = new ZoomFitPageWidthAction(reportViewer);
		tbManager.add(zoomFitPageAction);
		tbManager.add(new Separator());
		tbManager.add(new ZoomOutAction(reportViewer));
		zoomScapeAction = new ZoomComboContributionItem(reportViewer);
		tbManager.add(zoomScapeAction);
		tbManager.add(new ZoomInAction(reportViewer));
		
		// The toolbar is created before the viewer control, so the one-column grid places it on
		// top.
		ToolBar toolbar = tbManager.createControl(this);
		toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Add the report viewer
		Control reportViewerControl = reportViewer.createControl(this);
		// FILL_BOTH gives the viewer all the space left below the toolbar.
		reportViewerControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Add a sample hyperlink handler
		reportViewer.addHyperlinkListener(new DefaultHyperlinkHandler());
	}
	
	/**
	 * 在预览器中展示报表
	 */
	public void previewReport(JasperPrint jspPrint){
		reportViewer.setDocument(jspPrint);
		// Each newly set document opens at its first page.
		reportViewer.setPageIndex(0);
		//首次预览时调整缩放比例
		if(StringUtil.isStringEmptyOrNull(iniZoomScape)){
			// Runs only while no initial zoom has been recorded, which means only on the first
			// preview.
			adjustZoomFitPage();
			// Storing the formatted zoom makes the check above false from then on; for example, a
			// fitted zoom of 0.8 is stored as "80%".
			iniZoomScape = ZOOM_FORMAT.format(reportViewer.getZoom());
		}	
	}
	
	/**
	 * 报表打印，生成jasperPrint报错时，清空预览器
	 * @param msg 报表错误消息,报表打印没报错时，该参数为null
	 */
	public void printRptError(String msg){
		// Drops the shown document and passes msg to the viewer; msg may be null when printing did
		// not fail.
		reportViewer.unsetDocument(msg);
	}
	
	/**
	 * 调整jasperReport文档缩放比例,宽度适合预览器
	 */
	public void adjustZoomFitPage(){
		zoomFitPageAction.run();
	}
	
	/**
	 * 获取预览的报表索引
	 */
	public int getPreviewPageIndex(){
		return reportViewer.getPageIndex();
	}
	
	/**
	 * 获取当前报表名称
	 * 此名称和生成的jasperPrint文件名称完全一致
	 * @return 报表名称
	 */
	public String getPreviewDocName(){
		// Requires a document to have been set by previewReport first.
		return reportViewer.getDocument().getName();
	}
	
	/**
	 * 获取当前预览的JasperPrint文档
	 * @return 报表本地文档对象
	 */
	public JasperPrint getPreviewDoc(){
		return  reportViewer.getDocument();
	}
}
