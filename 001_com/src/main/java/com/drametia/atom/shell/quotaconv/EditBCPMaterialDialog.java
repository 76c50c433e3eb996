/*
 * Lets the user edit the composition of a material whose children are Content rows, each holding a
 * Material. The edits are made on a clone and committed only when applied. The constructor
 * snapshots each child material's market price and apply range. createDialogArea shows the
 * original's read-only details and gives the clone to an EditBCPMaterialComposite grid.
 * createButtonBar adds add, replace and delete buttons, optional apply-range radios, and the apply
 * and cancel buttons. doApplyAction passes original, clone, range and curItem in a MaterialConfig
 * to a command or to the material handler and closes with OK; when the dialog area is disposed
 * with any other return code, removeCloneMate deletes the clone, restores the snapshot and
 * recalculates curItem.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyBCPMaterialModel;
import com.drametia.atom.shell.command.quotaconv.EditSemiProductCommand;
import com.drametia.atom.shell.command.quotaconv.EditSemiUpUnitPrjCommand;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 编辑材料组成
 */
public class EditBCPMaterialDialog extends CommonDialog implements IDialog {

    private GrpListingComposite grparent;
    /**
     * The material being edited. Its Content children are snapshotted at construction, and its own
     * fields fill the read-only info group.
     */
    private Material mate;
    /**
     * Working copy of mate with its children, rebuilt by refreshEditMateCom. The grid edits this
     * copy, and removeCloneMate removes it again unless the dialog closed with OK.
     */
    private Material cloneMate;
    private Text txtCode;
    private Text txtName;
    private Text txtUnit;
    private Text txtSpec;
    private Text txtBaseprice;
    private Label lblCode;
    private Label lblName;
    private Label lblUnit;
    private Label lblSpec;
    private Label lblBaseprice;
    protected EditBCPMaterialComposite editMateCom;
    /**
     * Single add/replace sub-material dialog. It is created on first use, reused afterwards and
     * closed together with this dialog.
     */
    private AddBCPSubMaterialDialog dialog;
    /**
     * Range the edit is applied to. Null means the user picks it with radio buttons, and
     * createButtonBar turns a remaining null into PROJECT. INQUIRY is resolved through the
     * composite when applying.
     */
    protected ApplyRange applyRange;
    protected CostItem curItem;
    private ModifyContentHandler handler = new ModifyContentHandler();
    /**
     * Prices and apply ranges of the child materials before editing. They are used to undo edits
     * on cancel and to detect price changes.
     */
    private Map<Material, ModifyBCPMaterialModel> backBCPMaterialMap;
    /**
     * Set in createButtonBar when the range passed in is INQUIRY. It stays set even after
     * doApplyAction replaces applyRange.
     */
    private boolean inquiry = false;

    public EditBCPMaterialComposite getEditMateCom() {
        return editMateCom;
    }

    public AddBCPSubMaterialDialog getDialog() {
        return dialog;
    }

    public EditBCPMaterialDialog(Shell parentShell, CostItem curItem, Material mate, ApplyRange applyRange) {
        super(parentShell);
        this.curItem = curItem;
        this.mate = mate;
        this.applyRange = applyRange;
        // The snapshot is taken here, before any widget exists, so it comes before every edit made
        // through the dialog.
        backBCPMaterial();
    }

    /**
     * 记录数据改变前的数据
     */
    private void backBCPMaterial() {
        // The map is created even when mate has no children, so later loops need no null check. An
        // empty map makes removeCloneMate skip the restore.
        this.backBCPMaterialMap = new HashMap<>();
        if (!this.mate.hasChildren()) {
            return;
        }

        for (BaseItem item : this.mate.getChildren()) {
            // Each child is cast to Content. Contents without a material are left out of the
            // snapshot.
            Content content = (Content) item;
            Material material = content.getMaterial();
            if (material != null) {
                ModifyBCPMaterialModel model = new ModifyBCPMaterialModel();
                model.setMarketPrice(material.getMarketPrice());
                model.setApplyRange(material.getApplyRange());
                backBCPMaterialMap.put(material, model);
            }
        }
    }

