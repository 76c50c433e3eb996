/*
 * Reads and writes report-definition objects as XML through a single ConfigAssistant whose mapping
 * is set up in the constructor. ReportData, ReportItem, SubReportItem and ReportParam get element
 * aliases, and the listed fields are written as attributes, while the itemList of ReportData is
 * written as an items element. readFromLocalFile and writeToLocalFile just pass a path to that
 * assistant.
 */
package com.drametia.atom.shell.report;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportParam;
import com.drametia.atom.shell.report.jasper.data.SubReportItem;
import com.drametia.basic.config.xml.ConfigAssistant;

import java.io.IOException;

public class ReportDataPersist {

    private ConfigAssistant assistant = new ConfigAssistant();

    public ReportDataPersist() {
	assistant.addLoaderByClass(ReportDataPersist.class);
	assistant.autoMark(ReportData.class, ReportItem.class, ReportParam.class);

	assistant.alias(ReportData.class);
	assistant.useAttr(ReportData.class, "name");
	assistant.useAttr(ReportData.class, "remark");
	assistant.useAttr(ReportData.class, "checked");
	assistant.aliasField(ReportData.class, "itemList", "items");

	assistant.alias(ReportItem.class);
	assistant.useAttr(ReportItem.class, "reportPath");
	assistant.useAttr(ReportItem.class, "dsClassPath");
	assistant.useAttr(ReportItem.class, "readOnly");
	assistant.useAttr(ReportItem.class, "type");
	assistant.useAttr(ReportItem.class, "category");
	assistant.useAttr(ReportItem.class, "singleMode");

	assistant.alias(SubReportItem.class);
	assistant.useAttr(SubReportItem.class, "subName");

	// ReportParam is the only class here given an explicit alias, param.
	assistant.alias(ReportParam.class, "param");
	assistant.useAttr(ReportParam.class, "name");
	assistant.useAttr(ReportParam.class, "value");

    }

    /**
     * Returns the root object as an untyped Object, and callers must cast it to the type they
     * expect.
     */
    public Object readFromLocalFile(String filePath) {
	return assistant.readConfig(filePath);
    }

    public void writeToLocalFile(Object obj, String filePath) throws IOException {
	assistant.saveToXML(obj, filePath);
    }

}
