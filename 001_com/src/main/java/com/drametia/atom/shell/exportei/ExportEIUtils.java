/*
 * Fills one sheet of an Excel (.xls, HSSF) economic-indicator report template with project data.
 * The template workbook is copied from the workbench path to a target path, and
 * deleteOtherTemplates then reloads that file and keeps only the sheet named by the template type.
 * The export methods then write project features, cost indicators, group quantities, material
 * quantities and step costs into fixed rows and columns of that sheet. The template type string
 * picks each block's row range through the start/end lookups, and several ranges are derived from
 * others. Template cells are matched to data by checking whether the cell text starts with a data
 * key, and resetAllFormulaCell re-evaluates formulas once the values are in place.
 */
package com.drametia.atom.shell.exportei;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.commonservice.jjzb.model.SheetProjCha;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Static helpers only; there are no fields, so nothing is kept between calls and the sheet passed
 * in is the only shared state.
 */
public class ExportEIUtils {
	public static String getEIDB4OPath(){
		// The suffix is appended directly to the workbench path without adding a separator.
		return SystemPathInfo.getAreaWorkBenchPath() + "SystemData/JJZB.dat";
	}
	
	public static String getEITemplatePath(){
		return SystemPathInfo.getAreaWorkBenchPath() + "SystemData/JJZB.xls";
	}
	
	/**
	 * Loads the whole workbook into memory and closes the file stream before returning; a missing
	 * file or any read error is rethrown as a new exception with a fixed message.
	 */
	public static HSSFWorkbook getEITemplateFile(String templatePath) throws FileNotFoundException,IOException{
		FileInputStream fileInput = null;
		POIFSFileSystem fileSystem = null;
		HSSFWorkbook templateFile = null;
		
		try {
			fileInput = new FileInputStream(templatePath);
	        POIFSFileSystem poifs=new POIFSFileSystem(fileInput);
	        // The finally block still runs after this return and closes the file, which is fine
	        // because the POI file system has already read the stream in full.
	        return new HSSFWorkbook(poifs);
		}catch(FileNotFoundException e){
			throw new FileNotFoundException("经济指标报表模板文件不存在！");
		}catch (IOException e) {
			throw new IOException("经济指标报表导出失败！");
		}finally{
			ExportEIUtils.closeInputStream(fileInput);
			fileSystem = null;
			templateFile = null;
		}
	}
	
	/**
	 * Writes the workbook to the target path, creating the file or truncating an existing one; the
	 * stream is closed in finally whether or not the write succeeds.
	 */
	public static void writeEITemplateFile2TargetPath(HSSFWorkbook templateFile,String targetPath) throws FileNotFoundException,IOException {
		FileOutputStream fileOutput = null;
		
		try {
			fileOutput = new FileOutputStream(targetPath);
			templateFile.write(fileOutput);
		}catch(FileNotFoundException e){
			throw new FileNotFoundException("经济指标报表模板文件不存在！");
		}catch (IOException e) {
			throw new IOException("经济指标报表导出失败！");
		}finally{
			ExportEIUtils.closeOutputStream(fileOutput);
		}
		
	}
	
	/**
	 * Copies the template file byte for byte to the target path, so that the copy can later be
	 * trimmed and filled without touching the template itself.
	 */
	public static void copyEITemplateFile2TargetPath(String targetPath) throws FileNotFoundException,IOException{
		FileInputStream fileInput = null;
		BufferedInputStream bufferedInput = null;
		FileOutputStream fileOutput = null;
		
		try {
			String templatePath = ExportEIUtils.getEITemplatePath();
			
			fileInput = new FileInputStream(templatePath);
			bufferedInput = new BufferedInputStream(fileInput);
			fileOutput = new FileOutputStream(targetPath);
			
			int realSize = 0;
			byte[] bufferData = new byte[1024];
			// read returns the number of bytes actually read, which can be fewer than 1024 on the
			// last chunk, so only realSize bytes are written; a 2500-byte file is copied as 1024,
			// 1024 and 452 bytes before read returns -1.
			while((realSize=bufferedInput.read(bufferData))!=-1){
				fileOutput.write(bufferData,0,realSize);
			}
		}catch(FileNotFoundException e){
			throw new FileNotFoundException("经济指标报表模板文件不存在！");
		}catch (IOException e) {
			throw new IOException("经济指标报表导出失败！");
		}finally {
			ExportEIUtils.closeInputStream(fileInput);
			ExportEIUtils.closeInputStream(bufferedInput);
			ExportEIUtils.closeOutputStream(fileOutput);
		}

	}	
	
