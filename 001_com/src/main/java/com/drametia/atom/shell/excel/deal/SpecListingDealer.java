/*
 * Turns each spec row into a SpecListing under the unit project and points the context's listing
 * owner into it. The name comes from the code cell, falling back to the name cell and then the
 * number cell when blank. With auto-combine on, an existing spec listing of exactly that name is
 * reused; otherwise a new one is added through the DocumentDirector and registered in the context.
 * changeRoot then clears the current caption when the spec changes, and sets the owner to the
 * spec's first child of the import-position class.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;

/**
 * 处理每一个有效行数据
 */
public class SpecListingDealer implements IRowDealer {

    private DocumentDirector director = new DocumentDirector();
    private boolean autoCombine = true; // 是否自动合并专业

    public SpecListingDealer(SpecialExcelImportConfig config) {
        this.autoCombine = config.isAutoCombineSpec();
    }

    public void dealAllDataGot(SheetContext context) {
    }

    public void dealRow(Row row, SheetContext context) {
        String specName = HSSFUtil.getCellValueAsString(row, context.getCodeIndex()).trim();

        if ("".equals(specName)) {
            specName = HSSFUtil.getCellValueAsString(row, context.getNameIndex()).trim();
        }

        if ("".equals(specName)) {
            specName = HSSFUtil.getCellValueAsString(row, context.getNumberIndex()).trim();
        }

        UnitProject unitProject = context.getUnitProject();

        SpecListing found = null;

        boolean isFound = true;

        // With auto-combine off, a new spec listing is added even when one with the same name
        // already exists.
        if (this.autoCombine) {
            found = searchSpecListing(unitProject, specName);
        }

        if (found == null) {
            found = director.addSpecListing(unitProject, specName, -1);
            context.addSpecListing(found);
            isFound = false;
        }

        changeRoot(context, found, isFound);
    }

    private SpecListing searchSpecListing(UnitProject unitProject, String specName) {
        Class[] types = new Class[]{SpecListing.class};

        // Each returned item is cast to SpecListing and compared by exact, case-sensitive name;
        // the first match wins, and null is returned when none match.
        List<BaseItem> items = unitProject.getChildItemByClass(types, types);
        SpecListing found = null;
        if (items != null) {
            for (BaseItem item : items) {
                SpecListing specListing = (SpecListing) item;
                if (specName.equals(specListing.getName())) {
                    found = specListing;
                    break;
                }
            }
        }
        return found;
    }

    private void changeRoot(SheetContext context, SpecListing found, boolean isFound) {
        Class[] types = new Class[]{context.getImportPostion()};
        // items.get(0) requires the spec listing to hold at least one child of the import-position
        // class.
        List<BaseItem> items = found.getChildItemByClass(types, types);

        // Read before setListingOwner replaces the owner, so the comparison is against the spec
        // holding the previous owner.
        CostItem oldOwner = (CostItem) context.getListingOwner().getOwnerByClass(SpecListing.class);
        // The caption is cleared whenever the spec listing differs from the previous one, whether
        // it is reused or newly added.
        if (oldOwner != found) {
            // 换一个专业，一定要把caption 设置为空
            context.setCurrentCaption(null);
        }
        context.setListingOwner((CostItem) items.get(0));
    }
}
