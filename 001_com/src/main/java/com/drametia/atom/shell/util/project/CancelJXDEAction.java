/*
 * Undoes the composition of materials whose RCJ type is "J" and restores their prices. run walks
 * the project's material list. For each "J" material that has children and a numeric entry in
 * JXToJXDEDataManager, it clears the children and keeps the rounded old base price. If any
 * material was collected, it applies the mon file. Each collected material then takes its prices
 * from the current-period entry of its mon file, or falls back to the kept base price.
 * Recalculation of the material difference and of the whole project runs last.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyMonFileHandler;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.NumberUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;

/**
 * 撤销"J"类材料的组成，并恢复其价格
 */
public class CancelJXDEAction extends Action{

	/**
	 * A null project makes run a no-op.
	 */
	private Project project;
	private JobProgress jobProgress;
	
	public CancelJXDEAction(Project project,JobProgress jobProgress){
		this.project = project;
		this.jobProgress = jobProgress;
	}
	
	@Override
	public void run() {
		if(project == null){
			return;
		}
		MaterialList ml = project.getMaterialList();
		if (ml != null && ml.hasChildren()) {
			List<BaseItem> items = ml.getChildren();
			// The new list is drained with iterator.remove, so the material list's own children
			// are not modified during the walk.
			List<BaseItem> tmpItems = items.stream().collect(Collectors.toList()); // 复制一份用于迭代
			Iterator<BaseItem> iterator = tmpItems.iterator();
			Map<Material,Double> jxdeSet = new HashMap<>();
			while(iterator.hasNext()) {
				BaseItem item = iterator.next();
				// The cast requires every child of the material list to be a Material; any other
				// type throws ClassCastException.
				Material m = (Material)item;
				iterator.remove();
				if (!"J".equals(m.getRCJType())) {
					continue;
				}
				if (!m.hasChildren())
					continue;
				// A code with no mapping entry, or a non-numeric one, leaves the material and its
				// children untouched.
				String oldBasePrice = JXToJXDEDataManager.getInstance().getOldPrice(m.getCode());
				if (NumberUtil.isDouble(oldBasePrice)) {
					m.clear();
					jxdeSet.put(m, FuncMath.roundFloatTo(Double.valueOf(oldBasePrice),
							-3));
				}
			}
			// With nothing collected, the mon file is not applied and nothing is recalculated.
			if(jxdeSet.size()>0){
				// The mon file is applied before the loop below reads prices from the material
				// list's price sources.
				ApplyMonFileHandler handler = new ApplyMonFileHandler(jobProgress,project,project,false);
				handler.applyMonFile();
				MaterialPriceSrcs mpriceSrcs = project.getMaterialList().getMpriceSrcs();
				jxdeSet.forEach((material, basePrice) -> {
					MonFile mon = mpriceSrcs.getMonFile(material.getMonCode());
					if (mon != null) {
						PeriodInfo periodInfo = mon
								.queryMarketPrice(material.getCode());
						if (periodInfo != null) {// 有本期信息
							Double price = Double.valueOf(periodInfo
									.getPriceStr());
							// 不含税价
							String befPriceStr = periodInfo
									.getBeforeTaxPrice();
							// A missing or non-numeric before-tax price counts as 0, which later
							// selects synDefBATMarketPrice instead of calcZZSRate.
							double befPrice = 0;
							if (NumberUtil.isDouble(befPriceStr)) {
								befPrice = Double.valueOf(befPriceStr);
							}
							boolean isUseBefPrice = project
									.isUseBeforeTaxPrice();
							// Example: price 113, before-tax 100, project uses before-tax prices
							// gives monPrice 100, so market 100, bT 100 (either branch), aT 113,
							// and calcZZSRate runs because befPrice is non-zero.
							double monPrice = isUseBefPrice?befPrice:price;
							/*
							 * 同步价格
							 */
							// 市场价 同步含税价或者不含税价
							material.setMarketPrice(monPrice,false);
							// 17计价规则取不含税价格
							material.setbTMarketPrice(project
									.is17JYJSCostQuota() ? befPrice : monPrice);
							// 含税价格
							material.setaTMarketPrice(price);
							// 没有不含税价时同步默认价格，否则计算税率
							if (NumberUtil.doubleIsZero(befPrice)) {
								material.synDefBATMarketPrice(monPrice);
							} else {
								//计算含税原价 以及税率
								material.calcZZSRate();
							}
						} else {
							// 把基价还原
							material.setMarketPrice(basePrice);
						}
					} else {
						// No mon file for the material's mon code is handled like having no period
						// info: the kept base price is restored.
						material.setMarketPrice(basePrice);
					}
				});
				// Notify first, then recalculate the material difference on the list, then the
				// full project calculation.
				project.calcNotify(project,IMessage.MsgType.DOWNMSG_TYPE);
				ml.recalcMarketPrice();//计算材差
				project.calc();//重新计算
			}
		}
	}
}
