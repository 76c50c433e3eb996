/*
 * Loads lock rules once from rule/lockrule.xml into a singleton and applies them to flat cost tab
 * composites. procCostTabComposite picks the top rule by LockRuleType code. It then picks a cost
 * tab rule either by the enclosing CTabItem's text (as a regex) or, when there is no tab, by a
 * class name checked against the composite and its parents. Each child rule names a method in its
 * code and a boolean in its name. invokeCtrlLocklRules applies that method to matching top toolbar
 * controls, bottom toolbar controls, grid context menu items or editable grid columns, with resume
 * inverting the boolean. Widgets are matched by regex search on their getText result; columns can
 * also be filtered by their column group.
 */
package com.drametia.atom.shell.costtab.rule;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.ui.grid.ColumnLocknUnlock;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.widget.util.CTabFolderUtil;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

/**
 * 配置规则管理类
 * 处理锁定规则
 */
public class LockRuleManager {

	/**
	 * The rules form a tree: type rule, then cost tab rule, then method rule, then UI area rule,
	 * then filter rules. Each level's children are held in its items.
	 */
	private List<Rule> rules;

	/**
	 * 规则类型
	 */
	public static enum LockRuleType{
		/***安全文明*/
		AQWM("AQWM", "AQWM"),
		/***清欠 */
		QT("QT", "QT");
		
		/**
		 * code and name carry the same text; only code is compared, in getRule.
		 */
		private String code;
		private String name;
		private LockRuleType(String code, String name) {
			this.code = code;
			this.name = name;
		}
		public String getCode() {
			return code;
		}
		public String getName() {
			return name;
		}
	}

	/**
	 * Returns the first rule whose code equals the type's code, or null; if two rules share a
	 * code, the earlier one wins.
	 */
	private Rule getRule(LockRuleType ruleType) {
		for (Rule rule : rules) {
			if(StringUtil.sameStr(rule.getCode(), ruleType.getCode())){
				return rule;
			}
		}
		return null;
	}

	/**
	 * The instance is created eagerly when the class loads, so the XML is read only once.
	 */
	private static LockRuleManager lrMgr = new LockRuleManager();

	public static LockRuleManager getMgr() {
		return lrMgr;
	}

