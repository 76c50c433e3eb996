/*
 * Builds an .xls approval form for the selected materials with Apache POI and writes it to a file.
 * export runs the steps in a fixed order: initBookSheet creates the workbook, styles and page
 * setup; exportHeaders, exportRows and exportFooters then append rows through createARow;
 * saveExcleFile writes the result. All row-building methods share rowIndex, wb and sheet. Their
 * merged regions use fixed sheet row indices, which assume the five header rows come first and the
 * material block starts at sheet row 5. The tax flag picks which price and label are written, and
 * id is passed to each material's quantity lookup.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

/**
 * 选用定价
 *    - 导出
 *
 * <br>Package:com.drametia.atom.shell.project.material
 * <br>ClassName:XMCSExcelExporter
 */
public class XMCSExcelExporter {

	// 导出的材料列表
	private List<Material> selMates = new ArrayList<Material>();

	// 是否导出含税价格
	private boolean exportATax;

	// 查询数量用的ID
	private long id;

	/**
	 * Each export call replaces these with a new workbook and sheet. Every row-building method
	 * needs initBookSheet to have run first.
	 */
	private HSSFWorkbook wb;
	private HSSFSheet sheet;

	// 当前行号，由createARow递增
	private int rowIndex;

	// Excel样式
	private HSSFCellStyle csTitle; // 标题
	private HSSFCellStyle csBold; // 表头
	private HSSFCellStyle csNormal; // 字符串标准样式
	private HSSFCellStyle csNumber2; // 2位小数样式
	private HSSFCellStyle csNumber3; // 3位小数样式

	/**
	 * The materials are copied into the exporter's own list, so later changes to the caller's list
	 * do not alter what is exported. When CollectionUtil reports the input empty, nothing is
	 * copied and exportRows writes no detail block.
	 */
	public XMCSExcelExporter(List<Material> selectMates, boolean exportATax, long id) {
		if (!CollectionUtil.isEmpty(selectMates)) {
			selMates.addAll(selectMates);
		}
		this.exportATax = exportATax;
		this.id = id;
	}

	// 初始化工作簿、表页
	private void initBookSheet() {
		wb = new HSSFWorkbook();

		// 样式
		this.createStyles();

		// createStyles has to run after wb exists, because styles and fonts belong to the workbook
		// rather than to the sheet.
		sheet = wb.createSheet();
		HSSFPrintSetup printSetup = sheet.getPrintSetup();
		printSetup.setPaperSize(HSSFPrintSetup.A4_PAPERSIZE); // 纸张设置
		printSetup.setLandscape(true);                        // 页面打印方向  true：横向；false：纵向
		printSetup.setScale((short) 90);                      // 打印比例：默认100%
		// POI margins are in inches: 0.7874 inch is 2 cm top and bottom, and 0.3937 inch is 1 cm
		// left and right.
		sheet.setMargin(HSSFSheet.TopMargin, 0.7874015748031495D); // 页边距
		sheet.setMargin(HSSFSheet.BottomMargin, 0.7874015748031495D); // 页边距
		sheet.setMargin(HSSFSheet.LeftMargin, 0.39370078740157477D); // 页边距
		sheet.setMargin(HSSFSheet.RightMargin, 0.39370078740157477D); // 页边距
		// Resetting here makes a repeated export start again at sheet row 0 in the new workbook.
		this.rowIndex = 0;

		// 项目基本情况、序号
		sheet.setColumnWidth(0, 2048);

		// 材料名称
		sheet.setColumnWidth(1, 1280);

		// Column widths are in 1/256 of a character width, so 3840 is 15 characters, 2304 is 9 and
		// 2048 is 8.
		sheet.setColumnWidth(2, 3840); // 合并列

		// 主要规格参数、建议品牌
		sheet.setColumnWidth(3, 3840);

		// 数量
		sheet.setColumnWidth(4, 2304);

		// 单位
		sheet.setColumnWidth(5, 2304);

		// 单价(元)
		sheet.setColumnWidth(6, 3072);

		// 小计(元)
		sheet.setColumnWidth(7, 2560);

		// 技术性、经济性分析
		sheet.setColumnWidth(8, 3072); // 合并列

		sheet.setColumnWidth(9, 3072); // 合并列

		// 项目主管部门审查意见
		sheet.setColumnWidth(10, 2304); // 合并列 10 - 14

		sheet.setColumnWidth(11, 2304);

		sheet.setColumnWidth(12, 3072);

		// Only columns 0 to 13 get a width, so column 14, which the merges reach, keeps the sheet
		// default.
		sheet.setColumnWidth(13, 2304);

	}

