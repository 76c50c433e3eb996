/*
 * Attaches SWT drag and drop to project trees. Starting a drag on a source tree runs the
 * IProjectHandler COPY action, and dropping on a target tree runs PASTE and then clears
 * ClipBoardManager. Both ends use TextTransfer and allow only DROP_MOVE, so a source made here
 * matches a target made here.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 *
 * 拖动拖放助手
 *
 */
public class DNDCreator {

    /**
     * Receives the COPY and PASTE actions; in the merge dialog this is the dialog itself.
     */
    protected IProjectHandler projectHandler;

    public DNDCreator(IProjectHandler projectHandler) {
        this.projectHandler = projectHandler;
    }


	public void createDragSource(TreeViewer treeViewer) {
		final Tree tree = treeViewer.getTree();
		DragSource dragSource = new DragSource(tree, DND.DROP_MOVE);
		dragSource.setTransfer(new Transfer[] {TextTransfer.getInstance()});
		dragSource.addDragListener(new DragSourceAdapter() {

			@Override
			public void dragStart(DragSourceEvent event) {
				// The drag proceeds only if COPY succeeds, so a selection that cannot be copied
				// never starts a drag.
				event.doit = projectHandler.handle(IProjectHandler.HandleType.COPY);
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				// The payload is a fixed string that the drop listener never reads. The drop
				// relies on what COPY prepared.
				event.data = "transfer";
			}

		});
	}


	public void createDropTarget(TreeViewer treeViewer) {
		final Tree tree = treeViewer.getTree();
		DropTarget dropTarget = new DropTarget(tree, DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] {TextTransfer.getInstance()});
		dropTarget.addDropListener(new DropTargetAdapter() {

			@Override
			public void drop(DropTargetEvent event) {
				// PASTE runs first, and only then is the clipboard cleared, so dropped items
				// cannot be pasted a second time.
				projectHandler.handle(IProjectHandler.HandleType.PASTE);
				ClipBoardManager.getInstance().clear();
			}

			public void dragOver(DropTargetEvent event){
				// Selects the hovered node, so the tree's selection at drop time is the node under
				// the pointer.
				if(event.item instanceof TreeItem){
					tree.setSelection((TreeItem)event.item);
				}
			}

		});
	}

}
