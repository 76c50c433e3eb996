/*
 * Extends the material search with two extra choices that filter rows by the adjustPrice flag,
 * using a whole-word match on "true" or "false". Any other column choice falls through to the base
 * search.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.shell.project.material.MaterialSearchComposite;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * 调价材料搜索面板，支持按已调价、未调价筛选。扩展逻辑用关键字EXTEND标明。
 */
public class PSMaterialTJSearchComposite extends MaterialSearchComposite {

    public PSMaterialTJSearchComposite(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * The visibility check runs first, then the two extra choices are handled here; every other
     * choice returns after calling super.search.
     */
    @Override
    protected void search() {
        // EXTEND
        if (!checkColVisable()) {
            return;
        }
        if (getFilter() == null || getGridTreeViewer() == null) {
            return;
        }
        String text = getCboSearchColumn().getText();
        List<String> fields = new ArrayList<>();
        // EXTEND 以下为扩展支持逻辑
        String isTj = "已调价";
        String notTj = "未调价";
        if (!StringUtil.sameStr(isTj, text) && !StringUtil.sameStr(notTj, text)) {
            super.search();
            return;
        }
        fields.clear();
        fields.add("adjustPrice");
        getFilter().addSearchInfo(fields, StringUtil.sameStr(isTj, text) ? "true" : "false");
        getFilter().setWholeWordMatch(true);
        this.getGrid().deselectAll();
        this.getGridTreeViewer().refresh();
    }

    @Override
    protected boolean checkColVisable() {
        // Any column text containing "调价" passes, so both extra choices skip the base
        // column-visibility check.
        if (this.getCboSearchColumn().getText().contains("调价")) {
            return true;
        }
        return super.checkColVisable();
    }

}
