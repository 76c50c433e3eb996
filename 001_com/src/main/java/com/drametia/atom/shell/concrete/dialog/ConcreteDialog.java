/*
 * A dialog that swaps one concrete material of a quota for another material, chosen through
 * radio-button conditions, and records the swap as commands on the listing. The old-material list
 * follows concreteMaterials by index. Picking an entry runs doMaterialChange, which reads the
 * material's ctype and chooses one of two tabs: the 17 tab, a cascade of radio groups where each
 * level's options depend on the choices above it, or the 05 tab, a concrete-type radio plus one
 * group per condition. Any change of choice re-queries newMaterials from the dealer and refills
 * the new-material list. The replace button applies the swap. The previous/next buttons step
 * through concreteQuotaList and reload through the same selection path.
 */
package com.drametia.atom.shell.concrete.dialog;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.shell.command.quota.QuotaConcreteAdjustCommand;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Most fields are shared state between widget listeners. They are filled in an order set by
 * createDialogArea and doMaterialChange, so a listener must not read a field before the method
 * that sets it has run.
 */
public class ConcreteDialog extends CommonDialog {
	/**
	 * The replace button. Each new-material query enables it when materials were found and
	 * disables it when none were; doConcreteAdjust still checks for an empty newMaterials itself.
	 */
	private Button tiOk;
	private Group grpConcreteType;
	/**
	 * Condition groups of the 05 tab inside cmpRight, in creation order. genPartKey joins the
	 * selected codes in this order. genCondionGrp disposes and rebuilds all of them.
	 */
	private List<Group> grpConditions;
	/**
	 * Level groups of the 17 tab. Index 0 is the "分类" group. Each group's data holds its selected
	 * option text, or null when the level is hidden or has no choice.
	 */
	private List<Group> grpConditions17;
	private Quota curQuota;
	private List<Material> concreteMaterials;
	/**
	 * Condition values keyed by group title. refreshCondtion parses them from the material ctype,
	 * radio clicks update them, and addGrpItem reads them to preselect buttons.
	 */
	private HashMap<String, String> mCondition;
	private Composite cmpRight;
	private Composite cmpLeft;
	private Composite cmpCondition;
	private Composite cmpCondition17;
	/**
	 * Type code used by the 05 query. It is either the first two characters of the material ctype
	 * or the code mapped from the selected concrete-type radio.
	 */
	private String newCType;
	/**
	 * Result of the latest query. When it is non-empty, each lstFindMates index points into this
	 * list. When it is empty, the list shows only a placeholder entry.
	 */
	private List<MaterialDataModel> newMaterials;
	private ConcreteAdjustDealer concreteAdjustDealer;
	/**
	 * Title of the strength condition group. Clicks in that group may switch the cement-type
	 * buttons (switchSNZLIfNeed).
	 */
	private final String TQD = "砼强度";
	private Composite cmpContainer;
	private HCTabFolder conditionTab;
	/**
	 * Material whose conditions are currently loaded. doMaterialChange compares it by identity and
	 * skips the reload when the same object is selected again.
	 */
	private Material curMate = null;
	private ListingGridComposite listingGridComposite;
	private org.eclipse.swt.widgets.List lstOldMates;
	private org.eclipse.swt.widgets.List lstFindMates;
	private List<Quota> concreteQuotaList;
	private Button btnLastQuota;
	private Button btnNextQuota;
	/**
	 * Position of curQuota in concreteQuotaList. It is -1 when the quota passed to the constructor
	 * is not in that list.
	 */
	private int curIndex = -1;
	private Text txtCode;
	private Text txtName;
	private Group conGrp17;
	/**
	 * Material destination passed to every 17 option lookup. It is fixed when the dialog is built.
	 */
	private MateDest mateDest = MateDestUtil.current('S');
	/**
	 * Number of 17 levels, from getConcreteOptionDepth. The 17 panel gets this many columns, and
	 * grpConditions17 holds this many groups but never fewer than one.
	 */
	private int grp17Count;
	private Button btnAutoMatchSNCtype;

	public ConcreteDialog(Shell parentShell, Quota quota,
                          ListingGridComposite listingGridComposite) {
        super(parentShell);
        // Adds a maximize button to the shell trim.
        setShellStyle(getShellStyle() | SWT.MAX);
        this.curQuota = quota;
        concreteAdjustDealer = ConcreteAdjustDealer.getInstance();
        this.concreteMaterials = ConcreteAdjustUtil.getConcreteMaterials(curQuota);
        this.listingGridComposite = listingGridComposite;
        // getConcreteList reads the cost item from listingGridComposite, so that field has to be
        // assigned on the line before.
        concreteQuotaList = getConcreteList();
        // indexOf matches by equals. A quota missing from the list leaves curIndex at -1, which
        // setQuotaBtnEnable and the switch methods handle.
        curIndex = concreteQuotaList.indexOf(quota);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
    }

