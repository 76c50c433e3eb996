/*
 * Represents equipment whose code, name, spec, unit and price are entered by hand, with party B as
 * the default provider. Quantities per project cost item are kept in a MaterialUsage, and the cost
 * items the equipment is placed in are recorded in occurLocIds as their ID path plus a trailing
 * dot. Changes to price, provider, freight rate or the add-to-total flag walk those paths through
 * the owning EquipmentList's project and send an upward recalculation message to each cost item
 * found. setOwner must be called first, because without an owner or project these notifications do
 * nothing.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.NumberUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 用户自定义设备，价格由用户输入，默认由乙方提供
 */
public class UserEquipment extends Equipment {
	private String deviceCode; // 设备编码
	private String name; // 设备名称
	private String spec; // 设备规格
	private String unit; // 计量单位
	private MaterialUsage usage = new MaterialUsage(); // 设备工程量

	private MateProvider provider; // 提供方

	private double price; // 设备单价

	private double transFeeRate; // 设备运费费率
	/**
	 * ERP关联编码
	 */
	private String erpCode;
	private String marketPriceInfo;
	
	private String erpRemark;
	// 已经使用的设备位置Id路径
	private Set<String> occurLocIds = new HashSet<String>();

	// 拷贝时使用的工程量
	private double copyQty;
	// 保存宿主，主要用于通知计算使用
	private transient EquipmentList equipmentList;

	public UserEquipment() {
		super();
		provider = MateProvider.PARTY_B;
	}

	@Override
	public String getDeviceCode() {
		return deviceCode;
	}

