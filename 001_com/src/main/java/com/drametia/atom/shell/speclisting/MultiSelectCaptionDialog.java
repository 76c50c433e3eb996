/*
 * Lets the user add, insert or replace captions (sections/chapters) relative to a grid row, either
 * by checking standard chapters in a tree or by typing a custom name and code. The constructor
 * reads the target row to find the unit project type and a default code. createDialogArea then
 * builds the chapter tree from QueryChapterHelper, the custom fields and, when types are given,
 * one radio button per operation type. OK or a double-click on the tree collects the checked nodes
 * and runs one caption command per node. selectCaption, insertRowData and operateType are shared
 * between doInser and doInsertCaption and are changed while the nodes are processed.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.shell.command.speclisting.AddOrInsertCaptionCommand;
import com.drametia.atom.shell.command.speclisting.ReplaceCaptionCommand;
import com.drametia.atom.shell.listingconv.query.CaptionCheckTreeContentProvider;
import com.drametia.atom.shell.listingconv.query.CaptionCheckTreeLabelProvider;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class MultiSelectCaptionDialog extends CommonDialog{

	private ContainerCheckedTreeViewer captionTreeViewer; //分部(章节)树
	
	private Tree captionTree;
	
	/**
	 * Holds the caption built last; in a multi-node insert each node overwrites it, so the getter
	 * returns the last one, and it is null after a rejected custom name.
	 */
	private Caption selectCaption; //选择的分部(章节)

	/**
	 * Changed by the operation radio buttons, and switched to ADD inside doInser after the first
	 * replacement.
	 */
	private OperateType operateType;
	
	private List<OperateType> types;
	
	/**
	 * Row that the new caption is placed relative to; doInser replaces it with each new caption,
	 * so later captions follow the one before.
	 */
	private Object insertRowData;
	
	private String defaultCaptionCode;
	
	
	/**
	 * Read from the owning UnitProject in initData and compared by findChapter with option item
	 * names.
	 */
	private String unitProjectType;
	
	private int level;
	//自定义分部（章节）
	private Text txtCaptionName,txtCaptionCode;
	//自定义分部（章节）与系统标准分部（章节）选项
	private Button btnUserDefined,btnNormal;
	
	private List<TreeNode> selectNodes;
	
	private CaptionCheckTreeContentProvider cct;

	
	public Caption getSelectCaption() {
		return selectCaption;
	}
	
	/**
	 * Creates the content provider at most once; the constructor calls this before
	 * createDialogArea, which hands cct to the tree viewer.
	 */
	public void setCct(){
		if (null == cct){
			this.cct = new CaptionCheckTreeContentProvider();
		}
	}
	
	public MultiSelectCaptionDialog(Shell parentShell, OperateType operateType, List<OperateType> types,Object insertRowData,int level) {
		super(parentShell);
		this.operateType = operateType;
		this.types = types;
		this.insertRowData = insertRowData;
		this.level = level;
		setCct();
		// Must run in the constructor because createMainComposite puts defaultCaptionCode into the
		// code field.
		initData(insertRowData);
	}
	
	/**
	 * Maps the row to the group or step that owns its captions: a Quota goes up two owners, a
	 * Caption, Listing or GridItemCreator goes up one, and any other type leaves insertItem null,
	 * so unitProjectType stays null.
	 */
	private void initData(Object insertRowData) {
		IBaseItem insertItem = null;
		if(insertRowData instanceof GridItemCreator){
			insertItem = ((GridItemCreator)insertRowData).getOwner();
		}else if(insertRowData instanceof Caption){
			insertItem = ((Caption)insertRowData).getOwner();
		}else if(insertRowData instanceof GrpListing){
			insertItem = (GrpListing)insertRowData;
		}else if(insertRowData instanceof StepCost){
			insertItem = (StepCost)insertRowData;
		}else if(insertRowData instanceof Listing){
			insertItem = ((Listing)insertRowData).getOwner();
		}else if(insertRowData instanceof Quota){
			insertItem = ((Quota)insertRowData).getOwner().getOwner();
		}
		if(null != insertItem){
			UnitProject up = (UnitProject) ((BaseItem)insertItem).getOwnerItemByClass(UnitProject.class);
			unitProjectType = null == up ? null : up.getUnitProjectType();
		}
		List<Caption> captions = null;
		if(insertItem instanceof GrpListing){
			captions = ((GrpListing)insertItem).getCaptions();
		}else if(insertItem instanceof StepCost){
			captions = ((StepCost)insertItem).getCaptions();
		}
		// One more than the existing caption count, padded to two digits: 3 captions give "L04",
		// 12 give "L13", and no group or step gives "L01".
		int captionSize = null == captions ? 1 : captions.size() + 1;
		defaultCaptionCode = "L" + (captionSize < 10 ? "0" + captionSize :captionSize);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMainComposite(composite);
		// Without operation choices no radio row is built, and configureShell uses the fixed
		// operation in the title.
		if(!CollectionUtil.isEmpty(types)){
			createOperationButton(composite);
		}
		// Must follow createMainComposite, which creates captionTree.
		addTreeViewerListener();
		return composite;
	}

	private void createMainComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Four columns hold the name label, name field, code label and code field; the radio
		// buttons and the tree span all four.
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createNormalComposite(composite);
		btnUserDefined = new Button(composite, SWT.RADIO);
		btnUserDefined.setText("自定义分部(章节)");
		btnUserDefined.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,4,1));
		
		Label lblName = new Label(composite,SWT.NONE);
		lblName.setText("  名称：");
		txtCaptionName = new Text(composite, SWT.BORDER);
		txtCaptionName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblCode = new Label(composite,SWT.NONE);
		lblCode.setText("编码：");
		txtCaptionCode = new Text(composite, SWT.BORDER);
		txtCaptionCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtCaptionCode.setText(defaultCaptionCode);
		txtCaptionName.addFocusListener(textFocusListener());
		txtCaptionCode.addFocusListener(textFocusListener());
	}
	
	private void createNormalComposite(Composite parent){
		btnNormal = new Button(parent, SWT.RADIO);
		btnNormal.setText("选择标准分部(章节)");
		btnNormal.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,4,1));
		
		// ContainerCheckedTreeViewer checks every child when a parent is checked and grays a
		// parent whose children are only partly checked, which getCheckedItem relies on.
		captionTreeViewer = new ContainerCheckedTreeViewer(parent,SWT.BORDER | SWT.VIRTUAL);
		captionTree = captionTreeViewer.getTree();
		captionTree.setLayoutData((new GridData(SWT.FILL,SWT.FILL,true,true,4,1)));
		captionTreeViewer.setContentProvider(cct);
		captionTreeViewer.setLabelProvider(new CaptionCheckTreeLabelProvider());
		captionTreeViewer.setUseHashlookup(true);
		// A null parent node makes QueryChapterHelper query with an empty parent code, giving the
		// top-level chapters.
		List<TreeNode> chapterData = QueryChapterHelper.getListingChapterTreeData(null);
		captionTreeViewer.setInput(chapterData);
		expandToLevel(chapterData);
	}
	
	/**
	 * Reads the "工程信息" option for the current listing database definition, then selects, expands
	 * one level and focuses the first top-level chapter whose code matches the option item for
	 * this unit project type.
	 */
	private void expandToLevel(List<TreeNode> chapterData){
		if(CollectionUtil.isEmpty(chapterData)){
			return;
		}
		OptionList optionList = SystemOption.getOptionList("工程信息");
		Option dbdefOption = optionList == null ? null : optionList.getOptionByName(ProjectHelperManager.getListingDBDef().getName());
		if(null != dbdefOption && dbdefOption.subSize() > 0){
			for(TreeNode tn : chapterData){
				Object data = tn.getData();
				if(data instanceof Chapter && findChapter(dbdefOption.getOptionItemList(),((Chapter)data).getChapterCode())){
					TreeSelection selection = new TreeSelection(new TreePath(new Object[]{tn}));
					captionTreeViewer.setSelection(selection);
					captionTreeViewer.expandToLevel(tn, 1);
					captionTree.setFocus();
					break;
				}
			}
		}
		
	}
	
	/**
	 * Stops at the first option item whose name equals unitProjectType and returns whether its
	 * code matches; later items with the same name are never compared.
	 */
	private boolean findChapter(List<OptionItem> optionItemList,String chapterCode){
		for (OptionItem oi : optionItemList) {
			if(StringUtil.sameStr(unitProjectType, oi.getName())){
				return StringUtil.sameStr(chapterCode, oi.getCode()) ? true : false;
			}
		}
		return false;
	}
	
	private FocusAdapter textFocusListener(){
		return new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Focusing either custom field switches the dialog to custom mode.
				btnUserDefined.setSelection(true);
				btnNormal.setSelection(false);
			}
		};
	}
	
	/**
	 * One radio per type, preselecting the current operateType; REPLACE is disabled unless the row
	 * is a Caption, the same condition doInsertCaption checks.
	 */
	private void createOperationButton(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(types.size(), false));
		for (OperateType type : types) {
			final Button btnSelectType = new Button(composite, SWT.RADIO | SWT.RIGHT);
			btnSelectType.setText(getOperateTypeName(type));
			btnSelectType.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					operateType = type;
				}
			});
			btnSelectType.setSelection(type == operateType);
			if(type == OperateType.REPLACE){
				if(!(insertRowData instanceof Caption)){
					btnSelectType.setEnabled(false);
				}
			}
		}
	}
	
	private String getOperateTypeName(OperateType type) {
		// ADD, ADDSUB and any type not listed below all get the "添加" label.
		String typeName = "添加";
		switch (type) {
			case INSERT:
				typeName = "插入";
				break;
			case REPLACE:
				typeName = "替换";
				break;
			default : 
				break;
		}
		return typeName;
	} 

	private void addTreeViewerListener() {
		captionTree.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				doTreeDoubleClick();
			}
			
		});
		
		captionTree.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Focusing the tree switches back to standard-chapter mode.
				btnNormal.setSelection(true);
				btnUserDefined.setSelection(false);
			}
		});
	}
	
	/**
	 * Uses the checked nodes, or the first selected item when none is checked, then closes through
	 * super.okPressed, so this dialog's okPressed and its custom mode are skipped.
	 */
	protected void doTreeDoubleClick() {
		selectNodes = getCheckedCostItems();
		if(CollectionUtil.isEmpty(selectNodes)){
			TreeItem[] selctItems = captionTree.getSelection();
			if(CollectionUtil.isEmpty(selctItems)){
				DialogAssistant.openInfomation("请选择分部(章节)！");
				return;
			}else{
				selectNodes = CollectionUtil.createList((TreeNode)selctItems[0].getData());
			}
		}	
		doInser(selectNodes);
		super.okPressed();
	}

	@Override
	protected void okPressed() {
		// Custom mode: the caption is built and updateTZSY is called before the name check; an
		// empty name clears selectCaption and returns without closing the dialog.
		if(btnUserDefined.getSelection()){
			selectCaption = new Caption();
			String ccode = txtCaptionCode.getText();
			selectCaption.setCode(ccode == null ? "" : ccode.trim());
			String cname = txtCaptionName.getText();
			selectCaption.setName(cname == null ? "" : cname.trim());
			selectCaption.setLevel(level);
			YJBAHelper.updateTZSY(selectCaption);
			// The check reads the text field again rather than the trimmed name.
			if(StringUtil.isStringEmptyOrNull(txtCaptionName.getText())){
				DialogAssistant.openInfomation("分部(章节)名称不能为空");
				selectCaption = null;
				return;
			}
			doInsertCaption();
		}else{
			// Standard mode: checkSelectItems refreshes selectNodes, and returning here keeps the
			// dialog open.
			if(!checkSelectItems()){
				return;
			}
			doInser(selectNodes);
		}
		super.okPressed();
		
	}

	private boolean checkSelectItems() {
		selectNodes = getCheckedCostItems();
		if(CollectionUtil.isEmpty(selectNodes)){
			DialogAssistant.openInfomation("请选择分部(章节)！");
			return false;
		}
		return true;
	}
	
	/**
	 * Walks each top-level item; returns null when the tree has no items, which callers treat as
	 * an empty selection through CollectionUtil.isEmpty.
	 */
	public List<TreeNode> getCheckedCostItems(){
		TreeItem[] items = captionTree.getItems();
		if(CollectionUtil.isEmpty(items)){
			return null;
		}
		List<TreeNode> tis = CollectionUtil.createList();
		for (TreeItem ti : items) {
			getCheckedItem(tis,ti);
		}
		return tis;
	}
	
	
	/**
	 * A checked, non-grayed item is added before its children, a grayed one is skipped but its
	 * children are visited, and an unchecked item skips its whole subtree; a fully checked parent
	 * with two checked children yields three nodes, parent first.
	 */
	private void getCheckedItem(List<TreeNode> tis,TreeItem ti){
		if(ti.getChecked()){
			if(!ti.getGrayed()){
				Object data = ti.getData();
				if(data instanceof TreeNode){
					tis.add((TreeNode)data);
				}
			}
			addChild(tis, ti);
		}
	}
	
	private void addChild(List<TreeNode> tis,TreeItem ti){		
		TreeItem[] childItems = ti.getItems();
		if(CollectionUtil.isEmpty(childItems)){
			return;
		}
		for (TreeItem c : childItems) {
			getCheckedItem(tis,c);
		}
	}
	
	/**
	 * Builds and runs a command for each node with Chapter data, skipping nodes without data.
	 * Example: REPLACE with three chapters makes the first replace the old caption and the other
	 * two added after the previous new caption. operateType is restored afterwards; insertRowData
	 * is not.
	 */
	private void doInser(List<TreeNode> tds){
		Chapter chapter;
		OperateType type = operateType;
		for (TreeNode tn : tds) {
			chapter = (Chapter)tn.getData();
			if(chapter == null){
				continue;
			}
			createCaption(chapter);
			doInsertCaption();
			insertRowData = selectCaption;
			if(operateType == OperateType.REPLACE){
				operateType = OperateType.ADD;
			}
		}
		operateType = type;
	}
	
	private void createCaption(Chapter chapter){
		selectCaption = new Caption();
		selectCaption.setCode(chapter.getChapterCode());
		selectCaption.setName(chapter.getChapterName());
		selectCaption.setLevel(level);
		YJBAHelper.updateTZSY(selectCaption);
	}
	
	private void doInsertCaption() {
		// Level is set again because custom captions reach this method straight from okPressed.
		selectCaption.setLevel(level);
		switch (operateType) {
			case ADD:
			// ADD and ADDSUB both run as a plain ADD command.
			case ADDSUB:
				AddOrInsertCaptionCommand command = new AddOrInsertCaptionCommand(insertRowData, selectCaption,OperateType.ADD);
				execute(command);
			break;
			case INSERT:
				command = new AddOrInsertCaptionCommand(insertRowData, selectCaption,OperateType.INSERT);
				execute(command);
			break;
			case REPLACE:
				// A REPLACE on a row that is not a Caption only shows a message and changes
				// nothing.
				if(!(insertRowData instanceof Caption)){
					DialogAssistant.openInfomation("只能选择分部(章节)行替换分部(章节)。");
				}else{
					Caption oldCaption = (Caption)insertRowData;
					ReplaceCaptionCommand replaceCaptionCommand = new ReplaceCaptionCommand(oldCaption,selectCaption);
					execute(replaceCaptionCommand);
				}
			break;
			default : 
			break;
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		// With no operation choices the title names the fixed operation, for example "插入分部(章节)";
		// otherwise a generic selection title is used.
		if(CollectionUtil.isEmpty(types)){
			newShell.setText(getOperateTypeName(operateType) + "分部(章节)");
		}else{
			newShell.setText("选择分部(章节)");
		}
		super.configureShell(newShell);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(400, 400);
	}

}
