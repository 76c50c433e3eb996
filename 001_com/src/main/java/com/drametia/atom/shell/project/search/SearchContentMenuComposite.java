/*
 * Adds a tool bar to the search results panel with two batch actions on the selected contents. The
 * first changes their quantity and the second changes their material's RCJ type from a drop-down
 * menu. Each action collects the selected Content items from costItemSearchComposite and builds
 * one UndoableCommand per affected item. It runs them together through executeAsMacro, then
 * refreshes the grid and reruns the search so the results show the edits. Both actions share one
 * ModifyContentHandler and the material handler taken from it.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.command.quotaconv.ModifyContentQtyCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePropCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePropInPrjCommand;
import com.drametia.atom.shell.command.quotaconv.ReplaceSelectionContentCommand;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.atom.shell.util.inf.ICostItemComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 查询含量的菜单面板
 */
public class SearchContentMenuComposite extends AbstractSearchMenuComposite {

    /**
     * Created once per panel. The mateHandler field below reads from it, so this field must stay
     * declared first, because field initializers run top to bottom.
     */
    private ModifyContentHandler contentHandler = new ModifyContentHandler();
    
    /**
     * Used during the type change for value checks, RCJ type validation, property-name lookup and
     * cloning a material.
     */
    private ModifyMaterialHandler mateHandler = contentHandler.getMateHandler();
    
    public SearchContentMenuComposite(Composite parent, int style, ICostItemComposite iCostItemComposite) {
        super(parent, style, iCostItemComposite);
    }

    @Override
    protected void createContentArea() {
        // The plain tool item starts the quantity change, and the drop-down item added next starts
        // the type change.
        ToolBar toolBar = WidgetFactory.createToolBar(this);
        ToolItem modifyItem = new ToolItem(toolBar, SWT.NONE);
        modifyItem.setText("修改用量");
        modifyItem.addSelectionListener(buildModifyQtySelectionAdapter());
        createModifyRCJTypeMenu(toolBar);
    }

