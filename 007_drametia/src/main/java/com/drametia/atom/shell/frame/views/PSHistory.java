/*
 * Keeps one cached settlement history per ProjectHelper in a static map. getHistory builds an
 * instance on first request, and its constructor reads the helper's history folder (CPSDB/history
 * under the work-attach folder) once. Files are sorted so numeric names come first in ascending
 * numeric order, followed by the rest by name. Only numerically named files are read, each into a
 * PSDB keyed by its number in that sorted order. removePsHistory drops the cached instance, so the
 * next getHistory for that helper reads the folder again.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.mole.persistent.ps.manager.PSDBManager;
import com.drametia.mole.persistent.ps.model.PSDB;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PSHistory
{
    /**
     * Static registry shared by every caller and keyed on helper equality; an entry stays until
     * removePsHistory is called for that helper.
     */
    private static Map<ProjectHelper, PSHistory> hisManger = new HashMap<>();
    
    /**
     * Holds exactly what readHistoryPS returned at construction, so it is null when the history
     * folder is missing or has no entries.
     */
    private Map<Integer, PSDB> psHistoryCache; // 进度结算历史缓存.
    
    public static PSHistory getHistory(ProjectHelper helper)
    {
        // A second call with an equal helper returns the same instance and does not re-read the
        // folder.
        if (hisManger.containsKey(helper)) return hisManger.get(helper);
        PSHistory his = new PSHistory(helper);
        hisManger.put(helper, his);
        return his;
    }
    
    public static void removePsHistory(ProjectHelper helper)
    {
        hisManger.remove(helper);
    }
    
    public Map<Integer, PSDB> getPsHistoryCache()
    {
        return psHistoryCache;
    }
    
    public void clearCache()
    {
        psHistoryCache.clear();
    }
    
    private PSHistory(ProjectHelper helper)
    {
        psHistoryCache = readHistoryPS(helper);
    }
    
    /**
     * 读取缓存的历史文件.
     */
    public Map<Integer, PSDB> readHistoryPS(ProjectHelper helper)
    {
        File hisFolder = getCurrentPSDBHisFolder(helper);
        // A missing folder, or one with no entries, yields null rather than an empty map.
        if (!FileUtil.directoryExist(hisFolder)) return null;
        
        File[] hisFiles = hisFolder.listFiles();
        if (CollectionUtil.isEmpty(hisFiles)) return null;
        
        List<File> fileList = getHisFileLst(hisFiles);
        return readPSDBCache(fileList);
    }

    protected Map<Integer, PSDB> readPSDBCache(List<File> fileList)
    {
        Map<Integer, PSDB> psCache = new LinkedHashMap<>();
        for (File hisFile : fileList)
        {
            String strIndex = hisFile.getName();
            if (!NumberUtil.isInt(strIndex)) continue;
            
            // The LinkedHashMap keeps the sorted file order: files named 10, 2 and bak sort to [2,
            // 10, bak], giving keys 2 then 10, while bak is skipped.
            psCache.put(Integer.valueOf(strIndex), PSDBManager.readPSDB(hisFile.getPath()));
        }
        return psCache;
    }

    protected List<File> getHisFileLst(File[] hisFiles)
    {
        List<File> fileList = CollectionUtil.createList(hisFiles);
        Collections.sort(fileList, new Comparator<File>()
        {

            @Override
            public int compare(File o1, File o2)
            {
                String nm1 = o1.getName();
                String nm2 = o2.getName();
                boolean int1 = NumberUtil.isInt(nm1);
                boolean int2 = NumberUtil.isInt(nm2);
                // Numeric names sort before non-numeric ones, so comparing 3 with notes returns
                // -1.
                if (int1 != int2) return int1 ? -1 : 1;
                if (!int1) return nm1.compareTo(nm2);
                // Compares by numeric value, so 2 comes before 10, where a string compare would
                // put 10 first.
                return Integer.valueOf(nm1) - Integer.valueOf(nm2);
            }
        });
        return fileList;
    }
    
    /**
     * 当前进度结算数据文件存储目录.
     */
    private File getCurrentPSDBFolder(ProjectHelper helper)
    {
        File workAttachFolder = helper.getWorkAttachFolder();
        return new File(workAttachFolder, "CPSDB");
    }
    
    /**
     * 当前进度结算数据历史文件存储目录.
     */
    private File getCurrentPSDBHisFolder(ProjectHelper helper)
    {
        return new File(getCurrentPSDBFolder(helper), "history");
    }
}
