/*
 * Dialog for picking 信息价 or 机械台班 files. It embeds a MonFileSelectComposite for listing and
 * choosing, and adds a download button and a notice at the bottom left. On OK it validates the
 * choice in order: something must be chosen, each chosen month-folder file must pass
 * checkMonFileFormat, names already added are dropped, and names MonFileChecker refuses are
 * dropped with a question to the user. In single-choice mode the accepted name is then written
 * into the two combos set from outside. Both OK and Cancel delete the system temp folder.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.workbench.download.util.ServerConnectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择机械台班/信息价文件
 * 
 * 
 */
public class MonFileSelectionDialog extends CommonDialog {

	private boolean isMonFile;
	/**
	 * Holds the names passed in as already added. Arrays.asList makes this list fixed-size, and
	 * this class only reads it.
	 */
	private List<String> lstAddedMonFiles = new ArrayList<String>();
	
	/**
	 * Filled from the composite in okPressed and pruned there, then read through
	 * getSelectionMonFiles after the dialog closes.
	 */
	private List<String> selectionMonFiles = new ArrayList<String>();
	private MonFileSelectComposite mainContainer;
	private boolean isMultiCheck;
	private String filterExtension;
	
	private String showName="";
	private Combo cmbJxtb;
	private Combo cmbMonFile;
	
	private String area;
	private String city;

	public MonFileSelectionDialog(Shell parentShell, String area, String city, boolean isMonFile,String[] addedFiles, boolean isMultiCheck) {
		super(parentShell);
		this.isMonFile = isMonFile;
		this.isMultiCheck = isMultiCheck;
		this.area = area;
		this.city = city;
		showName = isMonFile ?"信息价文件":"机械台班文件"; 
		// This extension is appended to each chosen name in okPressed to form its month-folder
		// file name.
		filterExtension = isMonFile ? ".zhj" : ".tbj";
		if(addedFiles != null && addedFiles.length >0){
			lstAddedMonFiles = Arrays.asList(addedFiles);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		//main panel
		mainContainer = new MonFileSelectComposite(parent, SWT.NONE,area,city,isMonFile,lstAddedMonFiles,isMultiCheck);
		mainContainer.setMotherDialog(this);
		mainContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		mainContainer.layout();
		return mainContainer;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout glComposite = new GridLayout(2, false);
		glComposite.marginWidth = 0;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// 创建左下角按钮区域
		createLeftBootom(composite);
		
		Composite cmpButton = new Composite(composite, SWT.NONE);
		cmpButton.setFont(parent.getFont());

		GridLayout glCmpButton = new GridLayout();
		cmpButton.setLayout(glCmpButton);
		cmpButton.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));

