/*
 * A dialog that shows each code with mixed calculation units as a tree and lets the user pick a
 * unit per listing or per code. It then writes the choices back as undoable commands. It edits
 * only the clones prepared by ListingMultyUnitHelp. Each listing row holds a tuple of the source
 * listing's ID path and its clone, and the static clone-to-source map links the clone back to its
 * source. Reset copies the source units back onto the clones. Apply builds one command per clone
 * and runs them together as a macro. Double-clicking a row locates the source listing in the
 * project.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.ModifyCalcUnitCommand;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellReEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeContentProvider;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * 修正拥有多单位的清单 （一个编号对应多个单位)
 * 
 * </p>
 */
public class ModifyListingUnitDialog extends CommonDialog {

    private GridTreeViewer gridTreeViewer;

    private Grid grid;

    /**
     * Supplies the codes, the unit choices and the clones; it is read on every build, reset and
     * apply.
     */
    private ListingMultyUnitHelp multyUnitHelp;

    /**
     * The custom button IDs sit above the client base so they do not clash with the standard
     * dialog IDs.
     */
    private static final int ARPLY_ID = IDialogConstants.CLIENT_ID + 1;

    private static final int RESET_ID = IDialogConstants.CLIENT_ID + 2;

    private ColumnGenerator generator;

    private Project project;

    /**
     * This is the static map the helper fills, keyed by clone; every lookup here expects a clone
     * made by a helper.
     */
    private Map<Listing, Listing> newLstAndLstMap = ListingMultyUnitHelp.newLstAndLstMap;

    // 多单位清单的克隆体
    Map<String, List<Listing>> cloneListingsMap = new HashMap<String, List<Listing>>();

    public ModifyListingUnitDialog(Shell parentShell, ListingMultyUnitHelp multyUnitHelp, Project project) {
        super(parentShell);
        this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);

        this.project = project;
        this.multyUnitHelp = multyUnitHelp;
        // The dialog works on the helper's own clone lists, so edits made here are also visible
        // through the helper.
        cloneListingsMap = multyUnitHelp.getCloneListingsMap();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        container.setLayout(new GridLayout(1, false));

        // The viewer and its column generator must exist before the input is set.
        initGridTreeViewer(container);

        List<TreeNode> inputResult = createResult();
        gridTreeViewer.setInput(inputResult);
        gridTreeViewer.expandAll();

        Label label1 = new HLabel(container, SWT.NONE);
        label1.setText("提示：1.在单位列单击下拉可设置清单单位。");
        label1.setForeground(ColorUtils.COLOR_BLUE);
        Label label2 = new HLabel(container, SWT.NONE);
        label2.setText("      2.双击或回车可定位到选中清单。");
        label2.setForeground(ColorUtils.COLOR_BLUE);

