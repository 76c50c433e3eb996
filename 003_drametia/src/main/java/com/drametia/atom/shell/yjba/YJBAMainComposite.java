/*
 * Builds the editing panel for a project's performance-filing features: a unit tree on the left,
 * and on the right a common-feature editor above a per-unit feature editor. On construction it
 * derives a working map of feature tables keyed by unit id, where key 0 holds the common table. It
 * gets that map either by reconciling the project's stored map with the project's current units
 * or, for a project with no stored map, from template defaults. Selections reported through
 * unitSelectChange swap the lower editor's input. doSaveYJBA copies the working map back to the
 * project, and exportRecordFeature validates the data, settles a folder and file names, then
 * writes one XML file per discipline under a progress dialog.
 */
package com.drametia.atom.shell.yjba;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.shell.tz.ui.ctrl.YJBAFileRenameDialog;
import com.drametia.atom.shell.util.ztb.ZTBCheckUtil;
import com.drametia.atom.shell.yjba.grid.provider.TZXMUIModel;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.bid.converter.YjbaSubProjectConvert;
import com.drametia.mole.bid.dialog.BidConvertConfigHelper;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;

public class YJBAMainComposite extends HComposite implements IYJBAUnitSelectListener {

    private Project project;
    private YJBAFeatureComposite cmpPrjFeature;
    private YJBASpecFeatureComposite cmpUnitFeature;
    /**
     * Working feature tables keyed by unit id; key 0 is the common table shown in the upper
     * editor. It is built before any widget exists.
     */
    private Map<Long, GCTZ> gctzMaps;
    /**
     * Rows for the common table plus the added 编制类型 row. It stays null when key 0 is absent, which
     * makes getBZLB return null.
     */
    private List<TZXMUIModel> comUIModels;

    private YJBAUnitPrjTreeComposite leftUnitTreePart;

    public YJBAMainComposite(Composite parent, Project project) {
        super(parent, SWT.NONE);

        // project must be set before the map is built, since the build reads it. comUIModels is
        // still null during that build, so every convert config made there carries a null BZLB.
        this.project = project;

        // 初始化通用特征和专业特征
        this.gctzMaps = genGCTZmanagerMap();

        this.setLayout(LayOutUtil.createFillGridLayout(2));
        leftUnitTreePart = createLeftProjectTree(this);
        leftUnitTreePart.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        Composite cmpRight = createRightFeaturePart(this);
        cmpRight.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Without a key-0 table the upper editor gets no input and comUIModels stays null.
        GCTZ gctz = gctzMaps.get(Long.valueOf(0L));
        if (gctz != null) {
            comUIModels = TZXMUIModel.transUIModel(gctz.getTzxms());
            // 添加编制类型到通用特征中
            addBZLB2CommTZXM(project, comUIModels);
            cmpPrjFeature.setInput(comUIModels);
        }
        // The tree receives a config built only now, after comUIModels exist, so its BZLB comes
        // from the common rows.
        leftUnitTreePart.setProject(project, buildConvertConfig());
    }

    /**
     * Appends a selectable 编制类型 row. Its choices are the item names of the system option 2017编制类型,
     * and its start value is the project's survey item 编制类型. getBZLB later reads the current
     * choice back from this list.
     */
    protected void addBZLB2CommTZXM(Project project, List<TZXMUIModel> transUIModels) {
        Option optBZLB = SystemOption.getOptionList("概况信息").getOptionByName("2017编制类型");
        List<String> opts = CollectionUtil.getFieldList(optBZLB.getOptionItemList(), "name", String.class);

        SurveyItem siBZLB = project.getSurvey().getItemByName("编制类型");
        TZXMUIModel.addUIModel(transUIModels, "编制类型", "业绩完成日期", opts, siBZLB.getValue());
    }

    /**
     * Linear search of the common rows for the one titled 编制类型. Returns null when the rows were
     * never built or no row matches.
     */
    public String getBZLB() {
        if (comUIModels == null)
            return null;

        for (TZXMUIModel uiModel : comUIModels) {
            String tzmc = uiModel.getTzmc();
            if (StringUtil.sameStr(tzmc, "编制类型"))
                return uiModel.getItem().getTznr();
        }
        return null;
    }

    public Map<Long, GCTZ> getGctzMaps() {
        return gctzMaps;
    }

