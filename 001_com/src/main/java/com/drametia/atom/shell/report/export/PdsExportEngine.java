/*
 * Exports one or several filled reports as separate PDF files into a new temporary directory,
 * writes a text file listing those PDF names, zips the whole directory to the requested path and
 * then deletes the directory. Both export overloads run the same sequence: initExport creates the
 * directory and a new name list, exportSingleReport writes each PDF and records its name,
 * packReport writes the list and zips, and deleteExportDir removes the directory. The multi-report
 * overload first fills every item, then passes all prints and a page total that leaves out project
 * covers to the composite control, and only then writes the PDFs. Return codes are 0 for success,
 * 1 for nothing to export, 3 when an output file cannot be opened and 4 for any other export
 * failure.
 */
package com.drametia.atom.shell.report.export;

import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.ReportFillManager;
import com.drametia.atom.shell.report.jasper.data.ReportBelongTo;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import com.drametia.support.zip.AZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPdfExporter;

public class PdsExportEngine extends AbstractExportEngine {

    /**
     * Directory of the export in progress, ending in a file separator; set by initExport and
     * nulled by deleteExportDir, so file-writing methods only work between those two calls.
     */
    private String exportPath;
    /**
     * Holds bare file names, not full paths, in export order; that order becomes the line order of
     * the config file.
     */
    private List<String> exportList; // 导出PDF文件列表
    // 配置文件
    private static final String DEFAULT_CONFIG_FILE = "BSconfig.txt";
    // 临时文件夹
    private static final String PDS_TMP_DIR = "PDS_DIR";

    /**
     * Each export gets its own directory, suffixed with the current time in milliseconds, so
     * successive exports do not mix their files.
     */
    private void initExport() {
        long time = System.currentTimeMillis();
        exportPath = SystemPathInfo.getSystemTmpFilePath() + PDS_TMP_DIR + String.valueOf(time) + File.separator;
        File dir = new File(exportPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        exportList = new ArrayList<>();

    }

    @Override
    protected JRExporter getExporter() {
        return new JRPdfExporter();
    }

    @Override
    protected String getFileExt() {
        return "*.pds";
    }

    /**
     * Joins the names with CRLF and no trailing break, so [a.pdf, b.pdf] gives "a.pdf\r\nb.pdf"
     * and an empty list gives an empty file; on IOException it returns null, which packReport
     * ignores.
     */
    private String exportConfigFile() {
        String fileName = exportPath + DEFAULT_CONFIG_FILE;
        try {
            FileWriter fw = new FileWriter(fileName);
            try {
                for (int i = 0; i < exportList.size(); i++) {
                    String pdf = exportList.get(i);
                    if (i > 0) {
                        fw.write("\r\n");
                    }
                    fw.write(pdf);
                }
            } finally {
                fw.close();
            }

        } catch (IOException e) {
            return null;
        }

        return fileName;
    }

    /**
     * A name is added to exportList only after the PDF has been written and its stream closed, so
     * the config file lists only completed files; two reports with the same name write to the same
     * path and the name appears twice.
     */
    private int exportSingleReport(JasperPrint jasperPrint, JobProgress jp, String reportName) {

        String name = reportName + ".pdf";
        jp.setMessage("正在导出" + name + "...");

        JRExporter exporter = getEngine();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
        String fileName = exportPath + name;
        try {
            OutputStream outStream = new FileOutputStream(fileName);
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outStream);
            exporter.exportReport();
            outStream.close();
            exportList.add(name);
            return 0;
        } catch (FileNotFoundException e) {
            DialogAssistant.openInfomation(e.getMessage());
            // Only a file that cannot be opened shows a dialog and returns 3; every other failure
            // below only prints a stack trace and falls through to 4.
            return 3;
        } catch (JRException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 4;
    }

    /**
     * The old archive is deleted first, and the config file has to be written before zipping so it
     * is inside the archive.
     */
    private void packReport(String exportFileName) {
        File file = new File(exportFileName);
        if (file.exists()) {
            file.delete();
        }
        exportConfigFile();
        AZipUtil.zip(exportPath, exportFileName, false);
    }

    /**
     * Deletes children before their parent because File.delete does not remove a directory that
     * still has contents.
     */
    private void emptyDir(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] subfiles = file.listFiles();
                if (subfiles != null && subfiles.length > 0) {
                    for (File subFile : subfiles) {
                        emptyDir(subFile);
                    }
                }
                file.delete();
            } else {
                file.delete();
            }
        }
    }

    private void deleteExportDir() {
        File file = new File(exportPath);
        if (file.exists()) {
            emptyDir(file);
        }
        exportPath = null;
    }

    @Override
    public int export(String filePath, JasperPrint jasperPrint, ReportCompositeCtrl reportCompositeCtrl,
            JobProgress jp) {
        if (jasperPrint == null) {
            // Returns before initExport, so no temporary directory is created.
            return 1;
        }

        initExport();
        int result = exportSingleReport(jasperPrint, jp, jasperPrint.getName());
        // Packing and cleanup run whatever the result, so a failed PDF still produces an archive,
        // holding just a list file with no entry for it.
        packReport(filePath);
        deleteExportDir();

        return result;
    }

    @Override
    public int export(String filePath, List<ReportItem> items, ReportCompositeCtrl reportCompositeCtrl, JobProgress jp) {
        if (items == null || items.size() == 0) {
            return 1;
        }
        initExport();

        // Keeps the last nonzero code, so item codes 0, 3, 4 give 4 and 4, 3 give 3.
        int result = 0;

        int count = items.size();

        Tuples<ReportItem, JasperPrint> jasperPrints = new Tuples<>();
        int totalpage = 0;
        for (int i = 0; i < count; i++) {
            ReportItem item = items.get(i);

            // Items whose fill returns null are skipped: they add no pages and produce no PDF, yet
            // the overall result can still be 0.
            JasperPrint jasperPrint = genJaperReport(item, reportCompositeCtrl, jp);
            if (jasperPrint != null) {
                jasperPrints.add(item, jasperPrint);
                ReportBelongTo belongTo = ReportBelongTo.get(item.getBelong());
                // Covers do not count toward the total; a 1-page cover plus reports of 3 and 5
                // pages gives totalpage 8.
                if (belongTo != ReportBelongTo.PROJECT_COVER) {
                    totalpage += jasperPrint.getPages().size();
                }
            }
        }
        // 设置页码和总页数
        reportCompositeCtrl.setReportPageNum(jasperPrints.rights(), totalpage);
        // Exporting comes after setReportPageNum, so each PDF is written from the prints after the
        // page total has been handed to the composite control.
        for (Tuple<ReportItem, JasperPrint> tuple : jasperPrints) {
            int code = exportSingleReport(tuple.right(), jp, tuple.left().getName());
            if (code != 0) {
                result = code;
            }
        }
        packReport(filePath);
        deleteExportDir();

        return result;
    }

    /**
     * Loads the report template and fills it; a JRException or IOException gives null, which the
     * caller skips, while other exceptions propagate.
     */
    private JasperPrint genJaperReport(ReportItem item, ReportCompositeCtrl reportCompositeCtrl, JobProgress jp) {
        try {
            JasperReport jasperReport = ReportFillManager.loadReport(item);
            return ReportFillManager.fillReport(item, jasperReport, reportCompositeCtrl, jp);
        } catch (JRException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
