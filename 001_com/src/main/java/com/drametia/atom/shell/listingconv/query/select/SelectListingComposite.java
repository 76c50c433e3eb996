/*
 * Builds a three-pane picker for listings: a chapter tree with a listing-database combo above it,
 * a listing table, and a detail area that shows the selected listing's work content and
 * measurement rule. The current database code in listingDBCode is the shared state. The tree's
 * getSubChapters, the content composite's search handler and the detail queries all read it, and
 * in this file only doChangeListingDBCode assigns it, after which it reloads the tree and the
 * table. Selecting a table row fetches that listing's detail through IListingService, and changing
 * the chapter or re-querying clears the detail area first. locateListing switches database if
 * needed, expands the tree one level at a time and queries the table to that listing.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.extend.chapter.ChapterManager;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IListingService.ListingDBDef;
import com.drametia.atom.shell.listingconv.query.ListingSelectComposite;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.WorkContentTableComposite;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 选择清单组件
 */
public class SelectListingComposite extends BaseSelectComposite {

	/** 清单服务 */
	protected IListingService listingService;
	/** 当前显示的清单库号 */
	protected String listingDBCode;
	/** 清单内容部分组件 */
	protected SelectListingContentComposite selectListingContentComposite;
	/** 工作内容组件 */
	private WorkContentTableComposite workContentComposite;
	/** 计算规则 */
	protected Text txtMeasureRule;
	/** 清单库选择组件 */
	private ListingSelectComposite listingDBComposite;

	/**
	 * 构造
	 * 
	 * @param parent
	 *            父容器
	 * @param optionParams
	 *            可选参数
	 */
	public SelectListingComposite(Composite parent, OptionParams optionParams) {
		super(parent, optionParams);
	}

	@Override
	protected void createMainContent(HSimpleSashForm sashForm) {
		// The tree is created first and the content composite second, so they become the sash's
		// first and second children; createContentComposite also adds the detail part as the third
		// child.
		this.chapterTreeComposite = this.createLeftTreeComposite(sashForm);
		this.selectContentComposite = this.createContentComposite(sashForm);
		// Weights are set only after all three children exist, because SWT's setWeights needs
		// exactly one weight per child of the sash.
		this.setSashFormWeights(sashForm);
	}

	/**
	 * @param sashForm
	 * @Description 设置sachForm组件的权重值
	 */
	protected void setSashFormWeights(HSimpleSashForm sashForm) {
		// Weights are relative: 23, 60 and 17 sum to 100, so the tree, the table and the detail
		// part get 23%, 60% and 17% of the width.
		sashForm.setWeights(new int[] { 23, 60, 17 });
	}

	@Override
	protected BaseSelectContentComposite createContentComposite(Composite parent) {
		// The anonymous subclass clears the detail area before the content composite re-queries,
		// so the work content and rule of the previous listing do not stay next to a new list.
		this.selectListingContentComposite = new SelectListingContentComposite(parent, this.optionParams) {
			@Override
			public void reQueryChapterSelection() {
				SelectListingComposite.this.cleanWorkContentAndMeausre();
				super.reQueryChapterSelection();
			}
		};
		// The detail part is created on the same sash parent right after the table, which makes it
		// the sash's third pane.
		this.createListingDetailPart(parent);
		Table table = this.selectListingContentComposite.getTable();
		addSelectListingListener(table);
		return selectListingContentComposite;
	}

