/*
 * Rebuilds a Quota from the id, nm and cd attributes of its element, which is the reference form
 * ListingConvert7_3 writes. If the id is missing or fails NumberUtil.isDouble, a new Quota is
 * returned with no id, name or code set.
 */
package com.drametia.mole.persistent.converter7_3;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.NumberUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class QuotaConvert7_3 implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        // An identity check, so subclasses of Quota are not handled here.
        if (Quota.class == type) {
            return true;
        }
        return false;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
                        MarshallingContext context) {

    }


    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Quota quota = new Quota();
        String id = reader.getAttribute("id");
        if (!NumberUtil.isDouble(id)) {
            return quota;
        }
        quota.setId(Long.valueOf(id));
        quota.setName(reader.getAttribute("nm"));
        quota.setCode(reader.getAttribute("cd"));
        return quota;
    }


}
