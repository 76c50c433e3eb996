/*
 * Handles edits of the feature-content cell, refining the inherited behaviour for TZXM2018 items
 * and leaving other item types to the superclass in setValue. getOption supplies the choice list
 * and stores the item's option list in optionItems, which setValue later reads to turn the chosen
 * names into codes. setValue normalises the new value by item name or widget type, stores it as
 * tznr, derives tzbm where options exist and then refreshes the view. doAddGroudFloorXMTZ appends
 * per-floor items cloned from the manager that getGCTZMgr returns.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.shell.yjba.IYJBAFeatureRefresh;
import com.drametia.atom.shell.yjba.editor.YJBAFeatureNrEditingSupport;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.bid.helper.TZXMtype;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;

public class FeatureContentEditingSupport extends YJBAFeatureNrEditingSupport {
	
	public FeatureContentEditingSupport(ColumnViewer viewer, Composite parent, IYJBAFeatureRefresh refreUI) {
		super(viewer, parent, refreUI);
	}
	
	/**
	 * Holds whatever getOptionItems returned on the last getOption call for a TZXM2018 item;
	 * setValue uses it to map names to codes.
	 */
	private List<OptionItem> optionItems;
	
	@Override
	protected List<String> getOption(TZXM tzxm){
		// Only TZXM2018 items carry OptionItem lists; their names, read through the name field,
		// become the choices, and an empty list falls back to the inherited options.
		if(tzxm instanceof TZXM2018){
			optionItems = ((TZXM2018)tzxm).getOptionItems();
			if(CollectionUtil.isEmpty(optionItems)){
				return super.getOption(tzxm);
			}else{
				return CollectionUtil.getFieldList(optionItems, "name", String.class);
			}
		}else{
			return tzxm.getOptions();
		}
	}
	
	/**
	 * Names of numeric items that reset to "0" instead of an empty string when their input is
	 * cleared.
	 */
	private Set<String> defaultValueTZXM = CollectionUtil.createSet(new String[]{"构筑物高度或尺寸(m)",
			"户数(户)","客房数(间)","座位数(个)","藏书量(册)","床位数(个)","年发送量(人次)","停车位(个)","库容量(m3)"});
	
	@Override
	protected void setValue(Object element, Object value) {
		if(!(element instanceof TZXM2018)){
			super.setValue(element, value);
			return;
		}
		TZXM2018 tzxm = (TZXM2018)element;
		// An unchanged string value returns here without touching expr or tzbm and without a
		// refresh.
		if (value instanceof String
				&& StringUtil.sameStr(tzxm.getTznr(), (String) value)) {
			return;
		}
		// 工程所在地
		if (StringUtil.sameStr(tzxm.getTzmc(), "工程所在地")) {
			String newValue = (String) value;
			// When isSingleValidValue rejects the value, nothing is stored.
			if (!isSingleValidValue(tzxm, newValue)) {
				return;
			}
			// “河南省.洛阳市.洛龙区”→“河南省洛阳市洛龙区”
			newValue = newValue.replaceAll("\\.", "");
			// After the dots are removed the value can equal the stored one, e.g. "A.B" against
			// stored "AB", and then nothing is updated or refreshed.
			if (StringUtil.sameStr(newValue, tzxm.getTznr())) {
				return;
			}
			tzxm.setTznr(newValue);
			refreshUI();
			return;
		}
		//地下层数+地下几层
		if(StringUtil.sameStr(tzxm.getTzmc(), "地下层数")){
			String groudValue = (String)value;
			if (!isSingleValidValue(tzxm, groudValue)) {
				return;
			}
			// Runs while tzxm still holds the previous tznr, before the new count is stored.
			procSetGroudFloorNum(tzxm, groudValue);
			tzxm.setTznr(groudValue);
			List<OptionItem> items = tzxm.getOptionItems();
			if (!CollectionUtil.isEmpty(items)) {
				// The first option whose name equals the chosen count gives the code; without a
				// match tzbm keeps its old value.
				for (OptionItem option : items){
					if(StringUtil.sameStr(option.getName(), groudValue)){
						tzxm.setTzbm(option.getCode());
						break;
					}
				}
			}
			// This branch calls reSetInputUI instead of refreshUI and skips the code mapping
			// further down.
			reSetInputUI();
			return;
		}
		TZXMtype editType = YJBAHelper.getEditType(tzxm.getWidgetType());
		if (editType == TZXMtype.DIGIT) {
			if (StringUtil.isStringEmptyOrNull(String.valueOf(value))) {
				// An empty input clears both expr and tznr together, or sets both to "0" for the
				// listed names.
				if(defaultValueTZXM.contains(tzxm.getTzmc())){
					tzxm.setTznr("0");
					tzxm.setExpr("0");
				}else{
					tzxm.setTznr("");
					tzxm.setExpr("");
				}
			} else {
				// 改为计算表达式
				tzxm.setExpr(String.valueOf(value));
				tzxm.setTznr(String.valueOf(format.format(CalcObj
						.getCalcObjInstance().calc(String.valueOf(value),
								null))));
			}
		} else if (editType == TZXMtype.SHORT_DATE
				&& pattern.matcher(String.valueOf(value)).matches()) {
			// Only values matching pattern reach here, and the first seven characters are kept; a
			// non-matching value leaves tznr unchanged.
			tzxm.setTznr(String.valueOf(value).substring(0, 7));
		} else if(editType == TZXMtype.SINGLE_OPTION){
			if
				(StringUtil.isStringEmptyOrNull(String.valueOf(value))) {
					// An empty choice clears tznr, while an invalid non-empty choice leaves it as
					// it was.
					tzxm.setTznr("");
					// 注意这里选项值不填的情况
				} else if (isSingleValidValue(tzxm, (String) value)) {
					tzxm.setTznr(StringUtil.getStringWhetherNull((String) value));
				}
		} else {
			tzxm.setTznr(StringUtil.getStringWhetherNull((String)  value));
		}
		
		// Maps each name in the comma-separated tznr to its code in optionItems order; e.g. tznr
		// "b,a" with items a→1, b→2, c→3 gives tzbm "1,2".
		if(!CollectionUtil.isEmpty(optionItems)) {
			String tznr = tzxm.getTznr();
			if(tznr == null) {
				refreshUI();
				return;
			}
			List<String> tznrList = Arrays.asList(tznr.split(","));
			StringBuffer sb  = new StringBuffer();
			for (OptionItem opItem : optionItems) {
				String name = opItem.getName();
				if(!tznrList.contains(name)) continue;
				sb.append(opItem.getCode());
				sb.append(",");
			}
			// When no name matched, sb is empty and tzbm keeps its previous value.
			if(sb.length()>1) {
				tzxm.setTzbm(sb.substring(0,sb.length()-1));
			}
		}
		refreshUI();
	}
	
	/**
	 * Appends one item per floor from fromFloor to toFloor inclusive, cloned from the manager's
	 * item named after that floor and given the tzsy of the 地下层数 item. Nothing is added when that
	 * item is missing or fromFloor exceeds toFloor, and floors the manager has no item for are
	 * skipped.
	 */
	@Override
	protected void doAddGroudFloorXMTZ(GCTZ gctz,int fromFloor,int toFloor){
		GCTZManager gctzMgr = getGCTZMgr();
		TZXM afterTZXM = gctz.getTZXMByName("地下层数");
		if(afterTZXM == null)return;
		List<TZXM> curItems = gctz.getTzxms();
		for (int i = fromFloor; i <= toFloor; i++) {
			TZXM groundTZXM = gctzMgr.getOption("地下"+NumberUtil.transIntToGB(i)+"层");
			if(groundTZXM!= null){
				try {
					// The clone is renamed and reassigned, so the manager's own item is not
					// changed; a failed clone is printed and that floor skipped.
					TZXM addItem = (TZXM)groundTZXM.clone();
					addItem.setTzmc("地下"+NumberUtil.transIntToGB(i)+"层");
					addItem.setTzsy(afterTZXM.getTzsy());
					curItems.add(addItem);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Looks up the feature manager for the XML2017_v2_0 type on every call.
	 */
	private GCTZManager getGCTZMgr(){
		GCTZtemplate gctzTemp = GCTZtemplate.getInstance();
		return gctzTemp.getTzManager(XML_TYPE.XML2017_v2_0);
	}

}
