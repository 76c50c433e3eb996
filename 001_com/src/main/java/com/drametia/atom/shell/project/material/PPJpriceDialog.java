/*
 * Lets the user pick a brand price for one material and hands the choice back through the brand
 * model and three getters. The brand model's price string is read, using the pre-tax string when
 * the root project is set to pre-tax prices. That string decides the layout: a
 * low/average/high/custom range for text containing "~", editable formula parameters for anything
 * the number pattern rejects, or only the result box for a plain number. Every edit sets
 * resultPrice, which is multiplied by the optional unit ratio and rounded to the price precision
 * before it is shown in txtPpj. okPressed validates and then writes that same product into the
 * brand model. The button bar decides which apply ranges are offered and whether the semi-finished
 * sync checkbox appears.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Description : 应用品牌价对话框
 */
public class PPJpriceDialog extends CommonDialog {

    private HButton btnLowestPrice; // 最低价
    private HButton btnAvgPrice; // 平均价
    private HButton btnHighestPrice; // 最高价
    private HButton btnCustomPrice; // 自定义
    private HText txtLowestPrice;
    private HText txtAvgPrice;
    private HText txtHighestPrice;
    private HText txtCustomPrice;
    private HText txtUnit; // 单位
    private HText txtPpj; // 最终应用品牌价
    private HButton syncBCPmodify; // 是否同步修改半成品组成中的价格
    private HButton keepNameSpec; // 是否保持材料名称规格不变
    private boolean isSyncBCPmodify; // 是否同步修改半成品组成中的价格
    private boolean isKeepNameSpec = true; // 是否保持名称规格不变
    private boolean isUseBeforeTaxPrice = false; // 是否使用不含税价格
    /**
     * Filled only by buildPriceSpanGroup, so in formula or single-price mode it stays empty and
     * updateCurrentPrice finds no entry.
     */
    private Map<HButton, HText> map = new HashMap<HButton, HText>(); // btn 与text的映射
    /**
     * Filled only in formula mode; the shared focus-lost listener uses it to find which formula
     * parameter a text box edits.
     */
    private Map<HText, String> paramMap = new HashMap<HText, String>(); // 自定义价格的参数映射关系
    private PPJFormula formula; // 应用品牌价公式
    public static final String SPLIT = "~";
    private Material material;
    private BrandDataModel brandModel;
	private CostItem currentItem;
    /**
     * Price before the unit ratio; when txtUnit exists, both txtPpj and the saved price are this
     * value times the ratio.
     */
    private double resultPrice; // 最终应用品牌价
    private Composite mainComposite;
    /**
     * For example "8", "85" and "8.5" match, while "8.", "-3" or any text with letters does not,
     * and createMainArea treats non-matching strings as formulas.
     */
    private Pattern pattern = Pattern.compile("\\d|\\d+\\.?\\d+"); // 正则表达式，判断品牌中的后数字串，如8.5或85
    private ApplyRange applyRange;
	private int xLength = 600;
	/**
	 * Replaced in the constructor by getPricePrecision and passed to every FuncMath.roundFloatTo
	 * call in this dialog.
	 */
	private int precision = -7; 
	private boolean isGJContainRange;

