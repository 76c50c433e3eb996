/*
 * Identifies rows of a main materials and equipment sheet as "导入" or "无效行". Column definitions are
 * read from a grid file under the import path on first use and cached on the instance. The file is
 * "UserMateIdentifyGrid.xml" by default, or the name given to the second constructor. identify
 * reads the trimmed "名称" and "编号" cells through an XlsProc built from the headers it is given. It
 * imports a row only when both are non-empty, neither matches a heading or total text exactly, and
 * no cell equals "工程名称：".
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
 * 主要材料设备识别引擎
 * 
 */
public class UserMateIdentify implements IXlsRowIdentify {
    /**
     * Header and total labels compared by exact match, without whitespace removal, against both
     * the name cell and the code cell.
     */
    private Set<String> unavailingValues = new HashSet<String>();
    private List<XlsHeader> headers;
    private String mateIdentifyGrid = "UserMateIdentifyGrid.xml";

    public UserMateIdentify() {
        headers = new ArrayList<XlsHeader>();
        unavailingValues = CollectionUtil.createSet("主要材料设备品牌选用表", "工程名称：", "编码", "编号", "材料编码", "项目编码", "名称",
                "项目名称", "材料名称", "单位", "计量单位", "材料名称、规格、型号", "规格、型号等特殊要求", "市场价", "单价", "单价（元）", "合价",
                "合价(元)", "数量", "用量", "工程量", "合计", "小计", "备注", "不含税价格", "税前价格", "不含税价格(元)", "税前价格(元)", "含税价格",
                "税后价格", "含税价格(元)", "税后价格(元)");
    }

    public UserMateIdentify(String mateIdentifyGrid) {
        // Runs the default constructor first so the heading set and empty header list exist, then
        // swaps the grid file name before any headers are loaded.
        this();
        this.mateIdentifyGrid = mateIdentifyGrid;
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
        filePath += this.mateIdentifyGrid;
        this.headers = (List) ca.readConfig(filePath);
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
            String name = xlsProc.getTrimString(row, "名称");
            String code = xlsProc.getTrimString(row, "编号");
            // Both columns must carry data: a row with a name but an empty code, or with a code of
            // "编号" or "合计", is marked invalid.
            if (StringUtil.isStringEmptyOrNull(name) || unavailingValues.contains(name)
                    || StringUtil.isStringEmptyOrNull(code) || unavailingValues.contains(code)
                    || isRowInfoUnavailing(xlsProc, row))
                row.setIdentityType("无效行");
            else
                row.setIdentityType("导入");
        }

    }

    /**
     * 是否为无效行数据
     */
    public boolean isRowInfoUnavailing(XlsProc xlsProc, XlsRow row) {

        for (XlsCell xlsCell : row.getCells()) {

            String cellText = xlsCell.getText();
            if (cellText.equals("工程名称：")) {
                return true;
            }

        }

        return false;
    }

}
