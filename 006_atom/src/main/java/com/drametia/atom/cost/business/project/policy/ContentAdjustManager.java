/*
 * Keeps process-wide static state for consumption-quantity adjustment: a base version, a list of
 * adjustment histories and a set of registered adjustment file names. Callers fill the list with
 * add(), then call sort() to order it by descending version and to sort each history and the base.
 * Index and "before version" lookups depend on that order, so sort() should run after the adds.
 * clear() empties the list and the name set and clears the base version's contents, but keeps the
 * base reference.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentAdjustManager {

    private static ContentAdjustHistory baseVersion;
    /**
     * The getter returns this same list object, not a copy, so callers share the live list.
     */
    private static List<ContentAdjustHistory> contentAdjustHistoryList = new ArrayList<ContentAdjustHistory>();
    
    /**
     * 消耗量调整文件名称集合
     */
    private static Set<String> contentAjustNames = new HashSet<String>();
    
    public static List<ContentAdjustHistory> getContentAdjustHistoryList() {
        return contentAdjustHistoryList;
    }
    
    public static void sort() {
        Collections.sort(contentAdjustHistoryList, new Comparator<ContentAdjustHistory>() {
            
            @Override
            public int compare(ContentAdjustHistory o1, ContentAdjustHistory o2) {
                // Negating compareTo puts larger versions first, e.g. v3, v2, v1.
                return - o1.getVersion().compareTo(o2.getVersion());
            }
        });
        
        if(baseVersion != null) {
            baseVersion.sort();
        }
        
        if(!contentAdjustHistoryList.isEmpty()) {
            for(ContentAdjustHistory cah : contentAdjustHistoryList) {
                cah.sort();
            }
        }
    }
    
    public static void clear() {
        if(baseVersion != null) {
            // Only the base version's contents are cleared; getBaseVersion() still returns the
            // same object afterwards.
            baseVersion.clear();
        }
        if(contentAdjustHistoryList != null && !contentAdjustHistoryList.isEmpty()) {
            contentAdjustHistoryList.clear();
        }
        if (contentAjustNames != null) {
            contentAjustNames.clear();
        }
    }
    
    public static void add(ContentAdjustHistory contAdjust) {
        contentAdjustHistoryList.add(contAdjust);
    }

    public static ContentAdjustHistory getBaseVersion() {
        return baseVersion;
    }
    
    /**
     * Linear search for the first history whose version equals the argument; null or no match
     * gives -1.
     */
    public static int getAdjustIndexByVersion(final String version) {
        if(version == null) return -1;
        if (!contentAdjustHistoryList.isEmpty()) {
            int index = -1;
            for(ContentAdjustHistory contHistory : contentAdjustHistoryList) {
                index++;
                if(version.equals(contHistory.getVersion())) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * 获取对应版本索引的消耗量调整信息
     */
    public static ContentAdjustHistory getAdjustByIndex(final int index) {
        if(index < 0 || index >= contentAdjustHistoryList.size()) return null;
        return contentAdjustHistoryList.get(index);
    }
    
    /**
     * 获取指定版本之前的调整信息
     */
    public static List<ContentAdjustHistory> getAdjustBeforeVersion(final String version) {
        List<ContentAdjustHistory> result = new ArrayList<ContentAdjustHistory>();
        int index = getAdjustIndexByVersion(version);
        if(index >= 0) {
            // Copies from the matched index to the end. After sort() that is the given version
            // plus every version ordered below it, e.g. [v3, v2, v1] with v2 gives [v2, v1]. An
            // unknown version gives an empty list, never null.
            for(int i = index; i < contentAdjustHistoryList.size(); i++) {
                result.add(contentAdjustHistoryList.get(i));
            }
            return result;
        }
        return result;
    }
    
    public static void setBaseVersion(ContentAdjustHistory baseVersion) {
        ContentAdjustManager.baseVersion = baseVersion;
    }

    /**
     * 获取消耗量文件的目录 path
     */
    public static String getContentAjustFolder(final String name) {
        // Only names registered through addContentAjustName get a folder, a fixed subfolder under
        // the cost quota file path; any other name gives null.
        if (contentAjustNames.contains(name)) {
            return SystemPathInfo.getCostQuatoFilePath() + "消耗量调整";
        }
        return null;
    }

    /**
     * 添加消耗量文件
     */
    public static void addContentAjustName(final String name) {
        contentAjustNames.add(name);
    }
    
}
