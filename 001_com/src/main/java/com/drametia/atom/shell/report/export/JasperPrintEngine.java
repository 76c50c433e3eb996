/*
 * Gives simple entry points to the shared AWT printer: print every page of a report, or reset its
 * print job.
 */
package com.drametia.atom.shell.report.export;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

public class JasperPrintEngine {

    public static boolean printReport(JasperPrint jasperPrint, boolean withPrintDialog) throws JRException {
        if (jasperPrint == null) {
            return false;
        }
        // A report with no pages passes the range 0 to -1, which printPages rejects with a
        // JRException.
        return JRPrinterAWTEx.printPages(jasperPrint, 0, jasperPrint.getPages().size() - 1, withPrintDialog);
    }

    public static boolean close() {
        try {
            JRPrinterAWTEx.getInstance().close();
            return true;
        } catch (JRException e) {
            e.printStackTrace();
            return false;
        }
    }

}
