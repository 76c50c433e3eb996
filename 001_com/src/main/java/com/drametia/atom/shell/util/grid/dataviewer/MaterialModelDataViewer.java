/*
 * Shows MaterialDataModel objects in a grid by reading fields reflectively along dot-separated
 * paths, with special handling for the type text and the market price. For monPrice, the price
 * file lists come from the item selected in the active detail view, either from its UnitProject
 * owner or from the item itself. Each code is then tried against the executor's price, the vendor
 * files and the market files, in that order. setProject and setMpriceSrcs must be called first, or
 * monPrice stays null. Writes resolve the parent of the last path segment, set the field
 * reflectively and always request a table refresh.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.NumberUtil;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaterialModelDataViewer extends AbstractDataViewer {

	/**
	 * Keyed by class name followed directly by field name; a null result is cached too, so a
	 * missing field is not searched for again.
	 */
	private Map<String, Field> fieldMapping = new HashMap<String, Field>(64);

	private Project project;
	private MaterialPriceSrcs mpriceSrcs;

	/**
	 * setList overwrites these lists only when it finds a source, so otherwise the lists from the
	 * previous lookup stay in use.
	 */
	private List<String> monList;//市场价文件编码
	private List<String> jxtbList;//厂商价文件

	public void setProject(Project project) {
		this.project = project;
	}

	public void setMpriceSrcs(MaterialPriceSrcs mpriceSrcs) {
		this.mpriceSrcs = mpriceSrcs;
	}

	private CostItem getCostItem() {
		ProjectDetailView pView = ProjectViewUtils.getActiveProjectDetailView();
		return pView == null ? null : pView.getSelectedItem();
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// Any non-MaterialDataModel gives null for every field name.
		if (!(obj instanceof MaterialDataModel))
			return null;

		Object returnObj = obj;
		// A null field name returns the row object itself.
		if(fieldName == null) return returnObj;
		if ("rcjType".equals(fieldName)) {
			return MaterialTypeUtil.getTypeText(((MaterialDataModel) obj).getRCJType());
		}
		if("monPrice".equalsIgnoreCase(fieldName))
		{
			//设置返回项
			if(project == null || mpriceSrcs == null)
				return null;
			// The lists are refreshed on every monPrice read, so they follow the current selection
			// in the detail view.
			setList();

			//无起用的文件
			if ((monList == null || monList.isEmpty()) && (jxtbList == null || jxtbList.isEmpty()))
				return null;

			//查询需要的值
			MaterialDataModel model = (MaterialDataModel)obj;
			// Estimated materials (type "CB") show an empty string instead of a price.
			if ("CB".equals((model).getRCJType()))
			{
				//暂估材料不需要市场价
				return "";
			}
			return queryMonPrice(model.getNumber());
		}


		// For "brand.factory", the brand field is read first and then factory on that object; a
		// missing field or a null link at any step gives null.
		String[] pnames = fieldName.split("\\.");
		for (String fname : pnames) {
			Field field = this.getField(returnObj, fname);
			try {
				if (field == null)
					return null;
				returnObj = field.get(returnObj);
				if (returnObj == null)
					return null;
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// 读取失败时继续下一级字段
			}
		}

		return returnObj;
	}

	private void setList()
	{
		CostItem item = getCostItem();
		if(item == null)
			return;
		IBaseItem baseRoot = item.getRoot();
		if(!(baseRoot instanceof Project))
			return;
		// When the selected item has no UnitProject owner, its own file settings are used if it
		// supports IPriceFileSettingSupport.
		BaseItem root = item.getOwnerItemByClass(UnitProject.class);
		if(root == null)
		{
			//如果未提取单位工程等节点但节点含有文件设置则在此处设置文件
			if(item instanceof IPriceFileSettingSupport)
			{
				monList = ((IPriceFileSettingSupport)item).getMonList();
				jxtbList = ((IPriceFileSettingSupport)item).getJxtbList();
			}
			return;
		}
		if(root instanceof UnitProject)
		{
			monList = ((UnitProject)root).getMonList();
			jxtbList = ((UnitProject)root).getJxtbList();
		}
	}

	/**
	 * 未税与含税价格显示
	 */
	private Double readPriceFromPeriodInfo(PeriodInfo periodInfo){
		// A string that does not parse counts as 0.0. For example, with before-tax pricing on and
		// a before-tax string "abc", the result is 0.0 even if priceStr is "12.5".
		Double price = NumberUtil.isDouble(periodInfo.getPriceStr()) ? Double.valueOf(periodInfo.getPriceStr()) : 0.0;
		String befPriceStr = periodInfo.getBeforeTaxPrice();
		double befPrice = 0.0;
		if (NumberUtil.isDouble(befPriceStr)) befPrice = Double.valueOf(befPriceStr);
		return  project.isUseBeforeTaxPrice()? befPrice : price;
	}

	private Double queryMonPrice(String mateCode)
	{
		if(mateCode==null|| mateCode.trim().equals("")){
			return null;
		}
		// A non-null price from the executor wins over every price file.
		Double price = project.getExecutor().getRGMaterialPrice(project, mateCode);
		if(price != null) return price;
		monList = getList(monList);
		jxtbList = getList(jxtbList);
		// Vendor files are searched before market files. The first file that has an entry for the
		// code decides the price, and codes missing from mpriceSrcs are skipped.
		for(int i  = 0; i != jxtbList.size(); ++i)
		{
			MonFile mon = mpriceSrcs.getMonFile(jxtbList.get(i));
			if(mon != null)
			{
				PeriodInfo periodInfo = mon.queryMarketPrice(mateCode);
				if(periodInfo != null)
					return readPriceFromPeriodInfo(periodInfo);
			}
		}
		for(int i  = 0; i != monList.size(); ++i)
		{
			MonFile mon = mpriceSrcs.getMonFile(monList.get(i));
			if(mon != null)
			{
				PeriodInfo periodInfo = mon.queryMarketPrice(mateCode);
				if(periodInfo != null)
					return readPriceFromPeriodInfo(periodInfo);
			}
		}
		return null;
	}

	private List<String> getList(List<String> orig)
	{
		List<String> empty = Collections.emptyList();
		// Turns a null list into an empty one, so the search loops run zero times.
		return orig == null? empty : orig;
	}
	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		// The edit value equals the display value, so editing monPrice starts from the looked-up
		// price.
		return getFieldValue(obj, fieldName);
	}

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element) {

		int index = fieldName.lastIndexOf(".");
		// For "brand.factory", src is the brand object and "factory" is set on it; with no dot,
		// index is -1, src is obj itself, and substring(0) keeps the whole name.
		String tmpFieldName = index != -1 ? fieldName.substring(0, index)
				: fieldName;
		Object src = index != -1 ? getFieldValue(obj, tmpFieldName) : obj;
		if (src == null) {
			return RefreshType.NONE;
		}
		Field field = this.getField(src, fieldName.substring(index + 1));
		if (field != null) {
			try {
				field.set(src, element);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// 写入失败时忽略
			}
		}
		// TABLE is returned whether or not a field was found or written.
		return RefreshType.TABLE;
	}

	protected Field getField(Object obj, String fieldName) {
		// Walks up the class chain, stopping before Object, using getDeclaredField so private and
		// inherited fields are found; setAccessible lets get and set reach them.
		Class<?> type = obj.getClass();
		String mapKey = new StringBuilder(type.getName()).append(fieldName)
				.toString();
		if (this.fieldMapping.containsKey(mapKey)) {
			return fieldMapping.get(mapKey);
		} else {
			Field result = null;
			while (type != Object.class) {
				try {
					result = type.getDeclaredField(fieldName);
					result.setAccessible(true);
					break;
				} catch (Exception e) {
					type = type.getSuperclass();
				}
			}
			fieldMapping.put(mapKey, result);
			return result;
		}
	}
}
