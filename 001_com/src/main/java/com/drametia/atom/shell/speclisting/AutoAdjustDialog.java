/*
 * Builds a borderless, non-blocking popup where the user enters auto-adjustment amounts for one
 * quota and, when the quota has exactly one concrete material, a concrete specification.
 * createDialogArea lays out one row per adjustment and collects their input boxes in textList.
 * That order drives both Enter-key focus and the order of values read in okPressed. okPressed
 * parses the boxes, executes an AutoAdjustQuotaCommand and refreshes the listing grid if one was
 * set. When the shell is deactivated it is moved off screen and its references cleared, unless
 * canClose was set false by a rejected entry.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.extend.conversion.AdjustGenerator;
import com.drametia.atom.shell.command.quota.AutoAdjustQuotaCommand;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 自动换算对话框
 */
public class AutoAdjustDialog extends CommonDialog {

	/**
	 * Screen position given by the caller; when null, getInitialLocation falls back to the default
	 * placement.
	 */
	private Point point;
	private Quota quota;
	/**
	 * Adjustments already passed through AdjustGenerator.transform; one input row is built per
	 * entry.
	 */
	private List<AutoAdjustDataModel> adjusts;

	@Override
	public boolean close() {
		// References are dropped before the shell closes, so the closed dialog holds no quota,
		// grid or materials.
		quota=null;
		listingGridComposite=null;
		concreteMaterials=null;
		adjusts=null;
		return super.close();
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	/**
	 * Input boxes in creation order, matching the order of adjusts; the Enter listeners and
	 * getUserInputs both rely on this order.
	 */
	private List<Text> textList = new ArrayList<>();
	private ListingGridComposite listingGridComposite;
	private List<Material> concreteMaterials;
	/**
	 * Stays null when no concrete part is built, and okPressed then passes null as the concrete
	 * text.
	 */
	private Text txtConcrete;

	// 回车键监听，监听自动换算Dialog的输入框输入
	private KeyListener enterKeyListener = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.character == '\r') {
				// Enter moves focus to the next box, and on the last box it applies the
				// adjustment. With three boxes, Enter in the third calls okPressed.
				int index = textList.indexOf(e.widget);
				if (index == textList.size() - 1) {
					okPressed();
				} else {
					textList.get(index + 1).setFocus();
				}
			}
		}
	};

	// 输入框获得焦点时全选内容
	private FocusAdapter focusAdapter = new FocusAdapter() {
		public void focusGained(FocusEvent e) {
			if (e.widget instanceof Text) {
				((Text) e.widget).selectAll();
			}
			super.focusGained(e);
		}
	};

	/**
	 * 输入框只能输入数字或小数点
	 */
	private VerifyListener verifyListener = new VerifyListener() {
		public void verifyText(VerifyEvent e) {
			char c = e.character;
			Text text = (Text) e.widget;
			if (c == '\b') // 支持退格
				return;
			// Accepts digits, backspace and a single decimal point. A dot typed when the text
			// already holds one is rejected, as is any other character.
			if (c < '0' || c > '9') {
				if (c != '.' || text.getText().indexOf(".") >= 0) {
					e.doit = false;
					return;
				}
			}
		}
	};

	private Button infoBtn;

	protected AutoAdjustDialog(Shell parentShell, List<AutoAdjustDataModel> adjusts, List<Material> concreteMaterials,
			Quota quota) {
		// Opens without blocking and without trim, so it is placed through setPoint and dismissed
		// through OK, Cancel or deactivation.
		super(parentShell);
		setBlockOnOpen(false);
		setShellStyle(SWT.BORDER | SWT.NO_TRIM);
		this.adjusts = AdjustGenerator.transform(adjusts, quota);
		this.concreteMaterials = concreteMaterials;
		this.quota = quota;
	}

	// 提取混凝土规格号
	private String parseCtype(String ctype) {
		// Returns strength, a comma, the gravel code and the particle size, or an empty string
		// when nothing can be read. For specs where is17Type holds, the first character of the SLS
		// value is the code and the rest is the size, so S20 splits into S and 20. Other specs are
		// read from the map from ConcreteAdjustDealer, and missing parts count as empty.
		if (StringUtil.isStringEmptyOrNull(ctype))
			return "";
		String strStren;
		String strSLS;
		String strLJ;
		if (ConcreteAdjustUtil.is17Type(ctype)) {
			strStren = ConcreteAdjustUtil.getConStrength(ctype);
			strSLS = ConcreteAdjustUtil.getSLS(ctype);
			strLJ = "";

			if (StringUtil.isStringEmptyOrNull(strSLS)) {
				strLJ = "";
			} else {
				strLJ = strSLS.substring(1, strSLS.length());
				strSLS = strSLS.substring(0, 1);
			}
		} else {
			ConcreteAdjustDealer instance = ConcreteAdjustDealer.getInstance();
			Tuple<String, HashMap<String, String>> pareseMateCtype = instance.pareseMateCtype(ctype);
			if (pareseMateCtype == null)
				return "";
			HashMap<String, String> ctypeMap = pareseMateCtype.right();

			strSLS = ctypeMap.get("碎砾石");
			strStren = ctypeMap.get("砼强度");
			strLJ = ctypeMap.get("粒径");

			strSLS = strSLS == null ? "" : ConcreteAssistant.getSLSCode(strSLS);
			strStren = strStren == null ? "" : strStren;
			strLJ = strLJ == null ? "" : strLJ;
			if (StringUtil.isStringEmptyOrNull(strLJ) && StringUtil.isStringEmptyOrNull(strStren)
					&& StringUtil.hasEmpty(strSLS))
				return "";
		}
		return String.format("%s,%s%s", strStren, strSLS, strLJ);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		// Releasing the mouse on the dialog body applies the adjustment, just as the OK button
		// does.
		container.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				okPressed();
			}
		});

		Label lblQName = new Label(container, SWT.NONE);
		lblQName.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
		lblQName.setText(StringUtil.getStringWhetherNull(quota.getName()));
		lblQName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblSeparator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The concrete part appears only for exactly one concrete material, and its title shows
		// that material's parsed spec.
		if (canAutoConcreteAdjust(concreteMaterials)) {
			String parseCtype = parseCtype(concreteMaterials.get(0).getCType());
			createConcretePart(
					createGroup(container, "自动砼换算    当前砼规格：" + parseCtype, 1, 1, 3));
		}
		
		// Four columns per row: name, input box, unit and limit notice.
		if (!CollectionUtil.isEmpty(adjusts)){
			createTextAndInput(createGroup(container, "自动换算", 1, 1, 4));
		}
			
		
		ceateInfoArea(container);
		return container;
	}

	private void ceateInfoArea(Composite container) {
		infoBtn = new Button(container, SWT.CHECK);
		GridDataFactory.fillDefaults().indent(20, 0).applyTo(infoBtn);
		infoBtn.setText("显示换算提示框");
		// Starts from the global isShowInfoDialog setting, true when unset; okPressed writes the
		// choice back.
		infoBtn.setSelection(GlobalParams.getParams().getBoolParam("isShowInfoDialog", true));
	}

	private boolean canAutoConcreteAdjust(List<Material> concreteMaterials) {
		if (!CollectionUtil.isEmpty(concreteMaterials) && concreteMaterials.size() == 1)
			return true;
		return false;
	}

	private Group createGroup(Composite parent, String title, int colSpan, int rowSpan, int column) {
		Group grp = new Group(parent, SWT.NONE);
		grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, colSpan, rowSpan));
		grp.setLayout(new GridLayout(column, false));
		grp.setText(title);
		return grp;
	}

	private void createConcretePart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		cmpContainer.setLayout(gridLayout);
		cmpContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Label lblConcrete = new Label(cmpContainer, SWT.NONE);
		lblConcrete.setText("砼换算");
		txtConcrete = new HTipText(cmpContainer, SWT.BORDER | SWT.SINGLE, "");
		txtConcrete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		txtConcrete.addFocusListener(focusAdapter);
		// Enter here moves to the first adjustment box, or applies at once when there are none.
		// textList is read at key time, after the rows exist.
		txtConcrete.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character == '\r') {
					if (CollectionUtil.isEmpty(textList)) {
						okPressed();
					} else {
						textList.get(0).setFocus();
					}
				}
			}
		});

		Label lblSpace = new Label(cmpContainer, SWT.NONE);
		lblSpace.setText("　");

		// 添加提示文字
		Label lblNotify = new Label(cmpContainer, SWT.NONE);
		lblNotify.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		lblNotify.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
		lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));
		lblNotify.setText("其中C表示砼强度，L/S表示砾石/碎石，L/S后的数值表示粒径。");
	}

	private boolean createTextAndInput(Composite parent) {
		if (CollectionUtil.isEmpty(adjusts)) {
			return false;
		}
		for (AutoAdjustDataModel adjust : adjusts) {
			Label lblAdjName = new Label(parent, SWT.NONE);
			String adjName = StringUtil.getStringWhetherNull(adjust.getName());
			adjName = StringUtil.fillLeftString(adjName, '　', 3);
			lblAdjName.setText(adjName);

			Text txtTime = new Text(parent, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);

			// A value entered earlier is shown again. Otherwise the base amount gets two decimals
			// with trailing zeros removed, so 2.50 becomes 2.5 and 3.00 becomes 3.
			if (adjust.getInput() == null) {
				txtTime.setText(String.format("%.2f", adjust.getBaseAmount()).replaceAll("\\.0+$", "")
						.replaceAll("(\\.[^0]*)0+$", "$1"));
			} else
				txtTime.setText(adjust.getInput());
			txtTime.selectAll();
			txtTime.addKeyListener(enterKeyListener);
			// Added after setText, because this listener rejects changes whose character is not a
			// digit, backspace or first dot.
			txtTime.addVerifyListener(verifyListener);
			txtTime.addFocusListener(focusAdapter);

			textList.add(txtTime);
			txtTime.setLayoutData(new GridData(50, SWT.DEFAULT));

			Label lblUnit = new Label(parent, SWT.NONE);
			lblUnit.setText(StringUtil.getStringWhetherNull(adjust.getUnit()));

			Label lblNotice = new Label(parent, SWT.NONE);

			Double max = adjust.getMax();
			Double min = adjust.getMin();
			String showMax = "";
			String showMin = "";
			// A limit is shown only when present and above 1e-7, so zero or negative limits
			// produce no text.
			if (!StringUtil.isEmpty(max) && max > 1e-7) {
				showMax = "最大值：" + StringUtil.formatDecimalByDef(max);
			}
			if (!StringUtil.isEmpty(min) && min > 1e-7) {
				showMin = "，最小值：" + StringUtil.formatDecimalByDef(min);
			}
			String expr = String.format("%s%s", showMax, showMin);
			lblNotice.setText(expr);
			lblNotice.setForeground(ColorUtils.COLOR_BLUE);
		}
		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is the default, so Enter is left to the text key listeners.
		super.createButton(parent, IDialogConstants.OK_ID, " 换   算 ", false);
		super.createButton(parent, IDialogConstants.CANCEL_ID, " 取  消 ", false);

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		/**
		 * 窗口失去激活时，若允许关闭则移出屏幕并置资源为null
		 */
		newShell.addListener(SWT.Deactivate, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// While canClose is false after a rejected entry, deactivation leaves the dialog
				// in place with its data.
				if (!canClose)
					return;
				// The shell is moved off screen instead of being closed, and its data references
				// are cleared.
				getShell().setLocation(-1000, -1000);
				point = null;
				quota = null;
				adjusts = null;
				textList = null;
			}
		});
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		if (point != null) {
			return point;
		}
		return super.getInitialLocation(initialSize);
	}

	/**
	 * Set false when okPressed refuses empty input, so the deactivation while the message box
	 * shows does not hide the dialog. It is set back to true on a successful OK or a cancel.
	 */
	boolean canClose=true;
	@Override
	protected void okPressed() {
		List<Double> userInputs = getUserInputs();
		
		// The entry is refused only when no box parses and adjustments exist. If some boxes parse,
		// the rest are simply missing from userInputs.
		if(CollectionUtil.isEmpty(userInputs)&&!CollectionUtil.isEmpty(adjusts)){
			canClose=false;
			DialogAssistant.openInfomation("输入不能为空！");
			return ;
		}
		canClose=true;
		GlobalParams.getParams().setBoolParam("isShowInfoDialog", infoBtn.getSelection());
		String conText = null;
		if (txtConcrete != null && !txtConcrete.isDisposed()) {
			conText = txtConcrete.getText();
		}
			
		// The box count is passed alongside the parsed values because userInputs can be shorter
		// than textList. This must run before super.okPressed, whose close clears quota, adjusts
		// and materials.
		execute(new AutoAdjustQuotaCommand(quota, concreteMaterials, conText, adjusts, userInputs, textList.size()));
		// The grid's selection is cleared, it is refreshed, focus returns to it and its observers
		// are notified.
		if (listingGridComposite != null) {
			GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
			gridTreeViewer.getGrid().deselectAll();
			gridTreeViewer.refresh();
			gridTreeViewer.getGrid().setFocus();
			listingGridComposite.updateObservers();
		}
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		if (listingGridComposite != null) {
			listingGridComposite.getGridTreeViewer().getGrid().setFocus();
			listingGridComposite.updateObservers();
		}
		
		super.cancelPressed();
		// Reset after the base cancel handling so a later deactivation can hide the dialog again.
		canClose=true;
	}

	private List<Double> getUserInputs() {

		// Reads the boxes in order and skips any text that does not parse as a number, such as an
		// empty box or a lone dot. Boxes 2, empty and 1.5 give [2.0, 1.5].
		List<Double> inputs = new ArrayList<>();
		for (Text text : textList) {
			try {
				inputs.add(Double.valueOf(text.getText()));
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return inputs;
	}

	public void setListingGridComposite(ListingGridComposite listingGridComposite) {
		this.listingGridComposite = listingGridComposite;
	}


}
