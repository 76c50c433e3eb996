/*
 * Keeps a static, process-wide registry of extend builders and runs each one, in registration
 * order, on a newly built SpecListing. A builder already in the list, judged by equals, is not
 * added again.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.extend.builder.inf.ISpecListingExtendBuilder;

import java.util.ArrayList;
import java.util.List;

public class SpecListingExtendBuilderManager {

	private static List<ISpecListingExtendBuilder> builderList = new ArrayList<ISpecListingExtendBuilder>();

	public static void addProjectExtendBuilder(ISpecListingExtendBuilder extendBuilder) {
		if (!builderList.contains(extendBuilder)) {
			builderList.add(extendBuilder);
		}
	}

	public static void BuildProjectExtend(SpecListing specListing) {
		if (builderList != null)
			for (ISpecListingExtendBuilder builder : builderList) {
				builder.buildExtend(specListing);
			}
	}

}
