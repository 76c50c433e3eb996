/*
 * Shows a dialog that lists candidate material or equipment content rows as radio buttons under a
 * read-only header with the quota's code, unit and name, and returns the row the user picks. Call
 * setZcContent and setQuotaName before opening the dialog. setZcContent supplies the rows and
 * works out the type word used in the group caption and the window title, and the body is built
 * from sourceData and quotaName. When OK is pressed, genSelectDatas copies the checked button's
 * Content into selectData, which getSelectData returns afterwards.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/***
 *<p>标题: 选择同步材设名称界面</p>
 */
public class SelectZCConcentDialog extends CommonDialog {
	/**
	 * Filled only by genSelectDatas on OK. The buttons are radio buttons in one group, so it
	 * normally holds one entry.
	 */
	private List<Content> selectData=new ArrayList<Content>();
	private Quota quota;//定额
	private String quotaName;//定额名称
	private List<Content> sourceData;//待选的材设内容

	private Group group;
	
	/**
	 * Set by setZcContent to the material or equipment label, or to an empty string. It must be
	 * set before the shell is configured, because the title and the group caption both append it.
	 */
	private String type;

	public String getQuotaName() {
		return quotaName;
	}

	public void setQuotaName(String quotaName) {
		this.quotaName = quotaName;
	}

	public SelectZCConcentDialog(Shell parentShell,Quota quota) {
		super(parentShell);
		this.quota=quota;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 7;
		gridLayout.marginHeight = 7;
		gridLayout.horizontalSpacing = 0;
		cmpContainer.setLayout(gridLayout);
		
		creatBodyPart(cmpContainer);
		
		cmpContainer.pack();
		return cmpContainer;
	}
	
	/**
	 * 添加修改按钮
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,"修改" , true);
		
		createButton(parent, IDialogConstants.CANCEL_ID, "不修改", false);
	}

	private void creatBodyPart(Composite parent){
		createTopPart(parent);
		
		group = new Group(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1,false);
		gridLayout.horizontalSpacing = 8;
		gridLayout.marginWidth = 8;
		gridLayout.marginHeight = 10;
		group.setLayout(gridLayout);
		group.setText(new StringBuilder("请选择需要同步修改名称的").append(this.type).toString());
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group.setFocus();
		
		// Leaves the group holding only the radio buttons built below, because genSelectDatas and
		// the default-selection fallback cast every child to Button.
		ClearZCList();
		
		// Preselection checks the first button whose name equals quotaName or whose unit matches
		// the quota's unit, and the tag stops any later match. Example: rows A (unit m) and B
		// (name equals quotaName), with quota unit m. A is checked, because its unit test passes
		// before B's name is reached.
		if(sourceData!=null&&sourceData.size()>0){
			boolean tag = false;
			for(Content c : sourceData){
				// A null entry still gets a button with an empty code, name and unit. cName
				// defaults to an empty string so the equals test below cannot fail on null.
				String cName = c==null ? "" : c.getName();
				String cUnit = "";
				if(c!=null && c.getMaterial()!=null){
					cUnit = c.getMaterial().getCalcUnit();
				}
				StringBuilder sb = new StringBuilder();
					sb.append("编号：").append(c==null ? "" : c.getDispCode())
						.append(";  名称：").append(cName)
						.append(";  单位：").append(cUnit);
					
				Button btn = new Button(group, SWT.RADIO);
				btn.setText(sb.toString());
				// The Content is stored on the button so genSelectDatas can recover it from the
				// selected control.
				btn.setData(c);
				
				if (!tag && cName.equals(this.quotaName)){
					tag = true;
					btn.setSelection(true);
				}else if(!tag && StringUtil.sameStr(quota.getCalcUnit(), cUnit)){
					tag = true;
					btn.setSelection(true);
				}
			}

			// The list was non-empty, so child 0 exists and is the first radio button.
			if (!tag){
				// 默认选第一个
				((Button)group.getChildren()[0]).setSelection(true);
			}
		}
	}
	
	private void createTopPart(Composite parent){
		// 定额编码
		Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayout(new GridLayout(4,false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblCode = new Label(composite, SWT.NONE);
		lblCode.setText("定额编码：");
		GridData gridData = new GridData(100, SWT.DEFAULT);
		HText txtCode = WidgetFactory.createText(composite,
				quota.getCode(), SWT.BORDER | SWT.READ_ONLY);
		txtCode.setLayoutData(gridData);
		
		// 定额单位
		Label lblUnit = new Label(composite, SWT.NONE);
		lblUnit.setText("定额单位：");
		HText txtUnit = WidgetFactory.createText(composite,
				quota.getCalcUnit()==null ? "" : quota.getCalcUnit(), SWT.BORDER | SWT.READ_ONLY);
		txtUnit.setLayoutData(gridData);
		
		Label lblName = new Label(composite, SWT.NONE);
		lblName.setText("定额名称：");
		HText txtName = WidgetFactory.createText(composite,
				this.quotaName, SWT.BORDER | SWT.READ_ONLY);
		GridData gridData2 = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		// The name field spans the remaining three columns of the four-column grid. Code and unit
		// share the first row, and the name fills the full width below them.
		gridData2.horizontalSpan = 3;
		gridData2.grabExcessHorizontalSpace = true;
		txtName.setLayoutData(gridData2);
	}
	
	/**
	 * 设置需要选择的数据
	 * @param datas
	 */
	public void setZcContent(List<Content> datas){
		// Scans the rows in order, skipping null rows and rows without material. The first
		// material of type "Z" sets the main-material label and the first of type "SB" sets the
		// equipment label, and the scan stops at that row. If nothing matches, type stays empty.
		this.sourceData = datas;
		type = "";
		if(!CollectionUtil.isEmpty(sourceData)){
			for(Content c : datas){
				if(c==null||c.getMaterial()==null){
					continue;
				}
				
				if("Z".equals(c.getMaterial().getRCJType())){
					type = "主材";
					break;
				}else if("SB".equals(c.getMaterial().getRCJType())){
					type = "设备";
					break;
				}
			}
		}
	}

	/**
	 * 清除原list中的控件并释放内存
	 */
	private void ClearZCList() {
		if (group == null)
			return;

		Control cs[] = group.getChildren();
		if (cs == null || cs.length <= 0) {
			return;
		}

		for (Control c : cs) {
			c.dispose();
		}
	}
	
	/** 生成选择的带数据到selectData */
	private void genSelectDatas() {
		selectData.clear();

		Control[] els = group.getChildren();
		if (els == null || els.length <= 0)
			return;

		for (Control c : els) {
			// Unselected buttons are skipped, so at most the checked row's Content is collected.
			if (((Button) c).getSelection() == false)
				continue;
			if (c.getData() != null && c.getData() instanceof Content) {
				selectData.add((Content) c.getData());
			}
		}
	}
	
	@Override
	protected void okPressed() {
		genSelectDatas();
		
		super.okPressed();
	}
	
	public List<Content> getSelectData(){
		return selectData;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		// The title embeds the type word from setZcContent.
		newShell.setText(new StringBuilder("同步").append(this.type).append("名称").toString());
		
		super.configureShell(newShell);
	}
}