    /**
     * The vertical sash gives the common editor 42 and the per-unit editor 58 of its height.
     */
    private Composite createRightFeaturePart(Composite parent) {
        HSimpleSashForm sashMain = new HSimpleSashForm(parent, SWT.UP | SWT.VERTICAL);
        Composite cmpTop = this.createContainer(sashMain, "通用特征：");
        cmpPrjFeature = new YJBAFeatureComposite(cmpTop);
        cmpPrjFeature.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite cmpBottom = this.createContainer(sashMain, "专业特征：");
        cmpUnitFeature = new YJBASpecFeatureComposite(cmpBottom);
        cmpUnitFeature.setLayoutData(new GridData(GridData.FILL_BOTH));

        sashMain.setWeights(new int[] { 42, 58 });
        return sashMain;
    }

    /**
     * Each pane is a one-column fill grid with its title label above the editor the caller adds.
     */
    private Composite createContainer(Composite parent, String title) {
        HComposite cmpContainer = new HComposite(parent, SWT.NONE);
        cmpContainer.setLayout(LayOutUtil.createFillGridLayout());
        HLabel label = new HLabel(cmpContainer, SWT.NONE);
        label.setText(title);
        return cmpContainer;
    }

    private YJBAUnitPrjTreeComposite createLeftProjectTree(YJBAMainComposite parent) {
        return new YJBAUnitPrjTreeComposite(parent, this.project);
    }

    /**
     * Only the lower editor follows the selection; the upper common editor is left as it is.
     */
    @Override
    public void unitSelectChange(CostItem costItem) {
        if (costItem == null) {
            cmpUnitFeature.setInput(null);
            return;
        }

        Long unitID = costItem.getId();
        GCTZ gctz = null; // 工程通则
        // A null id leaves gctz null, so the editor receives no table.
        if (unitID != null) {
            gctz = gctzMaps.get(unitID);
        }

        IBaseItem findItem = project.getItemByID(unitID);
        // Items that are not unit projects get the table alone; unit projects also pass their unit
        // type.
        if (!(findItem instanceof UnitProject)) {
            cmpUnitFeature.setInput(gctz);
            return;
        }

        UnitProject unit = (UnitProject) findItem;
        String unitProjectType = unit.getUnitProjectType();
        cmpUnitFeature.setInput(unitProjectType, gctz);
    }

    /**
     * 生成通则Map
     */
    public Map<Long, GCTZ> genGCTZmanagerMap() {
        // 已经存在的项目状态
        Map<Long, GCTZ> projectGctzMaps = project.getGctzMap();
        // A project with no stored map starts from template defaults. Otherwise the stored map is
        // reconciled in place and a clone is returned, and this panel edits that clone.
        if (projectGctzMaps == null) {
            return buildSysDefMap();
        }

        // 重构项目通则，参照自系统模板
        reBuildProjectGCTZMap(projectGctzMaps);

        // 深度clone，避免影响程序中使用的数据
        return GCTZtemplate.getInstance().clonePrjGCTZ(projectGctzMaps);
    }

    /**
     * 根据当前单位工程结构同步项目特征数据<br>
     * 1.没有单位工程时，只保留通用通则<br>
     * 2.移除已不存在的单位工程通则，为新增的单位工程生成通则<br>
     * 3.同步并重建单位工程通则表
     * 
     * @param prjGCTZMaps
     */
    private void reBuildProjectGCTZMap(Map<Long, GCTZ> prjGCTZMaps) {
        // 项目通则存在时，与系统模板的通用通则同步
        GCTZ prjGCTZ = prjGCTZMaps.get(project.getId());
        // The common table is cloned from the template for XML 2017 v1.1, the same type
        // buildConvertConfig sets.
        GCTZManager sysTmpGCTZMgr = GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v1_1);
        if (prjGCTZ != null) {
            GCTZ commonGCTZ = sysTmpGCTZMgr.getCloneGCTZbyType("");
            prjGCTZ = GCTZtemplate.synProjectGCTZ(prjGCTZ, commonGCTZ);
        }

        List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
        // The order matters. Stale and new unit entries are settled first, so the sync and rebuild
        // steps see one entry per current unit that the template could supply. With no units, both
        // steps are skipped.
        List<Long> ids = getCurrentUnitProjectIDs(units);

        // 空的单位工程树，要置空所有单位工程通则表
        if (procEmptyUnits(prjGCTZMaps, units, ids))
            return;

        // 处理单位工程的增减
        procUnitAddOrLose(prjGCTZMaps, units, ids);

        // 同步单位工程选择的状态
        GCTZtemplate.getInstance().syncUnitProjectGCTZ(project, units, prjGCTZMaps, buildConvertConfig());

