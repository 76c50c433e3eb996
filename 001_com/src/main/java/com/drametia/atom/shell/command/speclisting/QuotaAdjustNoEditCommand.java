/*
 * Undoable command that applies a typed adjustment number to a quota. A blank number clears the
 * quota's adjustments. Otherwise it finds another quota in the same spec listing with the same
 * code, quota library and number. It clones that quota's adjustment list, rewrites bracketed
 * material codes in the expressions to this quota's sub-codes, installs the list, registers the
 * number, reruns the adjustment and copies the source quota's name. The adjQuota and command
 * fields set during execute decide what undo does, so undo relies on execute having run on the
 * same instance.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.command.quota.ModifyQuotaNameCommand;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定额换算编号编辑命令
 */
public class QuotaAdjustNoEditCommand extends UndoableCommand implements IDataViewerCommand {

    /**
     * Casts obj to Quota and value to String without checks. It creates the helper over that quota
     * and appends to the description, so each call adds more text to the same builder.
     */
    public void initialize(Object obj, String fieldName, Object value) {
        quota = (Quota) obj;
        util = new QuotaAdjustCommandUtil(quota);
        adjustNo = (String) value;
        buildDescription();
    }

    /**
     * The name is read at initialize time, so a later rename by execute does not change this text.
     */
    private void buildDescription() {
        String qName = "对定额 [" + quota.getName() + "]";
        description.append(qName);
        description.append("执行换算编号为[" + adjustNo + "]的换算");
    }

    /**
     * <p>
     * 设置定额变量换算编号: <br>
     * 如果编号为空,则清除定额换算.<br>
     * 否则从同一子项下具有该编号的其他定额获取 '换算列表' 的副本,设置给指定定额;<br>
     * 找不到这样的定额时不做处理.
     * </p>
     */
    private void setQuotaAdjustNo(Quota quota, String value) {
        // On this branch adjQuota is left as it was (null on a first run), so undo takes its
        // branch that reruns the adjustment on this quota alone.
        if(value == null || "".equals(value.trim())){
            clearQuotaAdjust(quota);
            return;
        }
        // 获取'换算列表'
        int number = 0;
        // The raw string is not trimmed, so text such as "A1" or " 12" falls back to 0. The search
        // below still uses the raw string, while the installed list and the registration get 0.
        try {
            number = Integer.valueOf(value);
        }
        catch(NumberFormatException e) {
            number = 0;
        }
        // Kept in a field so undo can tell whether a list was copied. With no match nothing is
        // changed, and execute still reports success.
        this.adjQuota = findQuotaWithAdjNo(quota, value);
        if(adjQuota == null) {
            return;
        }
        QuotaAdjustList adjList = adjQuota.getQuotaAdjustList();
        // 获取要替换换算列表原有材料/费用编码
        Map<String, String> codeMapping = buildFullCodeMapping(quota, adjQuota);
        // 克隆一份要使用的换算列表,避免脏数据
        QuotaAdjustList newList = null;
        // The clone keeps code rewriting off the source quota's own list. On failure adjQuota is
        // reset so undo follows the no-source branch.
        try {
            newList = adjList.clone();
        }
        catch(CloneNotSupportedException e) {
            e.printStackTrace();
            adjQuota = null;
            return;
        }
        // 断开定额与原换算列表相关的替换材料引用
        quota.unlinkReplaceMateRef();
        // 替换新换算列表变量公式中原有编码为指定定额中的编码
        fixCodeInAdjustList(newList, codeMapping);
        // 设置换算列表给指定定额
        quota.setQuotaAdjustList(newList);
        // 重新建立和换算表相关的数据
        quota.linkReplaceMateRef();
        // 注册换算编号
        newList.setAdjustNo(number);
        // Assumes the quota's root is a Project; any other root makes this cast throw.
        Project project = (Project) quota.getRoot();
        // The duplicate is registered under this quota's library, code and number, so both quotas
        // now share the number.
        project.getQuotaAdjustNoCreator().registerDupeQuotaAdjustNo(quota.getQuotaDef(), quota.getCode(), number);
        // doAdjust and the rename share one try. If doAdjust throws, the name is not copied, but
        // marking and recalculation below still run.
        try {
            this.quota.doAdjust();
            // 调整定额名称
            adjustQuotaName();
        }
        catch(BusinessException e) {
            e.printStackTrace();
        }
        adjQuota.markDupeAdjNo();
        this.quota.markDupeAdjNo();
        // Recalculation runs last so project totals reflect the new list and name.
        project.calc();
    }

