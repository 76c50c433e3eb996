/*
 * Lists the change-price kinds with their display labels and converts between constants, labels
 * and declaration positions, falling back to BGJ_NONE for an unknown label or an out-of-range
 * index.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.support.tools.StringUtil;

/**
 * 变更价的类型
 */
public enum BGJType {
    BGJ_NONE("无"),
    BGJ_BJFJS("不计费计税"),
    BGF_BJFBJS("不计费不计税");
    private String name;

    public String getName() {
        return name;
    }

    BGJType(String name){
        this.name = name;
    }

    public static String[] getBGJTypeNames() {
        BGJType[] values = BGJType.values();
        String[] result = new String[values.length];
        for (int i = 0 ;i < values.length;i++) {
            result[i] = values[i].name;
        }
        return result;
    }

    /**
     * When the flag is set, only the first two labels are offered and the third kind is left out;
     * otherwise every label is returned in declaration order.
     */
    public static String[] getBGJTypeNames(boolean is17XMCostQuota) {
        if(is17XMCostQuota){
            return new String[]{"无","不计费计税"};
        }
        return getBGJTypeNames();
    }

    /**
     * Returns the declaration position; a null or unmatched type also gives 0, the same position
     * as BGJ_NONE.
     */
    public static int indexOf(BGJType type){
        BGJType[] values = BGJType.values();
        for (int i = 0 ; i < values.length ; i++) {
            if(values[i] == type){
                return i;
            }
        }
        return 0;
    }

    public static BGJType getCalcType(int index) {
        BGJType[] values = BGJType.values();
        // An out-of-range index falls back to 0, so both -1 and 3 give BGJ_NONE.
        if(index < 0 || index >= values.length){
            index = 0;
        }
        return values[index];
    }

    public static BGJType getCalcTypeByName(String title){
        for (BGJType bgjType:BGJType.values()) {
            if(StringUtil.sameStr(title,bgjType.getName())){
                return bgjType;
            }
        }
        return BGJ_NONE;
    }

    /**
     * A null type counts as no change-price, the same as BGJ_NONE.
     */
    public static boolean isNoneType(BGJType bgjType){
        return bgjType == null || bgjType == BGJ_NONE;
    }
}