	/**
	 * Reloads the workbook at templatePath, removes every sheet whose name is not exactly
	 * templateType, and writes the result back to the same path, so it is meant to run on the copy
	 * made by copyEITemplateFile2TargetPath.
	 */
	public static void deleteOtherTemplates(String templatePath,String templateType) throws FileNotFoundException,IOException{
		HSSFWorkbook templateFile = ExportEIUtils.getEITemplateFile(templatePath);

		if (templateFile!=null){
			// Removing a sheet shifts the indexes of later sheets, so the loop runs from the end;
			// with sheets [A, B, C] and B kept, index 2 removes C, index 1 keeps B, and index 0
			// removes A.
			for(int i=templateFile.getNumberOfSheets()-1;i>=0;i--){
				String sheetName = templateFile.getSheetName(i);
				if (!sheetName.equals(templateType)){
					templateFile.removeSheetAt(i);
				}
			}
			ExportEIUtils.writeEITemplateFile2TargetPath(templateFile, templatePath);	
		}
	}
	
	/**
	 * Closes quietly: a failing close is swallowed, so an exception thrown from the caller's try
	 * block is not replaced by one from its finally block.
	 */
	private static void closeInputStream(InputStream input){
		try {
			if(input!=null){
				input.close();
			}
		}catch(IOException e){
			input = null;
		}
	}
	
	/**
	 * Same quiet close as closeInputStream, for output streams.
	 */
	private static void closeOutputStream(OutputStream output){
		try {
			if(output!=null){
				output.close();
			}
		}catch(IOException e){
			output = null;
		}
	}
	
	/**
	 * Fills the project-feature block, rows 2 through the type's end row; for "建筑燃气" the end row
	 * is 5, so rows 2, 3, 4 and 5 are visited.
	 */
	public static void exportPeojectFeature(HSSFSheet template,String templateType,List<SheetProjCha> lstSheetProjCha){
		if(lstSheetProjCha == null || lstSheetProjCha.size() <= 0){
			return;
		}
		int endIndex = ExportEIUtils.getEndIndexOfProjectFeature(templateType);
		// 0 marks a template type with no known layout, and the sheet is then left unchanged.
		if(endIndex == 0){
			return;
		}
		for(int i=2;i<=endIndex;i++){
			ExportEIUtils.exportPeojectFeature(templateType,template,i,lstSheetProjCha);	
		}	
	}

	/**
	 * Applies the per-type cell layout to one row; the if blocks are not exclusive, so one row can
	 * be written by several of them, for example "市政-路灯(1)" row 3 gets columns 1, 10 and 17. The
	 * template must contain this row and the referenced cells.
	 */
	private static void exportPeojectFeature(String templateType,HSSFSheet template,int rowIndex,List<SheetProjCha> lstSheetProjCha){
		HSSFRow row = template.getRow(rowIndex);
		
		if(templateType.equals("市政-给水(1)")||
		   templateType.equals("市政-燃气(1)")||
		   templateType.equals("市政-路灯(1)")||
		   templateType.equals("建筑安装")||
		   templateType.equals("建筑电气")||
		   templateType.equals("建筑燃气")||
		   templateType.equals("建筑给排水")||
		   templateType.equals("建筑智能化")||
		   templateType.equals("建筑消防")||
		   templateType.equals("安装通风空调")){
			ExportEIUtils.setProjectFeature2Cell(row,1,lstSheetProjCha);
			ExportEIUtils.setProjectFeature2Cell(row,10,lstSheetProjCha);
		}
		
		if(templateType.equals("市政-路灯(1)")){
			if(rowIndex==3){
				ExportEIUtils.setProjectFeature2Cell(row,17,lstSheetProjCha);
			}
		}
		
		if(templateType.equals("建筑安装")||
			templateType.equals("建筑电气")||
			templateType.equals("建筑燃气")||
			templateType.equals("建筑给排水")||
			templateType.equals("建筑智能化")||
			templateType.equals("建筑消防")||
			templateType.equals("安装通风空调")
		){
			if(rowIndex==2){
				ExportEIUtils.setProjectFeature2Cell(row,5,lstSheetProjCha);
			}
		}
		
		if(templateType.equals("建筑装饰")||
		   templateType.equals("单独装饰")){
			// For the two decoration types, rows 2 to 4 hold name/content cell pairs (1→4, 7→12,
			// 18→19), and rows 5 to 10 hold single label cells in columns 1 and 10.
			if(rowIndex>4){
				ExportEIUtils.setProjectFeature2Cell(row,1,lstSheetProjCha);
				ExportEIUtils.setProjectFeature2Cell(row,10,lstSheetProjCha);
			}else{
				ExportEIUtils.setPaojectFeature2Cell(row.getCell(1),row.getCell(4),lstSheetProjCha);
				ExportEIUtils.setPaojectFeature2Cell(row.getCell(7),row.getCell(12),lstSheetProjCha);
				ExportEIUtils.setPaojectFeature2Cell(row.getCell(18),row.getCell(19),lstSheetProjCha);
			}
		}	
		
		if(templateType.equals("建安工程")){
			// For "建安工程", rows 2 and 3 use name/content pairs (1→4, 7→10, 17→19), and rows 4 to 12
			// use single label cells.
			if(rowIndex>3){
				ExportEIUtils.setProjectFeature2Cell(row,1,lstSheetProjCha);
				ExportEIUtils.setProjectFeature2Cell(row,10,lstSheetProjCha);
			}else{
				ExportEIUtils.setPaojectFeature2Cell(row.getCell(1),row.getCell(4),lstSheetProjCha);
				ExportEIUtils.setPaojectFeature2Cell(row.getCell(7),row.getCell(10),lstSheetProjCha);
				ExportEIUtils.setPaojectFeature2Cell(row.getCell(17),row.getCell(19),lstSheetProjCha);			
			}
		}
		if(templateType.equals("道路") ||
		   templateType.equals("桥梁")||
		   templateType.equals("排水")||
		   templateType.equals("园林")){
			ExportEIUtils.setProjectFeature2Cell(row,1,lstSheetProjCha);
		}
		// "排水" also has a second label in column 9, but only on row 4.
		if(templateType.equals("排水")){
			if(rowIndex == 4){
				ExportEIUtils.setProjectFeature2Cell(row,9,lstSheetProjCha);
			}
		}
	}
	
