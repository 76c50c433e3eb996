/*
 * Grid panel for the batch-restore dialog that lists quotas whose fee category differs from the
 * default, with code, name, current-category and default-category columns. The bottom strip has
 * select-all and select-none buttons, which set the selected flag on each row's BaseItem data and
 * refresh the viewer. It also has two check boxes whose state is copied into fields that
 * BatchRestoreQFLBDialog reads when a restore runs. Rows are QuotaRestorQFLBItem objects passed in
 * through setInput, and setDataViewer maps column field names to their values.
 */
package com.drametia.atom.shell.quota.qflb;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * @function 批量恢复Composite
 */
public class BatchRestoreQFLBComposite extends BaseGridComposite {

    /**
     * Starts true to match the sync check box, which is ticked later with setSelection; SWT fires
     * no selection event for that call, so this field would otherwise not match the box.
     */
    private boolean isSynQuotaRate = true;
    /**
     * Starts false, matching the unticked include-other box; while it is false, the dialog drops
     * rows that fail the current-spec check before restoring.
     */
    private boolean containOtherQuota = false;

    public BatchRestoreQFLBComposite(Composite parent, int style, String schemeName) {
        super(parent, schemeName, style);
    }

    public boolean isSynQuotaRate() {
        return isSynQuotaRate;
    }

    public boolean isContainOtherQuota() {
        return containOtherQuota;
    }

    @Override
    public Composite createBottomPart(Composite parent) {
        Composite cmp = new Composite(parent, SWT.NONE);
        // Four columns so the two buttons and the two check boxes share one row.
        cmp.setLayout(new GridLayout(4, false));

        Button btnAll = new Button(cmp, SWT.FLAT);
        btnAll.setImage(ShareIcons.getIcons("全选.png"));

        btnAll.setText("全选");
        btnAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectAll();
            }

        });

        Button btnNone = new Button(cmp, SWT.FLAT);
        btnNone.setText("全不选");
        btnNone.setImage(ShareIcons.getIcons("全不选.png"));

        btnNone.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectNone();
            }

        });

        Button btnContainOther = new HButton(cmp, SWT.CHECK);
        btnContainOther.setText("含非本专业和补充定额");
        btnContainOther.setSelection(false);
        btnContainOther.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button btn = (Button) e.widget;
                // Read from the event widget at click time; the dialog reads this flag only when a
                // restore button is pressed.
                containOtherQuota = btn.getSelection();
            }
        });

        Button btnSynRate = WidgetFactory.createCheckButton(cmp, "同步修改独立取费定额费率", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button btn = (Button) e.widget;
                isSynQuotaRate = btn.getSelection();
            }
        });
        btnSynRate.setSelection(true);
        return cmp;
    }

    private void selectAll() {
        // Walks the grid's items rather than the input list; rows whose data is not a BaseItem are
        // left untouched.
        for (int i = 0; i < grid.getItemCount(); i++) {
            GridItem item = grid.getItem(i);
            if (item.getData() instanceof BaseItem) {
                ((BaseItem) item.getData()).setSelected(true);
            }
        }
        // The refresh makes the viewer redraw from the changed flags; without it the display keeps
        // showing the old state until something else refreshes it.
        gridTreeViewer.refresh();
    }

    private void selectNone() {
        // Same as selectAll, but clears the flag.
        for (int i = 0; i < grid.getItemCount(); i++) {
            GridItem item = grid.getItem(i);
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
        // Installs CommonContentProvider to feed the list given to setInput into the grid viewer.
        gridTreeViewer.setContentProvider(new CommonContentProvider());
    }

    public void setDataViewer() {
        // Registered only for QuotaRestorQFLBItem: 'code' and 'name' come from the wrapped quota,
        // 'curQFLB' and 'defQFLB' come from the row, and any other field falls back to the default
        // viewer. Rows built by BatchRestoreQFLBUtil.checkQuotas always carry a quota, so the
        // getQuota calls have a target.
        columnGenerator.registDataViewer(QuotaRestorQFLBItem.class, new EasyDataViewer() {
            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if (obj instanceof QuotaRestorQFLBItem) {
                    QuotaRestorQFLBItem item = (QuotaRestorQFLBItem) obj;
                    if ("code".equals(fieldName)) {
                        return item.getQuota().getCode();
                    } else if ("name".equals(fieldName)) {
                        return item.getQuota().getName();
                    } else if ("curQFLB".equals(fieldName)) {
                        return item.getCurQFLB();
                    } else if ("defQFLB".equals(fieldName)) {
                        return item.getDefQFLB();
                    }
                }
                return super.getFieldValue(obj, fieldName);
            }
        });
    }
}
