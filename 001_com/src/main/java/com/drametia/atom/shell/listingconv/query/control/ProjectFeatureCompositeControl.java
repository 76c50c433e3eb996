/*
 * Wires the widgets of a ProjectFeatureComposite to actions that edit the current listing's
 * project features, either as free text in a text box or as rows in a grid. Grid edits and text
 * commits go through an ICommand passed to composite.execute, followed by a grid refresh.
 * Text-building actions append to or replace the text box and then push it into the listing
 * through setText2ListingFeature, which acts only while the composite's modify-by-edit flag is
 * set. Most editing actions return silently when the active project's listing features are locked
 * or no listing is selected. The constructor registers every listener and syncs the check boxes
 * and layout with the project, so the composite's widgets must already exist.
 */
package com.drametia.atom.shell.listingconv.query.control;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.clipboard.FeatureClipBoardManager;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.command.projectfeature.ListingFeatureNWorkContentUtil;
import com.drametia.atom.shell.command.projectfeature.ModifyListingFeatureCommand;
import com.drametia.atom.shell.command.projectfeature.ModifyListingFeatureShowModelCommand;
import com.drametia.atom.shell.command.projectfeature.ModifyProjectParamCommand;
import com.drametia.atom.shell.command.speclisting.DelListingFeatureCommand;
import com.drametia.atom.shell.command.speclisting.InsertListingFeatureCommand;
import com.drametia.atom.shell.command.speclisting.MoveListingFeatureCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.command.speclisting.PastListingFeatureCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.listingconv.query.ProjectFeatureComposite;
import com.drametia.atom.shell.listingconv.query.SetFeatureRefQtyDialog;
import com.drametia.atom.shell.speclisting.SameListingFeatureDialog;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

/**
 * 项目特征界面事件处理类
 */
public class ProjectFeatureCompositeControl {

	/**
	 * The view this controller reads widgets and the current listing from, and through which
	 * commands are executed.
	 */
	private ProjectFeatureComposite composite;
	/**
	 * Created once in the constructor and used by getWorkContentFromModel to read listing details
	 * from the listing database.
	 */
	private IListingService listingService;
	private static String STANDARD = "表格模式";
	private static String NORMAL = "文本模式";
	/**
	 * Mouse listener for the standard-mode grid, built and registered in
	 * addStandardFeatureListener.
	 */
	private MouseAdapter gridMouseListener;
	/**
	 * Gates the standard grid's click handler; it starts as true.
	 */
	private boolean canModify = true;

	/**
	 * 构造器
	 * 
	 * @param composite
	 */
	public ProjectFeatureCompositeControl(ProjectFeatureComposite composite) {
		// Must be set before init runs, because every listener registration reads its widget from
		// the composite.
		this.composite = composite;
		listingService = ServiceFactory.createService(IListingService.class);
		// 初始化事件处理
		init();
	}

	/**
	 * 进行界面事件处理的初始化
	 */
	private void init() {
		// 项目特征文本框
		addTxtProjectFeatureListener();
		// 功能按钮
		addToolItemListener();
		// 复选框
		addCheckButtonListener();
		// 刷新状态
		refreshCompositeStatus();
		// 更新复选框状态
		updateCheckState();
		// 表格框Grid
		addStandardFeatureListener();
	}

	public Project getProject() {
		// Looked up on each call, so every action works on whichever project is active at that
		// moment rather than one captured at construction.
		return ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
	}

	/**
	 * 刷新界面状态
	 */
	public void refreshCompositeStatus() {
		Project project = this.getProject();
		// Passes the project's listing lock flag so the composite can set the state of its
		// controls.
		composite.refreshCompositeStatus(project.isListingLock());
	}

	/**
	 * 更新复选框状态
	 */
	public void updateCheckState() {
		Project project = this.getProject();
		IProjectParam projectParam = project.getProjectParam();
		// With no listing selected, the layout is left as it is and only the check boxes are
		// synced.
		Listing listing = composite.getListing();
		if (listing != null) {
			if (listing.isFeatureStandardModel()) {
				composite.getSashForm().setVisible(false);
				composite.getSashFormStd().setVisible(true);
				SashForm sashFormFeature = composite.getSashFormFeature();
				// Weights {0, 100} give the whole feature sash to its second pane, matching the
				// standard view being shown; the else branch gives it all to the first.
				sashFormFeature.setWeights(new int[] { 0, 100 });
			} else {
				composite.getSashForm().setVisible(true);
				composite.getSashFormStd().setVisible(false);
				SashForm sashFormFeature = composite.getSashFormFeature();
				sashFormFeature.setWeights(new int[] { 100, 0 });
			}
		}

		// 顺序号
		composite.getBtnSeqNo().setSelection(projectParam.getBoolParam("featureSeqno"));
		// 列项序号
		composite.getBtnLxXH().setSelection(projectParam.getBoolParam("SEQ_FEATURE_SEQNO"));
		// 特征名称
		composite.getBtnFeatureName().setSelection(
				projectParam.getBoolParam("featureName"));
		// 描述
		composite.getBtnDescription().setSelection(
				projectParam.getBoolParam("blankDescription"));
	}

