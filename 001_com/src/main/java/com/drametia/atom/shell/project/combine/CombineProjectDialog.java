/*
 * Hosts a two-tree dialog that merges nodes from a project file into the active project. The left
 * tree shows the active project and the right tree shows a project the user opens from disk.
 * Opening starts a ProjectParseTask that reports back through the IParseInterceptor callbacks;
 * these show a progress bar, disable the dialog, validate the parsed project and load it into the
 * right tree. Tree actions arrive through IProjectHandler and go to a CombineHandler: copy reads
 * the right viewer, while paste, move and delete act on the left. Both handlers write notices to a
 * shared message text, which can be exported to a text file.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 *
 * 合并工程主界面
 *
 */
public class CombineProjectDialog extends CommonDialog implements IParseInterceptor, IProjectHandler{

	/**
	 * Checks and converts an opened source project against leftProject. It writes its notices to
	 * the message text set in createMessageText.
	 */
	private OpenHandler openHandler = new OpenHandler();

	/**
	 * Performs copy, paste, move and delete between the two viewers. It tracks pasted and changed
	 * items, which okPressed, cancelPressed and callBackDrag consult.
	 */
	private CombineHandler combineHandler = new CombineHandler();

	/**
	 * The project that was active when the left tree was filled. It is the target of every paste
	 * and of cancelAllPaste.
	 */
	private Project leftProject;



	public CombineHandler getCombineHandler() {
		return combineHandler;
	}


	private Composite areaComposite;

	private LeftTreeComposite leftTreeComposite;

	private RightTreeComposite rightTreeComposite;

	private Composite progressComposite;

	private ProgressBar progressBar;

	private Label progressLabel;

	private TreeViewer leftViewer;

	private TreeViewer rightViewer;

	private Text messageText;

	private Button btnExport;

	private Button btnCancel;

	private Button btnApply;

	/**
	 * Returned by canHandleShellCloseEvent. setDialogEnabled clears it while a parse runs, so the
	 * window's close box has no effect until the progress bar is removed.
	 */
	private boolean canClose = true;

	/**
	 * Character count of the last exported message, set in doExport after the bytes are written.
	 */
	private long exportMessageLength;

