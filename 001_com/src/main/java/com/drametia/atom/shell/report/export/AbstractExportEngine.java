/*
 * Fills JasperReports prints from report items and writes them through an exporter that a subclass
 * supplies, either as one combined file or as one file per report in a directory. Subclasses
 * provide getExporter and getFileExt, and may override the hooks setExporterParam, handlePrints
 * and handleNames; getEngine always calls getExporter and then setExporterParam. The combined
 * export fills prints either in list order or grouped by cost item, depending on the
 * REPORT_PRINT_AS_PROJECT global parameter. Both fill paths pass the total page count of non-cover
 * prints to reportCompositeCtrl.setReportPageNum. The export methods return 0 on success, 1 for no
 * input, 2 when the directory cannot be created, 3 when a file cannot be opened or nothing was
 * filled, and 4 for other failures.
 */
package com.drametia.atom.shell.report.export;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.ReportFillManager;
import com.drametia.atom.shell.report.jasper.action.SortReportItemByProjectAction;
import com.drametia.atom.shell.report.jasper.data.ReportBelongTo;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;

import org.eclipse.swt.widgets.Shell;

public abstract class AbstractExportEngine {
	
	/**
	 * Export flags filled by setOptions; isOptionUsed reads a missing key as false.
	 */
	protected Map<String, Boolean> options = new HashMap<String, Boolean>();
	
	private Shell msgDialogShell;
	
	public Shell getMsgDialogShell() {
		return msgDialogShell;
	}

	/**
	 * Merges into the existing map rather than replacing it, so earlier keys stay unless
	 * overwritten; a null argument changes nothing.
	 */
	public void setOptions(Map<String, Boolean> exportOptions) {
		if(exportOptions != null) {
			options.putAll(exportOptions);
		}
	}
	
	protected boolean isOptionUsed(String property) {
		Boolean flag = options.get(property);
		return flag == null ? false : flag.booleanValue();
	}

	public void setMsgDialogShell(Shell msgDialogShell) {
		this.msgDialogShell = msgDialogShell;
	}
	
	/**
	 * Builds the exporter exactly as getEngine() does; the margin and orientation values passed by
	 * the per-directory export are not read in this base version.
	 */
	protected JRExporter getEngine(int leftMargin, int topMargin, int rightMargin, int bottomMargin, int orientation) {
		JRExporter exporter =  getExporter();
		setExporterParam(exporter); 
		return exporter;
	}
	
	protected abstract JRExporter getExporter();

	protected JRExporter getEngine() {
		JRExporter exporter =  getExporter(); 
		setExporterParam(exporter);
		return exporter;
	}
	
	/**
	 * Runs on each newly obtained exporter before the export methods set the print list, output
	 * stream and sheet names; empty by default.
	 */
	protected void setExporterParam(JRExporter exporter) {
	}

	
	
