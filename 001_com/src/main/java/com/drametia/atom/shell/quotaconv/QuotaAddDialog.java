/*
 * Dialog for stacking another quota onto an existing one. It shows the original quota read-only
 * and lets the user pick a second quota, either by typing its number against a chosen quota
 * library or through a reused QuotaSelectDialog that calls back into insertSelection. Both routes
 * go through setEntity2Control, which fills the name and unit fields and records the spec that
 * later goes into the stacking expression. The add button builds a signed expression and a
 * readable description from the multiplier, runs them as a QuotaAddCommand, notifies the
 * container's quota-convert observers and closes the dialog.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.command.quota.QuotaAddCommand;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.CloudQuotaModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
  * 类名称: QuotaAddDialog<br>
  * 类描述: 定额叠加对话框 <br>
  */
public class QuotaAddDialog extends CommonDialog implements ISelectionDialogReceiver {
	/** 提供定额换算观察者的容器 */
	private GrpListingComposite observerContainer;

	/**
	 * Stored from the constructor; no other shown member reads it.
	 */
	private ListingGridComposite listingGridComposite;

	/** 原始定额 */
	private Quota quota;

	/** 定额选择窗体 */
	private QuotaSelectDialog dialog;

	/** 请选的定额名称 */
	private Text name_txt;

	/** 选定定额的单位 */
	private Text unit_txt;

	/** 选择定额倍数的数字输入框 */
	private Text timeNumber_txt;

	/** 定额编号textbox */
	private Text txtQuotaNumber;

	/** 定额库下拉列表组件 */
	private QuotaDBComposite quotaDBComposite;

	/** 引用的定额编号的规格 */
	private String spec;
	
	/**
	 * Created once in the constructor and used by reQueryQuota to look up a quota by library code
	 * and number.
	 */
	private IQuotaService quotaService;
	
	/**
	 * Kept in a field so setEntity2Control can detach it while writing the number box and reattach
	 * it afterwards.
	 */
	private ModifyListener modifyListener;

	/**
	 * QuotaAddDialog构造函数
	 * 
	 * @param observerContainer
	 * @param listingGridComposite
	 * @param quota
	 */
	public QuotaAddDialog(GrpListingComposite observerContainer, ListingGridComposite listingGridComposite, Quota quota) {
		// The dialog is parented to the active workbench window's shell, so a workbench window
		// must be active when it is constructed.
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		quotaService = ServiceFactory.createService(IQuotaService.class);
		this.observerContainer = observerContainer;
		this.quota = quota;
		this.listingGridComposite = listingGridComposite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.TrayDialog#createDialogArea(org.eclipse.swt.
	 * widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The dialog area has three stacked parts: the original quota group, the selected quota
		// group and a right-aligned bar with this dialog's own buttons.
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());

		Group group = new Group(container, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setLayout(new GridLayout(3, false));
		group.setText("原始定额");
		createArea1(group);

		Group group1 = new Group(container, SWT.NONE);
		group1.setLayoutData(new GridData(GridData.FILL_BOTH));
		group1.setLayout(new GridLayout(6, false));
		group1.setText("所选定额");
		createArea2(group1);

		Composite buttonBar = new Composite(container, SWT.NONE);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.END;
		buttonBar.setLayoutData(gridData);
		buttonBar.setLayout(new GridLayout(2, true));
		createButtonArea(buttonBar);
		return container;
	}

	/**
	 * Every field here is read-only and filled from the original quota; null code, name or library
	 * leaves that field blank.
	 */
	private void createArea1(Composite container) {
		Label lblNumber = new Label(container, SWT.NONE);
		lblNumber.setText("编号");

		Text txtQuotaType = new Text(container, SWT.BORDER);
		txtQuotaType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtQuotaType.setEditable(false);
		if (quota.getQuotaDef() != null) {
			String quotaName = QuotaDefSingleton.getQuotaDBName(quota.getQuotaDef());
			txtQuotaType.setText(quotaName == null ? "" : quotaName);
		}

		Text txtQuotaCode = new Text(container, SWT.BORDER);
		txtQuotaCode.setEditable(false);
		txtQuotaCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (quota.getCode() != null) {
			txtQuotaCode.setText(quota.getCode());
		}

		Label lblQuotaName = new Label(container, SWT.NONE);
		lblQuotaName.setText("名称");

		Text txtQuotaName = new Text(container, SWT.BORDER | SWT.MULTI);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		txtQuotaName.setLayoutData(gridData);
		txtQuotaName.setEditable(false);
		if (quota.getName() != null) {
			txtQuotaName.setText(quota.getName());
		}
	}

