/*
 * Builds an SWT panel for mapping the columns of a table-05 sheet: a check box, a sheet row with a
 * sheet combo and a file button, and a grid of read-only combos, one per usable Excel header. The
 * constructor first fills headers from the given IXlsRowIdentify and then builds the widgets from
 * that list, so the combos follow header order. Each combo is stored in comboMap under its header
 * title and in allCombos, and it carries that title as its data. Ticking or clearing the check box
 * enables or disables everything under cmpHeader, while choosing another file is left to
 * doBtnSelectExcelFileAction.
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
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 引用表05清单工程量
 */
public class ImportTbl05Composite extends CommandComposite {

    private Combo cboSheetName;
    private HButton btnSelectXLS;
    private HButton btnQtyWidth05;

    private IXlsRowIdentify xlsRowIdentify;
    /**
     * Filled once in the constructor; the header grid is built from this list, not from
     * xlsRowIdentify directly.
     */
    private List<XlsHeader> headers = new ArrayList<>();
    /**
     * Keyed by header title. If a title repeats, only the later combo is kept here, while
     * allCombos holds both.
     */
    private Map<String, Combo> comboMap = new HashMap<>();
    private List<Combo> allCombos = new ArrayList<>();
    /**
     * Parent of both the sheet row and the header grid, which is the area the check box switches
     * on and off.
     */
    private HComposite cmpHeader;


    /**
     * Create the composite.
     */
    public ImportTbl05Composite(Composite parent, int style, IXlsRowIdentify xlsRowIdentify) {
        super(parent, style);
        setLayout(new GridLayout());
        setLayoutData(new GridData(GridData.FILL_BOTH));

        this.xlsRowIdentify = xlsRowIdentify;
        // Headers must be filled before createContentPart, because createHeaderComposite reads
        // them. With the order swapped, no combos would be made.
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
        for (Iterator<XlsHeader> iterator = identify.getHeaders().iterator(); iterator.hasNext();) {
            XlsHeader xlsHeader = iterator.next();
            headers.add(xlsHeader.getCopy());
        }
    }

    private void createContentPart() {
        HComposite container = new HComposite(this, SWT.NONE);
        GridLayout gl_container = LayOutUtil.createFillGridLayout();
        container.setLayout(gl_container);
        gl_container.verticalSpacing = 2;
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Starts selected, so the header area starts enabled. Each click calls
        // doSelectionTbl05Action.
        btnQtyWidth05 = WidgetFactory.createCheckButton(container, "引用表05清单工程量", true, new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doSelectionTbl05Action();
            }
        });

        cmpHeader = new HComposite(container, SWT.NONE);
        GridLayout gridLayout = LayOutUtil.createFillGridLayout();
        cmpHeader.setLayout(gridLayout);
        cmpHeader.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The sheet row is created first, so it sits above the header grid in the single-column
        // layout.
        createExcelSheet(cmpHeader);
        createTbl05Part(cmpHeader);
    }

    private void createTbl05Part(HComposite parent) {
        HComposite container = new HComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createHeaderComposite(container);
    }

    private void createHeaderComposite(HComposite parent) {
        HComposite container = new HComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Each header adds three cells (title label, combo, star label), so six columns place two
        // headers on each row.
        layout.numColumns = 6;
        layout.marginWidth = 0;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // With no headers, the empty grid is still created and comboMap and allCombos stay empty.
        if (CollectionUtil.isEmpty(headers)) {
            return;
        }
        for (Iterator<XlsHeader> iterator = headers.iterator(); iterator.hasNext();) {
            XlsHeader xlsHeader = iterator.next();
            String title = xlsHeader.getTitle();
            if (StringUtil.isStringEmptyOrNull(title)) {
                continue;
            }
            // Spaces are removed only for this test, so a title such as "序 号" is skipped too. The
            // map still stores the original title with its spaces.
            String txt = title.replace(" ", "");
            if (txt.contains("序号")) {
                continue;
            }
            Combo combo = createCombo(container, title);
            createLableEmpty(xlsHeader, container);
            comboMap.put(title, combo);
            allCombos.add(combo);
            // The title stored as data lets a listener on any combo find which header that combo
            // maps.
            combo.setData(title);
        }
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


    private Combo createCombo(Composite container, String title) {
        HLabel lbl = createLabel(container, title, SWT.RIGHT);
        lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        final Combo combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(getCommonCboGrdData());
        return combo;
    }

    private void createExcelSheet(HComposite parent) {
        HComposite container = new HComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Three cells: label, sheet combo and file button.
        layout.numColumns = 3;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        HLabel lbl = createLabel(container, "表05页签", SWT.RIGHT);
        lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        cboSheetName = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        cboSheetName.setLayoutData(getCommonCboGrdData());
        cboSheetName.setVisibleItemCount(10);

        btnSelectXLS = WidgetFactory.createButton(container, "其它Excel文件…", new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doBtnSelectExcelFileAction();
            }

        });

    }

    public void doBtnSelectExcelFileAction() {
        // 选择文件的动作，由子类实现
    }

    public void doSelectionTbl05Action() {
        // The check-box state goes to cmpHeader and, through the recursive walk, to every control
        // beneath it.
        cmpHeader.setEnabled(btnQtyWidth05.getSelection());
        setCompositeChildrenEanle(cmpHeader, btnQtyWidth05.getSelection());
    }

    /**
     * Sets each descendant's own enabled flag depth-first, so getEnabled on any child reports the
     * check-box state and not only the parent's.
     */
    private void setCompositeChildrenEanle(Composite composite, boolean enable) {
        Control[] children = composite.getChildren();
        for (Control control : children) {
            control.setEnabled(enable);
            if (control instanceof Composite) {
                setCompositeChildrenEanle((Composite) control, enable);
            }
        }
    }

    public Combo getCboSheetName() {
        return cboSheetName;
    }

    public HButton getBtnQtyWidth05() {
        return btnQtyWidth05;
    }

    public HButton getBtnSelectXLS() {
        return btnSelectXLS;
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

    private GridData getCommonCboGrdData() {
        // A new GridData is made on each call because SWT layout data must not be shared between
        // controls. The 80-pixel minimum keeps a combo usable when the row is narrow.
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.minimumWidth = 80;
        return gridData;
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

}
