/*
 * Holds one lazily created, shared registry of IRefreshColumn entries. addComposite creates the
 * list on first use and skips an entry that is already present by equals. getCompositeList first
 * removes disposed entries from the list itself and then returns that same list, not a copy.
 * removeComposite drops a single entry. The list stays null until the first add.
 */
package com.drametia.atom.shell.ps;

import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 工程进度
 */
public class PSCompositeManager {
	private static PSCompositeManager psCompositeManager;
	private List<IRefreshColumn> compositeList;
	
	private PSCompositeManager() {
		
	}
	
	public static PSCompositeManager getInstance() {
		if(psCompositeManager == null) {
			psCompositeManager = new PSCompositeManager();
		}
		return psCompositeManager;
	}

	public List<IRefreshColumn> getCompositeList() {
		// Returns null, not an empty list, when nothing has ever been added.
		if(CollectionUtil.isEmpty(compositeList)) {
			return compositeList;
		}
		Iterator<IRefreshColumn> iterator = compositeList.iterator();
		while(iterator.hasNext()) {
			IRefreshColumn next = iterator.next();
			// Removing through the iterator avoids a ConcurrentModificationException while
			// pruning.
			if(next.isDispose()) {
				iterator.remove();
			}
		}
		return compositeList;
	}
	
	public void addComposite(IRefreshColumn composite){
		if(compositeList == null) {
			compositeList = new ArrayList<>();
		}
		if(compositeList.contains(composite)) {
			return;
		}
		compositeList.add(composite);
	}
	
	public void removeComposite(IRefreshColumn composite) {
		if(CollectionUtil.isEmpty(compositeList)) {
			return;
		}
		if(compositeList.contains(composite)) {
			compositeList.remove(composite);
		}
	}
}
