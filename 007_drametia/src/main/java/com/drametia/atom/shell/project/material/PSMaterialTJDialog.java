/*
 * Modal dialog for choosing which main materials of the project get a price-difference adjustment,
 * and for applying that adjustment. Its single tab hosts a PSMaterialTJComposite grid. The toolbar
 * marks every row as adjusted or not adjusted. The check box writes the project's CL_JC_JS flag at
 * once, and each change recomputes material prices through PSMatrtialUpdateHandler. Because
 * project data is edited live, the dialog keeps the flag value read when the button bar is built,
 * and the composite keeps a map of old per-material values. Applying recalculates the project and
 * closes without restoring anything; any other close, once confirmed, first rolls both the flag
 * and the materials back.
 */
package com.drametia.atom.shell.project.material;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.ps.speclisting.PSGridUIUtil;
import com.drametia.atom.shell.ps.speclisting.PSMaterialTJComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * 设置价差
 */
public class PSMaterialTJDialog extends CommonDialog
{

    //选出跟费用项相关的消耗量不为0的价差项
    private List<Material> relatedMaterials;
    /**
     * Item the dialog was opened for. Its root is cast to Project wherever project data is needed,
     * and its id is the belong id used to pick related materials.
     */
    private CostItem curLevelItem;
    /**
     * Tax check box; the check listener writes its selection to the project flag.
     */
    private Button btnJS;
    /**
     * Material grid, built in createDialogArea. The toolbar listeners, updateMaterials and
     * restoreModified all call it.
     */
    private PSMaterialTJComposite psMaterialCompsite;
    private ColumnGenerator generator;

    /**
     * Keys of the per-material JSON snapshot read in restoreModified: TJ holds the adjust flag,
     * JGLY the price-source string, and the other four the numbers compared against the material.
     */
    private static final String TJ = "TJ";
    private static final String FXFD = "FXFD";
    private static final String JZDJ = "JZDJ";
    private static final String JSDJ = "JSDJ";
    private static final String ZDFD = "ZDFD";
    private static final String JGLY = "JS_SOURCE";

    /**
     * Value of CL_JC_JS read when the check box was built, with true used when the parameter is
     * absent; restoreModified writes it back.
     */
    private boolean calSJ;

