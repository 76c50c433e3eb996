package com.drametia.atom.cost.business.jjzb;

import com.drametia.atom.transfer.jjzb.model.JJZBModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 经济指标java模型<br>
 *
 */
public class JJZBInfo implements Cloneable {
	
	/**经济指标配置名称*/
	private String name = "";
	/**经济指标配置id*/
	private String id = "";
	/**建筑面积*/
	private double area;
	
	/**指标要素集合*/
	private List<JJZBFeature> features;
	
	/**
	 * 设置经济指标配置信息<br>
	 *
	 * @param model
	 */
	public void setModel(JJZBModel model){
		// A null model leaves this object unchanged.
		if(model == null){
			return;
		}
		this.id = model.id;
		this.name = model.name;
		// Only id and name come from the model; area and features are cleared when the id is empty
		// and kept otherwise.
		if(StringUtil.isStringEmptyOrNull(this.id)){
			this.area = 0;
			this.features = null;
		}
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
	 * @return the features
	 */
	public List<JJZBFeature> getFeatures() {
		return features;
	}
	/**
	 * @param features the features to set
	 */
	public void setFeatures(List<JJZBFeature> features) {
		this.features = features;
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
	 * @return the area
	 */
	public double getArea() {
		return area;
	}
	/**
	 * @param area the area to set
	 */
	public void setArea(double area) {
		this.area = area;
	}
	
	@Override
	public JJZBInfo clone() throws CloneNotSupportedException {
		// Builds a new instance field by field, copying each feature through its own clone.
		JJZBInfo clone = new JJZBInfo();
		clone.name = this.name;
		clone.id = this.id;
		clone.area = this.area;
		List<JJZBFeature> features = new ArrayList<JJZBFeature>();
		// A null or empty feature list in the source becomes an empty list in the clone, so the
		// clone's features are never null.
		if(CollectionUtil.isEmpty(this.features)){
			clone.setFeatures(features);
		}else{
			for(JJZBFeature feature : this.features){
				features.add((JJZBFeature)feature.clone());
			}
			clone.setFeatures(features);
		}
		return clone;
	}
}
