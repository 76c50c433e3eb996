/*
 * Drives the grid of a quota's content rows. It turns button presses, the Delete key, cell edits
 * and selection-dialog results into changes to the quota's contents. Each action starts from the
 * grid's focus row or selection and checks for qty-locked materials and materials that
 * ReverseCLFUtil.isReverseMate flags. It then runs a command through tableComposite.execute or
 * calls ModifyContentHandler, and follows with updateQuotaConvertObservers. Adding, inserting and
 * replacing all meet in insertSelection, which handles duplicate codes and can substitute a
 * supplementary material before doOperatorInsert applies the change. Typed codes enter through
 * setMaterialCode, which looks in the quota first, then the project material list, then the query
 * service.
 */
package com.drametia.atom.shell.quotaconv.content;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.command.quotaconv.DeleteMateContentCommand;
import com.drametia.atom.shell.command.quotaconv.ReplaceSelectionContentCommand;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.project.material.PPJDialog;
import com.drametia.atom.shell.project.material.SaveUserMaterialDialog;
import com.drametia.atom.shell.project.precision.editingsupport.MainPropertyEditingSupport;
import com.drametia.atom.shell.project.precision.editingsupport.MaterialEditingSupport;
import com.drametia.atom.shell.quotaconv.ContentTableDisplayCodeEditingSupport;
import com.drametia.atom.shell.quotaconv.EditBCPMaterialDialog;
import com.drametia.atom.shell.quotaconv.EditJXMaterialDialog;
import com.drametia.atom.shell.quotaconv.MaterialAddDialog;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.atom.shell.quotaconv.gj.GjContentsDialog;
import com.drametia.atom.shell.util.grid.dataviewer.ContentCreatorDataViewer;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 定额含量表格的控制类
 */
public class ContentTableCompositeCtrl implements ISelectionDialogReceiver {
    /**
     * Supplies the grid, the current quota, the project material list and command execution. The
     * quota and grid are fetched from it on each call rather than held in fields here.
     */
    private ContentTableComposite tableComposite;
    /**
     * Applies add, insert and quantity changes to the quota. It is assigned at the end of the
     * constructor and read later from listener callbacks and dialog results.
     */
    private ModifyContentHandler handler;
    // 请选择要替换的材料。
    private final String SELECT_MATE_MESSAGE = "请选择要替换的材料。";

    /**
     * Listeners are registered before the handler is created. This works because none of them runs
     * until a user event arrives after construction.
     */
    public ContentTableCompositeCtrl(ContentTableComposite tableComposite) {
        this.tableComposite = tableComposite;
        registerEventForButtons();
        initGridRelative();

        handler = new ModifyContentHandler();

    }

