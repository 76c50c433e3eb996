/*
 * Selects materials by their attributes rather than by picked items: a material belongs when it
 * matches all three stored criteria, the main-material flag, the supplier and the resource type. A
 * criterion left unset matches every material. The supplier is stored as its short name and
 * converted back to a MateProvider through MateProviderUtil on each read.
 */
package com.drametia.atom.cost.business.materialgroup;

import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ClassGroup extends MaterialGroup {

	/**主材*/
	private String mainType;
	/**供料方*/
	private String partyType;
	/**人材机类型*/
	private List<String> RCJTypeList = new ArrayList<String>();

	/**主材, "YES":主材 其他:非主材*/
	public String getMainType() {
		return mainType;
	}
	public void setMainType(String mainType) {
		this.mainType = mainType;
	}

	public MateProvider getPartyType() {
		return MateProviderUtil.getAllMateProviderBySimpleName(partyType);
	}
	public void setPartyType(MateProvider partyType) {
		this.partyType = MateProviderUtil.getAllMateSimpleProviderName(partyType);
	}
	public List<String> getRCJTypeList() {
		return RCJTypeList;
	}
	public void setRCJTypeList(List<String> rCJTypeList) {
		RCJTypeList = rCJTypeList;
	}

	public ClassGroup(String name, String mainType, MateProvider partyType, List<String> RCJTypeList){
		this.setName(name);
		this.mainType = mainType;
		this.partyType = MateProviderUtil.getAllMateSimpleProviderName(partyType);
		this.RCJTypeList = RCJTypeList;
	}

	/**
	 * The checks run in the order flag, supplier, type, and stop at the first mismatch.
	 */
	@Override
	public boolean isGroupMaterial(Material material) {
		//主材属性
		if(getMainType(material) == false){
			return false;
		}

		//供料方属性
		if(getPartyType(material) == false){
			return false;
		}

		//人材机属性
		if(getRCJTypeList(material) == false){
			return false;
		}

		return true;
	}


	private boolean getMainType(Material material) {
		if(mainType == null){
			return true;
		}
		// Any non-null value other than "YES" selects only non-main materials.
		if(mainType.equals("YES")){
			return material.isMainMate();
		}else{
			return !(material.isMainMate());
		}
	}

	private boolean getPartyType(Material material) {
		if(StringUtil.isStringEmptyOrNull(partyType)){
			return true;
		}
		// The supplier is rebuilt from its short name on every call and compared with the
		// material's supplier using ==.
		if(getPartyType() == material.getMateProv()){
			return true;
		}
		return false;
	}

	private boolean getRCJTypeList(Material material) {
		// Otherwise the material's type must equal one list entry exactly.
		if(RCJTypeList == null || RCJTypeList.size() == 0){
			return true;
		}
		for(String RCJType : RCJTypeList){
			if(RCJType.equals(material.getRCJType())){
				return true;
			}
		}
		return false;
	}

}
