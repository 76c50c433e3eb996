/*
 * Builds a two-column SWT panel for exporting an economic-indicator report: a zero-sized
 * report-type selector holds the chosen template sheet, and the right column holds the
 * indicator-quantity field and a project-feature table that ignores keys. Export runs in two
 * calls: doSettingParams collects the feature rows and the quantity, then
 * doExportEconomicIndicator creates a temp file and, under a progress dialog, runs the four
 * generators and writes their results into the template workbook at that path. The generators
 * built with this composite receive it as their listener. Progress goes through the progressTool
 * field, which the dialog's runnable sets. Failures are recorded in message and turn the export
 * path into null.
 */
package com.drametia.atom.shell.exportei.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.exportei.CostIndicator;
import com.drametia.atom.shell.exportei.ExportEIUtils;
import com.drametia.atom.shell.exportei.QtyCostIndicator;
import com.drametia.atom.shell.exportei.generator.CostIndicatorGenerator;
import com.drametia.atom.shell.exportei.generator.GrpQtyIndicatorGenerator;
import com.drametia.atom.shell.exportei.generator.MateQtyIndicatorGenerator;
import com.drametia.atom.shell.exportei.generator.StepCostIndicatorGenerator;
import com.drametia.basic.ui.poi.POISheet;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.commonservice.jjzb.model.Sheet;
import com.drametia.mole.commonservice.jjzb.model.SheetProjCha;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

public class SimpleExportEIComposite extends Composite implements IExportJJZBListener {
	private CostIndicatorGenerator costIndicatorGenerator;
	private GrpQtyIndicatorGenerator grpQtyIndicatorGenerator;
	private MateQtyIndicatorGenerator mateQtyIndicatorGenerator;
	private StepCostIndicatorGenerator stepCostIndicatorGenerator;
	/**
	 * Empty means success; exportEconomicIndicator stores error text here instead of throwing, and
	 * doExportEconomicIndicator checks it after the dialog returns.
	 */
	private String message = ""; //$NON-NLS-1$
	private String exportPath;
	private CostItem costItem;
	/**
	 * Filled by doSettingParams and read during export, so doSettingParams must run before
	 * doExportEconomicIndicator.
	 */
	public List<SheetProjCha> lstSheetProjCha;

	/**
	 * Set inside the progress runnable; while it is null, updateProgress does nothing.
	 */
	private IProgressTool progressTool;
	//导出经济指标报表所需控件
	private SimpleExportEITypeComposite exportEITypeComposite;
	private ZBLComposite zbComposite;
	private ExportFeatureComposite exportFeatureComposite;

	public void setSelectSheet(POISheet sheet) {
		exportEITypeComposite.setSelectSheet(sheet);
	}

	public String getExportPath() {
		return this.exportPath;
	}

	public SimpleExportEIComposite(Composite parent, CostItem costItem, String sheetName, int style) {
		super(parent, style);
		this.costItem = costItem;
		initIndicatorGenerator();
		setLayout(new GridLayout(2, false));
		createLeftpart(this, sheetName);
		createRightPart(this);
		// This call comes last because it reads the sheet chosen by the left part and fills the
		// table created by the right part.
		exportFeatureComposite.queryProjectFeature(this.exportEITypeComposite.getSelectSheet());
	}

