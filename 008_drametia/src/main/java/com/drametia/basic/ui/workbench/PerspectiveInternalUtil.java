/*
 * Opens, closes and looks up perspectives on the current window's page, which is obtained through
 * WorkbenchIntenalUtil. The internal Perspective objects come from non-public WorkbenchPage
 * methods that invoke calls reflectively. Any reflective failure is printed and becomes a null
 * result.
 */
package com.drametia.basic.ui.workbench;

import java.lang.reflect.Method;

import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.WorkbenchPage;

/**
 * 透视图的打开、关闭与查找。
 * <p>
 * 工作台内部的 {@link Perspective} 对象只能经 {@link WorkbenchPage} 的非公开方法取得，这里通过反射调用。
 */
public class PerspectiveInternalUtil {

	private PerspectiveInternalUtil() {
	}

	/**
	 * @return 当前页面的激活透视图，没有时为 null
	 */
	public static Perspective getActivePerspective() {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (!(page instanceof WorkbenchPage)) {
			return null;
		}
		// The private method takes no arguments, hence the empty type array; the result is null
		// when no perspective is active or the call fails.
		return (Perspective) invoke(page, "getActivePerspective", new Class<?>[0]);
	}

	/**
	 * 当前页面中已打开的透视图
	 * 
	 * @param id 透视图 id
	 * @return 透视图，未打开时为 null
	 */
	public static Perspective getPerspective(String id) {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (!(page instanceof WorkbenchPage) || id == null) {
			return null;
		}
		MPerspective current = ((WorkbenchPage) page).getCurrentPerspective();
		if (current == null) {
			return null;
		}
		// The open perspectives are the siblings of the current one inside its parent container,
		// so the search walks that container's children and matches on element id.
		MElementContainer<MUIElement> stack = current.getParent();
		if (stack == null) {
			return null;
		}
		for (MUIElement element : stack.getChildren()) {
			if (element instanceof MPerspective && id.equals(element.getElementId())) {
				// The matching model element is turned into the internal Perspective through the
				// private getPerspective(MPerspective).
				return (Perspective) invoke(page, "getPerspective", new Class<?>[] { MPerspective.class }, element);
			}
		}
		return null;
	}

	/**
	 * 打开（切换到）透视图
	 * 
	 * @param id 透视图 id
	 */
	public static void showPerspecive(String id) {
		if (!PlatformUI.isWorkbenchRunning() || WorkbenchIntenalUtil.getActiveWorkbenchWindow() == null) {
			return;
		}
		try {
			// A failure to open is printed and swallowed, so the caller gets no signal.
			PlatformUI.getWorkbench().showPerspective(id, WorkbenchIntenalUtil.getActiveWorkbenchWindow());
		} catch (WorkbenchException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭透视图（不保存其中的部件）
	 * 
	 * @param id 透视图 id
	 */
	public static void closePerspective(String id) {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return;
		}
		IPerspectiveDescriptor desc = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id);
		if (desc != null) {
			// The false arguments mean parts are not saved and the page stays open even if this
			// was its last perspective; an unknown id does nothing.
			page.closePerspective(desc, false, false);
		}
	}

	private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
		try {
			// Only methods declared on WorkbenchPage itself are found, and setAccessible is needed
			// because they are not public.
			Method method = WorkbenchPage.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (ReflectiveOperationException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}
}
