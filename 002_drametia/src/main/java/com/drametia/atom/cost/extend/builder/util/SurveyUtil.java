/*
 * Loads surveys from XML files under a cost quota's survey path, and reads and writes survey items
 * by name. Each load sets every item's owner to its survey. bindSurvey also attaches the survey to
 * a project and recalculates it, while getSystemSurvey keeps its results in a static map. The
 * other helpers look items up by name, return empty values when the survey or item is absent, and
 * print setValue exceptions instead of throwing them.
 */
package com.drametia.atom.cost.extend.builder.util;

import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目调查
 */
public class SurveyUtil {

    /**
     * 系统调查信息缓存
     */
    private static Map<String, Survey> name2SurveryMap = new HashMap<String, Survey>();

    /**
     * 根据工程文件名读出已有工程调查，并绑定到项目
     *
     * @param subProjFile            the sub proj file
     * @param costQuotaName          the cost quota name
     * @param surveryBindableProject the survery bindable project
     * @return the survey
     */
    public static Survey bindSurvey(String subProjFile, String costQuotaName, ISurvey surveryBindableProject) {
        // Returns null when the file cannot be opened or read, because the IOException is
        // swallowed. When the survey has no item list, it is returned without being bound.
        Survey srt = null;

        //在本地调查文件夹中通用调查信息
        String sryFilePath = SystemPathInfo.getSurveyFilePath(costQuotaName) + subProjFile;
        try {
            srt = (Survey) PersistentUtil.loadFromXML(new FileInputStream(sryFilePath));
            if (srt == null || srt.getSurveyItems() == null) {
                return srt;
            }
            for (SurveyItem sitem : srt.getSurveyItems()) {
                sitem.setOwner(srt);
            }
            // The survey is attached to the project before calcSurvey runs.
            surveryBindableProject.setSurvey(srt);
            srt.calcSurvey();
            return srt;
        } catch (IOException ex) {
        }
        return srt;
    }

    /**
     * 获取系统自带的系统工程文件：通过缓存，提升调查文件的读取速度。
     *
     * @param subProjFile   the sub proj file
     * @param costQuotaName the cost quota name
     * @return the system survey
     */
    public static Survey getSystemSurvey(String subProjFile, String costQuotaName) {
        // The cache key is the file name followed by the quota name. A failed read stores null, so
        // later calls with the same key return null without reading the file again.
        String key = subProjFile + costQuotaName;
        if (name2SurveryMap.containsKey(key)) {
            return name2SurveryMap.get(key);
        }

        Survey srt = null;
        //系统调查文件读取
        String sryFilePath = SystemPathInfo.getSurveyFilePath(costQuotaName) + subProjFile;
        try {
            srt = (Survey) PersistentUtil.loadFromXML(new FileInputStream(sryFilePath));
            if (srt != null && srt.getSurveyItems() != null) {
                for (SurveyItem sitem : srt.getSurveyItems()) {
                    sitem.setOwner(srt);
                }
            }
        } catch (IOException ex) {

        }
        name2SurveryMap.put(key, srt);
        return srt;
    }

    /**
     * Links every item to the loaded survey. On IOException the stack trace is printed and null is
     * returned.
     */
    public static Survey readSurvey(File surveyFile) {
        try {
            Survey survey = (Survey) PersistentUtil.loadFromXML(new FileInputStream(surveyFile.getPath()));
            List<SurveyItem> surveyItems = survey.getSurveyItems();
            for (SurveyItem surveyItem : surveyItems) {
                surveyItem.setOwner(survey);
            }
            return survey;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据名称获取调查项目的内容
     *
     * @param barvey   the barvey
     * @param itemName the item name
     * @return the survey item value
     */
    public static String getSurveyItemValue(Survey barvey, String itemName) {
        // Returns an empty string both for a null survey and for an unknown item name.
        if (barvey == null) return "";
        SurveyItem sItem = barvey.getItemByName(itemName);
        if (sItem != null) {
            return sItem.getValue();
        }
        return "";
    }

    /**
     * 获取调查中的建筑面积
     *
     * @param barvey the barvey
     * @return the survey area
     */
    public static double getSurveyArea(Survey barvey) {
        // The area comes from the "建筑面积" item, or from "总建筑面积" when the first is missing; the
        // result is 0 when the survey or both items are missing.
        if (barvey == null) return 0;
        SurveyItem areaItem = barvey.getItemByName("建筑面积");
        if (areaItem == null) {
            areaItem = barvey.getItemByName("总建筑面积");
        }

        return areaItem == null ? 0 : areaItem.getFloatValue();
    }

    /**
     * 同步造价咨询人与中介机构信息，保持两个字段值相同
     *
     * @param barvey the new zJ and ZJZXR info
     */
    public static void synZJAndZJZXRInfo(Survey barvey) {
        // If the intermediary value is non-empty, both fields end up with it; otherwise a
        // non-empty consultant value is copied back. The legal representative fields follow the
        // same direction. For example, intermediary "" and consultant "A" leave both fields as
        // "A".
        SurveyItem zjItem = barvey.getItemByName("中介机构");
        SurveyItem zxrItem = barvey.getItemByName("工程造价咨询人");

        if (zjItem != null && zxrItem != null) {
            if (!StringUtil.isStringEmptyOrNull(zjItem.getValue())) {
                try {
                    zxrItem.setValue(zjItem.getValue());
                    SurveyItem frItem = barvey.getItemByName("中介机构法人");
                    SurveyItem zxrfrItem = barvey.getItemByName("工程造价咨询人法人");
                    if (frItem != null && zxrfrItem != null) {
                        zxrfrItem.setValue(frItem.getValue());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        if (zjItem != null && zxrItem != null) {
            if (!StringUtil.isStringEmptyOrNull(zxrItem.getValue())) {
                try {
                    zjItem.setValue(zxrItem.getValue());
                    SurveyItem frItem = barvey.getItemByName("中介机构法人");
                    SurveyItem zxrfrItem = barvey.getItemByName("工程造价咨询人法人");
                    if (frItem != null && zxrfrItem != null) {
                        frItem.setValue(zxrfrItem.getValue());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 以字符串设置调查项目信息
     *
     * @param newSItem the new s item
     * @param str      the str
     */
    public static void setSurveyValue(SurveyItem newSItem, String str) {
        // Parse and number-format failures from setValue are printed and not rethrown.
        try {
            newSItem.setValue(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    //通过名称设置调查项目内容
    public static void setSurveyValue(Survey survey, String itemName, String newValue) {
        // A null survey or an unknown item name leaves everything unchanged.
        if (survey == null) {
            return;
        }
        SurveyItem newSItem = survey.getItemByName(itemName);
        if (newSItem != null) {
            setSurveyValue(newSItem, newValue);
        }
    }
}
