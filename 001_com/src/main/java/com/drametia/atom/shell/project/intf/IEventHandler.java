/*
 * Callback that receives one untyped parameter when an event is handled.
 */
package com.drametia.atom.shell.project.intf;

/**
 * 事件处理
 *
 */
public interface IEventHandler {
	void handle(Object param);
}
