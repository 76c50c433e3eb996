/*
 * Lets the user pick a caption for a grid row, either a standard chapter chosen from a tree or a
 * custom name and code, and then runs the matching add, insert or replace command against that
 * row. The constructor resolves the row's owner through initData, which fixes the unit project
 * type and the default custom code before any widget exists. createDialogArea then builds the
 * chapter tree, preselects the chapter tied to the project type, adds optional operation radios
 * and wires the listeners. okPressed turns the active radio into a new Caption, retargets ADD on a
 * caption row, executes the command through doInsertCaption and only then closes.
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
import com.drametia.atom.shell.listingconv.query.CaptionChapterContentProvider;
import com.drametia.atom.shell.listingconv.query.ChapterLabelProvider;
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

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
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

public class SelectCaptionDialog extends CommonDialog {

	private TreeViewer captionTreeViewer;

	private Tree captionTree;

	// 选择的分部分项
	private Caption selectCaption;
	// 操作类型
	private OperateType operateType;
	// 可选择的操作类型
	private List<OperateType> types;

	/**
	 * Grid row the action is relative to; okPressed may replace it with the caption's logical
	 * owner before the command runs.
	 */
	private Object insertRowData;
	// 默认的分部分项编码
	private String defaultCaptionCode;
	// 工程类别
	private String unitProjectType;
	// 层级
	private int level;

	private Text txtCaptionName;
	private Text txtCaptionCode;
	private Button btnUserDefined;
	private Button btnNormal;

	public Caption getSelectCaption() {
		return selectCaption;
	}

	/**
	 * initData runs here because createMainComposite reads defaultCaptionCode and findChapter
	 * reads unitProjectType, both while the widgets are being created.
	 */
	public SelectCaptionDialog(Shell parentShell, OperateType operateType, List<OperateType> types, Object insertRowData,
			int level) {
		super(parentShell);
		this.operateType = operateType;
		this.types = types;
		this.insertRowData = insertRowData;
		this.level = level;
		// 加上默认的编码
		initData(insertRowData);
	}

	/**
	 * Finds the item whose captions are counted. A Caption or Listing row uses its owner, a Quota
	 * its owner's owner, a GrpListing or StepCost row itself, and a GridItemCreator its owner. Any
	 * other row leaves owner null, so unitProjectType stays null.
	 */
	private void initData(Object insertRowData) {
		IBaseItem owner = null;
		if (insertRowData instanceof GridItemCreator)
			owner = ((GridItemCreator) insertRowData).getOwner();
		else if (insertRowData instanceof Caption)
			owner = ((Caption) insertRowData).getOwner();
		else if (insertRowData instanceof GrpListing || insertRowData instanceof StepCost)
			owner = (IBaseItem) insertRowData;
		else if (insertRowData instanceof Listing)
			owner = ((Listing) insertRowData).getOwner();
		else if (insertRowData instanceof Quota)
			owner = ((Quota) insertRowData).getOwner().getOwner();
		if (owner != null) {
			// The unit project is looked up among the owner's ancestors; without one,
			// unitProjectType is left null.
			UnitProject unitProject = (UnitProject) ((BaseItem) owner).getOwnerItemByClass(UnitProject.class);
			unitProjectType = unitProject == null ? null : unitProject.getUnitProjectType();
		}
		List<Caption> captions = null;
		if (owner instanceof GrpListing)
			captions = ((GrpListing) owner).getCaptions();
		else if (owner instanceof StepCost)
			captions = ((StepCost) owner).getCaptions();
		// Next free ordinal, zero-padded below ten: 3 existing captions give size 4 and code L04,
		// 12 give L13, and an owner with no caption list gives L01.
		int size = captions == null ? 1 : captions.size() + 1;
		defaultCaptionCode = "L" + (size < 10 ? "0" + size : size);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMainComposite(composite);
		if (!CollectionUtil.isEmpty(types))
			createOperationButton(composite);
		// Listeners are added after the tree is built and preselected, so the programmatic
		// selection in expandToLevel does not reach the expand/collapse toggle.
		addTreeViewerListener();
		return composite;
	}

	/**
	 * 创建基本信息组合框
	 */
	private void createMainComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Four columns hold the two label/text pairs on one row, while the radios and the tree
		// span all four.
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createNormalComposite(composite);
		// 自定义分部（章节）
		btnUserDefined = new Button(composite, SWT.RADIO);
		btnUserDefined.setText("自定义分部(章节)");
		btnUserDefined.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
		Label label = new Label(composite, SWT.NONE);
		label.setText("  名称：");
		txtCaptionName = new Text(composite, SWT.BORDER);
		txtCaptionName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = new Label(composite, SWT.NONE);
		label.setText("编码：");
		txtCaptionCode = new Text(composite, SWT.BORDER);
		txtCaptionCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtCaptionCode.setText(defaultCaptionCode);
		txtCaptionName.addFocusListener(textFocusListener());
		txtCaptionCode.addFocusListener(textFocusListener());
	}

	private void createNormalComposite(Composite parent) {
		// 标准分部（章节）
		btnNormal = new Button(parent, SWT.RADIO);
		btnNormal.setText("选择标准分部(章节)");
		btnNormal.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
		captionTreeViewer = new TreeViewer(parent, SWT.VIRTUAL | SWT.BORDER);
		captionTree = captionTreeViewer.getTree();
		captionTree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1));
		captionTree.setToolTipText("双击直接添加分部(章节)");
		captionTreeViewer.setContentProvider(new CaptionChapterContentProvider(captionTreeViewer));
		captionTreeViewer.setLabelProvider(new ChapterLabelProvider());
		captionTreeViewer.setUseHashlookup(true);
		List<TreeNode> input = QueryChapterHelper.getListingChapterTreeData(null);
		captionTreeViewer.setInput(input);
		// 默认定位到工程类别
		expandToLevel(input);
	}

	/**
	 * Each selection change toggles the selected node open or closed by one level; with an empty
	 * selection it falls back to the first top-level item's data.
	 */
	private ISelectionChangedListener buildCapSelectionChangedListener() {
		return new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (captionTreeViewer.getSelection() instanceof TreeSelection) {
					TreeSelection select = (TreeSelection) captionTreeViewer.getSelection();
					Object node = select.getFirstElement();
					if (node == null && captionTree.getItemCount() > 0) {
						node = captionTree.getItem(0).getData();
					}
					if (captionTreeViewer.getExpandedState(node)) {
						captionTreeViewer.collapseToLevel(node, 1);
					} else {
						captionTreeViewer.expandToLevel(node, 1);
					}
				}
			}
		};
	}

	/**
	 * Preselects and expands the first top-level chapter whose code the project-information
	 * options map to the current unit project type. It returns quietly when the tree is empty, or
	 * when the option for the listing database is missing or has no items.
	 */
	private void expandToLevel(List<TreeNode> input) {
		if (CollectionUtil.isEmpty(input))
			return;
		OptionList optionList = SystemOption.getOptionList("工程信息");
		Option option = optionList == null ? null : optionList.getOptionByName(ProjectHelperManager.getListingDBDef().getName());
		if (option == null || option.subSize() <= 0)
			return;
		for (TreeNode treeNode : input) {
			Object data = treeNode.getData();
			if (data instanceof Chapter && findChapter(option.getOptionItemList(), ((Chapter) data).getChapterCode())) {
				captionTreeViewer.setSelection(new TreeSelection(new TreePath(new Object[] { treeNode })));
				captionTreeViewer.expandToLevel(treeNode, 1);
				captionTree.setFocus();
				break;
			}
		}
	}

	/**
	 * Only the first option item whose name equals unitProjectType decides the result: its code is
	 * compared with chapterCode, and later items with the same name are never checked.
	 */
	private boolean findChapter(List<OptionItem> options, String chapterCode) {
		for (OptionItem optionItem : options) {
			if (StringUtil.sameStr(unitProjectType, optionItem.getName()))
				return StringUtil.sameStr(chapterCode, optionItem.getCode());
		}
		return false;
	}

	/**
	 * Focusing either text field switches to the custom radio. Both radios are set explicitly
	 * because setting a radio's selection from code does not clear its siblings in SWT.
	 */
	private FocusAdapter textFocusListener() {
		return new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				btnUserDefined.setSelection(true);
				btnNormal.setSelection(false);
			}
		};
	}

	private void createOperationButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// One column per type keeps all operation radios on a single row.
		composite.setLayout(new GridLayout(types.size(), false));
		for (final OperateType type : types) {
			Button btnSelectType = new Button(composite, SWT.RADIO | SWT.RIGHT);
			btnSelectType.setText(getOperateTypeName(type));
			btnSelectType.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// type is captured per button, so choosing a radio overwrites operateType,
					// which doInsertCaption reads later.
					operateType = type;
				}
			});
			// The radio matching the constructor's operateType starts checked.
			btnSelectType.setSelection(type == operateType);
			// 如果不是选中的分部（章节）行，禁用掉替换按钮
			if (type == OperateType.REPLACE && !(insertRowData instanceof Caption)) {
				btnSelectType.setEnabled(false);
			}
		}
	}

	/**
	 * INSERT and REPLACE get their own labels; every other type, including ADD and ADDSUB, keeps
	 * the default label.
	 */
	private String getOperateTypeName(OperateType type) {
		String name = "添加";
		switch (type) {
		case INSERT:
			name = "插入";
			break;
		case REPLACE:
			name = "替换";
			break;
		default:
			break;
		}
		return name;
	}

	private void addTreeViewerListener() {
		captionTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Double-click goes through the same checks as OK, so the dialog closes only when
				// a caption was built.
				okPressed();
			}
		});
		captionTree.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				btnNormal.setSelection(true);
				btnUserDefined.setSelection(false);
			}
		});
		captionTreeViewer.addSelectionChangedListener(buildCapSelectionChangedListener());
	}

	@Override
	protected void okPressed() {
		// The custom path is taken only when its radio is checked; with neither radio checked, the
		// standard tree is used.
		if (btnUserDefined.getSelection()) {
			selectCaption = new Caption();
			String code = txtCaptionCode.getText();
			selectCaption.setCode(code == null ? "" : code.trim());
			String name = txtCaptionName.getText();
			selectCaption.setName(name == null ? "" : name.trim());
			selectCaption.setLevel(level);
			YJBAHelper.updateTZSY(selectCaption);
			// The name is checked after the caption is built. On failure selectCaption is reset to
			// null, so getSelectCaption returns null and the dialog stays open.
			if (StringUtil.isStringEmptyOrNull(txtCaptionName.getText())) {
				DialogAssistant.openInfomation("分部(章节)名称不能为空");
				selectCaption = null;
				return;
			}
		} else {
			genCaptionByNormal();
		}
		// genCaptionByNormal leaves selectCaption unset when the tree selection is empty or holds
		// more than one item.
		if (selectCaption == null) {
			return;
		}
		// For ADD on a caption row, the command receives the caption's logical owner instead of
		// the caption itself.
		if (insertRowData instanceof Caption && operateType == OperateType.ADD) {
			insertRowData = ((Caption) insertRowData).getLogicOwner();
		}
		// The command runs before super.okPressed closes the dialog.
		doInsertCaption();
		super.okPressed();
	}

	private void genCaptionByNormal() {
		TreeItem[] selection = captionTree.getSelection();
		if (CollectionUtil.isEmpty(selection)) {
			DialogAssistant.openInfomation("请选择分部(章节)！");
			return;
		}
		if (selection.length > 1) {
			DialogAssistant.openInfomation("请选择一个分部(章节)！");
			return;
		}
		// Each tree item's data is expected to be a TreeNode wrapping a Chapter, whose code and
		// name are copied into the new caption.
		Chapter chapter = (Chapter) ((TreeNode) selection[0].getData()).getData();
		selectCaption = new Caption();
		selectCaption.setCode(chapter.getChapterCode());
		selectCaption.setName(chapter.getChapterName());
		selectCaption.setLevel(level);
		YJBAHelper.updateTZSY(selectCaption);
	}

	private void doInsertCaption() {
		selectCaption.setLevel(level);
		// ADDSUB, ADD and INSERT all use AddOrInsertCaptionCommand with their own type, while
		// REPLACE needs a Caption row and uses ReplaceCaptionCommand on it.
		switch (operateType) {
		case ADDSUB: {
			AddOrInsertCaptionCommand addSubCommmand = new AddOrInsertCaptionCommand(insertRowData, selectCaption, OperateType.ADDSUB);
			execute(addSubCommmand);
			break;
		}
		case ADD: {
			AddOrInsertCaptionCommand addCommand = new AddOrInsertCaptionCommand(insertRowData, selectCaption, OperateType.ADD);
			execute(addCommand);
			break;
		}
		case INSERT: {
			AddOrInsertCaptionCommand insertCommand = new AddOrInsertCaptionCommand(insertRowData, selectCaption, OperateType.INSERT);
			execute(insertCommand);
			break;
		}
		case REPLACE: {
			if (!(insertRowData instanceof Caption)) {
				DialogAssistant.openInfomation("只能选择分部(章节)行替换分部(章节)。");
				break;
			}
			ReplaceCaptionCommand replaceCommand = new ReplaceCaptionCommand((Caption) insertRowData, selectCaption);
			execute(replaceCommand);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		// With no operation choices, the title names the fixed operation; for example, INSERT
		// gives 插入分部(章节). Otherwise a generic title is used.
		if (CollectionUtil.isEmpty(types))
			newShell.setText(getOperateTypeName(operateType) + "分部(章节)");
		else
			newShell.setText("选择分部(章节)");
		super.configureShell(newShell);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 400);
	}
}
