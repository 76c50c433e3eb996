/*
 * Holds the settings for one report entry: its report path, data-source class path, group, type,
 * category, export and print flags, and a list of named parameters. Parameters are appended with
 * addParam and read back by exact name with getParamValue. clone gives the copy its own list of
 * cloned parameters. asReportConfig turns the single-mode flag into a ReportConfig.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.mole.reportctrl.datasource.ReportConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ReportItem extends ReportData {
    private String reportPath;
    private String dsClassPath;
    private String jrds;
    private String group;
    private boolean readOnly;
    private String type;
    private List<ReportParam> requireParams;
    // 分类描述
    private String category;
    // 单表方式打印
    private boolean singleMode;
    private boolean oneSheet; // 导出至一个sheet中

    public boolean isOneSheet() {
        return oneSheet;
    }

    public void setOneSheet(boolean oneSheet) {
        this.oneSheet = oneSheet;
    }

    public ReportItem() {
        // The inherited item list is set to null for a single report entry, while the parameter
        // list starts empty so addParam and getParamValue have a list to work on.
        itemList = null;
        requireParams = new ArrayList<>();
    }

    public void addParam(String paramName, String paramValue) {
        // The list can be null after setRequireParams(null), so it is rebuilt here before adding.
        if (requireParams == null) {
            requireParams = new ArrayList<>();
        }
        ReportParam param = new ReportParam();
        param.setName(paramName);
        param.setValue(paramValue);
        // Duplicate names are not rejected. After addParam("a","1") and addParam("a","2"),
        // getParamValue("a") returns "1" because the lookup stops at the first match.
        requireParams.add(param);
    }

    public String getReportPath() {
        return reportPath;
    }

    public void setReportPath(String reportPath) {
        this.reportPath = reportPath;
    }

    public String getDsClassPath() {
        return dsClassPath;
    }

    public void setDsClassPath(String dsClassPath) {
        this.dsClassPath = dsClassPath;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getParamValue(String paramName) {
        String retValue = "";
        // A null or empty list, or a null or empty name, gives an empty string rather than null. A
        // matching parameter whose value is null still returns null.
        if (CollectionUtil.isEmpty(requireParams) == true || StringUtil.isStringEmptyOrNull(paramName) == true) {
            return retValue;
        }

        for (ReportParam param : requireParams) {
            if (paramName.equals(param.getName())) {
                retValue = param.getValue();
                break;
            }
        }

        return retValue;
    }

    public List<ReportParam> getRequireParams() {
        return requireParams;
    }

    public void setRequireParams(List<ReportParam> requireParams) {
        this.requireParams = requireParams;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isSingleMode() {
        return singleMode;
    }

    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    @Override
    public ReportItem clone() throws CloneNotSupportedException {
        ReportItem newItem = (ReportItem) super.clone();
        newItem.setReportPath(this.reportPath);
        newItem.setDsClassPath(this.dsClassPath);
        newItem.setReadOnly(this.readOnly);
        newItem.setGroup(this.group);
        // The copy gets a fresh list filled with clones of each parameter, so changing the copy's
        // parameters leaves the original untouched.
        newItem.requireParams = new ArrayList<ReportParam>();
        newItem.setType(this.type);
        if (CollectionUtil.isEmpty(requireParams) == false) {
            for (ReportParam param : this.requireParams) {
                ReportParam newParam = param.clone();
                newItem.requireParams.add(newParam);
            }
        }
        return newItem;
    }

    /**
     * 功能说明：转化成报表配置项
     */
    public ReportConfig asReportConfig() {
        ReportConfig config = new ReportConfig();
        // This is a static call on ReportConfig, so its effect is not tied to the config returned
        // here. The same flag is also stored on the config as a named parameter.
        ReportConfig.setCurrentRptSingleMode(singleMode);
        config.addParam("单表方式打印报表", singleMode);
        return config;
    }

    public String getJrds() {
        return jrds;
    }

    public void setJrds(String jrds) {
        this.jrds = jrds;
    }

}