    private void createModifyRCJTypeMenu(ToolBar toolBar) {
        ToolItem modifyTypeItem = new ToolItem(toolBar, SWT.NONE);
        modifyTypeItem.setText("批量修改人材机类型");
        
        final Menu qtyItemMenu = new Menu(getShell());
        // A SWT.NONE tool item has no built-in menu arrow, so this listener places the pop-up
        // itself. toDisplay turns the item's bottom-left corner from tool bar coordinates into
        // screen coordinates, so the menu opens just under the item.
        modifyTypeItem.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Rectangle bounds = modifyTypeItem.getBounds();
                qtyItemMenu.setLocation(toolBar.toDisplay(bounds.x,
                    bounds.y + bounds.height));
                qtyItemMenu.setVisible(true);
            }
        });
        buildTypeMenu(qtyItemMenu);
        // The menu is parented to the shell rather than to this panel, and is handed to
        // removeMenuOnDispose.
        removeMenuOnDispose(qtyItemMenu);
    }
    
    /**
     * Adds one menu item for each entry of MaterialTypeUtil.DISPLAY_RCJ_TYPE, labelled with a
     * fixed prefix plus the type. An empty array leaves the menu with no items.
     */
    private void buildTypeMenu(Menu qtyItemMenu) {
        String[] displayRcjType = MaterialTypeUtil.DISPLAY_RCJ_TYPE;
        if (CollectionUtil.isEmpty(displayRcjType)) {
            return;
        }
        for (final String rcjType : displayRcjType) {
            MenuItem modifyItem = new MenuItem(qtyItemMenu, SWT.NONE);
            modifyItem.setText(new StringBuilder("设为").append(rcjType).toString());
            modifyItem.addSelectionListener(new SelectionAdapter() {
                
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // rcjType is the loop's final variable, so each item's listener keeps its own
                    // type value.
                    modifyRCJType(rcjType);
                }

            });
        }
    }

    /**
     * Handles the three results of modifyMaterialRCJType. A BlankUndoableCommand is skipped and
     * any other command is queued. A null return leaves at once, and commands already queued are
     * dropped unrun. Example: with three contents, if the second fails checkValue and the third
     * has no material, the second is skipped, a message is shown for the third, and nothing
     * executes. If nothing is queued, no macro runs and the view is not refreshed.
     */
    protected void modifyRCJType(final String rcjType) {
        List<Content> contents = costItemSearchComposite.getItemsByType(Content.class);
        if (CollectionUtil.isEmpty(contents)) {
            DialogAssistant.openInfomation("请选择需要修改类型的材料！");
            return;
        }
        final List<UndoableCommand> cmds = new ArrayList<>();
        for (Content content : contents) {
            UndoableCommand command = modifyMaterialRCJType(rcjType, content);
            if (command == null) {
                return;
            }
            if (command instanceof BlankUndoableCommand) {
                continue;
            }
            cmds.add(command);
        }
        if (CollectionUtil.isEmpty(cmds)) {
            return;
        }
        executeAsMacro("批量修改人材机类型", cmds);
        costItemSearchComposite.refreshGridViewer();
        ((CostItemSearchComposite) costItemSearchComposite).doingSearch();
    }

    private UndoableCommand modifyMaterialRCJType(String rcjType, Content content) {
        //先验证设值是否合法
        if (!mateHandler.checkValue(content, rcjType, "RCJType")) {
            return new BlankUndoableCommand();
        }
        // The owner must be a Quota, or this cast throws.
        Quota quota = (Quota) content.getOwner();
        Material mate = content.getMaterial();
        if (mate == null) {
            DialogAssistant.openInfomation(new StringBuilder("含量【").append(content.getName())
                .append("】没有对应的材料，无法修改类型").toString());
            return null;
        }
        boolean flag = mateHandler.validateRCJType(mate, rcjType, costItemSearchComposite.getShell());
        if (!flag) {
            return null;
        }
        String prop = mateHandler.getProp("RCJType");
        // A material for which isGJMaterial holds is always edited at project scope. Setting any
        // other material to a type whose code is "G" takes the extraction path. Everything else
        // falls through to ModifyMatePropCommand.
        if (MaterialUtil.isGJMaterial(mate)) {
            return setGJValue(mate, prop, "RCJType", rcjType, quota);
        } else if (StringUtil.sameStrIgnoreCase("G", MaterialTypeUtil.getRCJType(rcjType))) {
            //如果被设为机，则抽取
            return setGJTypeValue(mate, prop, "RCJType", rcjType, quota);
        }
        // Scope starts at the quota. It widens to the project only when the material is not
        // system-custom, has at most one observer and passes isProjectRange. Example: a material
        // observed by two quotas stays at QUOTA.
        ApplyRange range = ApplyRange.QUOTA;
        if (!MaterialUtil.isSysCustomMate(mate) && mate.getObserverList().size() <=1) {
            if (isProjectRange(mate)) {
                range = ApplyRange.PROJECT;
            }
        }
        ModifyMatePropCommand command = new ModifyMatePropCommand(quota, mate, rcjType);
        command.setProp(prop);
        command.setRange(range);
        command.setAppToBCP(false);
        return command;
    }

    /**
     * A null material gives false. Otherwise the result is whether containMonIdPath holds for the
     * path segment "0".
     */
    private boolean isProjectRange(Material mate) {
        if (mate == null) {
            return false;
        }
        return mate.containMonIdPath("0");
    }

    /*
     * 设置机材料，在工程范围上设置
     */
    private UndoableCommand setGJValue(Material mate, String prop, String feildName, String value, Quota quota) {
        // The property is changed through a ModifyMatePropInPrjCommand built from the quota, the
        // material, the property name and the new value.
        ModifyMatePropInPrjCommand command = new ModifyMatePropInPrjCommand(quota, mate, prop, value);
        command.setAppToBCP(false);
        return command;
    }
    
    //人材机，抽取成机材料
    private UndoableCommand setGJTypeValue(Material mate, String prop, String fieldName, String value, Quota quota) {
        //1.如果材料没有重用，则直接在工程范围上修改
        //2.如果材料有重用，则抽取一个新的材料
        if (mate.getObserverList().size() <= 1) {
            return setGJValue(mate, prop, fieldName, value, quota);
        }
        // The clone's RCJ type is set to "G" directly, before any command runs. The confirmation
        // names both the original and the clone. Declining returns null, which makes modifyRCJType
        // cancel the whole batch.
        Material cloneMate = mateHandler.cloneMaterialWithChildren(mate);
        cloneMate.setRCJType("G");
        String message = new StringBuilder("确认将材料[").append(mate.getName()).append("]替换为[")
                .append(cloneMate.getName()).append("]?").toString();
        if (!DialogAssistant.openConfirm(message)) {
            return null;
        }
        ReplaceSelectionContentCommand command = new ReplaceSelectionContentCommand(quota, cloneMate, mate);
        command.setRedo(true);
        return command;
    }

    /**
     * Entries are removed from the list returned by getItemsByType itself, through its iterator. A
     * content with no material is kept, because only a non-null material with locked quantity is
     * filtered. The two messages tell "nothing selected" apart from "everything selected is
     * locked".
     */
    private SelectionListener buildModifyQtySelectionAdapter() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Content> contents = costItemSearchComposite.getItemsByType(Content.class);
                if (CollectionUtil.isEmpty(contents)) {
                    DialogAssistant.openInfomation("请选择需要修改量的含量");
                    return;
                }
                //过滤掉锁定工程量的材料
                Iterator<Content> iterator = contents.iterator();
                while (iterator.hasNext()) {
                    Content content = iterator.next();
                    Material material = content.getMaterial();
                    if (material != null && material.isQtyLocked()) {
                        iterator.remove();
                    }
                }
                if (CollectionUtil.isEmpty(contents)) {
                    DialogAssistant.openInfomation("请选择能修改量的含量");
                    return;
                }
                modifyContentQty(contents);
            }
        };
    }

    /**
     * JFace keeps OK disabled while the validator returns a message, so only text that
     * NumberUtil.isDouble accepts can be confirmed. Cancel or closing the dialog ends here with no
     * change.
     */
    private void modifyContentQty(List<Content> contents) {
        InputDialog inputDialog = new InputDialog(getShell(), "修改含量用量", "",
                "", new IInputValidator() {

                    @Override
                    public String isValid(String newText) {
                        if (!NumberUtil.isDouble(newText)) {
                            return "请输入数值型数字！";
                        }
                        return null;
                    }
                });
        if (inputDialog.open() != IDialogConstants.OK_ID) {
            return;
        }
        // The value is passed on as the raw string, without parsing.
        final String value = inputDialog.getValue();
        final Map<Quota, List<String>> quota2Codes = getMap(contents);
        if (CollectionUtil.isMapEmpty(quota2Codes)) {
            return;
        }
        final List<UndoableCommand> cmds = new ArrayList<>();
        for (Map.Entry<Quota, List<String>> map : quota2Codes.entrySet()) {
            Quota quota = map.getKey();
            List<String> codes = map.getValue();
            for (String code : codes) {
                // Each content is found again by its code among the quota's current children. A
                // code that no longer matches is skipped rather than failing the batch.
                Content content = getCurrentContent(code, quota);
                if (content == null) {
                    continue;
                }
                UndoableCommand command = new ModifyContentQtyCommand(quota, content, value);
                cmds.add(command);
            }
        }
        executeAsMacro("批量修改含量用量", cmds);
        costItemSearchComposite.refreshGridViewer();
        ((CostItemSearchComposite) costItemSearchComposite).doingSearch();
    }

    /**
     * Groups content codes by owning quota, and contents with no owner are dropped. Codes keep
     * selection order within a quota and duplicates are kept. Quota order is whatever the HashMap
     * yields, so commands for different quotas have no fixed order.
     */
    private Map<Quota, List<String>> getMap(List<Content> contents) {
        Map<Quota, List<String>> quota2Codes = new HashMap<>();
        for (Content content : contents) {
            Quota quota = (Quota) content.getOwner();
            if (quota == null) {
                continue;
            }
            List<String> codes = quota2Codes.get(quota);
            if (codes == null) {
                codes = new ArrayList<>();
                quota2Codes.put(quota, codes);
            }
            codes.add(content.getCode());
        }
        return quota2Codes;
    }
    
    /**
     * Scans the quota's Content children in order and returns the first whose code matches by
     * StringUtil.sameStr. It returns null when there are no children or no match.
     */
    private Content getCurrentContent(String code, Quota quota) {
        List<Content> contents = quota.getChildrenByClass(Content.class);
        if (CollectionUtil.isEmpty(contents)) {
            return null;
        }
        for (Content content : contents) {
            if (StringUtil.sameStr(code, content.getCode())) {
                return content;
            }
        }
        return null;
    }
    
    /**
     * 空执行
     */
    private class BlankUndoableCommand extends UndoableCommand {

        /**
         * Only modifyRCJType creates this type, as a skip marker, and it drops it before the
         * macro. So execute, undo and the description never take part in an executed batch, and
         * both methods just report success.
         */
        @Override
        public Result execute() {
            return Result.ok();
        }

        @Override
        public Result undo() {
            return Result.ok();
        }

        @Override
        public String getDescription() {
            return "空执行";
        }
        
    }
}
