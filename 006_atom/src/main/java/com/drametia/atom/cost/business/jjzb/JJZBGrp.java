package com.drametia.atom.cost.business.jjzb;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

public class JJZBGrp {
	
	/**分项图层ID*/
	private String id;
	/**图层名称*/
	private String name;
	/**单位*/
	private String unit;
	/**工程量*/
	private double qty;
	/**费用*/
	private double total;
	
	/**
	 * 清空数据
	 */
	public void clear(){
		// Resets only the accumulated sums; id, name and unit stay, so the group can be summed
		// again.
		this.total = 0;
		this.qty = 0;
	}
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}
	/**
	 * @param unit the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}
	/**
	 * @return the qty
	 */
	public double getQty() {
		return qty;
	}
	/**
	 * @param qty the qty to set
	 */
	public void setQty(double qty) {
		this.qty = qty;
	}
	/**
	 * @return the total
	 */
	public double getTotal() {
		return total;
	}
	/**
	 * @param total the total to set
	 */
	public void setTotal(double total) {
		this.total = total;
	}
	/**
	 * 计算指标
	 * @param ownerID
	 * @param item
	 * @param zbItem
	 */
	public void addItem(long ownerID,BaseItem item,JJZBCalcItem zbItem){
		// A null item or setting adds nothing.
		if (item == null || zbItem == null) {
			return;
		}
		// Materials add only quantity, from getAllQty for the given owner, and never add cost.
		if(item instanceof Material){//材料
			if(zbItem.isAddQty()){//累加工程量
				this.qty += ((Material)item).getAllQty(ownerID)*zbItem.getRadio();
			}
			return;
		}
		//其他除材料类型
		this.total += getCostItemTotal(item);
		if(zbItem.isAddQty()){//累加工程量
			this.qty += getCostItemQty(item,zbItem);
		}
	}
	/**
	 * 返回一条定额或清单的工程量
	 * @param item
	 * @param zbItem
	 * @return
	 */
	public double getCostItemQty(BaseItem item,JJZBCalcItem zbItem){
		double result = 0d;
		if(item instanceof Quota){
			result = getQuotaQty((Quota)item);
		}
		else if(item instanceof Listing){
			result = ((Listing)item).getQty();
		}
		// Items other than quotas and listings give 0. Example: listing qty 10 with radio 0.5 adds
		// 5.
		return result*zbItem.getRadio();
	}	
	/**
	 * 返回一条定额的工程量
	 * @param quota
	 * @return
	 */
	private double getQuotaQty(Quota quota){
		double result = 0d;
		IBaseItem root = quota.getRoot();
		if(!(root instanceof Project)){
			return result;
		}
		Project prj = (Project)root;
		// A quota outside a Project gives 0. Under listing pricing the owning listing's calc type
		// decides: unit price multiplies listing qty by quota qty (20 x 0.5 = 10), total price
		// uses the quota qty as is, anything else gives 0.
		if(prj.isQuotaPricingType()){
			result = quota.getQty();
		}
		else{
			IBaseItem owner = quota.getOwner();
			if(!(owner instanceof Listing)){
				return result;
			}
			Listing listing = (Listing)owner;
			switch (listing.getCalcType()) {
			case TOTAL_PRICE:
				result = quota.getQty();
				break;
			case UNIT_PRICE:
				result = listing.getQty()*quota.getQty();
				break;
			default:
				result = 0d;
				break;
			}
		}
		return result;
	}
	/**
	 * 返回一条定额的费用
	 * @param quota
	 * @return
	 */
	private double getQuotaTotal(Quota quota){
		double result = 0d;
		IBaseItem root = quota.getRoot();
		if(!(root instanceof Project)){
			return result;
		}
		Project prj = (Project)root;
		// Same rules as getQuotaQty, applied to the quota total.
		if(prj.isQuotaPricingType()){
			result = quota.getTotal();
		}
		else{
			IBaseItem owner = quota.getOwner();
			if(!(owner instanceof Listing)){
				return result;
			}
			Listing listing = (Listing)owner;
			switch (listing.getCalcType()) {
			case TOTAL_PRICE:
				result = quota.getTotal();
				break;
			case UNIT_PRICE:
				result = listing.getQty()*quota.getTotal();
				break;
			default:
				result = 0d;
				break;
			}
		}
		return result;
	}
	/**
	 * 返回一条费用项的费用
	 * @param item
	 * @return
	 */
	private double getCostItemTotal(BaseItem item){
		double result = 0d;
		// Quotas go through the calc-type rules above; other cost items use their own total, and
		// everything else gives 0.
		if(item instanceof Quota){
			result = getQuotaTotal((Quota)item);
		}
		else if(item instanceof CostItem){
			result = ((CostItem)item).getTotal();
		}
		return result;
	}
}
