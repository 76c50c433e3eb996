/*
 * Builds the tabbed picking area of a selection dialog: a top-level folder whose listing, quota
 * and material tabs are disposed and recreated for each selection type passed to setSelectionType,
 * plus a second-level folder that holds the material sources. Most picking composites are given
 * one shared receiver control built from the dialog. Extension tabs are captured once in the
 * constructor and later re-added only for listing and quota selection. Queries such as
 * getOperationType and getSelectedElements find the active control by following the top-level
 * selection into the material folder when the material tab is active, then dispatch on the
 * control's type. The listing, quota and material tabs do not exist until setSelectionType has
 * built them, so that call has to come first.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.material.ExpandPluginUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.extensionpoint.BaseTabExpandUtil;
import com.drametia.atom.shell.extensionpoint.IViewTabExtend;
import com.drametia.atom.shell.listingconv.query.SelectionDialog.SelectionType;
import com.drametia.atom.shell.listingconv.query.select.BaseSelectComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectBCMaterialComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectBrandMateComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectListingCompositeEx;
import com.drametia.atom.shell.listingconv.query.select.SelectMaterialComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectQuotaComposite;
import com.drametia.atom.shell.project.equipment.UserEquipment16Composite;
import com.drametia.atom.shell.project.material.ProjectMaterialComposite;
import com.drametia.atom.shell.speclisting.ProjectCalculationUtil;
import com.drametia.atom.shell.tabfolder.extend.ITabFolderExtend;
import com.drametia.atom.shell.tabfolder.extend.TabFolderExtendManager;
import com.drametia.atom.shell.util.inf.IExpandExtend;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.CTabFolderUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * 引入清单、定额、材料的选择组合控件
 */
public class SelectionComposite extends Composite {

    /** 选择对话框 */
    private SelectionDialog dialog;
    /** tab文件夹 */
    private CTabFolder tabFolder;

    /** 材料的二级TabFolder */
    private CTabFolder materialTabFolder;
    
    // =========选择清单TabItem=================================
    private CTabItem listingTabItem;
    // =========选择定额TabItem=================================
    private CTabItem quotaTabItem;
    // =========选择材料TabItem=================================
    private CTabItem materialTabItem;
    // 系统材料TabItem
    private CTabItem sysMaterialTabItem;
    // 补充材料TabItem
    private CTabItem addMaterialTabItem;
    // 工程材料TabItem
    private CTabItem proMaterialTabItem;
    /**
     * Second-level tab that holds zbEquipmentComposite. updateProAndZBSBWhenNeed compares it by
     * identity to decide which table to refresh.
     */
    private CTabItem zbEquipTabItem;
    // 扩展业务系统材料
    private CTabItem expandMaterialTabItem;
    // 品牌价
    private CTabItem brandMaterialTablItem;

    // 选择清单控件
    private SelectListingCompositeEx listingComposite;
    // 选择定额控件
    private SelectQuotaComposite quotaComposite;
    // 选择材料父控件
    private Composite materialComposite;
    // 选择系统材料控件
    private SelectMaterialComposite sysMaterialComposite;
    // 选择补充材料控件
    private SelectBCMaterialComposite addMaterialComposite;
    // 工程材料控件
    private ProjectMaterialComposite proMaterialComposite;
    // 招标设备控件
    private UserEquipment16Composite zbEquipmentComposite;
    // 品牌指导价
    private SelectBrandMateComposite brandMaterialComposite;

    // 扩展业务系统材料扩展
    private IExpandExtend expand;
    
    // 云材料扩展
    private IViewTabExtend tabExtend;

    // 选择框的公共接收端
    private SelectDialogReciverControl selectDialogReciverControl;

    // 组合清单控件
    private ListingGuideCompositeEx listingGuideCompositeEx;

    /**
     * Extension controls that are BaseSelectComposite, collected in the constructor so
     * setSelectionDialogReceiver can re-point their selection receiver later.
     */
    private List<BaseSelectComposite> extendSelectComs;

    /**
     * Pairs of extension and the tab item currently shown for it. buildTabFolderExtend empties it
     * and refills it, so it holds only live tab items.
     */
    private Tuples<ITabFolderExtend, CTabItem> tabFolderExtendTuples;

