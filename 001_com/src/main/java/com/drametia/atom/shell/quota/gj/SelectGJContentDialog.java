/*
 * Lists component content records in a grid and lets the user pick one and tag it as component or
 * main material. The grid is filled from the list given to the constructor, with its first row
 * preselected. Double-clicking the grid or pressing the single 选择 button runs okPressed. okPressed
 * stores the chosen record after setting its material type from the radio buttons. Callers read
 * the result through getSelGJContentDataModel.
 */
package com.drametia.atom.shell.quota.gj;

import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class SelectGJContentDialog extends CommonDialog {

    /**
     * Stays null until okPressed runs. A caller sees null when the dialog is closed any other way.
     */
    private GJContentDataModel      selGJContentDataModel;

    private List<GJContentDataModel> gjContents;
    private BaseGridComposite        gjContentGridCmp;
    /**
     * Material type written onto the chosen record: "G" for 构件, "Z" for 主材. It starts as "G", so
     * choosing without touching the radios gives 构件.
     */
    private String                   clType = "G";                                                  // 默认构件

    public SelectGJContentDialog(Shell parentShell, List<GJContentDataModel> gjContents) {
        super(parentShell);
        this.gjContents = gjContents;
        // Clearing the SWT.CLOSE bit removes the title-bar close button, leaving 选择 as the way to
        // finish.
        setShellStyle(getShellStyle() & ~SWT.CLOSE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite cmpContainer = (Composite) super.createDialogArea(parent);
        cmpContainer.setLayout(new FillLayout());
        gjContentGridCmp = new BaseGridComposite(cmpContainer, "gjContentGridScheme.xml", SWT.NONE) {
            @Override
            protected void buildGridTreeViewer(Composite parent) {
                super.buildGridTreeViewer(parent);
                // With cell selection off, a click selects whole records instead of single cells.
                grid.setCellSelectionEnabled(false);
            }

            @Override
            protected void registerGridEvent() {
                super.registerGridEvent();
                grid.addMouseListener(new MouseListener() {

                    @Override
                    public void mouseUp(MouseEvent e) {
                    }

                    @Override
                    public void mouseDown(MouseEvent e) {
                    }

                    @Override
                    public void mouseDoubleClick(MouseEvent e) {
                        // A double-click anywhere on the grid confirms the row that is currently
                        // selected.
                        SelectGJContentDialog.this.okPressed();
                    }
                });
            }
        };
        gjContentGridCmp.registDataViewer(new EasyDataViewer(), GJContentDataModel.class);

        gjContentGridCmp.setInput(gjContents);

        // Preselecting the first record needs a non-empty list. GJServiceImpl opens this dialog
        // only when its query returned at least two records.
        gjContentGridCmp.getGridTreeViewer().setSelection(new StructuredSelection(gjContents.get(0)));

        return cmpContainer;
    }

    @Override
    protected void okPressed() {
        Grid grid = this.gjContentGridCmp.getGrid();
        // Takes the first selected row in on-screen order. When nothing is selected, it falls back
        // to the grid's first row.
        List<GridItem> selection = GridUtil.getSelectedItemsByUIOrder(this.gjContentGridCmp.getGridTreeViewer());
        if (CollectionUtil.isEmpty(selection)) {
            this.selGJContentDataModel = (GJContentDataModel) grid.getItem(0).getData();
        } else {
            this.selGJContentDataModel = (GJContentDataModel) selection.get(0).getData();
        }
 
        // The type is set on the record object itself, which is the same instance held in the list
        // passed in.
        selGJContentDataModel.setClType(this.clType);
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        return new Point(400, 350);
    }

    @Override
    protected Composite createLeftCustomButtonBar(Composite parent) {
        Composite composite = super.createLeftCustomButtonBar(parent);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridLayout layout = (GridLayout) composite.getLayout();
        // Three columns are added for the label and the two radio buttons created below, so all
        // three sit on one row.
        layout.numColumns += 3;
        Label msg = new Label(composite, SWT.NONE);
        msg.setText("材料类型：");
        WidgetFactory.createRadioButton(composite, "构件", buildTypeLicense(), true);
        WidgetFactory.createRadioButton(composite, "主材", buildTypeLicense());

        return composite;
    }

    private SelectionListener buildTypeLicense() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                if (widget instanceof Button) {
                    Button button = (Button) widget;
                    // SWT sends a selection event to the radio being cleared as well as to the one
                    // being set. Only the button that is now selected updates clType.
                    if (button.getSelection()) {
                        if ("构件".equals(button.getText())) {
                            clType = "G";
                        } else {
                            // Any radio other than 构件, here only 主材, maps to "Z".
                            clType = "Z";
                        }
                    }
                }
            }
        };
    }


    @Override
    protected Control createButtonBar(Composite parent) {
        return createCustomButtonBar(parent);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the only button. It is labelled 选择 and is the default button.
        createButton(parent, IDialogConstants.OK_ID, "选择", true);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("选择构件");
    }

    public GJContentDataModel getSelGJContentDataModel() {
        return selGJContentDataModel;
    }

}
