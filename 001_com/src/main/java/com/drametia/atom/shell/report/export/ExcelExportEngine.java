/*
 * Exports reports to .xls by regrouping and trimming the filled prints before the exporter runs.
 * handlePrints empties each source print's page list and hands the pages to handle. handle starts
 * a new print whenever a page carries a different "drametia.itemid" element property, then numbers
 * the names of the resulting prints. Each output print is mapped back to its source so that
 * handlePages can look up the source's ReportItem. For prints of several pages, handlePages then
 * drops bands that would repeat between stacked pages. Both steps keep prints whole when
 * SPLIT_BY_PAGE_EXPORT is set or the ReportItem is one-sheet.
 */
package com.drametia.atom.shell.report.export;

import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.fill.JRTemplatePrintRectangle;
import net.sf.jasperreports.engine.type.BandTypeEnum;

/**
 * Excel exporter that splits each print into one print per run of pages sharing a "drametia.itemid"
 * property, then strips repeated bands so stacked pages read as one table.
 */
public class ExcelExportEngine extends AbstractExportEngine {

	/**
	 * 首页不要的
	 */
	private Set<BandTypeEnum> firstPageExlcudes=CollectionUtil.createSet(BandTypeEnum.PAGE_FOOTER);
	/**
	 * 最后一页不要的
	 */
	private Set<BandTypeEnum> lastExcludes=CollectionUtil.createSet(BandTypeEnum.TITLE,BandTypeEnum.COLUMN_HEADER,BandTypeEnum.PAGE_HEADER);
	/**
	 * 其他不要的
	 */
	private Set<BandTypeEnum> otherExlcudes=CollectionUtil.createSet(BandTypeEnum.TITLE,BandTypeEnum.PAGE_FOOTER,BandTypeEnum.COLUMN_HEADER,BandTypeEnum.PAGE_HEADER);

	@Override
	protected String getFileExt() {
		return ".xls";
	}
	
	@Override
	protected JRExporter getExporter() {
		JRXlsExporterEx exporter = new JRXlsExporterEx();
        exporter.setAutoAdjustFont(this.isOptionUsed(ExportFileType.AUTO_ADJUST_FONT_SIZE));
        // The all-in-one-sheet flag follows SPLIT_BY_PAGE_EXPORT, the same option that stops
        // handle from splitting prints and handlePages from removing bands.
        exporter.setAllInOneSheet(this.isOptionUsed(ExportFileType.SPLIT_BY_PAGE_EXPORT));
		return exporter;
	}
	
	@Override
	protected JRExporter getEngine(int leftMargin, int topMargin, int rightMargin, int bottomMargin, int Orientation) {
		// JasperReports' own JRXlsExporter needs a newer POI than the program's 3.17.
		JRXlsExporterEx exporter = new JRXlsExporterEx();
		// Configures the exporter through the JRXlsExporterParameter values set in
		// setExporterParam.
		setExporterParam(exporter);
		return exporter;
	}
	
