/*
 * Base for data viewers that read row values by reflection. getFieldValue walks a dotted path
 * through readProperty, which tries a getter found by findGetter and then a declared field found
 * by findField; names are matched without regard to case. A read that fails at any step gives null
 * rather than throwing. Writes default to doing nothing and reporting NONE. Subclasses send
 * undoable changes through execute and executeAsMacro, which hand the commands to the shared
 * CommandHistoryManager.
 */
package com.drametia.basic.ui.grid.dataviewer;

import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 数据显示器基类。表格的标签提供器和编辑支持按行对象的类取得对应的数据显示器，
 * 通过它读取显示值、编辑值，并把编辑后的值写回对象。
 */
public abstract class AbstractDataViewer implements IDataViewer {

	/**
	 * 写回字段值后表格的刷新方式
	 */
	public enum RefreshType {
		/** 不刷新 */
		NONE,
		/** 只刷新当前单元格 */
		CELL,
		/** 刷新当前行 */
		ROW,
		/** 刷新整个表格 */
		TABLE
	}

	/**
	 * 默认按字段名调用对象的 getXxx/isXxx 方法读取（找不到方法时读同名属性），字段名不区分大小写；
	 * 字段名可以是以“.”分隔的属性路径（如 audit.auditQty），中途为 null 时结果为 null
	 */
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj == null || fieldName == null || fieldName.length() == 0) {
			return null;
		}
		Object value = obj;
		// Each segment is read from the previous result. For audit.auditQty the row's audit value
		// is read first, and a null there ends the walk with null.
		for (String name : fieldName.split("\\.")) {
			value = readProperty(value, name);
			if (value == null) {
				return null;
			}
		}
		return value;
	}

	/**
	 * 读对象的一个属性
	 */
	protected static Object readProperty(Object obj, String name) {
		if (obj == null || name.length() == 0) {
			return null;
		}
		try {
			Method getter = findGetter(obj.getClass(), name);
			if (getter != null) {
				// A public getter declared in a non-public class cannot be invoked until it is
				// made accessible.
				if (!getter.canAccess(obj)) {
					getter.setAccessible(true);
				}
				return getter.invoke(obj);
			}
			Field field = findField(obj.getClass(), name);
			// JDK 类的内部属性（如 String 的 value 数组）不是可显示的属性
			if (field != null && !field.getDeclaringClass().getName().startsWith("java.")) {
				return field.get(obj);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * 找字段的读方法：getXxx 或 isXxx，不区分大小写，无参数
	 */
	protected static Method findGetter(Class<?> cls, String fieldName) {
		String get = "get" + fieldName;
		String is = "is" + fieldName;
		Method found = null;
		for (Method m : cls.getMethods()) {
			if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class
					|| Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			String name = m.getName();
			// A getXxx match returns at once, as does a method named exactly like the field that
			// starts with is. A plain isXxx match is kept only as a fallback, so for field active,
			// getActive wins over isActive whatever order getMethods returns.
			if (name.equalsIgnoreCase(get) || name.equalsIgnoreCase(fieldName) && name.startsWith("is")) {
				return m;
			}
			if (found == null && name.equalsIgnoreCase(is)) {
				found = m;
			}
		}
		return found;
	}

	/**
	 * 找同名属性（含父类的属性），不区分大小写
	 */
	protected static Field findField(Class<?> cls, String fieldName) {
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Static fields are skipped. If the matching field cannot be made accessible, the
				// search ends with null and superclasses are not tried.
				if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(fieldName)) {
					try {
						f.setAccessible(true);
					} catch (RuntimeException e) {
						return null;
					}
					return f;
				}
			}
		}
		return null;
	}


	/**
	 * 默认编辑值与显示值相同
	 */
	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		return getFieldValue(obj, fieldName);
	}

	/**
	 * 执行修改数据的命令：交给命令历史执行并记录，以便撤销、重做
	 *
	 * @return 执行结果
	 */
	public Result execute(ICommand command) {
		return CommandHistoryManager.getInstance().execute(command);
	}

	/**
	 * 把多条命令作为一条宏命令执行（一次撤销/重做）
	 */
	public Result executeAsMacro(String description, UndoableCommand... commands) {
		return CommandHistoryManager.getInstance().executeAsMacro(description, commands);
	}

	/**
	 * 默认只读，不写回任何值
	 */
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		return RefreshType.NONE;
	}
}
