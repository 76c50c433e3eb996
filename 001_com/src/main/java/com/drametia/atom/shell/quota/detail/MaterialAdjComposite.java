/*
 * Provides a panel for editing a quota's material adjustment: the user picks a material through a
 * selection dialog, chooses an operator from four radio buttons and enters a quantity, and the
 * panel turns these into an adjustment expression that is run as a command. setQuota must come
 * first, because the lookup methods read the quota's children. notifyRelativeComposite loads an
 * existing AdjustMaterial and its index, while insertSelection receives a picked material and
 * decides whether it already sits in the quota or must be added. modifyAdjust and addAdjust then
 * validate the inputs and execute either a QuotaDetailCommand or, for a material not yet in the
 * quota, an AddMaterialWithQtyCommand.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AdjustMaterial;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.command.quotaconv.AddMaterialWithQtyCommand;
import com.drametia.atom.shell.quotaconv.MaterialSelectDialog;
import com.drametia.atom.shell.speclisting.ExternalMateAddUtil;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 材料增减组件
 */
public class MaterialAdjComposite extends CommandComposite implements IAdjustDetailComposite, ISelectionDialogReceiver
{
	/**
	 * Quantity entered by the user; it starts at "1", is filtered by a number key listener, and
	 * must parse to a value above zero to pass validate.
	 */
	private HText txtQty;

	private HText txtSpec;

	private HText txtName;

	private HText txtUnit;

	/**
	 * Read-only and filled by refresh; validate treats an empty value as no material chosen.
	 */
	private HText txtMateCode;

	private HButton btnAdd;

	private HButton btnMinus;

	private HButton btnMulti;

	private HButton btnEqual;

	/* 材料选择器返回的实体类 */
	private MaterialDataModel mateModel;

	/**
	 * Material being adjusted, taken either from a quota content or from a dialog pick; when
	 * mateModel is also set, mateModel wins in refresh, getAdjExpr and isAddMaterial().
	 */
	private Material currentMate;

	// 当前编辑的定额
	private Quota quota;

	/**
	 * Index of the adjustment being edited; -1 means none is selected, so modifyAdjust hands over
	 * to addAdjust.
	 */
	private int adjIndex = -1;

	// 是否为定额中新增的材料
	private boolean isAddMaterial = false;

	/**
	 * Adjustment loaded by notifyRelativeComposite; modifyAdjust passes it to
	 * QuotaDetailUtil.replaceAdjust together with the new expression.
	 */
	private AbstractAdjust currentAdjust;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public MaterialAdjComposite(Composite parent, int style) {
		super(parent, style);
		// All widgets are built here, so every widget field is set before any other method runs.
		createAdjMaterialPart(this);
	}

