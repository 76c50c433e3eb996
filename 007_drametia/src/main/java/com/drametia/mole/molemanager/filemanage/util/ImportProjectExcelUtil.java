/*
 * Validates an Excel workbook for project import and then imports it into a newly created project.
 * readExcel and readExcelWithInfo load the workbook and reject it when it has the table-11
 * analysis sheet without the table-05 pricing sheet, or when no sheet name matches a SheetType
 * from AutoImportExcelUtil.readType. importExcelToPdm checks the form in ImportExcelComposite,
 * creates the project and passes the form options in an ImportParmModel to importExcelFile.
 * importExcelFile registers a ProjectHelper and runs importExcelFile2 under a progress dialog. In
 * that run a Drametia or ChenXi action reads the sheets, the optional biding and control-price
 * steps follow, and saveFile saves or discards the project and deregisters the helper, with errors
 * passed back through a shared list.
 */
package com.drametia.mole.molemanager.filemanage.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.filemanage.importproject.composite.ImportExcelComposite;
import com.drametia.mole.molemanager.filemanage.importproject.composite.ImportParmModel;
import com.drametia.mole.molemanager.importexcel.action.AbstractImportExcelAction;
import com.drametia.mole.molemanager.importexcel.action.AutoImportExcelUtil;
import com.drametia.mole.molemanager.importexcel.action.ChenXiImportExcelAction;
import com.drametia.mole.molemanager.importexcel.action.DrametiaImportExcelAction;
import com.drametia.mole.molemanager.importexcel.action.SheetType;
import com.drametia.mole.molemanager.util.FileMgrOperateSingle;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.projectoperate.BidingHandler;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ImportProjectExcelUtil {

    /**
     * Numbered sheet names are matched as prefixes and unnumbered ones only by exact equality, as
     * check05Excel and check11Excel do.
     */
    private static String FXB_11_NAME = "表11_分部分项工程量清单综合单价分析计算表";
    private static String JJB_05_NAME = "表05_分部分项工程量清单与计价表";
    private static String FXB_CX_NAME = "分部分项工程量清单综合单价分析计算表";
    private static String JJB_CX_NAME = "分部分项工程量清单与计价表";

    /**
     * 读取excel文件
     * 
     * @param filePath
     */
    @SuppressWarnings("resource")
    public static Workbook readExcelWithInfo(String filePath) {
        // Each failure shows one message and returns null. The checks run in this order:
        // unreadable file, no workbook, table 11 without table 05, no recognised sheet.
        Workbook book = null;
        try {
            book = HSSFUtil.getWorkbook(filePath);
        } catch (IOException e) {
            DialogAssistant.openInfomation("Excel文件格式有错误!");
            return null;
        }

        if (book == null) {
            DialogAssistant.openInfomation("Excel文件无数据!");
            return null;
        }

        if (checkExcel(book)) {
            DialogAssistant.openInfomation("Excel文件中缺少表05，无法导入表11!");
            return null;
        }

        if (!hasNeedImportExcel(book)) {
            DialogAssistant.openInfomation("Excel文件中缺少有效报表，无法导入!");
            return null;
        }

        return book;
    }

    /**
     * 读取excel文件
     * 
     * @param filePath
     */
    @SuppressWarnings("resource")
    public static Workbook readExcel(String filePath) {
        // Runs the same checks in the same order as readExcelWithInfo, but each failure returns
        // null without a message, so callers cannot tell which check failed.
        Workbook book = null;
        try {
            book = HSSFUtil.getWorkbook(filePath);
        } catch (IOException e) {
            return null;
        }

        if (book == null) {
            return null;
        }
        if (checkExcel(book)) {
            return null;
        }

        if (!hasNeedImportExcel(book)) {
            return null;
        }

        return book;
    }

    /**
     * 判断是否有表11但无表05
     * 
     * @return
     */
    public static boolean checkExcel(Workbook book) {
        String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
        boolean is11Excel = check11Excel(sheets);
        boolean is05Excel = check05Excel(sheets);

        // Only the combination of table 11 present and table 05 absent is rejected. A workbook
        // with neither table, or with only table 05, passes here and is left to
        // hasNeedImportExcel.
        if (is11Excel && !is05Excel) {
            return true;
        }
        return false;
    }

    /**
     * 判断乙方文件是否有表05
     * 
     * @param sheets
     * @return
     */
    private static boolean check05Excel(String[] sheets) {
        if (CollectionUtil.isEmpty(sheets)) {
            return false;
        }
        for (String p : sheets) {
            if (StringUtil.isStringEmptyOrNull(p)) {
                continue;
            }
            // Example: "表05_分部分项工程量清单与计价表(1)" matches by prefix and "分部分项工程量清单与计价表" matches
            // exactly, but "分部分项工程量清单与计价表(1)" does not match.
            if (p.startsWith(JJB_05_NAME) || JJB_CX_NAME.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断乙方文件是否有表11
     * 
     * @param sheets
     * @return
     */
    private static boolean check11Excel(String[] sheets) {
        if (CollectionUtil.isEmpty(sheets)) {
            return false;
        }
        for (String p : sheets) {
            if (StringUtil.isStringEmptyOrNull(p)) {
                continue;
            }
            // Same rule for the analysis sheet: a name starting with FXB_11_NAME matches whatever
            // follows it, while the bare FXB_CX_NAME must match exactly.
            if (p.startsWith(FXB_11_NAME) || FXB_CX_NAME.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断excel文件中是否有有效数据
     * 
     * @param book
     * @return
     */
    public static boolean hasNeedImportExcel(Workbook book) {
        String[] sheets = HSSFUtil.getSheetNamesInWorkbook(book);
        List<SheetType> typeList = AutoImportExcelUtil.readType();
        List<String> isImport = new ArrayList<>();
        if (CollectionUtil.isEmpty(sheets) || CollectionUtil.isEmpty(typeList)) {
            return false;
        }
        for (String sName : sheets) {
            // 是否导入
            for (SheetType type : typeList) {
                // A sheet that matches several types is added once per type; the duplicates are
                // harmless because only whether the list is empty is checked.
                if (type.matchName(sName)) {
                    isImport.add(sName);
                }
            }
        }
        return !CollectionUtil.isEmpty(isImport);//若为空则说明表中都是无用报表（即通过所有表单都没走进上面的if，说明isImport是空的）
    }

    /**
     * 生成pdm
     * 
     * @param importComposite
     * @param isDrametia
     * @param book
     * @param dealBiding
     * @return Tuple:结果,工程pdm
     */
    public static Tuple<Boolean, ProjectDataModel> importExcelToPdm(ImportExcelComposite importComposite, boolean isDrametia, Workbook book,boolean dealBiding) {
        Tuple<Boolean, ProjectDataModel> tuple = new Tuple<Boolean, ProjectDataModel>(false, null);
        // Failing either form check returns (false, null) before any project is built.
        if (!importComposite.checkFileName() || !importComposite.checkFxfee()) {
            return tuple;
        }
        // 填入工程信息
        ProjectDataModel pdm = importComposite.fillPdm();
        // 记下配标库的值
        String mateDBName = pdm.getMateDBName();// 配标库
        // 检验工程信息的完整性
        String msg = importComposite.checkPrjInfoIntegrality(pdm);
        // A non-empty integrity message is shown and aborts with (false, null); the check must
        // return a non-null string.
        if (msg.length() > 0) {
            DialogAssistant.openInfomation(msg);
            return tuple;
        }
        // 创建或打开工程
        if (!importComposite.createNewProject(pdm)) {
            // If project creation fails nothing further runs; on success, the library name
            // captured before createNewProject is written back so the form's value survives that
            // call.
            return tuple;
        }
        // 将配标库的值赋回工程
        pdm.setMateDBName(mateDBName);// 配标库

        // Collects the form options for the background import; dealExcelFile later receives
        // captionType as keepItemCode and autoListingCode as keepSectCode.
        ImportParmModel importParmModel=new ImportParmModel();
        importParmModel.setAutoListingCode(importComposite.isAutoListingCode());
        importParmModel.setCaptionType(importComposite.isCaptionType());
        importParmModel.setImportCtrl(importComposite.isCtrl());
        importParmModel.setDealBiding(dealBiding);
        
        importParmModel.setFilePath(importComposite.getFilePath());
        // 导入EXCEL文件
        if (!importExcelFile(pdm, isDrametia, book,importParmModel)) {
            // A failed Excel import still returns left=true but with a null model. Left only means
            // the checks passed and the project was created, so callers must test the right value.
            pdm = null;
        }
        tuple.setLeft(true);
        tuple.setRight(pdm);
        return tuple;
    }

    /**
     * 导入EXCEL文件
     * 
     * @param pdm
     * @param isDrametia
     * @param book
     * @param importParmModel
     * @return
     */
    private static boolean importExcelFile(ProjectDataModel pdm, boolean isDrametia, Workbook book,ImportParmModel importParmModel) {
        boolean result = false;
        // The helper is registered here; saveFile removes it from the manager once the background
        // import has run, whether it succeeded or failed.
        ProjectHelper helper = new ProjectHelper(pdm);
        ProjectHelperManager.getInstance().addProjectHelper(helper);
        // IOException and BusinessException from initProject or the import setup are shown as a
        // message and make the method return false.
        try {
            Project project = helper.initProject(false);
            // Unit-cost projects get PROJECT_STRUCT_TYPE set to UNIT_COST_STRUCT_TYPE; all other
            // projects get null.
            project.getProjectParam().setStringParam("PROJECT_STRUCT_TYPE",
                    pdm.isUnitCost() ? "UNIT_COST_STRUCT_TYPE" : null);

            // Sets the project's pricing-method survey item to list pricing, if the project has
            // that item.
            setSurveyValue(project, "计价方式", "清单计价");
          List<String> errors = importExcelFile2(pdm, helper, project, isDrametia, book, importParmModel);
            // Only the first collected error is shown to the user.
            if (errors.isEmpty()) {
                result = true;
            } else {
                DialogAssistant.openInfomation(errors.get(0));
            }
        } catch (IOException e) {
            DialogAssistant.openInfomation(e.getLocalizedMessage());
        } catch (BusinessException e) {
            DialogAssistant.openInfomation(e.getLocalizedMessage());
        }

        return result;
    }
    /**
     * 处理材料控制价
     * @param project
     * @param importParmModel
     */
    
    private static void dealMaterialCtrlPrice(Project project,ImportParmModel importParmModel){
        
        // Runs only when the control-price option was chosen; a missing material list, or one
        // without Material children, leaves the project unchanged.
        if(!importParmModel.isImportCtrl()){
            return ;
        }
        MaterialList materialList=project.getMaterialList();
        if(materialList==null||CollectionUtil.isEmpty(materialList.getChildrenByClass(Material.class))){
            return;
        }
        List<Material> mates=materialList.getChildrenByClass(Material.class);
        for(Material mate:mates){
            // 控制价取市场价
            mate.setFjCtrlPrice(mate.getMarketPrice());
        }
        
    }

    /**
     * 处理excel导入
     * 
     * @param pdm
     * @param helper
     * @param project
     * @param isDrameTia
     * @param book
     * @param importParmModel
     * @return
     */
    public static List<String> importExcelFile2(final ProjectDataModel pdm, final ProjectHelper helper, final Project project,
            final boolean isDrameTia, final Workbook book,final ImportParmModel importParmModel) {
        final boolean isKeepCode = importParmModel.isCaptionType();
        final boolean isImportCtr = importParmModel.isImportCtrl();
        final boolean isAutoListingCode = importParmModel.isAutoListingCode();
        final boolean isAutoBiding=importParmModel.isDealBiding();

        // The runnable fills this list as well, so errors raised during the background work reach
        // the caller; an empty list on return means success.
        final List<String> errors = new ArrayList<String>(1);

        ProgressDialog dialog = new ProgressDialog(ShellUtils.getActiveShell(),
                "全自动导入excel");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // -1 is IProgressMonitor.UNKNOWN, which gives an indeterminate progress
                    // display.
                    monitor.beginTask("全自动导入excel中…", -1);
                    IGjService gjService=ServiceFactory.createService(IGjService.class);
                    // 导入期间使用第一本定额
                    gjService.setUseFirstGJ(true);

                    // 处理excel数据
                    dealExcelFile(errors, project, isAutoListingCode, isKeepCode, isImportCtr, isDrameTia, book);

                    // The save subtask label appears only when reading succeeded, but biding,
                    // control-price handling and saveFile run in both cases. saveFile itself
                    // decides between saving and discarding.
                    if (errors.isEmpty()) {
                        monitor.subTask("保存文件");
                    }
                    if(isAutoBiding){

                        // Biding handling runs only when the caller passed dealBiding as true.
                        BidingHandler.handleBiding(project);
                    }
                    //处理控制价
                    dealMaterialCtrlPrice(project, importParmModel);
                    saveFile(pdm, helper, errors);
                    
                    // Switches the quota-book flag set at the start back off once saving is done.
                    gjService.setUseFirstGJ(false);
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            // A failure thrown out of the runnable is recorded as a generic import error, and
            // saveFile runs with that error, which closes the helper without saving and removes it
            // from the manager.
            errors.add("excel导入失败");
            e.printStackTrace();
            saveFile(pdm, helper, errors);
        } catch (InterruptedException e) {
            // After an interrupt, the method returns whatever errors had been collected so far.
            e.printStackTrace();
        }
        return errors;
    }

    /**
     * 导入excel文件
     * 
     * @param errors
     * @param project
     * @param keepSectCode
     * @param keepItemCode
     * @param isImportCtr
     * @param isDrameTia
     * @param book
     */
    private static void dealExcelFile(List<String> errors, Project project, boolean keepSectCode, boolean keepItemCode,
            boolean isImportCtr, boolean isDrameTia, Workbook book) {
        // keepSectCode receives the auto-listing-code option and keepItemCode the caption-type
        // option, in the order importExcelFile2 passes them.
        AbstractImportExcelAction impExcel = null;
        // Only the Drametia action receives isImportCtr; the ChenXi action ignores that option.
        if (isDrameTia) {

            impExcel = new DrametiaImportExcelAction(book);
            impExcel.importExcelFile(errors, project, keepSectCode, keepItemCode, isImportCtr);
        } else {
            impExcel = new ChenXiImportExcelAction(book);
            
            impExcel.importExcelFile(errors, project, keepSectCode, keepItemCode);
        }
    }

    /**
     * 保存文件
     * 
     * @param pdm
     * @param helper
     * @param errors
     */
    public static void saveFile(ProjectDataModel pdm, ProjectHelper helper, List<String> errors) {

        // With no errors, quantities and totals are recalculated before saving so the stored file
        // reflects the imported data; any earlier error means the helper is closed without saving.
        if (errors.isEmpty()) {
            if (helper.getProject() != null) {
                // 统计(重算单个工程)
                helper.getProject().reCalcAllQty();
                // 工程重算
                helper.getProject().calc();
            }
            // 保存文件
            try {
                helper.save(false);
                helper.close();
            } catch (IOException e1) {
                // A save failure is added to errors, so the caller sees the whole import as
                // failed.
                errors.add("文件保存失败");
                e1.printStackTrace();
            } catch (BusinessException e1) {
                errors.add("文件保存失败");
                e1.printStackTrace();
            }
        } else {
            helper.close();
            new FileMgrOperateSingle(true);
        }
        // 从缓存中移除
        ProjectHelperManager.getInstance().removeProjectHelper(pdm);
    }

    /**
     * 设置调查情况
     * 
     * @param project
     * @param code
     * @param value
     */
    private static void setSurveyValue(Project project, String code, String value) {

        // Looks the survey item up by its display name. A missing item is skipped, and a value
        // that fails to parse is only printed, so the import goes on.
        SurveyItem item = project.getSurvey().getItemByName(code);
        if (item != null) {
            try {
                item.setValue(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

}
