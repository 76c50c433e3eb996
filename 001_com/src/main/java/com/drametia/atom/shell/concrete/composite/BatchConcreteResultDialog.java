/*
 * Lists the quotas whose concrete conversion could not be carried out, each expanded to its
 * materials together with a reason. The constructor stores a Tuples that maps each quota to its
 * (material, reason) pairs. createDialogArea builds a tree grid whose top-level rows are the
 * quotas and whose child rows are those pairs, found again in the same Tuples. The button bar
 * offers an Excel export of the grid and an exit button.
 */
package com.drametia.atom.shell.concrete.composite;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * Description:[批量混凝土结果界面]
 */
public class BatchConcreteResultDialog extends CommonDialog {

    /**
     * 未处理完的所有定额及对应的混凝土信息
     */
    private Tuples<Quota, List<Tuple<Material, String>>> unDealQuotas;
    /**
     * Kept as a field so buttonPressed can export its grid; it is set only once createDialogArea
     * has run.
     */
    private BaseGridComposite gridCmp;

    /**
     * @param parentShell
     * @param unDealQuotas
     */
    public BatchConcreteResultDialog(Shell parentShell, Tuples<Quota, List<Tuple<Material, String>>> unDealQuotas) {
        super(parentShell);
        // Stored as given. It serves both as the grid input and as the source searched for each
        // quota's children.
        this.unDealQuotas = unDealQuotas;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite cmpContainer = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        cmpContainer.setLayout(gridLayout);
        HLabel lblMsg = new HLabel(cmpContainer, SWT.NONE);
        lblMsg.setText("无法执行砼换算定额:");
        // The scheme file defines the columns, while this anonymous grid supplies the row viewers
        // and the content provider and builds no top or bottom part.
        gridCmp = new BaseGridComposite(cmpContainer, "batchConcreteResultGridScheme.xml", SWT.NONE) {
            @Override
            public void setDataViewer() {
                columnGenerator.registDataViewer(Quota.class, new EasyDataViewer() {

                    @Override
                    public Object getFieldValue(Object obj, String fieldName) {
                        if (obj instanceof Quota) {
                            // Quota rows leave the reason column blank, so reasons appear only on
                            // their material rows.
                            if ("cause".equals(fieldName)) {
                                return "";
                            }
                        }
                        return super.getFieldValue(obj, fieldName);
                    }
                });
                columnGenerator.registDataViewer(Tuple.class, new EasyDataViewer() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public Object getFieldValue(Object obj, String fieldName) {
                        // Child rows are (material, reason) pairs. Code, name and spec come from
                        // the material, and cause comes from the right side; any other field falls
                        // back to the plain viewer on the Tuple.
                        if (obj instanceof Tuple) {
                            Tuple<Material, String> data = (Tuple<Material, String>) obj;
                            Material material = data.left();
                            if ("code".equals(fieldName)) {
                                return material.getDispCode();
                            }
                            if ("name".equals(fieldName)) {
                                return material.getName();
                            }
                            if ("cause".equals(fieldName)) {
                                return data.right();
                            }
                            if ("mspec".equals(fieldName)) {
                                return material.getMspec();
                            }
                        }
                        return super.getFieldValue(obj, fieldName);
                    }
                });

            }

            @Override
            public void setContentProvider() {
                gridTreeViewer.setContentProvider(new CommonContentProvider() {

                    @Override
                    public Object[] getChildren(Object parentElement) {
                        // Children are matched by identity (==), not equals, so the quota must be
                        // the same object held in unDealQuotas. The first matching entry wins, and
                        // when nothing matches the base provider answers.
                        if (parentElement instanceof Quota) {
                            Quota quota = (Quota) parentElement;
                            List<Tuple<Quota, List<Tuple<Material, String>>>> tuples = unDealQuotas.getTuples();
                            for (Tuple<Quota, List<Tuple<Material, String>>> tuple : tuples) {
                                if (tuple.left() == quota) {
                                    return tuple.right().toArray(new Object[0]);
                                }
                            }
                        }
                        return super.getChildren(parentElement);
                    }

                    @Override
                    public boolean hasChildren(Object element) {
                        // Every element reports children, including the pair rows, whose
                        // getChildren then goes to the base provider.
                        return true;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Object[] getElements(Object input) {
                        // The Tuples input yields its quotas, in the order given by lefts(), as
                        // the top-level rows.
                        if (input instanceof Tuples) {
                            List<Quota> lefts = ((Tuples<Quota, List<Tuple<Material, String>>>) input).lefts();
                            return lefts.toArray(new Object[0]);
                        }
                        return super.getElements(input);
                    }

                });
            }

            @Override
            public Control createTopPart(Composite parent) {
                return null;
            }

            @Override
            public Composite createBottomPart(Composite parent) {
                return null;
            }

            @Override
            public void setInput(Object data) {
                super.setInput(data);
                // Expanded right after the input is set, so every quota's materials are visible at
                // once.
                gridTreeViewer.expandAll();
            }
        };
        gridCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
        gridCmp.setInput(unDealQuotas);
        return cmpContainer;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // SKIP_ID is reused as the export button's id; buttonPressed intercepts it.
        Button createButton = createButton(parent, IDialogConstants.SKIP_ID, "导出Excel", false);
        createButton.setImage(ShareIcons.getIcons("Excel.png"));
        Button button = createButton(parent, IDialogConstants.OK_ID, "退出", true);
        button.setImage(ShareIcons.getIcons("关闭s.png"));
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.SKIP_ID) {
            // Exports the grid as displayed. Returning here skips super, so the dialog stays open
            // after the export.
            GridUtil.grid2Excel(gridCmp.getGrid());
            return;
        }
        // Every other id, including OK from the exit button, goes to the default handling.
        super.buttonPressed(buttonId);
    }

    @Override
    protected void configureShell(Shell newShell) {
        newShell.setText("批量砼换算");
        super.configureShell(newShell);
    }

    @Override
    protected Point getInitialSize() {
        // Fixed initial size of 700 by 500 pixels, used instead of a computed default.
        return new Point(700, 500);
    }

}
