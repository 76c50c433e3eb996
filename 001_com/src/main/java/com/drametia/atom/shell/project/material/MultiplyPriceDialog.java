/*
 * Dialog that rescales the prices of a given list of materials by one coefficient and writes each
 * result into the material's market price. The constructor reads the stored material decimal
 * count, but only when the item's root is a Project. createDialogArea builds the price-basis
 * radios, the multiply/divide choice, the coefficient field, the decimal combo and two
 * type-conversion checkboxes. okPressed drives the rest in a fixed order: validation, a
 * confirmation question, optional type conversion, the price adjustment through modifyPrice and
 * adjustMaterialPrice, and finally saving the chosen decimal count globally. The multiply/divide
 * choice travels between methods through the calMethod field, which chooseCalMethod sets just
 * before prices change.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MultiplyPriceDialog extends CommonDialog
{
    //过小规定临界值
    private static final double LIMIT = 1e-7;

    /**
     * Coefficient typed by the user; it starts as "1" and is parsed with Double.valueOf, first in
     * checkValid and again in okPressed.
     */
    private Text coefText;

    private Button transButton;

    /**
     * Holds the items "0" to "7", so the selection index equals the number of decimal places;
     * okPressed reads both the index and the text.
     */
    private Combo bitCombo;

    /**
     * Materials are adjusted in place; when this is null okPressed skips every adjustment but
     * still saves the decimal setting.
     */
    private List<Material> materials;

    private Button monfileButton;

    //含税价
    private Button btnAfterTaxPrice;

    //基价
    private Button btnBasePrice;

    //是否转行
    private Button transGJButton;

    private Button mulBtn;

    private Button divBtn;

    /**
     * Holds "*" or "/", set by chooseCalMethod inside okPressed and read by adjustMaterialPrice
     * for each material; it is null before then.
     */
    private String calMethod;

    private CostItem costItem;

    private int priceDec = 0;  //单价小数位数

    public MultiplyPriceDialog(Shell parentShell, CostItem costItem,
            List<Material> materials)
    {
        super(parentShell);

        this.materials = materials;
        this.costItem = costItem;

        IBaseItem root = costItem.getRoot();
        
        // For any other root the constructor stops here and priceDec keeps 0, so the decimal combo
        // opens on "0".
        if (!(root instanceof Project))
        {
            return;
        }
        
        priceDec = GlobalParamsUtils.getMateDecimal();
    }
    
    /**
     * Adds a coloured, read-only hint line that spans both columns of the group's two-column grid.
     */
    private void createLabelFromHint(String text,Composite group,Color color)
    {
        Label hintLabel = new Label(group, SWT.NONE);
        hintLabel.setText(text);
        hintLabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true, false, 2, 1));
        hintLabel.setForeground(color);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        Group group = new Group(container, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // Uses two columns, with a caption label on the left and its controls on the right; every
        // row below follows this pairing.
        group.setLayout(new GridLayout(2, false));
        group.setText("调整选项");

        Label basisLabel = new Label(group, SWT.NONE);
        basisLabel.setText("调价基于");

        Composite composite = new Composite(group, SWT.NONE);
        GridLayout priceLayout = LayOutUtil.createFillGridLayout();
        priceLayout.numColumns = 4;
        priceLayout.horizontalSpacing = 10;
        composite.setLayout(priceLayout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                1, 1));

        Button basisButton = new Button(composite, SWT.RADIO);
        
        String priceText = "市场价"; 
        
        // Only the caption changes; whichever text it shows, this button stands for priceType 0,
        // which reads getMarketPrice.
        if (CostQuotaUtil.isUseBeforeTaxPrice(costItem)) {
        	priceText = "不含税价格";
        }        
        
        basisButton.setText(priceText);
        basisButton.setSelection(true);

        // The four basis radios share one parent, so SWT keeps only one selected; modifyPrice
        // falls back to priceType 0 when none of the other three is on.
        monfileButton = new Button(composite, SWT.RADIO);
        monfileButton.setText("信息价的价格");
        
        // 含税价
        btnAfterTaxPrice = new Button(composite, SWT.RADIO);
        btnAfterTaxPrice.setText("信息价的含税价格");
        
        // 基价
        btnBasePrice = new Button(composite, SWT.RADIO);
        btnBasePrice.setText("基价");

        Label coefLabel = new Label(group, SWT.NONE);
        coefLabel.setText("调整系数  ");

        composite = new Composite(group, SWT.NONE);
        GridLayout coefLayout = LayOutUtil.createFillGridLayout();
        coefLayout.numColumns = 4;
        composite.setLayout(coefLayout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                1, 1));

        // Grouped the same way as the basis radios, so only one of multiply or divide is on at a
        // time.
        mulBtn = new Button(composite, SWT.RADIO);
        mulBtn.setText(" ×  ");
        mulBtn.setSelection(true);

        divBtn = new Button(composite, SWT.RADIO);
        divBtn.setText(" ÷  ");

        coefText = new Text(composite, SWT.BORDER);
        coefText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                1, 1));
        coefText.setText("1");
        // Preselected so that typing replaces the neutral default of 1.
        coefText.selectAll();

        Label decimalLabel = new Label(group, SWT.NONE);
        decimalLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
                false, 1, 1));
        decimalLabel.setText("单价小数位");
        bitCombo = new Combo(group, SWT.RIGHT | SWT.READ_ONLY);
        bitCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                1, 1));
        bitCombo.setItems(new String[]
        { "0", "1", "2", "3", "4", "5", "6", "7" });
        bitCombo.setVisibleItemCount(8);
        // Index and decimal count coincide, e.g. a priceDec of 2 selects "2".
        bitCombo.select(priceDec);
        
        // This empty label fills the left column so the checkbox row lands under the controls on
        // the right.
        new Label(group,SWT.NONE);
        
        Composite checkCmp = new Composite(group, SWT.NONE);
        GridLayout checkLayout = LayOutUtil.createFillGridLayout();
        checkLayout.numColumns = 2;
        checkCmp.setLayout(checkLayout);
        checkCmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                1, 1));
        
        // Read in okPressed; when checked, changeType turns "CB" materials into "CS" before any
        // price is adjusted.
        transButton = new Button(checkCmp, SWT.CHECK);
        transButton.setText("调整半成品价格");
        transButton.setToolTipText("如果选中本选项，将把半成品改为商品砼类型后进行价格调整");

        // Likewise triggers changeGJType, which turns "G" materials into "C".
        transGJButton = new Button(checkCmp, SWT.CHECK );
        transGJButton.setText("调整构件价格"); 
        transGJButton.setToolTipText("如果选中本选项，将把构建改为材料类型后进行价格调整");
        
        // These hint lines are display only; nothing reads them back.
        createLabelFromHint("造价站发布的原含税综合价，可按下列系数计算不含增值税税价格：",group,ResourceManager.getSystemColor(SWT.COLOR_BLUE));
        
        createLabelFromHint(" 1)砂土石料砖瓦石灰以及水泥为原材料的混凝土等3%税率的材料，乘以0.96",group,ResourceManager.getSystemColor(SWT.COLOR_BLACK));
        createLabelFromHint(" 2)粮食、农产品等13%税率的材料，乘以0.88",group,ResourceManager.getSystemColor(SWT.COLOR_BLACK));
        createLabelFromHint(" 3)其他17%税率的材料，乘以0.85",group,ResourceManager.getSystemColor(SWT.COLOR_BLACK));
  
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // 创建确定按钮
        createButton(parent, IDialogConstants.OK_ID, "应用到工程", true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                "取消", false);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("调整材料单价");
    }

    @Override
    protected Point getInitialSize()
    {
        // Fixed size in pixels, whatever the content.
        return new Point(500, 330);
    }

    /**
     * 检查输入合法性
     */
    private boolean checkValid()
    {
        boolean result = true;
        String text = coefText.getText();
        // Only parseability is checked, and a zero coefficient is refused for division.
        // Double.valueOf also tolerates surrounding whitespace, so " 1.5 " passes.
        if ("".equals(text.trim()))
        {
            // Blank text is refused before parsing, so Double.valueOf below never sees an empty
            // string.
            DialogAssistant.openInfomation("调整系数不能为空");
            coefText.setFocus();
            coefText.selectAll();
            return false;

        }
        try
        {
            // Zero is refused only for division; with multiplication a 0 passes and every adjusted
            // price becomes 0. Example: "0" fails with ÷ selected and succeeds with × selected.
            if (Double.valueOf(text) == 0 && divBtn.getSelection())
            {
                DialogAssistant.openInfomation("调整系数不能为零");
                coefText.setFocus();
                coefText.selectAll();
                result = false;
            }
        }
        catch (NumberFormatException e)
        {
            // Non-numeric input such as "abc" lands here.
            DialogAssistant.openInfomation("调整系数只能为数值");
            coefText.setFocus();
            coefText.selectAll();
            result = false;
        }
        return result;
    }

    /**
     * 确认调整提示框
     */
    private boolean confirmAdjust()
    {
        // Only a return of 0 from openQuestion counts as consent; any other value declines.
        int ret = DialogAssistant
                .openQuestion("选中的材料将统一进行价格调整，调整后材料价格不可恢复到原单价。\n是否进行调整？");
        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 点击应用按钮调用方法
     */
    @Override
    protected void okPressed()
    {
        // 验证
        if (!checkValid())
        {
            return;
        }

        // Declining still closes the dialog as if OK were pressed, but no price is touched and the
        // decimal setting is not saved.
        if (!confirmAdjust())
        {
            // 直接退出，不进行调整
            super.okPressed();
            return;
        }

        // calMethod must be set before modifyPrice, because adjustMaterialPrice reads it for every
        // material.
        chooseCalMethod();
        if ("".equals(calMethod))
        {
            return;
        }

        if (materials != null)
        {
            // Parsing cannot fail here, because checkValid already rejected blank and non-numeric
            // text.
            double coef = Double.valueOf(coefText.getText());
            // 是否转行为标志
            boolean transType = transButton.getSelection();
            // The index is negated: choosing "3" gives a bit of -3, which is the value
            // FuncMath.roundFloatTo receives.
            int bit = -bitCombo.getSelectionIndex();

            /**
             * 顺序不能换. 转行要先执行
             */
            if (transType)
            {
                // modifyPrice skips materials still typed "CB" or "G"; converting first lets these
                // materials, now "CS" or "C", be priced, while converting afterwards would leave
                // their prices unchanged.
                changeType();
            }
            
            boolean transGJType = transGJButton.getSelection();
            if ( transGJType )
            {
                changeGJType();
            }

            modifyPrice(coef, bit);
        }
        // 设置系统信息中的单价小数位数
        GlobalParamsUtils.setMateDecimal(Integer.valueOf(bitCombo.getText()));
        // Called after setMateDecimal, so any refresh reads the value just stored.
        IPrivilegeService service = (IPrivilegeService) ServiceFactory
                .createService(IPrivilegeService.class);
        service.refreshWorkbenchGlobalParams();
        super.okPressed();
    }

    /**
     * 调整价格
     * 
     * @param coef
     * @param bit
     */
    private void modifyPrice(double coef, int bit)
    {
        /**
         * 单价选择标志 0 市场价 1 信息价 2 含税价 3 基价
         */
        int priceType = 0;
        if (monfileButton.getSelection())
        {
            priceType = 1;
        }
        else if (btnAfterTaxPrice.getSelection())
        {
            priceType = 2;
        }
        else if (btnBasePrice.getSelection())
        {
            priceType = 3;
        }

        for (Material material : materials)
        {
            // "CB" and "G" materials keep their prices; once changeType or changeGJType has run,
            // none of that type is left to skip.
            if ("CB".equals(material.getRCJType()) || "G".equals(material.getRCJType())) // 如果是半成品需要改成商品混凝土和构件需要改成材料那么单价不处理
            {
                continue;
            }
            adjustMaterialPrice(material, priceType, coef, bit);
        }
    }

    /**
     * 材料单价调整主方法
     * 
     * @param m 材料
     * @param priceType 单价选择标志 0-市场价、1-信息价、2-含税价、3-基价
     * @param coef 系数
     * @param bit 小数位数
     */
    private void adjustMaterialPrice(Material m, int priceType, double coef,
            int bit)
    {
        double price = 0.0;
        switch (priceType)
        {
        case 1:
            price = m.getMonPrice();
            break;
        case 2:
            price = m.getAfterTaxPrice();
            break;
        case 3:
            price = m.getBasePrice();
            break;
        default:
            price = m.getMarketPrice();
            break;
        }

        // 当选择的单价基数为零时，不进行系数运算
        if (Math.abs(price) < LIMIT)
        {
            // Any base price below 1e-7 in magnitude counts as zero, and the material is left
            // untouched, current market price included. Example: an info price of 0 with priceType
            // 1 changes nothing.
            return;
        }

        double newPrice = 0.0;
        if ("/".equals(calMethod))
        {
            // checkValid rejected 0 for ÷, so coef is nonzero here. Example: 100 ÷ 1.25 = 80
            // before rounding.
            newPrice = FuncMath.roundFloatTo(price / coef, bit);
        }
        if ("*".equals(calMethod))
        {
            // Example: a base price of 250 × 0.96 = 240 before rounding to bit.
            newPrice = FuncMath.roundFloatTo(price * coef, bit);
        }
        // The result always goes into the market price, whichever price served as the base; the
        // info, after-tax and base prices are not changed.
        m.setMarketPrice(newPrice);
    }

    /**
     * 材料类型转行
     */
    private void changeType()
    {
        // Only the type code changes here; no price is touched.
        for (Material material : materials)
        {
            if ("CB".equals(material.getRCJType()))
            {
                material.setRCJType("CS");
            }
        }
    }
    
    /**
     * Makes the same pass as changeType, turning "G" codes into "C".
     */
    private void changeGJType()
    {
        for ( Material material : materials )
        {
            if ( "G".equals(material.getRCJType()) )
            {
                material.setRCJType("C");
            }
        }
    }

    /**
     * 选择系数调整方法 乘 or 除
     */
    private void chooseCalMethod()
    {
        // Both checks run independently, so if both were selected the later one would win.
        if (mulBtn.getSelection())
        {
            calMethod = "*";
        }
        if (divBtn.getSelection())
        {
            calMethod = "/";
        }
    }

}