    /**
     * Creates only the top-level folder, its selection listener and the extension tabs. The
     * listing, quota and material tabs are left to setSelectionType.
     */
    public SelectionComposite(final Composite parent, int style, SelectionDialog dialog) {
        super(parent, style);
        // Every later use of expand checks it for null, so the material folder simply gets no
        // expansion tab when this returns null.
        this.expand = ExpandPluginUtil.getExpandInf();
        this.dialog = dialog;
        // This one receiver control is handed to the listing, quota, system, supplementary and
        // brand composites and to the extension composites, so they all report through the same
        // dialog.
        this.selectDialogReciverControl = new SelectDialogReciverControl(this.dialog);
        
        this.setLayout(new FillLayout());
        
        tabFolder = new CTabFolder(this, SWT.NONE);
        
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
        tabFolder.setSimple(false);
        // On each top-level switch, reloads the data source of the newly shown tab: the listing DB
        // list, the quota specialties with the default quota definition, or the current material
        // destinations. It then refreshes the visible material sub-tab.
        tabFolder.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                final CTabItem selection = tabFolder.getSelection();
                if (listingTabItem == selection && listingComposite != null) {
                    IListingService.ListingDBDef[] defListingType = ProjectHelperManager.getListingDBs().toArray(new IListingService.ListingDBDef[0]);
                    // The listing DB array is rebuilt from ProjectHelperManager on every switch
                    // instead of being cached in the composite.
                    listingComposite.setListingDBs(0, defListingType);
                } else if (quotaTabItem == selection && quotaComposite != null) {
                    // 重新设置选择定额的库的集合和选择的库
                    final List<AvailableQuotaSpecialty> allQuotaSpecs = QuotaDefSingleton.getAllQuotaSpecs();
                    // The default quota definition code depends on isOldCostQuota, so it follows
                    // whatever project is active when the tab is selected.
                    final String defQuotaDBCode = QuotaDefSingleton.getDefaultQuotaDefCodeInstance(isOldCostQuota());
                    quotaComposite.setQuotaDBs(allQuotaSpecs, defQuotaDBCode);
                } else if (materialTabItem == selection) {
                    // 设置当前人材机的来源( 系统和补充材料)
                    final MateDest mateDest = MateDestUtil.current('S');
                    // No null checks are needed here, because the material tab only exists once
                    // buildMaterialTabFolder has created both the system and supplementary
                    // composites.
                    sysMaterialComposite.setMateDes(mateDest);
                    final MateDest userMateDest = MateDestUtil.current('C');
                    addMaterialComposite.setMateDes(userMateDest);
                }
                updateProAndZBSBWhenNeed();
            }
        });
        // 复原扩展Tab
        extendSelectComs = new ArrayList<>();
        // Each extension's control is copied into extendTabCmpMap so it can be reattached after
        // its tab item is disposed in buildTabFolderExtend. extendTabCmpMap is declared further
        // down, but field initializers run before the constructor body, so it is already non-null
        // here.
        tabFolderExtendTuples = TabFolderExtendManager.addTabFolderExtend(null, tabFolder);
        for (Iterator iterator = tabFolderExtendTuples.iterator(); iterator.hasNext();) {
            Tuple<ITabFolderExtend, CTabItem> extend = (Tuple<ITabFolderExtend, CTabItem>)iterator.next();
            Control control = extend.right().getControl();
            extendTabCmpMap.put(extend.left(), control);

            // Only BaseSelectComposite controls are wired to the receivers and tracked in
            // extendSelectComs. Other control types are kept in the map only.
            if (control instanceof BaseSelectComposite) {
                BaseSelectComposite baseSelectComposite = (BaseSelectComposite)control;
                baseSelectComposite.setExReceiverControl(selectDialogReciverControl);
                baseSelectComposite.setSelectionReceiver(dialog.getSelectionDialogReceiver());
                extendSelectComs.add(baseSelectComposite);
            }
        }

    }

    /**
     * Tabs are built before one is selected, so setSelectionTabItem can find them.
     * setSelectionTabItem also fires the folder's selection listener, which loads data before the
     * type-specific steps below.
     */
    public void setSelectionType(final SelectionType selectionType) {
        buildTabItem(selectionType);
        setSelectionTabItem(selectionType);
        // 为了打开选择材料框在选中材料的时候实时显示数量和定额人材机的信息
        if (selectionType == SelectionType.SYS_MATERIAL) {
            MaterialCompositeAssemble.setSelSysMateInfoProvider(sysMaterialComposite);
        } else if (selectionType == SelectionType.PROJECT_MATERIAL && proMaterialComposite != null && !proMaterialComposite.isDisposed()) {
            // The project material table is refreshed again here, and only when its composite is
            // still alive.
            proMaterialComposite.refreshTable();
        }
    }

    /**
     * Returns true when there is no active project, and otherwise the negation of is17CostQuota.
     * For example, with no project open the old cost quota default code is used.
     */
    private boolean isOldCostQuota() {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project == null) {
            return true;
        }
        return !project.is17CostQuota();
    }

    /**
     * Filled once in the constructor and not cleared anywhere in this class. Because it is a
     * HashMap, re-added extension tabs are visited in hash order, not in registration order.
     */
    private Map<ITabFolderExtend, Control> extendTabCmpMap = new HashMap<>();

    /**
     * Always removes the extension tabs, and re-adds them only for LISTING and QUOTA. The refresh
     * at the end still runs for every selection type.
     */
    private void buildTabFolderExtend(final SelectionType selectionType) {
        if (tabFolderExtendTuples == null) {
            return;
        }
        // 移除原来的TabItem
        for (final Iterator<Tuple<ITabFolderExtend, CTabItem>> iterator = tabFolderExtendTuples.iterator(); iterator.hasNext();) {
            final Tuple<ITabFolderExtend, CTabItem> next = iterator.next();
            CTabItem createTabItem = next.right();
            createTabItem.dispose();
            iterator.remove();
        }

        // With no extensions captured in the constructor there is nothing to re-add or refresh.
        if (CollectionUtil.isMapEmpty(extendTabCmpMap)) {
            return;
        }

        // 只有选择清单和选择定额才显示
        if (selectionType == SelectionType.LISTING || selectionType == SelectionType.QUOTA) {
            final Set<Map.Entry<ITabFolderExtend, Control>> extendEntry = extendTabCmpMap.entrySet();
            for (final Map.Entry<ITabFolderExtend, Control> entry : extendEntry) {
                final ITabFolderExtend extend = entry.getKey();
                // Extensions that do not support the active project are skipped. The project is
                // passed as is, even when it is null.
                if (!extend.isSupported(ProjectHelperManager.getInstance().getActiveProject())) {
                    continue;
                }
                // Looking up the tab by its text prevents a second tab with the same title from
                // being created.
                final CTabItem findTabItem = CTabFolderUtil.findTabItem(tabFolder, extend.getTabItemText());
                if (findTabItem == null) {
                    Control tabCmp = extendTabCmpMap.get(extend);
                    // The new tab reuses the control saved in the constructor, and the new tuple
                    // lets the next call dispose this item again.
                    tabFolderExtendTuples.add(extend, WidgetFactory.createTabItem(tabFolder, extend.getTabItemText(), extend.getBefTabItemText(), tabCmp));
                }
            }
        }

        // 刷新扩展的数据
        final Set<Map.Entry<ITabFolderExtend, Control>> tabEntrySet = extendTabCmpMap.entrySet();
        // Every HComposite extension control is refreshed, including those whose tab is not
        // currently shown.
        for (final Map.Entry<ITabFolderExtend, Control> tabExtend : tabEntrySet) {
            Control ctrl = tabExtend.getValue();
            if (ctrl instanceof HComposite) {
                ((HComposite)ctrl).refreshAll();
            }
        }
    }

    /**
     * 重新构造TabItem
     *
     * @param selectionType
     */
    private void buildTabItem(final SelectionType selectionType) {
        // New CTabItems are appended at the end of the folder, so later tabs are disposed before
        // earlier ones are rebuilt to keep the order listing, quota, material. Example: QUOTA in
        // listing mode with all three tabs present keeps the listing tab, disposes quota and
        // material, then appends quota and material again.
        if (SelectionType.LISTING == selectionType || SelectionType.QUOTA == selectionType) {
            // In quota-only mode the listing tab is removed. Its composite is kept, so a later
            // switch back to listing mode reuses it.
            if (ProjectCalculationUtil.isListingCalculate()) {
                // 有清单的计算方式 先移除定额和材料tabItem，再按顺序重建清单、定额、材料
                if (quotaTabItem != null && !quotaTabItem.isDisposed()) {
                    quotaTabItem.dispose();
                }
                if (materialTabItem != null && !materialTabItem.isDisposed()) {
                    materialTabItem.dispose();
                }
                buildListingTabItem();
            } else {
                // 单独只有定额的计算方式 不显示“选择清单”
                if (listingTabItem != null && !listingTabItem.isDisposed()) {
                    listingTabItem.dispose();
                }
            }
            // This is a no-op when the material tab was already disposed above. In quota-only mode
            // it is what puts material after quota.
            if (materialTabItem != null && !materialTabItem.isDisposed()) {
                materialTabItem.dispose();
            }
            // The composites are created once, so rebuilding a tab item only reattaches the
            // existing control.
            buildQuotaTabItem();
            buildMaterialTabItem();
        } else {
            // 单独的选择某个材料打开时，需要把选择非本材料TAB关掉
            buildMaterialTabItem();
            if (listingTabItem != null && !listingTabItem.isDisposed()) {
                listingTabItem.dispose();
            }
            if (quotaTabItem != null && !quotaTabItem.isDisposed()) {
                quotaTabItem.dispose();
            }
        }

        // 这里也可以移除 不放在引入时候移除，只在大TabItem变化时 移除原来的items
        buildTabFolderExtend(selectionType);
    }

    /**
     * 根据选择类型来确定要选中哪个TabItem
     *
     * @param selectionType
     */
    private void setSelectionTabItem(final SelectionType selectionType) {
        // LISTING falls back to the quota tab when the listing tab item was never created.
        if (SelectionType.LISTING == selectionType) {
            if (listingTabItem != null) {
                tabFolder.setSelection(listingTabItem);
            } else if (quotaTabItem != null) {
                tabFolder.setSelection(quotaTabItem);
            }
        } else if (SelectionType.QUOTA == selectionType) {
            if (quotaTabItem != null) {
                tabFolder.setSelection(quotaTabItem);
            }
        } else {
            // 设置二级TabFolder选中具体的材料的TabFolder
            if (materialTabItem != null) {
                tabFolder.setSelection(materialTabItem);
            }
            if (SelectionType.SYS_MATERIAL == selectionType) {
                if (sysMaterialTabItem != null) {
                    materialTabFolder.setSelection(sysMaterialTabItem);
                }
            } else if (SelectionType.ADD_MATERIAL == selectionType) {
                if (addMaterialTabItem != null) {
                    materialTabFolder.setSelection(addMaterialTabItem);
                }
            } else {
                // Covers PROJECT_MATERIAL and any other material type. The guard tests the
                // composite but selects its tab item, and both are created together in
                // buildProMaterialTabItem.
                if (proMaterialComposite != null) {
                    materialTabFolder.setSelection(proMaterialTabItem);
                }
            }
        }

        // 打开第一个TabItem对应的控件的选择事件
        tabFolder.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * 构建选择清单组合控件
     */
    private void buildListingTabItem() {
        // Returns early if the tab is already showing. Otherwise a fresh tab item is made around
        // the composite, which is created only once.
        if (listingTabItem != null && !listingTabItem.isDisposed()) {
            return;
        }
        if (listingComposite == null) {
            final OptionParams optionParams = new OptionParams(true, true, true);
            listingComposite = new SelectListingCompositeEx(tabFolder, optionParams);
            listingComposite.setExReceiverControl(selectDialogReciverControl);
            // 组合清单
            listingGuideCompositeEx = listingComposite.getListingGuideComposite();
            // The combined listing control starts with the dialog's receiver.
            // setSelectionDialogReceiver can replace it later.
            listingGuideCompositeEx.setSelectionDialogReceiver(dialog.getSelectionDialogReceiver());
            // 设置默认的定额文件代码
            listingGuideCompositeEx.setSelectedQuotaDefCode(QuotaDefSingleton.getDefaultQuotaDefCodeInstance(isOldCostQuota()));
        }
        // The new item goes at the end of the folder, which is why buildTabItem disposes later
        // tabs before calling this.
        listingTabItem = new CTabItem(tabFolder, SWT.NONE);
        listingTabItem.setText("选择清单");
        listingTabItem.setImage(ResourceManager.getImage("icons/s_listing.bmp"));
        listingTabItem.setControl(listingComposite);
    }

    /**
     * 构建选择定额的组合控件
     */
    private void buildQuotaTabItem() {
        if (quotaTabItem != null && !quotaTabItem.isDisposed()) {
            return;
        }
        // The quota composite is created once and survives disposal of its tab item, so
        // locateQuota and updateQuotaDB work on it after the first build.
        if (quotaComposite == null) {
            final OptionParams optionParams = new OptionParams(true, true, true);
            quotaComposite = new SelectQuotaComposite(tabFolder, optionParams);
            quotaComposite.setExReceiverControl(selectDialogReciverControl);
        }
        quotaTabItem = new CTabItem(tabFolder, SWT.NONE);
        quotaTabItem.setText("选择定额");
        quotaTabItem.setImage(ResourceManager.getImage("icons/s_quota.bmp"));
        quotaTabItem.setControl(quotaComposite);
    }

    /**
     * 构建选择材料的组合控件
     */
    private void buildMaterialTabItem() {
        // 已经存在就不再重新创建
        if (materialTabItem != null && !materialTabItem.isDisposed()) {
            // When the material tab already exists, the project material and bid equipment tables
            // are refreshed instead of rebuilding the tab.
            if (proMaterialComposite != null) {
                proMaterialComposite.refreshTable();
            }
            if (zbEquipmentComposite != null) {
                zbEquipmentComposite.refreshTable(dialog.getSelectionDialogReceiver());
            }
            return;
        }
        // The parent composite and its second-level folder are built once. Only the top-level tab
        // item is recreated.
        if (materialComposite == null) {
            // 材料的组合控件放在其中的二级TabFolder里
            materialComposite = new Composite(tabFolder, SWT.NONE);
            final GridLayout glMaterialComposite = new GridLayout();
            // Zero margins let the inner folder fill the whole tab area.
            glMaterialComposite.marginWidth = 0;
            glMaterialComposite.marginHeight = 0;
            materialComposite.setLayout(glMaterialComposite);
            buildMaterialTabFolder(materialComposite);
        }
        materialTabItem = new CTabItem(tabFolder, SWT.NONE);
        materialTabItem.setText("选择材料");
        materialTabItem.setImage(ResourceManager.getImage("icons/s_material.bmp"));
        materialTabItem.setControl(materialComposite);
    }

    /**
     * 构建选择材料的分流控件
     *
     * @param parent
     */
    private void buildMaterialTabFolder(final Composite parent) {
        // Sub-tabs are created in a fixed order: system, supplementary, project, brand, bid
        // equipment, then the expansion and cloud tabs when they are available. Index 0 is
        // therefore system materials.
        materialTabFolder = new CTabFolder(parent, SWT.BORDER | SWT.FLAT);
        materialTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
        materialTabFolder.setSimple(false);
        materialTabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
        materialTabFolder.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Every sub-tab switch refreshes the project material and equipment tables before
                // the expansion or cloud tab is refreshed.
                proMaterialComposite.refreshTable();
                zbEquipmentComposite.refreshTable(dialog.getSelectionDialogReceiver());
                if (expandMaterialTabItem == materialTabFolder.getSelection()) {
                    if (expand != null) {
                        expand.refreshComposite(expand.getExpandMateComposite());
                    }
                } else if (tabExtend != null && materialTabFolder.getSelection().getText().equals("云材料")) {
                    tabExtend.refreshControl();
                }

            }
        });
        buildSysMaterialTabItem(materialTabFolder);
        buildAddMaterialTabItem(materialTabFolder);
        buildProMaterialTabItem(materialTabFolder);
        buildBrandMaterialTabItem(materialTabFolder);
        buildZBQuipmentTabItem(materialTabFolder);
        buildEXPANDMaterialTabItem(materialTabFolder);
        // The cloud extension gets a null receiver in its data map.
        buildCloudMaterialTabItem(materialTabFolder, null);
        // Starts on the system materials tab, the first one created above.
        materialTabFolder.setSelection(0);

        // A second listener loads the brand prices only when the brand tab is selected.
        materialTabFolder.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (materialTabFolder.getSelection() == brandMaterialTablItem) {
                    brandMaterialComposite.loadProjectPPJ();
                }
            }
        });
    }

    /**
     * 构建招标设备的选择
     *
     * @param tabFolder
     */
    private void buildZBQuipmentTabItem(final CTabFolder tabFolder) {
        zbEquipmentComposite = new UserEquipment16Composite(tabFolder, SWT.None) {

            @Override
            protected void doGridDoubleClickAction() {
                super.doGridDoubleClickAction();
            }
        };
        // The receiver is set once here, but each refreshTable call below passes
        // dialog.getSelectionDialogReceiver() again.
        zbEquipmentComposite.setSelectionDialogReceiver(dialog.getSelectionDialogReceiver());
        zbEquipTabItem = new CTabItem(tabFolder, SWT.NONE);
        zbEquipTabItem.setText("招标设备");
        zbEquipTabItem.setControl(zbEquipmentComposite);
    }

    /**
     * 构建扩展业务系统材料的选择控件
     *
     * @param tabFolder
     */
    private void buildEXPANDMaterialTabItem(final CTabFolder tabFolder) {
        // Without the expansion plugin no tab is created and expandMaterialTabItem stays null.
        if (expand == null) { return; }
        final OptionParams optionParams = new OptionParams(true, false, false);
        // The plugin builds its composite inside this folder. The composite is then fetched back
        // through getExpandMateComposite for the tab item and the type checks.
        expand.createMainArea(tabFolder, SWT.NONE, optionParams, dialog);
        // Double-clicking a row in the plugin's grid adds it through the plugin with
        // OperationType.ADD.
        expand.getExpandMateGrid().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDoubleClick(final MouseEvent e) {
                expand.doGridDoubleClickAction(expand.getExpandMateComposite(), OperationType.ADD);
            }
        });
        expandMaterialTabItem = new CTabItem(tabFolder, SWT.NONE);
        expandMaterialTabItem.setText("蓝鲸造价业务系统材料");
        expandMaterialTabItem.setControl(expand.getExpandMateComposite());
    }

    /**
     * 云材料
     *
     * @param tabFolder
     * @param composite
     */
    private void buildCloudMaterialTabItem(final CTabFolder tabFolder, final ISelectionDialogReceiver composite) {
        // The extension receives its context through these string keys. getOperationType later
        // reads OPERATION_KEY back from the extension.
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("RECEIVER_KEY", composite);
        data.put("OPERATION_KEY", OperationType.ADD);
        data.put("SELECTIONDIALOG_KEY", dialog);
        data.put("OPTION_KEY", new OptionParams(true, false, false));
        // The extension is looked up by this class's name. A null result means there is no cloud
        // tab, and tabExtend stays null.
        tabExtend = BaseTabExpandUtil.buildTabFolder(data, tabFolder, getClass().getName());
        if (tabExtend == null) { return; }
        final Grid controlGrid = tabExtend.getControlGrid();
        // Without a grid, no double-click action is attached.
        if (controlGrid == null) { return; }
        controlGrid.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDoubleClick(final MouseEvent e) {
                tabExtend.doDoubleClickAction(null);
            }
        });
    }

    /**
     * 构建负责系统材料的组合控件的布局
     *
     * @param tabFolder
     */
    private void buildSysMaterialTabItem(final CTabFolder tabFolder) {
        final OptionParams optionParams = new OptionParams(true, false, false);
        // Shares the common receiver control like the other picking composites. locateMaterial
        // works on this composite directly.
        sysMaterialComposite = new SelectMaterialComposite(tabFolder, optionParams);
        sysMaterialComposite.setExReceiverControl(selectDialogReciverControl);
        sysMaterialTabItem = new CTabItem(tabFolder, SWT.NONE);
        sysMaterialTabItem.setText("系统材料");
        sysMaterialTabItem.setControl(sysMaterialComposite);
    }

    /**
     * 构建补充材料选择组合控件
     *
     * @param tabFolder
     */
    private void buildAddMaterialTabItem(final CTabFolder tabFolder) {
        final OptionParams optionParams = new OptionParams(true, false, false);
        addMaterialComposite = new SelectBCMaterialComposite(tabFolder, optionParams);
        addMaterialComposite.setExReceiverControl(selectDialogReciverControl);
        addMaterialTabItem = new CTabItem(tabFolder, SWT.NONE);
        addMaterialTabItem.setText("补充材料");
        addMaterialTabItem.setControl(addMaterialComposite);
    }

    private void buildBrandMaterialTabItem(final CTabFolder tabFolder) {
        final OptionParams optionParams = new OptionParams(true, false, false);
        // The brand composite's data is loaded lazily by the second listener in
        // buildMaterialTabFolder, not here.
        brandMaterialComposite = new SelectBrandMateComposite(tabFolder, optionParams);
        brandMaterialTablItem = new CTabItem(tabFolder, SWT.NONE);
        brandMaterialTablItem.setText("品牌价");
        brandMaterialTablItem.setControl(brandMaterialComposite);
        brandMaterialComposite.setExReceiverControl(selectDialogReciverControl);
    }

    /**
     * 构建工程材料的选择控件
     *
     * @param tabFolder
     */
    private void buildProMaterialTabItem(final CTabFolder tabFolder) {
        final OptionParams optionParams = new OptionParams(true, false, false);
        // Unlike the other material composites, this one is given the dialog itself rather than
        // the shared receiver control.
        proMaterialComposite = new ProjectMaterialComposite(tabFolder, SWT.NONE, dialog, optionParams);
        proMaterialTabItem = new CTabItem(tabFolder, SWT.NONE);
        proMaterialTabItem.setText("工程材料");
        proMaterialTabItem.setControl(proMaterialComposite);
    }

    /**
     * 返回当前操作的类型
     *
     * @return
     */
    public OperationType getOperationType() {
        // Resolves the active control, descending into the material folder when the material tab
        // is selected. It then tries the BaseSelectComposite, project material, expansion and
        // cloud cases in that order, and falls back to ADD. Example: a cloud tab whose
        // OPERATION_KEY property is not an OperationType yields ADD.
        Control control = null;
        final CTabItem selectTabItem = tabFolder.getSelection();
        // Assumes a tab is selected. The title compared here must match the text set in
        // buildMaterialTabItem.
        if (selectTabItem.getText().equals("选择材料")) {
            control = materialTabFolder.getSelection().getControl();
        } else {
            control = selectTabItem.getControl();
        }
        if (control instanceof BaseSelectComposite) {
            BaseSelectComposite composite = (BaseSelectComposite)control;
            return composite.getOperationType();
        } else if (control instanceof ProjectMaterialComposite) {
            ProjectMaterialComposite prjComposite = (ProjectMaterialComposite)control;
            return prjComposite.getOperationType();
        }
        if (expand != null) {
            final Class<?> clazz = expand.getExpandMateComposite().getClass();
            // isInstance matches the expansion composite's class or any subclass of it.
            if (clazz.isInstance(control)) { return expand.getOperationType(); }
        }
        if (tabExtend != null && materialTabFolder.getSelection().getText().equals("云材料")) {
            final Object property = tabExtend.getProperty("OPERATION_KEY");
            if (property instanceof OperationType) { return (OperationType)property; }
        }
        return OperationType.ADD;
    }

    /**
     * 根据给定的操作类型设置所有Composite的值
     *
     * @param operationType
     */
    public void setOperationType(final OperationType operationType) {
        // Applies the operation type to the active control, then to the material sub-tabs. Nothing
        // is changed when no top-level tab is selected.
        Control control = null;
        final CTabItem selectTabItem = tabFolder.getSelection();
        if (selectTabItem == null) { return; }
        if (selectTabItem.getText().equals("选择材料")) {
            control = materialTabFolder.getSelection().getControl();
        } else {
            control = selectTabItem.getControl();
        }
        if (control instanceof BaseSelectComposite) {
            BaseSelectComposite composite = (BaseSelectComposite)control;
            composite.setOperationType(operationType);
        }
        // 设置材料二级TabFolder中各TabItem的值
        final CTabItem[] tabItems = materialTabFolder.getItems();
        for (final CTabItem item : tabItems) {
            if (item != selectTabItem) {
                final Control itemControl = item.getControl();
                if (itemControl instanceof BaseSelectComposite) {
                    BaseSelectComposite composite = (BaseSelectComposite)itemControl;
                    composite.setOperationType(operationType);
                } else if (itemControl instanceof ProjectMaterialComposite) {
                    ProjectMaterialComposite composite = (ProjectMaterialComposite)itemControl;
                    composite.setOperationType(operationType);
                } else {
                    if (expand != null) {
                        final Class<?> clazz = expand.getExpandMateComposite().getClass();
                        if (clazz.isInstance(itemControl)) {
                            expand.setOperationType(operationType);
                        }
                    }
                    if (tabExtend != null && item.getText().equals("云材料")) {
                        // Unlike the other cases, the cloud tab receives the value as a property
                        // rather than through a typed setter.
                        tabExtend.setProperty(operationType);
                    }
                }
            }
        }
    }

    /**
     * 返回当前选中的控件选中的条目
     *
     * @return
     */
    public List<? extends Object> getSelectedElements() {
        // Uses the same control lookup as getOperationType, and returns null when no known control
        // type matches.
        Control control = null;
        final CTabItem selectTabItem = tabFolder.getSelection();
        if (selectTabItem.getText().equals("选择材料")) {
            control = materialTabFolder.getSelection().getControl();
        } else {
            control = selectTabItem.getControl();
        }
        if (control instanceof BaseSelectComposite) {
            BaseSelectComposite composite = (BaseSelectComposite)control;
            return composite.getSelectedElements();
        } else if (control instanceof ProjectMaterialComposite) {
            ProjectMaterialComposite composite = (ProjectMaterialComposite)control;
            return composite.getSelectedElements();
        } else if (control instanceof UserEquipment16Composite) {
            return ((UserEquipment16Composite)control).getSelectedElements();
        }
        // The expansion control is recognised by identity with its tab item's control, not by
        // class.
        if (expand != null && control == expandMaterialTabItem.getControl()) {
            expand.getSelectedElements(expandMaterialTabItem.getControl());
            return expand.getSelectedElements(expandMaterialTabItem.getControl());
        }
        if (tabExtend != null && materialTabFolder.getSelection().getText().equals("云材料")) { return tabExtend.getSelectedElements(); }
        return null;
    }

    /**
     * 定位材料
     *
     * @param material
     */
    public void locateMaterial(final Material material) {
        // sysMaterialComposite exists after any setSelectionType call, because the material folder
        // is always built.
        sysMaterialComposite.locateMaterial(material);
    }

    /**
     * 定位清单
     *
     * @param listing
     */
    public void locateListing(final Listing listing) {
        // The listing composite stays null until a listing or quota selection has been opened in
        // listing calculation mode.
        if (listingComposite == null) { return; }
        listingComposite.locateListing(listing);
    }

    /**
     * 定位当前定额
     *
     * @param quota
     */
    public void locateQuota(final Quota quota) {
        // 定额选择框有可能没有打开，这时无需再去实现选定
        if (quotaComposite == null) { return; }
        quotaComposite.locateQuota(quota);
    }

    /**
     * 更新当前定额的库
     *
     * @param quotaDef
     */
    public void updateQuotaDB(final String quotaDef) {
        // Selects the quota library by its code on the existing quota composite. This is ignored
        // until the quota tab has been built once.
        if (quotaComposite == null) { return; }
        quotaComposite.selectQuotaDBByCode(quotaDef);
    }

    /**
     * 刷新当前主项中的工程材料和招标设备表格,如果本身没有选中,那么就不刷新
     */
    public void updateProAndZBSBWhenNeed() {
        // 只有选中材料Tab才刷新
        final CTabItem selection = tabFolder.getSelection();
        // Only the visible material sub-tab is refreshed: the project table, the equipment table,
        // or the system-material info provider. Other top-level tabs trigger nothing.
        if (selection == this.materialTabItem) {
            CTabItem mateSelection = materialTabFolder.getSelection();
            if (mateSelection == proMaterialTabItem) {
                proMaterialComposite.refreshTable();
            } else if (mateSelection == zbEquipTabItem) {
                zbEquipmentComposite.refreshTable(dialog.getSelectionDialogReceiver());
            } else if (mateSelection == sysMaterialTabItem) {
                MaterialCompositeAssemble.setSelSysMateInfoProvider(sysMaterialComposite);
            }
        }
    }

    /**
     * 设置默认选择的定额 定额文件代码
     * @param selectedQuotaDefCode
     */
    public void setSelectedQuotaDefCode(String selectedQuotaDefCode) {
        // Before the listing tab has been built there is no combined listing control, so the code
        // is dropped.
        if(listingGuideCompositeEx == null){
            return;
        }
        listingGuideCompositeEx.setSelectedQuotaDefCode(selectedQuotaDefCode);
    }

    /**
     * 设置组合清单及扩展选择控件的接收端
     *
     * @param selectionDialogReceiver
     */
    public void setSelectionDialogReceiver(ISelectionDialogReceiver selectionDialogReceiver) {
        // Extension controls are re-pointed whether or not the listing tab exists.
        if (listingGuideCompositeEx != null){
            listingGuideCompositeEx.setSelectionDialogReceiver(selectionDialogReceiver);
        }
        // Only setSelectionReceiver is updated for the extension controls. Their shared receiver
        // control stays as set in the constructor.
        if (CollectionUtil.isEmpty(extendSelectComs)) {
            return;
        }
        extendSelectComs.stream().forEach(selectCom -> {
            selectCom.setSelectionReceiver(selectionDialogReceiver);
        });

    }

    /**
     * Returns true only when the selected top-level tab has this title and its control is a
     * BaseSelectComposite, which then inserts the selection itself. None of the tabs built here
     * use this title, so it can only match an extension tab. false tells the caller the insertion
     * was not handled here.
     */
    public boolean customInsertSelection(OperationType operationType){
        Control control = null;
        final CTabItem selectTabItem = tabFolder.getSelection();
        // 企业清单Tab由其控件自行插入选中项
        if ("选择企业清单".equals(selectTabItem.getText())){
            control = selectTabItem.getControl();
            if (control instanceof BaseSelectComposite) {
                BaseSelectComposite composite = (BaseSelectComposite)control;
                composite.insertSelection(operationType);
                return true;
            }
        }
        return false;
    }

}
