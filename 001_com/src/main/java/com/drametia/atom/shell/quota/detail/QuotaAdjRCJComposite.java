/*
 * Builds an SWT panel where the user enters adjustments for a selected quota and turns them into
 * an adjustment expression that is run as a command. There are two groups of fields: quantity
 * adjustments for labour, machinery, material, main material and equipment, and fee adjustments
 * for labour, material and machinery fees. Each group pairs a toolbar of radio operators with a
 * numeric text box. notifyRelativeComposite loads an existing AdjustRCJ into the fields, or clears
 * them for a new adjustment, and records adjIndex. modifyAdjust or addAdjust then validate the
 * fields, build one expression segment per filled field, join them with semicolons and execute a
 * QuotaDetailCommand.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AdjustRCJ;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.shell.quotaconv.AdjustRCJDialog.AdjustType;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 调整管理人材机
 */
public class QuotaAdjRCJComposite extends CommandComposite implements IAdjustDetailComposite {
	/**
	 * Coefficient boxes, each paired with the toolbar of the same suffix below; an empty box means
	 * that item is left out of the expression.
	 */
	private HText txtRG;
	private HText txtJX;
	private HText txtCL;
	private HText txtZC;
    private HText txtSB;
    private HText txtRGF;
    private HText txtJXF;
    private HText txtCLF;

	/**
	 * Operator toolbars; QuotaDetailUtil.getOperator reads the chosen radio item from these when
	 * the expression is built and when a divide-by-zero is checked.
	 */
	private ToolBar toolBarRG;
	private ToolBar toolBarJX;
	private ToolBar toolBarCL;
	private ToolBar toolBarZC;
    private ToolBar toolBarSB;
    private ToolBar toolBarRGF;
    private ToolBar toolBarJXF;
    private ToolBar toolBarCLF;

	/**
	 * Inner composite holding both groups; the clear button passes it to
	 * QuotaDetailUtil.clearCompositeTxt, so only fields under it are cleared there.
	 */
	private Composite container;
	private HButton btnZCMate;  //含主材
	private HButton btnJG;  //不调甲供
	
	/**
	 * Quota being adjusted; null until setQuota is called, and the exclude-material button refuses
	 * to open while it is null.
	 */
	private Quota quota;
	private int adjIndex = -1; //-1 表示新增调整，否则为编辑的调整序号
	/**
	 * Adjustment last passed to notifyRelativeComposite; modifyAdjust passes it to
	 * QuotaDetailUtil.replaceAdjust together with the new expression.
	 */
	private AbstractAdjust currentAdjust;
	private List<String> curExcludeMates = new ArrayList<String>();  //当前调整不调整的材料


	public QuotaAdjRCJComposite(Composite parent, int style) {
		super(parent, style);
		createMainPart(this);
	}

	private void createMainPart(Composite parent) {
		// This local shadows the container field; the field is set to the nested composite in
		// createRcjPart.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createRcjPart(container);
	}

	private void createRcjPart(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.numColumns = 2;
        gridLayout.horizontalSpacing = 5;
        gridLayout.verticalSpacing = 5;
		container.setLayout(gridLayout);
		// Two columns: the quantity group on the left and the fee column ("right") on the right.
		container.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		
		//用量调整
		Group group = new Group(container, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.verticalSpacing = 2;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		group.setText("用量调整");
		
		Composite composite = new Composite(group, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Empty label fills the first cell so the operator and coefficient headers line up above
		// the toolbar and text columns of the 3-column grid.
		createLabel(composite, "");
		Label lblOperation = new HLabel(composite, SWT.NONE);
		lblOperation.setText("运算符");
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        gridData.horizontalSpan = 1;
		lblOperation.setLayoutData(gridData);
		Label lblNum = new HLabel(composite, SWT.NONE);
		lblNum.setText("系数");
		lblNum.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		//人工机械材料主材设备
        List<String> unOpers = new ArrayList<String>();
		toolBarRG = createToolBar(composite, "人工用量", unOpers, "×");
		txtRG = new HText(composite, SWT.BORDER | SWT.RIGHT);
		txtRG.setLayoutData(new GridData(60, SWT.DEFAULT));
		txtRG.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());

		toolBarJX = createToolBar(composite, "机械用量", unOpers, "×");
		txtJX = new HText(composite, SWT.BORDER | SWT.RIGHT);
		txtJX.setLayoutData(new GridData(60, SWT.DEFAULT));
		txtJX.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());
		
		toolBarCL = createToolBar(composite, "材料用量", unOpers, "×");
		txtCL = new HText(composite, SWT.BORDER | SWT.RIGHT);
		txtCL.setLayoutData(new GridData(60, SWT.DEFAULT));
		txtCL.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());

