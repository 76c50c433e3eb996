/*
 * Builds an SWT panel that stacks another quota onto the bound quota a given number of times. The
 * sign of the multiple picks adding or deducting. The user picks a quota library and types or
 * browses a code, and the panel looks the quota up and shows its name and unit. The host binds the
 * quota with setQuota, loads an existing AddQuota with notifyRelativeComposite, and saves with
 * addAdjust or modifyAdjust. These validate, build an AddQuota expression and execute a
 * QuotaDetailCommand, while the browse dialog returns its choice through insertSelection.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AddQuota;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.shell.quotaconv.QuotaSelectDialog;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class QuotaAdjAddComposite extends CommandComposite implements IAdjustDetailComposite, ISelectionDialogReceiver {

	private QuotaDBComposite quotaDBComposite;
	private HText txtQuotaName;
	private HText txtQuotaCode;
	private HText txtNewUnit;
	private HText txtTimeNum;

	private Quota quota;
	/**
	 * Created on first use by openQuotaSelectDialog and reused afterwards.
	 */
	private QuotaSelectDialog dialog;
	/**
	 * Library spec of the last quota shown by setEntity2Control; getAdjExpr writes it into the
	 * AddQuota.
	 */
	private String spec;

	private AddQuota addQuota;
	private int adjIndex = -1;
	private AbstractAdjust currentAdjust;

	public QuotaAdjAddComposite(Composite parent, int style) {
		super(parent, style);
		createMainPart(this);
	}

	private void createMainPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Row one holds the label, the library combo, the code field spanning three cells and the
		// browse button; row two holds a label and the name field spanning five.
		gridLayout.numColumns = 6;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 第一行
		createLabel(container, "编号");

		quotaDBComposite = new QuotaDBComposite(container, SWT.NONE) {

			@Override
			public void doSelectionChange() {
				reQueryQuota(this.getSelect());
			}
		};
		quotaDBComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		quotaDBComposite.setInput(QuotaDefSingleton.getAllQuotaSpecs());

		txtQuotaCode = new HText(container, SWT.BORDER);
		GridData gd_spinner = new GridData(GridData.FILL_HORIZONTAL);
		gd_spinner.horizontalSpan = 3;
		txtQuotaCode.setLayoutData(gd_spinner);
		// Losing focus or pressing Enter in the code field re-runs the lookup against the
		// currently selected library.
		txtQuotaCode.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				reQueryQuota(quotaDBComposite.getSelect());
			}
		});
		txtQuotaCode.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					reQueryQuota(quotaDBComposite.getSelect());
				}
			}
		});

		WidgetFactory.createButton(container, "...", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openQuotaSelectDialog();
			}
		});

		// 第二行
		createLabel(container, "名称");
		txtQuotaName = new HText(container, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		txtQuotaName.setEditable(false);
		txtQuotaName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		// 第三行
		createLabel(container, "单位");
		txtNewUnit = new HText(container, SWT.BORDER);
		txtNewUnit.setEditable(false);
		txtNewUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createLabel(container, "×");
		txtTimeNum = new HText(container, SWT.BORDER | SWT.RIGHT);
		// The default multiple is 1; clearQuotaAddComp, setQuota and notifyRelativeComposite all
		// restore it.
		txtTimeNum.setText("1");
		txtTimeNum.setLayoutData(new GridData(60, SWT.DEFAULT));
		HLabel lblTip = new HLabel(container, SWT.NONE);
		lblTip.setText("倍（负值为扣除）");
	}

	/**
	 * Codes shorter than three characters after trimming, such as "12", clear the fields instead
	 * of querying. Otherwise the library name is mapped to its code and the quota is looked up.
	 * When nothing is found the fields are left as they are, and on success the caret moves to the
	 * end of the code.
	 */
	private void reQueryQuota(String quotoDBName) {

		String quotaNumber = txtQuotaCode.getText();

		if (StringUtil.isStringEmptyOrNull(quotaNumber) || quotaNumber.trim().length() < 3) {

			clearQuotaAddComp();

			return;
		} else {
			String quotaSpecCode = QuotaDefSingleton.getQuotaDBCode(quotoDBName);
			QuotaDataModel quotaDataModel = QuotaDetailUtil.queryQuotaDetail(quotaSpecCode, quotaNumber);
			if (quotaDataModel != null) {
				setEntity2Control(quotaDataModel);
				txtQuotaCode.setSelection(txtQuotaCode.getText().length());
			}
		}
	}

	private void openQuotaSelectDialog() {
		boolean isNullDialog = false;
		// A reused dialog receives the current quota again, while a new one already got it in its
		// constructor. The spec and quota are pushed only when a library is selected.
		if (null == dialog) {
			isNullDialog = true;
			dialog = new QuotaSelectDialog(this, quota, getShell());
		}
		String item = quotaDBComposite.getSelect();
		if (null != item && !item.isEmpty()) {
			String specCode = QuotaDefSingleton.getQuotaDBCode(item);
			dialog.setSpecCode(specCode);
			if (!isNullDialog) {
				dialog.setQuota(quota);
			}
		}
		dialog.open();
	}

	@Override
	public void setQuota(Quota quota) {
		// Inputs are cleared when the quota is null or replaced. Afterwards the library combo
		// follows the quota's definition when that maps to a name, and falls back to the default
		// library otherwise.
		if (quota == null || this.quota != quota) {
			QuotaDetailUtil.clearCompositeTxt(quotaDBComposite.getParent());
			txtTimeNum.setText("1");
		}
		this.quota = quota;

		if (null == quota || StringUtil.isStringEmptyOrNull(quota.getQuotaDef())) {

			quotaDBComposite.selectItem(QuotaDefSingleton.getDefaultQuotaName());

		} else {
			String quotaName = QuotaDefSingleton.getQuotaDBName(quota.getQuotaDef());
			if (!StringUtil.isStringEmptyOrNull(quotaName)) {
				quotaDBComposite.selectItem(quotaName);
			} else {
				quotaDBComposite.selectItem(QuotaDefSingleton.getDefaultQuotaName());
			}
		}

	}

	@Override
	public int insertSelection(Object element, OperationType operationType) {
		if (element instanceof QuotaDataModel) {
			QuotaDataModel quotaDataModel = (QuotaDataModel) element;
			setEntity2Control(quotaDataModel);
			return 0;
		}
		dialog.close();
		return -1;
	}

	/**
	 * When the model has a non-empty spec and the code ends in L or l, that letter is dropped, so
	 * "A-12L" becomes "A-12". The fields and combo are filled only if the spec maps to a known
	 * library name; otherwise they are cleared, though spec is still stored.
	 */
	private void setEntity2Control(QuotaDataModel quotaDataModel) {

		String qCode = quotaDataModel.getNumber();
		String qName = quotaDataModel.getName();
		// 有规格时去掉编号末尾的 L
		if(quotaDataModel.getSpec() != null && quotaDataModel.getSpec().length() > 0 &&
				qCode != null &&
				qCode.toUpperCase().lastIndexOf("L") == qCode.length() - 1){
			qCode = qCode.substring(0, qCode.length()-1);
		}
		
		spec = quotaDataModel.getSpec();
		String specName = QuotaDefSingleton.getQuotaDBName(spec);
		if (!StringUtil.isEmpty(specName)) {
			txtQuotaCode.setTextWithNull2Str(qCode);
			txtNewUnit.setTextWithNull2Str(quotaDataModel.getUnit());
			txtQuotaName.setTextWithNull2Str(qName);

			quotaDBComposite.setComboText(specName);
		} else {
			clearQuotaAddComp();
		}
	}

	private void clearQuotaAddComp() {
		txtNewUnit.setText("");
		txtQuotaName.setText("");
		txtQuotaCode.setText("");
		txtTimeNum.setText("1");
	}

	@Override
	public void setContent(Content content) {

	}

	@Override
	public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
		this.adjIndex = adjIndex;
		currentAdjust = adjust;

		// Fields are cleared first, so an adjustment of another type, or an AddQuota whose quota
		// lookup returns null, leaves them empty.
		QuotaDetailUtil.clearCompositeTxt(quotaDBComposite.getParent());
		txtTimeNum.setText("1");
		if (currentAdjust instanceof AddQuota) {

			addQuota = (AddQuota) adjust;

			QuotaDataModel model = QuotaDetailUtil.queryQuotaDetail(addQuota.getSpec(), addQuota.getCode());
			if (model == null) {
				return;
			}
			setEntity2Control(model);

			String num = StringUtil.formatDecimalByDef(addQuota.getValue());
			// The sign of the multiple carries the operator. A stored value of 2 with operator "-"
			// is shown as "-2", and a value that is already negative is shown unchanged.
			if (StringUtil.sameStr("-", addQuota.getOperator())) {
				if (num.startsWith("-")) {
					txtTimeNum.setText(num);
				} else {

					txtTimeNum.setText("-" + num);
				}
			} else {
				txtTimeNum.setText(num);
			}

		} else {
			addQuota = null;
		}

	}

	@Override
	public Composite getCurrentComposite() {
		return null;
	}

	@Override
	public boolean modifyAdjust(String remark) {
		// No adjustment is selected, so a new one is appended instead.
		if (adjIndex == -1) {
			return addAdjust(remark);
		}

		if (!validate()) {
			return false;
		}

		// addQuota is null when the selected adjustment is not an AddQuota; getAdjExpr then
		// creates one.
		String adjExpr = getAdjExpr(addQuota, remark);
		adjExpr = QuotaDetailUtil.replaceAdjust(adjExpr, currentAdjust);

		Result result = execute(
				new QuotaDetailCommand(quota, adjExpr, QuotaDetailUtil.getDescription(adjExpr, quota), adjIndex));
		return result.success();
	}

	@Override
	public boolean addAdjust(String remark) {
		if (!validate()) {
			return false;
		}

		AddQuota addQuota = new AddQuota();
		String adjExpr = getAdjExpr(addQuota, remark);
		Result result = execute(new QuotaDetailCommand(quota, adjExpr, genDesciption(), -1));
		return result.success();
	}

	/**
	 * Writes the code, the signed multiple, the operator derived from that sign, the remark and
	 * spec onto the AddQuota, then returns its expression. For example, -2 gives value -2 with
	 * operator "-".
	 */
	private String getAdjExpr(AddQuota addQuota, String remark) {
		if (addQuota == null) {
			addQuota = new AddQuota();
		}

		addQuota.setCode(txtQuotaCode.getText());
		addQuota.setValue(Double.valueOf(txtTimeNum.getText()));
		addQuota.setOperator(getOperator());
		addQuota.setRemark(remark);
		addQuota.setSpec(spec);

		return addQuota.toExpr();
	}

	/**
	 * Uses the absolute multiple because the add or subtract word already carries the sign. A
	 * multiple of -2 gives the subtract word followed by [code*2].
	 */
	private String genDesciption() {
		String description = "定额 " + quota.getName();

		if (StringUtil.sameStr("+", getOperator())) {
			description += " 加";
		} else {
			description += " 减";
		}
		double num = Double.valueOf(txtTimeNum.getText());

		description += "[" + txtQuotaCode.getText() + "*" + StringUtil.formatDecimalByDef(Double.valueOf(Math.abs(num))) + "]";

		return description;
	}

	/**
	 * Values at or above 1e-07 count as adding; zero and anything smaller, including 1e-08, count
	 * as subtracting.
	 */
	private String getOperator() {
		double value = Double.valueOf(txtTimeNum.getText());
		if (value >= 1e-07) {
			return "+";
		} else {
			return "-";
		}
	}

	/**
	 * Checks, in order, that the multiple is numeric, that the cloud library is not chosen, that a
	 * library and code are set, and that the code exists in that library. This means only numeric
	 * text reaches the Double.valueOf calls in getAdjExpr, genDesciption and getOperator.
	 */
	private boolean validate() {
		if (!NumberUtil.isDouble(txtTimeNum.getText())) {
			DialogAssistant.openInfomation("请输入倍数！");
			return false;
		}

		String specName = quotaDBComposite.getSelect();

		if (StringUtil.sameStr("云定额库", specName)) {
			DialogAssistant.openInfomation("云定额不允许叠加");
			return false;
		}

		if (StringUtil.isEmpty(specName) || StringUtil.isEmpty(txtQuotaCode.getText())) {
			openInformation("请选择叠加的定额！");
			return false;
		} else {
			String quotaSpecCode = QuotaDefSingleton.getQuotaDBCode(specName);
			QuotaDataModel model = QuotaDetailUtil.queryQuotaDetail(quotaSpecCode, txtQuotaCode.getText());
			if (null == model) {
				openInformation("定额【" + txtQuotaCode.getText() + "】在定额库【" + specName + "】中不存在！");
				return false;
			}

			return true;
		}
	}
}
