/*
 * Stores a content's quantity expression, quantity and total quantity under keys in its
 * "COST_EXTEND" JSON region, creating the region on first access. The numeric getters fall back to
 * the content's own fields only while the region is empty. Once any key exists, a missing key
 * reads as 0.
 */
package com.drametia.atom.cost.business.content;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.support.tools.CollectionUtil;

public class ContentExtendUtil {

    private static JSONObject getRegion(BaseItem bItem){
        JSONObject extendProp = bItem.getExtendProp("COST_EXTEND");
        if (extendProp == null) {
            extendProp = new JSONObject();
            bItem.setExtendProp(extendProp,"COST_EXTEND");
        }
        return extendProp;
    }
    public static String getQtyExpr(Content cont) {
        JSONObject region = getRegion(cont);

        // getRegion attaches an empty region when none exists, so even reading changes the
        // content.
        if (CollectionUtil.isMapEmpty(region)) {
            return null;
        }
        return region.getString("CNTQEXPR");
    }


    public static double getQty(Content cont) {
        JSONObject region = getRegion(cont);

        if (CollectionUtil.isMapEmpty(region)) {
            return cont.getQty();
        }
        // fastjson's getDoubleValue yields 0 for an absent key, so setting only the expression
        // makes this return 0 rather than cont.getQty().
        return region.getDoubleValue("CNTQTY");
    }


    public static double getAllQty(Content cont) {
        JSONObject region = getRegion(cont);

        if (CollectionUtil.isMapEmpty(region)) {
            return cont.getAllQty();
        }
        return region.getDoubleValue("CNTAQTY");
    }


    public static void setQtyExpr(Content cont, String qtyExpr) {
        JSONObject region = getRegion(cont);
        region.put("CNTQEXPR",qtyExpr);

    }

    public static void setQty(Content cont, double qty) {
        JSONObject region = getRegion(cont);
        region.put("CNTQTY",qty);
    }

    public static void setAllQty(Content cont, double allQty) {
        JSONObject region = getRegion(cont);
        region.put("CNTAQTY",allQty);
    }



}
