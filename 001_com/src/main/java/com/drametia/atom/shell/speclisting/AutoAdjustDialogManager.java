/*
 * Keeps at most one auto-adjust dialog through a static reference, closing the previous dialog
 * before opening a new one. Also decides from a quota's adjustments and simple concrete materials
 * whether the dialog applies.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class AutoAdjustDialogManager {
	
	private static AutoAdjustDialog instance ;
	
	public static AutoAdjustDialog openDialog(Shell parent,List<AutoAdjustDataModel> adjusts, List<Material> concreteMaterials, Quota quota,Point point){
		// Nothing opens while the quota selection dialog is visible, and the caller gets null.
		SelectionDialog sd = SelectionDialog.getInstance(SelectionDialog.SelectionType.QUOTA);
		if(sd != null && sd.getShell() != null && sd.getShell().isVisible()) 
			return null;
		if (instance != null) 
			closeActiveDialog();
		
		AutoAdjustDialog aad = new AutoAdjustDialog(parent, adjusts, concreteMaterials, quota);
		aad.setPoint(point);
		instance = aad;
		aad.open();
		return aad;
	}
	
	public static void closeActiveDialog(){
		if(instance!=null)
			instance.close();
		
	}

	/**
	 * True when there is any adjustment or any simple concrete material for the quota.
	 */
	public static boolean canOpenAutoAdjustDialog(List<?> adjustList, Quota quota) {
		List<Material> concreteMaterials=ConcreteAdjustUtil.getSimpleConcreteMaterial(quota);
		if(CollectionUtil.isEmpty(adjustList)&&CollectionUtil.isEmpty(concreteMaterials))
			return false;
		return true;
	}
	/**
	 * False only when there is more than one simple concrete material; none or null counts as
	 * true.
	 */
	public static boolean isMutliMateCanDoConcrete(Quota quota) {
		List<Material> concreteMaterials=ConcreteAdjustUtil.getSimpleConcreteMaterial(quota);
		if(concreteMaterials!=null&&concreteMaterials.size()>1)
			return false;
		return true;
	}

}
