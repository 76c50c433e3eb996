/*
 * Stores a MaterialUsage as one text value holding its usage mapping as a JSON object, and
 * rebuilds it on read. Empty or null text gives an empty MaterialUsage. Each JSON key is parsed
 * with Long.valueOf, which throws NumberFormatException on a key that is not an integer. Values
 * that are not numbers are skipped, and numbers are widened to double. For example,
 * {"1":20,"2":20.5} becomes the map 1→20.0, 2→20.5. canConvert matches the exact class only, not
 * subclasses.
 */
package com.drametia.mole.persistent.converter7_3;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MaterialUsage2JsonConverter implements Converter {


    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
                        MarshallingContext context) {

        MaterialUsage usage = (MaterialUsage) source;
        String jsonString = JSONObject.toJSONString(usage.getUsageMapping());
        writer.setValue(jsonString);

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {

        MaterialUsage usage = new MaterialUsage();
        String strUsage = reader.getValue();
        if (StringUtil.isStringEmptyOrNull(strUsage)) {
            return usage;
        }

        JSONObject jObj = JSONObject.parseObject(strUsage);
        Map<Long, Double> usageMap = new HashMap<Long, Double>();
        Set<Entry<String, Object>> entrySet = jObj.entrySet();
        for (Entry<String, Object> entry : entrySet) {
            Object value = entry.getValue();
            if (!(value instanceof Number)) {
                continue;
            }
            usageMap.put(Long.valueOf(entry.getKey()), ((Number) value).doubleValue());
        }

        usage.setUsageMapping(usageMap);
        return usage;
    }

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return MaterialUsage.class.equals(type);
    }

    /**
     * Prints a round trip of a whole MaterialUsage through fastjson directly, without going
     * through this converter.
     */
    public static void main(String[] args) {
        MaterialUsage usage = new MaterialUsage();
        usage.addQty("1", 20.0);
        usage.addQty("2", 20.0);
        String jsonString = JSONObject.toJSONString(usage);
        System.out.println(jsonString);
        JSONObject jObj = JSONObject.parseObject(jsonString);
        MaterialUsage javaObject = JSONObject.toJavaObject(jObj, MaterialUsage.class);
        System.out.println(javaObject);
    }
}