	/**
	 * Runs on each edit of the number box and on each library change. Any number shorter than 3
	 * characters after trimming, such as "1-", clears the selected quota's fields instead of
	 * querying.
	 */
	private void reQueryQuota(String quotoDBName) {
		String quotaNumber = txtQuotaNumber.getText();
		if (quotaNumber == null || quotaNumber.trim().length() < 3) {

			clearQuotaAddComp();
		} else {
			String quotaSpecCode = QuotaDefSingleton.getQuotaDBCode(quotoDBName);
			// A null result leaves the fields as they are, so a number that matches nothing keeps
			// showing the last match.
			QuotaDataModel quotaDataModel = quotaService.queryQuotaDetail(quotaSpecCode, quotaNumber);
			if (null != quotaDataModel) {
				setEntity2Control(quotaDataModel);
				// Puts the caret at the end, because the number box may have been rewritten, for
				// example with a trailing L removed.
				txtQuotaNumber.setSelection(txtQuotaNumber.getText().length());
			}
		}
	}

	private void createArea2(Composite container) {
		Label number = new Label(container, SWT.NONE);
		number.setText("编号");
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		// Overrides the library combo's change hook so that switching libraries re-queries the
		// typed number in the new library.
		quotaDBComposite = new QuotaDBComposite(container, SWT.NONE) {
			@Override
			public void doSelectionChange() {
				reQueryQuota(getSelect());
			}
		};
		quotaDBComposite.setLayoutData(gridData);
		quotaDBComposite.setInput(QuotaDefSingleton.getAllQuotaSpecs());

		txtQuotaNumber = new Text(container, SWT.BORDER);
		txtQuotaNumber.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String select = quotaDBComposite.getSelect();
				reQueryQuota(select);
			}
		};
		txtQuotaNumber.addModifyListener(modifyListener);

		Button btnSelect = new Button(container, SWT.NONE);
		btnSelect.setText(" 选择(&Q)");
		btnSelect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openQuotaSelectDialog();
			}
		});

		Label name = new Label(container, SWT.NONE);
		name.setText("名称");
		name_txt = new Text(container, SWT.BORDER | SWT.MULTI);
		name_txt.setEditable(false);
		GridData gridData1 = new GridData(GridData.FILL_BOTH);
		gridData1.horizontalSpan = 5;
		name_txt.setLayoutData(gridData1);

		Label unit = new Label(container, SWT.NONE);
		unit.setText("单位");

		unit_txt = new Text(container, SWT.BORDER);
		unit_txt.setEditable(false);
		unit_txt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label multi = new Label(container, SWT.NONE);
		multi.setText("×");

		timeNumber_txt = new Text(container, SWT.BORDER);
		timeNumber_txt.setText("1");
		timeNumber_txt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label tip = new Label(container, SWT.NONE);
		tip.setText("倍  (负值为扣除)");
		GridData gridData2 = new GridData();
		gridData2.horizontalSpan = 2;
		tip.setLayoutData(gridData2);

		// Preselects the original quota's library so that a number typed straight away is looked
		// up in it.
		if (quota.getQuotaDef() != null) {
			String quotaName = QuotaDefSingleton.getQuotaDBName(quota.getQuotaDef());
			if (quotaName != null) {
				quotaDBComposite.selectItem(quotaName);
			}
		}
	}

	/**
	 * 打开定额选择窗口
	 */
	private void openQuotaSelectDialog() {
		// The selection dialog is created once and reused. It gets the current library's spec code
		// and the quota only when a library is selected; otherwise it keeps its earlier settings.
		if (dialog == null) {
			dialog = new QuotaSelectDialog(this, quota);
		}
		String item = quotaDBComposite.getSelect();
		if (item != null && !item.isEmpty()) {
			String specCode = QuotaDefSingleton.getQuotaDBCode(item);
			dialog.setSpecCode(specCode);
			dialog.setQuota(quota);
		}
		dialog.open();
	}

	/**
	 * 叠加区域的按钮组合
	 * 
	 * @param parent
	 */
	private void createButtonArea(Composite parent) {
		Button add = new Button(parent, SWT.NONE);
		add.setText(" 叠  加(&A) ");
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (quota == null) {
					return;
				}

				String select = quotaDBComposite.getSelect();
				// A quota from the cloud library is rejected before any expression is built.
				if (StringUtil.sameStr("云定额库", select)) {
					DialogAssistant.openInfomation("云定额不允许叠加");
					return;
				}
				String adjExpr = "";
				String description = "定额 " + quota.getName();
				double num = 1.0D;
				// Text that does not parse as a double shows a prompt and builds nothing.
				try {
					num = Double.valueOf(timeNumber_txt.getText()).doubleValue();
				} catch (Exception e1) {
					DialogAssistant.openInfomation("请输入数字");
					return;
				}

				// The sign goes only into the expression prefix and the description word (加 or 减),
				// and the multiplier is later written as its absolute value. The text "NaN" parses
				// but fails both tests, so it reaches the final branch and returns silently.
				if (num >= 0.0D) {
					adjExpr = adjExpr + "+";
					description = description + " 加";
				} else if (num < 0.0D) {
					adjExpr = adjExpr + "-";
					description = description + " 减";
				} else {
					return;
				}

				if ((select.isEmpty()) || (txtQuotaNumber.getText() == null) || ("".equals(txtQuotaNumber.getText()))) {
					DialogAssistant.openInfomation("请选择要叠加的定额！");
				} else {
					// For a multiplier of -2 and number 1-1, the code becomes "-[" + spec +
					// "]1-1*" followed by 2 formatted by formatDecimalByDef. The description
					// becomes "定额 <name> 减[1-1*2]", with 2 in the same formatted form.
					adjExpr = adjExpr + "[" + spec + "]" + txtQuotaNumber.getText();
					adjExpr = adjExpr + "*" + StringUtil.formatDecimalByDef(Double.valueOf(Math.abs(num)));

					description = description + "[" + txtQuotaNumber.getText() + "*" + StringUtil.formatDecimalByDef(Double.valueOf(Math.abs(num))) + "]";
					String code = adjExpr;

					// A failed command only shows a message. The fields are still cleared, the
					// observers updated and the dialog closed with OK either way.
					if (!QuotaAddDialog.this.execute(new QuotaAddCommand(quota, code, description)).success()) {
						DialogAssistant.openInfomation("换算出错");
					}
					clearQuotaAddComp();
					observerContainer.getQuotaConvertObservers().updateObservers();
					okPressed();
				}
			}
		});

		Button close = new Button(parent, SWT.NONE);
		close.setText(" 关  闭(&C) ");
		close.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets Cancel as the return code before closing, because this button takes the
				// place of the standard button bar.
				setReturnCode(Window.CANCEL);
				close();
			}
		});
	}

	/**
	 * 清空所选定额的单位和名称，倍数恢复为1
	 */
	private void clearQuotaAddComp() {
		unit_txt.setText("");
		name_txt.setText("");
		timeNumber_txt.setText("1");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 290);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("定额叠加");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Returning null drops the standard OK/Cancel bar; createButtonArea supplies this dialog's
	 * buttons instead.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		return null;
	}

	@Override
	public Composite getCurrentComposite() {
		return null;
	}

	@Override
	public int insertSelection(Object element, OperationType operationType) {
		if (element instanceof QuotaDataModel) {
			QuotaDataModel quotaDataModel = (QuotaDataModel) element;
			setEntity2Control(quotaDataModel.getNumber(), quotaDataModel.getName(), quotaDataModel.getSpec(), quotaDataModel.getUnit());
			return 0;
		} else if (element instanceof CloudQuotaModel) {
			CloudQuotaModel cloudQuotaModel = (CloudQuotaModel) element;
			// Cloud quotas have no spec of their own, so the cloud library label is passed in its
			// place.
			setEntity2Control(cloudQuotaModel.getNumber(), cloudQuotaModel.getName(), "云定额库", cloudQuotaModel.getUnit());
			return 0;
		}
		dialog.close();
		return -1;
	}

	/**
	 * 将传送过来的编号、规格、名称、单位传送到控件上
	 * 
	 * @param qCode
	 *            定额编号
	 * @param qName
	 *            定额名称
	 * @param modelSpec
	 *            所选单据规格
	 * @param unit
	 *            定额单位
	 */
	private void setEntity2Control(String qCode, String qName, String modelSpec, String unit) {
		// When a spec is present, one trailing L or l is removed from the number, so "1-23L"
		// becomes "1-23". The spec is recorded even when it later proves to have no library name.
		if (!StringUtil.isStringEmptyOrNull(modelSpec)) {
			if (qCode != null && qCode.toUpperCase().lastIndexOf("L") == qCode.length() - 1) {
				qCode = qCode.substring(0, qCode.length() - 1);
			}
		}
		spec = modelSpec;
		String specName = QuotaDefSingleton.getQuotaDBName(modelSpec);
		if ((specName != null) && (specName.length() > 0)) {
			// The listener is detached so that writing the number does not fire reQueryQuota and
			// start a second lookup from inside this one.
			txtQuotaNumber.removeModifyListener(modifyListener);
			txtQuotaNumber.setText(qCode);
			txtQuotaNumber.addModifyListener(modifyListener);
			unit_txt.setText(unit);
			name_txt.setText(qName);
			quotaDBComposite.setComboText(specName);
		} else {
			clearQuotaAddComp();
		}
	}

	/**
	 * Same filling rules as the four-argument overload, applied to a queried QuotaDataModel;
	 * reQueryQuota is its only caller.
	 */
	private void setEntity2Control(QuotaDataModel quotaDataModel) {
		String qCode = quotaDataModel.getNumber();
		String qName = quotaDataModel.getName();
		if ((quotaDataModel.getSpec() != null) && (quotaDataModel.getSpec().length() > 0) && (qCode != null) && (qCode.toUpperCase().lastIndexOf("L") == qCode.length() - 1)) {
			qCode = qCode.substring(0, qCode.length() - 1);
		}
		spec = quotaDataModel.getSpec();
		String specName = QuotaDefSingleton.getQuotaDBName(spec);
		if ((specName != null) && (specName.length() > 0)) {
			txtQuotaNumber.removeModifyListener(modifyListener);
			txtQuotaNumber.setText(qCode);
			txtQuotaNumber.addModifyListener(modifyListener);
			unit_txt.setText(quotaDataModel.getUnit());
			name_txt.setText(qName);
			quotaDBComposite.setComboText(specName);
		} else {
			clearQuotaAddComp();
		}
	}

	@Override
	public boolean close() {
		return super.close();
	}

}
