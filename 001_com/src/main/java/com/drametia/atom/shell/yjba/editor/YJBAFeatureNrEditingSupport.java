/*
 * Provides JFace editing support for the content column of a table of TZXM feature rows. canEdit
 * rejects rows whose name is listed as read-only in the XML2017_v1_1 template. getCellEditor picks
 * an editor from the row's widget type, and getValue and setValue move values between the row and
 * that editor. setValue handles two rows specially. For "地下层数" it adds or removes "地下N层" rows in
 * the GCTZ viewer input and then resets the input. For "工程所在地" it strips the display dots. Other
 * edits set the content and then call the IYJBAFeatureRefresh callback.
 */
package com.drametia.atom.shell.yjba.editor;

import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.shell.util.tableviewer.EditingSupportAdapter;
import com.drametia.atom.shell.yjba.IYJBAFeatureRefresh;
import com.drametia.basic.ui.grid.celleditor.MultiDatePickerCellEditor;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.bid.helper.TZXMtype;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;

public class YJBAFeatureNrEditingSupport extends EditingSupportAdapter {

	/**
	 * Captures exactly one character between 地下 and 层. Because find() is used, the floor name may
	 * appear anywhere inside a longer text.
	 */
	private static final String GROUD_FLOOR_NAME = "地下(.{1})层";
	private static final Pattern GROUD_FLOOR_NAME_PATTERN = Pattern.compile(GROUD_FLOOR_NAME);

	// 填写数字类型的:数字格式化
	protected DecimalFormat format = new DecimalFormat("#####.######");
	// yyyy-MM-dd
	private static final String SHORT_DATE_FORMAT = "\\d{4}-\\d{2}-\\d{2}";
	/**
	 * Used with matches(), so only a whole value in yyyy-MM-dd form is recognised.
	 */
	protected Pattern pattern = Pattern.compile(SHORT_DATE_FORMAT);

	// 多控件选择 日期选控件
	private MultiDatePickerCellEditor multiDatePickerCellEditor;

	/**
	 * May be null, in which case both refreshUI and reSetInputUI do nothing.
	 */
	private IYJBAFeatureRefresh refresh;

	public YJBAFeatureNrEditingSupport(ColumnViewer columnViewer, Composite composite, IYJBAFeatureRefresh refresh) {
		super(columnViewer, composite);
		this.refresh = refresh;
	}

	@Override
	protected boolean canEdit(Object element) {
		if ((element instanceof TZXM) == false) {
			return false;
		}
		TZXM tzxm = (TZXM) element;
		return !isReadOnly(tzxm);
	}

