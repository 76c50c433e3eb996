/*
 * Switches the collect flag of one quantity expression on or off as an undoable step and, for a
 * listing, re-syncs the quantities of its child quotas. The constructor keeps the expression's
 * index, both flag values, a Quota owner's autoSum and a Listing owner's quantity from before the
 * change. execute sets the flag, clears autoSum on a Quota owner, and recalculates and notifies.
 * Then, if the listing sits under a Project and ratio adjustment is allowed, it builds and runs
 * one QtyExpressionQuotaCommand per eligible child quota. Undo restores the flag and autoSum,
 * recalculates, and then undoes those child commands.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.shell.command.speclisting.QtyExpressionQuotaCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ModifyQtyCollectCommand extends UndoableCommand {
        private boolean oldValue;
        private boolean newValue;
        private MultyFormula formula;
        protected boolean oldAutoSum;
        /**
         * Position of the edited expression, used to look it up again on every execute and undo.
         */
        private int index;


        //子清单定额
        private List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
        //清单的旧工程量
        private double oldQty;
        //清单同步工程量
        private boolean allowSync = false;
        //不同单位同步工程量
        private boolean allowSyncDifUnit = false;

        public ModifyQtyCollectCommand(MultyFormula formula, QtyExpression exp, boolean collect) {
            this.formula = formula;
            index = formula.indexOf(exp);
            oldValue = exp.isCollect();
            newValue = collect;

            // Both backups run only here, so a redo reuses the autoSum value and listing quantity
            // from before the first execute.
            processQuotaBackup(formula.getOwner());
            //记录原工程量用于后面计算子节点工程量
            backupOldQty(formula.getOwner());
        }

        /**
         * Only a Listing owner sets oldQty; for any other owner it stays 0.
         */
        private void backupOldQty(IFormulaProvider item) {
            if (!(item instanceof Listing)) {
                return;
            }
            Listing listing = (Listing)item;
            oldQty = listing.getQty();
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
            exp.setCollect(newValue);
            processQuotaCmdExe(formula.getOwner());
            // executeQuotaQty reads listing.getQty() after calcNotify has recalculated the
            // formula, while oldQty still holds the value from construction.
            calcNotify();
            //处理子节点计算规则
            executeQuotaQty(formula.getOwner());
            return Result.ok();
        }

        @Override
        public Result undo() {
            QtyExpression exp = findExpressionFromFormula();
            exp.setCollect(oldValue);
            processQuotaCmdUndo(formula.getOwner());
            calcNotify();
            // Child commands are undone after the formula is recalculated back, in the same order
            // in which they were run.
            undoQuotaQty();
            return Result.ok();
        }

        @Override
        public String getDescription() {
            // The format inserts an empty string when collecting and the negating character when
            // not.
            return String.format("设置计算式%s汇总", newValue ? "" : "不");
        }
        /**
         * Unlike notifyOwner, this recalculates the formula even when its owner is not a CostItem;
         * only the upward calc message needs a CostItem owner.
         */
        protected void  calcNotify(){
            formula.recalc();
            IFormulaProvider owner = formula.getOwner();

            if (!(owner instanceof CostItem)) {
                return;
            }

            CostItem item = (CostItem)owner;
            item.calcNotify(item, IMessage.MsgType.UPMSG_TYPE);
        }

        private void notifyOwner(QtyExpression exp) {
            MultyFormula formula = exp.getFormula();
            if (formula == null) {
                return;
            }

            IFormulaProvider owner = formula.getOwner();
            if (!(owner instanceof CostItem)) {
                return;
            }

            CostItem item = (CostItem)owner;
            item.calcNotify(item, IMessage.MsgType.UPMSG_TYPE);
        }


        //region 处理清单子节点工程量
        private void executeQuotaQty(IFormulaProvider item) {
            //重做时重新生成子节点命令
            commands.clear();
            // The list is cleared before the owner check, so each execute, including a redo,
            // rebuilds the child commands from the current settings and quantities.
            if (!(item instanceof Listing)) {
                return;
            }
            Listing listing = (Listing)item;
            IBaseItem root = listing.getRoot();
            if (root instanceof Project) {
                // Both settings are read at execute time, not at construction, so a redo follows
                // the current options.
                allowSync = CostItemUtil.isAllowAdjustQtyByRatio();
                allowSyncDifUnit = CostItemUtil.isAdjDifUnitQuotaQty();
                // If ratio adjustment is not allowed, no child command is built and the list stays
                // empty, so undo has nothing to revert.
                if (allowSync) {
                    buildSyncQuotas(listing);
                    executeQuotaQtyCommands();
                }
            }
        }

        private void undoQuotaQty() {
            for (UndoableCommand command:commands) {
                command.undo();
            }
        }

        private void executeQuotaQtyCommands(){
            for(UndoableCommand command:commands){
                command.execute();
            }
        }

        private void buildSyncQuotas(Listing listing) {
            // Only direct children that are Quota instances are considered.
            List<Quota> quotas = TypeCastUtil.filterAndCastToType(listing.getChildren(), Quota.class);
            //子节点无定额, 直接返回
            if (CollectionUtil.isEmpty(quotas)) {
                return;
            }
            //判断工程量是否为0,是,工程量引用的值置为0,否则赋值为空
            String quotaQtyExpr = getQuotaQtyExpr(listing);
            //原工程量为0时无法按原比例计算
            boolean isSynQuotaQty = checkSynQuotaQty();
            // Quotas that have a ref qty item, a QDL qty item, or autoSum switched on keep their
            // quantity and get no command.
            for (Quota quota : quotas) {
                //是否引用清单\国量
                if (!quota.hasRefQtyItem() && !quota.hasQDLQtyItem() && !quota.isAutoSum()) {
                    // The old-quantity-zero case is checked first and gives a QDL reference scaled
                    // by a unit ratio. Otherwise a new quantity of 0 sets the expression "0", and
                    // any other quantity scales the quota by new/old. For example, going from 10
                    // to 0 gives "0", and going from 10 to 15 scales a quota of 4 to 6.
                    if (isSynQuotaQty) {
                        //按比例计算
                        syncQuotaQty(listing, quota);
                    } else if (!StringUtil.isStringEmptyOrNull(quotaQtyExpr)) {
                        commands.add(new QtyExpressionQuotaCommand(quota, quotaQtyExpr));
                    } else {
                        //同比例同一个单位
                        syncQuotaQtyByExpression(listing, quota);
                    }
                }
            }
        }

        /**
         * 同比例同一个单位
         * @param listing
         * @param quota
         */
        private void syncQuotaQtyByExpression(Listing listing, Quota quota) {
            //保证同一个单位
            if (!allowSyncDifUnit && !UnitSyncUtil.isSameUnit(listing, quota)) {
                // Unless different units are allowed, a quota whose unit differs from the
                // listing's gets no command and keeps its quantity.
                return;
            }
            //同比例调整
            QtyExpression qtyExpression = new QtyExpression();
            // Builds the text newQty*quotaQty÷oldQty from current values; a listing moved from 10
            // to 15 with a quota at 4 gives 15*4÷10, i.e. 6. oldQty is not 0 here, because that
            // case goes to syncQuotaQty.
            String expr = listing.getQty() + "*" + quota.getQty() + "÷" + oldQty;
            qtyExpression.setQtyExpr(expr);
            qtyExpression.setSum("1");
            commands.add(new QtyExpressionQuotaCommand(quota, qtyExpression));
        }

        /**
         * 按比例调整
         * @param listing
         * @param quota
         */
        private void syncQuotaQty(Listing listing, Quota quota) {
            // The ratio comes from one of two UnitSyncUtil methods, depending on whether different
            // units may be synced; a null ratio means no command for this quota.
            Double lAndQRatio = 1d;
            if (allowSyncDifUnit) {
                //定额所在清单的工程量比例
                lAndQRatio = UnitSyncUtil.getQuotaDifUnitRatio(listing, quota);
            } else {
                lAndQRatio = UnitSyncUtil.getQuotaUnderListingRatio(listing, quota);
            }
            //无比例直接返回
            if (lAndQRatio == null) {
                return;
            }
            QtyExpression qtyExpression = new QtyExpression();
            // A ratio of 1 (checked with NumberUtil.sameDouble) gives plain QDL; any other ratio
            // is appended as text, so 0.5 gives QDL*0.5.
            if (NumberUtil.sameDouble(1.0, lAndQRatio)) {
                qtyExpression.setQtyExpr("QDL");
            } else {
                qtyExpression.setQtyExpr("QDL*" + lAndQRatio.toString());
            }
            qtyExpression.setName("引用清单工程量");
            qtyExpression.setSum("1");
            commands.add(new QtyExpressionQuotaCommand(quota, qtyExpression));
        }

        private Double getRadio(Listing listing) {
            return listing.getQty()/oldQty;
        }

        private boolean checkSynQuotaQty() {
            // True when the listing's quantity before the change was 0, where scaling by new/old
            // is not possible.
            if (NumberUtil.doubleIsZero(oldQty)) {
                return true;
            }
            return false;
        }

        private String getQuotaQtyExpr(Listing listing) {
            // Returns "0" when the recalculated listing quantity is 0 and null otherwise;
            // buildSyncQuotas treats null as "no fixed expression".
            if (NumberUtil.doubleIsZero(listing.getQty())) {
                return "0";
            }
            return null;
        }
        // endregion
    }