    /**
     * Replaces the standard button bar and does not call createButtonsForButtonBar. The bar holds
     * only the close-after-adjust checkbox and the link to the simple mode.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Composite cmpContainer = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = LayOutUtil.createFillGridLayout();
        gridLayout.numColumns = 1;
        cmpContainer.setLayout(gridLayout);
        // This layout replaces the one set just above. Its two columns put the checkbox and the
        // link side by side.
        cmpContainer.setLayout(new GridLayout(2, false));
        WidgetFactory.createCheckButton(cmpContainer, "换算后关闭窗口", GlobalParamsUtils.getRemenberCloseConDialog(true),
                buildCheckListener());
        Link lnkExtrange = new Link(cmpContainer, SWT.NONE);
        lnkExtrange.setText("<a><-切换到精简砼换算模式</a>");
        lnkExtrange.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The switch is refused when the quota cannot take the simple adjustment.
                // Otherwise it stores CONCRETE_DIALOG_STYLE as true, closes, and sets return code
                // 32, which differs from the JFace OK (0) and CANCEL (1) codes.
                if (!ConcreteAdjustUtil.isSupportSimpleConcreteAdj(curQuota)) {
                    DialogAssistant.openInfomation("定额砼材料无法执行精简砼换算，切换失败。");
                    return;
                }
                GlobalParams.getParams().setProperty("CONCRETE_DIALOG_STYLE", String.valueOf(true));
                close();
                ConcreteDialog.this.setReturnCode(32);
            }
        });
        return cmpContainer;
    }

    /**
     * Stores the checkbox state in the global params. doConcreteAdjust reads that setting after
     * each replacement to decide whether to close.
     */
    private SelectionListener buildCheckListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                if (widget instanceof Button) {
                    Button button = (Button) widget;
                    GlobalParamsUtils.setRemenberCloseConDialog(button.getSelection());
                }
            }

        };
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Both group lists must exist before the parts are built, because createCondtion17Part
        // adds to grpConditions17 straight away.
        grpConditions = new ArrayList<Group>();
        grpConditions17 = new ArrayList<Group>();
        cmpContainer = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 5;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.numColumns = 1;
        cmpContainer.setLayout(gridLayout);
        createQuotaPart(cmpContainer);
        // The material part must come before the condition parts. Building the 17 part runs
        // updateNextGroup, which queries and writes lstFindMates and tiOk.
        createMaterialPart(cmpContainer);
        conditionTab = new HCTabFolder(cmpContainer, SWT.BORDER);
        conditionTab.setLayoutData(new GridData(GridData.FILL_BOTH));
        createCondtion17Part(conditionTab);
        createConditionPart(conditionTab);
        // Tabs are added 17 first, then 05, so index 0 and index 1 match the checks in the tab
        // listener and in doMaterialChange.
        WidgetFactory.createTabItem(conditionTab, "17配合比", cmpCondition17);
        WidgetFactory.createTabItem(conditionTab, "05配合比", cmpCondition);
        // SWT List.select sends no event, so the selection is fired by hand to run
        // doMaterialChange for the first material. This needs both tabs built.
        lstOldMates.select(0);
        lstOldMates.notifyListeners(SWT.Selection, new Event());
        // Switching tabs re-queries with the conditions of the tab now shown, so the new-material
        // list always matches the visible tab.
        conditionTab.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e.widget instanceof HCTabFolder) {
                    int idx = ((HCTabFolder) e.widget).getSelectionIndex();
                    if (idx == 0) {
                        doQueryNewMaterial17();
                    } else if (idx == 1) {
                        doQueryNewMaterial();
                    }
                }
            }
        });
        cmpContainer.pack();
        return cmpContainer;
    }

    @Override
    protected void okPressed() {
        // After the dialog closes, the grid is refreshed and observers are told, so the listing
        // shows the adjusted quotas.
        super.okPressed();
        listingGridComposite.getGridTreeViewer().refresh();
        listingGridComposite.updateObservers();
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("砼换算");
    }

    private void createMaterialPart(Composite parent) {
        Composite cmpTop = new Composite(parent, SWT.NONE);
        GridLayout cmpLayout = LayOutUtil.createFillGridLayout();
        cmpLayout.numColumns = 1;
        cmpTop.setLayout(cmpLayout);
        cmpTop.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Group grpContainer = new Group(cmpTop, SWT.NONE);
        grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        grpContainer.setText("材料信息");
        GridLayout layout = LayOutUtil.createFillGridLayout(2);
        grpContainer.setLayout(layout);
        Composite mateComp = new HComposite(grpContainer, SWT.NONE);
        mateComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mateComp.setLayout(LayOutUtil.createFillGridLayout());
        // Old list above new list, with the replace button in the second column of grpContainer.
        createOldMaterialCmp(mateComp);
        createNewMaterialCmp(mateComp);
        tiOk = new Button(grpContainer, SWT.NONE);
        tiOk.setImage(ShareIcons.getIcons("编辑.png"));
        tiOk.setText("替换(&A)");
        GridData layoutData = new GridData(80, 105);
        tiOk.setLayoutData(layoutData);
        tiOk.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doConcreteAdjust();
            }
        });
    }

    private void createNewMaterialCmp(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label lblNewCode = new Label(composite, SWT.NONE);
        lblNewCode.setText("新材料");
        lblNewCode.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
        // Read-only list of query results. When nothing was found it holds one placeholder entry,
        // and tiOk is then disabled.
        lstFindMates = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.heightHint = 48;
        lstFindMates.setLayoutData(data);
    }

    private void createOldMaterialCmp(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label lblOldCode = new Label(composite, SWT.NONE);
        lblOldCode.setText("原材料");
        lblOldCode.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
        lstOldMates = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.heightHint = 35;
        lstOldMates.setLayoutData(data);
        // One entry per concrete material, built from concreteMaterials. The selection index is
        // used directly as an index into that list, so the two must stay in the same order.
        lstOldMates.setItems(ConcreteAssistant.getMateNameNSpecInfo(concreteMaterials));
        lstOldMates.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doMaterialChange();
            }
        });
    }

    private void createQuotaPart(Composite parent) {
        Composite quotaCmp = new Composite(parent, SWT.NONE);
        // Seven columns for the seven controls of this row: previous button, code label and field,
        // name label and field, next button, and the auto-match checkbox.
        quotaCmp.setLayout(new GridLayout(7, false));
        btnLastQuota = new Button(quotaCmp, SWT.NONE);
        btnLastQuota.setImage(ShareIcons.getIcons("上一个.png"));
        btnLastQuota.setText("上一条");
        btnLastQuota.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The button disables itself first. switchLastQuota enables it again only when the
                // new position is not the first one.
                btnLastQuota.setEnabled(false);
                switchLastQuota();
            }
        });
        quotaCmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label quotaCode = new Label(quotaCmp, SWT.NONE);
        quotaCode.setText("定额编码");
        txtCode = new HText(quotaCmp, SWT.BORDER);
        txtCode.setEditable(false);
        txtCode.setLayoutData(new GridData(100, SWT.DEFAULT));
        txtCode.setText(curQuota.getCode());
        Label quotaName = new Label(quotaCmp, SWT.NONE);
        quotaName.setText("定额名称");
        txtName = new HText(quotaCmp, SWT.BORDER);
        txtName.setEditable(false);
        txtName.setText(curQuota.getName());
        txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnNextQuota = new Button(quotaCmp, SWT.RIGHT_TO_LEFT);
        btnNextQuota.setImage(ShareIcons.getIcons("下一个.png"));
        btnNextQuota.setText("下一条");
        btnNextQuota.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Same pattern as the previous button. switchNextQuota enables it again unless the
                // last quota has been reached.
                btnNextQuota.setEnabled(false);
                switchNextQuota();
            }
        });
        btnAutoMatchSNCtype = new Button(quotaCmp, SWT.CHECK);
        btnAutoMatchSNCtype.setText("自动调整同配比砂浆");
        // The initial state comes from the global params, and the listener below writes changes
        // back there.
        btnAutoMatchSNCtype.setSelection(GlobalParamsUtils.isAutoMatchSNCtype());
        btnAutoMatchSNCtype.addSelectionListener(buildAutoMatchListener());
        // Sets the starting state. With three quotas and curIndex 0, only "上一条" is disabled; with
        // curIndex 2, only "下一条".
        setQuotaBtnEnable();
    }

    /**
     * Writes the auto-match checkbox state to GlobalParamsUtils on each click.
     */
    private SelectionListener buildAutoMatchListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                if (widget instanceof Button) {
                    Button button = (Button) widget;
                    GlobalParamsUtils.setAutoMatchSNCtype(button.getSelection());
                }
            }

        };
    }

    /**
     * Replaces the selected old material with the selected new one by running
     * QuotaConcreteAdjustCommand. A second command may be added to adjust mortar of the same
     * strength. Afterwards it reloads the material list and refreshes the grid.
     */
    private void doConcreteAdjust() {
        String msg = "";
        if (CollectionUtil.isEmpty(newMaterials)) {
            return;
        }
        // Both indexes go straight into their lists: the new list maps to newMaterials and the old
        // list maps to concreteMaterials.
        int newIndex = lstFindMates.getSelectionIndex();
        MaterialDataModel newMate = newMaterials.get(newIndex);
        Material mateOld = concreteMaterials.get(lstOldMates.getSelectionIndex());
        // Two cases stop the adjustment with a message: the new material equals the old one, or
        // the quota already holds a material equal to the new one.
        if (ConcreteAssistant.isSameMate(mateOld, newMate)) {
            msg = "材料砼规格未修改，不需要进行砼换算。";
        } else if (ConcreteAssistant.hasSameMaterial(newMate, concreteMaterials)) {
            msg = "定额中存在同名材料无法执行换算";
        }

        if (!StringUtil.isStringEmptyOrNull(msg)) {
            DialogAssistant.openInfomation(msg);
            return;
        }
        // Adjustment string in the form "[old code]|[new number]". For old code C1 and new number
        // C2 it is "[C1]|[C2]".
        String adjustStr = new StringBuilder("[").append(mateOld.getCode()).append("]|[").append(newMate.getNumber())
                .append("]").toString();
        // New quota name, built from the concrete description of the current name combined with
        // the new material's ctype.
        String preFixQuotaName = ConcreteAdjustUtil.getQuotaNewConDescription(
                ConcreteAdjustUtil.getQuotaConDescription(curQuota.getName()), newMate.getCtype());
        boolean is17Type = ConcreteAdjustUtil.is17Type(mateOld.getCType());
        boolean isTPBSJ = mateOld.getCType().contains("预拌同配比砂浆");
        String conStrength = ConcreteAdjustUtil.getConStrength(newMate.getCtype());
        String snAdjustStr = null;
        // A mortar adjustment string is built only when the old material is of 17 type, is not
        // "预拌同配比砂浆", and the new ctype yields a strength.
        if (is17Type && !isTPBSJ && !StringUtil.isStringEmptyOrNull(conStrength)) {
            snAdjustStr = ConcreteAdjustUtil.genAutoMatchSNAjustStr(concreteMaterials, conStrength);
        }
        // Without a mortar string, one command runs. Otherwise both commands run together through
        // executeAsMacro under one name. The second command passes a null name prefix.
        if (StringUtil.isStringEmptyOrNull(snAdjustStr)) {
            execute(new QuotaConcreteAdjustCommand(curQuota, preFixQuotaName, adjustStr));
        } else {
            executeAsMacro("砼换算定额 " + curQuota.getName(), new UndoableCommand[]{
                    new QuotaConcreteAdjustCommand(curQuota, preFixQuotaName, adjustStr),
                    new QuotaConcreteAdjustCommand(curQuota, null, snAdjustStr)});
        }
        // The command may have renamed the quota, so the name field is read again.
        txtName.setText(curQuota.getName());
        int oldIndex = lstOldMates.getSelectionIndex();
        lstOldMates.remove(oldIndex);
        lstOldMates.add(lstFindMates.getSelection()[0], oldIndex);
        lstOldMates.select(oldIndex);
        // concreteMaterials is fetched again because the command changed the quota's materials.
        // The old list is then rebuilt, and the new material is selected by its number.
        concreteMaterials = ConcreteAdjustUtil.getConcreteMaterials(curQuota);
        refreshConcreteMateCombo(newMate.getNumber());
        // The popup notice is shown only for system quotas.
        if (curQuota.isSysQuota()) {
            Notifier.notify(getShell(), NotificationType.INFO, "砼换算", "换算成功");
        }
        listingGridComposite.getGridTreeViewer().refresh();
        listingGridComposite.updateObservers();
        // Closes when the "换算后关闭窗口" setting is on. Otherwise the dialog stays open on the
        // refreshed material.
        if (GlobalParamsUtils.getRemenberCloseConDialog(true)) {
            close();
        }
    }


    /**
     * Linear search for the first material whose code equals mateNum. Returns null for an empty or
     * null list, or when nothing matches.
     */
    private Material getMaterialByCode(String mateNum) {
        if (!CollectionUtil.isEmpty(concreteMaterials)) {
            for (Material mate : concreteMaterials) {
                if (mate.getCode().equals(mateNum)) {
                    return mate;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the old list from concreteMaterials and selects the material with the given code,
     * falling back to index 0 when none matches. It then fires selection so doMaterialChange
     * reloads when the selected object differs from curMate.
     */
    private void refreshConcreteMateCombo(String mateNum) {
        lstOldMates.setItems(ConcreteAssistant.getMateNameNSpecInfo(concreteMaterials));
        Material materialByCode = getMaterialByCode(mateNum);
        int index = 0;
        if (materialByCode != null) {
            index = concreteMaterials.indexOf(materialByCode);
        }
        lstOldMates.select(index);
        lstOldMates.notifyListeners(SWT.Selection, new Event());
    }

    private void createCondtion17Part(Composite parent) {
        cmpCondition17 = new Composite(parent, SWT.NONE);
        cmpCondition17.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The depth sets both the number of columns and the number of level groups, so each level
        // sits in its own column.
        grp17Count = ConcreteAdjustUtil.getConcreteOptionDepth(mateDest);
        GridLayout layout17 = new GridLayout(grp17Count, false);
        layout17.marginWidth = 0;
        cmpCondition17.setLayout(layout17);
        conGrp17 = createGroup("分类", cmpCondition17);
        grpConditions17.add(conGrp17);
        // Top-level options come from an empty path, meaning no choice yet made above.
        create17GrpOption(conGrp17, ConcreteAdjustUtil.getConcreteOption(mateDest, new String[0]));
        // Levels below the first start as untitled empty groups; updateNextGroup fills them.
        for (int i = 1; i < grp17Count; i++) {
            grpConditions17.add(createGroup(null, cmpCondition17));
        }
        // Fills the lower levels from the first group's default choice and runs the first 17
        // query.
        updateNextGroup(0);
    }

    /**
     * Creates a filled group with an optional title. It lays out the parent at once so the new
     * group is placed in the grid.
     */
    private Group createGroup(String title, Composite parent) {
        Group grp = new Group(parent, SWT.NONE);
        grp.setLayoutData(new GridData(GridData.FILL_BOTH));
        grp.setLayout(new GridLayout());
        if (title != null) {
            grp.setText(title);
        }

        parent.layout();
        return grp;
    }

    private void create17GrpOption(Group grp, List<String> options) {
        ((GridLayout) grp.getLayout()).numColumns = options.size() / 25 + 1;
        // Reselects the option stored in the group's data when it is still offered, and otherwise
        // the first option. This way a rebuilt level keeps the user's earlier choice.
        int index = options.indexOf(grp.getData());
        if (index < 0) {
            index = 0;
        }
        int cnt = 0;
        for (String option : options) {
            Button btnType = new Button(grp, SWT.RADIO);
            btnType.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));
            btnType.setText(option);
            btnType.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    if (e.widget instanceof Button) {
                        Button btn = (Button) e.widget;
                        // Radios send events on deselection as well. Only the newly selected
                        // button acts, and choosing the value already stored changes nothing.
                        if (btn.getSelection()) {
                            Group group = (Group) btn.getParent();
                            if (btn.getText().equals(group.getData())) {
                                return;
                            }
                            group.setData(btn.getText());
                            int index = grpConditions17.indexOf(group);
                            // Stores the choice and rebuilds every level below this group.
                            updateNextGroup(index);
                        }
                    }
                }
            });
            // The preselected radio gets its data set directly without firing an event. The caller
            // rebuilds the lower levels itself.
            if (cnt == index) {
                btnType.setSelection(true);
                grp.setData(btnType.getText());
            }
            cnt++;
        }
        grp.pack();
        grp.layout();
    }

    /**
     * Disposes the group's radios but keeps its data, so create17GrpOption can reselect the same
     * option when the group is rebuilt.
     */
    private void clearGroup(Group grp) {
        Control[] children = grp.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (Control control : children) {
            control.dispose();
        }
    }

    private void updateNextGroup(int index) {
        // Out-of-range indexes do nothing. With grp17Count at 1 or less, updateNextGroup(0)
        // returns before any query.
        if (index < 0 || index >= grp17Count) {
            return;
        }
        // All lower levels are cleared before any are rebuilt. The rebuild then goes top-down, so
        // each level reads the freshly set data of the level above.
        for (int i = index + 1; i < grp17Count; i++) {
            Group group = grpConditions17.get(i);
            clearGroup(group);
        }
        for (int i = index + 1; i < grp17Count; i++) {
            Group group = grpConditions17.get(i);
            String[] currentOption = getCurrentOption(i - 1);
            // Options for level i depend on the choices of levels 0 to i-1. For choices "A" then
            // "B", level 2 asks for the options under path [A, B].
            List<String> subOption = ConcreteAdjustUtil.getConcreteOption(mateDest, currentOption);
            if (subOption.size() > 0) {
                group.setVisible(true);
                create17GrpOption(group, subOption);
            } else {
                // A level with no options is hidden and its data cleared. getCurrentOption then
                // stops at it when building paths for the query and for deeper levels.
                group.setData(null);
                group.setVisible(false);
            }
        }
        // After the levels change, the new-material list is queried again and the colours are
        // reapplied to the recreated radios.
        doQueryNewMaterial17();
        cmpCondition17.layout();
        ColorUtils.setControlBackground(cmpCondition17);
    }

    /**
     * Collects the data of groups 0 to index and stops at the first group without a choice. With
     * data [A, B, null, D] and index 3, it returns [A, B].
     */
    private String[] getCurrentOption(int index) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i <= index; i++) {
            Group group = grpConditions17.get(i);
            if (group.getData() == null) {
                break;
            }
            result.add((String) group.getData());
        }
        return result.toArray(new String[0]);
    }

    /**
     * In SWT, setting a radio's selection neither clears its siblings nor sends an event. This
     * method therefore clears the other buttons itself and fires selection on the match so the
     * levels below cascade. When nothing matches, every button is cleared and nothing cascades.
     */
    private void selectButtonInGroup(Group grp, String name) {
        Control[] children = grp.getChildren();
        Button foundBtn = null;
        for (Control control : children) {
            if (control instanceof Button) {
                Button btn = (Button) control;
                if (name.equals(btn.getText())) {
                    foundBtn = btn;
                    btn.setSelection(true);
                } else {
                    btn.setSelection(false);
                }
            }
        }
        if (foundBtn != null) {
            foundBtn.notifyListeners(SWT.Selection, new Event());
        }
    }

    private void createConditionPart(Composite parent) {
        cmpCondition = new Composite(parent, SWT.NONE);
        cmpCondition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout condLayout = new GridLayout(2, false);
        condLayout.marginWidth = 0;
        cmpCondition.setLayout(condLayout);
        // Left column holds the concrete-type radios. Right column holds the condition groups in
        // six equal columns.
        cmpLeft = new Composite(cmpCondition, SWT.NONE);
        cmpLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        GridLayout leftLayout = new GridLayout(1, true);
        leftLayout.marginHeight = 0;
        leftLayout.marginWidth = 0;
        cmpLeft.setLayout(leftLayout);
        cmpRight = new Composite(cmpCondition, SWT.NONE);
        cmpRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout rightLayout = new GridLayout(6, true);
        rightLayout.marginHeight = 0;
        rightLayout.marginWidth = 0;
        cmpRight.setLayout(rightLayout);
        grpConcreteType = new Group(cmpLeft, SWT.NONE);
        grpConcreteType.setText("砼类型");
        grpConcreteType.setBackgroundMode(SWT.INHERIT_FORCE);
        grpConcreteType.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        grpConcreteType.setLayout(new GridLayout(1, true));
        // One radio per CondSet, labelled with the set's name.
        for (int i = 0; i < concreteAdjustDealer.getConCreteCondSetList().count(); i++) {
            final CondSet cs = concreteAdjustDealer.getConCreteCondSetList().getCondSet(i);
            Button btnType = new Button(grpConcreteType, SWT.RADIO);
            btnType.setData(null);
            btnType.setText(cs.getName());
            btnType.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));
            btnType.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    Button button = (Button) e.widget;
                    // Button data records that this type has been handled. Deselection clears it,
                    // and a repeat event for an already handled button is ignored, so the groups
                    // are not rebuilt twice.
                    if (!button.getSelection()) {
                        button.setData(null);
                        return;
                    }
                    if (button.getData() != null) {
                        return;
                    }
                    if (button.getSelection()) {
                        String name = button.getText();
                        button.setData(name);
                        // The radio label is mapped to its type code through the "砼类型" option, and
                        // the condition groups are rebuilt for that code.
                        newCType = concreteAdjustDealer.getConCreteOptionList().getOptionByName("砼类型").name2Code(
                                name);
                        genCondionGrp(newCType);
                    }
                }
            });
        }
        grpConcreteType.layout();
    }

    @Override
    protected Point getInitialSize() {
        return new Point(800, 700);
    }

    /**
     * Loads the conditions of the selected old material into the tab that matches its ctype.
     * Reselecting the same object does nothing.
     */
    private void doMaterialChange() {
        Material curMaterial = concreteMaterials.get(lstOldMates.getSelectionIndex());
        if (curMaterial != curMate) {
            curMate = curMaterial;
        } else {
            return;
        }
        final String cType = curMaterial.getCType();
        // Conditions are reset for each material so values from the previous one are not used to
        // preselect buttons.
        mCondition = new HashMap<String, String>();
        if (ConcreteAdjustUtil.is17Type(cType)) {
            // A 17 tab holding only its first group cannot show levels, so the 05 tab is selected
            // and no 17 query runs.
            if (CollectionUtil.isEmpty(grpConditions17) || grpConditions17.size() <= 1) {
                conditionTab.setSelection(1);
                return;
            }
            conditionTab.setSelection(0);
            refreshCondition17(cType);
            doQueryNewMaterial17();
        } else {
            conditionTab.setSelection(1);
            refreshCondtion(cType);
        }

        ColorUtils.setControlBackground(cmpContainer);
    }

    /**
     * Splits off the version. Types in the second part are selected level by level, in order. Each
     * selection cascades first, so the next level already holds its buttons when its type is
     * selected; for "a,b", level 0 picks "a", the lower levels rebuild, then level 1 picks "b".
     */
    private void refreshCondition17(String cType) {
        String[] verAndType = ConcreteAdjustUtil.splitVersionAndType(cType);
        if (verAndType.length < 2) {
            return;
        }
        String[] types = verAndType[1].split(",");
        for (int i = 0; i < types.length; i++) {
            Group group = grpConditions17.get(i);
            selectButtonInGroup(group, types[i]);
        }
    }

    private void refreshCondtion(String cType) {
        // A ctype needs at least two characters for the type code. For "AB123" the code is "AB",
        // and "123" is parsed into mCondition using the CondSet for "AB".
        if (cType == null || cType.length() < 2) {
            return;
        }
        newCType = cType.substring(0, 2);
        Option option = concreteAdjustDealer.getConCreteOptionList().getOptionByName("砼类型");
        int index = option.indexOf(newCType);
        String oName = option.getOptionItem(index).getName();
        CondSet curCodeSet = concreteAdjustDealer.getConCreteCondSetList().getCondSetByCode(newCType);
        mCondition = concreteAdjustDealer.pareseMateCtype(cType.substring(2, cType.length()), curCodeSet);
        // Selects the matching concrete-type radio. If that button's data was null, its listener
        // has already built the groups once.
        iniGrpConcreteType(oName);
        // A CondSet without a condition list leaves the right-hand groups unchanged here.
        if (curCodeSet.getCondList() == null) {
            return;
        }
        genCondionGrp(newCType);
    }

    /**
     * Selects the radio whose label equals defValue and clears all the others, because setting a
     * radio's selection does not clear its siblings. The event fires while the button's data is
     * still the old value, and the data is set afterwards.
     */
    private void iniGrpConcreteType(String defValue) {
        if (grpConcreteType.isDisposed()) {
            return;
        }
        Control[] grpChilds = grpConcreteType.getChildren();
        if (CollectionUtil.isEmpty(grpChilds)) {
            return;
        }
        for (Control grpChild : grpChilds) {
            Button btn = (Button) grpChild;
            if (btn.getText().equals(defValue)) {
                btn.setSelection(true);
                btn.notifyListeners(SWT.Selection, new Event());
                btn.setData(defValue);
            } else {
                btn.setSelection(false);
                btn.setData(null);
            }
        }
    }

    /**
     * Disposes the old condition groups and builds one per Cond of the chosen set. Each group is
     * preselected from mCondition or from the Cond default. The materials are then queried again.
     */
    private void genCondionGrp(String cName) {
        for (Group grp : grpConditions) {
            grp.dispose();
        }
        grpConditions.clear();
        CondSet cs = concreteAdjustDealer.getConcreteCondSet(cName);
        // Cement-type buttons from every group are collected here. The strength group's listener
        // holds this same list, so buttons added by later groups are still switched.
        final List<Button> btnSNYLs = new ArrayList<Button>();
        for (Cond cnd : cs.getCondList() == null ? new ArrayList<Cond>() : cs.getCondList()) {
            final Group grp = new Group(cmpRight, SWT.NONE);
            grp.setText(cnd.getName());
            grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
            grp.setLayout(new GridLayout(1, true));
            addGrpItem(grp, mCondition, cnd.getDefValue(), btnSNYLs);
            grpConditions.add(grp);
        }
        doQueryNewMaterial();
        ColorUtils.setControlBackground(cmpRight);
        cmpRight.layout();
    }

    private void doQueryNewMaterial() {
        // Query key: the type code followed by the code of each selected condition, in group
        // order. With type "AB" and codes "1" and "2" the key is "AB12".
        String curCtype = new StringBuilder(String.valueOf(newCType)).append(genPartKey()).toString();
        newMaterials = concreteAdjustDealer.queryMaterial(curCtype);
        // The list is emptied and then refilled. An empty result shows one placeholder and
        // disables replace. select(0) keeps the first entry in step with newMaterials.get(0).
        lstFindMates.setItems(new String[0]);
        if (newMaterials != null && newMaterials.size() > 0) {
            tiOk.setEnabled(true);
            lstFindMates.setItems(ConcreteAssistant.getMateInfoContainPrice(curQuota, newMaterials));
        } else {
            tiOk.setEnabled(false);
            lstFindMates.setItems(new String[]{"未找到相关材料"});
        }
        lstFindMates.select(0);
    }

    private void doQueryNewMaterial17() {
        // The path comes from all levels, stopped at the first level without a choice, and "17:"
        // is prepended to build the query ctype.
        String[] currentOption = getCurrentOption(grp17Count - 1);
        String ctype = ConcreteAdjustUtil.genCTypeWithSplit("17:", currentOption);
        newMaterials = concreteAdjustDealer.queryMaterial(ctype);
        lstFindMates.setItems(new String[0]);
        if (newMaterials != null && newMaterials.size() > 0) {
            tiOk.setEnabled(true);
            lstFindMates.setItems(ConcreteAssistant.getMateInfoContainPrice(curQuota, newMaterials));
        } else {
            tiOk.setEnabled(false);
            lstFindMates.setItems(new String[]{"未找到相关材料"});
        }
        lstFindMates.select(0);
    }

    private void addGrpItem(final Group grp, HashMap<String, String> value, String defvalue,
                            final List<Button> btnSNZLs) {
        String title = grp.getText();
        // The current value comes from mCondition under the group title. A missing or empty value
        // falls back to the Cond default.
        String curValue = value == null ? null : value.get(title);
        if (curValue == null || curValue.equals("")) {
            curValue = defvalue;
        }
        Option option = concreteAdjustDealer.getConCreteOptionList().getOptionByName(title);
        // With no option under that title, or no option items, the group stays empty and adds
        // nothing to genPartKey.
        if (option == null) {
            return;
        }
        List<OptionItem> optionItemList = option.getOptionItemList();
        if (CollectionUtil.isEmpty(optionItemList)) {
            return;
        }
        // More than 25 items are split into two equal columns.
        boolean overMaxRow = optionItemList.size() > 25;
        if (overMaxRow) {
            grp.setLayout(new GridLayout(2, true));
        }
        for (OptionItem oi : optionItemList) {
            final Button btn = new Button(grp, SWT.RADIO);
            if (StringUtil.sameStr(title, "水泥种类")) {
                btnSNZLs.add(btn);
            }
            btn.setText(oi.getName());
            btn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));
            if (oi.getName().equals(curValue)) {
                btn.setSelection(true);
                // The event fires before this method adds its listener, so preselection does not
                // trigger a query; the caller queries once after all groups are built.
                btn.notifyListeners(SWT.Selection, new Event());
            }

            btn.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    Button btn = (Button) e.widget;
                    // For the strength group, cement buttons are switched before the query, so
                    // genPartKey already reads the new cement selection. This also runs for the
                    // radio being deselected.
                    if (StringUtil.sameStr(title, TQD)) {
                        switchSNZLIfNeed(btn, btnSNZLs);
                    }
                    if (btn.getSelection()) {
                        // Only the newly selected radio records its value and re-queries.
                        mCondition.put(title, btn.getText());
                        doQueryNewMaterial();
                    }

                }
            });
        }
    }


    private void switchSNZLIfNeed(Button btnCStren, List<Button> btnSNZLs) {
        // Acts only when automatic cement switching is on and cement buttons exist in the current
        // groups.
        if (!CostItemUtil.isAutoSwitchSNZL() || CollectionUtil.isEmpty(btnSNZLs)) {
            return;
        }
        String value = btnCStren.getText();
        if (StringUtil.isStringEmptyOrNull(value)) {
            return;
        }
        // Takes the strength number after the first character: "C15" gives 15, which is under 20
        // and selects "32.5"; "C30" gives 30 and selects "42.5".
        Integer cStren = Integer.valueOf(value.substring(1, value.length()));
        String snzl = cStren < 20 ? "32.5" : "42.5";
        for (Button btnSNZL : btnSNZLs) {
            // Sets each cement button's selection without firing events, so mCondition keeps the
            // old cement value while genPartKey reads the new button state.
            btnSNZL.setSelection(StringUtil.sameStr(btnSNZL.getText(), snzl));
        }
    }

    /**
     * Joins, in group order, the code of each selected radio, mapped from its label through the
     * option named by the group title.
     */
    private String genPartKey() {
        String result = "";
        for (Group grp : grpConditions) {
            for (Control c : grp.getChildren()) {
                Button btn = (Button) c;
                if (btn.getSelection()) {
                    String name = btn.getText();
                    result = new StringBuilder(result).append(
                            concreteAdjustDealer.getConCreteOptionList().getOptionByName(grp.getText()).name2Code(name))
                            .toString();
                }
            }
        }
        return result;
    }

    protected Point getInitialLocation(Point initialSize) {
        return DialogUtil.getCenterInitialLocation(initialSize);
    }

    /**
     * Quotas holding concrete materials under the grid's cost item. A Caption supplies its related
     * quota children; any other item supplies its child items of class Quota.
     */
    private List<Quota> getConcreteList() {
        CostItem costItem = listingGridComposite.getCostItem();
        List<Quota> concreteQuotas = new ArrayList<Quota>();
        if (costItem instanceof Caption) {
            Caption caption = (Caption) costItem;
            List<Quota> quotas = caption.getRelatedQuotaChildren();
            for (Quota quota : quotas) {
                if (ConcreteAssistant.hasConcreteMaterial(quota)) {
                    concreteQuotas.add(quota);
                }
            }
            return concreteQuotas;
        } else {
            List<BaseItem> baseItems = costItem.getChildItemByClass(new Class[]{Quota.class});
            for (BaseItem baseItem : baseItems) {
                if (baseItem instanceof Quota) {
                    if (ConcreteAssistant.hasConcreteMaterial((Quota) baseItem)) {
                        concreteQuotas.add((Quota) baseItem);
                    }
                }
            }
        }
        return concreteQuotas;
    }

    private void setQuotaBtnEnable() {
        // Disables "上一条" at the first position and "下一条" at the last. An empty list makes the last
        // index -1, which also matches a curIndex of -1.
        if (curIndex == 0) {
            btnLastQuota.setEnabled(false);
        }
        if (curIndex == concreteQuotaList.size() - 1) {
            btnNextQuota.setEnabled(false);
        }
    }

    /**
     * Steps back one quota, reloads the data, then sets both buttons for the new position. Any
     * list with more than one quota has a next quota from here.
     */
    private void switchLastQuota() {
        if (curIndex <= 0) {
            return;
        }
        curIndex--;
        refreash();
        if (curIndex == 0) {
            btnLastQuota.setEnabled(false);
        } else {
            btnLastQuota.setEnabled(true);
        }
        if (concreteQuotaList.size() > 1) {
            btnNextQuota.setEnabled(true);
        }
    }

    private void switchNextQuota() {
        // Steps forward one quota, with the same button rules mirrored. Returns at the last
        // position and leaves the next button disabled.
        if (curIndex >= (concreteQuotaList.size() - 1)) {
            return;
        }
        curIndex++;
        refreash();
        if (curIndex == (concreteQuotaList.size() - 1)) {
            btnNextQuota.setEnabled(false);
        } else {
            btnNextQuota.setEnabled(true);
        }
        if (concreteQuotaList.size() > 1) {
            btnLastQuota.setEnabled(true);
        }
    }

    private void refreash() {
        // Switches to the quota at curIndex, fetches its concrete materials, and highlights it in
        // the listing grid before reloading the fields.
        curQuota = concreteQuotaList.get(curIndex);
        concreteMaterials = ConcreteAdjustUtil.getConcreteMaterials(curQuota);
        Locator.hightlightItem(curQuota, listingGridComposite.getObserverContainer());
        refreashData();
    }


    private void refreashData() {
        txtCode.setText(curQuota.getCode());
        txtName.setText(curQuota.getName());
        // Rebuilds the old list, selects its first entry and fires selection so doMaterialChange
        // loads that material's conditions for the new quota.
        lstOldMates.setItems(ConcreteAssistant.getMateNameNSpecInfo(concreteMaterials));
        lstOldMates.select(0);
        lstOldMates.notifyListeners(SWT.Selection, new Event());
    }
}
