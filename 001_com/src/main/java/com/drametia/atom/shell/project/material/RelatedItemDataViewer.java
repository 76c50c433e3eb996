/*
 * Supplies cell values for a grid of Quota and Material rows, each measured against the one
 * Material passed to the constructor. For both row types, the quantity columns look for that
 * material among the row's Content children. Check marks set on Quota rows are kept in a map held
 * by this viewer and read back for the checked column. Other properties fall through to
 * EasyDataViewer.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatedItemDataViewer extends EasyDataViewer{
	
	/**
	 * Check state for each Quota, keyed by Quota equality; a quota that was never set reads as
	 * unchecked.
	 */
	private Map<Quota, Boolean> quota2SelectMap=new HashMap<Quota, Boolean>();	
	
	private Material material;
	
	public RelatedItemDataViewer(Material material) {		
		this.material=material;
	}

	@Override
	public Object getFieldValue(Object obj, String property) {
		if (obj instanceof Quota) {
			return getFieldValueByQuota((Quota) obj, property);
		}else if (obj instanceof Material) {
			return getFieldValueByMate((Material)obj,property);
		}
		return super.getFieldValue(obj, property);
	}
	
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(final Object obj,final String property,final Object value) {
		if(obj instanceof Quota) {
			if("checked".equals(property)){
				// A value that is neither Boolean nor String leaves this false, so an Integer 1
				// unchecks the row; a String is parsed, so "TRUE" gives true and "yes" gives
				// false.
				Boolean bln=false;
				if(value instanceof Boolean){
					bln=(Boolean)value;
				}else if(value instanceof String){
					bln=Boolean.parseBoolean((String)value);
				}				
				quota2SelectMap.put((Quota)obj, bln);
			}
		}
		// Delegates for every object and property, including after a check mark has been recorded.
		return super.setFieldValue(obj, property, value);
	}
	
	private Object getFieldValueByMate(Material bcpMate,String property){
		if("dispCode".equals(property)){
			return bcpMate.getDispCode();
		}else if("zcQty".equals(property)){
			List<Content> contentList=bcpMate.getChildrenByClass(Content.class);
			// zcQty is the quantity of the constructor's material inside this row material.
			return getMateQty(contentList);
		}else if("mateQty".equals(property)){
			return bcpMate.getAllQty(0L);
		}else if("allqty".equals(property)){
			List<Content> contentList=bcpMate.getChildrenByClass(Content.class);
			double zcqty = getMateQty(contentList);
			double bcpqty = bcpMate.getAllQty(0L);
			// The row's own total times the contained quantity, rounded to Material.DISPLAY_DEC
			// places; for example 2 × 1.5 gives 3.0.
			return FuncMath.roundFloatTo(bcpqty*zcqty, Material.DISPLAY_DEC);
		}else if("mspec".equals(property)){
			return bcpMate.getMspec();
		}
		
		return super.getFieldValue(bcpMate, property);
	}
	
	private Object getFieldValueByQuota(Quota quota, String property) {
		if ("qty".equals(property)) {
			return quota.getQty();
		}else if("mateQty".equals(property)){//主材
			List<Content> contentList=quota.getChildrenByClass(Content.class);
			return getMateQty(contentList);
		}else if("pos".equals(property)){
			return CostItemUtil.getPosition(quota);
		}else if("name".equals(property)){
			return StringUtil.getStringWhetherNull(quota.getTagID()) + quota.getDispName();
		}else if("checked".equals(property)){
			if(!quota2SelectMap.containsKey(quota)){
				return false;
			}else{
				return quota2SelectMap.get(quota);
			}
		}
		
		return super.getFieldValue(quota, property);
	}
	
	/** 获取主材用量 */
	private double getMateQty(List<Content> contentList){
		if(CollectionUtil.isEmpty(contentList)){
			return 0;
		}
		// Only the first Content whose material equals the constructor's material counts; later
		// matches are ignored, and no match returns 0.
		for(Content content:contentList){
			if(material.equals(content.getMaterial())){
				return content.getCalcAllQty();
			}
		}		
		return 0L;
	}
}
