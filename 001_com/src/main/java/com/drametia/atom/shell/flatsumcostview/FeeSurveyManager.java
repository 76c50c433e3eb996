/*
 * Keeps one shared cache of fee Surveys, keyed by the path of the file each was read from. For a
 * CostItem under a Project, the file is looked up in the user survey directory for the project's
 * cost quota name first, then in the system directory. Each file is read once and cached.
 * getFeeSurvey always hands out a clone whose items are re-owned by the clone, so callers can bind
 * and calculate without touching the cached object. Removing a user file also drops its cache
 * entry, so later lookups fall back to the system file.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeeSurveyManager {

    /**
     * Eagerly created single instance reached through getManager.
     */
    private static FeeSurveyManager manager = new FeeSurveyManager();

    public static FeeSurveyManager getManager() {
        return manager;
    }

    /**
     * Keys are File.getPath() strings, so user and system files for the same name are cached
     * separately.
     */
    private Map<String, Survey> surveyMap;

    private FeeSurveyManager() {
        super();
        surveyMap = new HashMap<>();
    }

    public void removeFeeSurvey(String feeSurveyPath) {
        // After removal, the next getFeeSurvey for this path reads the file again.
        surveyMap.remove(feeSurveyPath);
    }

    /**
     * 删除用户自定义规费费率。
     *
     * @param costItem
     * @param feeSurveyName
     */
    public void removeUserFeeSurvey(CostItem costItem, String feeSurveyName) {
        File userFeePath = getUserFeeSurveyPath(costItem, feeSurveyName);
        if (userFeePath == null) {
            return;
        }
        // The file is deleted before its cache entry is dropped. Later lookups then resolve to the
        // system file, which has its own key.
        FileUtil.deleteFile(userFeePath);
        // 删除缓存的对象。
        removeFeeSurvey(userFeePath.getPath());
    }

    public void saveFeeSurvey(Survey survey, String feeSurveyPath) {
        // Only the cache is updated; an empty path or a null survey is ignored, and nothing is
        // written to disk.
        if (StringUtil.isStringEmptyOrNull(feeSurveyPath)) {
            return;
        }
        if (survey == null) {
            return;
        }
        surveyMap.put(feeSurveyPath, survey);
    }

    /**
     * 获取当前工程有效的规费费率。<br>
     * 如果用户没有自定义规费费率，则使用系统规费费率<br>
     * 找不到费率文件或复制失败时返回null。
     *
     * @param costItem
     * @param feeSurveyName
     * @return
     */
    public Survey getFeeSurvey(CostItem costItem, String feeSurveyName) {
        File feeFile = getFeeSurveyPath(costItem, feeSurveyName);
        if (feeFile == null) {
            return null;
        }
        String feePath = feeFile.getPath();
        Survey feeSurvey = surveyMap.get(feePath);
        if (feeSurvey == null) {
            // An unreadable file is cached as an empty Survey(null), so it is not read again until
            // its entry is removed.
            feeSurvey = SurveyUtil.readSurvey(feeFile);
            if (feeSurvey == null) {
                feeSurvey = new Survey(null);
            }
            surveyMap.put(feePath, feeSurvey);
        }
        try {
            // Callers get the clone, not the cached object. The loop points each item of the clone
            // at the clone as its owner.
            Survey newSurvey = feeSurvey.clone();
            List<SurveyItem> surveyItems = newSurvey.getSurveyItems();
            if (CollectionUtil.isEmpty(surveyItems)) {
                return newSurvey;
            }
            for (SurveyItem surveyItem : surveyItems) {
                surveyItem.setOwner(newSurvey);
            }
            return newSurvey;
        } catch (CloneNotSupportedException e) {
            // A clone failure returns null, the same result as a missing file.
            return null;
        }

    }

    /**
     * 获取当前工程有效的规费费率文件路径。<br>
     * 如果用户没有自定义规费费率，则使用系统规费费率<br>
     * 如果用户和系统都没有则返回null。
     *
     * @param costItem
     * @param feeSurveyName
     * @return
     */
    protected File getFeeSurveyPath(CostItem costItem, String feeSurveyName) {
        if (costItem == null) {
            return null;
        }
        IBaseItem root = costItem.getRoot();
        // Only items whose root is a Project have a cost quota name to resolve paths with.
        if (!(root instanceof Project)) {
            return null;
        }
        Project project = (Project) root;
        String costQuotaName = project.getCostQuotaName();
        String surveyFilePath = SystemPathInfo.getUserSurveyFilePath(costQuotaName);
        File feeFile = new File(surveyFilePath, feeSurveyName);
        // If the user directory for the quota name has no file with this name, the system
        // directory is tried; null is returned if neither exists.
        if (!FileUtil.fileExist(feeFile)) {
            surveyFilePath = SystemPathInfo.getSurveyFilePath(costQuotaName);
            feeFile = new File(surveyFilePath, feeSurveyName);
        }
        if (!FileUtil.fileExist(feeFile)) {
            return null;
        }
        return feeFile;
    }

    /**
     * 获取当前工程<b>用户</b>自定义的规费费率文件路径。
     *
     * @param costItem
     * @param feeSurveyName
     * @return
     */
    protected File getUserFeeSurveyPath(CostItem costItem, String feeSurveyName) {
        if (costItem == null) {
            return null;
        }
        IBaseItem root = costItem.getRoot();
        if (!(root instanceof Project)) {
            return null;
        }
        Project project = (Project) root;
        String costQuotaName = project.getCostQuotaName();
        String surveyFilePath = SystemPathInfo.getUserSurveyFilePath(costQuotaName);
        // Unlike getFeeSurveyPath, the existence of the file is not checked, so
        // removeUserFeeSurvey may receive a path to a file that does not exist.
        return new File(surveyFilePath, feeSurveyName);
    }
}
