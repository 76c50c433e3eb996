/*
 * Builds the import settings panel for spreadsheet imports on top of ImportComposite. The
 * constructor and setFilePath follow the same order: take the Workbook, decide from its sheet
 * names whether it is the "(厦门)" layout, then run initData. initData picks the cost quota, the fee
 * level and the category, and fills the project name from the file name. A check box replaces the
 * control price button, and callers read it through isCaptionType.
 */
package com.drametia.mole.molemanager.filemanage.importproject.composite;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.mole.molemanager.filemanage.util.ImportProjectExcelUtil;
import com.drametia.mole.molemanager.importproject.ImportComposite;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ImportExcelComposite extends ImportComposite {

    private Button btnCaptionType;
    //是否单位工程
    private boolean isDrametia;
    //是否厦门格式BLR
    private boolean isXM;
    //打开表格灌入时直接把book传过来
    private Workbook book;

    public ImportExcelComposite(Composite parent, String filePath, int style, Workbook book, boolean isDrametia) {
        super(parent, filePath, style);
        this.isDrametia = isDrametia;
        this.book = book;
        // isXM must be set before initData, because initData picks XM17 or FJ17 from it.
        isXM = isXMExcel(book);
        initData(filePath);
    }


    @Override
    protected void createTaxArea(HGroup grpMain, GridData gd) {
        // 表格灌入没有含税
    }

    @Override
    protected List<String> getCostQuotaRuleFiles() {
        List<String> ruleFiles = new ArrayList<>();
        ruleFiles.add(CostQuotaNameEnum.FJ17.getName());
        ruleFiles.add(CostQuotaNameEnum.XM17.getName());
        return ruleFiles;
    }

    private void initData(String filePath) {
        if (isXM) {
            autoLocateCostQuota(CostQuotaNameEnum.XM17.getName());
        } else {
            autoLocateCostQuota(CostQuotaNameEnum.FJ17.getName());
        }
        // isDrametia selects unit-project fees; otherwise sectional fees are used.
        if (isDrametia) {
            setCostTypeCombSelect("单位工程取费");
        } else {
            setCostTypeCombSelect("分部工程取费");
        }
        setBLZB("投标报价");
        if (StringUtil.isEmpty(filePath)) {
            return;
        }
        // The ".ZB" match is case sensitive. Firing a Selection event on cmbCity runs its
        // listeners as if the user had chosen the city, not just changed the text.
        if (filePath.endsWith(".ZB")) {
            cmbCity.setText("厦门");
            cmbCity.notifyListeners(SWT.Selection, new Event());
        }
        // 设置工程文件名称
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        String name = file.getName();
        // Strips only the last extension, so "a.b.xls" becomes "a.b". A name with no dot is used
        // whole.
        int pos = name.lastIndexOf('.');
        if (pos >= 0) {
            name = name.substring(0, pos);
        }
        setPrjName(name);
        txtFileName.setText(name);
        txtFileName.selectAll();
    }

    /**
     * Returns false for a null workbook or one with no sheets. Otherwise it returns true as soon
     * as any sheet name contains "(厦门)".
     */
    private boolean isXMExcel(Workbook book) {
        if (book == null) {
            return false;
        }
        String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
        if (CollectionUtil.isEmpty(sheets)) {
            return false;
        }
        //包含（厦门）的肯定是厦门blr格式
        for (String sheet : sheets) {
            if (sheet.contains("(厦门)")) {
                return true;
            }
        }
        return false;
    }

    public void setFilePath(String filePath, boolean isDrametia) {
        this.filePath = filePath;
        // Unlike the constructor, this reads the workbook again from the path. Any book passed in
        // earlier is replaced, and isXM is recomputed from the new one.
        book = ImportProjectExcelUtil.readExcel(filePath);
        this.isDrametia = isDrametia;
        isXM = isXMExcel(book);
        initData(filePath);
    }

    @Override
    protected void createCtrlPriceButton(Composite comp) {
        btnCaptionType = new HButton(comp, SWT.CHECK);
        // The check box starts selected, so isCaptionType returns true unless the user clears it.
        btnCaptionType.setText("只识别含[]多级章节");
        btnCaptionType.setSelection(true);
        btnCaptionType.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
    }

    @Override
    protected void fillTax() {
    }

    public boolean isCaptionType() {
        // Reads the check box that only createCtrlPriceButton creates.
        return btnCaptionType.getSelection();
    }

    @Override
    public boolean isCtrl() {
        return true;
    }

    public Workbook getBook() {
        return book;
    }
}
