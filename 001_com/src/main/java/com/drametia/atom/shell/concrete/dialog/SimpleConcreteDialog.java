/*
 * Shows a small borderless, non-blocking pop-up for the simplified concrete conversion of one
 * quota, placed at the listing grid's focused cell when a grid is given. The constructor loads the
 * quota's concrete materials; the body composite is built only if there are any, and the button
 * bar then links Apply to its validation messages through msgChange. With a grid, the dialog
 * collects the convertible quotas under the grid's current cost item so Previous/Next can step
 * through them, swapping quota, materials and position in place. Apply and Close both refresh the
 * grid, and losing activation acts as Close.
 */
package com.drametia.atom.shell.concrete.dialog;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.concrete.composite.SimpleConcreteComposite;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class SimpleConcreteDialog extends CommonDialog implements INotifyMsgChangeListener {

    // 当前操作的定额
    protected Quota quota;

    // 混凝土材料
    private List<Material> concreteMaterial;

    // 错误提示
    private Label lblAdjustMsg;
    // 主体区域
    private SimpleConcreteComposite concreteComposite;
    /**
     * Kept so the shell position can be computed from its bounds and the shell reached when
     * stepping.
     */
    private Composite cmpbody;

    /**
     * Enabled only while the body composite reports no validation message; see msgChange.
     */
    private Button btnApply;

    // 用于刷新
    protected ListingGridComposite listingGridComposite;

    /**
     * Setting the grid this way enables refresh and positioning but leaves concreteQuotaList null,
     * so Previous/Next stay disabled.
     */
    public void setListingGridComposite(ListingGridComposite listingGridComposite) {
        this.listingGridComposite = listingGridComposite;
    }

    // 下一条
    private Button btnNextQuota;
    // 上一条
    private Button btnLastQuota;

    // 可换算的定额 列表
    private List<Quota> concreteQuotaList;
    // 索引
    private int curIndex;

    /**
     * setDialogStyle runs here, before any subclass constructor body, so overrides must not depend
     * on subclass fields; materials are fetched once for the initial quota.
     */
    public SimpleConcreteDialog(Shell parentShell, Quota quota) {
        super(parentShell);
        this.setDialogStyle();
        this.quota = quota;
        this.concreteMaterial = ConcreteAdjustUtil.getSimpleConcreteMaterial(quota);
    }

    /**
     * 设置样式
     */
    protected void setDialogStyle() {
        // 既可以关闭，又可以继续操作
        setBlockOnOpen(false);
        // NO_TRIM drops the title bar and its close box, so the dialog is dismissed through Close,
        // Apply or losing activation.
        setShellStyle(SWT.BORDER | SWT.NO_TRIM);
    }

    // 带清单表格的构造
    public SimpleConcreteDialog(Shell parentShell, Quota quota, ListingGridComposite listingGridComposite) {
        this(parentShell, quota);
        this.listingGridComposite = listingGridComposite;
        // 几个上一条、下一条按钮需要
        concreteQuotaList = getConcreteList();
        // indexOf gives -1 when the quota is not in the filtered list; switchLastQuota ignores
        // Previous in that case because curIndex <= 0.
        curIndex = concreteQuotaList.indexOf(quota);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        cmpbody = (Composite) super.createDialogArea(parent);
        cmpbody.setLayout(new GridLayout(1, false));

        // 有混凝土材料时才创建主体区域
        if (concreteMaterial != null && !concreteMaterial.isEmpty()) {
            // Without materials no composite exists, which createButtonBar relies on to keep Apply
            // disabled and skip listener registration.
            concreteComposite = new SimpleConcreteComposite(cmpbody, quota, concreteMaterial, SWT.NULL);
            concreteComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        return cmpbody;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Listener setup is a separate hook so subclasses can change it.
        addListener2ConfigShell(newShell);
    }

    // 配置Shell时添加事件监听
    protected void addListener2ConfigShell(Shell newShell) {
        // 窗口失去激活时-行为同关闭
        newShell.addListener(SWT.Deactivate, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Deactivation goes through cancelPressed so the grid is refreshed just as on
                // Close.
                cancelPressed();
            }
        });
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Composite cmpContainer = new Composite(parent, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Starts at three columns for the label and the two arrow buttons; JFace createButton adds
        // one column per button, so Apply and Close join the same row.
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        cmpContainer.setLayout(gridLayout);

        // 显示错误信息的label
        lblAdjustMsg = new Label(cmpContainer, SWT.CENTER);
        // 水平填充、垂直居中
        lblAdjustMsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        lblAdjustMsg.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
        lblAdjustMsg.setForeground(ResourceManager.getColor(0, 0, 255));
        lblAdjustMsg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // 上一条
        btnLastQuota = new Button(cmpContainer, SWT.NONE);
        btnLastQuota.setImage(ShareIcons.getIcons("上一个.png"));
        btnLastQuota.setToolTipText("上一条可精简化换算的定额");
        btnLastQuota.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switchLastQuota();
            }
        });

        // 下一条
        btnNextQuota = new Button(cmpContainer, SWT.NONE);
        btnNextQuota.setImage(ShareIcons.getIcons("下一个.png"));
        btnNextQuota.setToolTipText("下一条可精简化换算的定额");
        btnNextQuota.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switchNextQuota();
            }
        });

        // 设置可用性
        setLastAndNextBtnEnable();

        // OK_ID routes the click to okPressed.
        btnApply = super.createButton(cmpContainer, IDialogConstants.OK_ID, "换算", false);
        GridData data = new GridData(SWT.END, SWT.CENTER, false, false);
        data.heightHint = 25;
        btnApply.setLayoutData(data);
        // 验证可用性
        btnApply.setEnabled(concreteComposite != null && concreteComposite.canAdjust());

        // Close shares Apply's layout data, giving it the same height hint of 25 and right
        // alignment.
        Button btnCancel = super.createButton(cmpContainer, IDialogConstants.CANCEL_ID, "关闭", false);
        btnCancel.setLayoutData(data);

        // 添加界面中验证逻辑
        if (concreteComposite != null) {
            // Registered after btnApply exists so the first message from the composite can toggle
            // it.
            doAddTo(concreteComposite);
        }

        return cmpContainer;
    }

    @Override
    protected void okPressed() {
        // Reached only with a composite: without one Apply starts disabled and no listener is
        // registered that could enable it.
        concreteComposite.doAdjustConcrete();
        // 做了调整，这里刷新所有的页面
        refreshListingGridComposite();
        // When the global option is off the dialog stays open for further conversions; okPressed
        // does not call super, so nothing else closes it here.
        if (GlobalParamsUtils.getRemenberCloseConDialog(true)) {
            this.close();
        }
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // 定位到当前焦点单元格
        if (listingGridComposite != null) {
            // Position is the grid's focused cell, adjusted using the body's bounds; without a
            // grid JFace default placement applies.
            Rectangle bounds = cmpbody.getBounds();
            return GridUtil.getFocusCellPoint(listingGridComposite.getGrid(), bounds);
        }
        return super.getInitialLocation(initialSize);
    }

    @Override
    protected Point getInitialSize() {
        // Fixed 460 x 140 pixels; SimpleConcreteDialogEx enlarges it for its extra controls.
        return new Point(460, 140);
    }

    /**
     * 验证输入
     */
    public void doAddTo(Object source) {
        ((INotifyMsgProvider) source).addNotifyMsgListener(this);
    }

    @Override
    public void msgChange(String msg) {
        // btnApply可能尚未创建
        if (null != btnApply) {
            // A null or empty message enables Apply; any other text disables it.
            btnApply.setEnabled(StringUtil.isStringEmptyOrNull(msg));
        }
    }

    /**
     * 对于取消操作，刷新下
     */
    @Override
    protected void cancelPressed() {
        // The dialog closes first, then the grid refresh runs.
        super.cancelPressed();
        refreshListingGridComposite();
    }

    public void refreshListingGridComposite() {
        // 没有清单表格时不用刷新
        if (null != listingGridComposite) {
            // Clears the selection, refreshes the tree viewer and notifies observers so conversion
            // results appear in the grid.
            listingGridComposite.getGrid().deselectAll();
            listingGridComposite.getGridTreeViewer().refresh();
            listingGridComposite.updateObservers();
        }
    }

    /**
     * 根据方法，修改界面btn相关的可用性
     *
     */
    private void setLastAndNextBtnEnable() {
        // The two-argument constructor path leaves the list null, so stepping is impossible.
        if (concreteQuotaList == null) {
            btnLastQuota.setEnabled(false);
            btnNextQuota.setEnabled(false);
            return;
        }
        // Otherwise each button is disabled only at its end: with three quotas, curIndex 1 leaves
        // both enabled and curIndex 2 disables Next; with an empty list curIndex -1 equals size -
        // 1, so Next is disabled.
        if (curIndex == 0) {
            btnLastQuota.setEnabled(false);
        }
        if (curIndex == concreteQuotaList.size() - 1) {
            btnNextQuota.setEnabled(false);
        }
    }

    /**
     * 针对上一条
     */
    private void switchLastQuota() {
        // Also covers curIndex -1 when the opening quota was not in the list.
        if (curIndex <= 0) {
            return;
        }
        curIndex--;
        if (curIndex == 0) {
            btnLastQuota.setEnabled(false);
        }
        // After moving back there is always a later item, so Next is re-enabled.
        if (!btnNextQuota.getEnabled()) {
            btnNextQuota.setEnabled(true);
        }
        refreash();
    }

    /**
     * 针对下一条
     */
    private void switchNextQuota() {
        // The list is non-null here because Next is disabled whenever it is null.
        if (curIndex >= concreteQuotaList.size() - 1) {
            return;
        }
        curIndex++;
        if (curIndex == concreteQuotaList.size() - 1) {
            btnNextQuota.setEnabled(false);
        }
        // After moving forward there is always an earlier item, so Previous is re-enabled.
        if (!btnLastQuota.getEnabled()) {
            btnLastQuota.setEnabled(true);
        }
        refreash();
    }

    /**
     * 获取可以删选替换的定额
     */
    private List<Quota> getConcreteList() {
        // Source order is kept and defines the Previous/Next order; only quotas with concrete
        // material that support simple conversion are added.
        List<Quota> quotas = new ArrayList<Quota>();
        // 章节的话，取章节下所有相关定额
        CostItem costItem = listingGridComposite.getCostItem();
        // A caption contributes all its related quotas rather than its direct children.
        if (costItem instanceof Caption) {
            Caption caption = (Caption) costItem;
            List<Quota> allQuotas = caption.getRelatedQuotaChildren();

            for (Quota quota : allQuotas) {
                if (ConcreteAssistant.hasConcreteMaterial(quota)) {
                    if (ConcreteAdjustUtil.isSupportSimpleConcreteAdj(quota)) {
                        quotas.add(quota);
                    }
                }
            }
            return quotas;
        }
        // 其它情况取子项中的定额
        List<BaseItem> baseItems = costItem.getChildItemByClass(Quota.class);
        for (BaseItem baseItem : baseItems) {
            // Items returned by class are still checked with instanceof before the cast.
            if (baseItem instanceof Quota) {
                Quota quota = (Quota) baseItem;
                if (ConcreteAssistant.hasConcreteMaterial(quota)) {
                    // 符合简单换算的
                    if (ConcreteAdjustUtil.isSupportSimpleConcreteAdj(quota)) {
                        quotas.add(quota);
                    }
                }
            }
        }

        return quotas;
    }

    /**
     * 刷新基本
     */
    private void refreash() {
        // Loads the selected quota and its materials into the dialog's state before the UI is
        // updated.
        quota = concreteQuotaList.get(curIndex);
        concreteMaterial = ConcreteAdjustUtil.getSimpleConcreteMaterial(quota);
        // Highlights the new quota in the grid through the grid's observer container.
        Locator.hightlightItem(quota, listingGridComposite.getObserverContainer());

        // The existing composite is updated in place instead of being rebuilt.
        concreteComposite.setQuotaAndMaterials(quota, concreteMaterial);
        // Moves the shell to the grid's focused cell, computed the same way as the initial
        // location.
        cmpbody.getShell().setLocation(GridUtil.getFocusCellPoint(listingGridComposite.getGrid(), cmpbody.getBounds()));
    }
}
