/*
 * Lists the two pricing modes, each with a display label, and builds a static label-to-constant
 * map once at class load. getTypeFromName uses that map and returns null for a label that matches
 * no constant.
 */
package com.drametia.atom.cost.business.project;

import java.util.HashMap;
import java.util.Map;

public enum PricingType {
    LISTING("清单计价"),
    QUOTA("定额计价");

    private final String name;

    private static final Map<String, PricingType> nameTypeMapping;

    static {
        nameTypeMapping = new HashMap<String, PricingType>();
        for (PricingType type : values()) {
            nameTypeMapping.put(type.getName(), type);
        }
    }

    private PricingType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static PricingType getTypeFromName(String name) {
        return nameTypeMapping.get(name);
    }
}
