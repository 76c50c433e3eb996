/*
 * Finds the title row of a POI sheet and turns the rows below it into maps from column title to
 * cell text, keeping only rows whose configured columns hold valid values. The constructor keeps
 * the SimpleXlsHeader whose operation is "price". readExcel then gathers titles and column indexes
 * through HeaderAnalyzer, marks the price column and finds the row where data starts. The caller
 * sets the name, spec and other price column titles; setPriceName reruns the data read, so the
 * names it depends on should be set before it. A row with no serial number, a name and no price
 * values is merged into the previous saved row.
 */
package com.drametia.atom.shell.project.material.excel.utils;

import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.project.material.excel.entity.SimpleXlsHeader;
import com.drametia.atom.shell.xls.model.CellType;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class MyExcelUtils {

    private Workbook wb;
    private Sheet sheet;
    private List<CellDescriptor> cellDescriptors;
    private final HeaderAnalyzer analyzer = new HeaderAnalyzer();
    private String[] titleNames;
    /**
     * Parallel to titleNames: slot 0 is a placeholder ("" and 0), and slot i + 1 holds the title
     * and column index of the i-th header cell.
     */
    private int[] position;
    /**
     * Rebuilt on each readExcelData call.
     */
    private List<Map<String, Object>> dataList;
    /**
     * Index of the title row found by goCommon; data starts on the row after it, and it stays 0
     * when no row matches.
     */
    private int startRow;
    private String snoName = "序号";
    private String mcName;

    private String specName;
    private String unitName;
    private String priceName;
    private String fxName;
    private String jzName;
    private String fjCtrlPriceName;
    /**
     * Stays null when no header has operation "price"; readExcelTitle expects it to be set.
     */
    private SimpleXlsHeader priceHeader;

    public MyExcelUtils(Workbook wb, List<SimpleXlsHeader> headers) {
        this.wb = wb;
        for (SimpleXlsHeader xlsHeader : headers) {
            if ("price".equals(xlsHeader.getOperation())) {
                priceHeader = xlsHeader;
                break;
            }
        }
    }

    public Workbook getWb() {
        return wb;
    }

    /**
     * Also replaces the sheet used by setPriceName and readExcelData, without reading its titles.
     */
    public Sheet getSheet(String sheetName) {
        sheet = wb.getSheet(sheetName);
        return sheet;
    }

    /**
     * Must run before readExcelData, so that titleNames, position and startRow belong to this
     * sheet.
     */
    public void readExcel(Sheet sheet) {
        this.sheet = sheet;
        this.readExcelTitle(sheet);
    }

    public String[] getTitleNames() {
        return titleNames;
    }

    public int[] getPosition() {
        return position;
    }

    public String getSnoName() {
        return snoName;
    }

    public void setSnoName(String snoName) {
        this.snoName = snoName;
    }

    public String getMcName() {
        return mcName;
    }

    public void setMcName(String mcName) {
        this.mcName = mcName;
    }

    public String getSpecName() {
        return specName;
    }

    public void setSpecName(String specName) {
        this.specName = specName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getPriceName() {
        return priceName;
    }

    public void setPriceName(String priceName) {
        this.priceName = priceName;
        // Setting the price title also rebuilds dataList from the current sheet and column titles.
        this.readExcelData(sheet);
    }

    public String getFxName() {
        return fxName;
    }

    public void setFxName(String fxName) {
        this.fxName = fxName;
    }

    public String getJzName() {
        return jzName;
    }

    public void setJzName(String jzName) {
        this.jzName = jzName;
    }

    public String getFjCtrlPriceName() {
        return fjCtrlPriceName;
    }

    public void setFjCtrlPriceName(String fjCtrlPriceName) {
        this.fjCtrlPriceName = fjCtrlPriceName;
    }

    public void readExcelData() {
        this.readExcelData(sheet);
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    private void readExcelTitle(Sheet sheet) {
        this.cellDescriptors = analyzer.findHeaderCellDescriptor(sheet);

        this.position = new int[cellDescriptors.size() + 1];
        this.titleNames = new String[cellDescriptors.size() + 1];
        titleNames[0] = "";
        position[0] = 0;
        for (int i = 0; i < cellDescriptors.size(); i++) {
            // Equal titles get numbered suffixes: two columns titled "单价" become "单价_1" and
            // "单价_2".
            int num = 1;
            for (int j = i + 1; j < cellDescriptors.size(); j++) {
                CellDescriptor start = cellDescriptors.get(i);
                CellDescriptor end = cellDescriptors.get(j);
                // 有相同的列名称，则标记出来
                if (start.getHeaderName().equals(end.getHeaderName())) {
                    start.setHeaderName(start.getHeaderName() + "_" + num++);
                    end.setHeaderName(end.getHeaderName() + "_" + num);
                }

            }
        }
        for (int i = 1; i < cellDescriptors.size() + 1; i++) {
            CellDescriptor header = cellDescriptors.get(i - 1);
            String headerName = header.getHeaderName();
            titleNames[i] = headerName.trim();
            position[i] = header.getColumnIndex();
            Set<String> priceTitles = priceHeader.getMatchTitles();
            // When several titles are in the price header's match set, the last one wins.
            if (priceTitles.contains(headerName)) {
                priceName = headerName;
            }
        }


        // names drops the placeholder slot, so names[j] pairs with position[j + 1].
        String[] names = new String[titleNames.length - 1];
        System.arraycopy(titleNames, 1, names, 0, names.length);
        this.goCommon(sheet, names);

    }

    /**
     * Takes the first row whose cells within the first names.length + 1 columns are all known
     * titles. Missing cells are skipped, and only the first column may hold empty text. For titles
     * 序号, 名称 and 单价, a row reading "序号 | 名称 | 单价" matches.
     */
    private void goCommon(Sheet sheet, String[] names) {
        // 找到所有单元格都与标题一致的行，作为数据起始行
        int allRows = sheet.getLastRowNum();
        for (int i = 0; i < allRows; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            int lastCellNum = row.getLastCellNum();
            boolean isAll = true;
            // With 3 titles, only columns 0 to 3 are checked.
            lastCellNum = lastCellNum > names.length + 1 ? names.length + 1 : lastCellNum;
            for (int j = 0; j < lastCellNum; j++) {
                Cell cell = row.getCell(j);
                if (cell == null) {
                    continue;
                }
                String value = CellType.getCellValue(cell, CellType.getCellType(cell));

                if (StringUtil.isStringEmptyOrNull(value) && j == 0) {
                    continue;
                }
                List<String> titleList = Arrays.asList(names);
                if (!titleList.contains(value)) {
                    isAll = false;
                    break;
                }

            }
            if (isAll) {
                this.startRow = i;
                return;
            }
        }
    }

    private List<Map<String, Object>> readExcelData(Sheet sheet) {
        int allRows = sheet.getLastRowNum();
        // Returns null and leaves dataList as it was when no titles have been read.
        if (titleNames == null || titleNames.length == 0) {
            return null;
        }
        String[] names = new String[titleNames.length - 1];
        System.arraycopy(titleNames, 1, names, 0, names.length);
        this.dataList = new ArrayList<>();
        // Reads from the row after startRow through getLastRowNum inclusive.
        for (int i = startRow + 1; i < allRows + 1; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            boolean canSave = true;

            for (int j = 0; j < names.length; j++) {
                int column = position[j + 1];
                Cell cell = row.getCell(column);
                if (cell == null) {
                    // A missing cell leaves that title out of the map, and the later checks treat
                    // it as empty.
                    continue;
                }
                String name = names[j].trim();
                String value = CellType.getCellValue(cell, CellType.getCellType(cell));
                // The first invalid value stops the row and marks it not to be saved.
                canSave = this.isLegalValue(name, value);
                if (!canSave) {
                    break;
                }
                map.put(name.trim(), value);
            }


            // isLeagalRowMap itself adds the row to dataList or merges it into the last saved row.
            canSave = this.isLeagalRowMap(dataList, names, map, canSave);


        }
        return this.dataList;
    }

    /**
     * Drops a row when all configured columns are empty, or when its serial number is not numeric.
     */
    private boolean isLeagalRowMap(List<Map<String, Object>> mapList, String[] names, Map<String, Object> map, boolean canSave) {
        //判断配置的各列是否有值
        if (canSave && map != null) {
            canSave = false;
            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                if (!StringUtil.isEmpty(map.get(name))) {
                    canSave = true;

                    break;
                }
            }
            if (!canSave) {
                return canSave;
            }

            String strSno = (String) map.get(snoName);
            // "1" or "2.0" pass; text such as "a)" drops the row.
            if (!StringUtil.isEmpty(strSno) && !NumberUtil.isDouble(strSno)) {
                canSave = false;
            }

            if (!canSave) {
                return canSave;
            }
            //合并单元格必须是序号为空，名称有值，单价，拆旧系数，分线区价没有值
            if (StringUtil.isEmpty(map.get(snoName)) && !StringUtil.isEmpty(map.get(mcName))
                    && StringUtil.isEmpty(map.get(priceName)) && StringUtil.isEmpty(map.get(jzName))
                    && StringUtil.isEmpty(map.get(fxName)) && StringUtil.isEmpty(map.get(fjCtrlPriceName))) {

                // Continuation rows append their name and spec text to the last saved row, e.g.
                // "电缆" then "24芯" gives "电缆24芯"; with nothing saved yet the row is dropped.
                if (!CollectionUtil.isEmpty(mapList)) {
                    Map<String, Object> oldmap = mapList.get(mapList.size() - 1);
                    String firstName = (String) oldmap.get(mcName);
                    String lastName = (String) map.get(mcName);
                    oldmap.put(mcName, StringUtil.getStringWhetherNull(firstName) + StringUtil.getStringWhetherNull(lastName));

                    String firstSpec = (String) oldmap.get(specName);
                    String lastSpec = (String) map.get(specName);
                    oldmap.put(specName, StringUtil.getStringWhetherNull(firstSpec) + StringUtil.getStringWhetherNull(lastSpec));
                }
            } else {

                //单价有值，或已配置全部价格列时保存当前行
                if (!StringUtil.isEmpty(map.get(priceName)) ||
                        (!StringUtil.isEmpty(jzName) && !StringUtil.isEmpty(fxName)
                                && !StringUtil.isEmpty(fjCtrlPriceName))) {
                    mapList.add(map);
                }
            }
        }
        return canSave;
    }

    /**
     * A blank title is always rejected. For any other title an empty value is legal; a non-empty
     * value must be numeric only in the price, jzName and fjCtrlPriceName columns, and in the
     * fxName column once ± and % are removed, so "±5%" is read as "5". Other columns accept any
     * text.
     */
    private boolean isLegalValue(String name, String value) {
        if (StringUtil.isStringEmptyOrNull(name)) {
            return false;
        }

        if (!StringUtil.isStringEmptyOrNull(priceName) && name.equals(priceName)) {
            if (!StringUtil.isStringEmptyOrNull(value) && !NumberUtil.isDouble(value)) {
                return false;
            }
        } else {
            if (!StringUtil.isStringEmptyOrNull(jzName) && name.equals(jzName)) {
                if (!StringUtil.isStringEmptyOrNull(value)) {
                    if (!NumberUtil.isDouble(value)) {
                        return false;
                    }
                }
            }
            //可能带有±和%，去掉后须能解析出数字
            if (!StringUtil.isStringEmptyOrNull(fxName) && name.equals(fxName)) {
                if (!StringUtil.isStringEmptyOrNull(value)) {
                    String val = value.replace("±", "").replace("%", "");
                    if (!NumberUtil.isDouble(val)) {
                        return false;
                    }
                }
            }
            if (!StringUtil.isStringEmptyOrNull(fjCtrlPriceName) && name.equals(fjCtrlPriceName)) {
                if (!StringUtil.isStringEmptyOrNull(value) && !NumberUtil.isDouble(value)) {
                    return false;
                }
            }
        }


        return true;
    }
}
