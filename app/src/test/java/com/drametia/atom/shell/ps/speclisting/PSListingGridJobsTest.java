/*
 * Exercises editing on the PS listing grid built from psListingGridScheme.xml with
 * ListingDataViewer and QuotaDataViewer. Each test gets a fresh shell, project and viewer from
 * open. qtyEditor attaches a quantity dialog cell editor to the totalqty column and starts editing
 * the listing, and cell reads the first row's text by field. The tests cover committing a typed
 * quantity with Return, Tab or a move to another cell. They also cover the ratio, accumulated
 * quantity and settlement-mode columns, and the audit column groups.
 */
package com.drametia.atom.shell.ps.speclisting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.shell.qty.viewersupport.QtyDialogCellEditor;
import com.drametia.atom.shell.speclisting.gridcomposite.editingsupport.ListingGridEditingSupport;
import com.drametia.atom.shell.ui.action.ps.PSAuditUIUtil;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.QuotaDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 进度/结算清单表格（PS 清单表格的方案、清单和定额的数据显示器）上的编辑。
 */
public class PSListingGridJobsTest {

	private Shell shell;
	/**
	 * The viewer is built in open with its columns generated but no input. Each test, or
	 * qtyEditor, sets the input.
	 */
	private GridTreeViewer viewer;
	private ColumnGenerator generator;
	/**
	 * The listing that owns the quota made in open. It is the only input row in every test.
	 */
	private Listing listing;

	@Before
	public void open() {
		CalcTestEnv.init();
		shell = new Shell(Display.getDefault());
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "1", "1");
		listing = (Listing) quota.getOwner();
		viewer = new GridTreeViewer(shell, SWT.NONE);
		generator = new ColumnGenerator(viewer,
				new ColumnPropertyPersistent().readScheme(PSListingGridComposite.class, "psListingGridScheme.xml"));
		generator.registDataViewer(Listing.class, new ListingDataViewer());
		generator.registDataViewer(Quota.class, new QuotaDataViewer());
		generator.generateColumns();
		viewer.setContentProvider(new CommonContentProvider());
	}

	@After
	public void close() {
		shell.dispose();
	}

	/** 本期工程量的编辑器同 PSListingGridComposite：清单编辑支持给出工程量对话框编辑器 */
	private QtyDialogCellEditor qtyEditor() {
		// One editor instance is shared with the anonymous editing support, which points the
		// editor at the element being edited before handing it out.
		final QtyDialogCellEditor editor = new QtyDialogCellEditor(viewer.getGrid());
		generator.setEditingSupport("totalqty",
				new ListingGridEditingSupport(viewer, "totalqty", generator.getDataViewers()) {
					@Override
					public CellEditor getCellEditor(Object element) {
						editor.setElement(element);
						return editor;
					}
				});
		// The input is set after the editing support is registered. editElement then activates the
		// editor on the listing's totalqty cell.
		viewer.setInput(Arrays.asList(listing));
		viewer.editElement(listing, viewer.getGrid().indexOf(generator.getColByField("totalqty")));
		return editor;
	}

	private static Text text(CellEditor editor) {
		// The editor's control is a composite whose first child is the text field the tests type
		// into.
		return (Text) ((Composite) editor.getControl()).getChildren()[0];
	}

	private String cell(String field) {
		GridItem row = viewer.getGrid().getItem(0);
		// Always reads row 0, which is the listing.
		return row.getText(viewer.getGrid().indexOf(generator.getColByField(field)));
	}

	@Test
	public void returnOrTabInTheQuantityCellKeepsTheTypedQuantity() {
		QtyDialogCellEditor editor = qtyEditor();
		text(editor).setText("100");
		// GTK 送来文本框的回车（含小键盘回车）是缺省选择事件
		text(editor).notifyListeners(SWT.DefaultSelection, new Event());

		// After the commit, the editor is no longer active and the cell shows the value typed.
		assertFalse(editor.isActivated());
		assertEquals("100", cell("totalqty"));

		// Tab 同样确认
		editor = qtyEditor();
		text(editor).setText("50");
		Event tab = new Event();
		tab.detail = SWT.TRAVERSE_TAB_NEXT;
		// doit is true, as for a real traverse key, and the detail names Tab forward.
		tab.doit = true;
		text(editor).notifyListeners(SWT.Traverse, tab);

		assertFalse(editor.isActivated());
		assertEquals("50", cell("totalqty"));
	}

	@Test
	public void editingAnotherCellKeepsTheTypedQuantity() {
		QtyDialogCellEditor editor = qtyEditor();
		text(editor).setText("100");
		// Starting an edit on the name cell ends the quantity edit. The typed 100 is expected to
		// be applied, not dropped.
		viewer.editElement(listing, viewer.getGrid().indexOf(generator.getColByField("name")));

		assertEquals("100", cell("totalqty"));
	}

	@Test
	public void currentRatioAccumulatedQuantityAndSettlementModeShow() {
		// 合同：单价 20（锁定合同价，清单结算），合价 1000；以前各期完成 30；本期 10
		PSConstantUtil.setValue(listing, PSConstantUtil.CONTRACT_PREFIX, PSConstantUtil.PROP_PRICE, 20d);
		PSConstantUtil.setValue(listing, PSConstantUtil.CONTRACT_PREFIX, PSConstantUtil.PROP_TOTAL, 1000d);
		PSConstantUtil.setValue(listing, PSConstantUtil.PROGRESS_PREFIX, PSConstantUtil.PROP_QTY, 30d);
		// The current quantity 10 comes from the quantity expression. calc on the root project
		// runs before the input is set, so the cells show computed values.
		listing.setQtyExpr("10");
		((Project) listing.getRoot()).calc();
		viewer.setInput(Arrays.asList(listing));

		// The current total is 10 × 20 = 200, the ratio is 200 / 1000 × 100 = 20, and the
		// accumulated quantity is 30 + 10 = 40.
		assertEquals("200", cell("total"));
		assertEquals("20", cell("RATIO"));
		assertEquals("40", cell("sumQty"));
		// The settlement mode expected for this listing before any change is 清单结算.
		assertEquals("清单结算", cell("lockConstract"));

		PSConstantUtil.setListingLockConstract(listing, false);
		// refresh is called so the grid redraws the changed settlement mode.
		viewer.refresh();
		assertEquals("定额结算", cell("lockConstract"));
	}

	@Test
	public void auditColumnSetsStandUnderTheirTitles() {
		viewer.setInput(Arrays.asList(listing));
		// 进度结算审核：监理、发包人各加一组列（同 PsShellActivatorExtend）
		PSAuditUIUtil.showAuditColumn(viewer, null, new String[] { "比例(%)" }, "监理");
		PSAuditUIUtil.showAuditColumn(viewer, null, new String[] { "比例(%)" }, "发包人");

		// The test expects two column groups, 施工方 first and 监理 second. Each group should have four
		// columns, starting with 工程量 and ending, at index 3, with 比例(%).
		GridColumnGroup[] groups = viewer.getGrid().getColumnGroups();
		assertEquals(2, groups.length);
		assertEquals("施工方", groups[0].getText());
		assertEquals("监理", groups[1].getText());
		for (GridColumnGroup group : groups) {
			GridColumn[] columns = group.getColumns();
			assertEquals(4, columns.length);
			assertEquals("工程量", columns[0].getText());
			assertEquals("比例(%)", columns[3].getText());
		}
	}
}
