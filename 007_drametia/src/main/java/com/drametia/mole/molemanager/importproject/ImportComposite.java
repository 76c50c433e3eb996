/*
 * Form for the details of a new project created from an imported file: file and project names,
 * city and county, cost quota, cost type, cmbBLZB category, risk fee, tax and two import options.
 * createContents lays out the controls, and initItems fills them from system options and the cost
 * quota service. Callers then run checkFileName and checkFxfee, build a model with fillPdm, check
 * it with checkPrjInfoIntegrality and place it with createNewProject. Subclasses override the
 * protected hooks for the tax area, the control price button and the quota list, and preselect
 * values through the protected setters.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * 导入工程界面：导入招标文件（XML、表格等）新建工程前，填写新工程的文件名称、工程名称、地区、费用定额、
 * 取费方式、编制类别等信息，检查后在工作目录中新建工程。
 * <p>
 * 子类按导入文件的格式决定可选的费用定额、是否显示税金区域、是否导入控制价等。
 */
public class ImportComposite extends Composite {

	/**
	 * 导入时可选的费用定额
	 */
	public enum CostQuotaNameEnum {
		FJ17("福建(17费用定额)"), XM17("厦门(17费用定额)"), FJ16("福建(16费用定额)"), FJ13("福建(清单13)");

		private final String name;

