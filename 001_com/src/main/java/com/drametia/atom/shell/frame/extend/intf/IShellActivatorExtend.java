/*
 * Optional start and stop hooks for shell activator extensions; both default to doing nothing.
 */
package com.drametia.atom.shell.frame.extend.intf;

public interface IShellActivatorExtend {
	default void extendStart(){};
	default void extendStop(){};
}
