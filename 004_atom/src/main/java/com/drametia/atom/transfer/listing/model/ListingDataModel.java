/*
 * Serializable listing record with an id, number, name, section code, unit, a definition string,
 * an internal code and work-content tuples. getInerCode falls back to the number when no internal
 * code is stored, and Clone builds a new model by copying each field into it.
 */
package com.drametia.atom.transfer.listing.model;

import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.io.Serializable;

/**
 * 清单主体信息存储对象
 */
public class ListingDataModel implements Serializable{
	private static final long serialVersionUID = -5501517980109582916L;
	private long id;
	private String number;
	private String name;
	private String sectionCode;
	private String unit;
	/**
	 * Transient, so Java serialization skips it and a deserialized model has a null definition
	 * until it is set again.
	 */
	private transient String listingDef;
	//内码支持
	private String inerCode;
	//工作内容
	private Tuples<String, Integer> listingWorkContentTuples;


	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSectionCode() {
		return sectionCode;
	}
	public void setSectionCode(String sectionCode) {
		this.sectionCode = sectionCode;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getListingDef() {
		return listingDef;
	}
	public void setListingDef(String listingDef) {
		this.listingDef = listingDef;
	}
	public Tuples<String, Integer> getListingWorkContentTuples() {
		return listingWorkContentTuples;
	}
	public void setListingWorkContentTuples(Tuples<String, Integer> listingWorkContentTuples) {
		this.listingWorkContentTuples = listingWorkContentTuples;
	}
	public String getInerCode() {
		// When StringUtil.isEmpty reports the stored code empty, the listing number is returned
		// instead; for example, with inerCode unset and number "0101" the result is "0101".
		if(StringUtil.isEmpty(this.inerCode)){
			return this.number;
		}
		return inerCode;
	}
	public void setInerCode(String inerCode) {
		this.inerCode = inerCode;
	}
	/**
	 * A shallow copy: the id and string fields carry over as values or immutable references, while
	 * the work-content tuples object is the same instance in both models, so changing it through
	 * one shows in the other.
	 */
	public ListingDataModel Clone(){
		ListingDataModel model=new ListingDataModel();
		model.id = id;
		model.listingWorkContentTuples=listingWorkContentTuples;
		model.name=name;
        model.number=number;
        model.sectionCode=sectionCode;
        model.unit=unit;
        // inerCode is copied as stored, so the copy's getInerCode matches the source.
        model.inerCode=inerCode;
        // Copied even though the field is transient, so an in-memory clone keeps the definition
        // that serialization would drop.
        model.listingDef=listingDef;
        return model;
	}
}
