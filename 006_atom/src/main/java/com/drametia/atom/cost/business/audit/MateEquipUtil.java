/*
 * Classifies loose row objects for audit edits. isNotCitedMaterial flags a Material that has audit
 * data but zero total and zero SPT quantity on the given bill. isNotSBTypeEquipment flags
 * equipment whose linked material type is not "SB".
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;

public class MateEquipUtil {

      public static String MATERIAL_MESSAGE = "该材料没有被使用，修改无效！";
	/**
	 * 判断是否是材料，及材料的数据状态
	 * @param element
	 * @param billId
	 * @return 结果
	 */
	public  static boolean isNotCitedMaterial(Object element,long billId){
		 boolean isReturn = false;
		 
		 if (element instanceof Material) {
			    Material material = (Material) element;
			    MaterialAudit audit = material.getMaterialAudit();
			    // Without audit data the material is never reported, even when both quantities are
			    // zero.
			    if (audit == null)
			    	return false;
				//审核部分
		    	 if ((Math.abs(material.getAllQty(billId)) < 1e-7) && (Math.abs(material.getSptQty(billId)) < 1e-7))
		    		return true;
			}
		return isReturn;
	}
	
       /**
        * 不是 SB 类型的设备
        * @param element
        * @return
        */
	public static boolean isNotSBTypeEquipment(Object element) {
		boolean isReturn = false;
		if(element instanceof MateEquipment) {
			MateEquipment equipment =  (MateEquipment) element;
			Material mate = equipment.getMaterial();
			if(mate==null) {
				return false;
			}
			// A null type also counts as not "SB", so the method returns true.
			isReturn =  !"SB".equals(mate.getRCJType());
		}
		return isReturn;
	}
}