	/**
	 * Replaces a label cell with the matched feature name plus its content; a blank cell, or one
	 * that matches no feature, stays as it is. For example, a label "Height (m)" with feature
	 * "Height" and content "24" becomes "Height 24", so any text after the feature name is
	 * dropped.
	 */
	private static void setProjectFeature2Cell(HSSFRow row,int cellIndex,List<SheetProjCha> lstSheetProjCha){
		HSSFCell cell = row.getCell(cellIndex);
		HSSFRichTextString richTextString = cell.getRichStringCellValue();
		if(richTextString == null){
			return;
		}
		String cellValue = richTextString.getString();
		if(cellValue == null || cellValue.trim().equals("")){
			return;
		}
		
		String projectFeature = ExportEIUtils.getProjectFeature(cellValue,lstSheetProjCha);
		if(projectFeature != null){
			cell.setCellValue(new HSSFRichTextString(projectFeature));
		}
	}
	
	/**
	 * Returns "name content" for the first feature in list order whose name prefixes featureName,
	 * or null when none does. A null content gives an empty string, so the result then ends in a
	 * space, such as "Height ".
	 */
	private static String getProjectFeature(String featureName,List<SheetProjCha> lstSheetProjCha){
		String projectFeature = null;
		
		for(SheetProjCha sheetProjCha:lstSheetProjCha){
			if(featureName.startsWith(sheetProjCha.getProjCha())){
				String content = (sheetProjCha.getContent()==null)?"":sheetProjCha.getContent();
				projectFeature = sheetProjCha.getProjCha() + " " + content;
				break;
			}
		}
		
		return projectFeature;
	}
	
	/**
	 * Unlike setProjectFeature2Cell, the name cell is left alone and the value goes into a
	 * separate content cell. That cell is always overwritten once the name cell has text: with the
	 * matched content, or with an empty string when nothing matches or the content is null.
	 */
	private static void setPaojectFeature2Cell(HSSFCell nameCell,HSSFCell contentCell,List<SheetProjCha> lstSheetProjCha){
		HSSFRichTextString richTextString = nameCell.getRichStringCellValue();
		if(richTextString == null){
			return;
		}
		String nameCellValue = richTextString.getString();
		if(nameCellValue == null || nameCellValue.trim().equals("")){
			return;
		}
		
		String contentCellValue = ExportEIUtils.getFeatureContent(nameCellValue,lstSheetProjCha);
		if(contentCellValue != null){
			contentCell.setCellValue(new HSSFRichTextString(contentCellValue));
		}else{
			contentCell.setCellValue(new HSSFRichTextString(""));
		}
	}
	
	/**
	 * Returns the raw content of the first prefix match in list order, which can itself be null.
	 */
	private static String getFeatureContent(String featureName,List<SheetProjCha> lstSheetProjCha){
		String featureContent = null;
		for(SheetProjCha sheetProjCha:lstSheetProjCha){
			if(featureName.startsWith(sheetProjCha.getProjCha())){
				featureContent = sheetProjCha.getContent();
				break;
			}
		}
		return featureContent;
	}
	