		CostQuotaNameEnum(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/** 文件名中不能含的字符 */
	private static final String ILLEGAL_NAME_CHARS = ".*[\\\\/:*?\"<>|].*";

	/** 导入的文件 */
	protected String filePath;

	/** 新工程文件名称 */
	protected HText txtFileName;

	/** 工程名称 */
	private HText txtPrjName;

	/** 地区 */
	protected Combo cmbCity;

	/** 区县 */
	private Combo cmbCounty;

	/** 费用定额 */
	private Combo cmbCostQuota;

	/** 取费方式 */
	private Combo cmbCostType;

	/** 编制类别 */
	private Combo cmbBLZB;

	/** 税金 */
	private Combo cmbTax;

	/** 风险费(%) */
	private HText txtFxFee;

	/** 导入控制价 */
	private Button btnCtrlPrice;

	/** 自动编清单编码 */
	private Button btnAutoListingCode;

	/** 地区选项 */
	private List<Option> cityOptions = new ArrayList<Option>();

	public ImportComposite(Composite parent, String filePath, int style) {
		super(parent, style);
		this.filePath = filePath;
		createContents();
	}

	private void createContents() {
		setLayout(new GridLayout(1, false));
		HGroup grpMain = new HGroup(this, SWT.NONE);
		grpMain.setText("工程信息");
		grpMain.setLayout(new GridLayout(2, false));
		grpMain.setLayoutData(new GridData(GridData.FILL_BOTH));
		// gd is used only by the file name field; every other control gets its own GridData, since
		// SWT layout data must not be shared between controls.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);

		createLabel(grpMain, "文件名称");
		txtFileName = new HText(grpMain, SWT.BORDER);
		txtFileName.setToolTipText("文件名不能包含以下任何字符之一\n\\/:*?\"<>|");
		txtFileName.setLayoutData(gd);

		createLabel(grpMain, "工程名称");
		txtPrjName = new HText(grpMain, SWT.BORDER);
		txtPrjName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(grpMain, "地    区");
		Composite cmpCity = new Composite(grpMain, SWT.NONE);
		// Two equal-width columns put city and county side by side, and zero margins keep them
		// aligned with the other fields.
		GridLayout cityLayout = new GridLayout(2, true);
		cityLayout.marginWidth = 0;
		cityLayout.marginHeight = 0;
		cmpCity.setLayout(cityLayout);
		cmpCity.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbCity = new Combo(cmpCity, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbCity.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbCounty = new Combo(cmpCity, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbCounty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Changing the city refills the county list.
		cmbCity.addListener(SWT.Selection, e -> fillCounty());

		createLabel(grpMain, "费用定额");
		cmbCostQuota = new Combo(grpMain, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbCostQuota.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbCostQuota.addListener(SWT.Selection, e -> {
			// 厦门的费用定额对应厦门地区
			if (cmbCostQuota.getText().contains("厦门") && cmbCity.indexOf("厦门") >= 0) {
				cmbCity.select(cmbCity.indexOf("厦门"));
				fillCounty();
			}
		});

		createLabel(grpMain, "取费方式");
		cmbCostType = new Combo(grpMain, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbCostType.setItems(new String[] { "单位工程取费", "分部工程取费" });
		cmbCostType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(grpMain, "编制类别");
		cmbBLZB = new Combo(grpMain, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbBLZB.setItems(new String[] { "估算", "概算", "预算", "工程量清单", "招标控制价", "投标报价", "竣工结算" });
		cmbBLZB.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(grpMain, "风险费(%)");
		txtFxFee = new HText(grpMain, SWT.BORDER);
		txtFxFee.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Subclasses may override createTaxArea so that no tax combo is created, which is why
		// cmbTax is checked for null later.
		createTaxArea(grpMain, new GridData(GridData.FILL_HORIZONTAL));

		Composite cmpContainer = new Composite(this, SWT.NONE);
		cmpContainer.setLayout(new GridLayout(2, false));
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnAutoListingCode = new HButton(cmpContainer, SWT.CHECK);
		btnAutoListingCode.setText("自动编清单编码");
		btnAutoListingCode.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		createCtrlPriceButton(cmpContainer);

		// initItems runs last because it fills the controls created above.
		initItems();
	}

	private static void createLabel(Composite parent, String text) {
		HLabel label = new HLabel(parent, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
	}

	private void initItems() {
		OptionList projList = SystemOption.getOptionList("工程信息");
		if (projList != null && projList.getOptionListByType("city") != null) {
			// The empty list is kept when the option list or its city entries are missing, so
			// cityOptions is never null and its indexes match the city combo's items.
			cityOptions = projList.getOptionListByType("city");
		}
		for (Option option : cityOptions) {
			cmbCity.add(option.getName());
		}
		if (cmbCity.getItemCount() > 0) {
			cmbCity.select(0);
			fillCounty();
		}
		List<String> ruleFiles = getCostQuotaRuleFiles();
		if (ruleFiles != null) {
			cmbCostQuota.setItems(ruleFiles.toArray(new String[0]));
		}
		if (cmbCostQuota.getItemCount() > 0) {
			cmbCostQuota.select(0);
		}
		cmbCostType.select(0);
		// indexOf gives 5 for this item in the list set above, so the form starts on that
		// category.
		cmbBLZB.select(cmbBLZB.indexOf("投标报价"));
		fillTax();
	}

	/** 按所选地区填充区县 */
	private void fillCounty() {
		cmbCounty.removeAll();
		int index = cmbCity.getSelectionIndex();
		// The combo index is used as the cityOptions index, which holds because the combo was
		// filled from cityOptions in order.
		if (index < 0 || index >= cityOptions.size()) {
			return;
		}
		List<String> names = new ArrayList<String>();
		cityOptions.get(index).getNameList(names);
		for (String name : names) {
			cmbCounty.add(name);
		}
		if (cmbCounty.getItemCount() > 0) {
			cmbCounty.select(0);
		}
	}

	/**
	 * 创建税金区域：税金下拉框
	 */
	protected void createTaxArea(HGroup grpMain, GridData gd) {
		createLabel(grpMain, "税    金");
		cmbTax = new Combo(grpMain, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbTax.setLayoutData(gd);
	}

	/**
	 * 填充税金选项
	 */
	protected void fillTax() {
		// cmbTax is null when a subclass's createTaxArea did not create the combo.
		if (cmbTax == null) {
			return;
		}
		OptionList projList = SystemOption.getOptionList("工程信息");
		List<String> names = new ArrayList<String>();
		if (projList != null && projList.getOptionListByType("taxType") != null) {
			// Names from every taxType option are merged into one list.
			for (Option option : projList.getOptionListByType("taxType")) {
				option.getNameList(names);
			}
		}
		cmbTax.setItems(names.toArray(new String[0]));
		if (cmbTax.getItemCount() > 0) {
			cmbTax.select(0);
		}
	}

	/**
	 * 创建导入控制价选项
	 */
	protected void createCtrlPriceButton(Composite cmpContainer) {
		btnCtrlPrice = new HButton(cmpContainer, SWT.CHECK);
		btnCtrlPrice.setText("导入控制价");
		btnCtrlPrice.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	}

	/**
	 * 可选的费用定额：定额目录中的全部费用定额
	 */
	protected List<String> getCostQuotaRuleFiles() {
		ICostQuotaFileService service = ServiceFactory
				.createService(ICostQuotaFileService.class);
		// A missing service or a null list gives an empty list, which leaves the combo empty.
		List<String> files = service == null ? null : service.getCostQuotaFiles();
		return files == null ? new ArrayList<String>() : files;
	}

	/**
	 * 选中费用定额；列表中没有时不变
	 */
	protected void autoLocateCostQuota(String costQuotaName) {
		int index = cmbCostQuota.indexOf(costQuotaName);
		if (index >= 0) {
			cmbCostQuota.select(index);
			// The same city rule as the combo listener is applied here, since select does not fire
			// that listener.
			if (costQuotaName.contains("厦门") && cmbCity.indexOf("厦门") >= 0) {
				cmbCity.select(cmbCity.indexOf("厦门"));
				fillCounty();
			}
		}
	}

	/**
	 * 选中取费方式（单位工程取费、分部工程取费）
	 */
	protected void setCostTypeCombSelect(String costType) {
		int index = cmbCostType.indexOf(costType);
		if (index >= 0) {
			cmbCostType.select(index);
		}
	}

	/**
	 * 选中编制类别
	 */
	protected void setBLZB(String blzb) {
		int index = cmbBLZB.indexOf(blzb);
		if (index >= 0) {
			cmbBLZB.select(index);
		}
	}

	/**
	 * 设置工程名称
	 */
	protected void setPrjName(String prjName) {
		// A null name clears the field.
		txtPrjName.setText(prjName == null ? "" : prjName);
	}

	/**
	 * 设置导入的文件，并以文件名作为新工程的文件名称和工程名称
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
		if (filePath == null) {
			return;
		}
		String name = new File(filePath).getName();
		int pos = name.lastIndexOf('.');
		// Only the last extension is stripped: "bid.v2.xml" gives "bid.v2".
		if (pos >= 0) {
			name = name.substring(0, pos);
		}
		txtFileName.setText(name);
		setPrjName(name);
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * @return 是否导入控制价
	 */
	public boolean isImportCtrlPrice() {
		// Returns false when the button was never created or has been disposed, so a subclass may
		// skip createCtrlPriceButton.
		return btnCtrlPrice != null && !btnCtrlPrice.isDisposed() && btnCtrlPrice.getSelection();
	}

	/**
	 * @return 是否处理控制价
	 */
	public boolean isCtrl() {
		return isImportCtrlPrice();
	}

	/**
	 * @return 是否自动编清单编码
	 */
	public boolean isAutoListingCode() {
		return btnAutoListingCode.getSelection();
	}

	/**
	 * 检查文件名称：不能为空，不能含文件名非法字符
	 */
	public boolean checkFileName() {
		String name = txtFileName.getText().trim();
		if (name.isEmpty()) {
			DialogAssistant.openInfomation("请输入文件名称");
			txtFileName.setFocus();
			return false;
		}
		// Whether the file already exists is not checked here; createNewProject handles that by
		// asking about overwriting.
		if (name.matches(ILLEGAL_NAME_CHARS)) {
			DialogAssistant.openInfomation("文件名不能包含以下任何字符之一\n\\/:*?\"<>|");
			txtFileName.setFocus();
			return false;
		}
		return true;
	}

	/**
	 * 检查风险费：为空或为数值
	 */
	public boolean checkFxfee() {
		String fxFee = txtFxFee.getText().trim();
		if (fxFee.isEmpty()) {
			return true;
		}
		try {
			// Any text that Double.parseDouble accepts passes, such as "3.5" or "1e2", and an
			// empty field means no risk fee.
			Double.parseDouble(fxFee);
			return true;
		} catch (NumberFormatException e) {
			DialogAssistant.openInfomation("风险费请输入数值");
			txtFxFee.setFocus();
			return false;
		}
	}

	/**
	 * 按界面填写的内容生成工程信息
	 */
	public ProjectDataModel fillPdm() {
		ProjectDataModel pdm = new ProjectDataModel();
		Date now = new Date();
		pdm.setCreateDate(now);
		pdm.setModifyDate(now);
		String fileName = txtFileName.getText().trim();
		String prjName = txtPrjName.getText().trim();
		// An empty project name falls back to the file name.
		pdm.setName(prjName.isEmpty() ? fileName : prjName);
		// The extension is always FileExtension.FILE_EXTENSION, whatever the imported file's
		// extension.
		pdm.setFileName(fileName + FileExtension.FILE_EXTENSION);
		pdm.setCity(cmbCity.getText());
		pdm.setCounty(cmbCounty.getText());
		pdm.setRuleFileName(cmbCostQuota.getText());
		// True only when "单位工程取费" is selected; the other cost type gives false.
		pdm.setUnitCost(Boolean.valueOf("单位工程取费".equals(cmbCostType.getText())));
		pdm.setType(cmbBLZB.getText());
		pdm.setCalcType("清单计价");
		// Tax is left unset when the tax combo does not exist.
		if (cmbTax != null && !cmbTax.isDisposed()) {
			pdm.setTax(cmbTax.getText());
		}
		String fxFee = txtFxFee.getText().trim();
		if (!fxFee.isEmpty()) {
			try {
				pdm.setFxFee(Double.valueOf(fxFee));
			} catch (NumberFormatException e) {
				// checkFxfee rejects this before the import
			}
		}
		return pdm;
	}

	/**
	 * 检查工程信息的完整性
	 * 
	 * @return 缺少的信息；完整时为空串
	 */
	public String checkPrjInfoIntegrality(ProjectDataModel pdm) {
		StringBuilder sb = new StringBuilder();
		if (isEmpty(pdm.getName())) {
			sb.append("请输入工程名称\n");
		}
		if (isEmpty(pdm.getRuleFileName())) {
			sb.append("请选择费用定额\n");
		}
		if (isEmpty(pdm.getCity())) {
			sb.append("请选择地区\n");
		}
		// trim removes the last newline, so a complete model gives an empty string and two missing
		// fields give two lines.
		return sb.toString().trim();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * 在工作目录中新建工程：确定工程文件位置；同名文件已存在时询问是否覆盖
	 * 
	 * @return 是否继续导入
	 */
	public boolean createNewProject(ProjectDataModel pdm) {
		String folder = SystemPathInfo.getDefaultWorkCatalog();
		if (isEmpty(folder)) {
			DialogAssistant.openInfomation("未设置工作目录，无法新建工程");
			return false;
		}
		File dir = new File(folder);
		// mkdirs runs only when the folder is missing, and failing to create it stops the import.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			DialogAssistant.openInfomation("无法创建工作目录：" + folder);
			return false;
		}
		File target = new File(dir, pdm.getFileName());
		if (target.exists()) {
			// Only an answer of 0 from openQuestion continues; any other answer stops the import.
			if (DialogAssistant.openQuestion("工作目录中已存在工程文件“" + target.getName() + "”，是否覆盖？") != 0) {
				return false;
			}
		}
		// The path and the new-create flag are set only on the path that returns true.
		pdm.setFilePath(dir.getPath());
		pdm.setNewCreate(true);
		return true;
	}

	/**
	 * 读取 XML 当前开始标签的全部属性
	 * 
	 * @return 属性名到属性值，按出现顺序
	 */
	protected Map<String, String> getNodeAttributes(XMLStreamReader reader) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			// A LinkedHashMap keeps document order; two attributes with the same local name in
			// different namespaces keep only the later value.
			attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		return attributes;
	}
}