	/**
	 * SortReportItemByProjectAction pairs report items with cost items, and the static
	 * PrintCons.costItem is set to each pair's cost item before that item is filled. The saved
	 * global flags and cost item are written back after the loop, so changes made during filling
	 * do not outlive this call.
	 */
	private List<JasperPrint> genPrintByProject(
			List<ReportItem> newItemList, 
			ReportCompositeCtrl reportCompositeCtrl, 
			JobProgress jp, 
			Map<JasperPrint, ReportItem> jasperReportMap) {
		//保存打印设置
		Object bckCurPrintItem = PrintCons.costItem;
		boolean bckPrintAsLevel = GlobalParams.getParams().getBoolParam("REPORT_PRINT_AS_LEVEL");
		boolean bckReportSingle = GlobalParams.getParams().getBoolParam("单表方式打印报表");
		
		SortReportItemByProjectAction actGenProjctPrint = new SortReportItemByProjectAction(newItemList);
		actGenProjctPrint.run();
		Tuples<CostItem, ReportItem> printReportTuples = actGenProjctPrint.getPrintReportTuples();
		List<JasperPrint> jasperPrints = new ArrayList<JasperPrint>();
		
		JasperPrint jasperPrint;
		ReportItem item ; 
		int totalpage =0 ; 
		for (Iterator<Tuple<CostItem, ReportItem>> iterator = printReportTuples.iterator(); iterator.hasNext();) {
			Tuple<CostItem, ReportItem> pTuple = iterator.next();
			// The shared static is overwritten for every tuple, so the fills have to run one at a
			// time in this loop's order.
			PrintCons.costItem = pTuple.left();
			item = pTuple.right();
			jasperPrint = fillJasperPrint(item, reportCompositeCtrl, jp);
			// Empty or failed fills are left out of the list, the map and the page total.
			if(jasperPrint == null) {
				continue;
			}
			
			jasperPrints.add(jasperPrint);
			jasperReportMap.put(jasperPrint, item) ;
			ReportBelongTo belongTo = ReportBelongTo.get(item.getBelong());
			//只有非封面才设置页码
			if(belongTo != ReportBelongTo.PROJECT_COVER) {
				// For example, prints of 1, 4 and 2 pages, where the first is a cover, give a
				// total of 6.
				totalpage += jasperPrint.getPages().size(); 
			}
		}
		//设置报表应占的总页数
		reportCompositeCtrl.setReportPageNum(jasperPrints, totalpage);
		
		
		//恢复打印设置
		PrintCons.costItem = bckCurPrintItem;
		GlobalParams.getParams().setBoolParam("REPORT_PRINT_AS_LEVEL", bckPrintAsLevel);
		GlobalParams.getParams().setBoolParam("单表方式打印报表", bckReportSingle);
		
		return jasperPrints;
	}
	
	/**
	 * Fills the items in the given order, with the same skipping and page counting as
	 * genPrintByProject but without touching cost items or global flags.
	 */
	private List<JasperPrint> genPrintByReportList(final List<ReportItem> rptItems, ReportCompositeCtrl reportCompositeCtrl, JobProgress jp, 
			Map<JasperPrint, ReportItem> jasperReportMap) {
		List<JasperPrint> jasperPrints = new ArrayList<JasperPrint>(rptItems.size());
		
		ReportItem item ; 
		JasperPrint jasperPrint;
		int totalpage =0 ; 
		for (int m = 0; m < rptItems.size(); m++) {
			item = rptItems.get(m);
			
			jasperPrint = fillJasperPrint(item, reportCompositeCtrl, jp);
			if(jasperPrint != null) {
				jasperPrints.add(jasperPrint);
				jasperReportMap.put(jasperPrint, item) ;
				ReportBelongTo belongTo = ReportBelongTo.get(item.getBelong());
				//只有非封面才设置页码
				if(belongTo != ReportBelongTo.PROJECT_COVER) {
					totalpage += jasperPrint.getPages().size(); 
				}
			}
		}
		
		//设置报表应占的总页数
		reportCompositeCtrl.setReportPageNum(jasperPrints, totalpage);
		
		return jasperPrints;
	}
	