    private void registerEventForButtons() {
        // 添加材料
        tableComposite.getBtnAddMaterial().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openAddMaterialDialog();
            }

        });

        // 调整材料
        tableComposite.getBtnAdjustMaterial().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openModifyMaterialDialog();
            }

        });
        // 替换材料
        tableComposite.getBtnReplaceMaterial().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openReplaceMaterialDialog();
            }

        });
        // 删除材料
        tableComposite.getBtnDeleteMaterial().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doDelMateContent();
            }

        });
        // Opens the composition editor, which contentTableEditMgr routes by material kind.
        tableComposite.getBtnEditSemiProduct().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                contentTableEditMgr();
            }

        });
        // 保存为自定义
        tableComposite.getBtnSaveAsUserMaterial().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleSaveAsUserMaterial();
            }

        });
        // 应用品牌价
        tableComposite.getBtnPPJDialog().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openPPJDialog();
            }
        });

        // Each time an entry is chosen, the combo's text is stored as the user's apply-range
        // setting.
        tableComposite.getCboApply().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Combo combo = (Combo) e.widget;
                doSelectApplyRange(combo.getText());
            }
        });

    }

    private void initGridRelative() {
        // 注册自定义的数据查看器
        tableComposite.getGenerator().registDataViewer(GridItemCreator.class, new ContentCreatorDataViewer(this));
        // 注册含量Grid的编辑支持
        iniEdtingSupport(tableComposite.getGenerator());
        iniQtyEditingSupport(tableComposite.getGenerator());

        // The Delete key goes through the same path as the delete button, including the
        // confirmation dialog.
        tableComposite.getGrid().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.character == SWT.DEL) {

                    doDelMateContent();
                }
            }
        });

        // Button enablement is recomputed from the focus row after every selection change in the
        // grid.
        tableComposite.getGrid().addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                switchBtnEnable();
            }
        });

    }

    protected void switchBtnEnable() {
        // If the focus row is not a Content with a material, the buttons keep whatever state the
        // last qualifying row gave them. A qty-locked material disables adjust, replace and delete
        // together.
        GridItem focusItem = tableComposite.getGrid().getFocusItem();
        if (focusItem == null) {
            return;
        }
        if (focusItem.getData() instanceof Content) {
            Content content = (Content) focusItem.getData();

            Material material = content.getMaterial();
            if (material == null) {
                return;
            }
            // 调整材料
            tableComposite.getBtnAdjustMaterial().setEnabled(!material.isQtyLocked());
            // 替换材料
            tableComposite.getBtnReplaceMaterial().setEnabled(!material.isQtyLocked());
            // 删除材料
            tableComposite.getBtnDeleteMaterial().setEnabled(!material.isQtyLocked());
        }

    }

    /**
     * 根据材料代码从定额含量中查找材料对应的含量列,如果不存在,则返回null
     * 
     * @param code
     * @return
     */
    public Content searchContentInQuota(String code) {
        // 代码为null时按空字符串处理
        if (code == null) {
            // Null becomes an empty string and the code is trimmed, so padded input still matches.
            // The comparison is exact and case-sensitive, and the first matching content is
            // returned.
            code = "";
        }
        code = code.trim();
        Quota quota = tableComposite.getQuota();
        // The filter drops children that are not Content before the codes are compared.
        if (quota.hasChildren()) {
            // 查找定额含量中代码与参数一致的数据
            List<Content> contents = TypeCastUtil.filterAndCastToType(quota.getChildren(), Content.class);
            for (Content content : contents) {
                if (code.equals(content.getCode())) {
                    return content;

                }
            }
        }
        return null;
    }

    /**
     * 添加或插入材料后定位到新添加的材料行，替换时执行替换命令
     * 
     * @param element
     * @param operationType
     * @param quota
     * @param showMessage
     *            替换时是否显示确认对话框
     */
    private void doOperatorInsert(Object element, OperationType operationType, Quota quota, boolean showMessage) {
        // For add and insert, the handler places the element in the quota. Observers are then
        // refreshed and grid focus moves to the last content row.
        if (operationType == OperationType.ADD || operationType == OperationType.INSERT) {
            handler.addContentCommand(quota, element);
            
            tableComposite.updateQuotaConvertObservers();
        
            // 定位
            Grid grid = tableComposite.getGrid();
            GridColumn focusColumn = grid.getFocusColumn();
            focusColumn = focusColumn == null ? grid.getColumn(0) : focusColumn;
            // Example: a quota with 5 children shown in a grid of 6 rows focuses row index 4. When
            // the grid has no more rows than the quota has children, focusItem stays null, and if
            // no focus cell results nothing is selected.
            GridItem focusItem = grid.getItemCount() > 0 && quota != null
                    && quota.getChildren().size() < grid.getItemCount() ? grid.getItem(quota.getChildren().size() - 1)
                    : null;
            // 清除grid先前所有选择单元格
            grid.deselectAll();
            grid.setFocusColumn(focusColumn);
            grid.setFocusItem(focusItem);
            Point focusCell = grid.getFocusCell();
            if (focusCell != null) {
                grid.selectCell(focusCell);
            }
            
        } else if (operationType == OperationType.REPLACE) {
            // 如果不存在待替换材料,则退出
            GridItem focusItem = tableComposite.getGrid().getFocusItem();
            if (focusItem == null) {
                return;
            }
            Object data = focusItem.getData();
            if (data instanceof Content) {

                Material oldMaterial = ((Content)data).getMaterial();

                // 判断旧材料是否为反编材料
                if (isReverseMate(oldMaterial, operationType)) {
                    // 如果是反编材料,则返回
                    return;
                }
                String newName = getNewMateName(element);
                // No confirmation is asked when showMessage is false or when getNewMateName
                // returns null or an empty name; the replace then runs directly.
                if (!StringUtil.isStringEmptyOrNull(newName)) {
                    if (showMessage) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("确认将材料[").append(oldMaterial.getName()).append("]替换为[").append(newName)
                                .append("]?");
                        if (!DialogAssistant.openConfirm(builder.toString())) {
                            return;
                        }
                    }
                }
                // The command gets both the new element and the old material, so it can swap one
                // for the other inside the quota.
                ICommand command = new ReplaceSelectionContentCommand(quota, element, oldMaterial);

                tableComposite.execute(command);
                
                
            }
            // Observers are refreshed even when the focus row held no Content and nothing was
            // replaced.
            tableComposite.updateQuotaConvertObservers();
        }
        
    }

    /**
     * Only MaterialDataModel and Material elements yield a name. Any other element gives null,
     * which suppresses the replace confirmation in doOperatorInsert.
     */
    private String getNewMateName(Object element) {
        if (element instanceof MaterialDataModel) {
            return ((MaterialDataModel) element).getName();
        }
        if (element instanceof Material) {
            return ((Material) element).getName();
        }
        return null;
    }

    /**
     * Any other operation type gets an empty suffix, so the notice ends right after the base text.
     */
    private void promptWhenContentExit(OperationType operationType) {
        String tipMsg = "";
        if (operationType == OperationType.ADD) {
            tipMsg = "，无法添加。";
        } else if (operationType == OperationType.INSERT) {
            tipMsg = "，无法插入。";
        } else if (operationType == OperationType.REPLACE) {
            tipMsg = "，无法替换。";
        }
        DialogAssistant.openInfomation("定额含量中已有该材料" + tipMsg);
    }

    /**
     * Unlike promptWhenContentExit, the suffix ends in a comma, because callers append a follow-up
     * question to this text.
     */
    private String promptMsg(OperationType operationType) {
        String tipMsg = "";
        if (operationType == OperationType.ADD) {
            tipMsg = "，无法添加，";
        } else if (operationType == OperationType.INSERT) {
            tipMsg = "，无法插入，";
        } else if (operationType == OperationType.REPLACE) {
            tipMsg = "，无法替换，";
        }
        return "定额含量中已有同编码材料" + tipMsg;
    }

    /**
     * Display.getCurrent() returns null off the UI thread, so dialogs created with this shell must
     * be opened from UI-thread code.
     */
    private Shell getShell() {
        return Display.getCurrent().getActiveShell();
    }

    /**
     * 检查添加的材料是否在定额含量中已存在（以代码进行判定）
     * 
     * @param quota
     * @param element
     * @return 当前数据中是否存在相同材料
     */

    private boolean checkDupeContent(Quota quota, Object element) {

        // A quota without children cannot contain a duplicate.
        if (!quota.hasChildren()) {
            return false;
        }

        if (element instanceof MaterialDataModel) {
            // 查找定额含量中代码为材料代码的数据
            String mCode = ((MaterialDataModel) element).getNumber();
            // For a data model, its number is compared with Content.getCode(). For a Material, the
            // loop below compares its code with the content's material code instead. Children that
            // are not Content are ignored in both loops.
            for (BaseItem bItem : quota.getChildren()) {
                if (bItem instanceof Content) {
                    Content tmp = (Content) bItem;
                    // 以代码进行判定
                    if (mCode.equals(tmp.getCode())) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (element instanceof Material) {
            // 查找定额含量中代码为材料代码的数据
            Material material = (Material) element;
            // 不能用名字进行判定，应该以代码进行判定
            String code = StringUtil.getStringWhetherNull(material.getCode());

            // A content without a material never counts as a duplicate. An element of any other
            // type returns false at the end.
            for (BaseItem bItem : quota.getChildren()) {
                if (bItem instanceof Content) {
                    Content tmp = (Content) bItem;
                    if (tmp.getMaterial() != null && code.equals(tmp.getMaterial().getCode())) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    private Material getDupeContent(Quota quota, MaterialDataModel element) {

        if (!quota.hasChildren()) {
            return null;
        }
        String mCode = element.getNumber();
        for (BaseItem bItem : quota.getChildren()) {
            if (bItem instanceof Content) {
                Content tmp = (Content) bItem;
                // 以代码进行判定
                if (mCode.equals(tmp.getCode())) {
                    return tmp.getMaterial();
                }
            }
        }
        return null;
    }

    /**
     * 获取所有材料名称等于参数name的材料
     * 
     * @param name
     * @return
     */
    public List<Material> getMaterialsByName(String name) {

        // Returns a new mutable list. It is empty when the name is blank or there is no material
        // list.
        List<Material> materials = new ArrayList<Material>();
        if (name == null || "".equals(name.trim())) {
            return materials;
        }

        // 获取项目中所有材料
        MaterialList materialList = tableComposite.getMaterialList();

        if (materialList == null) {
            return materials;
        }

        // 从所有材料中提选名称相等的材料并添加到材料列表中
        name = name.trim();
        List<BaseItem> list = materialList.getChildren();
        for (BaseItem item : list) {
            // Every child of the material list is cast to Material, so that list must hold only
            // materials.
            Material material = (Material) item;
            // 完全排除反编材料
            if (ReverseCLFUtil.isReverseMate(material)) {
                continue;
            }
            if (name.equals(material.getName())) {
                materials.add(material);
            }
        }

        return materials;
    }

    /**
     * 以添加方式打开材料选择对话框
     */
    public void openAddMaterialDialog() {
        // Opens in add mode with no target row, so the dialog has no preselected material.
        openAddMaterialDialog(OperationType.ADD, null);
    }

    /**
     * 打开材料选择对话框，既可以添加也可以插入，这依赖于type
     * 
     * @param type
     * @param item
     *            选中的content，可以为null
     */
    public void openAddMaterialDialog(OperationType type, Object item) {
        if (tableComposite.getQuota() == null) {
            return;
        }
        SelectionDialog dialog = null;

        // A Content that has a material opens the dialog around that material. A null item, or any
        // other item, uses the plain variant.
        if (item instanceof Content) {

            Content content = (Content) item;
            if (content.getMaterial() != null) {
                dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.SYS_MATERIAL, type,
                        content.getMaterial());
            }
        }
        if (dialog == null) {
            dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.SYS_MATERIAL, type);
        }

        // Registers this controller as the dialog's receiver, so the chosen item comes back
        // through the receiver methods such as insertSelection.
        dialog.setSelectionDialogReceiver(this);

        dialog.open();
    }

    private void openModifyMaterialDialog() {
        // Adjusting works on the focus row only, not on a multi-row selection.
        GridItem gridItem = tableComposite.getGridViewer().getGrid().getFocusItem();
        // 第一步，确定是否选中了项
        if (gridItem != null && gridItem.getData() instanceof Content) {
            Content content = (Content) gridItem.getData();
            if (ReverseCLFUtil.isReverseMate(content)) {
                // 如果是反编材料,则不允许用户操作
                DialogAssistant.openInfomation(ReverseCLFUtil.ADJUST_QTY_MESSAGE);
                return;
            }

            MaterialAddDialog dialog = new MaterialAddDialog(content, tableComposite.getObserverContainerControl());
            dialog.open();

        } else {
            DialogAssistant.openInfomation("请选择要调整的材料");
        }
    }

    private void openReplaceMaterialDialog() {

        // A flagged material is refused before the dialog opens. Otherwise the dialog is seeded
        // with the current material in REPLACE mode.
        GridItem gridItem = tableComposite.getGridViewer().getGrid().getFocusItem();
        // 第一步，确定是否选中了项
        if (gridItem != null && gridItem.getData() instanceof Content) {
            Content content = (Content) gridItem.getData();
            Material material = content.getMaterial();

            // 如果是反编材料,则不允许用户操作
            if (ReverseCLFUtil.isReverseMate(material)) {
                DialogAssistant.openInfomation(ReverseCLFUtil.REPLACE_MESSAGE);
                return;
            }
            SelectionDialog dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.SYS_MATERIAL,
                    OperationType.REPLACE, material);

            dialog.setSelectionDialogReceiver(this);
            dialog.open();

        } else {
            DialogAssistant.openInfomation(SELECT_MATE_MESSAGE);
        }

    }

    /**
     * Installs three groups of editors: coef first, then material-level properties, then main
     * properties. Only the main-property editors also get tableComposite as their refresh handler.
     */
    private void iniEdtingSupport(ColumnGenerator generator) {
        // 数据查看器
        Map<Class<?>, AbstractDataViewer> dataViewers = generator.getDataViewers();
        // 含量编辑支持
        initCoefEditingSupport(generator, dataViewers);

        // 材料属性的编辑支持
        String[] props = { "mateProvName", "RCJType", "jgWasteRate", "material.brand.tradeMark", "material.brand.factory" };
        // Each property name listed must have a column viewer in the generator, or the get below
        // returns null.
        Map<String, GridViewerColumn> columnViewers = generator.getColumnViewers();
        for (String prop : props) {
            MaterialEditingSupport mateEditingSupport = new MaterialEditingSupport(tableComposite.getGridViewer(),
                    prop, dataViewers, this, tableComposite.getQuota());
            // 添加到工具条控制器需要管理的列表里面
            tableComposite.getEdtingSupport().add(mateEditingSupport);

            columnViewers.get(prop).setEditingSupport(mateEditingSupport);

        }

        // 以下是主要的属性
        props = new String[] { "name", "mspec", "calcUnit", "marketPrice" };

        for (String prop : props) {
            MainPropertyEditingSupport mateEditingSupport = new MainPropertyEditingSupport(tableComposite.getGridViewer(),
                    prop, dataViewers, this, tableComposite.getQuota());
            mateEditingSupport.setRefreshHandler(tableComposite);
            // 添加到工具条控制器需要管理的列表里面
            tableComposite.getEdtingSupport().add(mateEditingSupport);
            columnViewers.get(prop).setEditingSupport(mateEditingSupport);

        }

        // dispCode is set through the generator with this controller passed in, so edits in that
        // column can reach public methods here such as setMaterialCode.
        tableComposite.getGenerator().setEditingSupport("dispCode",
                new ContentTableDisplayCodeEditingSupport(tableComposite.getGridViewer(), "dispCode", dataViewers, this));

    }

    private void initCoefEditingSupport(ColumnGenerator generator, Map<Class<?>, AbstractDataViewer> dataViewers) {
        // A coef cell is editable only when three conditions hold: the material is not qty-locked,
        // CostQuotaUtil reports an FJ quota, and the element is not flagged by isReverseMate.
        // Example: an unlocked, unflagged content in a non-FJ quota is read-only.
        generator.setEditingSupport("coef", new DefaultEditingSupport(tableComposite.getGridViewer(), "coef",
                dataViewers) {

            @Override
            public boolean canEdit(Object element) {
                if (element instanceof Content) {
                    Content c = (Content) element;
                    Material material = c.getMaterial();
                    if (material != null && material.isQtyLocked()) {
                        return false;
                    }
                }

                // 仅FJ定额的非反编材料可编辑
                if (CostQuotaUtil.isFJCostQuota(tableComposite.getQuota())) {
                    if (!ReverseCLFUtil.isReverseMate(element)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void iniQtyEditingSupport(ColumnGenerator generator) {
        // Qty edits do not use the default property write. setValue passes the raw cell value to
        // handler.modifyQtyProperty for the current quota, then refreshes observers.
        generator.setEditingSupport("qty",
                new DefaultEditingSupport(tableComposite.getGridViewer(), "qty", generator.getDataViewers()) {
                    @Override
                    public void setValue(Object element, Object value) {
                        // Rows that are not Content are silently ignored.
                        if (!(element instanceof Content)) {
                            return;
                        }
                        Content content = (Content) element;
                        handler.modifyQtyProperty(tableComposite.getQuota(), content, value);
                        tableComposite.updateQuotaConvertObservers();
                    }

                    @Override
                    public boolean canEdit(Object element) {
                        // Flagged and qty-locked rows are rejected before the default check in
                        // super.canEdit runs.
                        if (ReverseCLFUtil.isReverseMate(element)) {
                            return false;
                        }
                        if (element instanceof Content) {
                            Material m = ((Content) element).getMaterial();
                            if (m != null && m.isQtyLocked()) {
                                return false;
                            }
                        }
                        return super.canEdit(element);
                    }

                });
    }

    

    /**
     * 将项目材料保存为用户材料
     */
    private void handleSaveAsUserMaterial() {
        // Works on the focus row. A flagged material is refused with its own message. A content
        // with no material does nothing and shows no message.
        GridItem gridItem = tableComposite.getGridViewer().getGrid().getFocusItem();
        // 第一步，确定是否选中了项
        if (gridItem != null && gridItem.getData() instanceof Content) {
            Content content = (Content) gridItem.getData();
            Material material = content.getMaterial();
            if (ReverseCLFUtil.isReverseMate(material)) {

                DialogAssistant.openInfomation(ReverseCLFUtil.SAVE_USER_MESSAGE);
                return;
            }
            if (material != null) {
                SaveUserMaterialDialog dialog = new SaveUserMaterialDialog(getShell(), material);
                dialog.open();
            }
        } else {
            DialogAssistant.openInfomation("请选择保存的材料");
        }

    }

    /**
     * 弹出应用品牌价的对话框
     */
    protected void openPPJDialog() {
        // Only the focus row is used. The table is refreshed through performRefresh only when the
        // dialog closes with OK.
        GridItem gridItem = tableComposite.getGridViewer().getGrid().getFocusItem();
        // 第一步，确定是否选中了项
        if ((gridItem != null) && (gridItem.getData() instanceof Content)) {
            Content content = (Content) gridItem.getData();

            if (!canApplyPPJ(content)) {

                return;
            }
            PPJDialog ppjDialog = new PPJDialog(getShell(), tableComposite.getQuota(), ((Content) gridItem.getData()).getMaterial(), false);
            if (ppjDialog.open() == Window.OK) {
                tableComposite.performRefresh();
            }
        } else {
            DialogAssistant.openInfomation("请选择材料");
        }

    }

    /**
     * Refuses in two cases, each with its own message: a flagged content, or a "J"-type material
     * that has children.
     */
    private boolean canApplyPPJ(Content content) {
        if (ReverseCLFUtil.isReverseMate(content)) {
            DialogAssistant.openInfomation(ReverseCLFUtil.BRAND_PRICE_MESSAGE);
            return false;
        }
        Material mate = content.getMaterial();

        // Example: a "J"-type material with two children is refused. A "J"-type material without
        // children passes, and so does any other type.
        if ("J".equals(mate.getRCJType()) && mate.hasChildren()) {
            DialogAssistant
                    .openInfomation(String.format("材料[%s]价格由组成自动汇总，无法应用品牌价。", mate.getName()));
            return false;
        }
        return true;
    }
    
    /**
     * Matching uses object identity, so only the exact Material instance passed in is found, not
     * an equal copy. The first such content is scrolled into view and focused. A null argument or
     * no match leaves focus unchanged.
     */
    private void locateNewCont(Material newMate ){
        if (newMate == null) {
            return;
        }
        Content cont = null;
        List<BaseItem> contList = tableComposite.getQuota().getChildren();
        if (contList != null && !contList.isEmpty()) {
            for (BaseItem baseItem : contList) {
                if (baseItem instanceof Content && newMate == ((Content)baseItem).getMaterial()) {
                    cont = (Content)baseItem;
                    break;
                }
            }
        }
        if (cont != null) {
            GridItem item = GridUtil.findItem(tableComposite.getGrid(), cont);
            if (item != null) {
                tableComposite.getGrid().showItem(item);
                tableComposite.getGrid().setFocusItem(item);
            }
        }
    }

    /**
     * 半成品、商品砼、构件、机械的编辑器
     */
    private void contentTableEditMgr() {
        // 判断是否可以编辑
        final Quota FMquota = tableComposite.getQuota();
        // Routing: materials that MaterialUtil.isGJMaterial accepts open GjContentsDialog. Other
        // "J"-type materials open EditJXMaterialDialog, and the rest open EditBCPMaterialDialog,
        // scoped with ApplyRange.QUOTA.
        if (FMquota == null) {
            return;
        }

        GridItem gridItem = tableComposite.getGrid().getFocusItem();
        // 第一步，确定是否选中了项
        if ((gridItem != null) && (gridItem.getData() instanceof Content)) {
            Content content = (Content) gridItem.getData();
            Material material = content.getMaterial();
            if (editValidate(material)) {
                // The lock check runs after editValidate, so a locked material that fails
                // validation gets the "not editable" message instead of the lock message.
                if (material.isLocked()) {
                    DialogAssistant.openInfomation("要编辑的半成品/商品砼/构件/机械的价格被锁定，无法编辑！");
                    return;
                }

                if (MaterialUtil.isGJMaterial(material)) {
                    GjContentsDialog dialog = new GjContentsDialog(getShell(), material, FMquota);
                    int open = dialog.open();
                    if (open == Window.OK) {
                        // After OK, the grid input is reset to the quota so its rows are rebuilt
                        // from the quota's contents.
                        tableComposite.getGridViewer().setInput(FMquota);
                        tableComposite.updateQuotaConvertObservers();
                    }
                } else {
                    EditBCPMaterialDialog dialog = null;
                    if ("J".equals(material.getRCJType())) {
                        dialog = new EditJXMaterialDialog(getShell(), FMquota, material, ApplyRange.QUOTA);
                    } else {
                        dialog = new EditBCPMaterialDialog(getShell(), FMquota, material, ApplyRange.QUOTA);
                    }

                    // The BCP and JX dialogs can report a cloned material through getCloneMate,
                    // which is used to focus the row holding that clone.
                    int open = dialog.open();
                    if (open == Window.OK) {
                        tableComposite.getGridViewer().setInput(FMquota);
                        // 新的含量行位置定位
                        locateNewCont(dialog.getCloneMate());
                        tableComposite.updateQuotaConvertObservers();

                    }
                }

            } else {
                // A "J"-type material that fails editValidate gets a separate message about
                // missing composition. Every other failure, including a null material, gets the
                // generic message.
                if (material != null) {

                    if ("J".equals(material.getRCJType())) {
                        DialogAssistant.openInfomation("您选择的机械没有组成，无法编辑！");
                        return;
                    }
                }
                DialogAssistant.openInfomation("所选择的材料不是半成品/商品砼/构件/机械");

            }

        } else {
            DialogAssistant.openInfomation("请选择要编辑的半成品/商品砼/构件/机械含量");
        }
    }

    /**
     * 编辑校验
     */
    private boolean editValidate(Material mate) {
        // Passes when the material has content or CostItemUtil treats it as a composite type.
        // Example: a composite type with no content passes, a material with content passes
        // whatever its type, and null fails.
        if (mate != null) {

            if ((!mate.hasContent()) && (!CostItemUtil.isCompsiteType(mate))) {

                return false;
            }
            return true;

        } else {

            return false;
        }

    }

    /**
     * 删除校验
     */
    private boolean deleteValidate(int checkCount, String message) {
        // A count of zero shows the message and stops. Otherwise the user must confirm, and
        // cancelling returns false.
        if (checkCount == 0) {
            DialogAssistant.openInfomation(message);
            return false;
        } else {
            if (DialogAssistant.openConfirm("确认要删除选中项？")) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * 删除表格上的材料含量，单选多选都可以；没有选中行时删除焦点行
     */
    public void doDelMateContent() {

        // 从Grid获得选择的行
        List<BaseItem> selectedItems = getContentTableSelectedItems();
        // checkedCount only reflects the count before filtering. The validation below uses the
        // size of the filtered list instead.
        int checkedCount = selectedItems.size();
        // 如果没有选中行，则取焦点行
        if (checkedCount == 0) {
            GridItem focusItem = tableComposite.getGrid().getFocusItem();
            if (focusItem != null && focusItem.getData() instanceof Content) {
                selectedItems.add((Content) focusItem.getData());
                checkedCount = 1;
            }
        }
        // Locked and flagged rows are removed here, and found switches the empty-list message.
        // Example: with two rows selected and one qty-locked, one row remains and the user is
        // asked to confirm. With both locked, the list is empty and the user is told those
        // materials cannot be deleted.
        boolean found = filterMaterial(selectedItems);
        String message = "请选择要操作的行";
        if (found) {
            message = "所选的材料不允许删除,请选择其他要操作的行";
        }
        // 校验
        if (deleteValidate(selectedItems.size(), message)) {

            Quota quota = tableComposite.getQuota();

            // The command gets the filtered list, so locked and flagged rows stay in the quota.
            ICommand command = new DeleteMateContentCommand(quota, selectedItems);
            tableComposite.execute(command);
            /** 刷新 */
            tableComposite.updateQuotaConvertObservers();
            
        }
    }

    /**
     * Removes items through the iterator, which allows removal while looping without
     * ConcurrentModificationException. Returns true if at least one item was removed.
     */
    private boolean filterMaterial(List<BaseItem> baseItems) {
        Iterator<BaseItem> iterator = baseItems.iterator();
        boolean result = false;
        while (iterator.hasNext()) {
            BaseItem baseItem = iterator.next();
            // 完全排除反编材料
            if (ReverseCLFUtil.isReverseMate(baseItem)) {

                iterator.remove();
                result = true;
            } else if (baseItem instanceof Content) {
                Material material = ((Content) baseItem).getMaterial();
                if (material.isQtyLocked()) {
                    iterator.remove();
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 获得表格中选择的含量项
     * 
     * @return
     */
    private List<BaseItem> getContentTableSelectedItems() {
        // Returns a new mutable list because doDelMateContent appends the focus row to it.
        // Selected rows that are not Content are left out.
        List<BaseItem> result = new ArrayList<BaseItem>();
        if (tableComposite.getGrid().getSelectionCount() > 0) {

            GridItem[] items = tableComposite.getGrid().getSelection();
            for (GridItem item : items) {
                if (item.getData() instanceof Content) {
                    result.add((Content) item.getData());
                }
            }
            return result;

        } else {

            return result;
        }

    }

    /**
     * <p>
     * 提供给材料表格视图使用的数据<br/>
     * 根据{@code code}从材料列表中查找出{@link Material}列表中{@link Material#getCode()}等于参数{@code code}的数据
     * </p>
     * 
     * @param code
     *            Material对象的代码
     * @return {@link Material}列表
     */
    public List<Material> getMaterialsByCode(String code) {
        // The search is done by MaterialList.searchSameCodeMateList. A null result becomes a new
        // empty list, so callers can iterate without checking for null.
        List<Material> materials = tableComposite.getMaterialList().searchSameCodeMateList(code);
        if (materials == null) {
            return new ArrayList<Material>();
        }
        return materials;
    }

    /**
     * <p>
     * 设置表格中"编码"列的值
     * </p>
     * 
     * @param element
     *            {@link Content}对象
     * @param value
     *            新值
     */
    public void setMaterialCode(Object element, Object value) {
        // value is cast straight to String. The trimmed raw input is kept for the "_" check and
        // messages, while mateCode holds the form normalized by MateCodeUtil.genMateCode.
        String inputValue = ((String) value).trim();
        String mateCode = inputValue;
        mateCode = MateCodeUtil.genMateCode(mateCode);

        String origCode = "";
        String dispCode = "";
        // Defaults to ADD. Editing an existing Content row switches this to a REPLACE of that row.
        OperationType type = OperationType.ADD;
        Content origContent = null;
        if (element instanceof Content) {
            origContent = (Content) element;
            origCode = origContent.getMateCode();
            dispCode = MateCodeUtil.genMateCode(origContent.getDispCode());
            type = OperationType.REPLACE;
        }

        // Entering the row's current code, either its stored mate code or its normalized display
        // code, changes nothing.
        if (mateCode.equals(origCode) || mateCode.equals(dispCode)) {
            return;
        }

        // 新输入材料编码无效，进行提示
        if (!validateMateCode(mateCode, type)) {
            return;
        }

        // 通过材料编码得到代码
        String code = getCodeByMateCode(mateCode);

        // 新输入材料编码所对应材料在定额中已存在
        Content existContent = isMaterialAlreadyExist(code, type);
        // The code already exists in this quota. If the existing material's type cannot get a
        // supplementary copy (see canGenBCMate), the user is only informed. Otherwise the user is
        // asked, and answer index 0 is taken as yes.
        if (existContent != null) {
            String promptMsg = promptMsg(type);
            // 检查已存在的材料是否允许生成补充材料
            Material material = existContent.getMaterial();
            if (material != null && (!canGenBCMate(material.getRCJType()))) {
                DialogAssistant.openInfomation(promptMsg);
                return;
            }
            int confirm = DialogAssistant.openQuestion(promptMsg + "是否生成不同编码的补充材料？");
            if (confirm == 0) {
                Quota quota = tableComposite.getQuota();
                // This looks up the same code again and finds the same content as existContent.
                Content content = searchContentInQuota(code); 
                // 生成不同材料代码的材料
                doOperatorInsert(cloneBCMateByDupe(quota, content.getMaterial()), type, quota, true);
            }

            return;
        }

        // 查找指定编码的材料，逻辑如下：
        // 1. 在项目材料列表中查找
        // 2. 如果1中没找到，通过材料编码查询指定编码的材料

        MaterialList materialList = tableComposite.getMaterialList();
        // The project material list is searched before any service query, so materials already in
        // the project are reused.
        Material searchMaterial = searchMate4MaterialList(materialList, mateCode);
        // 完全排除反编材料
        if (ReverseCLFUtil.isReverseMate(searchMaterial)) {

            return;
        }
        // 如果项目材料列表中存在
        if (searchMaterial != null) {
            insertSelection(searchMaterial, type);
            return;
        }

        // Splitting on "_": "A_B" yields two parts and stops here. "A_B_C" yields three parts and
        // "A_" yields one, so both continue to the service lookup.
        String[] splits = inputValue.split("_");
        if (splits.length == 2) {
            // 即写“代码_子代码”格式，提示材料无效
            DialogAssistant.openInfomation(String.format("材料编码【%s】无效", inputValue));
            return;
        }

        // Last resort: take the service's material if its mate number matches, otherwise create a
        // supplementary material.
        addMaterialByService(materialList, type, code, mateCode);
    }

    /**
     * The last three characters are the sub-code part and the rest is the main part. Example:
     * "0101001001" (10 characters) searches "0101001" with "001". Values shorter than 4 characters
     * return null without searching.
     */
    private Material searchMate4MaterialList(MaterialList materialList, String value) {
        int length = value.length();
        if (length < 4) {
            return null;
        }
        int index = length - 3;
        String substring = value.substring(0, index);
        return materialList.searchMaterialByMateCode(substring, value.substring(index));
    }

    /*
     * 校验材料编码是否有效
     */
    private boolean validateMateCode(String mateCode, OperationType type) {
        // An empty code is rejected without a message. Every other rejection below shows one.
        if ("".equals(mateCode)) {
            return false;
        }

        // Only ASCII letters and digits are allowed, so "A-01" or "A 01" is rejected.
        if (!mateCode.matches("[\\da-zA-Z]+")) {
            // 材料编码包含其它字符
            DialogAssistant.openInfomation(String.format("材料编码【%s】无效", mateCode));
            return false;
        }

        // Replace skips the uniqueness check for B codes.
        if (type == OperationType.REPLACE) {
            return true;
        }

        // Example: "B001" and "B1234" are checked against the project list, but "B12" and "BX01"
        // are not.
        if (mateCode.matches("B\\d{3,}") && alreadExist(tableComposite.getMaterialList(), mateCode)) {
            // 已经存在B后面带3位或以上数字的编码
            DialogAssistant.openInfomation(String.format("材料编码【%s】已存在", mateCode));
            return false;
        }

        return true;
    }

    /**
     * Compares each Material child's mate code with StringUtil.sameStr and skips other children. A
     * null or childless list gives false.
     */
    private boolean alreadExist(MaterialList materialList, String mateCode) {
        if (materialList == null || !materialList.hasChildren()) {
            return false;
        }

        List<BaseItem> children = materialList.getChildren();
        for (BaseItem child : children) {
            if (!(child instanceof Material)) {
                continue;
            }

            Material material = (Material) child;
            if (StringUtil.sameStr(material.getMateCode(), mateCode)) {
                // 已经存在相同编码的材料
                return true;
            }
        }

        return false;
    }

    /**
     * If the service finds materials for this mate code, the first result's number is used.
     * Otherwise a code is derived from the mate code by MateCodeUtil.genCodeByMateCode.
     */
    private String getCodeByMateCode(String mateCode) {

        // 通过材料编码查询是否存在指定编码的材料

        List<MaterialDataModel> mates = tableComposite.getMaterialService().queryMaterialsByMateCode(
                mateCode, MateDestUtil.current('A'));
        if (mates != null && !mates.isEmpty()) {
            return mates.get(0).getNumber();
        }

        // 根据材料编码生成编码
        return MateCodeUtil.genCodeByMateCode(mateCode);
    }

    /*
     * 通过代码查询匹配材料，如果查询到且材料编码一致则插入该材料，否则生成指定编码的补充材料并插入
     */
    private void addMaterialByService(MaterialList list, OperationType type, String code,
            String mateCode) {
        List<MaterialDataModel> data = null;
        try {
            // A BusinessException is printed and then treated like an empty result, so a failed
            // query falls through to creating a supplementary material.
            data = QueryServiceManager.getQueryService().getMaterial(code);

        } catch (BusinessException e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty()) {
            addBCMaterial(list, type, code, mateCode);
            return;
        }

        MaterialDataModel model = data.get(0);
        // Only the first record is checked, with an exact, case-sensitive equals between its mate
        // number and mateCode.
        if (!model.getMateNumber().equals(mateCode)) {
            // 第一条记录的材料编码与要匹配的材料编码不相符
            addBCMaterial(list, type, code, mateCode);
            return;
        }

        insertSelection(model, type);

    }

    /*
     * 添加补充材料
     */
    private void addBCMaterial(MaterialList list, OperationType type, String code, String mateCode) {
        // The material joins the project list before insertion. If no observer was attached by the
        // time insertSelection returns, for example because it returned -1 early, the material is
        // deleted from the list again.
        Material m = addMate(list, code, "补充材料");
        m.setMateCode(mateCode);
        insertSelection(m, type);
        if (CollectionUtil.isEmpty(m.getObserverList())) {
            list.delete(m);
        }
    }

    private Material addMate(MaterialList list, String code, String name) {
        Material m = new Material();
        // The code is upper-cased, but the sub-code is generated from the code as passed in. The
        // new material gets type "C", ProjectMate source and the PARTY_B provider, and is added to
        // the list before being returned.
        m.setCode(code.toUpperCase());
        m.setSubCode(list.genSubCode(code));
        m.setName(name);
        m.setRCJType("C");
        m.setMateSrc(MateSource.ProjectMate);
        m.setMateProv(MateProvider.PARTY_B);
        list.addMate(m);
        return m;
    }

    /*
     * 检测指定代码的材料在定额含量中是否存在
     */
    private Content isMaterialAlreadyExist(String code, OperationType type) {
        // Uses the same code lookup as searchContentInQuota for both add and replace.
        return searchContentInQuota(code);
    }

    @Override
    public Composite getCurrentComposite() {
        // Receiver contract: reports the composite that the selection dialogs work against.
        return tableComposite;
    }

    @Override
    public int insertSelection(Object element, OperationType operationType) {
        // Returns 0 when an add, insert or replace was handed to doOperatorInsert, and -1 when the
        // quota is missing, the element is refused, or the user declines. A GridItem is unwrapped
        // to its data first.
        Quota quota = tableComposite.getQuota();
        Grid grid = tableComposite.getGrid();
        if (quota == null) {
            return -1;
        }
        if (element instanceof GridItem) {

            element = ((GridItem) element).getData();
        }
        // 判断新材料是否为反编材料
        if (isReverseMate(element, operationType)) {
            // 如果是反编材料,则返回
            return -1;
        }
        // 如果类型为替换
        if (operationType == OperationType.REPLACE) {
            // 如果定额没有孩子,或者当前没有选择
            if (!quota.hasChildren() || grid.getFocusItem() == null) {
                // Replace needs a quota with rows and a focus row to replace.
                return -1;
            }
            // A null or empty message means the replace can go ahead directly. A message equal to
            // SELECT_MATE_MESSAGE is shown as a plain notice and ends the call.
            String message = canDoReplaceContent(quota, element);
            // 不能直接替换时
            if (!StringUtil.isStringEmptyOrNull(message)) {
                if (StringUtil.sameStr(SELECT_MATE_MESSAGE, message)) {
                    DialogAssistant.openInfomation(message);
                    return -1;
                }
                if (element instanceof MaterialDataModel) {
                    MaterialDataModel mateModel = (MaterialDataModel) element;
                    // 如材料数据模型是子目材料，或者其材料类型不允许生成BC类型材料(具体见 canGenBCMate()方法)
                    // 则不允许执行插入或替换
                    if (mateModel.getMateSrc() == 'S' || (!canGenBCMate(mateModel.getRCJType()))) {
                        DialogAssistant.openInfomation(message);
                        return -1;
                    }
                }

                if (element instanceof Material && (!canGenBCMate(((Material) element).getRCJType()))) {

                    DialogAssistant.openInfomation(message);
                    return -1;
                }

                // 已有同材料或替换为相同材料（替换本身）
                int confirm = DialogAssistant.openQuestion(message + "是否替换为不同编码的补充材料？");
                // Index 0 is taken as yes. The substitute then replaces with showMessage false, so
                // no second confirmation follows the answer just given.
                if (confirm == 0) {
                    doOperatorInsert(cloneBCMateByDupe(quota, element), operationType, quota, false);
                    return 0;
                }

                return -1;

            }

        } else {
            // 如果有重复材料
            if (checkDupeContent(quota, element)) {
                // 新增和插入材料时做相同处理。
                if (element instanceof MaterialDataModel) {
                    MaterialDataModel mateModel = (MaterialDataModel) element;
                    // 如材料数据模型是子目材料，或者其材料类型不允许生成BC类型材料(具体见 canGenBCMate()方法)
                    // 则不允许执行插入或替换
                    if (mateModel.getMateSrc() == 'S' || (!canGenBCMate(mateModel.getRCJType()))) {
                        promptWhenContentExit(operationType);
                        return -1;
                    }
                }
                
                if (element instanceof Material && (!canGenBCMate(((Material) element).getRCJType()))) {

                    promptWhenContentExit(operationType);
                    return -1;
                }
                
                String promptMsg = promptMsg(operationType);
                int confirm = DialogAssistant.openQuestion(promptMsg + "是否生成不同编码的补充材料？");
                if (confirm == 0) {
                    // showMessage is true here, but doOperatorInsert only reads it on the REPLACE
                    // path, so no extra dialog appears.
                    doOperatorInsert(cloneBCMateByDupe(quota, element), operationType, quota, true);
                    return 0;
                } else {
                    return -1;
                }
            }
        }

        // No conflict was found. cloneComponentMate copies "G"-type materials that are already in
        // use, and passes everything else through unchanged.
        doOperatorInsert(cloneComponentMate(element), operationType, quota, true);

        return 0;
    }

    /**
     * 根据指定材料的类型，判断是否允许生成补充材料
     * 
     * @param rcj
     *            材料类型
     * @return 材料类型为 G、CB、CS 时返回false，否则返回true
     */
    private boolean canGenBCMate(String rcj) {
        // Example: "G", "CB" and "CS" give false, while "C" or "J" give true.
        if (StringUtil.sameStr(rcj, "G") || StringUtil.sameStr(rcj, "CB")
                || StringUtil.sameStr(rcj, "CS")) {
            return false;
        }
        return true;
    }

    /**
     * 为重复的材料获取不同编码的补充材料
     * 
     * @param element
     *            材料数据模型或材料对象
     * @return Object.
     */
    private Object cloneBCMateByDupe(Quota quota, Object element) {
        // Returns either an existing project material with the same main properties or a freshly
        // cloned one, as getBCMate decides.
        return getBCMate(quota, element);
    }

    /**
     * 按主属性获取相同材料，找不到时克隆补充材料
     */
    private Object getBCMate(Quota quota, Object element) {
        // A Material is turned into a data model with its code as the number, so
        // getMaterialsByMainPro skips that same code. For any other element the model stays null,
        // the search returns empty, and cloneBCMate handles it.
        MaterialDataModel model = null;
        if (element instanceof MaterialDataModel) {
            model = (MaterialDataModel) element;
        } else if (element instanceof Material) {
            model = new MaterialDataModel();
            Material material = (Material) element;
            model.setName(material.getName());
            model.setUnit(material.getCalcUnit());
            model.setSpec(material.getMspec());
            model.setPrice(material.getMarketPrice());
            model.setRCJType(material.getRCJType());
            model.setNumber(material.getCode());
        }
        // 查找主属性相同的材料
        List<Material> materials = getMaterialsByMainPro(model);
        // 没有找到则克隆补充材料
        if (CollectionUtil.isEmpty(materials)) {
            return cloneBCMate(quota, element);
        }
        // The first match in the material list's order is reused.
        return materials.get(0);
    }

    /**
     * 复制补充材料，编码自动生成，并克隆生成项目材料
     * 
     * @param quota
     * @param element
     * @return
     */
    private Object cloneBCMate(Quota quota, Object element) {
        // A passed-in data model is changed in place: both its mate number and number receive the
        // generated code. A Material is first assigned into a new instance, so the code changes
        // land on newMate.
        if (element instanceof MaterialDataModel) {
            MaterialDataModel model = (MaterialDataModel) element;
            String mateCode = MateCodeUtil.genMateCodeByMate(quota, model.getMateNumber(), "B");
            model.setMateNumber(mateCode);
            model.setNumber(mateCode);
            // 转成项目材料，并加入到项目材料列表中。
            return preAddUserMate(quota, model);
        }

        if (element instanceof Material) {

            Material newMate = new Material();
            newMate.assign((Material) element);
            // The code comes from MateCodeUtil.genMateCodeByMate with the quota, the current mate
            // code and "B". It is written to both the code and the mate code, and the source
            // becomes ProjectMate.
            String mateCode = MateCodeUtil.genMateCodeByMate(quota, newMate.getMateCode(), "B");
            newMate.setMateCode(mateCode);
            newMate.setCode(mateCode);
            newMate.setMateSrc(MateSource.ProjectMate);
            // 将项目材料加入到项目材料列表中。
            return preAddUserMate(quota, newMate);

        }
        return null;
    }

    /**
     * 将材料或材料数据模型加入到项目材料列表中，并返回项目中的材料
     * 
     * @param object
     *            material 或者 materialDataModel
     * @return Object.
     */
    private Object preAddUserMate(Quota quota, Object object) {
        // Without a material list, the object comes back unchanged. Data models go through
        // MaterialList.preAddUserMate. Materials go through addMateNChildren2MaterialList with a
        // fresh map, and the list's resulting material is returned.
        MaterialList materialList = tableComposite.getMaterialList();
        if (materialList == null) {
            return object;
        }

        if (object instanceof MaterialDataModel) {
            Material preAddMate = materialList.preAddUserMate(quota, (MaterialDataModel) object);
            return preAddMate;

        } else if (object instanceof Material) {
            /** 生成项目材料 */
            Map<Content, Boolean> bCPChildren2List = new HashMap<Content, Boolean>();
            Material preAddMate = materialList.addMateNChildren2MaterialList((Material) object, bCPChildren2List);
            return preAddMate;

        }
        return object;
    }

    /**
     * 根据{@code model}从材料列表中查找出主属性完全符合的非系统材料（代码不同）
     * <p>
     * 主属性为：名称，规格型号，市场价，计算单位，材料类别
     * 
     * @param model
     *            数据模型
     * @return {@link Material}列表
     */
    public List<Material> getMaterialsByMainPro(MaterialDataModel model) {
        // All five main properties must match: text is compared case-insensitively and price
        // through NumberUtil.sameDouble. System materials and the model's own code are excluded.
        // Example: model "Steel", "10mm", "t", "C", 5000 with number "X1" matches a project
        // material "steel", "10MM", "T", "c", 5000 coded "B001", but not one coded "x1".
        List<Material> materials = new ArrayList<Material>();
        if (model == null) {
            return materials;
        }
        // 获取材料列表
        MaterialList materialList = tableComposite.getMaterialList();
        if (materialList == null) {
            return materials;
        }
        List<BaseItem> list = materialList.getChildren();
        for (BaseItem item : list) {
            // Every child is cast to Material, so the list must contain only materials.
            Material material = (Material) item;
            // 排除系统材料
            if (material.getMateSrc() == MateSource.SYSMate) {
                continue;
            }
            // 排除代码相同的材料
            if (StringUtil.sameStrIgnoreCase(material.getCode(), model.getNumber())) {
                continue;
            }
            // 主属性比较
            if (!StringUtil.sameStrIgnoreCase(model.getName(), material.getName())) {
                continue;
            }
            if (!StringUtil.sameStrIgnoreCase(model.getSpec(), material.getMspec())) {
                continue;
            }
            if (!StringUtil.sameStrIgnoreCase(model.getUnit(), material.getCalcUnit())) {
                continue;
            }
            // 材料类型相同
            if (!StringUtil.sameStrIgnoreCase(model.getRCJType(), material.getRCJType())) {
                continue;
            }

            if (!NumberUtil.sameDouble(model.getPrice(), material.getMarketPrice())) {
                continue;
            }
            materials.add(material);

        }
        return materials;
    }

    /**
     * 复制材料。
     * 
     * @param element
     *            传递进来材料
     * @return Object 复制的对象。
     */
    private Object cloneComponentMate(Object element) {

        // Only "G"-type materials (case-insensitive) that already have observers are cloned
        // through the material list. An unused "G" material and every other element pass through
        // unchanged.
        if (element instanceof Material) { // 如果是G类材料
            Material oldMaterial = (Material) element;
            String rcjType = oldMaterial.getRCJType();
            if (StringUtil.sameStrIgnoreCase("G", rcjType)) {
                List<IMessage> observerList = oldMaterial.getObserverList();
                if (observerList.size() == 0) {
                    return element;
                }
              
                MaterialList materialList = tableComposite.getMaterialList();
                return materialList.cloneComponentMate(oldMaterial);
            }

        }
        return element;
    }

    /**
     * 判断是否为反编材料，是则按操作类型提示
     * 
     * @param element
     * @param operationType
     * @return 是否为反编材料
     */
    private boolean isReverseMate(Object element, OperationType operationType) {

        // Only Material instances are checked, so a MaterialDataModel never returns true here. The
        // message follows the operation type, and any other type keeps the replace message.
        if (element instanceof Material) {
            Material newMaterial = (Material) element;
            if (ReverseCLFUtil.isReverseMate(newMaterial)) {
                // 如果新材料是反编材料,则不允许用户操作
                String message = ReverseCLFUtil.REPLACE_MESSAGE;
                switch (operationType) {
                case ADD:
                    message = ReverseCLFUtil.ADD_MESSAGE;
                    break;
                case INSERT:
                    message = ReverseCLFUtil.INSERT_MESSAGE;
                    break;
                case REPLACE:
                    message = ReverseCLFUtil.REPLACE_MESSAGE;
                    break;
                default:
                    break;
                }
                DialogAssistant.openInfomation(message);
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否可以替换,如果不可以,返回原因信息,如果可以,返回null
     * 
     * @param quota
     * @return 如果不为null,代表不能替换
     */
    private String canDoReplaceContent(Quota quota, Object element) {
        // A missing or non-Content focus row returns SELECT_MATE_MESSAGE, which insertSelection
        // shows as a plain notice without offering a supplementary material.
        GridItem focusItem = tableComposite.getGrid().getFocusItem();
        if (focusItem == null) {
            return SELECT_MATE_MESSAGE;
        }
        Object data = focusItem.getData();
        if (!(data instanceof Content)) {
            return SELECT_MATE_MESSAGE;
        }

        boolean result = true;
        String info = null;
        
        Material oldMaterial = ((Content) data).getMaterial();
        if (element instanceof MaterialDataModel) {
            MaterialDataModel mdm = (MaterialDataModel) element;
            // A data model is blocked when the old material's code equals its mate number,
            // compared case-sensitively.
            result = !oldMaterial.getCode().equals(mdm.getMateNumber());
            info = "替换材料与被替换材料一致，无法替换。";
        } else if (element instanceof Material) {
            Material newMaterial = (Material) element;
            // Example: an old material coded "X" with sub-code "1" blocks a new "X"/"1" but allows
            // "X"/"2". A new "Y"/"1" is blocked if a content in the quota already holds "Y"/"1",
            // and allowed when no content has code "Y".
            if (oldMaterial.getCode().equals(newMaterial.getCode())) {
                result = !StringUtil.sameStr(oldMaterial.getSubCode(), newMaterial.getSubCode());
            } else {
                Material sameCodeMaterial = getSameCodeMaterial(quota, newMaterial);
                if (sameCodeMaterial != null) {
                    result = !StringUtil.sameStr(sameCodeMaterial.getSubCode(),
                            newMaterial.getSubCode());
                }
            }
            info = "定额含量中已有同材料。";
        }
        if (!result) {
            return info;
        }
        return null;
    }

    /**
     * Returns the first content material whose code equals the source's code, or null when the
     * quota is empty or nothing matches.
     */
    private Material getSameCodeMaterial(Quota quota, Material source) {
        if (!quota.hasChildren()) {
            return null;
        }
        Material found = null;
        List<BaseItem> children = quota.getChildren();
        for (BaseItem baseItem : children) {
            if (!(baseItem instanceof Content)) {
                continue;
            }
            Content content = (Content) baseItem;
            Material material = content.getMaterial();
            if (material != null && material.getCode().equals(source.getCode())) {
                found = material;
                break;
            }
        }
        return found;
    }
    
    /**
     * Stores the chosen text under a fixed setting key, so a later choice overwrites the earlier
     * one.
     */
    private void doSelectApplyRange(String applyRange) {
        CostItemUtil.setUserRangeDefine("修改含量单价应用范围", applyRange);
    }

}
