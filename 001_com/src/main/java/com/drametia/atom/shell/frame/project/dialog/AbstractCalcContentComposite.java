/*
 * Builds the shared part of a bid-baseline calculation panel: a titled two-column group whose
 * middle is drawn by a subclass, plus number fields for 暂列金额, 专业工程暂估价 and, unless isXM, 甲供材料费.
 * Each field commits its value to projectBidModel when it loses focus and then asks the subclass
 * to recompute through calc. applyProjectValue fills the same fields from project totals.
 * Construction must run createMiddleArea before initData, and saveProjectBidModel later copies the
 * field values and result back into the model.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.frame.CTabItem.projecttree.BidContentCompiste;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HNumberText;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractCalcContentComposite extends HComposite {

	protected HNumberTextEx zljeText;
	protected HNumberTextEx zygcText;
	/**
	 * Stays null when isXM is true, because createCommonArea skips it; each read of it in this
	 * class is guarded by a null check.
	 */
	protected HNumberTextEx jgclText;

	protected Project project;
	protected ProjectBidModel projectBidModel;
	/**
	 * Written as the bid standard by saveProjectBidModel; it starts at 0 and nothing in this class
	 * assigns it afterwards.
	 */
	protected double result = 0;
	/**
	 * True when the 费用定额 survey item contains 厦门; it hides the 甲供材料费 field.
	 */
	protected boolean isXM;

	public AbstractCalcContentComposite(Composite parent, int style, Project project) {
		super(parent, style);
		this.project = project;
		this.projectBidModel = project.getProjectBidModel();
		String feeConf = SurveyUtil.getSurveyItemValue(project.getSurvey(), "费用定额");
		// With no 费用定额 value the panel gets no layout and createContent never runs, so the text
		// fields stay null.
		if (StringUtil.isEmpty(feeConf))
			return;
		isXM = feeConf.contains("厦门");
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this);
		// Runs after isXM is set, because createCommonArea reads isXM to decide whether to add the
		// 甲供材料费 field.
		createContent();
	}

	/**
	 * Copies the current field values into the model; the 甲供材料费 value is left untouched when its
	 * field was never created.
	 */
	public void saveProjectBidModel() {
		projectBidModel.setZlje(zljeText.getValue());
		projectBidModel.setZygc(zygcText.getValue());
		if (jgclText != null) {
			projectBidModel.setJgcl(jgclText.getValue());
		}
		projectBidModel.setBidStandard(result);
	}

	protected void createContent() {

		Group group = new Group(this, SWT.NONE);
		group.setText("评标基准价");
		// Two columns, so each label made by createLabelWithText sits beside its input field.
		GridLayoutFactory.fillDefaults().extendedMargins(0, 10, 0, 0).numColumns(2).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
		createMiddleArea(group);
		// Must follow createMiddleArea: initData dereferences zljeText and zygcText, so the
		// subclass has to create them there, normally through createCommonArea.
		initData();
	}

	protected void initData() {
		zljeText.setTextWithNull2Str(StringUtil.formatDoubleValue(projectBidModel.getZlje()));
		zygcText.setTextWithNull2Str(StringUtil.formatDoubleValue(projectBidModel.getZygc()));
		if (jgclText != null) {
			jgclText.setTextWithNull2Str(StringUtil.formatDoubleValue(projectBidModel.getJgcl()));
		}
	}

	/**
	 * 评标基准价定义
	 */
	abstract protected void createMiddleArea(Group group);

	abstract protected boolean isFirst();


	/**
	 * 暂列金额、专业工程暂估价、甲供材料费
	 */
	protected void createCommonArea(Group groupContent) {
		zljeText = createLabelWithText(groupContent, "暂列金额:", "请输入暂列金额");
		addListenerZljeTextNumberText(zljeText);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(zljeText);


		zygcText = createLabelWithText(groupContent, "专业工程暂估价:", "请输入专业工程暂估价");
		addListenerZygcTextNumberText(zygcText);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(zygcText);

		if (!isXM) {
			jgclText = createLabelWithText(groupContent, "甲供材料费:", "甲供材料费");
			addListenerJgclTextNumberText(jgclText);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(jgclText);
		}
	}

	/**
	 * Blank input counts as 0, and an unchanged value returns early so calc is not rerun. Invalid
	 * text is reset by validateText instead of being stored.
	 */
	private void addListenerJgclTextNumberText(final HNumberText numberText) {
		numberText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String text = numberText.getText();
				if (StringUtil.isEmpty(text))
					text = "0";
				// Example: the model holds 0 and the field is cleared; the text becomes "0",
				// matches, and the handler returns without calling calc.
				if (NumberUtil.isDouble(text) && projectBidModel.getJgcl() == Double.valueOf(text)) {
					return;
				}
				if (validateText(numberText, projectBidModel.getJgcl())) {
					projectBidModel.setJgcl(numberText.getValue());
					calc();
				}
			}
		});
	}

	/**
	 * Same commit rule as the 甲供材料费 listener; this one and the 暂列金额 listener below differ only in
	 * the model property they read and write.
	 */
	private void addListenerZygcTextNumberText(final HNumberTextEx numberText) {
		numberText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String text = numberText.getText();
				if (StringUtil.isEmpty(text))
					text = "0";
				if (NumberUtil.isDouble(text) && projectBidModel.getZygc() == Double.valueOf(text)) {
					return;
				}
				if (validateText(numberText, projectBidModel.getZygc())) {
					projectBidModel.setZygc(numberText.getValue());
					calc();
				}
			}
		});
	}

	private void addListenerZljeTextNumberText(final HNumberTextEx numberText) {
		numberText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String text = numberText.getText();
				if (StringUtil.isEmpty(text))
					text = "0";
				if (NumberUtil.isDouble(text) && projectBidModel.getZlje() == Double.valueOf(text)) {
					return;
				}
				if (validateText(numberText, projectBidModel.getZlje())) {
					projectBidModel.setZlje(numberText.getValue());
					calc();
				}
			}
		});
	}

	protected HNumberTextEx createLabelWithText(Group groupContent, String label, String textMessage) {
		Label infoLabel = createLabel(groupContent, label);
		GridDataFactory.fillDefaults().applyTo(infoLabel);
		HNumberTextEx erateText = new HNumberTextEx(groupContent, SWT.BORDER);
		erateText.setMessage(textMessage);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(erateText);
		// Enter is turned into a forward tab traversal, so pressing Enter moves focus away and
		// triggers the focusLost commit listeners.
		erateText.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// 回车键跳到下一个输入框
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.detail = SWT.TRAVERSE_TAB_NEXT;
					e.doit = true;
				}

			}
		});
		return erateText;
	}

	/**
	 * 计算基准
	 */
	abstract protected double calc();

	/**
	 * 校验输入，返回错误信息，空串表示通过
	 */
	public String validate() {

		// The base panel has no checks; BidRightHComposite shows any non-empty result and then
		// skips calc.
		return "";
	}

	/**
	 * For a field backed by the model's kValue: non-numeric text is replaced by the stored value,
	 * and values outside 0 to 100 reset the field to 0 without updating the model. Accepted values
	 * are rounded with FuncMath.roundFloatTo(value, -2), written back, stored and followed by
	 * calc.
	 */
	protected void addListenerPercentNumberText(final HNumberTextEx numberText) {
		numberText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String text = numberText.getText();
				if (StringUtil.isEmpty(text))
					text = "0";
				if (NumberUtil.isDouble(text) && projectBidModel.getkValue() == Double.valueOf(text)) {
					return;
				}

				if (!NumberUtil.isDouble(text)) {
					DialogAssistant.openInfomation("输入的数值格式错误");
					numberText.setText(String.valueOf(projectBidModel.getkValue()));
					setFocus();
					numberText.selectAll();
				} else {
					Double value = Double.valueOf(text);
					// Example: 150 shows the range message and leaves kValue unchanged; 12.345
					// passes and is rounded before being stored.
					if (value < 0 || value > 100) {
						DialogAssistant.openInfomation(String.format("输入的数值只能在%s~%s之间", 0, 100));
						numberText.setTextWithNull2Str("0");
						setFocus();
						numberText.selectAll();
					} else {
						value = FuncMath.roundFloatTo(value, -2);
						numberText.setTextWithNull2Str(String.valueOf(value));
						setFocus();
						numberText.selectAll();
						projectBidModel.setkValue(value);
						calc();
					}

				}

			}
		});
	}

	/**
	 * Empty text passes. Only non-empty text that NumberUtil.isDouble rejects fails, after a
	 * message and after the field is reset to oldValue.
	 */
	protected boolean validateText(final HNumberText numberText, double oldValue) {
		String text = numberText.getText();
		if (!StringUtil.isEmpty(text) && !NumberUtil.isDouble(text)) {
			DialogAssistant.openInfomation("输入的数值格式错误");
			numberText.setText(String.valueOf(oldValue));
			return false;
		}
		return true;
	}

	/**
	 * Same commit rule as the amount fields, stored in the model's bValue.
	 */
	protected void addListenerFirstBTextNumberText(final HNumberTextEx numberText) {
		numberText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String text = numberText.getText();
				if (StringUtil.isEmpty(text))
					text = "0";

				if (NumberUtil.isDouble(text) && projectBidModel.getbValue() == Double.valueOf(text)) {
					return;
				}
				if (validateText(numberText, projectBidModel.getbValue())) {
					projectBidModel.setbValue(numberText.getValue());
					calc();
				}

			}
		});
	}

	protected void createApplyBtn(Group groupContent) {
		// The empty label fills the first column so the button lands in the value column.
		createLabel(groupContent, "");
		HButton btn = new HButton(groupContent, SWT.NONE);
		btn.setText("");
		btn.setToolTipText("应用工程值");

		btn.setText("获取工程不可竞争费用");
		btn.setImage(ResourceManager.getImage(BidContentCompiste.class, "icons/精度设置.png"));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(btn);
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyProjectValue();
			}
		});
	}

	/**
	 * Fills each existing field from a project total: a missing total counts as 0, and the value
	 * is rounded, shown, checked and stored. calc runs once after all fields are set rather than
	 * once per field.
	 */
	protected void applyProjectValue() {
		if (zljeText != null) {
			Double zljehj = project.getValueByName("ZLJEHJ");
			if (zljehj == null)
				zljehj = 0d;
			zljehj = FuncMath.roundFloatTo(zljehj, -2);
			zljeText.setTextWithNull2Str(StringUtil.formatDoubleValue(zljehj));
			if (validateText(zljeText, projectBidModel.getZlje())) {
				projectBidModel.setZlje(zljeText.getValue());
			}
		}

		if (zygcText != null) {
			Double zygczgjhj = project.getValueByName("ZYGCZGJHJ");
			if (zygczgjhj == null)
				zygczgjhj = 0d;

			zygczgjhj = FuncMath.roundFloatTo(zygczgjhj, -2);

			zygcText.setTextWithNull2Str(StringUtil.formatDoubleValue(zygczgjhj));
			if (validateText(zygcText, projectBidModel.getZygc())) {
				projectBidModel.setZygc(zygcText.getValue());
			}
		}

		if (jgclText != null) {
			Double atjgcl = project.getValueByName("ATJGCL");
			if (atjgcl == null)
				atjgcl = 0d;
			atjgcl = FuncMath.roundFloatTo(atjgcl, -2);

			jgclText.setTextWithNull2Str(StringUtil.formatDoubleValue(atjgcl));
			if (validateText(jgclText, projectBidModel.getJgcl())) {
				projectBidModel.setJgcl(jgclText.getValue());
			}
		}

		calc();

	}
}
