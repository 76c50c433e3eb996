/*
 * Shows a tree of earth-work calculation types and their formulas, with a preview image under the
 * tree and a parameter panel on the right. The tree input comes from QtyExprManager, leaving out
 * the customize-calc type. Selecting a node toggles its expansion and, for a formula, hands a
 * clone to both the image and the parameter panel, so edits there never touch the tree's formula.
 * A QtyExpression passed in is located and selected during construction; getFormula and
 * getExprType then read the panel's formula and the type above the selection.
 */
package com.drametia.atom.shell.expr;

import com.drametia.atom.cost.business.constant.Constants;
import com.drametia.atom.cost.business.expr.EarthWorkExprType;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * 为公式选择提供一个参考listbox(树形，多级)
 * 
 */
public class QtyExprTypeComposite extends HComposite {
	private TreeViewer treeViewer;

	private Tree tree;

	private QtyExprTypeImageComposite imgComposite;

	private ParamComposite paramComposite;
	
	private QtyExpression	qtyExpression;		// 传入的值

	private static final String DEFAULT_SELECTITEM = "正方体（不放边坡）";

	public QtyExprTypeComposite(Composite parent, int style) {
		super(parent, style) ;
		createDetailPart(this);
	}

	public QtyExprTypeComposite(Composite parent, int style,
								QtyExpression qtyExpression) {
		super(parent, style);
		// Set before createDetailPart because initView reads it to preselect a formula.
		this.qtyExpression = qtyExpression ;
		createDetailPart(this);
	}

	private void createDetailPart(Composite parent) {
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.HORIZONTAL
				| SWT.LEFT);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTreeView( sashForm );
		createRightDetailPart(sashForm);
		// The tree side takes 36 of every 100 units of width and the parameter side 64.
		sashForm.setWeights( new int[] { 36, 64 } ) ;
		// Runs last: the preselection fires a selection whose handler refreshes imgComposite and
		// paramComposite, so both must already exist.
		initView();
	}

	private void createRightDetailPart(Composite parent) {
		Composite container = new Composite( parent , SWT.NULL );
		container.setLayout(LayOutUtil.createFillGridLayout());	
		container.setLayoutData( new GridData( GridData.FILL_BOTH ) ) ;
		
		paramComposite = new ParamComposite( container, SWT.NULL ) ;
		paramComposite.setLayoutData( new GridData( GridData.FILL_BOTH ) ) ;
	}

	/**
	 * 创建文件树和图形显示 区域
	 * 
	 * @param parent
	 *            void
	 */
	private void createTreeView(Composite parent) {
		Composite container = new Composite( parent , SWT.NULL );
		final GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);	
		GridData gridData = new GridData( GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL ) ;
		container.setLayoutData( gridData ) ;
		
		treeViewer = new TreeViewer(container, SWT.VIRTUAL | SWT.SINGLE
				| SWT.BORDER);
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		treeViewer.setContentProvider(new ExprContentProvider());
		treeViewer.setLabelProvider(new ExprLabelProvider());
		treeViewer.setInput(this.getInput());
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				QtyExprTypeComposite.this.doSelectionChangeAction(selection);
			}
		});
		
		imgComposite = new QtyExprTypeImageComposite( container, SWT.BORDER ) ;
		GridData dataImg = new GridData() ;
		dataImg.widthHint = 130 ;
		dataImg.heightHint = 130 ;
		imgComposite.setLayoutData( dataImg) ;
		imgComposite.setBackground( ColorUtils.COLOR_CONTROL_CONTAINER ) ;
		
	}

	public Object getInput() {
		TreeNode node = new TreeNode();
		
		List<?> list = QtyExprManager.getInstance().readQtyExprs();
		List<Object> nodes = new ArrayList<Object>();
		if (!CollectionUtil.isEmpty(list)) {
			for (Object obj : list) {
				if (obj instanceof EarthWorkExprType) {
					EarthWorkExprType type = (EarthWorkExprType) obj;
					// The customize-calc type is skipped so it never appears in the tree; entries
					// that are not EarthWorkExprType are dropped too.
					if (StringUtil.sameStr( Constants.CUSTOMIZE_CALC , type.getName() ) ) {
						continue ;
					}
					nodes.add(obj);
				}
			}
		}
		QtyExprManager.getInstance().toTreeNode(node, nodes);
		return node;
	}
	
	private void initView(){
		if ( qtyExpression != null ) {
			String  exprType = qtyExpression.getExprType();
			Formula calcFormula = qtyExpression.getCalcFormula();
			if ( calcFormula  != null  ) {
				QtyExprManager.getInstance().locationChapterByName(treeViewer, exprType, calcFormula );
			}
		}
	}
	
	protected void doSelectionChangeAction(ISelection selection) {
		TreeNode node = null;
		if (selection instanceof IStructuredSelection) {
			// Elements are cast to TreeNode, which is what getInput builds.
			node = (TreeNode) ((IStructuredSelection) selection)
					.getFirstElement();
		}
		if (node == null){
			return;
		}
		//查看节点是否是展开状态,是则折叠,否则展开
		if ( treeViewer.getExpandedState( node )){
			treeViewer.collapseToLevel(node, 1 ) ;
		}
		else{
			treeViewer.expandToLevel(node, 1 ) ;
		}
		// Only a formula node refreshes the image and panel; selecting a type node leaves the last
		// shown formula in place.
		if ( node.getData() instanceof Formula ){
			Formula formula = (Formula) node.getData() ;
			try {
				//将原值进行克隆,保证源值不变 
				Formula newForMula = formula.clone();
				imgComposite.refreshImage( newForMula );
				paramComposite.refresh( newForMula ) ;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	public ParamComposite getParamComposite() {
		return paramComposite;
	}

	/**
	 * 获取公式
	 * @return
	 *  Formula
	 */
	public Formula getFormula() {
		return paramComposite.getFormula() ;
	}
	
	/**
	 * 获取公式类型
	 * @return
	 *  String
	 */
	public String getExprType() {
		ISelection selection = treeViewer.getSelection();
		TreeNode node = null;
		if ( selection instanceof IStructuredSelection ) {
			node = (TreeNode) ((IStructuredSelection) selection )
					.getFirstElement();
		}
		return getExprType( node );
	}
	
	/**
	 * Climbs parents until an EarthWorkExprType node is found, so a formula under type X returns
	 * X. With no selection, or when the chain ends with no type, the result is an empty string.
	 */
	private String getExprType( TreeNode node ) {
		if ( node == null ) {
			return "" ;
		}
		Object data = node.getData() ;
		if ( data instanceof EarthWorkExprType ) {
			return ( ( EarthWorkExprType )data ).getName();
		}
		else {
			return getExprType( node.getParent() ) ;
		}
	}
}
