/*
 * Builds a quota selection panel with a chapter tree on the left, a quota table in the middle and
 * a read-only work-content text on the right, all bound to one current quota database code.
 * Choosing a database through setQuotaDBs, selectQuotaDBByName, the combo, or selectQuotaDBByCode
 * when no combo exists ends in doChangeQuotaDBCode. That method passes the code to the table pane,
 * reloads the tree and requeries the list. When the code equals "云定额库" and comboExtend's status is
 * true, chapter, list and keyword requests go through comboExtend instead of the quota service.
 * Selecting a table row shows its work content, and changing chapter or re-querying clears it.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.extend.chapter.ChapterManager;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.extensionpoint.BaseComboExtendUtil;
import com.drametia.atom.shell.extensionpoint.IComboExtend;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.query.ISearchHandler;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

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

@SuppressWarnings("deprecation")
public class SelectQuotaComposite extends BaseSelectComposite {

	/**
	 * Created on first use by getQuotaService and reused after that.
	 */
	private IQuotaService quotaService;
	/**
	 * Set only in doChangeQuotaDBCode after its empty check, so once set it never becomes null or
	 * empty. It is null until then.
	 */
	private String quotaDBCode;
	private SelectQuotaContentComposite selectQuotaContentComposite;
	private Text txtWorkContent;
	/**
	 * Attached to the database combo by BaseComboExtendUtil.addComboItem and may stay null, so
	 * every use checks it first. Its status, together with the "云定额库" code, decides whether
	 * chapter, list and search requests bypass the quota service.
	 */
	private IComboExtend comboExtend;
	/**
	 * Exists only after createQuotaDBCombPart runs while the tree's top part is built; the
	 * combo-updating methods check it for null and disposal.
	 */
	private QuotaDBComposite quotaDBComposite;

	public SelectQuotaComposite(Composite parent, OptionParams optionParams) {
		super(parent, optionParams);
	}
    /**
     * 子类覆盖此方法，实现自定义逻辑
     */
    protected void doChapterTreeGridSelChange(Object selNode) {
        // Clears the previous row's work content before the base class handles the new chapter.
        cleanWorkContent();
        super.doChapterTreeGridSelChange(selNode);
    }

    @Override
	protected void createMainContent(HSimpleSashForm sashForm) {
		// createContentComposite also adds the work-content pane to this sash form, so it ends up
		// with three children, one for each of the three weights below.
		chapterTreeComposite = createLeftTreeComposite(sashForm);
		selectContentComposite = createContentComposite(sashForm);
		sashForm.setWeights(new int[] { 23, 60, 17 });
	}


	@Override
	protected BaseSelectContentComposite createContentComposite(Composite parent) {
		// The anonymous subclass adds cloud routing to listing and searching, and links the table
		// to comboExtend once the table exists.
		selectQuotaContentComposite = new SelectQuotaContentComposite(parent, optionParams) {
			
            public void reQueryChapterSelection(){
                SelectQuotaComposite.this.cleanWorkContent();
                super.reQueryChapterSelection();
            }

			public void queryList(String chapterCode,int page){
				// The cloud branch ignores chapterCode and page and runs a keyword-less cloud
				// search from the first page.
				if(StringUtil.sameStr(SelectQuotaComposite.this.quotaDBCode, "云定额库") && SelectQuotaComposite.this.comboExtend != null && SelectQuotaComposite.this.comboExtend.getStatus()){
					queryListByCloud("");
				}else{
					super.queryList(chapterCode, page);
				}
			};
			
			public void quickSearch(String input,String matchType,int page){
				// Empty input falls back to the base search even when the cloud database is
				// selected.
				if(!StringUtil.isStringEmptyOrNull(input)  && 
						StringUtil.sameStr(SelectQuotaComposite.this.quotaDBCode, "云定额库") 
						&& SelectQuotaComposite.this.comboExtend != null && SelectQuotaComposite.this.comboExtend.getStatus()){
					queryListByCloud(input.trim());
				}else{
					super.quickSearch(input, matchType, page);
				}
			}
			
			
			public void createTablePart(Composite parent) {
				super.createTablePart(parent);
				// Hands the column generator and lazy listener to the extension. This is skipped
				// if comboExtend is still null when the table is created.
				if (SelectQuotaComposite.this.comboExtend != null) {
					SelectQuotaComposite.this.comboExtend.registDataViewer(columnGenerator);
					SelectQuotaComposite.this.comboExtend.registDataViewer(lazyListener);
				}
			}
			private void queryListByCloud(String keyWord) {
				JSONObject object = new JSONObject();
				// An empty keyword sends an empty JSON object. Otherwise the object holds key and
				// matchType, plus searchType "all" when the field combo shows "全部", or "field"
				// with the chosen field name.
				if (keyWord.length() > 0) {
					object.put("key", keyWord.trim());
					object.put("matchType", matchTypeToolItem.getText());
					if ("全部".equals(matchFieldCmb.getText())) {
						object.put("searchType", "all");
					} else {
						object.put("searchType", "field");
						object.put("searchField", matchFieldCmb.getText());
					}
				}
				ISearchHandler searchHandle = SelectQuotaComposite.this.comboExtend.getSearchHandle(object);
				// Only a first page of 25 rows is fetched here. The lazy listener keeps the
				// handler and is reset with this page, and the item count is taken from the total
				// count. If there is no response page, the count stays as clearData left it.
				IResponseDataNPage result = searchHandle.search(new RequestPage(25, 1));
				table.setTopIndex(0);
				clearData();
				lazyListener.setHandler(searchHandle);
				lazyListener.resetCacheBy(result);
				if (result != null && result.getResponsePage() != null) {
					table.setItemCount(result.getResponsePage().getTotalCount());
				}
			}
		};
		// Created in the same parent right after the table pane, which makes it the sash form's
		// third pane.
		createQuotaDetailPart(parent);
		Table table = selectQuotaContentComposite.getTable();
		handleTableSelectionEvent(table);
		return selectQuotaContentComposite;
	}

	/**
	 * Only the first selected row is used, and its column 0 text is passed as the quota code.
	 */
	private void handleTableSelectionEvent(final Table grid) {
		grid.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (grid.getSelectionCount() == 0) {
					return;
				}
				TableItem item = grid.getSelection()[0];
				if (item != null) {
					updateQuotaWorkContent(item.getText(0));
				}
			}
		});
	}

	/**
	 * Service exceptions are printed and the text keeps its old value; a null result shows an
	 * empty text.
	 */
	private void updateQuotaWorkContent(String code) {
		try {
			String workContent = getQuotaService().getWorkName(quotaDBCode, code);
			txtWorkContent.setText(workContent == null ? "" : workContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private  void cleanWorkContent(){
		txtWorkContent.setText("");
	}
	
	/**
	 * Must run before any row selection or chapter change, because cleanWorkContent and
	 * updateQuotaWorkContent use txtWorkContent directly.
	 */
	protected void createQuotaDetailPart(Composite parent){
		//工作内容composite
		Composite cmpWorkContent = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		cmpWorkContent.setLayout(layout);
		Group grpWorkContent = createGroup(cmpWorkContent,"定额工作内容");
		txtWorkContent = new Text(grpWorkContent,SWT.WRAP|SWT.MULTI| SWT.BORDER|SWT.V_SCROLL);
		txtWorkContent.setEditable(false);
		txtWorkContent.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpWorkContent.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * 设置定额库,并设置缺省定额库
	 * 
	 * @param quotaDBs
	 *            定额库列表
	 * @param defIndex
	 *            缺省定额库序号
	 */
	public void setQuotaDBs(List<AvailableQuotaSpecialty> quotaDBs, int defIndex) {
		// If checkListIndex rejects defIndex, the method returns before the code or combo changes.
		if (!CollectionUtil.checkListIndex(quotaDBs, defIndex)) {
			return;
		}
		// The code comes from the entry's short name, while the combo text comes from its spec.
		doChangeQuotaDBCode(quotaDBs.get(defIndex).getShortName());
		updateQuotaDBCombo(quotaDBs, defIndex);
	}

	/**
	 * 设置定额库,并设置缺省定额库
	 * 
	 * @param quotaDBs
	 *            定额库列表
	 * @param dbCode
	 *            缺省定额库编码
	 */
	public void setQuotaDBs(List<AvailableQuotaSpecialty> quotaDBs, String dbCode) {
		// The code is applied before the combo is filled. The combo text is the name
		// QuotaDefSingleton gives for the code.
		doChangeQuotaDBCode(dbCode);
		String quotaDBName = QuotaDefSingleton.getQuotaDBName(dbCode);
		updateQuotaDBCombo(quotaDBs, quotaDBName);
	}

	public void setQuotaDBs(int defIndex, AvailableQuotaSpecialty... quotaDBs) {
		// The array is checked here and again by the list overload it delegates to.
		if (!CollectionUtil.checkArrayIndex(quotaDBs, defIndex)) {
			return;
		}
		setQuotaDBs(CollectionUtil.asList(quotaDBs), defIndex);
	}

	public void setQuotaDBs(String dbCode) {
		// Only the current code changes; the combo's entries and text are left as they are.
		doChangeQuotaDBCode(dbCode);
	}

	public void setQuotaDBs(String dbCode, AvailableQuotaSpecialty... quotaDBs) {
		setQuotaDBs(CollectionUtil.asList(quotaDBs), dbCode);
	}

	protected void doChangeQuotaDBCode(String quotaDBCode) {
		// Null and empty codes are ignored.
		quotaDBCode = quotaDBCode == null ? "" : quotaDBCode;
		if ("".equals(quotaDBCode)) {
			return;
		}
		// The extension is attached even when the code has not changed, so a repeated call with
		// the same code can still create it.
		if (comboExtend == null) {
			comboExtend = BaseComboExtendUtil.addComboItem(quotaDBComposite, SelectQuotaComposite.class.getName());
		}
		// An unchanged code returns early and skips the tree reload and requery.
		if (StringUtil.sameStr(quotaDBCode, this.quotaDBCode)) {
			return;
		}
		// Set before the tree reload because getSubChapters reads this field. The table pane gets
		// the same code for the handlers its getHandler creates.
		this.quotaDBCode = quotaDBCode;
		if (comboExtend != null) {
			String dbName = QuotaDefSingleton.getQuotaDBName(quotaDBCode);
			comboExtend.setStatus(dbName);
		}
		selectQuotaContentComposite.setQuotaDBCode(quotaDBCode);
		chapterTreeComposite.setChapterTreeInput();
		doQueryList();
	}

	/**
	 * 
	 * @param quotaDBs
	 *            定额库列表
	 * @param defIndex
	 *            缺省定额库序号
	 */
	private void updateQuotaDBCombo(List<AvailableQuotaSpecialty> quotaDBs, int defIndex) {
		// Nothing happens when the combo was never created or is disposed. comboExtend is attached
		// again after the combo's input is replaced.
		if (quotaDBComposite != null && !quotaDBComposite.isDisposed()) {
			if (!CollectionUtil.checkListIndex(quotaDBs, defIndex)) {
				return;
			}
			AvailableQuotaSpecialty intendSelDB = quotaDBs.get(defIndex);
			quotaDBComposite.setInput(quotaDBs);
			quotaDBComposite.setComboText(intendSelDB.getSpec());
			comboExtend = BaseComboExtendUtil.addComboItem(quotaDBComposite, SelectQuotaComposite.class.getName());
		}
	}

	private void updateQuotaDBCombo(List<AvailableQuotaSpecialty> quotaDBs, String dbName) {
		if (quotaDBComposite != null && !quotaDBComposite.isDisposed()) {
			// The input is replaced even when dbName is empty, but then no text is set and the
			// extension is not attached again.
			quotaDBComposite.setInput(quotaDBs);
			if (StringUtil.isStringEmptyOrNull(dbName)) {
				return;
			}
			quotaDBComposite.setComboText(dbName);
			comboExtend = BaseComboExtendUtil.addComboItem(quotaDBComposite, SelectQuotaComposite.class.getName());
		}
	}

	/**
	 * 选中某个定额库, 必须是setQuotaDBs()设置的定额库
	 */
	public void selectQuotaDBByName(String dbName) {
		if (StringUtil.isStringEmptyOrNull(dbName)) {
			return;
		}
		// The name is mapped to a code through comboExtend when its status is on, and through
		// QuotaDefSingleton otherwise.
		String dbCode = getSelectQuotaDefCode(dbName);
		doChangeQuotaDBCode(dbCode);
		if(comboExtend!=null){
			comboExtend.setStatus(dbName);
		}
		if (quotaDBComposite != null && !quotaDBComposite.isDisposed()) {
			quotaDBComposite.setComboText(dbName);
		}
	}

	/**
	 * 选中某个定额库, 必须是setQuotaDBs()刷新过的定额库
	 */
	public void selectQuotaDBByCode(String dbCode) {
		if (StringUtil.isStringEmptyOrNull(dbCode)) {
			return;
		}
		// With a live combo, only the combo selection changes here, and a name missing from the
		// combo returns with nothing changed. Without a combo, the code is applied directly.
		String dbName = QuotaDefSingleton.getQuotaDBName(dbCode);
		if(comboExtend!=null){
			comboExtend.setStatus(dbName);
		}
		if (quotaDBComposite != null && !quotaDBComposite.isDisposed()) {
			int dbIndex = quotaDBComposite.indexOf(dbName);
			if (dbIndex < 0) {
				return;
			}
			quotaDBComposite.select(dbIndex);
		} else {
			doChangeQuotaDBCode(dbCode);
		}
	}
	
    public void selectFirstDB() {
    	// The first row of the combo's table supplies the database name. Nothing happens with no
    	// combo or no rows.
    	if (quotaDBComposite != null && !quotaDBComposite.isDisposed()) {
    		Table table = quotaDBComposite.getTable();
        	int dbCnt = table.getItemCount();
        	if (dbCnt <= 0) {
        		return;
        	}
        	String dbName = table.getItem(0).getText();
        	 selectQuotaDBByName(dbName); 
		} 
    }

	private IQuotaService getQuotaService() {
		if (quotaService == null) {
			quotaService = ServiceFactory.createService(IQuotaService.class);
		}
		return quotaService;
	}

	@Override
	protected BaseSelChapterTreeComposite createLeftTreeComposite(Composite parent) {
		return new BaseSelChapterTreeComposite(parent) {
			public Control createTopPart(Composite parent) {
				// The database combo sits above the tree; if it is null, the tree gets no top
				// control.
				Composite cmpTop = SelectQuotaComposite.this.createQuotaDBCombPart(parent);
				if (cmpTop==null) {
					return null;
				}
				cmpTop.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				return cmpTop;
			}

			public List<Chapter> getSubChapters(String chapterCode) {
				// Cloud chapters come from comboExtend, and all other chapters come from the quota
				// service, both keyed by the current code.
				if(StringUtil.sameStr(SelectQuotaComposite.this.quotaDBCode, "云定额库") && SelectQuotaComposite.this.comboExtend != null && SelectQuotaComposite.this.comboExtend.getStatus()){
					return SelectQuotaComposite.this.comboExtend.queryChapters(SelectQuotaComposite.this.quotaDBCode, chapterCode);
				}
				return SelectQuotaComposite.this.getQuotaService().queryChapters(SelectQuotaComposite.this.quotaDBCode, chapterCode);
			}

		};
	}

	protected QuotaDBComposite createQuotaDBCombPart(Composite parent) {
		quotaDBComposite = new QuotaDBComposite(parent, SWT.BORDER) {
			public void doSelectionChange() {
				String selectText = getSelect();
				if(SelectQuotaComposite.this.comboExtend!=null){
					SelectQuotaComposite.this.comboExtend.setStatus(selectText);
				}
				SelectQuotaComposite.this.doChangeQuotaDBCode(SelectQuotaComposite.this.getSelectQuotaDefCode(selectText));
			}
		};
		return quotaDBComposite;
	}

	private String getSelectQuotaDefCode(String selectText) {
		// While the extension's status is on, names are resolved through it; otherwise they go
		// through QuotaDefSingleton.
		if(comboExtend != null && comboExtend.getStatus()){
			return comboExtend.getShortName(selectText);
		}
		return QuotaDefSingleton.getQuotaDBCode(selectText);
	}
	
    public void locateQuota(Quota quota) {
        if (quota == null) {
            return;
        }

        List<String> lstSubChapterCode = null;
        String chapterCode = null;
        String code = null;
        String quotaDef = quota.getQuotaDef();
        
        // 查询定额信息
        QuotaDataModel quotaDataModel = null;
        // A quota whose definition is "云定额库" gets no detail lookup, so chapterCode stays null and
        // the method returns without expanding anything. For other quotas the lookup uses the
        // panel's current quotaDBCode, not the quota's definition.
        if (!"云定额库".equals(quotaDef)) {
            quotaDataModel = getQuotaService().queryQuotaDetail(quotaDBCode, quota.getCode());
        }
        
        if (quotaDataModel != null) {
            chapterCode = quotaDataModel.getSectionCode();
            code = quota.getCode();
        }
        // Computed before the completeness check; for a null or blank chapter code the helper
        // returns null.
        lstSubChapterCode = getQuotaChapterCodesByLevel(quotaDef, chapterCode);

        if (chapterCode == null || chapterCode.trim().equals("") || code == null || code.trim().equals("")) {// 条件不完整，不进行查询
            return;
        }
        // 展开tree到指定章节
        TreeNode chapterNode = chapterTreeComposite.expand2Chapter(lstSubChapterCode);

        // The table is positioned only if the tree reached the chapter node.
        if (chapterNode != null) {

            // 根据条件查询，定位在表格中对应定额
            selectContentComposite.queryList4Location(chapterCode, code);
        }
    }
    
    /**
     * 根据定额章节code，按章节级别生成从上到下的各级chapterCode，用于逐级展开定额章节树。
     * 
     * @param specCode
     * @param chapterCode
     * @return
     */
    private List<String> getQuotaChapterCodesByLevel(String specCode, String chapterCode) {
        // Example: suppose getNextLengthOfQuota gives 2, 4 and then 6 for the spec. Then "010203"
        // yields "01", "0102" and "010203", and the loop stops because the last prefix equals the
        // whole code.
        if (chapterCode == null || chapterCode.trim().equals("")) {
            return null;
        }
        List<String> lstSubChapterCode = new ArrayList<String>();
        // 当前编码/编码级别
        ChapterManager chapterManager = ChapterManager.getInstance();
        int currentLength = 0;
        int nextLength = 0;
        while (lstSubChapterCode.isEmpty() || !lstSubChapterCode.get(lstSubChapterCode.size() - 1).equals(chapterCode)) {
            currentLength = nextLength;
            // If nextLength does not grow past currentLength, the loop also stops, so a lookup
            // that fails to advance cannot loop forever.
            nextLength = chapterManager.getNextLengthOfQuota(specCode, currentLength);
            // A level length longer than the code ends the walk, so a code matching no level
            // length stops at its last level.
            if (nextLength <= currentLength || chapterCode.length() < nextLength) {
                break;
            }
            lstSubChapterCode.add(chapterCode.substring(0, nextLength));
        }
        return lstSubChapterCode;
    }

}
