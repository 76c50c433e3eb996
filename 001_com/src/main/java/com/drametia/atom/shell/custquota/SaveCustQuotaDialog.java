/*
 * Shows a dialog that collects a quota's number, name and unit so it can be saved as a user
 * supplementary quota, and lists the quota's materials that conflict with existing saved materials
 * so the user can choose an operation for each. During createDialogArea the edit fields are built
 * first, then the conflict group only when judgueGroup2 finds conflicting entries, and that check
 * also raises the initial height that getInitialSize reports afterwards. The conflict grid edits
 * MaterialToSave objects in place, and the selection labels reflect the chosen operation. On OK,
 * validation runs before setControl2Entity copies the fields into the QuotaDataModel, and callers
 * read the model and the material list through the getters.
 */
package com.drametia.atom.shell.custquota;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.project.material.SaveUserMaterialUtil;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog whose result lives in quotaDataModel and in the MaterialToSave entries. Callers read both
 * through the getters after the dialog closes with OK.
 */
public class SaveCustQuotaDialog extends CommonDialog
{
    /**
     * Initial dialog width returned by getInitialSize.
     */
    protected int POINT_DETEAIL_X = 650;
    /**
     * Initial dialog height. It is replaced by Y2 when a conflict group is built, which happens
     * before getInitialSize is asked for the size.
     */
    protected int POINT_DETEAIL_Y = 230;
    /**
     * Height used when the conflict material grid is shown, so the grid has room below the quota
     * fields.
     */
    protected int Y2 = 450;
    /**
     * When true, setControl2Entity leaves the model's section code untouched. When false, it
     * stamps sectionCode onto the model.
     */
    private boolean isEdit;
    private String sectionCode;
    private QuotaDataModel quotaDataModel;
    private Text txtNumber;
    private Text txtName;
    private Combo unitCombo;
    private Combo cboQuotaSpec;
    /**
     * Key of the only quota library offered. It is stored as combo data and used for the duplicate
     * quota code lookup.
     */
    private String specCode = "User";
    private GridTreeViewer materialDataGridTreeViewer;
    private Grid materialDataGrid;
    private ColumnGenerator columnGenerator;
    /**
     * Column scheme that ColumnPropertyPersistent reads to build the conflict grid's columns.
     */
    private String SUB_MATERIAL_LAYOUT_FILE = "materialContentDataScheme3.xml";
    private Quota quota;
    /**
     * Every MaterialToSave gathered for the quota, conflicting or not. It is filled lazily by
     * judgueGroup2.
     */
    protected List<MaterialToSave> materialToSaveList;
    /**
     * Only the conflicting entries of materialToSaveList, as the same objects. It is the grid's
     * input, so edits in the grid also change the entries in materialToSaveList.
     */
    private List<MaterialToSave> tempList = new ArrayList<>();
    private GridViewerColumn newCodeColumn;
    private GridViewerColumn operateColumn;
    /**
     * Records whether the conflict group was built. It is true only when tempList ended up
     * non-empty.
     */
    private boolean group2Flag = false;
    /**
     * Label in the button bar that explains the selected row's operation.
     */
    private Label lblMark;
    /**
     * Label at the top of the conflict group that describes the existing material or the system
     * code case for the selected row.
     */
    private Label lblDb;

    /**
     * Hint texts shown in lblMark for OPERATE[0], OPERATE[1] and OPERATE[2] respectively.
     */
    private static String HL = "忽略:该材料将不会保存到补充材料库                                            ";
    private static String FG = "覆盖:该材料将会覆盖到补充材料库                                                 ";
    private static String LC = "另存:输入新的编码作为新补充材料保存                                       ";

    private IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

    public SaveCustQuotaDialog(Shell parentShell, boolean isEdit, String sectionCode, QuotaDataModel quotaDataModel,
            Quota quota)
    {
        // The constructor only stores its arguments. Widgets are built later, when the dialog is
        // opened.
        super(parentShell);
        this.isEdit = isEdit;
        this.sectionCode = sectionCode;
        this.quotaDataModel = quotaDataModel;
        this.quota = quota;
    }

