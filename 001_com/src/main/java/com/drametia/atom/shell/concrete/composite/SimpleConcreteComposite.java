/*
 * Lets the user swap one concrete material in a quota for another that differs only in strength,
 * aggregate size or stone kind. Building the panel fills the combo from the quota's concrete
 * materials. Parsing the selected material's cType then fills strStren, strLJ, strSLS and
 * sometimes ctypeMap. Those values go into the text fields and radios, and doQueryMaterial lists
 * matching candidates from IMaterialService. Editing a field or switching a radio runs the query
 * again. doAdjustConcrete turns the chosen candidate into quota commands, and status text is
 * pushed to registered INotifyMsgChangeListener objects.
 */
package com.drametia.atom.shell.concrete.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.conversion.ConversionProcessor;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.command.quota.QuotaConcreteAdjustCommand;
import com.drametia.atom.shell.concrete.dialog.INotifyMsgChangeListener;
import com.drametia.atom.shell.concrete.dialog.INotifyMsgProvider;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * 精简模式下砼换算界面
 */
public class SimpleConcreteComposite extends CommandComposite implements INotifyMsgProvider {
	/**
	 * Shown in lblMsg and sent to listeners when the parsed cType yields no strength, size or
	 * stone kind, so canAdjust is false.
	 */
	private static final String UNABLE_ADJUST = "精简模式下无法对该材料进行砼换算，请切换到完整模式执行砼换算。";
	private Combo cmbOldMates; // 现有定额下料选择下拉框
	private Text txtStren; // 砼强度
	private Text txtLJ; // 粒径
	private Button btnSS; // 碎石
	private Button btnLS; // 砾石
	private List<Material> concreteMaterials; // 选择后定额中所有砼相关材料
	private String strStren; // 砼强度
	private String strLJ; // 粒径
	private String strSLS; // 碎石，砾石
	/**
	 * Set only on the non-17 path; left is handed back to genMateCType as the base cType, right is
	 * the spec map.
	 */
	private Tuple<String, HashMap<String, String>> mateCtype;
	/**
	 * Same map object as mateCtype.right(), so doMateSpecChange edits the parsed result in place
	 * before genMateCType reads it.
	 */
	private HashMap<String, String> ctypeMap;
	private Quota quota;
	private Label lblMsg;
	private org.eclipse.swt.widgets.List lstFindMates; // 查找到的相关砼材料
	private MaterialDataModel replaceMateDataModel; // 选中的替换砼材料
	private List<MaterialDataModel> queryMaterialDataModels;
	/**
	 * Set by pareseMateCtype; picks the query path in queryMatebyUICType and gates mortar
	 * auto-matching in doAdjustConcrete.
	 */
	private boolean is17Type;
	/**
	 * Raw cType of the selected material, used as the template that the 17 path rewrites.
	 */
	private String curCType;// 现有砼材料的cType

	public SimpleConcreteComposite(Composite parent, Quota quota, List<Material> concreateMates, int style) {
		super(parent, style);
		this.quota = quota;
		// Stored before the widgets are built because createSimpleConcretePart reads
		// concreteMaterials through setMaterial.
		this.concreteMaterials = concreateMates;
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		createSimpleConcretePart(this);
	}

