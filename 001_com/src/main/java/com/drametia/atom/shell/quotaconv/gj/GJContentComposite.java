/*
 * Provides a grid panel for editing the content rows of a component quota, where each row links a
 * material with a quantity. setQuota supplies the quota, and the content provider lists that
 * quota's children as rows. Rows change in three ways: quantity edits, the add and replace buttons
 * (which open a dialog that calls back into insertSelection), and deletion by button or the Delete
 * key. Each change recalculates the quota price from the project parameters, refreshes the grid
 * and then notifies the registered observers. The modify-history map, the added-materials list and
 * the observer list are the same objects held by the data view.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.quotaconv.AddBCPSubMaterialDialog;
import com.drametia.atom.shell.quotaconv.ContContentProvider;
import com.drametia.atom.shell.speclisting.ExternalMateAddUtil;
import com.drametia.atom.shell.util.grid.dataviewer.ExpressionInputUtil;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 构件组成主界面输入
 */
public class GJContentComposite extends BaseGridComposite implements ISelectionDialogReceiver {

    /**
     * Its root is cast to Project to get the project parameters and the material list, and it also
     * supplies the price-file setting support when a library material is added.
     */
    private CostItem applyItem;
    /**
     * Passed by reference to the data view and not read anywhere else in this class.
     */
    private Map<Material, Tuples<String, String>> mateModifyHistory;
    /**
     * The caller owns this list; insertSelection appends each library material that has no
     * observers yet.
     */
    private List<Material> addMaterials;//用于记录向项目中新增的材料

    /**
     * Filled by addObserver and shared with the data view; refresObserver calls every entry after
     * each quantity edit, insert or delete.
     */
    private List<IRefreshable> refreshObserver = new ArrayList<IRefreshable>();

    private GJContentDataView contentDataViewer;//数据行加载类
    private ComponentQuota gjQuota;
    /**
     * Created on the first add or replace and reused afterwards with a new operation type; the
     * dispose listener closes it.
     */
    private AddBCPSubMaterialDialog editBCPDilalog;

