/*
 * Worker that takes wrapped items from the shared SeparatePersist source until it returns null.
 * For each one, it loads the child's full entity from its separate file with XStream and puts the
 * result in the child's slot in the parent. A failed load is recorded in the optional ErrorInfo.
 */
package com.drametia.mole.persistent.project.persist.separate;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.persistent.project.persist.SeparatePersist;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;

public class ReaderUseStack implements Runnable {

	private SeparatePersist sPersist;
	private ErrorInfo info;
	protected XStream xs;
	
	public ReaderUseStack(SeparatePersist sPersist, XStream xs) {
		this.sPersist = sPersist;
		this.xs = xs;
	}

	public void setErrorInfo(ErrorInfo info) {
		this.info = info;
	}

	@Override
	public void run() {
		WrapperItem wrapperItem = null;

		while ((wrapperItem = sPersist.getWrapperItem()) != null) {
			CostItem childItem =(CostItem)wrapperItem.getSeparateItem();
			// The result of doRead is ignored, so one file that fails to load does not stop the
			// loop.
			doRead(wrapperItem.getParent(), childItem);

		}
		
	}


	
	public boolean doRead(BaseItem parent,CostItem childItem) {

		CostItem item = null;
		try {
			item =(CostItem) ProjectPersistentManager.getManager().loadEntity(xs, sPersist.getSaveSeperatePath(childItem));
			// The loaded item takes the index of the placeholder child, so the parent's order is
			// kept.
			int index = parent.indexOf(childItem);
			parent.getChildren().set(index, item);
			return true;
		} catch (IOException e) {
			if (info != null) {
				info.markError(e.getMessage());
			}
			return false;
		}

	}
}