	// 初始Excel化的样式
	private void createStyles() {

		// 标题
		csTitle = wb.createCellStyle();
		HSSFFont fTitle = this.createFont("黑体", (short) 16, false, false);
		csTitle.setFont(fTitle);
		csTitle.setAlignment(HorizontalAlignment.CENTER); // 水平居中(对齐)
		csTitle.setVerticalAlignment(VerticalAlignment.CENTER); // 上下居中(对齐)

		// 表头
		csBold = wb.createCellStyle();
		// The header style wraps text, so labels containing "\r\n" display on two lines inside
		// their bordered cell.
		HSSFFont boldFont = this.createFont("宋体", (short) 10, true, false);
		csBold.setFont(boldFont);
		csBold.setAlignment(HorizontalAlignment.CENTER); // 水平居中(对齐)
		csBold.setVerticalAlignment(VerticalAlignment.CENTER); // 上下居中(对齐)
		csBold.setWrapText(true);
		csBold.setBorderTop(BorderStyle.THIN);
		csBold.setBorderBottom(BorderStyle.THIN);
		csBold.setBorderLeft(BorderStyle.THIN);
		csBold.setBorderRight(BorderStyle.THIN);

		// 字符串标准样式
		csNormal = wb.createCellStyle();
		// normalFont is shared by csNormal, csNumber2 and csNumber3, so changing it changes all
		// three styles.
		HSSFFont normalFont = this.createFont("宋体", (short) 10, false, false);
		csNormal.setFont(normalFont);
		csNormal.setAlignment(HorizontalAlignment.CENTER); // 水平居中(对齐)
		csNormal.setVerticalAlignment(VerticalAlignment.CENTER); // 上下居中(对齐)
		csNormal.setWrapText(true);
		csNormal.setBorderTop(BorderStyle.THIN);
		csNormal.setBorderBottom(BorderStyle.THIN);
		csNormal.setBorderLeft(BorderStyle.THIN);
		csNormal.setBorderRight(BorderStyle.THIN);

		// 2位小数样式
		csNumber2 = wb.createCellStyle();
		csNumber2.setFont(normalFont);
		csNumber2.setAlignment(HorizontalAlignment.RIGHT); // 水平居右(对齐)
		csNumber2.setVerticalAlignment(VerticalAlignment.CENTER); // 上下居中(对齐)
		csNumber2.setWrapText(true);
		csNumber2.setBorderTop(BorderStyle.THIN);
		csNumber2.setBorderBottom(BorderStyle.THIN);
		csNumber2.setBorderLeft(BorderStyle.THIN);
		csNumber2.setBorderRight(BorderStyle.THIN);
		// The built-in format only changes how a value is displayed. The stored double keeps full
		// precision, so the subtotal and SUM formulas work on unrounded values.
		csNumber2.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));

		// 3位小数样式
		csNumber3 = wb.createCellStyle();
		csNumber3.setFont(normalFont);
		csNumber3.setAlignment(HorizontalAlignment.RIGHT); // 水平居右(对齐)
		csNumber3.setVerticalAlignment(VerticalAlignment.CENTER); // 上下居中(对齐)
		csNumber3.setWrapText(true);
		csNumber3.setBorderTop(BorderStyle.THIN);
		csNumber3.setBorderBottom(BorderStyle.THIN);
		csNumber3.setBorderLeft(BorderStyle.THIN);
		csNumber3.setBorderRight(BorderStyle.THIN);
		csNumber3.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.000"));
	}

	// 导出
	public void export(String fileName) {

		// 初始工作簿,表单,样式
		this.initBookSheet();

		// 导出表头信息
		this.exportHeaders();

		// 导出rows
		this.exportRows();

		// 导出footer
		this.exportFooters();

		// 关闭、保存文件
		this.saveExcleFile(fileName);
	}

	// 关闭、保存文件
	private void saveExcleFile(String fileName) {
		FileOutputStream fileOut = null;
		try {
			 // The file is opened only after every row is built, and FileOutputStream replaces any
			 // existing file at that path.
			 fileOut = new FileOutputStream(fileName);
	         // The success notice is reached only if write returns without throwing.
	         wb.write(fileOut);

	         // 提示成功
			Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS, "导出成功", "成功导出到" + fileName);

		} catch (FileNotFoundException e) {
			// Both failure paths show the same dialog and return without rethrowing, so export
			// returns normally either way.
			DialogAssistant.openInfomation("导出文件出错");
			return;
		} catch (IOException e) {
			DialogAssistant.openInfomation("导出文件出错");
			return;
		} finally {
			// Runs after success and after both failures, so the stream is closed on every path.
			IOUtil.close(fileOut);
		}
	}

	// 标题(5行)
	private void exportHeaders() {

		// 附件(1行)
		HSSFRow row1 = this.createARow();
		// 15 * 27 / 20 gives a height of 20.25 points for the attachment row.
		row1.setHeightInPoints((float)15 * (float)27/(float)20);
		HSSFCell cell = row1.createCell(0); 
		cell.setCellValue("附件"); 

		// 标题(1行)
		HSSFRow row2 = this.createARow();
		row2.setHeightInPoints(27);
		HSSFCell cell2 = row2.createCell(0); 
		cell2.setCellValue("厦门市财政投资建设项目缺项材料选用审批表");
		cell2.setCellStyle(csTitle);
		
		// 2行A-O列合并
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 14));

		// 表头(3行)
		HSSFRow[] rows = new HSSFRow[3];
		// These are sheet rows 2, 3 and 4, which the hard-coded merge indices below refer to.
		for (int i = 0; i < rows.length; i++) {
			 rows[i] = this.createARow(); 
			 rows[i].setHeightInPoints(23.75F);
		}

		// cell
		HSSFCell[][] cells = new HSSFCell[3][15];
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 15; j++) {
				 // Each of the 15 columns gets a bordered cell, so merged regions show complete
				 // borders even where only the first cell holds text.
				 cells[i][j] = createACell(rows[i], j, csNormal);
			}
		}

		// 项目基本情况
		sheet.addMergedRegion(new CellRangeAddress(2, 4, 0, 0)); // 3-5行A列
		// In row 2, B–C holds the project-name label and D–J is left blank for the name; K–L holds
		// the approval-number label and M–O is left blank for its value.
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 1, 2)); // 3行B-C列
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 3, 9)); // 3行D-J列
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 10, 11)); // 3行K-L列
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 12, 14)); // 3行M-O列
		cells[0][0].setCellValue("项目基本情况");
		cells[0][0].setCellStyle(csBold);
		cells[0][1].setCellValue("立项批复项目名称");
		cells[0][10].setCellValue("立项批复文号");

		// 项目基本情况-数据(1行)
		sheet.addMergedRegion(new CellRangeAddress(3, 3, 1, 2)); // 4行B-C列
		sheet.addMergedRegion(new CellRangeAddress(3, 3, 3, 6)); // 4行D-G列
		sheet.addMergedRegion(new CellRangeAddress(3, 3, 8, 9)); // 4行I-J列
		sheet.addMergedRegion(new CellRangeAddress(3, 3, 10, 11)); // 4行K-L列
		sheet.addMergedRegion(new CellRangeAddress(3, 3, 12, 14)); // 4行M-O列
		// In row 3, B–C, H and K–L carry labels, while D–G, I–J and M–O stay blank for entry.
		cells[1][1].setCellValue("项目主管部门");
		cells[1][7].setCellValue("建设单位");
		cells[1][10].setCellValue("施工单位");

		// 数据
		sheet.addMergedRegion(new CellRangeAddress(4, 4, 1, 2)); // 5行B-C列
		sheet.addMergedRegion(new CellRangeAddress(4, 4, 3, 6)); // 5行D-G列
		sheet.addMergedRegion(new CellRangeAddress(4, 4, 8, 9)); // 5行I-J列
		sheet.addMergedRegion(new CellRangeAddress(4, 4, 10, 11)); // 5行K-L列
		sheet.addMergedRegion(new CellRangeAddress(4, 4, 12, 14)); // 5行M-O列
		// After these labels are set, the whole third header row (sheet row 4) is given zero
		// height. Its cells and merges stay in the file but are not shown.
		cells[2][1].setCellValue("项目批复金额\r\n（万元）");
		cells[2][7].setCellValue("项目预算\r\n（万元）");
		cells[2][10].setCellValue("项目合同金额\r\n（万元）");

		// 隐藏表头第3行
		rows[2].setZeroHeight(true);
	}

	/**
	 * Later code overrides this style on label cells by setting csBold.
	 */
	private HSSFCell createACell(HSSFRow row, int col, HSSFCellStyle style) { 
		 HSSFCell cell = row.createCell(col); 
		 cell.setCellStyle(style); 
		 return cell; 
	}

	// 创建字体
	private HSSFFont createFont(String name, short height, boolean bold, boolean italic) {
		HSSFFont font = wb.createFont();
		font.setFontName(name);
		font.setFontHeightInPoints(height);
		font.setItalic(italic);
		font.setBold(bold);

		return font;
	}

	// 导出每行明细
	private void exportRows() {
		// With no materials no rows are added, so rowIndex is still 5 when exportFooters starts.
		if (CollectionUtil.isEmpty(selMates)) {
			return;
		}

		// 行
		HSSFRow[] rows = new HSSFRow[selMates.size() + 3];

		// 新增行
		for (int i = 0; i < rows.length; i++) {
			 rows[i] = this.createARow();
			 rows[i].setHeightInPoints(23.75F);
		}

		// cell
		HSSFCell[][] cells = new HSSFCell[selMates.size() + 3][15];
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 15; j++) {
				 cells[i][j] = createACell(rows[i], j, csNormal);
			}
		}

		// "含税单价"还是"不含税单价" - 动态
		String prefixPrice = exportATax? "含税" : "不含税";

		// 选用定价情况
		sheet.addMergedRegion(new CellRangeAddress(5, 6, 0, 0)); // 6-7行A列
		// Indices in cells are relative to the block, so cells[0] is sheet row 5 and cells[i + 2]
		// is sheet row i + 7, matching the merges.
		cells[0][0].setCellValue("选用定价情况");
		cells[0][0].setCellStyle(csBold);

		// 材料名称
		sheet.addMergedRegion(new CellRangeAddress(5, 6, 1, 2)); // 6-7行B-C列
		cells[0][1].setCellValue("材料名称");
		cells[0][1].setCellStyle(csBold);

		// 建设单位意见
		sheet.addMergedRegion(new CellRangeAddress(5, 5, 3, 9)); // 6行D-J列
		cells[0][3].setCellValue("建设单位意见");
		cells[0][3].setCellStyle(csBold);

		// 项目主管部门审查意见
		sheet.addMergedRegion(new CellRangeAddress(5, 6, 10, 14)); // 6-7行K-O列
		cells[0][10].setCellValue("项目主管部门审查意见");
		cells[0][10].setCellStyle(csBold);

		// 主要规格参数、建议品牌
		cells[1][3].setCellValue("主要规格参数、建议品牌");
		cells[1][3].setCellStyle(csBold);

		// 数量
		cells[1][4].setCellValue("数量");
		cells[1][4].setCellStyle(csBold);

		// 单位
		cells[1][5].setCellValue("单位");
		cells[1][5].setCellStyle(csBold);

		// "含税单价(元)"还是"不含税单价(元)" - 动态
		cells[1][6].setCellValue(prefixPrice + "单价\r\n(元)");
		cells[1][6].setCellStyle(csBold);
		
		// 小计(元)
		cells[1][7].setCellValue("小计\r\n(元)");
		cells[1][7].setCellStyle(csBold);
		
		// 技术性、经济性分析
		sheet.addMergedRegion(new CellRangeAddress(6, 6, 8, 9)); // 7行I-J列
		cells[1][8].setCellValue("技术性、经济性分析");
		cells[1][8].setCellStyle(csBold);

		// rows
		for (int i = 0; i < selMates.size(); i++) {
			// Each material fills block row i + 2, and its sequence number is written as text
			// starting at 1.
			Material mate = selMates.get(i);

			// 序号
			cells[ i + 2 ][0].setCellValue(String.valueOf(i + 1));

			// *材料名称
			cells[ i + 2 ][1].setCellValue(StringUtil.getStringWhetherNull(mate.getName()));
			sheet.addMergedRegion(new CellRangeAddress( i + 7, i + 7, 1, 2)); //i+8行B-C列

			// *主要规格参数、建议品牌
			cells[ i + 2 ][3].setCellValue(StringUtil.getStringWhetherNull(mate.getMspec()));

			// 数量
			cells[ i + 2 ][4].setCellValue(mate.getAllQty(id));
			// The quantity comes from getAllQty with the exporter's id and is displayed with three
			// decimals.
			cells[ i + 2 ][4].setCellStyle(csNumber3);

			// *单位
			cells[ i + 2 ][5].setCellValue(StringUtil.getStringWhetherNull(mate.getCalcUnit()));

			// *单价（元）
			double price = this.exportATax? mate.getaTMarketPrice() : mate.getbTMarketPrice();
			// The same flag chose the column label, so the heading and the price type always
			// agree.
			cells[ i + 2 ][6].setCellValue(price);
			cells[ i + 2 ][6].setCellStyle(csNumber2);
			
			// 小计(元)
			cells[ i + 2 ][7].setCellFormula("E" + (i + 8) + "*G" + (i + 8));
			// The subtotal formula set just before is live. Excel rows are 1-based, so sheet row i
			// + 7 is row i + 8; for i = 0 it reads E8*G8, quantity times unit price.
			cells[ i + 2 ][7].setCellStyle(csNumber2);

			// 技术性、经济性分析
			sheet.addMergedRegion(new CellRangeAddress(i + 7, i + 7, 8, 9)); //i+8行I-J列
		}

		// 合计
		cells[rows.length - 1][0].setCellValue("合计");
		// The total sits in the last block row, which is sheet row n + 7.
		cells[rows.length - 1][0].setCellStyle(csBold);
		
		// -
		cells[rows.length - 1][1].setCellValue("-");
		sheet.addMergedRegion(new CellRangeAddress(selMates.size() + 7, selMates.size() + 7, 1, 2)); //合计行B-C列

		// -
		cells[rows.length - 1][3].setCellValue("-");

		// 数量:-
		cells[rows.length - 1][4].setCellValue("-");

		// -
		cells[rows.length - 1][5].setCellValue("-");

		// 单价（元）:-
		cells[rows.length - 1][6].setCellValue("-");
		
		// 小计(元)
		cells[rows.length - 1][7].setCellFormula("SUM(H8:H" + (selMates.size() + 7) + ")");
		// The sum covers Excel rows 8 to n + 7, exactly the detail rows. For 3 materials it is
		// SUM(H8:H10), ending just above the total in Excel row 11.
		cells[rows.length - 1][7].setCellStyle(csNumber2);
		
		// 技术性、经济性分析:-
		cells[rows.length - 1][8].setCellValue("-");
		sheet.addMergedRegion(new CellRangeAddress(selMates.size() + 7, selMates.size() + 7, 8, 9)); //合计行I-J列
	}

	// 导出签名页、注释等(5行)
	private void exportFooters() {
		// 行
		HSSFRow[] rows = new HSSFRow[4];

		// 新增行
		for (int i = 0; i < rows.length; i++) {
			 // After this loop rowIndex points just past these four 40-point rows, so rowIndex - 4
			 // through rowIndex - 1 below address exactly them.
			 rows[i] = this.createARow();
			 rows[i].setHeightInPoints(40);
		}

		// cell
		HSSFCell[][] cells = new HSSFCell[rows.length][15];
		// The footer style is a copy of csNormal without top and bottom borders, so the four
		// signature rows read as one block with side borders only.
		HSSFCellStyle cs = wb.createCellStyle();
		cs.cloneStyleFrom(csNormal);
		cs.setBorderTop(BorderStyle.NONE);
		cs.setBorderBottom(BorderStyle.NONE);
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 15; j++) {
				 cells[i][j] = createACell(rows[i], j, cs); 
			}
		}

		// 签署意见
		sheet.addMergedRegion(new CellRangeAddress(rowIndex - 4, rowIndex - 1, 0, 2)); // 签署意见4行A-C列
		cells[0][0].setCellValue("签署意见");
		cells[0][0].setCellStyle(csBold);

		// 建设单位、项目主管部门签章区
		sheet.addMergedRegion(new CellRangeAddress(rowIndex - 4, rowIndex - 3, 3, 9)); // 签署意见前2行D-J列
		// Starts at sheet row 7, the first material row, so the review-opinion column K–O runs
		// from the details down into the signature area; with no materials it covers only the
		// first two signature rows.
		sheet.addMergedRegion(new CellRangeAddress(Math.min(7, rowIndex - 4), rowIndex - 3, 10, 14)); // 8行至签署意见第2行K-O列

		// The third and fourth signature rows hold the seal and date text in columns D and K. Each
		// is merged across D–J and K–O.
		sheet.addMergedRegion(new CellRangeAddress(rowIndex - 2, rowIndex - 2, 3, 9)); // 签署意见第3行D-J列
		sheet.addMergedRegion(new CellRangeAddress(rowIndex - 2, rowIndex - 2, 10, 14)); // 签署意见第3行K-O列
		sheet.addMergedRegion(new CellRangeAddress(rowIndex - 1, rowIndex - 1, 3, 9)); // 签署意见第4行D-J列
		sheet.addMergedRegion(new CellRangeAddress(rowIndex - 1, rowIndex - 1, 10, 14)); // 签署意见第4行K-O列

		// 单位公章
		cells[2][3].setCellValue("       单位公章：");
		
		// …… 年 …… 月 …… 日
		cells[3][3].setCellValue("                                      年   月   日");

		// 单位公章
		cells[2][10].setCellValue("     单位公章：");
		
		// …… 年 …… 月 …… 日
		cells[3][10].setCellValue("                          年   月   日");

		// 注
		HSSFRow row = this.createARow();
		// The note row is appended after the signature rows, so the final merge's rowIndex - 1
		// means this row, not the last signature row.
		row.setHeightInPoints(23.75F);
		
		// "注:"合并15列
		HSSFCellStyle cs2 = wb.createCellStyle();
		cs2.cloneStyleFrom(cs);
		// cs2 comes from the footer style but is left-aligned, has a top border and no side
		// borders, so the note sits under a line across the form.
		cs2.setAlignment(HorizontalAlignment.LEFT);
		cs2.setBorderTop(BorderStyle.THIN);
		cs2.setBorderLeft(BorderStyle.NONE);
		cs2.setBorderRight(BorderStyle.NONE);
		for (int i = 0; i < 15; i++) {
			HSSFCell cell = createACell(row, i, cs2); 
			// Only the first cell holds the text; the merge over columns 0–14 displays it across
			// the full width.
			if (i == 0) {
				cell.setCellValue("注:1、本表适用于单项材料总价20万及以上且占该标段建安投资1%及以上的缺项材料。"
						+ "2.此表应另附评审小组意见。3.片区开发建设项目缺项材料的项目主管部门审查意见，由所在片区指挥部负责填写。");
			}
		}

		// 行1-15合并
		sheet.addMergedRegion(new CellRangeAddress(rowIndex - 1, rowIndex - 1, 0, 14));
	}

	// 创建行
	private HSSFRow createARow() {
		// The post-increment returns the current index and then advances it, so each call appends
		// directly below the last row created.
		return sheet.createRow(rowIndex++);
	}

 }
