/*
 * Handles caption rows. The caption name comes from the code column, falling back to the name
 * column and then the number column. The matching Caption is made current in the SheetContext so
 * later rows attach to it. When auto-combine is on, an existing caption with that name is reused;
 * otherwise a new one is always added. dealAllDataGot has nothing to do here.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;

import org.apache.poi.ss.usermodel.Row;

public class CaptionRowDealer implements IRowDealer {
    /**
     * Replaced by config.isAutoCombineSpec() in the constructor; when true, rows with the same
     * caption name share one Caption.
     */
    private boolean autoCombine = true;

    public CaptionRowDealer(SpecialExcelImportConfig config) {
        autoCombine = config.isAutoCombineSpec();
    }

    @Override
    public void dealAllDataGot(SheetContext context) {
    }

    @Override
    public void dealRow(Row row, SheetContext context) {
        // 取得分部名称
        String captionName = HSSFUtil.getCellValueAsString(row, context.getCodeIndex()).trim();
        if ("".equals(captionName)) {
            captionName = HSSFUtil.getCellValueAsString(row, context.getNameIndex()).trim();
        }
        // If all three columns are blank, the caption name is "" and is still searched for or
        // created.
        if ("".equals(captionName)) {
            captionName = HSSFUtil.getCellValueAsString(row, context.getNumberIndex()).trim();
        }
        // 重复分部引用
        Caption found = null;
        if (autoCombine) {
            found = context.searchCaption(captionName);
        }
        if (found == null) {
            found = new Caption();
            found.setName(captionName);
            // New captions sit at level 0; ListingRowDealer puts listings under the current
            // caption at its level plus one.
            found.setLevel(0);
            context.addCaption(found);
        }
        // Set on every call, including reuse, so the rows that follow attach to this caption.
        context.setCurrentCaption(found);
    }

}