	/**
	 * Last row of the project-feature block for each template type; 0 means the type is unknown
	 * and callers skip it.
	 */
	private static int getEndIndexOfProjectFeature(String templateType){
		if(templateType.equals("建筑燃气")){
			return 5;
		}else if(templateType.equals("市政-给水(1)")||
				templateType.equals("市政-燃气(1)")||
				templateType.equals("建筑给排水")
		){
			return 6;
		}else if(templateType.equals("市政-路灯(1)")||
				templateType.equals("建筑安装")||
				templateType.equals("园林")
		){
			return 7;
		}else if(templateType.equals("建筑电气")||
				templateType.equals("建筑智能化")||
				templateType.equals("建筑消防")
		){
			return 8;
		}else if(templateType.equals("安装通风空调")||
				templateType.equals("道路")||
				templateType.equals("桥梁")||
				templateType.equals("排水")
		){
			return 9;
		}else if(templateType.equals("建筑装饰")||
				templateType.equals("单独装饰")
		){
			return 10;
		}else if(templateType.equals("建安工程")){
			return 12;
		}else{
			return 0;
		}
	}
	
	/**
	 * Writes count+1 cost rows starting at the type's start row, and list element i goes to row
	 * startIndex+i. The list order must therefore follow the template rows, and the list needs at
	 * least 6 entries (7 for "建安工程"), or get throws IndexOutOfBoundsException. For "建筑燃气" the
	 * start row is 9, so rows 9 to 14 are filled.
	 */
	public static void exportCostIndicator(HSSFSheet template,String templateType,List<CostIndicator> lstCostIndicator){
		if(lstCostIndicator == null || lstCostIndicator.size() <= 0){
			return;
		}
		
		int startIndex = ExportEIUtils.getStartIndexOfCostIndicator(templateType);
		if(startIndex == 0){
			return;
		}
		int count = 5;
		if(templateType.equals("建安工程")){
			count = 6;
		}
		for(int i=0;i<=count;i++){
			int rowIndex = startIndex + i;
			HSSFRow row = template.getRow(rowIndex);
			CostIndicator costIndicator = lstCostIndicator.get(i);
			ExportEIUtils.setCostIndicator2Row(costIndicator,row,templateType);
		}
	}
	
	/**
	 * A value is written only when both the cell exists and the value is non-null; otherwise the
	 * template's value stays. "建安工程" shifts the rate columns and adds a sixth rate in column 20.
	 */
	private static void setCostIndicator2Row(CostIndicator costIndicator,HSSFRow row,String templateType){
		if(row.getCell(5) != null && costIndicator.getAmount()!=null){
			row.getCell(5).setCellValue(costIndicator.getAmount().doubleValue());
		}
		if(row.getCell(8) != null && costIndicator.getUnitIndicator()!=null){
			row.getCell(8).setCellValue(costIndicator.getUnitIndicator().doubleValue());
		}
		if(row.getCell(10) != null && costIndicator.getTotalCostRate()!=null){
			row.getCell(10).setCellValue(costIndicator.getTotalCostRate().doubleValue());
		}
		if(templateType.equals("建安工程")){
			if(row.getCell(11) != null && costIndicator.getLaborFeeRate()!=null){
				row.getCell(11).setCellValue(costIndicator.getLaborFeeRate().doubleValue());
			}
			if(row.getCell(13) != null && costIndicator.getMaterialFeeRate()!=null){
				row.getCell(13).setCellValue(costIndicator.getMaterialFeeRate().doubleValue());
			}
			if(row.getCell(16) != null && costIndicator.getMachineFeeRate()!=null){
				row.getCell(16).setCellValue(costIndicator.getMachineFeeRate().doubleValue());
			}
			if(row.getCell(18) != null && costIndicator.getManageFeeRate()!=null){
				row.getCell(18).setCellValue(costIndicator.getManageFeeRate().doubleValue());
			}
			if(row.getCell(19) != null && costIndicator.getProfitRate()!=null){
				row.getCell(19).setCellValue(costIndicator.getProfitRate().doubleValue());
			}
			if(row.getCell(20) != null && costIndicator.getOtherRate()!=null){
				row.getCell(20).setCellValue(costIndicator.getOtherRate().doubleValue());
			}
		}else{
			if(row.getCell(12) != null && costIndicator.getLaborFeeRate()!=null){
				row.getCell(12).setCellValue(costIndicator.getLaborFeeRate().doubleValue());
			}
			if(row.getCell(16) != null && costIndicator.getMaterialFeeRate()!=null){
				row.getCell(16).setCellValue(costIndicator.getMaterialFeeRate().doubleValue());
			}
			if(row.getCell(18) != null && costIndicator.getMachineFeeRate()!=null){
				row.getCell(18).setCellValue(costIndicator.getMachineFeeRate().doubleValue());
			}
			if(row.getCell(19) != null && costIndicator.getManageFeeRate()!=null){
				row.getCell(19).setCellValue(costIndicator.getManageFeeRate().doubleValue());
			}
			if(row.getCell(20) != null && costIndicator.getProfitRate()!=null){
				row.getCell(20).setCellValue(costIndicator.getProfitRate().doubleValue());
			}
		}
	}
	