		createButtonsForButtonBar(cmpButton);
		// JFace createButton adds one to the parent GridLayout's numColumns for each button, so
		// the two buttons take it from 1 to 3. The decrement leaves 2 columns for the 2 buttons.
		glCmpButton.numColumns--;
		return composite;
	}
	
	private void createLeftBootom(Composite composite ) {
		Composite cmpDownload = new Composite(composite, SWT.NONE);
		cmpDownload.setLayout(new GridLayout(2, false));
		cmpDownload.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
		if(isMonFile){
			createDownloadXXJButtom(cmpDownload);
			Label label = new Label(cmpDownload, SWT.NONE);
			label.setForeground(ResourceManager.getColor(255, 0, 0));
			label.setText("2016年5月1日后信息价文件含材料税前价和税后价，根据取费自动应用。");
		}else{
			Button button = new Button(cmpDownload, SWT.NONE);
			button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			button.setText("下载机械台班");
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					// The 机械台班 download proceeds only when ServerConnectUtil reports a connection;
					// the 信息价 button has no such check.
					if(!ServerConnectUtil.isConnect()){
						return ;
					}
					LauncherUtil.showLauncherFunc(getShell(),"monfileDownload");
					// Re-queries the local list so files fetched by the launcher appear in the
					// grid.
					mainContainer.queryReportPeriod();
				}
			});
			Label label = new Label(cmpDownload, SWT.NONE);
			label.setForeground(ResourceManager.getColor(255, 0, 0));
			label.setText("2016年5月1日后机械台班文件含材料税前价和税后价，根据取费自动应用。");
		}
		
		
	}
	

	private void createDownloadXXJButtom(Composite parent) {
		Button btnDownloadXXJ = new Button(parent, SWT.NONE);
		btnDownloadXXJ.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		btnDownloadXXJ.setText("下载信息价");
		btnDownloadXXJ.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				LauncherUtil.showLauncherFunc(getShell(),"monfileDownload");
				mainContainer.queryReportPeriod();//下载完查询本地
			}
		});
		
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确 定(&S)", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取 消(&C)", false);
	}

	@Override
	public void okPressed() {
		if (mainContainer != null) {
			selectionMonFiles = mainContainer.okPressed();
		}
		// An empty or missing selection shows a prompt and keeps the dialog open.
		if (CollectionUtil.isEmpty(selectionMonFiles)) {
			String msg = new StringBuilder("请选择").append(isMonFile ?"信息价":"机械台班").append("文件。").toString();
			DialogAssistant.openInfomation(msg);
			return;
		}
		//判断文件是否为空文件，空文件弹窗提示，关闭该期信息价连接，重新下载
		List<String> emptyMons = new ArrayList<String>();//空文件列表
		for (String selectionMon : selectionMonFiles) {
			// Builds a file name such as "abc.zhj" from the trimmed name " abc". That file's db4o
			// handle is closed before checkMonFileFormat reads it. Its full path joins the month
			// path to the name without adding a separator, so the month path is expected to end
			// with one.
			String fileName = new StringBuilder(selectionMon.trim()).append(filterExtension).toString();
			// 将db4o文件关闭
			PeriodInfoServiceImpl.closeDB4OFile(fileName);
			// 取出当前信息价文件路径
			String fullName =new StringBuilder(String.valueOf(SystemPathInfo.getMonthFilePath())).append(fileName).toString();
			//校验文件是否为空
			if (!PeriodInfoServiceImpl.checkMonFileFormat(fullName)) {
				emptyMons.add(selectionMon);
			}
		}
		// Every failing name is listed in one message, and none of the selection is accepted.
		if (!CollectionUtil.isEmpty(emptyMons)) {
			String msg = new StringBuilder("以下的").append(showName).append("为空文件，请重新下载。\n").toString();
			for (String emptyMon : emptyMons) {
				msg +=new StringBuilder(emptyMon).append("\n").toString();
			}
			// 提示空
			DialogAssistant.openInfomation(msg);
			return;
		}
		
		// 去掉已添加过的文件
		if(lstAddedMonFiles!=null){
			// Drops names that were already added before the dialog opened, comparing exact
			// strings.
			Set<String> set = new HashSet<String>(lstAddedMonFiles);
			// 去除重复文件
			Iterator<String> iterator=selectionMonFiles.iterator();
			while(iterator.hasNext()){
				if(set.contains(iterator.next())){
					iterator.remove();
				}
			}
		}
		
		// By the time removeOverPriMonFile returns its message, it has already removed the refused
		// names from selectionMonFiles, so continuing keeps only the allowed ones. Any answer
		// index other than 1 returns with the dialog open.
		String msg = removeOverPriMonFile();
		if(!StringUtil.isStringEmptyOrNull(msg)){
			int index = DialogAssistant.openQuestion("重新选择(&R)", "确定(&O)", msg);
			if(index != 1)
				return;
		}
		
		// 单选时同步页面下拉框
		if( !isMultiCheck && !CollectionUtil.isEmpty(selectionMonFiles ))
		{
			// Only the first remaining name is written into the combos.
			String fileName = selectionMonFiles.get(0);
			setDataForCmb(fileName);
		}
		super.okPressed();
		// The temp folder is removed after the dialog has closed with OK; cancelPressed removes it
		// before closing.
		FileUtil.deleteFolder(SystemPathInfo.getSystemTmpFilePath());//删除临时文件夹
		
	}
	
	/**
	 * Removes from selectionMonFiles every name that MonFileChecker.canAdd refuses. It returns
	 * null when nothing is refused. Otherwise it returns a message that lists the refused names,
	 * joined by getCommaText with ";\n".
	 */
	private String removeOverPriMonFile() {
		if(CollectionUtil.isEmpty(selectionMonFiles)){
			return null;
		}
		List<String> overPriFiles = new ArrayList<String>();
		Iterator<String> iterator=selectionMonFiles.iterator();
		while(iterator.hasNext()){
			String monFileName = iterator.next();
			if(!MonFileChecker.canAdd(monFileName)){
				// 免费会员不可添加
				overPriFiles.add(monFileName);
				iterator.remove();
			}
		}
		if(CollectionUtil.isEmpty(overPriFiles)){
			return null;
		}else{
			String commaText = StringUtil.getCommaText(overPriFiles, ";\n" ,1, false);
			String monType = isMonFile?"信息价":"机械台班";
			return String.format("您是免费会员， 无法使用以下%s：\n%s", monType,commaText);
		}
	}
	
	@Override
	protected void cancelPressed() {
		FileUtil.deleteFolder(SystemPathInfo.getSystemTmpFilePath());//删除临时文件夹
		super.cancelPressed();
	}
	
	
	
	/**
	 * 将选中的文件同步到页面下拉框
	 * @param fileName
	 */
	private void setDataForCmb(String fileName) {
		// 对应页面下拉值改变 
		if(cmbJxtb!= null && !cmbJxtb.isDisposed()){
			// The combo's data keyed by the name marks names already added, so a name is appended
			// only once. If the name still cannot be found, the first entry is selected.
			if(cmbJxtb.getData(fileName) == null ){
			
				cmbJxtb.add(fileName);
				cmbJxtb.setData(fileName,fileName);
			}
			
			int index = cmbJxtb.indexOf(fileName);
			if(index<0)
				cmbJxtb.select(0);
			else
				cmbJxtb.select(index);
			
		}
		if(cmbMonFile!= null && !cmbMonFile.isDisposed()){
			if(cmbMonFile.getData(fileName) == null){
				cmbMonFile.add(fileName);
				cmbMonFile.setData(fileName,fileName);
			}
			
			int index = cmbMonFile.indexOf(fileName);
			if(index<0)
				cmbMonFile.select(0);
			else
				cmbMonFile.select(index);
			
		}
	}

	
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(isMonFile ? "选择信息价":"选择机械台班");
	}

	@Override
	protected Point getInitialSize() {
		// The dialog opens at a fixed size of 800 by 600 pixels.
		return new Point(800, 600);
	}
	
	public List<String> getSelectionMonFiles() {
		return selectionMonFiles;
	}

	public void setCmbJxtb(Combo cmbJxtb) {
		this.cmbJxtb = cmbJxtb;
	}

	public void setCmbMonFile(Combo cmbMonFile) {
		this.cmbMonFile = cmbMonFile;
	}

	public Combo getCmbJxtb() {
		return cmbJxtb;
	}

	public Combo getCmbMonFile() {
		return cmbMonFile;
	}
	
}
