/*
 * Shows the tree of problem listings, quotas and contents, and on each row selection drives two
 * linked panels: the material grid receives the selected content and the feature panel receives
 * the listing that row belongs to. The owner must inject both panels through the setters and call
 * setDataViewer and setContentProvider before rows are loaded and selected, because the selection
 * listener uses both panels without a null check.
 */
package com.drametia.atom.shell.material;

import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.widget.HLabel;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SameCodeListingGridComposite extends BaseGridComposite {
	
	private SameCodeMateGridComposite mateComp;
	private SameCodeLstFeatureComposite featureComp;
	
	public SameCodeListingGridComposite(Composite parent, String schemeName) {
		super(parent, schemeName, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		addGridEvent();
	}

	public SameCodeMateGridComposite getMateComp() {
		return mateComp;
	}

	public void setMateComp(SameCodeMateGridComposite mateComp) {
		this.mateComp = mateComp;
	}
	
	public SameCodeLstFeatureComposite getFeatureComp() {
		return featureComp;
	}

	public void setFeatureComp(SameCodeLstFeatureComposite featureComp) {
		this.featureComp = featureComp;
	}
	
	private void addGridEvent() {
		grid.addSelectionListener(buildGridSelectionAdapter());
	}
	
	private SelectionListener buildGridSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the focus item of the selection; when it is null or holds some other
				// object, both panels receive null, so the feature text is emptied and the
				// material grid gets no content.
				GridItem focusItem = grid.getFocusItem();
				ProblemContent pContent = null;
				ProblemListing pListing = null;
				if(focusItem != null){
					Object grdData = focusItem.getData();
					if(grdData instanceof ProblemContent){
						pContent = (ProblemContent)grdData;
						// Climbs two owner links, content to quota to listing, which
						// addProblemContent and addProblemQuota set when the tree is built.
						pListing = pContent.getOwner().getOwner();
					}else if(grdData instanceof ProblemQuota){
						pListing = ((ProblemQuota)grdData).getOwner();
					}else if(grdData instanceof ProblemListing){
						pListing = (ProblemListing)grdData;
					}
				}
				mateComp.setpContent(pContent);
				featureComp.setProblemListing(pListing);
			}
		};
	}
	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		// Turns off cell selection so the grid selects whole rows.
		gridTreeViewer.getGrid().setCellSelectionEnabled(false);
	}
	
	/**
	 * Registers one viewer per node class so each row reads its columns from the matching wrapper.
	 */
	public void setDataViewer() {
		super.columnGenerator.registDataViewer(ProblemListing.class, new ProblemListingDataViewer());
		super.columnGenerator.registDataViewer(ProblemQuota.class, new ProblemQuotaDataViewer());
		super.columnGenerator.registDataViewer(ProblemContent.class, new ProblemContentDataViewer());
		
	}
	
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ProblemListingContentProvider());
	}
	
	@Override
	public Control createTopPart(Composite parent) {
		Composite createGridTopPart = createGridTopPart(parent, "待处理清单定额");
		createGridTopPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return createGridTopPart;
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}
	
	/**
	 * Builds a two-column header: the title label, then a horizontal separator stretched over the
	 * remaining width.
	 */
	private Composite createGridTopPart(Composite parent, String title) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayout(new GridLayout(2, false));

		HLabel lblCatpion = new HLabel(cmpContainer, SWT.NONE);
		lblCatpion.setText(title);

		new Label(cmpContainer, SWT.HORIZONTAL | SWT.SEPARATOR)
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return cmpContainer;
	}

}
