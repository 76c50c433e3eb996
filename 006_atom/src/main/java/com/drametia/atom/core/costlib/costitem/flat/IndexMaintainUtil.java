/*
 * Converts between zero-based row indexes and one-based row names made of the prefix "A" and a
 * number, for example index 0 and "A1", and finds such names in text.
 */
package com.drametia.atom.core.costlib.costitem.flat;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.regex.Pattern;

public class IndexMaintainUtil {

    public final static String PREFIX = "A"; 
    
    /**
     * Matches a whole trimmed string such as "A12".
     */
    private static final Pattern PATTERN = Pattern.compile(PREFIX+"\\d+");
    
    /**
     * Word boundaries let a row name be found inside a longer formula, such as "A10" in "A2+A10",
     * but not inside "BA10".
     */
    private static final Pattern BLOCK_PATTERN = Pattern.compile("\\b"+PREFIX+"\\d+\\b");
    
    public static boolean isValidIndexStr(String str){
        return PATTERN.matcher(str.trim()).matches();
    }

    public static boolean hasIndexStr(String str){
    	return BLOCK_PATTERN.matcher(str.trim()).find();
    }
    
    //以下的行号：从1开始，索引：从0开始
    public static int getRowNoFromStr(String str) {
        // Every "A" is removed, not just the leading one; anything left that is not an integer
        // throws NumberFormatException.
        return Integer.valueOf(str.trim().replaceAll(PREFIX, ""));
    }
    
    public static int getIndexFromStr(String str) {
        return Integer.valueOf(str.trim().replaceAll(PREFIX, ""))-1;
    }
    
    public static int convertRowIndexToIndex(int rowIndex) {
        // The pre-decrement returns the changed value, so row 1 gives index 0.
        return --rowIndex;
    }
    
    public static int convertIndexToRowIndex(int index) {
        return ++index;
    }
    
    public static String getRowNoStr(int index) {
        return new StringBuilder(PREFIX).append(convertIndexToRowIndex(index)).toString();
    }
    
    public static int getIndexFormCode(FlatCostTab costTab ,String code){
		// The result counts positions in getChildren(); it becomes -1 when the code is null or no
		// row has that code.
		int result = -1;
		boolean finded =false;
		for (BaseItem item : costTab.getChildren()) {
			result+=1;
			FlatCalcCostItem calcItem = (FlatCalcCostItem) item;
			if (code!=null&&code.equals(calcItem.getCode())) { 
				finded=true;
				break;
			}
		}
		result = finded?result:-1;
		return result;
    }
}