    /**
     * 构造方法
     */
    public GJContentComposite(Composite parent, CostItem applyItem, Map<Material, Tuples<String, String>> mateModifyHistory, List<Material> addMaterials) {
        super(parent, "gjContentDetailScheme.xml", SWT.NONE);
        this.mateModifyHistory = mateModifyHistory;
        this.applyItem = applyItem;
        this.addMaterials = addMaterials;
        // The data view receives the same map and list references, so edits recorded there and
        // materials added here land in one shared state.
        contentDataViewer = new GJContentDataView(this.applyItem, this.mateModifyHistory,
                this.addMaterials, this.refreshObserver);
        // Only Content elements are routed to this data view for cell values.
        this.registDataViewer(contentDataViewer, new Class[] { Content.class});
        this.iniQtyEditingSupport(this.columnGenerator); //初始化特殊处理列编辑
        // The Delete key runs the same path as the delete button, including the confirmation
        // prompt.
        grid.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                //删除快捷键
                if (e.character == SWT.DEL) {
                    GJContentComposite.this.doDeleteMateAction();
                }
            }
        });
        // The dialog is kept open and reused, so it must be closed explicitly when this panel is
        // disposed.
        this.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (GJContentComposite.this.editBCPDilalog != null) {
                    GJContentComposite.this.editBCPDilalog.realClose();
                }
            }

        });
    }

    /**
     * 根据父类中columnGenerator来初始化各列的编辑处理方式
     */
    private void iniQtyEditingSupport(ColumnGenerator columnGenerator) {
        //用量列添加编辑处理
        columnGenerator.setEditingSupport("qty",
                new DefaultEditingSupport(this.gridTreeViewer, "qty", columnGenerator.getDataViewers()) {

                    @Override
                    public void setValue(Object element, Object value) {
                        // Non-Content rows and null or empty input leave the row unchanged and
                        // skip recalculation.
                        if (!(element instanceof Content)) {
                            return;
                        }
                        Content content = (Content)element;
                        if (value == null || "".equals(String.valueOf(value))) {
                            return;
                        }

                        // 若内容未改变，则不刷新
                        if (value instanceof Double) {
                            // A number equal to the current calculated quantity is ignored; any
                            // other number is rounded to 6 decimal places by
                            // FormatUtil.roundDecimal before it becomes the quantity expression.
                            if (((Double)value).doubleValue() == content.getCalcQty()) {
                                return;
                            }
                            content.setQtyExpr(FormatUtil.roundDecimal((Double)value, 6));
                        } else if (value instanceof String) {
                            String input = (String)value;
                            // Text that matches the current expression, or that
                            // ExpressionInputUtil rejects, is dropped silently. A value of any
                            // other type changes nothing on the row but still runs the
                            // recalculation and refresh below.
                            if (input.equals(content.getCalcQtyExp())) {
                                return;
                            }
                            if (!ExpressionInputUtil.isExpok(input)) {
                                return;
                            }
                            content.setQtyExpr(input);
                        }
                        // 重算组合单价
                        GJContentComposite.this.calcQuotaPrice();
                        // 刷新
                        GridUtil.refreshGrid(gridTreeViewer);
                        // 通知主表编辑
                        GJContentComposite.this.refresObserver();
                    }

                    @Override
                    public boolean canEdit(Object element) {
                        // Reverse materials, as judged by ReverseCLFUtil, are always read-only,
                        // whatever the default editing rules allow.
                        if (ReverseCLFUtil.isReverseMate(element)) {
                            return false;
                        }
                        return super.canEdit(element);
                    }

                });

    }

    /**
     * 添加观察者-刷新界面
     */
    public void addObserver(IRefreshable refresh) {
        this.refreshObserver.add(refresh);
    }

    /**
     * Left empty because the constructor registers the data view itself.
     */
    @Override
    public void setDataViewer() {
    }

    /**
     * Must be called before rows are inserted or deleted; calcQuotaPrice and deleteContent use
     * gjQuota without a null check.
     */
    public void setQuota(ComponentQuota gjQuota) {
        this.gjQuota = gjQuota;
        this.setInput(gjQuota);
    }

    @Override
    public void setContentProvider() {
        gridTreeViewer.setContentProvider(new ContContentProvider() {

            @Override
            public Object[] getElements(Object parent) {
                // Any input that is not a quota, or a quota with no children, shows an empty grid.
                if (parent instanceof ComponentQuota) {
                    List<BaseItem> children = ((ComponentQuota)parent).getChildren();
                    if (!CollectionUtil.isEmpty(children)) {
                        return children.toArray(new Object[] {});
                    }
                }
                return new Object[0];
            }
        });
    }

    public GJContentDataView getContentDataViewer() {
        return this.contentDataViewer;
    }

    /**
     * 生成底部按钮
     */
    @Override
    public Composite createBottomPart(Composite parent) {
        final Composite cmpContainer = new Composite(parent, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Three columns, one for each button.
        GridLayout layout = new GridLayout(3, false);
        cmpContainer.setLayout(layout);
        layout.marginHeight = 0;
        WidgetFactory.createButton(cmpContainer, "增加材料 ", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                GJContentComposite.this.doAddMateAction(OperationType.ADD);
            }
        });

        WidgetFactory.createButton(cmpContainer, "替换材料 ", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                GJContentComposite.this.doAddMateAction(OperationType.REPLACE);
            }
        });

        WidgetFactory.createButton(cmpContainer, "删除材料 ", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                GJContentComposite.this.doDeleteMateAction();
            }
        });

        return cmpContainer;
    }

    /**
     * Reads the focused row rather than the selection and assumes the row data is a Content;
     * returns null when no row has focus.
     */
    private Material getSelMaterial() {
        Material selectMate = null;
        GridItem focusItem = this.grid.getFocusItem();
        if (null != focusItem) {
            selectMate = ((Content)focusItem.getData()).getMaterial();
        }
        return selectMate;

    }

    private void doDeleteMateAction() {
        int count = this.grid.getSelectionCount();
        if (count > 0) {
            String message = new StringBuilder("确认删除选中的").append(count).append("条材料？").toString();
            if (DialogAssistant.openConfirm(message)) {
                GridItem[] items = this.grid.getSelection();
                List<Content> delList = new ArrayList<Content>();
                // Only rows whose data is a Content are collected; other rows in the selection are
                // skipped.
                for (int i = 0; i < count; i++) {
                    if (items[i].getData() instanceof Content) {
                        delList.add((Content)items[i].getData());
                    }
                }
                // The first selected row index and the focus column are saved so that a nearby
                // cell can be reselected after the delete. For example, deleting rows 3 and 4 of 5
                // leaves 3 rows, so index 3 is clamped to 2. If no rows remain, the index becomes
                // -1 and nothing is selected.
                int index = this.grid.indexOf(items[0]);
                int colIndex = 0;
                GridColumn focusColumn = this.grid.getFocusColumn();
                if (null != focusColumn) {
                    colIndex = this.grid.indexOf(focusColumn);
                }
                // deleteContent already recalculates and notifies observers; the viewer refresh
                // then removes the deleted rows before reselection.
                this.deleteContent(delList);
                this.gridTreeViewer.refresh();

                if (index >= this.grid.getItemCount()) {
                    index = this.grid.getItemCount() - 1;
                }
                if (index >= 0) {
                    GridUtil.selectGridItem(this.gridTreeViewer, index, colIndex);
                }
            }
        } else {
            String message = "请选择要删除的材料";
            DialogAssistant.openInfomation(message);
        }
    }

    private void deleteContent(List<Content> delList) {
        // Removes each row from the quota, then recalculates and notifies once for the whole
        // batch.
        for (Content cont : delList) {
            this.gjQuota.delete(cont);
        }
        this.calcQuotaPrice();
        this.refresObserver();
    }

    /**
     * 重新计算成本构件组合综合单价
     */
    private void calcQuotaPrice() {
        // Requires applyItem to sit under a Project and gjQuota to be set.
        gjQuota.calc(((Project)applyItem.getRoot()).getProjectParam());
    }

    private void doAddMateAction(OperationType opType) {
        Material selectMate = this.getSelMaterial();
        // Replace needs a focused material, while add may open the dialog with no material
        // selected.
        if (selectMate == null && opType == OperationType.REPLACE) {
            DialogAssistant.openInfomation("请选择要替换的材料。");
            return;
        }
        if (this.editBCPDilalog == null) {
            this.editBCPDilalog = new AddBCPSubMaterialDialog(this, this.getShell(), selectMate, opType);
        } else {
            this.editBCPDilalog.setOperateType(opType);
        }
        // The dialog is positioned on the selected material each time before it is opened.
        this.editBCPDilalog.loacate(selectMate);
        this.editBCPDilalog.open();
    }

    @Override
    public Composite getCurrentComposite() {
        return this;
    }

    @Override
    public int insertSelection(Object element, OperationType operationType) {

        // Returns -1 whenever the insert is rejected or cancelled, and 0 once the row is written
        // and everything is recalculated.
        if (null == element || null == this.gjQuota) {
            return -1;
        }
        if (element instanceof MaterialDataModel) {
            //关联材料库时
            Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(applyItem, (MaterialDataModel)element);
            // When the library model maps to a material already in the project list, that material
            // is used from here on, so the duplicate and type checks apply to it.
            if (preAddMate != null) {
                //若该材料已存在项目材料列表项，则使用被关联的材料
                element = preAddMate;
            }
        }
        // 判断是否存在相同编码的材料
        String str = this.checkMateExist(element);
        if (str != null) {
            DialogAssistant.openInfomation(new StringBuilder("该构件已包含相同编码【").append(str).append("】材料。").toString());
            return -1;
        }
        // 构件组成内不能写入构件材料
        if (this.checkGJElement(element)) {
            DialogAssistant.openInfomation("不能在构件组成中添加构件材料！");
            return -1;
        }

        // 新增构成行
        Content cont = null;
        // Replace with a focused row asks for confirmation and then clears that row's material for
        // reuse. Replace without a focused row falls back to appending a new row, the same as add.
        if (OperationType.REPLACE == operationType) {
            GridItem focusItem = this.grid.getFocusItem();
            if (null != focusItem) {
                cont = (Content)focusItem.getData();
                String newMateName = null;
                if (element instanceof Material) {
                    newMateName = ((Material)element).getName();
                } else if (element instanceof MaterialDataModel) {
                    newMateName = ((MaterialDataModel)element).getName();
                }
                String message = new StringBuilder("确认替换材料[").append(cont.getName()).append("]?").toString();
                if (newMateName != null) {
                    message = new StringBuilder("确认将材料[").append(cont.getName()).append("]替换为[").append(newMateName)
                            .append("]?").toString();
                }
                if (!DialogAssistant.openConfirm(message)) {
                    return -1;
                }
                // The row stays in the quota with no material if the element below turns out to be
                // neither model nor material.
                cont.setMaterial(null);
            } else {
                cont = new Content();
                gjQuota.add(cont);
            }
        } else {
            cont = new Content();
            gjQuota.add(cont);
        }
        Project project = (Project)applyItem.getRoot();
        MaterialList mateList = project.getMaterialList();
        if (element instanceof com.drametia.atom.transfer.listing.model.MaterialDataModel) {
            MaterialDataModel mdm = (MaterialDataModel)element;
            IPriceFileSettingSupport support = null;
            // The price-file setting comes from applyItem when it supports it, and otherwise from
            // its owning UnitProject.
            if (applyItem instanceof IPriceFileSettingSupport) {
                support = (IPriceFileSettingSupport)applyItem;
            } else {
                support = (IPriceFileSettingSupport)applyItem.getOwnerByClass(UnitProject.class);
            }
            // Looks up the project material by number and type, then treats it as new when nothing
            // observes it yet, which records it once in addMaterials.
            Material material = mateList.getMaterial(mdm.getNumber(), mdm.getRCJType(), support);
            // 若为新添加材料，则登记
            if (material.getObserverList().isEmpty()) {
                addMaterials.add(material);
            }
            cont.setMaterial(material);
            // An update notification is raised from the row so that values depending on the new
            // material are refreshed before the quota price is recalculated.
            cont.calcNotify(cont, IMessage.MsgType.UPMSG_TYPE);
        } else if (element instanceof Material) {
            cont.setMaterial((Material)element);
            cont.calcNotify(cont, IMessage.MsgType.UPMSG_TYPE);
        }
        // 重新计算成本构件组合综合单价
        this.calcQuotaPrice();
        // 刷新
        GridUtil.refreshGrid(this.gridTreeViewer);
        // 通知主表编辑
        this.refresObserver();
        return 0;
    }

    private boolean checkGJElement(Object element) {
        if (element instanceof MaterialDataModel) {
            MaterialDataModel mdm = (MaterialDataModel)element;
            // Elements of type "G" are component materials and are refused, whether they come as a
            // library model or a project material.
            return "G".equals(mdm.getRCJType());
        } else if (element instanceof Material) {
            Material mate = (Material)element;
            return "G".equals(mate.getRCJType());
        }
        return false;
    }

    /**
     * 检查是否存在相同编码的材料
     *
     * @return 相同的材料编码
     */
    private String checkMateExist(Object element) {
        // 若无下级记录，则允许添加
        if (!gjQuota.hasChildren()) {
            // A quota with no rows cannot hold a duplicate.
            return null;
        }
        if (element instanceof MaterialDataModel) {
            String code = ((MaterialDataModel)element).getNumber();
            for (BaseItem bItem : gjQuota.getChildren()) {
                if (bItem instanceof Content) {
                    Content content = (Content)bItem;
                    // A library model's number is compared case-insensitively with each row's
                    // code, but the value reported back is the existing row's material code.
                    if (code.equalsIgnoreCase(content.getCode())) {
                        return content.getMaterial().getMateCode();
                    }
                }
            }
            return null;
        } else if (element instanceof Material) {
            for (BaseItem bItem : gjQuota.getChildren()) {
                if (bItem instanceof Content) {
                    // For a project material, the codes of both sides pass through
                    // StringUtil.getStringWhetherNull and are then compared exactly, including
                    // case.
                    String str1 = StringUtil.getStringWhetherNull(((Content)bItem).getMaterial().getMateCode());
                    String str2 = StringUtil.getStringWhetherNull(((Material)element).getMateCode());
                    if (str1.equals(str2)) {
                        return str1;
                    }
                }
            }
            return null;
        }
        return null;
    }

    private void refresObserver() {
        // Returns early when no observers are registered; otherwise each one is refreshed in
        // registration order.
        if (CollectionUtil.isEmpty(this.refreshObserver)) {
            return;
        }
        for (IRefreshable observer : this.refreshObserver) {
            observer.performRefresh();
        }
    }

}
