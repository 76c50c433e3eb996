/*
 * An SWT dialog for editing a project's description text. It toggles between an editable view and
 * a read-only preview that shows the text after project.transDescriptionVariable has substituted
 * its variables. On open it loads the project's description. The combo lists the .txt templates
 * found in the description directory and ends with an entry for picking other .txt, .doc, .docx or
 * .rtf files. The fields editText and start carry the unsubstituted text and the caret across the
 * preview, and close() compares that text with the project's description to decide whether to
 * prompt for saving.
 */
package com.drametia.atom.shell.editor;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.POIXMLTextExtractor;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.xmlbeans.XmlException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DescriptionDialog extends CommonDialog implements IDialog{

	/**
	 * Both labels are shown on viewModelItem and name the mode the button switches to, so
	 * PREVIEW_MODE is visible while editing; the listener and close() compare against these exact
	 * strings, leading space included.
	 */
	private static final String EDIT_MODE=" 编辑模式";
	private static final String PREVIEW_MODE=" 预览模式";
	
	/**
	 * Raw, unsubstituted text: captured on entering preview and restored on return to edit mode;
	 * close() also treats it as the current content while previewing.
	 */
	private String editText;
	private Text text;
	private ToolBar toolbar;
	private ToolItem exitItem;
	private ToolItem newItem;
	private ToolItem saveItem;
	private ToolItem saveModelItem;
	private ToolItem saveDefalutItem;
	private ToolItem insertItem;
	private ToolItem viewModelItem;//预览模式
	private Combo templateComBo;
	/**
	 * Names of the .txt files in the description directory; name i is shown at combo index i + 1.
	 */
	private String [] fielNames;
	/**
	 * Caret offset saved on entering preview and restored by changeToEditView; insertSelection
	 * moves it past each inserted placeholder.
	 */
	private int start;
	private Project project;
	/**
	 * Combo index to restore when the user declines a template switch or the file chooser loads
	 * nothing.
	 */
	private int lastSelectIndex;
	
	public DescriptionDialog(Shell parentShell,Project project) {
		super(parentShell);
		this.project=project;
	}

	/**
	 * A null description becomes an empty text; editText is set here so that the first
	 * changeToEditView shows the loaded description rather than a blank.
	 */
	private void readProjectDescription(){
		if(project.getDescription()==null){
			text.setText("");
		}else{
			text.setText(project.getDescription());
		}
		editText=text.getText();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Two columns: the toolbar and the combo share the first row, and the text widget spans
		// both below them.
		GridLayout glContainer = new GridLayout(2, false);
		container.setLayout(glContainer);
		
		addToolBar(container);
		
		templateComBo=new Combo(container, SWT.READ_ONLY);
		templateComBo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int select=templateComBo.getSelectionIndex();
				// The combo layout is 0 = header, 1..n = templates, last = more-templates entry;
				// for example, with 3 templates there are 5 items, indexes 1–3 load files, index 4
				// opens a chooser, and index 0 does nothing.
				if(select>0 && select<templateComBo.getItemCount()-1){
					int result=DialogAssistant.openQuestion("原有内容将会被模板内容替换，是否切换模板？");
					// A cancelled or dismissed question puts the previous selection back, so the
					// combo never shows a template that was not loaded.
					if (result == IDialogConstants.CANCEL_ID || result == SWT.DEFAULT) {
						templateComBo.select(lastSelectIndex);
						return ;
					}
					
					// The item text is the file name minus ".txt", so appending ".txt" rebuilds
					// the listed file's name.
					String tempPath = SystemPathInfo.getDescriptionFilePath()+templateComBo.getItem(select).toString()+".txt";
					File tempFile=new File(tempPath);
					text.setText(readDescriptionFile(tempFile));
					lastSelectIndex = select;
				}
				if(select==templateComBo.getItemCount()-1){
					boolean bool=openDescriptionFile();
					if(bool){
						lastSelectIndex=templateComBo.getItemCount()-1;
					}else{
						templateComBo.select(lastSelectIndex);
					}
				}
			}
			
		});
		
		text = new Text(container, SWT.MULTI | SWT.V_SCROLL|SWT.WRAP);
		text.setFont(ResourceManager.getFont("宋体", 10, SWT.NORMAL));
		GridData gdText = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdText.horizontalSpan = 2;
		text.setLayoutData(gdText);
		// This order is required: the text widget must exist before the description is read into
		// it, and changeToEditView touches the toolbar items and the combo, so it runs after both
		// have been built.
		readProjectDescription();
		addContentToCombo();
		changeToEditView();
		container.pack();
		return container;
	}

	

	private void addToolBar(Composite parent){
		toolbar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		
		new ToolItem(toolbar, SWT.SEPARATOR);
		viewModelItem=new ToolItem(toolbar, SWT.PUSH);
		viewModelItem.setText(DescriptionDialog.PREVIEW_MODE);
		viewModelItem.setToolTipText("编辑模式可以修改，插入变量；预览模式显示文档效果");
		viewModelItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The button's label, not a separate flag, records the current mode.
				if(viewModelItem.getText().equals(DescriptionDialog.PREVIEW_MODE)){
					changeToPreview();
				}else{
					changeToEditView();
				}
			}
		});
		
		new ToolItem(toolbar, SWT.SEPARATOR);
		exitItem = new ToolItem(toolbar, SWT.PUSH);
		exitItem.setText("退出");
		exitItem.setImage(ShareIcons.getIcons("关闭s.png"));
		exitItem.setToolTipText("退出");
		exitItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Goes through close(), so unsaved changes are still checked.
				close();
			}
		});
		
		new ToolItem(toolbar, SWT.SEPARATOR);
		newItem=new ToolItem(toolbar, SWT.PUSH);
		newItem.setText("清空");
		newItem.setImage(ShareIcons.getIcons("新建s.png"));
		newItem.setToolTipText("清空");
		newItem.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears only the widget; the project keeps its description until saved.
				text.setText("");
			}
		});
		
		new ToolItem(toolbar, SWT.SEPARATOR);
		saveItem = new ToolItem(toolbar, SWT.PUSH);
		saveItem.setText("保存");
		saveItem.setImage(ShareIcons.getIcons("保存s.png"));
		saveItem.setToolTipText("保存");
		saveItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This button is enabled only in edit mode, so the widget holds the raw text with
				// the ${...} placeholders.
				project.setDescription(text.getText());
			}
		});
		
		new ToolItem(toolbar, SWT.SEPARATOR);
		saveModelItem = new ToolItem(toolbar, SWT.PUSH);
		saveModelItem.setText("保存为模板");
		saveModelItem.setImage(ShareIcons.getIcons("保存s.png"));
		saveModelItem.setToolTipText("保存为模板");
		saveModelItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveDescriptionFile();
			}
		});

		new ToolItem(toolbar, SWT.SEPARATOR);
		saveDefalutItem = new ToolItem(toolbar, SWT.PUSH);
		saveDefalutItem.setText("存为默认");
		saveDefalutItem.setImage(ShareIcons.getIcons("保存s.png"));
		saveDefalutItem.setToolTipText("存为默认");
		saveDefalutItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveDescriptionFileTemplate();
			}
		});

		new ToolItem(toolbar, SWT.SEPARATOR);
		insertItem = new ToolItem(toolbar, SWT.PUSH);
		insertItem.setText("插入变量");
		insertItem.setImage(ShareIcons.getIcons("InsertSelect.png"));
		insertItem.setToolTipText("插入变量");
		insertItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes this dialog to the variable dialog as its owner.
				VariableDialog dialog = new VariableDialog(DescriptionDialog.this,project);
				dialog.open();
			}
		});
		
		new ToolItem(toolbar, SWT.SEPARATOR);
	}
	
	
	/**
	 * Returns null when the chooser is cancelled; the filter comes from
	 * FileExtension.DOC_07EXTENSION_FILTER_EXTENSIONS.
	 */
	protected File getOpenFilePath(){
		FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		dialog.setFilterPath(SystemPathInfo.getDescriptionFilePath());
		dialog.setFilterExtensions(FileExtension.DOC_07EXTENSION_FILTER_EXTENSIONS);
		dialog.setText("打开 模板");
		String path = dialog.open();
		if(path==null){
			return null;
		}
		return new File(path);
	}
	
	protected void changeToEditView(){
		// Restores the saved raw text, not the current widget content, so the substituted preview
		// text is discarded.
		if(editText==null){
			editText="";
		}
		text.setText(editText);
		text.setEditable(true);
		newItem.setEnabled(true);
		saveItem.setEnabled(true);
		saveModelItem.setEnabled(true);
		saveDefalutItem.setEnabled(true);
		insertItem.setEnabled(true);
		templateComBo.setEnabled(true);
		text.forceFocus();
		// Puts the caret back where it was before the preview.
		text.setSelection(start);
		viewModelItem.setText(DescriptionDialog.PREVIEW_MODE);
		Color color = ResourceManager.getColor(255, 255, 255);
		text.setBackground(color);
	}
	
	protected void changeToPreview(){
		// Caret and raw text are saved before the widget is overwritten with the substituted text;
		// doing it later would lose both.
		start=text.getSelection().x;
		String content=text.getText();
		editText=content;
		// The substituted result is only displayed; it is never written back to editText or to the
		// project.
		String pre_text=project.transDescriptionVariable(content);
		text.setText(pre_text);
		text.setEditable(false);
		newItem.setEnabled(false);
		saveItem.setEnabled(false);
		saveModelItem.setEnabled(false);
		saveDefalutItem.setEnabled(false);
		insertItem.setEnabled(false);
		templateComBo.setEnabled(false);
		viewModelItem.setText(DescriptionDialog.EDIT_MODE);
		Color color = ResourceManager.getColor(254, 253, 226);
		text.setBackground(color);
	}

	/**
	 * 向Combo中添加项目,每个txt文件为一个模板，添加到列表中
	 */
	private void addContentToCombo(){
		// Stays 0 if the listing fails, for example when list returns null and .length throws,
		// which the empty catch swallows; the more-templates entry then lands at index 1.
		int num=0;
		String path= SystemPathInfo.getDescriptionFilePath();
		File descriptionDirectory = new File(path);
		if (!descriptionDirectory.isDirectory()) {
			try {
				// Created so that the listing below has a directory to read; failures are ignored.
				descriptionDirectory.mkdirs();// 文件夹不存在，创建文件夹。
			} catch (Exception e) {
			}
		}
		// Rebuilding also resets the selection to the header, which is why lastSelectIndex is set
		// back to 0.
		templateComBo.removeAll();
		templateComBo.add("模板列表", 0);
		try {
			File file = new File(path);
			
			fielNames = file.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if(name.endsWith(".txt")){
						return true;
					}
					return false;
				}
			});
			num=fielNames.length;
			for (int i = 0; i < num; i++) {
				// Drops the four characters of ".txt", so "a.txt" shows as "a".
				String fileName=fielNames[i].substring(0, fielNames[i].length() - 4);
				templateComBo.add(fileName, i + 1);
			}
		} catch (Exception e) {
		}
		templateComBo.add("选择更多模板...", num+1);
		templateComBo.select(0);
		lastSelectIndex = 0;
	}
	
	/**
	 * swt FileDIalog选择文件，选择后读取到text框中
	 */
	private boolean openDescriptionFile() {
		// Returns true only when new content was put into the widget. It returns false when the
		// chooser is cancelled, when the question is declined, or when a reader returns null.
		FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		dialog.setFilterPath(SystemPathInfo.getDescriptionFilePath());
		dialog.setFilterExtensions(new String[] { "*.txt" });
		dialog.setText("打开 模板");
		String path = dialog.open();
		if (path != null) {
			int result=DialogAssistant.openQuestion("原有内容将会被模板内容替换，是否切换模板？");
			if (result == IDialogConstants.CANCEL_ID || result == SWT.DEFAULT) {
				return false;
			}
			
			String content = null;
			// The extension checks are case-sensitive: a name ending in ".DOCX" falls through to
			// the GBK text reader. That reader never returns null, so only the .docx, .rtf and
			// .doc branches can fail the null check below.
			if (path.endsWith(".docx")) {
				content = readDocxFile(path);
			}
			else if (path.endsWith(".rtf")) {
				content = readRtfFile(path);
			}else if (path.endsWith(".doc")) {
				content = readDocFile(path);
			}else {
				content = readDescriptionFile(new File(path));
			}
			if (content == null) {
				return false;
			}
			
			text.setText(content);	
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * 读取doc格式文件。
	 * @param path
	 * @return
	 */
	private String readDocFile(String path){
		// Returns null if the file cannot be opened or parsed; the error is only printed.
		String content=null;
		try {
			InputStream inputStream=new FileInputStream(new File(path));
			@SuppressWarnings("resource")
			WordExtractor extractor=new WordExtractor(inputStream);
			content=extractor.getText();
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 读取rtf格式文件。
	 * @param path
	 * @return
	 */
	private String readRtfFile(String path){
		String content=null;
		try {
			InputStream inputStream=new FileInputStream(new File(path));
			RTFEditorKit rtfEditorKit=new RTFEditorKit();
			Document doc=rtfEditorKit.createDefaultDocument();
			rtfEditorKit.read(inputStream, doc, 0);
			// Each extracted character up to U+00FF is re-encoded as one ISO-8859-1 byte, and the
			// bytes are then decoded as GBK, so each two-byte sequence carried as two characters
			// becomes one GBK character.
			content=new String(doc.getText(0, doc.getLength()).getBytes("iso-8859-1"), "GBK");
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * 读取.docx格式的文件
	 * @param path
	 * @return
	 */
	private String readDocxFile(String path){
		// Returns null on any I/O, XML or package error.
		String content=null;
		try {
			OPCPackage opcPackage = POIXMLDocument.openPackage(path);
			POIXMLTextExtractor extractor=new XWPFWordExtractor(opcPackage);
			content=extractor.getText();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		} catch (OpenXML4JException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 保存编制说明，选择文件路径
	 * 
	 * @return
	 */
	private boolean saveDescriptionFile() {
		// Returns true after writing and reloading the combo. It returns false when the chooser is
		// cancelled, when overwrite is declined, or when writing fails, and that last case shows
		// no message.
		FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
		String path=SystemPathInfo.getDescriptionFilePath();
		dialog.setFilterPath(path);
		dialog.setFilterExtensions(new String[] { "*.txt" });
		dialog.setText("保存模板");
		String savaPath = dialog.open();
		if (savaPath != null) {
			String content = text.getText();
			try {
				File file = new File(savaPath);
				if (file.exists()) {
					int result = DialogAssistant
							.openQuestion("覆盖原有文件", "取消", "文件名已存在，是否覆盖");
					if (result == IDialogConstants.CANCEL_ID || result == SWT.DEFAULT) {
						return false;
					}
				}

				writeDescriptionFile(new File(savaPath), content);
				// Reloading lists a newly named file and resets the combo to its header entry.
				addContentToCombo();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * 保存编制说明为默认模板
	 * 
	 */
	private void saveDescriptionFileTemplate() {
		// Writes the current text as the default description file in the user description
		// directory. If that directory cannot be created it returns without any message, and if
		// the file already exists it asks before overwriting.
		try {
			String templatePath=SystemPathInfo.getUserDescriptionFilePath();
			File file = new File(templatePath);
			boolean flag=true;
			// mkdirs returns false on failure, which aborts the save through flag.
			if (!file.exists()&&!file.isDirectory()) {
				flag=file.mkdirs();
			}
			if(!flag){
				return;
			}
			
			String path = templatePath + "默认说明.txt";
			file = new File(path);
			boolean boo;
			if (file.exists()) {
				boo = openConfirm("是否覆盖原有默认模板？");
				if (!boo) {
					return;
				}
			}
			writeDescriptionFile(new File(path), text.getText());
			DialogAssistant.openInfomation("保存成功。");
		} catch (IOException e) {
			DialogAssistant.openInfomation("保存失败。");
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取文件，转换为字符串返回
	 * 
	 * @param inputFile
	 * @return
	 */
	@SuppressWarnings("resource")
	public static String readDescriptionFile(File inputFile) {
		// Decodes the file as GBK in 1024-char chunks. Any open or read failure is swallowed and
		// whatever was read so far is returned, so the result is never null but may be empty.
		StringBuilder readStr = new StringBuilder();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(inputFile), "GBK");

			char[] c = new char[1024];
			int len;
			try {
				while ((len = reader.read(c)) != -1) {
					readStr.append(c, 0, len);
				}
			} catch (IOException e) {

			}
		} catch (UnsupportedEncodingException | FileNotFoundException e1) {

		} finally {
			IOUtil.close(reader);
		}
		return readStr.toString();
	}

	/**
	 * 编辑好的编制说明保存到本地，按照文件路径写文件。
	 * 
	 * @param outputFile
	 * @param content
	 * @throws IOException
	 */
	public void writeDescriptionFile(File outputFile, String content) throws IOException {
		// Round-trips the text through GBK; characters GBK cannot encode come back as the
		// encoder's replacement, so the written text matches what this reader will later load.
		byte [] buffer=content.getBytes("GBK");
		content=new String(buffer, "GBK");
		Writer ow = null;
		try {
			ow = new OutputStreamWriter(new FileOutputStream(outputFile), "GBK");
			ow.write(content);
		} finally {
			// The writer is closed even when the write fails; the IOException still reaches the
			// caller.
			IOUtil.close(ow);
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(780, 450);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("编制说明");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	public void closeDialog(){
		// Closes the display's active shell directly, bypassing this class's close() and its dirty
		// check.
		Display.getCurrent().getActiveShell().close();
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves the dialog without the standard button bar; the toolbar provides
		// exit and save.
		return null;
	}
	
	private boolean checkDirty(String value){
		// With no stored description, only non-empty text counts as a change. For example, null vs
		// "" is clean, null vs "x" is dirty, and "a" vs "a" is clean.
		if(project.getDescription()==null){
			return value!=null && !"".equals(value);
		}else{
			return !project.getDescription().equals(value);
		}
	}
	
	@Override
	public boolean close() {
		String oldText;
		// In preview the widget holds substituted text, so the raw editText is compared instead.
		if(viewModelItem.getText().equals(DescriptionDialog.EDIT_MODE)){
			oldText=editText;
		}else{
			oldText=text.getText();
		}
		if(checkDirty(oldText)){
			int result=DialogAssistant.openQuestionWithCancel("保存", "不保存", "编制说明文件已修改，是否保存");
			// "Save" stores the text and then closes; "don't save" closes without storing; cancel
			// or dismissing the prompt keeps the dialog open by returning false.
			if(result==IDialogConstants.OK_ID){
				if(viewModelItem.getText().equals(DescriptionDialog.PREVIEW_MODE)){
					project.setDescription(text.getText());
				}else{
					project.setDescription(editText);
				}
				
			}
			// 2 是第三个按钮（取消）
			if (result == 2 || result == SWT.DEFAULT) {
				return false;
			}
			
		}
		return super.close();
	}
	

	@Override
	public void insertSelection(Object element) {
		if(element instanceof GridItem){
			// Wraps the first column's text in ${...} and inserts it at the caret. For example,
			// with the caret at 5, "${a}" (4 chars) leaves the caret at 9.
			start=text.getSelection().x;
			GridItem item = (GridItem) element;
			String value="${"+item.getText(0)+"}";
			text.insert(value);
			start=start+value.length();
			text.setSelection(start);
		}else if(element instanceof SurveyItem){
			// Survey items use their edit value as the variable name; other element types are
			// ignored.
			SurveyItem sItem=(SurveyItem) element;
			String value="${"+sItem.getEditValue()+"}";
			start=text.getSelection().x;
			text.insert(value);
			start=start+value.length();
			text.setSelection(start);
		}
		
	}
}