        // 重建单位工程通则表
        GCTZtemplate.getInstance().reBuildUnitProjectGCTZ(project, units, prjGCTZMaps);
    }

    /**
     * With no units, strips every table except key 0 and returns true so the caller stops.
     * Example: keys {0, 15, 22} with no units become {0}.
     */
    protected boolean procEmptyUnits(Map<Long, GCTZ> projectGctzMaps, List<UnitProject> units, List<Long> ids) {
        if (CollectionUtil.isEmpty(units)) {
            // 没有单位工程时，只保留通用通则（key为0）
            for (Iterator<Map.Entry<Long, GCTZ>> it = projectGctzMaps.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Long, GCTZ> entry = it.next();
                if (entry.getKey().longValue() != 0L)
                    it.remove();
            }
            return true;
        }
        return false;
    }

    /**
     * 处理单位工程结构的变化<br>
     * 1.移除已不存在的单位工程通则<br>
     * 2.为新增的单位工程生成通则<br>
     * 
     * @param projectGctzMaps
     * @param units
     * @param ids
     */
    protected void procUnitAddOrLose(Map<Long, GCTZ> projectGctzMaps, List<UnitProject> units, List<Long> ids) {
        // 01、去除老结构中不存在的结构
        for (Iterator<Map.Entry<Long, GCTZ>> prjGCTZIt = projectGctzMaps.entrySet().iterator(); prjGCTZIt.hasNext();) {
            // Removal goes through the entry iterator so the map can shrink while it is walked.
            // Key 0 survives even though it is never a unit id. Example: keys {0, 5, 9} with unit
            // ids [5, 7] drop 9 here, and the next loop adds 7.
            Map.Entry<Long, GCTZ> entry = prjGCTZIt.next();
            // 移除失效数据
            if (!ids.contains(entry.getKey())) {
                if (entry.getKey().longValue() != 0L) {
                    prjGCTZIt.remove();
                }
            }
        }

        // 02、重新初始化新结构(新增)
        for (UnitProject unitProject : units) {
            long id = unitProject.getId();
            if (!(projectGctzMaps.containsKey(id))) {
                // 由父项目和单位工程共同确定单位工程通则
                GCTZ unitGCTZ = GCTZtemplate.getInstance().getUnitGCTZ(project, unitProject,
                        projectGctzMaps, buildConvertConfig());
                // A null template result leaves the unit without a table. It is tried again on the
                // next reconcile, and isAllTZXMFill skips it.
                if (unitGCTZ != null) {
                    projectGctzMaps.put(Long.valueOf(id), unitGCTZ);
                }
            }
        }
    }

    /**
     * Collects each unit's id in list order for the membership test in procUnitAddOrLose.
     */
    private List<Long> getCurrentUnitProjectIDs(List<UnitProject> items) {
        return CollectionUtil.getFieldList(items, "id", Long.class);
    }

    /**
     * Returns the template's default map for the project, or null when the template gives none.
     */
    private Map<Long, GCTZ> buildSysDefMap() {
        // 新建立项目，返回系统通则
        Map<Long, GCTZ> gctzMap = GCTZtemplate.getInstance().buildDefGCTZ(project);
        if (gctzMap == null)
            return null;

        return gctzMap;
    }

    /**
     * Builds a fresh config on each call, so per-export changes such as setExportFBJ or
     * setExptZylb never leak into later calls. BZLB is whatever the common editor currently holds.
     */
    private ConvertConfig buildConvertConfig() {
        ConvertConfig config = new ConvertConfig();
        config.setAutoSetSubCode(false);
        config.setXmlType(XML_TYPE.XML2017_v1_1);
        config.setExportZYPrice(true);
        config.setExportZYQty(true);
        config.setBzlb(getBZLB());
        return config;
    }

    /**
     * Writes a clone of the working map and the current BZLB back to the project, the latter as
     * the string parameter BZLB.
     */
    public void doSaveYJBA() {
        project.setGctzMap(GCTZtemplate.getInstance().clonePrjGCTZ(this.gctzMaps));
        project.getProjectParam().setStringParam("BZLB", getBZLB());
    }

    /**
     * Returns true when the export loop collected no IOException message. Each failed step returns
     * false: the structure check, required fields, no folder, nothing to export, or a declined
     * overwrite. Several of these show a message first.
     */
    public boolean exportRecordFeature(String path, boolean omitEmptyFeature, boolean exptFBJ) {
        if (project == null)
            return false;

        if (!ZTBCheckUtil.passATJGCLCheck(project)) {
            return false;
        }

        // An empty required item in the common table or in any listed unit's table blocks the
        // export.
        if (!isAllTZXMFill()) {
            DialogAssistant.openInfomation("各专业工程特征内容为红色字段的不能为空！");
            return false;
        }

        ConvertConfig config = buildConvertConfig();
        config.setExportFBJ(exptFBJ);

        DirectoryDialog directoryDialog = FileDialogCreator.openSaveDirectoryDialog(getShell(),
                "请选择导出路径:", "导出业绩备案");

        // An empty path opens the folder dialog; a given path is created if it is missing.
        if (StringUtil.isStringEmptyOrNull(path)) {
            path = directoryDialog.open();
        } else {
            File saveFolder = new File(path);
            if (!FileUtil.directoryExist(saveFolder)) {
                saveFolder.mkdirs();
            }
        }

        // Catches a cancelled folder dialog.
        if (StringUtil.isStringEmptyOrNull(path))
            return false;

        Tuples<String, Tuple<String, File>> exportFiles = genExportFiles(project, config, path, omitEmptyFeature);
        if (CollectionUtil.isTuplesEmpty(exportFiles)) {
            DialogAssistant.openInfomation("工程中没有可以导出业绩备案的单位工程,备案失败。");
            return false;
        }

        // The overwrite check needs only each discipline and its target file, not the formatted
        // total.
        Tuples<String, File> chkExpFiles = new Tuples<String, File>();
        for (Tuple<String, Tuple<String, File>> etuple : exportFiles) {
            chkExpFiles.add(etuple.left(), etuple.right().right());
        }
        if (!checkExportFileExist(chkExpFiles))
            return false;

        StringBuffer exportSpecYJBZ = exportSpecYJBZ(exportFiles, config);

        if (exportSpecYJBZ.length() == 0)
            return true;
        else
            DialogAssistant.openInfomation("业绩备案导出失败," + exportSpecYJBZ.toString());
        return false;
    }

    /**
     * Runs the export for each discipline inside the progress dialog and returns the concatenated
     * IOException messages. An InvocationTargetException or InterruptedException from the dialog
     * is only printed, so it still yields an empty buffer.
     */
    private StringBuffer exportSpecYJBZ(final Tuples<String, Tuple<String, File>> exportFiles, final ConvertConfig config) {
        ProgressDialog dialog = new ProgressDialog(this.getShell(), "导出业绩备案");

        final StringBuffer sbMsg = new StringBuffer();
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("正在导出工程业绩备案", exportFiles.size());
                    int i = 0;
                    for (Tuple<String, Tuple<String, File>> tuple : exportFiles) {
                        String exptZYLB = tuple.left();
                        monitor.setTaskName(new StringBuilder("正在导出").append(exptZYLB).append("……").toString());
                        BidProjectHelper helper = new BidProjectHelper();

                        // The same config object is reused for every discipline, so exptZylb is
                        // overwritten each pass. fillConvertConfig receives this discipline's
                        // formatted total and the project name.
                        config.setExptZylb(exptZYLB);
                        Tuple<String, File> zzInfo = tuple.right();
                        BidConvertConfigHelper.fillConvertConfig(config, zzInfo.left(), project.getName());
                        try {
                            // The export reads the working map gctzMaps, not the project's stored
                            // map.
                            helper.exportYJBA(YJBAMainComposite.this.project, zzInfo.right().getPath(), config, gctzMaps);
                            monitor.worked(i++);
                        } catch (IOException e) {
                            // An IOException skips the progress step for this discipline, and the
                            // loop continues with the next one.
                            sbMsg.append(e.getLocalizedMessage());
                        }
                    }
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return sbMsg;
    }

    /**
     * For each standard discipline from the tree, pairs the formatted total with the target file
     * prjName_zylb.xml under path. A discipline is left out when its summed total is zero, or when
     * omitEmpty is set and its feature table is empty.
     */
    private Tuples<String, Tuple<String, File>> genExportFiles(Project project, ConvertConfig config, String path, boolean omitEmpty) {
        String prjName = project.getName();
        // 工程名称包含非法字符时，使用默认文件名
        if (!FileUtil.checkFileNameLegality(project.getName())) {
            prjName = "业绩备案";
        }

        Tuples<String, Tuple<String, File>> result = new Tuples<String, Tuple<String, File>>();
        Set<String> zylbSet = leftUnitTreePart.getStandarUnits();
        List<UnitProject> units = project.getChildrenByClass(UnitProject.class);

        IProjectParam projParam = project.getProjectParam();
        // Precision comes from the project's Total parameter. For example, a total of 1234.5678
        // with precision 2 is rounded to 1234.57 before formatting.
        int totalDec = projParam.getPrecision(this, "Total");
        // An empty discipline set yields an empty result, which the caller reports as nothing to
        // export.
        if (CollectionUtil.isEmpty(zylbSet))
            return result;

        for (String zylb : zylbSet) {
            double total = getTotal(units, config, zylb);
            // 工程总值为0，不导出
            if (NumberUtil.doubleIsZero(total)) {
                continue;
            }

            // 省略空特征时，跳过没有特征数据的专业
            if (omitEmpty && isEmptyYJBAFeature(project, units, config, zylb)) {
                continue;
            }

            String strTotal = StringUtil.formatDoubleValue(FuncMath.roundFloatTo(total, totalDec));
            result.add(zylb, new Tuple<String, File>(strTotal, new File(path, new StringBuilder(String.valueOf(prjName)).append("_").append(zylb).append(".xml").toString())));
        }

        return result;
    }

    /**
     * Judges by the project's stored map rather than the working gctzMaps. Returns empty when that
     * map or the unit list is empty, when no unit matches the discipline, or when the first
     * matching unit has no table.
     */
    private boolean isEmptyYJBAFeature(Project project, List<UnitProject> units, ConvertConfig config, String exptZYLB) {
        Map<Long, GCTZ> gctzMap = project.getGctzMap();
        if (CollectionUtil.isMapEmpty(gctzMap))
            return true;
        if (CollectionUtil.isEmpty(units))
            return true;
        // 只检查第一个匹配专业类别的单位工程
        for (UnitProject unit : units) {
            String zylb = YjbaSubProjectConvert.getZYLB(unit, config); // 单位工程专业类别
            if (!StringUtil.sameStr(zylb, exptZYLB)) {
                continue;
            }

            GCTZ gctz = gctzMap.get(unit.getId());
            return gctz == null;
        }
        return true;
    }

    /**
     * Sums the totals of the units whose discipline matches. Example: units of X at 100, Y at 50
     * and X at 20.5 give 120.5 for X and 50 for Y.
     */
    private double getTotal(List<UnitProject> units, ConvertConfig config, String exptZYLB) {
        double total = 0;
        for (UnitProject unit : units) {
            String zylb = YjbaSubProjectConvert.getZYLB(unit, config); // 单位工程专业类别
            if (!StringUtil.sameStr(zylb, exptZYLB)) {
                continue;
            }

            total += unit.getTotal();
        }
        return total;
    }

    /**
     * With no existing target file it returns true without asking. Otherwise an OK answer
     * overwrites, and a CANCEL answer opens the rename dialog on every export entry, going ahead
     * only if that dialog closes with OK. Any other answer aborts.
     */
    private boolean checkExportFileExist(Tuples<String, File> exportFileTuples) {
        Tuples<String, File> existsFileTuples = new Tuples<String, File>();
        for (Tuple<String, File> fileTuple : exportFileTuples) {
            File right = fileTuple.right();
            if (right.exists()) {
                existsFileTuples.add(fileTuple.left(), right);
            }
        }

        if (!existsFileTuples.isEmpty()) {
            int confirmRes = DialogAssistant.openQuestion("是(&Y)", "否(&N)", "导出目录中已存在相同名称的文件，是否覆盖?", 1);
            if (confirmRes != Dialog.OK && confirmRes != Dialog.CANCEL)
                return false;
            else if (confirmRes == Dialog.OK) {
                return true;
            } else {
                YJBAFileRenameDialog dialog = new YJBAFileRenameDialog(getShell(), exportFileTuples);
                if (dialog.open() != Dialog.OK) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false at the first required item with empty content. Null ids, missing tables and
     * empty item lists are skipped, and an empty map or unit type map counts as filled.
     */
    private boolean isAllTZXMFill() {
        if (CollectionUtil.isMapEmpty(gctzMaps)) {
            return true;
        }

        Map<String, Long> unitTypeMap = leftUnitTreePart.getUnitTypeMap();
        if (CollectionUtil.isMapEmpty(unitTypeMap)) {
            return true;
        }

        Collection<Long> unitIds = unitTypeMap.values();
        List<Long> idList = CollectionUtil.createList(unitIds.toArray(new Long[0]));
        // Id 0 is added so the common table is checked along with the units.
        idList.add(Long.valueOf(0L));
        for (Long unitId : idList) {
            if (unitId == null)
                continue;

            GCTZ gctz = gctzMaps.get(unitId);
            if (gctz == null) {
                continue;
            }
            List<TZXM> tzxms = gctz.getTzxms();
            if (CollectionUtil.isEmpty(tzxms)) {
                continue;
            }

            for (TZXM tzxm : tzxms) {
                if (YJBAFeatureComposite.isNeed(tzxm)) {
                    String tznr = tzxm.getTznr();
                    if (StringUtil.isStringEmptyOrNull(tznr))
                        return false;
                }
            }
        }

        return true;
    }

    public void refreshData() {

    }
}
