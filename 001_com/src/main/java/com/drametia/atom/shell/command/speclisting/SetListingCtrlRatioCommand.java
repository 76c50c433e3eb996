/*
 * Undoable command that sets a project's main listing control ratio, for step costs or not, and
 * puts the earlier value back on undo.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * <p>
 * 设置清单项目控制比-命令
 */
public class SetListingCtrlRatioCommand extends UndoableCommand {

    public SetListingCtrlRatioCommand(Project project, double mainRatio, boolean isStepCost) {
        this.project = project;
        // The ratio is rounded with FuncMath.roundFloatTo to 3 before storing, so execute applies
        // the rounded value.
        this.mainRatio = FuncMath.roundFloatTo(mainRatio, 3);
        this.isStepCost = isStepCost;
        // Read at construction, so undo restores the value current when the command was created,
        // not when it ran.
        oldMainRatio = project.getListingCtrlRatio(true, isStepCost);
    }

    public Result execute() {
        // With no project, both execute and undo fail with a message instead of acting.
        if(project == null) {
            return Result.fail("工程为空");
        }
        // 设置主清单控制比
        project.setMainListingCtrlRatio(mainRatio, isStepCost);
        return Result.ok();
    }

    public String getDescription() {
        return "设置清单项目控制比";
    }

    public Result undo() {
        if(project == null) {
            return Result.fail("工程为空");
        }
        project.setMainListingCtrlRatio(oldMainRatio, isStepCost);
        return Result.ok();
    }

    private double mainRatio;
    private double oldMainRatio;
    private Project project;
    /**
     * Selects which of the two control ratios both execute and undo write.
     */
    private boolean isStepCost; // 是否步骤费用的控制比设置
}