        return container;
    }

    private List<TreeNode> createResult() {
        List<TreeNode> result = new ArrayList<>();

        Map<String, List<TreeNode>> map = new HashMap<String, List<TreeNode>>();

        Set<String> unitCodes = multyUnitHelp.getMultyUnitCodes();
        // Each code the helper kept becomes one top-level node, with one child node per clone.
        for (String code : unitCodes) {
            List<Listing> lists = cloneListingsMap.get(code);
            for (Listing item : lists) {
                addItem(code, item, map);

            }
        }
        if (map.isEmpty()) {
            return null;
        }
        Set<Map.Entry<String, List<TreeNode>>> entrySet = map.entrySet();
        for (Map.Entry<String, List<TreeNode>> item : entrySet) {
            // Top-level nodes carry the bare code string, while child nodes carry a tuple; the
            // editing support tells the two kinds of row apart by this data type.
            TreeNode node = new TreeNode(item.getKey());
            node.setChildren(item.getValue());
            result.add(node);
        }
        return result;

    }

    /**
     * <p>
     * 按编号将克隆清单加入对应的树节点分组
     * @param key
     * @param item
     * @param map
     */
    private void addItem(String key, Listing item, Map<String, List<TreeNode>> map) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<TreeNode>());
        }
        List<TreeNode> nodes = map.get(key);
        // The source listing, not the clone, supplies the ID path, because locating in the project
        // needs that path.
        Listing source = newLstAndLstMap.get(item);
        String idPath = source.getIDPath();

        nodes.add(new TreeNode(Tuple.of(idPath, item)));
    }

    /**
     * <p>
     * 创建并初始化表格
     * @param parent
     */
    private void initGridTreeViewer(Composite parent) {
        gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        grid = gridTreeViewer.getGrid();
        grid.setLayout(new GridLayout());
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));

        ColumnPropertyPersistent columnPropPersist = new ColumnPropertyPersistent();
        // The column layout is read from a saved scheme file.
        GridProperty gridProperty = columnPropPersist.readScheme("listingWithMultyUnitScheme.xml");
        generator = new ColumnGenerator(gridTreeViewer, gridProperty);

        // Every row is a TreeNode, so this single data viewer reads and writes the fields of both
        // code rows and listing rows.
        generator.registDataViewer(TreeNode.class, new ModifyMultyUnitDataViewer());
        generator.generateColumns();
        gridTreeViewer.setContentProvider(new TreeNodeContentProvider());

        // Replaces the editing of the calcUnit column with the dropdown defined below.
        customizeEditingSupport(generator);

        grid.setToolTipText("双击或回车定位到所选项目");
        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setRowHeaderVisible(true);

        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
        addGridListener(gridTreeViewer);
    }

    private void addGridListener(GridTreeViewer gridTreeViewer) {

        final Grid grid = gridTreeViewer.getGrid();

        gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                douleClickGrid(grid);
            }
        });

    }

    /**
     * <p>
     * 双击时定位到所选清单
     * @param grid
     */
    private void douleClickGrid(final Grid grid) {

        int selectionCount = grid.getSelectionCount();
        // Only a single selected row can be located; an empty selection or several selected rows
        // are ignored.
        if (selectionCount != 1) {
            return;
        }
        GridItem[] selection = grid.getSelection();
        GridItem selectItem = selection[0];
        Object element = selectItem.getData();
        if (!(element instanceof TreeNode)) {
            return;
        }
        TreeNode treeNode = (TreeNode) element;

        Object data = treeNode.getData();
        // Code rows hold a String, not a Tuple, so double-clicking a code row does nothing.
        if (!(data instanceof Tuple)) {
            return;
        }
        Tuple<String, Listing> tuple = (Tuple) data;
        Object left = tuple.left();
        if (!(left instanceof String)) {
            return;
        }
        String idPath = (String) left;
        if (project == null || idPath == null) {
            return;
        }

        doubleClick(grid, idPath);

    }

    private void doubleClick(final Grid grid, String idPath) {
        // The ID path is looked up again in the live project, since the check result may be out of
        // date. A missing item, or one whose root is no longer a Project, is reported instead of
        // located.
        BaseItem node = (BaseItem) project.getItemByIDPath(idPath);
        if (node == null) {
            openInformation("要定位的数据可能已被删除或者修改，请重新执行检查操作以刷新数据。");
            return;
        }
        IBaseItem root = node.getRoot();
        if (!(root instanceof Project)) {
            openInformation("要定位的数据可能已被删除或者修改，请重新执行检查操作以刷新数据。");
            return;
        }
        Locator.locateItem(project, idPath);
        // Focus returns to the grid after the item is located.
        grid.setFocus();
    }

    /**
     * <p>
     * 为单位列设置下拉编辑
     * @param generator
     */
    private void customizeEditingSupport(ColumnGenerator generator) {
        generator.setEditingSupport("calcUnit",
                new DefaultEditingSupport(gridTreeViewer, "calcUnit", generator.getDataViewers()) {
                    // Created on first use by getCellEditor and then reused. Its items are
                    // replaced for each row, so getValue and setValue depend on getCellEditor
                    // having run for the same row first.
                    private ComboBoxCellReEditor comboxEditor = null;

                    @Override
                    public Object getValue(Object element) {
                        // The editor works with indexes, so the current unit is turned into its
                        // position in the dropdown. For example, unit t with items {m, t} gives 1,
                        // and a unit not in the list gives -1.
                        String value = String.valueOf(super.getValue(element));
                        for (int i = 0; i < comboxEditor.getItems().length; i++) {
                            if (value != null && value.equals(comboxEditor.getItems()[i])) {
                                return i;
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void setValue(Object element, Object value) {
                        // The editor returns the chosen index. Non-integer values are ignored, and
                        // so are out-of-range indexes such as -1 when no item matched.
                        if (!(value instanceof Integer)) {
                            return;
                        }

                        Integer val = (Integer) value;

                        if (val < 0 || val >= comboxEditor.getItems().length) {
                            return;
                        }
                        if (element instanceof TreeNode) {
                            TreeNode node = (TreeNode) element;
                            Object data = node.getData();
                            // A code row applies the choice to all of its child listings, while a
                            // listing row changes only that one clone.
                            if (data instanceof String) {
                                setChildrenValue(node, val);
                                gridTreeViewer.refresh();
                            } else if (data instanceof Tuple) {
                                modifySingle(data, val);
                                gridTreeViewer.refresh();
                            }
                        } else {
                            // Elements that are not TreeNodes go to the default support, which
                            // stores the unit text instead of the index.
                            super.setValue(element, comboxEditor.getItems()[val]);
                            return;
                        }

                    }

                    /**
                     * <p>
                     * 将选中的单位设置到编号下的所有清单
                     * @param node
                     * @param val
                     */
                    private void setChildrenValue(TreeNode node, final Integer val) {
                        List<TreeNode> children = node.getChildren();
                        for (TreeNode treeNode : children) {
                            Object data = treeNode.getData();
                            if (data instanceof Tuple) {
                                modifySingle(data, val);
                            }
                        }
                    }

                    /**
                     * <p>
                     * 将选中的单位设置到单条清单
                     * @param data
                     * @param val
                     */
                    @SuppressWarnings("unchecked")
                    private void modifySingle(Object data, Integer val) {
							if (data instanceof Tuple) {
								Tuple<String, Listing> tuple = (Tuple) data;
								Listing listing = tuple.right();
								// Only the clone's unit changes here; the source listing stays
								// untouched until Apply.
								listing.setCalcUnit(comboxEditor.getItems()[val]);
							}
                        // The data viewer registered for the row data's class also receives the
                        // index; if no viewer is registered for that class, this step is skipped.
                        AbstractDataViewer dataViewer = getDataViewer(data.getClass());
                        if (dataViewer != null) {
                            dataViewer.setFieldValue(data, "calcUnit", val);
                        }
                    }

                    @Override
                    public CellEditor getCellEditor(Object element) {
                        Map<String, String[]> multyUnits = multyUnitHelp.getMultyUnits();

                        // One editor is created and registered with the viewer once, then reused
                        // for every row.
                        if (comboxEditor == null) {
                            comboxEditor = new ComboBoxCellEditorEx(grid, new String[0]);
                            gridTreeViewer.addNewCellEditor(comboxEditor);
                        }
                        if (element instanceof TreeNode) {
                            Object data = ((TreeNode) element).getData();
                            if (data instanceof String) {
                                // The choices are the distinct units recorded for the code, so a
                                // code row and its listing rows offer the same list.
                                comboxEditor.setItems(multyUnits.get((String) data));
                            }
                            if (data instanceof Tuple) {
                            	Object right = ((Tuple)data).right();
                            	if(right instanceof Listing){
	                                String code;
									code = ((Listing) right).getCode();
									comboxEditor.setItems(multyUnits.get(code));
                                }
                            }
                        }
                        return comboxEditor;
                    }

                });

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, ARPLY_ID, "应用", false);
        createButton(parent, RESET_ID, "恢复初始", false);
        createButton(parent, IDialogConstants.CANCEL_ID, "取 消(&C)", false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Any button ID other than Cancel or Reset is treated as Apply.
        if (buttonId == IDialogConstants.CANCEL_ID) {
            super.cancelPressed();
        } else if (buttonId == RESET_ID) {
            this.resetResult();
        } else {
            apply();
        }
    }

    /**
     * Copies each source listing's current unit onto its clone and rebuilds the tree, so the
     * dropdowns again show the units as they stand in the project.
     */
    private void resetResult() {
        Set<String> unitCodes = multyUnitHelp.getMultyUnitCodes();
        for (String code : unitCodes) {
            List<Listing> lists = cloneListingsMap.get(code);
            for (Listing cloneLst : lists) {
                Listing lst = newLstAndLstMap.get(cloneLst);
                String oldUnit = lst.getCalcUnit();
                cloneLst.setCalcUnit(oldUnit);
            }
        }
        // The input is rebuilt rather than only refreshed, and every code is expanded again.
        List<TreeNode> inputResult = createResult();
        gridTreeViewer.setInput(inputResult);
        gridTreeViewer.refresh();
        gridTreeViewer.expandAll();

    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("修正同一清单多单位");
    }

    private void apply() {
        // A lock on the listings or on their unit column stops Apply before any command is built,
        // and the dialog stays open.
        if (isLock()) {
            return;
        }
        Set<String> unitCodes = multyUnitHelp.getMultyUnitCodes();
        List<UndoableCommand> commands = new ArrayList<>();
        for (String code : unitCodes) {
            List<Listing> lists = cloneListingsMap.get(code);
            // One command is built per clone, even if its unit was not changed, so the macro sets
            // the unit of every listing in the groups.
            for (Listing cloneLst : lists) {
                Listing lst = newLstAndLstMap.get(cloneLst);
                ModifyCalcUnitCommand command = new ModifyCalcUnitCommand();
                // The command targets the source listing and sets it to the clone's unit.
                command.initialize(lst, "calcUnit", cloneLst.getCalcUnit());
                commands.add(command);
            }
        }
        // All commands are executed together under a single macro named for the unit correction.
        executeAsMacro("修正清单单位", commands.toArray(new UndoableCommand[] {}));
        // The project is recalculated after the units change, and then the dialog closes.
        project.calc();
        super.close();
    }

    private boolean isLock() {
        String lockMessage = null;
        if (project.isListingUnitLock()) {
            lockMessage = "当前清单单位列被锁定";
        }
        // If both locks are set, the listing-lock message is shown, because it is assigned last.
        if (project.isListingLock()) {
            lockMessage = "当前清单被锁定锁定";
        }
        if (StringUtil.isStringEmptyOrNull(lockMessage)) {
            return false;
        }
        DialogAssistant.openInfomation(lockMessage + "，无法修正单位，请先解锁再修正！");
        return true;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(550, 500);

    }

}
