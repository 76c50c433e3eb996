/*
 * Supplies the function switcher in use, always a new JSFunctionSwitcher.
 */
package com.drametia.atom.shell.authority;

public class FunctionSwitcherFactory {
    public static FunctionSwitcher getFuncSwitch() {
        return new JSFunctionSwitcher();
    }
}