    public Composite getCurrentComposite() {
        return grparent;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // JFace builds the dialog area before the button bar. So the composite created here gets
        // applyRange as passed to the constructor, before createButtonBar defaults a null range to
        // PROJECT.
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, true));

        createMateInfoPart(container);

        createMateContentPart(container);

        // Disposal covers cancel, closing the window and the no-change path of doApplyAction.
        // removeCloneMate itself returns early when the return code is OK.
        container.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                removeCloneMate();
            }
        });
        return container;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Composite cmpContainer = new Composite(parent, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Two columns: action buttons on the left, apply-range controls on the right.
        // createApplyRangePart may widen this grid for its radio buttons.
        GridLayout mainLayout = new GridLayout(2, false);
        mainLayout.marginWidth = 10;
        mainLayout.marginHeight = 0;
        cmpContainer.setLayout(mainLayout);
        createLeftArea(cmpContainer);

        Composite cmpRight = createApplyRangePart(cmpContainer);
        // getTxt runs before the null range is defaulted below, so a null range still picks its
        // label by the type of curItem.
        WidgetFactory.createButton(cmpRight, getTxt(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doApplyAction();
            }
        });

        WidgetFactory.createButton(cmpRight, " 取  消 ", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                cancelPressed();
            }
        });

        // The default is set after the radios are built, and PROJECT is the first radio added. A
        // later radio click overwrites the field through selectRange.
        if (applyRange == null) {
            applyRange = ApplyRange.PROJECT;
        }

        if (applyRange == ApplyRange.INQUIRY) {
            inquiry = true;
        }

        return cmpContainer;
    }

    protected Composite createLeftArea(Composite cmpContainer) {
        Composite cmpLeft = new Composite(cmpContainer, SWT.NONE);
        cmpLeft.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        cmpLeft.setLayout(new GridLayout(3, false));
        WidgetFactory.createButton(cmpLeft, "增加材料 ", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doAddMateAction(OperationType.ADD);
            }
        });

        WidgetFactory.createButton(cmpLeft, "替换材料 ", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doAddMateAction(OperationType.REPLACE);
            }
        });

        WidgetFactory.createButton(cmpLeft, "删除材料 ", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doDeleteMateAction();
            }
        });
        return cmpLeft;
    }

    private String getTxt() {
        // Label of the confirm button. A null or INQUIRY range with a Project gives PROJECT's
        // range description. A null or INQUIRY range with any other item gives the plain confirm
        // text. Any other range gives its own description.
        if (applyRange == null || applyRange == ApplyRange.INQUIRY) {
            if (curItem instanceof Project) {
                return ApplyRange.PROJECT.getRangeDescription();
            } else {
                return " 确  定 ";
            }
        } else {
            return applyRange.getRangeDescription();
        }
    }

    private void createApplyInQuiryPart(Composite parent) {
        // Acts only for INQUIRY. It widens the parent grid by three columns and adds radios for
        // project, unit project and quota, each writing its choice into applyRange.
        if (applyRange != ApplyRange.INQUIRY) {
            return;
        }

        GridLayout gridLayout = (GridLayout) parent.getLayout();
        gridLayout.numColumns = gridLayout.numColumns + 3;
        gridLayout.marginWidth = 0;

        WidgetFactory.createRadioButton(parent, ApplyRange.PROJECT.getRangeDescription(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectRange(e, ApplyRange.PROJECT);
            }
        }, true);

        WidgetFactory.createRadioButton(parent, " 应用到单位工程 ", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectRange(e, ApplyRange.UNITPROJECT);
            }
        });

        WidgetFactory.createRadioButton(parent, " 应用到定额 ", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectRange(e, ApplyRange.QUOTA);
            }
        });
    }

    protected Composite createApplyRangePart(Composite parent) {
        Composite cmpRight = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
        gridData.grabExcessHorizontalSpace = true;
        cmpRight.setLayoutData(gridData);
        cmpRight.setLayout(new GridLayout(2, false));
        // Radios appear only when no range was passed in and curItem is not a Project. They go
        // into parent, not the returned composite, so parent's column count grows by two. That
        // space holds the project radio plus one for sub project (SubProject) or unit project
        // (UnitProject or SpecListing).
        if (applyRange != null || curItem instanceof Project) {
            return cmpRight;
        }

        GridLayout gridLayout = (GridLayout) parent.getLayout();
        gridLayout.numColumns = gridLayout.numColumns + 2;
        gridLayout.marginWidth = 0;

        WidgetFactory.createRadioButton(parent, ApplyRange.PROJECT.getRangeDescription(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectRange(e, ApplyRange.PROJECT);
            }
        }, true);

        if (curItem instanceof SubProject) {
            WidgetFactory.createRadioButton(parent, " 应用到单项工程 ", new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    selectRange(e, ApplyRange.SUBPROJECT);
                }
            });
        } else if (curItem instanceof UnitProject || curItem instanceof SpecListing) {
            WidgetFactory.createRadioButton(parent, " 应用到单位工程 ", new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    selectRange(e, ApplyRange.UNITPROJECT);
                }
            });
        }

        return cmpRight;
    }

    private void selectRange(SelectionEvent e, ApplyRange range) {
        // Stores the range in the dialog field, which doApplyAction reads, and on the clicked
        // button's data.
        Button btn = (Button) e.widget;
        applyRange = range;
        btn.setData(applyRange);
    }

    protected void createMateContentPart(Composite container) {
        // Protected so subclasses can supply a composite with other editing rules. An override
        // must assign editMateCom and call refreshEditMateCom, since the rest of the dialog reads
        // both.
        editMateCom = new EditBCPMaterialComposite(this, container, curItem, applyRange, SWT.NONE);
        editMateCom.setLayoutData(new GridData(GridData.FILL_BOTH));
        refreshEditMateCom();
    }

    public void refreshEditMateCom() {
        // Clones mate afresh on each call and points the composite and tree viewer at the new
        // copy. The previous clone leaves the view but is not deleted here.
        cloneMate = handler.getMateHandler().cloneMaterialWithChildren(mate);
        editMateCom.setMaterial(mate, cloneMate);
        editMateCom.getEditMaterialTreeViewer().setInput(cloneMate);
        editMateCom.refreshGrid();
    }

    private void createMateInfoPart(Composite container) {
        Group group = new Group(container, SWT.NONE);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Six columns per row. First row: code label and text, name label, and a name text
        // spanning three columns (1+1+1+3). Second row: spec, unit and price label/text pairs
        // (2+2+2).
        GridLayout grpLayout = new GridLayout(6, false);
        grpLayout.marginWidth = 10;
        grpLayout.marginHeight = 10;
        group.setLayout(grpLayout);

        lblCode = new Label(group, SWT.NONE);
        lblCode.setText("编号");
        lblCode.setLayoutData(new GridData(3));
        txtCode = new Text(group, SWT.BORDER);
        txtCode.setEditable(false);
        // Width hint 100; the height is computed.
        txtCode.setLayoutData(new GridData(100, SWT.DEFAULT));
        lblName = new Label(group, SWT.NONE);
        lblName.setText("名称");
        GridData gridData = new GridData(3);
        // 减去和编号cell的间距
        gridData.horizontalIndent = -200;
        lblName.setLayoutData(gridData);
        txtName = new Text(group, SWT.BORDER);
        txtName.setEditable(false);
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        gridData.horizontalIndent = -200;
        txtName.setLayoutData(gridData);

        lblSpec = new Label(group, SWT.NONE);
        lblSpec.setText("规格");
        lblSpec.setLayoutData(new GridData(3));
        txtSpec = new Text(group, SWT.BORDER);
        txtSpec.setEditable(false);
        txtSpec.setLayoutData(new GridData(300, SWT.DEFAULT));
        lblUnit = new Label(group, SWT.NONE);
        lblUnit.setText("单位");
        lblUnit.setLayoutData(new GridData(3));
        txtUnit = new Text(group, SWT.BORDER);
        txtUnit.setEditable(false);
        txtUnit.setLayoutData(new GridData(20, SWT.DEFAULT));
        lblBaseprice = new Label(group, SWT.NONE);
        lblBaseprice.setText("价格");
        lblBaseprice.setLayoutData(new GridData(3));
        txtBaseprice = new Text(group, SWT.BORDER | SWT.RIGHT);
        txtBaseprice.setEditable(false);
        txtBaseprice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Filled from the original mate, so the price shown at first is the original's market
        // price.
        refreshMateInfo();
    }

    @Override
    protected Point getInitialSize() {
        return new Point(700, 550);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("编辑组成");
    }

    private void refreshMateInfo() {
        if (mate == null) {
            return;
        }

        txtCode.setText(StringUtil.getStringWhetherNull(mate.getDispCode()));
        txtName.setText(StringUtil.getStringWhetherNull(mate.getName()));
        txtUnit.setText(StringUtil.getStringWhetherNull(mate.getCalcUnit()));
        txtSpec.setText(StringUtil.getStringWhetherNull(mate.getMspec()));
        double price = mate.getMarketPrice();
        txtBaseprice.setText(String.valueOf(price));
    }

    public void refreshPrice() {
        // Prefers the clone's price, which reflects edits, and falls back to the original. With
        // neither, the text shows 0.0. The disposed check lets this run after the dialog has
        // closed.
        double price = 0;
        if (cloneMate != null) {
            price = cloneMate.getMarketPrice();
        } else if (mate != null) {
            price = mate.getMarketPrice();
        }
        if (txtBaseprice != null && !txtBaseprice.isDisposed()) {
            txtBaseprice.setText(String.valueOf(price));
        }
    }

    @Override
    public void insertSelection(Object element) {
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        return DialogUtil.getCenterInitialLocation(initialSize);
    }

    public Material getCloneMate() {
        return cloneMate;
    }

    public void removeCloneMate() {
        // Undo path for every close except OK. It detaches the clone from its owning MaterialList
        // and clears the composite's temporary sub-materials. It then writes each snapshotted
        // price and apply range back onto the original child materials and notifies each one.
        if (getReturnCode() == Window.OK) {
            return;
        }

        if (cloneMate != null && cloneMate.getOwner() instanceof MaterialList) {
            ((MaterialList) cloneMate.getOwner()).delete(cloneMate);
        }

        editMateCom.clearTempSubMates();

        if (CollectionUtil.isMapEmpty(backBCPMaterialMap)) {
            return;
        }

        for (Material mate : backBCPMaterialMap.keySet()) {
            ModifyBCPMaterialModel model = backBCPMaterialMap.get(mate);
            mate.setMarketPrice(model.getMarketPrice(), false);
            mate.setApplyRange(model.getApplyRange());
            mate.notify(mate, IMessage.MsgType.UPMSG_TYPE);
        }
        // One recalculation after all restores, rather than one per material.
        CostItemUtil.calc(curItem);
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    @Override
    public boolean close() {
        // Closes the sub-material dialog with realClose and drops the reference, so a later add or
        // replace builds a new one.
        if (dialog != null) {
            dialog.realClose();
            dialog = null;
        }
        return super.close();
    }

    /**
     * 打开增加或替换材料的对话框
     */
    private void doAddMateAction(OperationType opType) {
        // The current selection seeds a new dialog or relocates the reused one through loacate.
        // opType switches it between adding and replacing.
        Material selectMate = editMateCom.getSelectMate();
        if (dialog == null) {
            dialog = new AddBCPSubMaterialDialog(editMateCom, getShell(), selectMate, opType);
        } else {
            dialog.setOperateType(opType);
            dialog.loacate(selectMate);
        }
        dialog.open();
    }

    /**
     * 删除人材机
     **/
    private void doDeleteMateAction() {
        Grid grid = editMateCom.getGrid();
        int count = grid.getSelectionCount();
        // With no row selected, only a hint is shown and nothing is removed.
        if (count > 0) {
            String message = new StringBuilder("确认删除选中的").append(count).append("条材料？").toString();
            if (DialogAssistant.openConfirm(message)) {
                GridItem[] items = grid.getSelection();
                List<Content> delList = new ArrayList<Content>();
                for (int i = 0; i < count; i++) {
                    // Rows whose data is not a Content are skipped, so the count in the
                    // confirmation can exceed what is actually removed.
                    if (items[i].getData() instanceof Content) {
                        delList.add((Content) items[i].getData());
                    }
                }
                // Row of the first item in the selection array, used to reselect a nearby row
                // after removal.
                int index = grid.indexOf(items[0]);

                // 记住当前单元格
                int colIndex = 0;
                GridColumn focusColumn = grid.getFocusColumn();
                if (focusColumn != null) {
                    colIndex = grid.indexOf(focusColumn);
                }

                editMateCom.remove(delList);
                editMateCom.refreshGrid();
                // Clamps to the last row. Example: five rows, first selected at index 4, two rows
                // removed leaves three rows, so index becomes 2. An emptied grid gives -1, and
                // nothing is selected.
                if (index >= grid.getItemCount()) {
                    index = grid.getItemCount() - 1;
                }

                // 选中当前行列
                if (index >= 0) {
                    GridUtil.selectGridItem(editMateCom.getEditMaterialTreeViewer(), index, colIndex);
                }

                // Removing contents can change the clone's market price, so the price field is
                // refreshed.
                refreshPrice();
            }
        } else {
            String message = "请选择要删除的材料";
            DialogAssistant.openInfomation(message);
        }
    }

    /**
     * 按应用范围保存组成的修改
     */
    void doApplyAction() {
        MaterialConfig config = new MaterialConfig();

        if (applyRange == ApplyRange.INQUIRY) {
            // The config then carries the range chosen in the composite instead of INQUIRY.
            applyRange = editMateCom.getInquiryRange();
        }
        config.setRange(applyRange);
        config.setMate(mate);
        config.setNewMate(cloneMate);
        config.setCostItem(curItem);

        boolean isModifyPrice = isMarketPriceChanged();
        config.setModifyBCPPrice(isModifyPrice);
        // If neither the composition nor any price changed, the dialog closes as cancelled. The
        // dispose listener then discards the clone and restores the snapshot.
        if (!editMateCom.isMateChanged() && !isModifyPrice) {
            // 没有什么需要编辑的
            buttonPressed(IDialogConstants.CANCEL_ID);
            return;
        }

        // For a Quota the change runs as a command: EditSemiUpUnitPrjCommand with the whole config
        // when isUpUnitPrj accepts the range, otherwise EditSemiProductCommand limited to QUOTA.
        // Other items go to modifyRangeBCPMate.
        if (curItem instanceof Quota) {
            // 清单定额
            ICommand command = null;
            if (handler.getMateHandler().isUpUnitPrj(applyRange)) {
                command = new EditSemiUpUnitPrjCommand(config);
            } else {
                command = new EditSemiProductCommand(mate, cloneMate, (Quota) curItem, ApplyRange.QUOTA);
            }
            execute(command);
        } else {
            handler.getMateHandler().modifyRangeBCPMate(config);
        }
        // Closing with OK keeps the clone and makes removeCloneMate skip its undo.
        buttonPressed(IDialogConstants.OK_ID);
    }

    public void setApplyRange(ApplyRange applyRange) {
        this.applyRange = applyRange;
    }

    public ApplyRange getApplyRange() {
        return applyRange;
    }

    public CostItem getCurItem() {
        return curItem;
    }

    public Map<Material, ModifyBCPMaterialModel> getBackBCPMaterialMap() {
        // Returns the live snapshot map itself, so changes through it affect the undo.
        return backBCPMaterialMap;
    }

    /**
     * 判断市场价是不是改变了
     *
     * @return
     */
    private boolean isMarketPriceChanged() {
        // Returns false at once when the child counts differ, leaving that case to isMateChanged.
        // Otherwise each clone child is compared with every snapshotted material whose code starts
        // with the child's code. Any price difference by sameDouble counts as a change. Example: a
        // clone child coded A1 is checked against snapshot entries A1 and A12 but not B1.
        boolean result = mate.subSize() == cloneMate.subSize();
        if (!result) {
            return false;
        }

        for (BaseItem item : cloneMate.getChildren()) {
            Content content = (Content) item;
            Material material = content.getMaterial();
            for (Material mate : backBCPMaterialMap.keySet()) {
                if (mate.getCode().startsWith(material.getCode())) {
                    ModifyBCPMaterialModel model = backBCPMaterialMap.get(mate);
                    if (!NumberUtil.sameDouble(material.getMarketPrice(), model.getMarketPrice())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isInquiry() {
        // Reflects the range passed in, not the range resolved at apply time.
        return this.inquiry;
    }
}
