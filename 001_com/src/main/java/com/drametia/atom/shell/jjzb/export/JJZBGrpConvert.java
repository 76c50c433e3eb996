/*
 * Writes one group as name, quantity, unit, cost, per-area figures and its percentage of the
 * overall total. Area and total come from the shared context, so the figures are only right once
 * the summary table step has stored them.
 */
package com.drametia.atom.shell.jjzb.export;

import com.drametia.atom.cost.business.jjzb.JJZBGrp;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class JJZBGrpConvert extends JJZBConvert {
	public JJZBGrpConvert(JJZBConvertContext context) {
		super(context);
	}

	@Override
	public boolean canConvert(Class cls) {
		if (cls == JJZBGrp.class) {
			return true;
		}
		return false;
	}

	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer,
			MarshallingContext mcontext) {
		JJZBGrp grp = (JJZBGrp)obj;
		writeValueNode(writer, "NAME", grp.getName());
		writeValueNode(writer, "QUANTITY", formatNum(grp.getQty()));
		writeValueNode(writer, "UNIT", grp.getUnit());
		// E.g. quantity 500 over area 250 gives 2; a zero area gives 0. The marshal parameter is
		// named mcontext, so context here is the shared field.
		writeValueNode(writer, "AVQUANTITY", formatNum(divNum(grp.getQty(), context.getArea())));
		writeValueNode(writer, "COST", formatNum(grp.getTotal()));
		writeValueNode(writer, "AVCOST", formatNum(divNum(grp.getTotal(), context.getArea())));
		writeValueNode(writer, "RATE", formatNum(divNum(grp.getTotal(), context.getTotal()) * 100));
	}

}
