/*
 * Shows the materials that share a code with the material of the current problem content, and
 * highlights the confirmed one. setpContent asks the dealer for that material list. It passes the
 * content to the data viewer and to every wrapped label provider, then sets the grid input and
 * selects the content's own material. createGridPart wraps the label provider of each column
 * except "select", so those columns can recolor the confirmed row. setpContent relies on
 * sameMateDataViewer and labProviders already existing; setDataViewer and createGridPart create
 * them.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.widget.HLabel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SameCodeMateGridComposite extends BaseGridComposite {
	private ProblemContent pContent;
	private SameCodeMateDealer dealer;
	/**
	 * Created by setDataViewer and registered for Material rows; setpContent gives it the current
	 * content.
	 */
	private SameCodeMateDataViewer sameMateDataViewer;//用于分列标记处理
	/**
	 * Holds one wrapper per recolored column, filled in createGridPart; each one needs the current
	 * content to know which row to highlight.
	 */
	private List<SelectMateColumnLabelProvider> labProviders;

	public SameCodeMateGridComposite(Composite parent, SameCodeMateDealer dealer ,String schemeName) {
		super(parent, schemeName, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		this.dealer = dealer;
	}

	public ProblemContent getpContent() {
		return this.pContent;
	}

	/**
	 * Null content clears the grid: the list stays null, every provider gets null and nothing is
	 * selected.
	 */
	public void setpContent(ProblemContent pContent) {
		this.pContent = pContent;
		//为空时传入空数据
		List<Material> sameCodeMateList = null;
		if(this.pContent != null) {
			sameCodeMateList = dealer.getSameCodeMateList(this.pContent.getContent().getMaterial());
			sameMateDataViewer.setpContent(this.pContent);
		}
		//修正label provider
		for(SelectMateColumnLabelProvider provider : this.labProviders) {
			provider.setContent(this.pContent);
		}
		// Providers get the new content before setInput, so any redraw caused by the input reads
		// the new highlight.
		this.setInput(sameCodeMateList);
		// Selects the content's own material; skipped when there is no content or the dealer
		// returned null.
		if( this.pContent != null && sameCodeMateList != null) {
			this.gridTreeViewer.setSelection(new StructuredSelection(pContent.getContent().getMaterial()));
		}
	}
	
	
	//定制数据处理器
	public void setDataViewer() {
		this.sameMateDataViewer = new SameCodeMateDataViewer();
		// Registered under Material, the row type the dealer's list holds.
		this.columnGenerator.registDataViewer(Material.class, sameMateDataViewer);
	}
	
	public void createGridPart(Composite parent) {
		// The base call builds the columns, and the wrapping below needs their viewers to exist.
		super.createGridPart(parent);
		this.labProviders = new ArrayList<SelectMateColumnLabelProvider>();
		//重新修正provider，包装当前负责选中的着色处理
		Map<String,GridViewerColumn> columnViewers = this.columnGenerator.getColumnViewers();
		Iterator<String> iterator = columnViewers.keySet().iterator();
		while ( iterator.hasNext() ) {
			String fieldName = iterator.next();
			// The select column keeps its own provider and is never highlighted.
			if ("select".equals(fieldName)) {
				continue;
			}
			GridViewerColumn gridViewerColumn = columnViewers.get(fieldName);
			CellLabelProvider labelProvider = gridViewerColumn.getLabelProvider();
			// Only DefaultColumnLabelProvider columns are wrapped; the original goes inside the
			// wrapper, which forwards most calls to it.
			if(labelProvider instanceof DefaultColumnLabelProvider) {
				SelectMateColumnLabelProvider newLabelProvider = new SelectMateColumnLabelProvider(
						fieldName, this.columnGenerator.getDataViewers(),
						(DefaultColumnLabelProvider) labelProvider);
				gridViewerColumn.setLabelProvider(newLabelProvider);
				this.labProviders.add(newLabelProvider);
			}
		}
	}
	
	
	public void setContentProvider() {
		this.gridTreeViewer.setContentProvider(new CommonContentProvider());
	}
	
	public Control createTopPart(Composite parent) {
		Composite createGridTopPart = createGridTopPart(parent,"待处理重复编码材料");
		createGridTopPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return createGridTopPart;
	}

	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		// With cell selection off, the setSelection call in setpContent marks whole rows.
		this.gridTreeViewer.getGrid().setCellSelectionEnabled(false);
	}

	
	public Composite createBottomPart(Composite parent) {
		return null;
	}
	
	private Composite createGridTopPart(Composite parent, String title) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		// Uses two columns: the caption, then a separator stretched over the remaining width.
		cmpContainer.setLayout(new GridLayout(2, false));
		
		HLabel lblCatpion = new HLabel(cmpContainer, SWT.NONE);
		lblCatpion.setText(title);
		
		Label lblSeparator = new Label(cmpContainer, SWT.HORIZONTAL | SWT.SEPARATOR);
		lblSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cmpContainer;
	}
	
}
