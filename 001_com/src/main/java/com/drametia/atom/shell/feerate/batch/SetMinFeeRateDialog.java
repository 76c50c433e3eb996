/*
 * Dialog that lets the user pick a down-rate template, view and edit its per-item rates in a grid,
 * and then hand the choice back as a batch fee rate model. The constructor reads the cost name and
 * the current template name from the project. createDialogArea builds the grid first and then the
 * bottom bar, which creates the toolbar, wires the combo, picks the default entry and loads data.
 * priceFixName is shared state: the combo listener, the toolbar (through setCurPriceFixName), the
 * label provider and the editing support all read it. refreshData reloads listFeeRate and
 * updateCom brings the combo, toolbar and grid back in step with it. Edits set the toolbar's
 * modified flag, and OK and close then ask whether to save.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.pricefix.PriceFixFileHelper;
import com.drametia.atom.shell.project.material.pricefix.IPriceFixCtrl;
import com.drametia.atom.shell.project.material.pricefix.PriceFixCustomToolBarComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.feerate.service.BatchSetFeeRateModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * 批量设置下浮率
 */
public class SetMinFeeRateDialog extends CommonDialog implements IPriceFixCtrl {
    /**
     * Column scheme file read in generateGridTreeViewer to build the grid columns.
     */
    private static String COLUMNFILE = "SetMinFeeRateGridScheme.xml";
    private GridTreeViewer gridTreeViewer;
    private Grid grid;

    /**
     * Name of the selected template; empty means no template. It decides which rates refreshData
     * loads and whether the value column can be edited.
     */
    private String priceFixName;

    /**
     * Rates of the current template, replaced on each refreshData; it is the grid input and the
     * source for buildOptions and getCurrentData.
     */
    private List<FeeRateDictOption> listFeeRate;

    private Combo cmbStandard;

    private boolean remainUserRate = false;// 保留用户修改过的费率值
    private boolean dealOwnerQuota = true;// 应用费率到所有独立取费定额

    /**
     * Cost quota name, passed with the template name when the rate list is read.
     */
    private String costName;

    private Project curProject;

    /**
     * Created in createBottomComposite; it holds the modified flag and does saving. updateCom
     * calls it, so it must exist before the first refreshData.
     */
    private PriceFixCustomToolBarComposite toolBarCom;

    private boolean isNormalClose;

    /**
     * Takes the cost name and the initial template name from the given project.
     */
    public SetMinFeeRateDialog(Shell parentShell, Project curProject) {
        super(parentShell);
        this.curProject = curProject;
        costName = curProject.getCostQuotaName();
        priceFixName = curProject.getAdjustRateFileName();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout());
        // The grid is built before the bottom bar because the bottom bar's refreshData sets the
        // grid input.
        createGridTreeViewer(container);
        createBottomComposite(container);

