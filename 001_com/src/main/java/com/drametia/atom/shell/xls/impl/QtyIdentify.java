/*
 * Marks each row of a bill-of-quantities sheet as either "导入" or "无效行". getHeaders reads the
 * column definitions from QtyIdentifyGrid.xml under the import path on first use and caches them
 * on the instance. identify then looks up cells by column title through an XlsProc built from the
 * header list it is given. A row is rejected when its "清单编号" is empty or a known heading text,
 * when its "序号" holds a Chinese numeral character, or when any cell contains "工程名称：".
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
 * 工程量清单 识别标签"导入"
 * 
 */
public class QtyIdentify implements IXlsRowIdentify {
    /**
     * Heading and title texts that mark a row as invalid when found in the "清单编号" column; the
     * constructor replaces this empty set.
     */
    private Set<String> unavailingValues = new HashSet<String>();
    private List<XlsHeader> headers = new ArrayList<>();

    public final static String IMPORT = "导入";

    public QtyIdentify() {
        unavailingValues = CollectionUtil.createSet("分部分项工程量清单与计价表", "工程名称：", "序号", "清单编号",
                "项目编码", "项目名称", "项目特征描述", "项目名称及特征描述", "计量单位", "工程量");
    }

    /**
     * Loads the definitions only while the cached list is empty, so later calls return the same
     * list without reading the file again.
     */
    public List<XlsHeader> getHeaders() {
        if (CollectionUtil.isEmpty(this.headers)) {
            readHeadersFromConfig();
        }
        return this.headers;
    }

    private void readHeadersFromConfig() {
        ConfigAssistant ca = new ConfigAssistant();
        ca.addLoaderByClass(new Class<?>[] { XlsHeader.class });
        ca.autoMark(new Class<?>[] { XlsHeader.class });
        String filePath = SystemPathInfo.getImportXlsFilePath();
        filePath += "QtyIdentifyGrid.xml";
        this.headers = (List) ca.readConfig(filePath);
    }

    public List<String> getIdentifyOptions() {
        return CollectionUtil.createList(IMPORT);
    }

    public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
        if (CollectionUtil.isEmpty(rows) || CollectionUtil.isEmpty(headers)) {
            return;
        }
        // Column lookups use the headers argument, which shadows the cached field.
        XlsProc xlsProc = new XlsProc(headers);
        String code;
        String xh;
        for (XlsRow row : rows) {
            code = xlsProc.getTrimString(row, "清单编号");
            xh = xlsProc.getTrimString(row, "序号");
            if (this.codeUnavailing(code) || this.isNumberUnavailing(xh) || this.isRowInfoUnavailing(xlsProc, row))
                row.setIdentityType("无效行");
            else
                row.setIdentityType(IMPORT);
        }
    }

    private boolean codeUnavailing(String code) {
        if (StringUtil.isStringEmptyOrNull(code)) {
            return true;
        }
        return this.unavailingValues.contains(code);
    }

    static final String[] NUMBERS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

    /**
     * The check is by substring, so one matching character anywhere is enough: "一" or "十二" is
     * rejected, while "1" or "1.2" passes.
     */
    private boolean isNumberUnavailing(String xh) {
        for (String number : NUMBERS) {
            if (xh.contains(number)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否为无效行数据
     */
    public boolean isRowInfoUnavailing(XlsProc xlsProc, XlsRow row) {

        for (XlsCell xlsCell : row.getCells()) {

            if (xlsCell.getText().contains("工程名称：")) {
                return true;
            }

        }

        return false;
    }

}