	/**
	 * Returns null when the fill has no pages or when loading or filling throws JRException or
	 * IOException, which is only printed. The item name becomes the print name, which the list
	 * export uses as a sheet name, and "oneSheet" is stored as the string "true" or "false".
	 */
	private JasperPrint fillJasperPrint(ReportItem item, ReportCompositeCtrl reportCompositeCtrl, JobProgress jp) {
		try {
			JasperReport jasperReport = ReportFillManager.loadReport(item);
			JasperPrint jasperPrint = ReportFillManager.fillReport(item, jasperReport, reportCompositeCtrl, jp);
			int size = jasperPrint.getPages().size();
			if(size == 0) {
				return null; 
			}
			jasperPrint.setName(item.getName());
			jasperPrint.setProperty("oneSheet", String.valueOf(item.isOneSheet()));
			return jasperPrint; 
		} catch (JRException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null; 
	}
	
	/**
	 * Writes all filled prints into one file at filePath. Null or empty items return 1 before any
	 * file is touched.
	 */
	public int export(String filePath, List<ReportItem> items, ReportCompositeCtrl reportCompositeCtrl, JobProgress jp) {
		if(items == null || items.size() == 0) {
			return 1; 
		}
	
		OutputStream outStream = null;
		//辅助map
		Map<JasperPrint, ReportItem> jasperReportMap = new HashMap<JasperPrint, ReportItem>();
		try {
			
			List<JasperPrint> jasperPrints = null;
			
			// Falls back to false when the parameter is absent.
			boolean printAsProject = GlobalParams.getParams().getBoolParam("REPORT_PRINT_AS_PROJECT", false);
			if(!printAsProject) {
				//报表
				jasperPrints = genPrintByReportList(items, reportCompositeCtrl, jp, jasperReportMap);
			} else {
				//分部分项
				jasperPrints = genPrintByProject(items, reportCompositeCtrl, jp, jasperReportMap);
			}
			
			// Runs before the emptiness check, so an override can add or drop prints; the map
			// gives it the report item behind each print.
			handlePrints(jasperPrints, jasperReportMap);
			
			// When nothing was filled the method returns 3, and the output file is never created.
			if(CollectionUtil.isEmpty(jasperPrints)) {
				return 3; 
			}
			
			List<String> names = new ArrayList<String>();
			JasperPrint print ;
			for(int index = 0; index < jasperPrints.size(); index++) {
				print = jasperPrints.get(index);
				String printName = print.getName();
				// A print named "report name" gets no sheet name, so the names array can be
				// shorter than the print list; handleNames receives this filtered array.
				if(!StringUtil.sameStr("report name", printName)) {
					names.add(printName);
				}
			}
			
			
			JRExporter exporter = getEngine(); 
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
			
			// A FileNotFoundException raised here shows a message dialog and returns 3. Other
			// failures return 4, and finally always passes the stream to IOUtil.close, even when
			// it is still null.
			outStream = new FileOutputStream(filePath);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outStream);
			
			// Sheet names are set whatever exporter type getEngine returned.
			exporter.setParameter(JRXlsExporterParameter.SHEET_NAMES, 
					handleNames(names.toArray(new String[0])));
			
			exporter.exportReport();

		} catch (FileNotFoundException e) {
			DialogAssistant.openInfomation(e.getMessage());
			return 3;
		} 
		catch (JRException e) {
			e.printStackTrace();
			return 4; 
		} catch(Exception e) {
			e.printStackTrace();
			return 4; 
		} finally {
			IOUtil.close(outStream);
		}
	
		return 0;
	}
	
	protected void handlePrints(List<JasperPrint> jasperPrints, Map<JasperPrint, ReportItem> jasperReportMap) {
		
	}

	/**
	 * Default returns the names unchanged.
	 */
	protected String[] handleNames(String[] names) { 
		return names;
	}
	
	/**
	 * Exports one print that is already filled, with no hooks, no page numbering and no name
	 * filtering; the print's own name is the only sheet name.
	 */
	public int export(String filePath, JasperPrint jasperPrint, ReportCompositeCtrl reportCompositeCtrl, JobProgress jp) {
		if(jasperPrint == null) {
			return 1; 
		}
		
		OutputStream outStream = null;
		try {
			List<JasperPrint> jasperPrints = new ArrayList<JasperPrint>();
			jasperPrints.add(jasperPrint);
			
			String[] names = new String[1];
			names[0] = jasperPrint.getName();
			
			JRExporter exporter = getEngine(); 
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
	
			outStream = new FileOutputStream(filePath);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outStream);
			
			exporter.setParameter(JRXlsExporterParameter.SHEET_NAMES, names);
			
			exporter.exportReport();

		} catch (FileNotFoundException e) {
			DialogAssistant.openInfomation(e.getMessage());
			return 3;
		} 
		catch (JRException e) {
			e.printStackTrace();
			return 4; 
		} catch(Exception e) {
			e.printStackTrace();
			return 4; 
		} finally {
			IOUtil.close(outStream);
		}
		