	/**
	 * First row of the cost block; the group, material and step ranges are also based on this row.
	 */
	private static int getStartIndexOfCostIndicator(String templateType){
		if(templateType.equals("建筑燃气") || 
	       templateType.equals("建筑给排水")){
			return 9;
		}else if(templateType.equals("市政-给水(1)")||
				templateType.equals("市政-燃气(1)")||
				templateType.equals("市政-路灯(1)")||
				templateType.equals("建筑安装")||
				templateType.equals("园林")
		){
			return 10;
		}else if(templateType.equals("建筑电气")||
				templateType.equals("建筑智能化")||
				templateType.equals("建筑消防")
		){
			return 11;
		}else if(templateType.equals("安装通风空调")||
				templateType.equals("道路")||
				templateType.equals("桥梁")||
				templateType.equals("排水")
		){
			return 12;
		}else if(templateType.equals("建筑装饰")||
				templateType.equals("单独装饰")
		){
			return 13;
		}else if(templateType.equals("建安工程")){
			return 15;
		}else{
			return 0;
		}
	}
		
	/**
	 * Visits each row of the group block and matches its column-1 label to a map key by prefix;
	 * for "建筑燃气" that is rows 17 to 19.
	 */
	public static void exportGrpQtyIndicator(HSSFSheet template,String templateType,Map<String,QtyCostIndicator> mapGrpQtyIndicator){
		if(mapGrpQtyIndicator == null || mapGrpQtyIndicator.keySet().size() <= 0){
			return;
		}
		
		int startIndex = ExportEIUtils.getStartIndexOfGrpIndicator(templateType);
		int endIndex = ExportEIUtils.getEndIndexOfGrpIndicator(templateType);
		// Either bound being 0 means the type is unknown.
		if(startIndex == 0 || endIndex == 0){
			return;
		}
		
		for(int i=startIndex;i<=endIndex;i++){
			HSSFRow row = template.getRow(i);
			ExportEIUtils.exportGrpQtyIndicator(templateType,row,i,mapGrpQtyIndicator);
		}
	}
	
	/**
	 * Zero values are skipped, so those cells keep whatever the template holds. Each getter is
	 * unboxed with doubleValue, so every field of a matched indicator must be non-null, and row
	 * cell 1 must contain text.
	 */
	private static void exportGrpQtyIndicator(String templateType,HSSFRow row,int rowIndex,Map<String,QtyCostIndicator> mapGrpQtyIndicator){
		String cellGroupName = row.getCell(1).getRichStringCellValue().getString();
		String groupName = ExportEIUtils.getIndicatorName(cellGroupName,mapGrpQtyIndicator.keySet());
		if(groupName == null){
			return;
		}
		
		QtyCostIndicator qtyCostIndicator = mapGrpQtyIndicator.get(groupName);
		if(qtyCostIndicator == null){
			return;
		}
		
		if(templateType.equals("建筑安装")){
			if(qtyCostIndicator.getAmount().doubleValue() != 0d){
				row.getCell(3).setCellValue(qtyCostIndicator.getAmount().doubleValue());
			}
			if(qtyCostIndicator.getAmountIndicator().doubleValue() != 0d){
				row.getCell(5).setCellValue(qtyCostIndicator.getAmountIndicator().doubleValue());
			}
		}else if(templateType.equals("建安工程")){
			// On "建安工程" sheets, quantity columns are filled only through row 37; rows after that
			// receive only amount columns 9 and 11.
			if(rowIndex<=37){
				if(qtyCostIndicator.getQty().doubleValue() != 0d){
					row.getCell(3).setCellValue(qtyCostIndicator.getQty().doubleValue());
				}
				if(qtyCostIndicator.getQtyIndicator().doubleValue() != 0d){
					row.getCell(6).setCellValue(qtyCostIndicator.getQtyIndicator().doubleValue());
				}
			}
			if(qtyCostIndicator.getAmount().doubleValue() != 0d){
				row.getCell(9).setCellValue(qtyCostIndicator.getAmount().doubleValue());
			}
			if(qtyCostIndicator.getAmountIndicator().doubleValue() != 0d){
				row.getCell(11).setCellValue(qtyCostIndicator.getAmountIndicator().doubleValue());
			}
			
		}else{
			if(qtyCostIndicator.getQty().doubleValue() != 0d){
				row.getCell(3).setCellValue(qtyCostIndicator.getQty().doubleValue());
			}
			if(qtyCostIndicator.getQtyIndicator().doubleValue() != 0d){
				row.getCell(6).setCellValue(qtyCostIndicator.getQtyIndicator().doubleValue());
			}
			if(qtyCostIndicator.getAmount().doubleValue() != 0d){
				row.getCell(9).setCellValue(qtyCostIndicator.getAmount().doubleValue());
			}
			if(qtyCostIndicator.getAmountIndicator().doubleValue() != 0d){
				row.getCell(11).setCellValue(qtyCostIndicator.getAmountIndicator().doubleValue());
			}
		}
	}
	
