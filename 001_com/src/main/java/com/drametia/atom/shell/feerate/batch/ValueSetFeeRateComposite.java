/*
 * Builds a panel for editing fee-rate values: a toolbar row, a read-only scheme-name combo, and a
 * grid of FeeRateDictOption rows whose "value" cells accept only non-negative numbers. The
 * constructor follows a fixed order. It creates the widgets, then a ValueSetFeeRateCompositeCtrl
 * bound to this panel, then the action group that fills the toolbar and supplies the save and
 * delete actions. It then loads the combo and grid through the controller and adds listeners last.
 * Scheme selection and save-button state are handled by the controller: the combo listener comes
 * from it, and every grid repaint calls it to re-check the save button.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.FormatDateDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ValueSetFeeRateComposite extends Composite {
    /**
     * Column layout scheme loaded by ColumnPropertyPersistent; it must define a column keyed
     * "value", since createMidComposite looks that column up to attach editing support.
     */
    private static String GRID_FILE_NAME = "bathSetFeeRateGridScheme2.xml";
    private Combo nameCombo;
    private ValueSetFeeRateCompositeCtrl ctrl;
    private GridTreeViewer gridTreeViewer;
    private Grid grid;
    private ColumnGenerator columnGenerator;
    private GridViewerColumn valueColumn;
    /**
     * Taken from the action group after it is built, so both stay null until the constructor
     * reaches that step.
     */
    private BacthSetFeeRateActionGroup.SaveAction saveAction;
    private BacthSetFeeRateActionGroup.DeleteAction deleteAction;
    private Composite toolbarComposite;

    /**
     * Create the composite
     *
     * @param parent
     * @param style
     */
    public ValueSetFeeRateComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout());
        toolbarComposite = new Composite(this, SWT.NONE);
        toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        toolbarComposite.setLayout(new GridLayout(5, false));
        createTopComposite(this);
        createMidComposite(this);
        // The controller is created only after createTopComposite and createMidComposite, so
        // nameCombo and gridTreeViewer already exist when this panel is passed to it.
        ctrl = new ValueSetFeeRateCompositeCtrl(this);

        // The action group needs both the controller and the toolbar composite, so it cannot be
        // built before either of them.
        BacthSetFeeRateActionGroup actionGroup = new BacthSetFeeRateActionGroup(ctrl, toolbarComposite);
        actionGroup.createToolbarComposite(false);
        saveAction = actionGroup.getSaveAction();
        deleteAction = actionGroup.getDeleteAction();
        // Data is loaded before addListener runs, so the combo selection listener is attached only
        // after the controller has filled the combo.
        fillData();

        addListener();
    }

    private void addListener() {
        nameCombo.addSelectionListener(ctrl.nameComboSeleted());
        // Every repaint of the grid re-evaluates the save button through the controller, so its
        // state follows edits and refreshes without explicit calls.
        gridTreeViewer.getGrid().addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                ctrl.judgeSaveButton();
            }
        });
    }

    private void createTopComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        composite.setLayout(new GridLayout(4, false));
        Label labelName = new Label(composite, SWT.NONE);
        labelName.setText("方案名称");
        nameCombo = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);
        // Up to 10 scheme names are shown in the drop-down before it scrolls.
        nameCombo.setVisibleItemCount(10);
        nameCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    @SuppressWarnings("rawtypes")
    private void createMidComposite(Composite parent) {
        gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        //支持自定义事件
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(this.gridTreeViewer);
        grid = gridTreeViewer.getGrid();
        grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme(GRID_FILE_NAME);
        columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
        columnGenerator.registDataViewer(FeeRateDictOption.class, new FormatDateDataViewer());
        columnGenerator.generateColumns();
        gridTreeViewer.setContentProvider(new CommonContentProvider());
        // The viewer for the "value" column from the scheme file; setEditingSupport dereferences
        // it, so the scheme must contain that key.
        valueColumn = columnGenerator.getColumnViewers().get("value");

        setEditingSupport();

        grid.setLinesVisible(true);
        grid.setHeaderVisible(true);
        // Cell selection lets a single value cell be chosen and edited rather than a whole row.
        grid.setCellSelectionEnabled(true);
        grid.setRowHeaderVisible(true);

    }

    @SuppressWarnings("unchecked")
    private void setEditingSupport() {
        valueColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "value", columnGenerator.getDataViewers()) {
            @Override
            public Object getValue(Object element) {
                FeeRateDictOption rateItemModel = (FeeRateDictOption) element;
                // A null value, or one whose string form is empty, shows as an empty cell;
                // otherwise the stored number is shown as text, e.g. 0.5 becomes "0.5".
                if (rateItemModel.getValue() == null || rateItemModel.getValue().toString().equals("")) {
                    return "";
                }
                return String.valueOf(rateItemModel.getValue());
            }

            @Override
            public void setValue(Object element, Object value) {
                // Non-String editor values leave the model unchanged, but the grid is still
                // deselected and refreshed below.
                if (value instanceof String) {
                    FeeRateDictOption rateItemModel = (FeeRateDictOption) element;
                    String toSetValue = (String) value;
                    // A blank or whitespace-only entry clears the value to null rather than
                    // storing zero.
                    if (toSetValue == null || toSetValue.trim().equals("")) {
                        rateItemModel.setValue(null);
                    } else {
                        try {
                            // Parsing goes through Double.valueOf: "3.5" is stored as 3.5; "abc"
                            // raises NumberFormatException and the value is cleared with a
                            // message; "-1" parses but is rejected below.
                            double dbV = Double.valueOf(toSetValue).doubleValue();
                            // A negative number is turned into a RemoteBusinessException so that
                            // it shares the catch path that clears the value and shows the
                            // message.
                            if (dbV < 0)
                                throw new RemoteBusinessException("请输入非负数。");
                            rateItemModel.setValue(dbV);
                        } catch (NumberFormatException e) {
                            rateItemModel.setValue(null);
                            DialogAssistant.openInfomation("输入值为非法数字。");
                        } catch (RemoteBusinessException be) {
                            rateItemModel.setValue(null);
                            DialogAssistant.openInfomation(be.getMessage());
                        }
                    }
                }
                // Clearing the selection and refreshing redraws the row with the new or cleared
                // value, and the repaint also triggers the save-button check.
                gridTreeViewer.getGrid().deselectAll();
                getViewer().refresh();
            }

            @Override
            public boolean canEdit(Object element) {
                // Every row is editable; the checks above handle invalid input.
                return true;
            }
        });
    }

    /**
     * 填充数据
     */
    void fillData() {
        // The scheme names are filled before the grid data is loaded.
        ctrl.fillNameCombo();
        ctrl.fillData();
    }

    public GridTreeViewer getGridTreeViewer() {
        return gridTreeViewer;
    }

    public ColumnGenerator getColumnGenerator() {
        return columnGenerator;
    }

    public void setColumnGenerator(ColumnGenerator columnGenerator) {
        // Only the reference is replaced; valueColumn and the columns already built in the grid
        // stay as they were created.
        this.columnGenerator = columnGenerator;
    }


    /**
     * @return always null
     */
    public SpecListing getSpecListing() {
        return null;
    }

    /**
     * @return the nameCombo
     */
    public Combo getNameCombo() {
        return nameCombo;
    }

    /**
     * @return the ctrl
     */
    public ValueSetFeeRateCompositeCtrl getCtrl() {
        return ctrl;
    }

    /**
     * @return the toolbarComposite
     */
    public Composite getToolbarComposite() {
        return toolbarComposite;
    }

    /**
     * @return the saveAction
     */
    public BacthSetFeeRateActionGroup.SaveAction getSaveAction() {
        return saveAction;
    }

    /**
     * @return the deleteAction
     */
    public BacthSetFeeRateActionGroup.DeleteAction getDeleteAction() {
        return deleteAction;
    }

}
