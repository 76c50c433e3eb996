/*
 * Prints the document shown in a Jasper report viewer through JasperPrintManager, asking it to
 * show a print dialog. The call is deferred to the UI event loop, and any failure shows a generic
 * message. Helpers can also export that document to a PDF file with JRPdfExporter and open a file
 * through the OS support service.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.basic.ui.util.DialogAssistant;
import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.actions.PrintAction;

import java.io.File;
import java.io.IOException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.eclipse.swt.widgets.Display;

/**
 * 打印报表
 */
public class PrintActionEx extends PrintAction {
	/**
	 * 临时文件存储目录
	 */
	private static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));

	/**
	 * pdf扩展名
	 */
	private static final String PDF_EXTENSION = ".pdf";

	public PrintActionEx(IReportViewer viewer) {
		super(viewer);
	}

	public void run() {
		// Display.getCurrent returns null off the UI thread, so run must be called on the UI
		// thread.
		final Display display = Display.getCurrent();
		// asyncExec lets run return at once; printing starts on a later pass of the event loop.
		display.asyncExec(new Runnable() {
			public void run() {
				try {
					// true asks JasperReports to show the print dialog before printing.
					JasperPrintManager.printReport(getReportViewer().getDocument(), true);
				} catch (Throwable e) {
					DialogAssistant.openInfomation("文档打印错误，请检查打印机设置是否正确！");

				}
			}
		});
	}

	private void exportAsPDF(File file) throws JRException {

		JRPdfExporter exporter = new JRPdfExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, getReportViewer().getDocument());
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE, file);
		exporter.exportReport();

	}

	private void openPDF(File file) throws IOException {
		IOSSupportService osService = ServiceFactory.createService(IOSSupportService.class);
		// Opens the file by its path through the OS support service from ServiceFactory.
		osService.openFile(file.getPath());
	}
}