    /**
     * 清除定额换算
     */
    private void clearQuotaAdjust(Quota quota) {
        // A failure is only printed; execute still returns ok.
        try {
            quota.delAdjust(0);
        }
        catch(BusinessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据指定定额,查找同一子项下,定额编号、定额库及换算编号都相同的另一定额
     */
    private Quota findQuotaWithAdjNo(Quota quota, String value) {
        Class<?>[] types = { Quota.class };
        // A quota outside any SpecListing yields no match, so execute changes nothing.
        SpecListing specListing = (SpecListing) quota.getOwnerItemByClass(SpecListing.class);
        if(specListing == null) {
            return null; // 无效的定额
        }
        List<BaseItem> items = specListing.getChildItemByClass(types, types);
        List<Quota> quotas = TypeCastUtil.filterAndCastToType(items, Quota.class);
        Quota adjQuota = null;
        // 要比较的定额编号
        String code = quota.getCode();
        // 防止null指针
        if(code == null) {
            // Null code becomes "" so equals can be called. A target with a null code then never
            // matches, because "".equals(null) is false.
            code = "";
        }
        String def = quota.getQuotaDef();
        if(def == null) {
            def = "";
        }
        // Only this quota's library is trimmed. If this quota has "A " and the target has "A",
        // they match; if the target has "A ", it never matches.
        def = def.trim(); // 清除空格
        // The first qualifying quota in child order wins. The identity check keeps the quota from
        // matching itself.
        for(Quota target : quotas) {
            if(code.equals(target.getCode()) && value.equals(target.getAdjustNoString()) && target != quota
                && def.equals(target.getQuotaDef())) {
                // 定额编号相同&&换算列表编号相同&&不是要修改换算编号的定额本身
                return target; // 找到即返回
            }
        }
        // Reached only when no quota matched, and it is null here.
        return adjQuota;
    }

    /**
     * <p>
     * 构建换算编码mapping:<br>
     * 首先,从提供换算列表定额的备份中取出[材料编码]与其小类编码.<br>
     * 然后,用当前定额的材料编码匹配:小类编码不同时,以'{编码}_{小类编码}'建立替换关系;相同时不替换.
     * </p>
     * 
     * @param quota 要执行编号替换的定额,以其备份或材料中的编号为mapping参照
     * @param adjQuota 提供定额变量换算列表的定额
     * @return 定额换算列表中的编码mapping:key...换算列表中的编号<br>
     *         value...调整后的编号/来自于当前Quota的材料编号
     */
    private Map<String, String> buildFullCodeMapping(Quota quota, Quota adjQuota) {
        // 获取要替换换算列表原有材料/费用编码
        Map<String, String> codeMapping = new HashMap<String, String>();
        // 获取原始备份的子编码
        QuotaMemento memento = adjQuota.getQuotaMemoto();
        // First pass: each code in the source quota's backup maps to its own sub-code. For
        // example, M1 with sub S1 gives {M1=S1}.
        if(memento != null) {// 存在备份
            List<ContentMemento> list = memento.getContentMementoList();
            for(ContentMemento cm : list) {
                codeMapping.put(cm.getCode(), StringUtil.getStringWhetherNull(cm.getSubCode()));
            }
        }
        // 获取当前定额的子编码
        memento = quota.getQuotaMemoto();
        // Second pass uses this quota's backup when present, else the materials of its Content
        // children. Contents with no material are skipped.
        if(memento != null) { // 存在备份
            List<ContentMemento> list = memento.getContentMementoList();
            for(ContentMemento cm : list) {
                fillCodeMapping(codeMapping, cm.getCode(), cm.getSubCode());
            }
        }
        else {// 不存在备份,直接使用定额下的材料
            List<Content> contents = TypeCastUtil.filterAndCastToType(quota.getChildren(), Content.class);
            for(Content content : contents) {
                Material m = content.getMaterial();
                if(m == null) {
                    continue;
                }
                fillCodeMapping(codeMapping, m.getCode(), m.getSubCode());
            }
        }
        return codeMapping;
    }

    /**
     * <p>
     * 替换换算列表中的部分材料编号:<br>
     * 按codeMapping将换算列表表达式中的编号替换为当前定额中的材料编码.
     * </p>
     */
    private void fixCodeInAdjustList(QuotaAdjustList list, Map<String, String> codeMapping) {
        // Nothing to rewrite, so the cloned expressions stay as copied.
        if(codeMapping.isEmpty()) {
            // 没有成对编码可替换,直接返回
            return;
        }
        List<QuotaAdjust> adjusts = list.getAdjList();
        for(QuotaAdjust adjust : adjusts) {
            // 获取变量表达式
            String expr = adjust.getAdjExpr();
            // Split drops trailing empty segments. After rejoining, "a;b;" becomes "a;b".
            String[] adjExprs = expr.split(";");
            StringBuilder sb = new StringBuilder();
            for(String adjExpr : adjExprs) {
                String fixExpr = getFixExpr(adjExpr, codeMapping);
                sb.append(fixExpr).append(";");
            }
            // Removes the separator added after the last segment. For example,
            // "[M1_S1]*1.1;[M2_S0]" with {M1_S1=M1_S2} becomes "[M1_S1]" → "[M1_S2]*1.1;[M2_S0]".
            if(sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            adjust.setAdjExpr(sb.toString());
        }
    }

    /**
     * <p>
     * 将subCode填充到codeMapping中:<br>
     * 条件:做索引用的code必须已存在map的key中;subCode为null时按空串处理.
     * </p>
     */
    private void fillCodeMapping(Map<String, String> codeMapping, String code, String subCode) {
        // Normalized with the same helper as the first pass, so equal sub-codes compare equal.
        subCode = StringUtil.getStringWhetherNull(subCode);
        if(codeMapping.containsKey(code)) { // 要替换的material.code在mapping中
            String otherSubCode = codeMapping.get(code);
            // The bare-code key is always removed once matched, so a code appearing twice in this
            // quota is handled only the first time.
            codeMapping.remove(code); // 这里需要清理之前的脏数据
            // code_subCode
            if(otherSubCode.equals(subCode)) {
                // 编码都相同,无需替换
                return;
            }
            // Continuing the example, M1 with sub S2 here turns {M1=S1} into {M1_S1=M1_S2}; with
            // sub S1 the entry is simply dropped. Source codes this quota lacks stay keyed by bare
            // code.
            codeMapping.put(code + "_" + otherSubCode, code + "_" + subCode);
        }
    }

    /**
     * <p>
     * 从表达式中取出第一个用中括号包围的编号,如果mapping中存在对应编号,则执行替换.
     * </p>
     * 
     * @param adjust 要读取和替换的字串
     * @param codeMapping 编号替换关系
     * @return 成功替换后,调整后的表达式,否则,返回 adjust
     */
    private String getFixExpr(String adjust, Map<String, String> codeMapping) {
        // Only the first bracket pair of a segment is examined. In "[A]+[B]" only A can be
        // replaced.
        int start = adjust.indexOf("[");
        int end = adjust.indexOf("]");
        if(start > -1 && end > -1 && start < end) {
            String fullCode = adjust.substring(start + 1, end);
            String newCode = codeMapping.get(fullCode);
            if(newCode != null) {// 要代换的编号是存在的
                // The escaped brackets keep the replacement brackets literal. Only the first
                // occurrence of that bracketed code is replaced.
                return adjust.replaceFirst("\\[" + fullCode + "\\]", "\\[" + newCode + "\\]");
            }
            else {// mapping匹配失败,这很正常
                return adjust;
            }
        }
        // 其他情况,直接返回
        return adjust;
    }

    /**
     * 执行定额换算编号调整命令
     */
    public Result execute() {
        // Always reports ok, even when no source quota was found or the adjustment failed.
        setQuotaAdjustNo(quota, adjustNo);
        return Result.ok();
    }

    /**
     * 获取命令描述
     */
    public String getDescription() {
        return description.toString();
    }

    /**
     * <p>
     * {@link #execute()}相反操作:<br>
     * 如果没有找到提供换算列表的定额,临时将{@link #adjQuota}设为当前定额,执行换算后再置回null;<br>
     * 否则,先恢复定额名称,再回收换算编号并执行换算.
     * </p>
     */
    public Result undo() {
        // Covers a blank number, no matching quota and a clone failure. In these cases the name
        // was never changed, so no rename needs undoing.
        if(adjQuota == null) {// 没搜索到有效的换算编号.
            // 这种情况,可以忽略定额名称调整
            adjQuota = quota; // 临时将adjQuota设为当前定额,执行后再置回null
            Result result = util.doQuotaAdjust();
            adjQuota = null;
            return result;
        }
        // 存在提供换算列表的定额
        undoAdjustName(); // 恢复调整名称的修改
        // The name is restored before the number is recycled and the adjustment is redone.
        return util.recycleAdjNoNDoQuotaAdjust(); // 调整编号回收,执行换算
    }

    /**
     * Filled once by initialize and returned unchanged by getDescription.
     */
    private StringBuilder description = new StringBuilder();
    private QuotaAdjustCommandUtil util;
    private Quota quota;
    /**
     * Null after execute means no list was copied. undo branches on this.
     */
    private Quota adjQuota;
    private String adjustNo;
    /**
     * Created on the first rename and reused, so re-executing reruns the same command and undo
     * reverts it.
     */
    private ModifyQuotaNameCommand command;

    private void undoAdjustName() {
        // No rename took place, either because names matched or because doAdjust threw first.
        if(command == null) {
            return; // 没有调名命令.
        }
        command.undo();
    }

    private void adjustQuotaName() {
        // Names that sameStr reports equal need no rename, so no command is created.
        if(StringUtil.sameStr(quota.getName(), adjQuota.getName())) { // 定额名称相同
            return;
        }
        if(command == null) { // 没有执行调整命令
            command = new ModifyQuotaNameCommand(quota, adjQuota.getName());
        }
        command.execute();
    }
}
