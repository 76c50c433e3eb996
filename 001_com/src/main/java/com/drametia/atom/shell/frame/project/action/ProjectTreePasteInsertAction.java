/*
 * Pastes clipboard contents at the BEFORE position relative to the chosen owner item, always
 * through CopyNPasteCommandUICtrl. The pasted item is found by resolving the returned ID path on
 * the root Project. A pasted SpecListing gets its clone data built, the paste action's enabled
 * state is updated, and for anything but a Caption the project is passed to diposeUndoRedoAction.
 * The finally block refreshes the tree and sends the current selection to the composite on every
 * path past the canPaste check, including the early returns inside the try.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.builder.service.SpecListingCloneService;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteCommandUICtrl;
import com.drametia.basic.ui.util.DialogAssistant;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;

public class ProjectTreePasteInsertAction extends BasePasteAction {
    public ProjectTreePasteInsertAction(ProjectTreeComposite prjTreeProvider, ProjectActionGrp prjActGrp) {
        super(prjTreeProvider, prjActGrp);
        setText("插入复制/剪切");
    }

    @Override
    public void run() {
        BaseItem item = getPasteOwnerItem();
        if (null == item) {
            return;
        }
        if (!canPaste(item)) {
            DialogAssistant.openInfomation("两个工程取费层次不同，无法粘贴。\n请在工程概况中修改成相同的取费层次再执行此操作。");
            return;
        }
        try {
            // BEFORE asks the clipboard layer for an insert position rather than a plain paste;
            // the root type is checked only after this call has run.
            String pasteIDPath = CopyNPasteCommandUICtrl.doPaste(item,
                    ClipBoardOptionContext.PastePositionOption.BEFORE);
            IBaseItem root = item.getRoot();
            if (!(root instanceof Project))
                return;
            IBaseItem pasteItem = ((Project) root).getItemByIDPath(pasteIDPath);
            if (null == pasteItem) {// 未复制粘贴数据直接退出
                return;
            }

            // Same rule as the plain paste: the pasted SpecListing, or else the last SpecListing
            // child of the owner, gets buildSpecListingClone; null or empty skips it.
            List<BaseItem> bitems = null;
            if (pasteItem instanceof SpecListing) {
                bitems = new ArrayList<>();
                bitems.add((SpecListing) pasteItem);
            } else
                bitems = item.getChildItemByClass(SpecListing.class);

            if (bitems != null && bitems.size() > 0) {
                SpecListing spec = (SpecListing) bitems.get(bitems.size() - 1);
                SpecListingCloneService.buildSpecListingClone(spec);
            }
            prjActionGrp.setPasteActionEnable(item);
            if (!(pasteItem instanceof Caption))
                ToolbarStatusHelper.diposeUndoRedoAction((Project) item.getRoot());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs even when nothing was pasted or an exception was printed, so the detail tabs
            // are refreshed against whatever selection the viewer now holds.
            StructuredViewer viewer = projectTreeComposite.getGridTreeViewer();
            viewer.refresh();
            projectTreeComposite.selectionChanged(viewer.getSelection());
            projectTreeComposite.refreshCurVisibleTabItem(viewer.getSelection());
        }
    }
}
