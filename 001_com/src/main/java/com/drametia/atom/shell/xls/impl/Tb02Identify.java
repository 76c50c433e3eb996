/*
 * Classifies rows of a project cost summary sheet as "导入" or "无效行" using the "单项工程名称" column.
 * getHeaders loads column definitions from Tb02IdentifyGrid.xml whenever the cached list is empty.
 * identify resolves cells through an XlsProc built from the header list it is given. A row is
 * rejected when that name is empty, equals "合计" or "单项工程名称" after whitespace removal, or when
 * isRowInfoUnavailing matches a title cell.
 */
package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 工程项目造价汇总表 识别 标签导入
 * 
 */
public class Tb02Identify implements IXlsRowIdentify {
    private Set<String> unavailingValues = new HashSet<String>();
    private List<XlsHeader> headers = new ArrayList<>();

    public Tb02Identify() {
        // Only a total label and the column heading are filtered here; other titles are caught by
        // exact cell matches in isRowInfoUnavailing.
        unavailingValues = CollectionUtil.createSet("合计", "单项工程名称");
    }

    @Override
    public List<String> getIdentifyOptions() {
        return CollectionUtil.createList("导入");
    }

    @Override
    public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
        if (CollectionUtil.isEmpty(rows))
            return;
        XlsProc xlsProc = new XlsProc(headers);
        for (XlsRow row : rows) {
            String name = xlsProc.getTrimString(row, "单项工程名称");
            String tempName = name;
            // replaceAll with \\s strips every whitespace character, not only plain spaces, so "合
            // 计" becomes "合计" and the row is rejected.
            if (StringUtil.isStringEmptyOrNull(tempName) || unavailingValues.contains(tempName.replaceAll("\\s", ""))
                    || isRowInfoUnavailing(xlsProc, row)) {
                row.setIdentityType("无效行");
                continue;
            }
            row.setIdentityType("导入");
        }

    }

    /**
     * 是否为无效行数据
     */
    private boolean isRowInfoUnavailing(XlsProc xlsProc, XlsRow row) {

        for (XlsCell xlsCell : row.getCells()) {

            // Cell text must equal a title exactly; a cell holding "工程名称：" followed by a project
            // name does not match here.
            if ("工程名称：".equals(xlsCell.getText()) || "工程项目造价汇总表".equals(xlsCell.getText())) {
                return true;
            }

        }
        String unit = xlsProc.getTrimString(row, "单项工程名称");
        return unavailingValues.contains(unit);
    }

    @Override
    public List<XlsHeader> getHeaders() {
        if (CollectionUtil.isEmpty(this.headers)) {
            this.readHeadersFromConfig();
            return this.headers;
        } else
            return this.headers;
    }

    private void readHeadersFromConfig() {
        ConfigAssistant ca = new ConfigAssistant();
        ca.addLoaderByClass(new Class<?>[] { XlsHeader.class });
        ca.autoMark(new Class<?>[] { XlsHeader.class });
        String filePath = SystemPathInfo.getImportXlsFilePath();
        filePath += "Tb02IdentifyGrid.xml";
        this.headers = (List) ca.readConfig(filePath);
    }

}
