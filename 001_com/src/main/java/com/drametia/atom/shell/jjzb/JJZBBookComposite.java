/*
 * Shows the template sheets of a shared workbook in a grid, runs an economic-indicator analysis on
 * the chosen template through ExportEIDialog, and copies the resulting workbook to an .xls file
 * the user picks. Choosing a template in the combo calls doSwitchSheet, which loads that sheet
 * into the grid of the folder's single tab. doStaJJZB writes the analysis to a file, shows that
 * file's first sheet in the same grid and remembers the file in userJJZBFile. userSheet gates
 * export, and the stored file is deleted before the next analysis or after a successful copy.
 */
package com.drametia.atom.shell.jjzb;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.exportei.composite.ExportEIDialog;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.basic.ui.poi.POIBook;
import com.drametia.basic.ui.poi.POIBuilder;
import com.drametia.basic.ui.poi.POISheet;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class JJZBBookComposite extends Composite implements IRefreshFuncStatus {

    /**
     * The folder's only tab; its text names either the current template or the generated result.
     */
    private CTabItem tabSelection;
    private ExcelGridComposite excelGridComposite;
    private Combo cmbTemp;

    private CostItem costItem;
    /**
     * First sheet of the last generated result; it is reset to null at the start of each analysis,
     * so export is refused until a run completes.
     */
    private POISheet userSheet;
    /**
     * Path of the generated result file, which serves as the source of the export copy.
     */
    private String userJJZBFile;

    private ToolItem tiExcel;

    /**
     * Survives between doSetJJZBParams and doStaJJZB, and is set back to null after a successful
     * analysis, so the next analysis opens a fresh dialog.
     */
    private ExportEIDialog exportEIDialog;

    /**
     * Comes from the JJZBHelper singleton, so every instance reads the same template workbook.
     */
    private POIBuilder poiBuilder;
    
    private void initBuilder(){
        poiBuilder = JJZBHelper.getInstance().getBuilder();
    }
    
    public JJZBBookComposite(Composite parent, int style) {
        super(parent, style);
        
        // Must run before createTopPart, which reads the workbook through poiBuilder.
        initBuilder();
        
        GridLayout grdLayout = new GridLayout(1, false);
        grdLayout.marginWidth = 0;
        grdLayout.marginHeight = 0;
        setLayout(grdLayout);
        
        // Both parts must exist before the first selection event, because doSwitchSheet uses
        // tabSelection, excelGridComposite and tiExcel.
        createTopPart(this);
        createBookFolder(this);
        if(cmbTemp.getItemCount() > 0){
            cmbTemp.select(0);
            // SWT's select() sends no Selection event, so listeners are notified by hand to load
            // the first template into the grid.
            cmbTemp.notifyListeners(SWT.Selection, null);
        }
        
        ColorUtils.setControlBackground(this);
    }

    private void createTopPart(Composite parent) {
        Composite cmpContainer = new Composite(parent, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cmpContainer.setLayout(new GridLayout(6, false));
        
        Label lblTemp = new Label(cmpContainer, SWT.NONE);
        lblTemp.setText("经济指标模板");
        
        cmbTemp = new Combo(cmpContainer, SWT.READ_ONLY);
        POIBook wb = poiBuilder.getBook();
        // With no workbook or no sheets, the combo stays empty and the toolbar is not built.
        if(wb == null || CollectionUtil.isEmpty(wb.getSheets()))
            return;
        cmbTemp.setItems(wb.getSheetsName().toArray(new String[0]));
        cmbTemp.setLayoutData(new GridData(200, SWT.DEFAULT));
        cmbTemp.setVisibleItemCount(10);
        cmbTemp.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                int selectionIndex = cmbTemp.getSelectionIndex();
                String tempName = cmbTemp.getItem(selectionIndex);
                doSwitchSheet(tempName);
            }

        });

        ToolBar tb = new ToolBar(cmpContainer, SWT.RIGHT);

        ToolItem tiSetting = new ToolItem(tb, SWT.PUSH);
        tiSetting.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doSetJJZBParams();
            }

        });
        tiSetting.setText("设置特征");
        tiSetting.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/configure.png"));

        ToolItem tiStat = new ToolItem(tb, SWT.NONE);
        tiStat.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doStaJJZB();
            }

        });
        tiStat.setText("分析指标");
        tiStat.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/calc.png"));

        tiExcel = new ToolItem(tb, SWT.PUSH);
        tiExcel.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/Excel.png"));
        tiExcel.setText("导出Excel");
        tiExcel.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doExportJJZB();
            }

        });
        // Stays disabled until an analysis has produced a result.
        tiExcel.setEnabled(false);
    }
    
    public void doResetJJZB(CostItem costItem){
        // Only a different CostItem reference resets the view; passing the same object again does
        // nothing.
        if(this.costItem == costItem)
            return;
            
        this.costItem = costItem;
        cmbTemp.select(0);
        cmbTemp.notifyListeners(SWT.Selection, new Event());
        if(exportEIDialog != null)
            exportEIDialog.setCostItem(this.costItem);
    }

    private void doStaJJZB() {
        // Cleared first, so a cancelled or failed run leaves export blocked.
        userSheet = null;
        
        if(exportEIDialog == null || exportEIDialog.needsShowSetDialog()){
            exportEIDialog = new ExportEIDialog(getShell(),costItem,cmbTemp.getText());
            // Cancelling discards the dialog, so the next run asks again.
            if (exportEIDialog.open() != Window.OK){
                exportEIDialog = null;
                return;
            }
            tiExcel.setEnabled(false);
        }
        POIBook wb = this.poiBuilder.getBook();
        POISheet sheet = wb.getSheet(cmbTemp.getSelectionIndex());
        if(sheet == null){
            DialogAssistant.openInfomation("无法获取模板");
            return;
        }
        exportEIDialog.setSelectSheet(sheet);
        exportEIDialog.doExportEconomicIndicator(costItem);
        
        // An empty path means no result was written, and the previous result file is left in
        // place.
        String exportPath = exportEIDialog.getExportPath();
        if(StringUtil.isStringEmptyOrNull(exportPath)){
            return;
        }
        // The old result is removed only once a new one exists.
        deleteUserJJZBFile();
        
        // This local builder shadows the field and reads the generated file, not the template
        // workbook.
        POIBuilder poiBuilder = new POIBuilder(exportPath);
        POIBook userBook = poiBuilder.getBook();
        if(userBook == null || CollectionUtil.isEmpty(userBook.getSheets())){
            return;
        }
        
        this.userSheet = userBook.getSheet(0);
        doSwitchUserSheet(userSheet);
        userJJZBFile = exportPath;
        FunctionSwitcherFactory.getFuncSwitch().toggleFunction(tiExcel, 
                "导出经济指标excel");
        exportEIDialog = null;
    }

    private void doExportJJZB() {
        // For free users the export request is ignored without a message.
        if(FunctionSwitcherFactory.getFuncSwitch().isFreeUser())
            return;
        
        if(userSheet == null){
            DialogAssistant.openInfomation("请选择模板统计完经济指标后，再执行导出操作");
            return;
        }
        String newExportPath = settingExportJJZBPath();
        if(StringUtil.isStringEmptyOrNull(newExportPath))
            return;
        
        // The temporary result is deleted only when the copy succeeds; on failure it stays so the
        // user can retry.
        if(FileUtil.copyFile(userJJZBFile, newExportPath)){
            FileUtil.deleteFolder(userJJZBFile);
            DialogAssistant.openInfomation("成功导出经济指标。");
        } else {
            DialogAssistant.openInfomation("导出经济指标失败。");
        }
    }

    /**
     * Returns null when the dialog is cancelled, the file is read-only, renaming it fails, or the
     * user declines to overwrite it.
     */
    public String settingExportJJZBPath() {
        String path = getSelectExportPath();
        if (path == null)
            return null;

        File exportFile = new File(path);
        if (exportFile.exists()) {
            if (!exportFile.canWrite()) {
                DialogAssistant.openInfomation("所选文件为只读文件，无法导出！");
                return null;
            }

            // Renaming the file to its own path is used as a check that no other program holds it;
            // a failed rename stops the export.
            if (!exportFile.renameTo(exportFile)) {
                DialogAssistant.openInfomation("所选文件被其它程序占用，无法导出！");
                return null;
            }

            if (!DialogAssistant.openConfirm("确定覆盖所选文件？选择【确定】将覆盖所选文件，选择【取消】请重新选择经济指标报表的导出位置。"))
                return null;
        }
        return path;
    }

    // 取得输出的文件路径和文件名
    private String getSelectExportPath() {
        FileDialog saveDialog = new FileDialog(getShell(), SWT.SAVE);
        saveDialog.setText("设置导出路径和文件名");
        saveDialog.setFilterExtensions(new String[] { "*.xls" });
        saveDialog.setFilterNames(new String[] { "Microsoft Excel(*.xls)" });
        // FileDialog.open returns null when the user cancels.
        return saveDialog.open();
    }

    private void doSetJJZBParams() {
        // A new dialog is built every time, with quantities refreshed from the current cost item.
        exportEIDialog = new ExportEIDialog(getShell(),costItem, cmbTemp.getText());
        exportEIDialog.setSheetName(cmbTemp.getText());
        exportEIDialog.updateQty(costItem);
        if (exportEIDialog.open() == Window.OK) {
            // doStaJJZB reuses this confirmed dialog unless needsShowSetDialog reports that it
            // must be shown again.
            doStaJJZB();
            FunctionSwitcherFactory.getFuncSwitch().toggleFunction(tiExcel, 
                    "导出经济指标excel");
        }
    }

    private void deleteUserJJZBFile() {
        if(StringUtil.isStringEmptyOrNull(userJJZBFile))
            return;
        File userFile = new File(userJJZBFile);
        // Used for a single file here, the name of FileUtil.deleteFolder notwithstanding.
        if(userFile.exists())
            FileUtil.deleteFolder(userFile);
    }

    // 切换模板
    private void doSwitchSheet(String sheetName) {
        POIBook wb = poiBuilder.getBook();
        tabSelection.setText(sheetName);
        excelGridComposite.setPoiSheet(wb.getSheet(sheetName));
        // The grid now shows a template rather than a result, so export is disabled until the next
        // analysis.
        tiExcel.setEnabled(false);
    }

    private void doSwitchUserSheet(POISheet sheet) {
        // For example, a result sheet named Sheet1 gives the tab text 用户统计生成【Sheet1】.
        tabSelection.setText(new StringBuilder("用户统计生成【").append(sheet.getSheetName()).append("】").toString());
        excelGridComposite.setPoiSheet(sheet);
    }

    private void createBookFolder(Composite parent) {
        CTabFolder tabFolder = new CTabFolder(parent, SWT.FLAT | SWT.BOTTOM);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
        tabFolder.setSimple(false);
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

        int index = 0;
        // Only one tab is ever created; both templates and results are shown by swapping the sheet
        // in its grid.
        tabSelection = createCTabItem(tabFolder, null, index++);
        tabFolder.setSelection(0);
    }

    private CTabItem createCTabItem(CTabFolder tabFolder, POISheet sheet, int index) {
        CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setText("请选择模板");
        // Each call replaces the field, so the field tracks the grid of the most recently created
        // tab.
        excelGridComposite = new ExcelGridComposite(tabFolder, SWT.NONE, "excelSchema.xml", sheet);
        tabItem.setControl(excelGridComposite);
        return tabItem;
    }

    /**
     * The function switcher decides the export button's state from the named function.
     */
    public void refreshMenuStatus() {
        FunctionSwitcherFactory.getFuncSwitch().toggleFunction(tiExcel, 
                "导出经济指标excel");
    }

    @Override
    public void refreshFuncStatus() {
        refreshMenuStatus();
    }
}