        Label lbl = new Label(container, SWT.NONE);
        ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
        Project curProject = ph.getProject();
        curProject.getMatePriceFixFileName();
        // Blue note: the ratios in this file are for reference when calculating and are not the
        // final adjustment values.
        lbl.setText("注：本文件对应的调整比例仅用于计算参考，不作为费率比例调整的最终值。");
        lbl.setForeground(ResourceManager.getColor(0, 0, 255));
        return container;
    }

    private void createBottomComposite(Composite container) {
        Composite composite = new Composite(container, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
        createbottomPart(composite);


        // The toolbar is created before the listener is wired and data is loaded, since both paths
        // end in calls on toolBarCom.
        toolBarCom = new PriceFixCustomToolBarComposite(composite, this, true);
        addComboListener();
        initDefaultSelect();
        // isInit true lets the user-edit template take the values stored in the project.
        refreshData(priceFixName, true);
    }

    /**
     * Builds the template label and a read-only combo whose first item is a blank entry meaning no
     * template.
     */
    private void createbottomPart(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);

        // 下浮率模板
        Label lbl = new Label(composite, SWT.NONE);
        lbl.setText("下浮率模板：");

        cmbStandard = new Combo(composite, SWT.READ_ONLY);
        cmbStandard.setLayoutData(new GridData(190, SWT.DEFAULT));
        // 标准模板
        List<String> nameList = PriceFixFileHelper.readMinFeeRateList(curProject, true);
        // 首行空白表示不使用模板
        nameList.add(0, "");
        String[] items = new String[nameList.size()];
        nameList.toArray(items);
        cmbStandard.setItems(items);

        // 设置默认值
        cmbStandard.setText(StringUtil.isEmpty(priceFixName) ? "" : priceFixName);
    }

    /**
     * Builds two check boxes whose listeners keep remainUserRate and dealOwnerQuota in step with
     * the user's choice; the public getters expose both flags.
     */
    private void createCheckButton(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);

        // 保留用户修改过的费率值
        Button btnRemainUserRate = new Button(composite, SWT.CHECK);
        btnRemainUserRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnRemainUserRate.setText("保留用户修改过的费率值");
        btnRemainUserRate.setSelection(remainUserRate);
        btnRemainUserRate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                remainUserRate = btnRemainUserRate.getSelection();
            }
        });

        // 应用费率到所有独立取费定额
        WidgetFactory.createCheckButton(composite, "应用费率到所有独立取费定额", dealOwnerQuota, doOwerQuotaListener());
    }

    /**
     * Copies the selection state of the clicked button into dealOwnerQuota.
     */
    private SelectionListener doOwerQuotaListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                if (widget instanceof Button) {
                    Button btn = (Button) widget;
                    dealOwnerQuota = btn.getSelection();
                }
            }
        };
    }

    /**
     * Takes the template name from the active project, not the constructor's project, and
     * overwrites priceFixName with it.
     */
    private void initDefaultSelect() {
        // 默认选择为当前选择的 可能没有值
        ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
        Project curProject = ph.getProject();
        String adjustRateFileName = curProject.getAdjustRateFileName();
        priceFixName = adjustRateFileName;
        if (StringUtil.isStringEmptyOrNull(adjustRateFileName)) {
            // 未设置时选中首行空白
            cmbStandard.select(0);
            return;
        }

        // Example: items ["", "A", "B"] and the name "B " trim to "B", so index 2 is selected. If
        // the name is not found, indexOf returns -1 and the combo keeps the text set earlier.
        int i = cmbStandard.indexOf(adjustRateFileName.trim());
        // 0表示不使用
        if (i > 0) {
            cmbStandard.select(i);
        }
    }

    private void addComboListener() {
        // 下浮率模板
        cmbStandard.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (cmbStandard == null) {
                    return;
                }
                // 校验之前的修改
                boolean checkModify = toolBarCom.checkModify(false);
                if (!checkModify) {
                    cmbStandard.setText(priceFixName);
                    return;
                }
                String selectedName = cmbStandard.getText();
                // Picking the same template again does nothing.
                if (StringUtil.sameStr(selectedName, priceFixName)) {
                    return;
                }
                priceFixName = cmbStandard.getText();
                // After a switch the template's own values are loaded (isInit false) and the
                // modified flag is cleared.
                refreshData(priceFixName, false);
                toolBarCom.setModify(false);
            }
        });

    }

    /**
     * 创建费率列表
     *
     * @param container
     */
    private void createGridTreeViewer(Composite container) {
        gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        grid = gridTreeViewer.getGrid();
        // 设置GridTreeViewer的组件宽高
        GridData gdData = new GridData(GridData.FILL_BOTH);
        gdData.heightHint = 500;
        grid.setLayoutData(gdData);
        grid.setRowHeaderVisible(true);
        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        // Columns are generated before the content provider is set.
        generateGridTreeViewer();
        gridTreeViewer.setContentProvider(new CommonContentProvider());
    }

    /**
     * 读取模板中的费率并刷新显示内容
     */
    private void refreshData(String fileName, boolean isInit) {
        // Reloads the rates of the named template for the current cost name.
        listFeeRate = PriceFixFileHelper.readFeeRateDictOptionList(costName, fileName);
        // Only on the first load of the user-edit template are values replaced from the project.
        if (isInit && PriceFixFileHelper.USER_EDIT_FILE.equals(fileName)) {
            // 需要替换为记录的值
            initData();
        }
        gridTreeViewer.setInput(listFeeRate);
        updateCom();
    }

    /**
     * 初始化下默认值
     */
    private void initData() {
        // Copies stored adjustment values onto the loaded rates by matching names. Items with no
        // match keep their template value. If names repeat, findAny may pick any of the matches.
        PriceFixFile priceFixFile = curProject.getPriceFixFile();
        if (listFeeRate == null || priceFixFile == null) {
            return;
        }
        List<FeeRateDictOption> orignalFile = priceFixFile.getAdjustRateList();
        // 原始调整也没有值 全部不赋值
        if (CollectionUtil.isEmpty(orignalFile)) {
            return;
        }

        for (FeeRateDictOption feeRateDictOption : listFeeRate) {
            FeeRateDictOption orignal = orignalFile.stream()
                    .filter(fix -> StringUtil.sameStr(feeRateDictOption.getName(), fix.getName())).findAny().orElse(null);
            if (orignal == null) {
                continue;
            }
            Double value = orignal.getValue();
            if (value != null) {
                // 在原始调整比例文件中 保存的是给1%时的值
                value = FuncMath.roundFloatTo(value / 100, 3);
            }
            feeRateDictOption.setValue(value);
        }
    }

    /**
     * Builds the columns from the scheme and registers a viewer for FeeRateDictOption that rounds
     * displayed and entered values to three decimals.
     */
    private void generateGridTreeViewer() {
        ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPropertyPersistent.readScheme(COLUMNFILE);
        ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
        columnGenerator.registDataViewer(FeeRateDictOption.class, new EasyDataViewer() {
            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if (obj instanceof FeeRateDictOption) {
                    FeeRateDictOption opt = (FeeRateDictOption) obj;
                    if ("value".equals(fieldName)) {
                        Double val = opt.getValue();
                        // An empty value is displayed as 0.
                        return val == null ? 0d : FuncMath.roundFloatTo(val.doubleValue(), 3);
                    }
                }
                return super.getFieldValue(obj, fieldName);
            }

            @Override
            public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
                if (obj instanceof FeeRateDictOption) {
                    FeeRateDictOption opt = (FeeRateDictOption) obj;
                    if ("value".equals(fieldName)) {
                        String str = String.valueOf(element);
                        // Blank, non-numeric and unchanged input is ignored and no refresh is
                        // requested.
                        if (StringUtil.isStringEmptyOrNull(str)) {
                            return AbstractDataViewer.RefreshType.NONE;
                        }
                        if (!NumberUtil.isDouble(str)) {
                            return AbstractDataViewer.RefreshType.NONE;
                        }
                        Double newValue = Double.valueOf(String.valueOf(element));
                        // The comparison uses the unrounded input. Example: 0.8501 against a
                        // stored 0.85 is a change; it is rounded to 0.85 and the row is still
                        // marked modified.
                        if (Objects.equals(newValue, opt.getValue())) {
                            return AbstractDataViewer.RefreshType.NONE;
                        }
                        newValue = FuncMath.roundFloatTo(newValue, 3);
                        AbstractDataViewer.RefreshType refreshType = super.setFieldValue(obj, fieldName, newValue);

                        // Marks unsaved edits so checkSave and close ask whether to save.
                        toolBarCom.setModify(true);
                        return refreshType;
                    }
                }
                return super.setFieldValue(obj, fieldName, element);
            }

        });

        columnGenerator.generateColumns();

        configViewer(columnGenerator);
    }

    /**
     * 列特殊配置
     */
    private void configViewer(ColumnGenerator columnGenerator) {

        // Only the "value" column is customized; if the scheme has no such column, nothing is
        // changed.
        GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get("value");
        if (gridViewerColumn == null || gridViewerColumn.getColumn() == null) {
            return;
        }

        gridViewerColumn.setLabelProvider(new DefaultColumnLabelProvider("value", columnGenerator.getDataViewers()) {
            @Override
            public Color getBackground(Object element) {
                // The same canEdit test that gates editing below greys out the cells when the
                // template cannot be edited.
                if (!PriceFixFileHelper.canEdit(priceFixName, curProject, true)) {
                    return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
                }
                return super.getBackground(element);
            }
        });

        gridViewerColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "value", columnGenerator.getDataViewers()) {
            @Override
            public boolean canEdit(Object element) {
                return PriceFixFileHelper.canEdit(priceFixName, curProject, true);
            }
        });
    }

    /**
     * 返回一个设置数据模型
     */
    public Tuple<String, BatchSetFeeRateModel> getBatchSetFeeRateModel() {
        // 空白
        if (StringUtil.isStringEmptyOrNull(priceFixName)) {
            return null;
        }
        // 界面中的比例乘以100后用于批量设置
        List<FeeRateDictOption> applyOptions = buildOptions();
        BatchSetFeeRateModel model = new BatchSetFeeRateModel(applyOptions);
        model.setCalculateByPercent(true);
        model.setCountByDefault(true);
        model.setSetFeeAlone(false);
        return new Tuple<String, BatchSetFeeRateModel>(priceFixName, model);
    }

    /**
     * 复制费率列表，值乘以100
     */
    private List<FeeRateDictOption> buildOptions() {
        // Clones each rate so the grid list is left unchanged, and multiplies by 100 to undo
        // initData's division. Example: 0.85 becomes 85.0. An empty list gives null.
        if (CollectionUtil.isEmpty(listFeeRate)) {
            return null;
        }
        List<FeeRateDictOption> options = new ArrayList<>();
        try {
            for (FeeRateDictOption option : listFeeRate) {
                FeeRateDictOption newOption = option.clone();
                Double value = newOption.getValue();
                newOption.setValue(value == null ? null : value * 100);
                options.add(newOption);
            }
            return options;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return options;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("设置下浮率");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(550, 570);
    }

    public boolean isRemainUserRate() {
        return remainUserRate;
    }

    public boolean isDealOwnerQuota() {
        return dealOwnerQuota;
    }

    @Override
    public Project getProject() {
        return curProject;
    }

    @Override
    public List<Object> getCurrentData() {
        if (CollectionUtil.isEmpty(listFeeRate)) {
            return null;
        }

        // Hands out a new list, so callers cannot change listFeeRate through it.
        return new ArrayList<Object>(listFeeRate);
    }

    @Override
    public Combo getCmbStandard() {
        return cmbStandard;
    }

    @Override
    public String getCurPriceFixName() {
        return priceFixName;
    }

    @Override
    public void setCurPriceFixName(String fixName, boolean change) {
        // Reloads only when the name changes or the caller forces it with change.
        if (StringUtil.sameStr(priceFixName, fixName) && !change) {
            return;
        }
        priceFixName = fixName;
        refreshData(priceFixName, false);
    }

    @Override
    public void updateCom() {
        // Rereads the template names each time so the combo matches the current list, keeping the
        // blank first entry and the current name.
        List<String> nameList = PriceFixFileHelper.readMinFeeRateList(curProject, true);
        nameList.add(0, "");
        cmbStandard.setItems(nameList.toArray(new String[0]));
        cmbStandard.setText(StringUtil.isEmpty(priceFixName) ? "" : priceFixName);
        toolBarCom.updateByFixName(priceFixName);
        gridTreeViewer.refresh();
    }

    @Override
    protected void okPressed() {
        // OK goes ahead only when there is nothing to save or the save succeeds.
        if (!checkSave()) {
            return;
        }
        super.okPressed();
    }

    private boolean checkSave() {
        if (!toolBarCom.isModify()) {
            return true;
        }
        // If the user declines to save, the dialog is cancelled and OK stops there.
        if (!DialogAssistant.openConfirm("数据已做更新是否应用并保存到模板中？")) {
            super.cancelPressed();
            return false;
        }
        // 保存
        return toolBarCom.doSaveOrExport(true, true);
    }

    @Override
    public boolean close() {
        // ESC
        if (!isNormalClose && toolBarCom.isModify()) {
            if (!DialogAssistant.openConfirm(String.format("【%s】有未保存的修改内容，需要保存吗?", getCurPriceFixName()))) {
                return super.close();
            }
            // 保存
            toolBarCom.doSaveOrExport(true, true);
            return super.close();
        }
        return super.close();
    }

}
