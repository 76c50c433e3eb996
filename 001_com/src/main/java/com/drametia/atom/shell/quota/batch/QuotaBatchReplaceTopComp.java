/*
 * Shows the quota replacement schemes for one unit project type in a check-box grid and turns the
 * checked ones into replacement models for a list of quotas. Toolbar buttons, the Delete key, the
 * move keys and check toggles all edit the shared scheme list, redraw the grid and then call
 * executeSchemes. executeSchemes rebuilds the models field from scratch by applying each checked
 * scheme in list order. The first scheme that gives a quota a new quota keeps it, and later
 * schemes only add alternatives. The result goes to the panel passed to setQuotaGrid, which must
 * be set before any scheme runs.
 */
package com.drametia.atom.shell.quota.batch;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.quota.batch.model.QuotaBacthReplaceScheme;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.shell.quota.batch.util.QuotaBatchReplaceUtil;
import com.drametia.atom.shell.quota.batch.util.QuotaTranScheme;
import com.drametia.atom.shell.quota.batch.util.QuotaTranSchemesManager;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * <pre>
 * 定额替换上方组合件
 * </pre>
 *
 */
public class QuotaBatchReplaceTopComp extends HComposite {

    /**
     * 方案网格
     */
    private GridTreeViewer gridTreeViewer;
    /**
     * 网格
     */
    private Grid grid;
    /**
     * 方案列表
     */
    private List<QuotaBacthReplaceScheme> allSchemeList;
    /**
     * 定额替换信息model列表
     */
    private List<QuotaBatchReplaceModel> models;
    /**
     * Quotas that every scheme is applied to; also the source of the blank rows built when nothing
     * is checked.
     */
    private List<Quota> quotas;
    /**
     * Lower panel that receives the rebuilt models at the end of executeSchemes.
     */
    private QuotaBatchReplaceMainComp quotaGrid;
    /**
     * 持久化文件
     */
    private String SCHEME_XML = "quotaBatchReplaceSchemeGridScheme.xml";

    /**
     * 构造函数
     *
     * @param parent
     * @param style
     */
    public QuotaBatchReplaceTopComp(Composite parent, int style, List<Quota> qutoas, String unitProjectType,
            boolean is17Quota) {
        super(parent, style);

        quotas = qutoas;
        // Schemes are fetched for the given project type and quota edition flag. This list is also
        // the viewer's input, so changes to it appear on refresh, and its order is the order in
        // which schemes are applied.
        allSchemeList = QuotaTranSchemesManager.getInstance().getAllSchemes(unitProjectType, is17Quota);

        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        // Zero margins and spacing let the content sit flush; the same layout object is reused for
        // the group below.
        setLayout(gridLayout);

        // 定额转换方案
        Group group = new HGroup(this, SWT.NONE);
        group.setText("转换方案");
        group.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.heightHint = 185;
        group.setLayoutData(gridData);

        createComposite(group);
    }

    /**
     * 创建按钮区和方案网格区
     *
     * @param top
     */
    private void createComposite(Composite top) {
        // 创建按钮区
        createTopButtonCmp(top);

        // 创建方案网格区
        createGridCmp(top);
    }

    /**
     * 创建按钮区
     *
     * @param top
     */
    private void createTopButtonCmp(Composite top) {
        Composite composite = new Composite(top, SWT.NONE);
        // Two columns: the toolbar on the left and the explanatory label pushed to the right end.
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);

        // 全选全不选
        createSelectArea(toolBar);

        // 删除
        ToolItem delBtn = new ToolItem(toolBar, SWT.NONE);
        delBtn.setText("删除");
        delBtn.setImage(ShareIcons.getIcons("delete.gif"));
        delSelectionLinstener(delBtn);

        // 上移
        ToolItem upBtn = new ToolItem(toolBar, SWT.NONE);
        upBtn.setText("上移");
        upBtn.setImage(ShareIcons.getIcons("上移.png"));
        moveUpSelectionLinstener(upBtn);

