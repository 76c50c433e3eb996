/*
 * Shows a list of TZXM items in an editable grid, with the "tznr" column as the only editable one.
 * The constructor first runs the base constructor and then initGridView, which needs grid and
 * columnGenerator to exist by then: it sets the widths of two columns, installs a label provider
 * that colours the "tznr" cell, and attaches RecordFeatureEditingSupport. The colours come from
 * two name lists (needs and read-only) kept by the GCTZtemplate manager for XML2017_v1_1, matched
 * against each item's tzmc. initData feeds a GCTZ's TZXM list to the grid as its input.
 */
package com.drametia.atom.shell.tz.ui;

import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RecordFeatureTopComposite extends BaseGridComposite {

	/**
	 * Background for an item whose tzmc is in the needs list but whose tznr is still empty.
	 */
	private static final RGB red = new RGB(227, 163, 199);

	public RecordFeatureTopComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
		initGridView();
	}

	private void initGridView() {
		// Columns are found by their header text, so these strings must match the column titles of
		// the scheme passed to the constructor.
		GridColumn column2 = grid.getColumn("工程特征名称");
		column2.setWidth(350);
		GridColumn column1 = grid.getColumn("工程特征内容");
		column1.setWidth(460);
		setLabelProvider();
		initEditingSupport();
	}

	private void setLabelProvider() {
		DefaultColumnLabelProvider labelProvider = new DefaultColumnLabelProvider("tznr",
				this.columnGenerator.getDataViewers()) {
			@Override
			public org.eclipse.swt.graphics.Color getBackground(java.lang.Object element) {
				if (element instanceof TZXM) {
					TZXM tzxm = ((TZXM) element);
					// The needs check runs first, so an item that is both required and read-only
					// still shows red while its tznr is empty; after it is filled, the read-only
					// colour applies.
					if (isNeed(tzxm) && StringUtil.isStringEmptyOrNull(tzxm.getTznr())) {
						return ResourceManager.getColor(red);
					}
					if (isReadOnly(tzxm)){
						return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
					}
				}
				return super.getBackground(element);
			}

		};
		this.columnGenerator.getColumnViewers().get("tznr").setLabelProvider(labelProvider);
	}

	/**
	 * Reads the needs list from the template manager on every call and matches tzmc exactly; an
	 * empty list means nothing is required.
	 */
	private boolean isNeed(TZXM tzxm) {
		List<String> needs = GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v1_1).getNeeds();
		if (CollectionUtil.isEmpty(needs)) {
			return false;
		}
		return needs.contains(tzxm.getTzmc());
	}
		/**
		 * Same lookup as isNeed, but against the read-only list; an empty list means no item is
		 * read-only.
		 */
		private boolean isReadOnly(TZXM tzxm) {
				List<String> readOnlys = GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v1_1).getReadOnlys();
				if (CollectionUtil.isEmpty(readOnlys)) {
					return false;
				}
				return readOnlys.contains(tzxm.getTzmc());
		}


	/**
	 * 初始化编辑器
	 */
	private void initEditingSupport() {
		Map<String, GridViewerColumn> viewerColumnMap = this.columnGenerator.getColumnViewers();

		GridViewerColumn tznrViewerColumn = viewerColumnMap.get("tznr");
		// Only "tznr" gets an editor; other columns stay display-only.
		tznrViewerColumn.setEditingSupport(new RecordFeatureEditingSupport(this.gridTreeViewer, this.grid));
	}

	@Override
	public void setContentProvider() {
		this.gridTreeViewer.setContentProvider(new ViewContentProvider());
	}

	@Override
	public void setDataViewer() {
		// EasyDataViewer is registered for TZXM rows; the "tznr" label provider above is built on
		// the data viewers from this same columnGenerator.
		this.columnGenerator.registDataViewer(TZXM.class, new EasyDataViewer());
	}

	public void initData(GCTZ gctz) {
		// A null GCTZ leaves the grid's current input as it is.
		if (gctz != null) {
			List<TZXM> tzxms = gctz.getTzxms();
			setInput(tzxms);
		}
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		// No extra bottom or top area is built around the grid.
		return null;
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}
}
