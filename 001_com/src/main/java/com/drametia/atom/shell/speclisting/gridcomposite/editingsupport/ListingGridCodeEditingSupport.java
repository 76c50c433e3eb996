/*
 * Handles edits to the code column of the listing grid. setValue sorts the input by target:
 * captions go straight to the base class, and a listing may have only its last three characters
 * changed through a command. Other input goes through editAndinput, which can widen a short
 * numeric entry using the nearest listing above. Input that ConversionProcessor splits into more
 * than one part also runs a quick quota conversion and reports the outcome. getCellEditor hands
 * out one shared dialog editor, reconfigured for each element, or a read-only editor for locked
 * codes. Most paths end by refreshing the tree with the selection kept and updating the
 * composite's observers.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.editingsupport;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.conversion.ConversionProcessor;
import com.drametia.atom.shell.command.quota.QuickAdjustQuotaCommand;
import com.drametia.atom.shell.command.speclisting.ListingSubCodeModifyCommand;
import com.drametia.atom.shell.speclisting.SpecListingDialogCellEditor;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.grid.CheckCellEditable;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.celleditor.ReadOnlyCellDeitor;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;

public class ListingGridCodeEditingSupport extends  ListingGridEditingSupport {

    /**
     * Created on the first unlocked edit and then reused for every row, so getCellEditor must
     * reset its data type, operation and element on each call.
     */
    private SpecListingDialogCellEditor dialogCellEditor;
    /**
     * 锁定时文本编辑器
     */
    private CellEditor textLockEditor;

    /**
     * Its updateObservers is called after successful edits to refresh the summary bar, and it is
     * also handed to the dialog editor.
     */
    private ListingGridComposite listingGridComposite;

    public ListingGridCodeEditingSupport(GridTreeViewer gridTreeViewer, String fieldName,
                                         Map<Class<?>, AbstractDataViewer> mapDataViewers, ListingGridComposite listingGridComposite) {
        super(gridTreeViewer, fieldName, mapDataViewers);
        this.listingGridComposite = listingGridComposite;
    }

    @Override
    public void setValue(Object element, Object value) {
        //设置值前先取消选择项
        this.grid.deselectAll();

        // Caption edits skip code parsing and are stored by the base class as typed.
        if( element instanceof Caption ){
            super.setValue(element, value);
            // 这里解决Caption视图有时不刷新的问题
            gridTreeViewRefresh(gridTreeViewer);
            // 刷新汇总栏
            listingGridComposite.updateObservers();
            return;
        }

        // Empty input leaves the row unchanged rather than clearing its code.
        if(value == null || value.equals("")) {
            return;
        }

        // The first parsed part is the code, and any further parts are conversion instructions
        // used below. With no parts the raw value is taken as the code, which assumes it is a
        // String.
        String[] fieldValues = ConversionProcessor.parseCode(value);
        String code = CollectionUtil.isEmpty(fieldValues) ? (String)value : fieldValues[0];



        // 输入定额编号没有变化,返回空
        boolean quotaSameCode = element instanceof Quota && code.equalsIgnoreCase(((Quota)(element)).getCode());
        // An unchanged quota code with no extra parts means there is nothing to do. With extra
        // parts the code edit is skipped, but the quick conversion still runs.
        if(quotaSameCode && fieldValues.length <= 1) {
            return;
        }

        Project project = CostAuditExecuteAction.getCurrentProject();

        if(element instanceof Listing){


            // Re-entering what is already there is a no-op: with automatic numbering the stored
            // code is compared, otherwise the display code.
            Listing listing = (Listing)element;

            //输入与显示清单编号相同,返回空
            if(code.equalsIgnoreCase(listing.getCode()) && CostItemUtil.isAutoListingCode()){
                return;
            }else if (code.equalsIgnoreCase(listing.getDispCode()) && !CostItemUtil.isAutoListingCode()) {
                return;
            }

            // 非自动编号 且 输入值大于3位,清单合并前三位,输入后三位分为两种情况
            // 清单合并前三位
            // 更改清单子目号(编号后三位)
            if(!CostItemUtil.isAutoListingCode()
                    && code.length() > 3) {
                // With manual numbering, when everything but the last three characters matches the
                // stored code, only the sub-code changes. Example: input "010101001002" on a
                // listing with code "010101001" gives subCode "002" and runs
                // ListingSubCodeModifyCommand instead of a full replace.
                String realCode = code.substring(0, code.length() - 3);
                String subCode = code.substring(code.length() - 3);
                if(StringUtil.sameStr(realCode, listing.getCode())) {
                    ListingSubCodeModifyCommand command = new ListingSubCodeModifyCommand(listing, subCode);
                    this.execute(command);
                    gridTreeViewRefresh(gridTreeViewer);
                    // 刷新汇总栏
                    listingGridComposite.updateObservers();
                    return;
                }
            }

        }

        try {
            if(!quotaSameCode) {
                // Skipped for an unchanged quota code, so that only the conversion below applies.
                editAndinput(element, code, project);
            }
        } catch(CommException e) {
            // 如果是新增项目,清除
            DialogAssistant.openInfomation("您的连接已断开，无法查询!");
            // On a lost connection, an item a creator row has already built is deleted from its
            // owner and the root project is recalculated, so the new row does not stay in the
            // tree.
            if(element instanceof GridItemCreator){
                GridItemCreator creator =  ((GridItemCreator)element);
                if(creator.getInstance() != null) {
                    BaseItem data = creator.getInstance();
                    BaseItem owner = (BaseItem)data.getOwner();
                    owner.delete(data);
                    ((Project)owner.getRoot()).calc();//刷新
                }
            }
            return;
        }

        //处理定额内的快速换算
        if(!(element instanceof Quota || 
                element instanceof GridItemCreator && Quota.class==((GridItemCreator)element).getCreateType())
                || fieldValues.length<=1 || fieldValues[0]==null || "".equals(fieldValues[0].trim())
                ) {
            // Quick conversion applies only to a quota or a quota creator, and only when a
            // non-blank code is followed by extra parts; otherwise the tree is just refreshed.
            gridTreeViewRefresh(gridTreeViewer);
            listingGridComposite.updateObservers();
            return ;
        }
        // ConversionProcessor.getQuota resolves the quota to convert from the element, which may
        // be a creator row.
        QuickAdjustQuotaCommand command = new QuickAdjustQuotaCommand(ConversionProcessor.getQuota(element), fieldValues);
        Result result = this.execute(command);
        Quota quota = command.getNewQuota();
        // Without a resulting quota the method returns before notifying or refreshing.
        if(quota == null) {
            return ;
        }
        // Errors are read from ConversionProcessor after the command has run. Any error text takes
        // precedence, and the success or result message is shown only for system quotas.
        String errInfo = ConversionProcessor.getErrInfo();
        if(errInfo!=null && !"".equals(errInfo)) {
            Notifier.notify(ShellUtils.getActiveShell(), NotificationType.WARN,
                    "定额[" +quota.getCode()+ "]快速换算", "以下换算无法执行:\n"+errInfo);
        }else if(quota.isSysQuota()) {
            String message = result.getMessage();
            if(StringUtil.isStringEmptyOrNull(message)) {
                Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS,
                        "定额[" +quota.getCode()+ "]快速换算", "快速换算成功");
            }else{
                Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO,
                        "定额[" +quota.getCode()+ "]快速换算",message);
            }
        }

        gridTreeViewRefresh(gridTreeViewer);
        // 刷新汇总栏
        listingGridComposite.updateObservers();

    }

    private void gridTreeViewRefresh(GridTreeViewer gridTreeViewer) {
        // refresh can drop the selection, so the selection is captured first and restored
        // afterwards when present.
        ISelection selection = gridTreeViewer.getSelection();
        gridTreeViewer.refresh();
        if(selection != null) {
            gridTreeViewer.setSelection(selection);
        }
    }

    /**
     *  处理清单编号快速输入
     * @param element
     * @param value
     * @param project
     */
    private void editAndinput(Object element, Object value, Project project) {
        // Only listings and listing creators get the quick-input expansion; every other element
        // passes its code through unchanged.
        if((element instanceof GridItemCreator && Listing.class == ((GridItemCreator)element).getCreateType()) || element instanceof Listing) {
        	
            // Requires the quick-input option and a digits-only entry of at most three characters.
            if(CostItemUtil.isQuickInput() && isNumberStr(String.valueOf(value)) && String.valueOf(value).length()<=3){
                //获得当前行号
            	int index=(grid).indexOf((grid).getFocusItem());
                // The scan starts at the row above the focused one, so the top row, or no listing
                // above, leaves the value as typed.
                if(index > 0) {
                    Listing listing = null;
                    for(int i=index-1; i>=0 ; i--){
                        GridItem item = grid.getItem(i);
                        if(item.getData() instanceof Listing){
                            listing = (Listing) item.getData();
                            break;
                        }
                    }

                    if(listing != null) {
                        String code = listing.getCode();
                        // Codes shorter than four characters have no prefix to reuse. Example:
                        // nearest listing "010101001001" and input "2" give "010101001" followed
                        // by whatever getListingSubCode returns for "2".
                        if(code != null && code.length() >= 4){
                            String preCode = code.substring(0, code.length()-3);
                            String subCode = StringUtil.getListingSubCode(String.valueOf(value));
                            //获得前三位字符+输入内容呈现出输入框
                            value = preCode + subCode;
                        }
                    }
                }
            }
        }
        super.setValue(element, value);
    }

    /**
     * 检测输入内容是否是数字
     * @param str
     * @return
     */
    public boolean isNumberStr(String str) {
        // The pattern allows zero digits, so an empty string counts as numeric. matches tests the
        // whole string, not a prefix.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ) {
            return false;
        }
        return true;
    }

    @Override
    public CellEditor getCellEditor(Object element) {
        // Locked listing or quota codes get a read-only editor instead of the dialog.
        if(CheckCellEditable.isListingCodeLock(element)
                || CheckCellEditable.isQuotaCodeLock(element)) {
            return getLockCellEditor(element);
        }

        if (dialogCellEditor == null) {
            dialogCellEditor = new SpecListingDialogCellEditor(listingGridComposite);
            gridTreeViewer.addNewCellEditor(dialogCellEditor);
        }
        // A creator row adds a new item of its create type. A create type other than these three
        // leaves the data type from the previous call in place.
        if (element instanceof GridItemCreator) {
            Class<?> createType = ((GridItemCreator) element).getCreateType();
            if (Listing.class == createType) {
                dialogCellEditor.setDataType(Listing.class);
            } else if (Quota.class == createType) {
                dialogCellEditor.setDataType(Quota.class);
            } else if (Caption.class == createType) {
                dialogCellEditor.setDataType(Caption.class);
            }

            dialogCellEditor.setOperationType(OperationType.ADD);
        } else {
            // An existing row uses its own class; CostItem rows get REPLACE and all other rows get
            // INSERT.
            dialogCellEditor.setDataType(element.getClass());
            dialogCellEditor.setOperationType(OperationType.INSERT);
            if (element instanceof CostItem) {
                dialogCellEditor.setOperationType(OperationType.REPLACE);
            }
        }
        // The element is bound last, so the shared editor acts on this row.
        dialogCellEditor.setElement(element);
        return dialogCellEditor;
    }

    private CellEditor getLockCellEditor(Object element) {
        if (textLockEditor == null) {
            // Built once with the grid font, registered with the viewer, and then reused for every
            // locked cell.
            textLockEditor = new ReadOnlyCellDeitor(getGrid(), SWT.READ_ONLY);
            textLockEditor.getControl().setFont(ThemeManager.getGridUIProvider().getGridFont());
            gridTreeViewer.addNewCellEditor(textLockEditor);
        }
        return textLockEditor;
    }

    @Override
    public boolean canEdit(Object element) {
        return super.canEdit(element);
    }
}
