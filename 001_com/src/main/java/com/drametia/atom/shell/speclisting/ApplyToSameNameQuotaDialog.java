/*
 * Dialog that hosts ApplyToSameNameQuotaComposite for one source quota and its candidate quotas,
 * and on OK runs ApplyToSameNameQuotaCommand with the quotas taken from the selected rows. Audit
 * state is read once, from the source quota's root project, and decides both whether the audit
 * price column is shown and the dialog's initial width. The composite's tree data is built before
 * its initial content, so the project view is ready when the user switches to it.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.quota.ApplyToSameNameQuotaCommand;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 应用定额到相同名称单位的定额
 */
public class ApplyToSameNameQuotaDialog extends CommonDialog {

	private ApplyToSameNameQuotaComposite quotaComposite;

	private Quota quota;

	private List<Quota> quotas;
	
	private boolean inAuditing;

	public ApplyToSameNameQuotaDialog(Shell parentShell, Quota quota, List<Quota> quotas) {
		super(parentShell);

		this.quota = quota;
		this.quotas = quotas;
		
		inAuditing = ProInAuditing(quota.getRoot());
	}
	
	//判断所在工程是否进入审核状态
	private boolean ProInAuditing(IBaseItem root){
		
		// A root that is not a Project, such as the root of a detached quota, counts as not
		// auditing.
		if(!(root instanceof Project)){
			return false;
		}
		
		Project project = (Project) root;
		return project.isInAuditing();
	}

	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		quotaComposite = new ApplyToSameNameQuotaComposite(composite, quota, quotas);
		quotaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		quotaComposite.initTreeData();
		quotaComposite.initRightData();
		
		//如果进入审核状态,显示审核价列
		setAuditColumnVisible(quotaComposite.getColumnGenerator());

		return composite;
	}
	
	private void setAuditColumnVisible(ColumnGenerator generator){
		
		if(!inAuditing){
			return;
		}
		
		// The column is only made visible while auditing; if the grid has no audit price column,
		// nothing changes.
		GridViewerColumn viewerColumn = generator.getColumnViewers().get("audit.auditPrice");
		if(viewerColumn == null){
			return;
		}
		
		viewerColumn.getColumn().setVisible(true);
	}

	@Override
	protected Point getInitialSize() {
		
		// The dialog is 70 pixels wider while auditing, when the audit price column is visible.
		if(inAuditing) {
			return new Point(670, 500);
		}
		
		return new Point(600, 500);
	}

	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);

		newShell.setText("应用定额到相同名称单位的定额");
	}

	@Override
	protected void okPressed() {

		// The composite keeps the grid selection equal to the checked quota rows, so the selected
		// items are the targets. With nothing selected, or no quota among them, OK does nothing
		// and the dialog stays open.
		List<GridItem> selectionItems = quotaComposite.getSelectionGridItems();
		if(CollectionUtil.isEmpty(selectionItems)){
			return ;
		}
		
		List<Quota> quotas = new ArrayList<Quota>();
		for(GridItem gridItem : selectionItems){
			
			Object data = gridItem.getData();
			
			// Tree rows wrap their item in an ApplyAdjTreeModel; only wrapped quotas are taken,
			// and chapter nodes are skipped.
			if(data instanceof ApplyAdjTreeModel){
				ApplyAdjTreeModel model = (ApplyAdjTreeModel) data;
				BaseItem baseItem = model.getBaseItem();
				if(baseItem instanceof Quota){
					quotas.add((Quota) baseItem);
				}
				continue;
			}
			else if(data instanceof Quota) {
				quotas.add((Quota) data);
			}
		}
		
		if(CollectionUtil.isEmpty(quotas)){
			return ;
		}
		
		// The field quota is the source. The local list shadows the quotas field and holds only
		// the chosen targets.
		ApplyToSameNameQuotaCommand command = new ApplyToSameNameQuotaCommand(quota, quotas);
		
		execute(command);
		
		// The dialog closes only after the command has been executed.
		super.okPressed();
	}
}
