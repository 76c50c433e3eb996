/*
 * Renames the code of one quantity expression in a formula and rewrites sibling expressions that
 * refer to the old code, as one undoable step. The constructor records the expression's position,
 * its old code and a Quota owner's autoSum flag. execute sets the new code, builds one
 * QtyCalcCommand per sibling whose tokens change on its first run only, and runs them. It then
 * clears autoSum on a Quota owner and recalculates and notifies a CostItem owner. Undo puts the
 * old code back, undoes the sibling commands in reverse order and restores autoSum. The expression
 * is found again by index every time, so the list order must match the order at construction.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.TokenUtil;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.CostItemRefQtyExpression;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ModifyQtyCodeCommand extends UndoableCommand {
    private String oldCode;
    private String newCode;

    /**
     * Position of the edited expression in the formula's list, taken at construction; every lookup
     * goes through this index rather than a stored reference.
     */
    private int index;
    /**
     * Sibling rewrite commands, built once by initRelatedCommands and replayed on each redo; undo
     * walks them from last to first.
     */
    private List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
    /**
     * Guards initRelatedCommands so that a redo does not append a second set of sibling commands
     * to the list.
     */
    private boolean executed = false;
    private MultyFormula formula;
    //清单定额特殊处理
    protected boolean oldAutoSum;

    public ModifyQtyCodeCommand(MultyFormula formula, QtyExpression exp, String newCode) {
        this.formula = formula;
        index = formula.indexOf(exp);
        oldCode = exp.getCode();
        this.newCode = newCode;

        // Only a Quota owner's autoSum is captured here; for any other owner oldAutoSum stays
        // false, and processQuotaCmdUndo ignores it.
        processQuotaBackup(formula.getOwner());
    }

    private QtyExpression findExpressionFromFormula() {
        return formula.getQtyExpressionList().get(index);
    }

    private void processQuotaBackup(IFormulaProvider item) {
        if (!(item instanceof Quota)) {
            return;
        }
        Quota quota = (Quota)item;
        oldAutoSum = quota.isAutoSum();
    }

    public void processQuotaCmdExe(IFormulaProvider item) {
        if (!(item instanceof Quota)) {
            return;
        }

        Quota quota = (Quota)item;
        // Changing a code turns automatic summing off on the quota; undo restores the value saved
        // in the constructor.
        quota.setAutoSum(false);
    }

    //设置回来
    public void processQuotaCmdUndo(IFormulaProvider item) {
        if (!(item instanceof Quota)) {
            return;
        }

        Quota quota = (Quota)item;
        quota.setAutoSum(oldAutoSum);
    }

    @Override
    public Result execute() {
        QtyExpression exp = findExpressionFromFormula();
        exp.setCode(newCode);
        if(!executed){
            // The sibling scan compares against the oldCode and newCode fields, so running it
            // after setCode does not affect which tokens match.
            initRelatedCommands();
            executed = true;
        }

        for(UndoableCommand command:commands){
            command.execute();
        }
        processQuotaCmdExe(formula.getOwner());
        notifyOwner(findExpressionFromFormula());

        return Result.ok();
    }

    /**
     * Recalculates the formula and sends an upward calc message from the owning CostItem; an
     * expression without a formula, or an owner that is not a CostItem, is left alone.
     */
    private void notifyOwner(QtyExpression exp) {
        MultyFormula formula = exp.getFormula();
        if (formula == null) {
            return;
        }

        IFormulaProvider owner = formula.getOwner();
        if (!(owner instanceof CostItem)) {
            return;
        }

        formula.recalc();
        CostItem item = (CostItem)owner;
        item.calcNotify(item, IMessage.MsgType.UPMSG_TYPE);
    }

    private void initRelatedCommands(){
        MultyFormula formula = findExpressionFromFormula().getFormula();
        if (formula == null)
            return;

        IFormulaProvider owner = formula.getOwner();
        if (!(owner instanceof CostItem)) {
            return;
        }

        CostItem item = (CostItem)owner;
        // If either code is empty there is nothing to rename, so the formula is only recalculated
        // and no sibling commands are made.
        if(StringUtil.hasEmpty(new String[]{oldCode,newCode})){
            formula.recalc();
            return;
        }
        List<QtyExpression> list = formula.getQtyExpressionList();
        // Matches a token that is exactly the old code, with optional surrounding spaces;
        // Pattern.quote makes characters such as '.' or '+' in the code literal. For old code A,
        // the token ' A ' matches and 'AB' does not.
        Pattern pattern = Pattern.compile("^\\s*"+Pattern.quote(oldCode)+"\\s*$");
        for(QtyExpression exp:list){
            // Skips the edited expression itself, caption rows, cost item reference rows, and rows
            // with no expression or empty text.
            if (exp == findExpressionFromFormula()) {
                continue;
            }
            if (exp instanceof CaptionQtyExpression) {
                continue;
            }
            if (exp instanceof CostItemRefQtyExpression) {
                continue;
            }
            Expression e = exp.getExpression();
            if (e == null) {
                continue;
            }
            String oldExpr = e.getExpr();
            if (StringUtil.isStringEmptyOrNull(oldExpr)){
                continue;
            }
            String newExpr = getExpWithNewCode(oldExpr,pattern,oldCode,newCode);
            // Only expressions whose text actually changes get a command, so unchanged siblings
            // add nothing to undo.
            if(!newExpr.equals(oldExpr)){
                commands.add(new QtyCalcCommand(item, formula, exp,newExpr));
            }
        }
    }

    private String getExpWithNewCode(String exp, Pattern pattern, String oldCode, String newCode) {
        if (exp == null) {
            return "";
        }

        // When TokenUtil.isSplitStr reports true, the text is returned unchanged and no rename
        // happens in it.
        if (TokenUtil.isSplitStr(exp)) {
            return exp;
        }

        // Each matching token is replaced in place and the list is rejoined; with old code A and
        // new code B, the token ' A ' becomes ' B ' and keeps its spaces.
        List<String> tokenList = TokenUtil.getTokenList(exp);
        for (int i =0; i < tokenList.size(); i ++) {
            String token = tokenList.get(i);
            if (pattern.matcher(token).matches()) {
                tokenList.set(i, token.replace(oldCode,newCode));
            }
        }

        return TokenUtil.joinTokenList(tokenList);
    }

    @Override
    public Result undo() {
        QtyExpression exp = findExpressionFromFormula();
        exp.setCode(oldCode);
        // Sibling commands are undone in reverse of the order in which execute ran them.
        for(int i=commands.size()-1;i >= 0; i--){
            commands.get(i).undo();
        }
        processQuotaCmdUndo(formula.getOwner());
        notifyOwner(findExpressionFromFormula());
        return Result.ok();
    }

    @Override
    public String getDescription() {
        // With no old code the description reads as setting a new code; otherwise it shows old ->
        // new, with null codes passed through getStringWhetherNull.
        if(StringUtil.isStringEmptyOrNull(oldCode)){
            return String.format("修改表达式编码为【%s】", StringUtil.getStringWhetherNull(newCode));
        }
        return String.format("设置表达式编码【%s】->【%s】", StringUtil.getStringWhetherNull(oldCode), StringUtil.getStringWhetherNull(newCode));
    }

}