	public CombineProjectDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The superclass returns the area as a Control; the cast is needed to set its layout.
		areaComposite = (Composite) super.createDialogArea(parent);
		GridLayout glComposite = new GridLayout();
		areaComposite.setLayout(glComposite);
		createVerticalSashForm(areaComposite);
		return areaComposite;
	}


	private void createVerticalSashForm(Composite parent) {
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.VERTICAL | SWT.MAX);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTreeViewerComposite(sashForm);
		createMessageText(sashForm);
		// The trees get 7/9 of the height and the message group gets 2/9.
		sashForm.setWeights(new int[]{7,2});
	}


	private void createTreeViewerComposite(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout glComposite = new GridLayout();
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		createOperateExplainLabel(composite);
		createTreeViewerSashForm(composite);
	}


	private void createTreeViewerSashForm(Composite parent) {
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.HORIZONTAL | SWT.LEFT);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createLeftTreeComposite(sashForm);
		createRightTreeComposite(sashForm);
		// Equal weights split the width evenly between the target tree on the left and the source
		// tree on the right.
		sashForm.setWeights(new int[]{1,1});
	}


	private void createOperateExplainLabel(Composite parent) {
		Label explainLabel = new Label(parent,SWT.WRAP);
		explainLabel.setText("操作说明：从右边的工程树上拖动节点到左边的工程树上；或者，从右边的工程树上复制节点，粘贴到左边的工程树上。\n"
				+ "右边工程树支持选择多个相同类型的节点拖动。");
		explainLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		explainLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		Label separateLabel = new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL);
		separateLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}



	private void createMessageText(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("提示信息");
		GridLayout glGroup = new GridLayout();
		glGroup.marginWidth = 0;
		glGroup.marginHeight = 0;
		glGroup.marginTop = 2;
		group.setLayout(glGroup);
		messageText = new Text(group, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		messageText.setEditable(false);
		messageText.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Both handlers get the same Text, so their messages and the parse errors appended here
		// end up in one log, which doExport saves.
		openHandler.setMessageText(messageText);
		combineHandler.setMessageText(messageText);
	}


	private void createLeftTreeComposite(Composite parent) {
		leftTreeComposite = new LeftTreeComposite(parent,this);
		leftViewer = leftTreeComposite.getTreeViewer();
		// Sends a synthetic MouseDown to the tree, so any mouse-down listeners registered on it
		// run once before the user clicks.
		leftViewer.getTree().notifyListeners(SWT.MouseDown,new Event());
		initLeftTreeViewer();
	}


	private void createRightTreeComposite(Composite parent) {
		rightTreeComposite = new RightTreeComposite(parent,this);
		rightViewer = rightTreeComposite.getTreeViewer();
		rightViewer.getTree().notifyListeners(SWT.MouseDown,new Event());
	}


	private void initLeftTreeViewer() {
		leftProject = ProjectHelperManager.getInstance().getActiveProject();
		// The active project is wrapped in an empty root so that it becomes a child of the viewer
		// input rather than the input itself.
		Project virtualRoot = new Project();
		virtualRoot.add(leftProject);
		leftViewer.setInput(virtualRoot);
		leftViewer.expandAll();
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		// Two columns: the progress area on the left and the buttons on the right.
		GridLayout glComposite = new GridLayout(2, false);
		glComposite.marginWidth = 4;
		glComposite.marginHeight = 0;
		glComposite.marginBottom = 5;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createProgressComposite(composite);
		createButtonsForButtonBar(composite);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(4,false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		// SWT.END pushes the button group to the right edge of the bar.
		composite.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
		btnExport = new Button(composite, SWT.NONE);
		btnExport.setText("导出提示信息");
		btnExport.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doExport();
			}

		});
		// createButton ties OK_ID to okPressed and CANCEL_ID to cancelPressed. Apply is the
		// default button.
		btnApply = createButton(composite, IDialogConstants.OK_ID, "应用", true);
		btnCancel = createButton(composite, IDialogConstants.CANCEL_ID,
				"取消", false);
		glComposite.numColumns--;
	}


	private void doExport() {
		String message = messageText.getText();
		// An empty log is not exported, and no file dialog is shown.
		if(message.equals("")){
			return;
		}
		// FileDialog.open returns null when the user cancels.
		String filePath = openSaveDialog();
		if(filePath == null){
			return;
		}
		File file = new File(filePath);
		if(file.exists()){
			if(!file.canWrite()){
				DialogAssistant.openInfomation("所选文件为只读文件，无法导出！");
				return;
			}
			// Renaming a file to its own name fails on platforms that lock files held open by
			// another program. A failure is reported as the file being in use.
			if(!file.renameTo(file)){
				DialogAssistant.openInfomation("所选文件被其它程序占用，无法导出！");
				return;
			}
			if(!DialogAssistant.openConfirm("确定覆盖所选文件？")){
				return;
			}
		}
		try {
			// FileOutputStream truncates any existing file. getBytes uses the platform default
			// charset. Any exception is caught and its stack trace printed.
			OutputStream output = new FileOutputStream(file);
			output.write(message.getBytes());
			exportMessageLength = message.length();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Called after a drag. If pastes exist and the user declines to keep them, every paste into
	 * leftProject is reverted.
	 */
	public void callBackDrag(){
		if(combineHandler.hasPasteItem()){
			if (!DialogAssistant.openConfirm("工程已进行合并操作，确定要应用当前工程？")) {
				combineHandler.cancelAllPaste(leftProject);
			}
		}
	}


	protected void okPressed() {
		// The right input is a Project only after a successful afterParse. A failed check or
		// conversion sets it to null, which blocks Apply here.
		Object input = rightViewer.getInput();
		if(!(input instanceof Project)){
			DialogAssistant.openInfomation("请选择待合并的工程");
			return;
		}
		// Apply also requires at least one change recorded by the combine handler.
		if(!combineHandler.hasChangeItem()){
			DialogAssistant.openInfomation("当前工程未修改，请选择需要合并的工程节点");
			return;
		}
		super.okPressed();
	}


    protected void cancelPressed() {
    	// Pastes are reverted before both viewers refresh, so the trees show the restored state
    	// while the dialog closes.
    	combineHandler.cancelAllPaste(leftProject);
    	combineHandler.refreshTargetViewer(leftViewer);
    	combineHandler.refreshTargetViewer(rightViewer);
    	super.cancelPressed();
    }


    public boolean close() {
        return super.close();
    }


    protected boolean canHandleShellCloseEvent() {
        return canClose;
    }


	private void createProgressComposite(Composite parent) {
		progressComposite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(2,false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		progressComposite.setLayout(glComposite);
		GridData gdComposite = new GridData(SWT.LEFT,SWT.CENTER,true,false);
		// A fixed 16 by 300 pixel area keeps the button bar the same size whether or not the
		// progress bar is shown.
		gdComposite.heightHint = 16;
		gdComposite.widthHint = 300;
		progressComposite.setLayoutData(gdComposite);
	}


	/**
	 * Fills the empty progress area with a label and an indeterminate bar, then disables the
	 * dialog. Every path through afterParse and afterThrowing ends in disposeProgressBar, which
	 * undoes this.
	 */
	private void createProgressBar() {
		progressLabel = new Label(progressComposite,SWT.NONE);
		progressLabel.setText("正在打开工程");
		progressLabel.setBackground(ColorUtils.COLOR_CONTROL_LABEL);
		progressBar = new ProgressBar(progressComposite,SWT.INDETERMINATE);
		GridData gdProgressBar = new GridData(SWT.FILL,SWT.CENTER,true,false);
		gdProgressBar.heightHint = 16;
		progressBar.setLayoutData(gdProgressBar);
		progressComposite.layout();
		setDialogEnabled(false);
	}


	/**
	 * The null checks let this run even if createProgressBar never ran. Re-laying out the
	 * composite collapses the empty area.
	 */
	private void disposeProgressBar() {
		if(progressLabel != null){
			progressLabel.dispose();
		}
		if(progressBar != null){
			progressBar.dispose();
		}
		progressComposite.layout();
		setDialogEnabled(true);
	}


	/**
	 * One switch for the close box, the whole dialog area and all three buttons.
	 */
	private void setDialogEnabled(boolean enabled){
		canClose = enabled;
		areaComposite.setEnabled(enabled);
		btnExport.setEnabled(enabled);
		btnApply.setEnabled(enabled);
		btnCancel.setEnabled(enabled);
	}


	private String openSaveDialog(){
		FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
		fileDialog.setText("选择保存路径");
		fileDialog.setFilterExtensions(new String[]{"*.txt"});
		fileDialog.setFilterNames(new String[]{"文本文件 (*.txt)"});
		return fileDialog.open();
	}


	private String openSelectionDialog(){
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
		fileDialog.setText("选择待合并工程");
		// Filters to project files using the extension and name that FileExtension supplies.
		fileDialog.setFilterExtensions(new String[]{FileExtension.getFileFilter()});
		fileDialog.setFilterNames(new String[]{FileExtension.getFileFilterName()});
		return fileDialog.open();
	}


	/**
	 * Returns false when the user cancels or the path is not an existing regular file. Otherwise
	 * it returns whatever the parse task's start reports.
	 */
	private boolean openProject() {
		String filePath = openSelectionDialog();
		if(filePath == null){
			return false;
		}
		// A newline separates the messages of this attempt from earlier text in the log.
		if(!messageText.getText().equals("")){
			messageText.append("\n");
		}
		// The clipboard is cleared so that items copied from a previously opened source cannot be
		// pasted after a new one loads.
		ClipBoardManager.getInstance().clear();
		File file = new File(filePath);
		if(file.exists() && file.isFile()){
			return new ProjectParseTask(file, this).start();
		}else{
			messageText.append("当前选择的待合并工程【" + filePath + "】不存在。\n");
		}
		return false;
	}


	@Override
	public void beforeParse() {
		createProgressBar();
	}


	@Override
	public void afterParse(ProjectHelper sourceHelper) {
		Project project = sourceHelper.getProject();
		String message = "选择的待合并工程【" + project.getName() +"】与当前工程取费层次不同，"
				+ "无法合并。\n请在工程概况中修改成相同的取费层次再执行工程合并操作！\n";
		if(project.isUnitCost() != leftProject.isUnitCost()){
			DialogAssistant.openInfomation(message);
			disposeProgressBar();
			return;
		}
		if(project.getMaterialList().existSameCode()){
			message = "待合并工程存在相同编码材料，请打开工程修正重复材料后合并。";
			DialogAssistant.openInfomation(message);
			disposeProgressBar();
			return;
		}
		if(openHandler.check(sourceHelper, leftProject)){
			if(openHandler.convert(sourceHelper, leftProject)){
				Project virtualRoot = new Project();
				virtualRoot.add(project);
				rightViewer.setInput(virtualRoot);
				rightViewer.expandAll();
				disposeProgressBar();
				return;
			}
		}
		rightViewer.setInput(null);
		disposeProgressBar();
	}


	@Override
	public void afterThrowing(Exception e) {
		String message = e.getLocalizedMessage();
		if(message != null){
			if(message.contains("密码")){
				messageText.append("密码验证失败，无法打开当前所选的待合并工程。\n");
			}else if(message.contains("版本")){
				messageText.append("当前选择的待合并工程的版本高于当前软件的版本，请升级软件。\n");
			}else{
				messageText.append(message);
			}
		}else{
			messageText.append("解析出错，无法打开当前所选的待合并工程。\n");
		}
		disposeProgressBar();
	}



	/**
	 * COPY reads the right viewer. PASTE moves items from right to left. MOVE_UP, MOVE_DOWN and
	 * DELETE act only on the left viewer. Any other type returns false.
	 */
	public boolean handle(HandleType handleType) {
		if(handleType == HandleType.OPEN){
			return openProject();
		}else if(handleType == HandleType.COPY){
			return combineHandler.copy(rightViewer);
		}else if(handleType == HandleType.PASTE){
			return combineHandler.paste(rightViewer,leftViewer);
		}else if(handleType == HandleType.MOVE_UP){
			return combineHandler.moveUp(leftViewer);
		}else if(handleType == HandleType.MOVE_DOWN){
			return combineHandler.moveDown(leftViewer);
		}else if(handleType == HandleType.DELETE){
			return combineHandler.delete(leftViewer);
		}
		return false;
	}


	/**
	 * OPEN is always allowed. COPY depends on the right tree's selected cost item, and the other
	 * actions depend on the left tree's selected cost item.
	 */
	public boolean canHandle(HandleType handleType) {
		if(handleType == HandleType.OPEN){
			return true;
		}else if(handleType == HandleType.COPY){
			CostItem costItem = rightTreeComposite.getSelectedCostItem();
			return combineHandler.canCopy(costItem);
		}else if(handleType == HandleType.PASTE){
			CostItem costItem = leftTreeComposite.getSelectedCostItem();
			return combineHandler.canPaste(costItem);
		}else if(handleType == HandleType.MOVE_UP){
			CostItem costItem = leftTreeComposite.getSelectedCostItem();
			return combineHandler.canMoveUp(costItem);
		}else if(handleType == HandleType.MOVE_DOWN){
			CostItem costItem = leftTreeComposite.getSelectedCostItem();
			return combineHandler.canMoveDown(costItem);
		}else if(handleType == HandleType.DELETE){
			CostItem costItem = leftTreeComposite.getSelectedCostItem();
			return combineHandler.canDelete(costItem);
		}
		return false;
	}



	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("合并工程");
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 720 by 700 pixels; the shell style allows resizing and
		// maximizing.
		return new Point(720, 700);
	}

}
