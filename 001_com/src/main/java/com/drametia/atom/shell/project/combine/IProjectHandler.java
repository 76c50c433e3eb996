/*
 * Declares the tree actions as an enum and pairs a method that performs an action with one that
 * asks whether it is currently allowed.
 */
package com.drametia.atom.shell.project.combine;

/**
 *
 * 工程管理处理器
 *
 */
public interface IProjectHandler {

	public enum HandleType{

		OPEN,COPY,PASTE,MOVE_UP,MOVE_DOWN,DELETE

	}

	public boolean handle(HandleType handleType);

	public boolean canHandle(HandleType handleType);

}
