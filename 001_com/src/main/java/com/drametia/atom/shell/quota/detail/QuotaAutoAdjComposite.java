/*
 * Builds the auto-adjustment panel for one quota and applies the user's entries as an undoable
 * command. setQuota fetches the quota's auto-adjust models through IQuotaService, runs them
 * through AdjustGenerator, and rebuilds one input row per model inside the group. textList holds
 * the text boxes in model order and is shared by the Enter-key navigation, the input collection
 * and the command. modifyAdjust and addAdjust both read those boxes, stamp the remark into each
 * model's expression, and run AutoAdjustQuotaCommand.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.extend.conversion.AdjustGenerator;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.command.quota.AutoAdjustQuotaCommand;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class QuotaAutoAdjComposite extends CommandComposite implements IAdjustDetailComposite{
	private Quota quota;
	private Group grpAuto;
	private IQuotaService quotaService;
	/**
	 * Models last produced by AdjustGenerator.transform; each row's text box also carries its
	 * model through setData.
	 */
	private List<AutoAdjustDataModel> adjusts;
	/**
	 * Text boxes in row order; cleared and refilled on each rebuild so an index here matches the
	 * row's position in adjusts.
	 */
	private List<Text> textList = new ArrayList<Text>();
	/**
	 * Check box whose state is read from and written back to the global boolean parameter
	 * "isShowInfoDialog".
	 */
	private Button infoBtn;
	public QuotaAutoAdjComposite(Composite parent, int style) {
		super(parent, style);
		// Widgets are built before quotaService is assigned, which works because the service is
		// first used in setQuota.
		createAutoAdjPart(this);
		quotaService = ServiceFactory.createService(IQuotaService.class);
	}
	
	private void createAutoAdjPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		createGroup(container, "自动换算", 1, 1, 4);
		ceateInfoArea(container);
	}
	
	private void ceateInfoArea(Composite container) {
		infoBtn = new Button(container, SWT.CHECK);
		GridDataFactory.fillDefaults().indent(20, 0).applyTo(infoBtn);
		infoBtn.setText("显示换算提示框");
		
	}
	
	/**
	 * 创建分组
	 * @param parent
	 * @param title
	 * @return
	 */
	private Group createGroup(Composite parent, String title, int colSpan, int rowSpan, int column) {
		grpAuto = new Group(parent, SWT.NONE);
		grpAuto.setText("自动换算");
		grpAuto.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, colSpan, rowSpan));
		grpAuto.setLayout(new GridLayout(column, false));
		grpAuto.setText(title);
		return grpAuto;
	}
	/****
	 * 设置选中定额
	 * @param quota
	 */
	@Override
	public void setQuota(Quota quota){
		// Passing the same quota again, or null, returns before any rebuild, so typed values
		// survive a repeated selection.
		if(this.quota==quota) return;
		if(quota==null) return;
		this.quota=quota;
		infoBtn.setSelection(GlobalParams.getParams().getBoolParam("isShowInfoDialog", true));
		List<AutoAdjustDataModel> adjusts = quotaService.getAutoAdjust(quota.getQuotaDef(), quota.getCode());
		this.adjusts = AdjustGenerator.transform(adjusts, quota);
		// Every old row widget is disposed before new rows are added; otherwise the 4-column grid
		// would gain extra cells.
		Control[] children = grpAuto.getChildren();
		if (!CollectionUtil.isEmpty(children)) {
			
			for (Control child : children) {
				if (!child.isDisposed()) {// 判断控件是否销毁
					child.dispose();
				}
			}
		}
		textList.clear();
		createTextAndInput(grpAuto);
		// The group needs an explicit layout because its children were replaced after it was first
		// laid out.
		grpAuto.layout();
		ColorUtils.setControlBackground(grpAuto);
	}
	
	/**
	 * 创建文本框和输入框
	 * @param parent
	 */
	private boolean createTextAndInput(Composite parent) {
		// With no models, one blue label fills the group and no text box is made, so textList
		// stays empty.
		if(CollectionUtil.isEmpty(adjusts)){
			Label lbl = createLabel(parent, "没有可用的自动换算");
			lbl.setForeground(ColorUtils.COLOR_BLUE);
			lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			return false;
		}
		// Each model adds exactly four widgets (name, input, unit, limits), which fills one row of
		// the group's 4-column grid.
		for (AutoAdjustDataModel adjust : adjusts) {
			Label lblAdjName = new Label(parent, SWT.NONE);
			String adjName = StringUtil.getStringWhetherNull(adjust.getName());
			adjName = StringUtil.fillLeftString(adjName, '　', 3);
			lblAdjName.setText(adjName);
			Text txtTime = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
			if (adjust.getInput() == null) {
				// The base amount is rounded to two places and trailing zeros are trimmed: 2.00
				// becomes "2" through the first pattern, and 1.50 becomes "1.5" through the
				// second.
				txtTime.setText(String.format("%.2f", adjust.getBaseAmount()).replaceAll("\\.0+$", "").replaceAll("(\\.[^0]*)0+$", "$1"));
			} else {
				txtTime.setText(adjust.getInput());
			}
			txtTime.selectAll(); // 全选
			txtTime.addKeyListener(enterKeyListener); // 回车键监听
			// The verify listener is attached only after the initial text is set; a programmatic
			// setText also passes through verify listeners with a non-digit character and would
			// otherwise be vetoed.
			txtTime.addVerifyListener(verifyListener); // 只接数字字符
			txtTime.addFocusListener(focusAdapter); // 文本框内容自动全选功能
			textList.add(txtTime);
			txtTime.setData(adjust);
			txtTime.setLayoutData(new GridData(50, SWT.DEFAULT));
			Label lblUnit = new Label(parent, SWT.NONE);
			lblUnit.setText(StringUtil.getStringWhetherNull(adjust.getUnit()));
			Label lblNotice = new Label(parent, SWT.NONE);
			Double max = adjust.getMax();
			Double min = adjust.getMin();
			String showMax="";
			String showMin="";
			// A limit is shown only above 1e-07, so a zero or missing maximum or minimum adds
			// nothing to the notice.
			if(!StringUtil.isEmpty(max)&&max>1e-07){
				showMax = new StringBuilder("最大值：").append(StringUtil.formatDecimalByDef(max)).toString();
			}
			if(!StringUtil.isEmpty(min)&&min>1e-07){
				showMin = new StringBuilder("，最小值：").append(StringUtil.formatDecimalByDef(min)).toString();
			}
			String expr= String.format("%s%s", showMax,showMin);
			lblNotice.setText(expr);
			lblNotice.setForeground(ColorUtils.COLOR_BLUE);
		}
		return true;
	}
	
	
	/** 回车键监听 */
	private KeyListener enterKeyListener = new KeyAdapter() {
		@Override
		public void keyPressed(final KeyEvent e) {
			if (e.character == SWT.CR) {
				int index = textList.indexOf(e.widget);
				if (index == textList.size() - 1) {
					return;
				}
				textList.get(index + 1).setFocus();
			}
		}
	};
	
	private FocusAdapter focusAdapter = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent e) {
			if (e.widget instanceof Text) {
				((Text) e.widget).selectAll();
			}
			super.focusGained(e);
		}
	};
	
	// 只接受数字
	private VerifyListener verifyListener = new VerifyListener() {

		// Backspace passes, digits pass, and a '.' passes only while the box's current text has no
		// '.'; every other character is rejected by clearing doit.
		public void verifyText(VerifyEvent e) {

			char c = e.character;
			Text text = (Text) e.widget;

			if (c == SWT.BS) {
				return;
			}
			if (!(c >= '0' && c <= '9') && !(c == '.' && text.getText().indexOf(".") < 0)) {
				e.doit = false;
			}
		}
	};


	
	
	/**
	 * Boxes whose text does not parse as a double, such as an empty box, are skipped. For boxes
	 * "2", "" and "1.5" the result is [2.0, 1.5], so the list can be shorter than textList.
	 */
	private List<Double> getUserInputs(){
		List<Double> inputs = new ArrayList<Double>();
		for (Text text : textList) {
			try {
				inputs.add(Double.valueOf(text.getText()));
			} catch (NumberFormatException ex) {
			}
		}
		return inputs;
	}



	@Override
	public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
	}

	@Override
	public boolean modifyAdjust(String remark) {
		List<Double> userInputs = getUserInputs();
		if(!CollectionUtil.isEmpty(userInputs)){
			// The check-box preference is saved only when at least one number was read.
			GlobalParams.getParams().setBoolParam("isShowInfoDialog", infoBtn.getSelection());
		}else{
			DialogAssistant.openInfomation("输入不能为空！");
			return false;
		}
		// The remark is written into every model with an expression. A single-part expression gets
		// a prefix, so "X" with remark "R" becomes "#R;X". In a multi-part expression only the
		// parts containing '#' are replaced, so "#old;X" becomes "#R;X".
		if (!CollectionUtil.isEmpty(adjusts) && !StringUtil.isEmpty(remark)) { // 自动换算项的备注改为用户输入的备注内容
			for (AutoAdjustDataModel model : adjusts) {
				if(StringUtil.isEmpty(model.getExpr())){
					continue;
				}
				String adjExpr = model.getExpr();
				String[] exprs = adjExpr.split(";");
				if (exprs.length == 1) {
					adjExpr = new StringBuilder().append("#").append(remark).append(";").append(adjExpr).toString();
					model.setExpr(adjExpr);
				} else {
					List<String> adjLists = new ArrayList<String>();
					for (String exp : exprs) {
						if (exp.indexOf("#") >= 0) {
							adjLists.add(new StringBuilder().append("#").append(remark).toString());
						} else {
							adjLists.add(exp);
						}
					}
					adjExpr = StringUtil.join(adjLists, ";");
					model.setExpr(adjExpr);
				}
			}
		}
		
		// The parsed values go in together with textList.size(), so the command receives both the
		// values that parsed and the total number of boxes.
		Result r = execute(new AutoAdjustQuotaCommand(quota, null, null, adjusts, userInputs, textList.size()));
		return r.success();
	}

	@Override
	public boolean addAdjust(String remark) {
		// Adding and modifying follow the same path.
		return modifyAdjust(remark);
	}
	@Override
	public void setContent(Content content) {
	}

}