	private void createRightPart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpContainer.setLayout(new GridLayout(1, false));
		createIndicatorQuantityText(cmpContainer);
		cretateProjectFeatureTable(cmpContainer);
	}

	private void initIndicatorGenerator() {
		this.costIndicatorGenerator = new CostIndicatorGenerator(this);
		this.grpQtyIndicatorGenerator = new GrpQtyIndicatorGenerator(this);
		this.mateQtyIndicatorGenerator = new MateQtyIndicatorGenerator();
		this.stepCostIndicatorGenerator = new StepCostIndicatorGenerator(this);
	}

	protected void createLeftpart(Composite parent, String sheetName) {
		this.exportEITypeComposite = new SimpleExportEITypeComposite(parent, sheetName, SWT.NONE);
		// A 0x0 size hint keeps the type selector from taking visible space, but it still holds
		// the selected sheet that the export uses.
		this.exportEITypeComposite.setLayoutData(new GridData(0, 0));
	}

	private void createIndicatorQuantityText(Composite parent) {
		this.zbComposite = new ZBLComposite(parent, this.costItem, SWT.NONE) {
			@Override
			protected KeyAdapter buildKeyListener() {
				return new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						// keyPressed fires before the typed character reaches the widget, so a
						// digit is appended to a copy of the text to test what the field would
						// hold; e.g. "12" plus '5' gives "125", which parses, so the key goes
						// through. Other non-letter keys are tested against the unchanged text.
						Text txt = (Text) e.widget;
						String text = txt.getText();
						try {
							String str = String.valueOf(e.character);
							// Double.valueOf accepts type suffixes such as "1d" or "2f", and the
							// parse check only appends digits, so letters are blocked before it.
							if (Character.isLetter(e.character)) {
								e.doit = false;
								return;
							} else {
								if ((e.character >= '0') && (e.character <= '9')) {
									text += str;
								}
								Double.valueOf(text);
								setIndicatorQutantity();
							}
						} catch (Exception ex) {
							e.doit = false;
						}
					}
				};
			}
		};
		this.zbComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private void cretateProjectFeatureTable(Composite parent) {
		this.exportFeatureComposite = new ExportFeatureComposite(parent, SWT.NONE) {
			@Override
			protected KeyAdapter buildKeyListener() {
				// 不响应任何按键
				return new KeyAdapter() {
				};
			}
		};
		this.exportFeatureComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public String settingExportJJZBPath() {
		// The report type must be chosen first; every refusal below returns null, as does
		// cancelling the file dialog.
		if (this.exportEITypeComposite.getSelectSheet() == null) {
			DialogAssistant.openInfomation("请选择要导出的经济指标报表类型！"); //$NON-NLS-1$
			return null;
		}
		String path = getSelectExportPath();
		if (path == null) {
			return null;
		}
		File exportFile = new File(path);
		if (exportFile.exists()) {
			if (!exportFile.canWrite()) {
				DialogAssistant.openInfomation("所选文件为只读文件，无法导出！"); //$NON-NLS-1$
				return null;
			} else if (!exportFile.renameTo(exportFile)) {
				DialogAssistant.openInfomation("所选文件被其它程序占用，无法导出！"); //$NON-NLS-1$
				return null;
			} else if (!DialogAssistant
					.openConfirm("确定覆盖所选文件？选择【确定】将覆盖所选文件，选择【取消】请重新选择经济指标报表的导出位置。")) { //$NON-NLS-1$
				return null;
			}
		}
		return path;
	}

	private String getSelectExportPath() {
		FileDialog saveDialog = new FileDialog(this.getShell(), SWT.SAVE);
		saveDialog.setText("设置导出路径和文件名"); //$NON-NLS-1$
		saveDialog.setFilterExtensions(new String[] { "*.xls" }); //$NON-NLS-1$
		saveDialog.setFilterNames(new String[] { "Microsoft Excel(*.xls)" }); //$NON-NLS-1$
		// SWT returns null when the user cancels the dialog.
		return saveDialog.open();
	}

	@Override
	public void updateProgress(String stepName, int stepSize) {
		// stepSize is added to the progress count; a null stepName advances progress without
		// starting a new subtask label.
		if (this.progressTool != null) {
			this.progressTool.updateProgress(stepSize);
			if (stepName != null)
				this.progressTool.startSubTask(stepName);
		}
	}

	public double doSettingParams() {
		// Takes the feature rows and re-reads the quantity text, so the export uses what is on
		// screen; the returned value is that quantity.
		lstSheetProjCha = exportFeatureComposite.generateProjectFeatureList();
		this.zbComposite.setIndicatorQutantity();
		return this.zbComposite.getIndicatorQuantity();
	}

	public void doExportEconomicIndicator(CostItem costItem) {
		this.zbComposite.setCostItem(costItem);
		// The workbook goes to a new temp file, not the user-chosen path; callers read the result
		// through getExportPath. A null path means temp creation or the export failed.
		this.message = ""; //$NON-NLS-1$
		this.exportPath = settingTemplatePath();
		if (StringUtil.isStringEmptyOrNull(this.exportPath)) {
			return;
		}
		// setCancelable(false) together with the false cancel argument keeps the user from
		// stopping the run partway.
		try {
			ProgressDialog progress = new ProgressDialog(null, "经济指标分析"); //$NON-NLS-1$
			progress.setCancelable(false);
			progress.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					JobProgress jobProgress = new JobProgress(monitor);
					jobProgress.setMessage("正在分析生成经济指标报表");
					// progressTool is assigned inside the runnable, so the export and the
					// generators' listener calls report to this dialog's monitor.
					progressTool = jobProgress;
					exportEconomicIndicator();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			this.exportPath = null;
		}
		// An error text left by exportEconomicIndicator is printed here and voids the path.
		if (!StringUtil.isStringEmptyOrNull(this.message)) {
			System.out.println(this.message);
			this.exportPath = null;
		}
	}

	private String settingTemplatePath() {
		try {
			// createTempFile gives a unique name in the system temp directory, so each export
			// writes to a fresh file.
			File createTempFile = File.createTempFile("~MoleV3JJZB", ".jjzb");
			return createTempFile.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void exportEconomicIndicator() {
		try {
			if (this.progressTool != null) {
				// 16 is the progress total; the steps below add 0 and then 1 four times.
				this.progressTool.startProgress(16);
				this.progressTool.startSubTask("生成经济指标报表"); //$NON-NLS-1$
			}
			Sheet selectSheet = this.exportEITypeComposite.getSelectSheet();
			updateProgress("分析造价指标", 0); //$NON-NLS-1$
			// All indicator data is computed before the template is copied, so a generator failure
			// reaches the catch before any template is written to the path.
			List<CostIndicator> lstCostIndicator = this.costIndicatorGenerator.generateCostIndicatorList(costItem);
			updateProgress("分析分部分项工程费指标", 1); //$NON-NLS-1$
			Map<String, QtyCostIndicator> mapGrpQtyIndicator = this.grpQtyIndicatorGenerator
					.generateGrpQtyIndicator(selectSheet, costItem);
			updateProgress("分析每平米主要人工/材料用量", 1); //$NON-NLS-1$
			Map<String, Double> mapMaterialQtyIndicator = this.mateQtyIndicatorGenerator
					.generateMaterialQtyIndicator(selectSheet, costItem, this.zbComposite.getIndicatorQuantity());
			updateProgress("分析措施项目费指标", 1); //$NON-NLS-1$
			// The measure total is taken separately and passed to exportStepCostIndicator later,
			// along with the indicator quantity.
			double total = this.stepCostIndicatorGenerator.sumTotal(costItem);
			Map<String, QtyCostIndicator> mapStepCostIndicator = this.stepCostIndicatorGenerator
					.generateStepCostIndicator(selectSheet, costItem);
			updateProgress("生成经济指标报表", 1); //$NON-NLS-1$
			String templateType = selectSheet.getName();
			// The template file is copied to the temp path, pruned to the selected report type and
			// loaded; only its first sheet is filled.
			ExportEIUtils.copyEITemplateFile2TargetPath(this.exportPath);
			ExportEIUtils.deleteOtherTemplates(this.exportPath, templateType);
			HSSFWorkbook templateFile = ExportEIUtils.getEITemplateFile(this.exportPath);
			if ((templateFile == null) || (templateFile.getSheetAt(0) == null))
				return;
			HSSFSheet template = templateFile.getSheetAt(0);
			ExportEIUtils.exportPeojectFeature(template, templateType, lstSheetProjCha);
			ExportEIUtils.exportCostIndicator(template, templateType, lstCostIndicator);
			ExportEIUtils.exportGrpQtyIndicator(template, templateType, mapGrpQtyIndicator);
			ExportEIUtils.exportMaterialQtyIndicator(template, templateType, mapMaterialQtyIndicator);
			ExportEIUtils.exportStepCostIndicator(template, templateType, mapStepCostIndicator, total,
					this.zbComposite.getIndicatorQuantity());
			// Formula cells are reset after all values are written and just before the workbook is
			// saved.
			ExportEIUtils.resetAllFormulaCell(template, templateType);
			ExportEIUtils.writeEITemplateFile2TargetPath(templateFile, this.exportPath);
		} catch (FileNotFoundException e) {
			// I/O errors keep their own message; any other exception gets a generic failure text
			// and a printed stack trace.
			this.message = e.getMessage();
			return;
		} catch (IOException e) {
			this.message = e.getMessage();
			return;
		} catch (Exception e) {
			this.message = "经济指标报表导出失败！"; //$NON-NLS-1$
			e.printStackTrace();
			return;
		} finally {
			// Progress is cleared on every exit, including the early return and the error paths.
			if (this.progressTool != null)
				this.progressTool.clearProgress();
		}
	}

	@Override
	public double getIndicatorQuantity() {
		return this.zbComposite.getIndicatorQuantity();
	}

	public void updateQty(CostItem costItem) {
		this.zbComposite.updateQty(costItem);

	}

	/**
	 * Stores the item for the generators and passes it to the quantity field, which may reset its
	 * quantity when the item changes.
	 */
	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
		this.zbComposite.setCostItem(costItem);
	}
}
