/*
 * Sets several project lock flags by name: each map key names a setter on Project that takes one
 * boolean, and it is invoked by reflection. Execute passes the negation of each map value, while
 * undo passes the value itself, so the map holds the state that undo restores.
 */
package com.drametia.atom.shell.command.grplisting;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.listingconv.query.ProjectFeatureComposite;
import com.drametia.atom.shell.speclisting.LockListingAction;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 设置各列锁定命令
 */
public class LockingColumnCommand extends UndoableCommand {
	private String des = "设置锁定列";
	private Map<String, Boolean> map;
	private Project project;
	private ProjectFeatureComposite featureComposite;

	public LockingColumnCommand(Map<String, Boolean> map, Project project,
			ProjectFeatureComposite featureComposite) {
		this.map = map;
		this.project = project;
		this.featureComposite = featureComposite;
	}

	@Override
	public Result execute() {
		lockOrUnlock(false);
		return Result.ok();
	}

	private void lockOrUnlock(boolean undo) {
		// A null or empty map makes both execute and undo do nothing.
		if (map == null || map.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
			String methodName = entry.getKey();
			// A name with no matching setter yields null and is skipped, as are invocation
			// failures, so one bad key does not stop the remaining keys.
			Method method = getMethod(Project.class, methodName);
			if (method == null) {
				continue;
			}
			try {
				method.invoke(project, undo ? entry.getValue()
						: !entry.getValue());
				// Only the feature-lock setter also refreshes the listing-name state in the
				// feature view.
				if ("setListingFeatureLock".equals(methodName)) {
					LockListingAction
							.changeLockListingNameState(featureComposite);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}
	}

	private Method getMethod(Class<?> classType, String name) {
		Method method = null;
		try {
			// getDeclaredMethod finds only methods declared on Project itself with exactly one
			// boolean parameter, not inherited ones.
			method = classType.getDeclaredMethod(name, new Class<?>[] {
					boolean.class });
			method.setAccessible(true);
			return method;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getDescription() {
		return des;
	}

	@Override
	public Result undo() {
		lockOrUnlock(true);
		return Result.ok();
	}

}
