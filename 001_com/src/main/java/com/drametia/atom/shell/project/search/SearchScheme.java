/*
 * Holds one search configuration: the item type it applies to, its display name, a limit-price
 * calculation mode and the list of searchable properties, with lookups over that list. A null
 * property list gives an empty name list and null lookups.
 */
package com.drametia.atom.shell.project.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @描述 查询条件配置类
 *
 */
public class SearchScheme {
	private String typeName;
	
	private String limitCalcType; //限价计算方式
	
	private Class<?> type;
	
	private List<SearchProperty> properties;

	
	public String getLimitCalcType() {
		return limitCalcType;
	}

	public void setLimitCalcType(String limitCalcType) {
		this.limitCalcType = limitCalcType;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public List<SearchProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<SearchProperty> properties) {
		this.properties = properties;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}
	
	/**
	 * A new list is built in property order on each call, so changes to it do not affect the
	 * scheme.
	 */
	public List<String> getNames() {
		List<String> result = new ArrayList<String>() ;
		if(properties != null) {
			for (SearchProperty property : properties) {
				result.add(property.getName()) ;
			}
			return result ;
		}
		return result;
	}
	
	/**
	 * Linear scan that returns the first property whose name equals name. A null name throws
	 * NullPointerException when the list has entries.
	 */
	public SearchProperty getPropertyByName(String name) {
		SearchProperty result = null ;
		if(properties != null) {
			Iterator<SearchProperty> iterator = properties.iterator();
			while (iterator.hasNext()) {
				SearchProperty searchProperty = iterator.next();
				if(name.equals(searchProperty.getName())) {
					return searchProperty ;
				}
			}
		}
		return result;
	}
	
}