	private LockRuleManager() {
		ConfigAssistant ca = ConfigAssistant.getDefault();
		ca.addLoaderByClass(new Class[]{Rule.class}).autoAlias(Rule.class).addImplicitCollection(Rule.class, "items");
		try {
			//读取配置
			rules = (List<Rule>) ca.readConfig(ResourceManager.getFileAsInputStream(LockRuleManager.class, "rule/lockrule.xml"));
		} catch (IOException e) {
			// On IOException the stack trace is printed and construction still finishes, leaving
			// rules unassigned.
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理表格的进入和退出<br/>
	 * 
	 * <ul> 先根据关键字获取锁定<br/> 
	 * <li>如果入参界面,没有对应的清单项目,不做处理 <br/> 
	 * <li>如果有对应的,找出清单对应的锁定规则<br/>
	 * </ul> 
	 * 
	 * @param costTabComposite 表格主界面
	 * @param ruleType 锁定规则类型
	 * @param resume true 时按配置值取反执行
	 */
	public void procCostTabComposite(FlatCostTabMainComposite costTabComposite,
			LockRuleType ruleType, boolean resume) {
		// A null composite, a disposed composite or a null type makes the call a no-op.
		if(costTabComposite == null || costTabComposite.isDisposed() || ruleType == null){
			return;
		}
		Rule lckRule = getRule(ruleType);
		if(lckRule == null)
			return;
		
		// A composite hosted in a CTabFolder is matched by its tab text; any other composite is
		// matched by class, through getCostTabRuleByValue.
		CTabItem ctabItem = CTabFolderUtil.findCtabItem(costTabComposite);
		Rule ctRule = null;
		if(ctabItem == null){//如果是没有用ctabFolder包裹起来的单元,需要判断class规则
			ctRule = getCostTabRuleByValue(lckRule, costTabComposite);
		}else{//用ctabFolder包裹的单元 通过tabItem名字获取规则
			ctRule = getCostTabRuleByName(lckRule, ctabItem.getText());
		}
		
		if(ctRule == null)
			return;
		
		// The items of the chosen cost tab rule are the method rules applied below.
		List<Rule> ctrRules = ctRule.getItems();
		if(CollectionUtil.isEmpty(ctrRules))
			return;
		
		invokeCtrlLocklRules(costTabComposite, ctrRules, resume);
	}
	
	
	/**
	 * 根据规则处理锁定状态<br/>
	 * @param costTabComposite
	 * @param ctrRules
	 * @param resume true 时按配置值取反执行
	 */
	public void invokeCtrlLocklRules(FlatCostTabMainComposite costTabComposite, List<Rule> ctrRules, boolean resume) {
		// Each method rule names a method in its code and gives the boolean argument as text in
		// its name, for example code setEnabled with name false. Its items say which UI area the
		// method applies to. A method rule with no items is skipped.
		for (Rule ctrRule : ctrRules) {
			if(ctrRule.branchSize() == 0)
				continue;
			for (Rule uiRule : ctrRule.getItems()) {
				// A UI area code other than toptoolbar, bottomtoolbar, gridColumn or popmenu is
				// ignored.
				if("toptoolbar".equals(uiRule.getCode())){
					Composite cmpTop = costTabComposite.getCmpTop();
					invokeCtrRule(CollectionUtil.asList(cmpTop.getChildren()), ctrRule, uiRule, resume);
				}else if("bottomtoolbar".equals(uiRule.getCode())){
					Composite cmpBottom = costTabComposite.getCmpBottom();
					invokeCtrRule(CollectionUtil.asList(cmpBottom.getChildren()), ctrRule, uiRule, resume);
				}else if("gridColumn".equals(uiRule.getCode())){
					if(uiRule.branchSize() == 0)   continue;
					String methodName = ctrRule.getCode();
					// Columns are handled only when the method code is lockColumn. Boolean.valueOf
					// yields true only for "true" in any case, so for example "yes" becomes false,
					// which resume then turns into true.
					if(StringUtil.sameStr(methodName, "lockColumn")){
						String strLock = ctrRule.getName();
						boolean state = Boolean.valueOf(strLock);
						state = resume ? !state : state; 
						procGridColLockState(costTabComposite, uiRule, state);
					}
				}else if("popmenu".equals(uiRule.getCode())){
					// popmenu rules target the items of the grid's right-click menu.
					Grid grid = costTabComposite.getGrid();
					Menu menu = grid.getMenu();
					invokeCtrRule(CollectionUtil.asList(menu.getItems()), ctrRule, uiRule, resume);
				}
			}
		}
		
	}
	
	/**
	 * Collects the editable columns that match uiRule and decides from the first one alone whether
	 * anything needs to change. All matched columns are then locked or unlocked together.
	 */
	private void procGridColLockState(FlatCostTabMainComposite costTabComposite, Rule uiRule, boolean lockColumn) {
		Grid grid = costTabComposite.getGrid();
		List<ColumnProperty> columnPropertyList = costTabComposite.getColumnPropertyList();
		List<GridColumn> matchCols = getMatchEditableGridColumn(columnPropertyList, grid, uiRule);
		if(CollectionUtil.isEmpty(matchCols))
			return;
		
		// JFace keeps a column's ViewerColumn in the widget data under this key. The check returns
		// early when it is missing or of another kind.
		Object getColumnViewer = matchCols.get(0).getData("org.eclipse.jface.columnViewer");
		if(!(getColumnViewer instanceof GridViewerColumn))
			return;
		GridViewerColumn viewerColumn = (GridViewerColumn)getColumnViewer;
		// Only the first matched column's current state is compared with the wanted state; the
		// others are assumed to follow it.
		if(!ColumnLocknUnlock.needEnterLockOrUnLock(viewerColumn, lockColumn)){
		    //获取对应列的锁定状态和需要锁定或解锁的状态 相同的情况下，不需要处理
		    return;
		}
		
		List<Point> points = new ArrayList<>();
		//将列转换为GridColumn的Index
		for (GridColumn gridColumn : matchCols) {
			points.add(new Point(grid.indexOf(gridColumn), 0));
		}
		// A new ColumnLocknUnlock is built on each call from this composite's viewer, its column
		// properties and its data viewers. Each point's x is a column index.
		ColumnLocknUnlock columnLocknUnlock = new ColumnLocknUnlock(costTabComposite.getGridTreeViewer(), columnPropertyList,
				costTabComposite.getDataViewers());
		columnLocknUnlock.locknUnlockColumn(points.toArray(new Point[0]));
	}

	/**
	 * columnPropertyList and grid.getColumns() are indexed in parallel, so property i must
	 * describe column i, and the property list must not be longer than the column array. Columns
	 * whose property is not editable are never returned.
	 */
	private  List<GridColumn> getMatchEditableGridColumn(List<ColumnProperty> columnPropertyList, Grid grid, Rule filterRule) {
		//获取当前Grid的可编辑的列
		GridColumn[] columns = grid.getColumns();
		List<GridColumn> matchCols = new ArrayList<>();
		for (int i = 0; i < columnPropertyList.size(); i++) {
			boolean editable = columnPropertyList.get(i).isEditable();
			if(editable){
				GridColumn gridColumn = columns[i];
				if(isMatch(filterRule, gridColumn)){
					matchCols.add(gridColumn);
				}
			}
		}
		return matchCols;
	}

	/**
	 * 处理配置UI的状态
	 * @param subUIControls
	 * @param methodRule
	 * @param uiRule
	 * @param resume
	 */
	private <E extends Widget> void invokeCtrRule(List<E> subUIControls, Rule methodRule,Rule uiRule,boolean resume) {
		// An empty or null widget list is a no-op.
		if(CollectionUtil.isEmpty(subUIControls))
			return;
		
		for (E uiControl : subUIControls) {
			if(!isMatch(uiRule, uiControl))
				continue;
			// Control and MenuItem are each searched for a method with the rule's code as its name
			// and a single boolean parameter. Widgets of any other kind get no entry and are
			// skipped.
			Tuples<E, Method> ctrMethods = new Tuples<>();
			if(uiControl instanceof Control){
				ctrMethods.add(uiControl, ClassUtil.findMethod(Control.class, methodRule.getCode(), new Class[]{boolean.class}));
			}else if(uiControl instanceof MenuItem){
				ctrMethods.add(uiControl, ClassUtil.findMethod(MenuItem.class, methodRule.getCode(), new Class[]{boolean.class}));
			}
			if(CollectionUtil.isTuplesEmpty(ctrMethods))
				continue;
			//根据配置得到调用方法需要的布尔值
			Boolean invokeValue = Boolean.valueOf(methodRule.getName());
			//resume 为 true 时取反
			invokeValue = resume ? !invokeValue.booleanValue() : invokeValue.booleanValue() ;
			//调用对应方法
			Iterator<Tuple<E, Method>> iterator = ctrMethods.iterator();
			while (iterator.hasNext()) {
				Tuple<E, Method> next = iterator.next();
				// Each matched widget receives the call with the same boolean. For example,
				// setEnabled with name false and resume true calls setEnabled(true).
				ClassUtil.invokeMethod(next.left(), next.right(), new Object[]{invokeValue});
			}
		}
	}
	
	/**
	 * 判断UI是否符合规则<br/>
	 * @param uiRule 规则
	 * @param uiControl UI控件
	 */
	private boolean isMatch(Rule uiRule, Widget uiControl) {
		// A rule with no filter items matches every widget. Items are checked in order, and a
		// getText item that accepts returns true before any later columnGroup item is checked.
		if(uiRule == null || uiRule.branchSize() == 0)
			return true;
		for (Rule rule : uiRule.getItems()) {
			String code = rule.getCode();
			// A columnGroup item can only reject; when it passes, checking moves on to the next
			// item.
			if(StringUtil.sameStr("columnGroup", code) && uiControl instanceof GridColumn){
				if(!isColumnGroupMatch(rule, (GridColumn)uiControl)){
					return false;
				}
			}
			if(StringUtil.sameStr("getText", code)){
				String matValue = rule.getName();
				// An empty or "*" pattern accepts any widget without reading its text.
				if(StringUtil.isStringEmptyOrNull(matValue) || StringUtil.sameStr("*", matValue)){
					return true;
				}
				String widgetValue = getUIWidgetValue(uiControl, code);
				// A widget without text, or without a getText method, is not rejected here;
				// checking moves on to the next item.
				if(StringUtil.isStringEmptyOrNull(widgetValue))
					continue;
				if(isMatch(matValue, widgetValue))
					return true;
			}
		}
		
		// Reached when no getText item accepted, so a rule made only of passing columnGroup items
		// matches nothing.
		return false;
	}
	
	/**
	 * A column with no group, a rule with no items, an empty or "*" pattern, or a group with empty
	 * text all count as a match. Otherwise the group text must contain a regex hit. Items with
	 * codes other than getText are ignored.
	 */
	private boolean isColumnGroupMatch(Rule rule, GridColumn uiControl) {
		GridColumn gridColumn = uiControl;
		GridColumnGroup columnGroup = gridColumn.getColumnGroup();
		if(columnGroup == null)
			return true;
		List<Rule> items = rule.getItems();
		if(CollectionUtil.isEmpty(items))
			return true;
		for (Rule gRule : items) {
			String gCode = gRule.getCode();
			if(StringUtil.sameStr("getText", gCode)){
				String matValue = gRule.getName();
				if(StringUtil.isStringEmptyOrNull(matValue) || StringUtil.sameStr("*", matValue)){
					return true;
				}
				String widgetValue = getUIWidgetValue(columnGroup, gCode);
				if(StringUtil.isStringEmptyOrNull(widgetValue)){
					return true;
				}
				if(isMatch(matValue, widgetValue)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses find, not matches, so the pattern may hit anywhere in the value: pattern 单价 accepts
	 * 综合单价 unless anchored with ^ and $. The pattern is compiled on every call.
	 */
	private boolean isMatch(String matValue, String value) {
		if(StringUtil.isStringEmptyOrNull(matValue))
			return true;
		Pattern pattern = Pattern.compile(matValue);
		Matcher matcher = pattern.matcher(value);
		return matcher.find();
	}

	/**
	 * 获取UI组件调用指定方法的返回值
	 * @param uiControl
	 * @param methodName
	 * @return
	 */
	private String getUIWidgetValue(Widget uiControl, String methodName) {
		Method ctrMethod = null;
		// Looks up a no-argument method by name on the widget's runtime class. The value it
		// returns is turned into text with String.valueOf.
		ctrMethod = ClassUtil.findMethodR(uiControl.getClass(), methodName,  new Class[0]);
		if(ctrMethod == null)
			return null;
		return String.valueOf(ClassUtil.invokeMethod(uiControl, ctrMethod, new Object[0]));
	}

	/**
	 * 根据Ctabitem名称获取Rule中的清单
	 * @param lckRule
	 * @param name
	 * @return
	 */
	private Rule getCostTabRuleByName(Rule lckRule, String name) {
		// The first item whose name, used as a regex, is found in the tab text wins. An item with
		// an empty name matches any tab, so items after it are never reached.
		List<Rule> ctRules = lckRule.getItems();
		if(CollectionUtil.isEmpty(ctRules))
			return null;
		for (Rule rule : ctRules) {
			String matchName = rule.getName();
			if(isMatch(matchName, name)){
				return rule;
			}
		}
		return null;
	}
	
	/**
	 * 通过Class规则获取清单规则
	 * @param lckRule
	 * @param costTabComposite
	 * @return
	 */
	private Rule getCostTabRuleByValue(Rule lckRule, FlatCostTabMainComposite costTabComposite) {
		List<Rule> ctRules = lckRule.getItems();
		if(CollectionUtil.isEmpty(ctRules))
			return null;
		for (Rule rule : ctRules) {
			// The Rule field named value is read reflectively and holds a fully qualified class
			// name. Empty values are skipped.
			String matchCls = (String)ClassUtil.getFieldValue(Rule.class, "value", rule);
			if(StringUtil.isStringEmptyOrNull(matchCls)){
				continue;
			}
			try {
				// An unknown class name is caught and skipped. Otherwise the first rule whose
				// class matches the composite or one of its parents is returned.
				Class<?> forName = Class.forName(matchCls);
				//判断父级关系，只要有符合数据类型的 返回配置
				if(!isInstance(costTabComposite, forName)){
					continue;
				}
				return rule;
			} catch (ClassNotFoundException e) {//无法找到此类 继续查询
			}
		}
		return null;
	}

	/**
	 * 判断父级是否含有符合的类型的组件
	 * @param cmpContainer
	 * @param findCls
	 * @return
	 */
	private boolean isInstance(Composite cmpContainer, Class<?> findCls) {
		// Walks up the parent chain until it finds an instance of findCls or runs out of parents
		// at null.
		if(cmpContainer == null)
			return false;
		if(findCls.isInstance(cmpContainer))
			return true;
		return isInstance(cmpContainer.getParent(), findCls);
	}

	/**
	 * 测试用
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs the find-based matching on three samples. The bracket is a character class, so only
		// the first character is tested: 表达式 finds nothing, while 1批注1 and abc以 each print true.
		String expr = "^[^(表达式)(批注)(表格设置)]";
        Pattern pattern = Pattern.compile(expr);
        Matcher matcher = pattern.matcher("表达式");
        // 如果找到了
        if (matcher.find()) {
            System.out.println(true);
        }
        matcher = pattern.matcher("1批注1");
        // 如果找到了
        if (matcher.find()) {
            System.out.println(true);
        }
        matcher = pattern.matcher("abc以");
        // 如果找到了
        if (matcher.find()) {
            System.out.println(true);
        }
	}

}