	/**
	 * 项目特征文本框加单个特征
	 */
	public void addSingleFeature() {
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}

		// 项目特征添加检查
		if (!composite.addSingleFeatureCheck()) {
			return;
		}

		GridItem focusItem = composite.getFocusItem();
		// 是否按列项顺序编号
		boolean lxxhflag = !composite.getBtnLxXH().getSelection();
		int lineCount = 0;
		if (lxxhflag) {
			lineCount = getFeatureLineCount();
		}
		StringBuffer strbufItemText = composite.fillSingleFeatureContent(focusItem, lineCount + 1,
				getFeatureCodeStyle(project));
		// A bare CRLF means the composite produced an empty line, which is not appended.
		if (!strbufItemText.toString().equals("\r\n")) {
			modifyTxtProjectFeature(strbufItemText.toString());
		}
	}

	/**
	 * 项目特征总数
	 * 
	 * @return 总数
	 */
	private int getFeatureLineCount() {
		// Counts only non-empty entries, so blank lines do not shift numbering; a null listing or
		// an empty list gives 0.
		Listing listing = composite.getListing();
		if (listing == null) {
			return 0;
		}
		List<String> features = listing.getFeatures();
		if (CollectionUtil.isEmpty(features)) {
			return 0;
		}
		int size = 0;
		for (String string : features) {
			if (StringUtil.isEmpty(string)) {
				continue;
			}
			size++;
		}
		return size;
	}

	private String getFeatureCodeStyle(Project project) {
		// The numbering format is passed to String.format with one int; the fallback "%d." turns 2
		// into "2.".
		String style = project.getProjectParam().getStringParam(
				"LISTING_FEATURE_CODE_TYLE");
		if (StringUtil.isStringEmptyOrNull(style)) {
			style = "%d.";
		}
		return style;
	}

	/**
	 * 项目特征文本框加所有特征
	 */
	public void addTotalFeature() {
		// 如果锁定，直接返回
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}

		GridItem[] items = composite.getItems();
		StringBuffer strbufItemText = new StringBuffer();
		// Same numbering rule as addSingleFeature: start after the existing non-empty lines unless
		// the column-order box is checked.
		boolean lxxhflag = !composite.getBtnLxXH().getSelection();
		int lineNum = 0;
		String style = getFeatureCodeStyle(project);
		if (lxxhflag) {
			lineNum = getFeatureLineCount();
		}
		// A row is used when the description box is checked or its second column has non-blank
		// text. lineNum advances for each used row, even when the row's output is a bare CRLF and
		// is dropped. Starting after 2 existing features, the used rows get 3, 4, and so on.
		for (int i = 0; i < items.length; i++) {
			GridItem item = items[i];
			StringBuffer tempBuffer = new StringBuffer();
			if (composite.getBtnDescription().getSelection()
					|| !item.getText(1).trim().equals("")) {
				tempBuffer = composite.fillSingleFeatureContent(item, ++lineNum, style);
				if (!tempBuffer.toString().equals("\r\n")) {
					strbufItemText.append(tempBuffer.toString());
				}
			}
		}
		// Nothing is appended when no row produced text.
		if (strbufItemText.length() > 0) {
			modifyTxtProjectFeature(strbufItemText.toString());
		}
	}

	/**
	 * 快速添加所有定额名称
	 */
	public void addAllQuotaName() {
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}
		if (composite.getListing() == null) {
			return;
		}
		List<BaseItem> lstQuota = composite.getListing().getChildren();
		if (lstQuota == null) {
			return;
		}
		// The listing's children, this controller and the sequence-number state go to
		// SetFeatureRefQtyDialog; what is added is decided by the dialog.
		SetFeatureRefQtyDialog dialog = new SetFeatureRefQtyDialog(composite.getShell(), this, lstQuota, this.composite.getListing(),composite.getBtnSeqNo().getSelection());
		dialog.open();
	}
	
	/**
	 * Prefers the work contents stored on the listing. Only when that list is null or empty does
	 * it query the listing database by the listing's code. The result is appended to the text box.
	 */
	public void addWorkContent(){
		Project project = this.getProject();
		Listing listing = this.composite.getListing();
		if (project.isListingFeatureLock()) {
			return;
		}
		if (listing == null) {
			return;
		}
		String strbufWorkContent = getWorkContent(project,listing);
		if(strbufWorkContent == null){
			strbufWorkContent = getWorkContentFromModel(project);
		}
		
		modifyTxtProjectFeature(strbufWorkContent);
	}
	
	private String getWorkContent(Project project,Listing listing){
		// Returns null rather than an empty string when there is no content, which is what tells
		// addWorkContent to fall back to the database.
		List<String> workContents = listing.getWorkContents();
		if(CollectionUtil.isEmpty(workContents)){
			return null;
		}
		int i = 0;
		String style = this.getFeatureCodeStyle(project);
		StringBuffer strbufWorkContent = new StringBuffer();
		for (String content : workContents) {
			// When the sequence box is checked, each line is prefixed using the numbering style,
			// giving for example "1.first\r\n2.second\r\n"; every line ends with CRLF.
			if(composite.getBtnSeqNo().getSelection()){
				strbufWorkContent.append(String.format(style, ++i));
			}
			strbufWorkContent.append(content);
			strbufWorkContent.append("\r\n");
		}
		return strbufWorkContent.toString();
	}
	
	/**
	 * Reads the listing's details by code from the project's listing database definition. It
	 * returns an empty string when there are no tuples, so addWorkContent then appends nothing.
	 * Only the left (text) part of each tuple is used.
	 */
	@SuppressWarnings("unchecked")
	private String getWorkContentFromModel(Project project){
		ListingDataModel listingDataModel = this.listingService.queryListingDetail(ProjectHelperManager.getListingDBDef(project).getListingDBDef(), this.composite.getListing().getCode());
		Tuples<String, Integer> workContents = listingDataModel.getListingWorkContentTuples();
		StringBuffer strbufWorkContent = new StringBuffer();
		if(CollectionUtil.isTuplesEmpty(workContents)){
			return strbufWorkContent.toString();
		}
		int i = 0;
		String style = this.getFeatureCodeStyle(project);
		for (Iterator iterator = workContents.iterator(); iterator.hasNext();) {
			Tuple<String, Integer> tuple = (Tuple<String, Integer>) iterator.next();
			// A tuple with null text is skipped without using up a sequence number.
			if (tuple.left() == null) {
				continue;
			}
			if (composite.getBtnSeqNo().getSelection()) {
				strbufWorkContent.append(String.format(style, ++i));
			}
			strbufWorkContent.append(tuple.left());
			strbufWorkContent.append("\r\n");
		}
		return strbufWorkContent.toString();
	}

	/**
	 * 更新项目特征参数
	 * 
	 * @param paramName
	 *            参数名称
	 * @param tag
	 *            参数值
	 */
	public void updateProjectBoolParam(String paramName, Boolean tag) {
		Project project = getProject();
		IProjectParam projectParam = project.getProjectParam();
		// Writes the parameter directly, not through ModifyProjectParamCommand as the check box
		// listeners do.
		projectParam.setBoolParam(paramName, tag);
	}

	/**
	 * 修改项目特征文本框(添加在文件末尾)
	 * 
	 * @param newFeatureContent
	 *            添加到的文本
	 */
	public void modifyTxtProjectFeature(String newFeatureContent) {
		// Set before committing, because setText2ListingFeature does nothing while the flag is
		// clear.
		composite.setModifyByEdit(true);
		composite.getTxtProjectFeature().setText(
				composite.getTxtProjectFeature().getText() + newFeatureContent);
		setText2ListingFeature();
	}

	/**
	 * 清单项目特征文本框内容到清单项目特征对象
	 */
	public void setText2ListingFeature() {
		// Without the edit flag, the text box content is never written to the listing.
		if (composite.isModifyByEdit()) {
			if (composite.getListing() == null)
				return;
			String strFeature = composite.getTxtProjectFeature().getText();
			// 转换成去除空行后的格式再与清单项目特征比较
			String trimFeature = ListingFeatureNWorkContentUtil.getTrimFeature(strFeature);
			Listing listing = composite.getListing();
			if (StringUtil.sameStr(trimFeature, listing.getFeature())) { // 如果项目特征内容没有改变，则不进行更新
				return;
			}
			// The command receives the untrimmed text. After it runs, the grid is refreshed, the
			// active view is marked dirty and the feature grid is updated.
			if (listing != null && !(strFeature.trim().equals(composite.getListing().getFeature()))) {
				ICommand command = new ModifyListingFeatureCommand(composite.getListing(), strFeature);
				composite.execute(command);
				composite.refreshGrid();
				ProjectViewUtils.setActiveDirty(true);
				this.composite.updateProjectFeatureGrid();
			}
		}
	}

	/**
	 * 项目特征文本编辑监听器
	 */
	public void addTxtProjectFeatureListener() {
		composite.getTxtProjectFeature().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// The text is committed to the listing first and setListingFeature2Text runs
				// second, so the user's text reaches the listing before the composite touches the
				// box.
				setText2ListingFeature();
				composite.setListingFeature2Text();
			}
		});
		composite.getTxtProjectFeature().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A mouse press marks the text as edited, so the next focus loss commits it.
				composite.setModifyByEdit(true);
			}
		});
	}

	/**
	 * 复选框点击监听器(包括顺序号，列项序号，特征名称，描述 )
	 */
	public void addCheckButtonListener() {
		composite.getBtnSeqNo().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each box writes its own parameter key through a command, using the same keys
				// updateCheckState reads.
				executeUpdateParamCommand("featureSeqno", composite.getBtnSeqNo()
						.getSelection());
			}
		});
		composite.getBtnLxXH().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				executeUpdateParamCommand("SEQ_FEATURE_SEQNO", composite.getBtnLxXH()
						.getSelection());
			}
		});

		composite.getBtnFeatureName().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				executeUpdateParamCommand("featureName", composite
						.getBtnFeatureName().getSelection());
			}
		});

		composite.getBtnDescription().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				executeUpdateParamCommand("blankDescription", composite
						.getBtnDescription().getSelection());
			}
		});
	}

	/**
	 * 表格框Grid的单击监听器
	 */
	public void addStandardFeatureListener() {
		gridMouseListener = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Only button 1 acts, and only while canModify is true. The column comes from the
				// click position and the row from the grid's focus item, and both go to
				// composite.handleSelect.
				if (e.button == 1 && canModify == true) {
					Point point = new Point(e.x, e.y);
					GridColumn gColumn = composite.getProjectFeatureGridStd().getColumn(point);
					GridItem gItem = composite.getProjectFeatureGridStd().getFocusItem();
					composite.handleSelect(gColumn, gItem);
				}
			}
		};
		composite.getProjectFeatureGridStd().addMouseListener(gridMouseListener);
	}

	/**
	 * 更新项目特征参数
	 * 
	 * @param key
	 *            更新参数
	 * @param value
	 *            更新参数结果
	 */
	private void executeUpdateParamCommand(String key, Object value) {
		// ModifyProjectParamCommand takes a map, so the single key and value are wrapped in one
		// and run through composite.execute like the other edits.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(key, value);
		ICommand command = new ModifyProjectParamCommand(params);
		composite.execute(command);
	}

	/**
	 * 工具条按钮监听器
	 */
	public void addToolItemListener() {

		// 插入
		composite.getBtnInsert().addSelectionListener(new SelectionAdapter() {
			// Text-mode buttons pass false to the shared insert, add and delete handlers and
			// refresh nothing themselves. The table-mode buttons further down pass true and call
			// composite.refreshGrid afterwards.
			@Override
			public void widgetSelected(SelectionEvent e) {
				insertFeature(false);
			}
		});
		// 添加
		composite.getBtnAdd().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addFeature(false);
			}
		});
		// 删除
		composite.getBtnDel().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				delFeature(false);
			}
		});
		// 上移
		composite.getBtnUp().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveFeature(MoveUpAndDownCommand.Direction.UP);
			}
		});
		// 下移
		composite.getBtnDown().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveFeature(MoveUpAndDownCommand.Direction.DOWN);
			}
		});

		// 复制
		composite.getBtnCopy().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyFeature();
			}
		});
		// 粘贴
		composite.getBtnPast().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				pastFeature();
			}
		});

		// 单条
		composite.getBtnSingle().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addSingleFeature();
			}
		});
		// 全部
		composite.getBtnTotal().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addTotalFeature();
			}
		});

		// 照抄定额
		composite.getBtnQuotaName().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addAllQuotaName();
			}
		});
		//工作内容
		composite.getBtnWorkContent().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addWorkContent();
			}
		});
		// 相同
		composite.getBtnSameCharacter().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSameListingFeature();
			}
		});

		// 插入--表格模式
		composite.getBtnInsertStd().addSelectionListener(new SelectionAdapter() {

			// Table-mode handlers follow each data-changing command with composite.refreshGrid.
			@Override
			public void widgetSelected(SelectionEvent e) {
				insertFeature(true);
				composite.refreshGrid();
			}
		});
		// 添 加--表格模式
		composite.getBtnAddStd().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addFeature(true);
				composite.refreshGrid();
			}
		});
		// 删 除--表格模式
		composite.getBtnDelStd().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				delFeature(true);
				composite.refreshGrid();
			}
		});
		// 上 移--表格模式
		composite.getBtnUpStd().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveFeature(MoveUpAndDownCommand.Direction.UP);
				composite.refreshGrid();
			}
		});
		// 下 移--表格模式
		composite.getBtnDownStd().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveFeature(MoveUpAndDownCommand.Direction.DOWN);
				composite.refreshGrid();
			}
		});
		// 复 制--表格模式
		composite.getBtnCopyStd().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copy only fills the clipboard, so no grid refresh follows here.
				copyFeature();
			}
		});
		// 粘 贴--表格模式
		composite.getBtnPastStd().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				pastFeature();
				composite.refreshGrid();
			}
		});
		// 切换显示模式
		composite.getBtnChangeModel().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// true switches to the table view; the matching button below passes false to
				// switch back to the text view.
				doChangeModel(true);
			}
		});
		// 切换回显示模式
		composite.getBtnChangeModelStd().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doChangeModel(false);
			}
		});

	}

	/**
	 * 切换显示模式 点击后，是否切换到表格模式
	 * 
	 * @param isStandard
	 *            是否表格框Grid
	 */
	protected void doChangeModel(boolean isStandard) {
		Listing listing = composite.getListing();
		// The layout switch happens even with no listing. Only when a listing exists are the mode
		// and the current text saved through ModifyListingFeatureShowModelCommand.
		if (isStandard) {
			composite.getSashForm().setVisible(false);
			composite.getSashFormStd().setVisible(true);
			SashForm sashFormFeature = composite.getSashFormFeature();
			sashFormFeature.setWeights(new int[] { 0, 100 });
		} else {
			composite.getSashForm().setVisible(true);
			composite.getSashFormStd().setVisible(false);
			SashForm sashFormFeature = composite.getSashFormFeature();
			sashFormFeature.setWeights(new int[] { 100, 0 });
		}
		if (listing == null) {
			return;
		}
		// The text box content goes along with the command, so text not yet committed is included
		// in the mode switch.
		String strFeature = composite.getTxtProjectFeature().getText();
		ICommand command = new ModifyListingFeatureShowModelCommand(composite.getListing(),
				isStandard, strFeature);
		composite.execute(command);
		ProjectViewUtils.setActiveDirty(true);
		// After the command, the text box is reloaded and the feature grid updated.
		composite.setListingFeature2Text();
		composite.updateProjectFeatureGrid();
	}

	/**
	 * 插 入：单击后插入一条清单项目特征空行
	 * 
	 * @param isTableModel
	 *            是否表格框Grid
	 */
	protected void insertFeature(Boolean isTableModel) {
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}
		Listing listing = composite.getListing();
		if (listing == null) {
			return;
		}
		List<ListingFeature> featureList = listing.getFeatureList();
		// The default position is the end of the list: its size, or 0 when it is empty.
		int index = 0;
		if (CollectionUtil.isEmpty(featureList)) {
			index = 0;
		} else {
			index = featureList.size();
		}
		List<Integer> selectIndexList = GridUtil
				.getSelectedIndexByUIOrder(composite.getFeatureGridTreeViewer());
		Point oldPoint = new Point(2, index);
		// When rows are selected, the new row goes at the first selected index in UI order, and
		// the current focus cell is kept for restoring. With 5 features and row 2 selected, it is
		// inserted at 2; with nothing selected, at 5.
		if (!CollectionUtil.isEmpty(selectIndexList)) {
			oldPoint = composite.getFeatureGrid().getFocusCell();
			index = selectIndexList.get(0);
		}
		ICommand command = new InsertListingFeatureCommand(listing, index, OperationType.INSERT,
				isTableModel);
		composite.execute(command);
		// refresh re-selects oldPoint, so the previously focused cell is selected again if it
		// still exists.
		refresh(1, oldPoint);
	}

	/**
	 * 添 加：单击后追加一条清单项目特征空行
	 * 
	 * @param isTableModel
	 *            是否表格框Grid
	 */
	protected void addFeature(Boolean isTableModel) {
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}

		Listing listing = composite.getListing();
		if (listing == null) {
			return;
		}
		List<ListingFeature> featureList = listing.getFeatureList();
		int index = 0;
		if (CollectionUtil.isEmpty(featureList)) {
			index = 0;
		} else {
			index = featureList.size();
		}
		// A new row is always appended at index size. Focus is restored to the current focus cell
		// when features exist; otherwise it goes to (1, 0).
		Point oldPoint = new Point(1, index);
		if (!CollectionUtil.isEmpty(featureList)) {
			oldPoint = composite.getFeatureGrid().getFocusCell();
		}
		ICommand command = new InsertListingFeatureCommand(listing, index, OperationType.ADD,
				isTableModel);
		composite.execute(command);
		refresh(1, oldPoint);
	}

	/**
	 * 删除清单项目特征,单击删除按钮后根据实现焦点选择的特征信息，并删除该行内容
	 * 
	 * @param isTableModel
	 *            是否为属于表格Grid
	 */
	protected void delFeature(Boolean isTableModel) {
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}
		Listing listing = composite.getListing();
		if (listing == null) {
			return;
		}
		List<Integer> selectIndexList = GridUtil
				.getSelectedIndexByUIOrder(composite.getFeatureGridTreeViewer());
		// Two cases are told apart: nothing selected at all, and every selected row being a system
		// feature.
		if (CollectionUtil.isEmpty((List) selectIndexList)) {
			DialogAssistant.openInfomation("请选择删除的项目特征！");
			return;
		}
		// Edits the selection list in place, so the delete command receives only user features.
		// Selecting [1, 3] where row 3 is not a user feature deletes only row 1.
		removeSysItems(listing, selectIndexList);
		if (CollectionUtil.isEmpty((List) selectIndexList)) {
			DialogAssistant.openInfomation("系统项目特征无法删除！");
			return;
		}
		if (DialogAssistant.openConfirm("确定删除选中的项目特征？")) {
			ICommand command = new DelListingFeatureCommand(listing, selectIndexList, isTableModel);
			composite.execute(command);
			// After deleting, column 2 of the first row is selected.
			refresh(1, new Point(2, 0));
		}
	}

	/**
	 * Removes, through the iterator, each index whose feature reports isUser() false. Each index
	 * must be a valid position in getFeatureList.
	 */
	private void removeSysItems(Listing listing, List<Integer> selectIndexList) {
		List<ListingFeature> list = listing.getFeatureList();
		Iterator<Integer> iter = selectIndexList.iterator();
		while (iter.hasNext()) {
			int i = iter.next().intValue();
			ListingFeature listingFeature = list.get(i);
			if (!listingFeature.isUser()) {
				iter.remove();
			}
		}
	}

	/**
	 * 上移和下移项目特征,上移下移 指选中项目特征向上或者向下移动
	 * 
	 * @param direction
	 *            枚举类型 上移下移
	 */
	private void moveFeature(MoveUpAndDownCommand.Direction direction) {
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}
		Listing listing = composite.getListing();
		if (listing == null) {
			return;
		}
		List<Integer> selectIndexList = GridUtil
				.getSelectedIndexByUIOrder(composite.getFeatureGridTreeViewer());
		if (CollectionUtil.isEmpty(selectIndexList)) {
			DialogAssistant.openInfomation("请选择项目特征！");
			return;
		}
		List<ListingFeature> list = listing.getFeatureList();
		// Only the first selected index moves, by one place. UP on the top row or DOWN on the last
		// row returns without a message. With 4 features and first index 3, DOWN stops because 3 +
		// 1 == 4, while UP targets 2.
		if (direction == MoveUpAndDownCommand.Direction.DOWN && selectIndexList.get(0) + 1 == list.size()) {
			return;
		}
		if (direction == MoveUpAndDownCommand.Direction.UP && selectIndexList.get(0) == 0) {
			return;
		}
		int tgtIndex = 0;
		if (direction == MoveUpAndDownCommand.Direction.DOWN) {
			tgtIndex = selectIndexList.get(0) + 1;
		} else {
			tgtIndex = selectIndexList.get(0) - 1;
		}
		ICommand command = new MoveListingFeatureCommand(listing, selectIndexList.get(0), tgtIndex,
				direction);
		composite.execute(command);
		// Selects column 2 of the moved row at its new position.
		refresh(1, new Point(2, tgtIndex));
	}

	/**
	 * 复 制：将选中的清单项目特征复制到剪贴板
	 * 
	 */
	@SuppressWarnings("unchecked")
	protected void copyFeature() {
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}
		Listing listing = composite.getListing();
		if (listing == null) {
			return;
		}
		// The selected ListingFeature objects are stored in the shared FeatureClipBoardManager
		// singleton, and then refreshCopyNPasteBtn updates the copy and paste buttons.
		List<ListingFeature> selectItems = GridUtil.getSelectItems(
				composite.getFeatureGrid(), ListingFeature.class);
		if (CollectionUtil.isEmpty(selectItems)) {
			DialogAssistant.openInfomation("请选择项目特征！");
			return;
		}

		FeatureClipBoardManager.getInstance().addSrcsToClipBoard(selectItems);
		composite.refreshCopyNPasteBtn();
	}

	/**
	 * 粘 贴：单击后如有复制，追加复制后的清单项目特征空行，如果未曾复制，弹窗提示不可进行粘贴操作。
	 */
	@SuppressWarnings("unchecked")
	protected void pastFeature() {
		Project project = this.getProject();
		if (project.isListingFeatureLock()) {
			return;
		}
		Listing listing = composite.getListing();
		if (listing == null) {
			return;
		}
		List<ListingFeature> datas = FeatureClipBoardManager.getInstance().getDataFromClipBoard();
		if (CollectionUtil.isEmpty(datas)) {
			DialogAssistant.openInfomation("没有可粘贴的项目特征！");
			return;
		}
		List<ListingFeature> list = listing.getFeatureList();
		int index = 0;
		if (CollectionUtil.isEmpty(list)) {
			index = 0;
		} else {
			index = list.size();
		}

		List<Integer> selectIndexList = GridUtil
				.getSelectedIndexByUIOrder(composite.getFeatureGridTreeViewer());
		// By default the paste goes at the end of the list.
		Point oldPoint = new Point(2, index);
		if (!CollectionUtil.isEmpty(selectIndexList)) {
			oldPoint = composite.getFeatureGrid().getFocusCell();
			// When the first selected row is not the last, the paste goes right after it. With 5
			// features, selecting row 1 gives index 2, while selecting row 4 leaves index 5, the
			// same as appending.
			if (selectIndexList.get(0) != list.size() - 1) {
				index = selectIndexList.get(0) + 1;
			}
		}
		ICommand command = new PastListingFeatureCommand(listing, datas, index);
		composite.execute(command);
		refresh(1, oldPoint);
	}

	/**
	 * 刷新处理
	 * 
	 * @param forward
	 *            未用参数
	 * @param point
	 *            刷新后选中的单元格
	 */
	@SuppressWarnings("unused")
	protected void refresh(int forward, Point point) {
		GridTreeViewer gridView = composite.getFeatureGridTreeViewer();
		// The feature list is bound as input only when the viewer has none yet.
		Object input = gridView.getInput();
		boolean isStandard = false;
		Listing listing = composite.getListing();
		isStandard = listing.isFeatureStandardModel();
		if (input == null) {
			if (listing != null) {
				gridView.setInput(listing.getFeatureList());
			}
		}
		gridView.refresh();
		Grid grid = gridView.getGrid();
		// point.x is a column and point.y is a row. Only a point inside the grid becomes the sole
		// selected and focused cell; for example, (2, 0) on an empty grid leaves the selection
		// untouched.
		if (point.x >= 0 && point.y >= 0 && point.x < grid.getColumnCount()
				&& point.y < grid.getItemCount()) {
			GridColumn gColumn = grid.getColumn(point.x);
			GridItem gItem = grid.getItem(point.y);
			grid.deselectAll();
			grid.selectCell(point);
			grid.setFocusItem(gItem);
			grid.setFocusColumn(gColumn);
		}
	}

	protected void refreshStandard(int forward, Point point) {
		// Same steps as refresh, but against the standard-mode grid viewer.
		GridTreeViewer gridView = composite.getProjectFeatureGridTreeViewerStd();
		Object input = gridView.getInput();
		if (input == null) {
			Listing listing = composite.getListing();
			if (listing != null) {
				gridView.setInput(listing.getFeatureList());
			}
		}
		gridView.refresh();
		Grid grid = gridView.getGrid();
		if (point.x >= 0 && point.y >= 0 && point.x < grid.getColumnCount()
				&& point.y < grid.getItemCount()) {
			GridColumn gColumn = grid.getColumn(point.x);
			GridItem gItem = grid.getItem(point.y);
			grid.deselectAll();
			grid.selectCell(point);
			grid.setFocusItem(gItem);
			grid.setFocusColumn(gColumn);
		}
	}

	/**
	 * 获取工程中与用户选择的清单相同的清单
	 * 项目特征相同:筛选出工程中与用户选择的清单项相同编码的清单项，设置每个清单项特征即换行去掉空行，去除重复后，打开相同选项的页面
	 */
	@SuppressWarnings("unchecked")
	private void doSameListingFeature() {
		Project project = this.getProject();
		Listing curListing = this.composite.getListing();
		if (project == null || curListing == null) {
			return;
		}
		// Every listing in the project is scanned. Only those with the same code as the current
		// one, other than itself, are kept.
		List<Listing> listings = TypeCastUtil.filterAndCastToType(project
				.getChildrenByClass(Listing.class), Listing.class);
		if (CollectionUtil.isEmpty(listings)) {
			DialogAssistant.openInfomation("工程中没有存在同清单编码的项目特征项");
			return;
		}
		List<String> sameListingFeatures = new ArrayList<String>();
		for (Listing listing : listings) {
			if (curListing == listing || !curListing.getCode().equals(listing.getCode())) {
				continue;
			}
			// Each matching listing's features are joined into one text. Empty texts and exact
			// duplicates are dropped, and the rest keep their first-seen order.
			String feature = genListingFeature(listing);
			if (StringUtil.isStringEmptyOrNull(feature)) {
				continue;
			}
			if (sameListingFeatures.contains(feature)) {
				continue;
			}
			sameListingFeatures.add(feature);
		}
		openSameListingFeatureDialog(sameListingFeatures);
	}

	/**
	 * 对话框弹出操作
	 * 
	 * @param sameListingFeatures
	 *            满足条件的项目特征项
	 */
	private void openSameListingFeatureDialog(List<String> sameListingFeatures) {
		// Only ADD and REPLACE act; a cancelled dialog or any other operation type leaves the text
		// unchanged.
		if (CollectionUtil.isEmpty(sameListingFeatures)) {
			DialogAssistant.openInfomation("工程中没有存在同清单编码的项目特征项");
			return;
		}
		SameListingFeatureDialog dialog = new SameListingFeatureDialog(composite.getShell(),
				sameListingFeatures);
		if (dialog.open() == Window.OK) {
			OperationType opType = dialog.getOperationType();
			String feature = dialog.getFeature();
			switch (opType) {
			case ADD:
				addSameListingFeatures(feature);
				break;
			case REPLACE:
				replaceSameListingFeatures(feature);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 替换项目特征(文本框中内容替换为相同的清单特征)
	 * 
	 * @param feature
	 *            替换特征
	 */
	private void replaceSameListingFeatures(String feature) {
		// Ensures a trailing CRLF, so text appended later starts on its own line: "a\r\nb" becomes
		// "a\r\nb\r\n".
		if (!feature.endsWith("\r\n")) {
			feature += "\r\n";
		}
		replaceTxtProjectFeature(feature);
	}

	/**
	 * 将清单特征替换为项目特征
	 * 
	 * @param newFeatureContent
	 *            项目特征
	 */
	private void replaceTxtProjectFeature(String newFeatureContent) {
		composite.setModifyByEdit(true);
		// Unlike modifyTxtProjectFeature, this replaces the whole text instead of appending to it.
		composite.getTxtProjectFeature().setText(newFeatureContent);
		setText2ListingFeature();
	}

	/**
	 * 将同清单特征添加到项目特征中
	 * 
	 * @param feature
	 *            同清单特征
	 */
	private void addSameListingFeatures(String feature) {
		// Same trailing-CRLF rule as the replace path, after which the text is appended.
		if (!feature.endsWith("\r\n")) {
			feature += "\r\n";
		}
		modifyTxtProjectFeature(feature);
	}

	/**
	 * 清单体格的项目特征处理(换行但去除空行)
	 * 
	 * @param listing
	 *            清单
	 * @return 每个项目特征
	 */
	private String genListingFeature(Listing listing) {
		StringBuffer strbufFeature = new StringBuffer();
		List<String> features = listing.getFeatures();
		if (CollectionUtil.isEmpty(features)) {
			return strbufFeature.toString();
		}
		// Joins the features with CRLF, skipping entries that are exactly CRLF and adding no
		// trailing CRLF, so ["a", "\r\n", "b"] gives "a\r\nb". An empty-string entry is kept and
		// yields an empty line; a null or empty list gives "".
		int index = 0;
		for (String feature : features) {
			if ("\r\n".equals(feature)) {
				continue;
			}
			if (index > 0) {
				strbufFeature.append("\r\n");
			}
			strbufFeature.append(feature);
			index++;
		}
		return strbufFeature.toString();
	}

}
