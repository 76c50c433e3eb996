/*
 * Sorts the given materials by code in place, opens SelectMaterialDialog on the UI thread and
 * waits for it to close, then returns the chosen material or null.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.util.ISelectMaterial;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * 选择工料机实现接口类
 *
 */
public class SelectMaterialImpl implements ISelectMaterial {
	public Material selectMate(List<Material> materials) {
		MaterialList.CodeComparator comparator = new MaterialList.CodeComparator();
		// Reorders the caller's list, not a copy.
		Collections.sort(materials, comparator);
		// A holder list, because the Runnable cannot assign a local variable of the enclosing
		// method.
		List<Material> useMates = new ArrayList<Material>();
		// syncExec blocks the calling thread until the dialog closes, whichever thread calls this
		// method.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				SelectMaterialDialog dialog = new SelectMaterialDialog(ShellUtils.getActiveShell(), materials);
				if (dialog.open() == Window.OK)
					useMates.add(dialog.getMaterial());
			}
		});
		
		// Empty unless OK was chosen; even then, the stored element can be null when no material
		// was resolved.
		if (!CollectionUtil.isEmpty(useMates)) {
			return useMates.get(0);
		} else {
			return null;
		}
		
	}

}