        // 下移
        ToolItem downBtn = new ToolItem(toolBar, SWT.NONE);
        downBtn.setText("下移");
        downBtn.setImage(ShareIcons.getIcons("下移.png"));
        moveDownSelectionLinstener(downBtn);

        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, true));
        // The blue note warns that existing conversion information is removed and that the action
        // cannot be undone or redone.
        label.setText("说明：1)换算信息将会被删除；2)操作不可撤销重做");
        Color blueColor = ResourceManager.getColor(0, 0, 255);
        label.setForeground(blueColor);

    }

    /**
     * 创建全选全不选区域
     *
     * @param toolBar
     */
    private void createSelectArea(ToolBar toolBar) {

        ToolItem selectAllBtn = new ToolItem(toolBar, SWT.NONE);
        selectAllBtn.setText("全选");
        selectAllBtn.setImage(ShareIcons.getIcons("全选.png"));
        selectAllBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Select-all and select-none only set each scheme's applied flag;
                // setSchemeItemSelected decides whether the schemes are re-run.
                setSchemeItemSelected(true);
            }
        });

        ToolItem selectNullBtn = new ToolItem(toolBar, SWT.NONE);
        selectNullBtn.setText("全不选");
        selectNullBtn.setImage(ShareIcons.getIcons("全不选.png"));
        selectNullBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setSchemeItemSelected(false);
            }
        });

    }

    /**
     * 设置所有方案的勾选值
     *
     * @param flag
     */
    private void setSchemeItemSelected(boolean flag) {
        // Sets every scheme's applied flag to flag. The grid is redrawn and the schemes re-run
        // only if at least one flag actually changed, so select-all when everything is already
        // checked does no work.
        if (CollectionUtil.isEmpty(allSchemeList))
            return;

        boolean needReapply = false;
        for (QuotaBacthReplaceScheme scheme : allSchemeList) {
            if (scheme.isApplied() != flag) {
                scheme.setApplied(flag);
                needReapply = true;
            }
        }
        if (needReapply) {
            refreshGrid();
            executeSchemes();
        }
    }

    private void delSelectionLinstener(ToolItem delBtn) {
        delBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                delScheme();
            }
        });
    }

    /**
     * 删除方案
     */
    private void delScheme() {
        // Only user schemes can be deleted. System schemes in the selection are filtered out, and
        // if nothing else remains the same prompt as for an empty selection is shown.
        List<QuotaBacthReplaceScheme> selectedSchemeList = getSelectItems();

        if (CollectionUtil.isEmpty(selectedSchemeList)) {
            openInformation("请选择要删除的用户方案！");
            return;
        }

        List<QuotaBacthReplaceScheme> userSchemes = new ArrayList<>();
        for (QuotaBacthReplaceScheme scheme : selectedSchemeList) {
            if (!scheme.getScheme().isSys()) {
                userSchemes.add(scheme);
            }
        }
        if (CollectionUtil.isEmpty(userSchemes)) {
            openInformation("请选择要删除的用户方案！");
            return;
        }

        if (!openConfirm("确定删除选择的用户方案？")) {
            return;
        }

        // The row index is read before refreshGrid clears the selection, so the cursor can return
        // to the same position afterwards.
        int selectionIndex = grid.getSelectionIndex();
        for (QuotaBacthReplaceScheme scheme : userSchemes) {
            // Each user scheme is removed through the manager by name and system flag, and also
            // from the displayed list.
            QuotaTranSchemesManager.getInstance().deleteScheme(scheme.getScheme().getName(),
                    scheme.getScheme().isSys());
            allSchemeList.remove(scheme);
        }

        refreshGrid();

        // Keeps the old index if that row still exists, otherwise moves to the last row. For
        // example, deleting the last of five rows (index 4) leaves four rows, so index 3 is
        // selected.
        int maxSize = grid.getItemCount();
        if (selectionIndex < 0 || selectionIndex >= maxSize) {
            selectionIndex = maxSize - 1;
        }

        grid.setSelection(selectionIndex);

        // 刷新定额换算
        executeSchemes();
    }

    /**
     * 移动方案
     *
     * @param compareIndex
     * @param forward
     * @param info
     */
    private void moveItem(int compareIndex, int forward, String info) {
        // Moves only the first selected scheme by one position. forward is -1 for up and +1 for
        // down; compareIndex is the boundary index (0 or the last index) at which the move is
        // refused with the info message.
        List<QuotaBacthReplaceScheme> selectedSchemeList = getSelectItems();
        if (CollectionUtil.isEmpty(selectedSchemeList)) {
            openInformation("请选择要移动的方案！");
            return;
        }

        int index = allSchemeList.indexOf(selectedSchemeList.get(0));
        if (index == compareIndex) {
            openInformation(info);
            return;
        }
        int selectionIndex = grid.getSelectionIndex();
        QuotaBacthReplaceScheme scheme = selectedSchemeList.get(0);
        // Remove-then-insert shifts the scheme by forward. For [a,b,c,d,e] with c at index 2,
        // moving down removes c and inserts it at 3 in [a,b,d,e], giving [a,b,d,c,e].
        allSchemeList.remove(index);
        allSchemeList.add(index + forward, scheme);
        refreshGrid();

        // The row at the old index plus forward, the scheme's new position, is reselected, and
        // keyboard focus moves to it.
        grid.setSelection(selectionIndex + forward);
        GridItem[] gridItems = grid.getSelection();
        if (!CollectionUtil.isEmpty(gridItems)) {
            grid.setFocusItem(gridItems[0]);
        }

        // A change of order re-runs the schemes because earlier schemes take precedence when the
        // models are built.
        executeSchemes();
    }

    private void moveUpSelectionLinstener(ToolItem upBtn) {
        upBtn.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                moveItem(0, -1, "第一条方案无法上移！");
            }
        });
    }

    private void moveDownSelectionLinstener(ToolItem downBtn) {
        downBtn.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // The last index is computed at click time, so it reflects schemes added or
                // deleted since the toolbar was built.
                moveItem(allSchemeList.size() - 1, 1, "最后一条方案无法下移！");
            }

        });
    }

    /**
     * 刷新网格
     */
    private void refreshGrid() {
        // Selection is cleared before refresh. Callers that want to keep a row selected must read
        // the index first and set it again afterwards, as delScheme and moveItem do.
        grid.deselectAll();
        gridTreeViewer.refresh();
    }

    /**
     * 获取网格选中的方案
     *
     * @return
     */
    private List<QuotaBacthReplaceScheme> getSelectItems() {
        // Returns null when no row is selected, otherwise the scheme objects behind the selected
        // rows; rows whose data is not a scheme are skipped.
        GridItem[] items = grid.getSelection();
        if (CollectionUtil.isEmpty(items))
            return null;

        List<QuotaBacthReplaceScheme> schemeList = new ArrayList<>();
        for (GridItem gridItem : items) {
            Object data = gridItem.getData();
            if (data instanceof QuotaBacthReplaceScheme) {
                schemeList.add((QuotaBacthReplaceScheme) data);
            }
        }
        return schemeList;
    }

    /**
     * 创建方案网格
     *
     * @param top
     */
    private void createGridCmp(Composite top) {

        Composite composite = new Composite(top, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        composite.setLayout(new GridLayout());

        // MULTI allows several schemes to be selected for deletion, while moving uses only the
        // first one.
        this.gridTreeViewer = new GridTreeViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        this.grid = this.gridTreeViewer.getGrid();
        this.grid.setLinesVisible(true);
        this.grid.setHeaderVisible(true);
        this.grid.setCellSelectionEnabled(true);

        this.grid.setLayoutData(new GridData(GridData.FILL_BOTH));
        this.grid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());

        this.grid.setAutoHeight(true);

        addGridListener();

        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        // The column layout is read from the persisted XML file named in SCHEME_XML, and the
        // columns are generated from it.
        GridProperty gridProperty = columnPersist.readScheme(SCHEME_XML);

        ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
        generator.generateColumns();

        // Scheme rows get their cell values through SchemeDataViewer.
        generator.registDataViewer(QuotaBacthReplaceScheme.class, new SchemeDataViewer());

        gridTreeViewer.setContentProvider(new CommonContentProvider());
        gridTreeViewer.setInput(allSchemeList);

        grid.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // A check-box toggle in a row re-runs the schemes; an ordinary row selection does
                // not.
                if (event.detail == SWT.CHECK) {
                    executeSchemes();
                }
            }
        });

    }

    /**
     * 添加网格事件监听
     */
    private void addGridListener() {
        // 注册网格用户事件
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
        grid.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // The Delete key and the move keys recognised by EventUtil do the same as the
                // delete, up and down toolbar buttons.
                if (e.keyCode == SWT.DEL) {
                    delScheme();
                } else if (EventUtil.isMoveUpKeyEvent(e)) {
                    moveItem(0, -1, "第一条方案无法上移！");
                } else if (EventUtil.isMoveDownKeyEvent(e)) {
                    moveItem(allSchemeList.size() - 1, 1, "最后一条方案无法下移！");
                }
            }
        });
    }

    /**
     * 获取所有勾选的替换方案
     *
     * @return
     */
    protected List<QuotaBacthReplaceScheme> getCheckedScheme() {
        // Returns null when there are no schemes at all, and an empty list when schemes exist but
        // none is applied; the order follows allSchemeList.
        if (CollectionUtil.isEmpty(allSchemeList))
            return null;

        List<QuotaBacthReplaceScheme> result = new ArrayList<>();
        for (QuotaBacthReplaceScheme scheme : allSchemeList) {
            if (scheme.isApplied()) {
                result.add(scheme);
            }
        }
        return result;
    }

    /**
     * 添加备注
     */
    private void setRemark() {
        // Runs after all schemes are applied. A model that ends up with more than one candidate
        // new quota gets the multi-quota note on its own remark and on each candidate's remark.
        for (QuotaBatchReplaceModel model : models) {
            // 存在多次调用时，追加说明
            if (!CollectionUtil.isEmpty(model.getLstNewQuota()) && model.getLstNewQuota().size() > 1) {
                model.setRemark(getRemark(model.getRemark()));

                for (QuotaReplaceModel newQuota : model.getLstNewQuota()) {
                    newQuota.setRemark(getRemark(newQuota.getRemark()));
                }
            }
        }
    }

    /**
     * 获取说明
     *
     * @param remark
     * @return
     */
    private String getRemark(String remark) {
        // An empty or null remark becomes the note alone. Otherwise the note is appended after a
        // full-width comma unless it is already present, so remark R becomes R，note and a second
        // call leaves it unchanged.
        if (StringUtil.isStringEmptyOrNull(remark)) {
            remark = QuotaBatchReplaceUtil.MUL_QUOTA;
        } else {
            if (!remark.contains(QuotaBatchReplaceUtil.MUL_QUOTA)) {
                remark += "，" + QuotaBatchReplaceUtil.MUL_QUOTA;
            }
        }
        return remark;
    }

    /**
     * 应用一个方案
     *
     * @param scheme
     */
    private void applyScheme(QuotaBacthReplaceScheme scheme) {
        // Generates replacement models for all quotas from this one scheme, passing its name as
        // the only database name together with its system flag.
        List<String> dbNames = new ArrayList<>();
        dbNames.add(scheme.getScheme().getName());
        List<QuotaBatchReplaceModel> newModels = QuotaBatchReplaceUtil.genQuotaBatchReplaceModel(quotas, dbNames,
                scheme.getScheme().isSys());

        // The first scheme with a non-empty result supplies the list outright. Each later scheme
        // only fills in or extends matching models, so a model set by an earlier scheme keeps its
        // primary new quota.
        if (CollectionUtil.isEmpty(models)) {
            models = newModels;
            return;
        }

        for (QuotaBatchReplaceModel newModel : newModels) {
            addNewData(newModel);
        }
    }

    /**
     * 添加新数据到当前model中
     *
     * @param newModel
     */
    private void addNewData(QuotaBatchReplaceModel newModel) {

        // Matches on old quota equality. A new model without a new quota contributes nothing, and
        // quotas absent from the current models are not added.
        for (QuotaBatchReplaceModel realModel : models) {
            if (newModel.getOldQuota().equals(realModel.getOldQuota())) {
                if (newModel.getNewQuota() != null)
                    addNewModel(newModel, realModel);
            }
        }
    }

    /**
     * 新增model
     *
     * @param newModel
     * @param realModel
     */
    private void addNewModel(QuotaBatchReplaceModel newModel, QuotaBatchReplaceModel realModel) {

        // Three cases. If the existing model has no replacement yet, it takes the new quota,
        // candidate list, remark and quantity. If it has a replacement but no candidate list, it
        // takes only the list. Otherwise the candidate lists are merged.
        if (realModel.getNewQuota() == null) {
            realModel.setNewQuota(newModel.getNewQuota());
            realModel.setLstNewQuota(newModel.getLstNewQuota());
            realModel.setRemark(newModel.getRemark());
            realModel.setNewQty(newModel.getNewQty());
        } else if (CollectionUtil.isEmpty(realModel.getLstNewQuota())) {
            realModel.setLstNewQuota(newModel.getLstNewQuota());
        } else {
            mergeModels(realModel, newModel);
        }

    }

    /**
     * 合并新的替换定额
     *
     * @param realModel
     * @param newModel
     */
    private void mergeModels(QuotaBatchReplaceModel realModel, QuotaBatchReplaceModel newModel) {
        // Appends each new candidate not already present by equals to the existing model's list,
        // changing that list in place. For example, [A,B] merged with [B,C] gives [A,B,C].
        List<QuotaReplaceModel> lstNewQuota = newModel.getLstNewQuota();
        if (CollectionUtil.isEmpty(lstNewQuota))
            return;

        List<QuotaReplaceModel> realQuotas = realModel.getLstNewQuota();
        for (QuotaReplaceModel model : lstNewQuota) {
            if (!realQuotas.contains(model)) {
                realQuotas.add(model);
            }
        }

    }

    public void addData(String dbName) {
        // Looks the name up among user schemes only. A found scheme is appended unchecked, so the
        // models are unchanged and nothing is re-run; an unknown name does nothing.
        QuotaTranScheme newScheme = QuotaTranSchemesManager.getInstance().getSchemeByName(dbName, false);
        if (newScheme != null) {
            QuotaBacthReplaceScheme scheme = new QuotaBacthReplaceScheme();
            scheme.setScheme(newScheme);
            scheme.setApplied(false);
            allSchemeList.add(scheme);
            refreshGrid();
        }
    }

    public void setQuotaGrid(QuotaBatchReplaceMainComp quotaGrid) {
        this.quotaGrid = quotaGrid;
    }

    public List<QuotaTranScheme> getApplySchemes() {
        // Unwraps the checked schemes in list order, returning null instead of an empty list when
        // none is checked.
        List<QuotaBacthReplaceScheme> applydSchemes = getCheckedScheme();
        if (CollectionUtil.isEmpty(applydSchemes))
            return null;
        List<QuotaTranScheme> schemes = new ArrayList<>();
        for (QuotaBacthReplaceScheme schemeWrapper : applydSchemes) {
            schemes.add(schemeWrapper.getScheme());
        }
        return schemes;
    }

    /**
     * 执行替换方案
     */
    public void executeSchemes() {
        // The rebuild runs inside a progress dialog that cannot be cancelled. If nothing is
        // checked, the models are reset to blank rows; otherwise they are rebuilt by applying each
        // checked scheme in order and then adding the multi-quota remarks.
        ProgressDialog progress = new ProgressDialog(getShell(), "执行方案");
        progress.setCancelable(false);

        try {
            progress.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    JobProgress jobProgress = new JobProgress(monitor);
                    jobProgress.setMessage("正在执行方案，请等待...");

                    List<QuotaBacthReplaceScheme> usedSchemes = getCheckedScheme();

                    // 清除定额替换信息
                    if (CollectionUtil.isEmpty(usedSchemes)) {
                        clearReplacedQuota();
                        return;
                    }

                    // Starting from an empty list makes the first applied scheme's result the base
                    // that later schemes merge into.
                    models = new ArrayList<>();
                    for (QuotaBacthReplaceScheme scheme : usedSchemes) {
                        if (!scheme.isApplied())
                            continue;
                        applyScheme(scheme);
                    }
                    setRemark();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The lower panel is refreshed with whatever models holds once the dialog returns,
        // including after an exception that was only printed.
        quotaGrid.refreshData(models);
    }

    /**
     * 清除定额替换信息
     */
    private void clearReplacedQuota() {
        // Builds one checked model per quota with an empty remark and no new quota, so the lower
        // panel shows every quota with nothing replaced.
        models = new ArrayList<>();
        if (CollectionUtil.isEmpty(quotas))
            return;
        for (BaseItem baseItem : quotas) {
            if (baseItem instanceof Quota) {
                Quota oldQuota = (Quota) baseItem;
                QuotaBatchReplaceModel tempModel = new QuotaBatchReplaceModel();
                tempModel.setRemark("");
                tempModel.setChecked(true);
                tempModel.setOldQuota(oldQuota);
                models.add(tempModel);
            }
        }
    }
}
