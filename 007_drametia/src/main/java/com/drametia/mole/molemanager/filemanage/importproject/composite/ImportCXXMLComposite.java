/*
 * Builds the import settings panel for one XML import format on top of ImportComposite. It fixes
 * the cost quota list to the FJ17 and XM17 rule files and selects FJ17 when the panel is created.
 * It hides the tax area and the control price button, and always reports the control price as
 * imported.
 */
package com.drametia.mole.molemanager.filemanage.importproject.composite;

import com.drametia.basic.ui.widget.HGroup;
import com.drametia.mole.molemanager.importproject.ImportComposite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ImportCXXMLComposite extends ImportComposite {

    public ImportCXXMLComposite(Composite parent, String filePath, int style) {
        super(parent, filePath, style);
        autoLocateCostQuota(CostQuotaNameEnum.FJ17.getName());
    }

    @Override
    protected void createCtrlPriceButton(Composite cmpContainer) {
        //不用创建

    }

    @Override
    protected void createTaxArea(HGroup grpMain, GridData gd) {

        //不显示
    }

    @Override
    protected void fillTax() {
        //不填充
    }

    @Override
    public boolean isImportCtrlPrice() {
        // Always true, whatever file is picked, because this panel offers no control price choice.
        return true;
    }

    @Override
    protected List<String> getCostQuotaRuleFiles() {
        List<String> ruleFiles = new ArrayList<>();
        ruleFiles.add(CostQuotaNameEnum.FJ17.getName());
        ruleFiles.add(CostQuotaNameEnum.XM17.getName());
        return ruleFiles;
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        if (pos >= 0) {
            txtFileName.setText(name.substring(0, pos));
        } else {
            txtFileName.setText(name);
        }
        txtFileName.selectAll();
    }
}
