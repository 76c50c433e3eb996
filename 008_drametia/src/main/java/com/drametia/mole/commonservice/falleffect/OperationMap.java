/*
 * Maps condition-option keys to the operations run when that option is chosen. Repeated
 * registrations for a key are merged, and the linked quota numbers can be pulled out of a key's
 * operations.
 */
package com.drametia.mole.commonservice.falleffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.QuotaEffect;

/**
 * 一个专业的降效操作表：键为“条件名称:选项名称”，值为选中该选项时的操作
 */
public class OperationMap {

	private final Map<String, List<IOperate>> operates = new HashMap<String, List<IOperate>>();

	/**
	 * 登记操作；同一键多次登记时操作依次追加
	 */
	public void addOperate(String key, List<IOperate> operateList) {
		// Null keys or lists are ignored.
		if (key == null || operateList == null) {
			return;
		}
		List<IOperate> list = operates.get(key);
		if (list == null) {
			list = new ArrayList<IOperate>();
			operates.put(key, list);
		}
		// Entries are copied into a list owned by the map, so later changes to operateList are not
		// seen; registering the same key twice appends, keeping any duplicates.
		list.addAll(operateList);
	}

	/**
	 * 键对应的操作
	 * 
	 * @return 没有时为 null
	 */
	public List<IOperate> get(String key) {
		// The internal list itself is returned, and the key is used as given, whereas
		// getRefQuotasBy trims it first.
		return operates.get(key);
	}

	/**
	 * 键对应的操作所链接的降效定额编号
	 * 
	 * @return 没有时为空集合
	 */
	public Set<String> getRefQuotasBy(String key) {
		Set<String> quotaNos = new HashSet<String>();
		List<IOperate> list = key == null ? null : operates.get(key.trim());
		if (list == null) {
			return quotaNos;
		}
		for (IOperate operate : list) {
			// Only QuotaEffect operations that have a quota number count; the set merges
			// duplicates, so two operations linking the same quota give one entry.
			if (operate instanceof QuotaEffect && ((QuotaEffect) operate).getQno() != null) {
				quotaNos.add(((QuotaEffect) operate).getQno());
			}
		}
		return quotaNos;
	}
}
