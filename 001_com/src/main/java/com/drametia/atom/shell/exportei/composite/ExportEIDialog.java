/*
 * A dialog for setting the economic-indicator features of one cost item, wrapping a
 * SimpleExportEIComposite that holds the real controls. The constructor only stores the cost item
 * and sheet name. The composite is built later in createDialogArea, so setSelectSheet and
 * updateQty skip it while it is null. doExportEconomicIndicator, okPressed, needsShowSetDialog and
 * setCostItem use it directly and need the dialog area to exist first. OK is refused while the
 * composite reports a zero building area; otherwise the composite applies its settings and the
 * dialog closes. Exporting is delegated to the composite, and the dialog caches the path it
 * reports.
 */
package com.drametia.atom.shell.exportei.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.basic.ui.poi.POISheet;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.NumberUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 导出经济指标 基本设置对话框
 * 
 * 
 */
public class ExportEIDialog extends CommonDialog {

    private CostItem costItem;
    private String sheetName;

    public String getExportPath() {
        return exportPath;
    }

    /**
     * Before the dialog area exists this call does nothing, and the sheet is not remembered for
     * later.
     */
    public void setSelectSheet(POISheet sheet) {
        if (exportEIComposite == null) {
            return;
        }
        exportEIComposite.setSelectSheet(sheet);
    }
    
    /**
     * sheetName is only read when the dialog area is created. Changing it afterwards does not
     * reach the composite that is already built.
     */
    public void setSheetName(String name) {
        this.sheetName = name;
    }

    /**
     * Stays null until doExportEconomicIndicator has run.
     */
    private String exportPath;

    private SimpleExportEIComposite exportEIComposite;

    public ExportEIDialog(Shell parentShell,CostItem costItem,String sheetName) {
        super(parentShell);
        this.costItem = costItem;
        this.sheetName = sheetName; 
    }

    protected Control createDialogArea(Composite parent) {
        Composite cmpComposite = (Composite) super.createDialogArea(parent);
        cmpComposite.setLayout(new FillLayout());
        // The composite takes costItem and sheetName as they stand at this moment. Later changes
        // reach it only through updateQty, setCostItem or setSelectSheet.
        exportEIComposite = new SimpleExportEIComposite(cmpComposite,this.costItem,this.sheetName,SWT.NONE);

        return cmpComposite;
    }

    /**
     * The bar is a single-column grid that spans the width. Its only child is the right-aligned
     * button composite built in createButtonsForButtonBar.
     */
    protected Control createButtonBar(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setFont(parent.getFont());
        GridLayout glParent = new GridLayout();
        glParent.verticalSpacing = 5;
        glParent.marginWidth = 4;
        glParent.marginHeight = 0;
        glParent.marginTop = 0;
        glParent.marginBottom = 5;
        composite.setLayout(glParent);

        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createButtonsForButtonBar(composite);
        return composite;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout glComposite = new GridLayout();
        glComposite.horizontalSpacing = 10;
        glComposite.marginWidth = 0;
        glComposite.marginHeight = 0;
        composite.setLayout(glComposite);
        composite.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));

        createButton(composite, IDialogConstants.OK_ID, "确定(&O)",false);
        createButton(composite, IDialogConstants.CANCEL_ID, "关 闭(&C)",false);
        // JFace createButton adds one column to the parent GridLayout per button. The count goes
        // from the default 1 to 3, and dropping it to 2 gives one column per button, so both sit
        // on a single row.
        glComposite.numColumns--;
    }

    /**
     * 导出经济指标模板数据
     * 
     * @param costItem
     */
    public void doExportEconomicIndicator(CostItem costItem) {
        exportEIComposite.doExportEconomicIndicator(costItem);
        // The path is read back only after the export call returns, so getExportPath reflects the
        // latest export.
        exportPath = exportEIComposite.getExportPath();
    }

    @Override
    protected void okPressed() {
        double qty = exportEIComposite.getIndicatorQuantity();
        // A zero area, as judged by NumberUtil, keeps the dialog open with a message.
        if (NumberUtil.doubleIsZero(qty)) {
            openInformation("请输入建筑面积（不能为0）");
            return;
        }
        // The settings are pushed before super.okPressed, which closes the dialog and disposes the
        // composite's widgets.
        exportEIComposite.doSettingParams();
        super.okPressed();
    }

    public boolean needsShowSetDialog() {
        // Uses the same zero test as okPressed, so it is true exactly when OK would be refused.
        return NumberUtil.doubleIsZero(exportEIComposite.getIndicatorQuantity());
    }

    public boolean close() {
        return super.close();
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // costItem must be non-null by the time the shell is configured, because its name is read
        // for the title.
        newShell.setText("设置经济指标特征——" + costItem.getName());
    }

    protected Point getInitialSize() {
        return new Point(720, 480);
    }

	public void updateQty(CostItem costItem) {
		this.costItem  = costItem;
        if(exportEIComposite!=null)
        	exportEIComposite.updateQty(costItem);
    }
	
	public void setCostItem(CostItem costItem) {
		this.costItem  = costItem;
        exportEIComposite.setCostItem(costItem);
    }
}
