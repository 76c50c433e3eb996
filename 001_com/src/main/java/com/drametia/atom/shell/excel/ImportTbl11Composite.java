/*
 * Builds an SWT panel for mapping the columns of a table-11 sheet: a sheet row, then one row per
 * header holding a title label, a read-only combo, a star label and an extra option cell. The
 * constructor fills headers from the given IXlsRowIdentify before building any widgets, so the
 * rows follow header order. createOtherPartByTitle chooses the extra cell by header title,
 * creating option check boxes and an escape-text field that other code reads through the getters.
 * Combos are stored in comboMap by title and in allCombos in order, and each carries its title as
 * data.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ImportTbl11Composite extends CommandComposite {

    private Combo cboSheetName;

    /**
     * Each option button below stays null unless some header title selects it in
     * createOtherPartByTitle. If several titles match the same option, the last one created is
     * kept.
     */
    private HButton btnImportSpec;
    private HButton btnFixWidth11;
    private HButton btnAutoSetSubCode;
    private HButton btnCaptionType;
    private HButton btnImportQuota;
    private HButton btnNotChangeQuotaProp;
    /**
     * Created only for a header whose title contains "清单编号", and prefilled with ESCAPE_STRING.
     */
    private HText txtEscapeStr;

    private IXlsRowIdentify xlsRowIdentify;
    private List<XlsHeader> headers = new ArrayList<>();
    private Map<String, Combo> comboMap = new HashMap<>();
    private List<Combo> allCombos = new ArrayList<>();

    /**
     * Default text placed in txtEscapeStr when that field is created.
     */
    private static final String ESCAPE_STRING = "T,换";
    /**
     * Create the composite.
     */
    public ImportTbl11Composite(Composite parent, int style, IXlsRowIdentify xlsRowIdentify) {
        super(parent, style);
        setLayout(LayOutUtil.createFillGridLayout());
        setLayoutData(new GridData(GridData.FILL_BOTH));

        this.xlsRowIdentify = xlsRowIdentify;
        // Headers must be filled before createContentPart, because createHeaderComposite reads
        // them. With the order swapped, only the sheet row would appear.
        initHeadersFrom(xlsRowIdentify);
        createContentPart();
    }
    /**
     * copy 对象
     *
     * @param identify
     */
    private void initHeadersFrom(IXlsRowIdentify identify) {
        // Stores getCopy() of each header from identify, in identify's iteration order.
        for (Iterator<XlsHeader> iterator = identify.getHeaders().iterator(); iterator.hasNext(); ) {
            XlsHeader xlsHeader = iterator.next();
            headers.add(xlsHeader.getCopy());
        }
    }

    private void createContentPart() {
        HComposite container = new HComposite(this, SWT.NONE);
        GridLayout gl_container = LayOutUtil.createFillGridLayout();
        container.setLayout(gl_container);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        createTbl11Part(container);
    }
    private void createTbl11Part(HComposite parent) {
        HComposite container = new HComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        createHeaderComposite(container);
    }

    private void createHeaderComposite(Composite parent) {
        HComposite container = new HComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Each header fills four cells (label, combo, star label, extra cell), so every header
        // gets its own row.
        layout.numColumns = 4;
        layout.marginWidth = 0;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        HLabel lbl = createLabel(container, "表11页签", SWT.RIGHT);
        lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        cboSheetName = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Spans the three cells after the label, so the sheet row lines up with the four-column
        // header rows.
        cboSheetName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        cboSheetName.setVisibleItemCount(10);

        // With no headers, only the sheet row is built and comboMap and allCombos stay empty.
        if (CollectionUtil.isEmpty(headers)) {
            return;
        }
        for (Iterator<XlsHeader> iterator = headers.iterator(); iterator.hasNext(); ) {
            XlsHeader xlsHeader = iterator.next();
            String title = xlsHeader.getTitle();
            // No header is skipped here: an empty title still gets a combo, and a "序号" header gets
            // the spec check box as its extra cell.
            Combo combo = createCombo(container, title);
            createLableEmpty(xlsHeader, container);
            createOtherPartByTitle(container, title);
            // If a title repeats, only the later combo is kept in the map, while allCombos holds
            // both.
            comboMap.put(title, combo);
            allCombos.add(combo);
            combo.setData(title);
        }

    }

    private Combo createCombo(Composite container, String title) {
        HLabel lbl = createLabel(container, title, SWT.RIGHT);
        lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        final Combo combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(getCommonCboGrdData());
        return combo;
    }

    /**
     * 是否要打*号
     *
     * @param xlsHeader
     * @param container
     */
    private void createLableEmpty(XlsHeader xlsHeader, HComposite container) {
        // A red star marks a header that is an identity key or required. Otherwise a blank label
        // still fills the third cell, so the grid stays aligned.
        if (!xlsHeader.isIdentityKey() && !xlsHeader.isRequired()) {
            createLabel(container, "", SWT.NONE);
            return;
        }
        HLabel lbl = createLabel(container, "*", SWT.NONE);
        lbl.setForeground(ColorUtils.COLOR_RED);
    }

    /**
     * Adds exactly one cell for each title, so the four-column grid stays aligned, and titles with
     * no option get a blank label. The checks run in order and stop at the first match, so a title
     * containing both "序号" and "清单编号" gets only the spec check box.
     */
    private void createOtherPartByTitle(Composite container, String title) {
        if (StringUtil.isStringEmptyOrNull(title)) {
            createLabel(container, "");
            return;
        }
        if (title.contains("序号")) {
            btnImportSpec = createChkButton(container, "自动识别专业分部", true, null);
            return;
        }
        if (title.contains("清单编号")) {
            // A nested three-column composite keeps the leading label, the text field and the
            // trailing label inside the one grid cell.
            Composite composite = new Composite(container, SWT.NONE);
            GridLayout grpLayout =  new GridLayout(3, false);
            grpLayout.marginWidth = 0;
            grpLayout.marginHeight = 0;
            composite.setLayout(grpLayout);
            createLabel(composite, "去除标志");
            txtEscapeStr = new HText(composite, SWT.BORDER);
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
            // Fixed 100-pixel width; the field does not grab extra space.
            gd.widthHint = 100;
            txtEscapeStr.setLayoutData(gd);
            txtEscapeStr.setText(ESCAPE_STRING);
            createLabel(composite, "及之后的字符");
            return;
        }
        if (title.contains("项目名称")) {
            btnImportQuota = createChkButton(container, "导入定额编号（套定额）", true, null);
            return;
        }
        if (title.contains("计量单位")) {
            btnNotChangeQuotaProp = createChkButton(container, "套定额不改名称单位", true, null);
            return;
        }
        if (title.contains("清单工程量")) {
            btnFixWidth11 = createChkButton(container, "11位清单前补0", true, null);
            return;
        }
        // The last two options are compared with StringUtil.sameStr rather than contains, unlike
        // the checks above.
        if (StringUtil.sameStr("定额编号", title)) {
            // The only option that starts cleared.
            btnAutoSetSubCode = createChkButton(container, "自动设置清单顺序码", false, null);
            return;
        }
        if (StringUtil.sameStr("定额名称", title)) {
            btnCaptionType = createChkButton(container, "只识别含[]多级章节", true, null);
            return;
        }
        createLabel(container, "");
    }

    /**
     * Every label in this panel is created through this method, so overriding it changes all of
     * them.
     */
    protected HLabel createLabel(Composite parent, String text, int style) {
        HLabel lbl = new HLabel(parent, style);
        lbl.setText(text);
        return lbl;
    }

    public Combo getCboSheetName() {
        return cboSheetName;
    }

    public HButton getBtnImportSpec() {
        return btnImportSpec;
    }

    public HButton getBtnFixWidth11() {
        return btnFixWidth11;
    }

    public HButton getBtnAutoSetSubCode() {
        return btnAutoSetSubCode;
    }

    public HButton getBtnImportQuota() {
        return btnImportQuota;
    }

    public HButton getBtnNotChangeQuotaProp() {
        return btnNotChangeQuotaProp;
    }

    public HText getTxtEscapeStr() {
        return txtEscapeStr;
    }

    /**
     * Returns the field itself, so callers read and change the same list the widgets were built
     * from.
     */
    public List<XlsHeader> getHeaders() {
        return headers;
    }

    public Map<String, Combo> getComboMap() {
        return comboMap;
    }

    public Combo getComboByTitle(String title) {
        return comboMap.get(title);
    }

    public List<Combo> getAllCombos() {
        return allCombos;
    }

    public IXlsRowIdentify getXlsRowIdentify() {
        return xlsRowIdentify;
    }

    public void setXlsRowIdentify(IXlsRowIdentify xlsRowIdentify) {
        this.xlsRowIdentify = xlsRowIdentify;
    }

    /**
     * A new GridData is made on each call because SWT layout data must not be shared between
     * controls. The 80-pixel minimum keeps a combo usable when the row is narrow.
     */
    private GridData getCommonCboGrdData() {
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.minimumWidth = 80;
        return gridData;
    }
    /**
     * Every option check box goes through this method. All callers here pass no listener, so the
     * box states are read later through the getters.
     */
    protected HButton createChkButton(Composite parent, String text, boolean isSelection, SelectionListener listener) {
        return WidgetFactory.createCheckButton(parent, text, isSelection, listener);
    }

    public HButton getBtnCaptionType() {
        return btnCaptionType;
    }
}