	/**
	 * The group block starts 8 rows after the cost block start (9 for "建安工程"), which leaves two
	 * rows after the 6 (or 7) cost rows; for "建筑燃气", cost rows 9–14 give a group start of 17. An
	 * unknown type stays 0.
	 */
	private static int getStartIndexOfGrpIndicator(String templateType){
		int startIndex = ExportEIUtils.getStartIndexOfCostIndicator(templateType);
		if(startIndex != 0){
			if(templateType.equals("建安工程")){
				startIndex = startIndex + 9;
			}else{
				startIndex = startIndex + 8;
			}
		}
		return startIndex;
	}

	/**
	 * Last group row per type; 0 for unknown types.
	 */
	private static int getEndIndexOfGrpIndicator(String templateType){
		if(templateType.equals("建筑燃气")){
			return 19;
		}else if(templateType.equals("建筑给排水")||
				templateType.equals("安装通风空调")
		){
			return 23;
		}else if(templateType.equals("市政-给水(1)")){
			return 24;
		}else if(templateType.equals("市政-燃气(1)")||
				templateType.equals("建筑安装")||
				templateType.equals("园林")
		){
			return 25;
		}else if(templateType.equals("建筑智能化")||
				templateType.equals("建筑消防")
		){
			return 26;
		}else if(templateType.equals("建筑电气")||
				templateType.equals("道路")
		){
			return 27;
		}else if(templateType.equals("市政-路灯(1)")||
				templateType.equals("排水")
		){
			return 29;
		}else if(templateType.equals("单独装饰")){
			return 31;
		}else if(templateType.equals("桥梁")){
			return 32;
		}else if(templateType.equals("建筑装饰")){
			return 35;
		}else if(templateType.equals("建安工程")){
			return 44;
		}else{
			return 0;
		}
	}	

	/**
	 * The material block starts on the same row as the group block but ends at its own row,
	 * because material names sit in other columns of those same rows; for "建筑燃气" that is rows 17
	 * to 21.
	 */
	public static void exportMaterialQtyIndicator(HSSFSheet template,String templateType,Map<String,Double> mapMaterialQtyIndicator){
		if(mapMaterialQtyIndicator == null || mapMaterialQtyIndicator.keySet().size() <= 0){
			return;
		}
		
		int startIndex = ExportEIUtils.getStartIndexOfGrpIndicator(templateType);
		int endIndex = ExportEIUtils.getEndIndexOfMaterialIndicator(templateType);
		if(startIndex == 0 || endIndex == 0){
			return;
		}
		
		for(int i=startIndex;i<=endIndex;i++){
			HSSFRow row = template.getRow(i);
			ExportEIUtils.exportMaterialQtyIndicator(templateType,row,mapMaterialQtyIndicator);
		}
	}
	
	/**
	 * Every type reads a material name from column 17 and writes its value to column 20; "建筑安装"
	 * also has a second pair, 9→14.
	 */
	private static void exportMaterialQtyIndicator(String templateType,HSSFRow row,Map<String,Double> mapMaterialQtyIndicator){
		if(templateType.equals("建筑安装")){
			ExportEIUtils.setMaterialIndicator2Cell(row, 9, 14, mapMaterialQtyIndicator);
		}
		
		ExportEIUtils.setMaterialIndicator2Cell(row, 17, 20, mapMaterialQtyIndicator);
	}
	
	/**
	 * The name cell must exist and hold text, and the matched map value must be non-null for
	 * doubleValue; zero values are not written.
	 */
	private static void setMaterialIndicator2Cell(HSSFRow row,int nameIndex,int indicatorIndex,Map<String,Double> mapMaterialQtyIndicator){
		String cellGroupName = row.getCell(nameIndex).getRichStringCellValue().getString();
		String groupName = ExportEIUtils.getIndicatorName(cellGroupName,mapMaterialQtyIndicator.keySet());
		if(groupName == null){
			return;
		}
		
		Double materialQtyIndicator = mapMaterialQtyIndicator.get(groupName);
		if(materialQtyIndicator.doubleValue() != 0d){
			row.getCell(indicatorIndex).setCellValue(materialQtyIndicator.doubleValue());
		}
	}
	
