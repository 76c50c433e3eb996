/*
 * Hands out a new CommFunctionSwitcher as the FunctionSwitcher on each call.
 */
package com.drametia.atom.shell.authority;

public class FunctionSwitcherFactory {
	public static FunctionSwitcher getFuncSwitch() {
		return new CommFunctionSwitcher();
	}
}