	/**
	 * 创建换算材料组件
	 * 
	 * @param parent
	 */
	private void createAdjMaterialPart(Composite parent)
	{
		Composite container = new Composite(parent, SWT.None);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = LayOutUtil.createFillGridLayout();
		// Two columns: the material fields on the left, the operator and quantity on the right.
		layout.numColumns = 2;
		container.setLayout(layout);

		Composite composite = new Composite(container, SWT.None);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Five columns: label, code, "..." button, unit label and unit; name and spec each take
		// their label plus the four cells after it.
		GridLayout compositeLayout = new GridLayout(5, false);
		composite.setLayout(compositeLayout);

		// 编号
		createLabel(composite, "编号");
		txtMateCode = new HText(composite, SWT.BORDER);
		txtMateCode.setEditable(false);
		txtMateCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// 增加材料选择框
		WidgetFactory.createButton(composite, "...", buildSelectMateListener());
		// 单位
		createLabel(composite, "单位");
		txtUnit = new HText(composite, SWT.BORDER);
		txtUnit.setEditable(false);
		txtUnit.setLayoutData(new GridData(50, SWT.DEFAULT));
		// 名称
		createLabel(composite, "名称");
		txtName = new HText(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		txtName.setEditable(false);
		GridData gridName = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridName.horizontalSpan = 4;
		txtName.setLayoutData(gridName);
		// 规格
		createLabel(composite, "规格");
		txtSpec = new HText(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		txtSpec.setEditable(false);
		txtSpec.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

		// 运算符与用量
		Composite rightComposite = new Composite(container, SWT.None);
		GridData gridData = new GridData(SWT.FILL, SWT.None, true, false);
		gridData.verticalAlignment = GridData.CENTER;
		rightComposite.setLayoutData(gridData);
		// Three columns: "+" and "-" each fill a row, "×", the quantity label and the quantity box
		// share one row, and "=" fills the last row.
		rightComposite.setLayout(new GridLayout(3, false));
		// The add button starts selected, matching getOperator's fallback of "+".
		btnAdd = WidgetFactory.createRadioButton(rightComposite, "＋", null, true);
		btnAdd.setLayoutData(new GridData(-1, SWT.FILL, true, false, 3, 1));
		btnMinus = WidgetFactory.createRadioButton(rightComposite, "－", null);
		btnMinus.setLayoutData(new GridData(-1, SWT.FILL, true, false, 3, 1));
		btnMulti = WidgetFactory.createRadioButton(rightComposite, "×", null);

		createLabel(rightComposite, "用量");
		txtQty = new HText(rightComposite, SWT.RIGHT | SWT.BORDER);
		txtQty.setText("1");
		txtQty.setLayoutData(new GridData(60, SWT.DEFAULT));
		txtQty.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());
		btnEqual = WidgetFactory.createRadioButton(rightComposite, "=", null);
		btnEqual.setLayoutData(new GridData(-1, SWT.FILL, true, false, 3, 1));
	}

	/**
	 * 构建材料选择监听器
	 * 
	 * @return
	 */
	private SelectionListener buildSelectMateListener()
	{
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openReplaceMaterialDialog();
			}
		};
	}

	/**
	 * 打开材料选择对话框
	 */
	private void openReplaceMaterialDialog()
	{
		// This composite is passed as the ISelectionDialogReceiver, whose insertSelection takes
		// the chosen element, and the current material is passed too.
		MaterialSelectDialog dialog = new MaterialSelectDialog(this, currentMate, getShell());
		dialog.open();

	}

	@Override
	public void setQuota(Quota quota)
	{
		this.quota = quota;
		// Material, operator and quantity left from the previous quota are cleared.
		clearAll();
	}

	@Override
	public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex)
	{
		this.adjIndex = adjIndex;
		// Loading an existing adjustment turns add-material mode off until a later pick in
		// insertSelection.
		isAddMaterial = false;
		currentAdjust = adjust;
		clearComposite();
		// Adjustments of other kinds leave the panel cleared.
		if (!(adjust instanceof AdjustMaterial))
		{
			return;
		}
		AdjustMaterial adjMate = (AdjustMaterial) adjust;
		// 先设置Content
		setContent(getContent(adjMate.getCode()));
		txtQty.setTextWithNull2Str(adjMate.getValue());
		// The operator is set after setContent because setContent's refresh re-applies the current
		// selection, which clearComposite has just reset to "+".
		setSelectOperator(StringUtil.getStringWhetherNull(adjMate.getOperator()));
	}

	/**
	 * 清除一下组件数据
	 */
	private void clearComposite()
	{
		// 清除单选按钮
		setSelectOperator("");
		// 清除文本框数据
		QuotaDetailUtil.clearCompositeTxt(this);

	}

	// 根据编号找材料
	private Content getContent(String mateCode)
	{
		// Returns the first content whose material code matches mateCode, skipping contents
		// without a material; no children or no match gives null, which setContent ignores.
		if (!quota.hasChildren())
		{
			return null;
		}
		List<Content> contents = quota.getChildrenByClass(Content.class);
		for (Content con : contents)
		{
			Material mate = con.getMaterial();
			if (mate == null)
			{
				continue;
			}
			if (StringUtil.sameStr(mate.getCode(), mateCode))
			{
				return con;
			}
		}
		return null;
	}

	private void setSelectOperator(String operator)
	{
		// An empty operator selects "+", so clearing leaves add chosen; for "*" only multiply is
		// selected and the other three are set false.
		btnAdd.setSelection(StringUtil.sameStr("+", operator) || StringUtil.isEmpty(operator));
		btnMinus.setSelection(StringUtil.sameStr(operator, "-"));
		btnMulti.setSelection(StringUtil.sameStr(operator, "*"));
		btnEqual.setSelection(StringUtil.sameStr(operator, "="));
	}

	@Override
	public boolean modifyAdjust(String remark)
	{
		// 新增操作
		if (adjIndex == -1)
		{
			// With no adjustment selected, the input becomes a new one.
			return addAdjust(remark);
		}
		if (!validate())
		{
			return false;
		}
		AdjustMaterial adjMate = new AdjustMaterial();

		String adjExpr = getAdjExpr(adjMate, remark);
		adjExpr = QuotaDetailUtil.replaceAdjust(adjExpr, currentAdjust);
		// 增加记录
		Result result = execute(new QuotaDetailCommand(quota, adjExpr,
				QuotaDetailUtil.getDescription(adjExpr, quota), adjIndex));
		// 清空组件数据
		clearComposite();
		// The panel is cleared whether or not the command succeeded; only the result decides the
		// return value.
		return result.success();
	}

	@Override
	public boolean addAdjust(String remark)
	{
		if (!validate())
		{
			return false;
		}

		if (isAddMaterial)
		{
			// A material not in the quota skips the expression path and is added directly with its
			// operator and quantity.
			return isAddMaterial();
		}
		AdjustMaterial adjMate = new AdjustMaterial();
		// Built from currentMate's code and subcode, so currentMate must be set; the command then
		// gets index -1 and a description from genDsescription.
		String adjExpr = getAdjExpr(adjMate, remark);
		// 增加记录
		Result result = execute(new QuotaDetailCommand(quota, adjExpr, genDsescription(), -1));
		return result.success();
	}

	// 判断是否增加材料，如果是增加材料就要直接调用新增命令
	private boolean isAddMaterial()
	{
		// 直接调用新增命令
		String qty = StringUtil.null2String0(txtQty.getText());
		// A dialog model comes first and is not checked again, since insertSelection stores
		// mateModel only when no content matched.
		if (mateModel != null)
		{
			execute(new AddMaterialWithQtyCommand(quota, mateModel, getOperator(), qty));
			// Returns true once the command is executed, without reading its Result.
			return true;
		}
		// For a Material, a content already holding its code makes this return false without
		// running any command.
		if (currentMate != null)
		{
			// 校验定额中有没有该材料
			if (checkDupeContent(quota, currentMate) != null)
			{
				return false;
			}
			execute(new AddMaterialWithQtyCommand(quota, currentMate, getOperator(), qty));
			return true;
		}
		return false;
	}

	private String getAdjExpr(AdjustMaterial adjMate, String remark)
	{
		String qty = StringUtil.null2String0(txtQty.getText());
		// Reached from modifyAdjust when a new material was picked while an existing adjustment is
		// open; addAdjust handles that case before calling here.
		if (isAddMaterial)
		{
			String subCode = "";
			String code = "";
			if (mateModel != null)
			{
				// 材料选择器返回的数据，需要和对应的Material连接
				MaterialDataModel materialDataModel = mateModel;
				// Links the dialog model to a Material of the quota to get its subcode; when none
				// is returned the subcode stays empty, while the code still comes from the model's
				// number.
				Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(quota,
						materialDataModel);
				if (preAddMate != null)
				{
					// 存在的情况下，取出subcode
					subCode = preAddMate.getSubCode();
				}
				code = mateModel.getNumber();
			} else if (currentMate != null)
			{
				// 在自己的人材机中添加材料
				subCode = currentMate.getSubCode();
				code = currentMate.getCode();
			}
			return new AdjExprGenUtil().genAddMateExprWithQty(code, subCode, getOperator(), qty);
		}

		if (adjMate == null)
		{
			adjMate = new AdjustMaterial();
		}
		// Otherwise the expression comes from currentMate's code and subcode with the chosen
		// operator and the quantity text.
		adjMate.setCode(currentMate.getCode());
		adjMate.setSubCode(currentMate.getSubCode());
		adjMate.setRemark(remark);
		adjMate.setOperator(getOperator());
		adjMate.setValue(qty);
		return adjMate.toExpr();
	}

	private String genDsescription()
	{
		String operator = "";
		// Checks run in order and a later selected button would overwrite an earlier one, but as
		// radio buttons only one is selected.
		if (btnAdd.getSelection())
		{
			operator = "加";
		}
		if (btnMinus.getSelection())
		{
			operator = "减";
		}
		if (btnMulti.getSelection())
		{
			operator = "乘";
		}
		if (btnEqual.getSelection())
		{
			operator = "为";
		}
		// The quantity is reparsed as a double, so for a material named A, minus selected and
		// quantity "2", the result is 增减材料A减2.0.
		double num = Double.valueOf(txtQty.getText());
		return new StringBuilder("增减材料").append(currentMate.getName()).append(operator)
				.append(num).toString();
	}

	/**
	 * 校验输入参数，返回校验是否通过
	 * 
	 * @return
	 */
	private boolean validate()
	{
		// Checks stop at the first failure, each showing a message; quantity errors also move
		// focus to the quantity box.
		if (StringUtil.isEmpty(txtMateCode.getText()))
		{
			openInformation("请选择材料！");
			return false;
		}
		if (StringUtil.isEmpty(txtQty.getText()))
		{
			openInformation("请输入用量！");
			txtQty.setFocus();
			return false;
		}
		// Compared as a double, so "0" and "-1.5" are rejected while "0.01" passes.
		double value = Double.valueOf(txtQty.getText());
		if (value <= 0)
		{
			openInformation("用量不支持零或负数，请重新输入！");
			txtQty.setFocus();
			return false;
		}
		// A material not yet in the quota has no amount to multiply or set, so only "+" and "-"
		// are allowed for it.
		if (isAddMaterial)
		{
			String operator = getOperator();
			if (StringUtil.sameStr(operator, "*") || StringUtil.sameStr(operator, "="))
			{
				openInformation(new StringBuilder("换算失败：含量中没有材料【").append(txtMateCode.getText())
						.append(txtName.getText()).append("】").toString());
				return false;
			}
		}
		return true;
	}

	private String getOperator()
	{
		if (btnAdd.getSelection())
		{
			return "+";
		} else if (btnMinus.getSelection())
		{
			return "-";
		} else if (btnMulti.getSelection())
		{
			return "*";
		} else if (btnEqual.getSelection())
		{
			return "=";
		}
		// With no button selected, the operator falls back to "+".
		return "+";
	}

	private void refresh(String operator)
	{
		// A dialog model is shown in preference to currentMate; its code box uses getMateNumber,
		// while the duplicate check compares getNumber.
		if (mateModel != null)
		{
			txtMateCode.setTextWithNull2Str(mateModel.getMateNumber());
			txtName.setTextWithNull2Str(mateModel.getName());
			txtUnit.setTextWithNull2Str(mateModel.getUnit());
			txtSpec.setTextWithNull2Str(mateModel.getSpec());
		} else if (currentMate != null)
		{
			txtMateCode.setText(StringUtil.getStringWhetherNull(currentMate.getMateCode()));
			txtName.setText(StringUtil.getStringWhetherNull(currentMate.getName()));
			txtUnit.setText(StringUtil.getStringWhetherNull(currentMate.getCalcUnit()));
			txtSpec.setText(StringUtil.getStringWetherNull(currentMate.getMspec()));
		}
		setSelectOperator(operator);
	}

	/*
	 * 材料组件仅设置content，不设置Adjust内容
	 */
	@Override
	public void setContent(Content content)
	{
		if (content == null)
		{
			return;
		}
		currentMate = content.getMaterial();
		// Clearing mateModel makes refresh and the command paths use this content's material.
		mateModel = null;
		if (currentMate == null)
		{
			// A content without a material leaves the fields as they were.
			return;
		}
		// Passing the current operator keeps the radio selection unchanged while the material
		// fields update.
		refresh(getOperator());
	}

	private void clearAll()
	{
		// 清除文本框数据
		QuotaDetailUtil.clearCompositeTxt(this);
		// 清除选择按钮
		setSelectOperator("");
	}

	@Override
	public Composite getCurrentComposite()
	{
		return null;
	}

	@Override
	public int insertSelection(Object element, OperationType operationType)
	{
		// 不允许添加的材料直接返回
		if (isReverseMate(element))
		{
			return -1;
		}
		// 首先判断是否需要增加材料
		mateModel = null;
		// If the quota already has this material, the quota's own Material becomes current for a
		// normal adjustment instead of being added.
		Material mate = checkDupeContent(quota, element);
		if (mate != null)
		{
			isAddMaterial = false;
			currentMate = mate;
		} else
		{
			isAddMaterial = true;
			// A MaterialDataModel leaves currentMate as it was, but mateModel takes precedence
			// wherever both are set.
			if (element instanceof MaterialDataModel)
			{
				mateModel = (MaterialDataModel) element;
			} else if (element instanceof Material)
			{
				currentMate = (Material) element;
			}
		}
		refresh(getOperator());
		return 0;
	}

	// 某些材料进行添加的时候不应该添加
	private boolean isReverseMate(Object element)
	{
		// Only Material picks are checked; dialog models always pass.
		if (element instanceof Material)
		{
			Material newMaterial = (Material) element;

			if (ReverseCLFUtil.isReverseMate(newMaterial))
			{
				DialogAssistant.openInfomation(ReverseCLFUtil.ADD_MESSAGE);
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查重复的材料，如果有，则返回，没有则返回Null
	 * 
	 * @param quota
	 * @param element
	 * @return
	 */
	private Material checkDupeContent(Quota quota, Object element)
	{
		// Match rules differ by type: a MaterialDataModel's number is compared with the content's
		// own code, and a Material's code with the code of the content's material, skipping
		// contents without one; the first match wins, and any other element type gives null.
		if (!quota.hasChildren())
		{
			return null;
		}
		if (element instanceof MaterialDataModel)
		{
			String mCode = ((MaterialDataModel) element).getNumber();
			for (BaseItem bItem : quota.getChildren())
			{
				if (bItem instanceof Content)
				{
					Content tmp = (Content) bItem;
					if (mCode.equals(tmp.getCode()))
					{
						return tmp.getMaterial();
					}
				}
			}
			return null;
		}
		if (element instanceof Material)
		{
			Material material = (Material) element;
			String code = StringUtil.getStringWhetherNull(material.getCode());
			for (BaseItem bItem : quota.getChildren())
			{
				if (bItem instanceof Content)
				{
					Content tmp = (Content) bItem;
					if (tmp.getMaterial() == null)
					{
						continue;
					}
					if (code.equals(tmp.getMaterial().getCode()))
					{
						return tmp.getMaterial();
					}
				}
			}
			return null;
		}
		// 否则直接就返回空
		return null;
	}
}
