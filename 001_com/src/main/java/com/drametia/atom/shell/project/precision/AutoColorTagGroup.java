/*
 * Group panel of auto color tag settings. Check boxes choose whether list items and quota items
 * are marked, further check boxes choose which property changes trigger a mark (name, quantity,
 * price), and a combo picks the background color. loadDefValue copies stored project parameters
 * into the widgets, and saveColorTag writes the widget state back under the same three keys:
 * COLORTAG_CLASS, COLORTAGP_ROP and COLORTAG_RGB. Both methods share those keys and value formats,
 * so a change on one side needs the same change on the other.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.colortag.ColorTag;
import com.drametia.basic.ui.colortag.ColorTagCellRender;
import com.drametia.basic.ui.colortag.ColorTagManager;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.ColorGridComboViewer;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 设置自动颜色标记DIALOG中自动颜色标记面板.
 */
public class AutoColorTagGroup extends HGroup {

    private HButton ckbColorListing;
    private HButton ckbColorQuota;
    private HButton ckbColorPName;
    private HButton ckbColorPQty;
    private HButton ckbColorPPrice;
    private ColorGridComboViewer gcvColor;

    /**
     * Base layout with wide gaps; the constructor changes only its column count.
     */
    private GridLayout createShowLayout() {
        GridLayout layout = new GridLayout(2, false);
        layout.marginTop = 5;
        layout.marginLeft = 15;
        layout.verticalSpacing = 10;
        layout.horizontalSpacing = 30;
        return layout;
    }

    public AutoColorTagGroup(Composite parent) {
        super(parent, SWT.NONE);
        this.setText("自动颜色标记");

        GridLayout grpLayout = createShowLayout();
        // Three columns put the two class check boxes and the tip label on the first row.
        grpLayout.numColumns = 3;
        this.setLayout(grpLayout);

        ckbColorListing = WidgetFactory.createCheckButton(this, "清单", null);
        ckbColorQuota = WidgetFactory.createCheckButton(this, "定额", null);

        Label lblTips = new Label(this, SWT.NONE);
        lblTips.setText("以下属性发生变化时");

        HComposite cmpProp = new HComposite(this, SWT.NONE);
        // Five columns hold the three property check boxes, the color label and the color combo in
        // one row. The composite spans all three outer columns.
        GridLayout layout = LayOutUtil.createFillGridLayout(5);
        layout.horizontalSpacing = 10;
        cmpProp.setLayout(layout);
        GridDataFactory.fillDefaults().span(3, 1).grab(true, false)
                .applyTo(cmpProp);

        ckbColorPName = WidgetFactory.createCheckButton(cmpProp, "名称", null);
        ckbColorPQty = WidgetFactory.createCheckButton(cmpProp, "工程量", null);
        ckbColorPPrice = WidgetFactory.createCheckButton(cmpProp, "单价", null);
        Label lblColor = new Label(cmpProp, SWT.NONE);
        lblColor.setText("自动标记背景色为:");

        gcvColor = new ColorGridComboViewer(cmpProp,
                new ColorTagCellRender(false, false), ThemeManager
                        .getGridUIProvider().getGridItemHeight());
        gcvColor.setContentProvider(new CommonContentProvider());
        // Each color tag is listed by its RGB string.
        gcvColor.setLabelProvider(new GridColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof ColorTag) {
                    return ((ColorTag) element).getRGB();
                }
                return super.getText(element);
            }
        });
        gcvColor.getTableCombo().setColumnWidths(new int[] { 60 });
        // Default color tags are filtered out, so only the remaining tags from the manager can be
        // picked.
        gcvColor.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement,
                    Object element) {
                ColorTag ct = (ColorTag) element;
                return !ct.isDefaultColor();
            }
        });
        gcvColor.setInput(ColorTagManager.getColorTagMgr().getcTags());
       
        gcvColor.getTableCombo().setLayoutData(new GridData(60, SWT.DEFAULT));

    }

    public void saveColorTag(IProjectParam projectParam) {
        // Class names are added as simple names, Listing then Quota, and joined with
        // StringUtil.join. The same list is then cleared and reused for property names.
        List<String> items = new ArrayList<String>();
        if (ckbColorListing.getSelection()) {
            items.add(Listing.class.getSimpleName());
        }
        if (ckbColorQuota.getSelection()) {
            items.add(Quota.class.getSimpleName());
        }

        projectParam.setStringParam("COLORTAG_CLASS", StringUtil.join(items));

        items.clear();
        // Property keys are added in the order name, price, fQty. With name and quantity checked,
        // the joined value holds name and fQty.
        if (ckbColorPName.getSelection())
            items.add("name");
        if (ckbColorPPrice.getSelection())
            items.add("price");
        if (ckbColorPQty.getSelection())
            items.add("fQty");
        projectParam.setStringParam("COLORTAGP_ROP", StringUtil.join(items));

        // The combo's background color is stored as RGB text. When it is null nothing is written,
        // and the earlier stored color is left as it was.
        RGB backgroud = gcvColor.getTableCombo().getBackgroud();
        if(backgroud!=null){
          String rgb = ColorUtils.toRGB(new int[]{backgroud.red, backgroud.green, backgroud.blue});
          projectParam.setStringParam("COLORTAG_RGB", rgb);
        }
    }

    /**
     * Matching uses contains on the stored strings and only ever sets check boxes, never clears
     * them, so it expects freshly created widgets.
     */
    public void loadDefValue(IProjectParam projectParam) {
        String clsNames = projectParam.getStringParam("COLORTAG_CLASS");
        if (!StringUtil.isStringEmptyOrNull(clsNames)) {
            if (clsNames.contains(Quota.class.getSimpleName()))
                ckbColorQuota.setSelection(true);
            if (clsNames.contains(Listing.class.getSimpleName()))
                ckbColorListing.setSelection(true);
        }
        String propNames = projectParam.getStringParam("COLORTAGP_ROP");
        if (!StringUtil.isStringEmptyOrNull(propNames)) {
            if (propNames.contains("name"))
                ckbColorPName.setSelection(true);
            if (propNames.contains("price"))
                ckbColorPPrice.setSelection(true);
            if (propNames.contains("fQty"))
                ckbColorPQty.setSelection(true);
        }

        String colorRGB = projectParam.getStringParam("COLORTAG_RGB");
        if (!StringUtil.isStringEmptyOrNull(colorRGB)) {
            // Selects the matching tag when the manager has one, then parses the text separately
            // to paint the combo background. A value that fails to parse returns early, leaving
            // any selection already made.
            ColorTag ctFind = ColorTagManager.getColorTagMgr().find(colorRGB);
            if (ctFind != null)
                gcvColor.setSelection(new StructuredSelection(ctFind));
            RGB rgb = ColorUtils.toRGB(colorRGB);
            if (rgb == null)
                return;
            gcvColor.getTableCombo().setTextBackgroud(
                    ResourceManager.getColor(rgb));
        }
    }

}
