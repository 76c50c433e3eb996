/*
 * Supplies rows and tree structure to JFace viewers by duck typing. Top-level elements come from
 * collections, arrays or map values, and otherwise from the input's children. Children come from a
 * public no-argument getChildren(), and parents come from getOwner() and then getParent(); every
 * one of these lookups goes through the reflective invoke helper. Any reflective failure yields
 * null, and callers turn that into an empty array or no parent, so a row without such methods is
 * simply a leaf.
 */
package com.drametia.basic.ui.grid.contentprovider;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * 通用内容提供器。
 * <p>
 * 顶层元素：输入为集合、数组时取其元素，为 Map 时取其值，其它对象取它的子项（没有子项时它本身为唯一一行）。
 * 子项：对象的 getChildren() 方法（返回集合或数组）给出的子项；父项：对象的 getOwner() 或 getParent()。
 */
public class CommonContentProvider implements ITreeContentProvider {

	private static final Object[] EMPTY = new Object[0];

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement == null) {
			return EMPTY;
		}
		Object[] elements = toArray(inputElement);
		if (elements != null) {
			return elements;
		}
		if (inputElement instanceof Map) {
			return ((Map<?, ?>) inputElement).values().toArray();
		}
		Object[] children = childrenOf(inputElement);
		if (children.length > 0) {
			return children;
		}
		return new Object[] { inputElement };
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return childrenOf(parentElement);
	}

	/**
	 * 对象的 getChildren() 给出的子项（子类改写 {@link #getChildren(Object)} 不影响顶层元素的取法）
	 */
	private static Object[] childrenOf(Object parentElement) {
		if (parentElement == null) {
			return EMPTY;
		}
		Object children = invoke(parentElement, "getChildren");
		if (children == null) {
			return EMPTY;
		}
		Object[] array = toArray(children);
		return array == null ? EMPTY : array;
	}

	@Override
	public Object getParent(Object element) {
		if (element == null) {
			return null;
		}
		// getOwner takes precedence. getParent is tried only when getOwner is missing, returns
		// void, fails or returns null.
		Object parent = invoke(element, "getOwner");
		if (parent == null) {
			parent = invoke(element, "getParent");
		}
		return parent;
	}

	@Override
	public boolean hasChildren(Object element) {
		Object[] children = getChildren(element);
		return children != null && children.length > 0;
	}

	/**
	 * 集合、数组转为数组；其它返回 null
	 */
	protected static Object[] toArray(Object value) {
		if (value instanceof Collection) {
			return ((Collection<?>) value).toArray();
		}
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		return null;
	}

	private static Object invoke(Object target, String methodName) {
		try {
			Method method = target.getClass().getMethod(methodName);
			// A void method would give null anyway; returning early also means a void getChildren
			// or getParent is never actually run.
			if (method.getReturnType() == void.class) {
				return null;
			}
			return method.invoke(target);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
