/*
 * Edits the host address and port of an expand service and saves them in a properties file in the
 * "Expand" folder under the user data path. createDialogArea builds the input fields first, then
 * initServiceInfor fills them from that file if it exists. The test button joins address and port
 * with ':' and asks an IExpandService whether it can connect. OK checks that both fields are
 * non-blank, then rewrites the file with IP, PORT and a TimeOut value before closing.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IExpandService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ExpandServiceConfigDialog extends CommonDialog {
	private HText txtServiceAddr;
	private HText txtPort;

	public ExpandServiceConfigDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		createConfigPart(container);
		// Must run after createConfigPart, because it writes into txtServiceAddr and txtPort,
		// which that method creates.
		initServiceInfor();
		return container;
	}

	private void initServiceInfor() {
		Properties parameters = new Properties();
		// The same path okPressed builds and writes, so a saved configuration is shown the next
		// time the dialog opens.
		String path = SystemPathInfo.getUserDataFilePath() + "Expand" + "/SericeIp.properties";
		File file = new File(path);
		if (file.exists()) {
			try {
				// Read errors are only printed, and the fields stay empty.
				parameters.load(new FileInputStream(file));
				String ip = parameters.getProperty("IP");
				String port = parameters.getProperty("PORT");
				txtServiceAddr.setText(ip);
				txtPort.setText(port);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void createConfigPart(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setText("服务器设置");
		
		Composite container = new Composite(group, SWT.NONE);
		// Three columns per row: a label, the input field, and a red asterisk that marks the field
		// as required.
		container.setLayout(new GridLayout(3, false));
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		container.setLayoutData(gridData);
		
		HLabel lbl = new HLabel(container, SWT.NONE);
		lbl.setText("地址");
		txtServiceAddr = new HText(container, SWT.BORDER);
		txtServiceAddr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lbl = new HLabel(container, SWT.NONE);
		lbl.setText("*");
		lbl.setForeground(ColorUtils.COLOR_RED);
		
		lbl = new HLabel(container, SWT.NONE);
		lbl.setText("端口");
		txtPort = new HText(container, SWT.BORDER);
		txtPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lbl = new HLabel(container, SWT.NONE);
		lbl.setText("*");
		lbl.setForeground(ColorUtils.COLOR_RED);
		
		lbl = new HLabel(container, SWT.NONE);
		lbl.setText("例如");
		// A nested two-column composite in the field column holds the example text and the
		// test-connection button.
		container = new Composite(container, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		
		lbl = new HLabel(container, SWT.NONE);
		lbl.setText("192.168.101.23:9090");
		lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		WidgetFactory.createButton(container, "测试连接", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doTestConnection();
			}

		});
	}
	
	protected void doTestConnection() {
		IExpandService expandService = ServiceFactory.createService(IExpandService.class);
		String url = txtServiceAddr.getText().trim() + ":" + txtPort.getText().trim();
		expandService.setServiceHostURL(url);
		// Only reports the result in a message box; nothing is saved, so OK is still needed to
		// keep the values.
		boolean flag = expandService.testConnection();
		if (flag) {
			openInformation("连接成功！");
		}
		else {
			openInformation("连接失败！");
		}
	}

	@Override
	protected void okPressed() {
		// A failed check has already shown its message and leaves the dialog open.
		if(!validate()){
			return;
		}
		
		String path = SystemPathInfo.getUserDataFilePath() + "Expand";
		if(StringUtil.isStringEmptyOrNull(path)){
			return;
		}
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		path = path + "/SericeIp.properties";
		file = new File(path);
		try {
			Properties prop = new Properties();
			// A new file gets the TimeOut value "100".
			if(!file.exists()){
				FileUtil.createDir(path);
				prop.setProperty("TimeOut", "100");
			}else{
				prop.load(new FileInputStream(file));
				String time = prop.getProperty("TimeOut");
				if(StringUtil.isStringEmptyOrNull(time)){
					time = "100";
				}
				// The loaded properties are replaced by a fresh set, so only TimeOut carries over
				// from the old file, and a blank TimeOut becomes "100"; any other keys are
				// dropped.
				prop = new Properties();
				prop.setProperty("TimeOut", time);
			}
			prop.setProperty("IP", txtServiceAddr.getText().trim());
			prop.setProperty("PORT", txtPort.getText().trim());
			// Overwrites the whole file. If writing fails the exception is only printed, and the
			// dialog still closes below.
			prop.store(new FileOutputStream(file), "Expand Service Config");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.okPressed();
	}
	
	/**
	 * Only checks that the trimmed values are non-blank; the format of the address and port is not
	 * checked.
	 */
	private boolean validate(){
		String ip = txtServiceAddr.getText().trim();
		String port = txtPort.getText().trim();
		if(StringUtil.isStringEmptyOrNull(ip)){
			openInformation("请输入服务器地址！");
			return false;
		}
		if(StringUtil.isStringEmptyOrNull(port)){
			openInformation("请输入端口号！");
			return false;
		}
		return true;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(350, 220);
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("蓝山造价业务系统服务器设置");
		super.configureShell(newShell);
	}

}
