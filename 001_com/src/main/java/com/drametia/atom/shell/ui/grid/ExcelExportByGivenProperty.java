/*
 * Fills the supplementary-material template workbook with one row per Material and writes it to a
 * path the caller chooses. The constructor loads the template from the system data path; if that
 * fails, wb stays null and the rest of setup is skipped. Setup then caches the cell style of each
 * header cell in row 1 and adds a category drop-down to column 4. export writes the material rows
 * and saves the file, so it relies on the template having loaded and its styles having been
 * cached.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

/**
 * 补充材料 导出excel到指定位置
 *
 */
public class ExcelExportByGivenProperty {
    private List<Material> materials;
    private HSSFWorkbook wb;
    private HSSFSheet sheet;
    /**
     * Index of the next row createARow makes; initBookSheet moves it from 0 to 1, so the first
     * material lands in row 1, the row the styles were read from.
     */
    private int rowIndex;
    /**
     * Header label to workbook cell-style index, read from template row 1.
     */
    private Map<String, Short> cellStyleCaches = new HashMap<String, Short>();
    private static final String[] HEADERS ={"材料编码","材料名称","材料规格","单位","材料类别","材料价格"};
    /**
     * Choices offered in the column 4 drop-down.
     */
    private static final String[] MATE_TYPE = {"水泥、外加剂","木材、竹材","黑色金属","有色金属","金属制品","建筑五金","砌块、砖、瓦","建筑石、砂、灰、石膏","饰面材料","建筑门窗","玻璃与陶瓷","建筑塑料及橡胶","建筑油漆、涂料及粘胶剂","化工材料","其他防腐材料","其他吸音、保温隔热、耐火材料","其他防水材料","管材","管件及配件","法兰","阀门","暖卫器具","通风空调器材","电线、电缆、网线","线槽、桥架及架空线路器材","仪表及附件","高低压电器","日用电器","灯具及配件","消防系统","电讯器材","楼宇智能器材","设备类","其他材料","混凝土、砂浆配合比材料及预制件","园林苗木","人工及机械"};
    private static final String FILE_NAME = "补充材料模板.xls";

    public ExcelExportByGivenProperty(List<Material> materials) {
        super();
        this.materials = materials;
        readExcel();
        if(wb == null){
        	return;
        }
        rowIndex =0;
        initBookSheet();
        initCellCombo();
	}

	private void initCellCombo() {
		DVConstraint constraint = DVConstraint.createExplicitListConstraint(MATE_TYPE);
		// Zero-based rows 2 through materials.size() inclusive, column 4 only; e.g. 3 materials
		// cover rows 2 and 3.
		CellRangeAddressList regions = new CellRangeAddressList(2,materials.size(), 4, 4);
		HSSFDataValidation dataValidation = new HSSFDataValidation(regions, constraint);
		sheet.addValidationData(dataValidation);
	}

    private void initBookSheet() {
	sheet = wb.getSheetAt(0);
	HSSFRow row = sheet.getRow(1);
	// With no header row or no materials, no styles are cached and rowIndex stays 0; exportRows
	// also returns on an empty list, so no style is looked up.
	if(row == null || CollectionUtil.isEmpty(materials))return;
	int i =0;
	for (Iterator<?> it =  row.iterator(); it.hasNext(); ) {
		HSSFCell cell = (HSSFCell) it.next();
		HSSFCellStyle cellStyle = cell.getCellStyle();
		// The k-th stored cell of row 1 is keyed by HEADERS[k], so the template's header order
		// must match HEADERS.
		cellStyleCaches.put(HEADERS[i], cellStyle.getIndex());
		i++;
	}
	rowIndex ++;
    }
  
    /**
     * Needs a loaded template, since both steps use wb.
     */
    public void export(String fileName) {
	   exportRows();
	   saveExcleFile(fileName);
    }


    /**
	 * 读取导入模板文件 
	 */
    private void readExcel() {
	InputStream is = null;
	try {
	    is = new FileInputStream(SystemPathInfo.getSystemDataFilePath() +FILE_NAME );
	    HSSFWorkbook book = new HSSFWorkbook(new POIFSFileSystem(is));
	    if(book != null){
	    	this.wb = book;
	    }
	
	} catch (FileNotFoundException e) {
		DialogAssistant.openInfomation(e.getMessage());
	} catch (IOException e) {
		DialogAssistant.openInfomation(e.getMessage());
	}finally{
		closeInputStream(is);
	}
    }

    /**
     * 关闭文件输入流
     *
     */
	private void closeInputStream(InputStream is) {
		if(is == null)return;
		try {
			is.close();
		} catch (IOException e) {
			DialogAssistant.openInfomation(e.getMessage());
		}
	}

	/**
     * 保存成文件
     * @param fileName 全路径
     */
	private void saveExcleFile( String fileName) {
		FileOutputStream fileOut =null;
		try {
			fileOut = new FileOutputStream(fileName);
			wb.write(fileOut);
			// The success notice appears only after the workbook was fully written.
			Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS, "导出成功","成功导出到"+fileName);
		} catch (FileNotFoundException e) {
			DialogAssistant.openInfomation("导出文件出错");
		} catch (IOException e) {
			DialogAssistant.openInfomation("导出文件出错");
		}finally{
			closeOutputStream(fileOut);
		}
	}
	
	/**
	 * 关闭输出流
	 */
	private void closeOutputStream(FileOutputStream fileOut) {
		if(fileOut == null)return;
		try {
			fileOut.close();
		} catch (IOException e) {
			DialogAssistant.openInfomation(e.getMessage());
		}
	}
    
    private void exportRows() {
	if(CollectionUtil.isEmpty(materials))return;
	for (Material material : materials) {
	    HSSFRow row = createARow();
	    createCell(row,0,material.getCode());
	    createCell(row,1,material.getName());
	    createCell(row,2,material.getMspec());
	    createCell(row,3,material.getCalcUnit());
	    // Category is left blank for the user to pick from the drop-down.
	    createCell(row,4,"");
	    createCell(row,5, material.getMarketPrice());
	}
    }

    /**
     * 取模板表头行中对应列的单元格样式
     */
    private HSSFCellStyle getCellStyle(int index){
	// Requires initBookSheet to have cached this header; the Short is unboxed in the call below.
	Short styleIndex = cellStyleCaches.get(HEADERS[index]);
	return wb.getCellStyleAt(styleIndex);
    }

    private HSSFCell createCell(HSSFRow row,int col,String val){
	HSSFCell cell = row.createCell(col);
	cell.setCellValue(val);
	cell.setCellStyle(getCellStyle(col));
	return cell;
    }

    /**
     * Numeric counterpart of the text overload; both apply the header's style.
     */
    private HSSFCell createCell(HSSFRow row,int col,double val){
	HSSFCell cell = row.createCell(col);
	cell.setCellValue(val);
	cell.setCellStyle(getCellStyle(col));
	return cell;
    }

    
    private HSSFRow createARow(){
	return sheet.createRow(rowIndex++);
    }

    /**
     * @return the wb
     */
    public HSSFWorkbook getWb() {
        // Null when the template could not be read.
        return wb;
    }
}
