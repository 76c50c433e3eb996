/*
 * Defines the single step that adds extension data to an already built spec listing.
 */
package com.drametia.atom.cost.extend.builder.inf;

import com.drametia.atom.cost.business.project.SpecListing;

/**
 * @filename ISpecListingExtendBuilder.java
 * @description 单位工程扩展信息构建
 *  */
public interface ISpecListingExtendBuilder {

	
	public void buildExtend(SpecListing specListing);
}
