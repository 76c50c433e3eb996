/*
 * Shows the standard-quota adjustment rows of a quota under a toolbar, and turns the rows the user
 * ticked into one adjustment command. The toolbar drives the inner QueryStdQuotaAdjustComposite to
 * tick or untick all rows and to move rows up or down. setQuota hands the quota to that inner
 * composite. notifyRelativeComposite records which existing adjustment is being edited.
 * modifyAdjust and addAdjust then collect the ticked rows, write the remark into each expression,
 * gather every row name and execute a QuotaDetailStdAdjustCommand, returning whether it succeeded.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.shell.quotaconv.QueryStdQuotaAdjustComposite;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/********************************************
 * 类名称：QuotaStdAdjComposite<br>
 * 类描述：标准额调整组件
 *********************************************/
public class QuotaStdAdjComposite extends CommandComposite implements IAdjustDetailComposite {

    /**
     * 标准额调整组件
     */
    private QueryStdQuotaAdjustComposite stdAdjComposite;
    private Quota                        quota;
    /**
     * Index of the adjustment being edited, set by notifyRelativeComposite. -1 means none is being
     * edited, and then modifyAdjust adds a new adjustment instead.
     */
    private int                          adjIndex = -1;

    public QuotaStdAdjComposite(Composite parent, int style) {
        super(parent, style);
        createStdAdjPart(this);
    }

    private void createStdAdjPart(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        createToolbar(container);

        // The quota field is still null here because the constructor builds the widgets before any
        // setQuota call. The real quota reaches the inner composite later through setQuota.
        stdAdjComposite = new QueryStdQuotaAdjustComposite(container, quota, SWT.NONE);
        stdAdjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

    }

    private void createToolbar(Composite container) {

        ToolBar toolBar = WidgetFactory.createToolBar(container);
        WidgetFactory.createToolItem(toolBar, "全选", ShareIcons.getIcons("全选.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stdAdjComposite.markSelect(true);
            }
        });
        WidgetFactory.createToolItem(toolBar, "全不选", ShareIcons.getIcons("全不选.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stdAdjComposite.markSelect(false);
            }
        });
        WidgetFactory.createToolItem(toolBar, "上移", ShareIcons.getIcons("上移.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stdAdjComposite.move(true);
            }
        });
        WidgetFactory.createToolItem(toolBar, "下移", ShareIcons.getIcons("下移.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stdAdjComposite.move(false);
            }
        });
    }

    @Override
    public void setQuota(Quota quota) {
        // The quota must arrive here before modifyAdjust or addAdjust run, because every command
        // is built from this field.
        this.quota = quota;
        stdAdjComposite.setQuota(quota);
    }

    @Override
    public void setContent(Content content) {
        // 标准额调整组件无需CONTENT信息
    }

    @Override
    public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
        // Only the index is kept. It stays in effect for every later modifyAdjust call until
        // another notification replaces it.
        this.adjIndex = adjIndex;
    }

    @Override
    public boolean modifyAdjust(String remark) {
        // With no recorded index there is nothing to replace, so the call is handled as an add.
        if (adjIndex == -1) {
            return addAdjust(remark);
        }
        List<StdAdjustDataModel> stdAdjusts = getSelectedStdAdjusts(remark);
        Set<String> names = getAllStdNames();

        // The command gets the names of all rows, not only the ticked ones, along with the ticked
        // adjustments and the index of the adjustment to replace.
        Result result = execute(new QuotaDetailStdAdjustCommand(quota, names, stdAdjusts, adjIndex));
        return result.success();
    }

    @Override
    public boolean addAdjust(String remark) {
        List<StdAdjustDataModel> stdAdjusts = getSelectedStdAdjusts(remark);
        Set<String> names = getAllStdNames();

        // -1 tells the command that no existing adjustment is replaced.
        Result result = execute(new QuotaDetailStdAdjustCommand(quota, names, stdAdjusts, -1));
        return result.success();
    }

    /**
     * Returns the ticked rows, with the remark written into each expression when a remark is
     * given. For example, remark "r1" and expression "A*1.1" give "#r1;A*1.1". The models are
     * updated in place through setExpr. When the remark is empty, the list comes back unchanged.
     */
    private List<StdAdjustDataModel> getSelectedStdAdjusts(String remark) {
        List<StdAdjustDataModel> stdAdjusts = stdAdjComposite.getSelectedStdAdjusts();
        if (!StringUtil.isEmpty(remark)) {
            String expr;
            for (StdAdjustDataModel std : stdAdjusts) {
                expr = std.getExpr();
                expr = new StringBuilder("#").append(remark).append(";").append(expr).toString();
                std.setExpr(expr);
            }
            return stdAdjusts;
        } else {
            return stdAdjusts;
        }
    }

    /**
     * Puts the name of every row, ticked or not, into a set, so a duplicate name appears only
     * once. An empty list yields an empty set rather than null.
     */
    public Set<String> getAllStdNames() {
        List<StdAdjustDataModel> allList = stdAdjComposite.getStdAdjustDataModels();
        Set<String> names = new HashSet<String>();
        if (!CollectionUtil.isEmpty(allList)) {
            for (StdAdjustDataModel sdm : allList) {
                names.add(sdm.getName());
            }
            return names;
        } else {
            return names;
        }

    }

}