	@Override
	public void setDeviceCode(String displayCode) {
		this.deviceCode = displayCode;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getSpec() {
		return spec;
	}

	@Override
	public void setSpec(String spec) {
		this.spec = spec;
	}

	@Override
	public String getUnit() {
		return unit;
	}

	@Override
	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public double getPrice() {
		return price;
	}

	@Override
	public void setPrice(double price) {
		this.price = price;
		notifyCalc(IMessage.MsgType.UPMSG_TYPE);
	}

	@Override
	public MateProvider getProvider() {
		return provider;
	}

	@Override
	public void setProvider(MateProvider provider) {
		if (this.provider != provider) {
			this.provider = provider;
			notifyCalc(IMessage.MsgType.UPMSG_TYPE);
		}
	}

	@Override
	public void setNeedsAddToTotal(boolean needsAddToTotal) {
		// The comparison keeps dependents from recalculating when the flag is set to its current
		// value.
		if (isNeedsAddToTotal() != needsAddToTotal) {
			super.setNeedsAddToTotal(needsAddToTotal);
			notifyCalc(IMessage.MsgType.UPMSG_TYPE);
		}
	}

	/**
	 * 修改工程量
	 */
	@Override
	public void modifyQty(CostItem target, double newQty) {
		if (target == null) {
			return;
		}
		// 只处理属于项目的条目
		if (!(target.getRoot() instanceof Project)) {
			return;
		}

		long id = target.getId();
		double oldQty = usage.getQty(id);
		double diffQty = newQty - oldQty;
		// Quantity changes smaller than 1e-7 count as no change, so nothing is recorded and no
		// message is sent. Example: old 3 and new 5 give a difference of 2, which is added under
		// the target's ID path.
		if (Math.abs(diffQty) < 1e-7) {
			return;
		}
		usage.addQty(target.getIDPath(), diffQty);
		// The location is recorded even when the new quantity is 0, so the equipment still counts
		// as in use until removeOccurLoc runs.
		occurLocIds.add(this.getIDPath(target));

		target.calcNotify(target, IMessage.MsgType.UPMSG_TYPE);
	}
	
	private String getIDPath(CostItem target) {
		return target.getIDPath() + ".";
	}

	@Override
	public double getQty(long id) {
		return usage.getQty(id);
	}

	@Override
	public boolean isJGEquip() {
		// True only for party A, so a new instance with the default party B gives false.
		return MateProvider.PARTY_A.equals(provider);
	}

	/**
	 * 标识占用位置
	 */
	public void markOccurLoc(CostItem item) {
		occurLocIds.add(getIDPath(item));

		item.calcNotify(item, IMessage.MsgType.UPMSG_TYPE);
	}

	/**
	 * 移除占用项
	 */
	public void removeOccurLoc(CostItem item) {
		// Zeroing the quantity and notifying all locations both happen before the path is removed,
		// so the item being released still gets its recalculation message.
		modifyQty(item, 0);

		notifyCalc(IMessage.MsgType.UPMSG_TYPE);

		occurLocIds.remove(getIDPath(item));
	}

	/**
	 * 判断是否已经被占用
	 */
	public boolean occurIn(CostItem item) {
		if (item == null) {
			return false;
		}
		// 占用位置按Id路径记录
		return occurLocIds.contains(this.getIDPath(item));
	}

	/**
	 * 判断是否有被项目引用
	 */
	public boolean inUse() {
		// 只要occurLocIds中包含引用项即为被引用
		return !occurLocIds.isEmpty();
	}

	private void notifyCalc(IMessage.MsgType type) {
		if (equipmentList == null || equipmentList.getProject() == null) {
			return;
		}

		Project project = equipmentList.getProject();
		IBaseItem baseItem = null;
		for (String idPath : occurLocIds) {
			baseItem = project.getItemByIDPath(idPath);
			// Paths that no longer resolve to a CostItem are skipped without notice.
			if (baseItem instanceof CostItem) {
				((CostItem) baseItem).calcNotify(baseItem,type);
			}
		}
	}

	@Override
	public void notifyAuditCalc(IMessage.MsgType type) {
		// Same walk as notifyCalc, but it sends the audit variant of the message.
		if (equipmentList == null || equipmentList.getProject() == null) {
			return;
		}

		Project project = equipmentList.getProject();
		IBaseItem baseItem = null;
		for (String idPath : occurLocIds) {
			baseItem = project.getItemByIDPath(idPath);
			if (baseItem instanceof CostItem) {
				((CostItem) baseItem).calcAuditNotify(baseItem,type);
			}
		}
	}

	public void setOwner(EquipmentList equipmentList) {
		this.equipmentList = equipmentList;
	}

	/**
	 * @return the transFeeRate
	 */
	@Override
	public double getTransFeeRate() {
		return transFeeRate;
	}

	/**
	 * @param rate
	 *            the transFeeRate to set
	 */
	@Override
	public void setTransFeeRate(double rate) {
		// Dependents recalculate only when NumberUtil.sameDouble reports the new rate as
		// different.
		if (!NumberUtil.sameDouble(rate, this.transFeeRate)) {
			transFeeRate = rate;
			notifyCalc(IMessage.MsgType.UPMSG_TYPE);
		}
	}

	public void movePath(CostItem src, CostItem target) {
		// Only the occupied-location key moves; quantities in usage stay under the source path and
		// no message is sent.
		occurLocIds.remove(getIDPath(src));
		occurLocIds.add(getIDPath(target));
	}

	public MaterialUsage getUsage() {
		return usage;
	}

	@Override
	public void mergeAuditUsage() {
		if (equipmentAudit == null) {
			return;
		}

		MaterialUsage auditUsage = equipmentAudit.getAuditUsage();
		if (auditUsage == null) {
			auditUsage = new MaterialUsage();
			equipmentAudit.setAuditUsage(auditUsage);
		}

		// Clearing first means the audit usage holds only what mergeUsage takes from this usage,
		// with no earlier audit entries left over.
		auditUsage.clearUsage();
		auditUsage.mergeUsage(this.usage);

	}
	
	@Override
	public String getErpCode() {
		return erpCode;
	}

	@Override
	public String getMarketPriceInfo() {
		return marketPriceInfo;
	}

	@Override
	public void setErpCode(String erpCode) {
		this.erpCode = erpCode;
	}

	@Override
	public void setMarketPriceInfo(String marketPriceInfo) {
		this.marketPriceInfo = marketPriceInfo;
	}

	@Override
	public UserEquipment clone() throws CloneNotSupportedException {
		return (UserEquipment) super.clone();
	}

	public void setCopyQty(double copyQty) {
		this.copyQty = copyQty;
	}
	
	public double getCopyQty() {
		return this.copyQty;
	}
	
	/**
	 * These market-price, tax-rate and source setters discard their arguments, and
	 * getATMarketPrice always returns 0, so such values are not kept on user equipment.
	 */
	@Override
	public void setATMarketPrice(double atMarketPrice) {
	}

	@Override
	public void setBTMarketPrice(double bTPrice) {
	}

	@Override
	public void setZZSRate(double zzsRate) {
	}

	@Override
	public void setSource(String source) {
	}

	@Override
	public double getATMarketPrice() {
		return 0;
	}

	@Override
	public String getErpRemark() {
		return erpRemark;
	}

	@Override
	public void setErpRemark(String erpRemark) {
		this.erpRemark = erpRemark;
	}
}
