/*
 * Performs cut-and-paste as an undoable paste followed by deleting the cut sources. Construction
 * records each clip object's source item and the source and target projects, taken from item
 * roots. On the first successful execute, a macro of delete commands is built and run: a
 * DeleteCaptionCommand for each caption and a CostItemDeleteCommand for each other item. When the
 * source and target projects differ, the delete macro goes through CommandHistoryManager on the
 * source project. In that case, undo here reverts only the paste and leaves the deletion to the
 * source project's own history.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.ClipObject;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteCommandUICtrl;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 剪切粘贴命令
 * 
 */
public class CutNPasteCommand extends UndoableCommand {

	/**
	 * Stays null when the first cut item's root is not a Project, and then isSameProject is false
	 * for any project target.
	 */
	private Project srcProject;
	private Project targetProject;
	private CopyNPasteCommand copyNPasteCommand;
	private MacroCommand mDelCommand;
	private List<BaseItem> cutItems = CollectionUtil.createList();

	public CutNPasteCommand(ClipModel clipModel, BaseItem baseItem, StringBuffer path) {
		super();
		init(clipModel, baseItem);
		copyNPasteCommand = new CopyNPasteCommand(clipModel, baseItem, path);
	}
	
	public CutNPasteCommand(ClipModel clipModel, BaseItem baseItem, StringBuffer path, Integer index) {
		super();
		init(clipModel, baseItem);
		copyNPasteCommand = new CopyNPasteCommand(clipModel, baseItem, path, index);
	}

	private void init(ClipModel clipModel, BaseItem baseItem) {
		// 保存被删除的内容
		for (ClipObject curClipObj : clipModel.getClipObjs()) {
			cutItems.add(curClipObj.getSrc());
		}
		// With no clip objects, neither project is set, but the paste command is still created by
		// the constructor.
		if (CollectionUtil.isEmpty(cutItems)) {
			return;
		}
		// The source project is read from the first cut item only, so all cut items are taken to
		// share that root.
		IBaseItem root = cutItems.get(0).getRoot();
		//源文件
		if (root instanceof Project) {
			srcProject = (Project) root;
		}
		//目标文件
		targetProject = (Project) baseItem.getRoot();
		
	}

	@Override
	public Result execute() {
		if (copyNPasteCommand == null) {
			return Result.fail("没有要剪切的内容");
		}
		Result res = copyNPasteCommand.execute();
		if (res.success()) {
			if (mDelCommand == null) {
				List<UndoableCommand> delCapCmds = new ArrayList<UndoableCommand>(); 
				// The group-level owner is computed once from the first cut item and shared by
				// every non-caption delete.
				CostItem grpLevelOwner = CopyNPasteCommandUICtrl.getGrpLevelOwner(cutItems.get(0));
				for(BaseItem item : cutItems) {
					if(item instanceof Caption){
						delCapCmds.add(new DeleteCaptionCommand((Caption)item, false));
					}
					else {
						delCapCmds.add(new CostItemDeleteCommand(CollectionUtil.createList(item), grpLevelOwner));
					}
				}
				// Deletion runs from the last cut item to the first; for cut items A, B, C the
				// macro deletes C, then B, then A.
				List<UndoableCommand> reverseList = CollectionUtil.reverseList(delCapCmds);
				mDelCommand = new MacroCommand("剪切粘贴");
				mDelCommand.addCommands(reverseList);
				// For a cross-project cut, the delete goes into the source project's command
				// history and its result is returned in place of the paste result.
				if (!isSameProject()) {	
					res = CommandHistoryManager.getInstance().execute(srcProject, mDelCommand);
					return res;
				}
				res = mDelCommand.execute();
				return res;
			} else if (isSameProject()) {
				res =  mDelCommand.execute();
			}
		}
		return res;
	}

	@Override
	public String getDescription() {

		return "剪切粘贴";
	}
	
	@Override
	public Result undo() {
		Result res;
		res =  copyNPasteCommand.undo();
		if (res.success() && isSameProject()) {
			mDelCommand.undo();
		}
		// The target project is recalculated after either undo path.
		targetProject.calc();
		return Result.ok();
	}
	
	private boolean isSameProject() {
		if(targetProject == srcProject){
			return true;
		}else{
			return false;
		}
	}
}
