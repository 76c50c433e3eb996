/*
 * Keeps a process-wide, lazily created registry of IPrivilegeSupport listeners and tells each to
 * changeStatus when notifySupport is called. Registration ignores null and duplicates, and
 * listeners are notified in the order they were added.
 */
package com.drametia.atom.shell.authority;

import com.drametia.mole.filemanager.intf.IPrivilegeSupport;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeSupportManager {
	private static PrivilegeSupportManager singleton;
	private List<IPrivilegeSupport> items = new ArrayList<IPrivilegeSupport>();

	public static PrivilegeSupportManager getInstance() {
		if (singleton == null) {
			singleton = new PrivilegeSupportManager();
		}

		return singleton;
	}

	private PrivilegeSupportManager() {

	}

	public void addSupport(IPrivilegeSupport support) {
		if (contain(support)) {
			return;
		}

		items.add(support);
	}

	public boolean contain(IPrivilegeSupport support) {
		// Reports true for null as well as for a registered listener, which is how addSupport
		// skips null.
		if (support != null && !items.contains(support)) {
			return false;
		}

		return true;
	}

	public void removeSupport(IPrivilegeSupport support) {
		if (support == null) {
			return;
		}

		items.remove(support);
	}

	public void notifySupport() {
		if (CollectionUtil.isEmpty(items)) {
			return;
		}

		for (IPrivilegeSupport support : items) {
			support.changeStatus();
		}
	}
}
