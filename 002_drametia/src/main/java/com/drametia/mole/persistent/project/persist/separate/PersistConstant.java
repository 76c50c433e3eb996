/*
 * Names the separately stored class and its parent class, and builds a short name prefix from a
 * class's simple name.
 */
package com.drametia.mole.persistent.project.persist.separate;

import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;

public class PersistConstant {
	
	public static final Class<?> SEPARATE_CLASS = SpecListing.class; 
	public static final Class<?> PARENT_CLASS = UnitProject.class; 
	

	private static final int PREFIX_LENGTH=4;
	
	public static final String getPrefixByClassName(Class<?> cls){
		String simpleName = cls.getSimpleName();
		// Takes at most four characters, so SpecListing gives "Spec-" while a three-letter name
		// keeps all three.
		int subIndex=(simpleName.length()>PREFIX_LENGTH)?PREFIX_LENGTH:simpleName.length();
		return simpleName.substring(0,subIndex) + "-";
	}
}