	/**
	 * 是否是只读的
	 * @param tzxm
	 * @return
	 */
	private boolean isReadOnly(TZXM tzxm) {
		// The template list is read again on every call. A row is read-only only when its exact
		// tzmc is in the list.
		List<String> readOnlys = GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v1_1).getReadOnlys();
		if (CollectionUtil.isEmpty(readOnlys)) {
			return false;
		}
		return readOnlys.contains(tzxm.getTzmc());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if ((element instanceof TZXM) == false) {
			return super.getCellEditor(element);
		}
		TZXM tzxm = (TZXM) element;
		TZXMtype type = YJBAHelper.getEditType(tzxm.getWidgetType());
		// Widget types with no known edit type, and any type not handled below, fall back to the
		// default editor.
		if (type == null) {
			return super.getCellEditor(element);
		}
		switch (type) {
		case LONG_DATE:
			return getDatePickerCellEditor();
		case SHORT_DATE: // 多个短日期文本连选 设置 年-月
			return getMultiDateCellEditor("yyyy-MM");
		case SINGLE_OPTION:
			List<String> options = getOption(tzxm);
			// 设置内容
			getComboBoxTextCellEditor(8).setItems(options.toArray(new String[0]));
			return getComboBoxTextCellEditor();
		case MULTI_OPTION:
			List<String> multiOptions = getOption(tzxm);
			// For multi-choice and tree rows, an empty or null option list breaks out to the
			// default editor.
			if (CollectionUtil.isEmpty(multiOptions)) {
				break;
			}
			return new YJBAMultySelectCellEditor(composite, multiOptions, tzxm.getTznrSplit(), tzxm.getTznr());
		case TREE_SINGLE_OPTION:
			List<String> opts = getOption(tzxm);
			if (CollectionUtil.isEmpty(opts)) {
				break;
			}
			String tznr = tzxm.getTznr();
			// Only the project-location row gets the editor that inserts dots after 市 or 区.
			if (StringUtil.sameStr(tzxm.getTzmc(), "工程所在地")) {
				return new YJBAAreaPopTreeCellEditor(composite, opts, tzxm.getTznrSplit(), tznr);
			} else {
				return new YJBAPopTreeCellEditor(composite, opts, tzxm.getTznrSplit(), tznr);
			}
		default:
			break;
		}
		return super.getCellEditor(element);
	}

	/**
	 * This is the single source of allowed options, used both to build editors and by
	 * isSingleValidValue.
	 */
	protected List<String> getOption(TZXM tzxm) {
		return tzxm.getOptions();
	}

	@Override
	protected Object getValue(Object element) {
		if ((element instanceof TZXM) == false) {
			return "";
		}
		TZXMtype editType = YJBAHelper.getEditType(((TZXM) element).getWidgetType());
		// DIGIT rows edit the stored expression, not its computed content, so the user sees and
		// changes the formula.
		if (editType == TZXMtype.DIGIT) {
			return StringUtil.getStringWhetherNull(((TZXM) element).getExpr());
		}
		return ((TZXM) element).getTznr();
	}

	/**
	 * 处理地下层数的修改问题
	 * @param tzxm
	 * @param newFloorNum
	 */
	protected void procSetGroudFloorNum(TZXM tzxm, String newFloorNum) {
		// 从表格输入中取出 GCTZ 对象
		Object input = getInput();
		// Floor rows can only be added or removed when the viewer input is a GCTZ. Otherwise the
		// change is ignored here, although setValue still stores the new content.
		if ((input instanceof GCTZ) == false) {
			return;
		}
		GCTZ gctz = (GCTZ) input;
		// 获取旧数据字符信息
		String oldFloorNum = tzxm.getTznr();
		// 选择无情况 去除所有结构项目下的地下
		if (newFloorNum.contains("无")) {
			removeAllGroundFloor(gctz);
		} else {
			doGoundFloorChange(gctz, oldFloorNum, newFloorNum);
		}
	}

	protected Object getInput() {
		return getViewer().getInput();
	}

	/**
	 * 地下层发生修改了 处理
	 * @param gctz
	 * @param oldFloorNum
	 * @param newFloorNum
	 */
	private void doGoundFloorChange(GCTZ gctz, String oldFloorNum, String newFloorNum) {
		// Suppose the old value gives floor 2 and the new value gives floor 4. The first loop
		// re-adds any missing floor 1 or 2 row, and then floors 3 to 4 are added. If the new value
		// gives floor 1 instead, the floor 2 row is removed.
		if (StringUtil.isStringEmptyOrNull(newFloorNum)) {
			removeAllGroundFloor(gctz);
			return;
		}
		Tuple<Integer, Integer> floorTuple = getGroudFloorTuple(oldFloorNum, newFloorNum);
		int oldFloor = floorTuple.left();
		int newFloor = floorTuple.right();
		if (newFloor == oldFloor) {
			return;
		}
		if (newFloor == 0) {
			removeAllGroundFloor(gctz);
			return;
		}
		// 先 用 地下一 层 将 补全 下面的空缺项 除了当前选择项大于之前的过量 需要在添加到后面
		for (int i = 1; i <= oldFloor; i++) {
			String name = "地下" + NumberUtil.transIntToGB(i) + "层";
			TZXM findTZXM = gctz.getTZXMByName(name);
			if (findTZXM == null) {
				doAddGroudFloorXMTZ(gctz, i, i);
			}
		}
		// 向后扩展
		if (newFloor > oldFloor) {
			doAddGroudFloorXMTZ(gctz, oldFloor + 1, newFloor);
		}
		// 删除多出的地下层
		else {
			for (int i = newFloor + 1; i <= oldFloor; i++) {
				String name = "地下" + NumberUtil.transIntToGB(i) + "层";
				TZXM findTZXM = gctz.getTZXMByName(name);
				gctz.getTzxms().remove(findTZXM);
			}
		}
	}

	protected void doAddGroudFloorXMTZ(GCTZ gctz, int fromFloor, int toFloor) {
		// 从XML模板中获取候选地下层数工程项目
		GCTZManager gctzMgr = getGCTZMgr();
		// Every new floor row is a clone of the template's "地下一层" row with its name replaced. If
		// the template has no such row, nothing is added.
		TZXM groundTZXM = gctzMgr.getOption("地下一层");
		if (groundTZXM == null) {
			return;
		}
		// 原则上 将 地下层工程项目 加在 游泳池这个工程项目前面
		TZXM beforeTZXM = gctz.getTZXMByName("游泳池");
		List<TZXM> curItems = gctz.getTzxms();
		// The insert index is computed once: before "游泳池" if that row exists, otherwise at 0.
		// Floors are inserted from toFloor down to fromFloor at that same index. For example,
		// adding 3 then 4 this way pushes 4 back and leaves the rows in the order 3, 4.
		int beforeIndex = beforeTZXM == null ? 0 : gctz.getTzxms().indexOf(beforeTZXM);
		for (int i = toFloor; i >= fromFloor; i--) {
			try {
				// 用clone方式
				TZXM addItem = (TZXM) groundTZXM.clone();
				addItem.setTzmc("地下" + NumberUtil.transIntToGB(i) + "层");
				curItems.add(beforeIndex, addItem);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从模板文件中获取 最新的GCTZ 模板文件
	 * @return
	 */
	private GCTZManager getGCTZMgr() {
		GCTZtemplate gctzTemp = GCTZtemplate.getInstance();
		return gctzTemp.getTzManager(XML_TYPE.XML2017_v1_1);
	}

	private Tuple<Integer, Integer> getGroudFloorTuple(String oldFloorNum, String newFloorNum) {
		String oldNum = null;
		String newNum = null;
		// 地下x层 --> 取出x
		int oldFloor = 0;
		int newFloor = 0;
		// A text that does not match the pattern gives floor 0. So an old value without a floor
		// number counts as no floors, and the whole range is filled.
		Matcher matcher = GROUD_FLOOR_NAME_PATTERN.matcher(oldFloorNum);
		if (matcher.find()) { // 找到地下
			oldNum = matcher.group(1);
		}
		matcher = GROUD_FLOOR_NAME_PATTERN.matcher(newFloorNum);
		if (matcher.find()) { // 找到地下
			newNum = matcher.group(1); // 取出x
		}
		if (StringUtil.isStringEmptyOrNull(oldNum)) {
			oldFloor = 0;
		} else {
			oldFloor = NumberUtil.transToNumber(oldNum);
		}
		if (StringUtil.isStringEmptyOrNull(newNum)) {
			newFloor = 0;
		} else {
			newFloor = NumberUtil.transToNumber(newNum);
		}
		return new Tuple<Integer, Integer>(oldFloor, newFloor);
	}

	protected void removeAllGroundFloor(GCTZ gctz) {
		List<TZXM> tzxms = gctz.getTzxms();
		// The iterator's remove is used so rows can be deleted while the list is being walked. Any
		// row whose name matches the floor pattern is removed.
		Iterator<TZXM> tzmIteraotr = tzxms.iterator();
		while (tzmIteraotr.hasNext()) {
			TZXM tzxm = tzmIteraotr.next();
			String tzmc = tzxm.getTzmc();
			Matcher matcher = GROUD_FLOOR_NAME_PATTERN.matcher(tzmc);
			if (matcher.find()) {// 找到地下
				tzmIteraotr.remove();
			}
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		if ((element instanceof TZXM)) {
			TZXM tzxm = (TZXM) element;
			// An unchanged string value returns at once, with no model change and no refresh.
			if (value instanceof String && StringUtil.sameStr(tzxm.getTznr(), (String) value)) {
				return;
			}
			// The new value must be one of the options. The floor rows are rebuilt before tznr is
			// overwritten, because procSetGroudFloorNum reads the old tznr. Because rows were
			// added or removed, the input is reset rather than just refreshed.
			if (StringUtil.sameStr(tzxm.getTzmc(), "地下层数")) { // 特殊处理 增加和删除项目节点处理
				String groudValue = (String) value;
				if (isSingleValidValue(tzxm, groudValue) == false) { // 输入值无效
					return;
				}
				procSetGroudFloorNum(tzxm, groudValue);
				tzxm.setTznr(groudValue);
				// 将选择的修改 更新到界面上
				reSetInputUI();
				return;
			}
			if (StringUtil.sameStr(tzxm.getTzmc(), "工程所在地")) {
				String newValue = (String) value;
				if (isSingleValidValue(tzxm, newValue) == false) { // 数值无效
					return;
				}
				// The dots added by the area editor are for display only and are removed before
				// comparing and storing.
				newValue = newValue.replaceAll("\\.", "");
				// 修改内容
				if (StringUtil.sameStr(newValue, tzxm.getTznr())) { // 两值相同
					return;
				}
				// 内容不同
				tzxm.setTznr(newValue);
				// 将选择的修改 更新到界面上
				reSetInputUI();
				return;
			}
			// 值不相同
			TZXMtype editType = YJBAHelper.getEditType(tzxm.getWidgetType());
			if (editType == TZXMtype.DIGIT) {
				if (StringUtil.isStringEmptyOrNull(String.valueOf(value))) {
					tzxm.setTznr("");
					tzxm.setExpr("");
				} else {
					// The raw expression is kept in expr, and tznr gets the formatted result. The
					// "#####.######" pattern keeps at most six decimals with no grouping, so a
					// result of 2.50 is stored as "2.5".
					tzxm.setExpr(String.valueOf(value));
					// 输入是 表达式  设置内容 为表达式运行值
					tzxm.setTznr(String.valueOf(format.format(CalcObj.getCalcObjInstance().calc(String.valueOf(value), null))));
				}
			} else if (editType == TZXMtype.SHORT_DATE && pattern.matcher(String.valueOf(value)).matches()) { // yyyy-MM-dd 截取为 yyyy-MM
				tzxm.setTznr(String.valueOf(value).substring(0, 7));
			} else if (editType == TZXMtype.SINGLE_OPTION) {
				if (StringUtil.isStringEmptyOrNull(String.valueOf(value))) {
					tzxm.setTznr("");
				} else {
					// An option that is not in the list is ignored, but refreshUI still runs
					// below.
					if (isSingleValidValue(tzxm, (String) value)) {
						tzxm.setTznr(StringUtil.getStringWhetherNull((String) value));
					}
				}
			} else {
				tzxm.setTznr(StringUtil.getStringWhetherNull((String) value));
			}
		} else {
			super.setValue(element, value);
		}
		refreshUI();
	}

	/**
	 * Redraws the current rows. reSetInputUI is used instead when rows have been added or removed.
	 */
	public void refreshUI() {
		if (refresh == null) {
			return;
		}
		refresh.refresh();
	}

	public void reSetInputUI() {
		if (refresh == null) {
			return;
		}
		refresh.reSetInput();
	}

	/**
	 * 单选型 的选择值校验 防止手动输入
	 * @param tzxm
	 * @param value
	 * @return
	 */
	protected boolean isSingleValidValue(TZXM tzxm, String value) {
		// Matching is exact and case-sensitive. An empty option list makes every value invalid.
		List<String> options = getOption(tzxm);
		if (CollectionUtil.isEmpty(options)) {
			return false;
		}
		for (String option : options) {
			if (option.equals(value)) {
				return true;
			}
		}
		return false;
	}

	private MultiDatePickerCellEditor getMultiDateCellEditor(String date_pattern) {
		// The editor is created once and reused, so a pattern given on a later call is ignored.
		if (multiDatePickerCellEditor == null) {
			multiDatePickerCellEditor = new MultiDatePickerCellEditor(composite, date_pattern);
		}
		return multiDatePickerCellEditor;
	}

}
