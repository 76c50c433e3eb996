/*
 * Pastes clipboard contents under the owner item chosen in the project tree, then builds clone
 * data and updates the tree selection. Groups, step costs and captions paste through
 * CopyNPasteCommandUICtrl and other owners through CopyNPasteUICtrl. Both return an ID path, which
 * is resolved on the root Project to find the pasted item. When canPaste refuses, an information
 * dialog is shown and nothing is pasted. Once a pasted item has been found, the finally block
 * refreshes the tree and chooses what to select, even if a later step throws.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.builder.service.SpecListingCloneService;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteCommandUICtrl;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteUICtrl;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class ProjectTreePasteAction extends BasePasteAction {
    public ProjectTreePasteAction(ProjectTreeComposite prjTreeProvider, ProjectActionGrp prjActGrp) {
        super(prjTreeProvider, prjActGrp);
        // In the menu text, & marks V as the mnemonic, and the part after the tab shows the
        // shortcut.
        setText("粘贴(&V)\tCtrl+V");
        setToolTipText("粘贴(Ctrl+V)");
        setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("粘贴.png")));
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
        
        IBaseItem root = item.getRoot();
        // The pasted item can only be found by ID path on a Project, so a root of any other type
        // ends the action before anything is pasted.
        if (!(root instanceof Project))
            return;

        IBaseItem pasteItem = null;
        try {
            String pasteIDPath = null;
        	// These three owner types use the command-based paste; every other owner uses
        	// CopyNPasteUICtrl.
        	if (item instanceof GrpListing || item instanceof StepCost || item instanceof Caption) {
        		pasteIDPath = CopyNPasteCommandUICtrl.doPaste(item);
        	} else {
        		pasteIDPath = CopyNPasteUICtrl.doPaste(item);
        	}
            pasteItem = ((Project) root).getItemByIDPath(pasteIDPath);
            if (null == pasteItem) {// 未复制粘贴数据直接退出
                return;
            }
            // If a SpecListing itself was pasted, only that one gets its clone built; otherwise
            // the last SpecListing child of the owner is used, and with no such child the step is
            // skipped.
            List<BaseItem> bitems = null;
            if (pasteItem instanceof SpecListing) {
                bitems = new ArrayList<>();
                bitems.add((SpecListing) pasteItem);
            } else
                bitems = item.getChildItemByClass(SpecListing.class);
            if (!CollectionUtil.isEmpty(bitems)) {
                SpecListing spec = (SpecListing) bitems.get(bitems.size() - 1);
                SpecListingCloneService.buildSpecListingClone(spec);
            }
            prjActionGrp.setPasteActionEnable(item);
            // Pasting a Caption keeps the undo/redo actions; any other pasted type passes the
            // project to diposeUndoRedoAction.
            if (!(pasteItem instanceof Caption) && item.getRoot() instanceof Project) {
                ToolbarStatusHelper.diposeUndoRedoAction((Project) item.getRoot());
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (pasteItem != null) {
                GridTreeViewer treeViewer = projectTreeComposite.getGridTreeViewer();
                // Any grid selection is cleared before the refresh, and the viewer's selection is
                // read afterwards.
                treeViewer.getGrid().deselectAll();
                treeViewer.refresh();

                ISelection selection = treeViewer.getSelection();
                List<CostItem> selectCostItmes = projectTreeComposite.getSelectCostItmes();
                // The selection target is adjusted before the comparison: a pasted Listing becomes
                // its owner, and a Quota becomes its owner's owner, two levels up.
                if (pasteItem instanceof Listing) {
                    pasteItem = pasteItem.getOwner();
                }
                if (pasteItem instanceof Quota) {
                    pasteItem = pasteItem.getOwner().getOwner();
                }
                // If the composite's first selected cost item already is the target, the current
                // selection is sent to the composite again and the visible tab is refreshed;
                // otherwise the viewer is told to select the target.
                if (!CollectionUtil.isEmpty(selectCostItmes) && (CollectionUtil.isEmpty(selectCostItmes)
                        || selectCostItmes.get(0) == pasteItem)) {
                    projectTreeComposite.selectionChanged(selection);
                    projectTreeComposite.refreshCurVisibleTabItem(selection);
                } else {
                    treeViewer.setSelection(new StructuredSelection(pasteItem));
                }
            }
        }
    }

}