	@Override
	protected void setExporterParam(JRExporter exporter) {
		super.setExporterParam(exporter);
		// Cell types are not detected and empty rows are kept, while empty space between columns
		// is removed.
		exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
        exporter.setParameter(JRXlsExporterParameter.IS_IGNORE_CELL_BORDER, Boolean.FALSE);
        exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
        exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,Boolean.FALSE);
        exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.FALSE);
        exporter.setParameter(JRXlsExporterParameter.IS_FONT_SIZE_FIX_ENABLED, Boolean.FALSE);
        
        // Font size fixing stays off unless AUTO_ADJUST_FONT_SIZE is chosen, which overrides the
        // FALSE set just above.
        if(this.isOptionUsed(ExportFileType.AUTO_ADJUST_FONT_SIZE)) {
        	 exporter.setParameter(JRXlsExporterParameter.IS_FONT_SIZE_FIX_ENABLED, Boolean.TRUE);
        }
        
        
	}
	
	
	/**
	 * Replaces the contents of prints in place with the regrouped prints. A source with no pages
	 * is passed through unchanged, while one whose handle result is empty is left out.
	 * newPrint2SrcprintMap links each new print to its source because jasperReportMap is keyed by
	 * source prints only.
	 */
	@Override
	protected void handlePrints(List<JasperPrint> prints,Map<JasperPrint,ReportItem> jasperReportMap) {
		if(CollectionUtil.isEmpty(prints)) {
			return;
		}
		
		List<JasperPrint> newprints=new ArrayList<>();
		Map<JasperPrint,JasperPrint> newPrint2SrcprintMap=new HashMap<>();
		for(JasperPrint print:prints) {
			List<JRPrintPage> pages=print.getPages();
			if(CollectionUtil.isEmpty(pages)) {
				newprints.add(print);
				continue;
			}
			
			// The pages are copied out and the source list is cleared, so handle can re-add them
			// to the source print or to its copies without duplicating them.
			List<JRPrintPage> copyPages=new ArrayList<>();
			copyPages.addAll(pages);
			pages.clear();
			
			List<JasperPrint> list=handle(print,copyPages,jasperReportMap);
			if(CollectionUtil.isEmpty(list)) {
				continue;
			}
			
			for(JasperPrint newprint:list) {
				newPrint2SrcprintMap.put(newprint, print);
			}
			
			newprints.addAll(list);
		}
		
		// Bands are trimmed only after every print is regrouped, so page positions are counted
		// within each new print.
		handlePages(newPrint2SrcprintMap,newprints,jasperReportMap);
		
		prints.clear();
		prints.addAll(newprints);
	}
	
	
	/**
	 * Walks the pages in order, adding each one to the current print. A page whose elements carry
	 * a "drametia.itemid" different from the last one seen starts a new copy of the print. When
	 * the ReportItem is one-sheet or SPLIT_BY_PAGE_EXPORT is set, every page stays in the source
	 * print instead. For example, itemids A, A, B on three pages give two new prints, holding
	 * pages 1-2 and page 3, named name_1 and name_2.
	 */
	private List<JasperPrint> handle(JasperPrint print,List<JRPrintPage> pages,Map<JasperPrint,ReportItem> jasperReportMap) {
		List<JasperPrint> list=new ArrayList<>();
		JasperPrint current=print;
		String key="";
		for(JRPrintPage page:pages) {
			List<JRPrintElement> elements=page.getElements();
			// Pages without elements go to whichever print is current and never start a new one.
			if(CollectionUtil.isEmpty(elements)) {
				current.addPage(page);
				continue;
			}
			
			boolean newpage=false;
			// Only the first element whose itemid differs from key matters; elements without an
			// itemid, or with the same one, are passed over.
			for(JRPrintElement element:elements) {
				JRPropertiesMap map=element.getPropertiesMap();
				if(map==null) {
					continue;
				}
				String value=map.getProperty("drametia.itemid");
				if(value==null) {
					continue;
				}
				if(!StringUtil.sameStr(value, key)) {
					key=value;
					newpage=true;
					break;
				}
			}
			
			// The ReportItem is looked up by the source print, not by current, since copies are
			// not keys in jasperReportMap.
			ReportItem reportItem=jasperReportMap.get(print);
			if(reportItem!=null) {
				if(!reportItem.isOneSheet() && !isOptionUsed(ExportFileType.SPLIT_BY_PAGE_EXPORT)) {
					if(newpage) {
						// copyPrint appends the new print to list itself, so the other branches
						// add current only when list is still empty.
						current=copyPrint(print,list);
					}else {
						if(list.isEmpty()) {
							list.add(current);
						}
					}
				}else {
					// Without splitting, the source print is the single result.
					if(list.isEmpty()) {
						list.add(current);
					}
				}
			}else {
				if(!isOptionUsed(ExportFileType.SPLIT_BY_PAGE_EXPORT)) {
					if(newpage) {
						current=copyPrint(print,list);
					}else {
						if(list.isEmpty()) {
							list.add(current);
						}
					}
				}else {
					if(list.isEmpty()) {
						list.add(current);
					}
				}
			}
			
			
			
			current.addPage(page);
		}
		
		// Names get a numeric suffix only when more than one print results.
		renamePrint(list);
		
		return list;
	}
	
	
	/**
	 * Trims the bands of each new print that has two or more pages. The first page loses its page
	 * footer, and middle pages lose title, page footer, column header and page header. The last
	 * page loses title, column header and page header. Stacked pages thus keep one set of headers
	 * at the top and one footer at the end. One-sheet reports and the SPLIT_BY_PAGE_EXPORT option
	 * skip this.
	 */
	private void handlePages(Map<JasperPrint,JasperPrint> newPrint2SrcprintMap,List<JasperPrint> newprints,Map<JasperPrint,ReportItem> jasperReportMap) {
		if(CollectionUtil.isEmpty(newprints)) {
			return;
		}
		
		
		for(JasperPrint print:newprints) {
			List<JRPrintPage> pages=print.getPages();
			if(pages==null || pages.size()<2) {
				continue;
			}
			
			if(isOneSheetReport(newPrint2SrcprintMap,jasperReportMap,print)) {
				continue;
			}
			
			if(isOptionUsed(ExportFileType.SPLIT_BY_PAGE_EXPORT)) {
				continue;
			}
			
			if(pages.size()>1) {
				removeDisneedBands(print,pages.get(0),firstPageExlcudes);
			}
			// Middle pages run from index 1 to size-2; with exactly two pages there are none.
			for(int index=1;index<pages.size()-1;index++) {
				JRPrintPage page=pages.get(index);
				removeDisneedBands(print,page,otherExlcudes);
			}
			
			if(pages.size()>1) {
				removeDisneedBands(print,pages.get(pages.size()-1),lastExcludes);
			}
		}
		
	}
	
	
	/**
	 * Prints passed through without pages are not in newPrint2SrcprintMap and count as not
	 * one-sheet.
	 */
	private boolean isOneSheetReport(Map<JasperPrint,JasperPrint> newPrint2SrcprintMap,Map<JasperPrint,ReportItem> jasperReportMap,JasperPrint newPrint) {
		JasperPrint srcPrint=newPrint2SrcprintMap.get(newPrint);
		if(srcPrint==null) {
			return false;
		}
		
		ReportItem reportItem=jasperReportMap.get(srcPrint);
		if(reportItem==null) {
			return false;
		}
		
		return reportItem.isOneSheet();
	}
	
	
	
	/**
	 * Removes elements from the page's element list in place through the iterator, and elements
	 * without an origin are always kept. A rectangle as wide as the printable width is removed
	 * only when its pen is thinner than 1, whatever its band, and is otherwise kept even in an
	 * excluded band. Every other element is removed when its band type is in excludeBands.
	 */
	private void removeDisneedBands(JasperPrint print,JRPrintPage page,Set<BandTypeEnum> excludeBands) {
		List<JRPrintElement> elements=page.getElements();
		if(CollectionUtil.isEmpty(elements)) {
			return;
		}
		
		Iterator<JRPrintElement> iterator=elements.iterator();
		while(iterator.hasNext()) {
			JRPrintElement element=iterator.next();
			JROrigin origin=element.getOrigin();
			if(origin==null) {
				continue;
			}
			
			if(element instanceof JRTemplatePrintRectangle && element.getWidth()==getWidth(print)) {
				JRTemplatePrintRectangle rec=(JRTemplatePrintRectangle)element;
				if(rec.getLinePen()!=null) {
					if(rec.getLinePen().getLineWidth()<1) {
						iterator.remove();
					}
				}
			}else {
				BandTypeEnum type=origin.getBandTypeValue();
				if(!excludeBands.contains(type)) {
					continue;
				}
				iterator.remove();	
			}
		}
	}
	
	
	
	/**
	 * Printable width is the page width minus both margins, with a null margin counted as 0; for
	 * example, 595 wide with margins 20 and 20 gives 555.
	 */
	private int getWidth(JasperPrint print) {
		int leftMargin=print.getLeftMargin()==null?0:print.getLeftMargin().intValue();
		int rightMargin=print.getRightMargin()==null?0:print.getRightMargin().intValue();
		return print.getPageWidth()-leftMargin-rightMargin;
	}

	private List<JasperPrint> handle(JasperPrint print,List<JRPrintPage> pages) {
		List<JasperPrint> list=new ArrayList<>();
		JasperPrint current=print;
		String key="";
		for(JRPrintPage page:pages) {
			List<JRPrintElement> elements=page.getElements();
			if(CollectionUtil.isEmpty(elements)) {
				current.addPage(page);
				continue;
			}
			
			boolean newpage=false;
			for(JRPrintElement element:elements) {
				JRPropertiesMap map=element.getPropertiesMap();
				if(map==null) {
					continue;
				}
				String value=map.getProperty("drametia.itemid");
				if(value==null) {
					continue;
				}
				if(!StringUtil.sameStr(value, key)) {
					key=value;
					newpage=true;
					break;
				}
			}
			
			if(!isOptionUsed(ExportFileType.SPLIT_BY_PAGE_EXPORT)) {
				if(newpage) {
					current=copyPrint(print,list);
				}else {
					if(list.isEmpty()) {
						list.add(current);
					}
				}
			}else {
				if(list.isEmpty()) {
					list.add(current);
				}
			}
			
			
			
			current.addPage(page);
		}
		
		renamePrint(list);
		
		return list;
	}
	
	/**
	 * Numbers prints from 1 in list order, so the first print becomes name_1.
	 */
	private void renamePrint(List<JasperPrint> list) {
		if(list==null || list.size()<2) {
			return;
		}
		for(int index=0;index<list.size();index++) {
			JasperPrint print=list.get(index);
			print.setName(procName(print.getName(),index+1));
		}
		
	}
	
	
	/**
	 * The new print gets the source's settings and name but none of its pages, and is appended to
	 * list before being returned.
	 */
	private JasperPrint copyPrint(JasperPrint print,List<JasperPrint> list) {
		JasperPrint current=new JasperPrint();
		syncProperties(print,current);
		current.setName(print.getName());
		list.add(current);
		return current;
	}
	
	
	/**
	 * Copies by reflection every non-static, non-final instance field declared by JasperPrint
	 * except pages. The copy therefore refers to the same field objects as the source. A field
	 * that cannot be read or set is reported to standard error and left at its default.
	 */
	private void syncProperties(JasperPrint src,JasperPrint target) {
		Field[] fields=JasperPrint.class.getDeclaredFields();
		for(Field field:fields) {
			field.setAccessible(true);
			if(Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			
			if(Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			
			// Skipping pages lets the copy keep the page list it was constructed with.
			if("pages".equals(field.getName())) {
				continue;
			}
			
			try {
				Object object=field.get(src);
				field.set(target, object);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	
	/**
	 * Builds name plus "_" plus size, cutting name so the result fits in 31 characters, the length
	 * limit of an Excel sheet name. For size 1, canUseSize is 31-1-1 = 29, so a 40-character name
	 * keeps its first 29 characters and the result is 31 long. A null or empty name is returned
	 * unchanged.
	 */
	private String procName(String name,int size) {
		if(StringUtil.isStringEmptyOrNull(name)) {
			return name;
		}
		
		String count=String.valueOf(size);
		int max=31;
		char[] array=name.toCharArray();
		
		int canUseSize=max-count.length()-1;
		if(canUseSize<1) {
			return count;
		}
		
		List<Character> chs=new ArrayList<>();
		for(char c:array) {
			// The decrement comes before the check, so exactly canUseSize characters are kept, or
			// fewer if name is shorter.
			canUseSize--;
			if(canUseSize<0) {
				break;
			}
			
			chs.add(c);
		}
		
		char[] chars=new char[chs.size()];
		for(int index=0;index<chars.length;index++) {
			chars[index]=chs.get(index);
		}
		
		return new StringBuilder(new String(chars)).append("_").append(count).toString();
		
	}
	
	/**
	 * Swaps square brackets for full-width 【 】 in the names from the superclass, returning a new
	 * array in which null entries stay null.
	 */
	@Override
	protected String[] handleNames(String[] names) {
		String[] orig=super.handleNames(names);
		if(CollectionUtil.isEmpty(orig)) {
			return orig;
		}
		String[] handled=new String[orig.length];

		for(int index=0;index<orig.length;index++) {
			if(orig[index]==null) {
				continue;
			}
			handled[index]=orig[index].replace("[","【").replace("]", "】");
		}
		return handled;
	}


}
