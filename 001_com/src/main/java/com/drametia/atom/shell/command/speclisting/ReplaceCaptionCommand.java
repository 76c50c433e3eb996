/*
 * Undoable command that copies code, name and level from a selected caption onto a target caption.
 * The target's original values, captured at construction, are put back by undo.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

public class ReplaceCaptionCommand extends UndoableCommand {

    public ReplaceCaptionCommand(Caption targetCaption, Caption selectedCaption) {
        this.targetCaption = targetCaption;
        this.selectedCaption = selectedCaption;
        // The snapshot is taken at construction, so undo after any number of executes restores the
        // values from before the first one.
        backup();
    }

    private void backup() {
        origCode = targetCaption.getCode();
        origName = targetCaption.getName();
        origLevel = targetCaption.getLevel();
    }

    public Result execute() {
        targetCaption.setCode(selectedCaption.getCode());
        targetCaption.setName(selectedCaption.getName());
        // Only a positive level is copied; a selected level of 0 or less leaves the target's level
        // as it was.
        if(selectedCaption.getLevel() > 0) {
            targetCaption.setLevel(selectedCaption.getLevel());
        }
        return Result.ok();
    }

    public Result undo() {
        targetCaption.setCode(origCode);
        targetCaption.setName(origName);
        targetCaption.setLevel(origLevel);
        return Result.ok();
    }

    public String getDescription() {
        // Uses the saved original name, so the text stays the same after execute renames the
        // target.
        return "替换分部/章节[" + StringUtil.getStringWhetherNull(origName) + "]→[" +
               StringUtil.getStringWhetherNull(selectedCaption.getName()) + "]";
    }

    private Caption targetCaption;
    private Caption selectedCaption;
    private String origCode;
    private String origName;
    private int origLevel;
}
