/*
 * XStream converter that writes a FallEffectLink as a single expr attribute and reads it back as
 * an expression without the linked objects.
 */
package com.drametia.mole.persistent.converter;

import com.drametia.atom.cost.business.listing.FallEffectLink;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * The linked quotas are object references that the file cannot hold, so a FallEffectLink is
 * written as its link expression only (the quotas' paths inside the SpecListing, from
 * markLinkExpr). Reading sets the expression; the links are rebuilt from it by buildLinkFromExpr.
 */
public class FallEffectLinkConverter extends AbstractConverter implements Converter {

	private static final String[] PROPERTIES = new String[] { "expr" };

	@Override
	protected String[] getProperties() {
		return PROPERTIES;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		FallEffectLink link = (FallEffectLink) source;
		// markLinkExpr must run before getLinkExpr so that the saved text describes the current
		// links rather than an expression left from an earlier save.
		link.markLinkExpr();
		writerStr(writer, PROPERTIES[0], link.getLinkExpr());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		FallEffectLink link = new FallEffectLink();
		String expr = reader.getAttribute(PROPERTIES[0]);
		// A missing or empty attribute becomes null, so a link saved with no expression reads back
		// with none to rebuild from.
		link.setLinkExpr(expr == null || expr.isEmpty() ? null : expr);
		return link;
	}

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return FallEffectLink.class.equals(type);
	}
}
