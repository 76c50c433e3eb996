/*
 * Worker that pulls cost items from the shared SeparatePersist source and saves each one to its
 * own file with XStream. Unlike the reader, it stops pulling at the first failed save, after
 * recording the failure in the optional ErrorInfo.
 */
package com.drametia.mole.persistent.project.persist.separate;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.persistent.project.persist.SeparatePersist;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;

public class WriterUseStack implements Runnable {

	private SeparatePersist sPersist;
	private ErrorInfo info;
	protected XStream xs;
	
	public WriterUseStack(SeparatePersist sPersist, XStream xs) {
		this.sPersist = sPersist;
		this.xs = xs;
	}

	public void setErrorInfo(ErrorInfo info) {
		this.info = info;
	}

	@Override
	public void run() {
		CostItem childItem = null;

		while ((childItem = sPersist.getSeparateItem()) != null) {
			if(!doWriteFile(childItem)){
				break;
			}

		}
	}

	
	public boolean doWriteFile(CostItem childItem) {

		try {
			ProjectPersistentManager.getManager().saveEntity(xs, childItem, sPersist.getSaveSeperatePath(childItem));
			return true;
		} catch (IOException e) {
			if (info != null) {
				info.markError(e.getMessage());
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			if (info != null) {
				info.markError(e.toString());
			}
			return false;
		}

	}
}
