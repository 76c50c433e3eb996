/*
 * Callback contract that lets an editor make a feature grid reload its rows.
 */
package com.drametia.atom.shell.yjba;

public  interface  IYJBAFeatureRefresh{
	public  void  reSetInput();
	public  void  refresh();
}