    protected Control createDialogArea(Composite parent)
    {
        // 定义对话框区域中的内容。
        Composite cmpParent = (Composite) super.createDialogArea(parent);
        // The order below matters. The edit fields must exist before setEntity2Control fills them
        // and before addListener attaches to them. The conflict grid must exist before addListener
        // checks materialDataGrid.
        cmpParent.setLayout(new GridLayout());
        Group group1 = new Group(cmpParent, SWT.NONE);
        group1.setText("定额信息");
        group1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout glGrpParent = new GridLayout();
        glGrpParent.marginWidth = 2;
        glGrpParent.marginHeight = 2;
        glGrpParent.verticalSpacing = 0;
        group1.setLayout(glGrpParent);
        createMaterialEditArea(group1);
        createConfilictComposite(cmpParent);
        setEntity2Control();
        initCombo();
        addListener();

        return cmpParent;
    }

    /**
     * Builds the conflict group only when judgueGroup2 finds conflicting materials. Otherwise
     * materialDataGridTreeViewer, materialDataGrid and lblDb stay null, and later code tests for
     * that.
     */
    protected void createConfilictComposite(Composite cmpParent)
    {
        group2Flag = judgueGroup2();
        if (group2Flag)
        {
            Group group2 = new Group(cmpParent, SWT.NONE);
            group2.setText("冲突材料列表");
            group2.setLayoutData(new GridData(GridData.FILL_BOTH));
            GridLayout glGrpParent = new GridLayout();
            group2.setLayout(glGrpParent);
            lblDb = new Label(group2, SWT.NONE);
            lblDb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // The space-filled initial text gives the label a wide preferred width at layout time,
            // so the longer messages set later in setLabelDisplay are not clipped.
            lblDb.setText("                                                                 ");

            createMaterialDataTable(group2);
            fillDataForGrid();
            // Switches to the taller height. getInitialSize reads this field only after the dialog
            // area has been created, so the change takes effect.
            POINT_DETEAIL_Y = Y2;
        }
    }

    /**
     * Fills materialToSaveList from the quota's children, then appends to tempList every non-null
     * entry that is not marked as non-conflicting. It returns true when at least one such entry
     * exists. For example, if 5 materials are gathered and 2 are conflicts, tempList gets those 2
     * and the result is true.
     */
    protected boolean judgueGroup2()
    {
        boolean result = false;
        if (materialToSaveList == null)
        {
            materialToSaveList = new ArrayList<>();
        }

        // A quota without children has no materials to check. materialToSaveList is left as an
        // empty list, so getMaterialToSaveList never returns null after this runs.
        if (quota.getChildren() == null)
        {
            return false;
        }

        Content2MateSaveUtil.getMaterialToSavesOfQuota(quota, materialToSaveList);

        for (MaterialToSave temp : materialToSaveList)
        {
            if (temp == null)
            {
                continue;
            }
            if (temp.isNotConflict())
            {
                continue;
            }
            tempList.add(temp);
        }

        if (!tempList.isEmpty())
        {
            result = true;
        }
        return result;
    }

