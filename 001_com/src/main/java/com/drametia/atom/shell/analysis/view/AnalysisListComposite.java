/*
 * Shows the cost analysis of a Quota as a tree. The constructor creates a bordered, scrollable
 * TreeViewer wired to AnalysisLabelProvider and AnalysisContentProvider. initDataForComposite
 * stores the quota and asks a new AnalysisService for the list of top-level AnalysisTreeNode
 * objects. It then hands that list to the viewer as input and expands and focuses the tree.
 */
package com.drametia.atom.shell.analysis.view;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.extend.analysis.AnalysisService;
import com.drametia.atom.cost.extend.analysis.AnalysisTreeNode;
import com.drametia.atom.shell.analysis.actiongroup.AnalysisListActionGroup;
import com.drametia.atom.shell.analysis.provider.AnalysisContentProvider;
import com.drametia.atom.shell.analysis.provider.AnalysisLabelProvider;

import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class AnalysisListComposite extends Composite{

	private Quota quota;
	private TreeViewer treeViewer;
	private List<AnalysisTreeNode> treeNodeList;

	public AnalysisListComposite(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new GridLayout());
		createTreeComposite(this);
        
        AnalysisListActionGroup analysisListActionGroup = new AnalysisListActionGroup(treeViewer);
        MenuManager menuManager = new MenuManager();
        analysisListActionGroup.fillContextMenu(menuManager);
	}
	
	private void createTreeComposite(Composite _composite){
        Composite composite=new Composite(_composite,SWT.NONE);
        // Filling in both directions, together with FillLayout, lets the tree take all the space
        // the parent grid gives this wrapper.
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        composite.setLayout(new FillLayout());
        treeViewer=new TreeViewer(composite,SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        treeViewer.setLabelProvider(new AnalysisLabelProvider());
        treeViewer.setContentProvider(new AnalysisContentProvider());
	}
	
	private void assemblyTree(){
		treeNodeList = buildTreeNodeList();
		// If the service returns null, the previous input stays in place, so the tree keeps
		// showing the last quota's data.
		if(treeViewer == null || treeNodeList == null) return;
		treeViewer.setInput(treeNodeList);
	}
	
	private List<AnalysisTreeNode> buildTreeNodeList(){
		AnalysisService materialClassify = new AnalysisService();
		return materialClassify.getCostAnalysisList(quota);
	}

	
	public void initDataForComposite(Quota quota){
		setQuota(quota);
		assemblyTree();
        if(treeViewer != null){
	        // Level 2 opens each root node so its direct children are visible, while deeper levels
	        // stay collapsed.
	        treeViewer.expandToLevel(2);
	        treeViewer.refresh();
	        treeViewer.getTree().setFocus();
        }
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota=quota;
	}
}
