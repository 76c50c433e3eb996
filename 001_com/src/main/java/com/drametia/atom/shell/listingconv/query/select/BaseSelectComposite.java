/*
 * Builds a two-pane selection panel: a sash with a chapter tree on the left and a content pane on
 * the right, both created by subclass factory methods. Selecting a chapter makes the content pane
 * query that chapter's code. doQueryList either runs a keyword quick search or reselects the first
 * chapter, which fires that same query. Most public methods forward to the content composite,
 * which the constructor creates.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;

public abstract class BaseSelectComposite extends HComposite {

	/**
	 * Assigned by createMainContent during construction, like the content composite.
	 */
	protected BaseSelChapterTreeComposite chapterTreeComposite;

	protected BaseSelectContentComposite selectContentComposite;

	protected OptionParams optionParams;

	/**
	 * 是否异步定位对象
	 * 
	 * @param asynLocatObject
	 */
	public void setAsynLocatObject(boolean asynLocatObject) {
		selectContentComposite.setAsynLocatObject(asynLocatObject);
	}

	public BaseSelectComposite(Composite parent, OptionParams optionParams) {
		super(parent, SWT.NONE);

		// Stored before createMainContent so subclass factory methods can read it while building
		// the panes.
		this.optionParams = optionParams;
		this.setLayout(new FillLayout());

		HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.LEFT | SWT.HORIZONTAL);
		// Must assign chapterTreeComposite, because the next statement registers a listener on its
		// viewer.
		createMainContent(sashForm);

		chapterTreeComposite.getGridTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				Object selData = null;
				if (selection instanceof StructuredSelection) {
					selData = ((StructuredSelection) selection).getFirstElement();
				}

				// Empty selections are ignored, so deselecting keeps the current content.
				if (selData == null) {
					return;
				}

				doChapterTreeGridSelChange(selData);
			}

		});

	}

	/**
	 * Only TreeNode selections trigger a query, with the same page argument 1 that doQueryList
	 * passes to quickSearch.
	 */
	protected void doChapterTreeGridSelChange(Object selNode) {
		if (selNode instanceof TreeNode) {
			TreeNode treeNode = (TreeNode) selNode;
			Chapter chapter = (Chapter) treeNode.getData();
			String chapterCode = chapter.getChapterCode();

			selectContentComposite.queryList(chapterCode, 1);

		}
	}

	/**
	 * With a null or empty keyword, the first chapter is reselected, and the selection listener
	 * then queries it. If the tree has no chapters, nothing is queried.
	 */
	public void doQueryList() {
		String keyword = selectContentComposite.getInputKeyWord();
		if (!StringUtil.isStringEmptyOrNull(keyword)) {
			selectContentComposite.quickSearch(keyword, 1);
		} else {
			chapterTreeComposite.setIniSelection();
		}
	}

	protected void createMainContent(HSimpleSashForm sashForm) {
		// Creation order decides pane order: the tree comes first, so it gets the first weight.
		chapterTreeComposite = createLeftTreeComposite(sashForm);
		selectContentComposite = createContentComposite(sashForm);

		setSashFormWeight(sashForm);
	}

	protected void setSashFormWeight(HSimpleSashForm sashForm) {
		// Gives the tree 28 parts and the content pane 72 parts of the width.
		sashForm.setWeights(new int[] { 28, 72 });
	}

	/**
	 * Returns the content composite so callers can keep configuring it.
	 */
	public BaseSelectContentComposite setSelectionReceiver(ISelectionDialogReceiver receiver) {
		selectContentComposite.setSelectionReceiver(receiver);
		return selectContentComposite;
	}

	public BaseSelectContentComposite setExReceiverControl(IExSelectionReciverControl receiver) {
		selectContentComposite.setExControl(receiver);
		return selectContentComposite;
	}

	protected abstract BaseSelChapterTreeComposite createLeftTreeComposite(Composite parent);

	protected abstract BaseSelectContentComposite createContentComposite(Composite parent);

	protected Group createGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);

		group.setText(title);
		GridLayout glWorkContent = new GridLayout();
		// Uses tight 2-pixel margins around the group content.
		glWorkContent.marginWidth = 2;
		glWorkContent.marginHeight = 2;
		group.setLayout(glWorkContent);

		return group;
	}

	public OperationType getOperationType() {
		return selectContentComposite.getOperationType();
	}

	public void setOperationType(OperationType operationType) {
		// A null operation type defaults to ADD.
		if (operationType == null) {
			operationType = OperationType.ADD;
		}
		selectContentComposite.setOperationType(operationType);
	}

	public List<Object> getSelectedElements() {
		return selectContentComposite.getSelectedElements();
	}

	/**
	 * Returns the first column whose header text exactly equals the title, or null if none does.
	 * The title must not be null.
	 */
	public TableColumn getColumn(String columnTitle) {
		TableColumn result = null;
		for (TableColumn column : selectContentComposite.getTable().getColumns()) {
			if (columnTitle.equals(column.getText())) {
				result = column;
				break;
			}
		}
		return result;
	}

	/**
	 * Reruns the same keyword-or-chapter logic as doQueryList.
	 */
	public void reQuery() {
		doQueryList();
	}

	public void addSelectContentListener(int type, Listener listener) {
		selectContentComposite.getTable().addListener(type, listener);
	}

	public void insertSelection(OperationType opType) {
		// Does nothing while the content composite is not yet created.
		if (selectContentComposite == null) {
			return;
		}
		this.selectContentComposite.insertSelection(opType);
	}

}