    private void addListener()
    {
        // Pressing Enter in the name or number field runs the same validation and close path as
        // the OK button.
        txtName.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.character == '\r')
                {
                    okPressed();
                }
            }
        });
        txtNumber.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.character == '\r')
                {
                    okPressed();
                }
            }
        });

        // The grid exists only when conflicts were found, so the selection listener is attached
        // conditionally.
        if (materialDataGrid != null)
        {
            materialDataGrid.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    setLabelDisplay();
                }
            });
        }
    }

    /**
     * Refreshes both hint labels from the first selected grid row. With no selection, or a row
     * without data, the texts stay as they were and the labels are only redrawn.
     */
    void setLabelDisplay()
    {
        if (lblMark != null)
        {
            GridItem[] selection = materialDataGrid.getSelection();
            GridItem selectedItem = (selection.length == 0) ? null : selection[0];
            MaterialToSave materialToSave = (selectedItem == null) ? null : (MaterialToSave) selectedItem.getData();
            if (materialToSave != null)
            {
                // Chooses the hint by the row's operation. An operation matching none of the three
                // OPERATE entries leaves lblMark unchanged.
                if (materialToSave.getOperate().equals(MaterialTypeUtil.OPERATE[0]))
                {
                    lblMark.setText(HL);
                }
                else if (materialToSave.getOperate().equals(MaterialTypeUtil.OPERATE[1]))
                {
                    lblMark.setText(FG);
                }
                else if (materialToSave.getOperate().equals(MaterialTypeUtil.OPERATE[2]))
                {
                    lblMark.setText(LC);
                }
            }
            lblMark.redraw();
        }

        if (lblDb != null)
        {
            GridItem[] selection = materialDataGrid.getSelection();
            GridItem selectedItem = (selection.length == 0) ? null : selection[0];
            MaterialToSave materialToSave = (selectedItem == null) ? null : (MaterialToSave) selectedItem.getData();
            if (materialToSave != null)
            {
                String dbInfo = materialToSave.getDbInfo();
                // Rows whose dbInfo equals the system code tag get a system code message, and only
                // for OPERATE[0] and OPERATE[2]. Any other operation keeps the previous text. All
                // other rows show the stored dbInfo, with null shown through getStringWhetherNull.
                if (StringUtil.sameStr(dbInfo, Content2MateSaveUtil.SYS_CODE_TAG))
                {
                    if (materialToSave.getOperate().equals(MaterialTypeUtil.OPERATE[0]))
                    {
                        lblDb.setText("材料编码为系统编码，忽略将不保存材料");
                    }
                    else if (materialToSave.getOperate().equals(MaterialTypeUtil.OPERATE[2]))
                    {
                        lblDb.setText("材料编码为系统编码，请重新编码保存");
                    }

                }
                else
                {
                    lblDb.setText("已存在材料：" + StringUtil.getStringWhetherNull(dbInfo));
                }

            }
            lblDb.redraw();
        }

    }

    /**
     * Lays out the quota fields on a six-column grid: number, a red mark and unit with a red mark
     * on the first row. The name field spans four cells next to its label and is followed by a
     * mark. The library combo comes last.
     */
    private void createMaterialEditArea(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout(6, false);
        gridLayout.marginHeight = 10;
        gridLayout.verticalSpacing = 20;
        composite.setLayout(gridLayout);
        Label lblNumber = new Label(composite, SWT.NONE);
        lblNumber.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblNumber.setText("定额编号：");
        txtNumber = new Text(composite, SWT.BORDER);
        txtNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // 定额编号非空提示。
        Label lblNotify = new Label(composite, SWT.NONE);
        lblNotify.setText("*");
        lblNotify.setForeground(ResourceManager.getColor(255, 0, 0));

        Label lblUnit = new Label(composite, SWT.NONE);
        lblUnit.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblUnit.setText("单位：");
        unitCombo = new Combo(composite, SWT.BORDER);
        unitCombo.setVisibleItemCount(10);
        unitCombo.setLayoutData(new GridData(110, SWT.DEFAULT));
        // The unit combo is filled before setEntity2Control runs, so a model unit that is not
        // among the option items can be appended to this list.
        setDataToComboUnit(unitCombo);
        // 定额单位非空提示。
        Label lblNotify1 = new Label(composite, SWT.NONE);
        lblNotify1.setText("*");
        lblNotify1.setForeground(ResourceManager.getColor(255, 0, 0));

        Label lblName = new Label(composite, SWT.NONE);
        lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblName.setText("定额名称：");
        txtName = new Text(composite, SWT.BORDER);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 4;
        txtName.setLayoutData(gridData);
        // 定额名称非空提示。
        Label lblNotify2 = new Label(composite, SWT.NONE);
        lblNotify2.setText("*");
        lblNotify2.setForeground(ResourceManager.getColor(255, 0, 0));

        Label lblCurQuotaSpec = new Label(composite, SWT.NONE);
        lblCurQuotaSpec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        lblCurQuotaSpec.setText("定额库：");
        // Read-only, so the user can only pick entries that initCombo added.
        cboQuotaSpec = new Combo(composite, SWT.READ_ONLY);
        cboQuotaSpec.setVisibleItemCount(10);
        cboQuotaSpec.setLayoutData(new GridData(90, SWT.DEFAULT));

    }

    /**
     * Clears any old selection before setting tempList as input, so setLabelDisplay is not run
     * against a stale row.
     */
    private void fillDataForGrid()
    {
        if (materialDataGridTreeViewer != null)
        {
            materialDataGridTreeViewer.getGrid().deselectAll();
            materialDataGridTreeViewer.setInput(tempList);
        }

    }

    private void createMaterialDataTable(Composite parent)
    {

        materialDataGridTreeViewer = new GridTreeViewer(parent, SWT.FULL_SELECTION | SWT.BORDER
                | SWT.V_SCROLL | SWT.H_SCROLL);

        // Registers the shared custom event handling for this viewer before its grid and columns
        // are configured.
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(materialDataGridTreeViewer);

        materialDataGrid = materialDataGridTreeViewer.getGrid();

        ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPropertyPersistent.readScheme(SUB_MATERIAL_LAYOUT_FILE);
        columnGenerator = new ColumnGenerator(materialDataGridTreeViewer, gridProperty);
        // MaterialToSave rows are shown through an EasyDataViewer, so the columns from the scheme
        // read their fields from these objects.
        columnGenerator.registDataViewer(MaterialToSave.class, new EasyDataViewer());
        columnGenerator.generateColumns();
        materialDataGridTreeViewer.setContentProvider(new CommonContentProvider());
        // The "newCode" and "operate" columns are looked up by name from the generated columns.
        // They must exist in the scheme for the editing support below to attach.
        newCodeColumn = columnGenerator.getColumnViewers().get("newCode");
        operateColumn = columnGenerator.getColumnViewers().get("operate");
        setNewCodeEditingSupport();
        setOperateEditingSupport();

        materialDataGrid.setLayoutData(new GridData(GridData.FILL_BOTH));
        materialDataGrid.setLinesVisible(true);
        materialDataGrid.setHeaderVisible(true);
        materialDataGrid.setCellSelectionEnabled(true);
        materialDataGrid.setRowHeaderVisible(true);

    }

    /**
     * Lets the user enter a replacement material code, but only on rows whose operation is
     * OPERATE[2].
     */
    private void setNewCodeEditingSupport()
    {
        newCodeColumn.setEditingSupport(new DefaultEditingSupport(materialDataGridTreeViewer, "newCode", columnGenerator
                .getDataViewers())
        {

            @Override
            public Object getValue(Object element)
            {
                MaterialToSave materialToSave = (MaterialToSave) element;
                return StringUtil.getStringWhetherNull(materialToSave.getNewCode());
            }

            @Override
            public void setValue(Object element, Object value)
            {

                // An empty code is rejected with a message. A code that SaveUserMaterialUtil
                // already finds, checked in trimmed form, is rejected too. In both cases the
                // method returns before the deselect and refresh. An accepted value is stored as
                // typed, without trimming.
                if (value instanceof String)
                {
                    MaterialToSave materialToSave = (MaterialToSave) element;
                    String toSetValue = (String) value;
                    if (StringUtil.isStringEmptyOrNull(toSetValue))
                    {
                        DialogAssistant.openInfomation("新的材料编码不能为空。");
                        return;
                    }
                    else
                    {
                        // 下面要判断新设置的材料编码是否存在数据库中，如果存在就提示。
                        String flag = SaveUserMaterialUtil.checkMaterialExistByMateCode(toSetValue.trim());
                        if (flag != null)
                        {
                            DialogAssistant.openInfomation("输入的材料编码重复存在，请更改。");
                            return;

                        }

                    }
                    materialToSave.setNewCode(toSetValue);
                }
                // Deselects and refreshes after an edit, so the grid shows the updated value and
                // no stale selection remains.
                materialDataGridTreeViewer.getGrid().deselectAll();
                this.getViewer().refresh();
            }

            // A null or empty operation makes the cell read-only. The trimmed operation must equal
            // OPERATE[2] for the code to be editable.
            @Override
            public boolean canEdit(Object element)
            {
                MaterialToSave materialToSave = (MaterialToSave) element;
                if (StringUtil.isStringEmptyOrNull(materialToSave.getOperate()))
                {
                    return false;
                }

                if (materialToSave.getOperate().trim().equals(MaterialTypeUtil.OPERATE[2]))
                {
                    return true;
                }
                else
                {
                    return false;

                }
            }
        });
    }

    /**
     * Lets the user choose the operation for each conflicting row from a read-only combo. Leaving
     * OPERATE[2] clears the row's newCode, so a code typed earlier is not kept once the row is no
     * longer saved under a new code.
     */
    private void setOperateEditingSupport()
    {
        operateColumn.setEditingSupport(new DefaultEditingSupport(materialDataGridTreeViewer, "operate", columnGenerator
                .getDataViewers())
        {

            // One combo editor is created lazily and shared by all rows. Its item list is reset on
            // each getCellEditor call.
            private ComboBoxTextCellEditor comboxEditor;

            @Override
            public Object getValue(Object element)
            {
                MaterialToSave materialToSave = (MaterialToSave) element;
                return StringUtil.getStringWhetherNull(materialToSave.getOperate());
            }

            @Override
            public void setValue(Object element, Object value)
            {

                if (value instanceof String)
                {
                    MaterialToSave materialToSave = (MaterialToSave) element;
                    String toSetValue = (String) value;
                    materialToSave.setOperate(toSetValue);
                    if (!materialToSave.getOperate().trim().equals(MaterialTypeUtil.OPERATE[2]))
                    {
                        materialToSave.setNewCode("");
                    }
                }
                materialDataGridTreeViewer.getGrid().deselectAll();
                this.getViewer().refresh();
            }

            @Override
            public boolean canEdit(Object element)
            {
                return true;
            }

            public CellEditor getCellEditor(Object element)
            {
                if ("operate".equals(getFieldName()))
                {
                    if (comboxEditor == null)
                    {
                        comboxEditor = new ComboBoxTextCellEditor(materialDataGrid, MaterialTypeUtil.OPERATE,
                                SWT.READ_ONLY)
                        {
                            // The empty activate override replaces the superclass activation step
                            // with nothing.
                            public void activate(ColumnViewerEditorActivationEvent activationEvent)
                            {

                            }
                        };

                        // Enter in the combo updates the hint labels for the row being edited.
                        comboxEditor.getControl().addKeyListener(new KeyAdapter()
                        {

                            @Override
                            public void keyPressed(KeyEvent e)
                            {
                                if (e.character == '\r')
                                {
                                    setLabelDisplay();
                                }

                            }

                        });

                    }
                    if (element instanceof MaterialToSave)
                    {
                        MaterialToSave toSave = (MaterialToSave) element;
                        // Rows whose dbInfo is the system code tag are offered
                        // MaterialTypeUtil.SYSCODE_OPERATE instead of the full OPERATE list.
                        if (StringUtil.sameStr(toSave.getDbInfo(), Content2MateSaveUtil.SYS_CODE_TAG))
                        {
                            comboxEditor.setItems(MaterialTypeUtil.SYSCODE_OPERATE);
                        }
                        else
                        {
                            comboxEditor.setItems(MaterialTypeUtil.OPERATE);
                        }

                    }

                    return comboxEditor;
                }
                else
                {
                    return super.getCellEditor(element);
                }

            }

        });
    }

    /**
     * Adds the single supplementary quota library entry and maps its text to specCode, so the
     * combo's selection always corresponds to specCode.
     */
    protected void initCombo()
    {
        cboQuotaSpec.add("用户补充定额");
        cboQuotaSpec.setData("用户补充定额", specCode);
        cboQuotaSpec.select(0);

    }

    /**
     * Fills the unit combo from the named unit option of the system options. If the option list is
     * missing, the combo stays empty. If the option or its items are missing, the method returns
     * before select(0). select(0) on an empty combo is ignored by SWT.
     */
    private void setDataToComboUnit(Combo comboUnit)
    {
        if (comboUnit == null)
        {
            return;
        }
        OptionList optionList = SystemOption.getOptionList("概况信息");
        if (optionList != null)
        {
            Option option = optionList.getOptionByName("单位类别");
            if (option == null)
            {
                return;
            }
            List<OptionItem> optionItemList = option.getOptionItemList();
            if (optionItemList == null || optionItemList.isEmpty())
            {
                return;
            }
            for (OptionItem optionItem : optionItemList)
            {
                if (optionItem != null && optionItem.getName() != null)
                {
                    comboUnit.add(optionItem.getName());
                }
            }
        }
        comboUnit.select(0);
    }

    /**
     * Copies name, number and unit from an existing model into the controls. A null value shows as
     * an empty string.
     */
    private void setEntity2Control()
    {
        if (quotaDataModel != null)
        {
            txtName.setText(quotaDataModel.getName() == null ? "" : quotaDataModel.getName());
            txtNumber.setText(quotaDataModel.getNumber() == null ? "" : quotaDataModel.getNumber());
            // A unit with no data stored under its own key in the combo is appended as an item and
            // stored under that key. Setting the text afterwards then displays it.
            if (quotaDataModel.getUnit() != null
                    && (unitCombo.getData(quotaDataModel.getUnit()) == null))
            {
                unitCombo.add(quotaDataModel.getUnit());
                unitCombo.setData(quotaDataModel.getUnit(), quotaDataModel.getUnit());
            }
            String unit = quotaDataModel.getUnit() == null ? "" : quotaDataModel.getUnit();
            unitCombo.setText(unit);
        }

    }

    /**
     * Creates a model if none was supplied, then copies the trimmed fields into it. The number is
     * also upper-cased, the same form exitBCQuotaCode checks. For example, " ab-01 " is stored as
     * "AB-01".
     */
    private void setControl2Entity()
    {
        if (quotaDataModel == null)
        {
            quotaDataModel = new QuotaDataModel();
        }
        quotaDataModel.setNumber(StringUtil.getStringWhetherNull(txtNumber.getText()).trim().toUpperCase());
        quotaDataModel.setUnit(StringUtil.getStringWhetherNull(unitCombo.getText()).trim());
        quotaDataModel.setName(StringUtil.getStringWhetherNull(txtName.getText()).trim());
        if (!isEdit)
        {
            quotaDataModel.setSectionCode(sectionCode);
        }

    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("保存为补充定额");
    }

    /**
     * Returns either 650 by 230 or, once conflicts were shown, 650 by 450.
     */
    @Override
    protected Point getInitialSize()
    {

        return new Point(POINT_DETEAIL_X, POINT_DETEAIL_Y);
    }

    /**
     * Splits the bar into a stretching left cell holding lblMark and a right cell holding the
     * buttons.
     */
    protected Control createButtonBar(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout glComposite = new GridLayout(2, false);
        composite.setLayout(glComposite);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite cmpFileInfo = new Composite(composite, SWT.NONE);
        GridLayout glCmpFileInfo = new GridLayout();
        cmpFileInfo.setLayout(glCmpFileInfo);
        cmpFileInfo.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, true, false));

        lblMark = new Label(cmpFileInfo, SWT.NONE);
        lblMark.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        lblMark.setText("                                                                 ");

        Composite cmpButton = new Composite(composite, SWT.NONE);
        cmpButton.setFont(parent.getFont());
        GridLayout glCmpButton = new GridLayout();
        cmpButton.setLayout(glCmpButton);
        cmpButton.setLayoutData(new GridData(SWT.END, GridData.FILL, false, false));
        createButtonsForButtonBar(cmpButton);
        // JFace's createButton adds one column to the parent's GridLayout for each button.
        // Starting from 1, the two buttons raise it to 3, and this decrement brings it back to 2
        // so the buttons sit side by side.
        glCmpButton.numColumns--;
        return composite;
    }

    /**
     * Both buttons are created with no default button, so Enter in the text fields is handled only
     * by the key listeners in addListener.
     */
    protected void createButtonsForButtonBar(Composite parent)
    {
        // 创建确定按钮。
        createButton(parent, IDialogConstants.OK_ID, "确 定(&S)", false);
        // 创建取消按钮。
        createButton(parent, IDialogConstants.CANCEL_ID, "取 消(&C)", false);
    }

    // 确定操作事件。
    @Override
    protected void okPressed()
    {
        // 新增定额编号不能为空校验。
        if (!validateNotNull())
        {
            // On a failed check the dialog stays open and the model is not touched. The fields are
            // copied into the model only after both checks pass, just before super.okPressed
            // closes the dialog with OK.
            return;
        }
        // 当材料操作方式为另存时要求，新材料编码不能为空
        if (!validateCanSave())
        {
            return;
        }
        setControl2Entity();
        super.okPressed();
    }

    /**
     * Returns true when there is no conflict grid or its input is empty. Otherwise it scans the
     * rows and returns false at the first OPERATE[2] row whose newCode is empty, after naming that
     * material's code in a message.
     */
    protected boolean validateCanSave()
    {
        boolean result = false;
        if (materialDataGridTreeViewer == null)
        {
            return !result;
        }
        @SuppressWarnings("unchecked")
        List<MaterialToSave> list = (List<MaterialToSave>) materialDataGridTreeViewer.getInput();
        if (list == null || list.isEmpty())
        {
            return !result;
        }
        else
        {
            for (MaterialToSave temp : list)
            {
                if (temp == null)
                {
                    continue;
                }
                if (temp.getOperate().equals(MaterialTypeUtil.OPERATE[2]))
                {
                    if (StringUtil.isStringEmptyOrNull(temp.getNewCode()))
                    {
                        String message = "材料【" + temp.getMateMaterialCode() + "】的操作方式为【"
                                + MaterialTypeUtil.OPERATE[2] + "】，新材料编码不能为空！";
                        DialogAssistant.openInfomation(message);
                        return result;
                    }

                }
            }
        }
        return !result;
    }

    /**
     * Checks the number, then the name, then the unit, then whether the upper-cased number already
     * exists. The first failure shows one message, focuses the offending control and returns
     * false. For example, a filled number with an empty name reports only the name error.
     */
    private boolean validateNotNull()
    {
        StringBuffer strbufMessage = new StringBuffer();
        // 新增定额编号不能为空校验。
        if (!(txtNumber == null || txtNumber.getText() == null || txtNumber.getText().trim().equals("")))
        {
            if (!(txtName == null || txtName.getText() == null || txtName.getText().trim().equals("")))
            {
                if (!(unitCombo == null || unitCombo.getText() == null || unitCombo.getText().trim().equals("")))
                {
                    if (exitBCQuotaCode(strbufMessage))
                    {
                        return false;
                    }
                }
                else
                {
                    strbufMessage.append("验证出错:“定额单位”不能为空, 请输入“定额单位”!\n");
                    DialogAssistant.openInfomation(strbufMessage.toString());
                    unitCombo.setFocus();
                    return false;
                }
            }
            else
            {
                strbufMessage.append("验证出错:“定额名称”不能为空, 请输入“定额名称”!\n");
                DialogAssistant.openInfomation(strbufMessage.toString());
                txtName.setFocus();
                return false;
            }
        }
        else
        {
            strbufMessage.append("验证出错:“定额编码”不能为空, 请输入“定额编码”!\n");
            DialogAssistant.openInfomation(strbufMessage.toString());
            txtNumber.setFocus();
            return false;
        }
        return true;
    }

    /**
     * Asks the quota service whether the upper-cased, trimmed number already exists in the
     * specCode library. On a hit it shows the number as typed and focuses the number field. A true
     * result means the save must stop.
     */
    protected boolean exitBCQuotaCode(StringBuffer strbufMessage)
    {
        // 定额编码不能与补充定额编码重复校验。
        if (quotaService.checkQuotaCodeIsExit(specCode,
                StringUtil.getStringWhetherNull(txtNumber.getText()).trim().toUpperCase()))
        {
            strbufMessage.append("该新增的定额编码【"
                    + StringUtil.getStringWhetherNull(txtNumber.getText()).trim() + "】已经存在!\n");
            DialogAssistant.openInfomation(strbufMessage.toString());
            txtNumber.setFocus();
            return true;
        }
        return false;
    }

    /**
     * After OK, this holds the values copied by setControl2Entity. If no model was passed in, it
     * is a model created there.
     */
    public QuotaDataModel getQuotaDataModel()
    {
        return quotaDataModel;
    }

    public void setQuotaDataModel(QuotaDataModel quotaDataModel)
    {
        this.quotaDataModel = quotaDataModel;
    }

    // 获取定额库编号。
    public String getSpecCode()
    {
        return specCode;
    }

    /**
     * Returns the full list, including non-conflicting entries. Operations and new codes edited in
     * the grid are visible here because tempList holds the same objects.
     */
    public List<MaterialToSave> getMaterialToSaveList()
    {
        return materialToSaveList;
    }

    public Combo getCboQuotaSpec()
    {
        return cboQuotaSpec;
    }

    public Text getTxtNumber()
    {
        return txtNumber;
    }

    public Quota getQuota()
    {
        return quota;
    }

}
