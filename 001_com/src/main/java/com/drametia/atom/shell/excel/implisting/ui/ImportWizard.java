/*
 * A two-page JFace wizard that imports spreadsheet sheets into a new project. The config page and
 * the project page both write into one shared ImportConfig: sheet settings come from the first,
 * the project model from the second. On Finish, the import runs in a forked container runnable. It
 * creates one sub-project, checks each configured sheet's header row, and hands every row to the
 * first row handler that accepts it. Sheets that were skipped are then listed in a dialog, the
 * project is calculated and saved in a second runnable, and the model becomes available through
 * getData.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.implisting.IProjectDataFiller;
import com.drametia.atom.shell.excel.implisting.IRowHandler;
import com.drametia.atom.shell.excel.implisting.ListingHandler;
import com.drametia.atom.shell.excel.implisting.MaterialHandler;
import com.drametia.atom.shell.excel.implisting.PageContext;
import com.drametia.atom.shell.excel.implisting.QuotaHandler;
import com.drametia.atom.shell.excel.implisting.SpecListingHandler;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.progress.SubJobProgress;
import com.drametia.support.tools.FileUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

public class ImportWizard extends Wizard {
	/**
	 * The one config object passed to both pages and read back by finish().
	 */
	private ImportConfig importConfig;
	private ProjectDataModel data;
	/**
	 * Names of sheets skipped by importData; it is filled on the worker thread and read by
	 * showMsgIfUnsucc once the runnable has returned.
	 */
	private List<String> unsuccessSheets;
	private DocumentDirector director;
	private IProjectDataFiller filler;
	private String folder;
	private String[] fileNames;
	/**
	 * Volatile because the forked save runnable writes it and finish() reads it on the UI thread.
	 */
	private volatile boolean saveFailed;

	public ImportWizard(IProjectDataFiller filler) {
		importConfig = new ImportConfig();
		data = null;
		unsuccessSheets = new ArrayList<String>();
		director = new DocumentDirector();
		folder = null;
		fileNames = new String[0];
		setWindowTitle("导入工程量清单向导");
		this.filler = filler;
	}

	/**
	 * The folder and file names are only handed on to ConfigPage; the one-argument constructor
	 * leaves them null and empty.
	 */
	public ImportWizard(IProjectDataFiller filler, String folder,
			String[] fileNames) {
		this(filler);
		this.folder = folder;
		this.fileNames = fileNames;
	}

	public void addPages() {
		addPage(new ConfigPage(importConfig, folder, fileNames));
		addPage(new ProjectPage(importConfig, filler));
	}

	/**
	 * Finish is enabled only while the project page is showing, so the config page must be passed
	 * first.
	 */
	public boolean canFinish() {
		IWizardPage page = getContainer().getCurrentPage();
		return page instanceof ProjectPage;
	}

	public boolean performFinish() {
		// The lookup relies on ProjectPage passing the name "project" to its super constructor;
		// returning false keeps the wizard open.
		ProjectPage page = (ProjectPage) getPage("project");
		if (!page.fillProjectData())
			return false;
		finish();
		return true;
	}

	public boolean needsProgressMonitor() {
		return true;
	}

	public void createPageControls(Composite pageContainer) {
		// Colours the grandparent of the page container before the pages create their controls.
		Composite comp = pageContainer.getParent();
		if (comp != null)
			comp = comp.getParent();
		if (comp != null)
			ColorUtils.setControlBackground(comp);
		super.createPageControls(pageContainer);
	}

	/**
	 * Finds the header as the first row with any non-blank cell and maps its labels to column
	 * indexes; returns null when the sheet has no such row.
	 */
	private PageContext getSheetContext(Sheet sheet) {
		Row headerRow = getStartRow(sheet);
		if (headerRow == null)
			return null;
		PageContext context = new PageContext();
		for (int cur = headerRow.getFirstCellNum(), last = HSSFUtil
				.getLastCellNum(headerRow); cur < last; cur++) {
			Cell cell = headerRow.getCell(cur);
			if (cell != null) {
				// All spaces are removed before matching, so a header cell spaced out between its
				// characters still matches the label without spaces.
				String value = HSSFUtil.getCellValueAsString(cell).replaceAll(
						" ", "");
				fillContext(context, cur, value);
			}
		}

		return context;
	}

	/**
	 * Matching is exact and runs left to right, so if two header cells carry the same label, the
	 * rightmost column wins.
	 */
	private void fillContext(PageContext context, int cur, String value) {
		if ("序号".equals(value))
			context.setNumberIndex(cur);
		else if ("编号".equals(value))
			context.setCodeIndex(cur);
		else if ("名称".equals(value))
			context.setNameIndex(cur);
		else if ("数量".equals(value))
			context.setQtyIndex(cur);
		else if ("单位".equals(value))
			context.setUnitIndex(cur);
		else if ("类型".equals(value))
			context.setTypeIndex(cur);
	}

	/**
	 * Scans rows 0 through getLastRowNum inclusive, skipping rows that do not exist.
	 */
	private Row getStartRow(Sheet sheet) {
		for (int rowCur = 0, lastRow = sheet.getLastRowNum(); rowCur <= lastRow; rowCur++) {
			Row row = sheet.getRow(rowCur);
			if (row == null)
				continue;
			int cellCur = row.getFirstCellNum();
			for (int last = HSSFUtil.getLastCellNum(row); cellCur < last; cellCur++) {
				Cell cell = row.getCell(cellCur);
				if (cell == null)
					continue;
				String value = HSSFUtil.getCellValueAsString(cell);
				// Whitespace-only cells count as blank, so a row of spaces is not taken as the
				// header.
				if (!"".equals(value.trim()))
					return row;
			}

		}

		return null;
	}

	private void finish() {
		final List<UnitProjectSetting> settings = importConfig.getSettings();
		// With no sheet settings there is nothing to import: no helper is registered and data
		// stays null.
		if (settings == null || settings.isEmpty())
			return;
		final ProjectDataModel pdm = importConfig.getModel();
		// The model is given a fresh temporary file path, which the helper later saves to.
		pdm.setPath(FileUtil.genTmpFile().getPath());
		final ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		try {
			// Runs forked (off the UI thread) and without a cancel button.
			getContainer().run(true, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// Each sheet gets 100 units through its SubJobProgress, plus 100 more overall;
					// for example, 3 sheets give 400.
					monitor.beginTask("导入开始", settings.size() * 100 + 100);
					Project project = helper.getProject();
					SubProject sub = director.addSubProject(project, "新建单项工程",
							-1);
					String calcType = pdm.getType();
					importData(settings, sub, calcType, monitor);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
			// The import failed: the helper is deregistered and neither the skipped-sheet message
			// nor the save happens.
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
			return;
		} catch (InterruptedException e1) {
			// An interrupt does not stop the wizard; the message and the save still follow.
			e1.printStackTrace();
		}
		// Runs after the import runnable returns, so the dialog opens on the UI thread and the
		// list is complete.
		showMsgIfUnsucc();
		saveProject(helper);
		ProjectHelperManager.getInstance().removeProjectHelper(helper);
		if (saveFailed)
			return;
		WorkbenchMutualUtil.refreshFile(helper.getCurPrjDataModel(),
				ApplicationInfo.ApplicationType);
		// getData() stays null until this point, and also when no sheet settings were configured
		// or the import or save failed.
		data = pdm;
	}

	/**
	 * Builds one line per skipped sheet name, indented by two spaces, shows it once, then clears
	 * the list.
	 */
	private void showMsgIfUnsucc() {
		if (unsuccessSheets.isEmpty())
			return;
		StringBuilder sb = new StringBuilder();
		String name;
		for (Iterator<String> iterator = unsuccessSheets.iterator(); iterator.hasNext(); sb
				.append("  ").append(name).append("\n"))
			name = iterator.next();

		// Ampersands are doubled so names show them literally instead of as SWT mnemonic markers.
		String info = sb.toString().replaceAll("&", "&&");
		DialogAssistant.openInfomation(String.format(
				"以下页签：\n\n%s\n未包含有效数据，没有导入。", new Object[] { info }));
		unsuccessSheets.clear();
	}

	public ProjectDataModel getData() {
		return data;
	}

	/**
	 * Calculates the project if it has one, then saves it, in a forked runnable; IO, business or
	 * invocation failures set saveFailed, but an interrupt does not.
	 */
	private void saveProject(final ProjectHelper helper) {
		saveFailed = false;
		try {
			getContainer().run(true, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					JobProgress jobProgress = new JobProgress(monitor);
					// The helper reports to the dialog's monitor only during the save; the finally
					// block puts back a default tool so that it does not keep the monitor once the
					// runnable has ended.
					helper.setProgressBar(jobProgress);
					try {
						if (helper.getProject() != null)
							helper.getProject().calc();
						helper.save(false);
					} catch (IOException e) {
						e.printStackTrace();
						saveFailed = true;
						return;
					} catch (BusinessException e) {
						e.printStackTrace();
						saveFailed = true;
						return;
					} finally {
						helper.setProgressBar(new DefaultProgressTool());
					}
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
			saveFailed = true;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * For each sheet setting, looks up the sheet by name in its workbook, validates its header,
	 * and only then creates a unit project, so skipped sheets leave no empty unit behind.
	 */
	private void importData(List<UnitProjectSetting> settings,
			SubProject sub, String calcType, IProgressMonitor monitor) {
		// Only this run's failures are reported.
		unsuccessSheets.clear();
		for (Iterator<UnitProjectSetting> iterator = settings.iterator(); iterator
				.hasNext();) {
			UnitProjectSetting us = iterator.next();
			String taskName = (new StringBuilder()).append("导入页签 ")
					.append(us.getName()).toString();
			monitor.subTask(taskName);
			SubJobProgress sjp = new SubJobProgress(monitor, taskName, 100);
			String name = us.getName();
			String type = us.getType();
			Workbook book = us.getBook();
			// A sheet renamed or removed since configuration gives -1 and is reported as skipped.
			int index = book.getSheetIndex(us.getName());
			if (index == -1) {
				sjp.clearProgress();
				unsuccessSheets.add(us.getName());
				continue;
			}
			Sheet sheet = book.getSheetAt(index);
			PageContext context = getSheetContext(sheet);
			if (sheet == null || context == null) {
				unsuccessSheets.add(us.getName());
				sjp.clearProgress();
				continue;
			}
			// The model's type (passed in as calcType) is carried in the context for the handlers.
			context.setCalcType(calcType);
			if (validContext(context)) {
				UnitProject unitProject = director.addUnitProjectWithNoSpec(
						sub, name, type, null, null, -1);
				context.setUnitProject(unitProject);
				// Handlers are created anew for each sheet.
				readSheet(sheet, context, getHandlers(importConfig), sjp);
			} else {
				unsuccessSheets.add(us.getName());
			}
			sjp.clearProgress();
		}
	}

	/**
	 * All six header columns are required; -1 marks a column not found.
	 */
	private boolean validContext(PageContext context) {
		if (context.getNumberIndex() == -1)
			return false;
		if (context.getCodeIndex() == -1)
			return false;
		if (context.getNameIndex() == -1)
			return false;
		if (context.getUnitIndex() == -1)
			return false;
		if (context.getQtyIndex() == -1)
			return false;
		return context.getTypeIndex() != -1;
	}

	/**
	 * Order matters because readSheet stops at the first handler that accepts a row; subclasses
	 * may override this to change the set or the order.
	 */
	protected List<IRowHandler> getHandlers(ImportConfig config) {
		return HSSFUtil
				.genList(new IRowHandler[] { new SpecListingHandler(),
						new ListingHandler(config), new QuotaHandler(config),
						new MaterialHandler() });
	}

	/**
	 * Walks every row index from 0 through the last row, the header row included, and advances the
	 * progress by one per index.
	 */
	private void readSheet(Sheet sheet, PageContext context,
			List<IRowHandler> handlers, IProgressTool tool) {
		int lastRow = sheet.getLastRowNum();
		tool.startProgress(lastRow);
		int i = 0;
		do {
			if (i > lastRow)
				break;
			tool.updateProgress(1);
			Row row = sheet.getRow(i);
			if (row != null) {
				// Rows with no cell in the serial-number column are passed over without asking any
				// handler.
				Cell cell = row.getCell(context.getNumberIndex());
				if (cell != null) {
					// the first handler that accepts the row handles it
					handlerLoop: for (Iterator<IRowHandler> iterator = handlers
							.iterator(); iterator.hasNext();) {
						IRowHandler handler = iterator.next();
						if (!handler.canHandle(row, context))
							continue;
						handler.handle(row, context);
						break handlerLoop;
					}

				}
			}
			i++;
		} while (true);
	}
}