		// Two empty labels fill the toolbar and text cells of this row, so the main-material
		// checkbox sits in the label column of its own row above the main-material field.
		createLabel(composite, "");
		createLabel(composite, "");
		btnZCMate = WidgetFactory.createCheckButton(composite, "含主材", false, null);
		toolBarZC = createToolBar(composite, "主材用量", unOpers, "×");
		txtZC = new HText(composite, SWT.BORDER | SWT.RIGHT);
		txtZC.setLayoutData(new GridData(60, SWT.DEFAULT));
		txtZC.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());
		
		toolBarSB = createToolBar(composite, "设备用量", unOpers, "×");
		txtSB = new HText(composite, SWT.BORDER | SWT.RIGHT);
		txtSB.setLayoutData(new GridData(60, SWT.DEFAULT));
		txtSB.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());
		
		Composite right = new HComposite(container, SWT.NONE);
		right.setLayout(LayOutUtil.createFillGridLayout());
		right.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		//费用调整
		group = new Group(right, SWT.NONE);
		group.setLayout(LayOutUtil.createFillGridLayout());
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		group.setText("费用调整");
		
		composite = new Composite(group, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createLabel(composite, "");
		lblOperation = new HLabel(composite, SWT.NONE);
		lblOperation.setText("运算符");
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        gridData.horizontalSpan = 1;
		lblOperation.setLayoutData(gridData);
		lblNum = new HLabel(composite, SWT.NONE);
		lblNum.setText("系数");
		lblNum.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
        // Excluding × and ÷ leaves only ＋ and － on the fee toolbars, with ＋ selected.
        List<String> oprList = new ArrayList<String>();
        oprList.add("×");
        oprList.add("÷");
        toolBarRGF = createToolBar(composite, "人工费", oprList, "＋");
        txtRGF = new HText(composite, SWT.BORDER | SWT.RIGHT);
        txtRGF.setLayoutData(new GridData(60, SWT.DEFAULT));
        txtRGF.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());

        toolBarJXF = createToolBar(composite, "机械费", oprList, "＋");
        txtJXF = new HText(composite, SWT.BORDER | SWT.RIGHT);
        txtJXF.setLayoutData(new GridData(60, SWT.DEFAULT));
        txtJXF.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());
        
        toolBarCLF = createToolBar(composite, "材料费", oprList, "＋");
        txtCLF = new HText(composite, SWT.BORDER | SWT.RIGHT);
        txtCLF.setLayoutData(new GridData(60, SWT.DEFAULT));
        txtCLF.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());
        
        // Placed in the right column under the fee group, together with the checkbox and buttons
        // below it.
        Label lblInfo = createLabel(right, "说明：只调整系数不为空的项目。");
        lblInfo.setForeground(ColorUtils.COLOR_BLUE);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        lblInfo.setLayoutData(gridData);

        btnJG = WidgetFactory.createCheckButton(right, "不调整甲供材料", null);
        Composite btnComp = new Composite(right, SWT.NONE);
        btnComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnComp.setLayout(LayOutUtil.createFillGridLayout(2));
        WidgetFactory.createButton(btnComp, "设置不调整的材料", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Collects the Material of each Content child of the quota; children of other
                // types, and Contents without a material, are skipped.
                List<Material> mates = new ArrayList<Material>();
                if (null == quota) {
                    openInformation("请选择定额");
                    return;
                }
                else if (quota.subSize() == 0) {
                    openInformation("定额中没有材料");
                    return;
                }

                List<BaseItem> children = quota.getChildren();
                for (BaseItem child : children) {
                    if (child instanceof Content){
                        Material material = ((Content) child).getMaterial();
                        if (null != material)
                            mates.add(material);
                    }
                }
                ExcludeMateDialog dialog = new ExcludeMateDialog(getShell(), mates, curExcludeMates);
                // Only an OK close replaces the exclude list; cancelling keeps the previous codes.
                if (dialog.open() == Window.OK)
                    curExcludeMates = dialog.getExcludeMateCodes();
            }
        });
        WidgetFactory.createButton(btnComp, "清  空", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Unlike resetCompositeData, this leaves the operator selections and the two
                // checkboxes unchanged.
                curExcludeMates.clear();
                QuotaDetailUtil.clearCompositeTxt(container);
            }
        });
		
		// Wired after all toolbars exist so that every operator item, once chosen, moves focus to
		// its coefficient box.
		buildToolBarListener(toolBarRG, txtRG);
		buildToolBarListener(toolBarJX, txtJX);
		buildToolBarListener(toolBarCL, txtCL);
		buildToolBarListener(toolBarZC, txtZC);
        buildToolBarListener(toolBarSB, txtSB);
        buildToolBarListener(toolBarRGF, txtRGF);
        buildToolBarListener(toolBarJXF, txtJXF);
        buildToolBarListener(toolBarCLF, txtCLF);
	}

    /**
     * Adds a label and a toolbar as two cells of the parent grid; the caller adds the text box as
     * the third. Each operator not listed in unOpers becomes a radio item, and only the item equal
     * to selectChar ends up selected.
     */
    private ToolBar createToolBar(Composite parent, String name , List<String> unOpers, String selectChar, String...unenableChar){
        Label lblQuota = new HLabel(parent, SWT.NONE);
        lblQuota.setText(StringUtil.getStringWhetherNull(name));
        ToolBar toolBar = new ToolBar(parent, SWT.HORIZONTAL);

        // Full-width operator characters are used here, so entries in unOpers and selectChar must
        // use the same characters to match.
        if (!unOpers.contains("＋")){
            ToolItem tolItmPlus = new ToolItem(toolBar, SWT.RADIO);
            tolItmPlus.setText("＋");
            tolItmPlus.setEnabled(charInString("＋", unenableChar));
            tolItmPlus.setSelection(StringUtil.sameStr(selectChar, "＋"));
        }

        if (!unOpers.contains("－")) {
            ToolItem tolItmMinus = new ToolItem(toolBar, SWT.RADIO);
            tolItmMinus.setText("－");
            tolItmMinus.setEnabled(charInString("－", unenableChar));
            tolItmMinus.setSelection(StringUtil.sameStr(selectChar, "－"));
        }

        if (!unOpers.contains("×")) {
            ToolItem tolItmMulti = new ToolItem(toolBar, SWT.RADIO);
            tolItmMulti.setText("×");
            tolItmMulti.setSelection(true);
            tolItmMulti.setEnabled(charInString("×", unenableChar));
            tolItmMulti.setSelection(StringUtil.sameStr(selectChar, "×"));
        }

        if (!unOpers.contains("÷")) {
            ToolItem tolItmDivide = new ToolItem(toolBar, SWT.RADIO);
            tolItmDivide.setText("÷");
            tolItmDivide.setEnabled(charInString("÷", unenableChar));
            tolItmDivide.setSelection(StringUtil.sameStr(selectChar, "÷"));
        }
        return toolBar;
    }

    /**
     * Decides whether an operator item is enabled. With no extra arguments it returns true, so
     * every item is enabled; with arguments, only operators listed among them are enabled. Every
     * caller in this class passes none.
     */
    private boolean charInString(String enableChar, String... unenableChar) {
        if (CollectionUtil.isEmpty(unenableChar))
            return true;

        for (String str : unenableChar) {
            if (StringUtil.sameStr(str, enableChar))
                return true;
        }
        return false;
    }

	/**
	 * Selecting any operator item selects all text in the paired box and focuses it, so the next
	 * keystrokes replace the coefficient.
	 */
	private void buildToolBarListener(ToolBar toolBar, final Text text){
		for (ToolItem toolItem : toolBar.getItems())
			toolItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setTextFocus(text);
		        }
			});
	}
	
	private void setTextFocus(Text text){
		text.selectAll();
		text.setFocus();
	}

	/**
	 * Fields are reset when the new quota is null, when no quota was held, or when it is a
	 * different instance. Passing the same instance again keeps what the user typed.
	 */
	@Override
	public void setQuota(Quota quota)
	{
		if (null == quota
			|| null == this.quota
			|| quota != this.quota
		   )
		resetCompositeData();
		
		this.quota = quota;
	}

	/**
	 * Restores defaults: × for the quantity toolbars, ＋ for the fee toolbars, both checkboxes
	 * cleared. curExcludeMates is not touched here, so callers handle it separately.
	 */
	public void resetCompositeData() {
		QuotaDetailUtil.clearCompositeTxt(this);
		QuotaDetailUtil.setSelectOperator(toolBarRG, "×");
		QuotaDetailUtil.setSelectOperator(toolBarJX, "×");
		QuotaDetailUtil.setSelectOperator(toolBarCL, "×");
		QuotaDetailUtil.setSelectOperator(toolBarZC, "×");
        QuotaDetailUtil.setSelectOperator(toolBarSB, "×");
        QuotaDetailUtil.setSelectOperator(toolBarRGF, "＋");
        QuotaDetailUtil.setSelectOperator(toolBarJXF, "＋");
        QuotaDetailUtil.setSelectOperator(toolBarCLF, "＋");
		btnZCMate.setSelection(false);
		btnJG.setSelection(false);
	}

	@Override
	public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
		currentAdjust = adjust;
        // Exclude codes are reloaded before resetCompositeData; since the reset leaves the list
        // alone, codes taken from an AdjustRCJ survive into the edit.
        curExcludeMates.clear();
        if (currentAdjust instanceof AdjustRCJ)
            curExcludeMates.addAll(QuotaAdjustUtil.splitExclueMates(((AdjustRCJ) currentAdjust).getExcludeMates()));
		// Stored before the fields are filled; modifyAdjust uses it to choose between editing this
		// index and adding a new adjustment.
		this.adjIndex = adjIndex;
		resetCompositeData();
		if (adjust instanceof AdjustRCJ){
			AdjustRCJ adjustRCJ = ((AdjustRCJ) adjust);
			// Only the field whose type code matches is filled, so an adjustment loads into one
			// field at most. A code that matches none leaves every field empty, but the two
			// checkboxes are still set below.
			if (StringUtil.sameStr(adjustRCJ.getType(), "R")){
				txtRG.setText(StringUtil.formatDecimalByDef(adjustRCJ.getValue()));
				QuotaDetailUtil.setSelectOperator(toolBarRG, adjustRCJ.getOperator());
			} else if (StringUtil.sameStr(adjustRCJ.getType(), "C")){
				txtCL.setText(StringUtil.formatDecimalByDef(adjustRCJ.getValue()));
				QuotaDetailUtil.setSelectOperator(toolBarCL, adjustRCJ.getOperator());
			} else if (StringUtil.sameStr(adjustRCJ.getType(), "J")){
				txtJX.setText(StringUtil.formatDecimalByDef(adjustRCJ.getValue()));
				QuotaDetailUtil.setSelectOperator(toolBarJX, adjustRCJ.getOperator());
			} else if (StringUtil.sameStr(adjustRCJ.getType(), "Z")){
				txtZC.setText(StringUtil.formatDecimalByDef(adjustRCJ.getValue()));
				QuotaDetailUtil.setSelectOperator(toolBarZC, adjustRCJ.getOperator());
            } else if (StringUtil.sameStr(adjustRCJ.getType(), "S")){
                txtSB.setText(StringUtil.formatDecimalByDef(adjustRCJ.getValue()));
                QuotaDetailUtil.setSelectOperator(toolBarSB, adjustRCJ.getOperator());
            }  else if (StringUtil.sameStr(adjustRCJ.getType(), "RGF")){
                txtRGF.setText(StringUtil.formatDecimalByDef(adjustRCJ.getValue()));
                QuotaDetailUtil.setSelectOperator(toolBarRGF, adjustRCJ.getOperator());
            } else if (StringUtil.sameStr(adjustRCJ.getType(), "CLF")){
                txtCLF.setText(StringUtil.formatDecimalByDef(adjustRCJ.getValue()));
                QuotaDetailUtil.setSelectOperator(toolBarCLF, adjustRCJ.getOperator());
            } else if (StringUtil.sameStr(adjustRCJ.getType(), "JXF")){
                txtJXF.setText(StringUtil.formatDecimalByDef(adjustRCJ.getValue()));
                QuotaDetailUtil.setSelectOperator(toolBarJXF, adjustRCJ.getOperator());
            }
			// Checkbox states come from the adjustment whatever its type code.
			btnZCMate.setSelection(adjustRCJ.isIncludeZC());
			btnJG.setSelection(adjustRCJ.isExcludeJG());
		}
	}

	@Override
	public boolean modifyAdjust(String remark) {
		// An index of -1 means no existing adjustment was selected, so the call is handled as an
		// add.
		if (adjIndex == -1)
			return addAdjust(remark);
		
		if (!validate())
			return false;

		Tuples<String, AdjustType> numberTuples = fillAdjustNumLists();
		if (!validateNumber(numberTuples))
			return false;
		
		Tuples<String, AdjustType> adjExprTuples = fillAdjExpr(numberTuples);
		
		StringBuilder bufExpr = new StringBuilder();
		// A non-empty remark becomes a leading "#remark;" segment ahead of the adjustment
		// segments.
		if (!StringUtil.isEmpty(remark))
			bufExpr.append("#" + remark + ";");
		
		for (Tuple<String, AdjustType> tuple : adjExprTuples) {
			bufExpr.append(tuple.left() + ";");
		}
		
		// Drops the trailing semicolon. For example, remark "a" and one segment S give "#a;S;",
		// which becomes "#a;S".
		String adjExpr = bufExpr.substring(0, bufExpr.length() - 1);
		adjExpr = QuotaDetailUtil.replaceAdjust(adjExpr, currentAdjust);
		Result r = execute(new QuotaDetailCommand(quota, adjExpr, QuotaDetailUtil.getDescription(adjExpr, quota), adjIndex));
		return r.success();	
	}
	
	/**
	 * Maps an adjustment type to the code that notifyRelativeComposite compares against. ZC and SB
	 * fall through to the default and map to an empty string.
	 */
	public String getRCJType(AdjustType type){
		switch (type) {
        case RG:
            return "R";
        case JX:
            return "J";
        case CL:
            return "C";
        case RGF:
            return "RGF";
        case CLF:
            return "CLF";
        case JXF:
            return "JXF";
		case ZC:
		case SB:
		default:
			return "";
		}
	}

	/**
	 * Same validation and expression building as modifyAdjust, but the command gets index -1, a
	 * description built from the quota name, and no replaceAdjust step.
	 */
	@Override
	public boolean addAdjust(String remark) {
		if (!validate())
			return false;

		Tuples<String, AdjustType> numberTuples = fillAdjustNumLists();
		if (!validateNumber(numberTuples))
			return false;
		
		Tuples<String, AdjustType> adjExprTuples = fillAdjExpr(numberTuples);
		
		StringBuilder bufExpr = new StringBuilder();
		if (!StringUtil.isEmpty(remark))
			bufExpr.append("#" + remark + ";");
		
		for (Tuple<String, AdjustType> tuple : adjExprTuples) {
			bufExpr.append(tuple.left() + ";");
		}
		
		String adjExpr = bufExpr.substring(0, bufExpr.length() - 1);
		Result r = execute(new QuotaDetailCommand(quota, adjExpr, getDescription(), -1));
		return r.success();	
	}

    private String getDescription() {
        // Reads quota.getName(), so a quota must have been set before this is reached.
        return "调整定额【" + quota.getName() + "】人材机";
    }

    /**
     * Builds one segment per filled field, in the order that fillAdjustNumLists produced. Quantity
     * segments are type letter + operator + coefficient, followed by "<JG>" when the checkbox is
     * ticked and then the excludes string built from curExcludeMates. Fee segments use a bracketed
     * code and get neither suffix.
     */
    private Tuples<String, AdjustType> fillAdjExpr(Tuples<String, AdjustType> numberTuples) {
		Tuples<String, AdjustType> tuples = Tuples.create();

		String excludes = QuotaAdjustUtil.buildExcludes(curExcludeMates);
		String excludeJG = btnJG.getSelection() ? "<JG>" : "";
		for (Tuple<String, AdjustType> tuple : numberTuples) {
			StringBuilder adjExpr = new StringBuilder();
			// Math.abs drops any sign, so a typed "-2" produces the same coefficient as "2".
			// Double.valueOf throws NumberFormatException on text it cannot parse.
			String coef = StringUtil.formatDecimalByDef(Math.abs(Double.valueOf(tuple.left())));
			switch (tuple.right()) {
			case RG:
				adjExpr.append("R" + QuotaDetailUtil.getOperator(toolBarRG) + coef);
				adjExpr.append(excludeJG);
				adjExpr.append(excludes);
				break;
			case JX:
				adjExpr.append("J" + QuotaDetailUtil.getOperator(toolBarJX) + coef);
				adjExpr.append(excludeJG);
				adjExpr.append(excludes);
				break;
			case CL:
				adjExpr.append("C" + QuotaDetailUtil.getOperator(toolBarCL) + coef);
				// Only the material segment gets "[Z]", and only when the main-material checkbox
				// is ticked. For example, C with ×, 1.2 and the box ticked gives "C", the
				// operator, the formatted 1.2, then "[Z]".
				if(btnZCMate.getSelection()) {
					adjExpr.append("[Z]");
				}
				adjExpr.append(excludeJG);
				adjExpr.append(excludes);
				break;
			case ZC:
                adjExpr.append("Z" + QuotaDetailUtil.getOperator(toolBarZC) + coef);
                adjExpr.append(excludeJG);
                adjExpr.append(excludes);
				break;
            case SB:
                adjExpr.append("S" + QuotaDetailUtil.getOperator(toolBarSB) + coef);
                adjExpr.append(excludeJG);
                adjExpr.append(excludes);
                break;
            case RGF:
                adjExpr.append("[RGF]" + QuotaDetailUtil.getOperator(toolBarRGF) + coef);
                break;
			case CLF:
				adjExpr.append("[CLF]" + QuotaDetailUtil.getOperator(toolBarCLF) + coef);
				break;
            case JXF:
                adjExpr.append("[JXF]" + QuotaDetailUtil.getOperator(toolBarJXF) + coef);
                break;
			// A type not handled above leaves the builder empty, and the empty-string check below
			// skips it.
			default:
				break;
			}
            if (!StringUtil.isStringEmptyOrNull(adjExpr.toString()))
                tuples.addTuple(adjExpr.toString(), tuple.right());
		}
		return tuples;
	}
	
	/**
	 * Order is RG, JX, CL, ZC, SB, RGF, JXF, CLF; this fixes the order of segments in the final
	 * expression regardless of which fields were filled first.
	 */
	private Tuples<String, AdjustType> fillAdjustNumLists() {
		Tuples<AdjustType, Text> tuples = Tuples.create();
		tuples.addTuple(AdjustType.RG, txtRG)
			  .addTuple(AdjustType.JX, txtJX)
			  .addTuple(AdjustType.CL, txtCL)
			  .addTuple(AdjustType.ZC, txtZC)
              .addTuple(AdjustType.SB, txtSB)
              .addTuple(AdjustType.RGF, txtRGF)
              .addTuple(AdjustType.JXF, txtJXF)
              .addTuple(AdjustType.CLF, txtCLF);

		 Tuples<String, AdjustType> numberTuples = Tuples.create();
		 for (Tuple<AdjustType, Text> tuple : tuples) {
			  Text text = tuple.right();
			  // Empty fields are skipped; the text stored is trimmed, so the value parsed later
			  // carries no surrounding spaces.
			  if (!StringUtil.isStringEmptyOrNull(text.getText()))
				  numberTuples.addTuple(text.getText().trim(), tuple.left());
		 }
		return numberTuples;
	}

	
	/**
	 * Any field judged -1 fails the whole check. -1 is what judgeCoef returns after showing the
	 * zero-divisor message, and an unknown type fails at once.
	 */
	private boolean validateNumber(Tuples<String, AdjustType> numberTuples) {
		// Starts at -1, so with no tuples the final check fails. The callers run validate first,
		// which requires at least one non-empty field.
		double number = -1;
		for (Tuple<String, AdjustType> tuple : numberTuples) {
			switch (tuple.right()) {
			case RG:
				number = judgeCoef(tuple, toolBarRG, txtRG);
				break;
			case JX:
				number = judgeCoef(tuple, toolBarJX, txtJX);
				break;
			case CL:
				number = judgeCoef(tuple, toolBarCL, txtCL);
				break;
			case ZC:
				number = judgeCoef(tuple, toolBarZC, txtZC);
				break;
            case SB:
                number = judgeCoef(tuple, toolBarSB, txtSB);
                break;
            case RGF:
                number = judgeCoef(tuple, toolBarRGF, txtRGF);
                break;
            case CLF:
                number = judgeCoef(tuple, toolBarCLF, txtCLF);
                break;
            case JXF:
                number = judgeCoef(tuple, toolBarJXF, txtJXF);
                break;
			default:
				return false;
			}
			// Fails at the first field judged -1 and stops there, so a later zero-divisor field is
			// not checked and no second message is shown.
			if (NumberUtil.sameDouble(number, -1))
				return false;
		}

		return !NumberUtil.sameDouble(number, -1);
	}

	/**
	 * Parses the trimmed coefficient. If the toolbar operator equals "/" and the value is zero, it
	 * shows a message, focuses the box and returns -1. Otherwise the parsed value is returned
	 * unchanged.
	 */
	private double judgeCoef(Tuple<String, AdjustType> tuple, ToolBar toolBar, Text text) {
		double number = Double.valueOf(tuple.left());
		if (StringUtil.sameStr("/", QuotaDetailUtil.getOperator(toolBar))
			&&
			NumberUtil.doubleIsZero(number)
		   ) 
		{
			openInformation("除数不能为0,请输入正数。");
			setTextFocus(text);
			return -1;
		}
		return number;
	}
	
	/**
	 * Shows a prompt and fails when all eight coefficient boxes are empty; one filled box is
	 * enough to pass.
	 */
	private boolean validate() {
		if (isAllCoefEmpty(txtRG, txtCL, txtJX, txtZC, txtSB, txtRGF, txtJXF, txtCLF)) {
			openInformation("请输入调整系数！");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false on the first box whose text is not empty or null, and true only when every box
	 * passed is empty.
	 */
	private boolean isAllCoefEmpty(Text...texts){
		for (Text text : texts) {
			if (!StringUtil.isStringEmptyOrNull(text.getText()))
				return false;
		}
		return true;
	}

	/**
	 * Content is ignored by this panel; quotas arrive through setQuota instead.
	 */
	@Override
	public void setContent(Content content) {
		
	}
}