	private void createSimpleConcretePart(Composite parent) {
		// 原材料选择
		Label lblOldMate = new Label(parent, SWT.NONE);
		lblOldMate.setText("原材料");
		cmbOldMates = new Combo(parent, SWT.READ_ONLY);
		cmbOldMates.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// 砼强度，粒径及碎石砾石
		Composite cmpConcreteSpec = new Composite(parent, SWT.NONE);
		cmpConcreteSpec.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		// Five columns: strength label, strength text, size label, size text, then the radio
		// composite.
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		cmpConcreteSpec.setLayout(gridLayout);
		Label lblStren = new Label(cmpConcreteSpec, SWT.NONE);
		lblStren.setText("砼 (C)");
		txtStren = new Text(cmpConcreteSpec, SWT.BORDER);
		txtStren.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label lblLJ = new Label(cmpConcreteSpec, SWT.NONE);
		lblLJ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLJ.setText("粒径(φ)");
		txtLJ = new Text(cmpConcreteSpec, SWT.BORDER);
		txtLJ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Composite cmpSLS = new Composite(cmpConcreteSpec, SWT.NONE);
		GridLayout cmpSLs = new GridLayout(1, false);
		cmpSLs.marginHeight = 0;
		cmpSLs.verticalSpacing = 0;
		cmpSLS.setLayout(cmpSLs);

		// Both radios share cmpSLS, so SWT keeps them mutually exclusive.
		btnSS = new Button(cmpSLS, SWT.RADIO);
		btnSS.setText("碎石");

		btnLS = new Button(cmpSLS, SWT.RADIO);
		btnLS.setText("砾石");

		Label lblReplace = new Label(parent, SWT.WRAP);
		lblReplace.setText("替换为");

		lstFindMates = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 26;
		lstFindMates.setLayoutData(data);
		lstFindMates.setForeground(ResourceManager.getColor(0x00, 0x00, 0xFF));
		lstFindMates.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));

		Composite cmp = new Composite(parent, SWT.NONE);
		cmp.setLayout(LayOutUtil.createFillGridLayout(2));
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnAutoMatchSNCtype = new Button(cmp, SWT.CHECK);
		btnAutoMatchSNCtype.setText("自动调整同配比砂浆");
		// Starts from the global parameter, and the listener writes each toggle back, so the
		// setting outlives this panel.
		btnAutoMatchSNCtype.setSelection(GlobalParamsUtils.isAutoMatchSNCtype());
		btnAutoMatchSNCtype.addSelectionListener(buildAutoMatchListener());

		lblMsg = new Label(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		layoutData.verticalIndent = 5;
		lblMsg.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
		lblMsg.setForeground(ResourceManager.getColor(0x00, 0x00, 0xFF));
		lblMsg.setLayoutData(layoutData);

		// 加载材料及初始化材料信息
		setMaterial(concreteMaterials);
		// setMaterial already loaded index 0; this repeats the load for the combo's current
		// selection. Listeners are attached only afterwards, so the setText calls here do not
		// trigger extra queries.
		doConcreteMaterialChange();
		txtStren.setFocus();
		// 监听器
		addListener2UI();
	}

	private SelectionListener buildAutoMatchListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					GlobalParamsUtils.setAutoMatchSNCtype(button.getSelection());
				}
			}
		};
	}

	private void addListener2UI() {
		txtStren.addFocusListener(txtFocusListener(txtStren));
		// Enter in the strength field jumps to the size field; txtLJ has no key listener of its
		// own.
		txtStren.addKeyListener(txtKeyAdapter(txtLJ));
		// Every change to the text runs a new query, including setText from fillCtypeData once
		// listeners exist.
		txtStren.addModifyListener(queryConcreteMateModifyListener());
		txtLJ.addFocusListener(txtFocusListener(txtLJ));
		txtLJ.addModifyListener(queryConcreteMateModifyListener());
		// One listener serves both radios; it skips the deselect event, so switching runs a single
		// query.
		SelectionListener concreteMateListener = queryConcreteMateSelectionAdapter();
		btnSS.addSelectionListener(concreteMateListener);
		btnLS.addSelectionListener(concreteMateListener);
		cmbOldMates.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doConcreteMaterialChange();
			}
		});

		lstFindMates.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// List rows are built in the same order as queryMaterialDataModels, so the row
				// index is the model index. The placeholder row shown when nothing is found is
				// ignored by the empty check.
				int selectionIndex = lstFindMates.getSelectionIndex();
				if (CollectionUtil.isEmpty(queryMaterialDataModels)) {
					return;
				}
				if (selectionIndex < 0 || selectionIndex >= queryMaterialDataModels.size()) {
					return;
				}
				replaceMateDataModel = queryMaterialDataModels.get(selectionIndex);
			}
		});
	}

	/**
	 * <p>
	 * 设置定额中的砼材料并加载第一个材料的信息
	 * </p>
	 * 
	 * @param materials
	 */
	public void setMaterial(List<Material> materials) {
		// A null or empty list is still stored, but the combo and fields keep their previous
		// contents.
		this.concreteMaterials = materials;
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		cmbOldMates.setItems(getAllMaterialNames());
		cmbOldMates.select(0);
		fillCtypeData(0);// 塞入定额中选择的材料的强度和粒径强度等信息
	}

	private String[] getAllMaterialNames() {
		// Names follow the order of concreteMaterials, which lets doAdjustConcrete index the list
		// by combo position.
		return ConcreteAssistant.getMateNameNSpecInfo(concreteMaterials);
	}

	private void doConcreteMaterialChange() {
		fillCtypeData(cmbOldMates.getSelectionIndex());
	}

	private void fillCtypeData(int index) {
		// Guards the -1 index that getSelectionIndex returns when nothing is selected.
		if (index < 0 || index >= concreteMaterials.size()) {
			return;
		}
		String cType = concreteMaterials.get(index).getCType();
		pareseMateCtype(cType);
		// The field shows strength without the leading C, e.g. "C30" becomes "30".
		txtStren.setText(getShortStrStren(strStren));
		txtLJ.setText(strLJ);
		// Both radios are cleared first; if strSLS matches neither label, neither is set, and
		// getScreeType then reports gravel.
		btnLS.setSelection(false);
		btnSS.setSelection(false);
		if ("碎石".equals(strSLS)) {
			btnSS.setSelection(true);
		} else if ("砾石".equals(strSLS)) {
			btnLS.setSelection(true);
		}
		doQueryMaterial();
	}

	/**
	 * Returns null, never an empty list, when no cType can be built or no material matches.
	 */
	public List<MaterialDataModel> queryMatebyUICType() {
		// 17版通过砼标号查找材料
		if (is17Type) {
			String oldStr = ConcreteAdjustUtil.getConStrength(curCType); // 原定额中砼强度
			String oldSLS = ConcreteAdjustUtil.getSLS(curCType); // 原定额中碎石砾石标识
			String newStrStren = getFullStrStren(txtStren.getText());
			// The stone token is S or L followed by the size text, e.g. crushed stone and size 40
			// gives "S40".
			String newSLS = (getScreeType().equals("碎石") ? "S" : "L") + txtLJ.getText();
			// Suppose curCType held strength "C30" and token "S20", and the user enters 35, 40 and
			// gravel: the first occurrences become "C35" and "L40".
			String newCType = curCType.replaceFirst(oldStr, newStrStren).replaceFirst(oldSLS, newSLS); // 新的砼材料ctype
			IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
			List<MaterialDataModel> materialDataModels = materialService.getMaterialByCType(newCType,
					MateDestUtil.current('S'));
			if (CollectionUtil.isEmpty(materialDataModels)) {
				return null;
			} else {
				return materialDataModels;
			}
		}
		
		// Null until some non-17 cType has parsed successfully.
		if (mateCtype == null) {
			return null;
		}
		// Writes the field values under the same keys pareseMateCtype read, so the generated cType
		// reflects the edits.
		doMateSpecChange("砼强度", getFullStrStren(txtStren.getText()));
		doMateSpecChange("粒径", txtLJ.getText());
		doMateSpecChange("碎砾石", getScreeType());

		ConcreteAdjustDealer dealer = ConcreteAdjustDealer.getInstance();
		String genMateCType = dealer.genMateCType(mateCtype.left(), ctypeMap, CostItemUtil.isAutoSwitchSNZL());
		// An empty generated cType skips the service call.
		if (StringUtil.isStringEmptyOrNull(genMateCType)) {
			return null;
		}
		IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
		List<MaterialDataModel> materialDataModels = materialService.getMaterialByCType(genMateCType,
				MateDestUtil.current('S'));
		if (CollectionUtil.isEmpty(materialDataModels)) {
			return null;
		} else {
			return materialDataModels;
		}

	}

	/**
	 * <p>
	 * 碎石返回“碎石”，砾石返回"砾石"
	 * </p>
	 * 
	 * @return
	 */
	public String getScreeType() {
		// Only the crushed-stone radio is checked, so no selection counts as gravel.
		if (btnSS.getSelection()) {
			return "碎石";
		} else {
			return "砾石";
		}
	}

	private void doMateSpecChange(String type, String value) {
		// No-op before any non-17 cType has parsed.
		if (ctypeMap == null) {
			return;
		}
		ctypeMap.put(type, value);
	}

	public boolean canAdjust() {
		// True if any of the three parsed parts is non-empty; a single known part is enough to
		// allow editing.
		return !StringUtil.isStringEmptyOrNull(strSLS) || !StringUtil.isStringEmptyOrNull(strStren)
				|| !StringUtil.isStringEmptyOrNull(strLJ);
	}

	private void pareseMateCtype(String ctype) {
		// Recorded before the empty check so the 17 path always rewrites the latest cType.
		curCType = ctype;
		if (StringUtil.isStringEmptyOrNull(ctype)) {
			return;
		}

		// 17版通过标号函数获取砼强度、碎砾石和粒径
		is17Type = ConcreteAdjustUtil.is17Type(ctype);
		if (is17Type) {
			strStren = ConcreteAdjustUtil.getConStrength(ctype);
			String sls = ConcreteAdjustUtil.getSLS(ctype);
			// If either part is missing, it returns before field states or the message are
			// touched.
			if (strStren == null || sls == null) {
				return;
			}
			// First character picks the stone kind and the rest is the size: "L40" gives gravel
			// and size "40". Any first letter other than l/L means crushed stone.
			char first = sls.charAt(0);
			strLJ = sls.substring(1);
			strSLS = first == 'l' || first == 'L' ? "砾石" : "碎石";
		} else {
			ConcreteAdjustDealer instance = ConcreteAdjustDealer.getInstance();
			mateCtype = instance.pareseMateCtype(ctype);
			if (mateCtype == null) {
				return;
			}
			ctypeMap = mateCtype.right();
			strSLS = ctypeMap.get("碎砾石");
			strStren = ctypeMap.get("砼强度");
			strLJ = ctypeMap.get("粒径");
			// Missing keys become "" so setText and canAdjust get non-null values.
			strStren = strStren == null ? "" : strStren;
			strLJ = strLJ == null ? "" : strLJ;
			strSLS = strSLS == null ? "" : strSLS;
		}
		// Disables every spec control and broadcasts the message; a later material that parses
		// re-enables them in the else branch.
		if (!canAdjust()) {
			lblMsg.setText(UNABLE_ADJUST);
			txtLJ.setEnabled(false);
			txtStren.setEnabled(false);
			btnSS.setEnabled(false);
			btnLS.setEnabled(false);
			notifyMsgListiner(UNABLE_ADJUST);
		} else {
			lblMsg.setText("");
			txtLJ.setEnabled(true);
			txtStren.setEnabled(true);
			btnSS.setEnabled(true);
			btnLS.setEnabled(true);
			notifyMsgListiner("");
		}
		lblMsg.redraw();
	}

	private void doQueryMaterial() {
		queryMaterialDataModels = queryMatebyUICType();
		if (CollectionUtil.isEmpty(queryMaterialDataModels)) {
			replaceMateDataModel = null;
			// Clearing replaceMateDataModel makes doAdjustConcrete report failure instead of
			// reusing an old candidate.
			lstFindMates.setItems(new String[] { "未找到相关材料" });
			notifyMsgListiner("未找到相关材料");
		} else {
			lstFindMates.setItems(ConcreteAssistant.getMateInfoContainPrice(quota, queryMaterialDataModels));
			// Programmatic select does not fire the list's selection listener, so the model is set
			// here as well.
			lstFindMates.select(0);
			replaceMateDataModel = queryMaterialDataModels.get(0);

			if (canAdjust()) {
				notifyMsgListiner("");
			} else {
				notifyMsgListiner(UNABLE_ADJUST);
			}
		}
		redraw();
	}

	/**
	 * 砼换算
	 */
	public void doAdjustConcrete() {
		String msg = "";
		// Null here means the last query found nothing.
		if (replaceMateDataModel != null) {
			// Relies on combo position matching concreteMaterials order.
			Material beReplaceMate = concreteMaterials.get(cmbOldMates.getSelectionIndex());
			if (ConcreteAssistant.isSameMate(beReplaceMate, replaceMateDataModel)) {
				msg = "材料砼规格未修改，不需要进行砼换算。";
			} else if (ConcreteAssistant.hasSameMaterial(replaceMateDataModel, concreteMaterials)) {
				msg = "定额中存在同名材料无法执行换算";
			} else {
				// 换算字符串：[原材料编码]|[新材料编号]
				String adjustStr = "[" + beReplaceMate.getCode() + "]|[" + replaceMateDataModel.getNumber() + "]";
				// 根据新材料生成定额名称前缀
				String preFixQuotaName = ConcreteAdjustUtil.getQuotaNewConDescription(
						ConcreteAdjustUtil.getQuotaConDescription(quota.getName()), replaceMateDataModel.getCtype());

				// 17版按新砼强度自动匹配同配比砂浆
				String snAdjustStr = null;
				// 预拌同配比砂浆不自动匹配砂浆
				boolean isTPBSJ = beReplaceMate.getCType().contains("预拌同配比砂浆");
				String conStrength = ConcreteAdjustUtil.getConStrength(replaceMateDataModel.getCtype());
				// Mortar matching needs the 17 format, a material that is not pre-mixed same-ratio
				// mortar, and a strength readable from the new cType.
				if (is17Type && !isTPBSJ && !StringUtil.isStringEmptyOrNull(conStrength)) {
					snAdjustStr = ConcreteAdjustUtil
							.genAutoMatchSNAjustStr(ConcreteAdjustUtil.getConcreteMaterials(quota), conStrength);
				}
				if (StringUtil.isStringEmptyOrNull(snAdjustStr)) {
					// Without a mortar string, a single command adjusts the quota and renames it
					// with the new prefix.
					execute(new QuotaConcreteAdjustCommand(quota, preFixQuotaName, adjustStr));
				} else {
					// With one, both commands run as a macro; the mortar command passes a null
					// name prefix.
					executeAsMacro("砼换算定额 " + quota.getName(), new UndoableCommand[] {
							new QuotaConcreteAdjustCommand(quota, preFixQuotaName, adjustStr),
							new QuotaConcreteAdjustCommand(quota, null, snAdjustStr) });
				}
				msg = "砼换算成功。";
				// The combo entry is replaced in place with the selected row's text, keeping the
				// same index.
				int oldIndex = cmbOldMates.getSelectionIndex();
				cmbOldMates.remove(oldIndex);
				cmbOldMates.add(lstFindMates.getSelection()[0], oldIndex);
				cmbOldMates.select(oldIndex);
				// Reloaded so later index lookups see the replaced material; the fields are not
				// re-parsed here.
				concreteMaterials = ConcreteAdjustUtil.getSimpleConcreteMaterial(quota);
				// 只有定额库才进行Notifier确认
				if (quota.isSysQuota()) {
					Notifier.notifyInfo(ShellUtils.getActiveShell(), msg);
				}
			}
		} else {
			msg = "无对应类型的砼材料，换算失败。";
			// Error popup shown when no candidate is selected.
			Notifier.notifyError(getShell(), msg);
		}
	}

	public String getFullStrStren(String strStren) {
		// Null or empty input is returned unchanged.
		if (StringUtil.isStringEmptyOrNull(strStren)) {
			return strStren;
		}
		strStren = ConversionProcessor.parseCType(strStren);
		// Upper-cased before the prefix check, so "c30" and "30" both become "C30".
		strStren = strStren.toUpperCase();
		if (!strStren.startsWith("C")) {
			return "C" + strStren;
		}
		return strStren;
	}

	public String getShortStrStren(String strStren) {
		// Returns "" for null or empty input; "c30" becomes "C30" and then "30".
		if (StringUtil.isStringEmptyOrNull(strStren)) {
			return "";
		}
		strStren = ConversionProcessor.parseCType(strStren);
		strStren = strStren.toUpperCase();
		if (strStren.startsWith("C")) {
			return strStren.substring(1);
		}
		return strStren;
	}

	/**
	 * Receives every status message, in registration order.
	 */
	private List<INotifyMsgChangeListener> listeners = new ArrayList<INotifyMsgChangeListener>();
	private Button btnAutoMatchSNCtype;

	@Override
	public void addNotifyMsgListener(INotifyMsgChangeListener listener) {
		// Uses equals, so adding the same listener twice keeps one entry.
		if (listeners.indexOf(listener) < 0) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeSelectionChangedListener(INotifyMsgChangeListener listener) {
		listeners.remove(listener);
	}

	private void notifyMsgListiner(String msg) {
		// Called synchronously on the current thread for each change.
		for (INotifyMsgChangeListener listener : listeners) {
			listener.msgChange(msg);
		}
	}

	private KeyAdapter txtKeyAdapter(Text nextText) {
		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == '\r') {
					nextText.setFocus();
					// Fires FocusIn by hand so the next field's focus listener selects its text.
					nextText.notifyListeners(SWT.FocusIn, new Event());
				} else {
					super.keyPressed(e);
				}
			}
		};
	}

	private FocusListener txtFocusListener(Text txt) {
		return new FocusListener() {
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				// Selecting all lets typing replace the whole value.
				txt.selectAll();
			}
		};
	}

	private ModifyListener queryConcreteMateModifyListener() {
		return new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				doQueryMaterial();
			}
		};
	}

	private SelectionAdapter queryConcreteMateSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Radios report both selection and deselection; only the newly selected one should
				// query.
				Button button = (Button) e.widget;
				if (!button.getSelection()) {
					return;
				}
				doQueryMaterial();
			}
		};
	}

	public void setQuotaAndMaterials(Quota quota, List<Material> concreateMates) {
		this.quota = quota;
		// Re-targets an existing panel. Listeners are already attached here, so each setText
		// during reload also triggers a query.
		this.concreteMaterials = concreateMates;
		setMaterial(this.concreteMaterials);
		doConcreteMaterialChange();
		this.redraw();
		txtStren.setFocus();
	}

}