	/**
	 * Last material row per type; 0 for unknown types.
	 */
	private static int getEndIndexOfMaterialIndicator(String templateType){
		if(templateType.equals("建筑燃气")){
			return 21;
		}else if(templateType.equals("单独装饰")){
			return 23;
		}else if(templateType.equals("建筑智能化") ||
				templateType.equals("园林") ||
				templateType.equals("建筑装饰")
		){
			return 30;
		}else if(templateType.equals("建筑安装")){
			return 31;
		}else if(templateType.equals("市政-给水(1)")){
			return 32;
		}else if(templateType.equals("市政-燃气(1)") ||
				templateType.equals("建筑电气") ||
				templateType.equals("建筑消防") ||
				templateType.equals("道路") ||
				templateType.equals("桥梁")
		){
			return 33;
		}else if(templateType.equals("市政-路灯(1)")){
			return 34;
		}else if(templateType.equals("排水")){
			return 35;
		}else if(templateType.equals("建筑给排水") ||
				templateType.equals("安装通风空调")
		){
			return 36;
		}else if(templateType.equals("建安工程")){
			return 52;
		}else{
			return 0;
		}
	}
	
	/**
	 * Rows start to end-1 hold named step costs, and their amounts are summed; the end row
	 * receives the remainder, total minus that sum. For example, a total of 1000 with matched rows
	 * of 600 and 300 puts 100 in the remainder row, and with indicatorQuantity 50 its indicator is
	 * 2.0.
	 */
	public static void exportStepCostIndicator(HSSFSheet template,String templateType,Map<String,QtyCostIndicator> mapStepCostIndicator,double total,double indicatorQuantity){
		if(mapStepCostIndicator == null || mapStepCostIndicator.keySet().size() <= 0){
			return;
		}
		
		int startIndex = ExportEIUtils.getStartIndexOfStepCostIndicator(templateType);
		int endIndex = ExportEIUtils.getEndIndexOfStepCostIndicator(templateType);
		if(startIndex == 0 || endIndex == 0){
			return;
		}
		
		double subTotal = 0d;
		// The strict < keeps the end row out of this loop so it can take the remainder.
		for(int i=startIndex;i<endIndex;i++){
			HSSFRow row = template.getRow(i);
			subTotal += ExportEIUtils.exportStepCostIndicator(templateType,row,mapStepCostIndicator);
		}
		
		HSSFRow otherRow = template.getRow(endIndex);
		ExportEIUtils.exportStepCostIndicator(templateType,otherRow,total,subTotal,indicatorQuantity);
	}
	
	/**
	 * Writes one named step-cost row and returns its amount for the subtotal. An unmatched label
	 * returns 0, so that row does not reduce the remainder; the Double amount is unboxed on return
	 * and must be non-null.
	 */
	private static double exportStepCostIndicator(String templateType,HSSFRow row,Map<String,QtyCostIndicator> mapStepCostIndicator){
		String cellCostName = row.getCell(1).getRichStringCellValue().getString();
		String stepCostName = ExportEIUtils.getIndicatorName(cellCostName, mapStepCostIndicator.keySet());
		if(stepCostName == null){
			return 0d;
		}
		
		QtyCostIndicator qtyCostIndicator = mapStepCostIndicator.get(stepCostName);
		if(qtyCostIndicator == null){
			return 0d;
		}	
		if(templateType.equals("建筑安装")){
			if(qtyCostIndicator.getAmount().doubleValue() != 0d){
				row.getCell(3).setCellValue(qtyCostIndicator.getAmount().doubleValue());
			}
			if(qtyCostIndicator.getAmountIndicator().doubleValue() != 0d){
				row.getCell(5).setCellValue(qtyCostIndicator.getAmountIndicator().doubleValue());
			}
		}else{
			if(qtyCostIndicator.getAmount().doubleValue() != 0d){
				row.getCell(9).setCellValue(qtyCostIndicator.getAmount().doubleValue());
			}
			if(qtyCostIndicator.getAmountIndicator().doubleValue() != 0d){
				row.getCell(11).setCellValue(qtyCostIndicator.getAmountIndicator().doubleValue());
			}
		}
		return qtyCostIndicator.getAmount();
	}
	
