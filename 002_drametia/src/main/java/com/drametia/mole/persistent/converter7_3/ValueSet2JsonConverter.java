/*
 * Writes a ValueSet's values map as JSON text and reads it back. When a flag map is set, each
 * string flag is written under its integer index instead. A flag not yet in the map gets an index
 * from Item2DBAssistant.genKey and is put into the map, so the caller's map object grows while
 * marshalling. Reading maps numeric keys back to flag names. For example, with {"total":3}, the
 * value total=12.5 is written under key 3 and read back as total. Both directions are synchronized
 * because marshal changes the shared map.
 */
package com.drametia.mole.persistent.converter7_3;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.mole.persistent.project.persist7_3.Item2DBAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ValueSet2JsonConverter implements Converter {

    /**
     * Holds the caller's map itself, not a copy; marshal adds new flags to it.
     */
    private Map<String, Integer> flagMap;

    public void setFlagMap(Map<String, Integer> flagMap) {
        this.flagMap = flagMap;
    }

    public ValueSet2JsonConverter(Map<String, Integer> flagMap) {
        this.flagMap = flagMap;
    }

    public ValueSet2JsonConverter() {
    }

    @Override
    public synchronized void marshal(Object source, HierarchicalStreamWriter writer,
                       MarshallingContext context) {

        ValueSet vs = (ValueSet) source;
        Map<String, Double> values = vs.getValues();
        // Null values leave the element without text, and unmarshal turns empty text into an empty
        // ValueSet.
        if (values == null) {
            return;
        }
        String vsJson = "";
        if (flagMap != null) {
            Map<Integer, Double> transMap = new HashMap<Integer, Double>();
            Set<Entry<String, Double>> vsEntry = values.entrySet();
            for (Entry<String, Double> vsE : vsEntry) {
                String flag = vsE.getKey();
                if (flagMap.containsKey(flag)) {
                    transMap.put(flagMap.get(flag), vsE.getValue());
                } else {
                    // Gathers every index now in use so that genKey can choose the index for the
                    // new flag; the set is rebuilt for each unknown flag, so it includes flags
                    // added earlier in this loop.
                    Collection<Integer> flagIndeies = flagMap.values();
                    Set<Integer> flagIndeiesSet = new HashSet<Integer>();
                    for (Integer flagIndex : flagIndeies) {
                        flagIndeiesSet.add(flagIndex);
                    }
                    int flagIndex = Item2DBAssistant.genKey(flagIndeiesSet);
                    transMap.put(flagIndex, vsE.getValue());
                    flagMap.put(flag, flagIndex);
                }
            }
            vsJson = JSONObject.toJSONString(transMap);
        } else {
            // Without a flag map the flag names are written as the keys.
            vsJson = JSONObject.toJSONString(values);
        }
        writer.setValue(vsJson);

    }

    @Override
    public synchronized Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {

        ValueSet vs = new ValueSet();
        String vsJson = reader.getValue();
        if (StringUtil.isStringEmptyOrNull(vsJson)) {
            return vs;
        }

        JSONObject jObj = JSONObject.parseObject(vsJson);
        Set<Entry<String, Object>> entrySet = jObj.entrySet();
        for (Entry<String, Object> entry : entrySet) {
            Object value = entry.getValue();
            if (!(value instanceof Number)) {
                continue;
            }
            String jKey = entry.getKey();
            if (this.flagMap != null) {
                // Only numeric keys are mapped back; keys written by name when no map was set pass
                // through unchanged.
                if (NumberUtil.isDouble(jKey)) {
                    // If CollectionUtil.getMapKey gives null or empty text for this index, the
                    // numeric key is kept as the name.
                    String findFlag = CollectionUtil.getMapKey(this.flagMap, Integer.valueOf(jKey));
                    if (!StringUtil.isStringEmptyOrNull(findFlag)) {
                        jKey = findFlag;
                    }
                }
            }
            vs.add(jKey, ((Number) value).doubleValue());
        }
        return vs;
    }

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        // Exact class match; subclasses of ValueSet are not handled.
        return ValueSet.class.equals(type);
    }
}
