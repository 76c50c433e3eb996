/*
 * Sends a list of filled reports to the printer chosen in an SWT print dialog. For duplex options
 * it first applies the dialog's page range by deleting pages from the reports, then pads each
 * odd-length report with a blank page. Manual duplex prints the odd pages, waits for the user to
 * turn the paper over, then prints the rest in reverse. Otherwise every copy of every report goes
 * through one print-service exporter, and automatic duplex asks the printer for two-sided output.
 */
package com.drametia.atom.shell.report.export;

import com.drametia.atom.shell.report.jasper.data.PrinterOption;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.Sides;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.type.OrientationEnum;

import org.eclipse.swt.printing.PrinterData;

public class JasperPrintEngineA {

    public static void printReport(PrinterData printerData, PrinterOption option, List<JasperPrint> prints)
            throws PrinterException {
        if (CollectionUtil.isEmpty(prints)) {
            return;
        }
        // From here on the reports' page lists are changed in place, so callers see the trimmed
        // and padded reports.
        if (option.isDuplex()) {
            //filters
            filterPrints(prints, printerData);
            evenPrints(prints);
        }
        if (option.isManualDuplex()) {
            manuallyPrintDoubleSide(printerData, prints);
        } else {
            printReports(printerData, option, prints);
        }
    }

    /**
     * filter pages
     *
     * @param prints
     * @param printerData
     */
    private static void filterPrints(List<JasperPrint> prints, PrinterData printerData) {
        // Only a page-range selection trims pages; when all pages are chosen the reports stay
        // whole.
        if (printerData.scope != PrinterData.PAGE_RANGE) {
            return;
        }
        if (CollectionUtil.isEmpty(prints)) {
            return;
        }
        int start = printerData.startPage - 1;
        if (start < 0) {
            start = 0;
        }
        // Here startPage and endPage are 1-based inclusive page numbers. Start 2 and end 4 on 10 pages
        // keeps the pages at indices 1, 2 and 3.
        for (JasperPrint print : prints) {
            List<?> pages = print.getPages();
            if (CollectionUtil.isEmpty(pages)) {
                continue;
            }
            int index = 0;
            // The end is clipped separately for each report, because reports in the list can
            // differ in length.
            int end = printerData.endPage - 1;
            if (end >= pages.size()) {
                end = pages.size() - 1;
            }
            Iterator<?> iterator = pages.iterator();
            for (; iterator.hasNext(); index++) {
                iterator.next();
                if (index >= start && index <= end) {
                    continue;
                }
                iterator.remove();
            }
        }
        // The range now lives in the page lists, so the dialog data is reset to all pages.
        // Otherwise buildRequestAttributeSet would apply the range a second time to the already
        // trimmed reports.
        printerData.scope = PrinterData.ALL_PAGES;
        printerData.startPage = 0;
        printerData.endPage = 0;
    }

