/*
 * A dialog for batch pricing: it takes a list of target listings, lets the user choose a source
 * project (the active project or a project file from disk), browse it in a tree, and see the
 * source listings in a grid filtered by the chosen match properties. A tree selection fills the
 * grid. Checking grid rows records source-to-target pairs in manualListingMatch, keyed by the
 * grouped target listing that matches under the current properties. The OK and manual buttons hand
 * fromProject, the grouping, the pairs and the parameter string to BatchZJUtil. fromProject and
 * externalOpen track whether the dialog loaded a project itself, so it closes only that project on
 * scope change, on a new file or on close. The match listener uses widgets built in
 * createDialogArea, which JFace runs before the button bar.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.yjba17v2_0.SimpleProjectTreeComposite;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSelectFileComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.radiogroup.CheckGroup;
import org.eclipse.nebula.widgets.radiogroup.CheckItem;
import org.eclipse.nebula.widgets.radiogroup.RadioGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 批量组价
 */
public class BatchZJDialog extends CommonDialog {

    /**
     * 待引用的清单列表
     */
    private List<Listing> toSelListings;

    /**
     * 清单引用组价工具
     */
    private ZJListingComposite zjListingComposite;

    /**
     * 清单匹配规则
     */
    private ZJListingGridMatchFilter matchFilter;

    /**
     * 人工组价匹配的清单
     */
    private Map<Listing, Listing> manualListingMatch = new HashMap<>();

    /**
     * 匹配后的当前清单，与目标清单的关系
     */
    private Map<Listing, List<Listing>> toGrpSelListing = null;

    /**
     * 匹配条件-选择框
     */
    private CheckGroup cgMatch;
    /**
     * 组价参数-选择框
     */
    private CheckGroup cgParam;
    /**
     * 组价工程的选择树
     */
    private SimpleProjectTreeComposite cmpPrjTree;

    /**
     * Custom button id that buttonPressed routes to the manual branch; it has to differ from
     * IDialogConstants.OK_ID and CANCEL_ID, which the same switch uses.
     */
    private static final int MANUAL_ZJ_ID = 23;
    /**
     * 来源工程
     */
    private Project fromProject = null;
    /**
     * 组价-选择单个工程的范围、内部工程、外部工程选择器
     */
    private RadioGroup rgScope;
    /**
     * 选择的外部工程
     */
    private HSelectFileComposite sfcPrj;

    /**
     * 是否是外部打开
     */
    private boolean externalOpen = false;

    /**
     * 是否外部工程优先
     */
    private boolean exteranlFirst = false;

    /**
     * 创建批量组价对话框
     *
     * @param parentShell
     * @param selListings
     */
    public BatchZJDialog(Shell parentShell, List<Listing> selListings) {
        // exteranlFirst defaults to false, so the internal-project scope (index 0) is preselected.
        this(parentShell, selListings, false);
    }

    public BatchZJDialog(Shell parentShell, List<Listing> selListings, boolean exteranlFirst) {
        super(parentShell);
        // 可最大化
        setShellStyle(getShellStyle() | SWT.MAX);
        // The caller's list is kept as given; the match filter, the grouping and both apply calls
        // read from it.
        this.toSelListings = selListings;
        this.exteranlFirst = exteranlFirst;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The scope radio group is selected only after both parts below exist, because its
        // listener uses sfcPrj, cmpPrjTree and zjListingComposite.
        Composite cmpContainer = (Composite) super.createDialogArea(parent);
        cmpContainer.setLayout(LayOutUtil.createFillGridLayout());

        // 创建选工程的部分
        this.createProjectSourcePart(cmpContainer).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // 创建下面的显示表格部分
        this.createProjectContentPart(cmpContainer).setLayoutData(
                new GridData(GridData.FILL_BOTH));

        // 初始化工程选择范围
        this.rgScope.select(this.exteranlFirst ? 1 : 0);

        return cmpContainer;
    }

