/*
 * Sets the audit tag of a cost item and registers the new tag with the project's tag manager; undo
 * puts back a copy of the audit taken before the change. execute fails without changing anything
 * when the item has no audit entry or when the new tag matches the old one under
 * StringUtil.sameStr. undo writes the stored copy under the item's code, so it relies on execute
 * having stored that copy.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.util.CostTabAuditHelper;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

public class ModifyCostTabItemAuditTagCommand extends UndoableCommand{
    private FlatCalcCostItem item;
    private String oldTag;
    private String newTag;
    private CostTabAuditHelper auditHelper;
    private NormalCalcCostItemAudit orignAudit;

    public ModifyCostTabItemAuditTagCommand(FlatCalcCostItem selectItem, String iputTagStr) {
        item = selectItem;
        this.newTag = iputTagStr;
        this.auditHelper = new CostTabAuditHelper(selectItem);
    }

    @Override
    public Result execute() {
        NormalCalcCostItemAudit audit = auditHelper.getQuotaCalcAuditItem(item.getCode());
        if (audit == null) {
            return Result.fail("费用项审核信息不存在");
        }
        // The old tag is kept for the description.
        this.oldTag = audit.getTag();
        if( StringUtil.sameStr(this.newTag, this.oldTag)){
            return Result.fail("审核标记未改变");
        }else{
            try {
                // The copy is taken before the tag is set, so it holds the old tag.
                this.orignAudit =  (NormalCalcCostItemAudit) audit.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            setAuditTag(audit, this.newTag);
        }
        return Result.ok();
    }

    private void setAuditTag(BaseAudit audit, String audittag){
        audit.setTag(audittag);

        // The item's root must be a Project, or this cast fails.
        Project project =  (Project) item.getRoot();
        AuditTagManager tagMgr = project.getAuditAnalizer().getTagMgr();
        // The tag is registered with an empty second argument.
        tagMgr.addTag(audittag, "");
    }

    /**
     * 获取命令的描述
     * @return
     */
    @Override
    public String getDescription() {
        return new StringBuilder("修改费用项【").append(StringUtil.getStringWhetherNull(item.getName()))
                .append("】的审核标记：").append(oldTag).append("->").append(newTag).toString();
    }

    /**
     * 撤销命令
     * @return
     */
    @Override
    public Result undo() {
        QuotaCostTabAudit tabAudit = auditHelper.getTabAudit();
        Map<String, NormalCalcCostItemAudit> auditMap = tabAudit.getAuditMap();
        // Removing and then putting replaces the changed audit object with the saved copy.
        auditMap.remove(item.getCode());
        auditMap.put(item.getCode(), orignAudit);
        return Result.ok();

    }
}
