/*
 * Prints a range of pages of a filled report through one shared AWT PrinterJob. The static
 * printPages stores the report on the single instance. The instance method then checks the range,
 * sizes the paper to the report page, wraps itself in a Book holding as many pages as the range,
 * and starts the job with or without the print dialog. The job calls print once per Book page, and
 * that page is drawn by a JasperReports Graphics2D exporter. close swaps in a fresh job.
 */
package com.drametia.atom.shell.report.export;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

public class JRPrinterAWTEx extends JRPrinterAWT implements Printable {

    private JasperPrint jasperPrint;

    /**
     * The first report page of the current range. print adds it to the Book's zero-based index, so
     * with firstPageIndex 4 the Book's page 0 is report page 4.
     */
    private int pageOffset = 0;
    private PrinterJob printJob = null;

    public JasperPrint getJasperPrint() {
        return jasperPrint;
    }

    public void setJasperPrint(JasperPrint aJasperPrint) {
        this.jasperPrint = aJasperPrint;
    }

    private static JRPrinterAWTEx instance;

    public static JRPrinterAWTEx getInstance() throws JRException {
        if (instance == null) {
            // The instance starts with no report, so setJasperPrint must run before printPages,
            // which reads jasperPrint straight away.
            instance = new JRPrinterAWTEx(null);
        }
        return instance;
    }

    public PrinterJob getPrintJob() {
        return printJob;
    }

    private JRPrinterAWTEx(JasperPrint jrPrint) throws JRException {
        super(jrPrint);
        printJob = PrinterJob.getPrinterJob();
    }

    public void close() {
        // Replaces the job so that the next print starts from a new PrinterJob instead of the one
        // used before.
        printJob = PrinterJob.getPrinterJob();
    }

    /**
     * 单例模式
     *
     * @param jrPrint
     * @param firstPageIndex
     * @param lastPageIndex
     * @param withPrintDialog
     * @return
     * @throws JRException
     */
    public static boolean printPages(JasperPrint jrPrint, int firstPageIndex, int lastPageIndex,
            boolean withPrintDialog) throws JRException {
        JRPrinterAWTEx printer = JRPrinterAWTEx.getInstance();
        if (printer != null) {
            printer.setJasperPrint(jrPrint);
            return printer.printPages(firstPageIndex, lastPageIndex, withPrintDialog);
        }
        return false;
    }

    public boolean printPages(int firstPageIndex, int lastPageIndex, boolean withPrintDialog) throws JRException {

        boolean isOK = true;
        // Rejects negative starts, reversed ranges and ends past the last page; an empty report
        // always fails here.
        if ((firstPageIndex < 0) || (firstPageIndex > lastPageIndex) || (lastPageIndex >= jasperPrint.getPages()
                .size())) {
            throw (new JRException(
                    "Invalid page index range : " + firstPageIndex + " - " + lastPageIndex + " of " + jasperPrint
                            .getPages().size()));
        }
        pageOffset = firstPageIndex;

        initPrinterJobFields(printJob);

        PageFormat pageFormat = printJob.defaultPage();

        Paper paper = pageFormat.getPaper();

        printJob.setJobName("JasperReports - " + jasperPrint.getName());

        // The branch for value 2 sets landscape; every other value falls through to portrait.
        switch (jasperPrint.getOrientationValue().getValue()) {
            case 2:

                pageFormat.setOrientation(PageFormat.LANDSCAPE);
                // Paper is described upright, so in landscape its width is the report's height and
                // its height is the report's width; PageFormat turns it back. The imageable area
                // covers the whole sheet, leaving no margins.
                paper.setSize(jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
                paper.setImageableArea(0, 0, jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
                break;

            case 1:
            default:

                pageFormat.setOrientation(PageFormat.PORTRAIT);
                paper.setSize(jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
                paper.setImageableArea(0, 0, jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
                break;
        }

        pageFormat.setPaper(paper);

        Book book = new Book();
        // One Printable serves every Book page, so a range of 2 to 5 gives 4 pages.
        book.append(this, pageFormat, lastPageIndex - firstPageIndex + 1);
        printJob.setPageable(book);

        try {
            if (withPrintDialog) {
                if (printJob.printDialog()) {
                    printJob.print();
                } else {
                    // Returns false only when the user cancels the dialog; print failures come out
                    // as JRException instead.
                    isOK = false;
                }
            } else {
                printJob.print();
            }
        } catch (Exception ex) {
            throw new JRException("Error printing report.", ex);
        }
        return isOK;
    }

    /**
     * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat,
     * int)
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Lets a print running on a worker thread be stopped between pages by interrupting that
        // thread.
        if (Thread.currentThread().isInterrupted()) {
            throw new PrinterException("Current thread interrupted.");
        }
        pageIndex += pageOffset;
        // Returning NO_SUCH_PAGE for an index outside the report tells the job that the document
        // has ended.
        if (pageIndex >= 0 && pageIndex < jasperPrint.getPages().size()) {
            try {
                JRGraphics2DExporter exporter = new JRGraphics2DExporter();
                exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, graphics);
                exporter.setParameter(JRExporterParameter.PAGE_INDEX, pageIndex);
                exporter.exportReport();
            } catch (JRException e) {
                e.printStackTrace();
                // Rewraps the error as PrinterException, the only checked exception that
                // Printable.print may throw.
                throw new PrinterException(e.getMessage());
            }
            return PAGE_EXISTS;
        }
        return NO_SUCH_PAGE;
    }
}