    /**
     * 选工程部分，支持内部工程和外部工程
     *
     * @param parent
     * @return
     */
    private Composite createProjectSourcePart(Composite parent) {
        // 只显示一行，设置5像素边际，3列
        HComposite cmpContainer = new HComposite(parent, SWT.NONE);
        // Three columns hold the label, the scope radio group and the file selector on one row;
        // margins are 5 wide and 2 high.
        GridLayoutFactory.fillDefaults().margins(5, 2).numColumns(3).applyTo(cmpContainer);

        // 组价范围设置
        WidgetFactory.createLabel(cmpContainer, "组价工程：", SWT.NONE).setForeground(ColorUtils.COLOR_BLUE);

        // In the listener below, index 0 takes the active project and index 1 waits for a file
        // from sfcPrj.
        rgScope = new RadioGroup(cmpContainer, BatchZJUtil.APPLY_SCOPE, SWT.LEFT);
        rgScope.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int selectionIndex = rgScope.getSelectionIndex();
                // A negative index means nothing is selected, so all state is left unchanged.
                if (selectionIndex < 0) {
                    return;
                }
                if (selectionIndex == 0) {// 使用行内工程
                    // Any project this dialog loaded from disk is closed first, and the picker is
                    // disabled and cleared so an old path is not left on show.
                    closeNativeProjectOnNeed();
                    sfcPrj.setEnabled(false);
                    sfcPrj.clear();

                    // 获取工程
                    fromProject = ProjectViewUtils.getActiveProject();

                } else if (selectionIndex == 1) {// 使用行外工程
                    // Choosing the external scope only enables the picker;
                    // closeNativeProjectOnNeed leaves fromProject null, so the tree is reset until
                    // doCheckSelectProjectPath accepts a file.
                    sfcPrj.setEnabled(true);
                    closeNativeProjectOnNeed();
                }

                // 设置控制工程，及其选中项
                cmpPrjTree.setTreeInput(fromProject);
                cmpPrjTree.setFirstSelection();

                // 如果工程结果为空，清空清单列表
                if (fromProject == null) {
                    // Passing the null project empties the grid when no source project is set.
                    zjListingComposite.setInput(fromProject);
                }
            }
        });

        sfcPrj = new HSelectFileComposite(cmpContainer, "", "请选择一个工程文件……",
                new String[]{FileExtension.getFileFilter()}, new String[]{FileExtension.getFileFilterName()},
                SWT.BORDER | SWT.READ_ONLY) {
            // The file selector gets back whatever doCheckSelectProjectPath returns for the chosen
            // path.
            public boolean afterSelectFile(String path) {
                return doCheckSelectProjectPath(path);
            }
        };
        sfcPrj.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return cmpContainer;
    }

    /**
     * 按需关闭在外部打开的工程
     */
    protected void closeNativeProjectOnNeed() {
        // With no source project there is nothing to close, and externalOpen is left as it is.
        if (fromProject == null) {
            return;
        }
        // 打开的不是内部工程，关闭
        if (this.externalOpen) {
            // Only projects that doCheckSelectProjectPath loaded itself are closed; the active
            // project and projects already held by ProjectHelperManager stay open.
            ProjectHelperManager.getInstance().closeProject(fromProject);
        }
        // Both fields are reset, so a second call does nothing.
        this.fromProject = null;
        this.externalOpen = false;
    }

    @Override
    public boolean close() {
        // Releases a loaded project file on every way out, including the manual branch, which
        // calls close() directly.
        this.closeNativeProjectOnNeed();

        return super.close();
    }

    /**
     * 创建工程内容组件
     *
     * @param parent
     * @return
     */
    private Composite createProjectContentPart(Composite parent) {
        // Horizontal split with the project tree on the left and the listing grid on the right,
        // weighted 30 to 70 below.
        HSimpleSashForm ssf = new HSimpleSashForm(parent, SWT.HORIZONTAL | SWT.LEFT);
        // 组价工程选择树
        cmpPrjTree = new ZJProjectTreeComposite(ssf) {
            @Override
            protected void doSelectionChange(SelectionChangedEvent event) {
                // The tree's selected data becomes the grid input unchanged; the grid's filters
                // then decide which rows appear.
                Object selectData = getSelectionData(event.getSelection());
                // 设置待引用的清单列表
                zjListingComposite.setInput(selectData);

                // 刷新选中状态
                updateGridCheck();
            }
        };

        // 待引用的清单过滤器
        matchFilter = new ZJListingGridMatchFilter(toSelListings);
        // 待引用的清单列表
        zjListingComposite = new ZJListingComposite(ssf) {
            @Override
            protected void doAutoMatch() {
                // Auto-match needs a selected tree item whose data is a CostItem; any other data
                // returns without a message.
                GridItem firstSelectGridItem = cmpPrjTree.getFirstSelectGridItem();
                if (firstSelectGridItem == null) {
                    DialogAssistant.openInfomation("请选择待引用的组价工程文件。");
                    return;
                }
                Object selData = firstSelectGridItem.getData();
                if (!(selData instanceof CostItem)) {
                    return;
                }
                Map<Listing, Listing> autoMatch = BatchZJUtil.autoMatchListing((CostItem) selData, toGrpSelListing,
                        toSelListings, getMatchProps());

                // An empty result keeps the existing manual pairs and check marks.
                if (CollectionUtil.isMapEmpty(autoMatch)) {
                    return;
                }
                // The whole map is replaced, so pairs checked by hand earlier are dropped; grid
                // rows are checked only when their listing is one of the new values.
                manualListingMatch = autoMatch;

                Collection<Listing> values = manualListingMatch.values();
                Stream.of(this.grid.getItems()).forEach(i -> {
                    i.setChecked(values.contains(i.getData()));
                });
            }
        };

        // 增加勾选监听
        zjListingComposite.getGrid().addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Only checkbox toggles matter here; plain row selection events are ignored.
                if (event.detail != SWT.CHECK) {
                    return;
                }

                GridItem gItem = (GridItem) event.item;
                Object data = gItem.getData();
                if (!(data instanceof Listing)) {
                    return;
                }
                Listing listing = (Listing) data;

                // 当前选中的清单
                Listing matchSelectListing = BatchZJUtil.getMatchSelectListing(toGrpSelListing, listing,
                        getMatchProps());

                // 刷新
                if (gItem.getChecked()) {
                    manualListingMatch.put(matchSelectListing, listing);
                } else {
                    manualListingMatch.remove(matchSelectListing);
                }

                // Needed after a put that overwrites a key: if source A was checked for key K and
                // source B for the same K is then checked, the map holds K to B and A gets
                // unchecked here.
                updateGridCheck();
            }
        });

        // 增加过滤器
        zjListingComposite.addFilter(new ViewerFilter[]{
                // 组价项过滤器
                new ZJListingGridCostItemFilter(),
                // 清单的匹配规则
                matchFilter});

        // 定义权重，使得左侧视图占比例小
        ssf.setWeights(new int[]{30, 70});

        return ssf;
    }

    /**
     * 更新选中数据
     */
    private void updateGridCheck() {
        // An empty grid has nothing to update.
        GridItem[] items = this.zjListingComposite.getGrid().getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        // 选中的数据设置为选中状态
        Collection<Listing> values = this.manualListingMatch.values();
        for (GridItem gridItem : items) {
            Object data = gridItem.getData();
            // Rows whose data is not a Listing keep their current check state.
            if (data instanceof Listing) {
                gridItem.setChecked(values.contains(data));
            }
        }
    }

    /**
     * 创建左侧的自定义内容
     *
     * @param parent
     * @return
     */
    protected Composite createLeftCustomButtonBar(Composite parent) {
        Composite cmpContainer = super.createLeftCustomButtonBar(parent);
        cmpContainer.setLayout(new GridLayout(2, false));

        WidgetFactory.createLabel(cmpContainer, "匹配条件：", SWT.NONE).setForeground(ColorUtils.COLOR_BLUE);

        // 匹配条件的选择项
        this.cgMatch = new CheckGroup(cmpContainer, BatchZJUtil.FILTER_FIELD, SWT.HORIZONTAL | SWT.LEFT);
        // The item titled 编码 is disabled, so the user cannot toggle it.
        this.cgMatch.setEnableItem("编码", false);
        this.cgMatch.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // 更新过滤器
                String matchProps = getMatchProps();
                // The order matters: the filter gets the new properties first, old pairs are
                // dropped because their keys came from the old grouping, then the targets are
                // grouped again before the grid is refreshed and rechecked.
                matchFilter.setProps(matchProps);

                // 清空手动选择的清单
                manualListingMatch.clear();

                // 重新对选中的清单进行分组
                toGrpSelListing = BatchZJUtil.genGrpSelListing(toSelListings, matchProps);

                // 刷新组价列表
                zjListingComposite.refreshGrid();

                // 更新选中的清单
                updateGridCheck();
            }
        });
        // 选中所有
        this.cgMatch.selectAll();
        // A synthetic selection event runs the listener once at start, so matchFilter,
        // toGrpSelListing and the grid match the preselected items before any button press;
        // without it toGrpSelListing stays null.
        this.cgMatch.notifyListeners(SWT.Selection, new Event());
        this.cgMatch.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        WidgetFactory.createLabel(cmpContainer, "参数设置：", SWT.NONE).setForeground(ColorUtils.COLOR_BLUE);

        // 参数设置的选择项
        this.cgParam = new CheckGroup(cmpContainer, BatchZJUtil.PARAM_FIELD, SWT.HORIZONTAL | SWT.LEFT);
        this.cgParam.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The event item is cast through Object to CheckItem.
                CheckItem ckItem = (CheckItem) (Object) e.item;
                // When 只应用未组价清单 is selected, the item 删除原清单下定额 is disabled; deselecting it enables
                // that item again.
                if (StringUtil.sameStr(ckItem.getText(), "只应用未组价清单")) {
                    // 只应用未组价清单时，不可删除原清单下定额
                    cgParam.setEnableItem("删除原清单下定额", !ckItem.isSelected());
                }
            }
        });
        // 选中所有
        this.cgParam.selectAll();
        this.cgParam.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return cmpContainer;
    }

    /**
     * 获取当前选中的匹配属性
     *
     * @return
     */
    private String getMatchProps() {
        // An empty string is returned when no match condition is selected; otherwise the selected
        // item titles are joined by StringUtil.join.
        String matchProps = "";
        List<CheckItem> selection = this.cgMatch.getSelection();
        if (!CollectionUtil.isEmpty(selection)) {
            List<String> ckbTitles = selection.stream().map(i -> {
                return i.getText();
            }).collect(Collectors.toList());
            matchProps = StringUtil.join(ckbTitles);
        }
        return matchProps;
    }

    /**
     * Builds the parameter string passed to both apply calls in the same way getMatchProps builds
     * it from cgMatch, but reads cgParam.
     */
    private String getApplyParams() {
        String matchProps = "";
        List<CheckItem> selection = this.cgParam.getSelection();
        if (!CollectionUtil.isEmpty(selection)) {
            List<String> ckbTitles = selection.stream().map(i -> {
                return i.getText();
            }).collect(Collectors.toList());
            matchProps = StringUtil.join(ckbTitles);
        }
        return matchProps;
    }

    /**
     * 处理按钮触发
     *
     * @param buttonId the id of the button that was pressed (see
     *                 <code>IDialogConstants.*_ID</code> constants)
     */
    protected void buttonPressed(int buttonId) {
        // The OK id runs automatic pricing and closes through the standard JFace path only when
        // BatchZJUtil reports success; on failure the dialog stays open.
        switch (buttonId) {
            case IDialogConstants.OK_ID:// 自动组价
                // 如果组价成功，则关闭对话框
                if (BatchZJUtil.autoApplyZJ(this.fromProject, this.toGrpSelListing, this.toSelListings,
                        this.getMatchProps(), this.getApplyParams())) {
                    super.buttonPressed(buttonId);
                }
                break;
            // Manual pricing uses the pairs in manualListingMatch and closes directly with close()
            // on success.
            case MANUAL_ZJ_ID:// 手动组价-成功后关闭
                if (BatchZJUtil.applyManualZJ(this.fromProject, this.toGrpSelListing, this.manualListingMatch,
                        this.getApplyParams())) {
                    close();
                }
                break;
            // Cancel and any other id use the default JFace handling.
            default:// 取消
                super.buttonPressed(buttonId);
                break;
        }
    }

    /**
     * 自动应用，手动应用，关闭
     *
     * @param parent
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // The automatic button reuses OK_ID so buttonPressed can route it, and none of the three
        // buttons is the default button.
        createButton(parent, IDialogConstants.OK_ID, "自动组价", false);
        createButton(parent, MANUAL_ZJ_ID, "手动组价", false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("批量引用组价");
    }

    protected Point getInitialSize() {
        // Fixed initial size of 1024 by 768 pixels; the shell can also be maximized.
        return new Point(1024, 768);
    }

    protected Control createButtonBar(Composite parent) {
        // The standard JFace button bar is replaced by CommonDialog's custom bar.
        return this.createCustomButtonBar(parent);
    }

    /**
     * 执行具体的判定
     *
     * @param path
     * @return
     */
    private boolean doCheckSelectProjectPath(String path) {
        // 关闭工程
        closeNativeProjectOnNeed();

        // 加载完成返回
        ProjectHelper findHp = ProjectHelperManager.getInstance().getProjectHelper(new File(path));
        // A path that ProjectHelperManager already holds is reused without setting externalOpen,
        // so that project is never closed by this dialog; if the projects do not match,
        // fromProject is only reset.
        if (findHp != null) {
            fromProject = findHp.getProject();

            // 验证2个工程合法性
            if (BatchZJUtil.compareProject(ProjectViewUtils.getActiveProject(), fromProject)) {
                cmpPrjTree.setTreeInput(fromProject);
                cmpPrjTree.setFirstSelection();
                return true;
            }
            closeNativeProjectOnNeed();
            return false;
        } else if (!FileUtil.fileExist(path)) {
            return false;
        }

        // 文件被锁
        if (FileUtil.isFileLock(path)) {
            DialogAssistant.openInfomation("文件被锁定，请重新选择工程文件。");
            return false;
        }

        // When acceptSelectProject refuses the path, control reaches the final return false and
        // fromProject stays null.
        if (BatchZJUtil.acceptSelectProject(ProjectViewUtils.getActiveProject(), path)) {
            ProjectHelper ldPh = BatchZJUtil.loadProject(path);
            if (ldPh == null) {
                DialogAssistant.openInfomation("文件解析失败，请重新选择工程文件。");
                return false;
            }

            fromProject = ldPh.getProject();
            if (BatchZJUtil.compareProject(ProjectViewUtils.getActiveProject(), fromProject)) {
                cmpPrjTree.setTreeInput(fromProject);
                cmpPrjTree.setFirstSelection();
                // 使用了外部打开的工程，需要关闭
                externalOpen = true;
                return true;
            } else {
                // externalOpen is set before closing so the project that was just loaded is closed
                // when the comparison fails.
                externalOpen = true;
                closeNativeProjectOnNeed();
                return false;
            }
        }
        return false;
    }

}