	/**
	 * @param grid
	 * @Description 增加选择clicking监听器
	 */
	protected void addSelectListingListener(Table grid) {
		grid.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When nothing is selected, for example after the table is emptied, the details
				// are left untouched.
				if (grid.getSelectionCount() == 0)
					return;
				// Only the first selected row counts, and the text of its first column is passed
				// on as the listing code for the detail query.
				TableItem item = grid.getSelection()[0];
				if (null != item) {
					SelectListingComposite.this.updateWorkContentAndMeasureRule(item.getText(0));
				}
			}
		});
	}

	/**
	 * @param parent
	 * @Description 创建底部清单详情部分组件
	 */
	protected void createListingDetailPart(Composite parent) {
		Composite cmpWorkContent = new Composite(parent, SWT.NONE);
		// 工作内容区域
		GridLayout layout = new GridLayout();
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		cmpWorkContent.setLayout(layout);
		Group grpWorkContent = createGroup(cmpWorkContent, "清单工作内容");
		grpWorkContent.setLayoutData(new GridData(GridData.FILL_BOTH));
		workContentComposite = new WorkContentTableComposite(grpWorkContent, SWT.BORDER);
		workContentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 计算规则区域
		Group grpMeasureRule = createGroup(cmpWorkContent, "计算规则");
		grpMeasureRule.setLayoutData(new GridData(GridData.FILL_BOTH));
		txtMeasureRule = new Text(grpMeasureRule, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		txtMeasureRule.setEditable(false);
		txtMeasureRule.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * 设置列表的内容
	 * 
	 * @param listingDBs
	 *            多个列表名称
	 * @param defIndex
	 *            选中的下标
	 */
	public void setListingDBs(List<ListingDBDef> listingDBs, int defIndex) {
		// If the index check fails, the call returns without switching the database or filling the
		// combo.
		if(!CollectionUtil.checkListIndex(listingDBs, defIndex)) {
			return;
		}
		this.setListingDBs(defIndex, listingDBs.toArray(new ListingDBDef[0]));
	}

	/**
	 * 设置清单库
	 * 
	 * @param listingDBs
	 *            多个清单库名称
	 * @param defIndex
	 *            选中的下标
	 */
	public void setListingDBs(int defIndex, ListingDBDef... listingDBs) {
		if(!CollectionUtil.checkArrayIndex(listingDBs, defIndex)) {
			return;
		}
		// The database is switched before the combo is filled; any later doChangeListingDBCode
		// call with the same code returns at its sameStr check.
		this.doChangeListingDBCode(listingDBs[defIndex].getListingDBDef());
		this.updateListingDBCombo(defIndex, listingDBs);
	}

	/**
	 * 更新清单库选择combo
	 * 
	 * @param defIndex
	 *            选中的下标
	 * @param listingDBs
	 *            多个清单库名称
	 */
	private void updateListingDBCombo(int defIndex, ListingDBDef... listingDBs) {
		// Before createListingDBCombPart has run, or after the combo is disposed, the combo is
		// skipped and only the database switch takes effect.
		if (listingDBComposite != null && !listingDBComposite.isDisposed()) {
			List<String> listingDBNames = new ArrayList<String>();
			for (ListingDBDef db : listingDBs) {
				String dbName = db.getName();
				listingDBNames.add(dbName);
			}
			// Names are added in the order of listingDBs, so defIndex picks the same entry in the
			// combo that supplied the code.
			listingDBComposite.setInput(listingDBNames);
			listingDBComposite.setComboText(listingDBNames.get(defIndex));
		}
	}

	/**
	 * 根据名称选择指定的清单库
	 * 
	 * @param dbName
	 *            清单库名称
	 */
	public void selectListingDBByName(String dbName) {
		if (StringUtil.isStringEmptyOrNull(dbName)) {
			return;
		}
		// If the name lookup yields null or an empty code, doChangeListingDBCode returns early,
		// but the combo text below is still set to dbName.
		String dbCode = ListingDBDef.getListingDBDefByName(dbName);
		this.doChangeListingDBCode(dbCode);
		this.listingDBComposite.setComboText(dbName);
	}

	/**
	 * 根据编号选择指定的清单库
	 * 
	 * @param dbCode
	 *            清单库代码
	 */
	public void selectListingDBByCode(String dbCode) {
		if (StringUtil.isStringEmptyOrNull(dbCode)) {
			return;
		}
		String dbName = ListingDBDef.getListingDBNameByDef(dbCode);
		// The code is turned into its display name and looked up among the combo entries; a name
		// not in the list (index below zero) changes nothing.
		int dbIndex = this.listingDBComposite.indexOf(dbName);
		if (dbIndex < 0) {
			return;
		}
		// This method does not call doChangeListingDBCode itself; it only moves the combo's
		// selection.
		this.listingDBComposite.select(dbIndex);
	}

	/**
	 * @param listingDBCode
	 *            清单库号变量
	 * @Description 执行清单库切换操作
	 * 
	 */
	protected void doChangeListingDBCode(String listingDBCode) {
		// Null is folded into the empty string so that the one emptiness check below covers both
		// cases.
		listingDBCode = (null == listingDBCode) ? "" : listingDBCode;

		if (StringUtil.isStringEmptyOrNull(listingDBCode))
			return;

		// Passing the current code again returns here, so the tree reload and the re-query run
		// only on a real change.
		if (StringUtil.sameStr(this.listingDBCode, listingDBCode)) {
			return;
		}
		// The field is set before the reloads because the tree's getSubChapters reads it when it
		// fetches chapters. The content composite gets the code before doQueryList, since its
		// getHandler builds the search handler from its own copy.
		this.listingDBCode = listingDBCode;

		// 更换树中清单库
		this.chapterTreeComposite.setChapterTreeInput();

		// 更换对应编码规则
		this.selectListingContentComposite.setListingDBCode(this.listingDBCode);

		// 查询列表
		this.doQueryList();
	}

	/**
	 * @return
	 * @Description 获取清单服务
	 */
	protected IListingService getListingService() {
		// The service is created on first use and kept in the field for later calls.
		if (listingService == null) {
			listingService = ServiceFactory.createService(IListingService.class);
		}
		return listingService;
	}

	/**
	 * @Description 情况工作内容和计算规则
	 */
	protected void cleanWorkContentAndMeausre() {
		// Clears both halves of the detail area. It runs before a chapter change and before a
		// re-query, so details of a listing that is no longer shown do not remain.
		this.workContentComposite.removeAll();
		this.txtMeasureRule.setText("");
	}

	/**
	 * @param code
	 * @Description 更新工作内容和计算规则
	 */
	protected void updateWorkContentAndMeasureRule(String code) {
		try {
			// The detail query combines the current database code with the code read from the
			// table row.
			ListingDataModel listingDataModel = this.listingService.queryListingDetail(this.listingDBCode, code);
			// 获取工作内容
			Tuples<String, Integer> workContents = listingDataModel.getListingWorkContentTuples();
			// Only the left value of each tuple, the name, is shown, and the integer half is
			// dropped. A null or empty tuple list gives an empty name list, and refreshing with it
			// clears the table.
			List<String> workContentNames = new ArrayList<String>();
			if (workContents != null && !workContents.isEmpty()) {
				for (Tuple<String, Integer> workContent : workContents) {
					workContentNames.add(workContent.left());
				}
			}
			this.workContentComposite.refresh(workContentNames);

			// 获取计算规则
			String measureRuleName = this.listingService.getMeasureRuleName(this.listingDBCode, code);
			// A null rule name is shown as an empty field.
			this.txtMeasureRule.setText(measureRuleName == null ? "" : measureRuleName);
		} catch (Exception e) {
			// A failure in either query is printed and swallowed, so the selection listener never
			// throws. A failure after the table refresh leaves the previous rule text in place.
			e.printStackTrace();
		}
	}

	@Override
	protected void doChapterTreeGridSelChange(Object selNode) {
		// Details are cleared before the base class handles the newly selected chapter node.
		this.cleanWorkContentAndMeausre();
		super.doChapterTreeGridSelChange(selNode);
	}

	@Override
	protected BaseSelChapterTreeComposite createLeftTreeComposite(Composite parent) {
		// The tree places the database combo above itself and loads child chapters from the
		// listing service for whichever database code is current at each call.
		return new BaseSelChapterTreeComposite(parent) {
			@Override
			public Control createTopPart(Composite parent) {
				Composite cmpTop = SelectListingComposite.this.createListingDBCombPart(parent);
				if (cmpTop == null) {
					return null;
				}
				cmpTop.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				return cmpTop;
			}

			@Override
			public List<Chapter> getSubChapters(String chapterCode) {
				return SelectListingComposite.this.getListingService()
						.queryChapters(SelectListingComposite.this.listingDBCode, chapterCode);
			}
		};
	}

	/**
	 * @param parent
	 * @Description 清单库选择部分
	 */
	protected ListingSelectComposite createListingDBCombPart(Composite parent) {
		// The combo is kept in listingDBComposite so that the select and locate methods can drive
		// it later.
		this.listingDBComposite = new ListingSelectComposite(parent, SWT.BORDER) {
			// A user's choice maps the shown name back to its code, so each name must resolve to a
			// single code through ListingDBDef.
			@Override
			public void doSelectionChange() {
				// 查询清单名
				String listingDBName = this.getSelect();
				// 查询清单代码
				String dbCode = ListingDBDef.getListingDBDefByName(listingDBName);
				// 切换清单库
				SelectListingComposite.this.doChangeListingDBCode(dbCode);
			}
		};
		return this.listingDBComposite;
	}

	public void locateListing(Listing listing) {
		if (listing == null) {
			return;
		}
		List<String> lstSubChapterCode = null;
		String chapterCode = null;
		String code = null;
		ListingDataModel model = null;
		// A non-null result names the database the listing belongs to; null means the listing is
		// looked up in the current database.
		String listingDef = this.hasInListingDB(listing);
		if (listingDef == null) {
			model = this.listingService.queryListingDetail(this.listingDBCode, listing.getCode());
		} else {
			// The database is switched and the combo text is updated before the detail query, so
			// the tree and the table already show that database when the listing is located.
			this.doChangeListingDBCode(listingDef);
			this.listingDBComposite.setComboText(ListingDBDef.getListingDBNameByDef(listingDef));
			model = this.listingService.queryListingDetail(listingDef, listing.getCode());
		}
		// When no detail is found, the method returns without touching the tree or the table.
		if (model == null) {
			return;
		} else {
			code = model.getNumber();
			chapterCode = model.getSectionCode();
		}

		// Chapter prefixes are built before the blank checks; a blank chapter code already yields
		// null here, and the check below then returns.
		lstSubChapterCode = this.getListingChapterCodesByLevel(chapterCode);
		if (chapterCode == null || chapterCode.trim().equals("") || code == null || code.trim().equals("")) {
			return;
		}

		// The tree is expanded one level per prefix, and the table is queried to the listing code
		// only when the chapter node is reached.
		TreeNode chapterNode = this.chapterTreeComposite.expand2Chapter(lstSubChapterCode);
		if (null != chapterNode) {
			this.selectContentComposite.queryList4Location(chapterCode, code);
		}
	}

	private String hasInListingDB(Listing listing) {
		// The listing's own definition code is resolved through ProjectHelperManager, and the
		// caller treats a null result as "stay in the current database".
		String listingDef = listing.getListingDef();
		return ProjectHelperManager.hasInListingDB(listingDef);
	}

	/**
	 * 按层级逐级返回清单分部的编号
	 * 
	 * @param chapterCode
	 *            清单分部代号
	 * @return 定位到的清单分部编号
	 */
	private List<String> getListingChapterCodesByLevel(String chapterCode) {

		// A null or blank code has no levels and returns null rather than an empty list.
		if (chapterCode == null || chapterCode.trim().equals("")) {
			return null;
		}
		List<String> lstSubChapterCode = new ArrayList<String>();
		ChapterManager chapterManager = ChapterManager.getInstance();

		int currentLength = 0;
		int nextLength = 0;
		// Collects one prefix per level until a prefix equals the full code. For example, if the
		// level lengths are 2, 4 and 6, "010203" gives ["01", "0102", "010203"]. Lengths longer
		// than the code end the loop, so a code matching no level length stops at its last level.
		while (lstSubChapterCode.isEmpty()
				|| !lstSubChapterCode.get(lstSubChapterCode.size() - 1).equals(chapterCode)) {
			// Each pass starts from the previous level's length, which is zero for the top level.
			currentLength = nextLength;
			nextLength = chapterManager.getNextLengthOfListing(currentLength);
			// The loop stops when the manager's next length does not grow, which prevents the same
			// prefix from being added forever, or when the next length exceeds the code's length.
			if (nextLength <= currentLength || chapterCode.length() < nextLength) {
				break;
			}
			lstSubChapterCode.add(chapterCode.substring(0, nextLength));
		}
		return lstSubChapterCode;
	}

}
