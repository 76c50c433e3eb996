/*
 * Renders one page of a filled report onto a Graphics2D, with antialiasing, fractional metrics and
 * bicubic interpolation turned on. The transform translates by the global offset, may turn the
 * page half a turn about its centre, and then scales by the zoom. The half turn applies only to
 * landscape reports when the REPORT_DUPLEX_REVERSE_TITLE parameter is on, which it is by default,
 * and it also depends on the DuplexMode given at construction. Only the page at startPageIndex is
 * drawn, clipped to the page bounds.
 */
package com.drametia.atom.shell.report.export;

import com.drametia.atom.systemparam.GlobalParams;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.type.OrientationEnum;

public class JRGraphics2DExporterEx extends JRGraphics2DExporter {

    /**
     * Decides which pages get the half turn; the constructor sets it and every export reads it.
     */
    private DuplexMode duplexMode;

    public JRGraphics2DExporterEx(DuplexMode aDuplexMode) throws JRException {
        this.duplexMode = aDuplexMode;
    }

    public void exportReportToGraphics2D() throws JRException {
        grx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        grx.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        grx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        AffineTransform atrans = new AffineTransform();
        atrans.translate(globalOffsetX, globalOffsetY);

        if (jasperPrint.getOrientationValue() == OrientationEnum.LANDSCAPE && GlobalParams.getParams().getBoolParam(
                "REPORT_DUPLEX_REVERSE_TITLE", true)) {
            switch (duplexMode) {
                case Auto:
                    // Zero-based odd indices are the second, fourth and later pages, so index 3 is
                    // turned and index 2 is not. Single and Manual_Odd match no case and are never
                    // turned.
                    if (startPageIndex % 2 == 1) {
                        // The pivot uses zoomed sizes because the scale is appended after this
                        // rotation, so the rotation works in device units.
                        atrans.rotate(Math.PI, jasperPrint.getPageWidth() * zoom / 2, jasperPrint.getPageHeight() * zoom / 2);
                    }
                    break;
                case Manual_Even:
                    atrans.rotate(Math.PI, jasperPrint.getPageWidth() * zoom / 2, jasperPrint.getPageHeight() * zoom / 2);
                    break;
            }
        }

        atrans.scale(zoom, zoom);
        grx.transform(atrans);

        List pages = jasperPrint.getPages();
        if (pages != null) {
            //we draw one page at a time
            //it is recommended that only the contents of that page is displayed
            //so we set a proper clip
            Shape oldClipShape = grx.getClip();
            // The clip is given in unzoomed page units because it is applied after the whole
            // transform.
            grx.clip(new Rectangle(0, 0, jasperPrint.getPageWidth(), jasperPrint.getPageHeight()));

            try {
                JRPrintPage page = (JRPrintPage) pages.get(startPageIndex);
                exportPage(page);
            } finally {
                // Restores the caller's clip even when exporting the page throws.
                grx.setClip(oldClipShape);
            }
        }
    }

}