    /**
     * "自动双面"打印
     *
     * @param printerData
     * @param option
     * @param prints
     * @throws PrinterException
     */
    private static void printReports(PrinterData printerData, PrinterOption option, List<JasperPrint> prints)
            throws PrinterException {
        DuplexMode mode = DuplexMode.Single;
        if (option.isAutoDuplex()) {
            mode = DuplexMode.Auto;
        }
        // One exporter serves every copy and report; each pass replaces its attribute set and its
        // report.
        JRPrintServiceExporter exporter = createExporter(printerData, mode);
        // Copies are made by looping over the whole list, so 2 copies of reports A and B print in
        // the order A, B, A, B.
        for (int i = 0; i < printerData.copyCount; ++i) {
            for (JasperPrint jasperPrint : prints) {
                PrintRequestAttributeSet printRequestAttributeSet = buildRequestAttributeSet(printerData, jasperPrint);
                exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET,
                        printRequestAttributeSet);
                setPageRange(jasperPrint, option, exporter);
                if (option.isAutoDuplex()) {
                    printRequestAttributeSet.add(Sides.DUPLEX);
                }
                exporter.setParameter(JRPrintServiceExporterParameter.JASPER_PRINT, jasperPrint);
                try {
                    exporter.exportReport();
                } catch (JRException e) {
                    // With no cause, the trace is printed and all remaining reports and copies are
                    // dropped. A cause of exactly PrinterException is rethrown. Any other cause is
                    // ignored, and printing goes on with the next report.
                    Throwable cause = e.getCause();
                    if (cause == null) {
                        e.printStackTrace();
                        return;
                    }
                    if (cause.getClass().equals(PrinterException.class)) {
                        throw new PrinterException(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 设置页码
     *
     * @param jp
     * @param option
     * @param exporter
     */
    private static void setPageRange(JasperPrint jp, PrinterOption option, JRPrintServiceExporter exporter) {
        // Converts the option's 1-based range into the exporter's 0-based indices. The end is
        // capped at the page count and an invalid start falls back to 1, so start 3 and end 12 on
        // 10 pages give indices 2 to 9, while start 8 and end 5 give 0 to 4. A zero start or end
        // leaves the exporter's range as it was.
        int pageStart = option.getPageStart();
        int pageEnd = option.getPageEnd();

        int size = jp.getPages().size();

        pageEnd = pageEnd >= size ? size : pageEnd;
        pageStart = pageStart <= size && pageStart <= pageEnd ? pageStart : 1;

        if (pageStart == 0 || pageEnd == 0) {
            return;
        }
        exporter.setParameter(JRPrintServiceExporterParameter.START_PAGE_INDEX, pageStart - 1);
        exporter.setParameter(JRPrintServiceExporterParameter.END_PAGE_INDEX, pageEnd - 1);
    }

    /**
     * 手动双面打印
     *
     * @param printerData
     * @param jasperPrints
     * @throws PrinterException
     */
    private static void manuallyPrintDoubleSide(PrinterData printerData, List<JasperPrint> jasperPrints)
            throws PrinterException {
        // Printed sheets must be turned over and fed back in before the second pass. The dialog
        // asks the user to move them from the output tray to the feeder, and cancelling it skips
        // the even pages.
        printOdd(printerData, jasperPrints);
        if (!DialogAssistant.openConfirm("请将出纸器中已打印好一面的纸取出，放回到送纸器中。\n完成后点击确定继续打印。")) {
            return;
        }
        printEven(printerData, jasperPrints);
    }

    /**
     * 打印双页
     *
     * @param printerData
     * @param jasperPrints
     */
    private static void printEven(PrinterData printerData, List<JasperPrint> jasperPrints) throws PrinterException {
        // Walks the reports from last to first and reverses each page list, so the second pass
        // runs in the opposite order to the first. The reversed order stays in the report
        // afterwards.
        for (int i = jasperPrints.size() - 1; i >= 0; --i) {
            JasperPrint jasperPrint = jasperPrints.get(i);
            List<?> pages = jasperPrint.getPages();
            if (CollectionUtil.isEmpty(pages)) {
                continue;
            }
            // When the page count is even, the odd positions of the reversed list hold the
            // original even pages: six pages become 6, 5, 4, 3, 2, 1, and positions 1, 3 and 5
            // print pages 6, 4 and 2.
            Collections.reverse(pages);
            printSingleReport(printerData, pages, jasperPrint, false);
        }
    }

    /**
     * 打印多页
     *
     * @param printerData
     * @param pages
     */
    private static void printSingleReport(PrinterData printerData, List<?> pages, JasperPrint jasperPrint,
            boolean isOdd) throws PrinterException {
        PrintRequestAttributeSet printRequestAttributeSet = buildRequestAttributeSet(printerData, jasperPrint);
        List<String> list = new ArrayList<String>();

        // Both passes print only the odd 1-based positions of the list they are given; for five
        // pages this builds the range 1,3,5.
        for (int index = 0; index < pages.size(); ++index) {
            int pageIndex = index + 1;
            if (pageIndex % 2 == 0) {
                continue;
            }
            list.add(String.valueOf(pageIndex));
        }
        JRPrintServiceExporter export = createExporter(printerData,
                isOdd ? DuplexMode.Manual_Odd : DuplexMode.Manual_Even);

        // This PageRanges replaces any range added by buildRequestAttributeSet, because an
        // attribute set keeps only one value per category.
        printRequestAttributeSet.add(Sides.ONE_SIDED);
        printRequestAttributeSet.add(new PageRanges(StringUtil.join(list, ",")));
        export.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printRequestAttributeSet);
        export.setParameter(JRPrintServiceExporterParameter.JASPER_PRINT_LIST,
                CollectionUtil.createList(new JasperPrint[]{jasperPrint}));
        try {
            export.exportReport();
        } catch (JRException e) {
            e.printStackTrace();
            Throwable cause = e.getCause();
            // Unlike printReports, any failure other than a PrinterException cause ends only this
            // report's pass, after its trace is printed.
            if (cause == null || !cause.getClass().equals(PrinterException.class)) {
                return;
            }
            throw new PrinterException(e.getMessage());
        }
    }

    /**
     * print odd pages.
     *
     * @param printerData
     * @param jasperPrints
     * @throws PrinterException
     */
    private static void printOdd(PrinterData printerData, List<JasperPrint> jasperPrints) throws PrinterException {
        for (JasperPrint jasperPrint : jasperPrints) {
            List<?> pages = jasperPrint.getPages();
            if (CollectionUtil.isEmpty(pages)) {
                continue;
            }
            printSingleReport(printerData, pages, jasperPrint, true);
        }
    }

    private static JRPrintServiceExporterEx createExporter(PrinterData printerData, DuplexMode mode) {
        JRPrintServiceExporterEx export = new JRPrintServiceExporterEx(mode);
        // Searches every installed print service for the one whose name matches the dialog's
        // printer; if none matches, no service is set on the exporter.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        PrintService[] services = printServices;
        int length = services.length;
        for (int i = 0; i < length; ++i) {
            PrintService service = services[i];
            if (StringUtil.sameStr(service.getName(), printerData.name)) {
                export.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, service);
                break;
            }
        }
        return export;
    }

    /**
     * 最后添加空页.
     *
     * @param jasperPrints
     */
    private static void evenPrints(List<JasperPrint> jasperPrints) {
        for (JasperPrint print : jasperPrints) {
            List<JRPrintPage> pages = print.getPages();
            // Adds one blank page to each report with an odd page count, so 7 pages become 8 and
            // the report fills whole sheets when printed on both sides; empty reports are left
            // alone.
            if (CollectionUtil.isEmpty(pages) || pages.size() % 2 == 0) {
                continue;
            }
            pages.add(new JRBasePrintPage());
        }
    }

    private static PrintRequestAttributeSet buildRequestAttributeSet(PrinterData printerData, JasperPrint jasperPrint) {
        PrintRequestAttributeSet result = new HashPrintRequestAttributeSet();
        // Passes the dialog's page numbers through unchanged. Once filterPrints has run, the scope
        // is all pages and no range is added.
        if (PrinterData.PAGE_RANGE == printerData.scope) {
            result.add(new PageRanges(printerData.startPage, printerData.endPage));
        }
        if (jasperPrint.getOrientationValue() == OrientationEnum.PORTRAIT) {
            result.add(OrientationRequested.PORTRAIT);
        } else {
            OrientationRequested orientation = OrientationRequested.LANDSCAPE;
            // Landscape reports use reverse landscape unless the REVERSE_LANDSCAPE parameter is
            // false; it is true by default.
            if (GlobalParams.getParams().getBoolParam("REVERSE_LANDSCAPE", true)) {
                orientation = OrientationRequested.REVERSE_LANDSCAPE;
            }
            result.add(orientation);
        }
        return result;
    }
}
