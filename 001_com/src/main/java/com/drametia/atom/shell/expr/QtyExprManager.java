/*
 * Loads the earth-work calculation types and their formulas from option/EarthCalcType.xml through
 * a lazily created singleton, and serves them as a TreeNode hierarchy, a flat formula set or a
 * list of names. Each lookup rereads the file through readQtyExprs. The location methods find a
 * chapter or formula by name in a TreeViewer, select it and send a Selection event by hand so
 * listeners react as if the user had clicked. validateExpr puts a formula's parameter values into
 * an expression before analysing it, and modifyVolumnExpr builds on it.
 */
package com.drametia.atom.shell.expr;

import com.drametia.atom.core.costlib.script.EmptyEnv;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.expr.EarthWorkExprType;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.expr.FormulaParam;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class QtyExprManager {

	private QtyExprManager() {
		initEarthExprCalcTypeData();
	}

	/**
	 * 初始化数据
	 */
	private void initEarthExprCalcTypeData(){
		assistant = new ConfigAssistant();
		assistant.addLoaderByClass(new Class<?>[] { List.class });
		assistant.autoMark(new Class<?>[] { List.class,
				EarthWorkExprType.class,Formula.class,FormulaParam.class});
	}

	private static QtyExprManager instance;
	
	public static synchronized QtyExprManager getInstance(){
		if (instance==null) instance=new QtyExprManager();
		return instance;
	}

	private ConfigAssistant assistant;
	
	private Set<Formula>  formulas;
	
	/**
	 * Holds the last list read successfully; a failed read returns this earlier value, or null if
	 * no read has yet succeeded.
	 */
	private List<?>  list;
	
	private static final String EARTH_CALC_TYPE="option/EarthCalcType.xml";
	
	public List<?> readQtyExprs() {
		InputStream is =null;
		try {
			is = ResourceManager.getFileAsInputStream(EARTH_CALC_TYPE);
			// Only a List result replaces the cached list; any other result, or an exception,
			// keeps the previous one.
			Object r=assistant.readConfig(is);
			if (r instanceof List<?>)  list=(List<?>) r ;
		} catch( Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(is);
		}
		return list;
	}
	
	/**
	 * Builds a two-level tree: each element becomes a child of parent, and an EarthWorkExprType
	 * recurses into its formulas, which become its children. A null or empty list adds nothing.
	 */
	public void toTreeNode( TreeNode parent,List<?> list) {
		if ( CollectionUtil.isEmpty(list) )
			return ;
		for ( Object obj : list) {
			TreeNode node= new TreeNode();
			node.setData(obj);
			node.setParent(parent);
			parent.addChild( node );
			if ( obj instanceof EarthWorkExprType) {
				EarthWorkExprType type = (EarthWorkExprType) obj ;
				toTreeNode(node, type.getFormulas() );
			}
		}
	}
	
	/**
	 * 获取土方算量公式类型
	 * @return
	 *  Set<Formula>
	 */
	public Set<Formula> getFormulas(){
		// Rebuilt on each call from a fresh read; the LinkedHashSet keeps file order and drops
		// formulas equal to one already added.
		formulas=new LinkedHashSet<Formula>();
		List<?> list = readQtyExprs();
		if (CollectionUtil.isEmpty(list))
			return formulas;
		for ( Object obj : list) {
			if ( obj instanceof EarthWorkExprType) {
				EarthWorkExprType type = (EarthWorkExprType) obj ;
				formulas.addAll( type.getFormulas() );
			}
		}
		return formulas;
	}
	
	/**
	 * 根据名称获取
	 * @param name
	 * @return
	 *  Formula
	 */
	public Formula getFormulaByName(String name ) {
		// The first formula with a matching name wins; with no match, or no formulas at all, the
		// default formula is returned rather than null.
		Set<Formula> formulas = getFormulas();
		if ( CollectionUtil.isEmpty(formulas))
			return Formula.defaultFormula();
		for ( Formula f: formulas) {
			if ( StringUtil.sameStr(f.getName(), name) ) {
				return f;
			}
		}
		return Formula.defaultFormula();
	}
	
	
	/**
	 * 土方算量公式类型显示在comb中
	 * @return
	 *  String[]
	 */
	public String[] getCalcTypes(){
		Set<Formula> formulas = getFormulas();
		if ( CollectionUtil.isEmpty(formulas))
			return new String[0];
		List<String> list = new ArrayList<String>() ;
		for( Formula f : formulas ) {
			list.add( f.getName() ) ;
		}
		return CollectionUtil.toArray(list, String.class ); 
	}
	
	/**
	 * 根据名称定位chapter
	 * @param treeItems
	 * @param treeViewer
	 * @param node
	 * @return void
	 */
	public void locationChapterByName(TreeItem[] treeItems,TreeViewer treeViewer,String node ){
		// Depth-first over widget items: only items whose text equals node are descended into, and
		// a matching item with no children is selected. SWT's setSelection fires no event, so
		// Selection is sent by hand; break ends only the current level's scan.
		if ( CollectionUtil.isEmpty(treeItems) ) 
			return ;
		final Tree tree=treeViewer.getTree();
		for ( TreeItem item : treeItems ) {
			String text = item.getText();
			if ( StringUtil.sameStr( text , node )){
				Object obj = item.getData();
				if ( obj instanceof TreeNode) {
					//展开定位到的章
					treeViewer.expandToLevel(obj, 1);
				}
				TreeItem[] items = item.getItems();
				if ( CollectionUtil.isEmpty( items )) {
					tree.setSelection(item);
					tree.notifyListeners(SWT.Selection, new Event());
					break;
				}else{
					locationChapterByName(items, treeViewer, node);
				}
			}
		}
	}

	/**
	 * Each parameter name is replaced by its value throughout expr, with replaceAll treating the
	 * name as a regular expression. Any exception from the analyzer yields null, which
	 * modifyVolumnExpr treats as invalid.
	 */
	public String   validateExpr( Formula formula,  String expr  ) {
		List<FormulaParam> params = formula.getFormulaParamters();
		for ( FormulaParam param : params ) {
			expr = expr.replaceAll(param.getName(), param.getValue()+ "");
		}
		try{
			ExpressionAnalyzer ea = new ExpressionAnalyzer();
			return ea.analyze(expr, new FunctionInvoker());
		}catch( Exception e ) {
			return null;
		}
	}
	
	private static final String NUMBER_PATTERN="-?\\d+(\\.\\d+)?";
	
	public void modifyVolumnExpr( Formula formula,  String expr){
		// Nothing changes when the expression is invalid or its analysed form equals the stored
		// expression.
		String rpn = validateExpr(formula, expr);
		if ( StringUtil.isStringEmptyOrNull(rpn) )
			return ;
		String oldExpr = formula.getFormulaExpr();
		if ( StringUtil.sameStr( rpn ,  oldExpr ) ) 
			return ;
		// A plain number such as -12.5 or 7 matches and leaves the formula as it is; any other
		// result is calculated with an empty environment, and the caller's original expr is
		// stored.
		if(rpn.matches(NUMBER_PATTERN)){
		}
		else{
			ExpressionCalculator ec = new ExpressionCalculator();
			double resutt = ec.calc(rpn, new FunctionInvoker(), new EmptyEnv());
			rpn = resutt+ "";
			formula.setFormulaExpr(expr);
		}
	}
	
	/**
	 * Only top-level items are searched, and an empty node name matches every one. Each match is
	 * expanded one level, then its model children are searched for the formula.
	 */
	public void locationChapterByName(TreeViewer treeViewer,String node ,Formula formula ){
		Tree tree=treeViewer.getTree();
		TreeItem[] treeItems = tree.getItems();
		if ( CollectionUtil.isEmpty(treeItems) ) 
			return ;
		for ( TreeItem treeItem : treeItems) {
			String text = treeItem.getText();
			if (  StringUtil.isStringEmptyOrNull(node )  || StringUtil.sameStr(text, node) ) {
				Object obj = treeItem.getData();
				if ( obj instanceof TreeNode) {
					TreeNode treeNode = (TreeNode) obj;
					treeViewer.expandToLevel( treeNode, 1);
					List<TreeNode> children = treeNode.getChildren();
					locolChildren(treeViewer, formula, children);
				}
			}
			
		}
	}

	/**
	 * Walks the TreeNode model, not widget items. On a name match it copies the caller's parameter
	 * values into the tree's formula, selects that node and fires Selection; return ends only this
	 * level, so outer levels keep scanning later siblings.
	 */
	private void locolChildren(TreeViewer treeViewer,
			Formula formula, List<TreeNode> children) {
		if ( CollectionUtil.isEmpty(children) )
			return ;
		for ( TreeNode child : children) {
			Object data = child.getData();
			if ( data instanceof Formula ) {
				Formula srcFormula = (Formula) data;
				if ( StringUtil.sameStr( srcFormula.getName() ,  formula.getName() ) ){
					setParam( formula , srcFormula ) ;
					treeViewer.setSelection(new StructuredSelection( child) );
					treeViewer.getTree().notifyListeners(SWT.Selection, new Event());
					return ;
				}
			}
			locolChildren(treeViewer, formula, child.getChildren());
		}
	}

	/**
	 * Each of srcFormula's parameters takes formula's value for the same name, so the tree's
	 * formula is the one changed.
	 */
	private void setParam(Formula formula, Formula srcFormula) {
		List<FormulaParam> params = srcFormula.getFormulaParamters();
		if ( CollectionUtil.isEmpty(params) )
			return ;
		for( FormulaParam p : params ) {
			p.setValue( formula.getParamValue( p.getName() ) );
		}
	}
	
}
