/*
 * Builds the grid panel of the restore dialog, which shows quota rows with their default-rate
 * children as an expanded tree. A data viewer is registered for each row class: QuotaItem shows
 * code, name and QFLB and accepts edits to its selected flag, and QuotaDefRateItem shows the
 * current and default rates at 3 places. A bottom bar has select-all and select-none buttons that
 * set the selected flag on every grid row. It also has a check box whose state lives in
 * containOtherQuota, which the dialog reads when it gathers items to restore.
 */
package com.drametia.atom.shell.quota.rate;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.speclisting.QuotaItemGridRowRender;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class RestoreQuotaDefRateComposite extends BaseGridComposite {

    /**
     * Read by the dialog at restore time; when false, only quotas accepted by
     * QuotaDefSingleton.isCurSpec are gathered.
     */
    private boolean containOtherQuota = false;


    /**
     * The starting check box value is computed once here from the active project and changes
     * afterwards only through the check box.
     */
    public RestoreQuotaDefRateComposite(Composite parent, int style, String schemeName) {
        super(parent, schemeName, style);
        grid.setRowHeaderRenderer(new QuotaItemGridRowRender());
        containOtherQuota = is17CostQuota();
    }

    /**
     * With no active project this returns false, so the check box starts cleared.
     */
    private boolean is17CostQuota() {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project == null) {
            return false;
        }
        return CostQuotaUtil.is17CostQuota(project);
    }

    public boolean isContainOtherQuota() {
        return containOtherQuota;
    }

    @Override
    public Composite createBottomPart(Composite parent) {
        Composite cmp = new Composite(parent, SWT.NONE);
        cmp.setLayout(new GridLayout(3, false));

        Button btnAll = new Button(cmp, SWT.FLAT);
        btnAll.setImage(ShareIcons.getIcons("全选.png"));
        btnAll.setText("全选");
        btnAll.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                selectAll();
            }
        });

        Button btnNone = new Button(cmp, SWT.FLAT);
        btnNone.setText("全不选");
        btnNone.setImage(ShareIcons.getIcons("全不选.png"));
        btnNone.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                selectNone();
            }
        });

        Button btnContainOther = new HButton(cmp, SWT.CHECK);
        btnContainOther.setText("含非本专业和补充定额");
        btnContainOther.setSelection(containOtherQuota);

        // Only the field is updated and nothing is reloaded, because the flag matters only when a
        // restore button gathers items.
        btnContainOther.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                Button btn = (Button) e.widget;
                containOtherQuota = btn.getSelection();
            }
        });

        return cmp;
    }

    /**
     * Sets the flag on each grid row whose data is a BaseItem. A QuotaItem also passes it to its
     * children, and refresh is needed for the new check state to be drawn.
     */
    private void selectAll() {
        GridItem item;
        for (int i = 0; i < grid.getItemCount(); i++) {
            item = grid.getItem(i);
            if (item.getData() instanceof BaseItem) {
                ((BaseItem) item.getData()).setSelected(true);
            }
        }
        gridTreeViewer.refresh();
    }

    /**
     * Same walk as selectAll with false.
     */
    private void selectNone() {
        GridItem item;
        for (int i = 0; i < grid.getItemCount(); i++) {
            item = grid.getItem(i);
            if (item.getData() instanceof BaseItem) {
                ((BaseItem) item.getData()).setSelected(false);
            }
        }
        gridTreeViewer.refresh();
    }

    @Override
    public Composite createTopPart(Composite parent) {
        return null;
    }

    public void setContentProvider() {
        gridTreeViewer.setContentProvider(new ViewContentProvider());
    }

    /**
     * Maps grid column field names to values for each row class; field names not handled here fall
     * through to the EasyDataViewer default.
     */
    public void setDataViewer() {
        columnGenerator.registDataViewer(QuotaItem.class, new EasyDataViewer() {

            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if (obj instanceof QuotaItem) {
                    QuotaItem item = (QuotaItem) obj;
                    if ("code".equals(fieldName)) {
                        return item.getCode();
                    } else if ("name".equals(fieldName)) {
                        return item.getName();
                    } else if ("QFLB".equals(fieldName)) {
                        return item.getQFLB();
                    }
                }
                return super.getFieldValue(obj, fieldName);
            }

            // Only the selected column of a quota row is editable here. QuotaItem.setSelected also
            // flips its children, so TABLE asks for the whole table to redraw rather than one row.
            // Other edits return null.
            @Override
            public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
                if (obj instanceof QuotaItem) {
                    QuotaItem qItem = (QuotaItem) obj;
                    if ("selected".equals(fieldName)) {
                        qItem.setSelected((Boolean) element);
                        return AbstractDataViewer.RefreshType.TABLE;
                    }
                }
                return null;

            }

        });

        columnGenerator.registDataViewer(QuotaDefRateItem.class, new EasyDataViewer() {

            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if (obj instanceof QuotaDefRateItem) {
                    QuotaDefRateItem rItem = (QuotaDefRateItem) obj;

                    if ("code".equals(fieldName)) {
                        return rItem.getCode();
                    } else if ("name".equals(fieldName)) {
                        return rItem.getName();
                    } else if ("rate".equals(fieldName)) {
                        // Rounding to 3 places through FuncMath.roundFloatTo affects only the
                        // displayed value; the item's stored rate is untouched.
                        return FuncMath.roundFloatTo(rItem.getRate(), 3);
                    } else if ("defRate".equals(fieldName)) {
                        // getDefRate evaluates the rule text again each time this cell is drawn,
                        // as a number or an expression.
                        return FuncMath.roundFloatTo(rItem.getDefRate(), 3);
                    }
                }
                return super.getFieldValue(obj, fieldName);
            }

        });
    }

    /**
     * Expanding after every input change, including the reload after a restore, keeps each quota's
     * rate rows visible.
     */
    @Override
    public void setInput(Object data) {
        super.setInput(data);
        gridTreeViewer.expandAll();
    }
}