    public PSMaterialTJDialog(Shell parentShell, CostItem curLevelItem)
    {
        super(parentShell);
        setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.PRIMARY_MODAL);
        this.curLevelItem = curLevelItem;
    }

    /**
     * 得到与子部位相关的消耗量不为0的市场价材料
     */
    private void genRelatedItems(long costItemID)
    {
        // The list is rebuilt on every call, so it stays empty when the material list has no
        // children. A material is kept only if canTJ accepts it and its quantity under this item's
        // id is nonzero; for example, a quantity of 0.0 is skipped.
        relatedMaterials = new ArrayList<Material>();
        Project prj = (Project)curLevelItem.getRoot();

        long belongID = curLevelItem.getId();

        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return;
        }

        List<Material> mates = materialList.getChildrenByClass(Material.class);
        Iterator<Material> iterator = mates.iterator();

        while (iterator.hasNext()) {
            Material mate = iterator.next();
            if (canTJ(mate)) {
                if (!NumberUtil.doubleIsZero(mate.getAllQty(belongID))) {
                    relatedMaterials.add(mate);
                }
            }
        }
    }

    /**
     * 配置shell
     */
    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("设置价差");
    }

    /**
     * 创建按钮栏
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        GridLayout layout = new GridLayout();
        // The parent's own GridLayout is reused. numColumns is raised once before each child so
        // the toolbar and the right-hand composite sit side by side in one row.
        layout = (GridLayout)parent.getLayout();
        parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        layout.numColumns++;
        createButtonBarLeft(parent);
        layout.numColumns++;
        createButtonBarRight(parent);

    }

    private void createButtonBarRight(Composite parent)
    {
        Composite composite = new HComposite(parent, SWT.FLAT);

        GridLayout glComposite = LayOutUtil.createFillGridLayout();
        composite.setLayout(glComposite);
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL));
        // Columns for the check box and the apply button; createButton adds one more column itself
        // when it builds the close button.
        glComposite.numColumns = 3;

        //计税选择按钮创建
        createSJCheckBtn(composite);

        Button button = new Button(composite, SWT.PUSH);
        button.setText("执行调价");
        button.setFont(JFaceResources.getDialogFont());
        // Apply goes through applyTJ, which closes without the confirm-and-restore path of
        // close().
        button.addSelectionListener(buildApplyTJListener());
        setButtonLayoutData(button);
        // Through JFace cancel handling this button reaches the overridden close(), so it asks for
        // confirmation and rolls back edits.
        createButton(composite, IDialogConstants.CANCEL_ID, "关闭(&C)", false);
    }

    private void createButtonBarLeft(Composite parent)
    {

        //创建工具条
        ToolBar mateToolBar = new ToolBar(parent, SWT.FLAT | SWT.LEFT);
        mateToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        //工具条全选按钮
        ToolItem tiSelect = new ToolItem(mateToolBar, SWT.PUSH);
        tiSelect.setText("全选");
        tiSelect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Marks every row of the grid as adjusted; the deselect item below does the
                // reverse.
                psMaterialCompsite.setAll2TJ(true);
            }
        });

        //工具条全不选按钮
        ToolItem tiDeSelect = new ToolItem(mateToolBar, SWT.PUSH);
        tiDeSelect.setText("全不选");
        tiDeSelect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                psMaterialCompsite.setAll2TJ(false);
            }
        });
    }

    public SelectionListener buildApplyTJListener()
    {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                applyTJ();
            }
        };
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite)super.createDialogArea(parent);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        //操作提示
        createInfoArea(container);

        //tabfolder
        CTabFolder tabFolder = new HCTabFolder(container, SWT.FLAT | SWT.BORDER);
        tabFolder.setSimple(false);

        tabFolder.setLayout(new GridLayout());
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

        //相关材料选择
        createMateTabItem(tabFolder);

        // Only one tab is added, so index 0 is the materials tab.
        if (!CollectionUtil.isEmpty(tabFolder.getItems())) {
            tabFolder.setSelection(0);
        }

        return container;
    }

    /**
     * 相关主材创建
     */
    private void createMateTabItem(CTabFolder tabFolder)
    {
        CTabItem tabItem = new CTabItem(tabFolder, SWT.FLAT);
        tabItem.setText("相关材料");

        Composite mateComposite = new Composite(tabFolder, SWT.NONE);
        mateComposite.setLayout(new GridLayout());
        mateComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        psMaterialCompsite = new PSMaterialTJComposite(mateComposite, 2 << 10);
        tabItem.setControl(mateComposite);
    }

    public void updateColumn()
    {
        ColumnGenerator columnGenerator = getColumnGenerator();

        if (columnGenerator == null) {
            return;
        }

        // Skipped while no generator is set. fillProject returns false in this class and is passed
        // as the flag.
        PSGridUIUtil.updateColumn(columnGenerator, fillProject());
    }

    public boolean fillProject()
    {
        return false;
    }

    public ColumnGenerator getColumnGenerator()
    {
        return generator;
    }

    /**
     * 创建说明区域
     */
    private void createInfoArea(Composite parent)
    {
        Composite container = new HComposite(parent, SWT.BORDER);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        HLabel labal = WidgetFactory.createHLabel(container, "设置价差说明：", SWT.LEFT);
        labal.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));

        String notifyText = "      " + "点击调差选择需要调差的材料，手动填写或者使用右键菜单批量设置风险幅度、基准单价和本期单价。";
        String notifyText2 = "      " + "勾选'材料调差计税'后执行调价，软件汇总的材料价差计税不计费，取消勾选'材料调差计税'后执行调价，软件汇总的材料价差不计费不计税。";
        WidgetFactory.createHLabel(container, notifyText, SWT.LEFT);
        WidgetFactory.createHLabel(container, notifyText2, SWT.LEFT);
    }

    protected void createSJCheckBtn(Composite container)
    {
        //创建材料调差是否计税的选择框

        Project project = (Project)curLevelItem.getRoot();
        ProjectParam prjParam = (ProjectParam)project.getProjectParam();
        // Snapshot taken before any edit; restoreModified compares against it and writes it back.
        calSJ = prjParam.getBoolParam("CL_JC_JS", true);

        btnJS = (Button)WidgetFactory.createCheckButton(container, "材料调差计税", calSJ, buildCheckListener());

    }

    private SelectionListener buildCheckListener()
    {

        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                Widget widget = e.widget;

                if (widget instanceof Button) {
                    Button button = (Button)widget;

                    Project project = (Project)curLevelItem.getRoot();
                    ProjectParam prjParam = (ProjectParam)project.getProjectParam();
                    // Written to the project immediately, not on apply; closing by any other path
                    // undoes it in restoreModified.
                    prjParam.setBoolParam("CL_JC_JS", btnJS.getSelection());

                    //更新材料
                    updateMaterials();
                }

            }

        };
    }

    protected void updateMaterials()
    {
        Project prj = (Project)curLevelItem.getRoot();
        genRelatedItems(prj.getId());
        PSMatrtialUpdateHandler updateMaterialHandler = new PSMatrtialUpdateHandler();

        // With no related materials the grid is not refreshed.
        if (CollectionUtil.isEmpty(relatedMaterials)) {
            return;
        }

        for (Material material : relatedMaterials) {
            updateMaterialHandler.updateMateTJPrice(material);
        }

        psMaterialCompsite.gridRefresh();

    }

    private void applyTJ()
    {
        IBaseItem root = curLevelItem.getRoot();

        if (root instanceof Project) {
            ((Project)root).calcNotify(root, IMessage.MsgType.DOWNMSG_TYPE);
            ((Project)root).calc();
        }

        // super.close() bypasses this class's close(), so no confirmation is asked and the edits
        // are kept.
        super.close();

    }

    //设置对话框的初始大小
    @Override
    protected Point getInitialSize()
    {
        // super.initializeBounds applies this size before the shell is maximized, so 1200×800 is
        // the size the window returns to when restored.
        return new Point(1200, 800);
    }

    @Override
    protected void initializeBounds()
    {
        super.initializeBounds();
        getShell().setMaximized(true);
    }

    @Override
    public boolean close()
    {
        // Any answer index other than 0 keeps the dialog open and leaves the edits in place.
        if (DialogAssistant.openQuestion("关闭将取消所有修改，是否关闭？") != 0) {
            return false;
        }

        // Rollback runs before super.close() because it refreshes the grid, which must still
        // exist.
        restoreModified();
        return super.close();
    }

    private void restoreModified()
    {
        Project project = (Project)curLevelItem.getRoot();
        ProjectParam prjParam = (ProjectParam)project.getProjectParam();
        // Compared before overwriting, so materials are recomputed only when the check box moved
        // the flag away from its snapshot.
        boolean flagChanged = prjParam.getBoolParam("CL_JC_JS", true) != calSJ;
        prjParam.setBoolParam("CL_JC_JS", calSJ);
        if (flagChanged) {
            updateMaterials();
        }

        Map<String, JSONObject> oldMates = psMaterialCompsite.getOldMateMap();
        // Without a snapshot only the flag is restored, and the grid is not refreshed.
        if (oldMates == null) {
            return;
        }

        PSMatrtialUpdateHandler updateMaterialHandler = new PSMatrtialUpdateHandler();
        IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);

        MaterialList materialList = project.getMaterialList();
        List<Material> mates = materialList.getChildrenByClass(Material.class);

        // Walks all materials of the project, not only the related list, and filters them with the
        // same canTJ rule.
        for (int i = 0; i < mates.size(); i++) {
            Material mate = mates.get(i);

            if (canTJ(mate)) {
                // The key is the code, an underscore, then the sub-code, with an empty sub-code
                // when it is null. Code C01 with sub-code 2 gives C01_2; a null sub-code gives
                // C01_.
                String mateKey = mate.getCode() + "_" + (mate.getSubCode() == null ? "" : mate.getSubCode());

                if (oldMates.containsKey(mateKey)) {
                    JSONObject obj = oldMates.get(mateKey);

                    Double fxfd = obj.getDoubleValue(FXFD);
                    Double jzdj = obj.getDoubleValue(JZDJ);
                    Double jsdj = obj.getDoubleValue(JSDJ);
                    Double zdfd = obj.getDoubleValue(ZDFD);
                    boolean isTJ = obj.getBooleanValue(TJ);
                    String source = obj.getString(JGLY);

                    // Set by any field that differs from the snapshot, so unchanged materials skip
                    // the price recompute.
                    boolean isChange = false;

                    if (!NumberUtil.sameDouble(mate.getFxCoef(), fxfd == null ? 0 : fxfd)) {
                        mate.setFxCoef(fxfd);
                        isChange = true;
                    }

                    if (!NumberUtil.sameDouble(mate.getStandardPrice(), jzdj == null ? 0 : jzdj)) {
                        mate.setStandardPrice(jzdj);
                        isChange = true;
                    }

                    if (ps.getZdCoef(mate) != zdfd) {
                        ps.setZdCoef(mate, zdfd);
                        isChange = true;
                    }

                    if (ps.isAdjustPrice(mate) != isTJ) {
                        ps.setAdjustPrice(mate, isTJ);
                        isChange = true;
                    }

                    if (!NumberUtil.sameDouble(ps.getJSPrice(mate), jsdj == null ? 0 : jsdj)) {
                        ps.setJSPrice(mate, jsdj);
                        isChange = true;
                    }

                    if (!StringUtil.sameStr(ps.getJsSource(mate), source)) {
                        ps.setJsSource(mate, source);
                        isChange = true;
                    }

                    if (isChange) {
                        // Runs once per material, after all of its fields are restored, so the
                        // recomputed price sees the old values together.
                        updateMaterialHandler.updateMateTJPrice(mate);
                    }
                }
            }
        }

        psMaterialCompsite.gridRefresh();

    }

    protected boolean canTJ(Material mate)
    {
        // The excluded set is rebuilt on every call. Resource types R, CB, G and J, materials
        // provided by party A, and materials that are not main materials are filtered out; only
        // the rest may be adjusted.
        HashSet<String> rcjSets = new HashSet<String>();
        rcjSets.add("R");
        rcjSets.add("CB");
        rcjSets.add("G");
        rcjSets.add("J");
        boolean isFilter = rcjSets.contains(mate.getRCJType()) || mate.getMateProv().equals(MateProvider.PARTY_A) || !mate.isMainMate();
        return !isFilter;
    }
}
