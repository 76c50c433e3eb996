/*
 * A modal SWT dialog that collects a new survey item's name, type, unit, read-only flag, initial
 * value and the compilation types it should appear in. It builds a SurveyItem from those inputs,
 * wraps it in a TreeNode and hands it to the tree node controller. createDialogArea builds the
 * widgets and wires the type combo and the select-all and select-none buttons. okPressed runs
 * validate, copies the widget values into the item and turns the checkboxes into a bitmask via
 * getCata. It then either adds the node under treeNode or inserts it next to treeNode, so treeNode
 * and insert must be set before OK is pressed.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.SurveyItem.ClassType;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeControler;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SurveyAddDialog extends CommonDialog {
	private TreeNodeControler treeNodeControler;
	private TreeNode treeNode;
	private ISurvey surveyHolder;

	/**
	 * When false, the new node is added as a child of treeNode at the parent's level plus one;
	 * when true, it goes through the controller's insert at treeNode's own level.
	 */
	private boolean insert=false;

	private Text nameText;
	private Label nameLabel;
	private Label typeLabel;
	private CCombo typeCombo;
	private Text unitText;
	private Label unitLabel;
	private Text valueText;
	private Label valueLabel;
	private Button readOnlyButton;
	private CCombo optionCombo;
	private Label optionLabel;
	private Group group;
	private Button button;
	private Button button_1;
	private Button button_2;
	private Button button_3;
	private Button button_4;
	private Button button_5;
	private Button button_6;
	/**
	 * The seven compilation-type checkboxes in display order; the checkbox at index i sets bit i
	 * of the catalogue value built by getCata.
	 */
	private List<Button> buttons;
	private Button button_7;
	private Button button_8;
	
	public boolean isInsert() {
		return insert;
	}

	public void setInsert(boolean insert) {
		this.insert = insert;
	}
	
	public TreeNode getTreeNode() {
		return treeNode;
	}

	/**
	 * The node the new item is placed relative to; okPressed casts its data to SurveyItem, so it
	 * must hold one.
	 */
	public void setTreeNode(TreeNode treeNode) {
		this.treeNode = treeNode;
	}
	
	public void setTreeNodeControler(TreeNodeControler treeNodeControler) {
		this.treeNodeControler = treeNodeControler;
	}
	
	protected SurveyAddDialog(Shell parentShell,ISurvey surveyHolder,TreeNodeControler controler,CostItem costItem) {
		super(parentShell);
		// PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
		setShellStyle(SWT.DIALOG_TRIM|SWT.PRIMARY_MODAL);
		this.treeNodeControler=controler;
		this.surveyHolder=surveyHolder;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Each row fills five cells: a label, a field that may span three columns, and a trailing
		// cell holding the required marker or an empty filler label that keeps the rows aligned.
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginWidth = 20;
		gridLayout.marginHeight = 10;
		container.setLayout(gridLayout);

		nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText("名  称");

		nameText = new Text(container, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Label mustInputLabel = new Label(container, SWT.NONE);
		mustInputLabel.setText("*");
		mustInputLabel.setForeground(ResourceManager.getColor(255, 0, 0));
		mustInputLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		typeLabel = new Label(container, SWT.NONE);
		typeLabel.setText("类  型");

		typeCombo = new CCombo(container, SWT.BORDER);
		typeCombo.setEditable(false);
		typeCombo.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		optionLabel = new Label(container, SWT.NONE);
		optionLabel.setText("选项列表");
		// The option label and combo stay hidden until the OPTION type is chosen; hidden controls
		// still take their grid cells, so the layout does not shift.
		optionLabel.setVisible(false);
		
		optionCombo = new CCombo(container, SWT.BORDER);
		optionCombo.setVisible(false);
		optionCombo.setEditable(false);
		optionCombo.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		optionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// This filler completes the type row: label, type combo, option label, option combo,
		// filler.
		new Label(container, SWT.NONE);

		unitLabel = new Label(container, SWT.NONE);
		unitLabel.setText("单  位");

		unitText = new Text(container, SWT.BORDER);
		unitText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		readOnlyButton = new Button(container, SWT.CHECK);
		readOnlyButton.setSelection(false);
		readOnlyButton.setText("只读");
		
		// The unit row is label, text and checkbox, so these two fillers bring it to five cells.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		valueLabel = new Label(container, SWT.NONE);
		valueLabel.setText("初始值");

		valueText = new Text(container, SWT.BORDER);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		new Label(container, SWT.NONE);

		group = new Group(container, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		group.setText("选择在哪种编制类型中显示");
		GridLayout grdlayout=new GridLayout(3, true);
		grdlayout.marginWidth=10;
		grdlayout.marginHeight=10;
		group.setLayout(grdlayout);
		// The group spans four columns, and this filler takes the fifth.
		new Label(container, SWT.NONE);

		// Checkboxes must be added in the bit order that getCata relies on.
		buttons=new ArrayList<Button>();
		
		button = new Button(group, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// All checkboxes start selected, so an untouched dialog yields a catalogue value of 127.
		button.setSelection(true);
		button.setText("估算");
		
		buttons.add(button);

		button_1 = new Button(group, SWT.CHECK);
		button_1.setSelection(true);
		button_1.setText("概算");
		buttons.add(button_1);
		button_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button_2 = new Button(group, SWT.CHECK);
		button_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button_2.setSelection(true);
		button_2.setText("预算");
		buttons.add(button_2);
		button_3 = new Button(group, SWT.CHECK);
		button_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button_3.setSelection(true);
		button_3.setText("工程量清单");
		buttons.add(button_3);
		button_4 = new Button(group, SWT.CHECK);
		button_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button_4.setSelection(true);
		button_4.setText("招标控制价");
		buttons.add(button_4);
		button_5 = new Button(group, SWT.CHECK);
		button_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button_5.setSelection(true);
		button_5.setText("投标报价");
		buttons.add(button_5);
		button_6 = new Button(group, SWT.CHECK);
		button_6.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button_6.setSelection(true);
		button_6.setText("竣工结算");
		buttons.add(button_6);

		// Two fillers complete the third row of the three-column group after the seventh checkbox,
		// so the button bar starts on a fresh row.
		new Label(group, SWT.NONE);
		new Label(group, SWT.NONE);

		Composite cmpbar=new Composite(group, SWT.NONE);
		cmpbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		cmpbar.setLayout(new GridLayout(2, false));
		button_7 = new Button(cmpbar, SWT.NONE);
		button_7.setText("全选");
		// setSelection does not fire selection events, so these loops only change checkbox state.
		button_7.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for(Button button:buttons){
					button.setSelection(true);
				}
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		button_7.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

		button_8 = new Button(cmpbar, SWT.NONE);
		button_8.setText("全不选");
		button_8.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for(Button button:buttons){
					button.setSelection(false);
				}
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// select(0) in initTypeComboxItems does not notify listeners, so the visibility rules in
		// handleTypeComboEvent apply only after the user changes the type.
		initTypeComboxItems();
		handleTypeComboEvent();
		
		initOptionCombo();
		
		container.pack();
		
		return container;
	}

	/**
	 * Creates the holder's Survey if it has none, and does so even when validation then fails.
	 * Rejects a blank name and any name whose trimmed text exactly equals an existing item's name.
	 */
	private boolean validate() {
		if(surveyHolder.getSurvey()==null){
			surveyHolder.setSurvey(new Survey(surveyHolder));
		}
		
		if(nameText.getText()==null || "".equals(nameText.getText().trim())){
			DialogAssistant.openInfomation("请输入名称！");
			nameText.setFocus();
			return false;
		}
		
		// A null item list counts as having no duplicates.
		if(surveyHolder.getSurvey().getSurveyItems()!=null)
		for(SurveyItem item:surveyHolder.getSurvey().getSurveyItems()){
			if(nameText.getText().trim().equals(item.getName())){
				DialogAssistant.openInfomation("输入的名称已存在，请输入另一个名称！");
				nameText.setFocus();
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void okPressed() {
		if(!validate()){return;}
		TreeNode addNode=new TreeNode();
		
		SurveyItem item=new SurveyItem();
		// With no treeNode, the level stays at SurveyItem's default.
		if(treeNode!=null){
			SurveyItem parentItem=(SurveyItem)treeNode.getData();
			// For a parent at level 2, an add gives level 3 and an insert gives level 2.
			item.setLevel(isInsert()?parentItem.getLevel():parentItem.getLevel()+1);
		}
		
		item.setOwner(surveyHolder.getSurvey());
		item.setName(nameText.getText());
		item.setUnit(unitText.getText());
		item.setReadOnly(readOnlyButton.getSelection());
		item.setClassType(getClassTypeByName(typeCombo.getText()));
		
		item.setCatalogue(getCata());
		
		// EXPRESSION stores the text as an edit value; OPTION stores the chosen option as the edit
		// value and the text as the value; other types store the text as the value. If a setter
		// throws, a message naming the field and its type is shown and the dialog stays open
		// without adding anything.
		try{
			if(typeCombo.getItems()[typeCombo.getSelectionIndex()].equals(ClassType.EXPRESSION.getName())){
				item.setEditValue(valueText.getText());
			}else if(typeCombo.getItems()[typeCombo.getSelectionIndex()].equals(ClassType.OPTION.getName())){
				item.setEditValue(optionCombo.getText());
				item.setValue(valueText.getText());
			}else {
				item.setValue(valueText.getText());
			}
		}catch (Exception e) {
			String info=String.format("输入错误，字段“%s”类型为“%s”",item.getName(),item.getClassType().getName());
			DialogAssistant.openInfomation(info);
			return;
		}

		// The node gets its data only once the value has been accepted.
		addNode.setData(item);
		
		if(!isInsert()){
			treeNodeControler.add(treeNode,addNode);
		}else {
			treeNodeControler.insert(treeNode,addNode);
		}
		// The dialog closes with the OK code only after the controller has received the node.
		super.okPressed();
	}
	
	/**
	 * Maps checkbox i to character 6-i, so bit i is set. Only the first checkbox gives "0000001" =
	 * 1, only the last gives "1000000" = 64, and all seven give 127.
	 */
	private int getCata(){
		char[] cata={'0','0','0','0','0','0','0'};
		
		for(int i=0;i<buttons.size();i++){
			if(buttons.get(i).getSelection()){
				cata[buttons.size()-i-1]='1';
			}
		}
		
		return binaryToAlgorism(new String(cata));
	}
	
	/**
	 * Reads the string most significant bit first, and any character other than '1' counts as 0;
	 * "0000101" gives 0→0→…→1→2→5.
	 */
	private int binaryToAlgorism(String string){
		int x = 0;
		char[] arrays=string.toCharArray();
		for (char c : arrays) {
		    x = x * 2 + (c == '1' ? 1 : 0);
		}
	    return x;
	}
	
	/**
	 * Configure the shell.
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("添加概况");
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button okButton = createButton(parent, IDialogConstants.OK_ID, "确定", true);
		okButton.setAlignment(SWT.CENTER);
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
		cancelButton.setAlignment(SWT.CENTER);
	}

	/**
	 * Returns null when no type name matches; the combo is read-only and filled from the same enum
	 * values, so a selected entry finds its type.
	 */
	private com.drametia.atom.cost.business.project.extend.SurveyItem.ClassType getClassTypeByName(
			String name) {
		for(SurveyItem.ClassType type:SurveyItem.ClassType.values()){
			if(type.getName().equals(name)){
				return type;
			}
		}
		return null;
	}

	/**
	 * Entries follow the enum's declaration order, and the first one is preselected.
	 */
	private void initTypeComboxItems() {
		for(SurveyItem.ClassType type:SurveyItem.ClassType.values()){
			typeCombo.add(type.getName());
		}
		typeCombo.select(0);  
	}
	
	private void handleTypeComboEvent(){
		typeCombo.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(typeCombo.getItem(typeCombo.getSelectionIndex())
					.equals(ClassType.OPTION.getName())){
					optionLabel.setVisible(true);
					optionCombo.setVisible(true);
				}else{
					optionLabel.setVisible(false);
					optionCombo.setVisible(false);
				}
				
				if(typeCombo.getItem(typeCombo.getSelectionIndex())
						.equals(ClassType.BOOLEAN.getName())){
						// Changing the type overwrites any value already typed: BOOLEAN prefills
						// "否", and every other type clears the field.
						valueText.setText("否");
					}else {
						valueText.setText("");
					}
				
				// GROUP items have no unit, read-only flag or value, so those controls are hidden.
				if(typeCombo.getText().equals(SurveyItem.ClassType.GROUP.getName())){
					boolean visible=false;
					unitLabel.setVisible(visible);
					unitText.setVisible(visible);
					readOnlyButton.setVisible(visible);
					valueLabel.setVisible(visible);
					valueText.setVisible(visible);
				}else {
					boolean visible=true;
					unitLabel.setVisible(visible);
					unitText.setVisible(visible);
					readOnlyButton.setVisible(visible);
					valueLabel.setVisible(visible);
					valueText.setVisible(visible);
				}
			}
		});
	}
	
	/**
	 * When no option list is found, the combo stays empty and an OPTION item gets an empty edit
	 * value.
	 */
	private void initOptionCombo(){
		OptionList optionList=SystemOption.getOptionList("概况信息");
		if(optionList!=null){
			optionCombo.setItems(SystemOption.getOptionNames(optionList));
			optionCombo.select(0);  
		}
	}
}
