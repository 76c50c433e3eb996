/*
 * Stores keyword models in a trie where each node holds one key piece, so a space-separated key
 * such as "混凝土 垫层 C15" becomes a chain of three nodes with the model on the last. match walks the
 * trie against a quota name, descending whenever a child's piece appears in the rest of the name
 * after the parent's piece. It returns the deepest matches grouped by spec code.
 */
package com.drametia.atom.cost.extend.quota.match;

import com.drametia.atom.transfer.listing.model.QuotaMatchModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用来存储匹配节点
 */
public class QuotaMatchMap {
	/**
	 * The piece this node matches, equal to the first element of every key list passed to add on
	 * this node.
	 */
	private String key;
	/**
	 * Models whose key ends at this node; they are the fallback when no deeper child matches.
	 */
	private List<QuotaMatchModel> models;
	private Map<String, QuotaMatchMap> map;

	public QuotaMatchMap(String key) {
		this.key = key;
		this.models = new ArrayList<QuotaMatchModel>();
		this.map = new HashMap<String, QuotaMatchMap>();
	}

	/**
	 * Expects keys to start with this node's piece. A single-piece list stores the model here;
	 * otherwise the rest goes to the child for the next piece, which is created on first use.
	 */
	public void add(QuotaMatchModel model, List<String> keys) {

		int size = keys.size();
		if (size == 1) {
			models.add(model);
			return;
		}
		List<String> subList = keys.subList(1, size);
		String subKey = subList.get(0);
		if (map.containsKey(subKey)) {
			map.get(subKey).add(model, subList);
		} else {
			QuotaMatchMap temp = new QuotaMatchMap(subKey);
			temp.add(model, subList);
			map.put(subKey, temp);
		}
	}

	/**
	 * 根据输入的name返回按专业分组的匹配定额
	 * 
	 * @param name
	 * @return
	 */
	public Map<String, List<QuotaMatchModel>>  match(String name) {
		if (StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		return genMatchData(matching(name));
	}

	/**
	 * 输入name获得匹配的节点
	 * 
	 * @param input
	 * @return
	 */
	private List<QuotaMatchModel> matching(String input) {
		if (StringUtil.sameStr(input, key)) {
			return models;
		}
		// 截取子串
		int beginIndex = input.indexOf(key) + key.length();
		if (beginIndex > input.length()) {
			return models;
		}
		String subValue = input.substring(beginIndex);
		if (StringUtil.isStringEmptyOrNull(subValue)) {
			return models;
		}
		// 根据子节点map匹配子串
		List<QuotaMatchModel> temp = null;
		if (!CollectionUtil.isMapEmpty(map)) {
			temp = matchMap(subValue);
		}
		// Deeper matches replace this node's own models, which are returned (possibly empty) only
		// when no child yields any. For "现浇混凝土垫层C15", root "混凝土" leaves "垫层C15", child "垫层" leaves
		// "C15", and "C15" equals the last child's piece, so that child's models are returned.
		return CollectionUtil.isEmpty(temp) ? models : temp;
	}

	/**
	 * 在map里面寻找key的值在内容中的List
	 * 
	 * @param name
	 *            剩余子串
	 * @return
	 */
	private List<QuotaMatchModel> matchMap(String name) {

		List<QuotaMatchMap> tempList = new ArrayList<QuotaMatchMap>();
		Set<Map.Entry<String, QuotaMatchMap>> entrySet = map.entrySet();
		// Every child whose piece occurs anywhere in the rest is followed, and the results of
		// those siblings are merged.
		for (Map.Entry<String, QuotaMatchMap> entry : entrySet) {
			if (name.contains(entry.getKey())) {
				tempList.add(entry.getValue());
			}
		}
		if (tempList == null) {
			return null;
		}
		List<QuotaMatchModel> result = new ArrayList<QuotaMatchModel>();
		for (QuotaMatchMap tempMap : tempList) {
			List<QuotaMatchModel> temp = tempMap.matching(name);
			if (CollectionUtil.isEmpty(temp)) {
				continue;
			}
			result.addAll(temp);
		}
		return result;
	}

	private Map<String, List<QuotaMatchModel>> genMatchData(List<QuotaMatchModel> quotaMatchModels) {
		if (CollectionUtil.isEmpty(quotaMatchModels)) {
			return null;
		}
		Map<String, List<QuotaMatchModel>> result = new HashMap<String, List<QuotaMatchModel>>();
		// Groups models by spec code, keeping the input order within each group; returns null for
		// no models, which makes the caller try another root.
		for (QuotaMatchModel model : quotaMatchModels) {
			String specCode = model.getSpec();
			List<QuotaMatchModel> list = result.get(specCode);
			if (list == null) {
				list = new ArrayList<QuotaMatchModel>();
				result.put(specCode, list);
			}
			list.add(model);
		}
		return result;
	}

}
