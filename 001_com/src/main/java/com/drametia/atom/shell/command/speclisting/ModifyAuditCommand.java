/*
 * Undoable command that edits a cost item's audit data: the audit tag, or the audited price or
 * quantity of a listing or quota. initialize reads the current value of the dotted field path by
 * reflection into backupValue before anything changes. execute and undo then branch on the field
 * name and on whether that backup is null, which stands for an item that had no audit. Undo of a
 * quota price also needs the price expression saved during execute, so execute must run before
 * undo.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.audit.ModifyAuditUtil;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.lang.reflect.Field;

public class ModifyAuditCommand extends UndoableCommand implements IDataViewerCommand{

    /**
     * These are the field paths compared with the fieldName given to initialize, and backup walks
     * them by reflection one segment at a time.
     */
    private static final String AUDIT_QTY = "audit.auditQty";
    private static final String AUDIT_PRICE = "audit.auditPrice";
    private static final String AUDIT_TAG = "audit.tag";
    private static final String ZHDJ = "ZHDJ";

    private BaseItem item;
    private String fieldName;
    private Object value;
    private Object backupValue;
    /** 备份单价表达式 */
    private String zhdj_expr;

    @Override
    public void initialize(Object obj, String fieldName, Object value) {
        this.item = (BaseItem)obj;
        this.fieldName = fieldName;
        this.value = value;
        this.backup();
    }

    /**
     * Each segment's field is searched from the current class up through its superclasses. For
     * audit.auditQty, the first pass reads the item's audit object and the second reads auditQty
     * from it, so backupValue ends up holding the quantity. A path with no dot backs nothing up.
     */
    private void backup() {
        String[] fieldNames = this.fieldName.split("\\.");
        Class<?> clazz = item.getClass();
        Object o = item;
        if(fieldNames.length>1){
            for(String fieldName : fieldNames){
                Field field = null;
                while(clazz != Object.class){
                    try{
                        field = clazz.getDeclaredField(fieldName);
                        field.setAccessible(true);
                        //找到字段
                        backupValue = field.get(o);
                        break;
                    }catch(SecurityException e){
                        e.printStackTrace();
                    }catch(NoSuchFieldException e){
                        clazz = clazz.getSuperclass();
                    }catch(IllegalArgumentException e){
                        e.printStackTrace();
                    }catch(IllegalAccessException e){
                        e.printStackTrace();
                    }
                }
                // A null audit, or a null value at the end of the path, leaves backupValue null.
                if(backupValue!=null){
                    //递归处理属性
                    clazz = backupValue.getClass();
                    o = backupValue;
                }
            }
        }
    }

    @Override
    public Result execute() {

        // A tag change skips the clearing below and only sets the tag.
        if(AUDIT_TAG.equals(this.fieldName)){
            String code = String.valueOf(value);
            setAuditTag((CostItem)item,code);
            return Result.ok();
        }
        //原先没有审核数据时先清空审核
        if(backupValue==null){
            clearAudit();
        }
        modifyAuditPriceQty(this.value);
        return Result.ok();
    }

    private void setAuditTag(CostItem item, String code) {
        // The audit is created if it is missing. The tag is also added to the project's tag
        // manager with an empty second argument, and the root is cast to Project.
        ModifyAuditUtil.createAuditIfNotExist(item);
        IAudit audit = item.getAudit();
        if(audit instanceof BaseAudit){
            ((BaseAudit)audit).setTag(code);
            Project project = (Project) item.getRoot();
            AuditTagManager tagMgr = project.getAuditAnalizer().getTagMgr();
            tagMgr.addTag(code,"");
        }
    }

    private void clearAudit(){
        ((CostItem)this.item).setAudit(null);
        if(this.item instanceof Listing){
            //需要清除定额的相关审核量的变量与规则
            Listing listing = (Listing)this.item;
            if(listing.hasChildren()){
                for(BaseItem item : listing.getChildren()){
                    if(item instanceof Quota){
                        ((Quota)item).setAudit(null);
                    }
                }
            }
        }
    }

    /**
     * value must be a Double, since it is cast to double. Items other than quotas and listings,
     * and field names other than price and quantity, are left unchanged.
     */
    private void modifyAuditPriceQty(Object value){
        if(this.item instanceof Quota){
            if(AUDIT_PRICE.equals(this.fieldName)){
                // The price expression is saved before the new price replaces it, so undo can
                // restore the quota's price together with its old expression.
                this.backupZHDJ_EXPR((Quota)this.item);
                ModifyAuditUtil.modifyAuditPrice((Quota)this.item,(double)value);
            }else if(AUDIT_QTY.equals(this.fieldName)){
                ModifyAuditUtil.modifyAuditQty((Quota)this.item,(double)value);
            }
        }else if(this.item instanceof Listing){
            if(AUDIT_PRICE.equals(this.fieldName)){
                ModifyAuditUtil.modifyAuditPrice((Listing)this.item,(double)value);
            }else if(AUDIT_QTY.equals(this.fieldName)){
                ModifyAuditUtil.modifyAuditQty((Listing)this.item,(double)value);
            }
        }
    }

    /**
     * Leaves zhdj_expr as it was when the quota has no audit or no ZHDJ entry.
     */
    private void backupZHDJ_EXPR(Quota quota){
        QuotaAudit audit = (QuotaAudit)quota.getAudit();
        if(audit==null){
            return;
        }
        NormalCalcCostItemAudit auditItem = audit.getTabAudit().getAudit(ZHDJ);
        if(auditItem==null){
            return;
        }
        this.zhdj_expr = auditItem.getAuditBaseExpr();
    }

    @Override
    public String getDescription() {
        String desc = "修改审前";
        // Any field other than tag or price is described as a quantity change.
        if(AUDIT_TAG.equals(fieldName)){
            desc += "标记";
        }else if(AUDIT_PRICE.equals(fieldName)){
            desc += "单价";
        }else {
            desc += "工程量";
        }
        return desc;
    }

    @Override
    public Result undo() {

        if(AUDIT_TAG.equals(this.fieldName)){
            // Undo of a tag writes backupValue back, which is null when there was no earlier
            // audit. Here backupValue must be a String.
            if(this.item instanceof CostItem){
                CostItem costItem = (CostItem)this.item;
                ModifyAuditUtil.createAuditIfNotExist(costItem);
                BaseAudit audit = (BaseAudit)costItem.getAudit();
                audit.setTag((String)this.backupValue);
            }
            return Result.ok();
        }

        // A null backup means there was no audit to return to, so the audit is removed rather than
        // rewritten.
        if(this.backupValue==null){
            recoverEmptyAudit();
            return Result.ok();
        }
        //定额审前单价按备份的单价表达式恢复
        if(this.item instanceof Quota && AUDIT_PRICE.equals(this.fieldName)){
            ModifyAuditUtil.modifyAuditPriceWithExpr((Quota)this.item,(Double)this.backupValue,this.zhdj_expr);
        }else {
            modifyAuditPriceQty(this.backupValue);
        }
        return Result.ok();
    }

    /**
     * Clears the audit of the item and of each quota child. Each one gets an upward audit
     * notification so dependent totals follow.
     */
    private void recoverEmptyAudit(){
        //恢复空审
        if(this.item instanceof CostItem){
            CostItem costItem = (CostItem)this.item;
            costItem.setAudit(null);
            costItem.calcAuditNotify(costItem,IMessage.MsgType.UPMSG_TYPE);
            //同时清空子定额的审核数据
            if(this.item instanceof Listing){
                Listing listing = (Listing)this.item;
                if(listing.hasChildren()){
                    // Only children that are quotas have their audit cleared; other children are
                    // skipped.
                    for(BaseItem quota : listing.getChildren()){
                        if(!(quota instanceof Quota)) continue;
                        ((Quota)quota).setAudit(null);
                        ((Quota)quota).calcAuditNotify((CostItem) quota,IMessage.MsgType.UPMSG_TYPE);
                    }
                }
            }
        }
    }

}
