/*
 * Shows an indicator-quantity field with a unit label and keeps the parsed quantity in
 * indicatorQuantity, which owners read back through getIndicatorQuantity. The quantity defaults to
 * the cost item's building area, taken from its survey. The unit and the field change when the
 * report type changes. Key handling is left to subclasses through buildKeyListener, which the
 * constructor calls while building the field.
 */
package com.drametia.atom.shell.exportei.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.commonservice.jjzb.model.Sheet;
import com.drametia.support.tools.NumberUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class ZBLComposite extends Composite implements ISheetChangeListener {
    private CostItem costItem;
    private Text txtQuantity;
    private Label lblUnit;
    private double indicatorQuantity;

    public double getIndicatorQuantity() {
        return indicatorQuantity;
    }

    public void setIndicatorQutantity() {
        String text = this.txtQuantity.getText();
        // Text that NumberUtil rejects gives 0 rather than an exception.
        if (!NumberUtil.isDouble(text)) {
            this.indicatorQuantity = 0;
        } else {
            this.indicatorQuantity = Double.parseDouble(text);
        }
    }

    public ZBLComposite(Composite parent, CostItem costItem, int style) {
        super(parent, style);
        this.costItem = costItem;
        // 设置页面布局
        GridLayout glComposite = new GridLayout(3, false);
        glComposite.marginWidth = 0;
        glComposite.marginHeight = 0;
        this.setLayout(glComposite);

        // 创建页面容器
        this.createContainPart(this);
    }

    private void createContainPart(Composite parent) {
        // 创建“指标量”标签
        Label lblQuantity = new Label(this, SWT.NONE);
        lblQuantity.setText("指标量");
        // 创建指标量输入框
        this.txtQuantity = new Text(this, SWT.BORDER);
        this.txtQuantity.setOrientation(SWT.RIGHT_TO_LEFT);
        this.txtQuantity.setTextLimit(15);
        this.txtQuantity.setLayoutData(new GridData(100, SWT.DEFAULT));
        // 得到建筑面积并设置指标量
        this.indicatorQuantity = roundFourDecimal(getBuildingArea(costItem));
        if (!NumberUtil.doubleIsZero(this.indicatorQuantity)) {
            this.txtQuantity.setText(String.valueOf(this.indicatorQuantity));
        }
        // buildKeyListener runs here, during the constructor, so a subclass's field initializers
        // have not run yet.
        this.txtQuantity.addKeyListener(buildKeyListener());
        // 创建“平方米”单位提示
        this.lblUnit = new Label(this, SWT.NONE);
        this.lblUnit.setText("平方米");
    }

    @Override
    public void sheetSelectionChange(Sheet sheet) {
        String templateType = sheet.getName();
        // 若报表类型为“市政-燃气(1)”或“排水”，则不输入指标量，单位为米；
        if (templateType.equals("市政-燃气(1)") || templateType.equals("排水")) {
            this.lblUnit.setText("米");
            this.txtQuantity.setText("");
        }
        // 若报表类型为“市政-路灯”，则不输入指标量，单位为杆；
        else if (templateType.equals("市政-路灯(1)")) {
            this.lblUnit.setText("杆");
            this.txtQuantity.setText("");
        }
        // 其余所有报表类型取建筑面积作为指标量，单位为平方米；
        else {
            this.lblUnit.setText("平方米");
            double buildingArea = roundFourDecimal(getBuildingArea(this.costItem));
            // A zero area leaves whatever text the field already had.
            if (buildingArea != 0) {
                this.txtQuantity.setText(String.valueOf(getBuildingArea(this.costItem)));
            }
        }
        // Re-layout is needed because the unit label text can change length.
        this.layout();
    }

    public void setCostItem(CostItem costItem) {
        // A different item discards the old quantity, and a zero quantity is then refilled from
        // the item's building area. Passing the same item therefore keeps a nonzero quantity, such
        // as one the user typed.
        if (this.costItem != costItem) {
            indicatorQuantity = 0;
        }
        this.costItem = costItem;
        if (NumberUtil.doubleIsZero(indicatorQuantity)) {
            indicatorQuantity = getBuildingArea(costItem);
        }
    }

    protected abstract KeyAdapter buildKeyListener();

    // 得到建筑面积
    public double getBuildingArea(CostItem costItem) {
        try {
            // Only items that implement ISurvey carry a survey. "建筑面积" is tried before "总建筑面积",
            // and a null survey, a missing item or an unparsable value each gives 0.
            if (costItem == null || !(costItem instanceof ISurvey)) {
                return 0;
            }
            Survey survey = ((ISurvey) costItem).getSurvey();
            if (survey == null) {
                return 0;
            }
            SurveyItem buildingAreaItem = survey.getItemByName("建筑面积");
            if (buildingAreaItem == null) {
                buildingAreaItem = survey.getItemByName("总建筑面积");
            }
            if (buildingAreaItem == null) {
                return 0;
            }
            return Double.parseDouble(buildingAreaItem.getValue());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // 四舍五入四位小数
    private double roundFourDecimal(double doubleNum) {
        return FuncMath.roundFloatTo(doubleNum, 4);
    }

    public void updateQty(CostItem costItem) {
        this.setCostItem(costItem);
        // Unlike setCostItem, this also writes the quantity back into the field, replacing what
        // the user typed.
        this.txtQuantity.setText(String.valueOf(indicatorQuantity));
    }
}