	/**
	 * Writes the remainder row. A zero remainder writes nothing, and the per-unit value is skipped
	 * when indicatorQuantity is 0, which keeps Infinity or NaN out of the cell; both values are
	 * rounded to 4 decimals.
	 */
	private static void exportStepCostIndicator(String templateType,HSSFRow row,double total,double subTotal,double indicatorQuantity){
		double amount = total - subTotal;
		if(templateType.equals("建筑安装")){
			if(amount != 0d){
				row.getCell(3).setCellValue(ExportEIUtils.roundFourDecimal(amount));
				if(indicatorQuantity != 0d){
					row.getCell(5).setCellValue(ExportEIUtils.roundFourDecimal(amount / indicatorQuantity));//保留4位小数，四舍五入
				}
			}
		}else{
			if(amount != 0d){
				row.getCell(9).setCellValue(ExportEIUtils.roundFourDecimal(amount));//保留4位小数，四舍五入
				if(indicatorQuantity != 0d){
					row.getCell(11).setCellValue(ExportEIUtils.roundFourDecimal(amount / indicatorQuantity));//保留4位小数，四舍五入
				}
			}
		}
	}
	
	/**
	 * First row of the step-cost block per type; 0 for unknown types.
	 */
	private static int getStartIndexOfStepCostIndicator(String templateType){
		if(templateType.equals("建筑燃气")||
		   templateType.equals("建筑智能化")){
			return 32;
		}else if(templateType.equals("市政-给水(1)")||
				templateType.equals("市政-燃气(1)")||
				templateType.equals("市政-路灯(1)")||
				templateType.equals("建筑安装")||
				templateType.equals("园林")
		){
			return 33;
		}else if(templateType.equals("建筑电气")||
				templateType.equals("建筑消防")
		){
			return 34;
		}else if(templateType.equals("建筑给排水")||
				templateType.equals("道路")||
				templateType.equals("桥梁")||
				templateType.equals("排水")
		){
			return 35;
		}else if(templateType.equals("建筑装饰")||
				templateType.equals("单独装饰")
		){
			return 36;
		}else if(templateType.equals("安装通风空调")){
			return 38;
		}else if(templateType.equals("建安工程")){
			return 45;
		}else{
			return 0;
		}
	}
	
	/**
	 * The end row is the start row plus a per-type offset, and it is the remainder row. The
	 * default +1 gives one named row, while "道路" has start 35 and end 41, so rows 35 to 40 are
	 * named and row 41 is the remainder.
	 */
	private static int getEndIndexOfStepCostIndicator(String templateType){
		int startIndex = ExportEIUtils.getStartIndexOfStepCostIndicator(templateType);
		if(startIndex == 0){
			return startIndex;
		}else if(templateType.equals("单独装饰")||
				templateType.equals("排水")){
			return startIndex + 2;
		}else if(templateType.equals("建筑装饰")){
			return startIndex + 4;
		}else if(templateType.equals("建安工程")){
			return startIndex + 3;
		}else if(templateType.equals("道路")){
			return startIndex + 6;
		}else if(templateType.equals("桥梁")){
			return startIndex + 8;
		}else{
			return startIndex + 1;
		}
	}
	
	/**
	 * Returns the first key, in the set's iteration order, that is a prefix of the cell text, or
	 * null when none is. For map key sets without a fixed order, two keys that are both prefixes
	 * (such as "Steel" and "Steel bar") can give either one.
	 */
	private static String getIndicatorName(String cellIndicatorName,Set<String> keySetIndicatorName){
		String indicatorName = null;
		Iterator iterator = keySetIndicatorName.iterator();
		
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			if(cellIndicatorName.startsWith(key)){
				indicatorName = key;
				break;
			}
		}
		
		return indicatorName;
	}
	
	/**
	 * Re-evaluates the formula cells in column 14 (column 7 for "建筑安装"), from the group start row
	 * through the step-cost remainder row, so their cached results reflect the values just
	 * written. It should therefore run after the export methods. Cells that are not formulas are
	 * left alone.
	 */
	public static void resetAllFormulaCell(HSSFSheet template,String templateType){
		int startIndex = ExportEIUtils.getStartIndexOfGrpIndicator(templateType);
		int endIndex = ExportEIUtils.getEndIndexOfStepCostIndicator(templateType);
		
		HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(template.getWorkbook());
		
		for(int i=startIndex;i<=endIndex;i++){
			int cellIndex = 14;
			if(templateType.equals("建筑安装")){
				cellIndex = 7;
			}
			HSSFRow row = template.getRow(i);
			HSSFCell formulaCell = row.getCell(cellIndex);
			if(formulaCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA){
				evaluator.evaluateFormulaCell(formulaCell);			
			}
			
		}

	}
	
	/**
	 * Rounds to 4 decimals with Math.round, so halves go toward positive infinity: 1.23456 →
	 * 12345.6 → 12346 → 1.2346, and -1.00005 → -10000.5 → -10000 → -1.0.
	 */
	private static double roundFourDecimal(double doubleNum){
		return Math.round(doubleNum*10000.0) / 10000.0;	
	}
}