		return 0;
	}
	
	/**
	 * Writes each item to its own file, named from the item name plus getFileExt, inside dir. When
	 * the directory is missing and mkdirs fails, the method returns 2.
	 */
	public final int export(String dir, List<ReportItem> items, boolean overwrite, ReportCompositeCtrl reportCompositeCtrl, JobProgress jp ) {
		if(items == null || items.size() == 0) {
			return 1; 
		}
		
		OutputStream outStream = null;
		try {
			File directory = new File(dir);
			if(!directory.exists()) {
				if(!directory.mkdirs()){
					return 2;
				}
			}
			
			for(ReportItem item: items) {
				String fileName = item.getName() + getFileExt(); 
				
				// The path is joined with "/" whatever separator the platform uses.
				File file = new File(dir + "/" + fileName); 
				if(file.exists() && !overwrite) {
					// Asked only when overwrite is false and the file already exists; any answer
					// other than 0 skips this item.
					if(DialogAssistant.openQuestion(MessageFormat.format("导出目录存在同名文件\"{0}\"，是否覆盖？", fileName)) != 0) {
						continue ;
					}
				}
				// The margins are read from the loaded report and handed to getEngine.
				JasperReport jasperReport = ReportFillManager.loadReport(item);
				int leftMargin = jasperReport.getLeftMargin(); 
				int rightMargin = jasperReport.getRightMargin();
				int topMargin = jasperReport.getTopMargin(); 
				int bottomMargin = jasperReport.getBottomMargin();
				
				JasperPrint jasperPrint = ReportFillManager.fillReport(item, jasperReport, reportCompositeCtrl, jp);
				// A null fill skips the item. There is no zero-page check here, unlike
				// fillJasperPrint.
				if(jasperPrint == null) {
					continue ;
				}
				
				JRExporter exporter = getEngine(leftMargin, topMargin, rightMargin, bottomMargin, jasperPrint.getOrientationValue().getValue());
				// The item's one-sheet flag applies only to AbstractJRXlsExporterEx exporters.
				if(exporter instanceof AbstractJRXlsExporterEx) {
					((AbstractJRXlsExporterEx)exporter).setAllInOneSheet(item.isOneSheet());
				}
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				outStream = new FileOutputStream(file);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outStream);
				
				exporter.setParameter(JRXlsExporterParameter.SHEET_NAMES, new String[]{item.getName()});
				
				exporter.exportReport();
				//每个文件导出后立即关闭其输出流
				IOUtil.close(outStream);
				// Reset so that finally closes only a stream left open by an item whose export
				// failed. Any exception stops the loop, and files written before it stay on disk.
				outStream = null;
			}
			
		} catch (FileNotFoundException e) {
			DialogAssistant.openInfomation(e.getMessage());
			return 3; 
		} 
		catch (JRException e) {
			e.printStackTrace();
			return 4; 
		} catch (IOException e) {
			e.printStackTrace();
			return 4; 
		} catch(Exception e) {
			e.printStackTrace();
			return 4; 
		} finally {
			IOUtil.close(outStream);
		}
		
		return 0;
	}
	
	/**
	 * Appended directly to the item name with nothing in between, so any dot has to come from the
	 * returned value.
	 */
	protected abstract String getFileExt();
	
	/**
	 * Uses reflection to zero the private margin fields of JRBaseReport and shrinks the page by
	 * the removed margins. Example: height 842 with top 20 and bottom 30 becomes 792. If
	 * jasperReport is not a JRBaseReport, Field.set throws IllegalArgumentException.
	 */
	protected void changeMargin(JasperReport jasperReport) throws Exception {
		//减少上下边距
		int removeHight = jasperReport.getTopMargin() + jasperReport.getBottomMargin();
		Field margin = JRBaseReport.class.getDeclaredField("topMargin");
		margin.setAccessible(true);
		margin.set(jasperReport, 0);
		margin = JRBaseReport.class.getDeclaredField("bottomMargin");
		margin.setAccessible(true);
		margin.set(jasperReport, 0);
		
		int pageHeight = jasperReport.getPageHeight() - removeHight;
		margin = JRBaseReport.class.getDeclaredField("pageHeight");
		margin.setAccessible(true);
		margin.set(jasperReport, pageHeight);
		
		
		//减少左右边距
		int removeWidth = jasperReport.getLeftMargin() + jasperReport.getRightMargin();
		margin = JRBaseReport.class.getDeclaredField("leftMargin");
		margin.setAccessible(true);
		margin.set(jasperReport, 0);
		margin = JRBaseReport.class.getDeclaredField("rightMargin");
		margin.setAccessible(true);
		margin.set(jasperReport, 0);
		
		int pageWidth = jasperReport.getPageWidth() - removeWidth;
		margin = JRBaseReport.class.getDeclaredField("pageWidth");
		margin.setAccessible(true);
		margin.set(jasperReport, pageWidth);
	}
	
}
