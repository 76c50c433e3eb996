/*
 * Start and stop hooks called by CommActivatorManager; both default to doing nothing.
 */
package com.drametia.atom.comm.extend;

public interface ICommActivatorExtend {

	default void extendStart() {}
	
	default void extendStop() {}
}