    public PPJpriceDialog(Shell parentShell,CostItem currectItem, Material material, BrandDataModel model,boolean isGJContainRange){
    	super(parentShell);
    	this.currentItem = currectItem;
        this.material = material;
        // material must already be assigned here, because getPricePrecision reads its root and
        // owner.
        this.precision = getPricePrecision();
        this.brandModel = model;
        this.isGJContainRange = isGJContainRange;
        IBaseItem root = currectItem.getRoot();
        // When the root is not a Project, the pre-tax flag keeps its default of false.
        if (root instanceof Project) {
        	this.isUseBeforeTaxPrice = ((Project)root).isUseBeforeTaxPrice();
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        mainComposite = new Composite(parent, SWT.NONE);
        mainComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout glMain = new GridLayout(1, false);
        mainComposite.setLayout(glMain);

        createMainArea();
        return mainComposite;
    }

    private void createMainArea() {
    	// Only materials of type "CB" get the blue warning label above the other groups.
    	if ("CB".equals(material.getRCJType())) {
    		//如果当前处理材料为半成品。则：提示:当前材料为半成品,应用品牌价将修改材料类型为商品砼
			buildTopArea();
		}
    	//原材料分组
    	buildMaterialInfoGroup();
		// 1、品牌类型为区间型
		// ① ② ③ ④对应最低价  平均价 最高价 自定义
		String priceStr = isUseBeforeTaxPrice ? brandModel.getBeforeTaxPrice() :brandModel.getPriceStr();
        // A missing price becomes "0", which matches the number pattern, so no range or parameter
        // group is built and the result starts at 0.
        if (priceStr == null) {
            priceStr = "0";
        }
        
        // The text decides the mode: "80~120" gives range mode, something like "a*b" gives formula
        // mode, and "85" gives single-price mode with no extra group.
        if (priceStr.contains(SPLIT)) {// ~区间型的字符串~
            buildPriceSpanGroup();
        }// 2、计算公式型
        else if (!pattern.matcher(priceStr).matches()) {// 带公式的表达式
            buildParamSpanGroup(priceStr);
        }// 3、单一价格型
        //最终应用价
        buildBottomGroup();
        // setPriceSpan depends on the widgets or the formula built above for the same branch of
        // priceStr.
        setPriceSpan(priceStr);
    }
    
    /**
     *  如果当前处理材料为半成品。则：提示:当前材料为半成品,应用品牌价将修改材料类型为商品砼
     */
    private void buildTopArea(){
    	HLabel tip = new HLabel(mainComposite, SWT.NONE);
    	tip.setText("提示:当前材料为半成品,应用品牌价将修改材料类型为商品砼");
    	tip.setForeground(ColorUtils.COLOR_BLUE);
    }
    
    private void buildMaterialInfoGroup() {
    	// Shows the material's current name, spec, unit and market price in read-only boxes;
    	// nothing here feeds the result.
    	Group group = new Group(mainComposite,SWT.NONE);
    	group.setText("原材料信息");
    	group.setLayout(new GridLayout(4,false));
    	group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    	
        // 原名称
        HLabel lMname = new HLabel(group, SWT.NONE);
        lMname.setText("原名称 ");
        HText txtMname = new HText(group, SWT.BORDER | SWT.LEFT | SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 75;
        txtMname.setLayoutData(gd);
        txtMname.setText(StringUtil.getStringWhetherNull(material.getName()).trim());

        //原规格 
        HLabel lMspec = new HLabel(group, SWT.NONE);
        lMspec.setText("原规格 ");
        HText txtMspec = new HText(group, SWT.BORDER | SWT.LEFT | SWT.READ_ONLY);
        GridData gdSpec = new GridData(GridData.FILL_HORIZONTAL);
        gdSpec.widthHint = 75;
        txtMspec.setLayoutData(gdSpec);
        txtMspec.setText(StringUtil.getStringWhetherNull(material.getMspec()).trim());
        
        //单位
        HLabel lMUnit = new HLabel(group, SWT.NONE);
        lMUnit.setText("原单位 ");
        HText txtMunit = new HText(group, SWT.BORDER | SWT.LEFT | SWT.READ_ONLY);
        txtMunit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtMunit.setText(StringUtil.getStringWhetherNull(material.getCalcUnit()).trim());
        //原单价
        HLabel lMprice = new HLabel(group, SWT.NONE);
        lMprice.setText("原单价 ");
        HText txtMPrice = new HText(group, SWT.BORDER | SWT.RIGHT |SWT.READ_ONLY);
        txtMPrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtMPrice.setText(StringUtil.getStringWhetherNull(material.getMarketPrice()+"").trim());
	}

	private void buildPriceSpanGroup() {
        Group group = new Group(mainComposite, SWT.NONE);
        group.setText("价格区间");
        group.setLayout(new GridLayout(4, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The lowest-price radio starts selected, which matches setPriceSpan setting the initial
        // resultPrice to the minimum.
        btnLowestPrice = WidgetFactory.createRadioButton(group, "最低价",buildSelectionAdapter(),true);
        txtLowestPrice = new HText(group, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 75;
        txtLowestPrice.setLayoutData(gd);
        map.put(btnLowestPrice, txtLowestPrice);

        btnAvgPrice = WidgetFactory.createRadioButton(group, "平均价",buildSelectionAdapter());
        txtAvgPrice = new HText(group, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
        GridData gdAvg = new GridData(GridData.FILL_HORIZONTAL);
        gdAvg.widthHint = 75;
        txtAvgPrice.setLayoutData(gdAvg);
        map.put(btnAvgPrice, txtAvgPrice);

        btnHighestPrice = WidgetFactory.createRadioButton(group, "最高价",buildSelectionAdapter());
        txtHighestPrice = new HText(group, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
        txtHighestPrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        map.put(btnHighestPrice, txtHighestPrice);

        btnCustomPrice = WidgetFactory.createRadioButton(group, "自定义",buildSelectionAdapter());
        // Unlike the three read-only boxes, the custom box accepts typed input, which is filtered
        // by the digit key listener.
        txtCustomPrice = new HText(group, SWT.BORDER | SWT.RIGHT );
        txtCustomPrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtCustomPrice.addKeyListener(buildDigitInputAdapter());
        txtCustomPrice.addFocusListener(autoSelectInCustomModeAdapter());
        // Each radio is paired with its text box, so updateCurrentPrice can read the price
        // belonging to the radio that fired.
        map.put(btnCustomPrice, txtCustomPrice);
    }

    /**
     * 参数变量模式
     */
    private void buildParamSpanGroup(String priceStr) {
    	// The formula has to exist before its parameters are read below; setPriceSpan and
    	// checkValue also use it later.
    	createFormula(priceStr);
        Group group = new Group(mainComposite, SWT.NONE);
        group.setText("参数变量");
        group.setLayout(new GridLayout(4, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Map<String,Double> params = formula.getParams();
        List<String> paramKeys = formula.getParamKeys();
        for (String key : paramKeys) {
            HLabel label = new HLabel(group, SWT.NONE);
            label.setText(key);
            HText valueText = new HText(group, SWT.BORDER | SWT.RIGHT );
            // Each parameter value is limited to 11 characters.
            valueText.setTextLimit(11);
            valueText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            valueText.setText(params.get(key)+"");
            valueText.addKeyListener(buildDigitInputAdapterWithMinus());
            valueText.addFocusListener(buildEditParamSelectionAdapter());
            valueText.addMouseListener(buildSelectAllAdapter());
            // Records which formula parameter this box edits, for buildEditParamSelectionAdapter.
            paramMap.put(valueText, key);
        }
        
    }

    private MouseAdapter buildSelectAllAdapter() {
    	return new MouseAdapter(){
			// Clicking selects the whole value, so typing replaces it instead of inserting into
			// it.
			public void mouseDown(MouseEvent e) {
				HText text = (HText)e.widget;
				text.selectAll();
				text.setFocus();
			}
		};
	}

	private FocusAdapter buildEditParamSelectionAdapter() {
		return new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				HText text = (HText) e.widget; 
				// Empty or unparsable text becomes 0 through parseDoublePrice.
				Double value = parseDoublePrice (text.getText());
				String paramKey = paramMap.get(text);
				if (!StringUtil.isStringEmptyOrNull(paramKey)) {
					Double oldVal = formula.getparamValue(paramKey);
					oldVal = oldVal == null ? 0 : oldVal;
	        		// The new value goes into the formula, and the formula is recalculated and
	        		// rounded. The display then applies the unit ratio through calcTotalPrice.
	        		formula.updateParamValue(paramKey, value);
	        		Double result = formula.calcResult();
	        		resultPrice = FuncMath.roundFloatTo(result, precision);
	        		txtPpj.setText(PPJFormula.DECI_FORMAT.format(calcTotalPrice()));
				}
			}
		};
	}

	private void createFormula(String priceStr) {
		formula = new PPJFormula(priceStr);
	}

	private FocusListener autoSelectInCustomModeAdapter() {
		return new FocusAdapter(){
			@Override
			public void focusGained(FocusEvent e) {
				//点击时进入自定义模式
	        	btnCustomPrice.setSelection(true);
	        	btnAvgPrice.setSelection(false);
	        	btnHighestPrice.setSelection(false);
	        	btnLowestPrice.setSelection(false);
	        	setDefaultCustomedPrice(e);
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Recalculating on focus loss as well makes the typed custom value reach
				// resultPrice and txtPpj.
				setDefaultCustomedPrice(e);
			}

			private void setDefaultCustomedPrice(FocusEvent e) {
				HText txt = (HText)e.widget;
	        	resultPrice = parseDoublePrice(txt.getText());
	        	// Empty text sets resultPrice to 0 and shows "0.0" without applying the unit
	        	// ratio.
	        	if (StringUtil.isStringEmptyOrNull(txt.getText())) {
					txtPpj.setText("0.0");
				} else {
					txtPpj.setText(PPJFormula.DECI_FORMAT.format(calcTotalPrice()));
				}
			}
    	};
	}

	private KeyAdapter buildDigitInputAdapter() {
		return new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				EventUtil.inputDigit(e);
			}
    	};
	}

	private KeyAdapter buildDigitInputAdapterWithMinus() {
		return new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				char c = e.character;
				Text text = (Text)e.widget;
				// A minus typed into an empty field skips the EventUtil.inputDigit filter; every
				// other key still goes through it.
				if(c == '-' && StringUtil.isStringEmptyOrNull(text.getText().trim())){
					return ;
				}
				EventUtil.inputDigit(e);
			}
    	};
	}

	private void buildBottomGroup() {
        HComposite grpComp = new HComposite(mainComposite, SWT.NONE);
        grpComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0 ;
        grpComp.setLayout(layout );
        // The unit group appears only when the brand unit is non-empty and differs from the
        // material unit, ignoring case: "t" against "kg" shows it, "T" against "t" does not.
        // Without it txtUnit stays null and the ratio is 1.
        if (!StringUtil.isStringEmptyOrNull(brandModel.getUnit())
        		&& !brandModel.getUnit().equalsIgnoreCase(material.getCalcUnit())) {
        	buildUnitChange(grpComp);
		}
        buildApplyPrice(grpComp);
	}

	private void buildApplyPrice(HComposite grpComp) {
		Group compResult = new Group(grpComp,SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.verticalAlignment = SWT.CENTER;
        compResult.setLayoutData(gridData);
        GridLayout layoutResult = new GridLayout(2,false);
        compResult.setLayout(layoutResult );
        HLabel lppj = new HLabel(compResult, SWT.NONE);
        lppj.setText("应用品牌价");
        lppj.setForeground(ColorUtils.COLOR_BLUE);
        txtPpj = new HText(compResult, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        txtPpj.setLayoutData(gd);
	}

	private void buildUnitChange(HComposite grpComp) {
		Group unitGroup = new Group(grpComp, SWT.NONE);
		unitGroup.setText("单位换算");
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		unitGroup.setLayoutData(layoutData );
		GridLayout layoutUnit = new GridLayout(3, false);
		unitGroup.setLayout(layoutUnit);
        HLabel lsrcUnit = new HLabel(unitGroup, SWT.NONE);
        // The label reads as "material unit =", so the row reads "unit = ratio brand unit". A
        // material with no unit shows "无单位" instead.
        lsrcUnit.setText("".equals(StringUtil.getStringWhetherNull(material.getCalcUnit()).trim())? "无单位":material.getCalcUnit().trim()+"=");
        txtUnit = new HText(unitGroup, SWT.BORDER | SWT.RIGHT );
        txtUnit.setLayoutData(layoutData);
        txtUnit.addKeyListener(buildDigitInputAdapter());
        HLabel ldesUnit = new HLabel(unitGroup, SWT.NONE);
        ldesUnit.setText(StringUtil.getStringWhetherNull(brandModel.getUnit()).trim());
        // The "=" is stripped to recover the source unit. For a material with no unit, the "无单位"
        // label text is what gets passed to getRatio.
        txtUnit.setText(UnitSyncUtil.getRatio(ldesUnit.getText().trim(),lsrcUnit.getText().replace("=", "").trim())+"");
        // Changing the ratio refreshes txtPpj when the box loses focus.
        txtUnit.addFocusListener(buildUnitAdjustListiner());
	}

	private SelectionAdapter buildSelectionAdapter() {
		return new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateCurrentPrice(e);
			}
		};
	}

	@Override
    protected Control createButtonBar(Composite parent) {
        Composite cmpbar = new Composite(parent, SWT.BORDER);
        cmpbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        layout.marginLeft = 10;
        cmpbar.setLayout(layout);
		// Checked by default, matching the field's initial value of true.
		keepNameSpec = WidgetFactory.createCheckButton(cmpbar, "保持名称和规格不变", true, null);
		keepNameSpec.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isKeepNameSpec = keepNameSpec.getSelection();
			}
		});
        // The sync checkbox exists only when needCheckBCP is true; otherwise isSyncBCPmodify stays
        // false.
        if(needCheckBCP()){
        	syncBCPmodify = WidgetFactory.createCheckButton(cmpbar, "同步修改半成品组成中的材料", false, null);
        	syncBCPmodify.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					isSyncBCPmodify = syncBCPmodify.getSelection();
				}});
        	// When the material's quantity under the current item is zero (within 1e-07), sync is
        	// preselected for non-Quota items and left unchecked for Quota items.
        	if (Math.abs(this.material.getQty( currentItem.getId())) < 1e-07) {
        		boolean flag = !(currentItem instanceof Quota);
        		syncBCPmodify.setSelection(flag);
                isSyncBCPmodify = flag;
            }
        }

        // With isGJContainRange set, the component range is the only apply option.
        if (isGJContainRange) {
            Button btnApplyComponet = super.createButton(cmpbar, IDialogConstants.OK_ID, ApplyRange.COMPONENT.getRangeDescription(), true);
            btnApplyComponet.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
            btnApplyComponet.addSelectionListener(setApplyRangeAdapter(ApplyRange.COMPONENT));
        } else {
            Button btnApplyProject = super.createButton(cmpbar, IDialogConstants.OK_ID, ApplyRange.PROJECT.getRangeDescription(), true);
            btnApplyProject.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
            btnApplyProject.addSelectionListener(setApplyRangeAdapter(ApplyRange.PROJECT));
            // The second range comes from the current item's class. SPECLISTING is offered as
            // UNITPROJECT, and the extra button is added only when that range differs from
            // PROJECT.
            ApplyRange range = getCurrentRange(currentItem);
            if (ApplyRange.SPECLISTING.equals(range)) {
                range = ApplyRange.UNITPROJECT;
            }
            if (range != ApplyRange.PROJECT) {
                // Passed false for the default flag, so the project button created above stays the
                // default button.
                Button btnApplyCurrentItem = super.createButton(cmpbar, IDialogConstants.OK_ID, range.getRangeDescription(), false);
                btnApplyCurrentItem.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
                btnApplyCurrentItem.addSelectionListener(setApplyRangeAdapter(range));
            }
        }

        Button btnCancel = super.createButton(cmpbar, IDialogConstants.CANCEL_ID, " 取  消 ", false);
        btnCancel.setLayoutData(new GridData(16777224, SWT.CENTER, false, false));

        return cmpbar;
    }
    
    /**
     * 判断是否显示修改半成品组成中的材料
     */
    private boolean needCheckBCP(){
    	// For a Quota, this returns true when another "CB" material in the quota has a Content
    	// child whose material is this same object. Identity is used, not equality.
    	if(currentItem instanceof Quota){
    		Quota quota = (Quota) currentItem;
    		for(BaseItem bItem : quota.getChildren()){
    			if(bItem instanceof Content){
    				Content qCont = (Content)bItem;
    				Material qMate = qCont.getMaterial();
    				if(qMate != this.material && "CB".equals(qMate.getRCJType())){
    					if(qMate.hasChildren()){
    						for(BaseItem mcItem : qMate.getChildren()){
    							if(!(mcItem instanceof Content))continue;
    							if(((Content)mcItem).getMaterial() == this.material){
    								return true;
    							}
    						}
    					}
    				}
    			}
    		}
    		return false;
    	}
    	else{
    		// For other items, any non-zero semi-finished quantity of this material under the item
    		// enables the checkbox.
    		if(Math.abs(this.material.getBcpQty(currentItem.getId())) > 1e-07){ 
    			return true;	
    		}
    	}
    	return false;
    }
    
   
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
    }

    private SelectionAdapter setApplyRangeAdapter(ApplyRange range) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // All apply buttons share OK_ID; this records which range was clicked, for
                // getApplyRange.
                applyRange = range;
            }
        };
    }

    private ApplyRange getCurrentRange(BaseItem item) {
        Class<?> klass = item.getClass();
        ApplyRange[] ranges = ApplyRange.values();
        ApplyRange target = null;
        for (ApplyRange range : ranges) {
            // Classes must match exactly, so a subclass of a range's class does not match; null is
            // returned when no range matches.
            if (range.getRangeClassType() == klass) {
                target = range;
                break;
            }
        }
        return target;
    }

    private double calcTotalPrice() {
        double unit = 1;
        if (txtUnit != null) {
			// An unparsable ratio counts as 0, which makes the total 0.
			unit = parseDoublePrice(txtUnit.getText());
		}
        // For example, resultPrice 80 with ratio 1000 gives 80000, then rounded to precision.
        return FuncMath.roundFloatTo(resultPrice * unit,precision);
    }
    
    private FocusAdapter buildUnitAdjustListiner() {
        return new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                txtPpj.setText(PPJFormula.DECI_FORMAT.format(calcTotalPrice()));
            }
        };
    }

    @Override
    protected void okPressed() {
    	// On failure, returning here leaves the dialog open and writes nothing to the brand model.
    	if (!checkValue()) {
			return ;
		}
        if (txtUnit != null) {
			// This is the same product calcTotalPrice computes, so the saved price equals what
			// txtPpj showed.
			brandModel.setPrice(FuncMath.roundFloatTo((resultPrice * parseDoublePrice(txtUnit.getText())),precision));
		} else {
			brandModel.setPrice(resultPrice);
		}
        super.okPressed();
        //如果是定额层 已单独处理
        if(currentItem instanceof Quota){
        	return;
        }
    }
    /**
     * 检测结果是否小于0，运算公式是否存在除数为0的情况
     */
	private boolean checkValue() {
		if (resultPrice < 0) {
			DialogAssistant.openInfomation("品牌价不允许为负值,请修改参数");
			return false;
		}
		if (formula != null) {
			// Every zero-divisor parameter is listed, for example 除数【a】【b】不能为0.
			List<String> zeroDivide = formula.getZeroDivideParam();
			if (!CollectionUtil.isEmpty(zeroDivide)) {
				StringBuilder builder = new StringBuilder();
				for (String param : zeroDivide) {
					builder.append("【").append(param).append("】");
				}
				DialogAssistant.openInfomation("除数"+builder.toString()+"不能为0");
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取价格精度
	 */
	private int getPricePrecision() {
		// Stays at -7 unless the root is a Project and the material's owner is a Content.
		int dec = -7 ; 
		IBaseItem root = material.getRoot();
		if(root instanceof Project){
			Project project = (Project)root;
			if(material.getOwner() instanceof Content)
				dec = project.getProjectParam().getPrecision(material.getOwner(), "Price");
		}
		return dec;
	}

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("应用品牌价");
    }


    public void setPriceSpan(String priceStr) {
    	String priceSpan = priceStr;
    	if (priceSpan.contains(SPLIT)) {
    		// The -1 limit keeps trailing empty parts, so "80~" gives "80" and "". The max then
    		// parses to 0, and the swap below leaves min 0 and max 80.
    		String[] span = priceSpan.split(SPLIT, -1);
    		Double min = parseDoublePrice(span[0]);
    		Double max = parseDoublePrice(span[1]);
    		if (min > max) {
				Double temp = max;
				max = min;
				min = temp;
			}
    		txtLowestPrice.setText(min.toString().trim());
    		txtHighestPrice.setText(max.toString().trim());
    		// For example, "80~120" shows 100.0 as the average.
    		txtAvgPrice.setText(((min + max)/2)+"".trim());
    		txtPpj.setText(min.toString().trim());
    		resultPrice = min;
    	} else if (pattern.matcher(priceStr).matches()){
    		resultPrice = parseDoublePrice(priceStr) ;
			txtPpj.setText(resultPrice+"");
    	} else {
    		// Formula mode: formula was built in buildParamSpanGroup during createMainArea.
    		resultPrice = FuncMath.roundFloatTo(formula.calcResult(),precision); // 初始价格对应自定义
    		txtPpj.setText(resultPrice + "");
    	}
    	// With a unit ratio the opening price is shown as okPressed saves it.
    	if (txtUnit != null) {
    		txtPpj.setText(PPJFormula.DECI_FORMAT.format(calcTotalPrice()));
    	}
	}

    private double parseDoublePrice(String priceStr) {
    	double price = 0;
		try {
			// Any failure, including null or empty text, yields 0 and shows no message.
			price = Double.parseDouble(priceStr);
		} catch (Exception e) {
		}
		return price;
	}

	@Override
    protected Point getInitialSize() {
        Point point = super.getInitialSize();
        // Widens the dialog to at least xLength (600) pixels and keeps the computed height.
        if (point.x < xLength) {
			point = new Point(xLength, point.y);
		}
        return point;
    }

    /**
     * Null when the dialog closes without an apply button being clicked.
     */
    public ApplyRange getApplyRange() {
        return applyRange;
    }

	public boolean isNeedApplyToBCP() {
		return isSyncBCPmodify;
	}
	
	public boolean isKeepNameSpec(){
		return isKeepNameSpec;
	}

	private void updateCurrentPrice(SelectionEvent e) {
		// Buttons not in map return here, leaving resultPrice unchanged.
		HText txt = map.get((HButton)e.widget);
        if (txt == null) {
        	return ;
        }
		resultPrice =parseDoublePrice (txt.getText());
		if (StringUtil.isStringEmptyOrNull(txt.getText())) {
			txtPpj.setText("0.0");
		} else {
			txtPpj.setText(PPJFormula.DECI_FORMAT.format(calcTotalPrice()));
		}
	}

}
