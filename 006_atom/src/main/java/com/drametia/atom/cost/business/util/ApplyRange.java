/*
 * Lists the scopes a change can be applied to, each giving a target class and a Chinese
 * description. getApplyRangeByCostItem picks a constant from an item's class name and
 * getApplyRangeByDesc from a description. COMPONENT and INQUIRY both report Project as their
 * class.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.StringUtil;

public enum ApplyRange {
	
	PROJECT {
		@Override
		public Class<?> getRangeClassType() {
			return Project.class;
		}
		
		// getApplyRangeByDesc matches these texts exactly, so changing one changes which string
		// maps back to its constant.
		public String getRangeDescription() {
			return "应用到当前工程";
		}
	},
	SUBPROJECT {
		@Override
		public Class<?> getRangeClassType() {
			return SubProject.class;
		}
		
		public String getRangeDescription() {
			return "应用到当前单项工程";
		}
	},
	UNITPROJECT {
		@Override
		public Class<?> getRangeClassType() {
			return UnitProject.class;
		}
		
		public String getRangeDescription() {
			return "应用到当前单位工程";
		}
	},
	SPECLISTING {
		@Override
		public Class<?> getRangeClassType() {
			return SpecListing.class;
		}
		
		public String getRangeDescription() {
			return "应用到当前分部工程";
		}
	},
	LISTING {
		@Override
		public Class<?> getRangeClassType() {
			return Listing.class;
		}
		
		public String getRangeDescription() {
			return "应用到当前清单";
		}
	},
	QUOTA {
		@Override
		public Class<?> getRangeClassType() {
			return Quota.class;
		}
		
		public String getRangeDescription() {
			return "应用到当前定额";
		}
	},
	COMPONENT {
		@Override
		public Class<?> getRangeClassType() {
			return Project.class;
		}
		
		public String getRangeDescription() {
			return "应用到构件";
		}
	},
	INQUIRY {
		@Override
		public Class<?> getRangeClassType() {
			return Project.class;
		}
		
		public String getRangeDescription() {
			return "修改时询问";
		}
	};

	public abstract Class<?> getRangeClassType();
	public abstract String getRangeDescription();
	
	public static ApplyRange getApplyRangeByCostItem(CostItem costItem) {
		// A null item returns null.
		if (costItem == null) {
			return null;
		}
		// The upper-cased simple class name must equal a constant name: a Quota gives QUOTA and a
		// UnitProject gives UNITPROJECT, while any other class name makes valueOf throw
		// IllegalArgumentException.
		String className = costItem.getClass().getSimpleName().toUpperCase();
		// An empty simple name, as for an anonymous class, returns null instead of reaching
		// valueOf.
		if (StringUtil.isStringEmptyOrNull(className)) {
			return null;
		}
		return ApplyRange.valueOf(className);
	}

	
	public static ApplyRange getApplyRangeByDesc(String description){
		if (StringUtil.isStringEmptyOrNull(description)) {
			return null;
		}
		
		// Descriptions compare exactly; COMPONENT is not checked, so its description, like any
		// unknown text, returns null.
		if (description.equals(PROJECT.getRangeDescription())) {
			return PROJECT;
		} else if (description.equals(SUBPROJECT.getRangeDescription())) {
			return SUBPROJECT;
		} else if (description.equals(UNITPROJECT.getRangeDescription())) {
			return UNITPROJECT;
		} else if (description.equals(SPECLISTING.getRangeDescription())) {
			return SPECLISTING;
		} else if (description.equals(LISTING.getRangeDescription())) {
			return LISTING;
		} else if (description.equals(QUOTA.getRangeDescription())) {
			return QUOTA;
		} else if (description.equals(INQUIRY.getRangeDescription())) {
			return INQUIRY;
		}
		
		return null;
		
		
	}
}
